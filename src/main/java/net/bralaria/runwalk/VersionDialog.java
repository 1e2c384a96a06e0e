package net.bralaria.runwalk;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.webkit.WebView;

/**
 * Utility to display change log in {@link AlertDialog}.
 */
class VersionDialog {
    private static final String PREFERENCES_VERSIONS = "versions";
    private static final String VERSION_PREFIX = "ver_";

    /**
     * Show one-time update log if we detect that a new version is in effect.
     */
    public static void showOnUpdate(Activity activity) {
        final SharedPreferences prefs = activity.getSharedPreferences(PREFERENCES_VERSIONS, Context.MODE_PRIVATE);
        // The key embeds the version code, so each new version code starts unseen and the log
        // shows once per version; keys from earlier versions stay stored.
        final String versionKey = getVersionKey(activity);

        final boolean seenVersion = prefs.getBoolean(versionKey, false);
        if (!seenVersion) {
            // Create dialog and set watch for when user views successfully
            AlertDialog.Builder builder = initDialog(activity);
            builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    viewedSuccessfullyOnce(activity, prefs);
                }
            });
            // The dialog is cancelable, so closing it with back also counts as viewed; without
            // this listener the log would reappear on every launch until OK is pressed.
            builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                public void onCancel(DialogInterface dialog) {
                    viewedSuccessfullyOnce(activity, prefs);
                }
            });
            AlertDialog versionDialog = builder.create();
            versionDialog.show();
        }
    }

    private static void viewedSuccessfullyOnce(Activity activity, SharedPreferences prefs) {
        // When user views version dialog, write version key to indicate that
        // we've met them once.
        final SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(getVersionKey(activity), true);
        editor.commit();
    }

    private static String getVersionKey(Activity activity) {
        // A version code of 12 gives the key "ver_12".
        return VERSION_PREFIX + Utils.getVersionCode(activity);
    }

    /**
     * Display dialog showing version change log.
     */
    public static void show(Activity activity) {
        AlertDialog.Builder builder = initDialog(activity);
        // This path never writes the seen flag, so opening the log manually leaves showOnUpdate
        // unaffected.
        builder.setPositiveButton(R.string.ok, null);
        builder.show();
    }

    private static AlertDialog.Builder initDialog(Activity activity) {
        String title = activity.getString(R.string.app_name) + " " + "v" + Utils.getVersionName(activity);
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setCancelable(true);
        builder.setTitle(title);
        WebView web = new WebView(activity);
        web.loadUrl("file:///android_asset/version_notes_asset.html");
        builder.setView(web);
        return builder;
    }

    private VersionDialog() {
    }
}
