package com.selbetra.serverpushnotificationslite;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import unnamed.NotificationDatabases;

/**
 * Test helper: starts the app as a launcher does, puts notifications into its database and reads
 * the category list as it is shown.
 */
final class App
{
	static Activity launch() throws ClassNotFoundException
	{
		Context context = RuntimeEnvironment.getApplication();
		Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName())
				.asSubclass(Activity.class);
		return Robolectric.buildActivity(launcher, launch).setup().get();
	}

	static long addNotification(long entryId, int type, String service, String title, int isNew)
	{
		ContentValues values = new ContentValues();
		values.put("entryid", entryId);
		values.put("date_text", "2026-12-01");
		values.put("time_text", "10:0" + entryId % 10);
		values.put("type", type);
		values.put("serviceid", service);
		values.put("title", title);
		values.put("message", "Message of " + title);
		values.put("new", isNew);
		NotificationDatabases.DatabaseHelper dbHelper = new NotificationDatabases.DatabaseHelper(
				RuntimeEnvironment.getApplication());
		long id = dbHelper.getWritableDatabase().insert("AndroAdmin_Notifications", null, values);
		dbHelper.close();
		return id;
	}

	static ListView categoryList(Activity activity)
	{
		return (ListView) activity.findViewById(R.id.setting_list).findViewById(android.R.id.list);
	}

	/**
	 * A category row as shown: title, counts, then "notify" and "unread" where those markers show.
	 */
	static String row(ListView list, int position)
	{
		View row = list.getChildAt(position);
		return text(row, R.id.text1) + " | " + text(row, R.id.text2) + " | " + text(row, R.id.text3)
				+ (row.findViewById(R.id.imageView2).getVisibility() == View.VISIBLE ? " | notify" : "")
				+ (row.findViewById(R.id.progressBar1).getVisibility() == View.VISIBLE ? " | unread" : "");
	}

	private static String text(View row, int id)
	{
		return ((TextView) row.findViewById(id)).getText().toString();
	}
}
