/*
 * Draws a stacked bar chart of sums from SLApp over the last N days, calendar weeks or months. N
 * comes from the count field, and the interval and stacking come from two spinners. Every change
 * to these controls calls fillGraph. fillGraph aligns today's midnight to the period start and has
 * prepareSeries build one series per category or shop found in the whole range, or one unnamed
 * series. It then fills each bar with sums and swaps in a new chart view. mIntervalType and
 * mStackingType carry the spinner choices from the listeners to fillGraph.
 */
package de.ixsatro.slf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.FrameLayout;
import android.widget.Spinner;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;

import org.achartengine.GraphicalView;
import org.achartengine.chart.BarChart;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;

public final class StatsActivity extends ThemedActivity {

    /**
     * Draws only the custom text labels on the x axis, not the numeric ones. Each label gets a
     * 4-pixel tick below the plot and its text 12 pixels under the bottom edge, at x = left +
     * (label - minX) * xPixelsPerUnit. For example, with left 50, minX 0 and 20 pixels per unit,
     * label 2 lands at x 90.
     */
    private final class StatsBarChart extends BarChart {
	public StatsBarChart(final XYMultipleSeriesDataset dataset,
		final XYMultipleSeriesRenderer renderer) {
	    super(dataset, renderer, Type.STACKED);
	}

	@Override
	protected void drawXLabels(final List<Double> xLabels,
		final Double[] xTextLabels, final Canvas canvas,
		final Paint paint, final int left, final int top,
		final int bottom, final double xPixelsPerUnit,
		final double minX) {
	    if (mRenderer.isShowLabels()) {
		paint.setColor(mRenderer.getLabelsColor());
		for (final Double xTextLabel : xTextLabels) {
		    final float xLabel = (float) (left + ((xTextLabel - minX) * xPixelsPerUnit));
		    canvas.drawLine(xLabel, bottom, xLabel, bottom + 4, paint);
		    drawText(canvas, mRenderer.getXTextLabel(xTextLabel),
			    xLabel, bottom + 12, paint, 0);
		}
	    }
	}
    }

    private FastKbdView mCountEdit;
    private float mFontHeight;
    private FrameLayout mGraphFrame;
    private SLApp mApp;
    /**
     * Holds a Calendar field constant, which fillGraph uses both to align the calendar and to step
     * it.
     */
    private int mIntervalType;
    private String mDay;
    private String mCalWeek;
    private String mMonth;

    /**
     * Holds a spinner position that is compared with the STACKING_ constants.
     */
    private int mStackingType;

    private static final String PREF_FIRST_CALL = "FIRST_CALL_STATS";

    /**
     * Default font height.
     */
    private static final int DEFAULT_FONT_HEIGHT = 16;

    /**
     * The constant for stacking type no stacking.
     */
    private static final int STACKING_NO = 0;

    /**
     * The constant for stacking type item categories.
     */
    private static final int STACKING_ITEM_CATS = 1;

    /**
     * The constant for stacking type shops.
     */
    private static final int STACKING_SHOPS = 2;

    /**
     * The available chart colors.
     */
    private static final int[] COLORS = { Color.BLUE, Color.RED, Color.MAGENTA,
	    Color.GREEN, Color.YELLOW };

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
	setContentView(R.layout.stats);

	final DisplayMetrics dm = new DisplayMetrics();
	getWindowManager().getDefaultDisplay().getMetrics(dm);
	// Scales the font height to the screen, so a density of 1.5 gives 16 * 1.5 = 24 pixels.
	mFontHeight = DEFAULT_FONT_HEIGHT * dm.density;

	mDay = getString(R.string.day);
	mCalWeek = getString(R.string.calendar_week);
	mMonth = getString(R.string.month);
	mApp = SLApp.getInstance();

	mGraphFrame = (FrameLayout) findViewById(R.id.graph);

	mCountEdit = (FastKbdView) findViewById(R.id.count);
	mCountEdit.setKbdIds(R.xml.kbd_qty, -1);
	mCountEdit.setUseFastEditor(true);
	// Any change to the count redraws the chart.
	mCountEdit.setOnItemSelectedListener(new OnItemSelectedListener() {
	    @Override
	    public void onItemSelected(final AdapterView<?> parent,
		    final View view, final int position, final long id) {
		fillGraph();
	    }

	    @Override
	    public void onNothingSelected(final AdapterView<?> parent) {
	    }
	});

	final Spinner intervalType = (Spinner) findViewById(R.id.interval_type);
	intervalType
		.setOnItemSelectedListener(new OnItemSelectedListener() {
		    @Override
		    public void onItemSelected(final AdapterView<?> parent,
			    final View view, final int position, final long id) {
			// Any other position leaves the previous interval in place.
			switch (position) {
			case 0:
			    mIntervalType = Calendar.DAY_OF_YEAR;
			    break;
			case 1:
			    mIntervalType = Calendar.WEEK_OF_YEAR;
			    break;
			case 2:
			    mIntervalType = Calendar.MONTH;
			    break;
			}
			fillGraph();
		    }

		    @Override
		    public void onNothingSelected(final AdapterView<?> parent) {
			mIntervalType = Calendar.DAY_OF_YEAR;
			fillGraph();
		    }
		});

	final Spinner stackingType = (Spinner) findViewById(R.id.stacking_type);
	stackingType
		.setOnItemSelectedListener(new OnItemSelectedListener() {
		    @Override
		    public void onItemSelected(final AdapterView<?> parent,
			    final View view, final int position, final long id) {
			// The position is used directly as a STACKING_ constant, so the spinner entries must
			// be ordered none, categories, shops.
			mStackingType = position;
			fillGraph();
		    }

		    @Override
		    public void onNothingSelected(final AdapterView<?> parent) {
		    }
		});

	final SharedPreferences prefs = mPrefs;
	// The key's presence, not its value, records the first call. It is written before showDialog,
	// so the help dialog appears only once.
	if (!prefs.contains(PREF_FIRST_CALL)) {
	    prefs.edit().putBoolean(PREF_FIRST_CALL, false).apply();
	    showDialog(0);
	}
    }

    /**
     * Adds series to dataset and renderer, stores them in series by key and appends each key to
     * seriesNames in cursor order; fillGraph later walks seriesNames to find the series. With no
     * stacking, a single series sits under the empty key and the legend is hidden.
     */
    private void prepareSeries(final long start, final long end,
	    final int stackingType, final HashMap<String, XYSeries> series,
	    final ArrayList<String> seriesNames, final XYMultipleSeriesDataset dataset,
	    final XYMultipleSeriesRenderer renderer) {
	switch (stackingType) {
	case STACKING_NO:
	    final XYSeries s = new XYSeries("");
	    series.put("", s);
	    dataset.addSeries(s);
	    renderer.addSeriesRenderer(new XYSeriesRenderer());
	    renderer.setShowLegend(false);
	    break;
	case STACKING_ITEM_CATS:
	case STACKING_SHOPS:
	default:
	    Cursor c = null;
	    try {
		// For categories the column is "item", for shops "shop_id"; for any other value col stays
		// null.
		String col = null;
		switch (stackingType) {
		case STACKING_ITEM_CATS:
		    col = "item";
		    break;
		case STACKING_SHOPS:
		    col = "shop_id";
		    break;
		}
		c = mApp.namesForTimePeriod(start, end, col);
		if (c != null) {
		    final int nameIdx = c.getColumnIndex("name");
		    // -1 when the result has no shop_id column
		    final int shopIdx = c.getColumnIndex("shop_id");
		    int colorIdx = 0;
		    renderer.setShowLegend(true);
		    while (c.moveToNext()) {
			final String name = c.getString(nameIdx);
			// Rows with a null name get no series. The key is the shop id when the cursor has a
			// shop_id column, and the name otherwise.
			if (name != null) {
			    String key;
			    if (-1 != shopIdx) {
				key = c.getString(shopIdx);
			    } else {
				key = name;
			    }
			    final XYSeries serie = new XYSeries(name);
			    series.put(key, serie);
			    dataset.addSeries(serie);
			    final XYSeriesRenderer r = new XYSeriesRenderer();
			    renderer.addSeriesRenderer(r);
			    // Colours cycle through COLORS, so the sixth series is blue again.
			    r.setColor(COLORS[colorIdx]);
			    ++colorIdx;
			    if (colorIdx == COLORS.length) {
				colorIdx = 0;
			    }
			    seriesNames.add(key);
			}
		    }
		}
	    } finally {
		// The finally block closes the cursor even when reading a row throws.
		if (c != null) {
		    c.close();
		}
	    }
	    break;
	}
    }

    private void fillGraph() {
	int count = SLEditActivity.editTextToInt(mCountEdit, 10);
	// A zero or negative count is raised to 1, so at least one bar is drawn.
	if (count <= 0) {
	    count = 1;
	}
	final int intervalType = mIntervalType;
	final int stackingType = mStackingType;

	final XYMultipleSeriesDataset dataset = new XYMultipleSeriesDataset();
	final XYMultipleSeriesRenderer renderer = new XYMultipleSeriesRenderer();
	renderer.setYAxisMin(0);
	renderer.setLegendTextSize(mFontHeight);
	renderer.setLabelsTextSize(mFontHeight);
	renderer.setShowLabels(true);

	final GregorianCalendar cal = new GregorianCalendar();
	cal.setTimeInMillis(System.currentTimeMillis());
	// Truncates today to midnight.
	cal.set(Calendar.HOUR_OF_DAY, 0);
	cal.set(Calendar.MINUTE, 0);
	cal.set(Calendar.SECOND, 0);
	cal.set(Calendar.MILLISECOND, 0);

	String xTitle = "";

	switch (intervalType) {
	case Calendar.DAY_OF_YEAR:
	    xTitle = mDay;
	    break;
	case Calendar.WEEK_OF_YEAR:
	    xTitle = mCalWeek;
	    // Weeks are aligned to the locale's first weekday and months to day 1, so the oldest bar
	    // covers a whole period. Days need only the midnight truncation.
	    cal.set(Calendar.DAY_OF_WEEK, cal.getFirstDayOfWeek());
	    break;
	case Calendar.MONTH:
	    xTitle = mMonth;
	    cal.set(Calendar.DAY_OF_MONTH, 1);
	    break;
	}

	renderer.setXTitle(xTitle);

	// Moves back count - 1 intervals to the start of the oldest bar's period. With count 3 and
	// days, the bars hold the day before yesterday, yesterday and today.
	cal.add(intervalType, -count + 1);

	// Start of the oldest bar; the loop below moves it forward bar by bar.
	long start = cal.getTimeInMillis();
	// The end of the last bar; the names are picked from the same range.
	final long end = System.currentTimeMillis();

	final HashMap<String, XYSeries> series = new HashMap<String, XYSeries>();
	final ArrayList<String> seriesNames = new ArrayList<String>();
	prepareSeries(start, end, stackingType, series, seriesNames,
		dataset, renderer);
	final int numSeries = seriesNames.size();

	long intervalEnd = 0;
	int intervalIndex = 0;
	for (int i = 0; i < count; ++i) {
	    // Each bar is labelled with its own period, such as its day of the year (months from 1).
	    intervalIndex = cal.get(intervalType) + (intervalType == Calendar.MONTH ? 1 : 0);
	    renderer.addTextLabel(i, Integer.toString(intervalIndex));
	    // After this step the calendar points at the next period's start, which gives this bar's
	    // end and the next bar's label.
	    cal.add(intervalType, 1);
	    // The sums include both bounds, so a bar ends just before the next period; the last one now.
	    intervalEnd = i == count - 1 ? end : cal.getTimeInMillis() - 1;

	    switch (stackingType) {
	    case STACKING_NO:
	    default:
		series.get("").add(i, mApp.sumForTimePeriod(start, intervalEnd));
		break;
	    case STACKING_ITEM_CATS:
		// Walks the names from last to first and adds each sum to a running total, so each series
		// holds its own sum plus those of all later names, and the bars overlap as stacks. For
		// example, sums 5, 3 and 2 for A, B and C give C 2, B 5 and A 10.
		float oldSum = 0;
		for (int s = numSeries - 1; s >= 0; --s) {
		    final String name = seriesNames.get(s);
		    final XYSeries serie = series.get(name);
		    oldSum += mApp.sumByCategoryForTimePeriod(start, intervalEnd, name);
		    serie.add(i, oldSum);
		}
		break;
	    case STACKING_SHOPS:
		oldSum = 0;
		for (int s = numSeries - 1; s >= 0; --s) {
		    final String id = seriesNames.get(s);
		    final XYSeries serie = series.get(id);
		    oldSum += mApp
			    .sumByShopForTimePeriod(start, intervalEnd, id);
		    serie.add(i, oldSum);
		}
		break;
	    }

	    // Intervals are contiguous: each starts right after the previous one ended.
	    start = intervalEnd + 1;
	}

	// The old chart view is dropped first, so the frame only ever holds the newest chart.
	mGraphFrame.removeAllViews();
	final BarChart chart = new StatsBarChart(dataset, renderer);

	mGraphFrame.addView(new GraphicalView(this, chart));
    }

    /**
     * The id is ignored; this always builds the first-run help dialog, whose OK button just closes
     * it.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
	final AlertDialog.Builder b = new AlertDialog.Builder(this);
	b.setTitle(R.string.first_run_title).setMessage(R.string.first_run_stats)
		.setPositiveButton(android.R.string.ok, null);
	return b.create();
    }
}
