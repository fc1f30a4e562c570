/*
 * Shows stored price entries in an expandable list, grouped either by shop or by good, with a
 * second tab where the user narrows them by price range, date range and include or exclude lists
 * for item, shop and brand names. The filter tab keeps only state in fields; queryChanged turns
 * that state into SQL fragments, hands them to the two RCTAdapter instances as child queries and
 * group cursor conditions, and mCurrentAdapter picks which one the list shows. Context menu
 * actions on the list add or edit entries through ItemEditActivity, delete rows, draw a price
 * chart with achartengine, or write CSV files through ExportAsyncTask, which is held in a static
 * field so it outlives a re-created activity. Positions, filter borders, current filter values and
 * the filter list travel through the saved instance bundle, and the borders are read again from
 * the database each time the filter tab opens.
 */
package de.ixsatro.slf;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.app.DatePickerDialog;
import android.app.DatePickerDialog.OnDateSetListener;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDoneException;
import android.database.sqlite.SQLiteStatement;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.Html;
import android.text.format.DateFormat;
import android.text.format.DateUtils;
import android.text.format.Time;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.AdapterContextMenuInfo;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.ExpandableListView;
import android.widget.ExpandableListView.ExpandableListContextMenuInfo;
import android.widget.ExpandableListView.OnChildClickListener;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ResourceCursorTreeAdapter;
import android.widget.SeekBar;
import android.widget.SimpleCursorAdapter;
import android.widget.Spinner;
import android.widget.TabHost;
import android.widget.TabHost.OnTabChangeListener;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import org.achartengine.GraphicalActivity;
import org.achartengine.chart.PointStyle;
import org.achartengine.chart.TimeChart;
import org.achartengine.model.TimeSeries;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;

/**
 * The activity is its own listener for child clicks, button clicks and tab switches, so those
 * callbacks dispatch on view ids or tab tags inside this class.
 */
public final class ExtraInfoActivity extends ThemedActivity implements OnChildClickListener, View.OnClickListener, OnTabChangeListener {
	/**
	 * Reused by getFilterString, which clears it before each build and returns a new String, so
	 * the buffer never carries text from one filter to the next.
	 */
	private static final StringBuilder sFilterSB = new StringBuilder();
	/**
	 * Holds an index from 0 to 4 that selects both the radio button in sortKeyArray and the column
	 * name in sortKeyStrings.
	 */
	private static final String PREF_SORT_KEY = "ex_sort_key";
	/**
	 * True sorts ascending; it is the default when the preference was never written.
	 */
	private static final String PREF_SORT_ASC = "ex_sort_asc";
	/**
	 * The three request codes tell onRequestPermissionsResult which export action to resume once
	 * storage permission is answered.
	 */
	private static final int REQUEST_PERMISSION_WRITE_EXTERNAL_OPTIONS_MENU = 1;
	private static final int REQUEST_PERMISSION_WRITE_EXTERNAL_CONTEXT_MENU = 2;
	private static final int REQUEST_PERMISSION_WRITE_EXTERNAL_SEND_CONTEXT_MENU = 3;
	/**Child Indizes. Diese entsprechen dem Dialog fuer Spreisinformationen + Spezialangebotszeichen*/
	static int[] sChildIdx = null;
	/**Labels der Kinder des Expandable ListViews*/
	static String[] sChildLabels = null;
	/**
	 * Localized names for filter types 0, 1 and 2, set in onCreate; they are static because the
	 * static getFilterString reads them.
	 */
	private static String sItemStr;
	private static String sShopStr;
	private static String sBrandStr;
	/**
	 * Position of the day column inside sChildIdx; appendToCSV formats the field at this position
	 * as a date instead of raw milliseconds.
	 */
	static final int sDateIndex = 6;
	
	/**
	 * Shared by both child query builders, each of which clears it first and returns a fresh
	 * String.
	 */
	private static final StringBuilder sFilterQuery = new StringBuilder();
	
	/**
	 * Localized words for exclude and include, used in filter list entries and in the add dialog
	 * preview.
	 */
	private static String sExcludeStr;
	private static String sIncludeStr;
	
	/**
	 * Static so a running export survives activity re-creation: onCreate shows its progress dialog
	 * again, onDestroy hides it, and onPostExecute sets it back to null.
	 */
	private static ExportAsyncTask sExportTask;
	
	private SLApp mSLApp;
	/**
	 * True groups the list by shop, false groups by good; switch_mode flips it and updateMode
	 * swaps the adapter.
	 */
	private boolean mShopsMode = true;
	/**
	 * mCurrentAdapter always points to one of the other two, chosen by updateMode.
	 */
	private RCTAdapter mShopsGroupAdapter, mGoodsGroupAdapter, mCurrentAdapter;
	
	/**
	 * Group and child of the entry shown in the info dialog; mChildPosMax is the last child index
	 * of that group and bounds the next button.
	 */
	private int mGroupPos, mChildPos, mChildPosMax;
	private FilterAdapter mFilterAdapter;
	/**
	 * Replaced and closed by queryChanged, closed again in onDestroy.
	 */
	private Cursor mShopsGroupCursor, mGoodsGroupCursor;
	
	/**
	 * Set in onPrepareDialog so the previous and next buttons can refill the same dialog.
	 */
	private Dialog mDialog;
	/**
	 * Compiled on first use by getGoodsName and reused by rebinding its single parameter;
	 * onDestroy closes it.
	 */
	private SQLiteStatement mGoodsStatement = null;
	/**
	 * Source of the value spinner in the add filter dialog; a new cursor replaces it each time
	 * that dialog is prepared.
	 */
	private Cursor mValCursor;

	/**
	 * Radio button ids by sort index, filled when the sort dialog is created; index 3 holds the
	 * price button, matching "price" at index 3 of sortKeyStrings.
	 */
	private final int[] sortKeyArray = new int[5]; 
	private final String[] sortKeyStrings = { "name", "day", "brand", "price", "user_cat" };
	/**
	 * Type chosen in the filter type spinner: 0 item, 1 shop, 2 brand.
	 */
	private int mFilterType = 0;
	
	/**
	 * The borders are the full range found in the data, the other pair is the current choice;
	 * queryChanged only adds a condition where a value differs from its border, so values equal to
	 * the borders mean no price filter.
	 */
	private float mFilterPriceMinBorder = -Float.MAX_VALUE, mFilterPriceMaxBorder = Float.MAX_VALUE;
	private float mFilterPriceMin = -Float.MAX_VALUE, mFilterPriceMax = Float.MAX_VALUE;
	
	/**
	 * Dates are milliseconds as stored in the day column, with the same border rule as the prices.
	 */
	private long mFilterDateMinBorder = Long.MIN_VALUE, mFilterDateMaxBorder = Long.MAX_VALUE;
	private long mFilterDateMin = Long.MIN_VALUE, mFilterDateMax = Long.MAX_VALUE;
	
	/**
	 * The four buttons show the current range and open the pickers or the price dialogs.
	 */
	private Button mFilterMinButton, mFilterMaxButton;
	/**
	 * The current listener is the one belonging to the price dialog on screen, so the shared OK
	 * and Cancel handler can call reset on it.
	 */
	private OnSeekBarChangeListener mCurrentSeekBarChangeListener, mMinSeekBarChangeListener, mMaxSeekBarChangeListener;
	
	/**
	 * showChart cycles through these colors and through every PointStyle on its own counters, one
	 * step per new series.
	 */
	private static final int[] CHART_COLORS = new int[] { Color.BLUE, Color.RED, Color.GREEN, Color.CYAN, Color.GRAY, Color.MAGENTA, Color.YELLOW };
	private static final PointStyle[] POINT_STYLES = PointStyle.values();
	
	/**
	 * Abbreviated date with year and no time of day, used for buttons, list rows and the info
	 * dialog.
	 */
	final static int mDateFormatFlags = DateUtils.FORMAT_ABBREV_ALL | 
										DateUtils.FORMAT_SHOW_DATE | 
										DateUtils.FORMAT_SHOW_YEAR;

	private final int mDateFormat = mDateFormatFlags;

	/**
	 * Both pickers are built once in onCreate and moved to the current value with updateDate
	 * before each show.
	 */
	private DatePickerDialog mDateMaxPicker;

	private DatePickerDialog mDateMinPicker;
	
	/**
	 * Pending request while the permission prompt is open; -1 means no pending export, and the
	 * callback is kept only for send.
	 */
	private int mRequestGroupPos = -1;
	private int mRequestChildPos = -1;
	private ExportCallback mRequestExportCallback;

	/**
	 * Returns null when the layout has no tab host; onCreate checks that before adding tabs.
	 */
	private TabHost getTabHost() {
		return (TabHost) findViewById(android.R.id.tabhost);
	}
	/**
	 * Switching to the data tab re-runs the query so filter edits take effect; switching to the
	 * filter tab re-reads the data range and narrows the current values into it.
	 */
	@Override
	public void onTabChanged(String tag) {
		/**Callback wenn Tab gewechselt wurde.*/
		if (tag.equals("data")) {
			queryChanged();
		}
		else {
			Cursor c = null;
			
			try { //Grenzwerte neu abfragen
				// Columns 0 to 3 of this cursor are read as minimum price, maximum price, minimum
				// day and maximum day.
				c = mSLApp.getExtraPriceTimeBorders();
				
				// With no row, the borders, current values and button texts all stay unchanged.
				if (c.moveToFirst()) {
					final float newMinPrice = c.getFloat(0);
					mFilterPriceMinBorder = newMinPrice;
					
					final float newMaxPrice = c.getFloat(1);
					mFilterPriceMaxBorder = newMaxPrice;
					
					final long newMinDate = c.getLong(2);
					mFilterDateMinBorder = newMinDate;
					
					final long newMaxDate = c.getLong(3);
					mFilterDateMaxBorder = newMaxDate;
					
					// Current values are only pulled inward: at first start they are the extreme
					// defaults, so a data range of 0.50 to 9.99 sets them to 0.50 and 9.99, equal
					// to the borders, which means no price condition.
					if (mFilterPriceMin < newMinPrice) {
						mFilterPriceMin = newMinPrice;
					}
					
					if (mFilterPriceMax > newMaxPrice) {
						mFilterPriceMax = newMaxPrice;
					}
					
					if (mFilterDateMin < newMinDate) {
						mFilterDateMin = newMinDate;
					}
					
					if (mFilterDateMax > newMaxDate) {
						mFilterDateMax = newMaxDate;
					}
					
					((Button) findViewById(R.id.filter_from_date)).setText( DateUtils.formatDateTime( ExtraInfoActivity.this, mFilterDateMin, mDateFormatFlags ) );
					((Button) findViewById(R.id.filter_to_date)).setText( DateUtils.formatDateTime( ExtraInfoActivity.this, mFilterDateMax, mDateFormatFlags ) );
					
					((Button) findViewById(R.id.filter_from_price)).setText( Helpers.currencyToString(mFilterPriceMin) );
					((Button) findViewById(R.id.filter_to_price)).setText( Helpers.currencyToString(mFilterPriceMax) );					
				}
			}
			finally {
				// The finally block closes the cursor even when reading a column throws.
				if (c != null) {
					c.close();
				}
			}
		}
	}
	
	/**
	 * Builds the filter list text, for example type 2, value milk, show false gives the exclude
	 * word, a space, the brand word, a colon and milk; types outside 0 to 2 get an empty type
	 * word.
	 */
	static String getFilterString(final ExtraInfoActivity.Filter f) {
		final String typeStr;
		
		switch (f.type) {
			case 0 : typeStr = sItemStr; break;
			case 1 : typeStr = sShopStr; break;
			case 2 : typeStr = sBrandStr; break;
			default : typeStr = "";
		}
		
		sFilterSB.setLength(0);
		
		return sFilterSB.append(f.show ? sIncludeStr : sExcludeStr)
				.append(' ')
				.append(typeStr)
				.append(": ")
				.append(f.value)
				.toString();
	}
	
	/**
	 * The label comes from mFilterType; both callers pass mFilterType as idx, which otherwise
	 * appears only in the exception message.
	 */
	String getFilterNameString(final int idx) {
		/**Gibt den Namen des Filtertyps zurueck
		 * 
		 * @param idx - 0...bezogen auf Artikelname,
		 * 						1...bezogen auf Laden und
		 * 						2...bezogen auf Marke
		 * 
		 * @return String - Name fuer den Filtertyp (1. Element Spinner)
		 * */
		switch (mFilterType) {
			case 0 : return sItemStr;
			case 1 : return sShopStr;
			case 2 : return sBrandStr;
			default : throw new IllegalStateException("No such type: " + idx);
		}
	}
	
	/**
	 * Returns the direction of the first filter of this type; the add dialog uses it to lock the
	 * include or exclude choice, which keeps all filters of one type on the same side as
	 * queryChanged expects when it builds one clause per type.
	 */
	Boolean isFilterAvailableAndInclusive(final int filterIdx) {
		/**Prueft, ob ein Filter bereits existiert
		 * 
		 * @param filterIdx - Filterindex
		 * 
		 * @return Boolean - true, wenn filter vorhanden und inklusiv
		 * 	false, wenn filter vorhanden und exklusiv
		 * 	null, wenn filter nicht vorhanden
		 * */
		final FilterAdapter la = mFilterAdapter;
		final int length = la.getCount();
		
		for (int i = 0; i < length; i++) {
			Filter f = la.getItem(i);			
			if (f.type == filterIdx) {
				return f.show;
			}
		}
		
		return null;
	}
	
	/**
	 * Linear scan for an exact match of type, value and direction; the same value with the other
	 * direction does not count as existing.
	 */
	boolean isFilterExisting(final int type, final String value, final boolean incl) {
		/**Prueft, ob ein Filter bereits existiert
		 * 
		 * @param type - Filtertyp
		 * @param value - Name des Filters
		 * @param incl - inklusiv oder nicht?
		 * 
		 * @return true, wenn Filter bereits da
		 * */
		final FilterAdapter la = mFilterAdapter;
		final int length = la.getCount();
		
		for (int i = 0; i < length; i++) {
			Filter f = la.getItem(i);			
			if (f.type == type && f.value.equals(value) && f.show == incl) {
				return true;
			}
		}
		
		return false;
	}

	/**
	 * Stores where the clicked entry sits, then shows the info dialog; onPrepareDialog fills it
	 * from these fields, and returning true marks the click as handled.
	 */
	@Override
	public boolean onChildClick(ExpandableListView parent, View v,
			int groupPosition, int childPosition, long id) {
		RCTAdapter adapter = (RCTAdapter) ((ExpandableListView) findViewById(R.id.act_extra_list)).getExpandableListAdapter();

		mChildPos = childPosition;
		mGroupPos = groupPosition;
		// A group with 4 children gives 3, so the next button stops at the last child.
		mChildPosMax = adapter.getChildrenCount(groupPosition) - 1;
		
		showDialog(R.layout.dialog_extra_info);
		
		return true;
	}
	
	/**
	 * Time.set splits the milliseconds into local year, month and day; Time months run from 0 like
	 * those of DatePickerDialog, so they pass straight through.
	 */
	private DatePickerDialog datePickerFromLong(final long date, OnDateSetListener onDateSetListener) {
		final Time time = new Time();
		time.set(date);
		
		return new DatePickerDialog(this, onDateSetListener, time.year, time.month, time.monthDay);
	}
	
	/**
	 * Previous and next move within the same group and refill the open dialog; the date and price
	 * buttons do nothing when the data holds a single value, since there is no range to choose
	 * from.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.dia_extra_previous :
				if (mChildPos > 0) {
					mChildPos--;
					updatePriceInfoDialog(mDialog);
				}
				break;
			case R.id.dia_extra_next :
				if (mChildPos < mChildPosMax) {
					mChildPos++;
					updatePriceInfoDialog(mDialog);
				}
				break;
			case R.id.filter_from_date :
				if (mFilterDateMaxBorder != mFilterDateMinBorder) {
					final Time time = new Time();
					time.set(mFilterDateMin);

					mDateMinPicker.updateDate(time.year, time.month, time.monthDay);
					mDateMinPicker.show();
				}
				break;
			case R.id.filter_to_date :
				if (mFilterDateMaxBorder != mFilterDateMinBorder) {
					final Time time = new Time();
					time.set(mFilterDateMax);

					mDateMaxPicker.updateDate(time.year, time.month, time.monthDay);
					mDateMaxPicker.show();
				}
				break;
			case R.id.filter_from_price :
			case R.id.filter_to_price :
				// Equal borders would also give the seek bar a maximum of 0; the button id doubles
				// as the dialog id.
				if (mFilterPriceMaxBorder != mFilterPriceMinBorder) {
					showDialog(v.getId());
				}
				break;
			case R.id.filter_add :
				showDialog(R.layout.dialog_extra_values);
				break;
		}
	}
	
	/**
	 * Managed dialogs are keyed by mixed layout and view ids; this builds each one once, and
	 * onPrepareDialog refreshes the parts that change between shows.
	 */
	@SuppressWarnings("deprecation")
	@Override
	protected Dialog onCreateDialog(final int id) {
		final LayoutInflater dialogInflater;
		final Builder d;
		final ContextThemeWrapper ctx;
		
		if (SLApp.apiLevel() < Build.VERSION_CODES.HONEYCOMB) { //vor Honeycomb mit dem Standard-Theme
			ctx = new ContextThemeWrapper(this, android.R.style.Theme);
		}
		else {
			ctx = this;
		}
		
		dialogInflater = LayoutInflater.from(ctx);
		
		d = new Builder(ctx);
		
		switch (id) {
			// Only the navigation buttons are wired here; the entry data is filled in
			// onPrepareDialog before every show.
			case R.layout.dialog_extra_info : {
				final View dialog = dialogInflater.inflate(R.layout.dialog_extra_info, null);
				
				dialog.findViewById(R.id.dia_extra_previous).setOnClickListener(this);
				dialog.findViewById(R.id.dia_extra_next).setOnClickListener(this);
				
				d.setView(dialog)
				.setTitle(R.string.act_extra_info);
				
				break;
			}
			// One listener on both spinners writes a preview sentence and remembers the chosen
			// value and direction for the OK button.
			case R.layout.dialog_extra_values : {
				final View dialog = dialogInflater.inflate(R.layout.dialog_extra_values, null);

				final Spinner valSpinner = (Spinner) dialog.findViewById(R.id.filter_choose_value);
				final Spinner incExcSpinner = (Spinner) dialog.findViewById(R.id.filter_choose_inc_exc);

				final TextView filterChooseText = (TextView) dialog.findViewById(R.id.filter_choose_text); 
				final StringBuilder valSB = new StringBuilder();
				// One-element arrays give the anonymous listener and the OK handler shared
				// writable slots, since the captured locals themselves must be final.
				final String[] cacheStr = { "" };
				final boolean[] isInc = { true };
				final OnItemSelectedListener osl = new OnItemSelectedListener() {
					@Override
					public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
						final SimpleCursorAdapter sca = (SimpleCursorAdapter) valSpinner.getAdapter();
							
						final Cursor c = sca.getCursor();
						
						// The shared listener reads the value spinner position instead of the
						// callback argument, which belongs to whichever spinner fired.
						if (c.moveToPosition(valSpinner.getSelectedItemPosition())) {
							valSB.setLength(0);
							
							final String val = c.getString(c.getColumnIndex("name"));
							final int incExcPos = incExcSpinner.getSelectedItemPosition();
							// Duplicate check against the current type, with position 0 of the
							// second spinner meaning include.
							final boolean exists = isFilterExisting(mFilterType, val, incExcPos == 0);
							
							if (!exists) {
								valSB.append("<b>")
								.append(incExcPos == 0 ? sIncludeStr : sExcludeStr)
								.append(' ')
								.append(val)
								.append("</b> ");
								
								if (incExcPos == 0) {
									valSB.append(getString(R.string.filter_medium_string))
									.append(" <b>")
									.append(getFilterNameString(mFilterType))
									.append("</b>");
								}
								else {
									valSB.append(getString(R.string.filter_end_string));
								}
							}
							else {
								valSB.append(getString(R.string.filter_identical_exists));
							}
							
							filterChooseText.setText(Html.fromHtml(valSB.toString()));
							
							cacheStr[0] = exists ? "" : val;
							isInc[0] = incExcPos == 0;
						}
					}

					@Override
					public void onNothingSelected(AdapterView<?> parent) {
					}
				};
					
				valSpinner.setOnItemSelectedListener(osl);
				incExcSpinner.setOnItemSelectedListener(osl);
				
				d.setView(dialog)
				.setTitle(R.string.filter_add)
				.setPositiveButton(android.R.string.ok, new Dialog.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// cacheStr is empty while the selected value is already a filter, or before
						// any value was selected. In that case OK adds nothing.
						if (cacheStr[0].length() > 0) {
							// Checked again at OK time because the preview result was cached when
							// the selection last changed.
							if (!isFilterExisting(mFilterType, cacheStr[0], isInc[0])) {
								mFilterAdapter.add( new Filter( mFilterType, cacheStr[0], isInc[0] ) );
							}
							else {
								Toast.makeText(mSLApp, R.string.filter_already_exists, Toast.LENGTH_LONG).show();
							}
						}
					}
				})
				.setNegativeButton(android.R.string.cancel, null);
				
				break;
			}
			// Both price dialogs share one layout and handler: OK keeps the value written while
			// dragging, Cancel restores the value from when the dialog opened, and both re-run the
			// query.
			case R.id.filter_from_price :
			case R.id.filter_to_price : {
				final View dialog = dialogInflater.inflate(R.layout.dialog_extra_currency, null);

				final DialogInterface.OnClickListener ocl = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// onProgressChanged already wrote the filter field during dragging, so
						// Cancel has to undo it through reset.
						if (which == DialogInterface.BUTTON_NEGATIVE) {
							mCurrentSeekBarChangeListener.reset();
						}
						
						queryChanged();
					}
				};
				
				d.setView(dialog)
				.setTitle(R.string.filter_price)
				.setPositiveButton(android.R.string.ok, ocl)
				.setNegativeButton(android.R.string.cancel, ocl);
				
				final TextView priceView = (TextView) dialog.findViewById(R.id.filter_currency_text);
				
				// Each price dialog builds only its own listener, so that listener keeps writing to
				// its own dialog's text view once the other dialog is created.
				mMinSeekBarChangeListener = id != R.id.filter_from_price ? mMinSeekBarChangeListener : new OnSeekBarChangeListener() {
					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
						applyProgressValue(mFilterPriceMinBorder + ((float) seekBar.getProgress()) / 100f);
					}
					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						mFilterPriceMin = mFilterPriceMinBorder + ((float) seekBar.getProgress()) / 100f;
						priceView.setText(Helpers.currencyToString(mFilterPriceMin));
					}
					private void applyProgressValue(final float val) {
						mFilterMinButton.setText(Helpers.currencyToString(val));
					}

					
					@Override
					void reset() {
						mFilterPriceMin = startValue;
						applyProgressValue(mFilterPriceMin);
					}
				};

				// Progress counts hundredths above the current minimum, so the maximum cannot drop
				// below it: minimum 1.75 and progress 300 give 4.75.
				mMaxSeekBarChangeListener = id != R.id.filter_to_price ? mMaxSeekBarChangeListener : new OnSeekBarChangeListener() {
					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
						applyProgressValue(mFilterPriceMin + ((float) seekBar.getProgress()) / 100f);
					}
					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						mFilterPriceMax = mFilterPriceMin + ((float) seekBar.getProgress()) / 100f;
						priceView.setText(Helpers.currencyToString(mFilterPriceMax));
					}
					private void applyProgressValue(final float val) {
						mFilterMaxButton.setText(Helpers.currencyToString(val));
					}
					
					@Override
					void reset() {
						mFilterPriceMax = startValue;
						applyProgressValue(mFilterPriceMax);
					}
				};
				
				break;
				
			}
			// The about dialog content is built by MainActivity on the same builder.
			case R.id.about : MainActivity.onCreateAboutDialog(d, this, mSLApp, dialogInflater); break;
			case R.id.help : {
				final View dialog = dialogInflater.inflate(R.layout.dialog_help, null);
				
				d.setView(dialog)
				.setTitle(R.string.help);
				
				break;
			}
			// The radio ids are stored in the same order as sortKeyStrings, so the index of the
			// checked button is what goes into the preferences and later selects the ORDER BY
			// column.
			case R.id.sort : {
				final View dialog = dialogInflater.inflate(R.layout.dialog_extra_sort, null);
				
				d.setView(dialog)
				.setTitle(R.string.sort);
				
				sortKeyArray[0] = R.id.dia_extra_sort_item;
				sortKeyArray[1] = R.id.dia_extra_sort_date;
				sortKeyArray[2] = R.id.dia_extra_sort_brand;
				sortKeyArray[3] = R.id.dia_extra_sort_price;
				sortKeyArray[4] = R.id.dia_extra_sort_user;
				
				final SharedPreferences prefs = mPrefs;
				
				((ToggleButton) dialog.findViewById(R.id.dia_extra_sort_direction)).setChecked( prefs.getBoolean(PREF_SORT_ASC, true) );
				
				((RadioGroup) dialog.findViewById(R.id.dia_extra_sort)).check( sortKeyArray[ prefs.getInt(PREF_SORT_KEY, 0) ] );
				((RadioButton) dialog.findViewById(R.id.dia_extra_sort_user)).setText(SLEditActivity.getUserCategoryString(this));
				
				final RadioGroup rg = (RadioGroup) dialog.findViewById(R.id.dia_extra_sort);
				rg.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(RadioGroup group, int checkedId) {
						// Finds the index of the checked id in sortKeyArray.
						int idx = 0;
						final int[] sortKeyArray = ExtraInfoActivity.this.sortKeyArray;
						
						for (; idx < sortKeyArray.length; idx++) {
							if (sortKeyArray[idx] == checkedId) {
								break;
							}
						}
						
						// apply updates the in-memory preferences at once, so queryChanged below
						// already reads the new key.
						mPrefs.edit().putInt(PREF_SORT_KEY, idx).apply();
						dismissDialog(id);
						queryChanged();
					}
				});
				
				((ToggleButton) dialog.findViewById(R.id.dia_extra_sort_direction))
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
						mPrefs.edit().putBoolean(PREF_SORT_ASC, isChecked).apply();
						dismissDialog(id);
						queryChanged();
					}
				});
				
				// A click on the radio button that is already checked changes nothing, so
				// onCheckedChanged does not fire; this listener closes the dialog when the clicked
				// button is the checked one.
				final View.OnClickListener ocl = new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						//TODO warum muss hier gecheckt werden?
						if ( rg.getCheckedRadioButtonId() == v.getId() ) {
							dismissDialog(id);
						}
					}
				};
				
				dialog.findViewById(R.id.dia_extra_sort_item).setOnClickListener(ocl);
				dialog.findViewById(R.id.dia_extra_sort_date).setOnClickListener(ocl);
				dialog.findViewById(R.id.dia_extra_sort_brand).setOnClickListener(ocl);
				dialog.findViewById(R.id.dia_extra_sort_price).setOnClickListener(ocl);
				dialog.findViewById(R.id.dia_extra_sort_user).setOnClickListener(ocl);
				break;
			}
		}
		
		return d.create();
	}
		
	/**
	 * Runs before every show of a managed dialog, so everything that depends on current state is
	 * set here rather than in onCreateDialog.
	 */
	@Override
	protected void onPrepareDialog(final int id, final Dialog dialog) {
		switch (id) {
			case R.layout.dialog_extra_info : {
				// Kept for onClick, which refills this dialog when stepping through children.
				mDialog = dialog;
				updatePriceInfoDialog(dialog);
				
				break;			
			}
			case R.layout.dialog_extra_values : {
				// When a filter of this type already exists, the direction spinner is forced to
				// its side and disabled, and a hint explains why.
				final Boolean filterIsAvailable = isFilterAvailableAndInclusive(mFilterType);
				
				final Spinner incExcSpinner = (Spinner) dialog.findViewById(R.id.filter_choose_inc_exc);
				final TextView hint = (TextView) dialog.findViewById(R.id.filter_choose_inc_exc_hint);
				
				if (filterIsAvailable != null) {
					incExcSpinner.setSelection(filterIsAvailable ? 0 : 1);
					incExcSpinner.setEnabled(false);
					
					hint.setText(Html.fromHtml(
						new StringBuilder()
						.append(getString(R.string.filter_hint_start))
						.append(" <b>")
						.append(getString(filterIsAvailable ? R.string.include : R.string.exclude))
						.append("</b> ")
						.append(getString(R.string.filter_hint_middle))
						.append(" <b>")
						.append(getFilterNameString(mFilterType))
						.append("</b> ")
						.append(getString(R.string.filter_hint_end))
						.toString()));
					
					hint.setVisibility(View.VISIBLE);
					
				}
				else {
					incExcSpinner.setEnabled(true);
					hint.setVisibility(View.GONE);
				}
				
				final Spinner valSpinner = (Spinner) dialog.findViewById(R.id.filter_choose_value);
				
				// Each prepare runs a fresh query, so the previous spinner cursor is closed before
				// it is replaced.
				if (mValCursor != null) {
					mValCursor.close();
				}
				mValCursor = null;
				
				// The type picks the table listed in the spinner: goods, shops or brands; any
				// other value leaves the cursor null and the spinner keeps its old adapter.
				switch (mFilterType) {
					case 0 : mValCursor = mSLApp.getGoodsTable(null); break;
					case 1 : mValCursor = mSLApp.getShopsTable(); break;
					case 2 : mValCursor = mSLApp.getBrandsTable(null); break;
				}
				
				final Cursor c = mValCursor;
				
				if (c != null) {
					valSpinner.setAdapter(new SimpleCursorAdapter(this, android.R.layout.simple_spinner_item, c, new String[] { "name" }, new int[] { android.R.id.text1 } ));
				}
				
				break;
			}
			// startValue remembers the value for Cancel, and the min listener becomes the one the
			// shared handler resets.
			case R.id.filter_from_price : {
				final SeekBar sb = (SeekBar) dialog.findViewById(R.id.filter_currency_value);
				
				final TextView priceDescView = (TextView) dialog.findViewById(R.id.filter_currency_description);
				
				((TextView) dialog.findViewById(R.id.filter_currency_text)).setText(Helpers.currencyToString(mFilterPriceMin));
				priceDescView.setText(R.string.filter_change_lower);
					
				mMinSeekBarChangeListener.startValue = mFilterPriceMin;
				mCurrentSeekBarChangeListener = mMinSeekBarChangeListener;
				
				sb.setOnSeekBarChangeListener(mMinSeekBarChangeListener);
				// The range runs from the lower border to the current maximum: border 0.50,
				// maximum 5.00 and minimum 1.00 give max 450 and progress 50.
				sb.setMax((int) (100f * (mFilterPriceMax - mFilterPriceMinBorder)));
				sb.setProgress((int) (100f * (mFilterPriceMin - mFilterPriceMinBorder)));
		
				break;
			}
			case R.id.filter_to_price : {
				final SeekBar sb = (SeekBar) dialog.findViewById(R.id.filter_currency_value);
				
				final TextView priceDescView = (TextView) dialog.findViewById(R.id.filter_currency_description);
				
				((TextView) dialog.findViewById(R.id.filter_currency_text)).setText(Helpers.currencyToString(mFilterPriceMax));
				priceDescView.setText(R.string.filter_change_upper);
					
				// The same setup for the upper bound, with its own listener and start value.
				mMaxSeekBarChangeListener.startValue = mFilterPriceMax;
				mCurrentSeekBarChangeListener = mMaxSeekBarChangeListener;
				
				sb.setOnSeekBarChangeListener(mMaxSeekBarChangeListener);
				// The range runs from the current minimum to the upper border: minimum 1.00,
				// border 9.99 and maximum 5.00 give max 899 and progress 400.
				sb.setMax((int) (100f * (mFilterPriceMaxBorder - mFilterPriceMin)));
				sb.setProgress((int) (100f * (mFilterPriceMax - mFilterPriceMin)));
				
				break;
			}
			// The help layout is shared, so the text for this screen is set here.
			case R.id.help :
				((TextView) dialog.findViewById(android.R.id.text1)).setText(R.string.help_extra_data);
				break;
		}
	}
	
	/**
	 * Setting values back to their borders removes the range conditions, and clearing the list
	 * removes the name clauses before the query runs again.
	 */
	void resetFilters() {
		mFilterDateMax = mFilterDateMaxBorder;
		mFilterDateMin = mFilterDateMinBorder;
		
		mFilterPriceMax = mFilterPriceMaxBorder;
		mFilterPriceMin = mFilterPriceMinBorder;
		
		mFilterAdapter.clear();
		
		queryChanged();
		
		Toast.makeText(this, R.string.filter_all_reset, Toast.LENGTH_SHORT).show();
	}
	
	/**
	 * Rebuilds the SQL fragments from the filter state and swaps them into both adapters; every
	 * fragment starts with " and " because it is appended to queries that already have a WHERE
	 * clause.
	 */
	void queryChanged() {
		final StringBuilder selection = new StringBuilder();
		
		// For example, a minimum of 1.5 with a border of 0.5 adds " and price>=1.5", while a
		// minimum equal to its border adds nothing.
		if (mFilterPriceMin != mFilterPriceMinBorder) {
			selection.append(" and price>=")
			.append(mFilterPriceMin);
		}
		if (mFilterPriceMax != mFilterPriceMaxBorder) {
			selection.append(" and price<=")
			.append(mFilterPriceMax);
		}
		
		if (mFilterDateMin != mFilterDateMinBorder) {
			selection.append(" and day>=")
			.append(mFilterDateMin);
		}
		if (mFilterDateMax != mFilterDateMaxBorder) {
			selection.append(" and day<=")
			.append(mFilterDateMax);
		}
		
		String shopWhere = "";
		String goodsWhere = "";
		
		if (mFilterAdapter != null) {
			final int len = mFilterAdapter.getCount();
			final ArrayList<String> shopStrList = new ArrayList<String>(len);
			final ArrayList<String> goodsStrList = new ArrayList<String>(len);
			final ArrayList<String> brandStrList = new ArrayList<String>(len);
			
			boolean goodsShow = true;
			boolean shopShow = true;
			boolean brandShow = true;
			
			// Values are collected per type; the direction kept is that of the last filter of each
			// type, which matches the others because the add dialog locks it.
			for (int i = 0; i < len; i++) {
				Filter f = mFilterAdapter.getItem(i);
				
				switch (f.type) {	
					case 0 : 
						goodsStrList.add(f.value); 
						goodsShow = f.show;
						break;
					case 1 : 
						shopStrList.add(f.value); 
						shopShow = f.show; 
						break;
					case 2 : 
						brandStrList.add(f.value); 
						brandShow = f.show;
						break;
				}
			}
			
			// Brand conditions act on the price rows, so they join the range conditions used by
			// both child queries.
			if (brandStrList.size() > 0) {
				selection.append( getFilterINClause("brand", brandStrList, brandShow) );
			}
			
			// Item names filter the children of the shop view and the group list of the goods
			// view; shop names do the reverse below.
			if (goodsStrList.size() > 0) {
				goodsWhere = getFilterINClause("name", goodsStrList, goodsShow);
			}
			
			if (shopStrList.size() > 0) {
				shopWhere = getFilterINClause("name", shopStrList, shopShow);
			}
		}

		final String sel = selection.toString();
			
		// Group cursors get only the name list of their own kind, while range and brand conditions
		// act on children only, so a group can appear with no children; child queries are set
		// first so children loaded for the new group cursors use the new filter.
		mShopsGroupAdapter.changeChildQuery(getShopsChildQuery(sel + goodsWhere));
		mGoodsGroupAdapter.changeChildQuery(getGoodsChildQuery(sel + shopWhere));
		
		// The old group cursors are closed here, before new ones are queried.
		if (mGoodsGroupCursor != null) {
			mGoodsGroupCursor.close();
		}
		
		if (mShopsGroupCursor != null) {
			mShopsGroupCursor.close();
		}
		
		mGoodsGroupCursor = getGoodsGroupCursor(goodsWhere);
		mGoodsGroupAdapter.setGroupCursor(mGoodsGroupCursor);

		mShopsGroupCursor = getShopsGroupCursor(shopWhere);
		mShopsGroupAdapter.setGroupCursor(mShopsGroupCursor);
		
		// Refreshes the list on screen after its group cursor changed.
		mCurrentAdapter.notifyDataSetChanged();
	}
	
	/**
	 * Binds the good id as parameter 1 and reads a single string; simpleQueryForString throws
	 * SQLiteDoneException when no row matches, which yields an empty name.
	 */
	private String getGoodsName(final long id) {
		if (mGoodsStatement == null) {
			mGoodsStatement = mSLApp.getGoodsNameStatement();
		}
		
		mGoodsStatement.bindLong(1, id);

		try {
			return mGoodsStatement.simpleQueryForString();
		}
		catch (SQLiteDoneException sde) {
			//keinen Treffer gefunden
			return "";
		}
	}
	
	/**
	 * Looks up the entry at mGroupPos and mChildPos in the list on screen and fills the dialog
	 * from its price row, the good name and the shop row; a child id of -1 leaves the dialog as it
	 * was.
	 */
	private void updatePriceInfoDialog(final Dialog dialog) {
		final RCTAdapter adapter = (RCTAdapter) ((ExpandableListView) findViewById(R.id.act_extra_list)).getExpandableListAdapter();
				
		final long priceInfoRowId = adapter.getChildId(mGroupPos, mChildPos);
		
		if (-1 != priceInfoRowId) {
			Cursor extra = null;
			Cursor shop = null;
			
			try {
				extra = mSLApp.getExtraInfo(priceInfoRowId);
				// With no price row the dialog keeps its previous content, and the finally block
				// still closes the cursor.
				if (extra.moveToFirst()) {
					//Marktinfo fuellen
					long shopId = extra.getLong(extra.getColumnIndex("shop_id"));
					
					//Artikelname aus Goods-Tabelle holen
					final String goodsName = getGoodsName( extra.getLong( extra.getColumnIndex("good_id") ) );
					
					final long date = extra.getLong( extra.getColumnIndex("day") );
					
					((TextView) dialog.findViewById(R.id.dia_extra_item)).setText( goodsName );
					
					shop = mSLApp.getShop(shopId);
					if (shop != null) {
						((TextView) dialog.findViewById(R.id.shop_view_name)).setText( shop.getString( shop.getColumnIndex("name") ) );
						((TextView) dialog.findViewById(R.id.shop_view_address)).setText( shop.getString( shop.getColumnIndex("address") ) );
						((TextView) dialog.findViewById(R.id.shop_view_description)).setText( shop.getString( shop.getColumnIndex("comment") ) );
						
						shop.close();
					}
					
					((TextView) dialog.findViewById(R.id.dia_extra_date)).setText(DateUtils.formatDateTime(this, date, mDateFormatFlags));
					
					((TextView) dialog.findViewById(R.id.dia_extra_brand)).setText( extra.getString( extra.getColumnIndex("brand") ) );
					
					((TextView) dialog.findViewById(R.id.dia_extra_unit)).setText( extra.getString( extra.getColumnIndex("unit") ) );
					
					((TextView) dialog.findViewById(R.id.dia_extra_price)).setText( Helpers.currencyToString( extra.getFloat( extra.getColumnIndex("price") ) ) );
					
					((TextView) dialog.findViewById(R.id.dia_extra_user_cat_label)).setText(SLEditActivity.getUserCategoryString(this));
					((TextView) dialog.findViewById(R.id.dia_extra_user_cat)).setText(extra.getString( extra.getColumnIndex("user_cat") ));
				}
			}
			finally {
				if (extra != null) {
					extra.close();
				}
			}
		}		
	}
	
	/**
	 * A child position of -1 stands for the whole group; the confirm dialog shows a copy of the
	 * row being deleted, and OK deletes one price row or each child of the group before
	 * requerying.
	 */
	private void deleteEntries(final int groupPos, final int childPos) {
		final RCTAdapter adapter = mCurrentAdapter;
		final boolean isChild = childPos != -1;
		
		new AlertDialog.Builder(this)
		.setTitle(R.string.delete)
		.setMessage(isChild ? R.string.msg_delete_child : R.string.msg_delete_group)
		.setView(isChild ? adapter.getChildView(groupPos, childPos, false, null, null) : adapter.getGroupView(groupPos, false, null, null))
		.setNegativeButton(android.R.string.cancel, null)
		.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (childPos != -1) {
					final long id = adapter.getChildId(groupPos, childPos);
					mSLApp.deleteExtraInfo(id);
				}				
				else {
					// The children cursor runs the current child query, so with filters active
					// only the entries visible under the group are deleted; it is a fresh cursor
					// and is closed after the loop.
					final Cursor c = adapter.getChildrenCursor( adapter.getGroup(groupPos) );
					final int colNum = c.getColumnIndex("_id");
					
					while (c.moveToNext()) {
						final long id = c.getLong(colNum);
						mSLApp.deleteExtraInfo(id);
					}
					c.close();
				}
				
				queryChanged();
			}
		})
		.create()
		.show();
	}
	
	/**
	 * Label order matches sChildIdx, name, unit, brand, user category, price, offer and day, and
	 * serves as the CSV header line.
	 */
	String[] getChildLabels() {
		/**Liefert ein Array[7] mit Daten fuer die Anzeige der Kinder in der ListView
		 * 
		 * @return String[] - String-Array mit alle moeglichen Informationen zu einem Artikel
		 * */
		if (sChildLabels == null) {
			sChildLabels = new String[7];
			sChildLabels[0] = getString(R.string.item);
			sChildLabels[1] = getString(R.string.unit);
			sChildLabels[2] = getString(R.string.brand);
			sChildLabels[3] = SLEditActivity.getUserCategoryString(mSLApp);
			sChildLabels[4] = getString(R.string.price);
			sChildLabels[5] = getString(R.string.special_offer);
			sChildLabels[6] = getString(R.string.date);
		}
		
		return sChildLabels;
	}

	/**
	 * The placeholder shop_id=? is bound to the group _id in getChildrenCursor, and where goes
	 * right after it; with where " and price>=1.5" and sort key 3 descending the query ends in
	 * "shop_id=? and price>=1.5 order by price desc".
	 */
	private String getShopsChildQuery(final String where){
		/**Befuellt BaseExpandable-Listadapter-Kinder der Markt-Ansicht. Hier werden ALLE Artikel fuer einen Markt angezeigt
		 * 
		 * @return String - SQL-Abfrage fuer die Artikel eines Marktes
		 * */
		final SharedPreferences prefs = mPrefs;
		
		// Sort key "name" orders by goods.name here and by shops.name in the goods view, since
		// both queries alias their joined name as name.
		final String sortKey = sortKeyStrings[ prefs.getInt(PREF_SORT_KEY, 0) ];
		final boolean sortDir = prefs.getBoolean(PREF_SORT_ASC, true);
		
		sFilterQuery.setLength(0);
		
		//hier werden ALLE Eintraege fuer einen Markt (shopId) geholt
		return sFilterQuery.append("select extra._id,day,unit,brand,price,sp_offer,user_cat,goods.name as name from extra inner join goods on goods._id=good_id where shop_id=?")
			.append(where == null ? "" : where)
			.append(" order by ")
			.append(sortKey)
			.append(sortDir ? " asc" : " desc")
			.toString();
	}
	
	/**
	 * Mirror of getShopsChildQuery for the goods view: children are the price rows of one good,
	 * with the shop name under the alias name.
	 */
	private String getGoodsChildQuery(final String where) {
		final SharedPreferences prefs = mPrefs;
		
		final String sortKey = sortKeyStrings[ prefs.getInt(PREF_SORT_KEY, 0) ];
		final boolean sortDir = prefs.getBoolean(PREF_SORT_ASC, true);
		
		sFilterQuery.setLength(0);
		
		//hier werden ALLE Eintraege fuer einen Artikel (goodId) geholt
		return sFilterQuery.append("select extra._id,day,unit,brand,price,sp_offer,user_cat,shops.name as name from extra inner join shops on shops._id=shop_id where good_id=?")
			.append(where == null ? "" : where)
			.append(" order by ")
			.append(sortKey)
			.append(sortDir ? " asc" : " desc")
			.toString();
	}

	/**
	 * Lists only shops that have at least one price row; where is appended as extra conditions on
	 * the shops table.
	 */
	private Cursor getShopsGroupCursor(final String where) {
		return mSLApp.getShopsTable(" and (select count(1) from extra inner join goods on goods._id=good_id where shop_id=shops._id)>0" + where);
	}

	/**
	 * Same as getShopsGroupCursor for goods that have at least one price row.
	 */
	private Cursor getGoodsGroupCursor(final String where) {
		return mSLApp.getGoodsTableAdditionalWhere(" and (select count(1) from extra inner join shops on shops._id=shop_id where good_id=goods._id)>0" + where);
	}
	
	/**
	 * Turns a list into an IN or NOT IN clause: key brand, values A and O'B and inc false give "
	 * and brand NOT IN ('A','O''B')".
	 */
	private String getFilterINClause(final String key, final ArrayList<String> strList, final boolean inc) {
		final StringBuilder sb = new StringBuilder();
		sb.append(" and ")
		.append(key)
		.append(inc ? " IN (" : " NOT IN (");
		
		final int len = strList.size();
				
		for (int i = 0; i < len; i++) {
			final String val = strList.get(i);
			
			//Hochkommas im Wert fuer SQL verdoppeln
			sb.append('\'')
			.append(val.replace("'", "''"))
			.append("',");
		}
		
		// Drops the trailing comma of the last value; queryChanged only calls this with a
		// non-empty list, so the character removed is always that comma.
		sb.setLength(sb.length() - 1);
		sb.append(')');
		
		return sb.toString();
	}

	/**
	 * Add and edit both use R.string.add_entry as request code, and on success the list on screen
	 * is refreshed.
	 */
	@Override //Rueckkehr aus ItemEditActivity - Liste aktualisieren
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == R.string.add_entry) {
			if (resultCode == RESULT_OK ) {
				mCurrentAdapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Restores saved state before any query is built, since the child queries and pickers read
	 * these fields; mSLApp is set before the first database call below.
	 */
	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.act_extra_info);
		
		mFilterAdapter = new FilterAdapter(this);
		
		if (savedInstanceState != null) {
			mGroupPos = savedInstanceState.getInt("grouppos");
			mChildPos = savedInstanceState.getInt("childpos");
			mChildPosMax = savedInstanceState.getInt("childposmax");
			mShopsMode = savedInstanceState.getBoolean("mode");
			
			mFilterPriceMin = savedInstanceState.getFloat("priceMin");
			mFilterPriceMax = savedInstanceState.getFloat("priceMax");
			
			mFilterDateMin = savedInstanceState.getLong("dateMin");
			mFilterDateMax = savedInstanceState.getLong("dateMax");
			
			mFilterPriceMinBorder = savedInstanceState.getFloat("priceMinBorder");
			mFilterPriceMaxBorder = savedInstanceState.getFloat("priceMaxBorder");
			
			mFilterDateMinBorder = savedInstanceState.getLong("dateMinBorder");
			mFilterDateMaxBorder = savedInstanceState.getLong("dateMaxBorder");
			
			mFilterType = savedInstanceState.getInt("filterType");
			
			// 0 by default, because onSaveInstanceState writes the count and arrays only when the
			// list is not empty.
			final int filters = savedInstanceState.getInt("filters", 0);
			
			if (filters > 0) {
				final int[] types = savedInstanceState.getIntArray("filterTypes");
				final String[] strs = savedInstanceState.getStringArray("filterValues");
				final boolean[] shows = savedInstanceState.getBooleanArray("filterShows");
				
				for (int i = 0; i < filters; i++) {
					mFilterAdapter.add( new Filter( types[i], strs[i], shows[i] ) );
				}
			}
		}
		
		mSLApp = SLApp.getInstance();
		
		final String shopsChildSQLQuery = getShopsChildQuery(null);
		final String goodsChildSQLQuery = getGoodsChildQuery(null);
			
		final String[] shopGroupFrom = new String[] { "name", "address", "comment" };
		final int[] shopGroupTo = new int[]   { R.id.shop_view_name, R.id.shop_view_address, R.id.shop_view_description };
		
		final String[] goodsGroupFrom = new String[] { "name" };
		final int[] goodsGroupTo = new int[] { android.R.id.text1 };
		
		sItemStr = getString(R.string.item);
		sShopStr = getString(R.string.shop);
		sBrandStr = getString(R.string.brand);
		
		sExcludeStr = getString(R.string.exclude);
		sIncludeStr = getString(R.string.include);
		
		final Button minDateButton = (Button) findViewById(R.id.filter_from_date);
		final Button maxDateButton = (Button) findViewById(R.id.filter_to_date);
		mFilterMinButton = (Button) findViewById(R.id.filter_from_price);
		mFilterMaxButton = (Button) findViewById(R.id.filter_to_price);
		
		minDateButton.setOnClickListener(this);
		maxDateButton.setOnClickListener(this);
		mFilterMinButton.setOnClickListener(this);
		mFilterMaxButton.setOnClickListener(this);
		findViewById(R.id.filter_add).setOnClickListener(this);
		
		((ListView) findViewById(R.id.filter_list)).setAdapter(mFilterAdapter);
		registerForContextMenu(findViewById(R.id.filter_list));
		
		((Spinner) findViewById(R.id.filter_choose_type)).setOnItemSelectedListener(new OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// The spinner position is the filter type, so the entries must stay in item, shop,
				// brand order.
				mFilterType = position;
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
		
		// One Time object serves both pickers and is set to midnight of the chosen day before
		// conversion.
		final Time dateTime = new Time();
		
		mDateMinPicker = datePickerFromLong(mFilterDateMinBorder, new OnDateSetListener() {	
			@Override
			public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {

				dateTime.year = year;
				dateTime.month = monthOfYear;
				dateTime.monthDay = dayOfMonth;

				dateTime.second = 0;
				dateTime.minute = 0;
				dateTime.hour = 0;

				// The minimum is capped at the upper border, so picking a day after the last entry
				// gives the last entry's time.
				mFilterDateMin = Math.min(dateTime.toMillis(false), mFilterDateMaxBorder);
				minDateButton.setText( DateUtils.formatDateTime( ExtraInfoActivity.this, mFilterDateMin, mDateFormatFlags ) );
				
			}
		});
		
		mDateMaxPicker = datePickerFromLong(mFilterDateMaxBorder, new OnDateSetListener() {	
			@Override
			public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {

				dateTime.year = year;
				dateTime.month = monthOfYear;
				dateTime.monthDay = dayOfMonth;

				dateTime.second = 0;
				dateTime.minute = 0;
				dateTime.hour = 0;

				// The maximum is raised to at least the lower border, the mirror of the minimum
				// picker.
				mFilterDateMax = Math.max(dateTime.toMillis(false), mFilterDateMinBorder);
				maxDateButton.setText( DateUtils.formatDateTime( ExtraInfoActivity.this, mFilterDateMax, mDateFormatFlags ) );
			}
		});
		
		// The first group cursors are unfiltered.
		final Cursor shopsC = getShopsGroupCursor("");
		final Cursor goodC = getGoodsGroupCursor("");
		
		mShopsGroupAdapter = new RCTAdapter( shopsC, shopsChildSQLQuery, R.layout.shop_view_expandable, shopGroupFrom, shopGroupTo);
		mGoodsGroupAdapter = new RCTAdapter( goodC, goodsChildSQLQuery, android.R.layout.simple_expandable_list_item_1, goodsGroupFrom, goodsGroupTo);
		
		updateMode();
		
		final ExpandableListView epl = (ExpandableListView) findViewById(R.id.act_extra_list);
		
		//Callback-Behandlung (immer eine Listview)
		registerForContextMenu(epl);
		epl.setOnChildClickListener(this);
		
		final Resources res = getResources();
		
		final TabHost th = getTabHost();
		
		if (th != null) {
			th.setup();
			th.setOnTabChangedListener(this);
			
			th.addTab(th.newTabSpec("data")
				   .setIndicator(getString(R.string.data), res.getDrawable( R.drawable.ic_menu_view ))
				   .setContent(R.id.act_extra_list));
			
			th.addTab(th.newTabSpec("filter")
		           .setIndicator(getString(R.string.filter), res.getDrawable( R.drawable.ic_menu_search ))
		           .setContent(R.id.act_extra_filter_tab));
		}
		
		// An export still running from a previous instance gets a new progress dialog on this
		// activity.
		if (sExportTask != null) {
			sExportTask.showDialog(this);
		}
		
		setTextColor(findViewById(R.id.act_extra_filter_tab));
	}
	
	/**
	 * Uses the same keys that onCreate reads; the filter list goes out as three parallel arrays of
	 * type, value and direction, and only when it is not empty.
	 */
	@Override
	protected void onSaveInstanceState(Bundle out) {
		super.onSaveInstanceState(out);
		out.putInt("grouppos", mGroupPos);
		out.putInt("childpos", mChildPos);
		out.putInt("childposmax", mChildPosMax);
		out.putBoolean("mode", mShopsMode);
		
		out.putFloat("priceMin", mFilterPriceMin);
		out.putFloat("priceMax", mFilterPriceMax);
		
		out.putLong("dateMin", mFilterDateMin);
		out.putLong("dateMax", mFilterDateMax);
		
		out.putFloat("priceMinBorder", mFilterPriceMinBorder);
		out.putFloat("priceMaxBorder", mFilterPriceMaxBorder);
		
		out.putLong("dateMinBorder", mFilterDateMinBorder);
		out.putLong("dateMaxBorder", mFilterDateMaxBorder);
		
		out.putInt("filterType", mFilterType);
		
		final ArrayAdapter<Filter> a = mFilterAdapter;
		final int filters = a.getCount();
		
		if (filters > 0) {
			out.putInt("filters", filters);
			
			final int[] types = new int[filters];
			final String[] strs = new String[filters];
			final boolean[] shows = new boolean[filters];
			
			for (int i = 0; i < filters; i++) {
				final Filter f = a.getItem(i);
				
				types[i] = f.type;
				strs[i] = f.value;
				shows[i] = f.show;
			}
			
			out.putIntArray("filterTypes", types);
			out.putStringArray("filterValues", strs);
			out.putBooleanArray("filterShows", shows);
		}
	}
	
	/**
	 * The export keeps running, but its progress dialog belongs to this activity and is hidden
	 * here; the cursors and the statement owned by this instance are closed.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		if (sExportTask != null) {
			sExportTask.hideDialog();
		}
		
		if (mGoodsStatement != null) {
			mGoodsStatement.close();
			mGoodsStatement = null;
		}
		
		if (mValCursor != null) {
			mValCursor.close();
			mValCursor = null;
		}
		
		if (mGoodsGroupCursor != null) {
			mGoodsGroupCursor.close();
			mGoodsGroupCursor = null;
		}
		
		if (mShopsGroupCursor != null) {
			mShopsGroupCursor.close();
			mShopsGroupCursor = null;
		}
	}

	/**
	 * Menu items use the list's view id as group id, which onContextItemSelected uses to tell the
	 * two lists apart; add entry appears only in the shop view, where the group supplies the shop
	 * id.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenuInfo menuInfo) {
		switch (v.getId()) {
			case R.id.act_extra_list :
				final int childPos = ExpandableListView.getPackedPositionChild(((ExpandableListContextMenuInfo) menuInfo).packedPosition);
				
				if (mShopsMode) {
					menu.add(v.getId(), R.string.add_entry, 0, R.string.add_entry);
				}
				
				// Edit needs a single price row, so it appears only for child rows.
				if (childPos != -1) {
					menu.add(v.getId(), R.string.edit_entry, 0, R.string.edit_entry);
				}
				
				menu.add(v.getId(), R.string.price_chart, 0, R.string.price_chart);
				menu.add(v.getId(), R.string.send, 0, R.string.send);
				menu.add(v.getId(), R.string.export, 0, R.string.export);
				menu.add(v.getId(), R.string.delete, 0, R.string.delete);
				break;
			case R.id.filter_list :
				menu.add(v.getId(), R.string.delete, 0, R.string.delete);
				break;
		}
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		final int id = item.getItemId();
		
		switch (item.getGroupId()) {
			case R.id.filter_list : {
				final AdapterContextMenuInfo aci = (AdapterContextMenuInfo) item.getMenuInfo();
				
				// Removing a filter does not requery; the change shows when the data tab is
				// selected again.
				mFilterAdapter.remove(mFilterAdapter.getItem(aci.position));
				break;
			}
			case R.id.act_extra_list : {
				final ExpandableListContextMenuInfo ecmi = (ExpandableListContextMenuInfo) item.getMenuInfo();
				final long packedPosition = ecmi.packedPosition;
				final int groupPosition = ExpandableListView.getPackedPositionGroup(packedPosition);
				final int childPosition = ExpandableListView.getPackedPositionChild(packedPosition);
				final ContentValues cv = new ContentValues();
				
				Cursor c = null;
				
				switch (id) {
					// New entry: empty values, with the shop id taken from the group the menu was
					// opened on.
					case R.string.add_entry :
						startActivityForResult(
								new Intent(this, ItemEditActivity.class)
								.putExtra("extra", cv)
								.putExtra("shop_id", mShopsGroupAdapter.getGroupId(groupPosition)), R.string.add_entry);
						break;
					case R.string.edit_entry :
						// The price row is copied into ContentValues, and its good id is replaced
						// by the good's name under the key item before starting the edit screen.
						final long extraId = mCurrentAdapter.getChildId(groupPosition, childPosition);
						
						try {
							if (extraId != -1) {
								c = mSLApp.getExtraInfo(extraId);
								if (c.moveToFirst()) {
									DatabaseUtils.cursorRowToContentValues(c, cv);
									
									//Name zuweisen
									cv.put("item", getGoodsName(cv.getAsLong("good_id")));
									cv.remove("good_id");
								}
							}
						}
						finally {
							if (c != null) {
								c.close();
								c = null;
							}
						}
										
						startActivityForResult(
								new Intent(this, ItemEditActivity.class)
								.putExtra("extra", cv)
								.putExtra("shop_id", cv.getAsLong("shop_id"))
								.putExtra("_id", extraId), R.string.add_entry);
						
						break;
					case R.string.delete : deleteEntries(groupPosition, childPosition); break;
					case R.string.price_chart : showChart(groupPosition); break;
					case R.string.export :
						// Without permission the positions are kept in fields, and
						// onRequestPermissionsResult starts the export if the user grants it.
						if (hasPermissionWriteExternal()) {
							exportFromContextMenu(groupPosition, childPosition);
						}
						else {
							mRequestChildPos = childPosition;
							mRequestGroupPos = groupPosition;
							ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, REQUEST_PERMISSION_WRITE_EXTERNAL_CONTEXT_MENU);
						}
						break;
					case R.string.send :
						// Runs after the CSV file is written: an internal file is shared through
						// AttachmentProvider's content URI, an external one through a file URI,
						// and then the address dialog opens.
						final ExportCallback ec = new ExportCallback() {
							@Override
							public void callback(File f, boolean internal) {
								if (f != null && f.exists()) {
									final Intent sendIntent = MainActivity.getSendIntent(false, mPrefs);
									
									if (internal) {
										sendIntent.putExtra(Intent.EXTRA_STREAM, Uri.withAppendedPath(AttachmentProvider.CONTENT_URI, f.toString()));
									}
									else {
										sendIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse(f.toURI().toString()));
									}
									
									showSendMailDialog(ExtraInfoActivity.this, sendIntent, mPrefs);
								}
							}
						};
						
						if (hasPermissionWriteExternal()) {
							sendFromContextMenu(groupPosition, childPosition, ec);
						}
						else {
							mRequestChildPos = childPosition;
							mRequestGroupPos = groupPosition;
							mRequestExportCallback = ec;
							ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, REQUEST_PERMISSION_WRITE_EXTERNAL_SEND_CONTEXT_MENU);
						}
						break;
				}
				
				break;
			}
		}
		
		return true;
	}

	/**
	 * The positions become the task parameters; a child position of -1 exports the whole group.
	 */
	private void sendFromContextMenu(final int groupPos, final int childPos, final ExportCallback ec) {
		sExportTask = new ExportAsyncTask(this, true, ec);
		sExportTask.execute(Integer.valueOf(groupPos), Integer.valueOf(childPos));
	}

	private void exportFromContextMenu(final int groupPosition, final int childPosition) {
		sExportTask = new ExportAsyncTask(this, false, null);
		sExportTask.execute(Integer.valueOf(groupPosition), Integer.valueOf(childPosition));
	}

	/**
	 * Draws one time series per distinct child name, shops in the goods view and goods in the shop
	 * view, from the filtered and sorted children of the group, and opens it in GraphicalActivity
	 * titled with the group name.
	 */
	private void showChart(final int groupPosition) {
		final Cursor goodsGroupCursor = mCurrentAdapter.getGroup(groupPosition);
		final String tableName = goodsGroupCursor.getString(goodsGroupCursor.getColumnIndex("name"));
		
		final HashMap<String, TimeSeries> itemMap = new HashMap<String, TimeSeries>();
		final XYMultipleSeriesDataset dataset = new XYMultipleSeriesDataset();
		final XYMultipleSeriesRenderer renderer = new XYMultipleSeriesRenderer();
		
		final Cursor shopCursor = mCurrentAdapter.getChildrenCursor(goodsGroupCursor);
		
		renderer.setXTitle(getString(R.string.date));
		renderer.setYTitle(getString(R.string.price));
		
		// The group cursors list every shop or good with an extra row, but the filters can leave a
		// group without child rows: then there is nothing to chart.
		if (!shopCursor.moveToFirst()) {
			shopCursor.close();
			return;
		}

		// The loop widens these four bounds to the data, and they set the axis ranges afterwards.
		float minPrice = Float.MAX_VALUE, maxPrice = Float.MIN_VALUE;
		long minTime = Long.MAX_VALUE, maxTime = Long.MIN_VALUE;
		
		int styleIdx = 0;
		int colorIdx = 0;

		do {
			final String shopTableName = shopCursor.getString(shopCursor.getColumnIndex("name"));
			
			TimeSeries series = null;
			
			// Rows with the same name join one series; only a new name gets a renderer, and the
			// color and style counters wrap separately.
			if ((series = itemMap.get(shopTableName)) == null) {
				series = new TimeSeries(shopTableName);
				
				itemMap.put(shopTableName, series);
				dataset.addSeries(series);
				
				XYSeriesRenderer seriesRenderer = new XYSeriesRenderer();
				seriesRenderer.setPointStyle(PointStyle.CIRCLE);

				seriesRenderer.setColor(CHART_COLORS[colorIdx]);
				colorIdx++;
				if (colorIdx >= CHART_COLORS.length) {
					colorIdx = 0;
				}
				
				seriesRenderer.setPointStyle(POINT_STYLES[styleIdx]);
				styleIdx++;
				if (styleIdx >= POINT_STYLES.length) {
					styleIdx = 0;
				}
				
				renderer.addSeriesRenderer(seriesRenderer);
			}
							
			final long time = shopCursor.getLong(shopCursor.getColumnIndex("day"));
			final float price = shopCursor.getFloat(shopCursor.getColumnIndex("price"));
			
			series.add(new Date(time), price);
			
			minTime = Math.min(minTime, time);
			maxTime = Math.max(maxTime, time);
			minPrice = Math.min(minPrice, price);
			maxPrice = Math.max(maxPrice, price);
		}
		while(shopCursor.moveToNext());
		shopCursor.close();
		
		{ //Differenzen zw. min und max Zeit bzw. Preis			
			final long tDiff = maxTime - minTime;
			final float pDiff = maxPrice - minPrice;
			
			// Axes get a margin of a tenth of the span, done in integer math for time: a 10 day
			// span gives 1 day, and a span of 0 gives one day.
			final long addTime = tDiff != 0 ? tDiff * 10 / 100 : DateUtils.DAY_IN_MILLIS;
			// Prices 2.00 to 3.00 give a 0.10 margin; a single price of 2.00 uses a tenth of the
			// price itself, 0.20.
			final float addPrice = (pDiff == 0 ? minPrice : pDiff) * 0.1f;
			
			renderer.setXAxisMax(maxTime + addTime);
			renderer.setXAxisMin(minTime - addTime);
			
			renderer.setYAxisMax(maxPrice + addPrice);
			renderer.setYAxisMin(minPrice - addPrice);
			
			renderer.setDisplayChartValues(true);
		}
		
		final Intent chartIntent = new Intent(this, GraphicalActivity.class);
		chartIntent.putExtra("chart", new MyTimeChart(dataset, renderer));
		chartIntent.putExtra("title", tableName);
		
		startActivity(chartIntent);
	}
	
	/**
	 * Points the list at the adapter for the current mode; both adapters keep their own cursors,
	 * so switching needs no query.
	 */
	private void updateMode() {
		final ExpandableListView epl = (ExpandableListView) findViewById(R.id.act_extra_list);
		
		if (mShopsMode) {
			epl.setAdapter(mCurrentAdapter = mShopsGroupAdapter);
		}
		else {
			epl.setAdapter(mCurrentAdapter = mGoodsGroupAdapter);
		}
	}

	/**
	 * Help, about and sort are managed dialogs keyed by the menu item id; export runs only when
	 * the current list has groups.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		final int id = item.getItemId();
		
		switch (id) {
			case R.id.help :
			case R.id.about :
			case R.id.sort : showDialog(id); break;
			case R.id.switch_mode : 
				mShopsMode = !mShopsMode;
				
				updateMode();
				break;
			case R.id.export :
				if (mCurrentAdapter.getGroupCount() > 0) {
					if (hasPermissionWriteExternal()) {
						exportFromOptionsMenu();
					}
					else {
						ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, REQUEST_PERMISSION_WRITE_EXTERNAL_OPTIONS_MENU);
					}
				}
				else {
					Toast.makeText(this, getString(R.string.export_nothing), Toast.LENGTH_SHORT).show();
				}
				break;
			case R.id.reset_filters : resetFilters(); break;
		}
		
		return true;
	}
	
	/**
	 * No parameters, so doInBackground exports every group of the current list.
	 */
	private void exportFromOptionsMenu() {
		sExportTask = new ExportAsyncTask(this, false, null);
		sExportTask.execute();		
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_extra_info, menu);
		
		return true;
	}
	
	/**
	 * A granted result resumes the stored action; the stored positions and callback are cleared
	 * whether or not the permission was granted.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case REQUEST_PERMISSION_WRITE_EXTERNAL_OPTIONS_MENU :
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					exportFromOptionsMenu();
				}
				break;
			case REQUEST_PERMISSION_WRITE_EXTERNAL_CONTEXT_MENU : 
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					int groupPos = mRequestGroupPos;
					int childPos = mRequestChildPos;
					
					if (groupPos != -1) {
						exportFromContextMenu(groupPos, childPos);
					}
				}
				mRequestChildPos = -1;
				mRequestGroupPos = -1;
				break;
			case REQUEST_PERMISSION_WRITE_EXTERNAL_SEND_CONTEXT_MENU :
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					int groupPos = mRequestGroupPos;
					int childPos = mRequestChildPos;
					ExportCallback expCb = mRequestExportCallback;
					
					if (groupPos != -1 && expCb != null) {
						sendFromContextMenu(groupPos, childPos, expCb);
					}
				}
				mRequestChildPos = -1;
				mRequestGroupPos = -1;
				mRequestExportCallback = null;
				break;
			default :
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}

	/**
	 * Receives the written file and whether it lies in internal storage, which decides the URI
	 * used for sending.
	 */
	private static interface ExportCallback {
		public void callback(File f, boolean internal);
	}
	
	/**
	 * Storage permission decides whether export starts directly or after the permission prompt.
	 */
	private boolean hasPermissionWriteExternal() {
		return ContextCompat.checkSelfPermission(ExtraInfoActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
	}

	/**
	 * Adds the value from when a price dialog opened and a reset that restores it, which the
	 * shared Cancel handler calls.
	 */
	private abstract class OnSeekBarChangeListener implements SeekBar.OnSeekBarChangeListener {
		float startValue;
		
		abstract void reset();
	}
	
	/**
	 * Writes the current list as CSV on a background thread behind a progress dialog, then either
	 * calls the callback or shows a toast with the file path; the file name is a timestamp in 24
	 * hour or AM/PM form depending on the device setting.
	 */
	@SuppressLint("DefaultLocale")
	private final class ExportAsyncTask extends AsyncTask<Integer, Void, Boolean> {
		private final ExportCallback mCallback;
		private final File mFile;
		
		private Context mCtx;
		private ProgressDialog mDialog;
		private boolean mIsInternal;
		
		public ExportAsyncTask(final Context ctx, boolean attachment, ExportCallback cb) {
			mCtx = ctx;
			mCallback = cb;
			
			final String fileNameCSV = DateFormat.format(DateFormat.is24HourFormat(ctx) ? "yyyy_MM_dd_kk_mm_ss" : "yyyy_MM_dd_hh_mm_ss_aa", System.currentTimeMillis()).toString() + ".csv";
			
			// Attachments go to internal storage when the preference says int or external storage
			// is not mounted, otherwise to the attachment export directory; plain exports go to
			// the export directory.
			if (attachment) {
				mIsInternal = mPrefs.getString("attachment_location", "int").equals("int")
						|| !Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
				
				if (mIsInternal) {
					mFile = AttachmentProvider.getAttachmentFile(ctx, fileNameCSV);
				}
				else {
					mFile = new File(Helpers.getAttachmentExportDir(true), fileNameCSV);
				}
			}
			else {
				mFile = new File(Helpers.getExportDir(), fileNameCSV);
			}
		}

		/**
		 * Also used by onCreate of a new instance, so the task's context and dialog move to the
		 * current activity.
		 */
		void showDialog(final Context ctx) {
			mCtx = ctx;
			mDialog = ProgressDialog.show(ctx, "", getString(R.string.msg_export_in_progress), true, false);
		}
		
		void hideDialog() {
			mDialog.dismiss();
			mCtx = null;				
		}

		@Override
		protected void onPreExecute() {
			showDialog(mCtx);
		}
		
		/**
		 * The application object shows the toast, so it does not depend on the activity that
		 * started the export; sExportTask is cleared in finally even if the callback throws.
		 */
		@Override
		protected void onPostExecute(final Boolean success) {
			try {				
				hideDialog();
				
				if (mCallback != null) {
					mCallback.callback(mFile, mIsInternal);
				}
				else {
					Toast.makeText(mSLApp, success ? getString(R.string.msg_export_success).replace("#", mFile.getAbsolutePath()) : getString(R.string.msg_export_failed), Toast.LENGTH_LONG).show();
				}
			}
			finally {
				sExportTask = null;
			}
		}
		
		/**
		 * No parameter exports all groups, one parameter a whole group, two a single child row;
		 * each group's fields come first, one per line, then the label line and the child rows,
		 * with a blank line between groups in a full export.
		 */
		@Override
		protected Boolean doInBackground(final Integer... params) {
			try {
				final int groupPosition = params.length > 0 ? params[0] : -1;
				final int childPosition = params.length > 1 ? params[1] : -1;
				
				final StringBuilder sb = new StringBuilder(2048);
				final RCTAdapter rct = (RCTAdapter) ((ExpandableListView) findViewById(R.id.act_extra_list)).getExpandableListAdapter();
				
				if (groupPosition >= 0) {
					appendToCSV(rct.getGroup(groupPosition), rct.getGroupIndices(), '\n', sb);
					writeLabels(sb, ',');

					exportGroup(groupPosition, childPosition, sb, rct);
				}
				else {
					final int len = rct.getGroupCount();
					
					for (int i = 0; i < len ; i++) {		
						appendToCSV(rct.getGroup(i), rct.getGroupIndices(), '\n', sb);
						writeLabels(sb, ',');
						
						final int crc = rct.getChildrenCount(i);
	
						for (int j = 0; j < crc; j++) {
							exportGroup(i, j, sb, rct);
						}
						
						sb.append('\n').append('\n');
					}
				}
								
				return Helpers.writeToFile(mFile, sb.toString());
			}
			catch (Exception e) {
				// Any failure is passed to the installed UncaughtExceptionHandler, if one exists,
				// and reported as a failed export.
				final UncaughtExceptionHandler ueh = UncaughtExceptionHandler.getExisting();
				if (ueh != null) {
					ueh.uncaughtException(Thread.currentThread(), e);
				}
				
				return false;
			}
		}

		/**
		 * Exports the child at childPosition, or every child when it is negative, from a fresh
		 * children cursor that is closed afterwards.
		 */
		private void exportGroup(final int groupPosition, final int childPosition, final StringBuilder sb, final RCTAdapter rct) {
			final Cursor cc = rct.getChildrenCursor( rct.getGroup(groupPosition) );
			final int[] indizes = rct.getChildIndices(cc);
			
			if (childPosition >= 0) {
				cc.moveToPosition(childPosition);
				appendToCSV(cc, indizes, ',', sb);
			}
			else {
				while (cc.moveToNext()) {
					appendToCSV(cc, indizes, ',', sb);
					sb.setCharAt(sb.length() - 1, '\n');
				}
			}
			cc.close();
		}
		
		/**
		 * Each field is quoted, followed by lastSymbol, and the last one by a newline: fields a
		 * and b with ',' give "a","b" and a line break; a null column becomes an empty quoted
		 * field.
		 */
		@SuppressLint("DefaultLocale")
		private void appendToCSV(final Cursor c, final int[] indizes, final char lastSymbol, final StringBuilder sb) {
			int i = 0;
			final int len = indizes.length;
			
			while (i < len) {
				String str = c.getString(indizes[i]);
			
				//render Dates
				if (i == sDateIndex) {
					try {
						str = DateFormat.format("yyyy-MM-dd", Long.parseLong(str)).toString();
					}
					catch (NumberFormatException nfe) { //kein Zahlenwert, Text bleibt unveraendert
						
					}
				}
			
				sb.append('"')
				.append(str == null ? "" : str)
				.append('"')
				.append(i < len - 1 ? lastSymbol : '\n');
	
				i++;
			}
		}
		
		/**
		 * Writes the child labels as one quoted header line, with the separator only between
		 * labels.
		 */
		private void writeLabels(final StringBuilder sb, final char lastSymbol) {
			final String[] labels = getChildLabels();
			final int len = labels.length;
			for (int i = 0; i < len; i++) {
				sb.append('"')
				  .append(labels[i])
				  .append('"')
				  .append(i < len - 1 ? lastSymbol : '\n'); //Trennzeichen nur wenn nicht letztes Label
			}
		}
	}

	/**
	 * Formats chart labels that go through getLabel as currency values.
	 */
	private static final class MyTimeChart extends TimeChart {
		public MyTimeChart(XYMultipleSeriesDataset dataset, XYMultipleSeriesRenderer renderer) {
			super(dataset, renderer);
		}
		
		@Override
		protected String getLabel(double label) {
			return Helpers.currencyToString( (float) label );
		}		
	}
	
	/**
	 * Reads up to three preset addresses: with none the chooser opens with an empty address, with
	 * one it is used directly, and with two or three a single-choice dialog offers them with the
	 * first preselected.
	 */
	static void showSendMailDialog(final Context ctx, final Intent sendIntent, final SharedPreferences prefs) {
		final String mail1 = prefs.getString("send_addr_1", "");
		final String mail2 = prefs.getString("send_addr_2", "");
		final String mail3 = prefs.getString("send_addr_3", "");
		
		final int validAdressesCount = (mail1.length() > 0 ? 1 : 0) + (mail2.length() > 0 ? 1 : 0) + (mail3.length() > 0 ? 1 : 0);
		
		// One slot written by the choice listener and read by the OK button.
		final String[] mailAddr = new String[1];
		
		switch (validAdressesCount) {
			case 0 :
				mailAddr[0] = ""; //keine Adresse vordefiniert
				sendIntent.putExtra(Intent.EXTRA_EMAIL, mailAddr);
				ctx.startActivity(Intent.createChooser(sendIntent, ""));
				
				break;
			case 1 :
				String defaultAdress = null;
				
				if (mail1.length() > 0) {
					defaultAdress = mail1;
				}
				else if (mail2.length() > 0) {
					defaultAdress = mail2;
				}
				else {
					defaultAdress = mail3;
				}
				
				mailAddr[0] = defaultAdress;
				
				sendIntent.putExtra(Intent.EXTRA_EMAIL, mailAddr);
				ctx.startActivity(Intent.createChooser(sendIntent, ""));
				break;
			default :
				// Moves the non-empty addresses to the front: with mail1 empty and mail2 and mail3
				// set, a and b become mail2 and mail3.
				String a = mail1, b = mail2, c = mail3;
				
				if (mail1.length() == 0) {
					a = mail2;
					b = mail3;
				}
				else if (mail2.length() == 0) {
					b = mail3;
				}
				
			    final CharSequence[] addresses;
			    
			    if (validAdressesCount == 2) {
				    addresses = new CharSequence[] { 
					            					a, 
					            					b 
				            					};
			    }
			    else {
				    addresses = new CharSequence[] { 
							    					a, 
							    					b, 
							    					c 
					            				};			    	
			    }
			    
				mailAddr[0] = a;
				
				final Builder b2 = new AlertDialog.Builder(ctx);
				b2.setNegativeButton(android.R.string.cancel, null)
				.setSingleChoiceItems(addresses, 0, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						mailAddr[0] = addresses[which].toString();
					}
				})
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						sendIntent.putExtra(Intent.EXTRA_EMAIL, mailAddr);
						ctx.startActivity(Intent.createChooser(sendIntent, ""));
					}
				});
				
				b2.create().show();
				
				break;
		}
	}
	
	/**
	 * Loads children for each group by running the current child SQL with that group's _id as the
	 * only argument, so changeChildQuery changes which children are loaded from then on; group
	 * columns are bound through indices resolved once in the constructor.
	 */
	final class RCTAdapter extends ResourceCursorTreeAdapter {
		String mChildSQLQuery;
		final int[] fromGroupIdx;
		final int idIdx;
		final int[] toGroup;
		
		/**
		 * Column indices come from the first group cursor, which suits later cursors because
		 * queryChanged builds them with the same method and so the same columns.
		 */
		RCTAdapter(final Cursor groupC, final String childSQLQuery, final int groupLayout, final String[] fromGroup, final int[] toGroup) {
			super(ExtraInfoActivity.this, groupC, groupLayout, R.layout.extra_info_view);
			mChildSQLQuery = childSQLQuery;
			idIdx = groupC.getColumnIndex("_id");
			
			final int len = fromGroup.length;
			fromGroupIdx = new int[len];
			
			for (int i = 0; i < len; i++) {
				fromGroupIdx[i] = groupC.getColumnIndex(fromGroup[i]);
			}
			
			this.toGroup = toGroup;
		}
		
		@Override
		public View newChildView(Context context, Cursor cursor, boolean isLastChild, ViewGroup parent) {
			final View v = super.newChildView(context, cursor, isLastChild, parent);
			setTextColor(v);
			
			return v;
		}
		
		@Override
		public View newGroupView(Context context, Cursor cursor, boolean isExpanded, ViewGroup parent) {
			final View v = super.newGroupView(context, cursor, isExpanded, parent);
			setTextColor(v);
			
			return v;
		}
		
		void changeChildQuery(final String childSQLQuery) {
			mChildSQLQuery = childSQLQuery;
		}
		
		int[] getGroupIndices() {
			return fromGroupIdx;
		}

		/**
		 * The indices are cached in a static field after the first call; both child queries select
		 * the same columns in the same order, so later cursors are ignored.
		 */
		int[] getChildIndices(final Cursor c) {
			if (sChildIdx == null) {
				sChildIdx = new int[7];
				sChildIdx[0] = c.getColumnIndex("name");
				sChildIdx[1] = c.getColumnIndex("unit");
				sChildIdx[2] = c.getColumnIndex("brand");
				sChildIdx[3] = c.getColumnIndex("user_cat");
				sChildIdx[4] = c.getColumnIndex("price");
				sChildIdx[5] = c.getColumnIndex("sp_offer");
				sChildIdx[6] = c.getColumnIndex("day");
			}
			
			return sChildIdx;
		}
		
		/**
		 * Fills the single placeholder, shop_id=? or good_id=?, with the group row's _id, so each
		 * call runs a new query whose cursor the caller or the adapter owns.
		 */
		@Override
		protected Cursor getChildrenCursor(final Cursor c) {			
			return mSLApp.doQuery(mChildSQLQuery, new String[] { c.getString(idIdx) });	
		}

		@Override
		protected void bindGroupView(final View view, final Context ctx, final Cursor groupCursor,
				final boolean isExpanded) {
			final int len = fromGroupIdx.length;
			
			for (int i = 0; i < len; i++) {
				((TextView) view.findViewById(toGroup[i])).setText(groupCursor.getString(fromGroupIdx[i]));
			}
		}
		
		/**
		 * Writes name, unit, brand, user category, price and date into six text views; the offer
		 * icon shows only when sp_offer equals 1.
		 */
		@Override
		protected void bindChildView(final View view, final Context ctx,
				final Cursor cursor, final boolean isLastChild) {
			final int[] idx = getChildIndices(cursor);
						
			((TextView) view.findViewById(R.id.text1)).setText(cursor.getString(idx[0]));
			((TextView) view.findViewById(R.id.text2)).setText(cursor.getString(idx[1]));
			((TextView) view.findViewById(R.id.text3)).setText(cursor.getString(idx[2]));
			((TextView) view.findViewById(R.id.text4)).setText(cursor.getString(idx[3]));
			((TextView) view.findViewById(R.id.text5)).setText(Helpers.currencyToString(cursor.getFloat(idx[4])));
			((TextView) view.findViewById(R.id.text6)).setText(DateUtils.formatDateTime(ExtraInfoActivity.this, cursor.getLong(idx[6]), mDateFormatFlags));

			
			final boolean spOffer = 1 == cursor.getInt(idx[5]);
			
			view.findViewById(R.id.img1).setVisibility(spOffer ? View.VISIBLE : View.GONE);
		}
	}
	
	/**
	 * Shows each Filter through its toString, which is getFilterString.
	 */
	private static final class FilterAdapter extends ArrayAdapter<Filter> {
		public FilterAdapter(Context context) {
			super(context, android.R.layout.simple_list_item_1);
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			final View v = super.getView(position, convertView, parent);
			setTextColor(v);
			
			return v;
		}
	}
	
	/**
	 * Immutable filter entry; type is 0 item, 1 shop or 2 brand, as used by queryChanged.
	 */
	private static final class Filter {
		final int type;
		final String value;
		final boolean show;
		
		/**
		 * show: true means include, false means exclude.
		 */
		Filter(final int type, final String value, final boolean show) {
			this.type = type;
			this.value = value;
			this.show = show;
		}
		
		@Override
		public String toString() {
			return ExtraInfoActivity.getFilterString(this);
		}
	}
}
