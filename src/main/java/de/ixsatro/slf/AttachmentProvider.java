/*
 * Serves files from a private app directory as read-only descriptors, looked up by the last
 * segment of the content URI. On creation it deletes files in that directory older than 24 hours.
 * Query, insert, update, delete and getType do nothing and return null or 0.
 */
package de.ixsatro.slf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

public final class AttachmentProvider extends ContentProvider {

	public static final Uri CONTENT_URI = Uri.parse("content://de.ixsatro.sl.attachment");

	private static final String DIR_NAME = "a";

	@Override
	public boolean onCreate() {
		// delete old attachments
		try {
			File dir = getDir(getContext());
			if(dir.exists()) {
				File[] vict = dir.listFiles();
				if(vict != null) {
					for(int i = 0; i < vict.length; ++i) {
						File f = vict[i];
						// 1000*60*60*24 is 86,400,000 ms, one day. Any failure during cleanup is
						// only logged and creation still succeeds.
						if(f.lastModified() < System.currentTimeMillis() - 1000*60*60*24) {
							Log.d(getClass().getName(), "Noch da: " + f.getAbsolutePath());
							f.delete();
						}
					}
				}
			}
		} catch (Exception e) {
			Log.d(AttachmentProvider.class.getName(), "Failed to clean attachment directory");
		}
		return true;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return null;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		return null;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {
		return 0;
	}

	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode)
			throws FileNotFoundException {
		File f = getAttachmentFile(getContext(), uri.getLastPathSegment());
		// The file must exist and its canonical path must lie inside the attachment directory. A
		// segment that resolves elsewhere, for example through "..", is refused.
		if(f.exists() && isInDir(getContext(), f)) {
			return ParcelFileDescriptor.open(f, ParcelFileDescriptor.MODE_READ_ONLY);
		}
		Log.d(getClass().getName(), "Failed to find file for uri " + uri.toString());
		// The base ContentProvider.openFile throws FileNotFoundException, so unmatched URIs end in
		// that exception.
		return super.openFile(uri, mode);
	}

	private static File getDir(Context context) {
		return context.getDir(DIR_NAME, Context.MODE_PRIVATE);
	}

	private static boolean isInDir(Context context, File f) {
		try {
			// The trailing separator keeps a sibling directory whose name starts with the same
			// characters from passing the prefix test.
			String base = getDir(context).getCanonicalPath() + File.separator;
			return f.getCanonicalPath().startsWith(base);
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * Only builds the path; the file may not exist.
	 */
	public static File getAttachmentFile(Context context, String fileName) {
		return new File(getDir(context), fileName);
	}
}
