/*
 * Lists the items of one shopping list, chosen by the multi id in the intent, in tabs for
 * unassigned, dropped and stored items, so each item can be put on a shelf or dropped. A retained
 * AddToStoreroomFragment owns the three item lists and the shelves cursor so they survive
 * recreation. The activity installs the shelves adapter statically and then builds one
 * AddToStoreroomAdapter per status over those lists. Row buttons call back into storeItem or
 * dropItem. These move the item between lists, refresh all three adapters and set the stored list
 * and multi id as the activity result.
 */
package de.ixsatro.slf.storeroom;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TabHost;

import de.ixsatro.slf.R;
import de.ixsatro.slf.SLApp;
import de.ixsatro.slf.ThemedFragmentActivity;
import de.ixsatro.slf.storeroom.AddToStoreroomAdapter.Item;
import de.ixsatro.slf.storeroom.AddToStoreroomAdapter.OnStoreChangeListener;

import java.util.ArrayList;

public final class AddToStoreroomActivity extends ThemedFragmentActivity implements OnStoreChangeListener
{

	private AddToStoreroomFragment mFragment;
	private long mMultiId;

	private AddToStoreroomAdapter mOpenAdapter;
	private AddToStoreroomAdapter mStoredAdapter;
	private AddToStoreroomAdapter mDroppedAdapter;
	private SimpleCursorAdapter mShelvesAdapter;


	private TabHost getTabHost()
	{ return (TabHost)findViewById(android.R.id.tabhost); }

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.add_to_storeroom);

		TabHost tabHost = getTabHost();
		if (tabHost != null) {
			tabHost.setup();
			// The open tab is added only when the layout contains its container, so a layout
			// without it shows just the dropped and stored tabs.
			if (findViewById(R.id.tab_open) != null) {
				tabHost.addTab(tabHost.newTabSpec("1")
				.setIndicator(getString(R.string.unassigned)).setContent(R.id.tab_open));
			}
			tabHost.addTab(tabHost.newTabSpec("2")
			.setIndicator(getString(R.string.dropped)).setContent(R.id.tab_dropped));
			tabHost.addTab(tabHost.newTabSpec("3")
			.setIndicator(getString(R.string.stored)).setContent(R.id.tab_stored));
		}


		FragmentManager fm = getSupportFragmentManager();
		String FRAGMENT_TAG = "add_to_storeroom_fragment";
		// On first start a new fragment loads the items; after recreation the retained fragment
		// already holds them and init does nothing, while a fragment restored after the process
		// was killed loads them anew.
		if (savedInstanceState == null) {
			mFragment = new AddToStoreroomFragment();
			fm.beginTransaction().add(mFragment, FRAGMENT_TAG).commit();
			// A missing extra yields -1.
			mMultiId = getIntent().getLongExtra("multi_id", -1);
			mFragment.init(mMultiId);
		}
		else {
			mFragment = (AddToStoreroomFragment)fm.findFragmentByTag(FRAGMENT_TAG);
			// onSaveInstanceState writes "_id" only for a real id, so a missing key falls back to
			// -1 here.
			mMultiId = savedInstanceState.getLong("_id", -1);
			mFragment.init(mMultiId);
		}

		mShelvesAdapter = new SimpleCursorAdapter(this, android.R.layout.simple_spinner_item,
		mFragment.getShelvesCursor(), SLApp.FROM_NAME, SLApp.TO_TEXT1);
		mShelvesAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		// This has to happen before the item adapters are built, because their spinners take the
		// static shelves adapter and the id-to-position map is built here from the cursor's rows
		// at this moment.
		AddToStoreroomAdapter.setShelveAdapter(mShelvesAdapter);

		mOpenAdapter = new AddToStoreroomAdapter(mFragment.getListForStatus(SLApp.STORE_OPEN), this, SLApp.STORE_OPEN);
		mStoredAdapter = new AddToStoreroomAdapter(mFragment.getListForStatus(SLApp.STORE_STORED), this, SLApp.STORE_STORED);
		mDroppedAdapter = new AddToStoreroomAdapter(mFragment.getListForStatus(SLApp.STORE_DROPPED), this, SLApp.STORE_DROPPED);

		((ListView)findViewById(R.id.list_open)).setAdapter(mOpenAdapter);
		((ListView)findViewById(R.id.list_stored)).setAdapter(mStoredAdapter);
		((ListView)findViewById(R.id.list_dropped)).setAdapter(mDroppedAdapter);
	}



	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		if (mMultiId != -1) outState.putLong("_id", mMultiId);
		super.onSaveInstanceState(outState);
	}



	public void dropItem(Item item)
	{
		// Item defines no equals, so remove matches this exact instance in the list its current
		// status selects; the status is changed only after removal so the right list is searched.
		mFragment.getListForStatus(item.mStatus).remove(item);
		item.mStatus = SLApp.STORE_DROPPED;
		mFragment.getListForStatus(SLApp.STORE_DROPPED).add(item);
		notifyAdaptersChanged();
	}

	public void storeItem(Item item)
	{
		mFragment.getListForStatus(item.mStatus).remove(item);
		item.mStatus = SLApp.STORE_STORED;
		mFragment.getListForStatus(SLApp.STORE_STORED).add(item);
		notifyAdaptersChanged();
	}

	protected void notifyAdaptersChanged()
	{
		mOpenAdapter.notifyDataSetChanged();
		mStoredAdapter.notifyDataSetChanged();
		mDroppedAdapter.notifyDataSetChanged();
		// The result is reset after every move, so whenever the activity finishes the caller gets
		// the current stored list (Item is Serializable) together with the multi id.
		setResult(RESULT_OK, new Intent().putExtra("added_to_storeroom", mFragment.getListForStatus(SLApp.STORE_STORED))
			.putExtra("multi_id", mMultiId));
	}



	/**
	 * Fragment taking on configuration changes
	 */
	public static final class AddToStoreroomFragment extends Fragment
	{
		private Cursor mShelvesCursor;
		private final ArrayList<Item> mOpenList = new ArrayList<Item>();
		private final ArrayList<Item> mStoredList = new ArrayList<Item>();
		private final ArrayList<Item> mDroppedList = new ArrayList<Item>();
		/**
		 * -1 means no items have been loaded yet; init uses it as its load-once guard.
		 */
		private long mMultiId = -1;

		public AddToStoreroomFragment() {}

		@Override public void onCreate(Bundle savedInstanceState)
		{
			super.onCreate(savedInstanceState);
			// Retaining keeps this instance, its lists and its open cursor across activity
			// recreation, so init finds mMultiId already set and loads nothing twice.
			setRetainInstance(true);
		}

		@Override public void onDestroy()
		{
			// The cursor opened in init is closed only when the fragment is finally destroyed, not
			// on configuration changes.
			if (mShelvesCursor != null) {
				mShelvesCursor.close();
				mShelvesCursor = null;
			}
			super.onDestroy();
		}

		/**
		 *  Loads the shopping list items into one of the array lists just once
		 *  (even in case of configuration changes).
		 */
		public void init(long multi_id)
		{
			// The items are kept in the retained fragment, hence add them
			// just once:
			if (mMultiId == -1) {
				mMultiId = multi_id;

				SLApp app = SLApp.getInstance();
				Cursor c = app.getListItemsForMulti(mMultiId, 0, true, false);
				try {
					if (c.moveToFirst()) {
						long firstShelveId = app.firstStoreroomShelveId();

						final int
						iID = c.getColumnIndex("_id"),
						iItem = c.getColumnIndex("item"),
						iQty = c.getColumnIndex("qty"),
						iUnit = c.getColumnIndex("unit"),
						iBrand = c.getColumnIndex("brand");

						do {
							final long id = c.getLong(iID);
							final String item = c.getString(iItem);
							final float qty = c.getFloat(iQty);
							final String unit = c.getString(iUnit);
							final String brand = c.getString(iBrand);
							// The default shelf is the last one used for an item of the same name;
							// when there is none (-1), the first storeroom shelf is used.
							long shelveId = app.lastShelveIdForItemName(item);
							getListForStatus(SLApp.STORE_OPEN)
							.add(new Item(id, item, qty, unit, brand, SLApp.STORE_OPEN, shelveId == -1 ? firstShelveId : shelveId));
						}
						while(c.moveToNext());
					}
				}
				finally { c.close(); }

				// The shelves are queried only on the first load; after recreation the activity
				// reuses this same cursor.
				mShelvesCursor = app.queryStoreroomShelves();
			}
		}

		/**
		 *  @return a cursor to a table of storeroom shelves
		 */
		public Cursor getShelvesCursor()
		{ return mShelvesCursor; }

		public ArrayList<Item> getListForStatus(int status)
		{
			switch (status) {
			case SLApp.STORE_OPEN:		return mOpenList;
			case SLApp.STORE_STORED:	return mStoredList;
			case SLApp.STORE_DROPPED:	return mDroppedList;
			// An unknown status falls back to the open list.
			default:	return mOpenList;
			}
		}
	}

}
