package net.bralaria.runwalk;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;

/**
 * The settings from res/xml/preferences.xml. RunWalkController listens to them and reloads them
 * all when keyResetSettings changes.
 */
public class PrefsActivity extends PreferenceActivity {
	// the settings that reset puts back to their defaults
	private static final int[] RESET_KEYS = { R.string.keyUseTTS, R.string.keyRunPrompt, R.string.keyWalkPrompt,
			R.string.keyCoolDownPrompt, R.string.keyStopPrompt, R.string.keyUseAnnounceInterval,
			R.string.keyEachInterval, R.string.keyUseTotalInterval, R.string.keyTotalInterval,
			R.string.keyUseVibrator, R.string.keyVibratorDuration };

	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		showPreferences();
	}

	@SuppressWarnings("deprecation")
	private void showPreferences() {
		setPreferenceScreen(null);
		addPreferencesFromResource(R.xml.preferences);

		// without a TTS engine the choice is not offered
		if (!getIntent().getBooleanExtra("net.bralaria.rwi.ttsAvailable", true))
			findPreference(getString(R.string.keyUseTTS)).setEnabled(false);

		findPreference(getString(R.string.keyResetSettings)).setOnPreferenceClickListener(
				new Preference.OnPreferenceClickListener() {
					public boolean onPreferenceClick(Preference preference) {
						SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(PrefsActivity.this);
						SharedPreferences.Editor editor = prefs.edit();
						for (int key : RESET_KEYS)
							editor.remove(getString(key));
						editor.putLong(getString(R.string.keyResetSettings), System.currentTimeMillis());
						editor.commit();
						// show the defaults
						showPreferences();
						return true;
					}
				});
	}
}
