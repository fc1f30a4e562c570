/*
 * Shows entries from SLApp.getExtraInfoLatest, filtered by the "multi_id" extra, a start date, a
 * shop toggle and an optional category, and lets the user check rows to add. Each checked row is
 * copied into mItems and its id into mCheckedIds, so a selection survives later cursor changes. On
 * OK, updateDB adds every copied row to a list chosen by its shop_id. mTime and the selection are
 * kept in the saved instance state. The filters, the date offset and the flipper page are kept in
 * SharedPreferences. After any filter change, changeCursor must be called to requery.
 */
package de.ixsatro.slf;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.os.Build;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.text.format.Time;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CheckedTextView;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ToggleButton;
import android.widget.ViewFlipper;

import java.util.ArrayList;
import java.util.HashMap;

public final class AddActivity extends ThemedActivity
		implements View.OnClickListener, AdapterView.OnItemClickListener,
		DatePickerDialog.OnDateSetListener, SLEditAdapter.Callback {

	/**
	 * Preference keys shared by the listeners below: the flipper page, the date offset in
	 * milliseconds, the shop filter and the category filter.
	 */
	protected static final String KEY_TOGGLE_STATE = "toggle_state";
	protected static final String KEY_DAY_DIFF = "day_diff";
	protected static final String KEY_SHOP_FILTER = "toggle_shop_filter";
	protected static final String KEY_CAT_FILTER = "use_cats_filter";

	/**
	 * Start date for the query. Fields may be set out of range and are normalized later in
	 * changeCursor.
	 */
	private final Time mTime = new Time();
	private final Time mTimeNow = new Time();
	private ListItemCursorAdapter mListAdapter;
	private Button mOkButton;
	/**
	 * Copies of checked cursor rows keyed by row id, so updateDB can still read them after the
	 * cursor has changed.
	 */
	private HashMap<Long, ContentValues> mItems;
	/**
	 * Checked ids in click order. They are passed both to the adapter and to the query.
	 */
	private ArrayList<Long> mCheckedIds;
	private ViewFlipper mSwitcher;
	/**
	 * Which flipper page is showing, cycling 0, 1, 2. onCreate replays this many showNext calls.
	 */
	protected int mToggleState;
	protected SharedPreferences.Editor mPrefsEditor;
	protected long mCategoryId;
	protected boolean mUseShopIds;
	protected boolean mUseCategories = true;
	private Cursor mCatCursor;

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.add);
		if (savedInstanceState != null) {
			mTime.set(savedInstanceState.getLong("time"));
			mItems = (HashMap<Long, ContentValues>) savedInstanceState.getSerializable("data");
			mCheckedIds = (ArrayList<Long>) savedInstanceState.getSerializable("checked");
		} else {
			mTime.setToNow();
			// Start of today.
			mTime.second = mTime.minute = mTime.hour = 0;
			// The stored offset is subtracted in milliseconds from the start of today. For
			// example, 604,800,000 gives the same time of day one week earlier.
			if(mPrefs.contains(KEY_DAY_DIFF)) {
				mTime.normalize(false);
				mTime.set(mTime.toMillis(false) - mPrefs.getLong(KEY_DAY_DIFF, 0));
			} else {
				// With no stored offset the default is 30 days back. An out-of-range monthDay such
				// as -20 is fixed by normalize in changeCursor.
				mTime.monthDay -= 30;
			}
			mItems = new HashMap<Long, ContentValues>();
			mCheckedIds = new ArrayList<Long>();
			// Runs only on a fresh start, not after a restore.
			ListItemCursorAdapter.recache();
		}
		mCatCursor = SLApp.getInstance().getCategories();
		SimpleCursorAdapter adapter = new SimpleCursorAdapter(this, android.R.layout.simple_spinner_item,
				mCatCursor, SLApp.FROM_NAME, SLApp.TO_TEXT1);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		final Spinner categories = (Spinner) findViewById(R.id.categories);
		categories.setAdapter(adapter);
		categories.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				mCategoryId = id;
				changeCursor();
			}
			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				// ignore
			}
		});
		// Seeds the category from the spinner's current row so the first query has a value before
		// any selection event.
		mCategoryId = categories.getSelectedItemId();
		
		ListView listView = (ListView) findViewById(R.id.list);
		listView.setOnItemClickListener(this);
		mListAdapter = new ListItemCursorAdapter(this, this, null);
		// The adapter is given the checked ids so their rows can show as checked regardless of
		// their stored status.
		mListAdapter.setStatusOverride(mCheckedIds);
		listView.setAdapter(mListAdapter);
		changeCursor();
		// The editor must exist before the setChecked calls below, because setChecked fires these
		// listeners when the state changes.
		mPrefsEditor = mPrefs.edit();
		final ToggleButton shopToggle = (ToggleButton) findViewById(R.id.toggle_shop);
		shopToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				mUseShopIds = isChecked;
				mPrefsEditor.putBoolean(KEY_SHOP_FILTER, isChecked).apply();
				changeCursor();
			}
		});
		// The shop filter defaults to on and the category filter to off. setChecked then fires the
		// listener only if the value differs from the widget's current state.
		mUseShopIds = mPrefs.getBoolean(KEY_SHOP_FILTER, true);
		shopToggle.setChecked(mUseShopIds);
		final CheckBox useCatsCb = (CheckBox) findViewById(R.id.use_categories);
		useCatsCb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				mUseCategories = isChecked;
				categories.setEnabled(isChecked);
				mPrefsEditor.putBoolean(KEY_CAT_FILTER, isChecked).apply();
				changeCursor();
			}
		});
		mUseCategories = mPrefs.getBoolean(KEY_CAT_FILTER, false);
		useCatsCb.setChecked(mUseCategories);
		mSwitcher = (ViewFlipper) findViewById(R.id.switcher);
		findViewById(R.id.switch_views).setOnClickListener(this);
		findViewById(R.id.time_select).setOnClickListener(this);
		mOkButton = (Button) findViewById(R.id.ok);
		mOkButton.setOnClickListener(this);
		findViewById(R.id.cancel).setOnClickListener(this);
		mToggleState = mPrefs.getInt(KEY_TOGGLE_STATE, 0);
		// Restores the last flipper page by advancing from the first child the stored number of
		// times.
		for(int i = 0; i < mToggleState; ++i) {
			mSwitcher.showNext();
		}
		// Restored state may already hold checked ids, so the OK button starts enabled in that
		// case.
		mOkButton.setEnabled(!mCheckedIds.isEmpty());
	}
	
	@Override
	protected void onDestroy() {
		mCatCursor.close();
		super.onDestroy();
	}

	@Override
	protected void onSaveInstanceState(final Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putLong("time", mTime.toMillis(false));
		outState.putSerializable("data", mItems);
		outState.putSerializable("checked", mCheckedIds);
	}

	protected void changeCursor() {
		// Normalizing first turns out-of-range fields set by onCreate or onDateSet into a real
		// date before converting it to milliseconds.
		mTime.normalize(false);
		final long currentTime = mTime.toMillis(false);
		((Button) findViewById(R.id.time_select)).setText(
				DateUtils.formatDateTime(this, currentTime,
						DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL));
		// A category id of -1 is passed when the category filter is off. The checked ids go into
		// the query as well.
		Cursor cursor = SLApp
				.getInstance()
				.getExtraInfoLatest(
						getIntent().getLongExtra("multi_id", -1), currentTime, mUseShopIds,
						mUseCategories ? mCategoryId : -1,
								mCheckedIds);
		// The activity manages the new cursor's lifecycle, and changeCursor swaps it into the list
		// adapter.
		startManagingCursor(cursor);
		mListAdapter.changeCursor(cursor);
	}
		
	@Override
	protected Dialog onCreateDialog(final int id) {
		Context c = this;
		// Before Honeycomb the inflater and builder use a context wrapped in the platform Theme.
		// The date picker uses the activity directly.
		if(SLApp.apiLevel() < Build.VERSION_CODES.HONEYCOMB) {
			c = new ContextThemeWrapper(this, android.R.style.Theme);
		}
		final LayoutInflater factory = LayoutInflater.from(c);
		final View helpView;
		AlertDialog.Builder builder = new AlertDialog.Builder(c);
		switch (id) {
		case R.id.time_select:
			// The picker opens on mTime's current year, zero-based month and day.
			return new DatePickerDialog(this, this,
					mTime.year, mTime.month, mTime.monthDay);
		case R.string.help:
			helpView = factory.inflate(R.layout.dialog_help, null);
			builder.setView(helpView).setTitle(R.string.help);
			((TextView) helpView.findViewById(android.R.id.text1))
					.setText(getText(R.string.help_add));
			break;
		case R.string.about:
			MainActivity.onCreateAboutDialog(builder, this, SLApp
					.getInstance(), factory);
			break;
		}
		// Help and about fill the builder and fall through to here. An unknown id yields an empty
		// dialog.
		return builder.create();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ok:
			// There is no break here: OK sets the result, writes the items, then falls through to
			// finish like cancel.
			setResult(RESULT_OK);
			updateDB();
		case R.id.cancel:
			finish();
			break;
		case R.id.switch_views:
			mSwitcher.showNext();
			++mToggleState;
			// Wraps after three pages, so the stored value stays in 0..2.
			if(mToggleState == 3) {
				mToggleState = 0;
			}
			mPrefsEditor.putInt(KEY_TOGGLE_STATE, mToggleState).apply();
			break;
		case R.id.time_select:
			showDialog(R.id.time_select);
			break;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		performItemClick(view, position, id);
	}

	private void performItemClick(View view, int position, long id) {
		final CheckedTextView cb = (CheckedTextView) view
				.findViewById(R.id.sl_item_status);
		// The new state is the inverse of the row's CheckedTextView, which is updated right away.
		boolean isChecked = !cb.isChecked();
		cb.setChecked(isChecked);
		if (isChecked) {
			final Cursor c = mListAdapter.getCursor();
			// The cursor row is copied only if the position is still valid. Otherwise nothing is
			// recorded even though the checkbox was toggled.
			if (c.moveToPosition(position)) {
				ContentValues cv = new ContentValues();
				DatabaseUtils.cursorRowToContentValues(c, cv);
				mItems.put(id, cv);
				mCheckedIds.add(id);
			}
		} else {
			mItems.remove(id);
			// id is a primitive long, so this resolves to remove(Object) and removes the value
			// rather than an index.
			mCheckedIds.remove(id);
		}
		mOkButton.setEnabled(!mCheckedIds.isEmpty());
	}

	@Override
	public void onDateSet(DatePicker view, int year, int monthOfYear,
			int dayOfMonth) {
		mTime.year = year;
		mTime.month = monthOfYear;
		mTime.monthDay = dayOfMonth;
		// don't allow a date later than today
		mTime.normalize(false);
		mTimeNow.setToNow();
		mTimeNow.second = 0;
		mTimeNow.hour = 0;
		mTimeNow.normalize(false);
		// A date after the current moment is clamped to it.
		if(mTimeNow.before(mTime)) {
			mTime.set(mTimeNow);
		}
		// Stores how far back the chosen date lies from now, so the next fresh start reopens at
		// the same relative offset.
		mPrefsEditor.putLong(KEY_DAY_DIFF, mTimeNow.toMillis(false)
				- mTime.toMillis(false)).apply();
		changeCursor();
	}

	private void updateDB() {
		if (!mItems.isEmpty()) {
			long multiId = getIntent().getLongExtra(
					"multi_id", -1);
			// Caches the target list per shop_id. For rows with shop ids 5, 5 and 7, only two
			// lookups are made.
			HashMap<Long,Long> shopLists = new HashMap<Long, Long>();
			SLApp app = SLApp.getInstance();
			for (ContentValues d : mItems.values()) {
				Long shopId = d.getAsLong("shop_id");
				Long listId = shopLists.get(shopId);
				if(listId == null) {
					listId = app.listIdForShopIdInMulti(multiId, shopId);
					// A lookup result of -1 means no list matches that shop, so the first list of
					// the multi is used instead.
					if(listId == -1) {
						// try to find any list
						listId = app.firstListIdForMulti(multiId);
					}
					shopLists.put(shopId, listId);
				}
				// Field values come from the columns copied in performItemClick. The two zero
				// arguments are passed unchanged for every item.
				app.addItem(listId,
						d.getAsString("item"),
						d.getAsFloat("qty"), d
								.getAsString("unit"), d
								.getAsString("brand"), 0, 0, d
								.getAsFloat("price"),
								d.getAsBoolean("sp_offer"),
								d.getAsString("user_cat"));
			}
		}
	}

	@Override
	public void doClick(View v) {
		// The clicked view's tag holds the row id, and the adapter maps that id back to a list
		// position.
		long id = (Long) v.getTag();
		performItemClick(v, mListAdapter.getPositionForId(id), id);
	}
	
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu_add, menu);
        return true;
    }
	
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case R.id.help:
        	showDialog(R.string.help);
            return true;
        case R.id.about:
        	showDialog(R.string.about);
            return true;
        }
        // Every menu selection is reported as handled, including ids not listed above.
        return true;
    }
}
