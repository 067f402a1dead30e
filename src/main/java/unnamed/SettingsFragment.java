/*
 * Shows the app's preference screen, checks user edits and drops the shared cached connection when
 * settings that affect it change. onCreate installs the crash handler if the flag is set, loads
 * the preference XML and fills summaries from stored values. It also creates a stored IV once,
 * hides several preferences and attaches a change or click listener to each editable field. A
 * listener returns false to reject a value, which keeps the old one, and shows a toast explaining
 * why. The shared-preference listener is active only between onResume and onPause, so changes made
 * while paused do not clear the cache.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceGroup;
import android.preference.PreferenceManager;
import android.text.InputFilter;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Toast;

import com.selbetra.serverpushnotificationslite.R;
import com.selbetra.serverpushnotificationslite.SettingListActivity;

import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

public class SettingsFragment extends PreferenceFragment implements SharedPreferences.OnSharedPreferenceChangeListener{
	// Changing any of these preferences drops the cached connection
	private List<String> resetKeys = Arrays.asList("pref_cipher", "pref_registration", "pref_port", "pref_security", "pref_username", "pref_password");
	/**
	 * No code in this class sets this to true, so onCreate removes the enterprise preference group
	 * every time.
	 */
	private boolean enterpriseEnabled = false;
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = super.onCreateView(inflater, container, savedInstanceState);

        if (v != null) {
            // Pads the list in the default layout by 10 pixels on each side; the null check skips
            // this if the superclass created no view.
            ListView lv = (ListView) v.findViewById(android.R.id.list);
            lv.setPadding(10, 10, 10, 10);
        }

        return v;
    }
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		if(SettingListActivity.useCrashHandler){
			// Replaces the process-wide default handler on each onCreate when the static flag is
			// set, so a crash on any thread goes to the report screen.
			Thread.setDefaultUncaughtExceptionHandler(new CrashReportHandler(this.getActivity()));
		}
		addPreferencesFromResource(R.xml.preferences); //Preferences from file
		
		// ** Set summary string of client ID preference by its value
		SharedPreferences prefs = getActivity().getSharedPreferences(SettingListActivity.class.getSimpleName(), Context.MODE_PRIVATE);
        // The client ID is kept in a private preferences file named after SettingListActivity, not
        // in the default preferences used below; an empty value falls back to a placeholder
        // string.
        String registrationId = prefs.getString("registration_id", ""); 
        if(registrationId.equals(""))
        	registrationId=getResources().getString(R.string.prefsClientIDSum);
        //
        getPreferenceScreen().findPreference("pref_client_id").setSummary(registrationId); //Show client ID as summary
        PreferenceCategory pc = (PreferenceCategory) getPreferenceScreen().findPreference("pref_client_info");
        // The sender ID preference is taken off the screen, so it cannot be edited here;
        // onSharedPreferenceChanged still handles its key if it changes elsewhere.
        pc.removePreference(getPreferenceScreen().findPreference("pref_sender_id")); //Sender ID preference not visible
        //
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getActivity());
        boolean registered = pref.getBoolean("pref_registered", false);
		
        // Once registered, the registration, login username and login password fields are disabled
        // and the stored username is shown as the summary; otherwise all three are enabled.
        if(registered){
			getPreferenceScreen().findPreference("pref_usernamelogin").setSummary(pref.getString("pref_usernamelogin", ""));
			getPreferenceScreen().findPreference("pref_registration").setEnabled(false);
			getPreferenceScreen().findPreference("pref_usernamelogin").setEnabled(false);
			getPreferenceScreen().findPreference("pref_passwordlogin").setEnabled(false);
		}else{
			getPreferenceScreen().findPreference("pref_registration").setEnabled(true);		
			getPreferenceScreen().findPreference("pref_usernamelogin").setEnabled(true);
			getPreferenceScreen().findPreference("pref_passwordlogin").setEnabled(true);
		}
		
		getPreferenceScreen().findPreference("pref_maxrecordskeep").setDefaultValue("100");
		getPreferenceScreen().findPreference("pref_port").setDefaultValue("443");
		
		// ** decryption password IV
		String iv = pref.getString("pref_cipher_iv", "");
		// An IV is generated only when none is stored: 16 characters drawn with SecureRandom from
		// the alphabet below, committed synchronously so later opens reuse the same value.
		if(iv.equals("")){//Create IV for encryption
			String IV_CHARS = "123456789AaBbCcDdEeFfGgHhiJjKkLMmNnoPpQqRrSsTtUuVvWwXxYyZz";
			Random rand = new SecureRandom();
			StringBuilder sb = new StringBuilder(16);
			int i = 0;
			while(i < 16){
			int randIndex = rand.nextInt(IV_CHARS.length());
			sb.append(IV_CHARS.charAt(randIndex));
			i = i + 1;
			}
			iv = sb.toString();
			SharedPreferences.Editor prefsEdit = pref.edit();
			prefsEdit.putString("pref_cipher_iv", iv);
			prefsEdit.commit();
		}
		// The summary includes the IV, but the cipher preference is then removed from the general
		// group, so this screen does not show it.
		getPreferenceScreen().findPreference("pref_cipher").setSummary(getResources().getString(R.string.prefsDecryptPasswordSum) + "\n( IV: " + iv + " )");
		PreferenceGroup ps = (PreferenceGroup) getPreferenceScreen().findPreference("pref_general");
		ps.removePreference(findPreference("pref_cipher"));
		
		// Validate URL
		findPreference("pref_url").setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener(){
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				// An empty URL only shows a toast and still returns true, so it is saved; a
				// non-empty one must parse as both URL and URI, and only then is the cached
				// connection cleared.
				boolean r = true;
				String s = newValue.toString();
				if(s.equals("")){
					Toast.makeText(getActivity().getApplicationContext(), getResources().getString(R.string.prefsEmptyURL), Toast.LENGTH_SHORT).show();
				}else{
					try { 
						new URL(s).toURI();
						SettingListActivity.cachedConnection = null;
					} catch (URISyntaxException e) {
						r = false;
						Toast.makeText(getActivity().getApplicationContext(), getResources().getString(R.string.prefsNonValidURL), Toast.LENGTH_SHORT).show();
			        } catch (MalformedURLException e2){
			        	r = false;
						Toast.makeText(getActivity().getApplicationContext(), getResources().getString(R.string.prefsNonValidURL), Toast.LENGTH_SHORT).show();
			        }
				}				
				return r;
			}
		});
		//SEND CLIENT ID
		findPreference("pref_client_id").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener(){
			@Override
			public boolean onPreferenceClick(Preference pref) {
				Intent sharingIntent = new Intent();
				sharingIntent.setAction(android.content.Intent.ACTION_SEND);
				// This sends the stored registration ID value.
				sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, prefs.getString("registration_id", ""));
				sharingIntent.setType("text/plain");
				// From KitKat on, the intent is started directly; earlier versions wrap it in a
				// chooser titled with send_id_to.
				if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
					startActivity(sharingIntent);        
				} else {
					startActivity(Intent.createChooser(sharingIntent, getResources().getText(R.string.send_id_to)));
				}
				return true;				
			}
		});
		
		//MAX RECORDS TO KEEP
		findPreference("pref_maxrecordskeep").setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener(){
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				boolean r = true;
				try{
					// Accepts integers from 1 to 500 inclusive; "0", "501" and non-numeric text
					// such as "abc" are all rejected with the same toast.
					int tmp = Integer.parseInt(newValue.toString());
					if(tmp < 1 || tmp > 500){
						r = false;
						Toast.makeText(getActivity().getApplicationContext(), getResources().getText(R.string.prefsInputErrorMaxRecords), Toast.LENGTH_SHORT).show();
					}
				}catch(NumberFormatException ex){
					r = false;
					Toast.makeText(getActivity().getApplicationContext(), getResources().getText(R.string.prefsInputErrorMaxRecords), Toast.LENGTH_SHORT).show();
				}			
				return r;	
			}
		});
		
		//REGISTRATION USERNAME
		findPreference("pref_usernamelogin").setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener(){
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				boolean r = true;
				int strlen = newValue.toString().length();
				// Empty input passes, so the field can be cleared; 1 to 7 characters are rejected
				// and 8 or more are accepted. The three handlers below use the same rule.
				if(strlen < 8 && strlen > 0){
					r = false;
					Toast.makeText(getActivity().getApplicationContext(), getResources().getText(R.string.prefsInputErrorUsernameLength), Toast.LENGTH_SHORT).show();
				}
				return r;	
			}
		});
		
		//REGISTRATION PASSWORD
		findPreference("pref_passwordlogin").setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener(){
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				boolean r = true;
				int strlen = newValue.toString().length();
				if(strlen < 8 && strlen > 0){
					r = false;
					Toast.makeText(getActivity().getApplicationContext(), getResources().getText(R.string.prefsInputErrorPasswordLength), Toast.LENGTH_SHORT).show();
				}
				return r;
			}
		});
		
		//HTTP AUTH USERNAME
		findPreference("pref_username").setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener(){
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				boolean r = true;
				int strlen = newValue.toString().length();
				if(strlen < 8 && strlen > 0){
					r = false;
					Toast.makeText(getActivity().getApplicationContext(), getResources().getText(R.string.prefsInputErrorUsernameLength), Toast.LENGTH_SHORT).show();
				}
				return r;
			}
		});
		//HTTP AUTH PASSWORD
		findPreference("pref_password").setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener(){
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				boolean r = true;
				int strlen = newValue.toString().length();
				if(strlen < 8 && strlen > 0){
					r = false;
					Toast.makeText(getActivity().getApplicationContext(), getResources().getText(R.string.prefsInputErrorPasswordLength), Toast.LENGTH_SHORT).show();
				}
				return r;
			}
		});
		//Language
		findPreference("pref_language").setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener(){
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				// A language change is always accepted; the toast only tells the user that a
				// restart is needed for it to apply.
				Toast.makeText(getActivity().getApplicationContext(), getResources().getText(R.string.prefsLanguagesTellRestart), Toast.LENGTH_LONG).show();
				return true;
			}
		});
		
		//REGISTRATION PASSWORD Filter (Allow Alphanumeric)
		((EditTextPreference) findPreference("pref_passwordlogin")).getEditText().setFilters(new InputFilter[]{
	        	new InputFilter(){
					@Override
					public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
						if(source.equals("")){ // for backspace
							return source;
						}
						// Returning null keeps the inserted text and returning "" drops it
						// entirely, so no partial insert ever happens.
						boolean keepOriginal = true;
						int lengthToFilter = source.length();
						// Example: with 18 characters already present and a 3-character insert
						// starting at 0, 18 + 3 = 21 exceeds 20, so the insert is dropped.
						if(dest.length()+end>20){//setting max length to 20
							keepOriginal = false;
						}
						if(keepOriginal){
							// One character that is neither a letter nor a digit rejects the whole
							// inserted chunk, so pasting "ab-c" adds nothing; Character.isLetter
							// also accepts non-Latin letters.
							for (int i = 0; i < lengthToFilter; i++) {
								char c = source.charAt(i);
								if (!Character.isLetter(c) && !Character.isDigit(c)) {
								    keepOriginal = false;
								    break;
								}
							}
							if(keepOriginal){ //char are all of type alnum
								return null;
							}else{ //char not all of type alnum return empty string
								return "";
							}
						}else{ //keepOriginal=false +20char length
							return "";
						}
					}
	        	}
	        }
	    );
		//REGISTRATION USERNAME Filter (Allow Alphanumeric)
		((EditTextPreference) findPreference("pref_usernamelogin")).getEditText().setFilters(new InputFilter[]{
	        	new InputFilter(){
					@Override
					public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
						if(source.equals("")){ // for backspace
							return source;
						}
						// This filter matches the password field: an insert that would go past 20
						// characters, or that holds anything but letters and digits, is dropped.
						boolean keepOriginal = true;
						int lengthToFilter = source.length();
						if(dest.length()+end>20){//setting max length to 20
							keepOriginal = false;
						}
						if(keepOriginal){
							for (int i = 0; i < lengthToFilter; i++) {
								char c = source.charAt(i);
								if (!Character.isLetter(c) && !Character.isDigit(c)) {
								    keepOriginal = false;
								    break;
								}
							}
							if(keepOriginal){ //char are all of type alnum
								return null;
							}else{ //char not all of type alnum return empty string
								return "";
							}
						}else{ //keepOriginal=false +20char length
							return "";
						}
					}
	        	}
	        }
	    );
		
		
		//** remove enterprise server settings when option is not enabled
		if(!enterpriseEnabled){
			getPreferenceScreen().removePreference(findPreference("pref_enterprise"));
		}
	}
	
	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
	    // Changing the sender ID blanks the stored registration ID and the client ID summary as
	    // well as dropping the cached connection.
	    if(key.equals("pref_sender_id")){
	    	SettingListActivity.cachedConnection = null;
	    	clearRegistrationId();
	    }
	    // Other keys, including pref_url, are ignored here; URL changes clear the cache in their
	    // own validator.
	    if(resetKeys.contains(key)){
	    	SettingListActivity.cachedConnection = null;
	    }
	    
	}
	@Override
	public void onResume() {
		super.onResume();
		// The listener goes on the preference screen's own SharedPreferences; onPause unregisters
		// it, so the fragment gets no callbacks while paused.
		getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
	}
	@Override
	public void onPause() {
		super.onPause();
		getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
	}	
	/**
	 * Writes an empty registration ID to the same private file read in onCreate and commits
	 * synchronously, then clears the visible summary rather than restoring the placeholder.
	 */
	private void clearRegistrationId() {
		final SharedPreferences prefs = getActivity().getApplication().getSharedPreferences(SettingListActivity.class.getSimpleName(),Context.MODE_PRIVATE);
	    SharedPreferences.Editor editor = prefs.edit();
	    editor.putString("registration_id", "");
	    editor.commit();
	    getPreferenceScreen().findPreference("pref_client_id").setSummary("");
	}

		
}
