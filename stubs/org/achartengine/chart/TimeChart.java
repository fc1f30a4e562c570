/** Stand-in for the AChartEngine charting library: only what this app calls. */
package org.achartengine.chart;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;

import java.text.DateFormat;
import java.util.Arrays;
import java.util.Date;

import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;

/**
 * A line chart over time: x values are milliseconds since the epoch and the numeric x labels are
 * dates. Each series is a line through its points in x order, with a marker at every point.
 */
public class TimeChart extends XYChart {
  private static final float POINT_SIZE = 4;

  public TimeChart(XYMultipleSeriesDataset dataset, XYMultipleSeriesRenderer renderer) {
    super(dataset, renderer);
  }

  @Override
  String getXLabel(double x) {
    return DateFormat.getDateInstance(DateFormat.SHORT).format(new Date(Math.round(x)));
  }

  @Override
  void drawSeries(Canvas canvas, Paint paint, final XYSeries series,
      XYSeriesRenderer seriesRenderer, int seriesIndex, int seriesCount, int left, int top,
      int right, int bottom, double xPixelsPerUnit, double yPixelsPerUnit, double minX,
      double minY) {
    int count = series.getItemCount();
    // Points may have been added in any order; a stable sort keeps equal x in added order.
    Integer[] order = new Integer[count];
    for (int i = 0; i < count; i++) {
      order[i] = i;
    }
    Arrays.sort(order, (a, b) -> Double.compare(series.getX(a), series.getX(b)));
    float[] xs = new float[count];
    float[] ys = new float[count];
    for (int k = 0; k < count; k++) {
      xs[k] = (float) (left + (series.getX(order[k]) - minX) * xPixelsPerUnit);
      ys[k] = (float) (bottom - (series.getY(order[k]) - minY) * yPixelsPerUnit);
    }

    paint.setColor(seriesRenderer.getColor());
    paint.setStrokeWidth(2);
    canvas.save();
    canvas.clipRect(left, top, right, bottom);
    for (int k = 1; k < count; k++) {
      canvas.drawLine(xs[k - 1], ys[k - 1], xs[k], ys[k], paint);
    }
    for (int k = 0; k < count; k++) {
      drawPoint(canvas, paint, seriesRenderer.getPointStyle(), xs[k], ys[k]);
    }
    canvas.restore();
    for (int k = 0; k < count; k++) {
      if (xs[k] >= left && xs[k] <= right && ys[k] >= top && ys[k] <= bottom) {
        drawChartValue(canvas, paint, series.getY(order[k]), xs[k], ys[k]);
      }
    }
  }

  private static void drawPoint(Canvas canvas, Paint paint, PointStyle style, float x, float y) {
    if (style == PointStyle.SQUARE) {
      canvas.drawRect(x - POINT_SIZE, y - POINT_SIZE, x + POINT_SIZE, y + POINT_SIZE, paint);
    } else if (style == PointStyle.TRIANGLE) {
      Path path = new Path();
      path.moveTo(x, y - POINT_SIZE * 1.2f);
      path.lineTo(x + POINT_SIZE * 1.2f, y + POINT_SIZE);
      path.lineTo(x - POINT_SIZE * 1.2f, y + POINT_SIZE);
      path.close();
      canvas.drawPath(path, paint);
    } else {
      canvas.drawCircle(x, y, POINT_SIZE, paint);
    }
  }
}
