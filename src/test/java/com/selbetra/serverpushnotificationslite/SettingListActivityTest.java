/*
 * Robolectric tests of the category list screen, the launcher. Five categories exist at first
 * launch, General and Category 1 to 4, and position p holds entryid p+1, so notifications of type
 * t count on the row at position t-1. The tests drive the add button, the long-press context menu,
 * the icon and sound pickers, the options menu and the SettingListFragment.UPDATE broadcast. They
 * then compare the database through App.query with the rows that App.row reads. Tests with the
 * large qualifier get the two-pane layout.
 */
package com.selbetra.serverpushnotificationslite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import unnamed.SettingDetailFragment;

@RunWith(RobolectricTestRunner.class)
public class SettingListActivityTest
{
	@Test
	public void startShowsTheSeededCategoriesWithTheirCounts() throws Exception
	{
		// Type 2 gets one unread and one read entry, type 5 only a read one: rows show New 1 Total
		// 2 with the unread marker, and New 0 Total 1 without it.
		App.addNotification(1, 2, "backup", "Backup done", 1);
		App.addNotification(2, 2, "backup", "Backup started", 0);
		App.addNotification(3, 5, "disk", "Disk full", 0);

		ListView list = App.categoryList(App.launch());

		// Footer views are subtracted so only category rows count.
		assertEquals(5, list.getCount() - list.getFooterViewsCount());
		assertEquals("General | New 0 | Total 0 | notify", App.row(list, 0));
		assertEquals("Category 1 | New 1 | Total 2 | notify | unread", App.row(list, 1));
		assertEquals("Category 2 | New 0 | Total 0 | notify", App.row(list, 2));
		assertEquals("Category 3 | New 0 | Total 0 | notify", App.row(list, 3));
		assertEquals("Category 4 | New 0 | Total 1 | notify", App.row(list, 4));
	}

	@Test
	public void addButtonStoresAndShowsANewCategory() throws Exception
	{
		ListView list = App.categoryList(App.launch());

		list.findViewById(R.id.button_add).performClick();
		App.answer("Servers");

		// MAX(entryid) is 5 here, so addCategory stores entryid 6 with icon 0, notifications on
		// and sound DEFAULT.
		assertEquals("6|Servers|0|1|DEFAULT",
				App.query("SELECT entryid, title, iconid, notify, sound FROM AndroAdmin_Categories WHERE entryid=6"));
		assertEquals(6, list.getCount() - list.getFooterViewsCount());
		// The sixth row is built from the adapter rather than read as a laid-out child.
		TextView title = (TextView) list.getAdapter().getView(5, null, list).findViewById(R.id.text1);
		assertEquals("Servers", title.getText().toString());
	}

	@Test
	public void renameAndDeleteWorkOnTheDatabaseAndTheList() throws Exception
	{
		App.addNotification(1, 4, "web", "Site down", 1);
		App.addNotification(2, 3, "web", "Site up", 1);
		ListView list = App.categoryList(App.launch());

		// Position 2 is entryid 3, which holds the type-3 notification, so the renamed row keeps
		// New 1 Total 1.
		App.contextItem(list, 2, R.id.context_rename_category);
		App.answer("Mail");
		assertEquals("Mail", App.query("SELECT title FROM AndroAdmin_Categories WHERE entryid=3"));
		assertEquals("Mail | New 1 | Total 1 | notify | unread", App.row(list, 2));

		// Position 3 is entryid 4: its category and its type-4 notification go, the type-3 one
		// stays, and Category 4 moves up to position 3.
		App.contextItem(list, 3, R.id.context_delete_category);
		assertEquals("", App.query("SELECT title FROM AndroAdmin_Categories WHERE entryid=4"));
		assertEquals("", App.query("SELECT title FROM AndroAdmin_Notifications WHERE type=4"));
		assertEquals("Site up", App.query("SELECT title FROM AndroAdmin_Notifications"));
		assertEquals(4, list.getCount() - list.getFooterViewsCount());
		assertEquals("Category 4 | New 0 | Total 0 | notify", App.row(list, 3));
	}

	@Test
	public void changeIconStoresTheChosenIndexAndShowsIt() throws Exception
	{
		ListView list = App.categoryList(App.launch());

		App.contextItem(list, 1, R.id.context_change_icon);
		// Picking item 7 stores that index as the iconid of entryid 2, and the row then draws
		// notify_icon_7.
		App.pick(App.latestDialog().getListView(), 7);

		assertEquals("7", App.query("SELECT iconid FROM AndroAdmin_Categories WHERE entryid=2"));
		ImageView icon = (ImageView) list.getChildAt(1).findViewById(R.id.imageView1);
		assertEquals(R.drawable.notify_icon_7, shadowOf(icon.getDrawable()).getCreatedFromResId());
	}

	@Test
	public void notifyOnOffFlipsTheColumnTheMarkerAndTheMenuTitle() throws Exception
	{
		ListView list = App.categoryList(App.launch());
		ListView menu = App.contextMenu(list, 1);
		// The item's title follows the notify flag, offering to turn notifications off while they
		// are on.
		int item = App.menuPosition(menu, R.id.context_change_notification);
		assertEquals("Turn notifications off", menu.getAdapter().getItem(item).toString());

		App.pick(menu, item);

		assertEquals("0", App.query("SELECT notify FROM AndroAdmin_Categories WHERE entryid=2"));
		// With notify 0 the row loses its notify marker; picking the same item again restores 1.
		assertEquals("Category 1 | New 0 | Total 0", App.row(list, 1));
		menu = App.contextMenu(list, 1);
		assertEquals("Turn notifications on", menu.getAdapter().getItem(item).toString());
		App.pick(menu, item);
		assertEquals("1", App.query("SELECT notify FROM AndroAdmin_Categories WHERE entryid=2"));
	}

	@Test
	public void theGeneralCategoryCannotBeRenamedOrDeleted() throws Exception
	{
		// Position 0 is General; its menu lacks rename and delete but keeps the notify switch.
		ListView menu = App.contextMenu(App.categoryList(App.launch()), 0);

		assertEquals(-1, App.menuPosition(menu, R.id.context_rename_category));
		assertEquals(-1, App.menuPosition(menu, R.id.context_delete_category));
		assertTrue(App.menuPosition(menu, R.id.context_change_notification) >= 0);
	}

	@Test
	public void notificationSoundStoresThePickedRingtone() throws Exception
	{
		Activity activity = App.launch();

		// Position 2 is entryid 3, whose sound column receives the picked URI as a string.
		App.contextItem(App.categoryList(activity), 2, R.id.context_change_notification_sound);

		Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(RingtoneManager.ACTION_RINGTONE_PICKER, picker.getAction());
		Intent picked = new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI,
				Uri.parse("content://media/internal/audio/media/12"));
		// receiveResult hands RESULT_OK and the picked URI to onActivityResult, as the picker
		// would.
		shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, picked);
		assertEquals("content://media/internal/audio/media/12",
				App.query("SELECT sound FROM AndroAdmin_Categories WHERE entryid=3"));
	}

	@Test
	public void categoryClickOpensItsNotificationsAndTheMenuOpensSettings() throws Exception
	{
		Activity activity = App.launch();
		ListView list = App.categoryList(activity);

		// On a normal screen the click starts SettingDetailActivity with item_id "3" for position
		// 2.
		list.performItemClick(list.getChildAt(2), 2, 2);
		Intent detail = shadowOf(activity).getNextStartedActivity();
		assertEquals(SettingDetailActivity.class.getName(), detail.getComponent().getClassName());
		assertEquals("3", detail.getStringExtra("item_id"));

		shadowOf(activity).clickMenuItem(R.id.action_settings);
		assertEquals(SettingsActivity.class.getName(),
				shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void updateBroadcastRefreshesTheCountsOfItsCategoryInAScrolledList() throws Exception
	{
		ListView list = App.categoryList(App.launch());
		App.addNotification(2, 1, "web", "Site up", 1);
		Intent update = new Intent("com.selbetra.serverpushnotificationslite.SettingListFragment.UPDATE");
		// A typeless update refreshes the rows; the type-1 notification counts on General.
		RuntimeEnvironment.getApplication().sendBroadcast(update);
		App.idle();
		assertEquals("General | New 1 | Total 1 | notify | unread", App.row(list, 0));

		// Position 1 becomes the first visible one; getChildAt in App.row counts from there, so
		// child 1 is position 2, entryid 3, and child 2 is position 3.
		list.setSelection(1);
		App.idle();
		App.addNotification(1, 3, "web", "Site down", 1);

		// The type-3 update refreshes that row's counts and keeps the scroll position.
		RuntimeEnvironment.getApplication().sendBroadcast(update.putExtra("type", "3"));
		App.idle();

		assertEquals(1, list.getFirstVisiblePosition());
		assertEquals("Category 2 | New 1 | Total 1 | notify | unread", App.row(list, 1));
		assertEquals("Category 3 | New 0 | Total 0 | notify", App.row(list, 2));
	}

	@Test
	@Config(qualifiers = "large")
	public void largeScreenShowsTheNotificationsBesideTheList() throws Exception
	{
		// Type 3 belongs to the category at position 2.
		App.addNotification(1, 3, "web", "Site down", 1);
		Activity activity = App.launch();
		ListView list = App.categoryList(activity);
		// The large layout has the detail container, so the list is put in single-choice mode.
		assertEquals(ListView.CHOICE_MODE_SINGLE, list.getChoiceMode());

		list.performItemClick(list.getChildAt(2), 2, 2);
		App.idle();

		// No activity starts; the fragment in the container shows type 3 with its one entry.
		assertNull(shadowOf(activity).getNextStartedActivity());
		SettingDetailFragment detail = (SettingDetailFragment) ((SettingListActivity) activity)
				.getSupportFragmentManager().findFragmentById(R.id.setting_detail_container);
		assertEquals(3, detail.getSelectedType());
		assertEquals(1, detail.getEntryCount());
	}
}
