/*
 * Keeps one process-wide handler that logs each uncaught exception through Helpers and then hands
 * it to whichever handler was the default when this one was created. getInstance creates it
 * lazily, and getExisting returns it, or null before that.
 */
package de.ixsatro.slf;

import android.app.Application;

public final class UncaughtExceptionHandler implements
	Thread.UncaughtExceptionHandler {
    private final Thread.UncaughtExceptionHandler originalHandler;
    private static UncaughtExceptionHandler uch;

    static UncaughtExceptionHandler getExisting() {
	return uch;
    }

    private UncaughtExceptionHandler() {
	originalHandler = Thread.getDefaultUncaughtExceptionHandler();
    }

    public static UncaughtExceptionHandler getInstance(final Application app) {
	if (uch == null) {
	    uch = new UncaughtExceptionHandler();
	}
	return uch;
    }

    @Override
    public void uncaughtException(final Thread thread, final Throwable ex) {
	if (uch != null) {
	    Helpers.logException(ex);
	}
	originalHandler.uncaughtException(thread, ex);
    }
}
