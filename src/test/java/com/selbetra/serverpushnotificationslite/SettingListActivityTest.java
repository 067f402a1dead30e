package com.selbetra.serverpushnotificationslite;

import static org.junit.Assert.assertEquals;

import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SettingListActivityTest
{
	@Test
	public void startShowsTheSeededCategoriesWithTheirCounts() throws Exception
	{
		App.addNotification(1, 2, "backup", "Backup done", 1);
		App.addNotification(2, 2, "backup", "Backup started", 0);
		App.addNotification(3, 5, "disk", "Disk full", 0);

		ListView list = App.categoryList(App.launch());

		assertEquals(5, list.getCount() - list.getFooterViewsCount());
		assertEquals("General | New 0 | Total 0 | notify", App.row(list, 0));
		assertEquals("Category 1 | New 1 | Total 2 | notify | unread", App.row(list, 1));
		assertEquals("Category 2 | New 0 | Total 0 | notify", App.row(list, 2));
		assertEquals("Category 3 | New 0 | Total 0 | notify", App.row(list, 3));
		assertEquals("Category 4 | New 0 | Total 1 | notify", App.row(list, 4));
	}
}
