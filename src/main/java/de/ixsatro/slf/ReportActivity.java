/*
 * Reads the report type and its period from the intent extras, turns them into a start and an end
 * in milliseconds, and titles the screen with the formatted range. The same two bounds feed
 * SLApp.getExtraReport for the total and, when the breakdown extra selects a column,
 * getExtraReportBreakdown for the per-name lines. Breakdown rows are grouped by name in a TreeMap,
 * so equal names merge and the lines come out in string order.
 */
package de.ixsatro.slf;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Map;
import java.util.TreeMap;

/**
 * Shows the spending of the period ReportOptsActivity chose: the total and, with a breakdown, one
 * line per category, shop or article. The upper bound of the period is exclusive.
 */
public final class ReportActivity extends ThemedActivity {

  /** Breakdown spinner position to the column the report is broken down by. */
  private static final String[] BREAKDOWN_KEYS = {
      null, SLApp.KEY_CATEGORY_ID, SLApp.KEY_SHOP_ID, SLApp.KEY_GOOD_ID
  };

  @Override protected void onCreate(final Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.report);
    final Intent intent = getIntent();
    final Calendar from = Calendar.getInstance();
    final Calendar to = Calendar.getInstance();
    final int title;
    // A missing type extra, or any value that matches no case, takes the monthly branch.
    switch (intent.getIntExtra(ReportOptsActivity.KEY_REPORT_TYPE, ReportOptsActivity.MONTHLY)) {
    case ReportOptsActivity.WEEKLY:
      from.setTimeInMillis(intent.getLongExtra(ReportOptsActivity.KEY_REPORT_WEEK, 0));
      to.setTimeInMillis(from.getTimeInMillis());
      // Example: a week starting on day 1 gives an end on day 8, so days 1 to 7 are covered.
      to.add(Calendar.DAY_OF_YEAR, 7);
      title = R.string.report_weekly;
      break;
    case ReportOptsActivity.CUSTOM:
      from.setTimeInMillis(intent.getLongExtra(ReportOptsActivity.KEY_REPORT_CUSTOM1, 0));
      to.setTimeInMillis(intent.getLongExtra(ReportOptsActivity.KEY_REPORT_CUSTOM2, 0));
      // The second custom extra is the last day to include, so one day is added; equal extras
      // cover exactly that one day.
      to.add(Calendar.DAY_OF_YEAR, 1);
      title = R.string.report_custom;
      break;
    default:
      from.setTimeInMillis(intent.getLongExtra(ReportOptsActivity.KEY_REPORT_MONTH, 0));
      to.setTimeInMillis(from.getTimeInMillis());
      // Calendar.add keeps the day of month where the next month has it and clamps it otherwise.
      to.add(Calendar.MONTH, 1);
      title = R.string.report_monthly;
    }
    // Title, total and breakdown all use these two values, so they describe the same period.
    final long start = from.getTimeInMillis();
    final long end = to.getTimeInMillis();
    ((TextView) findViewById(R.id.title)).setText(getString(title) + ": "
        + DateUtils.formatDateRange(this, start, end, DateUtils.FORMAT_SHOW_DATE
        | DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_ABBREV_MONTH));

    final SLApp app = SLApp.getInstance();
    Cursor c = app.getExtraReport(start, end);
    float total = 0;
    try {
      if (c.moveToFirst()) {
        // The total is the first column of the first row; an empty cursor leaves it at 0.
        total = c.getFloat(0);
      }
    } finally {
      c.close();
    }
    ((TextView) findViewById(R.id.total)).setText(getString(R.string.total) + ": "
        + Helpers.currencyToString(total));

    final ArrayList<String> lines = new ArrayList<String>();
    final int breakdown = intent.getIntExtra(ReportOptsActivity.KEY_BREAKDOWN_TYPE,
        ReportOptsActivity.BREAKDOWN_NO);
    // Values not above BREAKDOWN_NO or past the last key leave the list empty, so BREAKDOWN_KEYS
    // is never indexed beyond its end.
    if (breakdown > ReportOptsActivity.BREAKDOWN_NO && breakdown < BREAKDOWN_KEYS.length) {
      final TreeMap<String, Float> sums = new TreeMap<String, Float>();
      c = app.getExtraReportBreakdown(start, end, BREAKDOWN_KEYS[breakdown]);
      try {
        while (c.moveToNext()) {
          // Rows with a null name share the no_name label and so add into one entry.
          final String name = c.isNull(0) ? getString(R.string.no_name) : c.getString(0);
          final Float sum = sums.get(name);
          // Each row adds the product of its second and third columns; rows (A, 2, 1.5) and (A, 1,
          // 0.5) give A 3.5.
          sums.put(name, (sum == null ? 0 : sum) + c.getFloat(1) * c.getFloat(2));
        }
      } finally {
        c.close();
      }
      for (final Map.Entry<String, Float> e : sums.entrySet()) {
        lines.add(e.getKey() + ": " + Helpers.currencyToString(e.getValue()));
      }
    }
    ((ListView) findViewById(R.id.list)).setAdapter(new ArrayAdapter<String>(this,
        android.R.layout.simple_list_item_1, lines));
  }
}
