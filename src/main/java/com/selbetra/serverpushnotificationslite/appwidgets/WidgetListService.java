package com.selbetra.serverpushnotificationslite.appwidgets;

import android.content.Intent;
import android.widget.RemoteViewsService;

import unnamed.WidgetListFactory;

/**
 * Gives the list widget its rows through WidgetListFactory.
 */
public class WidgetListService extends RemoteViewsService
{
	@Override
	public RemoteViewsFactory onGetViewFactory(Intent intent)
	{
		// The intent carries the widget id that the provider put in.
		return new WidgetListFactory(getApplicationContext(), intent);
	}
}
