/*
 * Dialog setting for extra divider height in the main list. It shows a live list preview from
 * SLApp.getInstance().queryMultis and a seek bar from 0 to 20. The seek bar value is added to the
 * list's own divider height. The stored extra is read from SLApp.getPrefs() when the dialog is
 * bound and written only on a positive close.
 */
package de.ixsatro.slf.prefs;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.DialogPreference;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;

import de.ixsatro.slf.ListPreviewCursorAdapter;
import de.ixsatro.slf.R;
import de.ixsatro.slf.SLApp;

public final class MainListPref extends DialogPreference implements SeekBar.OnSeekBarChangeListener {

	private ListView mListView;
	private final SharedPreferences mPrefs = SLApp.getPrefs();
	private SeekBar mSeekBar;
	/**
	 * Divider height the list has before any extra is added; each seek bar value is added to this
	 * base, so repeated moves do not pile up.
	 */
	private int mMinDividerHeight;

	public MainListPref(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/* (non-Javadoc)
	 * @see android.preference.DialogPreference#onBindDialogView(android.view.View)
	 */
	@Override
	protected void onBindDialogView(View view) {
		super.onBindDialogView(view);

		mListView = (ListView) view.findViewById(R.id.list);
		ListPreviewCursorAdapter adapter;
		mListView.setAdapter(adapter = new ListPreviewCursorAdapter(SLApp.getInstance()));
		adapter.changeCursor(SLApp.getInstance().queryMultis(0, true));

		// Read before setDividerHeight changes it; e.g. a base of 2 and a stored extra of 5 give a
		// divider of 7.
		mMinDividerHeight = mListView.getDividerHeight();
		int minDiv = mPrefs.getInt(PrefsActivity.PREF_VISU_MAIN_LIST_DIVIDER, 0);
		mListView.setDividerHeight(mMinDividerHeight + minDiv);

		mSeekBar = (SeekBar) view.findViewById(R.id.spacing);
		mSeekBar.setMax(20);
		// Set before the listener is attached, so restoring the value does not call
		// onProgressChanged again.
		mSeekBar.setProgress(minDiv);
		mSeekBar.setOnSeekBarChangeListener(this);
	}

	/* (non-Javadoc)
	 * @see android.preference.DialogPreference#onDialogClosed(boolean)
	 */
	@Override
	protected void onDialogClosed(boolean positiveResult) {
		// Closes the preview's cursor, which each opening of the dialog queries anew.
		((ListPreviewCursorAdapter) mListView.getAdapter()).changeCursor(null);
		if (positiveResult) {
			// Saved to both stores, as in the other dialog preferences, so the copy in
			// PrefsActivity.onPause does not lose it.
			mPrefs.edit().putInt(PrefsActivity.PREF_VISU_MAIN_LIST_DIVIDER, mSeekBar.getProgress()).apply();

			PreferenceManager.getDefaultSharedPreferences(getContext()).edit()
					.putInt(PrefsActivity.PREF_VISU_MAIN_LIST_DIVIDER, mSeekBar.getProgress()).apply();
		}
	}

	/* (non-Javadoc)
	 * @see android.widget.SeekBar.OnSeekBarChangeListener#onProgressChanged(android.widget.SeekBar, int, boolean)
	 */
	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		// Always base plus progress, never the current height plus progress.
		mListView.setDividerHeight(mMinDividerHeight + progress);
	}

	/* (non-Javadoc)
	 * @see android.widget.SeekBar.OnSeekBarChangeListener#onStartTrackingTouch(android.widget.SeekBar)
	 */
	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
	}

	/* (non-Javadoc)
	 * @see android.widget.SeekBar.OnSeekBarChangeListener#onStopTrackingTouch(android.widget.SeekBar)
	 */
	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
	}
}
