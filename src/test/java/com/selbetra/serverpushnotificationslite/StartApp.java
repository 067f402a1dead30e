package com.selbetra.serverpushnotificationslite;

import android.app.Activity;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The README's start command: starts the app from the launcher that the manifest names and prints
 * its first screen, one category row a line.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp
{
	@Test
	public void start() throws Exception
	{
		Activity activity = App.launch();
		ListView list = App.categoryList(activity);
		System.out.println(activity.getTitle());
		// Children past the data rows are footer views, printed as bracketed button labels. Only
		// rows that were laid out are counted.
		for (int i = 0; i < list.getChildCount(); i++)
		{
			System.out.println(i < list.getCount() - list.getFooterViewsCount() ? App.row(list, i)
					: "[" + ((android.widget.Button) list.getChildAt(i)).getText() + "]");
		}
	}
}
