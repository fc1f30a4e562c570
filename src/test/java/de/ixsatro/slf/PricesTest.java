/*
 * Checks the price-data screen (ExtraInfoActivity) and the price comparison screen
 * (PriceCompActivity) against a fixed set of price entries in two shops. Before each test,
 * entriesInTwoShops creates the shops, two brands and six entries, each dated a whole number of
 * days back. The helpers drive the screens as a user would: open builds a screen from
 * MainActivity's menu, context fires a context-menu item on a group or entry of the expandable
 * list without a long press, and save and chooseList play a child activity and hand its result
 * back. rows turns either screen's list into "name price" strings for assertions. The main looper
 * is paused, so most steps idle it before anything is read.
 */
package de.ixsatro.slf;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.ContextMenu.ContextMenuInfo;
import android.widget.AdapterView;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ExpandableListView.ExpandableListContextMenuInfo;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TabHost;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Scanner;

import org.achartengine.GraphicalActivity;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/** Job 19 (price data, ExtraInfoActivity) and job 20 (price comparison, PriceCompActivity). */
public class PricesTest extends AppTest {
  /**
   * The storage permission that export and send need, granted or denied per test through the
   * application shadow.
   */
  private static final String WRITE = Manifest.permission.WRITE_EXTERNAL_STORAGE;
  private long shopA;
  private long shopB;

  @Before
  public void entriesInTwoShops() {
    // AsyncTasks run inline on the calling thread, so loads and exports finish before the next
    // assertion.
    ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    SLApp.getInstance(); // opens the database
    shopA = app.createShop("Shop A", "", "");
    shopB = app.createShop("Shop B", "", "");
    app.addNameEntry("brands", "X");
    app.addNameEntry("brands", "Y");
    // Shop A holds Milk 1.0 (X, two days ago), Milk 1.2 (Y), Bread 2.5 (X) and Water 0.0 (Y); Shop
    // B holds Milk 0.9 (X) and Bread 2.0 (Y), both from one day ago.
    entry("Milk", shopA, 1f, "X", 2);
    entry("Milk", shopA, 1.2f, "Y", 0);
    entry("Bread", shopA, 2.5f, "X", 0);
    entry("Water", shopA, 0f, "Y", 0);
    entry("Milk", shopB, 0.9f, "X", 1);
    entry("Bread", shopB, 2f, "Y", 1);
  }

  /** A price entry (quantity 1) dated daysAgo days before today, at midnight. */
  static void entry(String good, long shop, float price, String brand, int daysAgo) {
    // The lenient calendar normalizes a day of month that drops below 1; for example, on the 1st
    // with daysAgo 2 the date rolls back into the previous month, and hour, minute and second
    // default to 0.
    Calendar now = Calendar.getInstance();
    entryOn(good, shop, price, brand, new GregorianCalendar(now.get(Calendar.YEAR),
        now.get(Calendar.MONTH), now.get(Calendar.DAY_OF_MONTH) - daysAgo).getTimeInMillis());
  }

  static void entryOn(String good, long shop, float price, String brand, long midnight) {
    SLApp db = SLApp.getInstance();
    // addExtraInfo stamps its own date, so the day of the newest row is overwritten afterwards.
    db.addExtraInfo(good, shop, price, false, "", "", brand, 1f);
    ContentValues day = new ContentValues();
    day.put("day", midnight);
    // The entry just added is assumed to be the one with the highest _id in extra.
    Cursor last = db.doQuery("select max(_id) from extra", null);
    last.moveToFirst();
    db.updateExtraInfoDirect(last.getLong(0), day);
    last.close();
  }

  /** The screen MainActivity's options menu opens. */
  static <T extends Activity> T open(int menuId, Class<T> screen) {
    MainActivity main = ScreensTest.startMain();
    shadowOf(main).clickMenuItem(menuId);
    Intent intent = shadowOf(main).getNextStartedActivity();
    assertEquals(screen.getName(), intent.getComponent().getClassName());
    T activity = Robolectric.buildActivity(screen, intent).setup().get();
    // Unlike NamesShopsTest's openFromMenu, this idles once more so the screen's queued list loads
    // are done before it is returned.
    idle();
    return activity;
  }

  static void idle() {
    shadowOf(Looper.getMainLooper()).idle();
  }

  static void ok(Dialog dialog) {
    ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    idle();
  }

  /** Groups and their entries ("good price" or "shop price") as the price list shows them. */
  private static List<String> rows(ExtraInfoActivity data) {
    // Group rows get a trailing colon and child rows are "name price", with the price read as a
    // float so 1 prints as "1.0".
    ExpandableListAdapter list = list(data);
    List<String> rows = new ArrayList<String>();
    for (int g = 0; g < list.getGroupCount(); g++) {
      Cursor group = (Cursor) list.getGroup(g);
      rows.add(group.getString(group.getColumnIndex("name")) + ":");
      for (int c = 0; c < list.getChildrenCount(g); c++) {
        Cursor child = (Cursor) list.getChild(g, c);
        rows.add(child.getString(child.getColumnIndex("name")) + " "
            + child.getFloat(child.getColumnIndex("price")));
      }
    }
    return rows;
  }

  private static ExpandableListAdapter list(ExtraInfoActivity data) {
    return ((ExpandableListView) data.findViewById(R.id.act_extra_list)).getExpandableListAdapter();
  }

  /** Chooses a context-menu item on a group (child -1) or an entry; returns the started intent. */
  private static Intent context(ExtraInfoActivity data, int item, int group, int child) {
    ExpandableListAdapter list = list(data);
    // Builds the menu info a long press would supply: the packed position of the group (child
    // below 0) or child, together with that row's id from the adapter.
    final ContextMenuInfo info = new ExpandableListContextMenuInfo(null, child < 0
        ? ExpandableListView.getPackedPositionForGroup(group)
        : ExpandableListView.getPackedPositionForChild(group, child),
        child < 0 ? list.getGroupId(group) : list.getChildId(group, child));
    // The anonymous subclass returns the prepared info, because the fake menu item would otherwise
    // carry none.
    RoboMenuItem menuItem = new RoboMenuItem(item) {
      @Override
      public ContextMenuInfo getMenuInfo() {
        return info;
      }
    };
    // The item is given the list's id as its group id before it reaches onContextItemSelected.
    menuItem.setGroupId(R.id.act_extra_list);
    data.onContextItemSelected(menuItem);
    idle();
    // Returns null when the chosen item starts no activity.
    return shadowOf(data).getNextStartedActivity();
  }

  /** Saves an entry in ItemEditActivity with the given price and hands its result back. */
  private static void save(ExtraInfoActivity data, Intent edit, String good, String price) {
    // The editor is built from the very intent ExtraInfoActivity started, so it sees the same
    // extras, such as "shop_id".
    ItemEditActivity editor = Robolectric.buildActivity(ItemEditActivity.class, edit).setup().get();
    ((TextView) editor.findViewById(R.id.edit_item)).setText(good);
    ((TextView) editor.findViewById(R.id.item_price)).setText(price);
    editor.findViewById(R.id.ok).performClick();
    // The result goes back through the same intent so it matches the pending request; no data
    // intent is passed, only the editor's result code.
    shadowOf(data).receiveResult(edit, shadowOf(editor).getResultCode(), null);
  }

  /**
   * When several rows match, the last one found stays selected.
   */
  private static void select(Spinner spinner, String name) {
    for (int i = 0; i < spinner.getCount(); i++) {
      Cursor c = (Cursor) spinner.getItemAtPosition(i);
      if (name.equals(c.getString(c.getColumnIndex("name")))) {
        spinner.setSelection(i);
      }
    }
    // Idling lets the spinner's selection listener run and the screen reload its data.
    idle();
  }

  @Test
  public void priceDataBySortedShopAndGoodNarrowedByPriceAndBrand() {
    ExtraInfoActivity data = open(R.id.menu_extra_info, ExtraInfoActivity.class);
    // Sort by price, then flip the direction: each shop's entries come out from the highest price
    // down.
    shadowOf(data).clickMenuItem(R.id.sort);
    ShadowDialog.getLatestDialog().findViewById(R.id.dia_extra_sort_price).performClick();
    shadowOf(data).clickMenuItem(R.id.sort);
    ShadowDialog.getLatestDialog().findViewById(R.id.dia_extra_sort_direction).performClick();
    assertEquals(asList("Shop A:", "Bread 2.5", "Milk 1.2", "Milk 1.0", "Water 0.0",
        "Shop B:", "Bread 2.0", "Milk 0.9"), rows(data));

    // Switching mode groups by good, with the shops as entries; Milk lists 1.2, 1.0, 0.9 in the
    // descending order still in force.
    shadowOf(data).clickMenuItem(R.id.switch_mode);
    assertEquals(asList("Bread:", "Shop A 2.5", "Shop B 2.0", "Milk:", "Shop A 1.2", "Shop A 1.0",
        "Shop B 0.9", "Water:", "Shop A 0.0"), rows(data));

    // At most 1.50 and brand Y; the upper seek bar counts cents from the lowest price, 0.
    TabHost tabs = (TabHost) data.findViewById(android.R.id.tabhost);
    tabs.setCurrentTabByTag("filter");
    // The lower price dialog is opened and dismissed without a change before the upper limit is
    // set.
    data.findViewById(R.id.filter_from_price).performClick();
    ShadowDialog.getLatestDialog().dismiss();
    data.findViewById(R.id.filter_to_price).performClick();
    ((SeekBar) ShadowDialog.getLatestDialog().findViewById(R.id.filter_currency_value)).setProgress(150);
    ok(ShadowDialog.getLatestDialog());
    // The lower price dialog again: its bar shows the price in it; cancel keeps the old limit.
    data.findViewById(R.id.filter_from_price).performClick();
    Dialog lower = ShadowDialog.getLatestDialog();
    ((SeekBar) lower.findViewById(R.id.filter_currency_value)).setProgress(50);
    // With the lowest price at 0, a bar position of 50 reads as 0.50 in the dialog's text.
    assertEquals(Helpers.currencyToString(0.5f),
        ((TextView) lower.findViewById(R.id.filter_currency_text)).getText().toString());
    ((AlertDialog) lower).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
    ((Spinner) data.findViewById(R.id.filter_choose_type)).setSelection(2);
    // The chosen filter type (index 2) is applied before the add dialog opens, so its value
    // spinner lists brands.
    idle();
    data.findViewById(R.id.filter_add).performClick();
    select((Spinner) ShadowDialog.getLatestDialog().findViewById(R.id.filter_choose_value), "Y");
    ok(ShadowDialog.getLatestDialog());
    // X shown, then Y again: the dialog says the filter exists, and OK adds neither brand.
    data.findViewById(R.id.filter_add).performClick();
    select((Spinner) ShadowDialog.getLatestDialog().findViewById(R.id.filter_choose_value), "X");
    select((Spinner) ShadowDialog.getLatestDialog().findViewById(R.id.filter_choose_value), "Y");
    ok(ShadowDialog.getLatestDialog());
    // Only the one brand filter was added.
    assertEquals(1, ((ListView) data.findViewById(R.id.filter_list)).getCount());
    tabs.setCurrentTabByTag("data");
    // With at most 1.50 and brand Y, Milk keeps only 1.2 at Shop A and Water its 0.0; Bread's Y
    // entry costs 2.0, so Bread stays as an empty group.
    assertEquals(asList("Bread:", "Milk:", "Shop A 1.2", "Water:", "Shop A 0.0"), rows(data));
    assertNull(context(data, R.string.price_chart, 0, -1)); // Bread: no entry left to chart
  }

  @Test
  public void entriesAreAddedAndEditedUnderTheirShopAndDeleted() {
    ExtraInfoActivity data = open(R.id.menu_extra_info, ExtraInfoActivity.class);
    save(data, context(data, R.string.add_entry, 1, 0), "Butter", "3.5"); // on an entry of Shop B
    // The new Butter entry is saved under Shop B, the shop of the entry that was long-pressed.
    assertEquals(asList(shopB + " Butter"),
        column("select shop_id || ' ' || (select name from goods where _id=good_id) from extra where price=3.5"));

    shadowOf(data).clickMenuItem(R.id.switch_mode);
    Intent edit = context(data, R.string.edit_entry, 0, 1); // Bread at Shop B
    assertEquals(shopB, edit.getLongExtra("shop_id", -1));
    save(data, edit, "Bread", "2.2");
    assertTrue(rows(data).contains("Shop B 2.2"));
    // Bread now costs 2.5 at Shop A and 2.2 at Shop B, so editing replaced Shop B's price rather
    // than adding a row; the order by shop_id relies on Shop A getting the lower id.
    assertEquals(asList("2.5", "2.2"), column("select round(price, 2) from extra"
        + " where good_id=(select _id from goods where name='Bread') order by shop_id"));

    context(data, R.string.delete, 0, 0); // Bread at Shop A
    ok(ShadowDialog.getLatestDialog());
    // In good mode the groups run Bread, Butter, Milk, Water, so group 1 is Butter; deleting a
    // group removes all of its entries.
    context(data, R.string.delete, 1, -1); // Butter
    ok(ShadowDialog.getLatestDialog());
    assertEquals(asList("Bread:", "Shop B 2.2", "Milk:", "Shop A 1.0", "Shop A 1.2", "Shop B 0.9",
        "Water:", "Shop A 0.0"), rows(data));
  }

  @Test
  public void priceChartExportAndSend() throws Exception {
    ExtraInfoActivity data = open(R.id.menu_extra_info, ExtraInfoActivity.class);
    // Group 0 in shop mode is Shop A, and its chart gets one series per good.
    Intent chart = context(data, R.string.price_chart, 0, -1);
    assertEquals(GraphicalActivity.class.getName(), chart.getComponent().getClassName());
    assertEquals("Shop A", chart.getStringExtra("title"));
    XYMultipleSeriesDataset goods = ReportTest.dataset(chart.getSerializableExtra("chart"));
    List<String> series = new ArrayList<String>();
    for (int i = 0; i < goods.getSeriesCount(); i++) {
      series.add(goods.getSeriesAt(i).getTitle() + " " + goods.getSeriesAt(i).getItemCount());
    }
    // Series are sorted before comparing because their order in the dataset is not fixed; Milk has
    // two entries at Shop A, the other goods one each.
    series.sort(null);
    assertEquals(asList("Bread 1", "Milk 2", "Water 1"), series);

    // With the permission granted in advance, the export runs without a prompt.
    shadowOf(app).grantPermissions(WRITE);
    shadowOf(data).clickMenuItem(R.id.export);
    idle();
    // The path is cut from the toast at the index of '#' in the message template; with a template
    // "Saved to #", the toast "Saved to /x/y.csv" yields "/x/y.csv".
    String path = ShadowToast.getTextOfLatestToast().substring(
        data.getString(R.string.msg_export_success).indexOf('#'));
    String csv = new String(Files.readAllBytes(Paths.get(path)));
    // The file opens with the shop name, two empty quoted lines and then the column header row.
    assertTrue(csv, csv.startsWith("\"Shop A\"\n\"\"\n\"\"\n\"Item\",\"Unit\",\"Brand\","));
    assertTrue(csv, csv.contains("\"Shop B\"") && csv.contains("\"Milk\",\"\",\"X\",\"\",\"0.9\",\"0\","));

    // Sending Shop B (group 1) puts a chooser around a mail intent, and the attachment's first
    // line is that shop's name.
    Intent send = sentMail(context(data, R.string.send, 1, -1));
    Scanner attachment = new Scanner(app.getContentResolver().openInputStream(
        send.<Uri>getParcelableExtra(Intent.EXTRA_STREAM)));
    assertEquals("\"Shop B\"", attachment.nextLine());
  }

  /** The mail intent handed to the chooser. */
  private static Intent sentMail(Intent chooser) {
    assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
    Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    assertEquals("message/rfc822", send.getType());
    return send;
  }

  @Test
  public void groupsAreExportedAndSentAfterThePermissionPromptAndFailedExportsSaySo()
      throws Exception {
    ExtraInfoActivity data = open(R.id.menu_extra_info, ExtraInfoActivity.class);
    int[] granted = { PackageManager.PERMISSION_GRANTED };
    // Without the permission, exporting a group asks for it with request code 2 and waits.
    context(data, R.string.export, 0, -1);
    assertEquals(2, shadowOf(data).getLastRequestedPermission().requestCode);
    shadowOf(app).grantPermissions(WRITE);
    // Answering the request resumes the export; removing '#' from the template leaves the fixed
    // text before the path, which the toast must start with.
    data.onRequestPermissionsResult(2, new String[] { WRITE }, granted);
    idle();
    assertTrue(ShadowToast.getTextOfLatestToast().startsWith(
        data.getString(R.string.msg_export_success).replace("#", "")));

    // A new screen: the platform answers a second prompt at once while the first is unanswered.
    shadowOf(app).denyPermissions(WRITE);
    ActivityController<ExtraInfoActivity> screen = Robolectric.buildActivity(ExtraInfoActivity.class).setup();
    data = screen.get();
    // Sending asks for the permission with request code 3, the code answered below.
    context(data, R.string.send, 1, -1);
    shadowOf(app).grantPermissions(WRITE);
    data.onRequestPermissionsResult(3, new String[] { WRITE }, granted);
    // Turned while the export runs: the progress dialog shows on the new screen.
    data = screen.recreate().get();
    // The progress dialog's context wraps the recreated activity, not the one that began the
    // export.
    assertSame(data, ((ContextWrapper) ShadowDialog.getLatestDialog().getContext()).getBaseContext());
    idle();
    // The chooser is started by the new screen once the export has finished.
    sentMail(shadowOf(data).getNextStartedActivity());

    // The export folder leads where no file can be written.
    File folder = new File(Environment.getExternalStorageDirectory(), data.getString(R.string.app_name));
    // The folder is emptied first, since deleting a directory that still holds files fails.
    for (File f : folder.listFiles()) {
      f.delete();
    }
    folder.delete();
    // A link to /proc takes the folder's place, so the export cannot create its file and must
    // report failure.
    Files.createSymbolicLink(folder.toPath(), Paths.get("/proc"));
    shadowOf(data).clickMenuItem(R.id.export);
    idle();
    assertEquals(data.getString(R.string.msg_export_failed), ShadowToast.getTextOfLatestToast());
  }

  @Test
  public void comparisonSortedByPriceAndDateAddsTheGoodToAnExistingAndANewList() {
    PriceCompActivity comp = open(R.id.menu_compare_price, PriceCompActivity.class);
    select((Spinner) comp.findViewById(R.id.item), "Milk");
    // By default the comparison lists Milk from the lowest price up.
    assertEquals(asList("Shop B 0.9", "Shop A 1.0", "Shop A 1.2"), rows(comp));
    ((Spinner) comp.findViewById(R.id.sort)).setSelection(1);
    // Sort choice 1 orders by date, newest first: Shop A 1.2 today, Shop B 0.9 a day ago, Shop A
    // 1.0 two days ago.
    idle();
    assertEquals(asList("Shop A 1.2", "Shop B 0.9", "Shop A 1.0"), rows(comp));
    select((Spinner) comp.findViewById(R.id.item), "Bread");
    assertEquals(asList("Shop A 2.5", "Shop B 2.0"), rows(comp));

    // Row 1 is Shop B at 2.0; Bread is added once to the first list in the chooser and once to a
    // newly created list.
    chooseList(comp, 1, false);
    chooseList(comp, 1, true);
    long newMulti = Long.parseLong(column("select max(_id) from multi").get(0));
    // Both new Bread items sit in Shop B's list with price 2.0: one under multi 1 and one under
    // the newest multi.
    assertEquals(asList("1 " + shopB + " 2.0", newMulti + " " + shopB + " 2.0"),
        column("select multi_id || ' ' || shop_id || ' ' || round(items.price, 1) from items"
            + " join shopping_list on shopping_list._id=list_id where item='Bread' order by items._id"));
  }

  /** Price comparison rows: shop and price. */
  private static List<String> rows(PriceCompActivity comp) {
    AdapterView<?> list = (ListView) comp.findViewById(R.id.list);
    List<String> rows = new ArrayList<String>();
    for (int i = 0; i < list.getCount(); i++) {
      // Each comparison row is a map that holds its shop under "name" and its price under "price".
      HashMap<?, ?> row = (HashMap<?, ?>) list.getItemAtPosition(i);
      rows.add(row.get("name") + " " + row.get("price"));
    }
    return rows;
  }

  /** Taps a row, then in ChooseMultiActivity the first list or "new list"; hands the result back. */
  private static void chooseList(PriceCompActivity comp, int row, boolean createNew) {
    ListView list = (ListView) comp.findViewById(R.id.list);
    list.performItemClick(null, row, list.getItemIdAtPosition(row));
    ShadowActivity.IntentForResult started = shadowOf(comp).getNextStartedActivityForResult();
    // The chooser is expected to be started with R.layout.choose_list as its request code.
    assertEquals(R.layout.choose_list, started.requestCode);
    ChooseMultiActivity choose = Robolectric.buildActivity(ChooseMultiActivity.class, started.intent)
        .setup().get();
    ListView lists = (ListView) choose.findViewById(android.R.id.list);
    if (createNew) {
      choose.findViewById(R.id.add).performClick();
    } else {
      lists.performItemClick(null, 0, lists.getItemIdAtPosition(0));
    }
    // The chooser's result code and data go back through the original request intent.
    shadowOf(comp).receiveResult(started.intent, shadowOf(choose).getResultCode(),
        shadowOf(choose).getResultIntent());
  }

  @Test
  public void itemOpenedFromTheEditorMovesToTheTappedShopsList() {
    long list = Long.parseLong(column("select _id from shopping_list where multi_id=1").get(0));
    // An item added to a list of multi 1, whose id is passed below as if the screen were opened
    // from the item editor.
    app.addItem(list, "Milk", 1, "", "", 0, 0, 0f, false, null);
    long item = Long.parseLong(column("select max(_id) from items").get(0));
    PriceCompActivity comp = Robolectric.buildActivity(PriceCompActivity.class,
        new Intent(app, PriceCompActivity.class).putExtra("multi_id", 1L).putExtra("_id", item)
            .putExtra("item", "Milk")).setup().get();
    idle();
    ListView rows = (ListView) comp.findViewById(R.id.list);
    rows.performItemClick(null, 0, rows.getItemIdAtPosition(0)); // Shop B, 0.90
    // The existing item moves to a Shop B list within multi 1 and takes Shop B's price of 0.9; no
    // new item is created.
    assertEquals(asList("1 " + shopB + " 0.9"), column("select multi_id || ' ' || shop_id || ' '"
        + " || round(items.price, 1) from items join shopping_list on shopping_list._id=list_id"
        + " where items._id=?", Long.toString(item)));
    // The toast reports that a new list was created for the item.
    assertEquals(comp.getString(R.string.created_new_list_for_item), ShadowToast.getTextOfLatestToast());
  }
}
