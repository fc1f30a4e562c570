/*
 * Shows, for the good chosen in a spinner, the shops and prices recorded for it, merging rows with
 * equal shop name, address, comment and price into one entry spanning its earliest to latest day.
 * Each spinner selection queries the database, builds sList with fillListFromCursor, wraps it in
 * PCSA and re-applies the sort spinner's order, either price ascending or newest first. Tapping a
 * row either moves the item inside an existing multi, when both the "multi_id" and "_id" extras
 * were given, or opens ChooseMultiActivity, whose result in onActivityResult adds the item to a
 * chosen or new multi through addToList. Selection and list state live in static fields shared by
 * the listeners and the result callback. mGoodsNameStatement resolves a good's name and is closed
 * in onDestroy.
 */
package de.ixsatro.slf;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.SimpleCursorAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

/**
 * 
 * Display prices from different shops.
 * 
 */
public final class PriceCompActivity extends ThemedActivity {
	/**
	 * 
	 * Adapter that formats prices and date ranges.
	 * 
	 */
	private static final class PCSA extends SimpleAdapter {
		/**
		 * Expects each map's "price" to hold a Float and its "day" to hold a two-element long
		 * array of start and end times, as fillListFromCursor builds them.
		 */
		public PCSA(final Context context, final ArrayList<HashMap<String, ?>> data, final int resource,
				final String[] from, final int[] to) {
			super(context, data, resource, from, to);

			// Price and date views get custom text; returning false for every other view lets
			// SimpleAdapter bind its value as plain text.
			super.setViewBinder(new ViewBinder() {
				/**
				 * Set different representations for price and dates.
				 * 
				 * @see android.widget.SimpleAdapter.ViewBinder#setViewValue(android.view.View, java.lang.Object, java.lang.String)
				 */
				public boolean setViewValue(View view, Object data, String textRepresentation) {
					switch (view.getId()) {
					case R.id.price:
						((TextView) view).setText(Helpers.currencyToString((Float) data));
						return true;
					case R.id.date:
						// Index 0 is the earliest day and index 1 the latest, so a single day
						// shows as one date.
						long[] days = (long[]) data;
						((TextView) view).setText(DateUtils.formatDateRange(context, days[0], days[1],
								DateUtils.FORMAT_SHOW_DATE));
						return true;
					default:
						return false;
					}
				}

			});
		}
	}

	/**
	 * Rows currently shown; sorted in place by the sort spinner and read by position in the row
	 * click handler, so its order always matches the adapter's.
	 */
	private static ArrayList<HashMap<String, ?>> sList;

	// multi_id of the already existing multi where prices are compared
	private static long sMultiId;
	// identifies item in multi where prices are compared
	private static long sItemId;

	// id of the selected row
	private static long sSelectedId;
	// shop id of the selected row
	private static long sShopId;

	private SQLiteStatement mGoodsNameStatement;
	private int idIdx;
	private int shopIdx;
	/**
	 * -1 marks that the column indices have not been looked up yet.
	 */
	private int nameIdx = -1;
	private int addrIdx;
	private int descIdx;
	private int priceIdx;
	private int dayIdx;

	// set when an item is selected and used when sorting
	private PCSA mAdapter;

	/**
	 * Linear search for an entry whose name, address, comment and price all equal the given
	 * values, where null matches only null; returns null when none matches. Rows "A", "Main St",
	 * null, 1.99 and "A", "Main St", null, 1.99 match, while a price of 2.49 does not.
	 */
	private HashMap<String, ?> getEntry(ArrayList<HashMap<String, ?>> list, String name, String address,
			String description, Float price) {
		final HashMap<String, ?> result;
		final int size = list.size();
		int i = 0;
		while (true) {
			if (i < size) {
				HashMap<String, ?> entry = list.get(i);
				if (entry != null) {
					final boolean nameEquals = name != null ? name.equals(entry.get("name")) : entry
							.get("name") == null;
					final boolean addressEquals = address != null ? address.equals(entry.get("address"))
							: entry.get("address") == null;
					final boolean descriptionEquals = description != null ? description.equals(entry.get("comment"))
							: entry.get("comment") == null;
					final boolean priceEquals = price != null ? price.equals(entry.get("price")) : entry
							.get("price") == null;
					if (nameEquals && addressEquals && descriptionEquals && priceEquals) {
						result = entry;
						break;
					}
				}
				// try next
				++i;
			} else {
				result = null;
				break;
			}
		}
		return result;
	}

	/**
	 * Reads the cursor from its current position to the end, so a fresh cursor yields all rows;
	 * each call returns a new list.
	 */
	protected ArrayList<HashMap<String, ?>> fillListFromCursor(Cursor shops) {
		final ArrayList<HashMap<String, ?>> list;
		if (-1 == nameIdx) {
			// column indices are looked up only once
			idIdx = shops.getColumnIndex("_id");
			shopIdx = shops.getColumnIndex("shop_id");
			nameIdx = shops.getColumnIndex("name");
			addrIdx = shops.getColumnIndex("address");
			descIdx = shops.getColumnIndex("comment");
			priceIdx = shops.getColumnIndex("price");
			dayIdx = shops.getColumnIndex("day");
		}

		list = new ArrayList<HashMap<String, ?>>();

		while (shops.moveToNext()) {
			final String name;
			final String address;
			final String description;
			final Float price;
			final long day;

			name = shops.getString(nameIdx);
			address = shops.getString(addrIdx);
			description = shops.getString(descIdx);
			// The price is boxed so getEntry can compare it with equals against stored Float
			// values.
			price = Float.valueOf(shops.getFloat(priceIdx));
			day = shops.getLong(dayIdx);

			HashMap<String, ?> entry = getEntry(list, name, address, description, price);
			if (entry == null) {
				HashMap<String, Object> sld = new HashMap<String, Object>();
				list.add(sld);
				// A merged entry keeps the _id and shop_id of the first row of its group.
				final long id = shops.getLong(idIdx);
				final long shopId = shops.getLong(shopIdx);
				sld.put("_id", id);
				sld.put("shop_id", shopId);
				sld.put("name", name);
				sld.put("address", address);
				sld.put("comment", description);
				sld.put("price", price);
				// The range starts as one day; later matching rows widen it in place.
				sld.put("day", new long[] { day, day });
			} else {
				// extend the date range of the existing entry
				final long[] date = (long[]) entry.get("day");
				// The long array is shared with the map, so updating it changes the entry
				// directly: a range from 10 to 20 widens to 5 to 20 for day 5, and to 5 to 25 for
				// day 25.
				date[0] = Math.min(date[0], day);
				date[1] = Math.max(date[1], day);
			}
		}
		return list;
	}

	/**
	 * Show list of matching shops and their prices.
	 * 
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.price_comp);

		// refilter list
		sList = null;
		final Intent intent = getIntent();
		sMultiId = intent.getLongExtra("multi_id", SLApp.NO_ENTRY_ID);
		sItemId = intent.getLongExtra("_id", SLApp.NO_ENTRY_ID);
		// Static selection state is reset because statics keep values from earlier instances.
		sSelectedId = SLApp.NO_ENTRY_ID;
		sShopId = SLApp.NO_ENTRY_ID;
		final SLApp app = SLApp.getInstance();
		final Cursor items = app.getGoodsWithCategories(false);
		startManagingCursor(items);
		final Spinner items_spin = (Spinner) findViewById(R.id.item);
		final SimpleCursorAdapter items_adapt = new SimpleCursorAdapter(this, android.R.layout.simple_spinner_item, items,
				SLApp.FROM_NAME, SLApp.TO_TEXT1);
		items_adapt.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		items_spin.setAdapter(items_adapt);

		final String[] listFrom = { "name", "address", "comment", "price", "day" };

		final int[] listTo = { R.id.shop_view_name, R.id.shop_view_address, R.id.shop_view_description, R.id.price, R.id.date, };

		final ListView lv;
		lv = (ListView) findViewById(R.id.list);
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			/*
			 * (non-Javadoc)
			 * @see android.widget.AdapterView.OnItemClickListener#onItemClick(android.widget.AdapterView, android.view.View, int, long)
			 */
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

				// The position indexes sList directly, which is valid because sorting reorders
				// sList itself and notifies the adapter.
				sSelectedId = (Long) sList.get(position).get("_id");
				sShopId = (Long) sList.get(position).get("shop_id");
				// With both extras present the item is moved within that multi; otherwise the user
				// first picks a multi, and the layout id serves as the request code matched in
				// onActivityResult.
				if(SLApp.NO_ENTRY_ID!=sMultiId && SLApp.NO_ENTRY_ID!=sItemId){
					moveInList(sSelectedId,sShopId);
				}else{
					final Intent intent = new Intent(PriceCompActivity.this, ChooseMultiActivity.class);

					startActivityForResult(intent, R.layout.choose_list);

				}

			}
		});

		items_spin.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			/*
			 * (non-Javadoc)
			 * @see android.widget.AdapterView.OnItemSelectedListener#onItemSelected(android.widget.AdapterView,
			 * android.view.View, int, long)
			 */
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// The id is the goods row id from the spinner's cursor.
				final Cursor shops = app.getExtraShopAndPrice(id);
				startManagingCursor(shops);
				// sList and mAdapter are replaced together so clicks and sorting always act on the
				// list being shown.
				lv.setAdapter(mAdapter = new PCSA(parent.getContext(), sList = fillListFromCursor(shops), R.layout.price_comp_view,
						listFrom, listTo));
				// The rows follow the sort spinner (once onCreate has set its listener), not the
				// query's price order.
				final Spinner sort = (Spinner) findViewById(R.id.sort);
				if (sort.getOnItemSelectedListener() != null) {
					sort.getOnItemSelectedListener().onItemSelected(sort, null, sort.getSelectedItemPosition(), 0);
				}
			}

			/*
			 * (non-Javadoc)
			 * @see android.widget.AdapterView.OnItemSelectedListener#onNothingSelected(android.widget.AdapterView)
			 */
			@Override
			public void onNothingSelected(AdapterView<?> parent) {

			}
		});

		final String select = intent.getStringExtra("item");
		// An "item" extra preselects the good with that name; if no spinner row has its id, the
		// selection stays as it is.
		if (select != null && select.length() > 0) {
			final long selId = app.idForName("goods", select);
			for (int i = 0, size = items_spin.getCount(); i < size; ++i) {
				if (items_spin.getItemIdAtPosition(i) == selId) {
					items_spin.setSelection(i);
					break;
				}
			}
		}

		final Spinner sort;
		sort = (Spinner) findViewById(R.id.sort);
		sort.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			public void onItemSelected(final AdapterView<?> parent, final View view, final int position, final long id) {
				if (sList != null) {
					final Comparator<HashMap<String, ?>> c;
					// Position 0 sorts by price ascending; any other position sorts by the range
					// start, newest first.
					if (position == 0) {
						c = new Comparator<HashMap<String, ?>>() {

							public int compare(final HashMap<String, ?> lhs, final HashMap<String, ?> rhs) {
								return ((Float) lhs.get("price")).compareTo((Float) rhs.get("price"));
							}

						};
					} else {
						c = new Comparator<HashMap<String, ?>>() {

							public int compare(final HashMap<String, ?> lhs, final HashMap<String, ?> rhs) {
								// negated so the latest is on top
								return -Long.valueOf(((long[]) lhs.get("day"))[0]).compareTo(Long
										.valueOf(((long[]) rhs.get("day"))[0]));
							}

						};
					}
					Collections.sort(sList, c);
					// The adapter holds sList itself, so notifying is enough to show the new
					// order.
					mAdapter.notifyDataSetChanged();
				}
			}

			public void onNothingSelected(final AdapterView<?> parent) {
			}

		});

		// need goods_id to get name of item
		mGoodsNameStatement = app.getGoodsNameStatement();
	}

	/**
	 * Close {@link #mGoodsNameStatement}.
	 * 
	 * @see android.app.Activity#onDestroy()
	 */
	@Override
	protected void onDestroy() {
		mGoodsNameStatement.close();
		sList = null;
		super.onDestroy();
	}

	/**
	 * Only the chooser's request code is handled; result codes other than these two are ignored.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		long multiId;
		long listId;

		if (requestCode == R.layout.choose_list) {

			final SLApp app = SLApp.getInstance();
			final int strId;

			if (resultCode == RESULT_OK) {

				multiId = data.getLongExtra("_id", SLApp.NO_ENTRY_ID);
				if (multiId != SLApp.NO_ENTRY_ID) {

					// No list id is given, so addToList looks up or creates the list for sShopId
					// in the chosen multi.
					listId = SLApp.NO_ENTRY_ID;
					strId = R.string.created_item_in_existing_list;
					addToList(multiId, listId, strId);
				}

			} else if (resultCode == RESULT_FIRST_USER) {

				// RESULT_FIRST_USER asks for a new multi with a new list for the selected shop.
				multiId = app.createMulti();
				listId = app.createShoppingList(multiId, SLEditActivity.getStartDate(), true,sShopId);

				strId = R.string.created_new_list_for_item;
				addToList(multiId, listId, strId);

			}

		}

	}

	/**
	 * Loads the selected row's details, resolves the good's name, finds or creates the target list
	 * and adds the item there, then shows strId as a toast. Nothing is added when the details
	 * query returns no row.
	 */
	void addToList(long multiId, long listId, int strId) {

		final SLApp app = SLApp.getInstance();
		final long goodsId;
		final String unit;
		final String brand;
		final float price;

		final Cursor item = app.getExtraInfo(sSelectedId);

		try {

			if (item.moveToFirst()) {
				goodsId = item.getLong(item.getColumnIndex("good_id"));
				// The good's id fills the statement's single parameter before it is run.
				mGoodsNameStatement.bindLong(1, goodsId);

				final String itemName = mGoodsNameStatement.simpleQueryForString();
				unit = item.getString(item.getColumnIndex("unit"));
				brand = item.getString(item.getColumnIndex("brand"));
				price = item.getFloat(item.getColumnIndex("price"));

				// A missing list id means the list for sShopId in this multi is looked up and
				// created if none exists.
				if (listId == SLApp.NO_ENTRY_ID) {
					listId = app.listIdForShopIdInMulti(multiId, sShopId);
					if (listId == SLApp.NO_ENTRY_ID) {
						listId = app.createShoppingList(multiId, SLEditActivity.getStartDate(), true, sShopId);
					}
				}
				app.addItem(listId, itemName, 1, unit, brand, 0, 0, price, false, null);

				Toast.makeText(app, strId, Toast.LENGTH_SHORT).show();
			}

		} finally {
			// The finally block closes the details cursor even when a query throws.
			if (item != null) {
				item.close();
			}

		}
	}
	
	// moves the item of the existing multi to the list of the given shop
	void moveInList(long selectedId,long shopId){

		final SLApp app = SLApp.getInstance();
		final long goodsId;
		final String unit;
		final String brand;
		final float price;

		final Cursor item = app.getExtraInfo(sSelectedId);
		try {

			if (item.moveToFirst()) {
				goodsId = item.getLong(item.getColumnIndex("good_id"));
				mGoodsNameStatement.bindLong(1, goodsId);

				final String itemName = mGoodsNameStatement.simpleQueryForString();
				unit = item.getString(item.getColumnIndex("unit"));
				brand = item.getString(item.getColumnIndex("brand"));
				price = item.getFloat(item.getColumnIndex("price"));

				final int strId;
				long listId;

				// The target is the list of the given shop within the multi from the intent; if
				// none exists it is created and the toast says so.
				listId = app.listIdForShopIdInMulti(sMultiId, shopId);
				if (SLApp.NO_ENTRY_ID == listId) {
					listId = app.createShoppingList(sMultiId, SLEditActivity.getStartDate(), true, shopId);
					
					strId = R.string.created_new_list_for_item;
				} else {
				
					strId = R.string.moved_item;
				}

				// The existing item sItemId is edited with the target list and the selected row's
				// name, unit, brand and price.
				app.editItem(listId, sItemId, itemName, -1, unit, brand, -1,
						-1, price, null, null);
				Toast.makeText(app, strId, Toast.LENGTH_SHORT).show();

			}

		} finally {
			if (item != null) {
				item.close();
			}

		}
	
	}
	
}
