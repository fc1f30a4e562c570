/** Stand-in for the AChartEngine charting library: only what this app calls. */
package org.achartengine.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/** A titled list of (x, y) points, kept in the order they were added. */
public class XYSeries implements Serializable {
  private final String mTitle;
  private final List<Double> mX = new ArrayList<Double>();
  private final List<Double> mY = new ArrayList<Double>();

  public XYSeries(String title) {
    mTitle = title;
  }

  public void add(double x, double y) {
    mX.add(x);
    mY.add(y);
  }

  public String getTitle() {
    return mTitle;
  }

  public int getItemCount() {
    return mX.size();
  }

  public double getX(int index) {
    return mX.get(index);
  }

  public double getY(int index) {
    return mY.get(index);
  }
}
