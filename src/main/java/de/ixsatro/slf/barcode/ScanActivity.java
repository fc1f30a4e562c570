/*
 * Scans a product barcode and lets the user confirm or edit the item, brand and unit stored for it
 * before returning them to the caller. A fresh start launches the scanner, and its result fills
 * the form from stored barcode data. The five string fields mirror the form through text watchers
 * and are what get saved across recreation, persisted and returned. OK persists the edits and
 * returns them. Auto fill persists them too, then returns directly or first offers a dialog of
 * extra-info entries for the item, shop and brand, whose chosen row adds price, brand, unit and
 * category. A background lookup enables the auto-fill button only while such entries exist.
 */
package de.ixsatro.slf.barcode;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ListView;

import com.google.zxing.integration.android.IntentIntegrator;

import de.ixsatro.slf.ItemEditActivity;
import de.ixsatro.slf.R;
import de.ixsatro.slf.SLApp;
import de.ixsatro.slf.ThemedActivity;

public final class ScanActivity extends ThemedActivity implements View.OnClickListener {

	/**
	 * Built by autoFill just before the dialog is shown, attached in onPrepareDialog and dropped
	 * when the dialog is dismissed.
	 */
	protected ItemEditActivity.AutoFillAdapter mAutoFillAdapter;

	/**
	 * Current form values, kept in step with the views by the text watchers in setViewData.
	 */
	private String mBarcode, mFormat, mItem, mBrand, mUnit;

	/**
	 * Set once the scanner has returned; only then do the form values get saved and restored.
	 */
	private boolean mScanFinished;

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// Results for any other request code are ignored.
		if (requestCode == IntentIntegrator.REQUEST_CODE) {
			mScanFinished = true;
			if (resultCode == RESULT_OK) {
				mBarcode = intent.getStringExtra("SCAN_RESULT");
				mFormat = intent.getStringExtra("SCAN_RESULT_FORMAT");
				SLApp db = SLApp.getInstance();
				Cursor dbResult = db.getBarcodeData(mBarcode);
				try {
					// Without a stored row, item, brand and unit keep their earlier values.
					if (dbResult.moveToFirst()) {
						mItem = dbResult.getString(dbResult.getColumnIndex("item"));
						mBrand = dbResult.getString(dbResult.getColumnIndex("brand"));
						mUnit = dbResult.getString(dbResult.getColumnIndex("unit"));
					}
					// Called inside the try so the cursor is closed even if filling the views
					// fails.
					setViewData();
				} finally {
					if (dbResult != null) {
						dbResult.close();
					}
				}
			} else if (resultCode == RESULT_CANCELED) {
				// No result is set, so the caller sees the activity's default cancelled result.
				finish();
			}
		}
	}

	/**
	 * Texts are set before the watchers are added, so filling the form does not start extra
	 * lookups; the explicit lookup below covers the initial values instead.
	 */
	private void setViewData() {
		AutoCompleteTextView itemView, brandView, unitView;
		itemView = (AutoCompleteTextView) findViewById(R.id.item);
		brandView = (AutoCompleteTextView) findViewById(R.id.brand);
		unitView = (AutoCompleteTextView) findViewById(R.id.unit);

		((EditText) findViewById(R.id.barcode)).setText(mBarcode);
		itemView.setText(mItem);
		brandView.setText(mBrand);
		unitView.setText(mUnit);

		new LookForAutoFill().execute(mItem, mBrand);

		itemView.setAdapter(ItemEditActivity.getItemNamesAdapter(this));
		brandView.setAdapter(ItemEditActivity.getBrandsAdapter(this));
		unitView.setAdapter(ItemEditActivity.getUnitsAdapter(this));
		itemView.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

			@Override
			public void afterTextChanged(Editable s) {
				// Each edit of the item re-checks whether auto-fill entries exist for the new item
				// and current brand.
				mItem = s.toString();
				new LookForAutoFill().execute(mItem, mBrand);
			}
		});
		brandView.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

			@Override
			public void afterTextChanged(Editable s) {
				mBrand = s.toString();
				new LookForAutoFill().execute(mItem, mBrand);
			}
		});
		unitView.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

			@Override
			public void afterTextChanged(Editable s) {
				// The unit plays no part in the lookup, so only the field is updated.
				mUnit = s.toString();
			}
		});

	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// The flag is always saved, but the values only once there is a scan result to keep.
		outState.putBoolean("finished", mScanFinished);
		if (mScanFinished) {
			outState.putString("barcode", mBarcode);
			outState.putString("format", mFormat);
			outState.putString("item", mItem);
			outState.putString("brand", mBrand);
			outState.putString("unit", mUnit);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.barcode);
		findViewById(R.id.ok).setOnClickListener(this);
		findViewById(R.id.auto_fill).setOnClickListener(this);
		findViewById(R.id.cancel).setOnClickListener(this);

		if (savedInstanceState == null) {
			mScanFinished = false;
			// Only product code formats are accepted by the scanner.
			new IntentIntegrator(this).initiateScan(IntentIntegrator.PRODUCT_CODE_TYPES);
		} else {
			mScanFinished = savedInstanceState.getBoolean("finished");
			// If the activity was recreated before the scan finished, the form stays empty until
			// onActivityResult delivers the pending result.
			if (mScanFinished) {
				mBarcode = savedInstanceState.getString("barcode");
				mFormat = savedInstanceState.getString("format");
				mItem = savedInstanceState.getString("item");
				mBrand = savedInstanceState.getString("brand");
				mUnit = savedInstanceState.getString("unit");
				setViewData();
			}
		}
	}

	@Override
	public void onClick(View v) {
		final int id = v.getId();
		// Both buttons store the current edits for this barcode before leaving.
		if (id == R.id.ok || id == R.id.auto_fill) {
			SLApp.getInstance().addOrUpdateBarcodeData(mBarcode, mItem, mBrand, mUnit, -1, mFormat);
			if (id == R.id.ok) {
				returnData(null);
			} else {
				autoFill();
			}
		} else if (id == R.id.cancel) {
			setResult(RESULT_CANCELED);
			finish();
		}
	}

	/**
	 * autoFillData, when given, holds price, brand, unit and user category in that order. A price
	 * of "1.99" becomes the float extra 1.99, while an empty or unparsable price adds no price
	 * extra.
	 */
	private void returnData(String[] autoFillData) {
		Intent i = new Intent().putExtra("format", mFormat).putExtra("item", mItem)
				.putExtra("barcode", mBarcode).putExtra("brand", mBrand)
				.putExtra("unit", mUnit);

		if (autoFillData != null) {
			final String price = autoFillData[0];
			final String brand = autoFillData[1];
			final String unit = autoFillData[2];
			final String userCat = autoFillData[3];
			if (price != null) {
				try {
					if (price.length() > 0) {
						i.putExtra("price", Float.parseFloat(price));
					}
				} catch (NumberFormatException e) {}
			}
			// The chosen entry's brand and unit replace the form values put above, even when they
			// are null.
			i.putExtra("brand", brand);
			i.putExtra("unit", unit);
			i.putExtra("user_cat", userCat);
		}

		setResult(RESULT_OK, i);
		finish();
	}

	private void autoFill() {
		Intent intent = getIntent();
		SLApp db = SLApp.getInstance();
		// The shop comes from the launching intent and is -1 when it carries none.
		long itemId = db.idForName("goods", mItem);
		long shopId = intent.getLongExtra("shop_id", -1);
		Cursor c = db.getExtraInfoEntries(itemId, shopId, mBrand != null ? mBrand.toString() : null,
				true);
		// The cursor's lifecycle is tied to the activity's.
		startManagingCursor(c);
		// With no entries there is nothing to choose, so the form data is returned at once.
		if (c.getCount() > 0) {
			mAutoFillAdapter = new ItemEditActivity.AutoFillAdapter(mItem, null, c);
			// The string resource id doubles as the dialog id.
			showDialog(R.string.auto_fill);
		} else {
			returnData(null);
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		final Context activityCtx;
		// Before Honeycomb the dialog is built with the platform's default theme.
		if (SLApp.apiLevel() < Build.VERSION_CODES.HONEYCOMB) {
			activityCtx = new ContextThemeWrapper(ScanActivity.this, android.R.style.Theme);
		} else {
			activityCtx = ScanActivity.this;
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(activityCtx);
		DialogInterface.OnDismissListener dismissListener = null;
		switch (id) {
		case R.string.auto_fill:
			ListView list = new ListView(activityCtx);
			list.setCacheColorHint(Color.TRANSPARENT);
			// The well-known list id lets onPrepareDialog find this list again in the reused
			// dialog.
			list.setId(android.R.id.list);
			list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					// Tapping a row returns that entry's data; dismissing first also clears the
					// adapter through the dismiss listener.
					final String[] data = ((ItemEditActivity.AutoFillAdapter) parent.getAdapter())
							.getAsArray(position);
					dismissDialog(R.string.auto_fill);
					returnData(data);
				}
			});
			dismissListener = new DialogInterface.OnDismissListener() {

				@Override
				public void onDismiss(DialogInterface dialog) {
					mAutoFillAdapter = null;
				}
			};
			// Cancel only closes the dialog and leaves the activity open.
			builder.setTitle(R.string.auto_fill).setNegativeButton(android.R.string.cancel, null)
					.setView(list);
			break;
		}
		AlertDialog dialog = builder.create();
		if (dismissListener != null) {
			dialog.setOnDismissListener(dismissListener);
		}
		return dialog;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		switch (id) {
		case R.string.auto_fill:
			ListView list = (ListView) dialog.findViewById(android.R.id.list);
			// The dialog is created once and reused, so the current adapter is attached on each
			// showing rather than in onCreateDialog. A dialog restored after recreation finds no
			// adapter, so the entries are read again.
			if (mAutoFillAdapter == null) {
				SLApp db = SLApp.getInstance();
				Cursor c = db.getExtraInfoEntries(db.idForName("goods", mItem),
						getIntent().getLongExtra("shop_id", -1), mBrand, true);
				startManagingCursor(c);
				mAutoFillAdapter = new ItemEditActivity.AutoFillAdapter(mItem, null, c);
			}
			list.setAdapter(mAutoFillAdapter);
			break;
		}
	}

	/**
	 * Takes the item and brand as parameters and enables or disables the auto-fill button
	 * according to whether extra-info entries exist for them.
	 */
	protected final class LookForAutoFill extends AsyncTask<Object, Void, Boolean> {

		private final SLApp mDb = SLApp.getInstance();

		/**
		 * Resolved when the task is constructed, which happens on the UI thread.
		 */
		private final View mView = findViewById(R.id.auto_fill);

		public LookForAutoFill() {
			super();
		}

		@Override
		protected void onPostExecute(Boolean result) {
			mView.setEnabled(result);
		}

		@Override
		protected Boolean doInBackground(Object... params) {
			try {
				String item = (String) params[0];
				String brand = (String) params[1];
				long itemId = mDb.idForName("goods", item);
				return mDb.hasExtraInfoEntries(itemId, brand);
			} catch (Exception e) {
				return false;
			}
		}
	}
}
