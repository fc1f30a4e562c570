/** Stand-in for the AChartEngine charting library: only what this app calls. */
package org.achartengine.chart;

import android.graphics.Canvas;
import android.graphics.Paint;

import java.util.Arrays;

import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;

/**
 * A bar chart: every point is a bar from 0 to its y value, centred on its x value. DEFAULT puts
 * the bars of the series side by side; STACKED draws them all at the same place in series order,
 * each over the previous one (the values are not added up).
 */
public class BarChart extends XYChart {
  /** Share of the space between neighbouring x values that the bars take up. */
  private static final double BAR_SHARE = 0.7;

  public enum Type {
    DEFAULT, STACKED
  }

  private final Type mType;

  public BarChart(XYMultipleSeriesDataset dataset, XYMultipleSeriesRenderer renderer, Type type) {
    super(dataset, renderer);
    mType = type;
  }

  /** Half a bar slot on each side, so the outer bars are not cut off. */
  @Override
  double xRangePadding() {
    return xStep() / 2;
  }

  @Override
  void drawSeries(Canvas canvas, Paint paint, XYSeries series, XYSeriesRenderer seriesRenderer,
      int seriesIndex, int seriesCount, int left, int top, int right, int bottom,
      double xPixelsPerUnit, double yPixelsPerUnit, double minX, double minY) {
    float slotWidth = (float) (xStep() * xPixelsPerUnit * BAR_SHARE);
    float barWidth = mType == Type.DEFAULT ? slotWidth / seriesCount : slotWidth;
    float zeroY = clamp((float) (bottom + minY * yPixelsPerUnit), top, bottom);
    paint.setColor(seriesRenderer.getColor());
    paint.setStyle(Paint.Style.FILL);
    for (int i = 0; i < series.getItemCount(); i++) {
      float centerX = (float) (left + (series.getX(i) - minX) * xPixelsPerUnit);
      float barLeft = mType == Type.DEFAULT
          ? centerX - slotWidth / 2 + seriesIndex * barWidth : centerX - barWidth / 2;
      float valueY = (float) (bottom - (series.getY(i) - minY) * yPixelsPerUnit);
      float barTop = clamp(valueY, top, bottom);
      float l = Math.max(barLeft, left);
      float r = Math.min(barLeft + barWidth, right);
      if (l < r) {
        canvas.drawRect(l, Math.min(barTop, zeroY), r, Math.max(barTop, zeroY), paint);
      }
      if (valueY >= top && valueY <= bottom && centerX >= left && centerX <= right) {
        drawChartValue(canvas, paint, series.getY(i), barLeft + barWidth / 2,
            Math.min(valueY, zeroY));
      }
    }
  }

  /** The smallest gap between two different x values of all series, or 1 when there is none. */
  private double xStep() {
    int total = 0;
    for (int s = 0; s < mDataset.getSeriesCount(); s++) {
      total += mDataset.getSeriesAt(s).getItemCount();
    }
    double[] xs = new double[total];
    int n = 0;
    for (int s = 0; s < mDataset.getSeriesCount(); s++) {
      XYSeries series = mDataset.getSeriesAt(s);
      for (int i = 0; i < series.getItemCount(); i++) {
        xs[n++] = series.getX(i);
      }
    }
    Arrays.sort(xs);
    double step = Double.MAX_VALUE;
    for (int i = 1; i < n; i++) {
      if (xs[i] > xs[i - 1]) {
        step = Math.min(step, xs[i] - xs[i - 1]);
      }
    }
    return step == Double.MAX_VALUE ? 1 : step;
  }

  private static float clamp(float value, float min, float max) {
    return Math.max(min, Math.min(max, value));
  }
}
