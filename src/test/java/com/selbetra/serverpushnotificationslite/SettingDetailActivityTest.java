/*
 * Robolectric tests of the notification list of one category. Each test seeds
 * AndroAdmin_Notifications through App.addNotification, launches the app and opens a category row.
 * It then checks the rows, the tap popup, the context menu, the SettingDetailFragment.UPDATE
 * broadcast or the large-screen two-pane layout. Database state is read back with App.query, and
 * the counts stored in New_Notifications and Total_Notifications through counts(). Category
 * position p is the category with entryid p+1, so position 1 lists type 2.
 */
package com.selbetra.serverpushnotificationslite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupWindow;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class SettingDetailActivityTest
{
	/**
	 * The detail fragment's list; it is null while the category has no notifications and the empty
	 * layout shows instead.
	 */
	private static ListView notifications(Activity activity)
	{
		return (ListView) activity.findViewById(R.id.setting_detail_list);
	}

	/**
	 * Both stored counts as "new/total"; -1 marks a count never written, so "0/1" means one
	 * notification, none unread.
	 */
	private static String counts()
	{
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
		return settings.getInt("New_Notifications", -1) + "/" + settings.getInt("Total_Notifications", -1);
	}

	@Test
	public void aCategoryListsItsNotificationsNewestFirstAndUnreadColoured() throws Exception
	{
		// Entries go in out of order, with entry 4 in another type, to show that the list sorts by
		// entryid descending and keeps only its type; time_text ends in entryid % 10, so entry 3
		// shows 10:03.
		App.addNotification(1, 2, "s1", "Old", 0);
		App.addNotification(3, 2, "s3", "Newest", 1);
		App.addNotification(2, 2, "s2", "Middle", 1);
		App.addNotification(4, 3, "s4", "Other", 1);
		Activity listActivity = App.launch();

		ListView list = notifications(App.openCategory(listActivity, 1));

		assertEquals(3, list.getCount());
		// Unread rows get background 50000050, the read entry ffffffff.
		assertEquals("2026-12-01 10:03 s3 Newest Message of Newest 50000050", App.notificationRow(list, 0));
		assertEquals("2026-12-01 10:02 s2 Middle Message of Middle 50000050", App.notificationRow(list, 1));
		assertEquals("2026-12-01 10:01 s1 Old Message of Old ffffffff", App.notificationRow(list, 2));

		// Position 3 is entryid 4, which has no notifications, so no list view exists and the tips
		// text shows.
		Activity empty = App.openCategory(listActivity, 3);
		assertNull(notifications(empty));
		assertTrue(empty.findViewById(R.id.text_find_tips).isShown());
	}

	@Test
	public void tapShowsThePopupWhoseButtonsMarkUnreadAndDelete() throws Exception
	{
		App.addNotification(1, 2, "backup", "Done", 1);
		Activity activity = App.openCategory(App.launch(), 1);
		ListView list = notifications(activity);

		// Opening the popup marks the notification read at once, which the new column and the 0/1
		// counts confirm before any button is pressed.
		list.performItemClick(list.getChildAt(0), 0, 0);
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		View content = popup.getContentView();
		assertEquals("Done", App.text(content, R.id.popup_header_text));
		assertEquals("Received on 2026-12-01 at 10:01", App.text(content, R.id.popup_info_text));
		assertEquals("backup", App.text(content, R.id.popup_info_service));
		assertEquals("Message of Done", App.text(content, R.id.popup_notify_text));
		assertEquals("0", App.query("SELECT new FROM AndroAdmin_Notifications"));
		assertEquals("0/1", counts());

		content.findViewById(R.id.btnUnread).performClick();
		assertEquals("1", App.query("SELECT new FROM AndroAdmin_Notifications"));
		assertEquals("1/1", counts());

		// The row is tapped again for a popup whose delete button removes the only entry; idle
		// runs the reload so the empty layout shows.
		list.performItemClick(list.getChildAt(0), 0, 0);
		shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
				.findViewById(R.id.btnDelete).performClick();
		App.idle();
		assertEquals("", App.query("SELECT title FROM AndroAdmin_Notifications"));
		assertTrue(activity.findViewById(R.id.text_find_tips).isShown());
	}

	@Test
	public void contextMenuMarksAndDeletesEntriesAndTheCountsFollow() throws Exception
	{
		App.addNotification(1, 2, "s1", "First", 1);
		App.addNotification(2, 2, "s2", "Second", 1);
		Activity listActivity = App.launch();
		Activity activity = App.openCategory(listActivity, 1);
		ListView list = notifications(activity);

		// Row 0 is entry 2, the newest, and it is unread, so its menu offers only mark-as-read.
		assertEquals(-1, App.menuPosition(App.contextMenu(list, 0), R.id.context_mark_entry_as_unread));
		App.contextItem(list, 0, R.id.context_mark_entry_as_read);
		// Only entry 2 changes; the counts drop to 1/2 and the category row in the still-running
		// list activity follows.
		assertEquals("2|0;1|1", App.query("SELECT entryid, new FROM AndroAdmin_Notifications ORDER BY entryid DESC"));
		assertEquals("1/2", counts());
		assertEquals("Category 1 | New 1 | Total 2 | notify | unread", App.row(App.categoryList(listActivity), 1));
		assertEquals(-1, App.menuPosition(App.contextMenu(list, 0), R.id.context_mark_entry_as_read));

		// The plural items act on the whole category: all unread gives 2/2, all read 0/2, then row
		// 1, entry 1, alone is marked unread.
		App.contextItem(list, 0, R.id.context_mark_entries_as_unread);
		assertEquals("2/2", counts());
		App.contextItem(list, 1, R.id.context_mark_entries_as_read);
		assertEquals("0/2", counts());
		App.contextItem(list, 1, R.id.context_mark_entry_as_unread);
		assertEquals("1|1;2|0", App.query("SELECT entryid, new FROM AndroAdmin_Notifications ORDER BY entryid"));

		// Row 0 still holds entry 2, so deleting it leaves First and the counts 1/1.
		App.contextItem(list, 0, R.id.context_delete_entry);
		assertEquals("First", App.query("SELECT title FROM AndroAdmin_Notifications"));
		assertEquals(1, list.getCount());
		assertEquals("1/1", counts());

		// This type-3 notification survives delete-all, which removes only the shown category's
		// entries.
		App.addNotification(3, 3, "s3", "Other", 1);
		App.contextItem(list, 0, R.id.context_delete_all_entries);
		assertEquals("Other", App.query("SELECT title FROM AndroAdmin_Notifications"));
		assertTrue(activity.findViewById(R.id.text_find_tips).isShown());
		assertEquals("Category 1 | New 0 | Total 0 | notify", App.row(App.categoryList(listActivity), 1));
	}

	@Test
	public void updateBroadcastReloadsOnlyTheShownCategory() throws Exception
	{
		Activity activity = App.openCategory(App.launch(), 1);
		// This first broadcast has no type extra and no assertion follows it; the category is
		// still empty.
		Intent update = new Intent("com.selbetra.serverpushnotificationslite.SettingDetailFragment.UPDATE");
		RuntimeEnvironment.getApplication().sendBroadcast(update);
		App.idle();

		App.addNotification(1, 3, "s1", "Other", 1);
		// putExtra changes update itself, so each later send carries the last type set, the final
		// send included.
		RuntimeEnvironment.getApplication().sendBroadcast(update.putExtra("type", "3"));
		App.idle();
		// A type-3 update leaves category 2's empty layout in place.
		assertNull(notifications(activity));

		App.addNotification(2, 2, "s2", "Arrived", 1);
		RuntimeEnvironment.getApplication().sendBroadcast(update.putExtra("type", "2"));
		App.idle();
		assertEquals(1, notifications(activity).getCount());

		App.addNotification(3, 2, "s3", "Later", 1);
		// Still carries type "2" from above, so the second entry shows.
		RuntimeEnvironment.getApplication().sendBroadcast(update);
		App.idle();
		assertEquals(2, notifications(activity).getCount());
	}

	/**
	 * With the large qualifier the layout has the detail container, so the category click fills it
	 * in the same activity and notifications() finds the list there.
	 */
	@Test
	@Config(qualifiers = "large")
	public void largeScreenDetailWorksBesideTheList() throws Exception
	{
		App.addNotification(1, 2, "s1", "First", 1);
		Activity activity = App.launch();
		ListView categories = App.categoryList(activity);
		categories.performItemClick(categories.getChildAt(1), 1, 1);
		App.idle();

		App.contextItem(notifications(activity), 0, R.id.context_delete_all_entries);

		assertEquals("", App.query("SELECT title FROM AndroAdmin_Notifications"));
		assertNotNull(activity.findViewById(R.id.text_find_tips));
		// Deleting from the detail pane refreshes the counts of the category row beside it.
		assertEquals("Category 1 | New 0 | Total 0 | notify", App.row(categories, 1));
	}
}
