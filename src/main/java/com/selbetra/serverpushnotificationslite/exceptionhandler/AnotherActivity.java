/*
 * Shows the crash report passed in extra "error" as selectable text inside a scroll view, so a
 * long trace can be scrolled and copied.
 */
package com.selbetra.serverpushnotificationslite.exceptionhandler;

import android.app.Activity;
import android.os.Bundle;
import android.widget.ScrollView;
import android.widget.TextView;

/**
 * Crash report screen: shows the report that CrashReportHandler passes in extra "error".
 */
public class AnotherActivity extends Activity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		TextView report = new TextView(this);
		report.setPadding(16, 16, 16, 16);
		report.setTextIsSelectable(true);
		report.setText(getIntent().getStringExtra("error"));
		ScrollView scrollView = new ScrollView(this);
		scrollView.addView(report);
		setContentView(scrollView);
	}
}
