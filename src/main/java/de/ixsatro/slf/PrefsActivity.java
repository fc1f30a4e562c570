/*
 * A settings screen whose entries come from the prefs XML resource. The five send address, subject
 * and text entries use this activity as their change listener, so each entry's summary shows the
 * value just entered. When the entry keyed "mail" is clicked, those five summaries are filled from
 * the stored values and the click counts as handled.
 */
package de.ixsatro.slf;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;

public final class PrefsActivity extends PreferenceActivity implements Preference.OnPreferenceChangeListener {

	/**
	 * Package-visible keys, so other classes in the package can read the same settings.
	 */
	static final String PREF_FAST_PRICE = "fast_price_editor";
	static final String PREF_FAST_QTY = "fast_qty_editor";
	static final String PREF_USE_ITEM_CATS = "use_item_cats";
	static final String PREF_USER_CAT = "user_cat";
	static final String PREF_EDIT_ON_CHECK = "edit_on_check";
	static final String PREF_SHOW_SHOP = "show_shop";
	static final String PREF_SHOW_DATE = "show_date";
	static final String PREF_SCREEN_ON = "screen_on";
	static final String PREF_SCREEN_FIXED = "orientation_fixed";
	
	static final String PREF_SEND_ADDR_1 = "send_addr_1";
	static final String PREF_SEND_ADDR_2 = "send_addr_2";
	static final String PREF_SEND_ADDR_3 = "send_addr_3";
	static final String PREF_SEND_SUBJECT = "send_subject";
	static final String PREF_SEND_TEXT = "send_text";
	
	
	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.prefs);
		
		// findPreference returns null for a key missing from the XML, so each of these keys must
		// exist there.
		findPreference(PREF_SEND_ADDR_1).setOnPreferenceChangeListener(this);
		findPreference(PREF_SEND_ADDR_2).setOnPreferenceChangeListener(this);
		findPreference(PREF_SEND_ADDR_3).setOnPreferenceChangeListener(this);
		findPreference(PREF_SEND_SUBJECT).setOnPreferenceChangeListener(this);
		findPreference(PREF_SEND_TEXT).setOnPreferenceChangeListener(this);
	}
	
	@Override
	public boolean onPreferenceTreeClick(PreferenceScreen ps, Preference preference) {
		boolean result = false;
		// Change events only cover later edits, so stored values are copied into the summaries
		// here, with "" shown for unset keys.
		if ("mail".equals(preference.getKey())) {
			SharedPreferences prefs = getPreferenceManager().getSharedPreferences();
			ps.findPreference(PREF_SEND_ADDR_1).setSummary(prefs.getString(PREF_SEND_ADDR_1, ""));
			ps.findPreference(PREF_SEND_ADDR_2).setSummary(prefs.getString(PREF_SEND_ADDR_2, ""));
			ps.findPreference(PREF_SEND_ADDR_3).setSummary(prefs.getString(PREF_SEND_ADDR_3, ""));
			ps.findPreference(PREF_SEND_SUBJECT).setSummary(prefs.getString(PREF_SEND_SUBJECT, ""));
			ps.findPreference(PREF_SEND_TEXT).setSummary(prefs.getString(PREF_SEND_TEXT, ""));
			
			result = true;
		} else {
			result = super.onPreferenceTreeClick(ps, preference);
		}
		return result;
	}
	
	/**
	 * Fired on preference change
	 */
	public boolean onPreferenceChange(Preference preference, Object newValue) {
		// The cast needs a text value, as from a text-editing preference; returning true lets the
		// new value be stored.
		preference.setSummary((CharSequence)newValue);
        return true;
	}
	
}
