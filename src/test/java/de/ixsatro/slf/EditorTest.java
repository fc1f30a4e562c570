/*
 * Drives SLEditActivity under Robolectric as a user would: it is opened from MainActivity's list,
 * its rows are read from the populated ListView, and status views, menu and context entries are
 * clicked. Results are checked both in the database through column() and in what the rows show.
 * Screens the editor starts are built from the intent it sent and operated, and back() hands their
 * result over after the pause, stop and restart a return causes, so the editor has rebuilt before
 * the result arrives. The sample multi has list 1 at "Example Shop" with Item1 to Item3.
 */
package de.ixsatro.slf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import de.ixsatro.slf.barcode.ScanActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** Jobs 12-16 through the list editor as MainActivity opens it. */
public class EditorTest extends AppTest {
  private final SLApp db = SLApp.getInstance();
  private ActivityController<SLEditActivity> editor;
  /**
   * The intent of the screen opened last; back() needs it to match the result to the request.
   */
  private Intent request;

  /** MainActivity opens the editor for the sample list, as a tap on the list does. */
  private void openEditor() {
    MainActivity main = ScreensTest.startMain();
    ListView lists = (ListView) main.findViewById(R.id.main_grid);
    shadowOf(lists).populateItems();
    // Tapping the first entry of the main grid, the sample list.
    lists.performItemClick(lists.getChildAt(0), 0, lists.getItemIdAtPosition(0));
    ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
    // MainActivity uses the editor's layout id as its request code.
    assertEquals(R.layout.sledit, started.requestCode);
    editor = Robolectric.buildActivity(SLEditActivity.class, started.intent).setup();
  }

  /** The screen the editor started last, checked by its request code. */
  private <T extends Activity> T open(Class<T> screen, int requestCode) {
    ShadowActivity.IntentForResult started = shadowOf(editor.get()).getNextStartedActivityForResult();
    assertEquals(screen.getName(), started.intent.getComponent().getClassName());
    assertEquals(requestCode, started.requestCode);
    request = started.intent;
    T opened = Robolectric.buildActivity(screen, started.intent).setup().get();
    // Runs work the new screen posted to the main looper before the test uses it.
    shadowOf(Looper.getMainLooper()).idle();
    return opened;
  }

  /** The editor comes back to the front with the screen's result. */
  private void back(Activity screen) {
    // onRestart rebuilds the adapter before receiveResult delivers the result, as on a device.
    editor.pause().stop().restart();
    shadowOf(editor.get()).receiveResult(request, shadowOf(screen).getResultCode(),
        shadowOf(screen).getResultIntent());
    editor.resume();
  }

  private ListView list() {
    ListView list = (ListView) editor.get().findViewById(R.id.list);
    // Lays out the child views so getChildAt works; done on each call because rebuild may have
    // replaced the adapter.
    shadowOf(list).populateItems();
    return list;
  }

  /** The texts of the editor's rows: item names, "#" + shop name for header rows. */
  private List<String> rows() {
    ListView list = list();
    List<String> rows = new ArrayList<String>();
    for (int i = 0; i < list.getChildCount(); i++) {
      View row = list.getChildAt(i);
      TextView item = (TextView) row.findViewById(R.id.sl_item_item);
      // Header rows have no item text view and are told apart by their shop name with "#".
      rows.add(item != null ? item.getText().toString()
          : "#" + ((TextView) row.findViewById(R.id.shop_view_name)).getText());
    }
    return rows;
  }

  private View row(String item) {
    // The row must exist: an unknown name gives index -1 and a null child.
    return list().getChildAt(rows().indexOf(item));
  }

  private String text(String item, int view) {
    return ((TextView) row(item).findViewById(view)).getText().toString();
  }

  private void tap(String item) {
    ListView list = list();
    int i = rows().indexOf(item);
    // Passes the adapter's id, so a header tap carries the negative list id.
    list.performItemClick(list.getChildAt(i), i, list.getItemIdAtPosition(i));
  }

  /** Long-press a row and pick an entry of its context menu. */
  private void contextMenu(String row, int title) {
    ListView list = list();
    list.showContextMenuForChild(list.getChildAt(rows().indexOf(row)));
    // Robolectric shows the context menu as a dialog; entries are matched by their title text.
    AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
    ListView entries = menu.getListView();
    shadowOf(entries).populateItems();
    String wanted = editor.get().getString(title);
    for (int i = 0; i < entries.getCount(); i++) {
      if (wanted.equals(entries.getAdapter().getItem(i).toString())) {
        shadowOf(entries).performItemClick(i);
        shadowOf(Looper.getMainLooper()).idle();
        return;
      }
    }
    // Fails the test when the entry is not offered, e.g. rebate without "show_rebate".
    throw new AssertionError("no entry " + wanted);
  }

  /** A second list of the sample multi, at "Other Shop", holding one item. */
  private void secondShopList(String item) {
    long shop = db.createShop("Other Shop", "", "");
    // A second list in multi 1, at the new shop, started now.
    long list = db.createShoppingList(1, SLEditActivity.getStartDate(), true, shop);
    db.addItem(list, item, 1, "l", "", 0, 0, 1f, false, null);
  }

  @Test
  public void itemsOfTwoShopsAreGroupedCheckedAndHidden() {
    secondShopList("Milk");
    openEditor();
    // The new list's group comes before the sample's.
    assertEquals(Arrays.asList("#Other Shop", "Milk", "#Example Shop", "Item1", "Item2", "Item3"), rows());

    // Two clicks set the status to 1 and back to 0.
    row("Item2").findViewById(R.id.sl_item_status).performClick();
    assertEquals(Arrays.asList("1"), column("select status from items where item='Item2'"));
    assertTrue(((CheckedTextView) row("Item2").findViewById(R.id.sl_item_status)).isChecked());
    row("Item2").findViewById(R.id.sl_item_status).performClick();
    assertEquals(Arrays.asList("0"), column("select status from items where item='Item2'"));

    // The first header tap hides Milk, the second brings back all six rows.
    tap("#Other Shop");
    assertEquals(Arrays.asList("#Other Shop", "#Example Shop", "Item1", "Item2", "Item3"), rows());
    tap("#Other Shop");
    assertEquals(6, rows().size());
  }

  @Test
  public void singleLineHeadersKeepTheirStatisticsWhenRedrawn() {
    // Without complete headers each header is a single line.
    SLApp.getPrefs().edit().putBoolean("show_header", false).putBoolean("show_date", false).apply();
    secondShopList("Milk");
    openEditor();
    // Child 1 is Milk; checking it must leave the header's statistics visible at "1 / 1".
    list().getChildAt(1).findViewById(R.id.sl_item_status).performClick();
    TextView statistics = (TextView) list().getChildAt(0).findViewById(android.R.id.text2);
    assertEquals(View.VISIBLE, statistics.getVisibility());
    assertTrue(statistics.getText().toString().startsWith("1 / 1 "));
  }

  @Test
  public void editAndShoppingViewsShowTheirColumns() {
    // Brand is hidden in the edit view and price in the shopping view, each only in its own view.
    SLApp.getPrefs().edit().putBoolean("visu_edit_brand", false).putBoolean("visu_shop_price", false).apply();
    openEditor();
    assertEquals(View.GONE, row("Item1").findViewById(R.id.sl_item_brand).getVisibility());
    assertEquals(View.VISIBLE, row("Item1").findViewById(R.id.sl_item_price).getVisibility());
    shadowOf(editor.get()).clickMenuItem(R.string.shopping_view);
    assertEquals("Brand1", text("Item1", R.id.sl_item_brand));
    assertEquals(View.GONE, row("Item1").findViewById(R.id.sl_item_price).getVisibility());
  }

  @Test
  public void rebateAndShopOfAListAreSet() {
    SLApp.getPrefs().edit().putBoolean("show_rebate", true).apply();
    secondShopList("Milk");
    openEditor();
    // The rebate entry is offered only because "show_rebate" is set.
    contextMenu("#Example Shop", R.string.rebate);
    AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
    ((EditText) ((ShadowAlertDialog) shadowOf(dialog)).getView()).setText("10");
    dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    shadowOf(Looper.getMainLooper()).idle();
    // List 1 is the sample list.
    assertEquals(Arrays.asList("10"), column("select rebate from shopping_list where _id=1"));
    assertEquals("10%", ((TextView) row("#Example Shop").findViewById(R.id.rebate)).getText().toString());

    contextMenu("#Example Shop", R.string.shop);
    long other = pickShop("Other Shop");
    assertEquals(Arrays.asList(Long.toString(other)), column("select shop_id from shopping_list where _id=1"));
    // Both lists now sit at "Other Shop", so two headers share that name.
    assertEquals(Arrays.asList("#Other Shop", "Milk", "#Other Shop", "Item1", "Item2", "Item3"), rows());
  }

  @Test
  public void shopOfAListWithoutHeaderIsSetFromTheMenu() {
    // With only the sample list there is no header, so the shop entry is in the options menu.
    long other = db.createShop("Other Shop", "", "");
    openEditor();
    shadowOf(editor.get()).clickMenuItem(R.string.shop);
    assertEquals(other, pickShop("Other Shop"));
    assertEquals(Arrays.asList(Long.toString(other)), column("select shop_id from shopping_list where _id=1"));
  }

  /** Picks the shop in ShopEditActivity, started by the editor as a chooser, and returns its id. */
  private long pickShop(String name) {
    // 4 is the editor's shop request code.
    ShopEditActivity shops = open(ShopEditActivity.class, 4);
    ListView choice = (ListView) shops.findViewById(R.id.shop_choose_list);
    shadowOf(choice).populateItems();
    long id = Long.parseLong(column("select _id from shops where name=?", name).get(0));
    for (int i = 0; i < choice.getCount(); i++) {
      if (choice.getItemIdAtPosition(i) == id) {
        // Clicks the entry whose adapter id is the wanted shop.
        choice.performItemClick(choice.getChildAt(i), i, id);
      }
    }
    back(shops);
    return id;
  }

  @Test
  public void useMultiOffShowsOneFlatList() {
    SLApp.getPrefs().edit().putBoolean("use_multi", false).apply();
    secondShopList("Milk");
    openEditor();
    assertTrue(list().getAdapter() instanceof UngroupedCursorAdapter);
    // Milk and the three sample items, without headers.
    assertEquals(4, rows().size());
    // In the flat list each row shows its shop.
    assertEquals("Other Shop", text("Milk", R.id.shop_name));
    row("Milk").findViewById(R.id.sl_item_status).performClick();
    assertEquals(Arrays.asList("1"), column("select status from items where item='Milk'"));
  }

  @Test
  public void newListAndChosenViewAreKeptAcrossRotation() {
    SLApp.getPrefs().edit().putBoolean("visu_shop_price", false).apply();
    MainActivity main = ScreensTest.startMain();
    // The add button starts the editor for a new multi, which becomes multi 2.
    main.findViewById(R.id.button_add_sl).performClick();
    ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
    editor = Robolectric.buildActivity(SLEditActivity.class, started.intent).setup();
    db.addItem(db.firstListIdForMulti(2), "Milk", 1, "l", "", 0, 0, 1f, false, null);
    shadowOf(editor.get()).clickMenuItem(R.string.shopping_view);
    RuntimeEnvironment.setQualifiers("+land");
    // Rotation recreates the editor, which must keep multi 2 and the shopping view.
    editor.configurationChange();
    // No third multi and still one list, so the saved id was used.
    assertEquals(Arrays.asList("1", "2"), column("select _id from multi order by _id"));
    assertEquals(Arrays.asList("1"), column("select count(*) from shopping_list where multi_id=2"));
    // Price is hidden only in the shopping view, so the view survived.
    assertEquals(View.GONE, row("Milk").findViewById(R.id.sl_item_price).getVisibility());
  }

  @Test
  public void itemsAreEditedAndAddedInItemEditActivity() {
    openEditor();
    tap("Item2");
    // 1 is the editor's item request code.
    ItemEditActivity edit = open(ItemEditActivity.class, 1);
    assertEquals("Item2", ((ContentValues) request.getParcelableExtra("item")).getAsString("item"));
    // The sample list 1 and its shop 2.
    assertEquals(Arrays.asList(1L, 2L), Arrays.asList(request.getLongExtra("list_id", -1),
        request.getLongExtra("shop_id", -1)));
    ((TextView) edit.findViewById(R.id.edit_qty)).setText("3");
    ((TextView) edit.findViewById(R.id.item_price)).setText("1.5");
    edit.findViewById(R.id.ok).performClick();
    back(edit);
    // The quantity is stored as a float, so 3 reads "3.0".
    assertEquals(Arrays.asList("3.0|1.5"), column("select qty || '|' || price from items where item='Item2'"));
    assertEquals("3", text("Item2", R.id.sl_item_amount));
    assertTrue(text("Item2", R.id.sl_item_price).startsWith(Helpers.currencyToString(1.5f)));

    shadowOf(editor.get()).clickMenuItem(R.string.add_item);
    edit = open(ItemEditActivity.class, 1);
    ((TextView) edit.findViewById(R.id.edit_item)).setText("Bread");
    edit.findViewById(R.id.ok).performClick();
    back(edit);
    // A new item lands in the first list.
    assertEquals(Arrays.asList("1"), column("select list_id from items where item='Bread'"));
    assertTrue(rows().contains("Bread"));
  }

  @Test
  public void earlierPurchasesAreAddedAgain() {
    db.addExtraInfo("Bread", 2, 1.25f, false, "", "", "", 2f);
    db.addExtraInfo("Eggs", 2, 2f, false, "", "", "", 1f);
    // The window starts today (the day the user last picked); now is half past midnight.
    SLApp.getPrefs().edit().putLong(AddActivity.KEY_DAY_DIFF, 0).apply();
    // Now is set half an hour after the latest price day.
    SystemClock.setCurrentTimeMillis(Long.parseLong(column("select max(day) from extra").get(0)) + 1800000);
    openEditor();
    // Item2 is checked first to show that adding keeps its status.
    row("Item2").findViewById(R.id.sl_item_status).performClick();
    shadowOf(editor.get()).clickMenuItem(R.string.add_from_earlier);
    AddActivity add = open(AddActivity.class, 2);
    ListView earlier = (ListView) add.findViewById(R.id.list);
    shadowOf(earlier).populateItems();
    // Both earlier goods are offered.
    assertEquals(2, earlier.getCount());
    earlier.performItemClick(earlier.getChildAt(0), 0, earlier.getItemIdAtPosition(0));
    earlier.performItemClick(earlier.getChildAt(1), 1, earlier.getItemIdAtPosition(1));
    add.findViewById(R.id.ok).performClick();
    back(add);
    assertEquals(Arrays.asList("Bread", "Eggs"),
        column("select item from items where list_id=1 and item in ('Bread','Eggs') order by item"));
    assertEquals("2", text("Bread", R.id.sl_item_amount));
    assertTrue(((CheckedTextView) row("Item2").findViewById(R.id.sl_item_status)).isChecked());
    // Added goods start unchecked.
    assertFalse(((CheckedTextView) row("Bread").findViewById(R.id.sl_item_status)).isChecked());
  }

  @Test
  public void itemMovedInManualSortShowsInTheNewOrder() {
    openEditor();
    shadowOf(editor.get()).clickMenuItem(R.string.sort_manually);
    ManualSortActivity sort = open(ManualSortActivity.class, 3);
    ListView items = (ListView) sort.findViewById(R.id.list);
    shadowOf(items).populateItems();
    // Selects the third item and moves it up one place.
    items.getChildAt(2).findViewById(R.id.sl_item_status).performClick();
    sort.findViewById(R.id.up).performClick();
    back(sort);
    assertEquals(Arrays.asList("Item1", "Item3", "Item2"), rows());
  }

  @Test
  public void scannedItemIsAddedToTheList() {
    // With barcode scanning active the menu goes straight to ScanActivity.
    SLApp.getPrefs().edit().putBoolean("barcode_active", true).apply();
    Intent scanner = new Intent("com.google.zxing.client.android.SCAN").addCategory(Intent.CATEGORY_DEFAULT);
    ResolveInfo info = new ResolveInfo();
    info.activityInfo = new ActivityInfo();
    info.activityInfo.packageName = "com.google.zxing.client.android";
    info.activityInfo.name = "CaptureActivity";
    // Registers an activity for the scanner intent so ScanActivity finds one to start.
    shadowOf(app.getPackageManager()).addResolveInfoForIntent(scanner, info);
    openEditor();
    shadowOf(editor.get()).clickMenuItem(R.string.barcode);
    ScanActivity scan = open(ScanActivity.class, 8);
    Intent scanRequest = shadowOf(scan).getNextStartedActivityForResult().intent;
    // Answers ScanActivity's own request with a scanned code.
    shadowOf(scan).receiveResult(scanRequest, Activity.RESULT_OK,
        new Intent().putExtra("SCAN_RESULT", "4001234567892").putExtra("SCAN_RESULT_FORMAT", "EAN_13"));
    ((TextView) scan.findViewById(R.id.item)).setText("Juice");
    scan.findViewById(R.id.ok).performClick();
    back(scan);
    assertEquals(Arrays.asList("1"), column("select list_id from items where item='Juice'"));
    assertTrue(rows().contains("Juice"));
  }

  @Test
  public void scanAsksFirstWithoutBarcodeActive() {
    openEditor();
    // Without the key the menu first shows BarcodeDecision.
    shadowOf(editor.get()).clickMenuItem(R.string.barcode);
    shadowOf(Looper.getMainLooper()).idle();
    AlertDialog decision = (AlertDialog) ShadowDialog.getLatestDialog();
    decision.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    shadowOf(Looper.getMainLooper()).idle();
    // Accepting sets the preference, and ScanActivity follows with request code 8.
    assertTrue(SLApp.getPrefs().getBoolean("barcode_active", false));
    open(ScanActivity.class, 8);
  }

  @Test
  public void pickedGoodIsAdded() {
    db.addExtraInfo("Bread", 2, 1.25f, false, "", "", "", 2f);
    // Runs async tasks inline so the fragment's goods cursors are ready before the menu is used.
    ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    openEditor();
    shadowOf(Looper.getMainLooper()).idle();
    shadowOf(editor.get()).clickMenuItem(R.string.alphabetical);
    AlertDialog goods = (AlertDialog) ShadowDialog.getLatestDialog();
    shadowOf(goods.getListView()).populateItems();
    // The first and only good, Bread, is added.
    shadowOf(goods.getListView()).performItemClick(0);
    shadowOf(Looper.getMainLooper()).idle();
    assertTrue(rows().contains("Bread"));
  }

  @Test
  public void itemIsDeletedAndMovedByPriceComparison() {
    long other = db.createShop("Other Shop", "", "");
    // A price row for Item3 at the other shop.
    db.addExtraInfo("Item3", other, 0.5f, false, "", "l", "", 1f);
    openEditor();
    contextMenu("Item1", R.string.delete);
    // Deleting removes Item1's row.
    assertEquals(Arrays.asList("Item2", "Item3"), rows());
    contextMenu("Item3", R.string.compare_price);
    PriceCompActivity comp = open(PriceCompActivity.class, 5);
    ListView shops = (ListView) comp.findViewById(R.id.list);
    shadowOf(shops).populateItems();
    // Picking the shop moves Item3 to a list at that shop.
    shops.performItemClick(shops.getChildAt(0), 0, shops.getItemIdAtPosition(0));
    back(comp);
    assertEquals(Arrays.asList("#Other Shop", "Item3", "#Example Shop", "Item2"), rows());
  }

  @Test
  public void otherBrandsPriceIsShownWhenTheBrandHasNone() {
    db.addExtraInfo("Item1", 2, 3.5f, false, "", "", "Brand9", 1f);
    // Clears Item1's own price, so the price recorded under another brand is shown.
    db.editItem(1, 1, null, -1, null, null, -1, -1, 0f, null, null);
    openEditor();
    assertTrue(text("Item1", R.id.sl_item_price).startsWith(Helpers.currencyToString(3.5f)));
  }
}
