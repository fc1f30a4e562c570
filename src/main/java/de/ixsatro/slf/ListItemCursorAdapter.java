/*
 * A cursor adapter that fills each item_view row of a shopping list from a cursor row: name,
 * brand, amount, unit, price, priority, checked state and user category. Each field is shown or
 * hidden by SLEditActivity's static show flags. Column indexes are looked up once in newView and
 * kept in statics shared by every instance; recache forces a new lookup. bindView matches the
 * row's direct children by view id, and a price of zero is replaced by a value predicted by SLApp
 * and shown in italics. Checked state comes from the status column unless setStatusOverride
 * supplied a list of ids. Each bound id's cursor position is recorded for getPositionForId.
 */
package de.ixsatro.slf;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDoneException;
import android.os.Build;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;
import android.widget.RatingBar;
import android.widget.ResourceCursorAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

public class ListItemCursorAdapter extends ResourceCursorAdapter {
	private static int idIndex, itemIndex, priceIndex, qtyIndex, statusIndex, prioIndex,
			unitIndex, brandIndex;
	/**
	 * True unless the SDK string equals Cupcake's version code; on Cupcake, empty brand and
	 * category views stay visible instead of being hidden.
	 */
	private static final boolean sIsNotCupcake = (!Build.VERSION.SDK.equals(Integer.toString(Build.VERSION_CODES.CUPCAKE)));
	private static boolean indicesCached = false;

	/**
	 * One shared buffer for building price HTML, used under its own lock.
	 */
	private static final StringBuilder sItemPriceSB = new StringBuilder(30);

	private ArrayList<Long> mSelectedIds = null;

	/**
	 * Filled as status views are bound, so it holds only rows bound so far.
	 */
	private final HashMap<Long, Integer> mPosForId = new HashMap<Long, Integer>();

	/**
	 * Shop for price prediction and user categories; -1 means none, and categories are then not
	 * shown.
	 */
	long mShopId = -1;

	private boolean mShowDateHeader = false;
	private boolean mShowShopHeader = false;

	private final SLApp mApp = SLApp.getInstance();
	private final SLEditAdapter.Callback mCallback;

	public int getPositionForId(long id) {
		final Integer pos = mPosForId.get(id);

		// -1 for an id whose row has not been bound.
		return pos != null ? pos.intValue() : -1;
	}

	@Override
	public int getCount() {
		// Each enabled header adds one position to the cursor's rows.
		return super.getCount() + (mShowDateHeader ? 1 : 0) + (mShowShopHeader ? 1 : 0);
	}

	public static void recache() {
		indicesCached = false;
	}

	public ListItemCursorAdapter(Context context, SLEditAdapter.Callback callback, Cursor c) {
		super(context, R.layout.item_view, c);
		mCallback = callback;
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		// Indexes come from the first cursor seen by any instance; after the column set changes,
		// call recache or stale indexes are used.
		if (!indicesCached) {
			indicesCached = true;

			idIndex = cursor.getColumnIndex("_id");
			itemIndex = cursor.getColumnIndex("item");
			priceIndex = cursor.getColumnIndex("price");
			prioIndex = cursor.getColumnIndex("priority");
			qtyIndex = cursor.getColumnIndex("qty");
			statusIndex = cursor.getColumnIndex("status");
			unitIndex = cursor.getColumnIndex("unit");
			brandIndex = cursor.getColumnIndex("brand");
		}

		final View retval = super.newView(context, cursor, parent);

		ThemedActivity.setTextColor(retval);

		if (mCallback != null) {
			// Taps on the check mark go to the callback, with the row id in the view's tag set by
			// bindView.
			retval.findViewById(R.id.sl_item_status).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					mCallback.doClick(v);
				}
			});
		}

		return retval;
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		final ArrayList<Long> selIds = mSelectedIds;
		final long id = cursor.getLong(idIndex);
		final String item = cursor.getString(itemIndex);

		final ViewGroup vg = (ViewGroup) view;
		final int numChildren = vg.getChildCount();
		for (int ci = 0; ci < numChildren; ++ci) {
			final View child = vg.getChildAt(ci);
			final float qty = cursor.getFloat(qtyIndex);
			final float price = cursor.getFloat(priceIndex);

			switch (child.getId()) {
				case R.id.sl_item_item:
					((TextView) child).setText(item);
					break;
				case R.id.sl_item_brand:
					if (SLEditActivity.sShowBrand) {
						final String brand = cursor.getString(brandIndex);
						if (brand != null && brand.length() > 0 || !sIsNotCupcake) {
							((TextView) child).setText(brand);
							child.setVisibility(View.VISIBLE);
						} else {
							// an empty brand is only hidden when not running on cupcake
							child.setVisibility(View.GONE);
						}
					} else {
						child.setVisibility(View.GONE);
					}
					break;
				case R.id.sl_item_amount:
					if (SLEditActivity.sShowQty) {
						final int qtyInt = (int) qty;
						// Whole amounts drop the fraction: 2.0 shows "2" and 1.5 shows "1.5".
						boolean isNat = (qty == qtyInt);
						((TextView) child).setText(isNat ? Integer.toString(qtyInt) : Float.toString(qty));
						child.setVisibility(View.VISIBLE);
					} else {
						child.setVisibility(View.GONE);
					}
					break;
				case R.id.sl_item_unit:
					if (SLEditActivity.sShowQty) {
						((TextView) child).setText(cursor.getString(unitIndex));
						child.setVisibility(View.VISIBLE);
					} else {
						child.setVisibility(View.GONE);
					}
					break;
				case R.id.sl_item_price:
					if (SLEditActivity.sShowPrice) {
						boolean predicted = false;
						float newPrice = price;
						// A stored price of zero means unknown; if lookup fails or also returns
						// zero, zero is shown and not marked predicted.
						if (newPrice == 0.f) {
							try {
								newPrice = mApp.getPriceInfo(item, mShopId, cursor.getString(brandIndex));
								if (newPrice != 0.f) {
									predicted = true;
								}
							} catch (SQLiteDoneException e) {
							} catch (NumberFormatException e) {}
						}

						synchronized (sItemPriceSB) {
							sItemPriceSB.setLength(0);
							if (predicted) {
								sItemPriceSB.append("<i>");
							}
							// Unit price, then bold total for the amount: price 1.5 and qty 2 give
							// unit 1.5 and total 3.0, both in the currency format, all in italics
							// when predicted.
							sItemPriceSB.append(Helpers.currencyToString(newPrice)).append(" / <b>")
									.append(Helpers.currencyToString(newPrice * qty)).append("</b>");

							if (predicted) {
								sItemPriceSB.append("</i>");
							}
							((TextView) child).setText(Html.fromHtml(sItemPriceSB.toString()));
						}

						child.setVisibility(View.VISIBLE);
					} else {
						child.setVisibility(View.GONE);
					}
					break;
				case R.id.sl_item_priority:
					// Skipped when the cursor has no priority column, leaving the bar as inflated.
					if (prioIndex != -1) {
						RatingBar rateBar = (RatingBar) child;
						if (SLEditActivity.sShowPrio) {
							child.setVisibility(View.VISIBLE);
							rateBar.setRating(cursor.getInt(prioIndex));
							child.setTag(Long.valueOf(id));
						} else {
							child.setVisibility(View.GONE);
						}
					}
					break;
				case R.id.sl_item_status:
					boolean checked;
					if (selIds == null) {
						checked = (cursor.getInt(statusIndex) == 1);
					} else {
						// A non-null override list takes precedence over the stored status, so
						// checks can differ from the database.
						checked = selIds.contains(id);
					}
					((CheckedTextView) child).setChecked(checked);
					child.setTag(Long.valueOf(id));

					// Records the cursor position, which does not count header rows added by
					// getCount.
					mPosForId.put(id, Integer.valueOf(cursor.getPosition()));

					break;
				case R.id.sl_item_user_category:
					boolean hasCat = false;
					// Cleared first, so a row shown empty on cupcake keeps no earlier item's category.
					((TextView) child).setText(null);
					if (mShopId != -1 && SLEditActivity.sShowUserCat) {
						String cat = mApp.getUserCategoryNew(item, mShopId);
						hasCat = (cat != null && cat.length() > 0);
						if (hasCat) {
							((TextView) child).setText(cat);
						}
					}

					if (hasCat || !sIsNotCupcake) {
						child.setVisibility(View.VISIBLE);
					} else {
						child.setVisibility(View.GONE);
					}
					break;
			}
		}
	}

	public void setStatusOverride(ArrayList<Long> selectedIds) {
		mSelectedIds = selectedIds;
	}
}
