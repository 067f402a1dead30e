package com.selbetra.serverpushnotificationslite;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import unnamed.NotificationDatabases;

/**
 * Test helper: starts the app as a launcher does, puts notifications into its database and reads
 * the category list as it is shown.
 */
public final class App
{
	public static Activity launch() throws ClassNotFoundException
	{
		// Resolves the launcher from the manifest, so tests start whichever activity the launcher
		// would.
		Context context = RuntimeEnvironment.getApplication();
		Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName())
				.asSubclass(Activity.class);
		// setup runs create, start and resume, so the list is laid out before it returns.
		return Robolectric.buildActivity(launcher, launch).setup().get();
	}

	/**
	 * Clicks the category row of the started list and starts the notification list it asks for.
	 */
	public static SettingDetailActivity openCategory(Activity listActivity, int position)
	{
		ListView list = categoryList(listActivity);
		// The id is passed as the position, and the activity treats the position as its id.
		list.performItemClick(list.getChildAt(position), position, position);
		// Only one-pane mode starts an activity. In two-pane mode this returns null.
		Intent detail = shadowOf(listActivity).getNextStartedActivity();
		return Robolectric.buildActivity(SettingDetailActivity.class, detail).setup().get();
	}

	/**
	 * A notification row as shown: date, time, service, title and message, then its background.
	 */
	static String notificationRow(ListView list, int position)
	{
		View row = list.getChildAt(position);
		return text(row, R.id.twolineDate) + " " + text(row, R.id.twolineTime) + " " + text(row, R.id.twolineService)
				+ " " + text(row, R.id.twolineTitle) + " " + text(row, R.id.twolineMessage) + " "
				+ Integer.toHexString(((android.graphics.drawable.ColorDrawable) row.getBackground()).getColor());
	}

	public static long addNotification(long entryId, int type, String service, String title, int isNew)
	{
		ContentValues values = new ContentValues();
		values.put("entryid", entryId);
		values.put("date_text", "2026-12-01");
		// The time comes from the last digit of entryId, so entryId 3 gives "10:03". Only ids 1 to
		// 9 give distinct times.
		values.put("time_text", "10:0" + entryId % 10);
		values.put("type", type);
		values.put("serviceid", service);
		values.put("title", title);
		values.put("message", "Message of " + title);
		// new is 1 for unread and 0 for read.
		values.put("new", isNew);
		NotificationDatabases.DatabaseHelper dbHelper = new NotificationDatabases.DatabaseHelper(
				RuntimeEnvironment.getApplication());
		// insert returns the new row id, or -1 if the row was not stored.
		long id = dbHelper.getWritableDatabase().insert("AndroAdmin_Notifications", null, values);
		dbHelper.close();
		return id;
	}

	static ListView categoryList(Activity activity)
	{
		// The list inside the fragment with id setting_list.
		return (ListView) activity.findViewById(R.id.setting_list).findViewById(android.R.id.list);
	}

	/**
	 * A category row as shown: title, counts, then "notify" and "unread" where those markers show.
	 */
	static String row(ListView list, int position)
	{
		View row = list.getChildAt(position);
		// For example "Category 1 | New 1 | Total 2 | notify | unread".
		return text(row, R.id.text1) + " | " + text(row, R.id.text2) + " | " + text(row, R.id.text3)
				+ (row.findViewById(R.id.imageView2).getVisibility() == View.VISIBLE ? " | notify" : "")
				+ (row.findViewById(R.id.progressBar1).getVisibility() == View.VISIBLE ? " | unread" : "");
	}

	public static String text(View row, int id)
	{
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	/**
	 * Runs what the main looper has due, frames included, so lists show their new rows.
	 */
	static void idle()
	{
		// Advancing the clock 100 ms lets posted work and layout passes run.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
	}

	static AlertDialog latestDialog()
	{
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	/**
	 * Long-presses the row as a user would and returns the list of the context menu shown.
	 */
	static ListView contextMenu(ListView list, int position)
	{
		list.showContextMenuForChild(list.getChildAt(position));
		// The context menu is shown as a dialog, so its items are that dialog's list.
		return latestDialog().getListView();
	}

	/**
	 * Picks an item of a list dialog, a context menu or the icon choice, by its position.
	 */
	static void pick(ListView dialogList, int position)
	{
		// No row view is passed; the dialog's listener acts on the position alone.
		dialogList.performItemClick(null, position, 0);
		idle();
	}

	static int menuPosition(ListView menu, int itemId)
	{
		for (int i = 0; i < menu.getCount(); i++)
		{
			if (((MenuItem) menu.getAdapter().getItem(i)).getItemId() == itemId)
			{
				return i;
			}
		}
		// -1 means the item is not in the menu, which tests use to check that an item is hidden.
		return -1;
	}

	static void contextItem(ListView list, int position, int itemId)
	{
		ListView menu = contextMenu(list, position);
		pick(menu, menuPosition(menu, itemId));
	}

	/**
	 * Types the text into the latest dialog's text field and presses OK.
	 */
	static void answer(String text)
	{
		AlertDialog dialog = latestDialog();
		((EditText) shadowOf(dialog).getView()).setText(text);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
	}

	/**
	 * The rows of a query, columns joined by "|" and rows by ";".
	 */
	static String query(String sql, String... args)
	{
		NotificationDatabases.DatabaseHelper dbHelper = new NotificationDatabases.DatabaseHelper(
				RuntimeEnvironment.getApplication());
		Cursor cursor = dbHelper.getReadableDatabase().rawQuery(sql, args);
		StringBuilder rows = new StringBuilder();
		while (cursor.moveToNext())
		{
			for (int i = 0; i < cursor.getColumnCount(); i++)
			{
				// For example, rows (2,0) and (1,1) give "2|0;1|1".
				rows.append(i == 0 ? (rows.length() == 0 ? "" : ";") : "|").append(cursor.getString(i));
			}
		}
		cursor.close();
		dbHelper.close();
		return rows.toString();
	}
}
