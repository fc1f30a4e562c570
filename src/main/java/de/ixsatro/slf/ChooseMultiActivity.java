/*
 * Shows multis from SLApp for the user to pick from, then returns the choice to the caller. The
 * row id is sent with RESULT_OK, RESULT_CREATE_NEW is sent for the create button, and
 * RESULT_CANCELED for cancel. Intent extras set the title, an id to exclude, whether creating is
 * offered, and whether to start with only multis not in the storeroom. The last option adds a
 * toggle that switches the cursor.
 */
package de.ixsatro.slf;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

public class ChooseMultiActivity extends ThemedActivity implements
		View.OnClickListener, AdapterView.OnItemClickListener {

	public static final String ENABLE_CREATE_NEW = "enable_create_new";
	public static final String EXCLUDE_ID = "exclude_id";
	public static final String TITLE = "title";
	public static final String NOT_IN_STOREROOM = "not_in_storeroom";
	/**
	 * 1 is distinct from RESULT_OK (-1) and RESULT_CANCELED (0), so callers can tell a create
	 * request apart.
	 */
	public static final int RESULT_CREATE_NEW = 1;
	private ListPreviewCursorAdapter mAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.choose_list);
		Button create = (Button) findViewById(R.id.add);
		Button cancel = (Button) findViewById(R.id.cancel);
		TextView empty = (TextView) findViewById(android.R.id.text1);
		cancel.setOnClickListener(this);
		Intent intent = getIntent();
		int titleId = intent.getIntExtra(TITLE, -1);
		boolean enableCreateNew = intent
				.getBooleanExtra(ENABLE_CREATE_NEW, true);
		final long excludeId = intent.getLongExtra(EXCLUDE_ID, -1);
		if (-1 != titleId) {
			setTitle(titleId);
		}
		
		boolean notStoreItem = intent.getBooleanExtra(NOT_IN_STOREROOM, false);
		
		final SLApp db = SLApp.getInstance();
		
		ListView list = (ListView) findViewById(android.R.id.list);
		final Cursor cursor;
		// The default listing excludes excludeId, and -1 applies when the extra is absent. The
		// not-stored query takes no exclusion.
		if(!notStoreItem) {
			cursor = db.queryMultis(excludeId);
		} else {
			cursor = db.queryMultisNotStored();
		}
		// The create button and the text1 view are shown only when the first cursor has rows and
		// creation is enabled. Otherwise both are hidden.
		boolean hasItems = cursor.getCount() > 0 && enableCreateNew;
		if (hasItems) {
			create.setOnClickListener(this);
		} else {
			create.setVisibility(View.GONE);
			empty.setVisibility(View.GONE);
		}
		mAdapter = new ListPreviewCursorAdapter(db);
		// Date and shop display in the previews follow the preferences, each defaulting to true.
		mAdapter.mUseDatePref = mPrefs.getBoolean("show_date", true);
		mAdapter.mUseShopPref = mPrefs.getBoolean("show_shop", true);
		mAdapter.changeCursor(cursor);
		list.setAdapter(mAdapter);
		list.setOnItemClickListener(this);
		
		if(notStoreItem) {
			ToggleButton tb = (ToggleButton) findViewById(R.id.storeroom_toggle);
			tb.setVisibility(View.VISIBLE);
			tb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					// Checked shows all multis except excludeId, and unchecked returns to the
					// not-stored query.
					if(isChecked) {
						mAdapter.changeCursor(db.queryMultis(excludeId));
					} else {
						mAdapter.changeCursor(db.queryMultisNotStored());
					}
				}
			});
		}
	}

	@Override
	protected void onDestroy() {
		mAdapter.closeCursor();
		super.onDestroy();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.add:
			setResult(RESULT_CREATE_NEW);
			finish();
			break;
		case R.id.cancel:
			setResult(RESULT_CANCELED);
			finish();
			break;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// The chosen row id is returned under the extra "_id".
		setResult(RESULT_OK, new Intent().putExtra("_id", id));
		finish();
	}

}
