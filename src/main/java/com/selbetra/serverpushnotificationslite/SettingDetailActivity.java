package com.selbetra.serverpushnotificationslite;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import unnamed.SettingDetailFragment;

/**
 * Shows the notifications of the category given in extra "item_id", where the screen has no room
 * for them beside the category list.
 */
public class SettingDetailActivity extends FragmentActivity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Only on a first start. After a restart the fragment manager restores the detail fragment
		// itself, and replacing it would drop its state.
		if (savedInstanceState == null)
		{
			showDetail(this, android.R.id.content, getIntent().getStringExtra("item_id"));
		}
	}

	/**
	 * Replaces the fragment with a fresh one, which shows the empty layout once the last entry is
	 * gone.
	 */
	public void reloadFragment(int type)
	{
		// type is the category's entryid. As text it is the same key that item_id carries.
		showDetail(this, android.R.id.content, String.valueOf(type));
	}

	/**
	 * Shows SettingDetailFragment for the category in the container, in place of what it held.
	 */
	static void showDetail(FragmentActivity activity, int containerId, String itemId)
	{
		Bundle arguments = new Bundle();
		arguments.putString("item_id", itemId);
		SettingDetailFragment fragment = new SettingDetailFragment();
		fragment.setArguments(arguments);
		// Replacing means a repeated call leaves one detail fragment in the container, not a stack
		// of them.
		activity.getSupportFragmentManager().beginTransaction().replace(containerId, fragment).commit();
	}
}
