/** Stand-in for the AChartEngine charting library: only what this app calls. */
package org.achartengine.chart;

import android.graphics.Canvas;
import android.graphics.Paint;

import java.io.Serializable;

/** A chart that can draw itself into a rectangle of a canvas. */
public abstract class AbstractChart implements Serializable {

  /** Draws the whole chart into the rectangle at (x, y) of the given size. */
  public abstract void draw(Canvas canvas, int x, int y, int width, int height, Paint paint);

  /** Draws text at (x, y), turned by angle degrees around that point. */
  protected void drawText(Canvas canvas, String text, float x, float y, Paint paint, float angle) {
    if (text == null) {
      return;
    }
    if (angle != 0) {
      canvas.save();
      canvas.rotate(angle, x, y);
      canvas.drawText(text, x, y, paint);
      canvas.restore();
    } else {
      canvas.drawText(text, x, y, paint);
    }
  }
}
