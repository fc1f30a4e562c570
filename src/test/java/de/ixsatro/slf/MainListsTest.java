/*
 * Robolectric tests of the main screen's lists overview, the new list and template buttons, the
 * multi-list and move-items submenus, deleting lists and the wishlist. main starts the launcher
 * activity with background tasks run inline. Context menus are not opened on screen; menu builds a
 * MenuItem with the row info and passes it straight to onContextItemSelected, and submenu sends a
 * header item and then an entry. choose runs a real ChooseMultiActivity for the pending request
 * and returns its result to MainActivity, and editedMulti reads which multi the SLEditActivity
 * request opens. Results are checked through database queries and the row ids of list views.
 */
package de.ixsatro.slf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.os.Looper;
import android.speech.RecognizerIntent;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.ToggleButton;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** Jobs 2-5 and 9: the lists overview, new lists and templates, several shops, moving items, wishlist. */
public class MainListsTest extends AppTest {
  /**
   * The tests expect this multi to hold Item1, Item2 and Item3.
   */
  static final long SAMPLE = 1; // the sample list's multi
  /**
   * Also the multi_id that SLEditActivity is started with for a new list.
   */
  static final long NEW = -1; // ChooseMultiActivity's "new list"

  /** MainActivity from the launcher, its AsyncTasks run at once. */
  static MainActivity main() {
    // The override lasts after this call, so tasks started later in the test also run inline.
    ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    MainActivity main = ScreensTest.startMain();
    idle();
    return main;
  }

  static void idle() {
    shadowOf(Looper.getMainLooper()).idle();
  }

  static AlertDialog latest() {
    return (AlertDialog) ShadowDialog.getLatestDialog();
  }

  static void press(AlertDialog dialog, int button) {
    dialog.getButton(button).performClick();
    idle();
  }

  /** A context-menu item; row < 0 gives a submenu entry, which carries no menu info. */
  static MenuItem menu(int group, int id, int row, long rowId) {
    RoboMenuItem item = new RoboMenuItem(id) {
      @Override
      public ContextMenu.ContextMenuInfo getMenuInfo() {
        // A null menu info marks a submenu entry; otherwise the info carries the row position and
        // its id, with no target view.
        return row < 0 ? null : new AdapterView.AdapterContextMenuInfo(null, row, rowId);
      }
    };
    // The group id is the id of the list view the menu belongs to, so the activity can tell
    // overview rows from wishlist rows.
    item.setGroupId(group);
    return item;
  }

  static void submenu(MainActivity main, int header, long multi, int entry) {
    // The header carries the multi's row info; the entry that follows carries none, so the
    // activity must keep the multi from the header.
    main.onContextItemSelected(menu(R.id.main_grid, header, 0, multi));
    main.onContextItemSelected(menu(R.id.main_grid, entry, -1, -1));
  }

  static int position(AdapterView<?> view, long id) {
    for (int i = 0; i < view.getCount(); i++) {
      if (view.getItemIdAtPosition(i) == id) {
        return i;
      }
    }
    // A missing id fails the test.
    throw new AssertionError("no row " + id);
  }

  static void clickRow(AdapterView<?> view, long id) {
    view.performItemClick(null, position(view, id), id);
  }

  /** Answers MainActivity's ChooseMultiActivity request with a chosen list or NEW. */
  static void choose(MainActivity main, long multi) {
    // Takes the pending request, so each call answers the next unanswered one.
    IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
    ChooseMultiActivity chooser = Robolectric.buildActivity(ChooseMultiActivity.class, request.intent).setup().get();
    if (multi == NEW) {
      chooser.findViewById(R.id.add).performClick();
    } else {
      clickRow((ListView) chooser.findViewById(android.R.id.list), multi);
    }
    // The chooser's own result code and result intent are passed back, as the system would deliver
    // them.
    shadowOf(main).receiveResult(request.intent, shadowOf(chooser).getResultCode(), shadowOf(chooser).getResultIntent());
  }

  static long editedMulti(MainActivity main) {
    IntentForResult edit = shadowOf(main).getNextStartedActivityForResult();
    // SLEditActivity is requested with its layout id as the request code.
    assertEquals(R.layout.sledit, edit.requestCode);
    // 0 is returned if the intent carries no multi_id.
    return edit.intent.getLongExtra("multi_id", 0);
  }

  static List<Long> ids(AdapterView<?> view) {
    List<Long> ids = new ArrayList<Long>();
    for (int i = 0; i < view.getCount(); i++) {
      ids.add(view.getItemIdAtPosition(i));
    }
    return ids;
  }

  /**
   * Items of every list in the multi, sorted by name.
   */
  List<String> items(long multi) {
    return column("select item from items where list_id in (select _id from shopping_list where multi_id=?)"
        + " order by item", Long.toString(multi));
  }

  /** A multi with one list, each holding one item of the given price, per price. */
  long multi(long date, float... prices) {
    SLApp db = SLApp.getInstance();
    long multi = db.createMulti();
    for (float price : prices) {
      db.addItem(db.createShoppingList(multi, date, true), "Item", 1f, "", "", 0, 0, price, false, null);
    }
    return multi;
  }

  private static void sortBy(MainActivity main, int radio, boolean ascending) {
    main.findViewById(R.id.button_sort_sl).performClick();
    ((ToggleButton) latest().findViewById(R.id.main_sort_direction)).setChecked(ascending);
    latest().findViewById(radio).performClick();
    idle();
  }

  @Test
  public void overviewSortsByPriceEntriesAndDateAndDeletesAllLists() {
    // Without the sample, only the three multis below are listed.
    SLApp.getInstance().deleteMulti(SAMPLE);
    long day = 86400000L;
    long a = multi(day, 5f);
    long b = multi(2 * day, 0.5f, 0.5f, 0.5f);
    long c = multi(3 * day, 4f, 4f);
    MainActivity main = main();
    ListView lists = (ListView) main.findViewById(R.id.main_grid);

    // Totals are a=5, b=1.5 and c=8, so ascending by price gives b, a, c.
    sortBy(main, R.id.main_sort_price, true);
    assertEquals(Arrays.asList(b, a, c), ids(lists));
    // Entries are a=1, c=2 and b=3.
    sortBy(main, R.id.main_sort_entries, true);
    assertEquals(Arrays.asList(a, c, b), ids(lists));
    // Dates are a=1 day, b=2 days and c=3 days, so descending gives c, b, a.
    sortBy(main, R.id.main_sort_date, false);
    assertEquals(Arrays.asList(c, b, a), ids(lists));

    shadowOf(main).clickMenuItem(R.id.delete_all_lists);
    press(latest(), AlertDialog.BUTTON_POSITIVE);
    assertEquals(0, lists.getCount());
    assertEquals(0, column("select _id from multi").size());
  }

  @Test
  public void newListAndListsFromATemplate() {
    MainActivity main = main();
    main.findViewById(R.id.button_add_sl).performClick();
    IntentForResult edit = shadowOf(main).getNextStartedActivityForResult();
    assertEquals(-1L, edit.intent.getLongExtra("multi_id", 0));
    Robolectric.buildActivity(SLEditActivity.class, edit.intent).setup();
    // Even though the edit is cancelled, the multi created while SLEditActivity set up stays,
    // leaving two multis and two rows.
    shadowOf(main).receiveResult(edit.intent, Activity.RESULT_CANCELED, null);
    assertEquals(2, column("select _id from multi").size());
    assertEquals(2, ((ListView) main.findViewById(R.id.main_grid)).getCount());

    main.onContextItemSelected(menu(R.id.main_grid, R.string.save_as_template, 0, SAMPLE));
    ((EditText) latest().findViewById(android.R.id.text1)).setText("Weekly");
    press(latest(), AlertDialog.BUTTON_POSITIVE);
    main.findViewById(R.id.button_add_from_template).performClick();
    ListView templates = (ListView) latest().findViewById(android.R.id.list);
    // Column 1 of the template cursor holds the template name.
    assertEquals("Weekly", ((Cursor) templates.getItemAtPosition(0)).getString(1));
    templates.setItemChecked(0, true);
    press(latest(), AlertDialog.BUTTON_POSITIVE);
    // A list made from the template holds the sample's items.
    assertEquals(Arrays.asList("Item1", "Item2", "Item3"), items(editedMulti(main)));

    main.findViewById(R.id.button_add_from_template).performClick();
    templates.setItemChecked(0, true);
    // With a template checked, the neutral button deletes it instead of making a list.
    press(latest(), AlertDialog.BUTTON_NEUTRAL);
    assertEquals(0, column("select _id from template_multi").size());
  }

  @Test
  public void listsOfSeveralShopsAddMergeSplitOffAndSplit() {
    SLApp db = SLApp.getInstance();
    long other = db.createMulti();
    // The other multi holds one list at Corner Shop.
    long otherList = db.createShoppingList(other, 0, true, db.createShop("Corner Shop", "", ""));
    MainActivity main = main();

    submenu(main, R.string.multi_lists, SAMPLE, R.string.add_list);
    // Adding a list opens SLEditActivity on the same multi, now holding two lists.
    assertEquals(SAMPLE, editedMulti(main));
    assertEquals(2, db.listsInMulti(SAMPLE));

    submenu(main, R.string.multi_lists, SAMPLE, R.string.merge_list);
    choose(main, other);
    // Merging moves the other multi's list in, giving three lists, and removes the other multi.
    assertEquals(3, db.listsInMulti(SAMPLE));
    assertEquals(0, column("select _id from multi where _id=?", Long.toString(other)).size());

    submenu(main, R.string.multi_lists, SAMPLE, R.string.split_off_list);
    // The split-off dialog lists the multi's lists; the chosen list ends up alone in a multi of
    // its own.
    clickRow((ListView) latest().findViewById(android.R.id.list), otherList);
    assertEquals(2, db.listsInMulti(SAMPLE));
    assertEquals(Arrays.asList(Long.toString(otherList)), column("select _id from shopping_list where multi_id="
        + "(select multi_id from shopping_list where _id=?)", Long.toString(otherList)));

    submenu(main, R.string.multi_lists, SAMPLE, R.string.split_list);
    // Splitting turns SAMPLE's two lists into separate multis, so the overview shows SAMPLE, the
    // split result and the split-off list: three rows.
    assertEquals(1, db.listsInMulti(SAMPLE));
    assertEquals(3, ((ListView) main.findViewById(R.id.main_grid)).getCount());
  }

  @Test
  public void movesCheckedUncheckedAndAllItemsAndDeletesAList() {
    SLApp db = SLApp.getInstance();
    long src = db.createMulti();
    long srcList = db.createShoppingList(src, 0, true);
    // Apples is checked and Beans is not; Beans' id is kept for the manual-order check.
    db.addItem(srcList, "Apples", 1f, "", "", 1, 0, 0f, false, null);
    long beans = db.addItem(srcList, "Beans", 1f, "", "", 0, 0, 0f, false, null);
    db.initManualSort(src);
    MainActivity main = main();

    submenu(main, R.string.move_items, src, R.string.move_items_checked);
    choose(main, SAMPLE);
    assertEquals(Arrays.asList("Apples", "Item1", "Item2", "Item3"), items(SAMPLE));
    assertEquals(Arrays.asList("Beans"), items(src));
    // the manual order of the source keeps only the items still there
    assertEquals(Arrays.asList(Long.toString(beans)), column("select item_id from manual_sort where multi_id=?",
        Long.toString(src)));

    submenu(main, R.string.move_items, src, R.string.move_items_unchecked);
    choose(main, NEW);
    // The newest multi is the one that choosing NEW created, and it received the unchecked Beans.
    assertEquals(Arrays.asList("Beans"), items(Long.parseLong(column("select max(_id) from multi").get(0))));
    submenu(main, R.string.move_items, SAMPLE, R.string.move_items_all);
    choose(main, src);
    assertEquals(Arrays.asList("Apples", "Item1", "Item2", "Item3"), items(src));
    assertEquals(0, items(SAMPLE).size());

    // A hide_items preference for the list must be removed along with the list.
    SLApp.getPrefs().edit().putBoolean("hide_items" + srcList, true).apply();
    main.onContextItemSelected(menu(R.id.main_grid, R.string.delete_list, 0, src));
    press(latest(), AlertDialog.BUTTON_POSITIVE);
    assertEquals(0, column("select _id from shopping_list where multi_id=?", Long.toString(src)).size());
    assertFalse(SLApp.getPrefs().contains("hide_items" + srcList));
  }

  @Test
  public void wishlistAddsTypedAndSpokenWishesDeletesCreatesAListAndComparesPrice() {
    ResolveInfo recogniser = new ResolveInfo();
    recogniser.activityInfo = new ActivityInfo();
    recogniser.activityInfo.packageName = "speech";
    recogniser.activityInfo.name = "speech.Recogniser";
    // Without a handler for speech recognition, the speech button would have nothing to start.
    shadowOf(app.getPackageManager()).addResolveInfoForIntent(
        new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH), recogniser);
    MainActivity main = main();
    ListView wishes = (ListView) main.findViewById(R.id.wishlist);
    for (String wish : new String[] { "Item2", "Cake" }) {
      ((EditText) main.findViewById(R.id.wish_item)).setText(wish);
      main.findViewById(R.id.wish_add).performClick();
    }
    main.findViewById(R.id.wish_speech).performClick();
    IntentForResult speech = shadowOf(main).getNextStartedActivityForResult();
    assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, speech.intent.getAction());
    shadowOf(main).receiveResult(speech.intent, Activity.RESULT_OK, new Intent().putStringArrayListExtra(
        RecognizerIntent.EXTRA_RESULTS, new ArrayList<String>(Arrays.asList("item1", "item one"))));
    // Of the two spoken phrases, only one entry, Item1, is stored next to the two typed wishes.
    assertEquals(Arrays.asList("Cake", "Item1", "Item2"), column("select item from wishlist order by item"));
    assertEquals(3, wishes.getCount());

    // Deleting row 0 leaves the two rows that the new list below takes: Item1 and Item2.
    main.onContextItemSelected(menu(R.id.wishlist, R.string.delete, 0, wishes.getItemIdAtPosition(0)));
    assertEquals(2, wishes.getCount());
    wishes.setItemChecked(0, true);
    wishes.setItemChecked(1, true);
    shadowOf(main).clickMenuItem(R.id.create_from_wishlist);
    assertEquals(Arrays.asList("Item1", "Item2"), items(editedMulti(main)));

    // Row 1 is Item2; the price comparison opens with that goods entry selected.
    main.onContextItemSelected(menu(R.id.wishlist, R.string.compare_price, 1, wishes.getItemIdAtPosition(1)));
    PriceCompActivity compare = Robolectric.buildActivity(PriceCompActivity.class,
        shadowOf(main).getNextStartedActivity()).setup().get();
    assertEquals(SLApp.getInstance().idForName("goods", "Item2"),
        ((Spinner) compare.findViewById(R.id.item)).getSelectedItemId());
  }
}
