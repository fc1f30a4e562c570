/*
 * Main settings screen. The framework's Preference widgets read and write the default
 * SharedPreferences, while the app reads SLApp.getPrefs(). onCreate and onRestart therefore copy
 * the app store into the default one, and onPause copies it back, each copy replacing the whole
 * target. Currency choices are built from the installed locales on an AsyncTask, and the currency
 * entry stays disabled meanwhile. The static isWallpaperTheme and getTheme let other screens turn
 * the stored theme name into a platform or app style.
 */
package de.ixsatro.slf.prefs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build.VERSION_CODES;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.widget.Toast;

import de.ixsatro.slf.Helpers;
import de.ixsatro.slf.R;
import de.ixsatro.slf.SLApp;

import java.util.Currency;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;

public final class PrefsActivity extends PreferenceActivity implements Preference.OnPreferenceChangeListener {

	public static final String PREF_USE_MULTI = "use_multi";
	public static final String PREF_USE_ITEM_CATS = "use_item_cats";
	public static final String PREF_USER_CAT = "user_cat";
	public static final String PREF_FAST_PRICE = "fast_price_editor";
	public static final String PREF_FAST_DECIMALS = "fast_price_decimals";
	public static final String PREF_FAST_QTY = "fast_qty_editor";
	public static final String PREF_SHOW_REBATE = "show_rebate";
	public static final String PREF_START_WITH = "pref_start_with";
	public static final String PREF_VISU_PREVIEW_ITEMS = "visu_preview_items";
	/**
	 * Text size in sp, 14 to 22 in PreviewDialogPreference, which also defaults it to 14.
	 */
	public static final String PREF_VISU_PREVIEW_TEXT_SIZE = "visu_preview_text_size";
	/**
	 * Extra divider height from 0 to 20, added to the list's own divider by MainListPref.
	 */
	public static final String PREF_VISU_MAIN_LIST_DIVIDER = "visu_main_list_divider";
	public static final String PREF_VISU_SHOPPING_LIST_DIVIDER = "visu_shopping_list_divider";
	public static final String PREF_ALWAYS_STORE_EXTRA_INFO = "always_store_extra_info";
	public static final String PREF_BARCODE_ACTIVE = "barcode_active";
	/**
	 * Spacing from 0 to 100 that ListSpacingPref hands to MultiListCursorAdapter.setListSpacing.
	 */
	public static final String PREF_SUBLIST_SPACING = "sublist_spacing";
	public static final String PREF_MAIL = "mail";
	public static final String PREF_SHOW_SHOP = "show_shop";
	public static final String PREF_SHOW_DATE = "show_date";
	public static final String PREF_CURRENCY = "currency";
	public static final String PREF_THEME = "theme";
	public static final String PREF_WALLPAPER_TEXT_COLOR = "wallpaper_text_color";
	public static final String PREF_EDIT_ON_CHECK = "edit_on_check";
	public static final String PREF_SCREEN_ON = "screen_on";
	public static final String PREF_SCREEN_FIXED = "orientation_fixed";
	public static final String PREF_FULLTEXT_THRESHOLD = "fulltext_threshold";
	public static final String PREF_VISU_SHOP_QTY = "visu_shop_qty";
	public static final String PREF_VISU_SHOP_BRAND = "visu_shop_brand";
	public static final String PREF_VISU_SHOP_PRIO = "visu_shop_prio";
	public static final String PREF_VISU_SHOP_PRICE = "visu_shop_price";
	public static final String PREF_VISU_SHOP_USER_CAT = "visu_shop_user_cat";
	public static final String PREF_VISU_EDIT_QTY = "visu_edit_qty";
	public static final String PREF_VISU_EDIT_BRAND = "visu_edit_brand";
	public static final String PREF_VISU_EDIT_PRIO = "visu_edit_prio";
	public static final String PREF_VISU_EDIT_PRICE = "visu_edit_price";
	public static final String PREF_VISU_EDIT_USER_CAT = "visu_edit_user_cat";

	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must run before addPreferencesFromResource, since the inflated preferences read their
		// stored values from the default store as they are added; apply updates the in-memory
		// values at once, so they see the copy.
		stupidCopy(SLApp.getPrefs(), PreferenceManager.getDefaultSharedPreferences(this));

		addPreferencesFromResource(R.xml.prefs);

		findPreference(PREF_MAIL).setIntent(new Intent(this, MailPrefsActivity.class));

		// Disabled until InitCurrencyTask has filled its entries and values; the summary shows a
		// loading text meanwhile.
		ListPreference pref = (ListPreference) findPreference(PREF_CURRENCY);
		pref.setEnabled(false);
		pref.setOnPreferenceChangeListener(this);
		pref.setSummary(getString(R.string.init_currency_data));

		new InitCurrencyTask().execute();

		SharedPreferences prefs = SLApp.getPrefs();

		pref = (ListPreference) findPreference(PREF_THEME);
		pref.setOnPreferenceChangeListener(this);
		// Enabled only when the stored theme is wallpaper; onPreferenceChange toggles it later.
		findPreference(PREF_WALLPAPER_TEXT_COLOR).setEnabled(isWallpaperTheme(prefs));

		if (SLApp.apiLevel() == VERSION_CODES.CUPCAKE) {
			findPreference("visu_list_edit").setEnabled(false);
			findPreference("visu_list_shop").setEnabled(false);
		}
		
		// Older levels get only the first two theme names and values; entries from index 2 on are
		// not offered.
		if (SLApp.apiLevel() > VERSION_CODES.DONUT) {
			pref.setEntries(R.array.themes);
			pref.setEntryValues(R.array.theme_values);
		} else {
			String[] arr1 = getResources().getStringArray(R.array.themes);
			String[] arr2 = getResources().getStringArray(R.array.theme_values);
			CharSequence[] new_arr1 = new CharSequence[2];
			CharSequence[] new_arr2 = new CharSequence[2];

			new_arr1[0] = arr1[0];
			new_arr1[1] = arr1[1];
			new_arr2[0] = arr2[0];
			new_arr2[1] = arr2[1];

			pref.setEntries(new_arr1);
			pref.setEntryValues(new_arr2);
		}
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Takes in what the mail settings, opened from here, stored in the app preferences.
		stupidCopy(SLApp.getPrefs(), PreferenceManager.getDefaultSharedPreferences(this));
	}

	@Override
	protected void onPause() {
		// Writes edits back to the app preferences before the screen returned to starts.
		stupidCopy(PreferenceManager.getDefaultSharedPreferences(this), SLApp.getPrefs());
		super.onPause();
	}

	/**
	 * Replaces the whole content of dst with src: dst is cleared, then each boolean, float, int,
	 * long and string value is put under its key. Values of other types, such as string sets, are
	 * not put and so are gone from dst afterwards.
	 */
	private void stupidCopy(SharedPreferences src, SharedPreferences dst) {
		SharedPreferences.Editor ed = dst.edit();
		// An editor applies clear before its puts, whatever the call order, so keys missing from
		// src are removed and the rest take src's values.
		ed.clear();

		for (Map.Entry<String, ?> entry : src.getAll().entrySet()) {
			Object v = entry.getValue();
			String key = entry.getKey();

			if (v instanceof Boolean) {
				ed.putBoolean(key, ((Boolean) v).booleanValue());
			} else if (v instanceof Float) {
				ed.putFloat(key, ((Float) v).floatValue());
			} else if (v instanceof Integer) {
				ed.putInt(key, ((Integer) v).intValue());
			} else if (v instanceof Long) {
				ed.putLong(key, ((Long) v).longValue());
			} else if (v instanceof String) {
				ed.putString(key, ((String) v));
			}
		}

		ed.apply();
	}

	/**
	 * Expects a locale string as Helpers.toLocale reads it, like "de_DE" or "dsb_DE".
	 */
	private String getCurrencySymbol(String localeString) {

		Locale locale = Helpers.toLocale(localeString);
		String symbol;
		// Currency.getInstance returns null for a locale without a currency, so getSymbol then
		// throws NullPointerException. It throws IllegalArgumentException for a locale whose
		// country is not a supported code, such as one with no country. Both give a single space
		// as the symbol.
		try {
			symbol = Currency.getInstance(locale).getSymbol(locale);
		} catch (NullPointerException e) {
			symbol = " ";
		} catch (IllegalArgumentException e) {
			symbol = " ";
		}

		return symbol;
	}

	/* (non-Javadoc)
	 * @see android.preference.Preference.OnPreferenceChangeListener#onPreferenceChange(android.preference.Preference, java.lang.Object)
	 */
	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue) {
		// Only the currency and theme preferences register this listener in onCreate; returning
		// true lets the framework store newValue.
		String key = preference.getKey();

		if (PREF_CURRENCY.equals(key)) {
			// newValue is the chosen entry value, a locale string, so the summary shows its symbol
			// rather than the raw string.
			preference.setSummary(getCurrencySymbol(((CharSequence) newValue).toString()));

			Helpers.setCurrencyLocale((String) newValue);
		} else if (PREF_THEME.equals(key)) {
			Toast.makeText(this, R.string.msg_restart, Toast.LENGTH_LONG).show();

			// Uses the new value, not the stored one, because the store still holds the old theme
			// while this listener runs.
			boolean isWallpaper = "wallpaper".equals(newValue.toString());
			findPreference(PREF_WALLPAPER_TEXT_COLOR).setEnabled(isWallpaper);
		} else {
			preference.setSummary((CharSequence) newValue);
		}

		return true;
	}

	/* (non-Javadoc)
	 * @see android.preference.PreferenceActivity#onCreateDialog(int)
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		// Dialog ids are string resource ids; an id matching neither case gets a dialog with no
		// message or buttons.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		switch (id) {
			case R.string.barcode_install_scanner:
				builder.setMessage(R.string.barcode_install_scanner).setNegativeButton(android.R.string.cancel, null)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								if (which == Dialog.BUTTON_POSITIVE) {
									startActivity(new Intent(Intent.ACTION_VIEW, Uri
											.parse("market://search?q=pname:com.google.zxing.client.android")));
								}
							}
						});

				break;

			case R.string.barcode_cannot_install_scanner:
				builder.setMessage(R.string.barcode_cannot_install_scanner).setPositiveButton(android.R.string.ok, null);
				break;
		}

		return builder.create();
	}

	/**
	 * Builds the currency entries off the UI thread: entries are distinct symbols, and values are
	 * the string of the first locale that gave each symbol.
	 */
	private final class InitCurrencyTask extends AsyncTask<Object, Void, Object> {
		final HashSet<CharSequence> mSet;
		CharSequence[] mEntries;
		CharSequence[] mValues;

		{
			mSet = new HashSet<CharSequence>();
		}

		/* (non-Javadoc)
		 * @see android.os.AsyncTask#onPostExecute(java.lang.Object)
		 */
		@Override
		protected void onPostExecute(Object result) {
			// Runs on the UI thread once doInBackground is done, so the preference can be touched
			// here.
			ListPreference pref = (ListPreference) findPreference(PREF_CURRENCY);
			pref.setEntries(mEntries);
			pref.setEntryValues(mValues);

			// Reads the default store, which onCreate filled from the app preferences; with no
			// stored choice, the device's default locale gives the summary.
			String currencyKey = getPreferenceManager().getSharedPreferences().getString(PREF_CURRENCY,
					Locale.getDefault().toString());

			pref.setSummary(getCurrencySymbol(currencyKey));
			pref.setEnabled(true);
		}

		/* (non-Javadoc)
		 * @see android.os.AsyncTask#doInBackground(Params[])
		 */
		@Override
		protected Object doInBackground(Object... params) {
			// Any failure leaves the arrays as far as they got; if it comes before they are
			// created, onPostExecute sets null entries.
			try {
				Locale[] locs = Locale.getAvailableLocales();
				HashSet<CharSequence> symbols = mSet;

				HashMap<CharSequence, Object> map = new HashMap<CharSequence, Object>();

				for (Locale loc : locs) {
					// A locale whose currency lookup throws is skipped without ending the loop.
					try {
						String currency;
						Currency c = Currency.getInstance(loc);
						// Skips locales without a currency and symbols already seen. HashSet.add
						// returns false for a repeat, so when two locales give the same symbol,
						// the symbol keeps the earlier locale.
						if (c == null || !symbols.add(currency = c.getSymbol(loc)))
							continue;

						map.put(currency, loc);
					} catch (Throwable e) {
					}
				}

				int size = symbols.size();
				CharSequence[] entries = mEntries = new CharSequence[size];
				CharSequence[] values = mValues = new CharSequence[size];

				// Entries come out in the set's unsorted order; values follow the same index, so
				// entries[i] is a symbol and values[i] the locale string mapped to it.
				symbols.toArray(entries);

				for (int i = 0; i < size; i++) {
					values[i] = map.get(entries[i]).toString();
				}
			} catch (Throwable e) {
			}
			return null;
		}
	}

	public static boolean isWallpaperTheme(SharedPreferences prefs) {
		String theme = prefs.getString(PREF_THEME, null);
		return "wallpaper".equals(theme);
	}

	/**
	 * Stores "light" when no theme is set yet, then maps the name to a style. "dark", and any
	 * unknown name, keep the plain dark base. For example, "light" gives Theme_Holo_Light on
	 * HONEYCOMB or later and the app's workaround style below it.
	 */
	public static int getTheme(Context context, SharedPreferences prefs) {
		if (!prefs.contains(PREF_THEME)) {
			prefs.edit().putString(PREF_THEME, "light").apply();
		}

		String pref = prefs.getString(PREF_THEME, null);
		int theme;
		int sdk = SLApp.apiLevel();

		if (sdk < VERSION_CODES.HONEYCOMB)
			theme = android.R.style.Theme;
		else
			theme = android.R.style.Theme_Holo;

		if (pref == null || "dark".equals(pref))
			; /* theme already DARK */
		else if ("light".equals(pref))
			theme = sdk < VERSION_CODES.HONEYCOMB ? R.style.Theme_Light_Workaround
				: android.R.style.Theme_Holo_Light;
		else if ("wallpaper".equals(pref))
			theme = sdk < VERSION_CODES.HONEYCOMB ? android.R.style.Theme_Wallpaper : android.R.style.Theme_Holo_Wallpaper;

		return theme;
	}
}
