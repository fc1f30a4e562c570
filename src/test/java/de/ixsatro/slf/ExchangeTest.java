/*
 * Robolectric tests that drive MainActivity's send, export and import flows through its menus,
 * dialogs and activity results, then check the mail intent, the files in the export folder, the
 * toasts and the database rows. Before each test, background tasks run inline on the calling
 * thread, and MainActivity's static export and import task fields are cleared. milkList builds the
 * data. contextMenu and click act like a user and then drain the main looper, so posted results
 * arrive before the asserts. Some tests switch the executor to a list so that queued work can run
 * later, for example after the screen that started it is gone.
 */
package de.ixsatro.slf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.MenuItem;
import android.widget.ListView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Scanner;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/** Job 6 (send a list), job 7 (export) and job 8 (import), started from MainActivity's menus. */
public class ExchangeTest extends AppTest {

  /**
   * Runs before every test; a test that wants to hold background work back replaces the executor
   * again in its own body.
   */
  @Before
  public void runTasksInPlace() throws Exception {
    // Background work runs where it is started; its results are posted to the main looper.
    ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    // A task that failed in an earlier test would block every later one.
    setStatic(MainActivity.class, "sExportTask", null);
    setStatic(MainActivity.class, "sImportTask", null);
  }

  @Test
  public void sendMailsTheLongPressedListAfterThePermissionPrompt() throws IOException {
    // The multi has one list at Shop A holding 2 l of Milk, which the mail text and both
    // attachments must reflect.
    long multi = milkList();
    // Two stored addresses become the two rows of the dialog's address list; only the second row
    // is checked below, so EXTRA_EMAIL must hold just that address.
    SLApp.getPrefs().edit().putString("send_addr_1", "a@example.org").putString("send_addr_2", "b@example.org")
        .apply();
    // Without an app that can take the mail intent, the send path would find no target.
    install(new Intent(Intent.ACTION_SEND).setType("message/rfc822"));
    MainActivity main = ScreensTest.startMain();

    // Picking Send first asks for the storage permission; the dialog only appears after the
    // permission result is delivered.
    contextMenu(main, multi, R.string.send);
    shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    // The result is handed to the activity by hand, using the request code it asked with, because
    // nothing answers the request on its own.
    main.onRequestPermissionsResult(shadowOf(main).getLastRequestedPermission().requestCode,
        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, new int[] { PackageManager.PERMISSION_GRANTED });
    AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
    ListView addresses = (ListView) dialog.findViewById(R.id.mail_addr_list);
    assertEquals(2, addresses.getCount());
    addresses.setItemChecked(1, true);
    ListView attachments = (ListView) dialog.findViewById(R.id.attachments_list);
    attachments.setItemChecked(0, true);
    // Checking both attachment rows yields two files, read below in the order CSV and then XML.
    attachments.setItemChecked(1, true);
    click(dialog, AlertDialog.BUTTON_POSITIVE);

    // The started intent wraps the mail intent in EXTRA_INTENT, as a chooser does.
    Intent mail = shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
    assertEquals(Intent.ACTION_SEND_MULTIPLE, mail.getAction());
    assertEquals(Arrays.asList("b@example.org"), Arrays.asList(mail.getStringArrayExtra(Intent.EXTRA_EMAIL)));
    // The body line must hold the quantity 2, the name, the brand in parentheses, the unit and the
    // price 1.5 formatted by Helpers.currencyToString.
    assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT),
        mail.getStringExtra(Intent.EXTRA_TEXT).contains("  2 Milk (Cow) l " + Helpers.currencyToString(1.5f)));
    ArrayList<Uri> files = mail.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
    // CSV fields are quoted and separated by semicolons: shop, address, item, quantity.
    assertTrue(read(files.get(0)).contains("\"Shop A\";\"Main Street\";\"Milk\";\"2\""));
    assertTrue(read(files.get(1)).contains("item=\"Milk\" qty=\"2\""));
  }

  @Test
  public void attachmentProviderServesNoFileOutsideItsFolder() throws IOException {
    // The file lies in the app's private files folder, outside the attachment folder.
    File outside = new File(app.getFilesDir(), "private.txt");
    write(outside, "private");
    try {
      // The encoded path segment tries to climb out of the attachment folder; only a
      // FileNotFoundException passes, and a served file reaches fail.
      read(Uri.parse(AttachmentProvider.CONTENT_URI + "/..%2Ffiles%2Fprivate.txt"));
      fail("a file outside the attachment folder was served");
    } catch (FileNotFoundException expected) {
    }
  }

  @Test
  public void exportWritesListFilesAndAllDataOnlyWithStorageMounted() throws IOException {
    shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    // The extra info for Item1 supplies the brand and price that the full export must carry.
    SLApp.getInstance().addExtraInfo("Item1", 2, 2.5f, false, "", "package", "Brand1", 1);
    MainActivity main = ScreensTest.startMain();
    File dir = new File(Helpers.getExportDir());

    // Multi 1 is the sample list; exporting it writes 1.xml and 1.csv, and the toast replaces '#'
    // in the success text with both paths, joined by a newline.
    contextMenu(main, 1, R.string.export);
    assertTrue(read(Uri.fromFile(new File(dir, "1.xml"))).contains("item=\"Item1\""));
    assertTrue(read(Uri.fromFile(new File(dir, "1.csv"))).contains("\"Item1\""));
    assertEquals(main.getString(R.string.msg_export_success).replace("#", dir + "/1.xml\n" + dir + "/1.csv"),
        ShadowToast.getTextOfLatestToast());

    // The full export adds one more XML file named after the moment of export, next to 1.xml.
    shadowOf(main).clickMenuItem(R.id.export_all);
    File[] xml = Helpers.getExportDirXMLFiles();
    // After sorting by path, 1.xml comes first, so the second entry is the full export.
    Arrays.sort(xml);
    assertEquals(2, xml.length);
    // The name is a four-digit group and four two-digit groups joined by underscores, ending in
    // .xml.
    assertTrue(xml[1].getName(), xml[1].getName().matches("\\d{4}_\\d\\d_\\d\\d_\\d\\d_\\d\\d\\.xml"));
    assertTrue(read(Uri.fromFile(xml[1])).contains("<items list_id=\"1\" item=\"Item1\""));
    assertTrue(read(Uri.fromFile(xml[1])).contains("brand=\"Brand1\" price=\"2.5\" sp_offer=\"0\" user_cat=\"\" qty=\"1\""));

    // With storage removed, the full export writes nothing and only shows the not-mounted toast.
    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
    shadowOf(main).clickMenuItem(R.id.export_all);
    assertEquals(main.getString(R.string.external_storage_not_mounted), ShadowToast.getTextOfLatestToast());

    // The screen turns while a list export runs; the new screen shows its result.
    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    List<Runnable> background = new ArrayList<Runnable>();
    // From here on, started tasks are collected, not run, so the test chooses when the export
    // happens.
    ShadowPausedAsyncTask.overrideExecutor(background::add);
    ActivityController<MainActivity> turned = Robolectric.buildActivity(MainActivity.class).setup();
    contextMenu(turned.get(), 1, R.string.export);
    // The last queued runnable is the list export just started from the context menu.
    Runnable export = background.get(background.size() - 1);
    // The screen that started the export is destroyed before the export runs, so the result must
    // not depend on it.
    turned.pause().stop().destroy();
    export.run();
    // A new main screen starts, and idling the looper delivers the posted result to it, which
    // shows the same success toast.
    ScreensTest.startMain();
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(main.getString(R.string.msg_export_success).replace("#", dir + "/1.xml\n" + dir + "/1.csv"),
        ShadowToast.getTextOfLatestToast());
  }

  @Test
  public void exportedDataImportsIntoAFreshDatabase() throws IOException {
    shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    SLApp db = SLApp.getInstance();
    long multi = milkList();
    db.addTemplate(multi, "Weekly");
    db.addWishlistItem("Tea");
    db.addOrUpdateBarcodeData("4001", "Milk", "Cow", "l", 0, "EAN_13");
    // addStoreroomShelve returns the shelf id that the storeroom item is placed on.
    db.addStoreroomItem(db.addStoreroomShelve("Cellar"), "Item2", 3, "cups", "Brand2", 0, -1);
    MainActivity main = ScreensTest.startMain();
    // The goods name Old is added and deleted at once; the check after the import expects
    // removed=1, so the deletion leaves a flagged row that goes through export and import.
    db.deleteNameEntries("goods", new long[] { db.addNameEntry("goods", "Old") });
    shadowOf(main).clickMenuItem(R.id.export_all);

    // The database is deleted, and a new application object is created on the same base context
    // and its onCreate is run, so the import reads into a fresh database.
    app.deleteDatabase(SLApp.DB_NAME);
    SLApp fresh = new SLApp();
    fresh.attachBaseContext(app.getBaseContext());
    fresh.onCreate();
    main = ScreensTest.startMain();
    shadowOf(main).clickMenuItem(R.id.importing);
    // The import menu asks for confirmation first; the positive button starts it.
    click((AlertDialog) ShadowDialog.getLatestDialog(), AlertDialog.BUTTON_POSITIVE);

    assertEquals(main.getString(R.string.msg_import_success), ShadowToast.getTextOfLatestToast());
    // The SQL joins each field with spaces, so qty appears as 2.0 and the checked status as 1.
    assertEquals(Arrays.asList("Milk 2.0 1 Dairy"), column("select item || ' ' || qty || ' ' || status || ' '"
        + " || user_cat from items where list_id in (select l._id from shopping_list l, shops s"
        + " where s._id=l.shop_id and s.name='Shop A')"));
    assertEquals(Arrays.asList("1"), column("select removed from goods where name='Old'"));
    assertEquals(Arrays.asList("Weekly Milk"), column("select m.name || ' ' || i.item from template_multi m,"
        + " template_list l, template_items i where l.multi_id=m._id and i.list_id=l._id"));
    assertEquals(Arrays.asList("Milk"), column("select item from barcodes where barcode='4001'"));
    assertEquals(Arrays.asList("Cellar Item2"), column("select s.name || ' ' || g.name from storeroom r,"
        + " storeroom_shelves s, goods g where s._id=r.shelve_id and g._id=r.good_id"));
    assertEquals(3, ((ListView) main.findViewById(R.id.main_grid)).getCount());
    ListView wishlist = (ListView) main.findViewById(R.id.wishlist);
    assertEquals(1, wishlist.getCount());
  }

  @Test
  public void fileManagerResultAndViewIntentImportFromContentUris() throws IOException {
    // The file sits in the attachment folder, so the provider can serve it under its content URI.
    write(AttachmentProvider.getAttachmentFile(app, "wish.xml"),
        "<?xml version='1.0' encoding='UTF-8' ?><sl_data><wishlist item=\"Tea\" /></sl_data>");
    // Without an app that can handle GET_CONTENT for XML, the file manager entry would have
    // nothing to start.
    install(new Intent(Intent.ACTION_GET_CONTENT).setType("text/xml"));
    MainActivity main = ScreensTest.startMain();
    shadowOf(main).clickMenuItem(R.id.import_with_file_manager);
    // The file manager's answer is faked as a content URI for wish.xml; idling then lets the
    // import finish.
    shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
        new Intent().setData(Uri.parse(AttachmentProvider.CONTENT_URI + "/wish.xml")));
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(Arrays.asList("Tea"), column("select item from wishlist"));

    // Another app hands over a list; the main screen shows it once the import, running on after
    // the screen has started, ends.
    write(AttachmentProvider.getAttachmentFile(app, "list.xml"), "<sl_data><shopping_list _id=\"7\""
        + " multi_id=\"-1\" shop_id=\"0\" date_shop=\"0\" use_date=\"0\" /></sl_data>");
    Intent view = new Intent(Intent.ACTION_VIEW)
        .setDataAndType(Uri.parse(AttachmentProvider.CONTENT_URI + "/list.xml"), "text/xml");
    // MainActivity must resolve a VIEW intent for text/xml, so other apps can hand lists to it.
    assertEquals(MainActivity.class.getName(),
        app.getPackageManager().queryIntentActivities(view, 0).get(0).activityInfo.name);
    List<Runnable> background = new ArrayList<Runnable>();
    ShadowPausedAsyncTask.overrideExecutor(background::add);
    main = Robolectric.buildActivity(MainActivity.class, view).setup().get();
    // The loop reads the size again on each pass, so tasks queued while earlier ones run are also
    // run; a for-each loop would throw ConcurrentModificationException.
    for (int i = 0; i < background.size(); i++) {
      background.get(i).run();
    }
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(app.getString(R.string.msg_import_success), ShadowToast.getTextOfLatestToast());
    // Two rows: the sample list and the imported list.
    assertEquals(2, ((ListView) main.findViewById(R.id.main_grid)).getCount());
  }

  @Test
  public void brokenFileAndViewWithoutFileReportProblems() throws IOException {
    File file = new File(app.getFilesDir(), "broken.xml");
    // The last element is cut off; after the import no wishlist row exists, so the complete Tea
    // element is not stored either.
    write(file, "<sl_data><wishlist item=\"Tea\" /><wishlist");
    Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_VIEW, Uri.fromFile(file))).setup();
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(app.getString(R.string.msg_import_problems), ShadowToast.getTextOfLatestToast());
    assertEquals(Arrays.asList(), column("select item from wishlist"));

    ShadowToast.reset();
    // A VIEW intent with no data also reports problems, and it does so while the activity is set
    // up, with no looper idle needed.
    Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_VIEW)).setup();
    assertEquals(app.getString(R.string.msg_import_problems), ShadowToast.getTextOfLatestToast());
  }

  /** A new multi with one list at Shop A holding 2 l of Milk (checked, user category Dairy). */
  private static long milkList() {
    SLApp db = SLApp.getInstance();
    long multi = db.createMulti();
    // The list is dated now; its shop is set afterwards through updateShoppingList.
    long list = db.createShoppingList(multi, System.currentTimeMillis(), true);
    ContentValues shop = new ContentValues();
    shop.put("shop_id", db.createShop("Shop A", "Main Street", ""));
    db.updateShoppingList(list, shop);
    // The item is Milk, 2 l, brand Cow, price 1.5, checked, user category Dairy, as read back by
    // the mail and import tests.
    db.addItem(list, "Milk", 2, "l", "Cow", 1, 0, 1.5f, false, "Dairy");
    return multi;
  }

  /**
   * Registers an activity of another package for the intent, so resolving it finds a handler.
   */
  private void install(Intent intent) {
    ResolveInfo info = new ResolveInfo();
    info.activityInfo = new ActivityInfo();
    info.activityInfo.packageName = "other.app";
    info.activityInfo.name = "other.app.Main";
    shadowOf(app.getPackageManager()).addResolveInfoForIntent(intent, info);
  }

  /** Long-presses the main list's row of the multi and picks the context-menu entry. */
  private static void contextMenu(MainActivity main, long multi, int entry) {
    ListView lists = (ListView) main.findViewById(R.id.main_grid);
    // Populating creates the row views, so getChildAt can return the row to long-press.
    shadowOf(lists).populateItems();
    for (int i = 0; i < lists.getCount(); i++) {
      if (lists.getItemIdAtPosition(i) == multi) {
        lists.getChildAt(i).performLongClick();
      }
    }
    // The context menu appears as an AlertDialog whose list rows are the MenuItems.
    ListView entries = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
    for (int i = 0; i < entries.getCount(); i++) {
      if (((MenuItem) entries.getItemAtPosition(i)).getItemId() == entry) {
        entries.performItemClick(null, i, 0);
      }
    }
    // Idling runs what the chosen entry posted to the main looper, such as a dialog or a task
    // result.
    shadowOf(Looper.getMainLooper()).idle();
  }

  private static void click(AlertDialog dialog, int button) {
    dialog.getButton(button).performClick();
    shadowOf(Looper.getMainLooper()).idle();
  }

  private String read(Uri uri) throws IOException {
    try (Scanner text = new Scanner(app.getContentResolver().openInputStream(uri), "UTF-8")) {
      // The \A delimiter makes the whole stream one token; an empty stream makes next throw
      // NoSuchElementException.
      return text.useDelimiter("\\A").next();
    }
  }

  private static void write(File file, String text) throws IOException {
    try (FileWriter w = new FileWriter(file)) {
      w.write(text);
    }
  }
}
