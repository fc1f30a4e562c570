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
import android.os.Looper;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

/** Job 17 (names), job 18 (shops) and job 16's barcode screens, opened from MainActivity's menu. */
public class NamesShopsTest extends AppTest {

  /** The screen MainActivity's options item starts. */
  static <T extends Activity> T openFromMenu(Class<T> screen, int menuId) {
    MainActivity main = ScreensTest.startMain();
    shadowOf(main).clickMenuItem(menuId);
    Intent intent = shadowOf(main).getNextStartedActivity();
    assertEquals(screen.getName(), intent.getComponent().getClassName());
    return Robolectric.buildActivity(screen, intent).setup().get();
  }

  /** Long-presses a row and picks the context items (a submenu's items after its own). */
  static void contextItem(Activity activity, ListView list, int position, int... itemIds) {
    shadowOf(list).populateItems();
    activity.openContextMenu(list.getChildAt(position - list.getFirstVisiblePosition()));
    for (int itemId : itemIds) {
      ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
      int i = 0;
      while (((MenuItem) items.getItemAtPosition(i)).getItemId() != itemId) {
        i++;
      }
      items.performItemClick(null, i, i);
      idle();
    }
  }

  static void idle() {
    shadowOf(Looper.getMainLooper()).idle();
  }

  static void clickPositive() {
    ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    idle();
  }

  /** The "name" column of every row the list shows. */
  static List<String> names(ListView list) {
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
    db.setItemCategory("Item1", db.idForCategory(column("select name from categories").get(0)));
    int[] menus = {R.id.menu_goods, R.id.menu_units, R.id.menu_brands, R.id.menu_item_cats};
    String[] used = {"Item1", "package", "Brand1", column("select name from categories").get(0)};
    for (int m = 0; m < menus.length; m++) {
      NameEditActivity screen = openFromMenu(NameEditActivity.class, menus[m]);
      ListView list = (ListView) screen.findViewById(R.id.dia_edit_units_listview);
      ((EditText) screen.findViewById(R.id.dia_edit_units_edit_name)).setText(" Added ");
      screen.findViewById(R.id.dia_edit_units_ok_edit).performClick();
      assertTrue(names(list).contains("Added"));

      contextItem(screen, list, names(list).indexOf("Added"), R.string.edit);
      EditText edit = (EditText) ShadowDialog.getLatestDialog().findViewById(android.R.id.edit);
      assertEquals("Added", edit.getText().toString());
      edit.setText("Renamed");
      clickPositive();
      assertTrue(names(list).contains("Renamed"));
      assertFalse(names(list).contains("Added"));

      shadowOf(screen).clickMenuItem(R.id.delete_all_unused);
      ListView unused = (ListView) ShadowDialog.getLatestDialog().findViewById(android.R.id.list);
      assertTrue(names(unused).contains("Renamed"));
      assertFalse(names(unused).contains(used[m]));
      clickPositive();
      assertFalse(names(list).contains("Renamed"));
      assertTrue(names(list).contains(used[m]));
    }
  }

  @Test
  public void categoryUsedByAnyOfItsGoodsIsNotUnused() {
    SLApp db = SLApp.getInstance();
    long snacks = db.addCategory("Snacks");
    db.addNameEntry("goods", "Cheese");
    db.addNameEntry("goods", "Milk");
    db.setItemCategory("Cheese", snacks);
    db.setItemCategory("Milk", snacks);
    db.addItem(Long.parseLong(column("select _id from shopping_list").get(0)), "Milk", 1, "", "", 0, 0, 0,
        false, null);

    NameEditActivity screen = openFromMenu(NameEditActivity.class, R.id.menu_item_cats);
    ListView list = (ListView) screen.findViewById(R.id.dia_edit_units_listview);
    shadowOf(list).populateItems();
    TextView row = (TextView) list.getChildAt(names(list).indexOf("Snacks")).findViewById(android.R.id.text1);
    assertEquals(0, row.getPaintFlags() & android.graphics.Paint.STRIKE_THRU_TEXT_FLAG);

    shadowOf(screen).clickMenuItem(R.id.delete_all_unused);
    clickPositive();
    assertEquals(Arrays.asList("Snacks"), names(list));
  }
}
