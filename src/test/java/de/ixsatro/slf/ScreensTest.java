/*
 * Tests start MainActivity under Robolectric and check its first-run dialog, tab labels, sample
 * list and the help and about dialogs, then open each listed activity with the extras it needs and
 * check that none finishes during setup. startMain and dialogText are static helpers for starting
 * the main screen and reading a dialog's text view.
 */
package de.ixsatro.slf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import de.ixsatro.slf.barcode.EditBarcodesActivity;
import de.ixsatro.slf.barcode.ScanActivity;
import de.ixsatro.slf.prefs.MailPrefsActivity;
import de.ixsatro.slf.prefs.PrefsActivity;
import de.ixsatro.slf.storeroom.AddToStoreroomActivity;

import org.achartengine.GraphicalActivity;
import org.achartengine.chart.TimeChart;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTabHost;

/** Job 1 (start), job 25 (help and about) and every screen of the manifest. */
public class ScreensTest extends AppTest {

  static MainActivity startMain() {
    // An ACTION_MAIN intent starts the screen as the launcher would.
    return Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get();
  }

  static String dialogText(Dialog dialog) {
    // Reads the dialog's text1 view; a dialog without that view makes this throw.
    return ((TextView) dialog.findViewById(android.R.id.text1)).getText().toString();
  }

  @Test
  public void mainScreenShowsTabsSampleListAndFirstRunDialog() {
    MainActivity main = startMain();
    // On a fresh database the first-run dialog is the latest dialog right after setup.
    assertEquals(main.getText(R.string.first_run).toString(), dialogText(ShadowDialog.getLatestDialog()));

    // Robolectric's shadow of the TabHost exposes each tab spec by its tag.
    ShadowTabHost tabs = Shadow.extract(main.findViewById(android.R.id.tabhost));
    assertEquals(main.getString(R.string.shopping_lists), label(tabs, "1"));
    assertEquals(main.getString(R.string.wishlist), label(tabs, "2"));
    assertEquals(main.getString(R.string.storeroom), label(tabs, "3"));

    ListView lists = (ListView) main.findViewById(R.id.main_grid);
    // Builds the row views so getChildAt returns the first row.
    shadowOf(lists).populateItems();
    // The only list on a fresh start is the sample one, for Example Shop.
    assertEquals(1, lists.getCount());
    assertEquals("Example Shop",
        ((TextView) lists.getChildAt(0).findViewById(R.id.slpreview_shop)).getText().toString());
  }

  private static String label(ShadowTabHost tabs, String tag) {
    // The indicator label is read from the shadow of the tab spec.
    return ((ShadowTabHost.ShadowTabSpec) Shadow.extract(tabs.getSpecByTag(tag))).getIndicatorLabel();
  }

  @Test
  public void helpAndAboutDialogsOpen() {
    MainActivity main = startMain();
    shadowOf(main).clickMenuItem(R.id.about);
    assertTrue(ShadowDialog.getLatestDialog().isShowing());
    // The about dialog has no text1 view, which tells it apart from the help dialog.
    assertTrue(ShadowDialog.getLatestDialog().findViewById(android.R.id.text1) == null);

    shadowOf(main).clickMenuItem(R.id.help);
    ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(main.getString(R.string.help_main), dialogText(ShadowDialog.getLatestDialog()));
  }

  @Test
  public void everyScreenOpens() {
    long multi = 1; // the sample list
    // Each intent carries the extras its screen reads; ItemEditActivity appears twice, once with
    // an item and list and once with extra info.
    Intent[] intents = {
        intent(AddActivity.class).putExtra("multi_id", multi),
        intent(ChooseMultiActivity.class),
        intent(ExtraInfoActivity.class),
        intent(ItemEditActivity.class).putExtra("item", new ContentValues()).putExtra("list_id", 1L)
            .putExtra("shop_id", 2L),
        intent(ItemEditActivity.class).putExtra("extra", new ContentValues()).putExtra("shop_id", 2L),
        intent(ManualSortActivity.class).putExtra("multi_id", multi),
        intent(NameEditActivity.class).putExtra("_id", R.id.menu_goods),
        intent(PriceCompActivity.class).putExtra("item", "Item1"),
        intent(ReportOptsActivity.class),
        intent(ReportActivity.class),
        intent(ShopEditActivity.class).putExtra("shop_id", SLApp.NO_SHOP_ID),
        intent(StatsActivity.class),
        intent(SLEditActivity.class).putExtra("multi_id", multi),
        intent(ScanActivity.class),
        intent(EditBarcodesActivity.class),
        intent(PrefsActivity.class),
        intent(MailPrefsActivity.class),
        intent(AddToStoreroomActivity.class).putExtra("multi_id", multi),
        intent(GraphicalActivity.class).putExtra("title", "Item1").putExtra("chart",
            new TimeChart(new XYMultipleSeriesDataset(), new XYMultipleSeriesRenderer())),
    };
    for (Intent intent : intents) {
      Activity activity = Robolectric.buildActivity(Activity.class, intent).setup().get();
      // The failure message names the screen's class, so a failing assertion shows which one
      // finished.
      assertFalse(intent.getComponent().getClassName(), activity.isFinishing());
    }
  }

  private Intent intent(Class<? extends Activity> screen) {
    // An explicit intent for the given class in the app's own package.
    return new Intent(app, screen);
  }
}
