/*
 * Binds rows of items drawn from every list under one multi id into item rows, each showing check
 * state, quantity, unit, brand, name, its list's shop and date, priority, price and user category.
 * The owning activity must pass preferences through setSharedPreferences before rows are bound,
 * and it loads data through changeCursor, which queries the items for the multi id. Column
 * positions are cached in static fields from the first cursor that any instance sees. Static flags
 * on SLEditActivity choose which parts of a row show. The grouping-related adapter calls are
 * no-ops here because rows are not grouped.
 */
package de.ixsatro.slf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDoneException;
import android.os.Build;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;
import android.widget.RatingBar;
import android.widget.ResourceCursorAdapter;
import android.widget.TextView;

public final class UngroupedCursorAdapter extends ResourceCursorAdapter
	implements SLEditAdapter {
	private final long mMultiId;
	private final SLEditActivity mAct;
	protected SharedPreferences mPrefs;

	/**
	 * True unless the platform reports the Cupcake API level; on Cupcake, empty brand views keep
	 * their previous visibility and the user-category view is always shown.
	 */
	private static boolean sIsNotCupcake =
		!Build.VERSION.SDK.equals(Integer.toString(Build.VERSION_CODES.CUPCAKE));

	private static int idIndex;
	private static int listIdIndex;
	private static int itemIndex;
	private static int priceIndex;
	private static int prioIndex;
	private static int qtyIndex;
	private static int statusIndex;
	private static int unitIndex;
	private static int brandIndex;

	/**
	 * Set by the first newView of any instance; the indices above are then reused for every cursor
	 * of every instance, so all those cursors must share one column layout.
	 */
	private static boolean indicesCached = false;

	private SLApp mDb;

	/**
	 * One buffer shared by all instances for building the price markup; every use is synchronized
	 * on it.
	 */
	private static final StringBuilder sItemPriceSB = new StringBuilder(30);

	public UngroupedCursorAdapter(SLEditActivity act, long multi) {
		super(act, R.layout.item_view_header, null);
		mAct = act;
		mDb = SLApp.getInstance();
		mMultiId = multi;
	}

@Override
	public View newView(Context ctx, Cursor cursor, ViewGroup parent) {
		// Indices are read here because a new row always passes through newView before bindView
		// reads them.
		if (!indicesCached) {
			indicesCached = true;
			idIndex = cursor.getColumnIndex("_id");
			listIdIndex = cursor.getColumnIndex("list_id");
			itemIndex = cursor.getColumnIndex("item");
			priceIndex = cursor.getColumnIndex("price");
			prioIndex = cursor.getColumnIndex("priority");
			qtyIndex = cursor.getColumnIndex("qty");
			statusIndex = cursor.getColumnIndex("status");
			unitIndex = cursor.getColumnIndex("unit");
			brandIndex = cursor.getColumnIndex("brand");
		}
		View result = super.newView(ctx, cursor, parent);
		// Clicks on the check mark are forwarded to the activity; bindView tags this view with the
		// row's item id.
		result.findViewById(R.id.sl_item_status).setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					mAct.doClick(v);
				}
			});
		return result;
	}

	@Override
	public void bindView(View view, Context ctx, Cursor cursor) {
		// mPrefs is read without a null check, so setSharedPreferences has to run before the first
		// bind.
		boolean showShop = mPrefs.getBoolean("show_shop", true);
		boolean showDate = mPrefs.getBoolean("show_date", true);
		final SLApp db = mDb;
		final long itemId = cursor.getLong(idIndex);
		final long listId = cursor.getLong(listIdIndex);
		// The shop comes from the row's own list, so rows from different lists can show different
		// shops; the user-category case treats -1 as no shop.
		final long shopId = db.shopIdForShoppingList(listId);
		final String item = cursor.getString(itemIndex);
		ViewGroup vg = (ViewGroup) view;
		int childCount = vg.getChildCount();
		// Children are matched by id, so their order in the layout doesn't matter and children
		// with other ids are left untouched.
		for (int i = 0; i < childCount; ++i) {
			View child = vg.getChildAt(i);
			float qty = cursor.getFloat(qtyIndex);
			float price = cursor.getFloat(priceIndex);
			boolean estimatedPrice = false;
			switch (child.getId()) {
			case R.id.sl_item_status:
				boolean checked = cursor.getInt(statusIndex) == 1;
				CheckedTextView ctv = (CheckedTextView) child;
				ctv.setChecked(checked);
				child.setTag(itemId);
				break;
			case R.id.sl_item_amount:
				if (SLEditActivity.sShowQty) {
					TextView tv = (TextView) child;
					// Whole quantities drop the fraction: 2.0 shows as "2", while 1.5 shows as
					// "1.5".
					int qtyInt = (int) qty;
					boolean isNat = qty == qtyInt;
					tv.setText(isNat
						? Integer.toString(qtyInt)
						: Float.toString(qty));
					child.setVisibility(View.VISIBLE);
				} else {
					child.setVisibility(View.GONE);
				}
				break;
			case R.id.sl_item_unit:
				if (SLEditActivity.sShowQty) {
					TextView tv = (TextView)child;
					tv.setText(cursor.getString(unitIndex));
					child.setVisibility(View.VISIBLE);
				} else {
					child.setVisibility(View.GONE);
				}
				break;
			case R.id.sl_item_brand:
				if (SLEditActivity.sShowBrand) {
					String brand = cursor.getString(brandIndex);
					// A null or empty brand hides the view rather than showing blank text.
					if (brand != null && brand.length() > 0) {
						TextView tv = (TextView)child;
						tv.setText(brand);
						child.setVisibility(View.VISIBLE);
					} else if (sIsNotCupcake) {
						child.setVisibility(View.GONE);
					}
				} else {
					child.setVisibility(View.GONE);
				}
				break;
			case R.id.sl_item_item:
				TextView tv = (TextView)child;
				tv.setText(item);
				break;
			case R.id.shop_name:
				tv = (TextView) child;
				tv.setText(showShop ? db.getShopName(shopId) : "");
				break;
			case R.id.shop_date:
				tv = (TextView) child;
				tv.setText(showDate ? Helpers.dateToString(db.getShoppingDate(listId)) : "");
				break;
			case R.id.sl_item_priority:
				RatingBar rb = (RatingBar) child;
				if (SLEditActivity.sShowPrio) {
					rb.setVisibility(View.VISIBLE);
					rb.setRating(cursor.getInt(prioIndex));
					rb.setTag(itemId);
				} else {
					rb.setVisibility(View.GONE);
				}
				break;
			case R.id.sl_item_price:
				tv = (TextView)child;
				if (SLEditActivity.sShowPrice) {
					// A zero price triggers a lookup by item, shop and brand; a nonzero result is
					// marked as estimated, and a missing entry or unparsable value leaves the
					// price at zero.
					if (price == 0f) {
						try {
							price = db.getPriceInfo(item, shopId, cursor.getString(brandIndex));
							estimatedPrice = price != 0f;
						} catch (SQLiteDoneException e) {
							// nothing to do here
						} catch (NumberFormatException e) {
							// nothing to do here
						}
					}
					synchronized (sItemPriceSB) {
						sItemPriceSB.setLength(0);
						if (estimatedPrice) {
							sItemPriceSB.append("<i>");
						}
						// Unit price, then the bold line total: price 2.5 with qty 3 formats 2.5
						// and 7.5, and an estimate wraps both in italics.
						sItemPriceSB.append(Helpers.currencyToString(price))
							.append(" / <b>")
							.append(Helpers.currencyToString((price*qty)))
							.append("</b>");
						if (estimatedPrice) {
							sItemPriceSB.append("</i>");
						}
						tv.setText(Html.fromHtml(sItemPriceSB.toString()));
					}
					tv.setVisibility(View.VISIBLE);
				} else {
					tv.setVisibility(View.GONE);
				}
				break;
			case R.id.sl_item_user_category:
				boolean set = false;
				// The category needs a known shop and the display flag; when either fails or the
				// category is empty, the view hides everywhere except Cupcake.
				if (shopId != -1 && SLEditActivity.sShowUserCat) {
					String userCategory = db.getUserCategoryNew(item, shopId);
					if (userCategory != null && userCategory.length() > 0) {
						tv = (TextView)child;
						tv.setText(userCategory);
						set = true;
					}
				}
				if (!set && sIsNotCupcake) {
					child.setVisibility(View.GONE);
				} else {
					child.setVisibility(View.VISIBLE);
				}
				break;
			}
		}
	}
	
	public void requery() {
		getCursor().requery();
	}
	
	public void notifyChanged() {
		// nothing to do here
	}
	
	public void setShowCompleteHeaders(boolean showComplete) {
		// nothing to do here
	}
	
	public void updateRebate(long listId, int rebate) {
		// nothing to do here
	}
	
	/**
	 * Copies the row at position into values; a position with no row leaves values unchanged.
	 */
	public void dumpCursorValues(ContentValues values, int position) {
		Cursor c = getCursor();
		if (c.moveToPosition(position)) {
			DatabaseUtils.cursorRowToContentValues(c, values);
		}
	}
	
	public void changeCursor(Callback activity, int sortMode,
		boolean ascending, boolean hideChecked) {
		// The activity manages the new cursor, so callers must pass an Activity;
		// super.changeCursor closes the old cursor and rebinds the list.
		Cursor c = mDb.getListItemsForMulti(mMultiId, sortMode,
			ascending, hideChecked);
		((Activity) activity).startManagingCursor(c);
		super.changeCursor(c);
	}
	
	public void updateShopIds() {
		// nothing to do here
	}
	
	/**
	 * Rows are ungrouped, so every group position maps to the one cursor.
	 */
	public Cursor getCurrentListItemCursor(int groupPos) {
		return getCursor();
	}
	
	/**
	 * Finds the shop through the row's list, or returns -1 when the position has no row;
	 * listIdIndex must already be cached by a newView.
	 */
	public long getShopIdForPos(int pos) {
		Cursor c = getCursor();
		if (c.moveToPosition(pos)) {
			long listId = c.getLong(listIdIndex);
			return mDb.shopIdForShoppingList(listId);
		}
		return -1;
	}
	
	public void setSharedPreferences(SharedPreferences prefs) {
		mPrefs = prefs;
	}

	public int getListCount() {
		return mDb.listsInMulti(mMultiId);
	}
}
