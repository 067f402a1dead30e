package com.selbetra.serverpushnotificationslite.appwidgets;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.preference.PreferenceManager;
import android.widget.RemoteViews;

import com.selbetra.serverpushnotificationslite.R;

/**
 * Home-screen widget with the unread count that the notification list stores in
 * New_Notifications.
 */
public class MyAppWidgetProvider40x40 extends AppWidgetProvider
{
	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds)
	{
		// Every instance shows the same count, so one set of views serves all ids.
		appWidgetManager.updateAppWidget(appWidgetIds, countViews(context, R.layout.appwidget_40x40));
	}

	/**
	 * The layout with its new count set from the stored count.
	 */
	static RemoteViews countViews(Context context, int layoutId)
	{
		RemoteViews views = new RemoteViews(context.getPackageName(), layoutId);
		// Shows 0 until the notification list has stored a count.
		views.setTextViewText(R.id.appwidget_new_count, context.getString(R.string.ListNew) + " "
				+ PreferenceManager.getDefaultSharedPreferences(context).getInt("New_Notifications", 0));
		return views;
	}
}
