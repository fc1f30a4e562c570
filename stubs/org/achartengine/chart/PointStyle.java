/** Stand-in for the AChartEngine charting library: only what this app calls. */
package org.achartengine.chart;

/** The marker drawn at each point of a line series. */
public enum PointStyle {
  CIRCLE, SQUARE, TRIANGLE
}
