package com.selbetra.serverpushnotificationslite;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.TextView;

import unnamed.EntryRegistry;
import unnamed.NotificationDatabases;

/**
 * Launcher: registers the categories of table AndroAdmin_Categories in EntryRegistry and lists
 * them in SettingListFragment. On a large screen the layout has a detail container, and the
 * notifications of the clicked category show beside the list.
 */
public class SettingListActivity extends FragmentActivity implements SettingListFragment.CategoryActionListener
{
	/**
	 * These statics are shared state that the other screens read.
	 */
	public static boolean						useCrashHandler	= true;
	public static int							sdkVersion		= Build.VERSION.SDK_INT;
	public static IconSet						iconSet;
	/**
	 * The connection to the notification server; settings that change the connection drop it.
	 */
	public static Object						cachedConnection;

	private static final int					PICK_SOUND		= 1;
	private NotificationDatabases.DatabaseHelper	dbHelper;
	private boolean								twoPane;
	private String								soundCategoryKey;

	/**
	 * Names of the category icon drawables; a category's iconid indexes them.
	 */
	public static class IconSet
	{
		public final String[]	drawableNames;

		public IconSet(String[] drawableNames)
		{
			this.drawableNames = drawableNames;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Rebuilt on every create. Position i of the array is the drawable for iconid i.
		iconSet = new IconSet(getResources().getStringArray(R.array.my_notify_images));
		dbHelper = new NotificationDatabases.DatabaseHelper(this);
		loadCategories();
		setContentView(R.layout.activity_setting_list);

		// Only the large-screen layout has the detail container, so its presence alone decides
		// two-pane mode.
		if (findViewById(R.id.setting_detail_container) != null)
		{
			twoPane = true;
			// Keeps the clicked category marked, since its notifications stay visible beside the
			// list.
			listFragment().setChoiceModeEnabled(true);
		}

		// A row of the list widget starts this activity to open the category of its notification.
		int widgetType = getIntent().getIntExtra("com.selbetra.serverpushnotificationslite.appwidgets.EXTRA_ITEM_TYPE", 0);
		// 0 means the activity was not started from a widget row. Skipped on a restart, so
		// rotating does not open the category a second time.
		if (savedInstanceState == null && widgetType > 0)
		{
			// onCategoryClick ignores the position, so 0 is enough here.
			onCategoryClick(String.valueOf(widgetType), 0);
		}
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		dbHelper.close();
	}

	/**
	 * Registers each category with key = entryid, label = title, iconId = iconid and notify =
	 * notify. The registry is emptied first, so a new start does not register them twice.
	 */
	private void loadCategories()
	{
		// Both maps are cleared together so they stay in step. Without this, each new create would
		// register every category again.
		EntryRegistry.entries.clear();
		EntryRegistry.entriesByKey.clear();
		// Ordered by entryid, so list positions follow the ids. For the seeded ids 1 to 5,
		// position = entryid - 1.
		Cursor cursor = dbHelper.getReadableDatabase().query("AndroAdmin_Categories",
				new String[] { "entryid", "title", "iconid", "notify" }, null, null, null, null, "entryid");
		while (cursor.moveToNext())
		{
			// The key is the entryid read as text. That matches the "entryid=?" arguments and the
			// item_id extras.
			EntryRegistry.register(new EntryRegistry.Entry(cursor.getString(0), cursor.getString(1), cursor.getInt(2),
					cursor.getInt(3)));
		}
		cursor.close();
	}

	private SettingListFragment listFragment()
	{
		return (SettingListFragment) getSupportFragmentManager().findFragmentById(R.id.setting_list);
	}

	/**
	 * Stores one column of a category and redraws the list.
	 */
	private void updateCategory(String catKey, String column, String value)
	{
		ContentValues values = new ContentValues();
		values.put(column, value);
		dbHelper.getWritableDatabase().update("AndroAdmin_Categories", values, "entryid=?", new String[] { catKey });
		// The table is updated first, then the rows are redrawn so the change shows.
		listFragment().adapter.notifyDataSetChanged();
	}

	/**
	 * Asks for a category title; with no catKey the title makes a new category, otherwise it
	 * renames that one.
	 */
	private void askForTitle(final String catKey)
	{
		final EditText input = new EditText(this);
		if (catKey != null)
		{
			input.setText(EntryRegistry.entriesByKey.get(catKey).label);
		}
		new AlertDialog.Builder(this).setTitle(catKey == null ? R.string.AddCategory : R.string.ContextRenameCategory)
				.setView(input).setNegativeButton(android.R.string.cancel, null)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						String title = input.getText().toString();
						// A null catKey means a new category is being added.
						if (catKey == null)
						{
							addCategory(title);
						}
						else
						{
							// The registry and the table are both updated so they agree without
							// reloading.
							EntryRegistry.entriesByKey.get(catKey).label = title;
							updateCategory(catKey, "title", title);
						}
					}
				}).show();
	}

	/**
	 * Stores a category under the next entryid with the first icon, notifications on and the
	 * default sound, and shows it at the end of the list.
	 */
	private void addCategory(String title)
	{
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		// The next id is the highest stored one plus 1. With ids 1 to 5 stored, the new category
		// gets 6.
		Cursor cursor = db.rawQuery("SELECT MAX(entryid) FROM AndroAdmin_Categories", null);
		cursor.moveToFirst();
		long entryId = cursor.getLong(0) + 1;
		cursor.close();

		ContentValues values = new ContentValues();
		values.put("entryid", entryId);
		values.put("title", title);
		values.put("iconid", 0);
		values.put("notify", 1);
		values.put("sound", "DEFAULT");
		db.insert("AndroAdmin_Categories", null, values);
		// The key is built from the same number as the stored entryid, in the same text form that
		// loadCategories uses.
		EntryRegistry.register(new EntryRegistry.Entry(String.valueOf(entryId), title, 0, 1));
		listFragment().adapter.notifyDataSetChanged();
	}

	@Override
	public void onCategoryClick(String catKey, int pos)
	{
		// In two-pane mode the detail is swapped in place; otherwise a separate screen is started.
		if (twoPane)
		{
			SettingDetailActivity.showDetail(this, R.id.setting_detail_container, catKey);
		}
		else
		{
			Intent detailIntent = new Intent(this, SettingDetailActivity.class);
			detailIntent.putExtra("item_id", catKey);
			startActivity(detailIntent);
		}
	}

	/**
	 * Two-pane mode: shows a fresh notification list of the category beside the list.
	 */
	public void reloadDetail(int type)
	{
		SettingDetailActivity.showDetail(this, R.id.setting_detail_container, String.valueOf(type));
	}

	@Override
	public void onAddClicked()
	{
		askForTitle(null);
	}

	@Override
	public void onRename(String catKey, int pos)
	{
		askForTitle(catKey);
	}

	/**
	 * Removes the category together with its notifications.
	 */
	@Override
	public void onDelete(String catKey, int pos)
	{
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		// Notifications carry their category's entryid in column type. Deleting both leaves no
		// notifications pointing at a missing category.
		db.delete("AndroAdmin_Categories", "entryid=?", new String[] { catKey });
		db.delete("AndroAdmin_Notifications", "type=?", new String[] { catKey });
		// The registry entry goes last, after both tables.
		EntryRegistry.unregister(EntryRegistry.entriesByKey.get(catKey));
		listFragment().adapter.notifyDataSetChanged();
	}

	@Override
	public void onChangeIcon(final String catKey, int pos)
	{
		// A list of icon names, each shown with its drawable on the left. The clicked position
		// becomes the iconid.
		ArrayAdapter<String> icons = new ArrayAdapter<String>(this, android.R.layout.select_dialog_item,
				android.R.id.text1, iconSet.drawableNames)
		{
			@Override
			public View getView(int position, View convertView, ViewGroup parent)
			{
				TextView row = (TextView) super.getView(position, convertView, parent);
				row.setCompoundDrawablesWithIntrinsicBounds(
						getResources().getIdentifier(iconSet.drawableNames[position], "drawable", getPackageName()), 0,
						0, 0);
				return row;
			}
		};
		new AlertDialog.Builder(this).setTitle(R.string.ContextChangeIcon)
				.setAdapter(icons, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						// which indexes drawableNames, so picking position 7 stores iconid 7.
						EntryRegistry.entriesByKey.get(catKey).iconId = which;
						updateCategory(catKey, "iconid", String.valueOf(which));
					}
				}).show();
	}

	/**
	 * Turns the category's notifications on or off.
	 */
	@Override
	public void onChangeNotification(String catKey, int pos)
	{
		EntryRegistry.Entry entry = EntryRegistry.entriesByKey.get(catKey);
		// 0 becomes 1 and any other value becomes 0.
		entry.notify = entry.notify == 0 ? 1 : 0;
		updateCategory(catKey, "notify", String.valueOf(entry.notify));
	}

	@Override
	public void onChangeNotificationSound(String catKey, int pos)
	{
		// The picker's result arrives in onActivityResult without the key, so the key is kept here
		// until then.
		soundCategoryKey = catKey;
		Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
		intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_NOTIFICATION);
		startActivityForResult(intent, PICK_SOUND);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled picker returns a result other than RESULT_OK, so the stored sound stays
		// unchanged.
		if (requestCode == PICK_SOUND && resultCode == RESULT_OK)
		{
			Uri sound = data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
			// The picker gives no URI for "Silent".
			updateCategory(soundCategoryKey, "sound", sound == null ? "" : sound.toString());
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		getMenuInflater().inflate(R.menu.setting_list, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		if (item.getItemId() == R.id.action_settings)
		{
			startActivity(new Intent(this, SettingsActivity.class));
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
