/** Stand-in for the AChartEngine charting library: only what this app calls. */
package org.achartengine.chart;

import android.graphics.Canvas;
import android.graphics.Paint;

import java.util.ArrayList;
import java.util.List;

import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;

/**
 * A chart with an x and a y axis. It lays out the plot area, draws the axes, labels, titles and
 * legend, and leaves the series themselves to the subclass.
 */
public abstract class XYChart extends AbstractChart {
  /** About this many numeric labels are put on each axis. */
  private static final int LABEL_COUNT = 5;

  protected XYMultipleSeriesDataset mDataset;
  protected XYMultipleSeriesRenderer mRenderer;

  public XYChart(XYMultipleSeriesDataset dataset, XYMultipleSeriesRenderer renderer) {
    mDataset = dataset;
    mRenderer = renderer;
  }

  @Override
  public void draw(Canvas canvas, int x, int y, int width, int height, Paint paint) {
    paint.setAntiAlias(true);
    paint.setStyle(Paint.Style.FILL);
    paint.setStrokeWidth(1);
    final float textSize = mRenderer.getLabelsTextSize();
    final boolean showLabels = mRenderer.isShowLabels();
    final int seriesCount = mDataset.getSeriesCount();

    // Axis ranges: the renderer's limits where set, else those of the data. The x text labels
    // count as data, so they stay visible even when there are no series.
    double dataMinX = Double.MAX_VALUE;
    double dataMaxX = -Double.MAX_VALUE;
    double dataMinY = Double.MAX_VALUE;
    double dataMaxY = -Double.MAX_VALUE;
    for (int s = 0; s < seriesCount; s++) {
      XYSeries series = mDataset.getSeriesAt(s);
      for (int i = 0; i < series.getItemCount(); i++) {
        dataMinX = Math.min(dataMinX, series.getX(i));
        dataMaxX = Math.max(dataMaxX, series.getX(i));
        dataMinY = Math.min(dataMinY, series.getY(i));
        dataMaxY = Math.max(dataMaxY, series.getY(i));
      }
    }
    Double[] xTextLabels = mRenderer.getXTextLabelLocations();
    for (Double location : xTextLabels) {
      dataMinX = Math.min(dataMinX, location);
      dataMaxX = Math.max(dataMaxX, location);
    }
    double[] xRange = range(mRenderer.getXAxisMin(), mRenderer.getXAxisMax(), dataMinX, dataMaxX,
        xRangePadding());
    double[] yRange = range(mRenderer.getYAxisMin(), mRenderer.getYAxisMax(), dataMinY, dataMaxY,
        0);
    double minX = xRange[0];
    double minY = yRange[0];

    // Layout: y title and labels on the left, x labels, x title and legend below the plot.
    paint.setTextSize(textSize);
    List<Double> yLabels = labelPositions(minY, yRange[1]);
    float yLabelWidth = 0;
    if (showLabels) {
      for (double value : yLabels) {
        yLabelWidth = Math.max(yLabelWidth, paint.measureText(getLabel(value)));
      }
    }
    String xTitle = mRenderer.getXTitle();
    String yTitle = mRenderer.getYTitle();
    boolean hasXTitle = xTitle != null && xTitle.length() > 0;
    boolean hasYTitle = yTitle != null && yTitle.length() > 0;
    int legendHeight = mRenderer.isShowLegend() ? drawLegend(canvas, paint, x, y, width, false) : 0;
    float xLabelsHeight = showLabels ? textSize + 8 : 0;

    int left = (int) (x + textSize / 2 + (hasYTitle ? textSize * 1.5f : 0) + yLabelWidth + 6);
    int top = (int) (y + textSize);
    int right = (int) (x + width - textSize);
    int bottom = (int) (y + height - legendHeight - xLabelsHeight
        - (hasXTitle ? textSize * 1.5f : 0) - textSize / 2);
    if (right <= left || bottom <= top) {
      return;
    }
    double xPixelsPerUnit = (right - left) / (xRange[1] - minX);
    double yPixelsPerUnit = (bottom - top) / (yRange[1] - minY);

    // Axes, y labels, x labels, axis titles.
    paint.setColor(mRenderer.getLabelsColor());
    canvas.drawLine(left, top, left, bottom, paint);
    canvas.drawLine(left, bottom, right, bottom, paint);
    if (showLabels) {
      paint.setTextAlign(Paint.Align.RIGHT);
      for (double value : yLabels) {
        float py = (float) (bottom - (value - minY) * yPixelsPerUnit);
        canvas.drawLine(left - 4, py, left, py, paint);
        drawText(canvas, getLabel(value), left - 6, py + textSize / 3, paint, 0);
      }
    }
    paint.setTextAlign(Paint.Align.CENTER);
    drawXLabels(labelPositions(minX, xRange[1]), xTextLabels, canvas, paint, left, top, bottom,
        xPixelsPerUnit, minX);
    paint.setColor(mRenderer.getLabelsColor());
    paint.setTextSize(textSize);
    paint.setTextAlign(Paint.Align.CENTER);
    if (hasXTitle) {
      drawText(canvas, xTitle, (left + right) / 2f, bottom + xLabelsHeight + textSize * 1.2f,
          paint, 0);
    }
    if (hasYTitle) {
      drawText(canvas, yTitle, x + textSize * 1.5f, (top + bottom) / 2f, paint, -90);
    }

    for (int s = 0; s < seriesCount; s++) {
      paint.setStyle(Paint.Style.FILL);
      paint.setStrokeWidth(1);
      drawSeries(canvas, paint, mDataset.getSeriesAt(s), seriesRendererAt(s), s, seriesCount,
          left, top, right, bottom, xPixelsPerUnit, yPixelsPerUnit, minX, minY);
    }
    paint.setStyle(Paint.Style.FILL);
    paint.setStrokeWidth(1);

    if (legendHeight > 0) {
      drawLegend(canvas, paint, x, y + height - legendHeight, width, true);
    }
  }

  /**
   * Draws one series into the plot area between left, top, right and bottom. A value v sits at
   * left + (v - minX) * xPixelsPerUnit across and bottom - (v - minY) * yPixelsPerUnit down.
   */
  abstract void drawSeries(Canvas canvas, Paint paint, XYSeries series,
      XYSeriesRenderer seriesRenderer, int seriesIndex, int seriesCount, int left, int top,
      int right, int bottom, double xPixelsPerUnit, double yPixelsPerUnit, double minX,
      double minY);

  /** Space added on both sides of the x range taken from the data; none by default. */
  double xRangePadding() {
    return 0;
  }

  /** The text of a y label or of a chart value. */
  protected String getLabel(double label) {
    if (label == Math.rint(label) && Math.abs(label) < 1e15) {
      return Long.toString((long) label);
    }
    return String.valueOf(Math.round(label * 100) / 100.0);
  }

  /** The text of a numeric x label. */
  String getXLabel(double x) {
    return getLabel(x);
  }

  /**
   * Draws the numeric x labels and the renderer's x text labels below the x axis, each with a
   * short tick, at left + (x - minX) * xPixelsPerUnit.
   */
  protected void drawXLabels(List<Double> xLabels, Double[] xTextLabels, Canvas canvas,
      Paint paint, int left, int top, int bottom, double xPixelsPerUnit, double minX) {
    if (!mRenderer.isShowLabels()) {
      return;
    }
    paint.setColor(mRenderer.getLabelsColor());
    float textY = bottom + 4 + mRenderer.getLabelsTextSize();
    for (Double x : xLabels) {
      float px = (float) (left + (x - minX) * xPixelsPerUnit);
      canvas.drawLine(px, bottom, px, bottom + 4, paint);
      drawText(canvas, getXLabel(x), px, textY, paint, 0);
    }
    for (Double x : xTextLabels) {
      float px = (float) (left + (x - minX) * xPixelsPerUnit);
      canvas.drawLine(px, bottom, px, bottom + 4, paint);
      drawText(canvas, mRenderer.getXTextLabel(x), px, textY, paint, 0);
    }
  }

  /** Draws the value of a point just above (px, py), when the renderer shows chart values. */
  void drawChartValue(Canvas canvas, Paint paint, double value, float px, float py) {
    if (!mRenderer.isDisplayChartValues()) {
      return;
    }
    paint.setStyle(Paint.Style.FILL);
    paint.setTextSize(mRenderer.getLabelsTextSize());
    paint.setTextAlign(Paint.Align.CENTER);
    drawText(canvas, getLabel(value), px, py - 6, paint, 0);
  }

  /** The renderer of series index, or a default one when the renderer has fewer. */
  XYSeriesRenderer seriesRendererAt(int index) {
    if (index < mRenderer.getSeriesRendererCount()) {
      return mRenderer.getSeriesRendererAt(index);
    }
    return new XYSeriesRenderer();
  }

  /**
   * Lays out the legend, one coloured square and title per series in rows across the width, and
   * draws it with its top at y when draw is true. Returns its height.
   */
  private int drawLegend(Canvas canvas, Paint paint, int x, int y, int width, boolean draw) {
    int count = mDataset.getSeriesCount();
    if (count == 0) {
      return 0;
    }
    float size = mRenderer.getLegendTextSize();
    float rowHeight = size * 1.5f;
    float startX = x + size;
    float px = startX;
    float rowTop = y + size / 2;
    paint.setTextSize(size);
    paint.setTextAlign(Paint.Align.LEFT);
    for (int s = 0; s < count; s++) {
      String title = mDataset.getSeriesAt(s).getTitle();
      if (title == null) {
        title = "";
      }
      float entryWidth = size + 4 + paint.measureText(title) + size;
      if (px > startX && px + entryWidth > x + width) {
        px = startX;
        rowTop += rowHeight;
      }
      if (draw) {
        paint.setColor(seriesRendererAt(s).getColor());
        canvas.drawRect(px, rowTop + size * 0.2f, px + size * 0.8f, rowTop + size, paint);
        paint.setColor(mRenderer.getLabelsColor());
        canvas.drawText(title, px + size + 4, rowTop + size, paint);
      }
      px += entryWidth;
    }
    return (int) Math.ceil(rowTop - y + rowHeight);
  }

  /**
   * Returns {min, max} of an axis: the renderer's limit where set (not NaN), else the data's
   * widened by pad. No data means 0 to 1, and an empty or reversed range is widened to a span
   * of at least 1 on the side(s) the renderer left open.
   */
  private static double[] range(double setMin, double setMax, double dataMin, double dataMax,
      double pad) {
    if (dataMin > dataMax) {
      dataMin = 0;
      dataMax = 1;
    }
    double min = Double.isNaN(setMin) ? dataMin - pad : setMin;
    double max = Double.isNaN(setMax) ? dataMax + pad : setMax;
    if (max <= min) {
      if (Double.isNaN(setMax)) {
        max = min + 1;
      } else if (Double.isNaN(setMin)) {
        min = max - 1;
      } else {
        double middle = (min + max) / 2;
        min = middle - 1;
        max = middle + 1;
      }
    }
    return new double[] {min, max};
  }

  /** About LABEL_COUNT round values (steps of 1, 2 or 5 times a power of ten) from min to max. */
  private static List<Double> labelPositions(double min, double max) {
    List<Double> labels = new ArrayList<Double>();
    double rawStep = (max - min) / LABEL_COUNT;
    if (!(rawStep > 0) || Double.isInfinite(rawStep)) {
      return labels;
    }
    double magnitude = Math.pow(10, Math.floor(Math.log10(rawStep)));
    double ratio = rawStep / magnitude;
    double step = (ratio <= 1 ? 1 : ratio <= 2 ? 2 : ratio <= 5 ? 5 : 10) * magnitude;
    for (double k = Math.ceil(min / step); k * step <= max + step * 1e-9; k++) {
      labels.add(k * step + 0.0); // + 0.0 turns -0.0 into 0.0
    }
    return labels;
  }
}
