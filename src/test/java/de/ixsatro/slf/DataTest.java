/*
 * Checks SLApp's database: what a new database holds, how the copy SLBackup.dataChanged writes to
 * the files folder brings the data back when the database file is missing, and how databases made
 * by the older SLApplication class upgrade to version 10. Each test starts from a new
 * installation's sample data.
 */
package de.ixsatro.slf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.ContextWrapper;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;

import org.junit.Test;

/** Job 1's data part, job 24 (backup) and the schema upgrade. */
public class DataTest extends AppTest {

  @Test
  public void newDatabaseHoldsTheSampleList() {
    // The placeholder shop comes first, then the sample shop.
    assertEquals(Arrays.asList(app.getString(R.string.no_shop), "Example Shop"),
        column("select name from shops order by _id"));
    assertEquals(Arrays.asList("Item1", "Item2", "Item3"),
        column("select item from items where list_id in (select _id from shopping_list"
            + " where shop_id in (select _id from shops where name='Example Shop')) order by item"));
    // One category row per entry of the categories array.
    assertEquals(app.getResources().getStringArray(R.array.categories).length,
        column("select name from categories").size());
    assertEquals(Arrays.asList(app.getString(R.string.default_shelve_name)),
        column("select name from storeroom_shelves"));
  }

  @Test
  public void backupCopyIsRestoredWhenTheDatabaseIsMissing() {
    SLApp.getInstance().createShop("Backup Shop", "", "");
    // Writes the copy checked on the next line.
    SLBackup.dataChanged(app);
    assertTrue(new File(app.getFilesDir(), SLApp.DB_NAME).exists());

    // A new installation: the database is gone, the backup copy is back in the files folder.
    assertTrue(app.getDatabasePath(SLApp.DB_NAME).delete());
    // A new SLApp over the same base context runs the startup path again, now without a database
    // file.
    SLApp restored = new SLApp();
    restored.attachBaseContext(app.getBaseContext());
    restored.onCreate();

    assertEquals(Arrays.asList("Backup Shop"), column("select name from shops where name='Backup Shop'"));
    // The restored copy still holds the sample items next to the added shop.
    assertEquals(Arrays.asList("Item1", "Item2", "Item3"), column("select item from items order by item"));
  }

  /** The older application class creates the version 2 schema with its own sample list. */
  private void versionTwoDatabase() throws Exception {
    SLApplication old = new SLApplication();
    // attachBaseContext is protected in ContextWrapper, so it is reached by reflection.
    Method attach = ContextWrapper.class.getDeclaredMethod("attachBaseContext", Context.class);
    attach.setAccessible(true);
    attach.invoke(old, app.getBaseContext());
    Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
    old.onCreate();
    // Restoring the handler keeps any handler the old onCreate installs from outliving this setup.
    Thread.setDefaultUncaughtExceptionHandler(handler);
    old.onTerminate();
  }

  @Test
  public void versionTwoDatabaseUpgradesAndKeepsItsRows() throws Exception {
    versionTwoDatabase();

    // The query through the current SLApp runs first, so the file read next has been opened by it.
    assertEquals(Arrays.asList("Item1", "Item2", "Item3"), column("select item from items order by item"));
    SQLiteDatabase db = SQLiteDatabase.openDatabase(app.getDatabasePath(SLApp.DB_NAME).getPath(), null,
        SQLiteDatabase.OPEN_READONLY);
    try {
      assertEquals(10, db.getVersion());
    } finally {
      db.close();
    }
    // Exactly one multi is marked as added to the storeroom after the upgrade.
    assertEquals(Arrays.asList("1"), column("select count(*) from multi where added_to_storeroom=1"));
    // Every multi has a shopping list pointing back at it.
    assertEquals(column("select _id from multi"), column("select multi_id from shopping_list"));
    assertEquals(1, column("select name from storeroom_shelves").size());
  }

  @Test
  public void versionOneDatabaseWithAnItemWithoutBrandUpgradesAndFillsItsPriceQty() throws Exception {
    versionTwoDatabase();
    // Back to version 1 (no categories, goods.category_id, extra.qty); Item1 and its price row of
    // the list's day have no brand.
    Calendar day = new GregorianCalendar(2024, Calendar.MARCH, 5);
    SQLiteDatabase db = SQLiteDatabase.openDatabase(app.getDatabasePath(SLApp.DB_NAME).getPath(), null,
        SQLiteDatabase.OPEN_READWRITE);
    try {
      db.execSQL("drop table categories");
      db.execSQL("alter table goods drop column category_id");
      db.execSQL("alter table extra drop column qty");
      db.execSQL("update shopping_list set date_shop=?", new Object[] { day.getTimeInMillis() + 36000000 });
      db.execSQL("update items set brand=null where item='Item1'");
      db.execSQL("insert into extra (good_id,shop_id,day,price) select g._id,l.shop_id,?,2.5 from goods g,"
          + " items i, shopping_list l where g.name='Item1' and i.item=g.name and l._id=i.list_id",
          new Object[] { day.getTimeInMillis() });
      // Version 1 makes the next open run the upgrade from version 1.
      db.setVersion(1);
    } finally {
      db.close();
    }

    // The upgrade fills the new qty column of the existing price row with 1.
    assertEquals(Arrays.asList("1"), column("select qty from extra"));
    // Saving the good's price for that day again, as the import does, changes this row.
    SLApp.getInstance().updateExtraInfo(null, SLApp.getInstance().idForName("goods", "Item1"),
        Long.parseLong(column("select shop_id from extra").get(0)), 2.75f, false, "", "package", null,
        day.getTimeInMillis(), 1, true);
    // Still one row, whose price went from 2.5 to 2.75, so saving for the same good, shop and day
    // updates rather than inserts.
    assertEquals(Arrays.asList("2.75"), column("select price from extra"));
  }
}
