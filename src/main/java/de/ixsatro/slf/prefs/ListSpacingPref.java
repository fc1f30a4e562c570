/*
 * Dialog setting for the sublist spacing. It fills a MultiListCursorAdapter with two in-memory
 * cursors of sample rows and shows them in the dialog's list. Each seek bar move goes straight to
 * the adapter, so the preview spacing changes live. The value is read from SLApp.getPrefs() when
 * the dialog is bound. It is written, to that store and to the default preferences, only when the
 * dialog closes with a positive result.
 */
package de.ixsatro.slf.prefs;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.MatrixCursor;
import android.preference.DialogPreference;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;

import de.ixsatro.slf.ListItemCursorAdapter;
import de.ixsatro.slf.MultiListCursorAdapter;
import de.ixsatro.slf.R;
import de.ixsatro.slf.SLApp;

public final class ListSpacingPref extends DialogPreference implements SeekBar.OnSeekBarChangeListener {

	private MultiListCursorAdapter mAdapter;
	private final SharedPreferences mPrefs = SLApp.getPrefs();
	private SeekBar mSeekBar;
	private ListView mListView;

	public ListSpacingPref(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/* (non-Javadoc)
	 * @see android.preference.DialogPreference#onBindDialogView(android.view.View)
	 */
	@Override
	protected void onBindDialogView(View view) {
		super.onBindDialogView(view);

		ListItemCursorAdapter.recache();

		mListView = (ListView) view.findViewById(R.id.list);
		mAdapter = new MultiListCursorAdapter(-1L);
		mAdapter.setSharedPreferences(mPrefs);
		Context context = getContext();
		MatrixCursor[] mc = new MatrixCursor[2];

		// Columns the adapter reads; "_id" is needed because Android cursor adapters require that
		// column.
		final String[] COLS = { "_id", "item", "qty", "unit", "brand", "status",
				"priority", "price", "sp_offer" };

		// One sample row reused for all four rows: id 1, quantity 1, status 0, priority 2, price 0
		// and no special offer, with localized item, unit and brand texts.
		Object[] row = { 1, context.getString(R.string.item), 1.f, context.getString(R.string.unit),
				context.getString(R.string.brand), 0, 2, 0.f, 0 };

		MatrixCursor c = new MatrixCursor(COLS);
		mc[0] = c;
		c.addRow(row);
		c.addRow(row);

		c = new MatrixCursor(COLS);
		mc[1] = c;
		c.addRow(row);
		c.addRow(row);

		// Hands both cursors to the adapter, so the preview holds four rows split over two
		// cursors.
		mAdapter.changeCursor(getContext(), mc);

		mListView.setAdapter(mAdapter);

		mSeekBar = (SeekBar) view.findViewById(R.id.spacing);
		mSeekBar.setMax(100);
		// The stored value is set before the listener is attached, so this does not call
		// onProgressChanged; the range is 0 to 100 and an unset value means 0.
		mSeekBar.setProgress(mPrefs.getInt(PrefsActivity.PREF_SUBLIST_SPACING, 0));
		mSeekBar.setOnSeekBarChangeListener(this);
	}

	/* (non-Javadoc)
	 * @see android.preference.DialogPreference#onDialogClosed(boolean)
	 */
	@Override
	protected void onDialogClosed(boolean positiveResult) {
		ListItemCursorAdapter.recache();

		if (positiveResult) {
			// Also written to the default preferences, since PrefsActivity.onPause clears the app
			// preferences and refills them from that store.
			mPrefs.edit().putInt(PrefsActivity.PREF_SUBLIST_SPACING, mSeekBar.getProgress()).apply();

			PreferenceManager.getDefaultSharedPreferences(getContext()).edit()
					.putInt(PrefsActivity.PREF_SUBLIST_SPACING, mSeekBar.getProgress()).apply();
		}
	}

	/* (non-Javadoc)
	 * @see android.widget.SeekBar.OnSeekBarChangeListener#onProgressChanged(android.widget.SeekBar, int, boolean)
	 */
	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		mAdapter.setListSpacing(progress);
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
