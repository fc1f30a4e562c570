/** Stand-in for the AChartEngine charting library: only what this app calls. */
package org.achartengine.renderer;

import android.graphics.Color;

import java.io.Serializable;

import org.achartengine.chart.PointStyle;

/** Colour and point marker of one series. */
public class XYSeriesRenderer implements Serializable {
  private int mColor = Color.BLUE;
  private PointStyle mPointStyle = PointStyle.CIRCLE;

  public void setColor(int color) {
    mColor = color;
  }

  public int getColor() {
    return mColor;
  }

  public void setPointStyle(PointStyle style) {
    mPointStyle = style;
  }

  public PointStyle getPointStyle() {
    return mPointStyle;
  }
}
