/*
 * Dialog setting for the preview of a list. It fills a sample card with fixed texts. A check box
 * shows or hides the four item lines, and a seek bar sets the text size of every text on the card,
 * both live. Both values come from SLApp.getPrefs() when the dialog is bound and stay in fields
 * until a positive close writes them to that store and to the default preferences.
 */
package de.ixsatro.slf.prefs;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.DialogPreference;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.TextView;

import de.ixsatro.slf.Helpers;
import de.ixsatro.slf.R;
import de.ixsatro.slf.SLApp;

/**
 * DialogPreference containing preview
 */
public class PreviewDialogPreference extends DialogPreference implements CompoundButton.OnCheckedChangeListener,
		SeekBar.OnSeekBarChangeListener {

	private View mSlPreview;
	private TextView mItem1;
	private TextView mItem2;
	private TextView mItem3;
	private TextView mItem4;
	private TextView mDate;
	private TextView mShop;
	private TextView mEntries;
	private TextView mPrice;
	private TextView mEntriesLabel;
	private TextView mPriceLabel;
	/**
	 * Current check box state, saved on a positive close.
	 */
	private boolean mIsPreview;
	/**
	 * Text size last applied to the card, in sp; this is the value saved on a positive close.
	 */
	private int mTextSize;
	/**
	 * Set in onBindDialogView, which must run before onDialogClosed.
	 */
	private SharedPreferences mPrefs;

	public PreviewDialogPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public PreviewDialogPreference(Context context) {
		this(context, null);
	}

	/* (non-Javadoc)
	 * @see android.preference.DialogPreference#onBindDialogView(android.view.View)
	 */
	@Override
	protected void onBindDialogView(View view) {
		super.onBindDialogView(view);
		mPrefs = SLApp.getPrefs();
		
		mSlPreview = view.findViewById(R.id.sl_preview);

		mItem1 = (TextView) mSlPreview.findViewById(R.id.slpreview_item1);
		mItem2 = (TextView) mSlPreview.findViewById(R.id.slpreview_item2);
		mItem3 = (TextView) mSlPreview.findViewById(R.id.slpreview_item3);
		mItem4 = (TextView) mSlPreview.findViewById(R.id.slpreview_item4);
		
		mDate = (TextView) mSlPreview.findViewById(R.id.slpreview_date);
		mShop = (TextView) mSlPreview.findViewById(R.id.slpreview_shop);
		mEntries = (TextView) mSlPreview.findViewById(R.id.slpreview_entries);
		mPrice = (TextView) mSlPreview.findViewById(R.id.slpreview_price);

		mEntriesLabel = (TextView) mSlPreview.findViewById(R.id.slpreview_entries_label);
		mPriceLabel = (TextView) mSlPreview.findViewById(R.id.slpreview_price_label);

		mItem1.setText("Item1");
		mItem2.setText("Item2");
		mItem3.setText("Item3");
		mItem4.setText("Item4");
		
		mDate.setText("Date");
		mShop.setText("Shop");
		mEntries.setText("4 / 4");
		// Prices are formatted by Helpers.currencyToString, so they follow the chosen currency.
		mPrice.setText(Helpers.currencyToString(1.23f) + " / " + Helpers.currencyToString(12.34f));
		
		SeekBar sb = (SeekBar) view.findViewById(R.id.text_size);
		sb.setOnSeekBarChangeListener(this);
		// Progress 0 to 8 stands for text sizes 14 to 22.
		sb.setMax(MAX_TEXT_SIZE - MIN_TEXT_SIZE);
		
		CheckBox box = (CheckBox) view.findViewById(R.id.item_preview);
		mIsPreview = mPrefs.getBoolean(PrefsActivity.PREF_VISU_PREVIEW_ITEMS, true);
		// Checked before the listener is attached, so restoring does not fire onCheckedChanged;
		// the visibility is set directly below instead.
		box.setChecked(mIsPreview);

		box.setOnCheckedChangeListener(this);

		int textSize = mPrefs.getInt(PrefsActivity.PREF_VISU_PREVIEW_TEXT_SIZE, 14);
		setTextSize(textSize);
		setItemVisibility(mIsPreview);
		
		// Progress is clamped to 0..8 and fires onProgressChanged only if it moves. A stored 30
		// gives progress 8 and text size 22. A stored 10 gives progress 0 with no callback, so the
		// card keeps size 10.
		sb.setProgress(textSize - MIN_TEXT_SIZE);
	}

	/* (non-Javadoc)
	 * @see android.preference.DialogPreference#onDialogClosed(boolean)
	 */
	@Override
	protected void onDialogClosed(boolean positiveResult) {
		if (positiveResult) {
			// Both stores get the same values, so PrefsActivity's copy on pause keeps them.
			mPrefs.edit().putBoolean(PrefsActivity.PREF_VISU_PREVIEW_ITEMS, mIsPreview)
					.putInt(PrefsActivity.PREF_VISU_PREVIEW_TEXT_SIZE, mTextSize).apply();
			
			PreferenceManager.getDefaultSharedPreferences(getContext()).edit()
					.putBoolean(PrefsActivity.PREF_VISU_PREVIEW_ITEMS, mIsPreview)
					.putInt(PrefsActivity.PREF_VISU_PREVIEW_TEXT_SIZE, mTextSize).apply();
		}
	}

	/* (non-Javadoc)
	 * @see android.widget.CompoundButton.OnCheckedChangeListener#onCheckedChanged(android.widget.CompoundButton, boolean)
	 */
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		mIsPreview = isChecked;
		setItemVisibility(isChecked);
	}

	private void setItemVisibility(boolean visible) {
		int vis = visible ? View.VISIBLE : View.GONE;
		mItem1.setVisibility(vis);
		mItem2.setVisibility(vis);
		mItem3.setVisibility(vis);
		mItem4.setVisibility(vis);
	}

	/**
	 * TextView.setTextSize(float) takes sp, so the stored number is in sp.
	 */
	private void setTextSize(int textSize) {
		mTextSize = textSize;

		mItem1.setTextSize(textSize);
		mItem2.setTextSize(textSize);
		mItem3.setTextSize(textSize);
		mItem4.setTextSize(textSize);
		mDate.setTextSize(textSize);
		mShop.setTextSize(textSize);
		mEntries.setTextSize(textSize);
		mEntriesLabel.setTextSize(textSize);
		mPrice.setTextSize(textSize);
		mPriceLabel.setTextSize(textSize);
	}

	/* (non-Javadoc)
	 * @see android.widget.SeekBar.OnSeekBarChangeListener#onProgressChanged(android.widget.SeekBar, int, boolean)
	 */
	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		setTextSize(progressToTextSize(progress));
	}

	private int progressToTextSize(int prog) {
		// Inverse of the offset in onBindDialogView; e.g. progress 3 gives size 17.
		return prog + MIN_TEXT_SIZE;
	}

	/* (non-Javadoc)
	 * @see android.widget.SeekBar.OnSeekBarChangeListener#onStartTrackingTouch(android.widget.SeekBar)
	 */
	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
		// nothing
	}

	/* (non-Javadoc)
	 * @see android.widget.SeekBar.OnSeekBarChangeListener#onStopTrackingTouch(android.widget.SeekBar)
	 */
	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		// nothing
	}

	/**
	 * Compile-time constants, so their place at the end of the class does not matter to the code
	 * above.
	 */
	private final int MIN_TEXT_SIZE = 14;
	private final int MAX_TEXT_SIZE = 22;
}
