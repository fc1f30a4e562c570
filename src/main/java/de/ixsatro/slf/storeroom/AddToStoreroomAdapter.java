/*
 * A list adapter over one status list of Item objects, with the row layout chosen by the type
 * given to the constructor. Rows can hold a store button and a drop button that forward to an
 * OnStoreChangeListener. They can also hold a shelf spinner backed by a static shelves adapter and
 * a button that opens a date picker for the best-before date. setShelveAdapter must run before
 * rows are built, because it also maps each shelf id to its spinner position. getView tags every
 * interactive view with its row's Item, so the shared listeners act on whatever item a recycled
 * row currently shows.
 */
package de.ixsatro.slf.storeroom;

import android.app.DatePickerDialog;
import android.content.Context;
import android.text.format.DateUtils;
import android.text.format.Time;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ImageButton;
import android.widget.SimpleCursorAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import de.ixsatro.slf.R;
import de.ixsatro.slf.SLApp;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

public final class AddToStoreroomAdapter extends BaseAdapter {

	private static final int[] sLayoutIdForType = new int[] {
		R.layout.list_item_to_shelve,
		R.layout.list_item_to_shelve_stored,
		R.layout.list_item_to_shelve_dropped,
	};
	/**
	 * Static and shared by all instances, this map is rebuilt on each setShelveAdapter call from
	 * the shelves adapter's row ids; it turns an item's shelf id into a spinner position.
	 */
	private static HashMap<Long, Integer> sShelveIdToPos = new HashMap<Long, Integer>();


	/**
	 * One Time instance is shared by every date picker of this adapter and holds the date being
	 * edited.
	 */
	private final Time mTime = new Time();
	private final String mNoMHD;
	private final int mType;
	private final ArrayList<Item> mList;
	private final OnStoreChangeListener mListener;

	private View.OnClickListener mStoreClick;
	private View.OnClickListener mDropClick;
	private static SimpleCursorAdapter sShelveAdapter;


	public static void setShelveAdapter(SimpleCursorAdapter adapter) {
		sShelveAdapter = adapter;
		sShelveIdToPos.clear();
		for (int i = 0; i < adapter.getCount(); i++) {
			sShelveIdToPos.put(adapter.getItemId(i), i);
		}
	}

	public AddToStoreroomAdapter(ArrayList<Item> list, OnStoreChangeListener listener, int type) {
		super();
		mList = list;
		mListener = listener;
		// An out-of-range type falls back to the first layout; for example, both 3 and -1 give
		// index 0.
		mType = type < 0 || type >= sLayoutIdForType.length ? 0 : type;

		SLApp app = SLApp.getInstance();
		// Text shown on the date button while an item has no best-before date.
		mNoMHD = app.getString(R.string.best_before);
	}




	public int getCount() {
		return mList.size();
	}

	public Object getItem(int position) {
		return mList.get(position);
	}

	public long getItemId(int position) {
		return mList.get(position).mId;
	}




	public View getView(final int position, View convertView, ViewGroup parent)
	{
		final Context ctx = parent.getContext();
		ImageButton storeButton = null, dropButton = null;
		Spinner spinner = null;
		Button mhdButton = null;

		if (convertView == null) {
			int layout = sLayoutIdForType[mType];
			LayoutInflater inflater = LayoutInflater.from(ctx);
			convertView = inflater.inflate(layout, parent, false);

			storeButton = (ImageButton) convertView.findViewById(R.id.store);
			dropButton = (ImageButton) convertView.findViewById(R.id.drop);
			if (storeButton != null) {
				// One listener per adapter serves every store button, because it reads the item
				// from the clicked button's tag rather than capturing it.
				if (mStoreClick == null) mStoreClick = new View.OnClickListener() {
					@Override public void onClick(View v)
					{ mListener.storeItem((Item) v.getTag()); }
				};
				storeButton.setOnClickListener(mStoreClick);
			}
			if (dropButton != null) {
				if (mDropClick == null) mDropClick = new View.OnClickListener() {
					@Override public void onClick(View v)
					{ mListener.dropItem((Item) v.getTag()); }
				};
				dropButton.setOnClickListener(mDropClick);
			}

			spinner = (Spinner) convertView.findViewById(R.id.shelve_selection);
			if (spinner != null) {
				spinner.setAdapter(sShelveAdapter);
				spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
					@Override
					public void onItemSelected(AdapterView<?> parent, View view,
											   int position, long id)
					{
						// The item comes from the spinner's tag, which may not be set yet when the
						// spinner first reports a selection; the chosen row id of the shelves
						// cursor becomes the item's shelf id.
						Item item = (Item) parent.getTag();
						if (item != null) item.mShelveId = id;
					}
					@Override
					public void onNothingSelected(AdapterView<?> parent) {}
				});
			}

			mhdButton = (Button) convertView.findViewById(R.id.mhd);
			if (mhdButton != null) {
				mhdButton.setOnClickListener(new View.OnClickListener() {
					@Override public void onClick(final View view) {
						final Item item = (Item) view.getTag();
						long mhd = item.mhd;
						// An item without a date (0) opens the picker at today.
						if (mhd == 0) mhd = System.currentTimeMillis();
						mTime.set(mhd);
						new DatePickerDialog(ctx, new DatePickerDialog.OnDateSetListener() {
							@Override
							public void onDateSet(DatePicker picker, int year, int monthOfYear, int dayOfMonth) {
								mTime.year = year;
								mTime.month = monthOfYear;
								mTime.monthDay = dayOfMonth;
								// Only year, month and day are replaced, so the time of day left
								// in mTime from the item's old date or from now is kept;
								// toMillis(true) ignores the daylight-saving flag.
								item.mhd = mTime.toMillis(true);
								((Button) view).setText(DateUtils.formatDateTime(ctx, item.mhd, DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE));
							}
						}, mTime.year, mTime.month, mTime.monthDay).show();
					}
				});
			}

		}
		else {
			storeButton = (ImageButton) convertView.findViewById(R.id.store);
			dropButton = (ImageButton) convertView.findViewById(R.id.drop);
			spinner = (Spinner) convertView.findViewById(R.id.shelve_selection);
			mhdButton = (Button) convertView.findViewById(R.id.mhd);
		}


		Item item = mList.get(position);

		final TextView
		item_view = (TextView) convertView.findViewById(R.id.sl_item_item),
		qty_view = (TextView) convertView.findViewById(R.id.sl_item_amount),
		unit_view = (TextView) convertView.findViewById(R.id.sl_item_unit),
		brand_view = (TextView) convertView.findViewById(R.id.sl_item_brand);

		item_view.setText(item.mItem);
		// Whole quantities are shown without a fraction: 2.0 shows as "2", and 1.5 shows as "1.5".
		boolean qty_is_int = item.mQty == (int)item.mQty;
		qty_view.setText(qty_is_int ? Integer.toString((int)item.mQty) : Float.toString(item.mQty));
		unit_view.setText(item.mUnit);

		// mBrand is never null because the Item constructor replaces null with an empty string.
		if (item.mBrand.length() > 0) {
			brand_view.setText(item.mBrand);
			brand_view.setVisibility(View.VISIBLE);
		}
		else {
			brand_view.setVisibility(View.GONE);
		}

		convertView.setTag(item);
		if (storeButton != null) {
			storeButton.setTag(item);
		}
		if (dropButton != null) {
			dropButton.setTag(item);
		}
		if (spinner != null) {
			Integer pos = sShelveIdToPos.get(item.mShelveId);
			// A shelf id missing from the map, for example a shelf not in the cursor, selects the
			// first shelf row.
			spinner.setSelection(pos != null ? pos : 0);
			spinner.setTag(item);
		}
		if (mhdButton != null) {
			mhdButton.setText(item.mhd == 0 ? mNoMHD : DateUtils.formatDateTime(ctx, item.mhd, DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE));
			mhdButton.setTag(item);
		}


		return convertView;
	}


	/**
	 * Interface for event callbacks
	 */
	public static interface OnStoreChangeListener {
		public void storeItem(Item item);
		public void dropItem(Item item);
	}



	/**
	 * Serializable so that lists of items can be put into the result intent; mhd is 0 until a
	 * best-before date is picked, and mStatus says which status list holds the item.
	 */
	public static final class Item implements Serializable
	{
		final long mId;
		public final String mItem;
		public final float mQty;
		public final String mUnit, mBrand;
		public long mShelveId;
		public long mhd;
		int mStatus;
		public Item(long id, String item, float qty, String unit, String brand, int status, long shelveId) {
			mId = id;
			mItem = item;
			mQty = qty;
			// Null unit and brand become empty strings, so getView can show them and test the
			// brand's length without null checks.
			mUnit = unit == null ? "" : unit;
			mBrand = brand == null ? "" : brand;
			mStatus = status;
			mShelveId = shelveId;
		}
	}

}
