/*
 * Sets which item fields, among brand, quantity with unit, user category, price and priority, are
 * shown for one list mode. The preference key picks the mode: "visu_list_edit" uses the edit keys,
 * and any other key uses the shop keys. On binding, a sample item row and five checkboxes are set
 * from the stored flags. Each toggle hides or shows the matching sample field and updates a
 * pending flag. Only OK writes the flags, to both the app preferences and the default shared
 * preferences.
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
import android.widget.RatingBar;
import android.widget.TextView;

import de.ixsatro.slf.R;
import de.ixsatro.slf.SLApp;

/**
 * Save which item fields are shown, according to the checked elements of the dialog
 */
public class ListDialogPreference extends DialogPreference
		implements CompoundButton.OnCheckedChangeListener
{
	private final String VISU_EDIT = "visu_list_edit";
	private final String VISU_SHOP = "visu_list_shop";
	
	private TextView mBrand;
	private TextView mQty;
	private TextView mUnit;
	private TextView mPrice;
	private TextView mUserCat;
	
	private RatingBar mPrio;
	
	/**
	 * Pending choices, filled on bind and changed by the checkboxes; stored only on a positive
	 * close.
	 */
	private boolean mIsBrand;
	private boolean mIsQty;
	private boolean mIsPrice;
	private boolean mIsUserCat;
	private boolean mIsPrio;
	
	/**
	 * Assigned in onBindDialogView, so onDialogClosed depends on the dialog having been bound
	 * first.
	 */
	private SharedPreferences mPrefs;

	public ListDialogPreference(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public ListDialogPreference(Context context)
	{
		this(context, null);
	}

	@Override
	protected void onBindDialogView(View view)
	{
		super.onBindDialogView(view);

		// The sample row's views are looked up inside item_view, but the checkboxes are looked up
		// in the whole dialog view.
		View v = view.findViewById(R.id.item_view);

		TextView tv = (TextView) v.findViewById(R.id.sl_item_item);
		tv.setText(R.string.item);

		mBrand = (TextView) v.findViewById(R.id.sl_item_brand);
		mBrand.setText(R.string.brand);

		mQty = (TextView) v.findViewById(R.id.sl_item_amount);
		mQty.setText(R.string.amount);
		
		mUnit = (TextView) v.findViewById(R.id.sl_item_unit);
		mUnit.setText(R.string.unit);
		
		mUserCat = (TextView) v.findViewById(R.id.sl_item_user_category);
		mUserCat.setText(R.string.user_cat_label);
		
		mPrice = (TextView) v.findViewById(R.id.sl_item_price);
		mPrice.setText(R.string.price);

		mPrio = (RatingBar) v.findViewById(R.id.sl_item_priority);
		
		mPrefs = SLApp.getPrefs();
		
		final boolean isListEdit = "visu_list_edit".equals(getKey());

		// A flag that was never stored counts as shown.
		mIsBrand = mPrefs.getBoolean(isListEdit ? "visu_edit_brand"
				: "visu_shop_brand", true);
		
		mIsQty = mPrefs.getBoolean(isListEdit ? "visu_edit_qty"
				: "visu_shop_qty", true);
		
		mIsUserCat = mPrefs.getBoolean(isListEdit ? "visu_edit_user_cat"
				: "visu_shop_user_cat", true);
		
		mIsPrice = mPrefs.getBoolean(isListEdit ? "visu_edit_price" :
				"visu_shop_price", true);
		
		mIsPrio = mPrefs.getBoolean(isListEdit ? "visu_edit_prio"
				: "visu_shop_prio", true);

		mBrand.setVisibility(mIsBrand ? View.VISIBLE : View.GONE);
		mQty.setVisibility(mIsQty ? View.VISIBLE : View.GONE);
		// Unit has no checkbox of its own and follows quantity.
		mUnit.setVisibility(mIsQty ? View.VISIBLE : View.GONE);
		mUserCat.setVisibility(mIsUserCat ? View.VISIBLE : View.GONE);
		mPrice.setVisibility(mIsPrice ? View.VISIBLE : View.GONE);	
		mPrio.setVisibility(mIsPrio ? View.VISIBLE : View.GONE);
		
		// Each box is checked before its listener is attached, so setting the start state does not
		// run onCheckedChanged.
		CheckBox cb = (CheckBox) view.findViewById(R.id.qty);
		cb.setChecked(mIsQty);
		cb.setOnCheckedChangeListener(this);
		
		cb = (CheckBox) view.findViewById(R.id.prio);
		cb.setChecked(mIsPrio);
		cb.setOnCheckedChangeListener(this);
		
		cb = (CheckBox) view.findViewById(R.id.brand);
		cb.setChecked(mIsBrand);
		cb.setOnCheckedChangeListener(this);
		
		cb = (CheckBox) view.findViewById(R.id.price);
		cb.setChecked(mIsPrice);
		cb.setOnCheckedChangeListener(this);
		
		cb = (CheckBox) view.findViewById(R.id.user_cat);
		cb.setChecked(mIsUserCat);
		cb.setOnCheckedChangeListener(this);
	}

	
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
	{
		View v = null;
		
		// A box with any other id leaves v null, and nothing changes.
		switch(buttonView.getId())
		{
		case R.id.qty:
			v = mQty;
			mIsQty = isChecked;
			break;
			
		case R.id.prio:
			v = mPrio;
			mIsPrio = isChecked;
			break;
			
		case R.id.brand:
			v = mBrand;
			mIsBrand = isChecked;
			break;
			
		case R.id.price:
			v = mPrice;
			mIsPrice = isChecked;
			break;
			
		case R.id.user_cat:
			v = mUserCat;
			mIsUserCat = isChecked;
			break;
		}
		
		if(v != null)
		{
			v.setVisibility(isChecked ? View.VISIBLE : View.GONE);
			
			// Unit is hidden and shown together with quantity, as on bind.
			if(v == mQty)
				mUnit.setVisibility(isChecked ? View.VISIBLE : View.GONE);
		}
	}
	
	@Override
	protected void onDialogClosed(boolean positiveResult)
	{
		// On cancel nothing is saved; the next bind rereads the stored flags, so the toggles are
		// lost.
		if(positiveResult)
		{
			final boolean isEdit = VISU_EDIT.equals(this.getKey());
			
			mPrefs.edit().putBoolean(isEdit ? "visu_edit_brand" : "visu_shop_brand", mIsBrand)
						 .putBoolean(isEdit ? "visu_edit_price" : "visu_shop_price", mIsPrice)
						 .putBoolean(isEdit ? "visu_edit_prio"  : "visu_shop_prio", mIsPrio)
						 .putBoolean(isEdit ? "visu_edit_qty"   : "visu_shop_qty", mIsQty)
						 .putBoolean(isEdit ? "visu_edit_user_cat" : "visu_shop_user_cat", mIsUserCat)
						 .apply();
			
			// Here the condition is negated and the branches are swapped, which picks the same key
			// for each mode, so both stores get identical pairs.
			PreferenceManager.getDefaultSharedPreferences(getContext())
					.edit()
					.putBoolean(!isEdit ? "visu_shop_brand" : "visu_edit_brand", mIsBrand)
					.putBoolean(!isEdit ? "visu_shop_price" : "visu_edit_price", mIsPrice)
					.putBoolean(!isEdit ? "visu_shop_prio" : "visu_edit_prio", mIsPrio)
					.putBoolean(!isEdit ? "visu_shop_qty" : "visu_edit_qty", mIsQty)
					.putBoolean(!isEdit ? "visu_shop_user_cat" : "visu_edit_user_cat", mIsUserCat)
					.apply();
		}
	}
}
