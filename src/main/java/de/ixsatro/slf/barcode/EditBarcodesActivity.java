/*
 * Lists saved barcodes with the item, brand and unit each maps to, and lets the user edit or
 * delete them. A tap copies the row's values into fields and shows a managed dialog;
 * onCreateDialog builds it with autocomplete fields and onPrepareDialog refills it on every show.
 * OK writes the edits and requeries the list cursor. Deletion uses a context submenu whose first
 * entry records the row id and whose confirm entry deletes that id. The options menu opens the
 * scan screen.
 */
package de.ixsatro.slf.barcode;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import de.ixsatro.slf.ItemEditActivity;
import de.ixsatro.slf.R;
import de.ixsatro.slf.SLApp;
import de.ixsatro.slf.ThemedActivity;

public final class EditBarcodesActivity extends ThemedActivity
		implements AdapterView.OnItemClickListener {
	/**
	 * Maps the columns in from onto the views in to; an empty brand or unit is hidden so the row
	 * collapses around it.
	 */
	private final static class BarcodeAdapter extends SimpleCursorAdapter {
		public BarcodeAdapter(Context context, Cursor cursor) {
			super(context, R.layout.barcode_listitem, cursor, from, to);
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = super.getView(position, convertView, parent);
			hide((TextView)v.findViewById(R.id.brand));
			hide((TextView)v.findViewById(R.id.unit));
			return v;
		}
		
		private void hide(TextView tv) {
            // Runs after super.getView has bound the text, so a recycled view gets its visibility
            // reset for the current row's value.
            tv.setVisibility(tv.getText().length() == 0 ? View.GONE : View.VISIBLE);
		}
	}
	
	protected BarcodeAdapter mAdapter;
	protected SLApp mApp;
	/**
	 * Row id of the barcode being edited or deleted; saved across recreation together with
	 * mBarcode.
	 */
	protected long mId;
	
	/**
	 * Values for the edit dialog, filled by onItemClick and applied in onPrepareDialog.
	 */
	private String mItem;
	private String mBrand;
	private String mUnit;
	private String mBarcode;
	
	/**
	 * Cursor columns in the same order as the view ids in to; the two arrays must stay aligned.
	 */
	protected static final String[] from = new String[] {
		"item", "brand", "unit", "barcode"
	};
	protected static final int[] to = new int[] {
		R.id.item, R.id.brand, R.id.unit, R.id.barcode
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.barcode_edit);
		ListView lv = (ListView) findViewById(R.id.list);
		mApp = SLApp.getInstance();
		Cursor c = mApp.queryBarcodes();
		startManagingCursor(c);
		mAdapter = new BarcodeAdapter(this, c);
		lv.setAdapter(mAdapter);
		lv.setOnItemClickListener(this);
		registerForContextMenu(lv);
		// Restores the saved id and barcode so an edit or delete after recreation still targets
		// the same row.
		if (savedInstanceState != null) {
			mId = savedInstanceState.getLong("_id");
			mBarcode = savedInstanceState.getString("barcode");
		}
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		outState.putLong("_id", mId);
		outState.putString("barcode", mBarcode);
	}

	public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
		mId = id;
		// For a cursor adapter getItem returns the cursor moved to this position, so the columns
		// read here belong to the tapped row.
		Cursor c = (Cursor) mAdapter.getItem(position);
		mItem = c.getString(c.getColumnIndex("item"));
		mBrand = c.getString(c.getColumnIndex("brand"));
		mUnit = c.getString(c.getColumnIndex("unit"));
		mBarcode = c.getString(c.getColumnIndex("barcode"));
		// The string resource id doubles as the dialog id matched in onCreateDialog and
		// onPrepareDialog.
		showDialog(R.string.edit);
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		AlertDialog.Builder builder;
		Context context;
		// Below API 11 the dialog is built with a wrapper using the platform Theme. context is
		// also the context the dialog layout is inflated from.
		if (SLApp.apiLevel() < Build.VERSION_CODES.HONEYCOMB) {
		    builder = new AlertDialog.Builder(context = new ContextThemeWrapper(this, android.R.style.Theme));
		} else {
		    builder = new AlertDialog.Builder(context = this);
		}
		// Only the edit id gets a layout and buttons; any other id yields a bare dialog from the
		// builder.
		switch (id) {
		case R.string.edit:
			LayoutInflater inflater = LayoutInflater.from(context);
			View layout = inflater.inflate(R.layout.barcode_edit_dialog, null);
			AutoCompleteTextView act = (AutoCompleteTextView) layout.findViewById(R.id.item);
			act.setAdapter(ItemEditActivity.getItemNamesAdapter(this));
			act = (AutoCompleteTextView) layout.findViewById(R.id.brand);
			act.setAdapter(ItemEditActivity.getBrandsAdapter(this));
			act = (AutoCompleteTextView) layout.findViewById(R.id.unit);
			act.setAdapter(ItemEditActivity.getUnitsAdapter(this));
			builder.setView(layout)
				.setTitle(R.string.edit_barcodes)
				.setNegativeButton(android.R.string.cancel, null)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					// The barcode is shown but not read back; only item, brand and unit are saved
					// for mId, then the cursor is requeried to show them.
					public void onClick(DialogInterface dialog, int which) {
						EditText item = (EditText) ((Dialog)dialog).findViewById(R.id.item);
						String newItem = item.getText().toString();
						EditText brand = (EditText) ((Dialog)dialog).findViewById(R.id.brand);
						String newBrand = brand.getText().toString();
						EditText unit = (EditText) ((Dialog)dialog).findViewById(R.id.unit);
						String newUnit = unit.getText().toString();
						mApp.updateBarcodeData(mId, newItem, newBrand, newUnit);
						mAdapter.getCursor().requery();
					}
				});
			break;
		}
		return builder.create();
	}
	
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		// Runs on every show, so the fields reflect the row last tapped even though the dialog is
		// built once.
		switch (id) {
		case R.string.edit:
			EditText item = (EditText) dialog.findViewById(R.id.item);
			item.setText(mItem);
			EditText brand = (EditText) dialog.findViewById(R.id.brand);
			brand.setText(mBrand);
			EditText unit = (EditText) dialog.findViewById(R.id.unit);
			unit.setText(mUnit);
			TextView barcode = (TextView) dialog.findViewById(R.id.barcode);
			barcode.setText(mBarcode);
			break;
		}
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		SubMenu confirm = menu.addSubMenu(0, R.string.delete, 0, R.string.delete);
		confirm.add(0, R.string.delete_yes, 0, R.string.delete_yes);
		confirm.add(0, R.string.delete_no, 0, R.string.delete_no);
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// Choosing delete stores the row id from the menu info before the confirmation submenu
		// opens; confirming deletes that stored id and refreshes, and declining does nothing.
		switch (item.getItemId()) {
		case R.string.delete:
			AdapterView.AdapterContextMenuInfo cmi = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
			mId = cmi.id;
			break;
		case R.string.delete_yes:
			mApp.deleteBarcode(mId);
			mAdapter.getCursor().requery();
			break;
		}
		// Returns true for any item, so context selections are never passed on.
		return true;
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(0, R.string.barcode, 0, R.string.barcode)
			.setIcon(R.drawable.barcode);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.string.barcode:
			Intent intent = new Intent(this, ScanActivity.class);
			startActivity(intent);
			break;
		}
		return true;
	}
}
