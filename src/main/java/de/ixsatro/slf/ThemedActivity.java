/*
 * Base activity that prepares each screen before the framework's onCreate runs. It takes
 * SharedPreferences from SLApp, copies the default preferences into them once, applies the theme
 * stored in preferences and records the wallpaper text color. The static setTextColor later
 * applies that color across a view tree, and copyFile is a standalone file copy helper.
 * sWallpaperTextColor is static, so the most recently created activity sets it for every caller.
 */
package de.ixsatro.slf;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TabHost;
import android.widget.TextView;

import de.ixsatro.slf.prefs.PrefsActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.util.Map;

public class ThemedActivity extends Activity {

    private static int sWallpaperTextColor = Color.WHITE;
    protected SharedPreferences mPrefs;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
	// mPrefs is set before super.onCreate, so subclasses such as StatsActivity can use it in their
	// own onCreate right after calling super.
	mPrefs = SLApp.getPrefs();
	// Copy Prefs from old method to new
	if (!mPrefs.contains("sl_prefs")) {
	    final SharedPreferences oldPrefs = PreferenceManager
		    .getDefaultSharedPreferences(this);
	    final SharedPreferences.Editor editor = mPrefs.edit();
	    editor.putBoolean("sl_prefs", true);
	    final Map<String, ?> values = oldPrefs.getAll();

	    if (!values.isEmpty()) {
		for (Map.Entry<String, ?> entry : values.entrySet()) {
		    final String key = entry.getKey();
		    final Object value = entry.getValue();

		    // SharedPreferences.Editor has no putObject
		    if (value instanceof String) {
			editor.putString(key, (String) value);
		    } else if (value instanceof Boolean) {
			editor.putBoolean(key, (Boolean) value);
		    } else if (value instanceof Integer) {
			editor.putInt(key, (Integer) value);
		    } else if (value instanceof Float) {
			editor.putFloat(key, (Float) value);
		    } else if (value instanceof Long) {
			editor.putLong(key, (Long) value);
		    }

		}
		// The old store is cleared only when it held entries; the new values are committed by the
		// apply below.
		oldPrefs.edit().clear().apply();
	    }
	    editor.apply();
	}
	// The theme is set before super.onCreate and before any subclass sets its content view, so the
	// window is built with it.
	setTheme(PrefsActivity.getTheme(this, mPrefs));
	if (PrefsActivity.isWallpaperTheme(mPrefs)) {
	    // White is the fallback when no color is stored.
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
	// White means no change: with a non-wallpaper theme, or white chosen, nothing is recolored.
	// Only children are visited, never the root itself. Buttons and edit fields keep their color,
	// and other view groups are walked recursively.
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

    /**
     * Copy a file.
     * 
     * @param src
     *            The source file.
     * @param dst
     *            The target file.
     * @return TRUE when successful, FALSE otherwise.
     */
    public static boolean copyFile(final File src, final File dst) {
	FileChannel inChannel = null;
	FileChannel outChannel = null;
	try {
	    // If the source cannot be opened, false is returned before the target is created.
	    inChannel = new FileInputStream(src).getChannel();
	} catch (FileNotFoundException e) {
	    return false;
	} catch (IOException e) {
	    return false;
	}
	boolean copied = false;
	try {
	    outChannel = new FileOutputStream(dst).getChannel();
	    // The whole source is requested in one transfer starting at position 0 of the target.
	    outChannel.transferFrom(inChannel, 0, inChannel.size());
	    copied = true;
	} catch (IOException e) {
	    // Even on this early return the finally block closes both channels.
	    return false;
	} finally {
	    if (inChannel != null) {
		try {
		    inChannel.close();
		} catch (IOException e) {
		    // A failed close turns the result to false, even after the transfer succeeded.
		    copied = false;
		}
	    }
	    if (outChannel != null) {
		try {
		    outChannel.close();
		} catch (IOException e) {
		    copied = false;
		}
	    }
	}
	return copied;
    }
}
