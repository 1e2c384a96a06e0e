/*
 * Reads the app's own version code and version name from the package manager, with flags 0.
 */
package net.bralaria.runwalk;

import android.app.Activity;
import android.content.pm.PackageManager;

/**
 * The app's version, read from its package.
 */
class Utils {
	public static int getVersionCode(Activity activity) {
		try {
			// A failed lookup returns a fallback value, 0 here and an empty string below, rather
			// than throwing.
			return activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			return 0;
		}
	}

	public static String getVersionName(Activity activity) {
		try {
			return activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			return "";
		}
	}

	private Utils() {
	}
}
