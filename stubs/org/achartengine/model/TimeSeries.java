/** Stand-in for the AChartEngine charting library: only what this app calls. */
package org.achartengine.model;

import java.util.Date;

/** A series whose x values are dates, stored as milliseconds since the epoch. */
public class TimeSeries extends XYSeries {
  public TimeSeries(String title) {
    super(title);
  }

  public void add(Date x, double y) {
    add(x.getTime(), y);
  }
}
