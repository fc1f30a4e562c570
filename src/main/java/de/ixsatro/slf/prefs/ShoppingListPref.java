/*
 * A dialog preference that lets the user choose extra divider spacing for the shopping list while
 * previewing it on four identical sample rows. The sample rows come from a MatrixCursor shown
 * through MultiListCursorAdapter. onBindDialogView records the list view's own divider height as a
 * base and sets the seek bar from the stored offset. Each seek bar move adds its progress to that
 * base. onDialogClosed writes the progress to two preference stores, and only when the dialog is
 * confirmed.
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

public final class ShoppingListPref extends DialogPreference implements SeekBar.OnSeekBarChangeListener
{
	private final SharedPreferences mPrefs;
	private SeekBar mSeekBar;
	private ListView mListView;
	private int mMinDividerHeight;

	public ShoppingListPref(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		mPrefs = SLApp.getPrefs();
	}

	@Override
	protected void onBindDialogView(View view)
	{
		super.onBindDialogView(view);
		ListItemCursorAdapter.recache();

		mListView = (ListView) view.findViewById(R.id.list);
		MultiListCursorAdapter adapter = new MultiListCursorAdapter(-1L);
		adapter.setSharedPreferences(mPrefs);
		mListView.setAdapter(adapter);

		// Initialize dummy list:
		Context context = getContext();
		// One row of placeholder values is added four times so the preview has several dividers to
		// show the spacing between.
		String[] from = new String[] { "_id", "item", "qty", "unit", "brand", "status", "priority", "price", "sp_offer" };
		Object[] values = new Object[] { Integer.valueOf(1), context.getString(R.string.item),
			Float.valueOf(1f), context.getString(R.string.unit),
			context.getString(R.string.brand), Integer.valueOf(0), Integer.valueOf(2),
			Float.valueOf(0f), Integer.valueOf(0) };
		MatrixCursor cursor = new MatrixCursor(from);
		cursor.addRow(values);
		cursor.addRow(values);
		cursor.addRow(values);
		cursor.addRow(values);
		adapter.changeCursor(context, new MatrixCursor[] { cursor });

		// The list's own divider height is the minimum, and the stored value is only an offset on
		// top of it: a stored 0 keeps the default spacing, and the seek bar range of 0 to 20 adds
		// up to 20 pixels.
		mMinDividerHeight = mListView.getDividerHeight();
		int divider = mPrefs.getInt("visu_shopping_list_divider", 0);
		mListView.setDividerHeight(mMinDividerHeight+divider);

		mSeekBar = (SeekBar) view.findViewById(R.id.spacing);
		mSeekBar.setMax(20);
		// The progress is set before the listener is attached, so it triggers no callback; the
		// divider was already adjusted above.
		mSeekBar.setProgress(divider);
		mSeekBar.setOnSeekBarChangeListener(this);
	}


	@Override
	protected void onDialogClosed(boolean positiveResult)
	{
		ListItemCursorAdapter.recache();
		if (positiveResult) {
			// The same progress is written to SLApp's preferences and to the default shared
			// preferences; on cancel neither changes, and the next dialog starts from the stored
			// value again.
			mPrefs.edit().putInt("visu_shopping_list_divider", mSeekBar.getProgress()).apply();
			SharedPreferences dprefs = PreferenceManager.getDefaultSharedPreferences(getContext());
			dprefs.edit().putInt("visu_shopping_list_divider", mSeekBar.getProgress()).apply();
		}
	}


	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
	{
		// With a base divider of 1 and progress 5 the preview divider becomes 6 pixels.
		mListView.setDividerHeight(mMinDividerHeight+progress);
	}
	public void onStartTrackingTouch(SeekBar seekBar) {}
	public void onStopTrackingTouch(SeekBar seekBar) {}

}
