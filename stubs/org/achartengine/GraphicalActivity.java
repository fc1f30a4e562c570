/** Stand-in for the AChartEngine charting library: only what this app calls. */
package org.achartengine;

import android.app.Activity;
import android.os.Bundle;

import org.achartengine.chart.AbstractChart;

/**
 * Shows the chart passed in the Intent extra "chart" full screen, with the extra "title" (if any)
 * as the activity title.
 */
public class GraphicalActivity extends Activity {
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    AbstractChart chart = (AbstractChart) getIntent().getSerializableExtra("chart");
    if (chart == null) {
      finish();
      return;
    }
    String title = getIntent().getStringExtra("title");
    if (title != null) {
      setTitle(title);
    }
    setContentView(new GraphicalView(this, chart));
  }
}
