package net.bralaria.runwalk;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.webkit.WebView;

/**
 * Licence acceptance: shown on a new install, or when EULA_VERSION is newer than the version the
 * user accepted. Accept records the acceptance; Decline closes the activity.
 */
class EulaDialog {
	private static final String PREFERENCES_EULA = "eula";
	private static final String ACCEPTED_VERSION = "acceptedVersion";
	// raise this when eula_asset.html changes in a way that must be accepted again
	private static final int EULA_VERSION = 1;

	public static void showRequireAcceptance(final Activity activity) {
		final SharedPreferences prefs = activity.getSharedPreferences(PREFERENCES_EULA, 0);
		if (prefs.getInt(ACCEPTED_VERSION, 0) >= EULA_VERSION)
			return;

		WebView web = new WebView(activity);
		web.loadUrl("file:///android_asset/eula_asset.html");
		new AlertDialog.Builder(activity)
				.setTitle(activity.getString(R.string.app_name))
				.setView(web)
				.setCancelable(false)
				.setPositiveButton("Accept", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						prefs.edit().putInt(ACCEPTED_VERSION, EULA_VERSION).commit();
					}
				})
				.setNegativeButton("Decline", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						activity.finish();
					}
				})
				.show();
	}

	private EulaDialog() {
	}
}
