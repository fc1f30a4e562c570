/*
 * A cursor adapter for the items on a storeroom shelf. Each row is colored by its use-by date and
 * has a check box that selects the item. Selections are kept in a map from item id to the shelf id
 * that setShelveId had set at the time of the click. This lets selections made under different
 * shelves coexist, and getSelectedWithShelveId filters them by shelf. After each check, uncheck or
 * deleteSelected call, the listener receives the number of selections for the current shelf.
 */
package de.ixsatro.slf.storeroom;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.text.format.DateUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;
import android.widget.ResourceCursorAdapter;
import android.widget.TextView;

import de.ixsatro.slf.ItemEditActivity;
import de.ixsatro.slf.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public final class ShelveItemsAdapter extends ResourceCursorAdapter implements View.OnClickListener
{
	public static interface ShelveItemsListener
	{ public void shelveItemsSelected(int num); }


	private final ShelveItemsListener mListener;
	/**
	 * Maps a selected item id to the shelf id current when it was checked; it outlives cursor
	 * changes, so bindView restores check marks from it.
	 */
	private final HashMap<Long, Long> mSelectedIds = new HashMap<Long, Long>();
	private final int GREEN = Color.rgb(0, 200, 0);
	private final int mDefaultTextColor;
	/**
	 * mNameIdx of -1 means the column indices have not been looked up; they are read once from the
	 * first cursor bound, so later cursors must keep the same column layout.
	 */
	private int mIdIdx, mNameIdx = -1, mBeforeIdx, mQtyIdx, mUnitIdx, mBrandIdx;
	private long mShelveId;


	public ShelveItemsAdapter(Context ctx, Cursor items, ShelveItemsListener listener)
	{
		super(ctx, R.layout.list_item_shelve_item, items);
		mDefaultTextColor = new TextView(ctx).getTextColors().getDefaultColor();
		mListener = listener;
	}


	@Override
	public View newView(Context ctx, Cursor cursor, ViewGroup parent)
	{
		View item = super.newView(ctx, cursor, parent);
		CheckedTextView checker = (CheckedTextView) item.findViewById(R.id.checker);
		checker.setOnClickListener(this);
		return item;
	}


	@Override
	public void bindView(View view, Context ctx, Cursor cursor)
	{
		if (mNameIdx == -1) {
			mIdIdx = cursor.getColumnIndex("_id");
			mNameIdx	= cursor.getColumnIndex("name");
			mBeforeIdx	= cursor.getColumnIndex("use_by_date");
			mQtyIdx		= cursor.getColumnIndex("qty");
			mUnitIdx	= cursor.getColumnIndex("unit");
			mBrandIdx	= cursor.getColumnIndex("brand");
		}

		long before = cursor.getLong(mBeforeIdx);
		// No date (0 or less) uses the default text color, a date already past is red, and a
		// future date is green; an item due yesterday therefore shows red.
		int color = before > 0 ? before < System.currentTimeMillis() ? Color.RED : GREEN : mDefaultTextColor;

		View[] v = getViews(view);
		((TextView)v[0]).setText(cursor.getString(mNameIdx));
		((TextView)v[1]).setText(ItemEditActivity.qtyToString(cursor.getFloat(mQtyIdx)));
		((TextView)v[2]).setText(cursor.getString(mUnitIdx));
		((TextView)v[3]).setText(cursor.getString(mBrandIdx));
		((TextView)v[4]).setText(before > 0 ? DateUtils.formatDateTime(ctx, before, DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE) : "");
		// The loop covers all six views; the checker is a CheckedTextView and so also takes the
		// color.
		for (int i = 0; i < v.length; i++) ((TextView)v[i]).setTextColor(color);

		CheckedTextView checker = (CheckedTextView)v[5];
		Long id = Long.valueOf(cursor.getLong(mIdIdx));
		// The row id stored in the tag is what onClick uses to toggle the selection.
		checker.setTag(id);
		checker.setChecked(mSelectedIds.containsKey(id));
	}



	private View[] getViews(View item)
	{
		// The six child views are looked up once per row and cached in the row's tag.
		View[] v = (View[]) item.getTag();
		if (v == null) {
			v = new View[6];
			v[0] = item.findViewById(R.id.name);
			v[1] = item.findViewById(R.id.qty);
			v[2] = item.findViewById(R.id.unit);
			v[3] = item.findViewById(R.id.brand);
			v[4] = item.findViewById(R.id.best_before);
			v[5] = item.findViewById(R.id.checker);
			item.setTag(v);
		}
		return v;
	}



	@Override
	public void onClick(View v)
	{
		Long id = (Long) v.getTag();
		boolean wasChecked = mSelectedIds.containsKey(id);
		if (wasChecked) mSelectedIds.remove(id);
		else			mSelectedIds.put(id, mShelveId);
		((CheckedTextView)v).setChecked(!wasChecked);
		mListener.shelveItemsSelected(getSelectedWithShelveId(mShelveId).size());
	}

	public void setShelveId(long shelveId)
	{ mShelveId = shelveId; }

	public ArrayList<Long> getSelectedWithShelveId(long shelveId)
	{
		ArrayList<Long> list = new ArrayList<Long>();
		for (Map.Entry<Long, Long> e : mSelectedIds.entrySet()) {
			if (e.getValue().longValue() == shelveId) {
				list.add(e.getKey());
			}
		}
		return list;
	}

	public void deleteSelected(ArrayList<Long> selected)
	{
		// The given ids are dropped from the selection whatever shelf they were recorded with.
		for (int i = 0; i < selected.size(); i++) {
			mSelectedIds.remove(selected.get(i));
		}
		mListener.shelveItemsSelected(getSelectedWithShelveId(mShelveId).size());
	}

}
