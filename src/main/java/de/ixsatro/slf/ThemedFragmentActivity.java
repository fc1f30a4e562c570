package de.ixsatro.slf;

import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TabHost;
import android.widget.TextView;

import de.ixsatro.slf.prefs.PrefsActivity;

/**
 * An Activity which sets the Theme from preferences and the color of all
 * TextViews to something reasonable if wallpaper theme is used.
 */
public class ThemedFragmentActivity extends FragmentActivity {

    private static int sWallpaperTextColor = Color.WHITE;
    protected SharedPreferences mPrefs;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
	mPrefs = SLApp.getPrefs();
	// The theme has to be set before super.onCreate to take effect. This class does not migrate
	// the old preferences the way ThemedActivity does.
	setTheme(PrefsActivity.getTheme(this, mPrefs));
	if (PrefsActivity.isWallpaperTheme(mPrefs)) {
	    // Shared static state: the last activity created decides the colour for all setTextColor
	    // calls.
	    sWallpaperTextColor = mPrefs.getInt(
		    "wallpaper_text_color", Color.WHITE);
	} else {
	    sWallpaperTextColor = Color.WHITE;
	}
	super.onCreate(savedInstanceState);
    }

    /**
     * Sets the TextColor to something reasonable if the wallpaper theme is
     * used. Recursive.
     * 
     * @param view
     *            The root view of the Activity.
     */
    public static void setTextColor(final View view) {
	// A white colour means no change is made.
	if (sWallpaperTextColor != Color.WHITE && view instanceof ViewGroup) {
	    final ViewGroup group = (ViewGroup) view;
	    final int numViews = group.getChildCount();
	    for (int i = 0; i < numViews; ++i) {
		final View v = group.getChildAt(i);
		if (v instanceof TextView && !(v instanceof Button)
			&& !(v instanceof EditText) && !(v instanceof TabHost)) {
		    ((TextView) v).setTextColor(sWallpaperTextColor);
		} else if (v instanceof ViewGroup) {
		    setTextColor(v);
		}
	    }
	}
    }
}
