/*
 * Robolectric tests that check how the settings screen shows, validates and stores preferences.
 * Each test gets a fresh SettingsFragment from openSettings and drives it as the UI would, by
 * calling a preference's change or click listener directly and then checking the boolean it
 * returns and the text of the latest toast. Tests read and write state shared with the app
 * directly: the default SharedPreferences, the private "SettingListActivity" preferences file that
 * holds the registration id, and the static SettingListActivity.cachedConnection. Tests set
 * cachedConnection to a placeholder object to see whether a change clears it. Values must be
 * written before openSettings for the screen it builds to show them.
 */
package com.selbetra.serverpushnotificationslite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import unnamed.SettingsFragment;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest
{
	/**
	 * Looks up the default SharedPreferences of the Robolectric application on each call, so a
	 * value written through one call is seen by the next; the assertions read the fragment's
	 * stored values from here.
	 */
	private static SharedPreferences settings()
	{
		return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
	}

	/**
	 * Opens the settings from the category list's options menu.
	 */
	private static SettingsFragment openSettings() throws Exception
	{
		Activity listActivity = App.launch();
		shadowOf(listActivity).clickMenuItem(R.id.action_settings);
		// The menu click only records the intent. Building SettingsActivity from that same intent
		// runs its lifecycle, so the fragment exists before it is looked up.
		Intent intent = shadowOf(listActivity).getNextStartedActivity();
		Activity activity = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
		// The fragment is found in the activity's content container, so this cast fails if
		// SettingsActivity puts anything else there.
		return (SettingsFragment) activity.getFragmentManager().findFragmentById(android.R.id.content);
	}

	/**
	 * Calls the preference's change listener as an edit dialog would, without saving the value,
	 * and returns whether the listener accepts it. A preference without a listener makes this
	 * throw a NullPointerException.
	 */
	private static boolean change(SettingsFragment settings, String key, String value)
	{
		Preference preference = settings.findPreference(key);
		return preference.getOnPreferenceChangeListener().onPreferenceChange(preference, value);
	}

	@Test
	public void theScreenShowsTheClientIdAndKeepsItsIv() throws Exception
	{
		SettingsFragment settings = openSettings();
		assertEquals("Not registered yet", settings.findPreference("pref_client_id").getSummary());
		// The fragment is expected to have removed these three preferences, so findPreference
		// returns null for each.
		assertNull(settings.findPreference("pref_cipher"));
		assertNull(settings.findPreference("pref_sender_id"));
		assertNull(settings.findPreference("pref_enterprise"));
		assertNotNull(settings.findPreference("pref_notificationcolor"));
		assertTrue(settings.findPreference("pref_registration").isEnabled());
		// On first open an IV of 16 characters drawn from the digits 1 to 9 and letters is
		// expected to exist; the test keeps it to compare after reopening.
		String iv = settings().getString("pref_cipher_iv", "");
		assertTrue(iv.matches("[1-9A-Za-z]{16}"));

		// Marks the app as registered. The client id lives in a separate private preferences file
		// under registration_id, while pref_registered is in the default store; both are written
		// before reopening so the new screen reads them.
		RuntimeEnvironment.getApplication().getSharedPreferences("SettingListActivity", Context.MODE_PRIVATE).edit()
				.putString("registration_id", "client-42").commit();
		settings().edit().putBoolean("pref_registered", true).commit();
		settings = openSettings();
		assertEquals("client-42", settings.findPreference("pref_client_id").getSummary());
		// Reopening must keep the same IV, and once registered, the registration and login
		// preferences are expected to be disabled.
		assertEquals(iv, settings().getString("pref_cipher_iv", ""));
		assertFalse(settings.findPreference("pref_registration").isEnabled());
		assertFalse(settings.findPreference("pref_usernamelogin").isEnabled());
		assertFalse(settings.findPreference("pref_passwordlogin").isEnabled());
	}

	@Test
	public void urlEmptyWarnsMalformedIsRefusedValidDropsTheConnection() throws Exception
	{
		SettingsFragment settings = openSettings();
		// A non-null placeholder lets each change below show whether it cleared the cached
		// connection.
		SettingListActivity.cachedConnection = new Object();

		// An empty URL is accepted with a warning and keeps the connection, and a value without a
		// scheme is refused. Only the accepted valid URL clears the connection.
		assertTrue(change(settings, "pref_url", ""));
		assertEquals("No server URL is set", ShadowToast.getTextOfLatestToast());
		assertNotNull(SettingListActivity.cachedConnection);
		assertFalse(change(settings, "pref_url", "server without scheme"));
		assertEquals("This is not a valid URL", ShadowToast.getTextOfLatestToast());
		assertNotNull(SettingListActivity.cachedConnection);
		assertTrue(change(settings, "pref_url", "https://push.example.org/api"));
		assertNull(SettingListActivity.cachedConnection);
	}

	@Test
	public void maxRecordsAndLengthsAndLanguageFollowTheirRules() throws Exception
	{
		SettingsFragment settings = openSettings();
		// The accepted range is 1 to 500 inclusive: 0 and 501 fall just outside it, and text that
		// is not a number is refused as well.
		assertFalse(change(settings, "pref_maxrecordskeep", "0"));
		assertEquals("Enter a number from 1 to 500", ShadowToast.getTextOfLatestToast());
		assertTrue(change(settings, "pref_maxrecordskeep", "1"));
		assertTrue(change(settings, "pref_maxrecordskeep", "500"));
		assertFalse(change(settings, "pref_maxrecordskeep", "501"));
		assertFalse(change(settings, "pref_maxrecordskeep", "ten"));

		// Each of the four keys refuses 7 characters and accepts 8, and it also accepts an empty
		// value.
		for (String key : new String[] { "pref_usernamelogin", "pref_passwordlogin", "pref_username", "pref_password" })
		{
			assertFalse(key, change(settings, key, "1234567"));
			assertTrue(key, change(settings, key, "12345678"));
			assertTrue(key, change(settings, key, ""));
		}
		// The latest toast is still the one from the last refused value, so neither the
		// 8-character value nor the empty value is expected to raise a newer toast.
		assertEquals("A password needs at least 8 characters", ShadowToast.getTextOfLatestToast());

		assertTrue(change(settings, "pref_language", "en"));
		assertEquals("The new language shows after a restart of the app", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void loginFieldsTakeOnlyLettersAndDigitsUpToTwenty() throws Exception
	{
		SettingsFragment settings = openSettings();
		for (String key : new String[] { "pref_usernamelogin", "pref_passwordlogin" })
		{
			// The test works on the preference dialog's EditText, whose input rules act on each
			// edit rather than on values passed to change.
			EditText field = ((EditTextPreference) settings.findPreference(key)).getEditText();
			field.setText("user1");
			// Appending '#' is dropped entirely, leaving "user1".
			field.append("#");
			assertEquals("user1", field.getText().toString());
			// 5 + 15 = 20 letters and digits fit exactly, so the extra 'x' is cut off and the
			// length stays 20.
			field.append("abcdefghijklmno");
			assertEquals("user1abcdefghijklmno", field.getText().toString());
			field.append("x");
			assertEquals(20, field.getText().length());
		}
	}

	@Test
	public void clientIdClickSendsItAndConnectionKeysDropTheConnection() throws Exception
	{
		RuntimeEnvironment.getApplication().getSharedPreferences("SettingListActivity", Context.MODE_PRIVATE).edit()
				.putString("registration_id", "client-42").commit();
		SettingsFragment settings = openSettings();
		Preference clientId = settings.findPreference("pref_client_id");
		// Fires the click listener directly. The fragment's activity is then expected to have
		// started an ACTION_SEND intent that carries the stored id as its text.
		clientId.getOnPreferenceClickListener().onPreferenceClick(clientId);
		Intent send = shadowOf(settings.getActivity()).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("client-42", send.getStringExtra(Intent.EXTRA_TEXT));

		SettingListActivity.cachedConnection = new Object();
		// These writes go to the store directly, not through change, and the app is expected to
		// react to the write itself: a new record limit keeps the connection, while a new port
		// clears it.
		settings().edit().putString("pref_maxrecordskeep", "50").commit();
		assertNotNull(SettingListActivity.cachedConnection);
		settings().edit().putString("pref_port", "8443").commit();
		assertNull(SettingListActivity.cachedConnection);
	}

	/**
	 * Skips child 0, the preview, and casts every later child to SeekBar, so any other child type
	 * throws. For the preview-plus-four-sliders layout that ColorPickerDialog builds, this gives
	 * four sliders in the order alpha, red, green, blue; the alpha slider is included even though
	 * it is hidden.
	 */
	private static SeekBar[] sliders(View view)
	{
		ViewGroup group = (ViewGroup) view;
		SeekBar[] sliders = new SeekBar[group.getChildCount() - 1];
		for (int i = 0; i < sliders.length; i++)
		{
			sliders[i] = (SeekBar) group.getChildAt(i + 1);
		}
		return sliders;
	}

	@Test
	public void colourPickerStoresThePickOnOkAndUnreadRowsUseIt() throws Exception
	{
		SettingsFragment settings = openSettings();
		colpicker_preference colour = (colpicker_preference) settings.findPreference("pref_notificationcolor");

		colour.onClick();
		AlertDialog dialog = App.latestDialog();
		SeekBar[] argb = sliders(shadowOf(dialog).getView());
		// The alpha slider starts at 0x50 from the colour shown before any pick. Moving red to
		// 0x80 and then cancelling must store nothing.
		assertEquals(0x50, argb[0].getProgress());
		argb[1].setProgress(0x80);
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		App.idle();
		assertFalse(settings().contains("pref_notificationcolor"));

		colour.onClick();
		dialog = App.latestDialog();
		argb = sliders(shadowOf(dialog).getView());
		// Only alpha and green are set, so the other channels keep the dialog's starting values.
		// The expected 0xFF00C050 shows red at 0x00 rather than the 0x80 from the cancelled
		// dialog, with blue at 0x50.
		argb[0].setProgress(0xFF);
		argb[2].setProgress(0xC0);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		App.idle();
		assertEquals(0xFF00C050, settings().getInt("pref_notificationcolor", 0));

		// The first row of the opened category is expected to end with the stored colour as
		// lower-case hex, ff00c050.
		App.addNotification(1, 2, "s1", "Unread", 1);
		ListView list = (ListView) App.openCategory(App.launch(), 1).findViewById(R.id.setting_detail_list);
		assertTrue(App.notificationRow(list, 0).endsWith(" ff00c050"));
	}
}
