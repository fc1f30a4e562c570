package de.ixsatro.slf;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.Arrays;
import java.util.Calendar;

import org.junit.Test;
import org.robolectric.Robolectric;

/** Job 22: report options lead to the report of the chosen period. */
public class ReportTest extends AppTest {

  @Test
  public void monthReportShowsTotalAndShopBreakdown() {
    SLApp db = SLApp.getInstance();
    long shopA = db.createShop("Shop A", "", "");
    long shopB = db.createShop("Shop B", "", "");
    db.addExtraInfo("Milk", shopA, 1.5f, false, "", "l", "", 2f);
    db.addExtraInfo("Bread", shopB, 2f, false, "", "", "", 1f);
    Calendar month = Calendar.getInstance();
    month.set(month.get(Calendar.YEAR), month.get(Calendar.MONTH), 1, 0, 0, 0);
    SLApp.getPrefs().edit().putLong(ReportOptsActivity.KEY_REPORT_MONTH, month.getTimeInMillis()).apply();

    ReportOptsActivity opts = Robolectric.buildActivity(ReportOptsActivity.class).setup().get();
    ((Spinner) opts.findViewById(R.id.breakdown)).setSelection(ReportOptsActivity.BREAKDOWN_SHOP);
    opts.findViewById(R.id.generate).performClick();
    Intent report = shadowOf(opts).getNextStartedActivity();
    ReportActivity screen = Robolectric.buildActivity(ReportActivity.class, report).setup().get();

    assertEquals(screen.getString(R.string.total) + ": " + Helpers.currencyToString(5f),
        ((TextView) screen.findViewById(R.id.total)).getText().toString());
    ListView lines = (ListView) screen.findViewById(R.id.list);
    assertEquals(Arrays.asList("Shop A: " + Helpers.currencyToString(3f),
        "Shop B: " + Helpers.currencyToString(2f)),
        Arrays.asList(lines.getAdapter().getItem(0), lines.getAdapter().getItem(1)));
  }
}
