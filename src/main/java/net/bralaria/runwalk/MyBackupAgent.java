package net.bralaria.runwalk;

import android.app.backup.BackupAgentHelper;
import android.app.backup.SharedPreferencesBackupHelper;

public class MyBackupAgent extends BackupAgentHelper {
	public static final String
			// All your sharedPreferences will be saved under this filename by default:
			DEFAULT_SHARED_PREFERENCES = "net.bralaria.runwalk_preferences",
			USER_INTERVAL_PREFERENCES = "UserIntervalPreferences",
			INSTALLATION_ID = "InstallationID";
	
	// A key to uniquely identify the set of backup data
    private static final String USER_PREFS_BACKUP_KEY = "userPrefs";

    // Allocate a helper and add it to the backup agent
    @Override
    public void onCreate() {
        // One helper backs up all three preference files under a single key; each name must match
        // the file the app writes.
        SharedPreferencesBackupHelper userIntervalPreferencesHelper = new SharedPreferencesBackupHelper(this,
        		USER_INTERVAL_PREFERENCES, INSTALLATION_ID,DEFAULT_SHARED_PREFERENCES);
        addHelper(USER_PREFS_BACKUP_KEY, userIntervalPreferencesHelper);
    }
}
