/*
 * Hosts the settings screen: it optionally installs the crash report handler for all threads, then
 * puts a new SettingsFragment in the activity's content view.
 */
package com.selbetra.serverpushnotificationslite;

import android.app.Activity;
import android.os.Bundle;

import unnamed.CrashReportHandler;
import unnamed.SettingsFragment;

public class SettingsActivity extends Activity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		if (SettingListActivity.useCrashHandler)
		{
			Thread.setDefaultUncaughtExceptionHandler(new CrashReportHandler(this));
		}
		getFragmentManager().beginTransaction().replace(android.R.id.content, new SettingsFragment()).commit();
	}
}
