/*
 * Robolectric tests of the home-screen widgets. The first test stores notifications, marks one
 * read by clicking it in an opened category list, then creates two count widgets through the
 * shadow AppWidgetManager and checks the counts they show. The second builds WidgetListService and
 * takes its RemoteViewsFactory. It checks that the factory lists only the unread notifications,
 * newest first, and that each row's fill-in intent carries the item type. It also checks that
 * SettingListActivity, started with those extras, forwards to the detail screen.
 */
package com.selbetra.serverpushnotificationslite.appwidgets;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import com.selbetra.serverpushnotificationslite.App;
import com.selbetra.serverpushnotificationslite.R;
import com.selbetra.serverpushnotificationslite.SettingDetailActivity;
import com.selbetra.serverpushnotificationslite.SettingListActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class WidgetTest
{
	@Test
	public void countWidgetsShowTheCountsThatAMarkReadInTheListStored() throws Exception
	{
		// Two notifications are added with 1 as their last argument and one with 0. Clicking the
		// first row of the opened list is expected to mark one read, so the widgets show New 1 out
		// of Total 3.
		App.addNotification(1, 2, "s1", "First", 1);
		App.addNotification(2, 2, "s2", "Second", 1);
		App.addNotification(3, 3, "s3", "Third", 0);
		ListView rows = (ListView) App.openCategory(App.launch(), 1).findViewById(R.id.setting_detail_list);
		rows.performItemClick(rows.getChildAt(0), 0, 0);

		ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(RuntimeEnvironment.getApplication()));
		// The widgets are created only after the click, so the counts they render already include
		// the mark-read; the total is checked only on the tall layout.
		int tall = widgets.createWidget(MyAppWidgetProvider40x80.class, R.layout.appwidget_40x80);
		int small = widgets.createWidget(MyAppWidgetProvider40x40.class, R.layout.appwidget_40x40);
		assertEquals("New 1", App.text(widgets.getViewFor(tall), R.id.appwidget_new_count));
		assertEquals("Total 3", App.text(widgets.getViewFor(tall), R.id.appwidget_total_count));
		assertEquals("New 1", App.text(widgets.getViewFor(small), R.id.appwidget_new_count));
	}

	@Test
	public void listWidgetRowsAreTheUnreadNotificationsAndATapOpensTheirCategory()
	{
		Context context = RuntimeEnvironment.getApplication();
		long now = System.currentTimeMillis();
		// Timestamps around now fix the order: "newest" is at now and "older" is 1000 ms earlier.
		// The entry with 0 as last argument, at now - 500, is expected to be left out, which gives
		// a count of 2.
		App.addNotification(now - 1000, 2, "older", "Older", 1);
		App.addNotification(now, 3, "newest", "Newest", 1);
		App.addNotification(now - 500, 3, "read", "Read", 0);

		Intent intent = new Intent(context, WidgetListService.class);
		RemoteViewsService.RemoteViewsFactory factory = Robolectric.buildService(WidgetListService.class, intent)
				.create().get().onGetViewFactory(intent);
		// onCreate loads the rows, so getCount and getViewAt are read only after it.
		factory.onCreate();

		assertEquals(2, factory.getCount());
		RemoteViews newest = factory.getViewAt(0);
		// As the home screen's list does with the rows that a factory gives it.
		newest.addFlags(RemoteViews.FLAG_WIDGET_IS_COLLECTION_CHILD);
		// Applying the RemoteViews inflates a real row, so its texts and icon can be read.
		View row = newest.apply(context, new FrameLayout(context));
		assertEquals("newest", App.text(row, R.id.appwidget_list_item_textview1));
		assertEquals("Newest", App.text(row, R.id.appwidget_list_item_textview2));
		ImageView icon = (ImageView) row.findViewById(R.id.appwidget_list_item_imageview1);
		// The icon is compared by the drawable resource it was created from.
		assertEquals(R.drawable.notify_icon_39, shadowOf(icon.getDrawable()).getCreatedFromResId());
		assertEquals("Older", App.text(factory.getViewAt(1).apply(context, new FrameLayout(context)),
				R.id.appwidget_list_item_textview2));

		// The fill-in intent is kept as a tag on the row under a framework-internal id, and its
		// mFillIntent field is read by reflection.
		Object response = row.findViewById(R.id.appwidget_list_item).getTag(com.android.internal.R.id.fillInIntent);
		Intent fillIn = ReflectionHelpers.getField(response, "mFillIntent");
		// 3 is the second argument "newest" was added with. The same value comes back as the
		// item_id string "3" on the detail intent.
		assertEquals(3, fillIn.getIntExtra("com.selbetra.serverpushnotificationslite.appwidgets.EXTRA_ITEM_TYPE", 0));
		// Starting the list activity with the row's extras, as a widget tap would, is expected to
		// forward straight to SettingDetailActivity.
		Activity opened = Robolectric.buildActivity(SettingListActivity.class,
				new Intent(context, SettingListActivity.class).putExtras(fillIn)).setup().get();
		Intent detail = shadowOf(opened).getNextStartedActivity();
		assertEquals(SettingDetailActivity.class.getName(), detail.getComponent().getClassName());
		assertEquals("3", detail.getStringExtra("item_id"));

		// A second widget loads a longer list; the first keeps the count of its own.
		App.addNotification(now + 1000, 2, "later", "Later", 1);
		Robolectric.buildService(WidgetListService.class, intent).create().get().onGetViewFactory(intent).onCreate();
		assertEquals(2, factory.getCount());
	}
}
