/*
 * Settings screen for the send texts, bound to the named preferences set below instead of the
 * default ones. Each of the three addresses, the subject and the text shows its stored value as
 * its summary. The change listener keeps that summary in step as the user edits.
 */
package de.ixsatro.slf.prefs;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;

import de.ixsatro.slf.R;

public final class MailPrefsActivity extends PreferenceActivity implements Preference.OnPreferenceChangeListener {
	
	/**
	 * Keys for the send settings; the human-readable flag and the attachment location get no
	 * listener or summary here.
	 */
	public static final String PREF_SEND_ADDR_1 = "send_addr_1";
	public static final String PREF_SEND_ADDR_2 = "send_addr_2";
	public static final String PREF_SEND_ADDR_3 = "send_addr_3";
	public static final String PREF_SEND_SUBJECT = "send_subject";
	public static final String PREF_SEND_TEXT = "send_text";
	public static final String PREF_SEND_HUMAN_READABLE = "send_human_readable";
	public static final String PREF_ATTACHMENT_LOCATION = "attachment_location";
	
	/* (non-Javadoc)
	 * @see android.preference.PreferenceActivity#onCreate(android.os.Bundle)
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The app preferences, which the send dialogs read.
		getPreferenceManager().setSharedPreferencesName("sl_prefs");

		// Must come after the store is named, so the inflated preferences read and write that
		// store.
		addPreferencesFromResource(R.xml.mail_prefs);
		
		findPreference(PREF_SEND_ADDR_1).setOnPreferenceChangeListener(this);
		findPreference(PREF_SEND_ADDR_2).setOnPreferenceChangeListener(this);
		findPreference(PREF_SEND_ADDR_3).setOnPreferenceChangeListener(this);
		findPreference(PREF_SEND_SUBJECT).setOnPreferenceChangeListener(this);
		findPreference(PREF_SEND_TEXT).setOnPreferenceChangeListener(this);
		
		SharedPreferences prefs = getPreferenceManager().getSharedPreferences();
		// An unset value shows as an empty summary.
		findPreference(PREF_SEND_ADDR_1).setSummary(prefs.getString(PREF_SEND_ADDR_1, ""));
		findPreference(PREF_SEND_ADDR_2).setSummary(prefs.getString(PREF_SEND_ADDR_2, ""));
		findPreference(PREF_SEND_ADDR_3).setSummary(prefs.getString(PREF_SEND_ADDR_3, ""));
		findPreference(PREF_SEND_SUBJECT).setSummary(prefs.getString(PREF_SEND_SUBJECT, ""));
		findPreference(PREF_SEND_TEXT).setSummary(prefs.getString(PREF_SEND_TEXT, ""));
	}

	/* (non-Javadoc)
	 * @see android.preference.Preference.OnPreferenceChangeListener#onPreferenceChange(android.preference.Preference, java.lang.Object)
	 */
	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue) {
		// Only the five text entries register this listener, so newValue is their string;
		// returning true lets the framework persist it.
		preference.setSummary((CharSequence) newValue);
		
		return true;
	}
}
