/*
 * Tests drive the report options screen into the report screen, and the statistics screen, under
 * Robolectric, and check the totals, breakdowns and bars they show for entries written through
 * SLApp and the PricesTest helpers. A report test fills the database, picks a type and period on
 * ReportOptsActivity, clicks generate, then builds ReportActivity itself from the intent that
 * click started. Chosen periods travel between the screens through shared preferences such as
 * KEY_REPORT_MONTH and KEY_REPORT_WEEK. The statistics test reads the chart's dataset and renderer
 * by reflection through field, chart and bars.
 */
package de.ixsatro.slf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.SystemClock;
import android.text.format.DateUtils;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;

import org.achartengine.GraphicalView;
import org.achartengine.chart.XYChart;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

/** Job 22: report options lead to the report of the chosen period; job 21: statistics. */
public class ReportTest extends AppTest {

  @Test
  public void monthReportShowsTotalAndShopBreakdown() {
    SLApp db = SLApp.getInstance();
    long shopA = db.createShop("Shop A", "", "");
    long shopB = db.createShop("Shop B", "", "");
    // Milk at 1.5 times 2 gives Shop A 3 and Bread at 2 times 1 gives Shop B 2, which is where the
    // expected total of 5 comes from.
    db.addExtraInfo("Milk", shopA, 1.5f, false, "", "l", "", 2f);
    db.addExtraInfo("Bread", shopB, 2f, false, "", "", "", 1f);
    Calendar month = Calendar.getInstance();
    // Midnight on the first of the current month, stored so the options screen starts on this
    // month.
    month.set(month.get(Calendar.YEAR), month.get(Calendar.MONTH), 1, 0, 0, 0);
    SLApp.getPrefs().edit().putLong(ReportOptsActivity.KEY_REPORT_MONTH, month.getTimeInMillis()).apply();

    ReportOptsActivity opts = Robolectric.buildActivity(ReportOptsActivity.class).setup().get();
    ((Spinner) opts.findViewById(R.id.breakdown)).setSelection(ReportOptsActivity.BREAKDOWN_SHOP);
    opts.findViewById(R.id.generate).performClick();
    // Generate only starts ReportActivity, so the test takes that intent and builds the report
    // screen from it.
    Intent report = shadowOf(opts).getNextStartedActivity();
    ReportActivity screen = Robolectric.buildActivity(ReportActivity.class, report).setup().get();

    assertEquals(screen.getString(R.string.total) + ": " + Helpers.currencyToString(5f),
        ((TextView) screen.findViewById(R.id.total)).getText().toString());
    ListView lines = (ListView) screen.findViewById(R.id.list);
    // Only the first two rows are compared, in the order Shop A then Shop B.
    assertEquals(Arrays.asList("Shop A: " + Helpers.currencyToString(3f),
        "Shop B: " + Helpers.currencyToString(2f)),
        Arrays.asList(lines.getAdapter().getItem(0), lines.getAdapter().getItem(1)));
  }

  @Test
  public void weekAndCustomRangeChosenInTheirDialogsReachTheReport() {
    long shop = SLApp.getInstance().createShop("Shop A", "", "");
    // The custom range picked below runs from 20 to 10 days back, so Tea and Rice count (4 + 8 =
    // 12) while Salt, one day older, does not.
    PricesTest.entry("Tea", shop, 4f, "", 10);
    PricesTest.entry("Rice", shop, 8f, "", 20);
    PricesTest.entry("Salt", shop, 16f, "", 21);
    // A zero-priced entry in June 2019, far outside every period checked here; the week dialog's
    // year spinner is later set to position 0 for 2019.
    PricesTest.entryOn("Tea", shop, 0f, "", new GregorianCalendar(2019, Calendar.JUNE, 1).getTimeInMillis());
    ReportOptsActivity opts = options();

    Dialog week = period(opts, ReportOptsActivity.WEEKLY);
    // Label of the date button before the week dialog is confirmed.
    String unchosen = ((TextView) opts.findViewById(R.id.date)).getText().toString();
    PricesTest.ok(week); // the week the dialog preselects, which the button showed before
    // Confirming the preselected week must leave the label as it was.
    assertEquals(unchosen, ((TextView) opts.findViewById(R.id.date)).getText().toString());
    // An entry on that week's Monday counts, one on the Sunday before does not.
    Calendar monday = Calendar.getInstance();
    // The confirmed week start is read back from the preferences and cut to midnight.
    monday.setTimeInMillis(SLApp.getPrefs().getLong(ReportOptsActivity.KEY_REPORT_WEEK, 0));
    monday.set(monday.get(Calendar.YEAR), monday.get(Calendar.MONTH), monday.get(Calendar.DAY_OF_MONTH), 0, 0, 0);
    monday.set(Calendar.MILLISECOND, 0);
    Calendar sunday = (Calendar) monday.clone();
    // The end lies six and a half days after Monday midnight, the same 156-hour span the German
    // case below uses.
    sunday.add(Calendar.DAY_OF_YEAR, 6);
    sunday.set(Calendar.HOUR_OF_DAY, 12);
    assertTrue(((TextView) opts.findViewById(R.id.date)).getText().toString().endsWith("("
        + DateUtils.formatDateRange(app, monday.getTimeInMillis(), sunday.getTimeInMillis(),
        DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_ABBREV_MONTH) + ")"));
    PricesTest.entryOn("Milk", shop, 1f, "", monday.getTimeInMillis());
    monday.add(Calendar.DAY_OF_YEAR, -1);
    PricesTest.entryOn("Bread", shop, 2f, "", monday.getTimeInMillis());
    // Only Milk on Monday lies in the week, so the total is 1; Bread on the Sunday before is left
    // out.
    assertEquals(total(1f), report(opts));
    Dialog custom = period(opts, ReportOptsActivity.CUSTOM);
    pick((DatePicker) custom.findViewById(R.id.date1), 10);
    pick((DatePicker) custom.findViewById(R.id.date2), 20);
    PricesTest.ok(custom);
    // Milk and Bread lie within the last week or so, outside the 10 to 20 days back, so only Tea
    // and Rice add up to 12.
    assertEquals(total(12f), report(opts));

    // German weeks: week 1 of 2019 (January 1 a Tuesday) begins on Monday, December 31, 2018.
    Locale locale = Locale.getDefault();
    // Week numbering follows the default locale; the finally block restores the previous one so
    // other tests are unaffected.
    Locale.setDefault(Locale.GERMANY);
    try {
      week = period(opts, ReportOptsActivity.WEEKLY);
      ((Spinner) week.findViewById(R.id.spinner2)).setSelection(0); // 2019
      // Lets the year change reach the week spinner before its first position is chosen.
      PricesTest.idle();
      ((Spinner) week.findViewById(R.id.spinner1)).setSelection(0);
      long weekOne = new GregorianCalendar(2018, Calendar.DECEMBER, 31).getTimeInMillis();
      // The week label is "KW", the number, two spaces, then the range from Monday midnight to 156
      // hours later (Sunday noon) in brackets.
      assertEquals("KW 1  (" + DateUtils.formatDateRange(app, weekOne, weekOne + 156 * DateUtils.HOUR_IN_MILLIS,
          DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_ABBREV_MONTH) + ")",
          ((Spinner) week.findViewById(R.id.spinner1)).getSelectedItem());
      PricesTest.ok(week);
      // The stored week is Monday, December 31, 2018, at midnight in the default time zone.
      assertEquals(weekOne, SLApp.getPrefs().getLong(ReportOptsActivity.KEY_REPORT_WEEK, 0));
    } finally {
      Locale.setDefault(locale);
    }
  }

  @Test
  public void periodsNeverChosenAreTheCurrentOnes() {
    PricesTest.entry("Milk", SLApp.getInstance().createShop("Shop A", "", ""), 1f, "", 0);
    ReportOptsActivity opts = options();
    // Walks every type from MONTHLY to CUSTOM by position without opening a dialog; Milk, entered
    // with 0 as its last argument, is in each default period.
    for (int type = ReportOptsActivity.MONTHLY; type <= ReportOptsActivity.CUSTOM; type++) {
      ((Spinner) opts.findViewById(R.id.report_type)).setSelection(type);
      assertEquals(total(1f), report(opts));
    }
  }

  /** The report options as MainActivity's menu opens them. */
  private static ReportOptsActivity options() {
    // The platform's clock (Time.setToNow) starts in 1970 under Robolectric: set it to now.
    SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
    return PricesTest.open(R.id.menu_generate_report, ReportOptsActivity.class);
  }

  /** Chooses the report type and opens its period dialog. */
  private static Dialog period(ReportOptsActivity opts, int type) {
    ((Spinner) opts.findViewById(R.id.report_type)).setSelection(type);
    // Lets the type spinner's listener run before the date button is clicked.
    PricesTest.idle();
    opts.findViewById(R.id.date).performClick();
    // The date button opens the dialog for the type just chosen, which is the latest dialog.
    return ShadowDialog.getLatestDialog();
  }

  private static void pick(DatePicker picker, int daysAgo) {
    Calendar day = Calendar.getInstance();
    // Counts back from today; Calendar carries across month and year, so 10 days back from March 5
    // gives February 23 or 24.
    day.add(Calendar.DAY_OF_YEAR, -daysAgo);
    picker.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
  }

  /** The total the report shows for the chosen options. */
  private static String report(ReportOptsActivity opts) {
    opts.findViewById(R.id.generate).performClick();
    ReportActivity report = Robolectric.buildActivity(ReportActivity.class,
        shadowOf(opts).getNextStartedActivity()).setup().get();
    return ((TextView) report.findViewById(R.id.total)).getText().toString();
  }

  private String total(float sum) {
    // Built as the report screen's total line: label, colon, space, then the currency string, e.g.
    // total(12f) for the 4 + 8 case.
    return app.getString(R.string.total) + ": " + Helpers.currencyToString(sum);
  }

  @Test
  public void statisticsBarsHoldEachPeriodsOwnSpending() throws Exception {
    SLApp db = SLApp.getInstance();
    long shopA = db.createShop("Shop A", "", "");
    long shopB = db.createShop("Shop B", "", "");
    PricesTest.entry("Milk", shopA, 2f, "", 0);
    PricesTest.entry("Cheese", shopA, 3f, "", 0);
    PricesTest.entry("Bread", shopB, 4f, "", 0);
    db.setItemCategory("Milk", db.idForName("categories", "Dairy"));
    db.setItemCategory("Cheese", db.idForName("categories", "Dairy"));
    db.setItemCategory("Bread", db.idForName("categories", "Bread and bakery"));
    SLApp.getPrefs().edit().putBoolean("FIRST_CALL_STATS", false).apply();
    StatsActivity stats = PricesTest.open(R.id.menu_stats, StatsActivity.class);
    ((TextView) stats.findViewById(R.id.count)).setText("3");

    // Days, weeks, months: today's spending in the last bar only, which is labelled with today's
    // day, week or month (from 1). Stacked bars add up the later series (Dairy is 2 + 3).
    Calendar today = Calendar.getInstance();
    int[] labels = { today.get(Calendar.DAY_OF_YEAR), today.get(Calendar.WEEK_OF_YEAR),
        today.get(Calendar.MONTH) + 1 };
    for (int interval = 0; interval < 3; interval++) {
      // With three bars per series, all three entries fall in today's bar, the last one: 2 + 3 + 4
      // = 9; stacking 0 yields one untitled series.
      assertEquals(Arrays.asList(": 0 0 9"), bars(stats, interval, 0));
      // The renderer lives in XYChart's mRenderer field, read by reflection.
      XYMultipleSeriesRenderer renderer = (XYMultipleSeriesRenderer) field(XYChart.class, "mRenderer", chart(stats));
      // X value 2.0 is the third bar, today's, so its label is today's number for the interval.
      assertEquals(Integer.toString(labels[interval]), renderer.getXTextLabel(2.0));
      // Stacked by category: Bread and bakery reads 4 on top of Dairy's 5, giving 9.
      assertEquals(Arrays.asList("Bread and bakery: 0 0 9", "Dairy: 0 0 5"), bars(stats, interval, 1));
      // By shop: Shop B's 4 sits on Shop A's 2 + 3, giving 9 for the first series.
      assertEquals(Arrays.asList("Shop A: 0 0 9", "Shop B: 0 0 4"), bars(stats, interval, 2));
    }
    PricesTest.entry("Tea", shopB, 5f, "", 1);
    // Tea, entered with 1 as its last argument, lands in the middle daily bar as 5; the last bar
    // keeps 9.
    assertEquals(Arrays.asList(": 0 5 9"), bars(stats, 0, 0));
  }

  /** The dataset a chart holds (XYChart's mDataset). */
  static XYMultipleSeriesDataset dataset(Object chart) throws Exception {
    // Throws if XYChart declares no field of that name.
    return (XYMultipleSeriesDataset) field(XYChart.class, "mDataset", chart);
  }

  private static Object field(Class<?> type, String name, Object of) throws Exception {
    Field field = type.getDeclaredField(name);
    // getDeclaredField finds non-public fields too; setAccessible lifts the access check so get
    // can read them.
    field.setAccessible(true);
    return field.get(of);
  }

  /** The chart the statistics screen shows. */
  private static Object chart(StatsActivity stats) throws Exception {
    // The chart view is the graph container's first child, and its chart sits in GraphicalView's
    // mChart field.
    return field(GraphicalView.class, "mChart", ((ViewGroup) stats.findViewById(R.id.graph)).getChildAt(0));
  }

  /** Each series of the chart for an interval and stacking type: its title and bar heights. */
  private static List<String> bars(StatsActivity stats, int interval, int stacking)
      throws Exception {
    ((Spinner) stats.findViewById(R.id.interval_type)).setSelection(interval);
    ((Spinner) stats.findViewById(R.id.stacking_type)).setSelection(stacking);
    // Lets the spinner listeners redraw before the chart is fetched, so the dataset read belongs
    // to the new selection.
    PricesTest.idle();
    XYMultipleSeriesDataset dataset = dataset(chart(stats));
    List<String> bars = new ArrayList<String>();
    for (int s = 0; s < dataset.getSeriesCount(); s++) {
      XYSeries series = dataset.getSeriesAt(s);
      StringBuilder line = new StringBuilder(series.getTitle() + ":");
      for (int i = 0; i < series.getItemCount(); i++) {
        // Heights are cut to whole numbers; a bar of 2.5 would read 2.
        line.append(' ').append((int) series.getY(i));
      }
      bars.add(line.toString());
    }
    return bars;
  }
}
