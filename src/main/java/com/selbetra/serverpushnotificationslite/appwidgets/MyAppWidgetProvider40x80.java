/*
 * Draws the larger count widget. It reuses MyAppWidgetProvider40x40.countViews on its own layout
 * for the unread line, then adds the total line and pushes the same views to every widget id.
 */
package com.selbetra.serverpushnotificationslite.appwidgets;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.preference.PreferenceManager;
import android.widget.RemoteViews;

import com.selbetra.serverpushnotificationslite.R;

/**
 * Home-screen widget with the unread and total counts that the notification list stores in
 * New_Notifications and Total_Notifications.
 */
public class MyAppWidgetProvider40x80 extends AppWidgetProvider
{
	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds)
	{
		RemoteViews views = MyAppWidgetProvider40x40.countViews(context, R.layout.appwidget_40x80);
		// A total never stored shows as 0, as the unread count does in countViews.
		views.setTextViewText(R.id.appwidget_total_count, context.getString(R.string.ListTotal) + " "
				+ PreferenceManager.getDefaultSharedPreferences(context).getInt("Total_Notifications", 0));
		appWidgetManager.updateAppWidget(appWidgetIds, views);
	}
}
