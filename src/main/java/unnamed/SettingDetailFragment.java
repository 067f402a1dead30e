/*
 * Shows the notifications of one category in a list and lets the user open, mark and delete them.
 * The category number comes from the selected registry entry's key. loadEntries fills two parallel
 * lists: entries holds each row's text for the adapter, and entryIdMaps holds its database _id, so
 * both must stay index-aligned with the ListView. Every database access opens a fresh helper and
 * closes it again. After each change the fragment recounts rows into preferences, updates the
 * widgets and broadcasts the category number; its own receiver reloads when a matching type
 * arrives.
 */
package unnamed;

import android.annotation.SuppressLint;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.text.method.LinkMovementMethod;
import android.util.DisplayMetrics;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.selbetra.serverpushnotificationslite.R;
import com.selbetra.serverpushnotificationslite.SettingDetailActivity;
import com.selbetra.serverpushnotificationslite.SettingListActivity;
import com.selbetra.serverpushnotificationslite.appwidgets.MyAppWidgetProvider40x40;
import com.selbetra.serverpushnotificationslite.appwidgets.MyAppWidgetProvider40x80;
import com.selbetra.serverpushnotificationslite.appwidgets.MyAppWidgetProviderList;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

public class SettingDetailFragment extends Fragment {
	/**
	 * Registry entry chosen by the item_id argument; its key, parsed as a number, is the category
	 * shown.
	 */
	private EntryRegistry.Entry selectedItem;
	private NotificationAdapter adapter;
	private int notificationColor;
	/**
	 * Row data for the adapter, one map per notification with Date, Time, Type, Service, Title and
	 * Message keys; index i must describe the same row as entryIdMaps index i.
	 */
	private ArrayList<HashMap<String, String>> entries = new ArrayList<HashMap<String, String>>();
	private HashMap<String, String> currentEntry;
	private Map<Integer, Integer> currentEntryIdMap;
	/**
	 * Parallel to entries: each element is a one-pair map whose value is that row's database _id,
	 * read by taking the map's first entry.
	 */
	private ArrayList<Map<Integer, Integer>> entryIdMaps = new ArrayList<Map<Integer, Integer>>();
	/**
	 * Static, so it is shared by every instance of this fragment; it is set in onCreateView and
	 * sent as the type extra of each update broadcast.
	 */
	private static int currentType = 0;
	private SettingDetailFragment.UpdateReceiver updateReceiver;
	/**
	 * Non-null while a notification popup is open; item clicks are ignored until it is cleared, so
	 * only one popup exists at a time.
	 */
	private PopupWindow popup = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		if (SettingListActivity.useCrashHandler) {
			Thread.setDefaultUncaughtExceptionHandler(new CrashReportHandler(getActivity()));
		}

		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getActivity());
		// Background for unread rows; it is read again in onResume so a color changed in settings
		// applies on return.
		notificationColor = settings.getInt("pref_notificationcolor", 0x50000050);

		updateReceiver = new SettingDetailFragment.UpdateReceiver();
		IntentFilter updateFilter = new IntentFilter("com.selbetra.serverpushnotificationslite.SettingDetailFragment.UPDATE");
		updateFilter.addCategory(Intent.CATEGORY_DEFAULT);
		// Registered here and unregistered in onDestroy, so the receiver lives as long as the
		// fragment, not just while it is visible.
		getActivity().registerReceiver(updateReceiver, updateFilter);

		// getArguments() must not be null here; without item_id, selectedItem stays null and
		// getSelectedType falls back to 0.
		if (getArguments().containsKey("item_id")) {
			selectedItem = EntryRegistry.entriesByKey.get(getArguments()
					.getString("item_id"));
		}
	}

	@Override
	public View onCreateView(final LayoutInflater inflater,
			final ViewGroup container, Bundle savedInstanceState) {
		View rootView = null;

		currentType = getSelectedType();

		boolean hasEntries;
		// Type 0 means no category could be parsed, so the empty layout is shown without touching
		// the database.
		if (currentType == 0) {
			hasEntries = false;
		} else {
			// loadEntries runs before the adapter exists, so its getEntryCount call does nothing
			// on this first load; the adapter created below then wraps the filled lists.
			hasEntries = loadEntries(currentType);
		}

		// The layout chosen decides whether adapter is set: the empty layout leaves it null, which
		// UpdateReceiver uses to rebuild the fragment instead of reloading the list.
		if (!hasEntries) {
			rootView = inflater.inflate(
					R.layout.fragment_setting_detail_empty, container, false);
			final TextView tv = (TextView) rootView
					.findViewById(R.id.text_find_tips);
			tv.setMovementMethod(LinkMovementMethod.getInstance());
		} else {
			rootView = inflater
					.inflate(R.layout.fragment_setting_detail_list, container,
							false);

			ListView list = (ListView) rootView.findViewById(R.id.setting_detail_list);
			list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				public void onItemClick(AdapterView<?> parent, View v, final int position, long id) {
					// Guards against opening a second popup while one is showing.
					if (popup == null) {
						NotificationDatabases.DatabaseHelper localDB = new NotificationDatabases.DatabaseHelper(getActivity());
						SQLiteDatabase db = localDB.getWritableDatabase();

						// position indexes entryIdMaps directly, relying on it matching the
						// adapter order; the first entry's value is the row's _id.
						Map<Integer, Integer> rowid = entryIdMaps.get(position);
						Set<Entry<Integer, Integer>> mapIDSet = rowid.entrySet();
					    Iterator<Entry<Integer, Integer>> iterator = mapIDSet.iterator();
					    Entry<Integer, Integer> firstIDEntry = iterator.next();
					    final int entryId = firstIDEntry.getValue();

					    /* Get the LayoutInflater service. */
					    LayoutInflater layoutInflater = (LayoutInflater) getActivity().getBaseContext()
					    		.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

					    /* Inflate the notify_popup layout. */
					    View popupView = layoutInflater.inflate(R.layout.notify_popup, null);

					    /* Creates a new PopupWindow and assigns it to the local popup. */
					    popup = new PopupWindow(popupView);
					    Button okButton = (Button) popupView.findViewById(R.id.btnOk);
					    Button unreadButton = (Button) popupView.findViewById(R.id.btnUnread);
					    Button deleteButton = (Button) popupView.findViewById(R.id.btnDelete);
					    TextView popupMessage = (TextView) popupView.findViewById(R.id.popup_notify_text);
					    TextView popupTitle = (TextView) popupView.findViewById(R.id.popup_header_text);
					    TextView popupInfo = (TextView) popupView.findViewById(R.id.popup_info_text);
					    TextView popupService = (TextView) popupView.findViewById(R.id.popup_info_service);

					    // The column order in this projection fixes the indexes read below: 0
					    // date, 1 time, 2 title, 3 message, 4 service.
					    Cursor cursor = db.query("AndroAdmin_Notifications", new String[] {
								"date_text", "time_text", "title",
								"message", "serviceid", "type",
								"new" },
								"_id" + "=" + entryId, null, null, null, null);
						if (cursor != null) {
							cursor.moveToFirst();
							// Fields are filled only if the row still exists; otherwise the popup
							// keeps the layout's own text.
							if (cursor.getCount() > 0) {
								popupTitle.setText(cursor.getString(2));
								popupTitle.setTextSize(16f);
								popupTitle.setTypeface(popupService.getTypeface(), Typeface.BOLD);
								popupInfo.setText(getResources().getString(R.string.popup_info_received_at) 
										+ " " + cursor.getString(0) + " " 
										+ getResources().getString(R.string.popup_info_received_on) 
										+ " " + cursor.getString(1));
								popupService.setText(cursor.getString(4));
								popupService.setTextSize(16f);
								popupService.setTypeface(popupService.getTypeface(), Typeface.BOLD);
								popupMessage.setText(cursor.getString(3));
							}
						}
						cursor.close();

						// mark entry as read
						ContentValues values = new ContentValues();
						values.put("new", 0);
						db.update("AndroAdmin_Notifications", values, "_id" + " = \"" + entryId + "\"", null);
						db.close();
						localDB.close();
						updateNotificationCounts();
						
						// Clearing popup on any dismissal, including outside touches and the back
						// key, lets item clicks open a popup again.
						popup.setOnDismissListener(new PopupWindow.OnDismissListener() {
							@Override
							public void onDismiss() {
						          /* Free resources. */
						          popup = null;
							}
						});
						
					    /* OK button */
					    okButton.setOnClickListener(new View.OnClickListener() {
							public void onClick(View v) {
								if (popup != null) {
									popup.dismiss();
							          /* Free resources. */
							          popup = null;
						         }
							}
					    });

					    /* Mark as Unread button */
					    unreadButton.setOnClickListener(new View.OnClickListener() {
							public void onClick(View v) {
								// Opens its own helper because the one from the click handler was
								// closed right after the popup was set up.
								NotificationDatabases.DatabaseHelper localDB = new NotificationDatabases.DatabaseHelper(getActivity());
								SQLiteDatabase db = localDB.getWritableDatabase();
				
								ContentValues values = new ContentValues();
								values.put("new", 1);
								db.update("AndroAdmin_Notifications", values,
										"_id" + " = \"" + entryId + "\"", null);
								db.close();
								localDB.close();
								updateNotificationCounts();
								Intent intent = new Intent();
								intent.setAction("com.selbetra.serverpushnotificationslite.SettingListFragment.UPDATE");
								intent.addCategory(Intent.CATEGORY_DEFAULT);
								intent.putExtra("type", Integer.toString(currentType));
								getActivity().sendBroadcast(intent);
								// Only the row colors change, so notifying the adapter is enough:
								// getView asks isEntryUnread again for each visible row.
								adapter.notifyDataSetChanged();
								if (popup != null) {
									popup.dismiss();
							          /* Free resources. */
							          popup = null;
						         }
							}
					    });

					    /* Delete Entry button */
					    deleteButton.setOnClickListener(new View.OnClickListener() {
							public void onClick(View v) {
								// A visible setting_list view means the two-pane layout hosted by
								// SettingListActivity; otherwise the host is
								// SettingDetailActivity, and the casts below depend on this.
								final View settingList = getActivity().findViewById(R.id.setting_list);
								final boolean twoPane = settingList != null && settingList.getVisibility() == View.VISIBLE;
								Intent intent = new Intent();
								intent.setAction("com.selbetra.serverpushnotificationslite.SettingListFragment.UPDATE");
								intent.addCategory(Intent.CATEGORY_DEFAULT);
								intent.putExtra("type", Integer.toString(currentType));
								// Both lists lose the same index so the remaining rows stay
								// aligned with their _ids.
								entries.remove(position);
								entryIdMaps.remove(position);
								NotificationDatabases.DatabaseHelper localDB = new NotificationDatabases.DatabaseHelper(getActivity());
								SQLiteDatabase db = localDB.getWritableDatabase();

								db.execSQL("DELETE FROM " + "AndroAdmin_Notifications"
										+ " WHERE " + "_id" + " = " + entryId);
								// VACUUM compacts the database file; a failure there is ignored
								// because the row is already deleted.
								try {
									db.execSQL("VACUUM");
								} catch (Exception e) {
								}
								db.close();
								localDB.close();

								updateNotificationCounts();
								getActivity().sendBroadcast(intent);
								// When the last row goes, the host rebuilds the fragment so the
								// empty layout replaces the list.
								if (getEntryCount() <= 0) {
									if (twoPane) {
										((SettingListActivity) getActivity()).reloadDetail(currentType);
									} else {
										((SettingDetailActivity) getActivity()).reloadFragment(currentType);
									}
								}

								if (popup != null) {
									popup.dismiss();
							          /* Free resources. */
							          popup = null;
						         }
							}
					    });

					    DisplayMetrics metrics = new DisplayMetrics();
					    getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
					    // The popup is sized from the display: on a 1080 x 1920 screen it becomes
					    // 864 x 1248 pixels.
					    int width = (int) (metrics.widthPixels * 0.80);
					    int height = (int) (metrics.heightPixels * 0.65);

					    /* Sets the height and the width of the popup. */
					    popup.setHeight(height);
					    popup.setWidth(width);
					    popup.setAnimationStyle(R.style.Animation);
					    popup.setTouchable(true);
					    popup.setFocusable(true);
						
					    // PopupWindow relies on a background drawable to handle outside touches
					    // and the back key on older platform releases, so one is set before
					    // showing.
					    popup.setBackgroundDrawable(new BitmapDrawable(getResources(), ""));

					    /* Displays the popup. */
					    popup.showAtLocation(popupView, Gravity.CENTER, 0, 0);

					    // Tells the list screen that this category's counts changed; the action
					    // differs from the one this fragment's receiver listens for, so it does
					    // not trigger UpdateReceiver.
					    Intent intent = new Intent();
						intent.setAction("com.selbetra.serverpushnotificationslite.SettingListFragment.UPDATE");
						intent.addCategory(Intent.CATEGORY_DEFAULT);
						intent.putExtra("type", Integer.toString(currentType));
						getActivity().sendBroadcast(intent);
						adapter.notifyDataSetChanged();
					}
				}
			});
			registerForContextMenu(list);

			// The from keys must match the keys set in addEntry; Type is stored but not bound to
			// any view.
			adapter = new NotificationAdapter(getActivity(),
					entries, R.layout.two_line_list_text_fields, new String[] {
							"Date",
							"Time",
							"Service", "Title",
							"Message" }, new int[] {
							R.id.twolineDate, R.id.twolineTime,
							R.id.twolineService, R.id.twolineTitle,
							R.id.twolineMessage });
			list.setAdapter(adapter);
		}

		return rootView;
	}

	/**
	 * Reads the new flag straight from the database for the row at position; getView calls it for
	 * every row it draws, opening a database each time, and a _id of -1 or a missing row counts as
	 * read.
	 */
	private boolean isEntryUnread(int position) {
		boolean entryUnread;
		int new_entry = 0;

		Map<Integer, Integer> rowid = entryIdMaps.get(position);
	    Set<Entry<Integer, Integer>> mapIDSet = rowid.entrySet();
	    Iterator<Entry<Integer, Integer>> iterator = mapIDSet.iterator();
	    Entry<Integer, Integer> firstIDEntry = iterator.next();

		int entryId = firstIDEntry.getValue();
		if (entryId != -1) {
			NotificationDatabases.DatabaseHelper localDB = new NotificationDatabases.DatabaseHelper(getActivity());
			SQLiteDatabase db = localDB.getReadableDatabase();
			Cursor cursor = db.query("AndroAdmin_Notifications",
					new String[] { "type", "new" },
					"_id" + "=" + entryId, null, null, null,
					null, "1");
			if (cursor.moveToFirst()) {
				new_entry = cursor.getInt(1);
			}
			cursor.close();
			db.close();
			localDB.close();
		}

		// Only a flag of exactly 1 means unread; 0 or any other value counts as read.
		if (new_entry == 1) {
			entryUnread = true;
		} else {
			entryUnread = false;
		}
		return entryUnread;
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void onPause() {
		// Closing the popup on pause leaves none open over a paused screen and resets the click
		// guard for the return.
		if (popup != null) {
			popup.dismiss();
	        /* Free resources. */
	        popup = null;
        }
		
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();

		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getActivity());
		notificationColor = settings.getInt("pref_notificationcolor", 0x50000050);

		if (adapter != null) {
			// Redraws the rows in the possibly changed color.
			adapter.notifyDataSetChanged();
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		// Pairs with the registerReceiver call in onCreate, so the same activity that registered
		// the receiver removes it.
		getActivity().unregisterReceiver(updateReceiver);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		MenuInflater inflater = getActivity().getMenuInflater();
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		// The menu offered depends on the row's current state: unread rows get context_menu_frag,
		// read rows context_menu_frag_2.
		if (isEntryUnread(info.position)) {
			inflater.inflate(R.menu.context_menu_frag, menu);
		} else {
			inflater.inflate(R.menu.context_menu_frag_2, menu);
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The database is opened before the switch, so every branch closes it, default included.
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		ContentValues values = new ContentValues();
		final View settingList = getActivity().findViewById(R.id.setting_list);
		final boolean twoPane = settingList != null && settingList.getVisibility() == View.VISIBLE;

		Map<Integer, Integer> rowid = entryIdMaps.get(info.position);
	    Set<Entry<Integer, Integer>> mapIDSet = rowid.entrySet();
	    Iterator<Entry<Integer, Integer>> iterator = mapIDSet.iterator();
	    Entry<Integer, Integer> firstIDEntry = iterator.next();

		int entryId = firstIDEntry.getValue();
		Intent intent = new Intent();
		intent.setAction("com.selbetra.serverpushnotificationslite.SettingListFragment.UPDATE");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("type", Integer.toString(currentType));
		NotificationDatabases.DatabaseHelper localDB = new NotificationDatabases.DatabaseHelper(getActivity());
		SQLiteDatabase db = localDB.getWritableDatabase();

		switch (item.getItemId()) {
		case R.id.context_delete_entry:
			// Removes the row from both lists before deleting so the adapter and the id list stay
			// aligned.
			entries.remove(info.position);
			entryIdMaps.remove(info.position);
			db.execSQL("DELETE FROM " + "AndroAdmin_Notifications"
					+ " WHERE " + "_id" + " = " + entryId);
			try {
				db.execSQL("VACUUM");
			} catch (Exception e) {
			}
			db.close();
			localDB.close();

			updateNotificationCounts();
			getActivity().sendBroadcast(intent);

			if (getEntryCount() <= 0) {
				if (twoPane) {
					((SettingListActivity) getActivity()).reloadDetail(currentType);
				} else {
					((SettingDetailActivity) getActivity()).reloadFragment(currentType);
				}
			}
			return true;

		case R.id.context_delete_all_entries:
			// delete all entries for category
			entries.clear();
			db.execSQL("DELETE FROM "
					+ "AndroAdmin_Notifications" + " WHERE "
					+ "type" + " = \"" + currentType
					+ "\"");
			try {
				db.execSQL("VACUUM");
			} catch (Exception e) {
			}
			db.close();
			localDB.close();

			updateNotificationCounts();
			getActivity().sendBroadcast(intent);

			if (getEntryCount() <= 0) {
				if (twoPane) {
					((SettingListActivity) getActivity()).reloadDetail(currentType);
				} else {
					((SettingDetailActivity) getActivity()).reloadFragment(currentType);
				}
			}
			return true;

		case R.id.context_mark_entry_as_read:
			// mark entry as read
			values.put("new", 0);
			db.update("AndroAdmin_Notifications", values,
					"_id" + " = \"" + entryId + "\"", null);
			db.close();
			localDB.close();

			updateNotificationCounts();
			getActivity().sendBroadcast(intent);

			// Called for its side effect of notifying the adapter so row colors are redrawn; the
			// count it returns is not used.
			getEntryCount();
			return true;

		case R.id.context_mark_entries_as_read:
			// mark all entries of category as read
			values.put("new", 0);
			db.update("AndroAdmin_Notifications", values,
					"type" + " = \"" + currentType + "\"",
					null);
			db.close();
			localDB.close();

			updateNotificationCounts();
			getActivity().sendBroadcast(intent);

			getEntryCount();
			return true;

		case R.id.context_mark_entries_as_unread:
			// mark all entries of category as unread
			values.put("new", 1);
			db.update("AndroAdmin_Notifications", values,
					"type" + " = \"" + currentType + "\"",
					null);
			db.close();
			localDB.close();

			updateNotificationCounts();
			getActivity().sendBroadcast(intent);

			getEntryCount();
			return true;

		case R.id.context_mark_entry_as_unread:
			// mark entry as unread
			values.put("new", 1);
			db.update("AndroAdmin_Notifications", values,
					"_id" + " = \"" + entryId + "\"", null);
			db.close();
			localDB.close();

			updateNotificationCounts();
			getActivity().sendBroadcast(intent);

			getEntryCount();
			return true;

		default:
			db.close();
			localDB.close();
			return super.onContextItemSelected(item);
		}
	}

	public int getSelectedType() {
		int type;
		try {
			// Any failure, such as a null selectedItem or a non-numeric key, yields 0, which
			// onCreateView treats as no category.
			type = Integer.parseInt(selectedItem.key);
		} catch (Exception e) {
			type = 0;
		}
		return type;
	}

	/**
	 * Notifies the adapter before counting, so callers use it both to refresh the list and to
	 * learn the row count; it returns 0 while no adapter exists.
	 */
	public int getEntryCount() {
		int entryCount = 0;
		if (adapter != null) {
			adapter.notifyDataSetChanged();
			entryCount = adapter.getCount();
		}
		return entryCount;
	}

	/**
	 * Counts all rows and unread rows and stores them as Total_Notifications and New_Notifications
	 * with a synchronous commit. It then asks each of the three widget providers to update all of
	 * its instances and returns the unread count.
	 */
	private int updateNotificationCounts() {
		int notCount = 0;
		int newCount = 0;

		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getActivity());
		SharedPreferences.Editor editor = settings.edit();

		NotificationDatabases.DatabaseHelper localDB = new NotificationDatabases.DatabaseHelper(getActivity());
		SQLiteDatabase db = localDB.getReadableDatabase();

		Cursor cursor = db.rawQuery("SELECT COUNT(*) FROM " + "AndroAdmin_Notifications", null);
		if (cursor.moveToFirst()) {
			notCount = cursor.getInt(0);
		}
		if (notCount < 0) {
			notCount = 0;
		}
		cursor.close();
		editor.putInt("Total_Notifications", notCount);

		// notCount is reused for the unread count; a negative value leaves newCount at 0.
		cursor = db.rawQuery("SELECT COUNT(*) FROM " + "AndroAdmin_Notifications" + " WHERE " + "new" + "=1", null);
		if (cursor.moveToFirst()) {
			notCount = cursor.getInt(0);
		}
		if (notCount >= 0) {
			newCount = notCount;
		}
		cursor.close();
		db.close();
		localDB.close();
		editor.putInt("New_Notifications", newCount);
		editor.commit();

		// let the widget know notifications count has been updated
		Intent widgetUpdate = new Intent(getActivity(), MyAppWidgetProvider40x80.class);
		widgetUpdate.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
		int[] ids = AppWidgetManager.getInstance(getActivity().getApplication())
				.getAppWidgetIds(new ComponentName(getActivity().getApplication(),
						MyAppWidgetProvider40x80.class));
		widgetUpdate.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);
		getActivity().sendBroadcast(widgetUpdate);

		Intent widgetUpdate2 = new Intent(getActivity(), MyAppWidgetProvider40x40.class);
		widgetUpdate2.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
		int[] ids2 = AppWidgetManager.getInstance(getActivity().getApplication())
				.getAppWidgetIds(new ComponentName(getActivity().getApplication(),
						MyAppWidgetProvider40x40.class));
		widgetUpdate2.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids2);
		getActivity().sendBroadcast(widgetUpdate2);

		Intent widgetUpdate3 = new Intent(getActivity(), MyAppWidgetProviderList.class);
		widgetUpdate3.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
		int[] ids3 = AppWidgetManager.getInstance(getActivity().getApplication())
				.getAppWidgetIds(new ComponentName(getActivity().getApplication(),
						MyAppWidgetProviderList.class));
		widgetUpdate3.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids3);
		getActivity().sendBroadcast(widgetUpdate3);

		return newCount;
	}

	@SuppressLint("UseSparseArrays")
	public boolean addEntry(int id, String rowid, String date, String time, String type,
			String service, String title, String message) {
		// Line breaks become spaces so the message shows as one line in the list; a message of a,
		// carriage return, line feed, b becomes a, two spaces, b.
		message = message.replace("\n", " ");
		message = message.replace("\r", " ");
		currentEntry = new HashMap<String, String>();
		currentEntry.put("Date", date);
		currentEntry.put("Time", time);
		currentEntry.put("Type", type);
		currentEntry.put("Service", service);
		currentEntry.put("Title", title);
		currentEntry.put("Message", message);
		entries.add(currentEntry);

		currentEntryIdMap = new HashMap<Integer, Integer>();
		// The key is the index indexOf finds for the new map; only the value, the database _id, is
		// ever read.
		currentEntryIdMap.put(entries.indexOf(currentEntry), id);
		entryIdMaps.add(currentEntryIdMap);

		return true;
	}

	/**
	 * Refills both lists from every notification of the given type, ordered by entryid from
	 * highest to lowest; it returns true only if at least one row was found.
	 */
	public boolean loadEntries(int type) {
		boolean rc = false;
		NotificationDatabases.DatabaseHelper localDB = new NotificationDatabases.DatabaseHelper(getActivity());
		SQLiteDatabase db = localDB.getReadableDatabase();
		// Both lists are cleared together so they stay index-aligned after the reload.
		entries.clear();
		entryIdMaps.clear();
		Cursor cursor = db.query("AndroAdmin_Notifications",
				new String[] { "_id", "entryid",
						"date_text", "time_text",
						"type", "serviceid", "title",
						"message", "new" },
				"type" + " = \"" + type + "\"", null, null, null,
				"entryid" + " DESC");

		if (cursor.moveToFirst()) {
			do {
				addEntry(cursor.getInt(cursor.getColumnIndex("_id")),
						cursor.getString(cursor.getColumnIndex("entryid")),
						cursor.getString(cursor.getColumnIndex("date_text")),
						cursor.getString(cursor.getColumnIndex("time_text")),
						cursor.getString(cursor.getColumnIndex("type")),
						cursor.getString(cursor.getColumnIndex("serviceid")),
						cursor.getString(cursor.getColumnIndex("title")),
						cursor.getString(cursor.getColumnIndex("message")));
			} while (cursor.moveToNext());
			rc = true;
			// Notifies the adapter, if one exists, so the reloaded rows are shown.
			getEntryCount();
		} else {
			rc = false;
		}

		cursor.close();
		db.close();
		localDB.close();
		return rc;
	}

	/**
	 * Binds each row's text by the from/to keys and colors its background by the unread flag.
	 */
	class NotificationAdapter extends SimpleAdapter {
		public NotificationAdapter(Context context,
				List<? extends Map<String, ?>> entries, int resource,
				String[] from, int[] to) {
			super(context, entries, resource, from, to);
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			View v = super.getView(position, convertView, parent);
			boolean unread = isEntryUnread(position);
			// Both branches set a color because recycled row views keep the background from their
			// previous row.
			if (unread) {
				v.setBackgroundColor(notificationColor);
			} else {
				v.setBackgroundColor(Color.WHITE);
			}
			return v;
		}
	}

	/**
	 * Reacts to the fragment's update action: it closes any open context menu, then reloads only
	 * if the broadcast's type is the category shown here.
	 */
	public class UpdateReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			boolean twoPane = false;
			final View settingList = getActivity().findViewById(R.id.setting_list);
			if (settingList != null) {
				if (settingList.getVisibility() == View.VISIBLE) {
					twoPane = true; // setting_list view exists and is visible
				} else {
					twoPane = false; // setting_list view not visible
				}
			}

			// The host is cast according to the layout; if the cast fails or no menu is open, the
			// exception is ignored.
			try {
				if (twoPane) {
					((SettingListActivity) getActivity()).closeContextMenu();
				} else {
					((SettingDetailActivity) getActivity()).closeContextMenu();
				}
			} catch (Exception e) {
				// no context menu to close
			}

			// A type extra that is missing or not a number leaves the default of 1, so category 1
			// is refreshed.
			int type = 1;
			try {
				type = Integer.parseInt(intent.getStringExtra("type"));
			} catch (NumberFormatException e) {
			}

			if (getSelectedType() == type) {
				// A null adapter means the empty layout is showing, so the host rebuilds the
				// fragment to switch to the list layout once rows exist.
				if (adapter == null) {
					if (twoPane) {
						((SettingListActivity) getActivity()).reloadDetail(currentType);
					} else {
						((SettingDetailActivity) getActivity()).reloadFragment(currentType);
					}
				} else {
					// An open popup is closed first because the reload can shift row positions
					// away from the entryId it captured.
					if (popup != null) {
						if  (popup.isShowing()) {
							popup.dismiss();
					        /* Free resources. */
					        popup = null;
						}
					}
					loadEntries(type);
				}
			}
		}
	}
}
