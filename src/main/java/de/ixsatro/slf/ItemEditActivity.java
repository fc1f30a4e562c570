/*
 * Runs the screen for editing one shopping-list item, or, when the intent carries "extra", one
 * stored extra-info entry (price, brand, unit, user category) for a good. The intent fills
 * mValues. Each change to the item name starts background tasks that check for auto-fill data,
 * look up the user category, and test whether the name is already on the list. The auto-fill
 * button reads stored entries: when they collapse to one distinct entry it fills the fields
 * directly, and otherwise it opens a dialog backed by AutoFillAdapter. That adapter sorts by the
 * shared preferences, can hide entries, and is saved into the instance Bundle so it survives
 * recreation. OK writes through mDb and finishes with RESULT_OK; cancel finishes with
 * RESULT_CANCELED.
 */
package de.ixsatro.slf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.DigitsKeyListener;
import android.view.ContextMenu;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CheckedTextView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FilterQueryProvider;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.SimpleCursorAdapter;
import android.widget.Spinner;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Implements View.OnClickListener so that the plus, minus and three list buttons share the single
 * onClick below, which tells them apart by view id.
 */
public final class ItemEditActivity extends ThemedActivity implements View.OnClickListener {
	/**
	 * Preference keys used by the auto-fill dialog: whether its settings row is shown, which sort
	 * mode is active, and the sort direction. AutoFillAdapter.sort reads the last two each time it
	 * runs.
	 */
	static final String PREF_AUTOFILL_PREFS_VISIBLE = "AUTOFILL_PREFS_VISIBLE";
	static final String PREF_AUTOFILL_SORT = "AUTOFILL_SORT";
	static final String PREF_AUTOFILL_SORT_ASCENDING = "AUTOFILL_SORT_ASCENDING";

	/** 0: sort by date, 1: by price */
	static final int SORT_TIME = 0, SORT_PRICE = 1;

	/**
	 * Created in onCreate but only attached to the item field in onResume.
	 */
	private SimpleCursorAdapter mGoodsNamesAdapter = null;
	protected String mItem;
	/**
	 * The row being edited. A "_id" of -1 marks a new item. The item text watcher keeps "item"
	 * equal to the item field. In extra-info mode the row also holds an "extra" marker that the OK
	 * handler checks.
	 */
	protected ContentValues mValues;
	/**
	 * Set to -1 in extra-info mode and when the intent has no "list_id"; FillItemList then skips
	 * loading the list's items.
	 */
	protected long mSlId;
	protected long mShopId;

	protected TextView mAutoFillHint;
	protected View mShowUnitsListView;
	protected View mShowBrandsListView;
	protected View mShowUserCatListView;
	protected EditText mUserCatEditText;

	protected AutoCompleteTextView mBrandView;

	/** contains (price, brand, units, user_cat) */
	protected AutoFillAdapter mAutoFillAdapter;
	/**
	 * Comes from the intent. When true, adding an item also writes extra info, and updateExtraInfo
	 * always passes true as its last argument.
	 */
	protected boolean mAlwaysStoreItemData;

	/** SLApp.getInstance() */
	protected SLApp mDb;
	/** prefs.getBoolean("use_item_cats", true) */
	protected boolean mUseItemCats;
	/**
	 * Prefix shown on the assign button above the item's current category.
	 */
	private String mCategoryString;
	private Button mAssignButton;
	private String mUserCatString;
	/**
	 * Loaded from mDb on the first getUserCatCursor call and kept for the life of the activity;
	 * all filtering after that runs in memory.
	 */
	private ArrayList<String> mUserCatList;

	/** copy of the auto fill entry chosen in the context menu */
	private Object[] mDontShowAnymore;
	/** position of the auto fill entry chosen in the context menu */
	private int mDontShowAnymorePos;

	/** contains all items of the current shopping list. */
	protected Set<String> mItemsInList = Collections.synchronizedSet(new HashSet<String>());
	/** hint shown if the item is already in the list */
	protected View mItemAlreadyInList;

	static final String EDIT_MODE = "edit_mode";

	/**
	 * Locale.US fixes the decimal separator to a dot whatever the device locale is, and at most
	 * six fraction digits are printed; qtyToString is its only user.
	 */
	private static final NumberFormat sFloatFormat = NumberFormat.getNumberInstance(Locale.US);
	static {
		sFloatFormat.setMaximumFractionDigits(6);
	}

	/**
	 * Reads the name from mValues, not from the view, so it depends on the item text watcher
	 * having stored "item" first. mValues must hold an "item" string. An empty name or a name with
	 * no category shows the plain label; otherwise the button shows two lines, the category prefix
	 * and the category.
	 */
	protected void assignCategory() {
		final String item = mValues.getAsString("item");
		if (item.length() > 0) {
			final String cat = mDb.getItemCategory(item);
			if (cat != null) {
				mAssignButton.setText(mCategoryString + "\n" + cat);
			} else {
				mAssignButton.setText(R.string.assign_category);
			}
		} else {
			mAssignButton.setText(R.string.assign_category);
		}
	}

	@Override
	public void onClick(View v) {
		final TextView qty = (TextView) findViewById(R.id.edit_qty);
		final float n = SLEditActivity.editTextToFloat(qty, 1);
		switch (v.getId()) {
		case R.id.plus:
			qty.setText(qtyToString(n + 1));
			break;
		case R.id.minus:
			if (n > 1) {
				qty.setText(qtyToString(n - 1));
			}
			break;
		case R.id.edit_unit_list:
			showDialog(R.id.edit_unit);
			break;
		case R.id.edit_brand_list:
			showDialog(R.id.edit_brand);
			break;
		case R.id.edit_user_cat_list:
			showDialog(R.id.edit_user_cat);
			break;
		}
	}

	/** Schaltet die Sichtbarkeit des zugehörigen ListButtons um */
	protected final static class MyTextWatcher implements TextWatcher {
		private final View mView;

		public MyTextWatcher(View view) {
			mView = view;
		}

		/**
		 * Typing the first character hides the list button, and clearing the field shows it again.
		 */
		public void afterTextChanged(Editable s) {
			mView.setVisibility(s.length() > 0 ? View.GONE : View.VISIBLE);
		}

		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		public void onTextChanged(CharSequence s, int start, int before, int count) {
		}
	}

	/**
	 * The three static factories differ only in the table handed to TableFilter. Each adapter
	 * starts without a cursor and gets one from the filter on every filtering pass. Column 1 of
	 * that cursor is the text put into the field when a suggestion is picked.
	 */
	public static SimpleCursorAdapter getItemNamesAdapter(ThemedActivity context) {
		final SimpleCursorAdapter adapter = new SimpleCursorAdapter(context, android.R.layout.simple_dropdown_item_1line, null,
				SLApp.FROM_NAME, SLApp.TO_TEXT1);
		adapter.setStringConversionColumn(1);
		adapter.setFilterQueryProvider(new TableFilter(context, "goods"));
		return adapter;
	}

	public static SimpleCursorAdapter getUnitsAdapter(ThemedActivity context) {
		final SimpleCursorAdapter adapter = new SimpleCursorAdapter(context, android.R.layout.simple_dropdown_item_1line, null,
				SLApp.FROM_NAME, SLApp.TO_TEXT1);
		adapter.setStringConversionColumn(1);
		adapter.setFilterQueryProvider(new TableFilter(context, "units"));
		return adapter;
	}

	public static SimpleCursorAdapter getBrandsAdapter(ThemedActivity context) {
		final SimpleCursorAdapter adapter = new SimpleCursorAdapter(context, android.R.layout.simple_dropdown_item_1line, null,
				SLApp.FROM_NAME, SLApp.TO_TEXT1);
		adapter.setStringConversionColumn(1);
		adapter.setFilterQueryProvider(new TableFilter(context, "brands"));
		return adapter;
	}

	/**
	 * Maps the table name given at construction to one mDb query. Any other table name yields a
	 * null cursor.
	 */
	public final static class TableFilter implements FilterQueryProvider {
		private final SLApp mDb;
		private final String table;
		private final Activity mCtx;
		/** read from prefs */
		private final int mSearchThreshold;

		TableFilter(ThemedActivity context, String table) {
			mCtx = context;
			this.table = table;
			mDb = SLApp.getInstance();
			// Starting at Integer.MAX_VALUE means an unparsable preference such as "abc" falls
			// back to MAX_VALUE, not 4. A missing preference uses the default "4" and gives 4. The
			// value only reaches the goods query.
			int n = Integer.MAX_VALUE;
			try {
				n = Integer.parseInt(context.mPrefs.getString("fulltext_threshold", "4"));
			} catch (final NumberFormatException e) {
				// do nothing
			}
			mSearchThreshold = n;
		}

		public Cursor runQuery(CharSequence constraint) {
			// A null constraint becomes "", so every query always receives a non-null filter.
			final String filter = constraint != null ? constraint.toString() : "";
			final Cursor ret;
			if (table.equals("goods")) {
				ret = mDb.getGoodsTable(filter, mSearchThreshold);
			} else if (table.equals("units")) {
				ret = mDb.getUnitsTable(filter);
			} else if (table.equals("brands")) {
				ret = mDb.getBrandsTable(filter);
			} else {
				ret = null;
			}
			return ret;
		}
	}

	/**
	 * An instance method, unlike the three factories, because its filter reads this activity's
	 * cached user category list.
	 */
	public SimpleCursorAdapter getUserCatAdapter() {
		final SimpleCursorAdapter adapter = new SimpleCursorAdapter(this, android.R.layout.simple_dropdown_item_1line, null,
				new String[] { "user_cat" }, SLApp.TO_TEXT1);
		adapter.setStringConversionColumn(1);
		adapter.setFilterQueryProvider(new UserCatFilter());
		return adapter;
	}

	public final class UserCatFilter implements FilterQueryProvider {

		public Cursor runQuery(CharSequence constraint) {
			final String filter = constraint != null ? constraint.toString() : null;
			return getUserCatCursor(filter);
		}
	}

	/**
	 * Matches categories by prefix, ignoring case. Each row's _id is the entry's index in the
	 * cached list, so ids stay stable across filters. Example: a list of "Dairy", "Drinks",
	 * "Fruit" filtered by "d" gives rows (0, Dairy) and (1, Drinks). A null or empty filter
	 * returns every entry.
	 */
	protected Cursor getUserCatCursor(String _filter) {
		final String filter = _filter != null ? _filter.toString() : "";
		if (mUserCatList == null) {
			final Cursor cursor = mDb.getUserCategories();
			final int col = cursor.getColumnIndex("user_cat");
			mUserCatList = new ArrayList<String>(cursor.getCount());
			while (cursor.moveToNext()) {
				mUserCatList.add(cursor.getString(col));
			}
			cursor.close();
		}
		final MatrixCursor cursor = new MatrixCursor(new String[] { "_id", "user_cat" });
		final int size = mUserCatList.size();
		final String f = filter.toLowerCase();
		for (int i = 0; i < size; i++) {
			final String str = mUserCatList.get(i);
			if (str.toLowerCase().startsWith(f)) {
				cursor.addRow(new Object[] { i, str });
			}
		}
		return cursor;
	}

	/**
	 * Holds auto-fill entries in parallel arrays indexed by row. The order array holds those row
	 * indices in display order, and getIdx maps a list position to a row. Unless excluded entries
	 * are shown, both comparators put entries with autoFill true first, so the first
	 * mVisibleLength positions are exactly the visible entries, and getCount stops there.
	 */
	public static final class AutoFillAdapter extends BaseAdapter {
		/**
		 * factor is 1 for ascending and -1 for descending. It only flips the final price or time
		 * comparison, never the auto-fill grouping or the rank order.
		 */
		abstract class AutoFillComparator<T> implements Comparator<T> {
			protected int factor;

			final void setAscending(boolean ascending) {
				factor = ascending ? 1 : -1;
			}
		}

		final AutoFillComparator<Integer> priceComparator = new AutoFillComparator<Integer>() {
			@Override
			public int compare(Integer lhs, Integer rhs) {
				// negative means it comes before, positive means it comes later
				final int autoFillOrder = mShowExcludedItems ? 0 : ((autoFill[lhs.intValue()] ? -1 : 1) + (autoFill[rhs.intValue()] ? 1 : -1));
				if (autoFillOrder != 0) {
					return autoFillOrder;
				}
				// Lower rank always sorts first, whatever the chosen direction.
				final int rankOrder = Integer.compare(rank[lhs.intValue()], rank[rhs.intValue()]);
				if (rankOrder != 0) {
					return rankOrder;
				}
				return factor * Float.compare(prices[lhs.intValue()], prices[rhs.intValue()]);
			}

		};

		/**
		 * Same as priceComparator except that the last tie-breaker compares the stored times
		 * instead of prices.
		 */
		final AutoFillComparator<Integer> timeComparator = new AutoFillComparator<Integer>() {
			@Override
			public int compare(Integer lhs, Integer rhs) {
				// negative means it comes before, positive means it comes later
				final int autoFillOrder = mShowExcludedItems ? 0 : ((autoFill[lhs.intValue()] ? -1 : 1) + (autoFill[rhs.intValue()] ? 1 : -1));
				if (autoFillOrder != 0) {
					return autoFillOrder;
				}
				final int rankOrder = Integer.compare(rank[lhs.intValue()], rank[rhs.intValue()]);
				if (rankOrder != 0) {
					return rankOrder;
				}
				return factor * Integer.compare(times[lhs.intValue()], times[rhs.intValue()]);
			}

		};
		/**
		 * The item name the entries belong to. It is passed to the database when an entry is
		 * hidden or shown again, and it is saved with the instance state.
		 */
		final String itemText;
		/** price */
		final float prices[];
		final String[] brands;
		final String[] units;
		final String[] userCats;
		/**
		 * True for entries offered for auto fill. toggleVisibility flips the flag and the context
		 * menu reads it.
		 */
		final boolean[] autoFill;
		final int[] rank;
		/** times in seconds */
		final int[] times;
		/** total length */
		final int length;
		/**
		 * Row indices in display order, rebuilt as 0..length-1 in each constructor and then
		 * sorted.
		 */
		final Integer[] order;
		private int mVisibleLength;
		/**
		 * The fields applyToViews fills, in the order price, brand, unit, user category. When
		 * null, applyToViews does nothing.
		 */
		final EditText[] mViews;
		/** if true, entries excluded from auto fill are listed too. */
		private boolean mShowExcludedItems = false;

		/**
		 * Takes a display position, not a row index. Because it sorts again afterwards, any
		 * position stored earlier may then point at a different entry.
		 */
		private void toggleVisibility(int pos) {
			final int idx = getIdx(pos);
			// turn it around
			autoFill[idx] = !autoFill[idx];
			sort();
		}

		/** restores a saved adapter. */
		public AutoFillAdapter(final String itemText, final EditText[] views, float[] prices, String[] brands, String[] units,
				String[] userCats, boolean[] autoFill, int[] rank, final int[] times, final int length) {
			this.itemText = itemText;
			mViews = views;
			this.prices = prices;
			this.brands = brands;
			this.units = units;
			this.userCats = userCats;
			this.autoFill = autoFill;
			this.rank = rank;
			this.times = times;
			order = new Integer[length];
			for (int i = 0; i < length; i++) {
				order[i] = i;
			}
			this.length = length;
			sort();
		}

		/** reads the entries from the cursor */
		public AutoFillAdapter(String itemText, EditText[] views, Cursor cursor) {
			this.itemText = itemText;
			mViews = views;
			// The arrays are sized by the raw cursor count. Duplicate rows leave unused slots at
			// the end, and length records how many slots were filled.
			final int len = cursor.getCount();

			prices = new float[len];
			brands = new String[len];
			units = new String[len];
			userCats = new String[len];
			autoFill = new boolean[len];
			rank = new int[len];
			times = new int[len];

			final int colPrice = cursor.getColumnIndex("price");
			final int colBrand = cursor.getColumnIndex("brand");
			final int colUnit = cursor.getColumnIndex("unit");
			final int colUserCat = cursor.getColumnIndex("user_cat");
			final int colDay = cursor.getColumnIndex("day");
			final int colShowInAutoFill = cursor.getColumnIndex("show_in_autofill");
			final int colRank = cursor.getColumnIndex("rank");

			// skip entries that are already present
			int i = 0;
			float price;
			String brand, unit, userCat;
			while (cursor.moveToNext()) {
				price = cursor.getFloat(colPrice);
				brand = cursor.getString(colBrand);
				unit = cursor.getString(colUnit);
				userCat = cursor.getString(colUserCat);
				final boolean autofill = cursor.getInt(colShowInAutoFill) == 1;
				// Null columns become "" so the equals calls in isPresent cannot meet null, and
				// views show empty text.
				brand = brand == null ? "" : brand;
				unit = unit == null ? "" : unit;
				userCat = userCat == null ? "" : userCat;
				if (isPresent(price, brand, unit, userCat, i)) {
					continue;
				}
				prices[i] = price;
				brands[i] = brand;
				units[i] = unit;
				userCats[i] = userCat;
				this.autoFill[i] = autofill;
				rank[i] = cursor.getInt(colRank);
				// Divided by 1000 so the value fits an int as seconds; it only serves as the time
				// sort key.
				times[i] = (int) (cursor.getLong(colDay) / 1000);
				++i;
			}
			length = i;
			order = new Integer[length];
			for (i = 0; i < length; i++) {
				order[i] = i;
			}
			sort();
		}

		/**
		 * Sorts again only when the setting really changes, because the grouping and the visible
		 * count both depend on it.
		 */
		public void setShowExcludedItems(boolean show) {
			if (mShowExcludedItems != show) {
				mShowExcludedItems = show;
				sort();
			}
		}

		/** counts mVisibleLength because it might have changed. */
		public void sort() {
			final SharedPreferences prefs = SLApp.getPrefs();
			final AutoFillComparator<Integer> comparator;
			if (prefs.getInt(PREF_AUTOFILL_SORT, SORT_TIME) == SORT_PRICE) {
				comparator = priceComparator;
			} else {
				comparator = timeComparator;
			}
			comparator.setAscending(prefs.getBoolean(PREF_AUTOFILL_SORT_ASCENDING, true));
			Arrays.sort(order, comparator);
			if (mShowExcludedItems) {
				mVisibleLength = length;
			} else {
				// count how much items are visible
				mVisibleLength = 0;
				for (int i = 0; i < length; ++i) {
					if (autoFill[i]) {
						++mVisibleLength;
					}
				}
			}
			notifyDataSetChanged();
		}

		/** checks whether an equal entry is among the first length entries */
		private boolean isPresent(final float price, final String brand, final String unit, final String userCat, final int length) {
			for (int j = 0; j < length; j++) {
				if (this.prices[j] == price && this.brands[j].equals(brand) && this.units[j].equals(unit)
						&& this.userCats[j].equals(userCat)) {
					return true;
				}
			}
			return false;
		}

		@Override
		public int getCount() {
			return mVisibleLength;
		}

		/** returns the position within the row datas */
		private int getIdx(int position) {
			return order[position];
		}

		/** always returns all 5 items */
		public Object getItem(int pos) {
			final int idx = getIdx(pos);
			final String[] ret = { Float.toString(prices[idx]), brands[idx], units[idx], userCats[idx],
					Boolean.toString(autoFill[idx]) };
			return ret;
		}

		/** always returns all 5 items */
		public Object[] getOrigItem(int pos) {
			final int idx = getIdx(pos);
			final Object[] ret = { prices[idx], brands[idx], units[idx], userCats[idx], autoFill[idx] };
			return ret;
		}

		@Override
		public long getItemId(int position) {
			return getIdx(position);
		}

		/**
		 * Taken from the first inflated row and reused to reset text colour on recycled rows that
		 * were drawn red before.
		 */
		private ColorStateList mDefaultTextColors;

		@Override
		public View getView(final int position, View convertView, final ViewGroup parent) {
			if (convertView == null) {
				// Below Honeycomb the layout is inflated with the platform's default theme, the
				// same as onCreateDialog does.
				final Context ctx = SLApp.apiLevel() < Build.VERSION_CODES.HONEYCOMB ? new ContextThemeWrapper(parent.getContext(), android.R.style.Theme) : parent
						.getContext();
				convertView = LayoutInflater.from(ctx).inflate(R.layout.list_item_autofill, parent, false);
				mDefaultTextColors = ((TextView) ((TableRow) convertView.findViewById(android.R.id.text1)).getChildAt(0))
						.getTextColors();
			}
			TableRow row = (TableRow) convertView.findViewById(android.R.id.text1);
			final int idx = getIdx(position);
			final boolean extendedMode = mShowExcludedItems && !autoFill[idx];
			TextView text1;
			text1 = (TextView) row.getChildAt(0);
			text1.setText(Helpers.currencyToString(prices[idx]));
			if (extendedMode) {
				text1.setTextColor(Color.RED);
			} else {
				text1.setTextColor(mDefaultTextColors);
			}

			text1 = (TextView) row.getChildAt(1);
			text1.setText(brands[idx]);
			if (extendedMode) {
				text1.setTextColor(Color.RED);
			} else {
				text1.setTextColor(mDefaultTextColors);
			}

			// text2
			row = (TableRow) convertView.findViewById(android.R.id.text2);
			text1 = (TextView) row.getChildAt(0);
			text1.setText(units[idx]);
			if (extendedMode) {
				text1.setTextColor(Color.RED);
			} else {
				text1.setTextColor(mDefaultTextColors);
			}

			text1 = (TextView) row.getChildAt(1);
			text1.setText(userCats[idx]);
			if (extendedMode) {
				text1.setTextColor(Color.RED);
			} else {
				text1.setTextColor(mDefaultTextColors);
			}
			return convertView;
		}

		/**
		 * Copies only as many values as there are views, four of the five, so the auto-fill flag
		 * is never written. An empty or null value leaves that field as it was: an entry with no
		 * brand keeps whatever brand is already typed.
		 */
		void applyToViews(int pos) {
			if (mViews == null) {
				return;
			}
			final String[] item = getAsArray(pos);
			final int length = mViews.length;
			String val;
			for (int i = 0; i < length; ++i) {
				val = item[i];
				if (val != null && val.length() > 0) {
					mViews[i].setText(item[i]);
				}
			}
		}

		/**
		 * Values in the following format:<br>
		 * [price, brand, units, user_cat, do_auto_fill_with_it]
		 */
		public String[] getAsArray(int pos) {
			return (String[]) getItem(pos);
		}
	}

	/**
	 * Order matters. Listeners are attached before the initial texts are set, so setting the item
	 * text runs the watcher, which stores "item" in mValues before assignCategory reads it. The
	 * auto-fill adapter is restored after the views exist, because it needs getEditTextViews.
	 */
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		final SharedPreferences prefs = mPrefs;

		setContentView(R.layout.item_edit);
		setTextColor(findViewById(R.id.root));
		if (SLApp.apiLevel() >= Build.VERSION_CODES.ECLAIR) {
			ScrollHelper.setScrollbarFadingEnabled(findViewById(R.id.scrollview));
		}

		mAutoFillHint = (TextView) findViewById(R.id.auto_fill_hint);
		mDb = SLApp.getInstance();
		mCategoryString = getString(R.string.category);

		// read from intent
		final Intent intent = getIntent();
		// -1 when the intent has no shop id.
		mShopId = intent.getLongExtra("shop_id", -1);

		// Without an "extra" parcel the screen edits a shopping-list item. With one it edits an
		// extra-info row and hides the priority controls.
		if (!intent.hasExtra("extra")) {
			// editing a shopping list item
			mValues = intent.getParcelableExtra("item");
			mSlId = intent.getLongExtra("list_id", -1);
			mUserCatString = intent.getStringExtra("user_cat");
			mAlwaysStoreItemData = intent.getBooleanExtra("always_store_extra_info", false);
		} else {
			// editing an extra info entry
			mValues = intent.getParcelableExtra("extra");
			// The "extra" marker sends the OK handler to the extra-info branch. The row's _id
			// comes from a separate intent extra, with -1 when absent.
			mValues.put("extra", true);
			mValues.put("_id", intent.getLongExtra("_id", -1));
			mSlId = -1;
			mUserCatString = getString(R.string.user_cat_label);
			// hide things that cannot be edited in extra info mode
			findViewById(R.id.edit_prio_text).setVisibility(View.GONE);
			findViewById(R.id.priority_group).setVisibility(View.GONE);
		}
		// A missing _id becomes -1 so that the later getAsLong("_id") comparisons always find a
		// value and treat the row as new.
		if (!mValues.containsKey("_id")) {
			// if we edit a shopping item, there should be an _id
			mValues.put("_id", -1L);
		}

		// -1 means the caller asked for no fixed orientation.
		final int requestedOrientation = intent.getIntExtra("orientation_fixed", -1);
		if (requestedOrientation != -1) {
			setRequestedOrientation(requestedOrientation);
		}

		mUseItemCats = prefs.getBoolean("use_item_cats", true);

		mGoodsNamesAdapter = getItemNamesAdapter(this);

		// other stuff
		final Button okButt = (Button) findViewById(R.id.ok);
		final AutoCompleteTextView itemView = (AutoCompleteTextView) findViewById(R.id.edit_item);
		// filter that removes a typed single quote
		itemView.setFilters(new InputFilter[] { new InputFilter() {
			@Override
			public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
				// if length of the inserted text is one, and it's a ', remove it.
				if (end - start == 1 && '\'' == source.charAt(start)) {
					return TextUtils.concat(source.subSequence(0, start), source.subSequence(start + 1, end));
				}
				return source;
			}
		} });
		// holds the current item text
		final StringBuilder itemTextBuffer = new StringBuilder();
		itemView.addTextChangedListener(new TextWatcher() {
			@Override
			public void afterTextChanged(Editable s) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence sequence, int start, int before, int count) {
				itemTextBuffer.setLength(0);
				itemTextBuffer.append(sequence);
				final String currentItemName = itemTextBuffer.toString();
				okButt.setEnabled(currentItemName.trim().length() > 0);
				if (mValues.getAsLong("_id") == -1L) {
					final long goodId = mDb.idForName("goods", currentItemName);
					Editable textEdit = mBrandView.getText();
					final String currentBrand = textEdit != null ? textEdit.toString() : null;
					new LookForAutoFill().execute(goodId, currentBrand);
				}
				new UserCatTask().execute(currentItemName, mShopId);
				new IsItemPresentTask().execute(currentItemName);
				mValues.put("item", currentItemName);
			}
		});
		// Picking a suggestion repeats the auto-fill check for new items and refreshes the
		// category button for the chosen name.
		itemView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if (mValues.getAsLong("_id") == -1L) {
					final String currentItemName = itemTextBuffer.toString();
					final long goodId = mDb.idForName("goods", currentItemName);
					Editable textEdit = mBrandView.getText();
					final String currentBrand = textEdit != null ? textEdit.toString() : null;
					new LookForAutoFill().execute(goodId, currentBrand);
				}
				if (mUseItemCats) {
					assignCategory();
				}
			}
		});
		// Losing focus hides the keyboard, refreshes the category button and hides the auto-fill
		// hint.
		itemView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			public void onFocusChange(View v, boolean hasFocus) {
				if (!hasFocus) {
					final InputMethodManager imm = SLApp.getInputMethodManager(ItemEditActivity.this);
					imm.hideSoftInputFromWindow(itemView.getWindowToken(), 0);
					if (mUseItemCats) {
						assignCategory();
					}
					mAutoFillHint.setVisibility(View.GONE);
				}
			}
		});

		final FastKbdView priceView = (FastKbdView) findViewById(R.id.item_price);
		final FastKbdView qtyView = (FastKbdView) findViewById(R.id.edit_qty);

		// DigitsKeyListener(sign, decimal): the price accepts a sign and a decimal point, the
		// quantity only a decimal point.
		priceView.setKbdIds(R.xml.kbd_price, R.xml.kbd_price_1);
		priceView.setFilters(new InputFilter[] { new DigitsKeyListener(true, true) });
		qtyView.setKbdIds(R.xml.kbd_qty, -1);
		qtyView.setFilters(new InputFilter[] { new DigitsKeyListener(false, true) });

		mShowUnitsListView = findViewById(R.id.edit_unit_list);
		mShowUnitsListView.setOnClickListener(this);
		mShowBrandsListView = findViewById(R.id.edit_brand_list);
		mShowBrandsListView.setOnClickListener(this);
		mShowUserCatListView = findViewById(R.id.edit_user_cat_list);
		mShowUserCatListView.setOnClickListener(this);

		final AutoCompleteTextView brandView = (AutoCompleteTextView) findViewById(R.id.edit_brand);
		mBrandView = brandView;
		brandView.setAdapter(getBrandsAdapter(this));
		brandView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			public void onFocusChange(View v, boolean hasFocus) {
				if (!hasFocus) {
					final InputMethodManager imm = SLApp.getInputMethodManager(ItemEditActivity.this);
					imm.hideSoftInputFromWindow(brandView.getWindowToken(), 0);
				}
			}
		});
		brandView.addTextChangedListener(new MyTextWatcher(mShowBrandsListView));

		final AutoCompleteTextView unitView = (AutoCompleteTextView) findViewById(R.id.edit_unit);
		unitView.setAdapter(getUnitsAdapter(this));
		unitView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			public void onFocusChange(View v, boolean hasFocus) {
				if (!hasFocus) {
					final InputMethodManager imm = SLApp.getInputMethodManager(ItemEditActivity.this);
					imm.hideSoftInputFromWindow(unitView.getWindowToken(), 0);
				}
			}
		});
		unitView.addTextChangedListener(new MyTextWatcher(mShowUnitsListView));

		final AutoCompleteTextView userCatEdit = (AutoCompleteTextView) findViewById(R.id.edit_user_cat);
		userCatEdit.setAdapter(getUserCatAdapter());
		userCatEdit.addTextChangedListener(new MyTextWatcher(mShowUserCatListView));

		// The special-offer line works as a checkbox: each click flips its checked state, which
		// the OK handler reads.
		final View specialOfferView = findViewById(R.id.edit_special_offer);
		specialOfferView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				((CheckedTextView) v).toggle();
			}
		});
		okButt.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// All texts are trimmed before saving. Quantity and price are parsed with
				// SLEditActivity.editTextToFloat, using 1 and 0 as the second argument.
				final String item = ((AutoCompleteTextView) findViewById(R.id.edit_item)).getText().toString().trim();
				final float qty = SLEditActivity.editTextToFloat(findViewById(R.id.edit_qty), 1);
				final String unit = ((AutoCompleteTextView) findViewById(R.id.edit_unit)).getText().toString().trim();
				final String brand = ((AutoCompleteTextView) findViewById(R.id.edit_brand)).getText().toString().trim();
				final int priority = (int) ((RatingBar) findViewById(R.id.edit_priority)).getRating();
				final float price = SLEditActivity.editTextToFloat(findViewById(R.id.item_price), 0);
				final String userCat = ((EditText) findViewById(R.id.edit_user_cat)).getText().toString().trim();
				final boolean specialOffer = ((CheckedTextView) findViewById(R.id.edit_special_offer)).isChecked();
				// Shopping-list mode. Extra info is written only for edits of existing items, or
				// for new items when mAlwaysStoreItemData is set.
				if (!mValues.containsKey("extra")) {
					boolean checked = false;
					if (mValues.containsKey("status")) {
						// A present but null status counts as 0. Only status 1 sets
						// checked.
						final int status = mValues.get("status") != null ? mValues.getAsInteger("status") : 0;
						if (1 == status) {
							checked = true;
						}
					}
					// add new item / edit item
					final long id = mValues.getAsLong("_id");
					// An existing row is updated by id with -1 as first argument, and its extra
					// info is updated every time.
					if (-1 != id) {
						// edit item
						mDb.editItem(-1, id, //
								item, qty, unit, brand, -1, priority, price, specialOffer, userCat);
						updateExtraInfo(mValues, item, price, specialOffer, userCat, unit, brand, checked, qty);
					} else {
						// add item
						mDb.addItem(mSlId, item, qty, unit, brand, //
								0, priority, price, specialOffer, userCat);
						if (mAlwaysStoreItemData) {
							updateExtraInfo(mValues, item, price, specialOffer, userCat, unit, brand, checked, qty);
						}
					}
					// Both the add and the edit path store the user category for this item and
					// shop.
					mDb.changeUserCat(item, mShopId, userCat);
				} else {
					// edit extra info
					final Intent i = getIntent();
					final long extraId = i.getLongExtra("_id", -1);
					if (extraId == -1) {
						mDb.addExtraInfo(item, mShopId, price, specialOffer, userCat, unit, brand, qty);
					} else {
						// update extra info
						final ContentValues values = mValues;
						// A goods entry is created if the name is new, so good_id always refers to
						// an existing entry.
						long goodId = mDb.idForName("goods", item);
						if (goodId == -1) {
							goodId = mDb.addNameEntry("goods", item);
						}
						values.put("good_id", goodId);
						values.put("qty", qty);
						values.put("unit", unit);
						values.put("brand", brand);
						values.put("price", price);
						values.put("user_cat", userCat);
						values.put("sp_offer", specialOffer);
						// this item is not relevant for updating because we update a direct row
						values.remove("item");
						// The "extra" marker is dropped as well before the values are handed to
						// updateExtraInfoDirect.
						values.remove("extra");
						mDb.updateExtraInfoDirect(extraId, values);
					}
				}
				setResult(RESULT_OK);
				finish();
			}
		});
		final View cancelButt = findViewById(R.id.cancel);
		cancelButt.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				setResult(RESULT_CANCELED);
				finish();
			}
		});
		final View autoFillButt = findViewById(R.id.auto_fill);
		// Does nothing while the item field is empty. Stored entries are queried for the good,
		// shop and typed brand. No rows shows a toast. Rows that reduce to one unique entry fill
		// the fields from the first cursor row, for example three identical rows. More than one
		// unique entry opens the auto-fill dialog.
		autoFillButt.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (itemTextBuffer.length() > 0) {
					final String currentItemName = itemTextBuffer.toString();
					final long goodId = mDb.idForName("goods", currentItemName);
					Editable editText = brandView.getText();
					final String currentBrand = editText != null ? editText.toString() : null;
					final Cursor cursor = mDb.getExtraInfoEntries(goodId, mShopId, currentBrand, true);
					if (cursor.getCount() > 0) {
						mAutoFillAdapter = new AutoFillAdapter(currentItemName, getEditTextViews(), cursor);
						if (mAutoFillAdapter.length == 1) {
							mAutoFillAdapter = null;
							cursor.moveToFirst();
							final String dbprice = cursor.getString(cursor.getColumnIndex("price"));
							final String dbbrand = cursor.getString(cursor.getColumnIndex("brand"));
							final String dbunit = cursor.getString(cursor.getColumnIndex("unit"));
							final String dbusercat = cursor.getString(cursor.getColumnIndex("user_cat"));
							((EditText) findViewById(R.id.item_price)).setText(dbprice);
							((EditText) findViewById(R.id.edit_brand)).setText(dbbrand);
							((EditText) findViewById(R.id.edit_unit)).setText(dbunit);
							// Price, brand and unit are always overwritten, but the user category
							// only when the stored value is non-empty.
							if (dbusercat != null && dbusercat.length() > 0) {
								((EditText) findViewById(R.id.edit_user_cat)).setText(dbusercat);
							}
						} else if (mAutoFillAdapter.length > 1) {
							showDialog(R.string.auto_fill);
						}
					} else {
						Toast.makeText(ItemEditActivity.this, R.string.msg_no_extra_info, Toast.LENGTH_LONG).show();
					}
					// Closing is done here because the adapter already copied every row into its
					// arrays.
					cursor.close();
					if (mUseItemCats) {
						assignCategory();
					}
					mAutoFillHint.setVisibility(View.GONE);
				}
			}
		});
		mAssignButton = (Button) findViewById(R.id.assign_category);
		// Only acts when a name is typed and item categories are on. It refreshes the label first,
		// then opens the category dialog.
		mAssignButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (itemTextBuffer.length() > 0 && mUseItemCats) {
					assignCategory();
					showDialog(R.layout.dialog_assign_category);
				}
			}
		});
		final View plusButt = findViewById(R.id.plus);
		final View minusButt = findViewById(R.id.minus);
		plusButt.setOnClickListener(this);
		minusButt.setOnClickListener(this);
		priceView.setUseFastEditor(prefs.getBoolean("fast_price_editor", true));
		priceView.setAutoClose(true);
		// The default "" never parses, so a missing or invalid preference leaves 2 decimals.
		int numDecs = 2;
		try {
			numDecs = Integer.parseInt(prefs.getString("fast_price_decimals", ""));
		} catch (NumberFormatException e) {
			// do nothing
		}
		priceView.setAutoCloseDecimals(numDecs);
		qtyView.setUseFastEditor(prefs.getBoolean("fast_qty_editor", true));
		qtyView.setAutoClose(false);

		// init widget contents
		mItem = mValues.containsKey("item") ? mValues.getAsString("item") : "";
		float price = 0;
		if (mValues.containsKey("price")) {
			// A value that cannot be read as a float leaves price at 0, which is later shown as an
			// empty field.
			try {
				price = mValues.getAsFloat("price");
			} catch (final Exception e) {
				// fail silently and leave the price field empty
			}
		}
		float qty = 1;
		// Only a stored value of 1 checks the special offer; a missing key leaves it unchecked.
		boolean specialOffer = mValues.containsKey("sp_offer") ? 1 == mValues.getAsInteger("sp_offer") : false;
		String userCat = mValues.getAsString("user_cat");

		String item = mItem, unit = "", brand = "";
		int priority = 0;
		// Only existing rows load quantity, unit, brand and priority. A new item starts with
		// quantity 1, empty unit and brand, and priority 0, but still takes its name and price
		// from mValues.
		if (-1L != mValues.getAsLong("_id")) { // filter new items
			{
				final ContentValues v = mValues;
				if (v.containsKey("qty")) {
					qty = v.getAsFloat("qty");
				}
				if (v.containsKey("price")) {
					price = v.getAsFloat("price");
				}
				if (v.containsKey("item")) {
					item = v.getAsString("item");
				}
				unit = v.getAsString("unit");
				brand = v.getAsString("brand");
				if (v.containsKey("priority")) {
					final String strPrio = v.getAsString("priority");
					// A null priority string gives 0; a non-null one is parsed as an integer.
					priority = strPrio != null ? Integer.parseInt(strPrio) : 0;
				}
			}
		}

		// A price of 0 is shown as an empty field, not "0.0".
		priceView.setText(price != 0 ? Float.toString(price) : "");
		qtyView.setText(qtyToString(qty));
		itemView.setText(item);
		unitView.setText(unit);
		brandView.setText(brand);
		final ImageButton clearRatingButt = (ImageButton) findViewById(R.id.clear_priority);
		final RatingBar rating = (RatingBar) findViewById(R.id.edit_priority);
		clearRatingButt.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				rating.setRating(0);
			}
		});
		// The clear button shows only while the rating is above 0. The listener is attached before
		// setRating so the initial priority already sets the button's visibility.
		rating.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
			@Override
			public void onRatingChanged(RatingBar ratingBar, float newRating, boolean fromUser) {
				clearRatingButt.setVisibility(newRating > 0 ? View.VISIBLE : View.GONE);
			}
		});
		rating.setRating(priority);
		((CheckedTextView) findViewById(R.id.edit_special_offer)).setChecked(specialOffer);
		mUserCatEditText = (EditText) findViewById(R.id.edit_user_cat);
		((TextView) findViewById(R.id.user_cat_label)).setText(mUserCatString);

		findViewById(R.id.edit_special_offer).setVisibility(View.VISIBLE);
		findViewById(R.id.edit_user_cat).setVisibility(View.VISIBLE);
		// The UserCatTask started when the item text was set above may later replace this value
		// with its own lookup result.
		mUserCatEditText.setText(userCat);
		mUserCatEditText.setVisibility(View.VISIBLE);
		if (mUseItemCats) {
			assignCategory();
			findViewById(R.id.assign_category).setVisibility(View.VISIBLE);
		} else {
			findViewById(R.id.assign_category).setVisibility(View.GONE);
		}

		// restore Auto fill Adapter
		if (savedInstanceState != null && savedInstanceState.containsKey("auto_prices")) {
			mAutoFillAdapter = new AutoFillAdapter(savedInstanceState.getString("auto_item_text"), getEditTextViews(), savedInstanceState
					.getFloatArray("auto_prices"), savedInstanceState.getStringArray("auto_brands"), savedInstanceState
					.getStringArray("auto_units"), savedInstanceState.getStringArray("auto_usercats"), savedInstanceState
					.getBooleanArray("auto_autofill"), savedInstanceState.getIntArray("auto_rank"), savedInstanceState
					.getIntArray("auto_times"), savedInstanceState.getInt("auto_length"));

			mDontShowAnymorePos = savedInstanceState.getInt("dont_show_anymore_pos");
			mDontShowAnymore = (Object[]) savedInstanceState.getSerializable("dont_show_anymore");
		}

		mItemAlreadyInList = findViewById(R.id.item_already_in_list);
		// Loads the names already on the list in the background for IsItemPresentTask.
		new FillItemList().execute();
	} // end onCreate

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// store Auto fill Adapter
		if (mAutoFillAdapter != null) {
			outState.putString("auto_item_text", mAutoFillAdapter.itemText);
			outState.putFloatArray("auto_prices", mAutoFillAdapter.prices);
			outState.putStringArray("auto_brands", mAutoFillAdapter.brands);
			outState.putStringArray("auto_units", mAutoFillAdapter.units);
			outState.putStringArray("auto_usercats", mAutoFillAdapter.userCats);
			outState.putBooleanArray("auto_autofill", mAutoFillAdapter.autoFill);
			outState.putIntArray("auto_rank", mAutoFillAdapter.rank);
			outState.putIntArray("auto_times", mAutoFillAdapter.times);
			outState.putInt("auto_length", mAutoFillAdapter.length);
			outState.putInt("dont_show_anymore_pos", mDontShowAnymorePos);
			outState.putSerializable("dont_show_anymore", mDontShowAnymore);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		((AutoCompleteTextView) findViewById(R.id.edit_item)).setAdapter(mGoodsNamesAdapter);
	}

	/** the views filled by auto fill, in the order price, brand, unit, user category */
	protected EditText[] getEditTextViews() {
		return new EditText[] { (EditText) findViewById(R.id.item_price), (EditText) findViewById(R.id.edit_brand),
				(EditText) findViewById(R.id.edit_unit), (EditText) findViewById(R.id.edit_user_cat) };
	}

	/**
	 * Whole values print without decimals and others with up to six fraction digits: 3.0f gives
	 * "3", 2.5f gives "2.5", 1/3f gives "0.333333".
	 */
	public static String qtyToString(float qty) {
		final int i = (int) qty;
		final String q = qty == i ? Integer.toString(i) : sFloatFormat.format(qty);
		return q;
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		final Context ctx = SLApp.apiLevel() < Build.VERSION_CODES.HONEYCOMB ? new ContextThemeWrapper(this, android.R.style.Theme) : this;
		LayoutInflater inflater = LayoutInflater.from(ctx);
		AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
		DialogInterface.OnDismissListener listener = null;
		switch (id) {
		case R.id.edit_unit: {
			final Cursor c = mDb.getUnitsTable(null);
			// startManagingCursor ties the cursor's lifecycle to the activity's lifecycle.
			startManagingCursor(c);
			final SimpleCursorAdapter adapter = new SimpleCursorAdapter(ctx, android.R.layout.select_dialog_item, c,
					SLApp.FROM_NAME, SLApp.TO_TEXT1);
			// Item 0 starts checked. Choosing a row copies its "name" into the unit field and
			// closes the dialog, while cancel leaves the field as it is.
			builder.setTitle(R.string.unit).setNegativeButton(android.R.string.cancel, null).setSingleChoiceItems(adapter, 0,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							if (c.moveToPosition(which)) {
								final String unit = c.getString(c.getColumnIndex("name"));
								((AutoCompleteTextView) findViewById(R.id.edit_unit)).setText(unit);
							}
							dialog.dismiss();
						}
					});
			break;
		}
		case R.id.edit_brand: {
			final Cursor c = mDb.getBrandsTable(null);
			startManagingCursor(c);
			final SimpleCursorAdapter adapter = new SimpleCursorAdapter(ctx, android.R.layout.select_dialog_item, c,
					SLApp.FROM_NAME, SLApp.TO_TEXT1);
			builder.setTitle(R.string.brand).setNegativeButton(android.R.string.cancel, null).setSingleChoiceItems(adapter, 0,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							if (c.moveToPosition(which)) {
								final String brand = c.getString(c.getColumnIndex("name"));
								((AutoCompleteTextView) findViewById(R.id.edit_brand)).setText(brand);
							}
							dialog.dismiss();
						}
					});
			break;
		}
		case R.id.edit_user_cat: {
			// A null filter matches every cached user category.
			final Cursor c = getUserCatCursor(null);
			startManagingCursor(c);
			final SimpleCursorAdapter adapter = new SimpleCursorAdapter(ctx, android.R.layout.select_dialog_item, c,
					new String[] { "user_cat" }, SLApp.TO_TEXT1);
			builder.setTitle(R.string.user_cat_label).setNegativeButton(android.R.string.cancel, null).setSingleChoiceItems(adapter,
					0, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							if (c.moveToPosition(which)) {
								final String cat = c.getString(c.getColumnIndex("user_cat"));
								((AutoCompleteTextView) findViewById(R.id.edit_user_cat)).setText(cat);
							}
							dialog.dismiss();
						}
					});
			break;
		}
		case R.layout.dialog_assign_category: {
			final View v = inflater.inflate(R.layout.dialog_assign_category, null);
			final Cursor c = mDb.getCategories();
			startManagingCursor(c);
			final SimpleCursorAdapter adapter = new SimpleCursorAdapter(ctx, android.R.layout.simple_spinner_item, c,
					SLApp.FROM_NAME, SLApp.TO_TEXT1);
			adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			((Spinner) v.findViewById(R.id.choose_category)).setAdapter(adapter);
			// Reuses an existing category with the typed name or adds a new one. It then requeries
			// the cursor so the spinner lists the new row, and selects the category by matching
			// adapter ids.
			v.findViewById(R.id.new_category).setOnClickListener(new View.OnClickListener() {
				public void onClick(View button) {
					String newCatName = ((EditText) v.findViewById(R.id.new_category_name)).getText().toString().trim();
					if (newCatName.length() > 0) {
						long id = mDb.idForCategory(newCatName);
						if (id == -1) {
							id = mDb.addCategory(newCatName);
							c.requery();
						}
						// search that ID in the adapter IDs
						final int count = adapter.getCount();
						for (int i = 0; i < count; i++) {
							if (adapter.getItemId(i) == id) {
								((Spinner) v.findViewById(R.id.choose_category)).setSelection(i);
								break;
							}
						}
					}
				}
			});
			builder.setTitle(R.string.choose_category).setView(v).setNegativeButton(android.R.string.cancel, null).setPositiveButton(
					android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							final long id = ((Spinner) v.findViewById(R.id.choose_category)).getSelectedItemId();
							final String item = mValues.getAsString("item");
							mDb.addNameEntry("goods", item);
							mDb.setItemCategory(item, id);
							assignCategory();
						}
					});
			break;
		}
		case R.string.auto_fill: {
			final View v = inflater.inflate(R.layout.dialog_auto_fill, null);
			final ListView list = (ListView) v.findViewById(R.id.list);
			registerForContextMenu(list);
			list.setCacheColorHint(Color.TRANSPARENT);
			// Applies the chosen entry to the fields, then drops the adapter so it is neither
			// restarted nor saved.
			list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					((AutoFillAdapter) parent.getAdapter()).applyToViews(position);
					mAutoFillAdapter = null;
					dismissDialog(R.string.auto_fill);
				}
			});
			final Button sortButt = (Button) v.findViewById(R.id.sort);
			setSortButtonText(sortButt);
			View.OnClickListener sortListener = new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Switches between price and time sorting, stores the choice, updates the
					// label and sorts again.
					final int next = SORT_PRICE != mPrefs.getInt(PREF_AUTOFILL_SORT, SORT_TIME) ? SORT_PRICE : SORT_TIME;
					mPrefs.edit().putInt(PREF_AUTOFILL_SORT, next).apply();
					setSortButtonText(sortButt);
					mAutoFillAdapter.sort();
				}
			};
			sortButt.setOnClickListener(sortListener);
			// toggle button
			ToggleButton ascendingButton = (ToggleButton) v.findViewById(R.id.sort_direction);
			// Flips the stored direction on each change and ignores isChecked.
			ascendingButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					// swap value
					SharedPreferences prefs = mPrefs;
					prefs.edit().putBoolean(PREF_AUTOFILL_SORT_ASCENDING, !prefs.getBoolean(PREF_AUTOFILL_SORT_ASCENDING, true))
							.apply();
					mAutoFillAdapter.sort();
				}
			});

			final CheckBox showNotShownButt = (CheckBox) v.findViewById(R.id.show_not_shown_items);
			showNotShownButt.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					mAutoFillAdapter.setShowExcludedItems(isChecked);
				}
			});

			// Set by the settings button, which flips the settings-row visibility and dismisses.
			// The dismiss listener then shows the dialog again so onPrepareDialog applies the new
			// visibility. Ordinary dismissals leave the flag false, and a dropped adapter prevents
			// a restart.
			final AtomicBoolean restartFlag = new AtomicBoolean(false);
			listener = new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					// restart Dialog
					if (restartFlag.get() && mAutoFillAdapter != null) {
						restartFlag.set(false);
						showDialog(R.string.auto_fill);
					}
				}
			};
			builder.setTitle(R.string.auto_fill).setView(v).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Cancel and the back key both drop the adapter, which stops the dismiss
					// listener from reopening the dialog.
					mAutoFillAdapter = null;
				}
			}).setNeutralButton(R.string.settings, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// swap value
					mPrefs.edit().putBoolean(PREF_AUTOFILL_PREFS_VISIBLE, !mPrefs.getBoolean(PREF_AUTOFILL_PREFS_VISIBLE, false))
							.apply();
					dialog.dismiss();
					// restart Dialog
					restartFlag.set(true);
				}

			}).setOnCancelListener(new DialogInterface.OnCancelListener() {

				@Override
				public void onCancel(DialogInterface dialog) {
					mAutoFillAdapter = null;
				}
			});
			break;
		}
		case R.string.dont_show_anymore:
		// Confirms hiding an entry from auto fill or showing it again. On OK it flips the entry at
		// the stored position in the adapter, writes the change to the database, and dismisses the
		// auto-fill dialog. When this dialog then closes, its dismiss listener reopens the list so
		// it is sorted again. If the auto-fill dialog is not showing, the IllegalArgumentException
		// is caught and no reopen happens.
		case R.string.show_again: {
			final AtomicBoolean restartFlag = new AtomicBoolean(false);
			listener = new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					// restart Dialog
					if (restartFlag.get() && mAutoFillAdapter != null) {
						restartFlag.set(false);
						showDialog(R.string.auto_fill);
					}
				}
			};
			final int msg = id == R.string.dont_show_anymore ? R.string.dont_show_anymore_msg : R.string.show_again_msg;
			builder.setTitle(id == R.string.dont_show_anymore ? R.string.dont_show_anymore : R.string.show_again).setMessage(msg)
					.setNegativeButton(android.R.string.cancel, null).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							if (mDontShowAnymore != null) {
								// showAgain is true only for the show-again dialog. The price,
								// brand, unit and category come from the copy taken when the
								// context menu opened.
								final boolean showAgain = R.string.show_again == id;
								mAutoFillAdapter.toggleVisibility(mDontShowAnymorePos);
								mDb.hideOrUnhideExtraInfoFromAutoFill(mAutoFillAdapter.itemText, //
										(Float) mDontShowAnymore[0], // price
										(String) mDontShowAnymore[1], // brand
										(String) mDontShowAnymore[2], // unit
										(String) mDontShowAnymore[3], // user_cat
										showAgain);
								// restart Dialog
								restartFlag.set(true);
								try {
									// mostly works, but not all times
									dismissDialog(R.string.auto_fill);
								} catch (IllegalArgumentException e) {
									// restart won't be done
								}
							}
						}
					});
			break;
		}
		default:
			break;
		}
		// Ids without a case still get an empty AlertDialog.
		final AlertDialog ret = builder.create();
		if (listener != null) {
			ret.setOnDismissListener(listener);
		}
		return ret;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		switch (id) {
		case R.layout.dialog_assign_category: {
			final Spinner spinner = (Spinner) dialog.findViewById(R.id.choose_category);
			final String itemCat = mDb.getItemCategory(mValues.getAsString("item"));
			if (itemCat != null && itemCat.length() > 0) {
				// getItemAtPosition(0) returns the adapter's cursor moved to its first row, and
				// the loop walks on from there until a name matches.
				final Cursor c = (Cursor) spinner.getItemAtPosition(0);
				final int col = c.getColumnIndex("name");
				do {
					if (itemCat.equals(c.getString(col))) {
						spinner.setSelection(c.getPosition());
						break;
					}
				} while (c.moveToNext());
			}
			break;
		}
		case R.string.auto_fill: {
			dialog.findViewById(R.id.auto_fill_prefs).setVisibility(
					mPrefs.getBoolean(PREF_AUTOFILL_PREFS_VISIBLE, false) ? View.VISIBLE : View.GONE);
			((ListView) dialog.findViewById(R.id.list)).setAdapter(mAutoFillAdapter);
			break;
		}
		default:
			break;
		}
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		final AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		mDontShowAnymorePos = info.position;
		final Object[] oldVal = mAutoFillAdapter.getOrigItem(mDontShowAnymorePos);
		mDontShowAnymore = new Object[oldVal.length];
		System.arraycopy(oldVal, 0, mDontShowAnymore, 0, oldVal.length);
		final Boolean b = (Boolean) oldVal[4];
		if (b) {
			menu.add(0, 0, 0, R.string.dont_show_anymore).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
				public boolean onMenuItemClick(MenuItem item) {
					showDialog(R.string.dont_show_anymore);
					return true;
				}
			});
		} else {
			menu.add(0, 0, 0, R.string.show_again).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
				public boolean onMenuItemClick(MenuItem item) {
					showDialog(R.string.show_again);
					return true;
				}
			});
		}
	}

	void setSortButtonText(final Button sortButt) {
		// The label names the active sort mode: date while sorting by time, price while sorting by
		// price.
		sortButt.setText(SORT_PRICE != mPrefs.getInt(PREF_AUTOFILL_SORT, SORT_TIME) ? R.string.date : R.string.price);
	}

	/**
	 * The mValues parameter shadows the field of the same name. The good id comes from the name
	 * and the day from the list's shopping date. The last flag is true when the item is checked or
	 * mAlwaysStoreItemData is set.
	 */
	void updateExtraInfo(final ContentValues mValues, final String item, float price, boolean sp_offer, String user_cat, String unit,
			String brand, boolean checked, float qty) {
		final long goodId = mDb.idForName("goods", item);
		final long shoppingDate = mDb.getShoppingDate(mSlId);
		mDb.updateExtraInfo(mValues, goodId, mShopId,
				price, sp_offer, user_cat, unit, brand, shoppingDate, // day
				qty, checked || mAlwaysStoreItemData);
	}

	/**
	 * Runs the extra-info existence check off the UI thread and shows the auto-fill hint when
	 * entries exist. Any exception, for example in the casts, counts as none.
	 */
	protected final class LookForAutoFill extends AsyncTask<Object, Void, Boolean> {

		@Override
		protected void onPostExecute(Boolean result) {
			if (mAutoFillHint != null) {
				mAutoFillHint.setVisibility(result.booleanValue() ? View.VISIBLE : View.GONE);
			}
		}

		@Override
		protected Boolean doInBackground(Object... params) {
			try {
				final Long goodId = (Long) params[0];
				final String brand = (String) params[1];
				return Boolean.valueOf(mDb.hasExtraInfoEntries(goodId, brand));
			} catch (Exception e) {
				return Boolean.FALSE;
			}
		}
	}

	/**
	 * mItemsInList is synchronized because FillItemList fills it on a background thread. A check
	 * that runs before filling ends sees only the names added so far.
	 */
	protected final class IsItemPresentTask extends AsyncTask<String, Void, Boolean> {

		@Override
		protected void onPostExecute(Boolean result) {
			mItemAlreadyInList.setVisibility(result.booleanValue() ? View.VISIBLE : View.GONE);
		}

		@Override
		protected Boolean doInBackground(String... params) {
			final String name = params[0];
			// only if it's not the original item, search if it's present
			final boolean ret = !mItem.equals(name) && mItemsInList.contains(name);
			return ret;
		}
	}

	protected final class FillItemList extends AsyncTask<Void, Void, Void> {

		/**
		 * Does nothing without a list id. It reads column 0 of each row, ignores read errors, and
		 * always closes the cursor.
		 */
		@Override
		protected Void doInBackground(Void... params) {
			if (mSlId != -1) {
				Cursor cursor = mDb.getItemsOfList(mSlId);
				try {
					while (cursor.moveToNext()) {
						mItemsInList.add(cursor.getString(0));
					}
				} catch (Exception e) {
					// nop
				} finally {
					cursor.close();
				}
			}
			return null;
		}
	}

	/**
	 * Looks up the user category for the name and shop. Any Throwable gives "", which clears the
	 * field when onPostExecute sets it.
	 */
	protected final class UserCatTask extends AsyncTask<Object, Void, String> {

		@Override
		protected void onPostExecute(String result) {
			mUserCatEditText.setText(result);
		}

		@Override
		protected String doInBackground(Object... params) {
			try {
				final String name = (String) params[0];
				final long id = ((Long) params[1]).longValue();
				return mDb.getUserCategoryNew(name, id);
			} catch (Throwable e) {
				// fail silently
				return "";
			}
		}
	}
}
