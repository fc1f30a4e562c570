/** Stand-in for the AChartEngine charting library: only what this app calls. */
package org.achartengine.renderer;

import android.graphics.Color;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

/**
 * Settings of a whole chart: titles, axis ranges, text sizes, x text labels and one renderer per
 * series. An axis limit that was never set is NaN, and the chart then takes it from the data.
 */
public class XYMultipleSeriesRenderer implements Serializable {
  private String mXTitle = "";
  private String mYTitle = "";
  private final List<XYSeriesRenderer> mRenderers = new ArrayList<XYSeriesRenderer>();
  private double mXAxisMin = Double.NaN;
  private double mXAxisMax = Double.NaN;
  private double mYAxisMin = Double.NaN;
  private double mYAxisMax = Double.NaN;
  private boolean mDisplayChartValues;
  private boolean mShowLegend = true;
  private float mLegendTextSize = 12;
  private float mLabelsTextSize = 10;
  private boolean mShowLabels = true;
  private final TreeMap<Double, String> mXTextLabels = new TreeMap<Double, String>();

  public void setXTitle(String title) {
    mXTitle = title;
  }

  public String getXTitle() {
    return mXTitle;
  }

  public void setYTitle(String title) {
    mYTitle = title;
  }

  public String getYTitle() {
    return mYTitle;
  }

  public void addSeriesRenderer(XYSeriesRenderer renderer) {
    mRenderers.add(renderer);
  }

  public int getSeriesRendererCount() {
    return mRenderers.size();
  }

  public XYSeriesRenderer getSeriesRendererAt(int index) {
    return mRenderers.get(index);
  }

  public void setXAxisMin(double min) {
    mXAxisMin = min;
  }

  public double getXAxisMin() {
    return mXAxisMin;
  }

  public void setXAxisMax(double max) {
    mXAxisMax = max;
  }

  public double getXAxisMax() {
    return mXAxisMax;
  }

  public void setYAxisMin(double min) {
    mYAxisMin = min;
  }

  public double getYAxisMin() {
    return mYAxisMin;
  }

  public void setYAxisMax(double max) {
    mYAxisMax = max;
  }

  public double getYAxisMax() {
    return mYAxisMax;
  }

  public void setDisplayChartValues(boolean display) {
    mDisplayChartValues = display;
  }

  public boolean isDisplayChartValues() {
    return mDisplayChartValues;
  }

  public void setShowLegend(boolean show) {
    mShowLegend = show;
  }

  public boolean isShowLegend() {
    return mShowLegend;
  }

  public void setLegendTextSize(float size) {
    mLegendTextSize = size;
  }

  public float getLegendTextSize() {
    return mLegendTextSize;
  }

  public void setLabelsTextSize(float size) {
    mLabelsTextSize = size;
  }

  public float getLabelsTextSize() {
    return mLabelsTextSize;
  }

  public void setShowLabels(boolean show) {
    mShowLabels = show;
  }

  public boolean isShowLabels() {
    return mShowLabels;
  }

  /** Colour of axes, labels and titles; grey reads on both light and dark backgrounds. */
  public int getLabelsColor() {
    // Always grey in this stub; AChartEngine lets the caller set the labels colour.
    return Color.GRAY;
  }

  public void addTextLabel(double x, String text) {
    mXTextLabels.put(x, text);
  }

  public String getXTextLabel(Double x) {
    return mXTextLabels.get(x);
  }

  /** The x locations of the text labels, in ascending order. */
  public Double[] getXTextLabelLocations() {
    return mXTextLabels.keySet().toArray(new Double[0]);
  }
}
