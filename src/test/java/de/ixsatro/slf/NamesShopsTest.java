/*
 * Drives the name-list, shop and barcode screens that MainActivity's options menu opens, and
 * checks both what they show and what reaches the database. openFromMenu starts MainActivity,
 * clicks a menu item and builds the screen from the captured intent. contextItem, clickPositive
 * and setText then work on whatever dialog ShadowDialog reports as the latest one, so each must
 * run right after the step that shows its dialog. Every dialog step ends by draining the main
 * looper, so posted work and list requeries finish before an assertion reads a list. names reads
 * the "name" column from the adapter's cursor rows, so assertions see the data behind a list
 * rather than drawn text.
 */
package de.ixsatro.slf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Paint;
import android.os.Looper;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import de.ixsatro.slf.barcode.EditBarcodesActivity;
import de.ixsatro.slf.barcode.ScanActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** Job 17 (names), job 18 (shops) and job 16's barcode screens, opened from MainActivity's menu. */
public class NamesShopsTest extends AppTest {

  /** The screen MainActivity's options item starts. */
  static <T extends Activity> T openFromMenu(Class<T> screen, int menuId) {
    // MainActivity is started through ScreensTest's helper, so it gets the same setup as the other
    // screen tests.
    MainActivity main = ScreensTest.startMain();
    // Under the shadow, the screen the menu item starts is only recorded, not launched, and
    // getNextStartedActivity hands that intent back.
    shadowOf(main).clickMenuItem(menuId);
    Intent intent = shadowOf(main).getNextStartedActivity();
    // A menu item that leads to the wrong class fails here, because buildActivity would otherwise
    // accept any intent for the requested class.
    assertEquals(screen.getName(), intent.getComponent().getClassName());
    // setup runs the full create, start and resume sequence before the screen is returned.
    return Robolectric.buildActivity(screen, intent).setup().get();
  }

  /** Long-presses a row and picks the context items (a submenu's items after its own). */
  static void contextItem(Activity activity, ListView list, int position, int... itemIds) {
    // Without a real layout pass the ListView has no child views, and getChildAt would return null
    // until the items are populated.
    shadowOf(list).populateItems();
    // getChildAt counts only the visible children, so the adapter position is shifted; for
    // example, position 7 with first visible position 3 opens the context menu of child 4.
    activity.openContextMenu(list.getChildAt(position - list.getFirstVisiblePosition()));
    for (int itemId : itemIds) {
      // The latest dialog is fetched again for each id, because picking an item that has a submenu
      // shows a new dialog listing the submenu's items.
      ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
      int i = 0;
      // The loop has no bound of its own, so every id passed in must be present in the current
      // menu.
      while (((MenuItem) items.getItemAtPosition(i)).getItemId() != itemId) {
        i++;
      }
      // The position doubles as the row id here, since the context menu is matched only by item
      // id.
      items.performItemClick(null, i, i);
      // Idling after each pick lets the next dialog, such as a submenu or a rename prompt, appear
      // before the next lookup.
      idle();
    }
  }

  static void idle() {
    // The main looper is paused in these tests, so queued tasks run only when it is idled
    // explicitly.
    shadowOf(Looper.getMainLooper()).idle();
  }

  /**
   * Confirms the latest dialog, then idles so the list refresh that the click posts has happened
   * before the caller asserts on it.
   */
  static void clickPositive() {
    ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    idle();
  }

  /** The "name" column of every row the list shows. */
  static List<String> names(ListView list) {
    // Each adapter item is the list's cursor already moved to row i, so the column is read from
    // that row.
    List<String> names = new ArrayList<String>();
    for (int i = 0; i < list.getCount(); i++) {
      Cursor c = (Cursor) list.getItemAtPosition(i);
      names.add(c.getString(c.getColumnIndex("name")));
    }
    return names;
  }

  @Test
  public void namesAreAddedRenamedAndUnusedOnesDeleted() {
    SLApp db = SLApp.getInstance();
    // Assigning Item1 to the first category marks that category as used, and used[3] below depends
    // on it.
    db.setItemCategory("Item1", db.idForCategory(column("select name from categories").get(0)));
    // menus and used run in parallel: used[m] is a name that must survive "delete all unused" on
    // the screen opened by menus[m].
    int[] menus = {R.id.menu_goods, R.id.menu_units, R.id.menu_brands, R.id.menu_item_cats};
    String[] used = {"Item1", "package", "Brand1", column("select name from categories").get(0)};
    for (int m = 0; m < menus.length; m++) {
      NameEditActivity screen = openFromMenu(NameEditActivity.class, menus[m]);
      ListView list = (ListView) screen.findViewById(R.id.dia_edit_units_listview);
      ((EditText) screen.findViewById(R.id.dia_edit_units_edit_name)).setText(" Added ");
      // The entered text " Added " has surrounding spaces, and the assertion expects "Added", so
      // the screen stores the name trimmed.
      screen.findViewById(R.id.dia_edit_units_ok_edit).performClick();
      assertTrue(names(list).contains("Added"));

      contextItem(screen, list, names(list).indexOf("Added"), R.string.edit);
      // The rename dialog's field comes filled with the current name, which the next assertion
      // checks.
      EditText edit = (EditText) ShadowDialog.getLatestDialog().findViewById(android.R.id.edit);
      assertEquals("Added", edit.getText().toString());
      edit.setText("Renamed");
      clickPositive();
      assertTrue(names(list).contains("Renamed"));
      assertFalse(names(list).contains("Added"));

      // Deleting unused names first shows a dialog listing the candidates; nothing is removed
      // until it is confirmed.
      shadowOf(screen).clickMenuItem(R.id.delete_all_unused);
      ListView unused = (ListView) ShadowDialog.getLatestDialog().findViewById(android.R.id.list);
      assertTrue(names(unused).contains("Renamed"));
      // The name in use must not be offered for deletion, even though the renamed entry is.
      assertFalse(names(unused).contains(used[m]));
      clickPositive();
      assertFalse(names(list).contains("Renamed"));
      // After confirmation only the listed candidates are gone and the used name stays in the
      // screen's list.
      assertTrue(names(list).contains(used[m]));
    }
  }

  @Test
  public void categoryUsedByAnyOfItsGoodsIsNotUnused() {
    SLApp db = SLApp.getInstance();
    // Cheese and Milk both belong to Snacks, but only Milk is put on a shopping list, so Snacks is
    // in use through one of its two goods.
    long snacks = db.addCategory("Snacks");
    db.addNameEntry("goods", "Cheese");
    db.addNameEntry("goods", "Milk");
    db.setItemCategory("Cheese", snacks);
    db.setItemCategory("Milk", snacks);
    // The item goes onto the first row of shopping_list, which makes Milk the in-use good.
    db.addItem(Long.parseLong(column("select _id from shopping_list").get(0)), "Milk", 1, "", "", 0, 0, 0,
        false, null);

    NameEditActivity screen = openFromMenu(NameEditActivity.class, R.id.menu_item_cats);
    ListView list = (ListView) screen.findViewById(R.id.dia_edit_units_listview);
    shadowOf(list).populateItems();
    // getChildAt is indexed by the adapter position here, which holds while the list starts at its
    // first row.
    TextView row = (TextView) list.getChildAt(names(list).indexOf("Snacks")).findViewById(android.R.id.text1);
    // The strike-through bit must be clear on the Snacks row.
    assertEquals(0, row.getPaintFlags() & Paint.STRIKE_THRU_TEXT_FLAG);

    shadowOf(screen).clickMenuItem(R.id.delete_all_unused);
    clickPositive();
    // After every unused category is deleted, Snacks is the only one left, so every other category
    // counted as unused.
    assertEquals(Arrays.asList("Snacks"), names(list));
  }

  @Test
  public void shopsAreCreatedEditedShownOnMapDeletedAndChosen() throws Exception {
    ShopEditActivity screen = openFromMenu(ShopEditActivity.class, R.id.menu_shops);
    ListView list = (ListView) screen.findViewById(R.id.shop_choose_list);
    // The add button shows a shop dialog, and setText fills the name and address fields of that
    // latest dialog.
    screen.findViewById(R.id.shop_choose_add).performClick();
    setText(R.id.dia_shop_name, "Corner Shop");
    setText(R.id.dia_shop_address, "Main Street 1");
    clickPositive();
    // The position is read once and reused below, which holds because editing changes only the
    // address and not the name order.
    int pos = names(list).indexOf("Corner Shop");

    contextItem(screen, list, pos, R.string.edit);
    // setText returns the field's previous text, so this checks that the edit dialog opened with
    // the saved address.
    assertEquals("Main Street 1", setText(R.id.dia_shop_address, "Market Square 2"));
    clickPositive();
    assertEquals(Arrays.asList("Market Square 2"), column("select address from shops where name='Corner Shop'"));

    contextItem(screen, list, pos, R.string.find_on_map);
    // With no activity yet handling geo: intents, choosing "find on map" starts nothing.
    assertNull(shadowOf(screen).getNextStartedActivity());
    ComponentName maps = new ComponentName("org.maps", "org.maps.Map");
    IntentFilter geo = new IntentFilter(Intent.ACTION_VIEW);
    geo.addCategory(Intent.CATEGORY_DEFAULT);
    geo.addDataScheme("geo");
    shadowOf(app.getPackageManager()).addActivityIfNotPresent(maps);
    shadowOf(app.getPackageManager()).addIntentFilterForActivity(maps, geo);
    contextItem(screen, list, pos, R.string.find_on_map);
    // The query joins name and address with a comma and encodes spaces as '+'; "Corner Shop" and
    // "Market Square 2" become Corner+Shop,Market+Square+2.
    assertEquals("geo:0,0?q=Corner+Shop,Market+Square+2",
        shadowOf(screen).getNextStartedActivity().getData().toString());

    contextItem(screen, list, pos, R.string.delete);
    assertFalse(names(list).contains("Corner Shop"));

    // "Example Shop" is not created by this test, so it must already be in the database.
    pos = names(list).indexOf("Example Shop");
    // Tapping a row in this screen chooses the shop: the result is RESULT_OK with the shop's id
    // under "shop_id".
    list.performItemClick(null, pos, list.getItemIdAtPosition(pos));
    assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
    assertEquals("Example Shop", app.getShopName(shadowOf(screen).getResultIntent().getLongExtra("shop_id", -1)));
  }

  /** Sets a field of the latest dialog and gives back its text before. */
  static String setText(int id, String text) {
    // Reads the field of whichever dialog was shown last, so callers must invoke this right after
    // the dialog appears.
    EditText field = (EditText) ShadowDialog.getLatestDialog().findViewById(id);
    String before = field.getText().toString();
    field.setText(text);
    return before;
  }

  @Test
  public void scannedCodesAreStoredAutofilledListedEditedAndDeleted() throws Exception {
    // Running AsyncTasks inline makes the scan screen's background lookups finish before the
    // assertions that follow.
    ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    // Stores a Milk price of 1.29 with unit l and brand Farm and no shop; the auto-fill step later
    // offers this entry.
    SLApp.getInstance().addExtraInfo("Milk", SLApp.NO_SHOP_ID, 1.29f, false, null, "l", "Farm", 1);
    // Registers an activity for the scanner's SCAN action, so the scan screen finds a handler to
    // start for a result.
    ComponentName scanner = new ComponentName("com.google.zxing.client.android", "com.google.zxing.Scan");
    IntentFilter scan = new IntentFilter("com.google.zxing.client.android.SCAN");
    scan.addCategory(Intent.CATEGORY_DEFAULT);
    shadowOf(app.getPackageManager()).addActivityIfNotPresent(scanner);
    shadowOf(app.getPackageManager()).addIntentFilterForActivity(scanner, scan);
    // The barcode_active preference is set before the barcode screen is opened.
    SLApp.getPrefs().edit().putBoolean("barcode_active", true).apply();
    EditBarcodesActivity barcodes = openFromMenu(EditBarcodesActivity.class, R.id.menu_barcodes);

    ScanActivity screen = scan(barcodes);
    // Only the barcode shows on the first scan: item and brand stay empty, so the concatenation is
    // just "4001".
    assertEquals("4001", text(screen, R.id.barcode) + text(screen, R.id.item) + text(screen, R.id.brand));
    ((EditText) screen.findViewById(R.id.item)).setText("Milk");
    ((EditText) screen.findViewById(R.id.brand)).setText("Farm");
    ((EditText) screen.findViewById(R.id.unit)).setText("l");
    // Idling lets the work posted by the three text edits run before auto_fill's state is checked.
    idle();
    assertTrue(screen.findViewById(R.id.auto_fill).isEnabled());
    screen.findViewById(R.id.ok).performClick();
    // OK returns the entered item name in the result under "item".
    assertEquals("Milk", shadowOf(screen).getResultIntent().getStringExtra("item"));

    screen = scan(barcodes);
    // On the second scan of the same code, item, brand and unit come back from what the first scan
    // stored.
    assertEquals("4001MilkFarml", text(screen, R.id.barcode) + text(screen, R.id.item)
        + text(screen, R.id.brand) + text(screen, R.id.unit));
    screen.findViewById(R.id.auto_fill).performClick();
    ListView prices = (ListView) ShadowDialog.getLatestDialog().findViewById(android.R.id.list);
    // Picking the first row of the auto-fill price list returns its price; the delta of 0 demands
    // exactly 1.29f.
    prices.performItemClick(null, 0, 0);
    assertEquals(1.29f, shadowOf(screen).getResultIntent().getFloatExtra("price", 0), 0);

    // Robolectric does not requery managed cursors on restart: the list is opened again.
    barcodes = openFromMenu(EditBarcodesActivity.class, R.id.menu_barcodes);
    ListView list = (ListView) barcodes.findViewById(R.id.list);
    shadowOf(list).populateItems();
    // The barcode list shows the stored code's item name in its first row.
    assertEquals("Milk", ((TextView) list.getChildAt(0).findViewById(R.id.item)).getText().toString());
    list.performItemClick(list.getChildAt(0), 0, list.getItemIdAtPosition(0));
    // Tapping the row opens an edit dialog prefilled with "Milk", which setText returns before it
    // writes the new name.
    assertEquals("Milk", setText(R.id.item, "Whole Milk"));
    clickPositive();
    assertEquals(Arrays.asList("Whole Milk"), column("select item from barcodes where barcode='4001'"));
    // Delete leads to a confirming submenu, so both ids are picked in order.
    contextItem(barcodes, list, 0, R.string.delete, R.string.delete_yes);
    assertEquals(0, list.getCount());
  }

  private static ScanActivity scan(Activity barcodes) {
    // The menu item's id here is the string resource R.string.barcode.
    shadowOf(barcodes).clickMenuItem(R.string.barcode);
    ScanActivity screen = Robolectric.buildActivity(ScanActivity.class,
        shadowOf(barcodes).getNextStartedActivity()).setup().get();
    // The scan screen starts the scanner for a result as soon as it is set up; that pending
    // request is answered here with code 4001 in EAN_13 format.
    ShadowActivity.IntentForResult scanner = shadowOf(screen).getNextStartedActivityForResult();
    shadowOf(screen).receiveResult(scanner.intent, Activity.RESULT_OK,
        new Intent().putExtra("SCAN_RESULT", "4001").putExtra("SCAN_RESULT_FORMAT", "EAN_13"));
    // Idling lets the screen process the scan result before it is returned.
    idle();
    return screen;
  }

  private static String text(Activity screen, int id) {
    return ((TextView) screen.findViewById(id)).getText().toString();
  }
}

