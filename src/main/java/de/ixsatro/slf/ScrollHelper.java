/*
 * Turns on scrollbar fading for a given view in one static call.
 */
package de.ixsatro.slf;

import android.view.View;

public final class ScrollHelper {

  @SuppressWarnings("unused")
  public static void setScrollbarFadingEnabled(final View view) {
    view.setScrollbarFadingEnabled(true);
  }
}
