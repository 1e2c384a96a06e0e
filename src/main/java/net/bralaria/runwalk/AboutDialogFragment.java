/*
 * A dialog fragment whose alert shows the app name as title and "Version " plus the package's
 * version name as message, with an OK button that only dismisses it.
 */
package net.bralaria.runwalk;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

/**
 * The app's name and version.
 */
public class AboutDialogFragment extends DialogFragment {
	public static AboutDialogFragment newInstance() {
		return new AboutDialogFragment();
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// The message is built each time the dialog is created, so it always reflects the
		// installed package.
		return new AlertDialog.Builder(getActivity())
				.setTitle(R.string.app_name)
				.setMessage("Version " + Utils.getVersionName(getActivity()))
				.setPositiveButton(R.string.ok, null)
				.create();
	}
}
