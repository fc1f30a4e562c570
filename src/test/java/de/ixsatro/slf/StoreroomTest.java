/*
 * Robolectric tests that drive the storeroom tab of MainActivity and the AddToStoreroomActivity
 * screen through their views, the way a user would. Each test seeds shelves and items through
 * SLApp, clicks buttons and confirms dialogs, then checks the outcome twice: through the rows the
 * storeroom list shows (via shown) and through SQL on the storeroom tables. The private helpers
 * wrap repeated steps: building a row view, reading the list, picking a date, naming a shelf and
 * switching shelves.
 */
package de.ixsatro.slf;

import static de.ixsatro.slf.MainListsTest.idle;
import static de.ixsatro.slf.MainListsTest.latest;
import static de.ixsatro.slf.MainListsTest.main;
import static de.ixsatro.slf.MainListsTest.position;
import static de.ixsatro.slf.MainListsTest.press;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;

import de.ixsatro.slf.storeroom.AddToStoreroomActivity;
import de.ixsatro.slf.storeroom.AddToStoreroomAdapter;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

/** Jobs 10 and 11: the storeroom tab and putting a bought list into the storeroom. */
public class StoreroomTest extends AppTest {

  /**
   * Asks the adapter for a new view with no view to reuse, so the result does not depend on which
   * children the ListView has laid out; each call returns a separate view.
   */
  private static View row(ListView list, int position) {
    return list.getAdapter().getView(position, null, list);
  }

  /** Names, quantities and best-before days the storeroom list shows, in its order. */
  private static List<String> shown(MainActivity main) {
    ListView list = (ListView) main.findViewById(R.id.storeroomlist);
    List<String> rows = new ArrayList<String>();
    for (int i = 0; i < list.getCount(); i++) {
      Cursor c = (Cursor) list.getItemAtPosition(i);
      // A stored date of 0 or less means no best-before day, so the day is left off: a row with
      // qty "1" and date 0 reads "Rice 1".
      long date = c.getLong(c.getColumnIndex("use_by_date"));
      rows.add(c.getString(c.getColumnIndex("name")) + " " + c.getString(c.getColumnIndex("qty")) + (date > 0 ? " " + day(date) : ""));
    }
    return rows;
  }

  private static String day(long millis) {
    // Formats in the default time zone, the same one the date picker uses, so a picked day reads
    // back unchanged.
    return new SimpleDateFormat("yyyy-MM-dd").format(new Date(millis));
  }

  /** Clicks a best-before button and picks the day in the date picker. */
  private static void pickDay(View button, int year, int month, int day) {
    button.performClick();
    DatePickerDialog picker = (DatePickerDialog) latest();
    // Months are zero-based as in DatePicker: year 2031, month 2, day 1 reads back as 2031-03-01.
    picker.updateDate(year, month, day);
    // The day is stored only when the picker's positive button is pressed; updateDate alone does
    // not confirm it.
    press(picker, AlertDialog.BUTTON_POSITIVE);
  }

  private static void enterName(String name) {
    AlertDialog dialog = latest();
    ((EditText) shadowOf(dialog).getView()).setText(name);
    press(dialog, AlertDialog.BUTTON_POSITIVE);
  }

  private static void selectShelf(MainActivity main, long shelf) {
    Spinner spinner = (Spinner) main.findViewById(R.id.store_spinner);
    // position turns the shelf id into the spinner position that holds it.
    spinner.setSelection(position(spinner, shelf));
    // Lets the selection callbacks and the list reload run before the caller reads the list.
    idle();
  }

  @Test
  public void shelvesAreAddedRenamedAndDeletedMovingTheirItems() {
    SLApp db = SLApp.getInstance();
    long shelf = db.firstStoreroomShelveId();
    db.addStoreroomItem(shelf, "Rice", 1f, "", "", 0, -1);
    MainActivity main = main();
    main.findViewById(R.id.store_settings).performClick();
    AlertDialog settings = latest();
    Spinner shelves = (Spinner) settings.findViewById(R.id.shelve_spinner);

    settings.findViewById(R.id.add).performClick();
    enterName("Tins");
    // A newly added shelf becomes the selected one, so the following rename acts on it.
    assertEquals("Tins", ((Cursor) shelves.getSelectedItem()).getString(1));
    settings.findViewById(R.id.rename).performClick();
    // The rename dialog opens with the current name filled in.
    assertEquals("Tins", ((EditText) shadowOf(latest()).getView()).getText().toString());
    enterName("Vault");
    // The default shelf is named "Shelf"; its name does not change here.
    assertEquals(Arrays.asList("Shelf", "Vault"), column("select name from storeroom_shelves order by name"));

    shelves.setSelection(position(shelves, shelf));
    settings.findViewById(R.id.delete).performClick();
    // With only one other shelf left, a single confirmation deletes the shelf, and Rice ends up on
    // Vault, as the next lines check.
    press(latest(), AlertDialog.BUTTON_POSITIVE);
    assertEquals(Arrays.asList("Vault"), column("select name from storeroom_shelves"));
    selectShelf(main, db.shelveIdForName("Vault"));
    assertEquals(Arrays.asList("Rice 1"), shown(main));
  }

  @Test
  public void shelfNotShownOffersTheMoveOfItsItemsOrDeletesThem() {
    SLApp db = SLApp.getInstance();
    long shelf = db.firstStoreroomShelveId();
    long tins = db.addStoreroomShelve("Tins");
    long vault = db.addStoreroomShelve("Vault");
    db.addStoreroomItem(tins, "Beans", 1f, "", "", 0, -1);
    db.addStoreroomItem(vault, "Peas", 1f, "", "", 0, -1);
    MainActivity main = main();
    main.findViewById(R.id.store_settings).performClick();
    AlertDialog settings = latest();
    Spinner shelves = (Spinner) settings.findViewById(R.id.shelve_spinner);

    shelves.setSelection(position(shelves, tins));
    settings.findViewById(R.id.delete).performClick();
    // With another shelf to move to, the delete dialog offers a choice, and moving the items is
    // checked by default.
    assertTrue(((RadioButton) latest().findViewById(R.id.move_choice)).isChecked());
    press(latest(), AlertDialog.BUTTON_POSITIVE);
    // Beans now shows on the shelf the main list displays, after Tins was deleted.
    assertEquals(Arrays.asList("Beans 1"), shown(main));
    shelves.setSelection(position(shelves, vault));
    settings.findViewById(R.id.delete).performClick();
    ((RadioButton) ((RadioGroup) latest().findViewById(R.id.choice)).getChildAt(1)).setChecked(true);
    press(latest(), AlertDialog.BUTTON_POSITIVE);
    assertEquals(Arrays.asList("Shelf"), column("select name from storeroom_shelves"));
    // Only Beans remains, moved onto the default shelf; Peas was deleted with Vault.
    assertEquals(Arrays.asList(Long.toString(shelf)), column("select shelve_id from storeroom"));
  }

  @Test
  public void itemsAreAddedAndEditedWithQtyAndBestBeforeAndSorted() {
    MainActivity main = main();
    main.findViewById(R.id.store_add_item).performClick();
    AlertDialog edit = latest();
    ((EditText) edit.findViewById(R.id.edit_item)).setText("Rice");
    // One press of plus raises the quantity from its default to 2, as the check below shows.
    edit.findViewById(R.id.plus).performClick();
    pickDay(edit.findViewById(R.id.best_before), 2031, 2, 1);
    press(edit, AlertDialog.BUTTON_POSITIVE);
    main.findViewById(R.id.store_add_item).performClick();
    ((EditText) edit.findViewById(R.id.edit_item)).setText("Beans");
    ((EditText) edit.findViewById(R.id.edit_qty)).setText("3");
    pickDay(edit.findViewById(R.id.best_before), 2030, 5, 1);
    press(edit, AlertDialog.BUTTON_POSITIVE);
    // By default the list is sorted by name; month 5 reads back as June.
    assertEquals(Arrays.asList("Beans 3 2030-06-01", "Rice 2 2031-03-01"), shown(main));

    ListView items = (ListView) main.findViewById(R.id.storeroomlist);
    // Position 1 is Rice under the name order checked above.
    items.performItemClick(null, 1, items.getItemIdAtPosition(1));
    edit = latest();
    assertEquals("Rice", ((EditText) edit.findViewById(R.id.edit_item)).getText().toString());
    ((EditText) edit.findViewById(R.id.edit_qty)).setText("4");
    // Month 0 is January, so Rice's new day, 2030-01-15, is earlier than Beans'.
    pickDay(edit.findViewById(R.id.best_before), 2030, 0, 15);
    press(edit, AlertDialog.BUTTON_POSITIVE);
    assertEquals(Arrays.asList("Beans 3 2030-06-01", "Rice 4 2030-01-15"), shown(main));

    main.findViewById(R.id.store_sort).performClick();
    latest().findViewById(R.id.sort_best_before).performClick();
    idle();
    // Sorting by best-before puts the earlier day first.
    assertEquals(Arrays.asList("Rice 4 2030-01-15", "Beans 3 2030-06-01"), shown(main));
    main.findViewById(R.id.store_sort).performClick();
    latest().findViewById(R.id.sort_item).performClick();
    idle();
    // Sorting by item name restores the alphabetical order.
    assertEquals(Arrays.asList("Beans 3 2030-06-01", "Rice 4 2030-01-15"), shown(main));
  }

  @Test
  public void selectedItemsMoveToAnotherShelfAndAreDeleted() {
    SLApp db = SLApp.getInstance();
    long shelf = db.firstStoreroomShelveId();
    long tins = db.addStoreroomShelve("Tins");
    for (String item : new String[] { "Beans", "Corn", "Peas" }) {
      db.addStoreroomItem(shelf, item, 1f, "", "", 0, -1);
    }
    MainActivity main = main();
    ListView items = (ListView) main.findViewById(R.id.storeroomlist);
    // Rows 0 and 2 are Beans and Peas under the name order; checking any row shows the action bar.
    row(items, 0).findViewById(R.id.checker).performClick();
    row(items, 2).findViewById(R.id.checker).performClick();
    assertEquals(View.VISIBLE, main.findViewById(R.id.storeroom_bar).getVisibility());
    main.findViewById(R.id.change_shelve).performClick();
    // The shelf dialog lists the shelves at the same positions as the main spinner, so the spinner
    // position of Tins picks Tins.
    shadowOf(latest()).clickOnItem(position((Spinner) main.findViewById(R.id.store_spinner), tins));
    idle();
    // Only the unchecked Corn stays on the default shelf.
    assertEquals(Arrays.asList("Corn 1"), shown(main));

    selectShelf(main, tins);
    assertEquals(Arrays.asList("Beans 1", "Peas 1"), shown(main));
    // Row 1 on Tins is Peas, the only item checked before the delete.
    row(items, 1).findViewById(R.id.checker).performClick();
    main.findViewById(R.id.storeroom_delete).performClick();
    press(latest(), AlertDialog.BUTTON_POSITIVE);
    assertEquals(Arrays.asList("Beans 1"), shown(main));
  }

  @Test
  public void boughtListIsPutIntoTheStoreroom() {
    long fridge = SLApp.getInstance().addStoreroomShelve("Fridge");
    MainActivity main = main();
    main.findViewById(R.id.store_add_list).performClick();
    // Choosing a list starts AddToStoreroomActivity for a result; its request is captured so the
    // screen can be built from the same intent.
    MainListsTest.choose(main, MainListsTest.SAMPLE);
    IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
    AddToStoreroomActivity store = Robolectric.buildActivity(AddToStoreroomActivity.class, request.intent)
        .setup().get();
    ListView open = (ListView) store.findViewById(R.id.list_open);
    // Storing takes the item off the open list, so the item after it moves up to row 0. Here Item1
    // is stored, the next item is dropped, and Item3 is stored.
    row(open, 0).findViewById(R.id.store).performClick();
    row(open, 0).findViewById(R.id.drop).performClick();
    row(open, 0).findViewById(R.id.store).performClick();
    ListView stored = (ListView) store.findViewById(R.id.list_stored);
    for (int i = 0; i < 2; i++) {
      View item = row(stored, i);
      Spinner shelves = (Spinner) item.findViewById(R.id.shelve_selection);
      shelves.setSelection(position(shelves, fridge));
      // Month 3 is April; i gives the two stored rows days 1 and 2.
      pickDay(item.findViewById(R.id.mhd), 2030, 3, 1 + i);
    }
    // Hands the screen's result back to MainActivity, which writes the stored items into the
    // storeroom.
    shadowOf(main).receiveResult(request.intent, shadowOf(store).getResultCode(), shadowOf(store).getResultIntent());

    selectShelf(main, fridge);
    // Item3 keeps its fractional quantity of 0.33 from the list.
    assertEquals(Arrays.asList("Item1 1 2030-04-01", "Item3 0.33 2030-04-02"), shown(main));
    // The bought list is marked as put into the storeroom.
    assertEquals(Arrays.asList("1"), column("select added_to_storeroom from multi"));
  }

  @Test
  public void storingOffersTheShelfAnItemWasLastStoredOn() {
    SLApp db = SLApp.getInstance();
    long fridge = db.addStoreroomShelve("Fridge");
    db.addStoreroomItem(db.firstStoreroomShelveId(), "Item1", 1f, "", "", 0, -1);
    // Item1 is stored on the default shelf first and then on Fridge; the later entry is the one
    // offered.
    db.addStoreroomItem(fridge, "Item1", 1f, "", "", 0, -1);
    // The screen is started straight from an intent with the list id, without going through
    // MainActivity.
    Intent intent = new Intent(app, AddToStoreroomActivity.class).putExtra("multi_id", MainListsTest.SAMPLE);
    ActivityController<AddToStoreroomActivity> store = Robolectric.buildActivity(AddToStoreroomActivity.class, intent).setup();
    ListView open = (ListView) store.get().findViewById(R.id.list_open);
    assertEquals(fridge, ((AddToStoreroomAdapter.Item) open.getItemAtPosition(0)).mShelveId);

    // Restored after the process was killed: the new fragment loads the list again.
    Bundle state = new Bundle();
    store.saveInstanceState(state);
    // A second activity is built from the saved state, as the system does after restarting the
    // process.
    open = (ListView) Robolectric.buildActivity(AddToStoreroomActivity.class, intent).setup(state).get()
        .findViewById(R.id.list_open);
    assertEquals(fridge, ((AddToStoreroomAdapter.Item) open.getItemAtPosition(0)).mShelveId);
  }
}
