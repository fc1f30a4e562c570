package de.ixsatro.slf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TabHost;
import android.widget.TextView;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app under Robolectric from its launcher intent, prints the texts the main screen
 * shows and writes a picture of it to target/main-screen.png. Run by README's start command.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

  @Test
  public void start() throws Exception {
    // The manifest's launcher entry decides which activity starts.
    Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
        .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
    Class<? extends Activity> main =
        Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class);
    Activity activity = Robolectric.buildActivity(main, launcher).setup().get();

    // Robolectric's TabHost keeps its tabs in a list and hides no tab content: show the current
    // tab alone, as a device does.
    TabHost tabs = (TabHost) activity.findViewById(android.R.id.tabhost);
    // Without this, the content of every tab would be drawn and printed.
    for (int i = 0; i < tabs.getTabContentView().getChildCount(); i++) {
      tabs.getTabContentView().getChildAt(i).setVisibility(i == tabs.getCurrentTab() ? View.VISIBLE : View.GONE);
    }
    View screen = activity.getWindow().getDecorView();
    // Measures and lays out again at the current size, so that the visibility changes show in the
    // picture.
    screen.measure(View.MeasureSpec.makeMeasureSpec(screen.getWidth(), View.MeasureSpec.EXACTLY),
        View.MeasureSpec.makeMeasureSpec(screen.getHeight(), View.MeasureSpec.EXACTLY));
    screen.layout(0, 0, screen.getWidth(), screen.getHeight());
    printTexts(screen);
    Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
    screen.draw(new Canvas(picture));
    // The path is relative to the working directory. FileOutputStream throws if target does not
    // exist.
    try (FileOutputStream out = new FileOutputStream("target/main-screen.png")) {
      // PNG is lossless, so the quality argument of 100 is ignored.
      picture.compress(Bitmap.CompressFormat.PNG, 100, out);
    }
    System.out.println("Picture: target/main-screen.png");
  }

  private static void printTexts(View view) {
    // A hidden view hides its whole subtree, so none of its texts are printed.
    if (!view.isShown()) {
      return;
    }
    // Empty texts are skipped so the output lists only visible words.
    if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
      System.out.println(((TextView) view).getText());
    }
    if (view instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
        printTexts(((ViewGroup) view).getChildAt(i));
      }
    }
  }
}
