/*
 * Drives the start screen: a grid of shopping-list groups (multis), a checkable wishlist, and a
 * storeroom filtered by a shelf spinner. onCreate wires views and background cursor loads and
 * reacts to the launch intent; onStart attaches a preview adapter, and sortChanged puts the multis
 * cursor into mCursor, which later actions requery. Dialogs use showDialog, onCreateDialog and
 * onPrepareDialog, keyed by resource ids that also serve as menu ids and request codes, while
 * mTempSlId carries the multi chosen in a context menu to the step that acts on it. Export and
 * import run in statically held AsyncTasks whose progress dialogs a recreated activity reattaches.
 */
package de.ixsatro.slf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDoneException;
import android.database.sqlite.SQLiteStatement;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.speech.RecognizerIntent;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.format.DateFormat;
import android.text.format.DateUtils;
import android.text.format.Time;
import android.util.SparseBooleanArray;
import android.view.ContextMenu;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ResourceCursorAdapter;
import android.widget.SimpleCursorAdapter;
import android.widget.Spinner;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import de.ixsatro.slf.barcode.EditBarcodesActivity;
import au.com.bytecode.opencsv.CSVWriter;
import de.ixsatro.slf.prefs.MailPrefsActivity;
import de.ixsatro.slf.prefs.PrefsActivity;
import de.ixsatro.slf.storeroom.AddToStoreroomActivity;
import de.ixsatro.slf.storeroom.AddToStoreroomAdapter;
import de.ixsatro.slf.storeroom.ShelveItemsAdapter;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * One onClick serves every button registered with this activity and dispatches on the view id;
 * onItemClick serves taps on the multis grid.
 */
public final class MainActivity extends ThemedActivity implements View.OnClickListener, AdapterView.OnItemClickListener {
    /**
     * Preference key for the rating reminder counter: onCreate sets it to 20 on first run and to 5
     * after an upgrade to one particular version, the rate dialog's later button also sets 5, and
     * onCreate removes the key once its value is 0 or less.
     */
    public static final String KEY_RATING_REMINDER = "rating_reminder";
    /**
     * Preference keys that remember the send dialog's choices: onCreateDialog reads them to preset
     * the checkboxes, attachment list and spinner, and the dialog's OK handler writes the new
     * choices back before exporting.
     */
    private static final String MAIL_BODY_WITH_PRICE = "MAIL_BODY_WITH_PRICE";
    private static final String LIST_AS_MAIL_BODY = "LIST_AS_MAIL_BODY";
    private static final String XML_ATTACHMENT = "XML_ATTACHMENT";
    private static final String CSV_ATTACHMENT = "CSV_ATTACHMENT";
    private static final String ONLY_UNCHECKED_ITEMS = "ONLY_UNCHECKED_ITEMS";
    /**
     * Preference keys for the sort key and direction of the multis grid (SORT*) and of the
     * storeroom list (SHELVE_SORT*); sortChanged and shelveSortChanged write them on every call,
     * and onPrepareDialog reads them to preset the sort dialogs.
     */
    private static final String SORTASC = "SORTASC";
    private static final String SORTKEY = "SORTKEY";
    private static final String SHELVE_SORTASC = "SHELVE_SORTASC";
    private static final String SHELVE_SORTKEY = "SHELVE_SORTKEY";
    /**
     * Sort keys used when none is stored yet; the sort dialogs match them against the string tags
     * of their radio buttons.
     */
    private static final int SORTKEY_DEFAULT = 0;
    private static final int SHELVE_SORTKEY_DEFAULT = 0;
    /**
     * Request codes for the storage permission; each one tells onRequestPermissionsResult which
     * action to resume once the user grants it.
     */
    private static final int REQUEST_PERMISSION_WRITE_EXTERNAL_EXPORT_LIST = 25;
    private static final int REQUEST_PERMISSION_WRITE_EXTERNAL_EXPORT_ALL = 26;
    private static final int REQUEST_PERMISSION_WRITE_EXTERNAL_SEND = 27;
    private static final int REQUEST_PERMISSION_WRITE_EXTERNAL_IMPORT = 28;
    /**
     * Request code for AddToStoreroomActivity; the other activity requests in this class use
     * resource ids as their codes.
     */
    private static final int REQUEST_ADD_LIST_TO_STOREROOM = 13;
    /**
     * Static so they outlive a recreated activity: onCreate reattaches the progress dialog of a
     * task still running, and each task clears its own field when it finishes. The import files
     * adapter keeps its file list and selection across dialog showings.
     */
    private static ImportFilesBaseAdapter sImportFilesAdapter;
    private static ExportAsyncTask sExportTask;
    private static ImportAsyncTask sImportTask;
    /**
     * String resource shown by the help dialog; callers set it before showDialog(R.id.help) and
     * onPrepareDialog applies it, leaving the text untouched while it is 0. Saved in the instance
     * state.
     */
    private int mHelpTextId = 0;
    /**
     * Id of the multi a context menu action targets, kept between the menu and the dialog or
     * activity result that finishes the action; saved in the instance state because the result can
     * reach a recreated activity.
     */
    private long mTempSlId;
    /**
     * Read from the use_multi preference; when false the grid's context menu leaves out the
     * multi-lists submenu.
     */
    private boolean mUseMulti;
    /**
     * Multi waiting for the storage permission before its export; -1 means no export is pending.
     */
    private long mRequestPermissionExportId = -1;
    /**
     * Divider height of the grid as inflated, the base that updateListDividerHeight adds the
     * preference value to.
     */
    private int mMinDividerHeight;
    /**
     * Current multis cursor, replaced by each sortChanged call and requeried after actions that
     * change lists.
     */
    private Cursor mCursor;
    private SLApp mDb;
    private ListPreviewCursorAdapter mListPreviewCursorAdapter;
    private Cursor mShelvesCursor;
    private SimpleCursorAdapter mShelvesAdapter;
    private Cursor mShelveItemsCursor;
    private ShelveItemsAdapter mShelveItemsAdapter;
    /**
     * Position and row id of the storeroom item last tapped; onPrepareDialog reads the position to
     * fill the edit dialog and the OK handler edits the row with this id, while the add button
     * sets the id to -1.
     */
    private int mShelveItemPos;
    private long mShelveItemId;
    private Spinner mShelvesSpinner;
    private ListView mShelveItemsList;
    private SimpleCursorAdapter mWishlistAdapter;

    /**
     * Can return null when the layout has no view with that id, which onCreate checks.
     */
    private TabHost getTabHost() {
        return (TabHost) findViewById(android.R.id.tabhost);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final SharedPreferences prefs = mPrefs;
        // Restores the two fields that dialogs and activity results need after recreation, as
        // written by onSaveInstanceState.
        if (savedInstanceState != null) {
            mHelpTextId = savedInstanceState.getInt("mHelpTextId");
            mTempSlId = savedInstanceState.getLong("mTempSlId");
        }
        setContentView(R.layout.main);
        // Initialize tab host
        TabHost th = getTabHost();
        // The layout may hold the three-tab host, a second host with only wishlist and storeroom,
        // or neither; each host found is set up with tabs over content already present in the
        // layout.
        if (th != null) {
            th.setup();
            th.addTab(th.newTabSpec("1").setIndicator(getString(R.string.shopping_lists)).setContent(R.id.tab_list));
            th.addTab(th.newTabSpec("2").setIndicator(getString(R.string.wishlist)).setContent(R.id.tab_wish));
            th.addTab(th.newTabSpec("3").setIndicator(getString(R.string.storeroom)).setContent(R.id.tab_storeroom));
        }
        th = (TabHost) findViewById(R.id.wishlist_and_storeroom_tabhost);
        if (th != null) {
            th.setup();
            th.addTab(th.newTabSpec("2").setIndicator(getString(R.string.wishlist)).setContent(R.id.tab_wish));
            th.addTab(th.newTabSpec("3").setIndicator(getString(R.string.storeroom)).setContent(R.id.tab_storeroom));
        }
        findViewById(R.id.wish_add).setOnClickListener(this);
        // The speech button stays only when some activity answers the speech recognition intent;
        // its result comes back to onActivityResult under R.id.wish_speech.
        final Intent recognizeSpeechIntent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        if (SLApp.isIntentAvailable(this, recognizeSpeechIntent)) {
            findViewById(R.id.wish_speech).setOnClickListener(this);
        } else {
            findViewById(R.id.wish_speech).setVisibility(View.GONE);
        }
        findViewById(R.id.button_add_from_template).setOnClickListener(this);
        // Suggests goods names for the wishlist field: the adapter starts without a cursor,
        // ItemEditActivity.TableFilter supplies one over the goods table as the user types, and
        // column 1 gives the text put into the field on selection.
        SimpleCursorAdapter adapter = new SimpleCursorAdapter(this, android.R.layout.simple_dropdown_item_1line, null,
                SLApp.FROM_NAME, SLApp.TO_TEXT1);
        adapter.setStringConversionColumn(1);
        adapter.setFilterQueryProvider(new ItemEditActivity.TableFilter(this, "goods"));
        final AutoCompleteTextView ac = (AutoCompleteTextView) findViewById(R.id.wish_item);
        ac.setAdapter(adapter);
        // Multiple choice, because create_from_wishlist and delete_selected act on the checked
        // positions of this list.
        ListView listView = (ListView) findViewById(R.id.wishlist);
        listView.setEmptyView(findViewById(R.id.wishlist_empty));
        listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        // Starts without a cursor; WishlistCursorTask supplies one from a background thread at the
        // end of onCreate.
        mWishlistAdapter = new SimpleCursorAdapter(this, android.R.layout.simple_list_item_multiple_choice, null,
                SLApp.WISHLIST_FROM, SLApp.TO_TEXT1);
        listView.setAdapter(mWishlistAdapter);
        registerForContextMenu(listView);
        listView = (ListView) findViewById(R.id.main_grid);
        // Taken before updateListDividerHeight changes the divider, so later calls add the
        // preference to the original height instead of accumulating.
        mMinDividerHeight = listView.getDividerHeight();
        updateListDividerHeight(listView, (ListView) findViewById(R.id.wishlist));
        listView.setOnItemClickListener(this);
        registerForContextMenu(listView);
        mUseMulti = prefs.getBoolean("use_multi", true);
        findViewById(R.id.button_add_sl).setOnClickListener(this);
        findViewById(R.id.button_sort_sl).setOnClickListener(this);
        // The storeroom button bar, holding delete and change shelve, is shown only while the
        // adapter reports selected items; the listener receives the selection count.
        final View storeroomButtonBar = findViewById(R.id.storeroom_bar);
        mShelveItemsList = (ListView) findViewById(R.id.storeroomlist);
        mShelveItemsList.setEmptyView(findViewById(R.id.storeroom_empty));
        mShelveItemsAdapter = new ShelveItemsAdapter(this, null, new ShelveItemsAdapter.ShelveItemsListener() {
            @Override
            public void shelveItemsSelected(int count) {
                storeroomButtonBar.setVisibility(count == 0 ? View.GONE : View.VISIBLE);
            }
        });
        mShelveItemsList.setAdapter(mShelveItemsAdapter);
        // A tap stores which item was hit and opens the shared item dialog in edit mode;
        // onPrepareDialog loads that row into it.
        mShelveItemsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                mShelveItemPos = position;
                mShelveItemId = id;
                showDialog(R.id.storeroomlist);
            }
        });
        registerForContextMenu(mShelveItemsList);
        mShelvesSpinner = (Spinner) findViewById(R.id.store_spinner);
        mShelvesAdapter = new SimpleCursorAdapter(this, android.R.layout.simple_spinner_item, null,
                SLApp.FROM_NAME, SLApp.TO_TEXT1);
        mShelvesSpinner.setAdapter(mShelvesAdapter);
        mShelvesAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        // Switching shelves tells the adapter which shelf is shown, queries that shelf's items,
        // and shows the button bar only if the adapter still holds selections made earlier on that
        // shelf.
        mShelvesSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                mShelveItemsAdapter.setShelveId(id);
                storeroomButtonBar.setVisibility(View.GONE);
                shelveSortChanged(null, null);
                final boolean selected = !mShelveItemsAdapter.getSelectedWithShelveId(id).isEmpty();
                storeroomButtonBar.setVisibility(selected ? View.VISIBLE : View.GONE);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        findViewById(R.id.store_settings).setOnClickListener(this);
        findViewById(R.id.store_add_item).setOnClickListener(this);
        findViewById(R.id.store_add_list).setOnClickListener(this);
        findViewById(R.id.store_sort).setOnClickListener(this);
        findViewById(R.id.storeroom_delete).setOnClickListener(this);
        findViewById(R.id.change_shelve).setOnClickListener(this);
        // A task started by an earlier instance of this activity is still running, so its progress
        // dialog is shown again on this one. mCursor is still null here; sortChanged in onStart
        // later hands the import task the new cursor.
        if (sExportTask != null) {
            sExportTask.showDialog(this);
        }
        if (sImportTask != null) {
            sImportTask.showDialog(this, mCursor);
        }
        // Check intent
        final Intent intent = getIntent();
        if (intent != null) {
            final String action = intent.getAction();
            // Besides the program start handled below, ACTION_VIEW with a content or file scheme
            // imports the data URI without the batch flag, another scheme does nothing, and a
            // missing scheme shows the import-problems toast; any other action opens the multi
            // given by the _id extra, when present.
            if (Intent.ACTION_MAIN.equals(action)) {
                // Initial program start from the icon; cleanup shops & goods
                // marked as removed
                new CleanupAsyncTask().execute((Void) null);
            } else if (Intent.ACTION_VIEW.equals(action)) {
                final String scheme = intent.getScheme();
                if (scheme != null) {
                    if (scheme.equals("content") || scheme.equals("file")) {
                        importXML(intent.getData(), false);
                    }
                } else {
                    Toast.makeText(this, R.string.msg_import_problems, Toast.LENGTH_LONG).show();
                }
            } else {
                final long id = intent.getLongExtra("_id", -1);
                if (id != -1) {
                    startEditActivity(id);
                }
            }
        }
        // The stored version string tells first run from upgrade: an empty stored value means
        // first run, which shows the first_run dialog and starts the rating reminder at 20; an
        // upgrade to one specific version resets it to 5; any change stores the current version,
        // so this runs once per version.
        String ver = getString(R.string.app_version);
        String oldVer = prefs.getString("version", "");
        if (!ver.equals(oldVer)) {
            SharedPreferences.Editor edit = prefs.edit();
            if (oldVer.length() > 0) {
                if (ver.equals("Version 1.1.8")) {
                    edit.putInt(KEY_RATING_REMINDER, 5);
                }
            } else {
                // First run
                showDialog(R.string.first_run);
                edit.putInt(KEY_RATING_REMINDER, 20);
            }
            edit.putString("version", ver).apply();
        }
        // Only on a fresh start, so the toast does not repeat on every rotation.
        if (savedInstanceState == null && Helpers.hasNewStacktraces()) {
            Toast.makeText(this, R.string.msg_stacktraces_found, Toast.LENGTH_LONG).show();
        }
        // A counter that has reached 0 or below is dropped, so the key's absence means no reminder
        // is pending.
        if (prefs.contains(KEY_RATING_REMINDER) && prefs.getInt(KEY_RATING_REMINDER, 0) <= 0) {
            prefs.edit().remove(KEY_RATING_REMINDER).apply();
        }
        // When an attachment directory is reported, files left in it by earlier sends are deleted
        // on a background thread.
        final String adir = Helpers.getAttachmentExportDir(false);
        if (adir != null) {
            // Remove attached files
            new DelAttDir().execute(adir);
            new DelAttDir().execute(adir);
        }
        // Both cursors load off the UI thread; their adapters stay empty until onPostExecute hands
        // the cursors over.
        new ShelvesCursorTask().execute((Object) null);
        new WishlistCursorTask().execute((Object) null);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // mDb is first set here, after onCreate; the tasks started in onCreate fetch
        // SLApp.getInstance() themselves.
        mDb = SLApp.getInstance();
        ((ListView) findViewById(R.id.main_grid)).setAdapter(mListPreviewCursorAdapter = new ListPreviewCursorAdapter(
                mDb));
        // A new preview adapter is made on every start and the date and shop preferences are
        // copied into it; sortChanged then queries the multis with the stored sort and gives the
        // cursor to this adapter.
        mListPreviewCursorAdapter.mUseDatePref = mPrefs.getBoolean("show_date", true);
        mListPreviewCursorAdapter.mUseShopPref = mPrefs.getBoolean("show_shop", true);
        sortChanged(null, null);
    }

    /**
     * Sets the divider height of both listviews to the minimal divider height plus the
     * preference value "visu_main_list_divider".
     */
    private void updateListDividerHeight(ListView listview, ListView wishlist) {
    // Example: an inflated divider of 2 and a preference of 3 give 5 for both lists; a list
    // already at that height is left alone.
    final int pref = mPrefs.getInt("visu_main_list_divider", 0);
    final int height = mMinDividerHeight+pref;
    if (height != listview.getDividerHeight()) {
        listview.setDividerHeight(height);
    }
    if (height != wishlist.getDividerHeight()) {
        wishlist.setDividerHeight(height);
    }
    }

    @Override
    protected void onDestroy() {
        // Only the progress dialogs go, since they belong to this window; the tasks keep running
        // and the next instance reattaches them in onCreate.
        if (sExportTask != null) {
            sExportTask.hideDialog();
        }
        if (sImportTask != null) {
            sImportTask.hideDialog();
        }
        // Cursors held by this activity are closed here; changeCursor(null) closes the wishlist
        // adapter's cursor.
        if (mCursor != null) {
            mCursor.close();
            mCursor = null;
        }
        if (mShelvesCursor != null) {
            mShelvesCursor.close();
            mShelvesCursor = null;
        }
        if (mShelveItemsCursor != null) {
            mShelveItemsCursor.close();
            mShelveItemsCursor = null;
        }
        mListPreviewCursorAdapter.closeCursor();
        mWishlistAdapter.changeCursor(null);
        super.onDestroy();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // SLBackup.dataChanged is called only on API levels above ECLAIR_MR1.
        if (SLApp.apiLevel() > Build.VERSION_CODES.ECLAIR_MR1) {
            SLBackup.dataChanged(this);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("mHelpTextId", mHelpTextId);
        outState.putLong("mTempSlId", mTempSlId);
    }

    private String getWishlistItem(int position) {
        // getItemAtPosition returns the adapter's cursor moved to that row, so the item column is
        // read from the shown row.
        final Cursor cursor = (Cursor) ((ListView) findViewById(R.id.wishlist)).getItemAtPosition(position);
        return cursor.getString(cursor.getColumnIndex("item"));
    }

    /**
     * Refreshes the wishlist in place by requerying the cursor the adapter already holds.
     */
    private void requeryWishlist() {
        ((SimpleCursorAdapter) ((ListView) findViewById(R.id.wishlist)).getAdapter()).getCursor().requery();
    }

    @Override
    public void onClick(View v) {
        // Several view ids double as dialog ids, so those buttons just show the dialog of the same
        // id.
        final int id = v.getId();
        switch (id) {
        case R.id.button_add_from_template:
            showDialog(id);
            break;
        case R.id.button_add_sl:
            startEditActivity(-1L);
            break;
        case R.id.button_sort_sl:
            showDialog(id);
            break;
        case R.id.change_shelve: {
            // Lists the shelves with the first one preselected; choosing one moves every selected
            // item of the shelf shown in the spinner to it.
            new AlertDialog.Builder(this).setTitle(R.string.change_shelve)
                    .setSingleChoiceItems(mShelvesAdapter.getCursor(), 0, "name", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            final long destId = mShelvesAdapter.getItemId(which);
                            final ArrayList<Long> ids = mShelveItemsAdapter.getSelectedWithShelveId(mShelvesSpinner
                                    .getSelectedItemId());
                            // endTransaction in finally commits only when setTransactionSuccessful
                            // was reached, so a failure on any item leaves all items on their old
                            // shelf.
                            try {
                                mDb.beginTransaction();
                                for (int i = 0; i < ids.size(); i++) {
                                    mDb.editStoreroomItemShelve(ids.get(i), destId);
                                }
                                mDb.setTransactionSuccessful();
                            } finally {
                                mDb.endTransaction();
                            }
                            // The moved items are dropped from the adapter's selection, and the
                            // list is requeried so they leave the current shelf's view.
                            mShelveItemsAdapter.deleteSelected(ids);
                            shelveSortChanged(null, null);
                            dialog.dismiss();
                        }
                    }).show();
            break;
        }
        case R.id.store_add_item:
            // -1 marks the add case; onPrepareDialog fills default fields and the OK handler
            // inserts instead of editing.
            mShelveItemId = -1;
            showDialog(id);
            break;
        case R.id.wish_add: {
            final EditText et = (EditText) findViewById(R.id.wish_item);
            String item = et.getText().toString().trim();
            // Blank input adds nothing, but the field is cleared either way.
            if (item != null && item.length() > 0) {
                SLApp.getInstance().addWishlistItem(item);
                requeryWishlist();
            }
            et.setText("");
            break;
        }
        case R.id.wish_speech:
            startActivityForResult(new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH), R.id.wish_speech);
            break;
        case R.id.store_add_list:
            // The chooser offers only multis not yet in the storeroom and no option to create one;
            // its result goes on to AddToStoreroomActivity in onActivityResult.
            startActivityForResult(new Intent(this, ChooseMultiActivity.class).putExtra("enable_create_new", false)
                    .putExtra("not_in_storeroom", true), id);
            break;
        case R.id.storeroom_delete: 
            new AlertDialog.Builder(this).setTitle(R.string.delete).setNegativeButton(R.string.delete_no, null)
            .setPositiveButton(R.string.delete_yes, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Deletes the selected items of the shown shelf in one transaction, so either
                    // all or none are removed, then clears them from the selection.
                    final ArrayList<Long> ids = mShelveItemsAdapter.getSelectedWithShelveId(mShelvesSpinner
                            .getSelectedItemId());
                    try {
                        mDb.beginTransaction();
                        for (int i = 0; i < ids.size(); i++) {
                            mDb.deleteStoreroomItem(ids.get(i));
                        }
                        mDb.setTransactionSuccessful();
                    } finally {
                        mDb.endTransaction();
                    }
                    mShelveItemsAdapter.deleteSelected(ids);
                    shelveSortChanged(null, null);
                }
            }).show();
            break;
        case R.id.store_sort:
        case R.id.store_settings:
            showDialog(id);
            break;
        }
    }

    private void startEditActivity(long id) {
        // The request code R.layout.sledit makes onActivityResult re-read the preview preferences
        // when the editor returns.
        startActivityForResult(new Intent(this, SLEditActivity.class).putExtra("multi_id", id), R.layout.sledit);
    }

    @Override
    protected void onActivityResult(int requestCode, final int resultCode, final Intent data) {
        // Requeried on every result, whatever the request, so the grid reflects lists changed by
        // any child activity.
        mCursor.requery();
        // A file picked through the file manager is imported without the batch flag, so no extra
        // info is updated.
        if (requestCode == R.id.importing && resultCode == RESULT_OK && data != null) {
            importXML(data.getData(), false);
        } else if (requestCode == R.id.wish_speech && resultCode == RESULT_OK) {
            final ArrayList<String> matches = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
            if (matches.size() > 0) {
                // Capitalizes the first character of the best match: "milk" is stored as "Milk".
                StringBuilder sb = new StringBuilder(matches.get(0));
                sb.replace(0, 1, sb.substring(0, 1).toUpperCase());
                SLApp.getInstance().addWishlistItem(sb.toString());
                requeryWishlist();
            }
        } else if (requestCode == R.layout.sledit || requestCode == R.id.prefs) {
            // Re-read the preview preferences
            final SharedPreferences prefs = mPrefs;
            // The editor and preference screens can change these settings, so they are read again;
            // the send dialog is removed so the next showDialog builds it with the new addresses.
            mListPreviewCursorAdapter.mUseDatePref = prefs.getBoolean("show_date", true);
            mListPreviewCursorAdapter.mUseShopPref = prefs.getBoolean("show_shop", true);
            mUseMulti = prefs.getBoolean("use_multi", true);
            final ListView listview = (ListView) findViewById(R.id.main_grid);
            final ListView wishlist =  (ListView) findViewById(R.id.wishlist); 
            updateListDividerHeight(listview, wishlist);
            removeDialog(R.string.send);
        } else if (requestCode == REQUEST_ADD_LIST_TO_STOREROOM) {
            if (RESULT_OK == resultCode) {
                @SuppressWarnings("unchecked")
                final ArrayList<AddToStoreroomAdapter.Item> list = (ArrayList<AddToStoreroomAdapter.Item>) data
                        .getSerializableExtra("added_to_storeroom");
                // Marking the multi and inserting its items share one transaction; every item gets
                // the current time as its shopping date.
                mDb.beginTransaction();
                try {
                    // Mark multi as added to storeroom
                    mDb.markMultiAsStored(data.getLongExtra("multi_id", -1));
                    final long dateShop = System.currentTimeMillis();
                    for (int i = 0; i < list.size(); i++) {
                        AddToStoreroomAdapter.Item item = list.get(i);
                        mDb.addStoreroomItem(item.mShelveId, item.mItem, item.mQty, item.mUnit, item.mBrand, dateShop,
                                item.mhd);
                    }
                    mDb.setTransactionSuccessful();
                } finally {
                    mDb.endTransaction();
                }
                requeryStoreroom();
            }
        } else {
            switch (requestCode) {
            // Returning from mail preferences rebuilds the send dialog and shows it again, because
            // its addresses are read only when it is built.
            case R.id.mail_prefs:
                removeDialog(R.string.send);
                showDialog(R.string.send);
                break;
            case R.id.store_add_list:
                // Second step of adding a list to the storeroom: the chosen multi goes to
                // AddToStoreroomActivity, whose result is handled under
                // REQUEST_ADD_LIST_TO_STOREROOM.
                if (RESULT_OK == resultCode) {
                    startActivityForResult(new Intent(this, AddToStoreroomActivity.class).putExtra("multi_id",
                            data.getLongExtra("_id", -1)), REQUEST_ADD_LIST_TO_STOREROOM);
                }
                break;
            case R.string.merge_list:
                // The chosen multi is merged into mTempSlId; a create-new result instead adds a
                // new list to mTempSlId.
                if (RESULT_OK == resultCode) {
                    final long id = data.getLongExtra("_id", -1);
                    if (-1 != id) {
                        mergeList(id);
                    }
                } else if (ChooseMultiActivity.RESULT_CREATE_NEW == resultCode) {
                    mDb.createShoppingList(mTempSlId, SLEditActivity.getStartDate(), true);
                    mCursor.requery();
                }
                break;
            case R.string.move_items_all:
            case R.string.move_items_checked:
            case R.string.move_items_unchecked: {
                // The target is the first list of the chosen multi, or the list of a new multi
                // when the user chose create-new; it stays -1 when nothing was chosen, and then
                // nothing moves.
                long id = -1;
                if (RESULT_OK == resultCode) {
                    final long multiId = data.getLongExtra("_id", -1);
                    if (-1 != multiId) {
                        id = mDb.firstListIdForMulti(multiId);
                    }
                } else if (ChooseMultiActivity.RESULT_CREATE_NEW == resultCode) {
                    // Create a new multi and shopping list
                    final long multiId = mDb.createMulti();
                    id = mDb.createShoppingList(multiId, SLEditActivity.getStartDate(), true);
                }
                if (-1 != id) {
                    moveToList(id, requestCode);
                }
                break;
            }
            }
        }
        // Forces the grid to redraw after any of the changes above.
        findViewById(R.id.main_grid).invalidate();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The import entry shows when a file manager can pick XML or the market can offer one.
        final boolean hasFileManager = SLApp.isIntentAvailable(this, getIntentGetXMLFile());
        final boolean canGetFileManagerFromMarket = SLApp.isIntentAvailable(this, getIntentFileManagerFromMarket());
        menu.findItem(R.id.import_with_file_manager).setVisible(hasFileManager || canGetFileManagerFromMarket);
        // Barcode management appears only when the barcode_active preference is on.
        menu.findItem(R.id.menu_barcodes).setVisible(mPrefs.getBoolean("barcode_active", false));
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final int id = item.getItemId();
        switch (id) {
        case R.id.about:
            showDialog(id);
            break;
        case R.id.create_from_wishlist: {
            // Builds a new multi with one list from the checked wishlist entries and opens it in
            // the editor.
            long multiId = mDb.createMulti();
            long slId = mDb.createShoppingList(multiId, SLEditActivity.getStartDate(), true);
            // A fresh wishlist cursor is queried and moved to the checked positions, relying on it
            // listing rows in the same order as the shown one.
            final Cursor c = mDb.queryWishlist();
            try {
                final ListView listview = (ListView) findViewById(R.id.wishlist);
                // The array can hold positions that were checked and then unchecked, stored with a
                // false value, hence the isItemChecked test.
                final SparseBooleanArray checkedItems = listview.getCheckedItemPositions();
                for (int i = 0, s = checkedItems.size(); i < s; i++) {
                    int pos = checkedItems.keyAt(i);
                    if (listview.isItemChecked(pos) && c.moveToPosition(pos)) {
                        String itemName = c.getString(c.getColumnIndex("item"));
                        // Each entry is added with quantity 1 and empty unit and brand.
                        mDb.addItem(slId, itemName, 1f, "", "", 0, 0, 0f, false, null);
                    }
                }
            } finally {
                if (c != null) {
                    c.close();
                }
            }
            deselectWishlistItems();
            startEditActivity(multiId);
            break;
        }
        case R.id.deselect_wishlist: {
            deselectWishlistItems();
            break;
        }
        case R.id.delete_selected: {
            ListView lv = (ListView) findViewById(R.id.wishlist);
            SparseBooleanArray items = lv.getCheckedItemPositions();
            // Each position still checked is deleted by its row id, read from the list before the
            // requery below.
            for (int i = items.size() - 1; i >= 0; i--) {
                int k = items.keyAt(i);
                if (lv.isItemChecked(k)) {
                    mDb.deleteWishlistItem(lv.getItemIdAtPosition(k));
                }
            }
            ((SimpleCursorAdapter) lv.getAdapter()).getCursor().requery();
            break;
        }
        case R.id.export_all:
            // Exporting needs mounted external storage and the write permission; without the
            // permission the request carries the export-all code so onRequestPermissionsResult
            // resumes the export.
            if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
                if (hasPermissionWriteExternal()) {
                    exportAll();
                } else {
                    ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                            REQUEST_PERMISSION_WRITE_EXTERNAL_EXPORT_ALL);
                }
            } else {
                Toast.makeText(this, R.string.external_storage_not_mounted, Toast.LENGTH_LONG).show();
            }
            break;
        case R.id.help:
            // The chooser has two buttons: neutral shows the wishlist help, the other the main
            // help, passed through mHelpTextId to onPrepareDialog.
            DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int no) {
                    if (no != DialogInterface.BUTTON_NEUTRAL) {
                        mHelpTextId = R.string.help_main;
                    } else {
                        mHelpTextId = R.string.help_wishlist;
                    }
                    showDialog(R.id.help);
                }
            };
            new AlertDialog.Builder(this).setTitle(R.string.help).setNegativeButton(R.string.help, listener)
                    .setNeutralButton(R.string.wishlist, listener).show();
            break;
        case R.id.import_with_file_manager: {
            final boolean hasFileManager = SLApp.isIntentAvailable(this, getIntentGetXMLFile());
            final boolean canGetFileManagerFromMarket = SLApp.isIntentAvailable(this, getIntentFileManagerFromMarket());
            // With no file manager but a market, the user is offered to install one; the menu item
            // is hidden when neither is there.
            if (hasFileManager) {
                startActivityForResult(getIntentGetXMLFile(), R.id.importing);
            } else if (canGetFileManagerFromMarket) {
                showDialog(R.string.install_file_manager);
            }
            break;
        }
        case R.id.importing:
            // The list of backup files needs the storage permission, so it is requested first with
            // the import code.
            if (hasPermissionWriteExternal()) {
                showDialog(id);
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                        REQUEST_PERMISSION_WRITE_EXTERNAL_IMPORT);
            }
            break;
        case R.id.prefs:
            startActivityForResult(new Intent(this, PrefsActivity.class), id);
            break;
        case R.id.menu_brands:
        case R.id.menu_goods:
        case R.id.menu_item_cats:
        case R.id.menu_shops:
        case R.id.menu_units:
            // Shops open their own editor; the other name tables share NameEditActivity, which
            // gets the menu item id as _id.
            switch (id) {
            case R.id.menu_shops:
                startActivity(new Intent(this, ShopEditActivity.class).putExtra("shop_id", SLApp.NO_SHOP_ID));
                break;
            case R.id.menu_brands:
            case R.id.menu_goods:
            case R.id.menu_item_cats:
            case R.id.menu_units:
                startActivity(new Intent(this, NameEditActivity.class).putExtra("_id", id));
                break;
            }
            break;
        case R.id.menu_barcodes:
            startActivity(new Intent(this, EditBarcodesActivity.class));
            break;
        case R.id.menu_compare_price:
            startActivity(new Intent(this, PriceCompActivity.class));
            break;
        case R.id.menu_extra_info:
            startActivity(new Intent(this, ExtraInfoActivity.class));
            break;
        case R.id.menu_generate_report:
            startActivity(new Intent(this, ReportOptsActivity.class));
            break;
        case R.id.menu_stats:
            startActivity(new Intent(this, StatsActivity.class));
            break;
        case R.id.delete_all_lists:
            showDialog(id);
            break;
        }
        // Every item counts as handled, including ids without a case.
        return true;
    }

    private void deselectWishlistItems() {
        ListView lv = (ListView) findViewById(R.id.wishlist);
        SparseBooleanArray items = lv.getCheckedItemPositions();
        // Unchecks each position recorded in the checked array; positions already false are
        // unchecked again without effect.
        for (int i = 0, s = items.size(); i < s; i++) {
            lv.setItemChecked(items.keyAt(i), false);
        }
    }

    /**
     * Static so the same about dialog can be built for any activity; the donate button is added
     * only if the paid-version intent resolves.
     */
    static void onCreateAboutDialog(AlertDialog.Builder builder, final Activity ai, SLApp db, LayoutInflater li) {
        builder.setView(li.inflate(R.layout.dialog_about, null)).setPositiveButton(android.R.string.ok, null);
        final Intent intent = db.getPaidVersionIntent();
        if (SLApp.isIntentAvailable(ai, intent)) {
            builder.setNeutralButton(R.string.donate, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    ai.startActivity(intent);
                }
            });
        }
    }

    @Override
    protected Dialog onCreateDialog(final int id) {
        final Context ctx;
        // Below HONEYCOMB, dialog views and the builder use a context wrapped in
        // android.R.style.Theme; newer levels use the activity itself.
        if (SLApp.apiLevel() < Build.VERSION_CODES.HONEYCOMB) {
            ctx = new ContextThemeWrapper(this, android.R.style.Theme);
        } else {
            ctx = this;
        }
        final LayoutInflater li = LayoutInflater.from(ctx);
        final AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
        // Called once per id, after which the dialog is cached: onPrepareDialog refreshes it on
        // each showing, and removeDialog forces a rebuild.
        switch (id) {
        case R.id.about: {
            onCreateAboutDialog(builder, this, mDb, li);
            break;
        }
        case R.id.button_add_from_template: {
            // The templates cursor is handed to the activity to manage, and onPrepareDialog
            // requeries it each time the dialog is shown, which is when deleted or new templates
            // appear.
            final Cursor templates = mDb.getTemplates();
            startManagingCursor(templates);
            final ListView templView = new ListView(ctx);
            templView.setId(android.R.id.list);
            templView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
            templView.setAdapter(new SimpleCursorAdapter(ctx, android.R.layout.simple_list_item_single_choice,
                    templates, SLApp.FROM_NAME, SLApp.TO_TEXT1));
            builder.setTitle(R.string.select_template).setView(templView)
                    .setNegativeButton(android.R.string.cancel, null)
                    .setNeutralButton(R.string.delete, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Both buttons act only on a checked row; the cursor is moved to the
                            // checked position to read that template's id.
                            if (templView.getCount() > 0) {
                                final int pos = templView.getCheckedItemPosition();
                                if (pos != ListView.INVALID_POSITION) {
                                    templates.moveToPosition(pos);
                                    mDb.deleteTemplate(templates.getLong(templates.getColumnIndex("_id")));
                                }
                            }
                        }
                    }).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (templView.getCount() > 0) {
                                final int pos = templView.getCheckedItemPosition();
                                if (pos != ListView.INVALID_POSITION) {
                                    templates.moveToPosition(pos);
                                    // The editor opens only when createFromTemplate returns an id
                                    // other than -1.
                                    final long multiId = mDb.createFromTemplate(
                                            templates.getLong(templates.getColumnIndex("_id")),
                                            SLEditActivity.getStartDate());
                                    if (multiId != -1) {
                                        startEditActivity(multiId);
                                    }
                                }
                            }
                        }
                    });
            break;
        }
        case R.id.button_sort_sl: {
            // Each radio button's tag holds its sort key as a string. Picking another button sorts
            // by it with the toggle's direction; cancelling keeps the key but applies the
            // direction.
            final RadioGroup rg = (RadioGroup) li.inflate(R.layout.dialog_main_sort, null);
            final ToggleButton dirButton = (ToggleButton) rg.findViewById(R.id.main_sort_direction);
            builder.setView(rg).setTitle(R.string.sort).setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    sortChanged(null, dirButton.isChecked());
                }
            });
            rg.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(RadioGroup group, int checkedId) {
                    // The tag is set while onPrepareDialog restores the selection
                    if (group.getTag() != null) {
                        return;
                    }
                    // Integer.parseInt throws NumberFormatException for a missing or non-numeric
                    // tag, leaving key 0.
                    int key = 0;
                    try {
                        key = Integer.parseInt((String) group.findViewById(checkedId).getTag());
                    } catch (NumberFormatException e) {
                    }
                    sortChanged(key, dirButton.isChecked());
                    // dismissDialog throws IllegalArgumentException when the dialog was not shown
                    // through showDialog, which is ignored here.
                    try {
                        dismissDialog(R.id.button_sort_sl);
                    } catch (IllegalArgumentException e) {
                    }
                }
            });
            // Tapping the button that is already checked fires no checked-change event, so this
            // click listener covers a change of direction alone.
            View.OnClickListener listener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Clicking the already checked entry only applies the direction
                    if (rg.getCheckedRadioButtonId() == v.getId()) {
                        sortChanged(null, dirButton.isChecked());
                        try {
                            dismissDialog(R.id.button_sort_sl);
                        } catch (IllegalArgumentException e) {
                        }
                    }
                }
            };
            rg.findViewById(R.id.main_sort_entries).setOnClickListener(listener);
            rg.findViewById(R.id.main_sort_price).setOnClickListener(listener);
            rg.findViewById(R.id.main_sort_date).setOnClickListener(listener);
            rg.findViewById(R.id.main_sort_shop).setOnClickListener(listener);
            break;
        }
        case R.id.delete_all_lists: {
            // Asks before deleting every list, then requeries the grid.
            builder.setTitle(R.string.delete_all_lists).setMessage(R.string.msg_delete_all_lists)
                    .setNegativeButton(android.R.string.cancel, null)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            mDb.deleteAllLists();
                            mCursor.requery();
                        }
                    });
            break;
        }
        case R.id.help: {
            // Its text comes from mHelpTextId in onPrepareDialog, so one cached dialog shows every
            // help topic.
            builder.setView(li.inflate(R.layout.dialog_help, null)).setTitle(R.string.help);
            break;
        }
        case R.id.store_sort: {
            // Same pattern as the grid's sort dialog, using the storeroom sort keys and
            // shelveSortChanged.
            final View v = li.inflate(R.layout.dialog_shelveitem_sort, null);
            final RadioGroup rg = (RadioGroup) v.findViewById(R.id.sort_group);
            final ToggleButton dirButton = (ToggleButton) v.findViewById(R.id.sort_direction);
            builder.setView(v).setTitle(R.string.sort).setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    shelveSortChanged(null, dirButton.isChecked());
                }
            });
            rg.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(RadioGroup group, int checkedId) {
                    // The tag is set while onPrepareDialog restores the selection
                    if (group.getTag() != null) {
                        return;
                    }
                    int key = 0;
                    try {
                        key = Integer.parseInt((String) group.findViewById(checkedId).getTag());
                    } catch (NumberFormatException e) {
                    }
                    shelveSortChanged(key, dirButton.isChecked());
                    try {
                        dismissDialog(R.id.store_sort);
                    } catch (IllegalArgumentException e) {
                    }
                }
            });
            View.OnClickListener listener = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Clicking the already checked entry only applies the direction
                    if (rg.getCheckedRadioButtonId() == view.getId()) {
                        shelveSortChanged(null, dirButton.isChecked());
                        try {
                            dismissDialog(R.id.store_sort);
                        } catch (IllegalArgumentException e) {
                        }
                    }
                }
            };
            rg.findViewById(R.id.sort_item).setOnClickListener(listener);
            rg.findViewById(R.id.sort_best_before).setOnClickListener(listener);
            break;
        }
        case R.id.store_settings: {
            final View v = li.inflate(R.layout.dialog_store_settings, null);
            // The spinner shares mShelvesAdapter with the main shelf spinner, so requerying
            // shelves updates both.
            final Spinner shelves = (Spinner) v.findViewById(R.id.shelve_spinner);
            shelves.setAdapter(mShelvesAdapter);
            final View deleteView = v.findViewById(R.id.delete);
            // Delete is disabled while only one shelf exists, so this dialog cannot remove the
            // last shelf.
            deleteView.setEnabled(mShelvesAdapter.getCount() > 1);
            View.OnClickListener listener = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    final AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
                    // Read when a button is clicked, so rename and delete act on the shelf
                    // selected at that moment.
                    final long shelveId = shelves.getSelectedItemId();
                    switch (view.getId()) {
                    case R.id.add: {
                        final EditText et = new EditText(ctx);
                        builder.setTitle(R.string.add).setView(et).setNegativeButton(android.R.string.cancel, null)
                                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // After the new shelf is added and the shelves requeried,
                                        // the adapter is scanned for its id so the spinner selects
                                        // it.
                                        final long newId = mDb.addStoreroomShelve(et.getText().toString().trim());
                                        requeryStoreroomShelves();
                                        for (int i = 0; i < mShelvesAdapter.getCount(); i++) {
                                            final long id = mShelvesAdapter.getItemId(i);
                                            if (id == newId) {
                                                shelves.setSelection(i);
                                                break;
                                            }
                                        }
                                        deleteView.setEnabled(mShelvesAdapter.getCount() > 1);
                                    }
                                }).show();
                        break;
                    }
                    case R.id.rename: {
                        final EditText et = new EditText(ctx);
                        et.setText(getCurrentShelveName(shelves.getSelectedItemPosition()));
                        builder.setTitle(R.string.rename).setView(et).setNegativeButton(android.R.string.cancel, null)
                                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        mDb.changeStoreroomShelveName(shelveId, et.getText().toString().trim());
                                        requeryStoreroomShelves();
                                    }
                                }).show();
                        break;
                    }
                    case R.id.delete: {
                        // The move spinner lists shelves from a second cursor, which both buttons
                        // close; the dialog is not cancelable, so it can only end through those
                        // buttons.
                        final View v = li.inflate(R.layout.dialog_shelve_delete, null);
                        final Spinner moveTo = (Spinner) v.findViewById(R.id.move_spinner);
                        final RadioButton moveChoice = (RadioButton) v.findViewById(R.id.move_choice);
                        ((TextView) v.findViewById(R.id.shelve))
                                .setText(getCurrentShelveName(shelves.getSelectedItemPosition()));
                        Cursor cursor = null;
                        // The move option is offered only when the shelf being deleted has items.
                        // Otherwise the message, spinner and choice are hidden, and deleting just
                        // removes the shelf.
                        final Cursor items = mDb.queryStoreroom(shelveId, 0, true);
                        // Only the count is needed, so this cursor is closed at once.
                        final boolean hasItems = items.getCount() > 0;
                        items.close();
                        if (hasItems) {
                            cursor = mDb.queryStoreroomShelves(shelveId);
                            final SimpleCursorAdapter adapter = new SimpleCursorAdapter(ctx,
                                    android.R.layout.simple_spinner_item, cursor, SLApp.FROM_NAME, SLApp.TO_TEXT1);
                            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                            moveTo.setAdapter(adapter);
                            moveChoice.setChecked(true);
                        } else {
                            v.findViewById(R.id.msg).setVisibility(View.GONE);
                            moveTo.setVisibility(View.GONE);
                            v.findViewById(R.id.choice).setVisibility(View.GONE);
                        }
                        final Cursor finalCursor = cursor;
                        builder.setTitle(R.string.delete_shelve).setView(v)
                                .setNegativeButton(R.string.delete_no, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        if (finalCursor != null) {
                                            finalCursor.close();
                                        }
                                    }
                                }).setPositiveButton(R.string.delete_yes, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        try {
                                            // With the move choice, items go to the chosen shelf
                                            // before their shelf is deleted; otherwise the shelf
                                            // is deleted directly.
                                            if (moveChoice.isChecked()) {
                                                mDb.moveStoreroomShelveItems(shelveId, moveTo.getSelectedItemId());
                                            }
                                            mDb.deleteStoreroomShelve(shelveId);
                                            requeryStoreroomShelves();
                                            requeryStoreroom();
                                            deleteView.setEnabled(mShelvesAdapter.getCount() > 1);
                                        } finally {
                                            if (finalCursor != null) {
                                                finalCursor.close();
                                            }
                                        }
                                    }
                                }).setCancelable(false).show();
                        break;
                    }
                    }
                }
            };
            v.findViewById(R.id.add).setOnClickListener(listener);
            v.findViewById(R.id.rename).setOnClickListener(listener);
            deleteView.setOnClickListener(listener);
            builder.setView(v);
            break;
        }
        case R.id.store_add_item:
        case R.id.storeroomlist: {
            // One dialog serves both adding and editing storeroom items; the dialog id tells the
            // OK handler which to do, and onPrepareDialog fills the fields on each showing.
            final View view = li.inflate(R.layout.shelve_item_edit, null);
            final AutoCompleteTextView itemACTV = (AutoCompleteTextView) view.findViewById(R.id.edit_item);
            itemACTV.setAdapter(ItemEditActivity.getItemNamesAdapter(this));
            final AutoCompleteTextView unitACTV = (AutoCompleteTextView) view.findViewById(R.id.edit_unit);
            unitACTV.setAdapter(ItemEditActivity.getUnitsAdapter(this));
            final AutoCompleteTextView brandACTV = (AutoCompleteTextView) view.findViewById(R.id.edit_brand);
            brandACTV.setAdapter(ItemEditActivity.getBrandsAdapter(this));
            // Listen for pressing +/-
            final EditText qtyView = (EditText) view.findViewById(R.id.edit_qty);
            View.OnClickListener listener = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Example: 2 becomes 3 with plus, and 0.5 becomes 0 with minus, since the
                    // value is floored at 0.
                    float f = SLEditActivity.editTextToFloat(qtyView, 1);
                    switch (view.getId()) {
                    case R.id.minus:
                        f = Math.max(0, f - 1);
                        break;
                    case R.id.plus:
                        f += 1;
                        break;
                    }
                    qtyView.setText(ItemEditActivity.qtyToString(f));
                }
            };
            final Button useByButt = (Button) view.findViewById(R.id.best_before);
            // The button's tag holds the Time that the date picker edits and the OK handler reads;
            // onPrepareDialog sets it on each showing.
            useByButt.setTag(new Time());
            useByButt.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    final Time time = (Time) useByButt.getTag();
                    // The picker opens on the stored date, writes the picked day back into the
                    // same Time, then shows it in abbreviated form.
                    new DatePickerDialog(ctx, new DatePickerDialog.OnDateSetListener() {
                        @Override
                        public void onDateSet(DatePicker view, int year, int month, int day) {
                            time.year = year;
                            time.month = month;
                            time.monthDay = day;
                            useByButt.setText(DateUtils.formatDateTime(ctx, time.toMillis(true),
                                    DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL));
                        }
                    }, time.year, time.month, time.monthDay).show();
                }
            });
            final CheckBox useBestBefore = (CheckBox) view.findViewById(R.id.use_best_before);
            // The date button is usable only while the checkbox is on; turning it on moves a date
            // in the past to now.
            useBestBefore.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    useByButt.setEnabled(isChecked);
                    if (isChecked) {
                        Time time = (Time) useByButt.getTag();
                        if (time.toMillis(false) < System.currentTimeMillis()) {
                            time.set(System.currentTimeMillis());
                        }
                    }
                }
            });
            View.OnClickListener pickerClick = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The list buttons pick a brand or a unit from the full table into the
                    // matching field; the cursor is closed when that picker is dismissed.
                    Cursor cursor = null;
                    final AutoCompleteTextView targetTextView;
                    int title;
                    if (v.getId() == R.id.edit_brand_list) {
                        cursor = mDb.getBrandsTable(null);
                        targetTextView = brandACTV;
                        title = R.string.brand;
                    } else {
                        cursor = mDb.getUnitsTable(null);
                        targetTextView = unitACTV;
                        title = R.string.unit;
                    }
                    final Cursor csc = cursor; 
                    final SimpleCursorAdapter adapter = new SimpleCursorAdapter(ctx,
                            android.R.layout.select_dialog_item, cursor, SLApp.FROM_NAME, SLApp.TO_TEXT1);
                    final AlertDialog dlg = new AlertDialog.Builder(ctx).setTitle(title)
                            .setNegativeButton(android.R.string.cancel, null)
                            .setSingleChoiceItems(adapter, 0, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    if (csc.moveToPosition(which)) {
                                        targetTextView.setText(csc.getString(csc.getColumnIndex("name")));
                                    }
                                    dialog.dismiss();
                                }
                            }).create();
                    dlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            csc.close();
                        }
                    });
                    dlg.show();
                }
            };
            view.findViewById(R.id.edit_brand_list).setOnClickListener(pickerClick);
            view.findViewById(R.id.edit_unit_list).setOnClickListener(pickerClick);
            view.findViewById(R.id.plus).setOnClickListener(listener);
            view.findViewById(R.id.minus).setOnClickListener(listener);
            builder.setView(view).setNegativeButton(android.R.string.cancel, null)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The shelf comes from the main spinner, so an item is saved on the
                            // shelf currently shown.
                            final Time time = (Time) useByButt.getTag();
                            final long shelveId = mShelvesSpinner.getSelectedItemId();
                            String item = itemACTV.getText().toString().trim();
                            final float qty = SLEditActivity.editTextToFloat(qtyView, 1);
                            String unit = unitACTV.getText().toString().trim();
                            String brand = brandACTV.getText().toString().trim();
                            final long date = System.currentTimeMillis();
                            // A negative date marks an unused best-before date
                            final int sign = useBestBefore.isChecked() ? 1 : -1;
                            if (id == R.id.store_add_item) {
                                mDb.addStoreroomItem(shelveId, item, qty, unit, brand, date,
                                        sign * time.toMillis(true));
                            } else {
                                mDb.editStoreroomItem(mShelveItemId, shelveId, item, qty, unit, brand, date, sign
                                        * time.toMillis(true));
                            }
                            requeryStoreroom();
                        }
                    });
            break;
        }
        // Builds the send dialog for list mTempSlId. It is removed and rebuilt after preference
        // changes (in onActivityResult), because the addresses and checkboxes are read only here.
        case R.string.send: {
            View view = li.inflate(R.layout.dialog_send_list, null);
            // Three tabs: mail options, attachment choices and settings.
            TabHost th = (TabHost) view.findViewById(android.R.id.tabhost);
            th.setup();
            th.addTab(th.newTabSpec("1").setContent(R.id.mail_tab).setIndicator(getString(R.string.email)));
            th.addTab(th.newTabSpec("2").setContent(R.id.attachments_list).setIndicator(getString(R.string.attachments)));
            th.addTab(th.newTabSpec("3").setContent(R.id.prefs_tab).setIndicator(getString(R.string.settings)));
            final CheckBox mailBodyCB = (CheckBox) view.findViewById(R.id.mail_body);
            final CheckBox mailBodyPriceCB = (CheckBox) view.findViewById(R.id.mail_body_with_price);
            // The price option can change only while the list goes into the mail body.
            mailBodyCB.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                mailBodyPriceCB.setEnabled(isChecked);
            }});
            mailBodyCB.setChecked(mPrefs.getBoolean(LIST_AS_MAIL_BODY, true));
            mailBodyPriceCB.setChecked(mPrefs.getBoolean(MAIL_BODY_WITH_PRICE, true));
            View.OnClickListener linkClick = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    switch (v.getId()) {
                    case R.id.mail_prefs:
                        startActivityForResult(new Intent(MainActivity.this, MailPrefsActivity.class),
                                R.id.mail_prefs);
                        break;
                    case R.id.mail_help:
                        mHelpTextId = R.string.help_send_email_details;
                        showDialog(R.id.help);
                        break;
                    }
                }
            };
            view.findViewById(R.id.mail_prefs).setOnClickListener(linkClick);
            view.findViewById(R.id.mail_help).setOnClickListener(linkClick);
            // Add spinner for selecting checked/unchecked
            final Spinner onlyUnchecked = (Spinner) view.findViewById(R.id.item_selection);
            final SharedPreferences prefs = mPrefs;
            // Maps the stored preference to the spinner: no value selects position 0, true 1,
            // false 2; getItemCheckedChoice maps the positions back to null, true and false.
            final int sel = !prefs.contains(ONLY_UNCHECKED_ITEMS) ? 0
                    : prefs.getBoolean(ONLY_UNCHECKED_ITEMS, true) ? 1 : 2;
            onlyUnchecked.setSelection(sel);
            final ListView attachments = (ListView) view.findViewById(R.id.attachments_list);
            attachments.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
            attachments
                    .setAdapter(new ArrayAdapter<String>(ctx, android.R.layout.simple_list_item_multiple_choice,
                            getResources().getStringArray(R.array.file_attachments)));
            // Position 0 is CSV and 1 is XML, the same positions the OK handler reads.
            attachments.setItemChecked(0, prefs.getBoolean(CSV_ATTACHMENT, false));
            attachments.setItemChecked(1, prefs.getBoolean(XML_ATTACHMENT, false));
            final String addr1 = prefs.getString("send_addr_1", "");
            final int len1 = addr1.length();
            final String addr2 = prefs.getString("send_addr_2", "");
            final int len2 = addr2.length();
            final String addr3 = prefs.getString("send_addr_3", "");
            final int len3 = addr3.length();
            // Only the non-empty addresses are listed
            int addrRange = 0;
            // Packs the non-empty addresses into addr in their order. Example: only the second and
            // third set gives addrRange 2 and the len1 == 0 branch, so addr is {addr2, addr3}; all
            // three set gives {addr1, addr2, addr3}.
            if (len1 > 0) {
                ++addrRange;
            }
            if (len2 > 0) {
                ++addrRange;
            }
            if (len3 > 0) {
                ++addrRange;
            }
            final String addr[] = new String[addrRange];
            if (addrRange != 0) {
                String a1, a2;
                if (addrRange == 1) {
                    if (len1 > 0) {
                        a1 = addr1;
                    } else if (len2 > 0) {
                        a1 = addr2;
                    } else {
                        a1 = addr3;
                    }
                    addr[0] = a1;
                } else {
                    if (len1 == 0) {
                        a1 = addr2;
                        a2 = addr3;
                    } else if (len2 == 0) {
                        a1 = addr1;
                        a2 = addr3;
                    } else {
                        a1 = addr1;
                        a2 = addr2;
                    }
                    addr[0] = a1;
                    addr[1] = a2;
                    if (addrRange == 3) {
                        addr[2] = addr3;
                    }
                }
            }
            // At most three entries, matching the three positions the OK handler checks.
            final ListView mailAddr = (ListView) view.findViewById(R.id.mail_addr_list);
            mailAddr.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
            mailAddr.setAdapter(new ArrayAdapter<String>(ctx, android.R.layout.simple_list_item_multiple_choice, addr));
            builder.setView(view).setNegativeButton(android.R.string.cancel, null)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                        // Position 0 yields null, which the handler stores by removing the
                        // preference and passes on as the item filter; 1 yields true and 2 false.
                        private Boolean getItemCheckedChoice(Spinner onlyUnchecked) {
                            final int pos = onlyUnchecked.getSelectedItemPosition();
                            Boolean b = null;
                            switch (pos) {
                            case 0:
                                b = null;
                                break;
                            case 1:
                                b = true;
                                break;
                            case 2:
                                b = false;
                                break;
                            }
                            return b;
                        }

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Saves the choices first, then exports multi mTempSlId to strings;
                            // the callback below runs on the UI thread from the export task's
                            // onPostExecute.
                            final SparseBooleanArray items = attachments.getCheckedItemPositions();
                            final boolean csv = items.get(0);
                            final boolean xml = items.get(1);
                            final boolean mailBody = mailBodyCB.isChecked();
                            final boolean mailBodyWithPrice = mailBodyPriceCB.isChecked();
                            final Boolean onlyUncheckedB = getItemCheckedChoice(onlyUnchecked);
                            final SharedPreferences.Editor edit = mPrefs.edit()
                                        .putBoolean(CSV_ATTACHMENT, csv)
                                        .putBoolean(XML_ATTACHMENT, xml)
                                        .putBoolean(LIST_AS_MAIL_BODY, mailBody)
                                        .putBoolean(MAIL_BODY_WITH_PRICE, mailBodyWithPrice);
                            if (onlyUncheckedB != null) {
                                edit.putBoolean(ONLY_UNCHECKED_ITEMS, onlyUncheckedB);
                            } else {
                                edit.remove(ONLY_UNCHECKED_ITEMS);
                            }
                            edit.apply();
                            // ACTION_SEND_MULTIPLE is used only on API levels above CUPCAKE.
                            final boolean hasMultiSend = SLApp.apiLevel() > Build.VERSION_CODES.CUPCAKE;
                            // The send_human_readable preference decides whether the export also
                            // builds the two plain-text versions used for the mail body.
                            final boolean collectReadable = mPrefs.getBoolean("send_human_readable", true);
                            exportToString(mTempSlId, onlyUncheckedB, false, collectReadable, 
                                    new ExportAsyncTaskCallback() {
                                // Writes one attachment named after mTempSlId plus the suffix,
                                // e.g. 42 and ".csv" give 42.csv, either as AttachmentProvider's
                                // internal file behind a content URI or in the external attachment
                                // directory behind a file URI. Returns null when writing fails.
                                private Uri saveAndBuildUri(String content, String suffix, boolean internal) {
                                    Uri uri = null;
                                    FileWriter fw = null;
                                    try {
                                        final String fileName = mTempSlId + suffix;
                                        File file;
                                        if (internal) {
                                            file = AttachmentProvider.getAttachmentFile(MainActivity.this, fileName);
                                        } else {
                                            file = new File(Helpers.getAttachmentExportDir(true), fileName);
                                        }
                                        fw = new FileWriter(file);
                                        fw.write(content);
                                        if (internal) {
                                            uri = Uri.withAppendedPath(AttachmentProvider.CONTENT_URI, fileName);
                                        } else {
                                            uri = Uri.parse(file.toURI().toString());
                                        }
                                    } catch (IOException e) {
                                        Helpers.logException(e);
                                        uri = null;
                                    } finally {
                                        if (fw != null) {
                                            try {
                                                fw.close();
                                            } catch (IOException e) {
                                            }
                                        }
                                    }
                                    return uri;
                                }

                                @Override
                                public void results(final ContentValues xmlValues, 
                                        final ContentValues csvValues,
                                        final String humanReadable, final String humanReadableWithPrice) {
                                    Uri csvUri = null, xmlUri = null;
                                    // Attachments stay internal when the attachment_location
                                    // preference is "int", its default, or when external storage
                                    // is not mounted.
                                    final boolean internal = 
                                            prefs.getString("attachment_location", "int").equals("int") ||
                                            !Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
                                    if (xml) {
                                        // Each ContentValues holds a single entry, keyed by the
                                        // exported id, whose value is the exported text.
                                        final String content = (String) xmlValues.valueSet().iterator().next().getValue();
                                        xmlUri = saveAndBuildUri(content, ".xml", internal);
                                    }
                                    if (csv) {
                                        final String content = (String) csvValues.valueSet().iterator().next().getValue();
                                        csvUri = saveAndBuildUri(content, ".csv", internal);
                                    }
                                    // This intent is only used to read the default text from the
                                    // preferences, which is put above the readable list with a
                                    // blank line between.
                                    final Intent intent = getSendIntent(false, prefs);
                                    String humanPlain = null;
                                    if (humanReadable != null) {
                                        humanPlain = intent.getStringExtra(Intent.EXTRA_TEXT) + "\n\n" + humanReadable;
                                    }
                                    String humanPrice = null;
                                    if (humanReadableWithPrice != null) {
                                        humanPrice = intent.getStringExtra(Intent.EXTRA_TEXT) + "\n\n" + humanReadableWithPrice;
                                    }
                                    // Both attachments go together only with multi-send support,
                                    // as text/plain; otherwise the type is text/xml whenever XML
                                    // was chosen, else text/csv.
                                    final boolean sendMultiple = hasMultiSend && xml && csv;
                                    final String mimeType = sendMultiple ? "text/plain" : (xml ? "text/xml" : "text/csv");
                                    String text;
                                    // The body is set only when the list goes into the mail; a
                                    // null text makes getSendIntent fall back to the send_text
                                    // preference.
                                    if (mailBody) {
                                        if (mailBodyWithPrice) {
                                            text = humanPrice;
                                        } else {
                                            text = humanPlain;
                                        }
                                    } else {
                                        text = null;
                                    }
                                    final Intent sendIntent = getSendIntent(sendMultiple, prefs, null, text, mimeType);
                                    if (sendMultiple) {
                                        final ArrayList<Uri> list = new ArrayList<Uri>(2);
                                        list.add(csvUri);
                                        list.add(xmlUri);
                                        sendIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, list);
                                    } else {
                                        // With a single stream, xmlUri is reused to hold the one
                                        // to attach: nothing when neither was chosen, the CSV
                                        // whenever CSV was chosen, else the XML. Example: both
                                        // chosen on CUPCAKE attaches only the CSV.
                                        if (!csv && !xml) {
                                            xmlUri = null;
                                        } else if (csv) {
                                            xmlUri = csvUri;
                                        }
                                        if (xmlUri != null) {
                                            sendIntent.putExtra(Intent.EXTRA_STREAM, xmlUri);
                                        }
                                    }
                                    // Only checked addresses are added as recipients; with none
                                    // checked, EXTRA_EMAIL is not set.
                                    final SparseBooleanArray addrsBool = mailAddr.getCheckedItemPositions();
                                    final ArrayList<String> checkedAddrs = new ArrayList<String>(3);
                                    if (addrsBool.get(0)) {
                                        checkedAddrs.add((String) mailAddr.getItemAtPosition(0));
                                    }
                                    if (addrsBool.get(1)) {
                                        checkedAddrs.add((String) mailAddr.getItemAtPosition(1));
                                    }
                                    if (addrsBool.get(2)) {
                                        checkedAddrs.add((String) mailAddr.getItemAtPosition(2));
                                    }
                                    if (!checkedAddrs.isEmpty()) {
                                        sendIntent.putExtra(Intent.EXTRA_EMAIL, checkedAddrs.toArray(new String[checkedAddrs.size()]));
                                    }
                                    // A chooser with an empty title lets the user pick the sending
                                    // app.
                                    final Intent ci = Intent.createChooser(sendIntent, "");
                                    startActivity(ci);
                                }
                            });
                        }
                    });
            break;
        }
        case R.string.save_as_template: {
            // The field gets android.R.id.text1 so the OK handler can find it through the dialog.
            final EditText et = new EditText(ctx);
            et.setId(android.R.id.text1);
            builder.setTitle(R.string.set_template_name).setView(et)
                    .setNegativeButton(android.R.string.cancel, null)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            TextView tv = (TextView) ((AlertDialog) dialog).findViewById(android.R.id.text1);
                            mDb.addTemplate(mTempSlId, tv.getText().toString());
                        }
                    });
            break;
        }
        case R.string.install_file_manager: {
            // OK opens the market search for a file manager.
            builder.setTitle(R.string.install_file_manager).setMessage(R.string.install_file_manager_hint)
                    .setNegativeButton(android.R.string.cancel, null)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            startActivity(getIntentFileManagerFromMarket());
                        }
                    });
            break;
        }
        case R.id.importing: {
            // Created once and kept in a static field; onPrepareDialog refreshes its file list
            // each time the dialog is shown.
            if (sImportFilesAdapter == null) {
                sImportFilesAdapter = new ImportFilesBaseAdapter();
                sImportFilesAdapter.refresh();
            }
            builder.setTitle(R.string._import).setNegativeButton(android.R.string.cancel, null)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            final int selected = sImportFilesAdapter.getSelected();
                            // getItem returns null when there are no backup files, and the toast
                            // then names the export directory in place of #.
                            final File f = (File) sImportFilesAdapter.getItem(selected);
                            if (f != null) {
                                // A chosen backup is imported with the batch flag, which also
                                // updates extra info for items in lists with a shop.
                                importXML(Uri.fromFile(f), true);
                            } else {
                                Toast.makeText(mDb,
                                        getString(R.string.no_backups).replace("#", sImportFilesAdapter.getDir()),
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                    }).setSingleChoiceItems(sImportFilesAdapter, 0, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The selection is kept in the adapter, so it persists between
                            // showings of the dialog.
                            sImportFilesAdapter.setSelected(which);
                        }
                    });
            break;
        }
        case R.string.rate_please: {
            final Intent url = new Intent(Intent.ACTION_VIEW).setData(Uri.parse(getString(R.string.app_rate_uri)));
            DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                    case AlertDialog.BUTTON_POSITIVE:
                        startActivity(url);
                        break;
                    case AlertDialog.BUTTON_NEUTRAL:
                        // Later restarts the reminder counter at 5.
                        mPrefs.edit().putInt(KEY_RATING_REMINDER, 5).apply();
                        break;
                    case AlertDialog.BUTTON_NEGATIVE:
                        break;
                    }
                }
            };
            builder.setMessage(R.string.rate_please).setNeutralButton(R.string.rate_later, listener)
                    .setNegativeButton(android.R.string.cancel, null);
            // The rate button appears only when some app can open the rating URI.
            if (SLApp.isIntentAvailable(ctx, url)) {
                builder.setPositiveButton(R.string.rate_now, listener);
            }
            break;
        }
        case R.string.split_off_list: {
            final ListView listView = new ListView(ctx);
            listView.setId(android.R.id.list);
            // Each row shows the shop of one entry, looked up by its shop_id column; the cursor
            // itself is set in onPrepareDialog for the current mTempSlId.
            ResourceCursorAdapter adapter = new ResourceCursorAdapter(ctx, R.layout.shop_view, null) {
                @Override
                public void bindView(View view, Context context, Cursor cursor) {
                    long shopId = cursor.getLong(cursor.getColumnIndex("shop_id"));
                    Cursor shopCursor = mDb.getShop(shopId);
                    try {
                        TextView name = (TextView) view.findViewById(R.id.shop_view_name);
                        TextView address = (TextView) view.findViewById(R.id.shop_view_address);
                        TextView description = (TextView) view.findViewById(R.id.shop_view_description);
                        name.setText(shopCursor.getString(shopCursor.getColumnIndex("name")));
                        address.setText(shopCursor.getString(shopCursor.getColumnIndex("address")));
                        description.setText(shopCursor.getString(shopCursor.getColumnIndex("comment")));
                    } finally {
                        if (shopCursor != null) {
                            shopCursor.close();
                        }
                    }
                }
            };
            listView.setAdapter(adapter);
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long selectedId) {
                    // The tapped row's id goes to splitOffList, then the grid is requeried and the
                    // dialog closed.
                    mDb.splitOffList(selectedId);
                    mCursor.requery();
                    try {
                        dismissDialog(R.string.split_off_list);
                    } catch (IllegalArgumentException e) {
                        // ignore
                    }
                }
            });
            builder.setTitle(R.string.split_off_list).setView(listView)
                    .setNegativeButton(android.R.string.cancel, null);
            break;
        }
        case R.string.first_run: {
            // Reuses the help layout to show the first-run text; its help button switches to the
            // main help.
            final View view = li.inflate(R.layout.dialog_help, null);
            final TextView tv = (TextView) view.findViewById(android.R.id.text1);
            tv.setText(getText(R.string.first_run));
            builder.setView(view).setTitle(R.string.first_run_title)
                    .setNegativeButton(android.R.string.cancel, null)
                    .setPositiveButton(R.string.help, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            mHelpTextId = R.string.help_main;
                            showDialog(R.id.help);
                        }
                    });
            break;
        }
        }
        // An id without a case still gets an AlertDialog with nothing set on it.
        return builder.create();
    }

    private boolean hasPermissionWriteExternal() {
        return ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == 
                PackageManager.PERMISSION_GRANTED;
    }

    protected String getCurrentShelveName(int pos) {
        // Reads the name column of the shelves cursor row at pos.
        final Cursor cursor = (Cursor) mShelvesAdapter.getItem(pos);
        return cursor.getString(cursor.getColumnIndex("name"));
    }

    protected void requeryStoreroomShelves() {
        // changeCursor closes the previous shelves cursor; both spinners refresh because they
        // share the adapter.
        mShelvesCursor = mDb.queryStoreroomShelves();
        mShelvesAdapter.changeCursor(mShelvesCursor);
    }

    protected void requeryStoreroom() {
        // Requeries the shown shelf with the stored sort.
        shelveSortChanged(null, null);
    }

    protected void mergeList(long oldId) {
        // mTempSlId is passed first and the multi chosen in the chooser second.
        mDb.mergeMultis(mTempSlId, oldId);
        mCursor.requery();
    }

    protected void moveToList(long listId, int requestCode) {
        // The request code picks the filter: all items give null, checked items true, unchecked
        // items false; any other code throws IllegalStateException.
        Boolean checked;
        switch (requestCode) {
        case R.string.move_items_all:
            checked = null;
            break;
        case R.string.move_items_checked:
            checked = true;
            break;
        case R.string.move_items_unchecked:
            checked = false;
            break;
        default:
            throw new IllegalStateException();
        }
        mDb.moveItems(mTempSlId, listId, checked);
        mCursor.requery();
    }

    @Override
    protected void onPrepareDialog(final int id, final Dialog d) {
        final SharedPreferences prefs = mPrefs;
        Cursor cursor;
        switch (id) {
        case R.id.storeroomlist:
        case R.id.store_add_item: {
            // Add mode shows quantity 1 and blank fields; edit mode reads the tapped row. If that
            // row is gone, the fields keep their last values.
            final boolean isAdd = id == R.id.store_add_item;
            if (!isAdd) {
                cursor = (Cursor) mShelveItemsList.getItemAtPosition(mShelveItemPos);
            } else {
                cursor = null;
            }
            if (isAdd || cursor != null) {
                ((EditText) d.findViewById(R.id.edit_qty)).setText(isAdd ? "1" : ItemEditActivity.qtyToString(cursor
                        .getFloat(cursor.getColumnIndex("qty"))));
                ((AutoCompleteTextView) d.findViewById(R.id.edit_item)).setText(isAdd ? "" : cursor.getString(cursor
                        .getColumnIndex("name")));
                ((AutoCompleteTextView) d.findViewById(R.id.edit_brand)).setText(isAdd ? "" : cursor.getString(cursor
                        .getColumnIndex("brand")));
                ((AutoCompleteTextView) d.findViewById(R.id.edit_unit)).setText(isAdd ? "" : cursor.getString(cursor
                        .getColumnIndex("unit")));
                final Button useByButt = (Button) d.findViewById(R.id.best_before);
                final Time time = (Time) useByButt.getTag();
                long date;
                if (isAdd) {
                    // A new item starts with the current time and, since that value is positive,
                    // with the best-before box checked.
                    date = System.currentTimeMillis();
                } else {
                    date = cursor.getLong(cursor.getColumnIndex("use_by_date"));
                }
                // Stored best-before dates carry their sign: positive means in use, negative means
                // the user unchecked it (see onCreateDialog). The absolute value restores the picked
                // date in either case.
                final boolean use = date > 0;
                time.set(Math.abs(date));
                useByButt.setText(DateUtils.formatDateTime(this, time.toMillis(true),
                        DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL));
                useByButt.setEnabled(use);
                ((CheckBox) d.findViewById(R.id.use_best_before)).setChecked(use);
            }
            break;
        }
        case R.string.split_off_list: {
            ListView listContainer = (ListView) ((AlertDialog) d).findViewById(android.R.id.list);
            ResourceCursorAdapter adapter = (ResourceCursorAdapter) ((ListView) listContainer
                    .findViewById(android.R.id.list)).getAdapter();
            // A fresh cursor for the current multi is given to the adapter on each showing and
            // handed to the activity to manage.
            cursor = mDb.queryShopsForMulti(mTempSlId, -1);
            startManagingCursor(cursor);
            adapter.changeCursor(cursor);
            break;
        }
        case R.id.button_add_from_template: {
            ListView listView = (ListView) d.findViewById(android.R.id.list);
            SimpleCursorAdapter adapter = (SimpleCursorAdapter) listView.getAdapter();
            // Requeried so templates added or deleted since the last showing appear.
            adapter.getCursor().requery();
            break;
        }
        case R.id.help: {
            // With mHelpTextId at 0 the dialog keeps whatever text it already had.
            if (mHelpTextId != 0) {
                final TextView tv = (TextView) d.findViewById(android.R.id.text1);
                tv.setText(getText(mHelpTextId));
            }
            break;
        }
        case R.id.importing: {
            // Rereads the backup files so files written since the last showing appear.
            if (sImportFilesAdapter != null) {
                sImportFilesAdapter.refresh();
            }
            break;
        }
        case R.id.button_sort_sl: {
            ((ToggleButton) d.findViewById(R.id.main_sort_direction)).setChecked(prefs.getBoolean(SORTASC, true));
            final RadioGroup rg = (RadioGroup) d.findViewById(R.id.main_sort_group);
            // The tag set here makes the checked-change listener return early, so restoring the
            // stored key neither sorts nor dismisses; it is cleared after the loop. Example: a
            // stored key 2 checks the button tagged "2".
            rg.setTag("");
            final int n = rg.getChildCount();
            final String key = Integer.toString(prefs.getInt(SORTKEY, SORTKEY_DEFAULT));
            for (int i = 0; i < n; i++) {
                final View v = rg.getChildAt(i);
                // Each radio button's tag holds its sort key as a string, the same string parsed
                // by the checked-change listener in onCreateDialog.
                if (v.getTag().equals(key)) {
                    rg.check(v.getId());
                    break;
                }
            }
            rg.setTag(null);
            break;
        }
        case R.id.store_sort: {
            ((ToggleButton) d.findViewById(R.id.sort_direction)).setChecked(prefs
                    .getBoolean(SHELVE_SORTASC, true));
            final RadioGroup rg = (RadioGroup) d.findViewById(R.id.sort_group);
            // Same restore as the grid's sort dialog, using the storeroom preferences.
            rg.setTag("");
            final int n = rg.getChildCount();
            final String key = Integer.toString(prefs.getInt(SHELVE_SORTKEY, SHELVE_SORTKEY_DEFAULT));
            for (int i = 0; i < n; i++) {
                final View v = rg.getChildAt(i);
                if (v.getTag().equals(key)) {
                    rg.check(v.getId());
                    break;
                }
            }
            rg.setTag(null);
            break;
        }
        }
    }

    private void sortChanged(Integer key, Boolean asc) {
        // A null argument keeps the stored value. Example: sortChanged(null, false) keeps the key
        // and switches to descending; both values are stored again before the query.
        if (key == null) {
            key = mPrefs.getInt(SORTKEY, SORTKEY_DEFAULT);
        }
        if (asc == null) {
            asc = mPrefs.getBoolean(SORTASC, true);
        }
        mPrefs.edit().putBoolean(SORTASC, asc).putInt(SORTKEY, key).apply();
        // The new cursor replaces mCursor, which onActivityResult, the dialogs and a running
        // import requery. changeCursor on the adapter handles the previous one.
        mCursor = mDb.queryMultis(key, asc);
        mListPreviewCursorAdapter.changeCursor(mCursor);
        if (sImportTask != null) {
            sImportTask.mRequery = mCursor;
        }
    }

    private void shelveSortChanged(Integer key, Boolean asc) {
        // Same scheme as sortChanged, for the storeroom; the query covers only the shelf selected
        // in the spinner.
        if (key == null) {
            key = mPrefs.getInt(SHELVE_SORTKEY, SHELVE_SORTKEY_DEFAULT);
        }
        if (asc == null) {
            asc = mPrefs.getBoolean(SHELVE_SORTASC, true);
        }
        mPrefs.edit().putBoolean(SHELVE_SORTASC, asc).putInt(SHELVE_SORTKEY, key).apply();
        final long id = mShelvesSpinner.getSelectedItemId();
        mShelveItemsCursor = mDb.queryStoreroom(id, key, asc);
        mShelveItemsAdapter.changeCursor(mShelveItemsCursor);
    }

    @Override
    public void onCreateContextMenu(final ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        final int id = v.getId();
        // Each item's group is the id of the view it was made for, which onContextItemSelected
        // dispatches on; item ids are string resources reused as dialog ids and request codes.
        if (id == R.id.main_grid) {
            if (mUseMulti) {
                // Main groups: multi; send; export; delete
                SubMenu sub = menu.addSubMenu(R.id.main_grid, R.string.multi_lists, 0, R.string.multi_lists);
                sub.add(R.id.main_grid, R.string.add_list, 0, R.string.add_list);
                sub.add(R.id.main_grid, R.string.merge_list, 0, R.string.merge_list);
                // Split can be used if there are at least two lists
                final long listId = ((AdapterView.AdapterContextMenuInfo) menuInfo).id;
                // Example: a multi with 2 lists offers split; one with 3 or more also offers split
                // off.
                final int cnt = mDb.listsInMulti(listId);
                if (cnt > 1) {
                    sub.add(R.id.main_grid, R.string.split_list, 0, R.string.split_list);
                    if (cnt > 2) {
                        sub.add(R.id.main_grid, R.string.split_off_list, 0, R.string.split_off_list);
                    }
                }
            }
            menu.add(R.id.main_grid, R.string.send, 0, R.string.send);
            menu.add(R.id.main_grid, R.string.export, 0, R.string.export);
            SubMenu sub = menu.addSubMenu(R.id.main_grid, R.string.move_items, 0, R.string.move_items);
            sub.add(R.id.main_grid, R.string.move_items_unchecked, 0, R.string.move_items_unchecked);
            sub.add(R.id.main_grid, R.string.move_items_checked, 0, R.string.move_items_checked);
            sub.add(R.id.main_grid, R.string.move_items_all, 0, R.string.move_items_all);
            menu.add(R.id.main_grid, R.string.save_as_template, 0, R.string.save_as_template);
            menu.add(R.id.main_grid, R.string.delete_list, 0, R.string.delete_list);
        } else if (id == R.id.wishlist) {
            menu.add(R.id.wishlist, R.string.compare_price, 0, R.string.compare_price);
            menu.add(R.id.wishlist, R.string.delete, 0, R.string.delete);
        } else if (id == R.id.storeroomlist) {
            // onContextItemSelected expects these items in group R.id.storeroom.
            getMenuInflater().inflate(R.menu.storeroom_list_context, menu);
        }
    }

    private Intent getIntentGetXMLFile() {
        // The file manager pick: any document of type text/xml.
        return new Intent(Intent.ACTION_GET_CONTENT).setType("text/xml");
    }

    private Intent getIntentFileManagerFromMarket() {
        return new Intent(Intent.ACTION_VIEW).setData(Uri.parse("market://search?q=file+manager"));
    }

    static Intent getSendIntent(final boolean multi, final SharedPreferences prefs) {
        // Used to test whether any app can send mail and to read the default text from the
        // preferences.
        return getSendIntent(multi, prefs, null, null, null);
    }

    static Intent getSendIntent(final boolean multi, final SharedPreferences prefs, String subject, String text, String type) {
        // Null arguments fall back to the send_subject and send_text preferences and to type
        // message/rfc822.
        final String action = multi ? Intent.ACTION_SEND_MULTIPLE : Intent.ACTION_SEND;
        final Intent intent = new Intent(action)
                .putExtra(Intent.EXTRA_SUBJECT, subject != null ? subject : prefs.getString("send_subject", ""))
                .putExtra(Intent.EXTRA_TEXT, text != null ? text : prefs.getString("send_text", ""))
                .setType(type != null ? type : "message/rfc822");
        return intent;
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        final AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        final int id = item.getItemId(); // Not used in all cases
        final int groupId = item.getGroupId();
        if (groupId == R.id.main_grid) {
            switch (id) {
            // Opening a submenu only records the multi; the submenu's items then act on mTempSlId
            // instead of info.
            case R.string.move_items:
            case R.string.multi_lists:
                mTempSlId = info.id;
                break;
            case R.string.save_as_template:
                mTempSlId = info.id;
                showDialog(id);
                break;
            case R.string.delete_list:
                // Deletes after a confirmation, using info captured when the menu was opened.
                new AlertDialog.Builder(this).setTitle(R.string.delete_list)
                        .setNegativeButton(android.R.string.cancel, null)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The per-list "hide_items" preferences are removed before
                                // deleting the multi, while its lists still exist.
                                Cursor c = mDb.queryListsForMulti(info.id);
                                try {
                                    while (c.moveToNext()) {
                                        final long listId = c.getLong(c.getColumnIndex("_id"));
                                        mPrefs.edit().remove("hide_items" + listId).apply();
                                    }
                                } finally {
                                    c.close();
                                }
                                mDb.deleteMulti(info.id);
                                mCursor.requery();
                            }
                        }).show();
                return true;

            case R.string.send:
                // Only when some app can send mail; otherwise the help dialog shows
                // help_send_email.
                if (SLApp.isIntentAvailable(this, getSendIntent(false, mPrefs))) {
                    mTempSlId = info.id;
                    // The send dialog writes attachments, so the permission is requested first; on
                    // grant onRequestPermissionsResult shows the dialog.
                    if (hasPermissionWriteExternal()) {
                        showDialog(id);
                    } else {
                        ActivityCompat.requestPermissions(this,
                                new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, 
                                REQUEST_PERMISSION_WRITE_EXTERNAL_SEND);
                    }
                } else {
                    mHelpTextId = R.string.help_send_email;
                    showDialog(R.id.help);
                }
                return true;

            case R.string.export:
                if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
                    if (hasPermissionWriteExternal()) {
                        exportToFile(info.id, true);
                    } else {
                        // The multi is remembered so the export can resume after the permission is
                        // granted.
                        mRequestPermissionExportId = info.id;
                        ActivityCompat.requestPermissions(this,
                                new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                REQUEST_PERMISSION_WRITE_EXTERNAL_EXPORT_LIST);
                    }
                } else {
                    Toast.makeText(this, R.string.external_storage_not_mounted, Toast.LENGTH_LONG).show();
                }
                return true;

            case R.string.merge_list:
                // The chooser leaves out the multi being merged into and offers no create-new; the
                // result returns under the same item id.
                startActivityForResult(new Intent(this, ChooseMultiActivity.class).putExtra("title", id)
                        .putExtra("exclude_id", mTempSlId).putExtra("enable_create_new", false), id);
                break;

            case R.string.move_items_all:
            case R.string.move_items_checked:
            case R.string.move_items_unchecked:
                // Create-new is allowed here, so items can go into a brand-new multi.
                startActivityForResult(new Intent(this, ChooseMultiActivity.class).putExtra("title",
                        R.string.merge_list).putExtra("exclude_id", mTempSlId)
                        .putExtra("enable_create_new", true), id);
                break;

            case R.string.split_list:
                mDb.splitMulti(mTempSlId);
                mCursor.requery();
                break;

            case R.string.split_off_list:
                showDialog(id);
                break;
            case R.string.add_list:
                // A new list is added to the multi, which then opens in the editor.
                mDb.createShoppingList(mTempSlId, SLEditActivity.getStartDate(), true);
                startEditActivity(mTempSlId);
                break;
            }
        } else if (groupId == R.id.storeroom) {
            switch (item.getItemId()) {
            case R.id.delete:
                // The row id is kept in mShelveItemId for the confirmation's handler.
                mShelveItemId = info.id;
                new AlertDialog.Builder(this).setTitle(R.string.delete).setNegativeButton(R.string.delete_no, null)
                        .setPositiveButton(R.string.delete_yes, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                mDb.deleteStoreroomItem(mShelveItemId);
                                requeryStoreroom();
                            }
                        }).show();
                break;
            }
        } else {
            // Items from the wishlist's context menu.
            final int menuId = item.getItemId();
            switch (menuId) {
            case R.string.compare_price:
                startPriceComparison(this, getWishlistItem(info.position));
                break;
            case R.string.delete:
                mDb.deleteWishlistItem(info.id);
                requeryWishlist();
                break;
            }
            return true;
        }
        // Grid items that did not return above and storeroom items end here.
        return super.onContextItemSelected(item);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Each request code resumes the action that asked for the permission; a denial does
        // nothing.
        switch (requestCode) {
        case REQUEST_PERMISSION_WRITE_EXTERNAL_EXPORT_LIST:
            if (mRequestPermissionExportId != -1 && grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                exportToFile(mRequestPermissionExportId, true);
                // The pending export is cleared once it has started.
                mRequestPermissionExportId = -1;
            }
            break;
        case REQUEST_PERMISSION_WRITE_EXTERNAL_IMPORT:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                showDialog(R.id.importing);
            }
            break;
        case REQUEST_PERMISSION_WRITE_EXTERNAL_EXPORT_ALL:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                exportAll();
            }
            break;
        case REQUEST_PERMISSION_WRITE_EXTERNAL_SEND:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                showDialog(R.string.send);
            }
            break;
        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    public static void startPriceComparison(Context ctx, String item) {
        ctx.startActivity(new Intent(ctx, PriceCompActivity.class).putExtra("item", item));
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // A tap on the grid opens the multi under the row id.
        startEditActivity(id);
    }

    /**
     * Runs a single-list or a full export off the UI thread. It is held in the static sExportTask
     * so that a recreated activity can reattach its progress dialog: onCreate calls showDialog,
     * and onDestroy calls hideDialog. mCtx is therefore swapped between activity instances, while
     * db is the application object and stays valid, so the background work uses db.
     */
    private static final class ExportAsyncTask extends AsyncTask<Object, Void, String> {
        /**
         * Results for the callback, each holding one entry keyed by the exported id; created only
         * when a callback is given.
         */
        private ContentValues mXmlValues;
        private ContentValues mCsvValues;
        private Context mCtx;
        private String mHumanReadable;
        private String mHumanReadableWithPrice;
        private ExportAsyncTaskCallback mCallback;
        private ProgressDialog mDialog;
        /**
         * The application object, used for strings and toasts because mCtx is null between
         * activity instances.
         */
        private final SLApp db;
        /**
         * Selects the online backup file as the target of a full export.
         */
        private final boolean mOnlineBackup;

        private ExportAsyncTask(SLApp db, Context ctx) {
            this(db, ctx, false);
        }

        private ExportAsyncTask(SLApp db, Context ctx, boolean onlineBackup) {
            this.db = db;
            mCtx = ctx;
            mOnlineBackup = onlineBackup;
        }

        @Override
        protected void onPreExecute() {
            // Runs on the UI thread before the background work, showing the progress dialog on the
            // starting activity.
            showDialog(mCtx);
        }

        @Override
        protected void onPostExecute(String result) {
            // The dialog is hidden before the callback runs; sExportTask is cleared in finally so
            // no later onCreate reattaches a finished task.
            try {
                hideDialog();
                if (mCallback != null) {
                    mCallback.results(mXmlValues, mCsvValues, mHumanReadable, mHumanReadableWithPrice);
                }
                if (result != null) {
                    // db serves as the toast's context because mCtx is null after hideDialog.
                    Toast.makeText(db, result, Toast.LENGTH_LONG).show();
                }
            } finally {
                sExportTask = null;
            }
        }

        @Override
        protected String doInBackground(Object... params) {
            // Parameters by position: 0 multi id or null for a full export, 1 item filter, 2
            // directory or null, 3 callback or null, 4 whether to return a result message, 5 and 6
            // optional StringBuilders for the readable texts. Example: exportAll passes (null,
            // null, dir, null, true), a full export into dir with a message.
            final Long id = (Long) params[0];
            final Boolean checked = (Boolean) params[1];
            final String dir = (String) params[2];
            mCallback = (ExportAsyncTaskCallback) params[3];
            mXmlValues = mCallback != null ? new ContentValues() : null;
            mCsvValues = mCallback != null ? new ContentValues() : null;
            Boolean showResult = (Boolean) params[4];
            StringBuilder readable = null;
            if (params.length > 5) {
                readable = (StringBuilder) params[5];
            }
            StringBuilder readablePrice = null;
            if (params.length > 5) {
                readablePrice = (StringBuilder) params[6];
            }
            File xmlFile = null;
            File csvFile = null;
            boolean success = false;
            try {
                // A null id means everything; an id of -1 exports nothing, which leaves no path
                // and so yields the failure message.
                if (id != null) {
                    if (id != -1) {
                        // Export single list
                        final StringWriter xmlWriter = new StringWriter();
                        final StringWriter csvWriter = new StringWriter();
                        // CSV fields are separated by semicolons.
                        final CSVWriter csvPrinter = new CSVWriter(csvWriter, ';');
                        try {
                            // An IOException leaves success false, so none of the results below
                            // are stored or written.
                            db.exportList(xmlWriter, readable, readablePrice, id, checked, csvPrinter);
                            success = true;
                        } catch (IOException e) {
                        }
                        if (success) {
                            final String xmlString = xmlWriter.toString();
                            final String csvString = csvWriter.toString();
                            // The id names both the ContentValues entries and the files: id 7
                            // gives 7.xml and 7.csv.
                            final String name = Long.toString(id);
                            if (mXmlValues != null) {
                                mXmlValues.put(name, xmlString);
                            }
                            if (mCsvValues != null) {
                                mCsvValues.put(name, csvString);
                            }
                            if (readable != null) {
                                mHumanReadable = readable.toString();
                            }
                            if (readablePrice != null) {
                                mHumanReadableWithPrice = readablePrice.toString();
                            }
                            if (dir != null) {
                                if (xmlString != null) {
                                    xmlFile = new File(dir, name + ".xml");
                                    // success follows the XML file write; the CSV write's result
                                    // is not checked.
                                    success = Helpers.writeToFile(xmlFile, xmlString);
                                }
                                if (csvString != null) {
                                    csvFile = new File(dir, name + ".csv");
                                    Helpers.writeToFile(csvFile, csvString);
                                }
                            }
                        }
                    }
                } else {
                    // Export everything
                    if (mOnlineBackup) {
                        xmlFile = SLApp.getOnlineFilePath(db);
                    } else {
                        // Full exports are named after the current time in the pattern
                        // yyyy_MM_dd_kk_mm.
                        final CharSequence now = DateFormat.format("yyyy_MM_dd_kk_mm",
                                System.currentTimeMillis());
                        xmlFile = new File(dir, now + ".xml");
                    }
                    success = true;
                    // Writing holds SLApp.sBackupLock so it does not overlap other code
                    // synchronized on that lock.
                    synchronized (SLApp.sBackupLock) {
                        BufferedWriter bw = new BufferedWriter(new FileWriter(xmlFile), 8192);
                        db.exportAllTables(bw);
                    }
                }
            } catch (IOException e) {
                success = false;
            }
            if (showResult) {
                final StringBuilder sb = new StringBuilder();
                if (xmlFile != null) {
                    sb.append(xmlFile.getAbsolutePath());
                }
                if (csvFile != null) {
                    if (xmlFile != null) {
                        sb.append('\n');
                    }
                    sb.append(csvFile.getAbsolutePath());
                }

                // Failure when anything failed or no path was collected; otherwise the success
                // text with # replaced by the paths, one per line.
                return (!success || sb.length() <= 0) ? db.getString(R.string.msg_export_failed) : db
                        .getString(R.string.msg_export_success).replace("#", sb.toString());
            } else {
                return null;
            }
        }

        void showDialog(Context ctx) {
            mCtx = ctx;
            // Attaches the task to an activity: an indeterminate, non-cancelable progress dialog
            // on ctx.
            mDialog = ProgressDialog.show(ctx, "", db.getString(R.string.msg_export_in_progress), true, false);
        }

        void hideDialog() {
            mDialog.dismiss();
            mCtx = null;
        }
    }

    private interface ExportAsyncTaskCallback {
        /**
         * Called on the UI thread from onPostExecute with the exported texts; the readable strings
         * are null unless they were requested.
         */
        public void results(ContentValues xml, ContentValues csv, String readableNoPrice, String readableWithPrice);
    };

    private void importXML(Uri uri, boolean batch) {
        // Starts only when no import is running; a request made while one runs is dropped.
        if (sImportTask == null) {
            final ListView listView = (ListView) findViewById(R.id.wishlist);
            final ListAdapter adapter = listView.getAdapter();
            final Cursor wishItems = ((SimpleCursorAdapter) adapter).getCursor();
            // The grid and wishlist cursors are requeried when the import ends; the batch flag is
            // passed on as updateExtraInfo.
            sImportTask = new ImportAsyncTask(SLApp.getInstance(), this, mCursor, wishItems, batch);
            sImportTask.execute(uri);
        }
    }

    static Boolean staticImport(Uri uri, final SLApp db, final boolean batch) {
        boolean result = false;
        // Each map turns an id from the file into the id the row got here, since inserted rows get
        // new ids. Elements depend on earlier ones: multis and shops before shopping lists, lists
        // before items, categories before goods, goods and shops before user categories, template
        // multis before their lists and items, shelves before storeroom rows. A reference to an id
        // not yet mapped is skipped or falls back as each branch shows.
        final HashMap<Long, Long> multisMap = new HashMap<Long, Long>();
        final HashMap<Long, Long> listsMap = new HashMap<Long, Long>();
        final HashMap<Long, Long> goodsMap = new HashMap<Long, Long>();
        final HashMap<Long, Long> shopsMap = new HashMap<Long, Long>();
        final HashMap<Long, Long> shopsForListsMap = new HashMap<Long, Long>();
        final HashMap<Long, Long> listDatesMap = new HashMap<Long, Long>();
        final HashMap<Long, Long> categoriesMap = new HashMap<Long, Long>();
        final HashMap<Long, Long> templMultiMap = new HashMap<Long, Long>();
        final HashMap<Long, Long> templListMap = new HashMap<Long, Long>();
        final HashMap<Long, Long> shelveMap = new HashMap<Long, Long>();
        // The transaction is ended in finally. setTransactionSuccessful is reached only after
        // the parse returns normally, so any exception rolls back every row written so far.
        try {
            db.beginTransaction();
            final SAXParserFactory factory = SAXParserFactory.newInstance();
            // Namespace awareness makes the parser fill localName, which every branch compares.
            factory.setNamespaceAware(true);
            factory.newSAXParser().parse(db.getContentResolver().openInputStream(uri), new DefaultHandler() {

                // Looks up a good's name by id for storeroom rows; created at the first
                // storeroom_shelves element and closed at the end of the document.
                private SQLiteStatement itemNames;

                @Override
                public void endDocument() throws SAXException {
                    if (itemNames != null) {
                        itemNames.close();
                    }
                }

                @Override
                public void startElement(String uri, String localName, String qName, Attributes attrs)
                        throws SAXException {
                    if (localName.equals("items")) {
                        final Long oldListId = Long.valueOf(attrs.getValue("list_id"));
                        final String item = attrs.getValue("item");
                        final float qty = Float.valueOf(attrs.getValue("qty"));
                        final String unit = attrs.getValue("unit");
                        final String brand = attrs.getValue("brand");
                        final int checked = Integer.valueOf(attrs.getValue("status"));
                        final int priority = Integer.valueOf(attrs.getValue("priority"));
                        final float price = Float.valueOf(attrs.getValue("price"));
                        final String specialOffer = attrs.getValue("sp_offer");
                        final String userCat = attrs.getValue("user_cat");
                        // listsMap is keyed by the old list id, and listDatesMap by the new one;
                        // the extra info update below depends on this.
                        final Long listId = listsMap.get(oldListId);
                        if (listId != null) {
                            final Long shopId = shopsForListsMap.get(oldListId);
                            // Only the string "1" marks a special offer.
                            final boolean isOffer = specialOffer != null && specialOffer.equals("1") ? true : false;
                            db.addItem(listId, item, qty, unit, brand, checked, priority, price, isOffer, userCat);
                            // Extra info is updated only for batch imports and for lists that had
                            // a mapped shop, using the list's shopping date; a missing user
                            // category is stored as an empty string.
                            if (shopId != null && batch) {
                                final long goodId = db.idForName("goods", item);
                                String goodUserCat = db.getUserCategoryNew(item, shopId);
                                if (goodUserCat == null) {
                                    goodUserCat = "";
                                }
                                db.updateExtraInfo(null, goodId, shopId, price, isOffer, goodUserCat, unit,
                                        brand, listDatesMap.get(listId), qty, true);
                            }
                        }
                    } else if (localName.equals("multi")) {
                        // An old id of -1 creates no multi. Shopping lists pointing to it fall
                        // back to a new multi in the shopping_list branch.
                        final Long oldId = Long.valueOf(attrs.getValue("_id"));
                        final String addedRaw = attrs.getValue("added_to_storeroom");
                        Integer added = null;
                        if (addedRaw != null) {
                            added = Integer.valueOf(addedRaw);
                        }
                        if (-1 != oldId) {
                            final long newMultiId = db.createMulti();
                            multisMap.put(oldId, newMultiId);
                            // A missing attribute counts as stored; only an explicit 0 leaves the
                            // new multi unmarked.
                            if (added == null || added != 0) {
                                db.markMultiAsStored(newMultiId);
                            }
                        }
                    } else if (localName.equals("shopping_list")) {
                        final Long oldId = Long.valueOf(attrs.getValue("_id"));
                        final String multiIdS = attrs.getValue("multi_id");
                        // A missing or non-numeric multi id stays -1, which no entry maps, so the
                        // list gets a new multi of its own.
                        long oldMultiId = -1;
                        if (multiIdS != null) {
                            try {
                                oldMultiId = Long.valueOf(multiIdS);
                            } catch (NumberFormatException e) {
                                // Ignored
                            }
                        }
                        final Long multiId = multisMap.get(oldMultiId);
                        final Long oldShopId = Long.valueOf(attrs.getValue("shop_id"));
                        final long dateShop = Long.valueOf(attrs.getValue("date_shop"));
                        final boolean useDate = 1 == Integer.valueOf(attrs.getValue("use_date"));
                        final long newMulti = multiId != null && multiId != -1 ? multiId : db.createMulti();
                        final long listId = db.createShoppingList(newMulti, dateShop, useDate);
                        // Next lines: remove date reminder
                        final ContentValues values = new ContentValues();
                        values.put("date_remind", dateShop);
                        values.put("use_reminder", false);
                        // An unmapped shop gives a null shop id, stored for the list and
                        // remembered for its items.
                        final Long shopId = shopsMap.get(oldShopId);
                        values.put("shop_id", shopId);
                        shopsForListsMap.put(oldId, shopId);
                        db.updateShoppingList(listId, values);
                        listsMap.put(oldId, listId);
                        listDatesMap.put(listId, dateShop);
                    } else if (localName.equals("goods")) {
                        final Long oldId = Long.valueOf(attrs.getValue("_id"));
                        final String name = attrs.getValue("name");
                        final String removed = attrs.getValue("removed");
                        final String catIdS = attrs.getValue("category_id");
                        final long newId = db.addNameEntry("goods", name);
                        // The category is set only when categories were read before this good.
                        if (!categoriesMap.isEmpty() && catIdS != null) {
                            final Long catId = categoriesMap.get(Long.parseLong(catIdS));
                            if (catId != null) {
                                db.setItemCategory(name, catId);
                            }
                        }
                        // The export writes the flag as "1"; a null or other value keeps the
                        // good. A removed good is still inserted first so its id can be mapped.
                        if ("1".equals(removed)) {
                            db.deleteNameEntries("goods", new long[] { newId });
                        }
                        goodsMap.put(oldId, newId);
                    } else if (localName.equals("units")) {
                        final String name = attrs.getValue("name");
                        db.addNameEntry("units", name);
                    } else if (localName.equals("shops")) {
                        final Long oldId = Long.valueOf(attrs.getValue("_id"));
                        final String name = attrs.getValue("name");
                        final String address = attrs.getValue("address");
                        final String comment = attrs.getValue("comment");
                        final String removed = attrs.getValue("removed");
                        // An existing shop with the same name and address is reused instead of
                        // inserted.
                        long id = db.getShopId(name, address);
                        if (id == -1) {
                            id = db.createShop(name, address, comment);
                        }
                        if ("1".equals(removed)) {
                            db.deleteNameEntries("shops", new long[] { id });
                        }
                        shopsMap.put(oldId, id);
                    } else if (localName.equals("wishlist")) {
                        final String name = attrs.getValue("item");
                        // Empty names are skipped.
                        if (name != null && name.length() > 0) {
                            db.addWishlistItem(name);
                        }
                    } else if (localName.equals("categories")) {
                        final long oldId = Long.valueOf(attrs.getValue("_id"));
                        final String catName = attrs.getValue("name");
                        if (catName != null) {
                            // Categories are matched by name and added only when missing.
                            long newId = db.idForCategory(catName);
                            if (newId == -1) {
                                newId = db.addCategory(catName);
                            }
                            categoriesMap.put(oldId, newId);
                        }
                    } else if (localName.equals("template_multi")) {
                        final Long oldId = Long.valueOf(attrs.getValue("_id"));
                        final String name = attrs.getValue("name");
                        final long newId = db.addTemplateFromData(name);
                        templMultiMap.put(oldId, newId);
                    } else if (localName.equals("template_list")) {
                        final Long oldId = Long.valueOf(attrs.getValue("_id"));
                        final Long oldMultiId = Long.valueOf(attrs.getValue("multi_id"));
                        final Long oldShopId = Long.valueOf(attrs.getValue("shop_id"));
                        final Long newMultiId = templMultiMap.get(oldMultiId);
                        final Long newShopId = shopsMap.get(oldShopId);
                        // A template list whose template multi was not mapped is skipped, and so
                        // are its items; an unmapped shop becomes -1.
                        if (newMultiId != null) {
                            final long newId = db.addTemplateList(newMultiId, newShopId != null ? newShopId : -1);
                            templListMap.put(oldId, newId);
                        }
                    } else if (localName.equals("template_items")) {
                        final Long oldListId = Long.valueOf(attrs.getValue("list_id"));
                        final String item = attrs.getValue("item");
                        final String unit = attrs.getValue("unit");
                        final String brand = attrs.getValue("brand");
                        final float price = Float.valueOf(attrs.getValue("price"));
                        final Long newListId = templListMap.get(oldListId);
                        if (newListId != null) {
                            db.addTemplateItem(newListId, item, unit, brand, price);
                        }
                    } else if (localName.equals("user_cats")) {
                        final Long oldGoodId = Long.valueOf(attrs.getValue("good_id"));
                        final Long oldShopId = Long.valueOf(attrs.getValue("shop_id"));
                        final String userCat = attrs.getValue("user_cat");
                        // Added only when both the good and the shop were mapped and a category is
                        // given.
                        if (goodsMap.containsKey(oldGoodId) &&
                                shopsMap.containsKey(oldShopId) &&
                                userCat != null) {
                            db.insertUserCat(goodsMap.get(oldGoodId), shopsMap.get(oldShopId), userCat);
                        }
                    } else if (localName.equals("barcodes")) {
                        final String barcode = attrs.getValue("barcode");
                        final String format = attrs.getValue("format");
                        final String item = attrs.getValue("item");
                        final String brand = attrs.getValue("brand");
                        final String unit = attrs.getValue("unit");
                        // Stays -1 when the origin attribute is missing or not a number.
                        int origin = -1;
                        try {
                            origin = Integer.parseInt(attrs.getValue("origin"));
                        } catch (NumberFormatException e) {
                        }
                        db.addOrUpdateBarcodeData(barcode, item, brand, unit, origin, format);
                    } else if (localName.equals("storeroom_shelves")) {
                        if (itemNames == null) {
                            itemNames = db.getGoodsNameStatement();
                        }
                        final String oldId = attrs.getValue("_id");
                        final String name = attrs.getValue("name");
                        try {
                            final long oldIdLong = Long.parseLong(oldId);
                            // Shelves are matched by name and added only when missing; a
                            // non-numeric id skips the element.
                            long newId = db.shelveIdForName(name);
                            if (newId == -1) {
                                newId = db.addStoreroomShelve(name);
                            }
                            shelveMap.put(oldIdLong, newId);
                        } catch (NumberFormatException e) {
                        }
                    } else if (localName.equals("storeroom")) {
                        final String shelveIdS = attrs.getValue("shelve_id");
                        final String useByDateS = attrs.getValue("use_by_date");
                        final String dateShopS = attrs.getValue("date_shop");
                        final String goodIdS = attrs.getValue("good_id");
                        final String qtyS = attrs.getValue("qty");
                        final String unit = attrs.getValue("unit");
                        final String brand = attrs.getValue("brand");
                        try {
                            // Shelf and good ids are translated through the maps, and the item's
                            // name is read by the new good id.
                            final long shelveIdOld = Long.parseLong(shelveIdS);
                            final Long shelveId = shelveMap.get(shelveIdOld);
                            final Long goodId = goodsMap.get(Long.parseLong(goodIdS));
                            itemNames.bindLong(1, goodId);
                            final String item = itemNames.simpleQueryForString();
                            final float qty = Float.parseFloat(qtyS);
                            final long dateShop = Long.parseLong(dateShopS);
                            final long bestBefore = Long.parseLong(useByDateS);
                            db.addStoreroomItem(shelveId, item, qty, unit, brand, dateShop, bestBefore);
                        } catch (NumberFormatException e) {
                        } catch (SQLiteDoneException e) {
                            // Unknown good id
                        } catch (NullPointerException e) {
                            // Unknown shelve or good id
                        }
                    } else if (localName.equals("sl_data")) {
                        // Format/version
                    }
                }
            });
            // Reached only when the whole document parsed, so the true result and the commit go
            // together.
            result = true;
            db.setTransactionSuccessful();
        } catch (IOException e) {
        } catch (SAXException | ParserConfigurationException e) {
        } catch (IllegalStateException e) {
        } finally {
            db.endTransaction();
        }
        return result;
    }

    protected void exportToString(long multiId, Boolean useChecked, boolean immediateExport, boolean collectReadable, ExportAsyncTaskCallback callback) {
        // immediateExport becomes the task's flag for returning a result message; collectReadable
        // adds the two StringBuilders for the readable texts.
        exportStartTask(multiId, useChecked, null, callback, immediateExport, collectReadable);
    }

    private void exportToFile(long multiId, boolean immediateExport) {
        // Writes files into the export directory with no item filter and no callback.
        exportStartTask(multiId, null, Helpers.getExportDir(), null, immediateExport, false);
    }

    private void exportAll() {
        sExportTask = new ExportAsyncTask(mDb, this);
        // A null id selects the full export.
        sExportTask.execute(null, null, Helpers.getExportDir(), null, true);
    }

    private void exportStartTask(long multiId, Boolean useChecked, String dir, ExportAsyncTaskCallback callback,
            boolean immediateExport, boolean collectReadable) {
        // Replaces whatever task sExportTask held, so onCreate and onDestroy act on the newest
        // one.
        sExportTask = new ExportAsyncTask(mDb, this);
        sExportTask.execute(multiId, useChecked, dir, callback, immediateExport, collectReadable ? new StringBuilder()
                : null, collectReadable ? new StringBuilder() : null);
    }

    private final class ShelvesCursorTask extends AsyncTask<Object, Object, Cursor> {
        @Override
        protected Cursor doInBackground(Object... params) {
            // Runs the shelves query on a background thread.
            return SLApp.getInstance().queryStoreroomShelves();
        }

        @Override
        protected void onPostExecute(Cursor result) {
            // The previous shelves cursor is closed by changeCursor.
            mShelvesCursor = result;
            mShelvesAdapter.changeCursor(result);
        }
    }

    private final class WishlistCursorTask extends AsyncTask<Object, Object, Cursor> {
        @Override
        protected Cursor doInBackground(Object... params) {
            return SLApp.getInstance().queryWishlist();
        }

        @Override
        protected void onPostExecute(Cursor result) {
            // The adapter's previous cursor, if any, is closed by changeCursor.
            mWishlistAdapter.changeCursor(result);
        }
    }

    private final class CleanupAsyncTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... v) {
            // Each table is checked separately, so a failure on shops does not stop the goods
            // cleanup; a count above 0 triggers deleting the unused entries.
            final SLApp db = SLApp.getInstance();
            Cursor c = null;
            try {
                c = db.doQuery("select count(1) from shops where removed=1", null);
                if (c.moveToFirst() && c.getLong(0) > 0) {
                    db.deleteShopsUnused();
                }
            } catch (SQLException e) {
                // SQL errors go to the existing uncaught-exception handler, if there is one,
                // instead of ending the background thread.
                UncaughtExceptionHandler eh = UncaughtExceptionHandler.getExisting();
                if (eh != null) {
                    eh.uncaughtException(Thread.currentThread(), e);
                }
            } finally {
                if (c != null) {
                    c.close();
                }
            }
            try {
                c = db.doQuery("select count(1) from goods where removed=1", null);
                if (c.moveToFirst() && c.getLong(0) > 0) {
                    db.deleteGoodsUnused();
                }
            } catch (SQLException e) {
                UncaughtExceptionHandler eh = UncaughtExceptionHandler.getExisting();
                if (eh != null) {
                    eh.uncaughtException(Thread.currentThread(), e);
                }
            } finally {
                if (c != null) {
                    c.close();
                }
            }
            return null;
        }
    }

    private final class DelAttDir extends AsyncTask<String, Object, Object> {
        @Override
        protected Object doInBackground(String... params) {
            try {
                // Deletes the files directly inside the directory; File.delete does not remove
                // non-empty subdirectories, and any exception is ignored.
                final File adir = new File(params[0]);
                if (adir.exists()) {
                    final File[] files = adir.listFiles();
                    if (files != null) {
                        for (int i = 0; i < files.length; i++) {
                            files[i].delete();
                        }
                    }
                }
            } catch (Exception e) {
            }
            return null;
        }
    }

    private class ImportFilesBaseAdapter extends BaseAdapter {
        /**
         * XML files of the export directory, sorted by name and shown in reverse order.
         */
        private File[] files;
        /**
         * Index chosen in the dialog, starting at 0, the first shown file.
         */
        private int selected = 0;

        String getDir() {
            return Helpers.getExportDir();
        }

        void refresh() {
            this.files = Helpers.getExportDirXMLFiles();
            Arrays.sort(this.files);
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return this.files.length;
        }

        @Override
        public Object getItem(int pos) {
            // Reverse order
            pos = files.length - pos - 1;
            // Example: with files a, b and c, position 0 gives c and 2 gives a; any position
            // outside the range, including 0 when there are no files, gives null.
            return pos < 0 || pos >= files.length ? null : files[pos];
        }

        @Override
        public long getItemId(int pos) {
            return pos;
        }

        @Override
        public boolean hasStableIds() {
            return false;
        }

        @Override
        public View getView(int pos, View convertView, ViewGroup parent) {
            View v = convertView;
            if (v == null) {
                // Rows are inflated with the application object wrapped in android.R.style.Theme.
                v = LayoutInflater.from(new ContextThemeWrapper(mDb, android.R.style.Theme))
                        .inflate(android.R.layout.select_dialog_singlechoice, parent, false);
            }
            ((TextView) v).setText(((File) getItem(pos)).getName());
            return v;
        }

        public int getSelected() {
            return selected;
        }

        public void setSelected(int selected) {
            this.selected = selected;
        }

    }

    private static final class ImportAsyncTask extends AsyncTask<Uri, Object, Boolean> {
        /**
         * Cursor requeried after the import; sortChanged and showDialog replace it with the
         * current activity's cursor.
         */
        private Cursor mRequery;
        /**
         * Wishlist cursor taken at start and requeried at the end.
         */
        private final Cursor mWishItems;
        /**
         * Null between activity instances: hideDialog clears it and showDialog sets it.
         */
        private Context mCtx;
        private ProgressDialog mDialog;
        /**
         * The batch flag passed to staticImport, enabling extra-info updates.
         */
        private boolean mUpdateExtraInfo;

        public ImportAsyncTask(SLApp db, Context context, Cursor requeryAfterImport, Cursor wishItems, boolean updateExtraInfo) {
            this.mCtx = context;
            this.mRequery = requeryAfterImport;
            this.mWishItems = wishItems;
            this.mUpdateExtraInfo = updateExtraInfo;
        }

        @Override
        protected Boolean doInBackground(Uri... params) {
            // The import runs against the application instance, not mCtx, so it keeps working
            // across activity changes.
            return staticImport(params[0], SLApp.getInstance(), mUpdateExtraInfo);
        }

        @Override
        protected void onPreExecute() {
            showDialog(mCtx, mRequery);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            try {
                if (mRequery != null) {
                    mRequery.requery();
                }
                if (mWishItems != null) {
                    mWishItems.requery();
                }
                // The context is read before hideDialog clears mCtx, and the toast uses it.
                final Context ctx = mCtx;
                hideDialog();
                Toast.makeText(
                        ctx,
                        ctx.getString(result.booleanValue() ? R.string.msg_import_success
                                : R.string.msg_import_problems), Toast.LENGTH_LONG).show();
            } finally {
                // Cleared in finally so importXML accepts a new import even if the requery or
                // toast failed.
                sImportTask = null;
            }
        }

        void showDialog(Context ctx, Cursor cursor) {
            mCtx = ctx;
            mRequery = cursor;
            // Non-cancelable and indeterminate, like the export dialog.
            mDialog = ProgressDialog.show(mCtx, "", mCtx.getString(R.string.msg_import_in_progress), true, false);
        }

        void hideDialog() {
            mDialog.dismiss();
            mCtx = null;
        }
    }
}
