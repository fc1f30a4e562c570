/*
 * Edits one multi list, and lets the user shop from it, over an adapter rebuilt from preferences.
 * onCreate settles the multi id, creating a multi with one shopping list for -1, adds an
 * SLEditFragment without a container as the source of goods cursors, and calls rebuild(), which
 * picks the grouped or the flat adapter. Menu and context actions either write the database and
 * refresh the adapter, or start another screen for a result. Only scan and shop results are
 * handled in onActivityResult; changes made by the other screens show because onRestart rebuilds.
 * Non-negative row ids are item ids, negative ones are header rows carrying the negated list id.
 */
package de.ixsatro.slf;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.text.InputType;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import de.ixsatro.slf.barcode.ScanActivity;
import de.ixsatro.slf.dialogs.BarcodeDecision;
import de.ixsatro.slf.list.SLEditFragment;

/**
 * Edits one multi list: the items of its lists, grouped by shop (or in one flat list when
 * "use_multi" is off), in an edit view or a shopping view. Started with the long extra "multi_id";
 * -1 creates a new list. Request codes stay below 0x10000, as the support FragmentActivity demands.
 */
public class SLEditActivity extends ThemedFragmentActivity implements SLEditAdapter.Callback,
    AdapterView.OnItemClickListener {

  /** Columns the item rows show; set from the visu_edit_* or visu_shop_* preferences. */
  static boolean sShowQty = true, sShowBrand = true, sShowPrio = true, sShowPrice = true,
      sShowUserCat = true;

  /**
   * onActivityResult acts only on REQUEST_SCAN and REQUEST_SHOP; after the other requests the
   * editor relies on the rebuild in onRestart.
   */
  private static final int REQUEST_ITEM = 1;
  private static final int REQUEST_ADD = 2;
  private static final int REQUEST_SORT = 3;
  private static final int REQUEST_SHOP = 4;
  private static final int REQUEST_PRICE_COMP = 5;
  /** Also used by BarcodeDecision, which starts ScanActivity with it. */
  public static final int REQUEST_SCAN = 8;
  /**
   * Lets onCreate find the fragment the manager restored after recreation, so a second one is not
   * added.
   */
  private static final String FRAGMENT_TAG = "sledit_fragment";

  private SLApp mDb;
  private long mMultiId;
  private SLEditAdapter mAdapter;
  private ListView mListView;
  /**
   * The divider height from the layout, the base that rebuild adds the preference to.
   */
  private int mMinDividerHeight;
  /**
   * True for the shopping view; selects the visu_shop_ instead of the visu_edit_ preferences and
   * the menu title.
   */
  private boolean mShopView;
  private boolean mScanVisible;
  /** The list whose shop is being chosen in ShopEditActivity. */
  private long mShopListId;

  /**
   * The date new shopping lists get: the current time in milliseconds.
   */
  static long getStartDate() {
    return System.currentTimeMillis();
  }

  /** The number in the text view, or the default when it is empty or unreadable. */
  static float editTextToFloat(final View v, final float dflt) {
    try {
      // The view must be a TextView; a ClassCastException is not caught. Trimming lets " 2.5 "
      // parse as 2.5.
      return Float.parseFloat(((TextView) v).getText().toString().trim());
    } catch (NumberFormatException e) {
      return dflt;
    }
  }

  static int editTextToInt(final View v, final int dflt) {
    try {
      // Decimals are not ints, so "10.5" returns the default.
      return Integer.parseInt(((TextView) v).getText().toString().trim());
    } catch (NumberFormatException e) {
      return dflt;
    }
  }

  /** The label of the user category: the preference "user_cat", else the standard label. */
  public static String getUserCategoryString(final Context context) {
    final String label = SLApp.getPrefs().getString("user_cat", "");
    // An empty preference counts as unset.
    return label.length() > 0 ? label : context.getString(R.string.user_cat_label);
  }

  @Override
  protected void onCreate(final Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.sledit);
    mDb = SLApp.getInstance();

    // A missing extra gives -1, which means a new list is created below.
    mMultiId = getIntent().getLongExtra("multi_id", -1);
    mShopView = "shop".equals(mPrefs.getString("pref_start_with", "edit"));
    if (savedInstanceState != null) {
      // A recreated activity keeps the list it created and the view chosen.
      mMultiId = savedInstanceState.getLong("multi_id");
      mShopView = savedInstanceState.getBoolean("shop_view");
      // Restored so a shop result arriving after recreation is stored for the list that asked for
      // it.
      mShopListId = savedInstanceState.getLong("shop_list_id");
    }
    // Because the new id is saved in onSaveInstanceState, a recreated activity does not create a
    // second multi.
    if (mMultiId == -1) {
      mMultiId = mDb.createMulti();
      mDb.createShoppingList(mMultiId, getStartDate(), true);
    }

    if (mPrefs.getBoolean("screen_on", false)) {
      getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }
    // Locks the orientation the device currently has.
    if (fixedOrientation() != -1) {
      setRequestedOrientation(fixedOrientation());
    }

    final FragmentManager fm = getSupportFragmentManager();
    // After recreation the manager already holds the restored fragment; adding again would make
    // two.
    if (fm.findFragmentByTag(FRAGMENT_TAG) == null) {
      fm.beginTransaction().add(new SLEditFragment(), FRAGMENT_TAG).commit();
    }

    mListView = (ListView) findViewById(R.id.list);
    // Read before rebuild, which adds the preference to it.
    mMinDividerHeight = mListView.getDividerHeight();
    mListView.setOnItemClickListener(this);
    registerForContextMenu(mListView);
    // rebuild must run before checkBarcodeActive: invalidating the menu leads to
    // onPrepareOptionsMenu, which reads mAdapter.
    rebuild();
    checkBarcodeActive();
  }

  @Override
  protected void onSaveInstanceState(final Bundle outState) {
    super.onSaveInstanceState(outState);
    outState.putLong("shop_list_id", mShopListId);
    outState.putLong("multi_id", mMultiId);
    outState.putBoolean("shop_view", mShopView);
  }

  @Override
  protected void onRestart() {
    super.onRestart();
    // Other screens may have changed the items or the column indices ListItemCursorAdapter keeps.
    rebuild();
  }

  private void readPrefs() {
    // Example: in the shopping view the price column follows visu_shop_price.
    final String set = mShopView ? "visu_shop_" : "visu_edit_";
    sShowQty = mPrefs.getBoolean(set + "qty", true);
    sShowBrand = mPrefs.getBoolean(set + "brand", true);
    sShowPrio = mPrefs.getBoolean(set + "prio", true);
    sShowPrice = mPrefs.getBoolean(set + "price", true);
    sShowUserCat = mPrefs.getBoolean(set + "user_cat", true);
  }

  /** A new adapter over fresh cursors: sorted by manual position, then name; checked items shown. */
  private void rebuild() {
    readPrefs();
    ListItemCursorAdapter.recache();
    // With "use_multi" unset the grouped adapter is used.
    final SLEditAdapter adapter = mPrefs.getBoolean("use_multi", true)
        ? new MultiListCursorAdapter(mMultiId) : new UngroupedCursorAdapter(this, mMultiId);
    adapter.setSharedPreferences(mPrefs);
    adapter.setShowCompleteHeaders(mPrefs.getBoolean("show_header", true));
    adapter.changeCursor(this, 7, true, false);
    adapter.notifyChanged();
    mAdapter = adapter;
    mListView.setAdapter(adapter);
    // The preference adds to the layout's divider; a layout height of 1 and a preference of 4 give
    // 5.
    mListView.setDividerHeight(mMinDividerHeight + mPrefs.getInt("visu_shopping_list_divider", 0));
  }

  private void refresh() {
    // Keeps the same adapter; used after this activity changed the database itself, while rebuild
    // serves preference and view changes.
    mAdapter.requery();
    mAdapter.notifyChanged();
  }

  /** The orientation to keep with "orientation_fixed", else -1. */
  private int fixedOrientation() {
    if (!mPrefs.getBoolean("orientation_fixed", false)) {
      // -1 is the value onCreate checks and ItemEditActivity receives as "no lock".
      return -1;
    }
    // Only landscape keeps landscape; every other configuration orientation locks portrait.
    return getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE
        ? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
  }

  public void checkBarcodeActive() {
    // Scanning is offered until the user deactivated it in BarcodeDecision or the settings.
    mScanVisible = mPrefs.getBoolean("barcode_active", !mPrefs.contains("barcode_active"));
    // Makes onPrepareOptionsMenu run again so the barcode entry follows mScanVisible.
    invalidateOptionsMenu();
  }

  /** Toggles the status of the item whose status view was tapped. */
  @Override
  public void doClick(final View v) {
    // The status view must carry the item id as a Long tag.
    final long id = (Long) v.getTag();
    // A checked view becomes status 0, an unchecked one status 1.
    final int status = ((CheckedTextView) v).isChecked() ? 0 : 1;
    // The row holds only the item id, so its list id is looked up first.
    mDb.editItem(mDb.listIdForItemId(id), id, null, -1f, null, null, status, -1, -1f, null, null);
    // Refreshed before the search so positions match the new cursor.
    refresh();
    // With "edit_on_check", only checking opens the editor; the row is found by a linear scan
    // because ids do not give positions, and nothing opens if it is not found.
    if (status == 1 && mPrefs.getBoolean("edit_on_check", false)) {
      for (int pos = 0; pos < mAdapter.getCount(); pos++) {
        if (mAdapter.getItemId(pos) == id) {
          editItem(pos);
          break;
        }
      }
    }
  }

  @Override
  public void onItemClick(final AdapterView<?> parent, final View view, final int position,
      final long id) {
    if (id < 0) {
      // A header row: its id is the negated list id.
      final String key = "hide_items" + (-id);
      // Toggles a flag per list: header id -3 toggles "hide_items3". apply updates the in-memory
      // preferences at once, so the adapter sees the new value.
      mPrefs.edit().putBoolean(key, !mPrefs.getBoolean(key, false)).apply();
      mAdapter.notifyChanged();
    } else {
      editItem(position);
    }
  }

  private void editItem(final int position) {
    final ContentValues values = new ContentValues();
    // Copies the row's columns into values; list_id is read from them, the shop from the adapter.
    mAdapter.dumpCursorValues(values, position);
    startItemEdit(values, values.getAsLong("list_id"), mAdapter.getShopIdForPos(position));
  }

  private void startItemEdit(final ContentValues values, final long listId, final long shopId) {
    startActivityForResult(new Intent(this, ItemEditActivity.class).putExtra("item", values)
        .putExtra("list_id", listId).putExtra("shop_id", shopId)
        .putExtra("user_cat", getUserCategoryString(this))
        .putExtra("always_store_extra_info", mPrefs.getBoolean("always_store_extra_info", false))
        .putExtra("orientation_fixed", fixedOrientation()), REQUEST_ITEM);
  }

  private long firstListId() {
    // The target of adds, scans and the single-list shop and rebate actions.
    return mDb.firstListIdForMulti(mMultiId);
  }

  @Override
  public boolean onCreateOptionsMenu(final Menu menu) {
    // Each entry's id is its title string resource, the constant onOptionsItemSelected and
    // onPrepareOptionsMenu switch on.
    menu.add(0, R.string.add_item, 0, R.string.add_item);
    menu.add(0, R.string.add_from_earlier, 0, R.string.add_from_earlier);
    final SubMenu pick = menu.addSubMenu(0, R.string.pick_goods, 0, R.string.pick_goods);
    pick.add(0, R.string.most_frequent, 0, R.string.most_frequent);
    pick.add(0, R.string.most_recent, 0, R.string.most_recent);
    pick.add(0, R.string.alphabetical, 0, R.string.alphabetical);
    menu.add(0, R.string.barcode, 0, R.string.barcode).setIcon(R.drawable.barcode);
    menu.add(0, R.string.sort_manually, 0, R.string.sort_manually);
    menu.add(0, R.string.shopping_view, 0, R.string.shopping_view);
    menu.add(0, R.string.shop, 0, R.string.shop);
    menu.add(0, R.string.rebate, 0, R.string.rebate);
    return true;
  }

  @Override
  public boolean onPrepareOptionsMenu(final Menu menu) {
    menu.findItem(R.string.barcode).setVisible(mScanVisible);
    menu.findItem(R.string.shopping_view).setTitle(mShopView ? R.string.edit_view
        : R.string.shopping_view);
    // With one list there is no header row, so its shop and rebate are set from here.
    final boolean single = mAdapter.getListCount() == 1;
    menu.findItem(R.string.shop).setVisible(single);
    // The rebate entry needs both a single list and "show_rebate".
    menu.findItem(R.string.rebate).setVisible(single && mPrefs.getBoolean("show_rebate", false));
    return true;
  }

  @Override
  public boolean onOptionsItemSelected(final MenuItem item) {
    switch (item.getItemId()) {
    case R.string.add_item:
      // A new item starts from empty values, in the first list and at its shop.
      startItemEdit(new ContentValues(), firstListId(), mDb.shopIdForShoppingList(firstListId()));
      return true;
    case R.string.add_from_earlier:
      startActivityForResult(new Intent(this, AddActivity.class).putExtra("multi_id", mMultiId),
          REQUEST_ADD);
      return true;
    case R.string.most_frequent:
    case R.string.most_recent:
    case R.string.alphabetical:
      showGoods(item.getItemId());
      return true;
    case R.string.barcode:
      // Unlike checkBarcodeActive, an absent key counts as false here: the entry is shown, but
      // BarcodeDecision asks first.
      if (mPrefs.getBoolean("barcode_active", false)) {
        startActivityForResult(new Intent(this, ScanActivity.class)
            .putExtra("shop_id", mDb.shopIdForShoppingList(firstListId())), REQUEST_SCAN);
      } else {
        new BarcodeDecision().show(getSupportFragmentManager(), "barcode_decision");
      }
      return true;
    case R.string.sort_manually:
      startActivityForResult(new Intent(this, ManualSortActivity.class)
          .putExtra("multi_id", mMultiId), REQUEST_SORT);
      return true;
    case R.string.shopping_view:
      mShopView = !mShopView;
      // Rebuilt rather than refreshed, since the two views read different column preferences.
      rebuild();
      return true;
    case R.string.shop:
      chooseShop(firstListId());
      return true;
    case R.string.rebate:
      showRebateDialog(firstListId());
      return true;
    }
    return super.onOptionsItemSelected(item);
  }

  /** Goods with a price history, in the order the menu item names; the picked one is added. */
  private void showGoods(final int order) {
    final SLEditFragment f = (SLEditFragment) getSupportFragmentManager()
        .findFragmentByTag(FRAGMENT_TAG);
    final Cursor goods = order == R.string.most_frequent ? f.getMostFrequent()
        : order == R.string.most_recent ? f.getMostRecent() : f.getAlphabetical();
    // Without a cursor no dialog is shown.
    if (goods == null) {
      return;
    }
    // The menu title resource serves as dialog title; the "item" column labels the rows.
    new AlertDialog.Builder(this).setTitle(order)
        .setCursor(goods, new DialogInterface.OnClickListener() {
          @Override
          public void onClick(final DialogInterface dialog, final int which) {
            // The cursor is moved to the tapped row before the name is read; the good is added to
            // the first list with quantity 1.
            goods.moveToPosition(which);
            mDb.addItem(firstListId(), goods.getString(goods.getColumnIndex("item")), 1f, "", "",
                0, 0, 0f, false, null);
            refresh();
          }
        }, "item").show();
  }

  private void chooseShop(final long listId) {
    // Remembered because the result arrives in onActivityResult without the list id; it is also
    // saved across recreation.
    mShopListId = listId;
    startActivityForResult(new Intent(this, ShopEditActivity.class)
        .putExtra("shop_id", mDb.shopIdForShoppingList(listId)), REQUEST_SHOP);
  }

  private void showRebateDialog(final long listId) {
    final EditText percent = new EditText(this);
    // Whole numbers only, matching editTextToInt below.
    percent.setInputType(InputType.TYPE_CLASS_NUMBER);
    percent.setText(Integer.toString(mDb.getListRebate(listId)));
    new AlertDialog.Builder(this).setTitle(R.string.rebate).setView(percent)
        .setNegativeButton(android.R.string.cancel, null)
        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
          @Override
          public void onClick(final DialogInterface dialog, final int which) {
            // Empty or unreadable input stores a rebate of 0.
            final int rebate = editTextToInt(percent, 0);
            final ContentValues values = new ContentValues(1);
            values.put("rebate", rebate);
            mDb.updateShoppingList(listId, values);
            // The adapter's copy is updated too, so no requery is needed.
            mAdapter.updateRebate(listId, rebate);
            mAdapter.notifyChanged();
          }
        }).show();
  }

  @Override
  public void onCreateContextMenu(final ContextMenu menu, final View v,
      final ContextMenu.ContextMenuInfo menuInfo) {
    // The sign of the row id decides the menu: item rows get compare and delete, header rows shop
    // and rebate.
    final long id = ((AdapterView.AdapterContextMenuInfo) menuInfo).id;
    if (id >= 0) {
      menu.add(0, R.string.compare_price, 0, R.string.compare_price);
      menu.add(0, R.string.delete, 0, R.string.delete);
    } else {
      menu.add(0, R.string.shop, 0, R.string.shop);
      if (mPrefs.getBoolean("show_rebate", false)) {
        menu.add(0, R.string.rebate, 0, R.string.rebate);
      }
    }
  }

  @Override
  public boolean onContextItemSelected(final MenuItem item) {
    final AdapterView.AdapterContextMenuInfo info =
        (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
    switch (item.getItemId()) {
    case R.string.delete:
      mDb.deleteListItem(info.id);
      refresh();
      return true;
    case R.string.compare_price:
      final ContentValues values = new ContentValues();
      // Only the item name of the copied row is passed on.
      mAdapter.dumpCursorValues(values, info.position);
      startActivityForResult(new Intent(this, PriceCompActivity.class)
          .putExtra("multi_id", mMultiId).putExtra("_id", info.id)
          .putExtra("item", values.getAsString("item")), REQUEST_PRICE_COMP);
      return true;
    case R.string.shop:
      // Header ids are negated list ids: -1 is list 1.
      chooseShop(-info.id);
      return true;
    case R.string.rebate:
      showRebateDialog(-info.id);
      return true;
    }
    return super.onContextItemSelected(item);
  }

  @Override
  protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    // Cancelled screens change nothing here.
    if (resultCode != RESULT_OK) {
      return;
    }
    switch (requestCode) {
    case REQUEST_SCAN:
      // The scanned good goes into the first list with quantity 1; a missing price extra gives 0.
      mDb.addItem(firstListId(), data.getStringExtra("item"), 1f, data.getStringExtra("unit"),
          data.getStringExtra("brand"), 0, 0, data.getFloatExtra("price", 0f), false,
          data.getStringExtra("user_cat"));
      refresh();
      break;
    case REQUEST_SHOP:
      final ContentValues values = new ContentValues(1);
      // A result without a shop id stores NO_SHOP_ID.
      values.put("shop_id", data.getLongExtra("shop_id", SLApp.NO_SHOP_ID));
      mDb.updateShoppingList(mShopListId, values);
      // Shop ids are read again so the headers and the grouping show the new shop.
      mAdapter.updateShopIds();
      mAdapter.notifyChanged();
      break;
    }
  }
}
