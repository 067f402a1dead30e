/*
 * Robolectric tests of the crash report path. AnotherActivity shows the text passed in its "error"
 * extra. The default uncaught-exception handler present after App.launch starts that activity with
 * a report and then exits with status 10. A temporary SecurityManager turns that exit into an
 * exception so the test keeps running and can check the report intent afterwards.
 */
package com.selbetra.serverpushnotificationslite.exceptionhandler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.TextView;

import com.selbetra.serverpushnotificationslite.App;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.security.Permission;

import unnamed.CrashReportHandler;

@RunWith(RobolectricTestRunner.class)
public class AnotherActivityTest
{
	@Test
	public void theReportScreenShowsTheGivenReport()
	{
		Intent intent = new Intent().putExtra("error", "CAUSE OF ERROR\nline 2");
		Activity activity = Robolectric.buildActivity(AnotherActivity.class, intent).setup().get();

		// The report text is expected in the first child of a container that is itself the first
		// child of the content view.
		ViewGroup scroll = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
		assertEquals("CAUSE OF ERROR\nline 2", ((TextView) scroll.getChildAt(0)).getText().toString());
	}

	@Test
	public void theInstalledHandlerStartsTheReportScreenWithTheStackTrace() throws Exception
	{
		App.launch();
		Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
		assertTrue(handler instanceof CrashReportHandler);

		// The handler ends the process with System.exit(10); the test keeps its JVM.
		System.setSecurityManager(new SecurityManager()
		{
			// Left empty so every other permission check passes while the manager is installed;
			// only exit is blocked.
			@Override
			public void checkPermission(Permission permission)
			{
			}

			@Override
			public void checkExit(int status)
			{
				// The status is carried in the message so the catch can check that it is 10.
				throw new SecurityException("exit " + status);
			}
		});
		try
		{
			handler.uncaughtException(Thread.currentThread(), new IllegalStateException("broken on purpose"));
			// Reached only if the handler returns without trying to exit.
			fail();
		}
		catch (SecurityException e)
		{
			assertEquals("exit 10", e.getMessage());
		}
		finally
		{
			// Removed in finally so that later tests run without the manager, even if an assertion
			// above fails.
			System.setSecurityManager(null);
		}

		// The started activity is read from the application's shadow, where the handler's start is
		// recorded.
		Intent report = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(AnotherActivity.class.getName(), report.getComponent().getClassName());
		String error = report.getStringExtra("error");
		assertTrue(error.contains("java.lang.IllegalStateException: broken on purpose"));
		// The trace contains this test's own frames because the exception was created here.
		assertTrue(error.contains("at com.selbetra.serverpushnotificationslite.exceptionhandler.AnotherActivityTest"));
		assertTrue(error.contains("DEVICE INFORMATION"));
	}
}
