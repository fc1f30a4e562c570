/*
 * Backs up the shared preferences and a copy of the EKZ database through Android's backup service.
 * dataChanged first copies the database file into the files directory, where the "DB" file helper
 * reads it, and then asks BackupManager for a backup. Each backup run records its time under
 * PREF_LAST_BACKUP before the helpers write their data.
 */
package de.ixsatro.slf;

import android.app.backup.BackupAgentHelper;
import android.app.backup.BackupDataOutput;
import android.app.backup.BackupManager;
import android.app.backup.FileBackupHelper;
import android.app.backup.SharedPreferencesBackupHelper;
import android.content.Context;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.IOException;

public final class SLBackup extends BackupAgentHelper {

  public static final String PREF_KEY = "sl_prefs";
  public static final String PREF_LAST_BACKUP = "last_backup";
  
  @Override public void onCreate() {
    addHelper("PREFS", new SharedPreferencesBackupHelper(this, PREF_KEY));
    addHelper("DB", new FileBackupHelper(this, "EKZ"));
  }
  
  @Override public void onBackup(final ParcelFileDescriptor oldState, final BackupDataOutput data,
      final ParcelFileDescriptor newState) throws IOException {
    SLApp.getPrefs().edit().putLong(PREF_LAST_BACKUP, System.currentTimeMillis()).apply();
    super.onBackup(oldState, data, newState);
  }

  private static void copyDb(final Context context) {
    final File file = new File(context.getFilesDir(), "EKZ");
    final File dbPath = context.getDatabasePath("EKZ");
    // Any old copy is removed before the current database file is copied over.
    if (file.exists())
      file.delete();
    ThemedActivity.copyFile(dbPath, file);
  }

  public static void dataChanged(final Context c) {
    copyDb(c);
    new BackupManager(c).dataChanged();
  }
  
}
