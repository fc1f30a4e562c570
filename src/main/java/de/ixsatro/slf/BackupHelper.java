/*
 * Tells the Android backup service that app data changed so a backup gets scheduled.
 */
package de.ixsatro.slf;

import android.app.backup.BackupManager;
import android.content.Context;

public final class BackupHelper {
	
	static void requestBackup(Context context) {
		new BackupManager(context).dataChanged();
	}
	
}
