/*
 * Static helpers in two groups. One group records crashes: logException writes each Throwable with
 * device details to its own file under the cache dir's "stacktraces" folder and creates a flag
 * file in the app's private files. hasNewStacktraces reports that flag and deletes it, while
 * getStackTraces, numberOfStacktraces and removeStackTraces read, count and clear the saved files.
 * The other group formats dates and money with static formatters that are built on first use and
 * then reused. setCurrencyLocale resets the money formats so they are rebuilt for the new locale.
 * Export paths live under the external storage folder named after the app.
 */
package de.ixsatro.slf;

import android.content.Context;
import android.os.Build;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.text.DateFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.Locale;

public class Helpers {
	/**
	 * Name of the marker file; its existence means a trace was written since hasNewStacktraces
	 * last ran.
	 */
	private final static String STACKTRACE_FLAG_FILE = "ex_flag";

	/**
	 * One calendar shared by every dateToString call; it is set and then read on each call.
	 */
	private static GregorianCalendar sGregorianCalendar = new GregorianCalendar();
	private static DateFormat dateFormat;
	private static NumberFormat currencyWOSymbolFormat, currencyFormat;
	private static Locale sCurrencyLocale;

	private static DateFormat mTimeOnlyFormat;
	private static DateFormat mDateOnlyFormat;

	static File getStacktraceDir() {
		final File dir = new File(SLApp.getInstance().getCacheDir(), "stacktraces");
		// Creates the folder when missing; null when it neither exists nor can be made.
		return ((dir.exists() || dir.mkdir()) ? dir : null);
	}

	static void logException(Throwable e) {
		try {
			Context appContext = SLApp.getInstance();
			PrintWriter pw = null;
			try {
				File dir = getStacktraceDir();
				if (dir == null)
					throw new RuntimeException("Directory to store stacktraces not available");

				// Named by the current time in milliseconds, so traces sort by when they were
				// logged.
				dir = new File(dir, Long.toString(System.currentTimeMillis()));
				pw = new PrintWriter(new FileWriter(dir));

				// Write some device info
				pw.print(Build.FINGERPRINT);
				pw.print('\n');

				pw.print(Build.MODEL);
				pw.print('\n');

				pw.print(Build.VERSION.RELEASE);
				pw.print('\n');

				pw.print(Build.VERSION.SDK);
				pw.print('\n');

				pw.print(appContext.getString(R.string.app_name));
				pw.print(appContext.getString(R.string.app_version));
				pw.print('\n');

				e.printStackTrace(pw);
			} catch (Throwable th2) {
				// flag that a new stack trace is available
				appContext.getApplicationContext().openFileOutput(STACKTRACE_FLAG_FILE, Context.MODE_PRIVATE).close();
				if (pw != null)
					pw.close();

				throw th2;
			}

			// The flag is written before the writer is closed.
			appContext.getApplicationContext().openFileOutput(STACKTRACE_FLAG_FILE, Context.MODE_PRIVATE).close();
			pw.close();
		} catch (Exception e2) {
			// logging an exception must not fail itself
		}
	}

	/**
	 * Fills the two lists in step, so names.get(i) is the file that traces.get(i) came from; empty
	 * or unreadable files are left out of both.
	 */
	static void getStackTraces(ArrayList<String> traces, ArrayList<String> names) {
		String stack = "";
		String filename = "";
		final File dir = getStacktraceDir();

		if (dir.exists() && dir.isDirectory()) {
			File[] fileList = dir.listFiles();
			final int numFiles = fileList.length;
			for (int i = 0; i < numFiles; i++) {
				stack = "";
				filename = "";
				try {
					FileReader reader = new FileReader(fileList[i]);
					// The buffer is sized from the file length in bytes, which is at least its
					// length in chars; reads run to the end, and only the chars read are kept.
					char[] buffer = new char[(int) fileList[i].length()];
					int len = 0, n;
					while (len < buffer.length && (n = reader.read(buffer, len, buffer.length - len)) > 0)
						len += n;
					reader.close();
					filename = fileList[i].getName();
					stack = new String(buffer, 0, len);
				} catch (java.io.IOException e) {
					stack = "";
				}
				if (stack.length() > 0) {
					names.add(filename);
					traces.add(stack);
				}
			}
		}
	}

	static int numberOfStacktraces() {
		try {
			File dir = getStacktraceDir();
			if (dir.exists() && dir.isDirectory()) {
				// Counts every file in the folder, readable or not; any failure counts as 0.
				return dir.listFiles().length;
			}
		} catch (Throwable ex) {}

		return 0;
	}

	static boolean hasNewStacktraces() {
		try {
			final String[] fileList = SLApp.getInstance().getApplicationContext().fileList();
			final int fileListLen = fileList.length;
			for (int fileIdx = 0; fileIdx < fileListLen; ++fileIdx) {
				if (fileList[fileIdx].equals(STACKTRACE_FLAG_FILE)) {
					// Reading the flag consumes it, so a second call returns false until another
					// exception is logged.
					SLApp.getInstance().getApplicationContext().deleteFile(STACKTRACE_FLAG_FILE);
					return true;
				}
			}
		} catch (Throwable ex) {}

		return false;
	}

	static void removeStackTraces() {
		File dir = getStacktraceDir();

		if (dir.exists() && dir.isDirectory()) {
			final File[] fileList = dir.listFiles();
			final int numFiles = fileList.length;
			for (int i = 0; i < numFiles; ++i) {
				fileList[i].delete();
			}
		}
	}

	static boolean writeToFile(File outFile, String string) {
		OutputStreamWriter osw = null;
		try {
			// Uses the platform default charset and replaces any existing file.
			osw = new OutputStreamWriter(new FileOutputStream(outFile));
			osw.write(string);
			osw.flush();
		} catch (java.io.IOException e) {
			return false;
		} finally {
			if (null != osw) {
				try {
					osw.close();
				} catch (IOException e) {
					// A failed close also reports failure, even after a successful write.
					return false;
				}
			}
		}

		// success
		return true;
	}

	static String dateToString(long when) {
		if (dateFormat == null) {
			// Medium date with short time in the default locale at the time of the first call;
			// that locale stays in use later.
			dateFormat = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT);
		}
		sGregorianCalendar.setTimeInMillis(when);
		return dateFormat.format(sGregorianCalendar.getTime());
	}

	/**
	 * A locale from its string form, such as "de", "de_DE" or "dsb_DE": the language, then the
	 * country after the first underscore.
	 */
	public static Locale toLocale(String iso) {
		String[] parts = iso.split("_");
		return new Locale(parts[0], parts.length > 1 ? parts[1] : "");
	}

	/**
	 * Expects a locale string as toLocale reads it. Resetting both formats makes the next calls
	 * use the new locale.
	 */
	public static void setCurrencyLocale(String iso) {
		try {
			// Null or one-character strings leave the current locale and formats unchanged.
			if (iso != null && iso.length() >= 2) {
				sCurrencyLocale = toLocale(iso);
				currencyFormat = null;
				currencyWOSymbolFormat = null;
			}
		} catch (Exception e) {
			// If parsing throws, the default locale is used, and the cached formats stay as they
			// were.
			sCurrencyLocale = Locale.getDefault();
		}
	}

	public static String currencyToStringWOSymbol(float f) {
		if (currencyWOSymbolFormat == null) {
			try {
				// A failure here, for example with no locale set yet, falls back to the default
				// locale.
				currencyWOSymbolFormat = NumberFormat.getNumberInstance(sCurrencyLocale);
			} catch (Exception e) {
				currencyWOSymbolFormat = NumberFormat.getNumberInstance();
			}
			if (currencyFormat == null) {
				// the fraction digits are taken from the currency format
				currencyToString(0f);
			}
			// Copies the currency's decimals, so a euro locale gives two places, for example 3.5
			// shown as "3,50".
			currencyWOSymbolFormat.setMaximumFractionDigits(currencyFormat.getMaximumFractionDigits());
			currencyWOSymbolFormat.setMinimumFractionDigits(currencyFormat.getMinimumFractionDigits());
		}

		boolean minus = (f < 0);

		// The sign is added by hand and the absolute value formatted, so -1234.5 in a German
		// locale reads "-1.234,50".
		return (minus ? "-" : "") + currencyWOSymbolFormat.format(minus ? -f : f);
	}

	public static String currencyToString(float f) {
		if (currencyFormat == null) {
			try {
				currencyFormat = NumberFormat.getCurrencyInstance(sCurrencyLocale);
			} catch (Exception e) {
				currencyFormat = NumberFormat.getCurrencyInstance();
			}
		}

		boolean minus = (f < 0);

		// As above, negatives get a plain leading "-" rather than the locale's own negative
		// pattern.
		return (minus ? "-" : "") + currencyFormat.format(minus ? -f : f);
	}

	public static DateFormat getTimeOnlyFormat() {
		if (null == mTimeOnlyFormat) {
			mTimeOnlyFormat = DateFormat.getTimeInstance(DateFormat.SHORT);
		}

		return mTimeOnlyFormat;
	}

	public static DateFormat getDateOnlyFormat() {
		if (null == mDateOnlyFormat) {
			mDateOnlyFormat = DateFormat.getDateInstance(DateFormat.MEDIUM);
		}

		return mDateOnlyFormat;
	}

	static String getAttachmentExportDir(boolean create) {
		final File dir = new File(getExportDir(), "attachments");

		// Null when a plain file has the name, or when the folder is missing and either create is
		// false or mkdir fails.
		return ((dir.isFile() || (!(dir.isDirectory() || (create && dir.mkdir())))) ? null : dir.toString());
	}

	static synchronized String getExportDir() {
		final File dir = new File(Environment.getExternalStorageDirectory(), SLApp.getInstance().getString(R.string.app_name));

		// Unlike the attachments folder, this one is always created when missing.
		return ((dir.isFile() || (!(dir.isDirectory() || dir.mkdir()))) ? null : dir.toString());
	}

	static File[] getExportDirXMLFiles() {
		final FilenameFilter xmlFilter = new FilenameFilter() {
			@Override
			public boolean accept(File dir, String filename) {
				final String name = filename.toLowerCase();
				// Case-insensitive, so "LIST.XML" is accepted too.
				return (name.endsWith(".xml"));
			}
		};

		final String exportDir = getExportDir();
		// An empty array when no export folder can be had.
		return exportDir != null ? new File(exportDir).listFiles(xmlFilter) : new File[0];
	}
}
