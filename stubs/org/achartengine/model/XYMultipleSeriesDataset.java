/** Stand-in for the AChartEngine charting library: only what this app calls. */
package org.achartengine.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/** The series of one chart, in the order they were added. */
public class XYMultipleSeriesDataset implements Serializable {
  private final List<XYSeries> mSeries = new ArrayList<XYSeries>();

  public void addSeries(XYSeries series) {
    mSeries.add(series);
  }

  public int getSeriesCount() {
    return mSeries.size();
  }

  public XYSeries getSeriesAt(int index) {
    return mSeries.get(index);
  }
}
