/*
 * Tests go from MainActivity's menu into PrefsActivity, change settings through their dialogs, go
 * back, and check that the main list, the list editor, the shop list and the send dialog follow
 * the new values. The main and prefsIntent fields are shared: openPrefs sets both, so it must run
 * before leavePrefs, which restarts main and hands it the result for prefsIntent. Activity
 * lifecycles are stepped in the order a device uses, so each screen is stopped while another is in
 * front. Helpers such as tap, seek, editMail, openEditor and sendAddresses wrap the dialogs and
 * screens the tests reuse.
 */
package de.ixsatro.slf;

import static de.ixsatro.slf.NamesShopsTest.clickPositive;
import static de.ixsatro.slf.NamesShopsTest.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import de.ixsatro.slf.prefs.MailPrefsActivity;
import de.ixsatro.slf.prefs.PrefsActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** Job 23: settings, themes, display dialogs and mail settings. */
public class SettingsTest extends AppTest {
  /**
   * Replaced by each openPrefs; later checks read the main screen through it.
   */
  private ActivityController<MainActivity> main;
  /**
   * Kept so the result can be delivered against the same intent.
   */
  private Intent prefsIntent;

  /** Settings as MainActivity's menu opens them, MainActivity stopped behind. */
  private ActivityController<PrefsActivity> openPrefs() {
    main = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_MAIN)).setup();
    shadowOf(main.get()).clickMenuItem(R.id.prefs);
    ShadowActivity.IntentForResult started = shadowOf(main.get()).getNextStartedActivityForResult();
    // Settings start for a result under the request code R.id.prefs.
    assertEquals(R.id.prefs, started.requestCode);
    prefsIntent = started.intent;
    // Main is paused and stopped before settings start, as when settings cover it.
    main.pause().stop();
    ActivityController<PrefsActivity> prefs = Robolectric.buildActivity(PrefsActivity.class, prefsIntent).setup();
    // Runs work the settings screen posted during setup.
    idle();
    return prefs;
  }

  /** Back from settings to MainActivity, which gets their result; as on a device, settings stop last. */
  private void leavePrefs(ActivityController<PrefsActivity> prefs) {
    prefs.pause();
    // Restart, result, then resume: the result arrives before main is resumed, as the platform
    // orders it.
    main.restart();
    shadowOf(main.get()).receiveResult(prefsIntent, Activity.RESULT_CANCELED, null);
    main.resume();
    // Settings stop and are destroyed only after main is resumed.
    prefs.stop().destroy();
  }

  /** The dialog a tap on the preference opens. */
  private static Dialog tap(PrefsActivity prefs, String key) {
    // performClick needs the preference screen and opens the preference's dialog.
    prefs.findPreference(key).performClick(prefs.getPreferenceScreen());
    idle();
    return ShadowDialog.getLatestDialog();
  }

  @Test
  public void currencyListIsFilledAlsoForALocaleWithoutCountryAndTheChosenSymbolShows() {
    Locale locale = Locale.getDefault();
    // A language without a country, restored in the finally block.
    Locale.setDefault(new Locale("en"));
    try {
      // Runs AsyncTask work inline on the calling thread, so it is done when the settings screen
      // returns.
      ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
      PrefsActivity prefs = openPrefs().get();
      ListPreference currency = (ListPreference) prefs.findPreference("currency");
      assertTrue(currency.isEnabled());
      // Clicks the entry whose text is "€".
      shadowOf((AlertDialog) tap(prefs, "currency")).clickOnItem(Arrays.asList(currency.getEntries()).indexOf("€"));
      idle();
      assertEquals("€", currency.getSummary());
      // The message shows the formatted price if the symbol is missing.
      assertTrue(Helpers.currencyToString(2.99f), Helpers.currencyToString(2.99f).contains("€"));
    } finally {
      Locale.setDefault(locale);
    }
  }

  @Test
  public void checkBoxReachesTheMainScreenReturnedTo() {
    ActivityController<PrefsActivity> prefs = openPrefs();
    // The first row shows a date before the setting is toggled.
    assertTrue(previewDate().length() > 0);
    // Clicking the checkbox preference toggles show_date; the main screen only sees it once
    // settings are left.
    prefs.get().findPreference("show_date").performClick(prefs.get().getPreferenceScreen());
    leavePrefs(prefs);
    assertEquals("", previewDate());
  }

  private String previewDate() {
    ListView lists = (ListView) main.get().findViewById(R.id.main_grid);
    shadowOf(lists).populateItems();
    // Date text of the first row on the main list.
    return ((TextView) lists.getChildAt(0).findViewById(R.id.slpreview_date)).getText().toString();
  }

  @Test
  public void chosenThemeAndWallpaperTextColourApplyToTheNextScreen() {
    String[] values = {"dark", "light", "wallpaper"};
    // Expected theme for each value, matched by index.
    int[] themes = {android.R.style.Theme_Holo, android.R.style.Theme_Holo_Light,
        android.R.style.Theme_Holo_Wallpaper};
    ShopEditActivity next = null;
    for (int i = 0; i < values.length; i++) {
      ActivityController<PrefsActivity> prefs = openPrefs();
      shadowOf((AlertDialog) tap(prefs.get(), "theme")).clickOnItem(i);
      idle();
      // The wallpaper text colour is only set in the wallpaper case.
      if (i == 2) {
        // A touch on the right of the colour wheel picks red.
        View wheel = ((ViewGroup) tap(prefs.get(), "wallpaper_text_color").findViewById(android.R.id.custom))
            .getChildAt(0);
        // A single down event at x 184, y 100 in the wheel's own coordinates.
        wheel.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 184, 100, 0));
        clickPositive();
      }
      leavePrefs(prefs);
      assertEquals(values[i], SLApp.getPrefs().getString("theme", null));
      // The shop screen is opened after leaving settings, so it is created with the new theme.
      next = NamesShopsTest.openFromMenu(ShopEditActivity.class, R.id.menu_shops);
      assertEquals(themes[i], (int) shadowOf(next).callGetThemeResId());
    }
    ListView shops = (ListView) next.findViewById(R.id.shop_choose_list);
    shadowOf(shops).populateItems();
    // Only the last screen opened, under the wallpaper theme, is checked for the text colour.
    assertEquals(Color.RED,
        ((TextView) shops.getChildAt(0).findViewById(R.id.shop_view_name)).getCurrentTextColor());
  }

  @Test
  public void previewAndMainListDividerDialogsReachTheMainList() {
    ActivityController<PrefsActivity> prefs = openPrefs();
    ListView lists = (ListView) main.get().findViewById(R.id.main_grid);
    // Divider height before the change, for comparison.
    int divider = lists.getDividerHeight();
    Dialog preview = tap(prefs.get(), "visu_preview");
    ((CheckBox) preview.findViewById(R.id.item_preview)).setChecked(false);
    ((SeekBar) preview.findViewById(R.id.text_size)).setProgress(4);
    clickPositive();
    // The divider seek bar adds its progress, 5, to the divider height.
    seek(prefs.get(), "visu_main_list", 5);
    leavePrefs(prefs);

    shadowOf(lists).populateItems();
    View row = lists.getChildAt(0);
    assertEquals(View.GONE, row.findViewById(R.id.slpreview_item1).getVisibility());
    assertEquals(18f, ((TextView) row.findViewById(R.id.slpreview_shop)).getTextSize(), 0);
    assertEquals(divider + 5, lists.getDividerHeight());
  }

  @Test
  public void editorFollowsDividerSpacingAndColumnDialogs() {
    // Creates a shopping list for the sample entry's id, so the editor has rows.
    SLApp.getInstance().createShoppingList(Long.parseLong(column("select _id from multi").get(0)),
        SLEditActivity.getStartDate(), true);
    ActivityController<PrefsActivity> prefs = openPrefs();
    seek(prefs.get(), "visu_shopping_list", 7);
    seek(prefs.get(), "visu_sublist_spacing", 30);
    ((CheckBox) tap(prefs.get(), "visu_list_edit").findViewById(R.id.brand)).setChecked(false);
    clickPositive();
    ((CheckBox) tap(prefs.get(), "visu_list_shop").findViewById(R.id.price)).setChecked(false);
    clickPositive();
    leavePrefs(prefs);

    ListView rows = openEditor();
    // A fresh ListView gives the default divider, and the setting adds 7 to it.
    assertEquals(new ListView(rows.getContext()).getDividerHeight() + 7, rows.getDividerHeight());
    List<Integer> headerPadding = new ArrayList<Integer>();
    for (int i = 0; i < rows.getCount(); i++) {
      // Rows with a negative id are headers; their top padding shows the sublist spacing.
      if (rows.getItemIdAtPosition(i) < 0) {
        headerPadding.add(rows.getChildAt(i).getPaddingTop());
      }
    }
    // Two headers are expected: the first without padding and the second with the 30 chosen.
    assertEquals(Arrays.asList(0, 30), headerPadding);
    assertEquals(View.GONE, visibility(rows, R.id.sl_item_brand));
    assertEquals(View.VISIBLE, visibility(rows, R.id.sl_item_price));

    prefs = openPrefs();
    // The second start-with option swaps the result: brand shows and price is hidden.
    shadowOf((AlertDialog) tap(prefs.get(), "pref_start_with")).clickOnItem(1);
    idle();
    leavePrefs(prefs);
    rows = openEditor();
    assertEquals(View.VISIBLE, visibility(rows, R.id.sl_item_brand));
    assertEquals(View.GONE, visibility(rows, R.id.sl_item_price));
  }

  private static void seek(PrefsActivity prefs, String key, int progress) {
    ((SeekBar) tap(prefs, key).findViewById(R.id.spacing)).setProgress(progress);
    clickPositive();
  }

  /** The rows of the editor a tap on the sample list opens. */
  private ListView openEditor() {
    ListView lists = (ListView) main.get().findViewById(R.id.main_grid);
    // A click on the first list opens the editor for a result from main.
    lists.performItemClick(null, 0, lists.getItemIdAtPosition(0));
    Intent editor = shadowOf(main.get()).getNextStartedActivityForResult().intent;
    ListView rows = (ListView) Robolectric.buildActivity(SLEditActivity.class, editor).setup().get()
        .findViewById(R.id.list);
    shadowOf(rows).populateItems();
    return rows;
  }

  /** Visibility of a view in the editor's first item row. */
  private static int visibility(ListView rows, int id) {
    int i = 0;
    // Skips header rows, whose ids are negative, to reach the first item row.
    while (rows.getItemIdAtPosition(i) < 0) {
      i++;
    }
    return rows.getChildAt(i).findViewById(id).getVisibility();
  }

  @Test
  public void mailSettingsFromSettingsAndFromTheSendDialogReachTheSendDialog() throws Exception {
    ActivityController<PrefsActivity> prefs = openPrefs();
    // The mail preference starts MailPrefsActivity instead of opening a dialog.
    prefs.get().findPreference("mail").performClick(prefs.get().getPreferenceScreen());
    Intent mail = shadowOf(prefs.get()).getNextStartedActivity();
    // Settings stay stopped while mail settings are in front and resume after.
    prefs.pause().stop();
    editMail(mail, "send_addr_1", "anna@example.org");
    prefs.restart().resume();
    leavePrefs(prefs);
    // Send dialog for the sample list after the first address was set from settings.
    assertEquals(Arrays.asList("anna@example.org"), sendAddresses());

    ((AlertDialog) ShadowDialog.getLatestDialog()).findViewById(R.id.mail_prefs).performClick();
    ShadowActivity.IntentForResult started = shadowOf(main.get()).getNextStartedActivityForResult();
    main.pause().stop();
    editMail(started.intent, "send_addr_2", "ben@example.org");
    main.restart();
    // After a canceled result the showing dialog lists both addresses.
    shadowOf(main.get()).receiveResult(started.intent, Activity.RESULT_CANCELED, null);
    main.resume();
    List<String> both = Arrays.asList("anna@example.org", "ben@example.org");
    assertEquals(both, addresses(ShadowDialog.getLatestDialog()));

    // Opening and leaving settings again leaves both addresses, now in a send dialog built anew.
    leavePrefs(openPrefs());
    assertEquals(both, sendAddresses());
  }

  /** Types a value into one of the mail settings, then leaves them. */
  private static void editMail(Intent intent, String key, String value) {
    ActivityController<MailPrefsActivity> mail = Robolectric.buildActivity(MailPrefsActivity.class, intent).setup();
    EditTextPreference pref = (EditTextPreference) mail.get().findPreference(key);
    // Opens the text dialog; the typed value is stored by the positive button.
    pref.performClick(mail.get().getPreferenceScreen());
    idle();
    pref.getEditText().setText(value);
    clickPositive();
    // The mail screen is destroyed after the value is stored.
    mail.pause().stop().destroy();
  }

  /** The addresses the send dialog offers for the sample list, with a mail app present. */
  private List<String> sendAddresses() throws Exception {
    // Registers a mail app that handles ACTION_SEND of message/rfc822 and grants the storage
    // permission before the send dialog is opened.
    ComponentName mailer = new ComponentName("org.mail", "org.mail.Send");
    IntentFilter send = new IntentFilter(Intent.ACTION_SEND, "message/rfc822");
    send.addCategory(Intent.CATEGORY_DEFAULT);
    shadowOf(app.getPackageManager()).addActivityIfNotPresent(mailer);
    shadowOf(app.getPackageManager()).addIntentFilterForActivity(mailer, send);
    shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    // Chooses Send from the first row's context menu.
    NamesShopsTest.contextItem(main.get(), (ListView) main.get().findViewById(R.id.main_grid), 0, R.string.send);
    return addresses(ShadowDialog.getLatestDialog());
  }

  private static List<String> addresses(Dialog send) {
    ListView list = (ListView) send.findViewById(R.id.mail_addr_list);
    List<String> addresses = new ArrayList<String>();
    for (int i = 0; i < list.getCount(); i++) {
      // The list's items are read as strings, in list order.
      addresses.add((String) list.getItemAtPosition(i));
    }
    return addresses;
  }
}
