/*
 * Lets the user choose a report period (a month, a calendar week or a custom date range) and a
 * breakdown, saves each choice to mPrefs at once, and opens ReportActivity with them. onCreate
 * builds the list of selectable years and restores both spinners. onItemSelected stores spinner
 * changes and, for the report type, redraws the date button. The date button opens one of three
 * dialogs whose ids are the report types' title strings; onPrepareDialog loads saved values into
 * them before each showing, and their OK handlers store the new period and call updateTimeButton.
 * The generate button reads the same keys, falling back to the current period.
 */
package de.ixsatro.slf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.text.format.Time;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.Spinner;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;

public final class ReportOptsActivity extends ThemedActivity
    implements OnClickListener, OnItemSelectedListener {
  
  /**
   * Report types, equal to positions in the report type spinner and used as indexes into the
   * dialog id array in onClick.
   */
  public static final int MONTHLY = 0;
  public static final int WEEKLY = 1;
  public static final int CUSTOM = 2;
  
  /**
   * Breakdown choices, equal to positions in the breakdown spinner; the chosen one goes to
   * ReportActivity under KEY_BREAKDOWN_TYPE.
   */
  public static final int BREAKDOWN_NO = 0;
  public static final int BREAKDOWN_CATEGORY = 1;
  public static final int BREAKDOWN_SHOP = 2;
  public static final int BREAKDOWN_ARTICLE = 3;
  
  private Spinner mReportSpinner;
  private Button mDateButton;
  /**
   * Years offered by both year spinners, ascending from the year of the earliest price to the
   * current year; the month and week OK handlers map spinner positions back to years through it.
   */
  private final ArrayList<Integer> mYearArray = new ArrayList<Integer>();
  /**
   * Preference keys, also used as the extra names of the intent sent to ReportActivity; the date
   * values are epoch milliseconds.
   */
  public static final String KEY_REPORT_TYPE = "report_type";
  public static final String KEY_REPORT_MONTH = "report_month";
  public static final String KEY_REPORT_WEEK = "report_week";
  public static final String KEY_REPORT_CUSTOM1 = "report_custom1";
  public static final String KEY_REPORT_CUSTOM2 = "report_custom2";
  public static final String KEY_BREAKDOWN_TYPE = "breakdown";
  /**
   * 518,400,000 ms, which fits in an int; added to a Monday's time it gives the Sunday shown at
   * the end of a week label.
   */
  private static final int SIX_DAYS_IN_MILLIS = 6 * 24 * 60 * 60 * 1000;
  
  private final int mFirstDayInWeek =
    new GregorianCalendar().getFirstDayOfWeek();
  
  @Override protected void onCreate(final Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.report_opts);
    final SLApp app = SLApp.getInstance();
    // The first row's third column gives the earliest timestamp; with no rows the current time is
    // used, so only the current year is offered.
    final Cursor extraBorders = app.getExtraPriceTimeBorders();
    final Time t = new Time();
    t.setToNow();
    final int upperLimit = t.year;
    final long firstPriceDate = extraBorders.moveToFirst() ?
        extraBorders.getLong(2) : t.toMillis(false);
    extraBorders.close();
    t.set(firstPriceDate);
    // One entry per year, both ends included: an earliest price two years back yields three
    // entries.
    for (int lowerLimit = t.year; lowerLimit <= upperLimit; lowerLimit++)
      mYearArray.add(lowerLimit);
    
    mReportSpinner = (Spinner) findViewById(R.id.report_type);
    // The listener is attached before the saved type is restored, so the restored selection
    // reaches onItemSelected, which redraws the date button.
    mReportSpinner.setOnItemSelectedListener(this);
    mDateButton = (Button) findViewById(R.id.date);
    mDateButton.setOnClickListener(this);
    mReportSpinner.setSelection(mPrefs.getInt(KEY_REPORT_TYPE, MONTHLY));
    final Spinner breakdownSpinner = (Spinner) findViewById(R.id.breakdown);
    breakdownSpinner.setSelection(mPrefs.getInt(KEY_BREAKDOWN_TYPE, BREAKDOWN_NO));
    breakdownSpinner.setOnItemSelectedListener(this);
    breakdownSpinner.setSelection(mPrefs.getInt(KEY_BREAKDOWN_TYPE, BREAKDOWN_NO));
    findViewById(R.id.generate).setOnClickListener(this);
  }

  @Override public void onClick(final View view) {
    switch (view.getId()) {
    case R.id.date:
      // The clamped type picks the dialog; the string ids double as dialog ids, matched in
      // onCreateDialog and onPrepareDialog.
      final int selectedItem = getReportType();
      final int[] resources = {
          R.string.report_monthly,
          R.string.report_weekly,
          R.string.report_custom
      };
      showDialog(resources[selectedItem]);
      break;
    case R.id.generate:
      final int reportType = getReportType();
      final Spinner breakdownSpinner = (Spinner) findViewById(R.id.breakdown);
      final int breakdown = breakdownSpinner.getSelectedItemPosition();
      final Intent intent = new Intent(this, ReportActivity.class)
        .putExtra(KEY_REPORT_TYPE, reportType)
        .putExtra(KEY_BREAKDOWN_TYPE, breakdown);
      // A period never chosen is the current one, as the button shows it: this month, this week
      // from its Monday, today.
      final Time now = new Time();
      now.setToNow();
      switch (reportType) {
      case MONTHLY:
        // Midnight of the first of this month, the same form the month dialog stores.
        now.set(1, now.month, now.year);
        final long month = mPrefs.getLong(KEY_REPORT_MONTH, now.toMillis(false));
        intent.putExtra(KEY_REPORT_MONTH, month);
        break;
      case WEEKLY:
        // Time.weekDay counts from Sunday as 0, so (weekDay + 6) % 7 is the number of days since
        // Monday: Sunday gives 6, Wednesday 2, Monday 0. A day number of zero or less is carried
        // into the prior month by toMillis.
        now.set(now.monthDay - (now.weekDay + 6) % 7, now.month, now.year);
        final long week = mPrefs.getLong(KEY_REPORT_WEEK, now.toMillis(false));
        intent.putExtra(KEY_REPORT_WEEK, week);
        break;
      case CUSTOM:
        // Today at midnight serves as both ends when no custom range is saved.
        now.set(now.monthDay, now.month, now.year);
        final long custom1 = mPrefs.getLong(KEY_REPORT_CUSTOM1, now.toMillis(false));
        final long custom2 = mPrefs.getLong(KEY_REPORT_CUSTOM2, now.toMillis(false));
        intent.putExtra(KEY_REPORT_CUSTOM1, custom1)
            .putExtra(KEY_REPORT_CUSTOM2, custom2);
        break;
      }
      startActivity(intent);
      break;
    }
  }

  /**
   * Clamps the spinner position into MONTHLY..CUSTOM, so INVALID_POSITION (-1) becomes MONTHLY and
   * the array in onClick is never indexed out of range.
   */
  private int getReportType() {
    return Math.min(Math.max(MONTHLY, mReportSpinner.getSelectedItemPosition()), CUSTOM);
  }
  
  /**
   * Reads a stored date, defaulting to the current moment rather than to the start of a period.
   */
  private long getDate(final String what) {
    return mPrefs.getLong(what, System.currentTimeMillis());
  }
  
  private void updateTimeButton() {
    updateTimeButton(getReportType());
  }
  
  /**
   * Writes the period of the given type onto the date button: custom as a date range, monthly as
   * month name and year, weekly as "KW" with the week number and its dates. onItemSelected passes
   * the new spinner position straight in.
   */
  private void updateTimeButton(final int reportType) {
    final Time t = new Time();
    switch (reportType) {
    case CUSTOM:
      // With nothing saved, both ends fall on now, so the button shows just today.
      final long custom1 = mPrefs.getLong(KEY_REPORT_CUSTOM1,
        System.currentTimeMillis());
      final long custom2 = mPrefs.getLong(KEY_REPORT_CUSTOM2,
          System.currentTimeMillis());
      mDateButton.setText(DateUtils.formatDateRange(this, custom1, custom2,
          DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR
          | DateUtils.FORMAT_ABBREV_MONTH));
      break;
    case MONTHLY:
      final long month = getDate(KEY_REPORT_MONTH);
      t.set(month);
      mDateButton.setText(t.format("%B %Y"));
      break;
    case WEEKLY:
      // A week never chosen is the current one from its Monday, as onClick reports it.
      t.setToNow();
      t.set(t.monthDay - (t.weekDay + 6) % 7, t.month, t.year);
      final long week = mPrefs.getLong(KEY_REPORT_WEEK, t.toMillis(false));
      t.set(week);
      final GregorianCalendar c = new GregorianCalendar();
      // c ends on the Monday of the stored week, and its WEEK_OF_YEAR gives the number shown after
      // "KW".
      getFirstDayOfWeek(t.year, t.getWeekNumber(), c);
      // The range ends at the next Monday's midnight, which it shows as exclusive: Mon – Sun.
      t.monthDay += 7;
      mDateButton.setText("KW " + c.get(Calendar.WEEK_OF_YEAR) + "  (" +
          DateUtils.formatDateRange(this, week, t.toMillis(false),
          DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR
          | DateUtils.FORMAT_ABBREV_MONTH) + ")");
      break;
    }
  }
  
  /**
   * Goes back day by day to the Monday of the given year and week, into December of the prior
   * year when the week begins there.
   */
  private long getFirstDayOfWeek(final int year, final int week, final GregorianCalendar cal) {
    // The caller's calendar is changed in place; fields not set here, such as the time of day,
    // keep their values.
    cal.set(Calendar.YEAR, year);
    cal.set(Calendar.WEEK_OF_YEAR, week);
    while (cal.get(Calendar.DAY_OF_WEEK) != Calendar.MONDAY)
      cal.add(Calendar.DAY_OF_YEAR, -1);
    return cal.getTimeInMillis();
  }
  
  /**
   * Fills adapter with labels for weeks 1 to 52 of year, each "KW n" followed by its
   * Monday-to-Sunday dates. Position p holds week p + 1, which the weekly OK handler and
   * getWeekOfYear rely on.
   */
  private void generateCalendarWeekArray(final int year, final ArrayAdapter<String> adapter) {
    adapter.clear();
    for (int week = 1; week <= 52; week++) {
      // A fresh calendar on each pass, so one week's stepping back does not shift the next; it
      // keeps the current time of day.
      final GregorianCalendar c = new GregorianCalendar();
      c.set(Calendar.YEAR, year);
      c.set(Calendar.WEEK_OF_YEAR, week);
      while (c.get(Calendar.DAY_OF_WEEK) != Calendar.MONDAY)
        c.add(Calendar.DAY_OF_YEAR, -1);
      final long firstDay = c.getTimeInMillis();
      adapter.add("KW " + week + "  (" + DateUtils.formatDateRange(this, firstDay,
          firstDay + SIX_DAYS_IN_MILLIS, DateUtils.FORMAT_SHOW_DATE
          | DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_ABBREV_MONTH) + ")");
    }
  }

  /**
   * Builds each dialog once per id. The values it shows are loaded in onPrepareDialog, which runs
   * before every showing.
   */
  @Override protected Dialog onCreateDialog(final int id) {
    final Context context;
    // Below HONEYCOMB the inflater and builder use a wrapper with the platform's default theme;
    // from HONEYCOMB on they use the activity itself.
    if (SLApp.apiLevel() < Build.VERSION_CODES.HONEYCOMB) {
      context = new ContextThemeWrapper(this, android.R.style.Theme);
    } else context = this;
    final LayoutInflater factory = LayoutInflater.from(context);
    final AlertDialog.Builder builder = new AlertDialog.Builder(context);
    switch (id) {
    case R.string.report_monthly:
      final View dialog1 = factory.inflate(R.layout.dialog_two_spinners, null);
      final Spinner monSpin = (Spinner) dialog1.findViewById(R.id.spinner1);
      final Spinner yeaSpin = (Spinner) dialog1.findViewById(R.id.spinner2);
      final Time t = new Time();
      // Stepping t.month through a year that starts in January yields the twelve localized month
      // names in order, so index 0 is January, as in Time.month.
      t.set(1, Calendar.JANUARY, 2011);
      final String[] monthNames = new String[12];
      for (int month = 0; month < 12; month++) {
        monthNames[month] = t.format("%B");
        t.month++;
      }
      final ArrayAdapter<String> monthAdapter =
          new ArrayAdapter<String>(context,
            android.R.layout.simple_spinner_item, monthNames);
      monthAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
      monSpin.setAdapter(monthAdapter);
      final ArrayAdapter<Integer> yearAdapter =
          new ArrayAdapter<Integer>(context,
            android.R.layout.simple_spinner_item, mYearArray);
      yearAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
      yeaSpin.setAdapter(yearAdapter);
      builder.setView(dialog1).setTitle(R.string.report_monthly)
        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
          public void onClick(final DialogInterface dialog, final int which) {
            final int month = monSpin.getSelectedItemPosition();
            final int year = mYearArray.get(yeaSpin.getSelectedItemPosition());
            final Time t = new Time();
            // Stores midnight of the first of the chosen month.
            t.set(1, month, year);
            mPrefs.edit()
              .putLong(KEY_REPORT_MONTH, t.toMillis(false)).apply();
            updateTimeButton();
          }
        }).setNegativeButton(android.R.string.cancel, null);
      break;
    case R.string.report_weekly:
      final View dialog2 = factory.inflate(R.layout.dialog_two_spinners, null);
      final Spinner weekSpin = (Spinner) dialog2.findViewById(R.id.spinner1);
      final Spinner yeaSpin2 = (Spinner) dialog2.findViewById(R.id.spinner2);
      final ArrayList<String> weekDesc = new ArrayList<String>();
      final ArrayAdapter<String> weekAdapter =
        new ArrayAdapter<String>(context, android.R.layout.simple_spinner_item, weekDesc);
      weekAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
      weekSpin.setAdapter(weekAdapter);
      final ArrayAdapter<Integer> yearAdapter2 =
        new ArrayAdapter<Integer>(context, android.R.layout.simple_spinner_item, mYearArray);
      yearAdapter2.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
      yeaSpin2.setAdapter(yearAdapter2);
      // Each change of year rebuilds the week labels, because their dates differ from year to
      // year.
      yeaSpin2.setOnItemSelectedListener(new OnItemSelectedListener() {
        @Override public void onItemSelected(final AdapterView<?> parent, final View view,
              final int position, final long id) {
          generateCalendarWeekArray(yearAdapter2.getItem(position), weekAdapter);
        }

        @Override public void onNothingSelected(final AdapterView<?> parent) {
        }
      });
      builder.setView(dialog2).setTitle(R.string.report_weekly)
        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
          public void onClick(final DialogInterface dialog, final int which) {
            // Spinner position 0 is week 1.
            final int week = weekSpin.getSelectedItemPosition() + 1;
            final int year = mYearArray.get(yeaSpin2.getSelectedItemPosition());
            final GregorianCalendar cal = new GregorianCalendar();
            cal.set(Calendar.YEAR, year);
            cal.set(Calendar.WEEK_OF_YEAR, week);
            while (cal.get(Calendar.DAY_OF_WEEK) != Calendar.MONDAY)
              cal.add(Calendar.DAY_OF_YEAR, -1);
            // The week starts at Monday's midnight, where that day's entries lie.
            cal.set(Calendar.HOUR_OF_DAY, 0);
            cal.set(Calendar.MINUTE, 0);
            cal.set(Calendar.SECOND, 0);
            cal.set(Calendar.MILLISECOND, 0);
            mPrefs.edit().putLong(KEY_REPORT_WEEK, cal.getTimeInMillis())
              .apply();
            updateTimeButton();
          }
        }).setNegativeButton(android.R.string.cancel, null);
      break;
    case R.string.report_custom:
      final View dialog3 = factory.inflate(R.layout.dialog_two_dates, null);
      builder.setView(dialog3).setTitle(R.string.report_custom)
        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
          public void onClick(final DialogInterface d, final int which) {
            final DatePicker date1 = (DatePicker) dialog3.findViewById(R.id.date1);
            final DatePicker date2 = (DatePicker) dialog3.findViewById(R.id.date2);
            final Time t = new Time();
            t.set(date1.getDayOfMonth(), date1.getMonth(), date1.getYear());
            final long time1 = t.toMillis(false);
            t.set(date2.getDayOfMonth(), date2.getMonth(), date2.getYear());
            final long time2 = t.toMillis(false);
            mPrefs.edit()
              .putLong(KEY_REPORT_CUSTOM1, Math.min(time1, time2))
              .putLong(KEY_REPORT_CUSTOM2, Math.max(time1, time2)).apply();
            updateTimeButton();
          }
        }).setNegativeButton(android.R.string.cancel, null);
    }
    return builder.create();
  }
  
  /**
   * Spinner index for year. A year missing from the list gives indexOf -1, which is raised to 0
   * and selects the earliest year.
   */
  private int getIndexInYearArray(final int year) {
    return Math.min(Math.max(mYearArray.indexOf(year), 0), mYearArray.size() - 1);
  }
  
  /**
   * Turns a stored week start into a spinner position: week n sits at position n - 1, matching
   * generateCalendarWeekArray.
   */
  private int getWeekOfYear(final long millis) {
    final GregorianCalendar cal = new GregorianCalendar();
    cal.setTimeInMillis(millis);
    return cal.get(GregorianCalendar.WEEK_OF_YEAR) - 1;
  }
  
  @Override protected void onPrepareDialog(final int id, final Dialog dialog) {
    final Time t = new Time();
    switch (id) {
    case R.string.report_custom:
      // Without a saved range the pickers show six days ago through today.
      long start = mPrefs.getLong(KEY_REPORT_CUSTOM1,
        System.currentTimeMillis() - SIX_DAYS_IN_MILLIS);
      t.set(start);
      ((DatePicker) dialog.findViewById(R.id.date1)).init(t.year, t.month, t.monthDay, null);
      start = mPrefs.getLong(KEY_REPORT_CUSTOM2, System.currentTimeMillis());
      t.set(start);
      ((DatePicker) dialog.findViewById(R.id.date2)).init(t.year, t.month, t.monthDay, null);
      break;
    case R.string.report_monthly:
      final long month = getDate(KEY_REPORT_MONTH);
      // t.month is 0-based, matching the positions of the month spinner.
      t.set(month);
      ((Spinner) dialog.findViewById(R.id.spinner1)).setSelection(t.month);
      ((Spinner) dialog.findViewById(R.id.spinner2)).setSelection(getIndexInYearArray(t.year));
      break;
    case R.string.report_weekly:
      final long week = getDate(KEY_REPORT_WEEK);
      t.set(week);
      final Spinner sweek = (Spinner) dialog.findViewById(R.id.spinner1);
      final ArrayAdapter<String> adapter = (ArrayAdapter<String>) sweek.getAdapter();
      // The week list is rebuilt for the stored week's year before selecting, because the adapter
      // may still hold another year's labels from an earlier showing.
      generateCalendarWeekArray(t.year, adapter);
      sweek.setSelection(getWeekOfYear(week));
      ((Spinner) dialog.findViewById(R.id.spinner2)).setSelection(getIndexInYearArray(t.year));
      break;
    }
  }

  @Override public void onNothingSelected(final AdapterView<?> parent) {
  }

  /**
   * Stores the new position of whichever spinner changed; a report type change also redraws the
   * date button for that type.
   */
  @Override public void onItemSelected(final AdapterView<?> parent,
        final View view, final int pos, final long id) {
    switch (parent.getId()) {
    case R.id.report_type:
      mPrefs.edit().putInt(KEY_REPORT_TYPE, pos).apply();
      updateTimeButton(pos);
      break;
    case R.id.breakdown:
      mPrefs.edit().putInt(KEY_BREAKDOWN_TYPE, pos).apply();
    }
  }

}
