/*
 * Lets the user view, add, rename and delete the entries of one name table (brands, goods,
 * categories or units), chosen in onCreate from the "_id" intent extra. onCreate picks the table
 * name, cursor and row layout, keeps the cursor in mCursor and shows it through NameCursorAdapter,
 * which strikes through rows whose qty is not positive. Buttons are routed through onClick.
 * Deleting, renaming, cleaning up unused entries, help and about are managed dialogs built once in
 * onCreateDialog and refreshed in onPrepareDialog. The context menu stores the row id and position
 * in mEditId and mEditPos before showing the edit dialog, which reads them back, and every
 * database change is followed by a requery of the shared cursor so the list shows it.
 */
package de.ixsatro.slf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.Paint;
import android.os.Build;
import android.os.Bundle;
import android.util.SparseBooleanArray;
import android.view.ContextMenu;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

/**
 *
 * Edits the available names of one table.
 *
 */
public final class NameEditActivity extends ThemedActivity implements View.OnClickListener,
		AdapterView.OnItemClickListener {
	/**
	 *
	 * Simple adapter that displays items struck through if they are unused.
	 *
	 */
	private final class NameCursorAdapter extends SimpleCursorAdapter {

		/**
		 * Index of the "qty" column, looked up once from the constructor's cursor; it stays valid
		 * across requery because the column layout does not change.
		 */
		private final int qtyIdx;

		public NameCursorAdapter(final Context context, final int layout, final Cursor c,
				final String[] from, final int[] to) {
			super(context, layout, c, from, to);
			qtyIdx = c.getColumnIndex("qty");
		}

		/**
		 * Mark item as unused if it is unused.
		 * 
		 * @see android.widget.CursorAdapter#getView(int, android.view.View, android.view.ViewGroup)
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// The superclass binds the from/to columns first; only the paint flags of text1 are
			// adjusted afterwards.
			final View item = super.getView(position, convertView, parent);
			final TextView text = (TextView) item.findViewById(android.R.id.text1);
			if (text != null) {
				// For a cursor adapter, getItem returns the cursor already moved to this position.
				final Cursor cursor = (Cursor) getItem(position);
				// Both branches are needed because a recycled convertView keeps the flags of its
				// previous row: a row with qty 0 gets the strike-through bit set, and when that
				// view is reused for a row with qty 3 the mask clears it again.
				text.setPaintFlags(cursor.getInt(qtyIdx) > 0 ? text.getPaintFlags()
						& ~Paint.STRIKE_THRU_TEXT_FLAG
						: Paint.STRIKE_THRU_TEXT_FLAG | text.getPaintFlags());
			}
			return item;
		}

	}

	/** Database table to use. */
	protected String mDbTable;
	/** Database for possible modifications. */
	protected SLApp mDb;
	/** Adapter for the displayed ListView. */
	protected SimpleCursorAdapter mAdapter;
	/** Row ID for possible edits. */
	protected long mEditId;

	// Cursor so we can requery it after having added an item
	private Cursor mCursor;

	/**
	 * List position of the row picked from the context menu; the edit dialog reads its current
	 * name from here in onPrepareDialog and its confirm handler.
	 */
	private int mEditPos;

	// stored in onCreate, used elsewhere
	private int mType;

	/**
	 * Set up the list for the name type passed in the intent.
	 * 
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.dialog_edit_units);

		// type is chosen
		mType = getIntent().getIntExtra("_id", -1);
		mDb = SLApp.getInstance();
		String[] from = SLApp.FROM_NAME;
		int[] to = SLApp.TO_TEXT1;
		int rowLayout;
		Cursor cursor;
		// Maps the menu id to a table, a cursor and a row layout; any other id throws, so the
		// activity must be started with one of these four ids.
		switch (mType) {
		case R.id.menu_brands:
			mDbTable = "brands";
			cursor = mDb.getBrandsWithQty();
			rowLayout = R.layout.list_item_multiple_choice;
			break;
		case R.id.menu_goods:
			mDbTable = "goods";
			// With the "use_item_cats" preference (default true), goods show name and category in
			// a two-line row; otherwise they use the same single-line row as the other tables.
			if (mPrefs.getBoolean("use_item_cats", true)) {
				cursor = mDb.getGoodsWithCategories(true);
		        from = new String[] { "name", "category" };
		        to = new int[] { android.R.id.text1, android.R.id.text2 };
		        rowLayout = R.layout.list_item_multiple_choice_2;
			} else {
				cursor = mDb.getGoodsWoCatWithQty();
				rowLayout = R.layout.list_item_multiple_choice;
			}
			break;
		case R.id.menu_item_cats:
			mDbTable = "categories";
			cursor = mDb.getCategoriesWithQty();
			rowLayout = R.layout.list_item_multiple_choice;
			break;
		case R.id.menu_units:
			mDbTable = "units";
			cursor = mDb.getUnitsTable(null);
			rowLayout = R.layout.list_item_multiple_choice;
			break;
		default:
			throw new IllegalStateException();
		}

		// clean up when done
		startManagingCursor(cursor);
		// Kept so onClick can requery after an add and getName can read names by position.
		mCursor = cursor;

		final ListView listView = (ListView) findViewById(R.id.dia_edit_units_listview);
		listView.setOnItemClickListener(this);
		// Multiple choice lets "delete selected" remove several checked rows at once.
		listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);

		mAdapter = new NameCursorAdapter(this, rowLayout, cursor, from, to);
		listView.setAdapter(mAdapter);
		findViewById(R.id.dia_edit_units_ok_edit).setOnClickListener(this);
		findViewById(R.id.dia_edit_units_del_edit).setOnClickListener(this);
		findViewById(R.id.dia_edit_units_del_sel).setOnClickListener(this);
		findViewById(R.id.dia_edit_units_all_desel).setOnClickListener(this);
		findViewById(R.id.ok).setOnClickListener(this);
		// Enables the long-press menu that leads to the edit dialog.
		registerForContextMenu(listView);
	}

	/**
	 * Check widget ID and perform respective action.
	 * 
	 * @see android.view.View.OnClickListener#onClick(android.view.View)
	 */
	public void onClick(View v) {
		final ListView listView = (ListView) findViewById(R.id.dia_edit_units_listview);
		switch (v.getId()) {
		case R.id.ok:
			finish();
			break;
		case R.id.dia_edit_units_all_desel:
				listView.clearChoices();
				// clearChoices only resets the checked state; invalidateViews redraws the rows so
				// the check marks disappear.
				listView.invalidateViews();
			break;
		case R.id.dia_edit_units_del_edit:
			((EditText) findViewById(R.id.dia_edit_units_edit_name)).setText(null);
			break;
		case R.id.dia_edit_units_del_sel:
			// The array can still hold false entries for rows that were checked and unchecked
			// again, so the dialog may open with nothing actually checked.
			if(listView.getCheckedItemPositions().size()>0){
					showDialog(R.string.delete);
			}
			break;
		case R.id.dia_edit_units_ok_edit:
			// The trimmed text of the edit field is added to the current table.
			mDb.addNameEntry(mDbTable, ((EditText) findViewById(R.id.dia_edit_units_edit_name))
					.getText().toString().trim());
			// mCursor is the cursor the adapter shows, so requerying it makes the new entry appear
			// in the list.
			mCursor.requery();
			break;
		default:
			break;
		}
	}

	/**
	 * Create the dialogs of this activity.
	 * 
	 * @see android.app.Activity#onCreateDialog(int)
	 */
	@Override
	protected Dialog onCreateDialog(final int id) {
		// Below Honeycomb the dialog content is wrapped in the platform default theme; newer
		// versions use the activity itself.
		final Context context = SLApp.apiLevel() < Build.VERSION_CODES.HONEYCOMB ? new ContextThemeWrapper(this, android.R.style.Theme) : this;
		final LayoutInflater inflater = LayoutInflater.from(context);

		AlertDialog.Builder builder = new AlertDialog.Builder(context);

		final Dialog result;
		switch (id) {
		case R.id.delete_all_unused: {
			// The list starts without a cursor; onPrepareDialog fills it with the current unused
			// entries each time the dialog is shown.
			final ListView list = new ListView(context);
			// The fixed id lets onPrepareDialog find this list inside the dialog.
			list.setId(android.R.id.list);
			list.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
			final SimpleCursorAdapter unusedAdapter = new SimpleCursorAdapter(context,
					android.R.layout.simple_list_item_multiple_choice, null, SLApp.FROM_NAME, SLApp.TO_TEXT1);
			list.setAdapter(unusedAdapter);
			builder.setTitle(R.string.delete_unused).setView(list).setNegativeButton(android.R.string.cancel, null)
					.setPositiveButton(R.string.delete_unused, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							final SparseBooleanArray sba = list.getCheckedItemPositions();
							final int size = sba.size();
							if (size > 0) {
								// count checked entries first
								int checked = 0;
								// Two passes keep the id array exactly as long as the number of
								// true entries. For {0:true, 2:false, 5:true}, checked is 2 and
								// ids becomes the row ids of positions 0 and 5.
								for (int i = 0; i < size; ++i) {
									if (sba.valueAt(i)) {
										++checked;
									}
								}
								if (checked > 0) {
									final long[] ids = new long[checked];
									int j = 0;
									for (int i = 0; i < size; ++i) {
										if (sba.valueAt(i)) {
											// keyAt yields a list position, which is mapped to a
											// row id through the unused-entries cursor, not the
											// main list.
											ids[j] = unusedAdapter.getItemId(sba.keyAt(i));
											++j;
										}
									}
									mDb.deleteNameEntries(mDbTable, ids);
									// The main list is requeried so deleted rows vanish and
									// strike-through marks update.
									mAdapter.getCursor().requery();
								}
							}
						}
					});
			result = builder.create();
			break;
		}
		case R.id.about:
			MainActivity.onCreateAboutDialog(builder, this, mDb, inflater);
			result = builder.create();
			break;
		case R.id.help:
			final View helpView = inflater.inflate(R.layout.dialog_help, null);
			result = builder.setView(helpView).setTitle(R.string.help).create();
			((TextView) helpView.findViewById(android.R.id.text1)).setText(getText(R.string.help_name_edit));
			break;
		case R.string.delete:
			result = builder.setTitle(R.string.delete).setNegativeButton(android.R.string.cancel, null)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							ListView lv = (ListView) findViewById(R.id.dia_edit_units_listview);
							SparseBooleanArray sba = lv.getCheckedItemPositions();
							// Unlike the unused-entries dialog, this array keeps one slot per
							// array entry, and unchecked entries become -1: {1:true, 3:false}
							// gives the id of row 1 followed by -1.
							long[] ids = new long[sba.size()];
							for (int i = 0; i < ids.length; ++i) {
								ids[i] = sba.valueAt(i) ? mAdapter.getItemId(sba.keyAt(i)) : -1;
							}
							mDb.deleteNameEntries(mDbTable, ids);
							// Choices are cleared so old positions are not left checked on the
							// requeried list.
							lv.clearChoices();
							mAdapter.getCursor().requery();
						}
					}).create();
			break;
		case R.string.edit: {
			final EditText editName = new EditText(context);
			editName.setId(android.R.id.edit);
			result = builder.setTitle(R.string.edit).setView(editName).setNegativeButton(android.R.string.cancel, null)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							// mEditPos was set by onContextItemSelected before the dialog was
							// shown.
							Cursor cursor = (Cursor) mAdapter.getItem(mEditPos);
							String oldName = cursor.getString(cursor.getColumnIndex("name"));
							String newName = editName.getText().toString();
							// The database is written only when the name really changed; a null
							// old name skips the update.
							if (oldName != null && !oldName.equals(newName)) {
								mDb.updateName(mDbTable, mEditId, newName, oldName);
								mAdapter.getCursor().requery();
							}
						}
					}).create();
			break;
		}
		default:
			result = builder.create();
			break;
		}
		return result;
	}

	/**
	 * Moves the shared mCursor to the position and returns its name, or an empty name when the
	 * position is out of range; the cursor's position is left changed.
	 */
	private String getName(final int position) {
		final String result;
		if (mCursor.moveToPosition(position)) {
			result = mCursor.getString(mCursor.getColumnIndex("name"));
		} else {
			result = "";
		}
		return result;
	}

	/**
	 * Update state of dialogs when they are shown.
	 * 
	 * @see android.app.Activity#onPrepareDialog(int, android.app.Dialog)
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		switch (id) {
		case R.id.delete_all_unused: {
			final ListView list = (ListView) dialog.findViewById(android.R.id.list);
			final SimpleCursorAdapter adapter = (SimpleCursorAdapter) list.getAdapter();
			final Cursor cursor;
			// Chooses the unused-entry query that matches the table picked in onCreate.
			switch (mType) {
			case R.id.menu_brands:
				cursor = mDb.getUnusedBrands();
				break;
			case R.id.menu_goods:
				cursor = mDb.getUnusedGoods();
				break;
			case R.id.menu_item_cats:
				cursor = mDb.getUnusedCategories();
				break;
			case R.id.menu_units:
				cursor = mDb.getUnusedUnits();
				break;
			default:
				cursor = null;
				break;
			}
			if (cursor != null) {
				// changeCursor closes the cursor shown the previous time the dialog opened, and
				// the new one is handed to the activity for lifecycle management.
				startManagingCursor(cursor);
				adapter.changeCursor(cursor);
				// switch on by default
				for (int i = 0, size = cursor.getCount(); i < size; ++i) {
					list.setItemChecked(i, true);
				}
			}
			break;
		}
		// onCreateDialog runs once per id, so the edit field is refilled with the current name of
		// the chosen row each time the dialog opens.
		case R.string.edit:
			((EditText) dialog.findViewById(android.R.id.edit)).setText(getName(mEditPos));
			break;
		default:
			break;
		}
	}

	/**
	 * Create edit context menu for ListView items.
	 * 
	 * @see android.app.Activity#onCreateContextMenu(android.view.ContextMenu, android.view.View,
	 *      android.view.ContextMenu.ContextMenuInfo)
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		// The string id doubles as the menu item id and as the dialog id used in showDialog.
		menu.add(Menu.NONE, R.string.edit, Menu.NONE, R.string.edit);
	}

	/**
	 * Call edit dialog if edit was selected.
	 * 
	 * @see android.app.Activity#onContextItemSelected(android.view.MenuItem)
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.string.edit:
			AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
			// The row id and position are saved for the edit dialog's confirm handler and for
			// onPrepareDialog.
			mEditId = info.id;
			mEditPos = info.position;
			showDialog(R.string.edit);
			break;
		default:
			break;
		}
		// Returns true for every item, including ones not handled here.
		return true;
	}

	/**
	 * 
	 * @see android.widget.AdapterView.OnItemClickListener#onItemClick(android.widget.AdapterView, android.view.View, int,
	 *      long)
	 */
	public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
		// get clicked item
		((EditText) findViewById(R.id.dia_edit_units_edit_name)).setText(getName(position));
	}

	/**
	 * 
	 * @see android.app.Activity#onCreateOptionsMenu(android.view.Menu)
	 */
	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		getMenuInflater().inflate(R.menu.name_edit, menu);
		return true;
	}

	/**
	 * 
	 * @see android.app.Activity#onOptionsItemSelected(android.view.MenuItem)
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// These menu ids double as dialog ids, so showDialog can receive the item id directly.
		case R.id.about:
		case R.id.delete_all_unused:
		case R.id.help:
			// just show dialog for selected id
			showDialog(item.getItemId());
			break;
		default:
			break;
		}
		return true;
	}
}
