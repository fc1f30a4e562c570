package de.ixsatro.slf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.database.DatabaseUtils;
import android.graphics.Typeface;
import android.text.method.SingleLineTransformationMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.TextView;
import android.widget.WrapperListAdapter;

import java.util.ArrayList;

/**
 * Concatenates one wrapped item list per shopping list of a multi list into a single adapter. A
 * global position maps to a list by subtracting the row counts of the lists before it; each list
 * counts its header row plus its visible items.
 */
public final class MultiListCursorAdapter extends BaseAdapter implements SLEditAdapter {
	/**
	 * Adds an optional header row in front of a ListItemCursorAdapter. Position 0 is the header
	 * when mShowHeader is set, so item positions are shifted by one.
	 */
	private final class LICAWrapper implements WrapperListAdapter {

		/** ListViewAdapter that is wrapped around. */
		private final ListItemCursorAdapter mWrappedAdapter;
		/** Whether this adapter shows a header row. */
		private final boolean mShowHeader;
		private final long mListId;
		/** Additional top padding for header view. */
		private int mTopPadding;
		/** If the item views should be hidden. */
		private boolean mHideItems;
		/** The rebate of the list. */
		private int mRebate;

		public LICAWrapper(ListItemCursorAdapter aAdapter, boolean aShowHeader, long aListId, int aRebate) {
			mWrappedAdapter = aAdapter;
			mShowHeader = aShowHeader;
			mListId = aListId;
			mRebate = aRebate;
		}

		/**
		 * Sets additional top padding for this list.
		 * Useful to distinguish between multiple view items if list
		 * header is hidden or displayed as single line.
		 * @param aTopPadding additional padding on top
		 */
		void setTopPadding(int aTopPadding) {
			mTopPadding = aTopPadding;
		}

		/**
		 * If the item list should be displayed or not.
		 * @param aHide to hide item list
		 */
		void setHideItems(boolean aHide) {
			mHideItems = aHide;
		}

		/**
		 * Sets the rebate of the shopping cart.
		 * @param aRebate rebate in percent
		 */
		void setRebate(int aRebate) {
			mRebate = aRebate;
		}

		void setStatusOverride(ArrayList<Long> aStatusOverride) {
			mWrappedAdapter.setStatusOverride(aStatusOverride);
		}

		/**
		 * Maps this list adapter position to wrapped adapter position.
		 * @param aPosition the list adapter position
		 * @return the wrapped adapter position
		 */
		private int pos(int aPosition) {
			return aPosition - (mShowHeader ? 1 : 0);
		}

		public Cursor getCursor(int aPosition) {
			Cursor c = mWrappedAdapter.getCursor();
			if (aPosition != -1) {
			  c.moveToPosition(pos(aPosition));
			}
			return c;
		}

		public long getShopId() {
			return mWrappedAdapter.mShopId;
		}

		public ListAdapter getWrappedAdapter() {
			return mWrappedAdapter;
		}

		public void registerDataSetObserver(DataSetObserver aObserver) {
			mWrappedAdapter.registerDataSetObserver(aObserver);
		}

		public void unregisterDataSetObserver(DataSetObserver aObserver) {
			mWrappedAdapter.unregisterDataSetObserver(aObserver);
		}

		public boolean areAllItemsEnabled() {
			return true;
		}

		public boolean hasStableIds() {
			return true;
		}

		public boolean isEmpty() {
			return false;
		}

		public boolean isEnabled(int aPosition) {
			return true;
		}

		public int getCount() {
			return getItemCount() + (mShowHeader ? 1 : 0);
		}

		/** Returns number of items without header item. */
		int getItemCount() {
			return !mHideItems ? mWrappedAdapter.getCount() : 0;
		}

		public Object getItem(int aPosition) {
			// Header has no item
			if (aPosition <= 0 && mShowHeader) {
				return null;
			}
			return mWrappedAdapter.getItem(pos(aPosition));
		}

		public long getItemId(int aPosition) {
			if (aPosition <= 0 && mShowHeader) {
				// Header ids are the negated list id, so they stay apart from item ids as long as
				// list ids are positive. List id 7 gives header id -7.
				return -mListId;
			}
			return mWrappedAdapter.getItemId(pos(aPosition));
		}

		public long getListId() {
			return mListId;
		}

		@SuppressWarnings("deprecation")
		public View getView(int aPosition, View aConvertView, ViewGroup aParent) {
			View retVal = aConvertView;
			int vt = getItemViewType(aPosition);
			int ovt;
			if (aConvertView == null) {
				ovt = -1;
			} else {
				// Every view this wrapper returns is tagged with its view type, so the tag is
				// always an Integer. A convert view of another type is not reused.
				ovt = (Integer) aConvertView.getTag();
			}
			final long listId = mListId;
			if (vt == IDX_ITEM) {
				// A convert view is passed on only if it was built for item rows; otherwise the
				// wrapped adapter builds a new one.
				retVal = mWrappedAdapter.getView(pos(aPosition), vt == ovt ? aConvertView : null, aParent);
			} else {
				Context ctx = aParent.getContext();
				SLApp app = SLApp.getInstance();
				// TODO possible optimization - call only if list id changed
				final boolean showDate = app.getListUsesDate(listId) && mPrefs.getBoolean("show_date", true);
				// TODO possible optimization - call only if list id changed
				final boolean showShop = mPrefs.getBoolean("show_shop", true);
				if (aConvertView != null && vt == ovt) {
					// we have an already initialized view here
					// show or hide the date view
					View v = mShowCompleteHeader ? aConvertView.findViewById(R.id.sleditdateview) :
						((ViewGroup) ((ViewGroup) aConvertView).getChildAt(0)).getChildAt(1);
					v.setVisibility(showDate ? View.VISIBLE : View.GONE);
					retVal = aConvertView;
				} else {
					LinearLayout l = new LinearLayout(ctx);
					retVal = l;
					retVal.setTag(vt);
					l.setOrientation(LinearLayout.VERTICAL);
					if (mShowCompleteHeader) {
						LayoutInflater infl = LayoutInflater.from(ctx);
						View v = infl.inflate(R.layout.shop_view, aParent, false);
						v.setVisibility(showShop ? View.VISIBLE : View.GONE);
						l.addView(v, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
	
						LinearLayout dateRow = (LinearLayout) infl.inflate(R.layout.textview_date, aParent, false);
						dateRow.getChildAt(0).setVisibility(showDate ? View.VISIBLE : View.GONE);
						l.addView(dateRow);
					} else {
						LinearLayout line = new LinearLayout(ctx);
						LinearLayout.LayoutParams plp =
								new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
						SingleLineTransformationMethod sltm = SingleLineTransformationMethod.getInstance();
	
						TextView tl = new TextView(ctx);
						tl.setTextAppearance(ctx, android.R.style.TextAppearance_Medium);
						tl.setTransformationMethod(sltm);
						tl.setVisibility(showShop ? View.VISIBLE : View.GONE);
						line.addView(tl, plp);
	
						TextView tr = new TextView(ctx);
						tr.setTransformationMethod(sltm);
						tr.setTypeface(Typeface.DEFAULT_BOLD);
						tr.setVisibility(showDate ? View.VISIBLE : View.GONE);
						line.addView(tr, plp);
						l.addView(line);
					}
					// statistics line
					TextView ts = new TextView(ctx);
					ts.setId(android.R.id.text2);
					ts.setTypeface(Typeface.DEFAULT_BOLD);
					l.addView(ts);
					// The statistics line is added last, so both header layouts end with it.
					ThemedActivity.setTextColor(l);
				}
				// The shop cursor is closed in the finally block even if filling the header
				// throws.
				Cursor sc =  app.getShop(mWrappedAdapter.mShopId);
				try {
					if (sc != null && sc.moveToFirst()) {
						final LinearLayout l = (LinearLayout) retVal;
						// Column indexes are cached statically on first use. They assume every
						// shop cursor has the same column order.
						if (sShopNameIdx == -1) {
							sShopNameIdx = sc.getColumnIndex("name");
							sShopAddrIdx = sc.getColumnIndex("address");
							sShopDescIdx = sc.getColumnIndex("comment");
						}
						if (mShowCompleteHeader) {
							if (showShop) {
								((TextView) l.findViewById(R.id.shop_view_name)).setText(sc.getString(sShopNameIdx));
								((TextView) l.findViewById(R.id.shop_view_address)).setText(sc.getString(sShopAddrIdx));
								((TextView) l.findViewById(R.id.shop_view_description)).setText(sc.getString(sShopDescIdx));
							}
							if (showDate) {
								((TextView) l.findViewById(R.id.sleditdateview)).setText(Helpers.dateToString(app.getShoppingDate(listId)));
							}
							((TextView) l.findViewById(R.id.rebate)).setText(
									mRebate > 0 ? mRebate + "%" : ctx.getString(R.string.rebate));
						} else {
							// The correct child is retrieved by the first child of new layout
							final LinearLayout line = (LinearLayout) l.getChildAt(0);
							if (showShop) {
								((TextView) line.getChildAt(0)).setText(sc.getString(sShopNameIdx));
							}
							if (showDate) {
								((TextView) line.getChildAt(1)).setText(Helpers.dateToString(app.getShoppingDate(listId)));
							}
						}
						final float scs=app.getCheckedListSum(listId,false);
						final float tls=app.getTotalListSum(listId,false);
						final int ccount=app.getCheckedItems(listId,false);
						final int tcount=app.getItemCount(listId);
						// The strings are loaded lazily from the first context and reused after
						// that.
						if (mStringItems == null || mStringTotal == null) {
							mStringItems =  ctx.getString(R.string.entries);
							mStringTotal = ctx.getString(R.string.total);
						}
						// Example: "3 / 10 entries    12.50 / 40.00 total", as checked/total
						// count, then checked/total sum.
						final String statstr=ccount+" / "+tcount+" "+mStringItems+"    "+Helpers.currencyToString(scs)+" / "+Helpers.currencyToString(tls)+" "+mStringTotal;
						((TextView)l.findViewById(android.R.id.text2)).setText(statstr);
					}
				} finally {
					if (sc != null) {
						sc.close();
					}
				}
				// Lists after the first get the list spacing as top padding on their header, so
				// the lists are set apart visually.
				retVal.setPadding(0, mTopPadding, 0, 0);
			}

			// The tag is set on every return path so the getTag() cast in later getView calls does
			// not fail.
			retVal.setTag(vt);
			return retVal;
		}

		public int getItemViewType(int aPosition) {
			if (aPosition <= 0 && mShowHeader) {
				return mShowCompleteHeader ? IDX_HEADER : IDX_HEADERSINGLE;
			}
			return IDX_ITEM;
		}

		public int getViewTypeCount() {
			// With a header only one header type is used, so the count is 2; without one it is 3.
			return 3 - (mShowHeader ? 1 : 0);
		}

		void dumpCursorValues(ContentValues aDump, int row) {
			Cursor c = mWrappedAdapter.getCursor();
			// Nothing is dumped if the row cannot be reached, e.g. for the header row, where pos()
			// gives -1.
			if (c.moveToPosition(pos(row))) {
				DatabaseUtils.cursorRowToContentValues(c, aDump);
			}
		}
	}

	private static final int IDX_ITEM = 0;
	private static final int IDX_HEADER = 1;
	private static final int IDX_HEADERSINGLE = 2;
	/** The id of the multi list. */
	private final long mMultiId;
	/** Preference for list spacing. */
	private int mListSpacing;
	/** Preferences shared between list views. */
	protected SharedPreferences mPrefs;
	/** The total string reference. */
	protected String mStringTotal = null;
	/** The items string reference. */
	protected String mStringItems = null;
	/** The list of shopping lists. */
	private final ArrayList<LICAWrapper> mAdapterList = new ArrayList<LICAWrapper>();
	/** Whether to show complete header view or combine shop name and date. */
	private boolean mShowCompleteHeader = true;

	/**
	 * -1 means the shop column indexes have not been read yet.
	 */
	protected static int sShopNameIdx = -1, sShopAddrIdx, sShopDescIdx;

	/** Constructor for a new multi-list cursor adapter. */
	public MultiListCursorAdapter(long aMultiId) {
		mMultiId = aMultiId;
	}

	/**
	 * Constructor for a new multi-list cursor adapter.
	 * @param aMultiId the multi id
	 * @param aShowCompleteHeader whether to show complete header, or date and shop in one line
	 */
	public MultiListCursorAdapter(long aMultiId, boolean aShowCompleteHeader) {
		mMultiId = aMultiId;
		mShowCompleteHeader = aShowCompleteHeader;
	}

	public void setSharedPreferences(SharedPreferences aPrefs) {
		mPrefs = aPrefs;
		setListSpacing(mPrefs.getInt("sublist_spacing", 0));
	}

	/**
	 * Sets the list spacing between the lists.
	 */
	public void setListSpacing(int aSpacing) {
		// The preference is in dp and converted to pixels, e.g. 8 at density 2.0 gives 16.
		mListSpacing = Math.round(aSpacing * SLApp.getDisplayDensity());
		notifyDataSetChanged();
	}

	/**
	 * Sets whether to show complete header view or combine shop name and date.
	 * @param aShowCompleteHeaders true to show complete headers, false to combine shop and date
	 */
	public void setShowCompleteHeaders(boolean aShowCompleteHeaders) {
		mShowCompleteHeader = aShowCompleteHeaders;
	}

	/**
	 * Clears the values first, then fills them from the row at the global position. Throws if the
	 * position is past the last list.
	 */
	public void dumpCursorValues(ContentValues aDump, int aPosition) {
		aDump.clear();
		int sum = 0;
		final ArrayList<LICAWrapper> cal = mAdapterList;
		for (LICAWrapper a : cal) {
			int lastsum = sum;
			sum += a.getCount();
			// lastsum is the first global position of this list. The rest is the local position
			// including its header.
			if (aPosition < sum) {
				a.dumpCursorValues(aDump, aPosition - lastsum);
				return;
			}
		}
		throw new IllegalStateException();
	}

	/**
	 * Changes the Cursor that is shown by this adapter.
	 * @param aContext the current context
	 * @param aSortOrder the order to sort items in
	 * @param aAscending true to sort in ascending order
	 * @param aHideCheckedItems true if we should hide any checked items
	 */
	public void changeCursor(Callback aContext, int aSortOrder, boolean aAscending, boolean aHideCheckedItems) {
		Activity c = (Activity) aContext;
		SLApp app = SLApp.getInstance();
		final Cursor cs = app.queryListsForMulti(mMultiId);
		try {
			// The item cursors of the previous call are released before new ones are made.
			for (LICAWrapper w : mAdapterList) {
				c.stopManagingCursor(w.getCursor(-1));
				w.getCursor(-1).close();
			}
			mAdapterList.clear();
			final int clcount = cs.getCount();
			final int lic = cs.getColumnIndex("_id");
			final int sic = cs.getColumnIndex("shop_id");
			final int ric = cs.getColumnIndex("rebate");
			// Headers are shown only when the multi list holds more than one list. A single list
			// shows no header.
			final boolean multi = clcount > 1;
			while (cs.moveToNext()) {
				long listid = cs.getLong(lic);
				final long sid = cs.getLong(sic);
				final int rebate = cs.getInt(ric);
				final Cursor icur = app.getListItems(listid, aSortOrder, aAscending, sid, aHideCheckedItems, -1);
				// The activity manages each item cursor until the next call; the list query
				// cursor is closed here.
				c.startManagingCursor(icur);
				final ListItemCursorAdapter licur = new ListItemCursorAdapter(c, aContext, icur);
				licur.mShopId = sid;
				final LICAWrapper w = new LICAWrapper(licur, multi, listid, rebate);
				mAdapterList.add(w);
			}
		} finally {
			if (cs != null) {
				cs.close();
			}
		}
	}

	/**
	 * Changes the Cursor that is shown by this adapter.
	 * This does NOT manage the old or new cursor!
	 * @param aContext the current context
	 * @param aCursor the new cursors to display
	 */
	public void changeCursor(Context aContext, Cursor[] aCursor) {
		mAdapterList.clear();
		for (Cursor c : aCursor) {
			ListItemCursorAdapter a = new ListItemCursorAdapter(aContext, null, c);
			a.mShopId = SLApp.NO_SHOP_ID;
			// These lists always show a header and use list id -1, so their header id is 1 and
			// their hide_items key ends in -1.
			final LICAWrapper w = new LICAWrapper(a, true, -1L, 0);
			mAdapterList.add(w);
		}
	}

	/**
	 * Sets hidden status for list item views based on preferences.
	 */
	private void setHideItemsStatus() {
		for (LICAWrapper a : mAdapterList) {
			// The hidden state is stored per list under "hide_items" plus the list id. Hidden
			// lists keep only their header row.
			a.setHideItems(mPrefs.getBoolean("hide_items" + a.getListId(), false));
		}
	}

	/**
	 * Indicates that the underlying data of this adapter may be changed.
	 */
	public void notifyChanged() {
		setHideItemsStatus();
		notifyDataSetChanged();
	}

	/**
	 * Requeries the cursors of all lists managed by this adapter.
	 */
	@SuppressWarnings("deprecation")
	public void requery() {
		for (LICAWrapper a : mAdapterList) {
			// -1 returns the wrapped cursor without moving it.
			a.getCursor(-1).requery();
		}
		setHideItemsStatus();
	}

	/**
	 * Updates the Shop Ids of the embedded cursors.
	 */
	public void updateShopIds() {
		final SLApp app = SLApp.getInstance();
		final ArrayList<LICAWrapper> cal = mAdapterList;
		for (LICAWrapper a : cal) {
			final long listid = a.getListId();
			a.mWrappedAdapter.mShopId = app.shopIdForShoppingList(listid);
		}
	}

	/**
	 * Updates the rebate in the shopping list adapters with the listid listid.
	 * @param listid listid the list id
	 * @param rebate rebate the new rebate
	 */
	public void updateRebate(long listid, int rebate) {
		final ArrayList<LICAWrapper> cal = mAdapterList;
		for (LICAWrapper a : cal) {
			if (a.getListId() == listid) {
				a.setRebate(rebate);
				// List ids are taken as unique, so only the first match is updated.
				return;
			}
		}
	}

	/**
	 * Gets the shop id for a position.
	 * @param aEntryPos the position of the entry
	 * @return the shop id of aEntryPos
	 */
	public long getShopIdForPos(int aEntryPos) {
		int sum = 0;
		final ArrayList<LICAWrapper> cal = mAdapterList;
		for (LICAWrapper a : cal) {
			sum += a.getCount();
			if (aEntryPos < sum) {
				return a.getShopId();
			}
		}
		throw new IllegalStateException();
	}

	/**
	 * Gets the number of lists.
	 * @return count the number of lists
	 */
	public int getListCount() {
		return mAdapterList.size();
	}

	/**
	 * Gets the current item cursor for this position.
	 * @param aPosition the position in the whole list, including headers
	 * @return the item cursor
	 */
	public Cursor getCurrentListItemCursor(int aPosition) {
		int sum = 0;
		final ArrayList<LICAWrapper> cal = mAdapterList;
		for (LICAWrapper a : cal) {
			int lastsum = sum;
			sum += a.getCount();
			if (aPosition < sum) {
				return a.getCursor(aPosition - lastsum);
			}
		}
		throw new IllegalStateException();
	}

	public int getCount() {
		int sum = 0;
		final ArrayList<LICAWrapper> cal = mAdapterList;
		for (LICAWrapper a : cal) {
			sum += a.getCount();
		}
		return sum;
	}

	/**
	 * Returns number of ShoppingItem in MultiList,
	 * excluding headers.
	 * @return count number of items in MultiList
	 */
	public int getItemCount() {
		int count = 0;
		final ArrayList<LICAWrapper> cal = mAdapterList;
		for (LICAWrapper a : cal) {
			count += a.getItemCount();
		}
		return count;
	}

	public Object getItem(int aPosition) {
		int sum = 0;
		final ArrayList<LICAWrapper> cal = mAdapterList;
		for (LICAWrapper a : cal) {
			int lastsum = sum;
			sum += a.getCount();
			if (aPosition < sum) {
				return a.getItem(aPosition - lastsum);
			}
		}
		throw new IllegalStateException();
	}

	public long getItemId(int aPosition) {
		int sum = 0;
		final ArrayList<LICAWrapper> cal = mAdapterList;
		for (LICAWrapper a : cal) {
			int lastsum = sum;
			sum += a.getCount();
			if (aPosition < sum) {
				return a.getItemId(aPosition - lastsum);
			}
		}
		throw new IllegalStateException();
	}

	public View getView(int aPosition, View aConvertView, ViewGroup aParent) {
		int sum = 0;
		int lcount = 0;
		final ArrayList<LICAWrapper> cal = mAdapterList;
		for (LICAWrapper a : cal) {
			int lastsum = sum;
			sum += a.getCount();
			if (aPosition < sum) {
				// Only the first list gets no spacing; lcount counts the lists passed before the
				// match.
				a.setTopPadding(lcount == 0 ? 0 : mListSpacing);
				return a.getView(aPosition - lastsum, aConvertView, aParent);
			}
			lcount++;
		}
		throw new IllegalStateException();
	}

	public void setStatusOverride(ArrayList<Long> aStatusOverrides) {
		final ArrayList<LICAWrapper> cal = mAdapterList;
		for (LICAWrapper a : cal) {
			a.setStatusOverride(aStatusOverrides);
		}
	}

	@Override
	public int getViewTypeCount() {
		// Two types: item rows, and one header type. Wrappers return IDX_HEADER or
		// IDX_HEADERSINGLE but never both, since mShowCompleteHeader is shared.
		return 2;
	}
}
