/*
 * Lists the categories held in EntryRegistry.entries, each row showing a label, an icon, a notify
 * marker and the new and total notification counts queried from the AndroAdmin_Notifications
 * table, with an add button as the list footer. Row clicks, the add button and context-menu
 * choices go to the host through CategoryActionListener; between onDetach and the next onAttach a
 * do-nothing listener stands in. An UpdateReceiver, registered in onCreate and unregistered in
 * onDestroy, handles the UPDATE broadcast by rewriting the counts in row views already on screen
 * rather than rebuilding the adapter. The adapter shares the registry list, so row positions equal
 * entry indexes.
 */
package com.selbetra.serverpushnotificationslite;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;

import unnamed.CrashReportHandler;
import unnamed.EntryRegistry;
import unnamed.NotificationDatabases;

public class SettingListFragment extends ListFragment
{

	private final String	logTag				= "MyBroadcastReceiver_LF";

	/**
	 * Starts as the no-op listener so calls made before onAttach or after onDetach do nothing;
	 * onAttach replaces it with the host activity.
	 */
	private CategoryActionListener	callbacks	= noOpCallbacks;
	CategoryAdapter			adapter;
	private UpdateReceiver	updateReceiver;

	/**
	 * Loaded once in onCreate and started on every row's progress icon that has new notifications,
	 * so all blinking icons share this one Animation instance.
	 */
	Animation				fadeAnimation;

	/**
	 * Checked row for single-choice mode; onSaveInstanceState stores it only when it is not
	 * INVALID_POSITION, and onViewCreated restores it.
	 */
	private int				activatedPosition	= ListView.INVALID_POSITION;

	/**
	 * The host activity must implement this, or onAttach throws. catKey is the entry's key string;
	 * pos is a row position, and for context-menu actions it is the adapter id, which getItemId
	 * makes equal to the position.
	 */
	public interface CategoryActionListener
	{
		void onCategoryClick(String catKey, int pos);

		void onAddClicked();

		void onRename(String catKey, int pos);

		void onDelete(String catKey, int pos);

		void onChangeIcon(String catKey, int pos);

		void onChangeNotification(String catKey, int pos);

		void onChangeNotificationSound(String catKey, int pos);
	}

	private static CategoryActionListener	noOpCallbacks	= new CategoryActionListener()
															{
																@Override
																public void onCategoryClick(String catKey, int pos)
																{
																}

																@Override
																public void onRename(String catKey, int pos)
																{
																}

																@Override
																public void onDelete(String catKey, int pos)
																{
																}

																@Override
																public void onChangeIcon(String catKey, int pos)
																{
																}

																@Override
																public void onChangeNotification(String catKey, int pos)
																{
																}

																@Override
																public void onChangeNotificationSound(String catKey, int pos)
																{
																}

																@Override
																public void onAddClicked()
																{
																}
															};

	/**
	 * Counts the category's notifications whose new flag is 1, opening and closing its own
	 * database helper on every call, and returns 0 when the query yields no row. getView calls
	 * this and getTotalCount for each row it binds, so each bound row opens the database twice.
	 */
	private int getNewCount(int catKey)
	{
		NotificationDatabases.DatabaseHelper dbHelper = new NotificationDatabases.DatabaseHelper(getActivity());
		SQLiteDatabase db = dbHelper.getReadableDatabase();

		int newCount = 0;
		// catKey is an int, so concatenating it into the SQL can only add a numeric literal.
		String countString = "SELECT COUNT(*) FROM AndroAdmin_Notifications WHERE type=" + catKey
				+ " AND new=1";
		Cursor countCursor = db.rawQuery(countString, null);
		if (countCursor.moveToFirst())
		{
			newCount = countCursor.getInt(0);
		}
		if (newCount < 0)
		{
			newCount = 0;
		}

		countCursor.close();
		db.close();
		dbHelper.close();

		return newCount;
	}

	/**
	 * Same pattern as getNewCount, but it counts every row of the category, new or not.
	 */
	private int getTotalCount(int catKey)
	{
		NotificationDatabases.DatabaseHelper dbHelper = new NotificationDatabases.DatabaseHelper(getActivity());
		SQLiteDatabase db = dbHelper.getReadableDatabase();

		int totalCount = 0;
		String countString = "SELECT COUNT(*) FROM AndroAdmin_Notifications WHERE type=" + catKey;
		Cursor countCursor = db.rawQuery(countString, null);
		if (countCursor.moveToFirst())
		{
			totalCount = countCursor.getInt(0);
		}
		if (totalCount < 0)
		{
			totalCount = 0;
		}

		countCursor.close();
		db.close();
		dbHelper.close();

		return totalCount;
	}

	/**
	 * Rewrites the count texts and progress icon of on-screen rows without notifying the adapter.
	 * A catKey of 1 or more updates only the row whose numeric key matches; 0 or below walks every
	 * registry entry. Any exception while touching the views is swallowed, which leaves that row
	 * as it was.
	 */
	private void refreshCategoryRow(int catKey)
	{
		int newCount;
		int totalCount;

		if (catKey >= 1)
		{
			newCount = getNewCount(catKey);
			totalCount = getTotalCount(catKey);

			try
			{
				ListView lv = getListView();
				// The footer is added before setListAdapter, so ListView wraps the CategoryAdapter
				// in a HeaderViewListAdapter; unwrapping it gives the adapter whose positions
				// match the registry.
				HeaderViewListAdapter hlv = (HeaderViewListAdapter) lv.getAdapter();
				CategoryAdapter ca = (CategoryAdapter) hlv.getWrappedAdapter();
				int index = ca.findPositionById(catKey);
				// Example: key 5 at adapter position 7, with position 4 as the first visible row,
				// maps to child 3.
				if (index >= 0)
				{
					// getChildAt takes a position among visible children, not an adapter position.
					View v = lv.getChildAt(index - lv.getFirstVisiblePosition());
					TextView tv_new_count = (TextView) v.findViewById(R.id.text2);
					TextView tv_total_count = (TextView) v.findViewById(R.id.text3);
					ImageView pb = (ImageView) v.findViewById(R.id.progressBar1);

					tv_new_count.setText(getResources().getString(R.string.ListNew) + " " + String.valueOf(newCount));
					tv_total_count.setText(getResources().getString(R.string.ListTotal) + " "
							+ String.valueOf(totalCount));

					// Same rule as getView: the blinking icon shows only while the category has
					// new notifications.
					if (newCount > 0)
					{
						pb.setVisibility(View.VISIBLE);
						pb.startAnimation(fadeAnimation);
					}
					else
					{
						pb.setVisibility(View.INVISIBLE);
						pb.clearAnimation();
					}
				}
			}
			catch (Exception e)
			{
				e.getMessage();
			}
		}
		else
		{
			// A key that is not a number is skipped; later rows are still refreshed.
			for (int i = 0; i < EntryRegistry.entries.size(); i++)
			{
				try
				{
					catKey = Integer.parseInt(EntryRegistry.entries.get(i).key);
				}
				catch (NumberFormatException e)
				{
					continue;
				}

				newCount = getNewCount(catKey);
				totalCount = getTotalCount(catKey);

				try
				{
					ListView lv = getListView();
					HeaderViewListAdapter hlv = (HeaderViewListAdapter) lv.getAdapter();
					CategoryAdapter ca = (CategoryAdapter) hlv.getWrappedAdapter();
					int index = ca.findPositionById(catKey);
					// findPositionById returns -1 when nothing matches.
					if (index >= 0)
					{
						View v = lv.getChildAt(index - lv.getFirstVisiblePosition());
						TextView tv_new_count = (TextView) v.findViewById(R.id.text2);
						TextView tv_total_count = (TextView) v.findViewById(R.id.text3);
						ImageView pb = (ImageView) v.findViewById(R.id.progressBar1);

						tv_new_count.setText(getResources().getString(R.string.ListNew) + " " + String.valueOf(newCount));
						tv_total_count.setText(getResources().getString(R.string.ListTotal) + " "
								+ String.valueOf(totalCount));

						if (newCount > 0)
						{
							pb.setVisibility(View.VISIBLE);
							pb.startAnimation(fadeAnimation);
						}
						else
						{
							pb.setVisibility(View.INVISIBLE);
							pb.clearAnimation();
						}
					}
				}
				catch (Exception e)
				{
					e.getMessage();
				}
			}
		}
	}

	/**
	 * Reads the category key from the "type" string extra; a missing or non-numeric value keeps
	 * the default of 1, which refreshes only category 1.
	 */
	public class UpdateReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			int catKey = 1;
			try
			{
				catKey = Integer.parseInt(intent.getStringExtra("type"));
			}
			catch (NumberFormatException e)
			{
			}
			// The cast to SettingListActivity sits in the same try as the refresh, so if the cast
			// or closeContextMenu throws, the refresh is skipped as well.
			try
			{
				((SettingListActivity) getActivity()).closeContextMenu();
				refreshCategoryRow(catKey);
			}
			catch (Exception e)
			{
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		fadeAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.fadeinout);

		// This replaces the process-wide default handler, so it receives uncaught exceptions from
		// any thread, not just this fragment's.
		if (SettingListActivity.useCrashHandler)
		{
			Thread.setDefaultUncaughtExceptionHandler(new CrashReportHandler(getActivity()));
		}

		// The receiver is registered on the activity with this instance so that onDestroy can
		// unregister the same object; only broadcasts whose action matches this string reach
		// refreshCategoryRow.
		updateReceiver = new UpdateReceiver();
		IntentFilter intentFilter = new IntentFilter(
				"com.selbetra.serverpushnotificationslite.SettingListFragment.UPDATE");
		intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
		getActivity().registerReceiver(updateReceiver, intentFilter);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
	{
		super.onCreateContextMenu(menu, v, menuInfo);

		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		int index = info.position;

		MenuInflater inflater = getActivity().getMenuInflater();

		// Position 0 gets the second menu resource, and every later row gets the first.
		if (index > 0)
		{
			inflater.inflate(R.menu.context_menu_list, menu);
		}
		else
		{
			inflater.inflate(R.menu.context_menu_list_2, menu);
		}
		// info.id is used as a registry index, which holds because getItemId returns the position.
		menu.setHeaderTitle(getResources().getString(R.string.HeaderCategory) + " "
				+ EntryRegistry.entries.get((int) info.id).label + " (ID: "
				+ EntryRegistry.entries.get((int) info.id).key + ")");

		MenuItem miToChange = menu.findItem(R.id.context_change_notification);
		int notify = EntryRegistry.entries.get((int) info.id).notify;
		// A notify of 0 offers to turn notifications on, any other value offers to turn them
		// off; the same flag hides or shows the row's notify icon.
		if (notify == 0)
		{
			miToChange.setTitle(getResources().getString(R.string.ContextNotifyON));
		}
		else
		{
			miToChange.setTitle(getResources().getString(R.string.ContextNotifyOFF));
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		boolean returnvalue = false;
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();

		long infoId = info.id;
		// An id above Integer.MAX_VALUE cannot be narrowed to an int row id, so the selection is
		// reported as not handled.
		if (infoId > Integer.MAX_VALUE)
		{
			return returnvalue;
		}
		int rowId = (int) infoId;

		// Each case looks up the entry by position and passes the adapter id as pos; unknown items
		// go to the superclass.
		switch (item.getItemId())
		{
			case R.id.context_rename_category:
				callbacks.onRename(EntryRegistry.entries.get(info.position).key, rowId);
				returnvalue = true;
				break;
			case R.id.context_delete_category:
				callbacks.onDelete(EntryRegistry.entries.get(info.position).key, rowId);
				returnvalue = true;
				break;
			case R.id.context_change_icon:
				callbacks.onChangeIcon(EntryRegistry.entries.get(info.position).key, rowId);
				returnvalue = true;
				break;
			case R.id.context_change_notification:
				callbacks.onChangeNotification(EntryRegistry.entries.get(info.position).key, rowId);
				returnvalue = true;
				break;
			case R.id.context_change_notification_sound:
				callbacks.onChangeNotificationSound(EntryRegistry.entries.get(info.position).key, rowId);
				returnvalue = true;
				break;
			default:
				return super.onContextItemSelected(item);
		}

		return returnvalue;
	}

	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);

		// The key is present only when onSaveInstanceState had an activated position to store.
		if (savedInstanceState != null
				&& savedInstanceState.containsKey("activated_position"))
		{
			setActivatedPosition(savedInstanceState.getInt("activated_position"));
		}

		ListView lv = getListView();

		LayoutInflater inflater = getActivity().getLayoutInflater();
		// Inflated without a parent so the ListView can take it as a footer; it is added before
		// setListAdapter, which older ListView releases require.
		View footerView = inflater.inflate(R.layout.activity_setting_list_addbutton, null);
		lv.setVerticalScrollbarPosition(View.SCROLLBAR_POSITION_LEFT);
		lv.addFooterView(footerView);

		// The adapter keeps the registry list itself, so edits to EntryRegistry.entries are seen
		// the next time rows are bound.
		adapter = new CategoryAdapter(getActivity(), EntryRegistry.entries);
		setListAdapter(adapter);

		// The footer is now a child of the list, so the button is found through the ListView.
		Button addButton = (Button) lv.findViewById(R.id.button_add);

		// setBackground exists only from Jelly Bean on; older releases need the deprecated
		// setBackgroundDrawable.
		if (SettingListActivity.sdkVersion >= Build.VERSION_CODES.JELLY_BEAN)
			addButton.setBackground(getResources().getDrawable(R.drawable.list_button_selector));
		else
			addButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.list_button_selector));

		addButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				callbacks.onAddClicked();
			}
		});

		// Long-pressing a row now calls onCreateContextMenu with an AdapterContextMenuInfo, which
		// both context-menu methods cast to.
		registerForContextMenu(getListView());
	}

	@Override
	public void onAttach(Activity activity)
	{
		super.onAttach(activity);

		// Failing at attach time means later callback calls never need a type check.
		if (!(activity instanceof CategoryActionListener))
		{
			throw new IllegalStateException("Activity must implement fragment's callbacks.");
		}

		callbacks = (CategoryActionListener) activity;
	}

	@Override
	public void onDetach()
	{
		super.onDetach();

		// Going back to the no-op listener keeps late clicks or menu choices from reaching an
		// activity the fragment has left.
		callbacks = noOpCallbacks;
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();

		// Pairs with registerReceiver in onCreate and uses the same instance.
		getActivity().unregisterReceiver(updateReceiver);
	}

	@Override
	public void onListItemClick(ListView listView, View view, int position, long id)
	{
		super.onListItemClick(listView, view, position, id);
		// The list position doubles as the registry index because the adapter is backed by that
		// same list.
		callbacks.onCategoryClick(EntryRegistry.entries.get(position).key, position);
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		if (activatedPosition != ListView.INVALID_POSITION)
		{
			outState.putInt("activated_position", activatedPosition);
		}
	}

	/**
	 * true lets one tapped row stay checked, and false turns checking off.
	 */
	public void setChoiceModeEnabled(boolean activateOnItemClick)
	{
		getListView().setChoiceMode(activateOnItemClick ? ListView.CHOICE_MODE_SINGLE : ListView.CHOICE_MODE_NONE);
	}

	private void setActivatedPosition(int position)
	{
		// INVALID_POSITION unchecks the previously activated row; any other value checks the new
		// row, and in single-choice mode the list clears the old check itself.
		if (position == ListView.INVALID_POSITION)
		{
			getListView().setItemChecked(activatedPosition, false);
		}
		else
		{
			getListView().setItemChecked(position, true);
		}

		activatedPosition = position;
	}

	/**
	 * Binds each registry entry to a list_item row; the item and the id are both the position
	 * itself.
	 */
	public class CategoryAdapter extends BaseAdapter
	{
		List<EntryRegistry.Entry> categories;
		/**
		 * Built from the enclosing fragment's activity when the adapter is constructed, so the
		 * adapter must be created while the fragment is attached.
		 */
		LayoutInflater inflater = LayoutInflater.from(getActivity());

		public CategoryAdapter(Context context, List<EntryRegistry.Entry> categories)
		{
			this.categories = categories;
		}

		/**
		 * Cached in the row's tag so recycled rows skip the findViewById lookups.
		 */
		class ViewHolder
		{
			TextView title;
			TextView newCountText;
			TextView totalCountText;
			ImageView icon;
			ImageView notifyIcon;
			ImageView progressIcon;
		}

		@Override
		public int getCount()
		{
			return categories.size();
		}

		/**
		 * Returns the position whose numeric key equals id, or -1 when none matches; keys that are
		 * not numbers are skipped.
		 */
		public int findPositionById(long id)
		{
			long longId;

			for (int i = 0; i < categories.size(); ++i)
			{
				try
				{
					longId = Long.parseLong(categories.get(i).key);
				}
				catch (NumberFormatException e)
				{
					continue;
				}

				if (longId == id)
				{
					return i;
				}
			}
			return -1;
		}

		@Override
		public Object getItem(int position)
		{
			// Because this and getItemId return the position, the id in AdapterContextMenuInfo
			// equals the row position and can index the registry.
			return position;
		}

		@Override
		public long getItemId(int position)
		{
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			ViewHolder holder;
			int newCount;
			Context context = getActivity();

			if (convertView == null)
			{
				convertView = inflater.inflate(R.layout.list_item, parent, false);

				holder = new ViewHolder();

				holder.icon = (ImageView) convertView.findViewById(R.id.imageView1);
				holder.title = (TextView) convertView.findViewById(R.id.text1);
				holder.newCountText = (TextView) convertView.findViewById(R.id.text2);
				holder.totalCountText = (TextView) convertView.findViewById(R.id.text3);
				holder.notifyIcon = (ImageView) convertView.findViewById(R.id.imageView2);
				holder.progressIcon = (ImageView) convertView.findViewById(R.id.progressBar1);

				convertView.setTag(holder);
			}
			else
			{
				holder = (ViewHolder) convertView.getTag();
			}

			holder.title.setText(categories.get(position).label);

			int iconId = categories.get(position).iconId;

			// The entry's iconId indexes iconSet.drawableNames, so it must lie within that array;
			// the drawable is looked up by name at runtime.
			int drawableResourceId = context.getResources().getIdentifier(
					SettingListActivity.iconSet.drawableNames[iconId], "drawable",
					context.getPackageName());

			holder.icon.setImageResource(drawableResourceId);

			// A non-numeric key cannot be queried, so the row shows zero counts and, because
			// newCount stays 0, no blinking icon.
			try
			{
				int catKey = Integer.parseInt(categories.get(position).key);

				newCount = getNewCount(catKey);

				holder.newCountText.setText(getResources().getString(R.string.ListNew) + " " + newCount);
				holder.totalCountText.setText(getResources().getString(R.string.ListTotal) + " "
						+ getTotalCount(catKey));
			}
			catch (NumberFormatException nfe)
			{
				newCount = 0;
				holder.newCountText.setText(getResources().getString(R.string.ListNew) + " " + 0);
				holder.totalCountText.setText(getResources().getString(R.string.ListTotal) + " " + 0);
			}

			// Any non-zero notify shows the notify icon; the context menu reads the same flag for
			// its on/off title.
			int notify = categories.get(position).notify;
			if (notify == 0)
			{
				holder.notifyIcon.setVisibility(View.INVISIBLE);
			}
			else
			{
				holder.notifyIcon.setVisibility(View.VISIBLE);
			}

			// Rows are recycled, so both branches are needed: clearAnimation stops a blink left
			// over from the row's previous entry.
			if (newCount > 0)
			{
				holder.progressIcon.setVisibility(View.VISIBLE);
				holder.progressIcon.startAnimation(fadeAnimation);
			}
			else
			{
				holder.progressIcon.setVisibility(View.INVISIBLE);
				holder.progressIcon.clearAnimation();
			}

			return convertView;
		}
	}
}
