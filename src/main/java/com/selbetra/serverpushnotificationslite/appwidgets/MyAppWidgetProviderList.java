package com.selbetra.serverpushnotificationslite.appwidgets;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.RemoteViews;

import com.selbetra.serverpushnotificationslite.R;
import com.selbetra.serverpushnotificationslite.SettingListActivity;

/**
 * Home-screen widget listing the unread notifications, whose rows WidgetListService makes. A row
 * tap starts SettingListActivity with the row's fill-in extras, which open its category.
 */
public class MyAppWidgetProviderList extends AppWidgetProvider
{
	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds)
	{
		// Each widget gets its own remote adapter, and therefore its own row factory.
		for (int appWidgetId : appWidgetIds)
		{
			Intent serviceIntent = new Intent(context, WidgetListService.class);
			serviceIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
			// Makes the intent differ per widget, so each widget gets its own factory.
			serviceIntent.setData(Uri.parse(serviceIntent.toUri(Intent.URI_INTENT_SCHEME)));

			RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.appwidget_list);
			views.setRemoteAdapter(R.id.appwidget_list, serviceIntent);
			// One shared template with no extras. Each row's fill-in intent adds EXTRA_ITEM_TYPE,
			// which SettingListActivity reads to open that category.
			views.setPendingIntentTemplate(R.id.appwidget_list, PendingIntent.getActivity(context, 0,
					new Intent(context, SettingListActivity.class), PendingIntent.FLAG_UPDATE_CURRENT));
			// Updated per id because each widget's views hold that widget's own service intent.
			appWidgetManager.updateAppWidget(appWidgetId, views);
		}
		// The rows come from the database, so every update reloads them.
		appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetIds, R.id.appwidget_list);
	}
}
