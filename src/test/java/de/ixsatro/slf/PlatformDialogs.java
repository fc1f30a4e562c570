/*
 * Sends an Activity's managed-dialog calls (showDialog with and without arguments, dismissDialog
 * and removeDialog) to the platform's own Activity code instead of the framework's default shadow.
 * Each @Implementation forwards through a reflector proxy whose @Direct methods invoke the real
 * Activity implementation on the shadowed instance, bypassing shadows, so the call does not loop
 * back into this class.
 */
package de.ixsatro.slf;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * Managed dialogs as the platform runs them. Robolectric's own Activity shadow calls
 * onPrepareDialog before the dialog has created its content, where the platform creates it first.
 */
@Implements(Activity.class)
public class PlatformDialogs extends ShadowActivity {
  /**
   * The activity this shadow stands behind, which the framework injects.
   */
  @RealObject private Activity activity;

  @Implementation
  protected void showDialog(int id) {
    platform().showDialog(id);
  }

  @Implementation
  protected boolean showDialog(int id, Bundle args) {
    return platform().showDialog(id, args);
  }

  @Implementation
  protected void dismissDialog(int id) {
    platform().dismissDialog(id);
  }

  @Implementation
  protected void removeDialog(int id) {
    platform().removeDialog(id);
  }

  private PlatformActivity platform() {
    // Builds a proxy over the real activity whose calls run Activity's own method bodies.
    return reflector(PlatformActivity.class, activity);
  }

  @ForType(Activity.class)
  interface PlatformActivity {
    @Direct void showDialog(int id);

    @Direct boolean showDialog(int id, Bundle args);

    @Direct void dismissDialog(int id);

    @Direct void removeDialog(int id);
  }
}
