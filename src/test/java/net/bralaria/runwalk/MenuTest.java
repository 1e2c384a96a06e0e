/*
 * Robolectric tests of the main screen's options menu and what it opens: the settings screen, how
 * its changes and its reset reach a running workout, the disabled speech choice without TTS, the
 * asset pages, the about dialog, the change log shown once per version, and the files the backup
 * agent covers. Each test starts the app through AppTestSupport.start, which accepts the licence
 * first.
 */
package net.bralaria.runwalk;

import static net.bralaria.runwalk.AppTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.backup.BackupAgentHelper;
import android.content.Intent;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.speech.tts.TextToSpeech;
import android.support.v4.app.DialogFragment;
import android.view.Menu;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class MenuTest {
	/**
	 * The settings activity is built from the intent the menu launched, so extras such as the TTS
	 * flag reach it.
	 */
	private static PrefsActivity openSettings(RunWalkController a) {
		assertTrue(shadowOf(a).clickMenuItem(R.id.menu_prefs));
		Intent intent = shadowOf(a).getNextStartedActivity();
		assertEquals(PrefsActivity.class.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(PrefsActivity.class, intent).setup().get();
	}

	@SuppressWarnings("deprecation")
	private static Preference preference(PrefsActivity prefs, int key) {
		return prefs.findPreference(prefs.getString(key));
	}

	@Test
	public void settingsIsOfferedOnlyWhileStopped() {
		RunWalkController a = start();
		Menu menu = new RoboMenu(a);
		a.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
		// Six items are created; the one at index 3 is settings, which is enabled while stopped
		// and disabled once Start has been clicked.
		assertEquals(6, menu.size());
		a.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, menu);
		assertEquals(R.id.menu_prefs, menu.getItem(3).getItemId());
		assertTrue(menu.getItem(3).isEnabled());
		click(a, R.id.startResumeButton);
		a.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, menu);
		assertFalse(menu.getItem(3).isEnabled());
	}

	@Test
	public void settingsChangesReachTheWorkoutAndResetBringsTheDefaults() throws Exception {
		RunWalkController a = start();
		PrefsActivity prefs = openSettings(a);
		assertTrue(preference(prefs, R.string.keyUseTTS).isEnabled());
		((EditTextPreference) preference(prefs, R.string.keyWalkPrompt)).setText("Slow down");
		click(a, R.id.startResumeButton);
		fire(OnRunAlarmReceiver.class);
		// speak runs SpeechService with the intent the alarm produced, with its engine succeeding
		// and the language available, and returns what was spoken.
		assertEquals("Slow down", speak(nextStarted(SpeechService.class), TextToSpeech.SUCCESS, true));

		((CheckBoxPreference) preference(prefs, R.string.keyUseTTS)).setChecked(false);
		// With speech off, the walk alarm plays the run sound and sends no intent to
		// SpeechService.
		fire(OnWalkAlarmReceiver.class);
		assertTrue(playing(R.raw.run));
		assertNull(nextStarted(SpeechService.class));

		Preference reset = preference(prefs, R.string.keyResetSettings);
		// The listener is called directly. It removes the listed keys, stamps keyResetSettings and
		// rebuilds the screen, so the preferences looked up afterwards show the defaults.
		reset.getOnPreferenceClickListener().onPreferenceClick(reset);
		assertTrue(((CheckBoxPreference) preference(prefs, R.string.keyUseTTS)).isChecked());
		assertEquals("Walk", ((EditTextPreference) preference(prefs, R.string.keyWalkPrompt)).getText());
		fire(OnRunAlarmReceiver.class);
		// The next run alarm again sends the default prompt "Walk", which shows the controller
		// reloaded its settings after the reset.
		assertEquals("Walk", nextStarted(SpeechService.class).getStringExtra("text"));
	}

	@Test
	public void withoutTtsItsChoiceIsDisabled() {
		RunWalkController a = start();
		// The engine starts but has no language data, so SpeechService broadcasts
		// TTS_NOT_AVAILABLE; the settings screen opened afterwards has the speech choice disabled.
		speak(nextStarted(SpeechService.class), TextToSpeech.SUCCESS, false);
		assertFalse(preference(openSettings(a), R.string.keyUseTTS).isEnabled());
	}

	@Test
	public void pagesOpenOnTheirAssets() {
		RunWalkController a = start();
		int[] items = { R.id.menu_help, R.id.menu_ver_history, R.id.menu_license, R.id.menu_privacy };
		String[] pages = { "help_asset.html", "version_notes_asset.html", "eula_asset.html", "privacy_asset.html" };
		// The items and pages are paired by index. Each item's intent builds a
		// SimpleContentActivity whose content view holds the WebView as its first child.
		for (int i = 0; i < items.length; i++) {
			assertTrue(shadowOf(a).clickMenuItem(items[i]));
			Intent intent = shadowOf(a).getNextStartedActivity();
			SimpleContentActivity page = Robolectric.buildActivity(SimpleContentActivity.class, intent).setup().get();
			WebView web = (WebView) ((ViewGroup) page.findViewById(android.R.id.content)).getChildAt(0);
			assertEquals("file:///android_asset/" + pages[i], shadowOf(web).getLastLoadedUrl());
		}
	}

	@Test
	public void aboutShowsNameAndVersionOnce() {
		RunWalkController a = start();
		shadowOf(a).clickMenuItem(R.id.menu_about);
		idle();
		// The fragment is looked up by its tag "about"; its title comes from app_name and its
		// message from the package version name.
		Dialog first = ((DialogFragment) a.getSupportFragmentManager().findFragmentByTag("about")).getDialog();
		assertEquals("Run Walk Timer", shadowOf(first).getTitle().toString());
		assertEquals("Version 1.0", shadowOf((AlertDialog) first).getMessage().toString());

		// A second click replaces the first dialog instead of stacking another: the first stops
		// showing and the fragment under the tag shows a new one.
		shadowOf(a).clickMenuItem(R.id.menu_about);
		idle();
		assertFalse(first.isShowing());
		assertTrue(((DialogFragment) a.getSupportFragmentManager().findFragmentByTag("about")).getDialog().isShowing());
	}

	@Test
	public void changeLogShowsOnceForEachVersion() {
		start();
		AlertDialog log = null;
		// The change log is picked out of all shown dialogs by its title, which is the app name
		// plus the version.
		for (Dialog d : ShadowDialog.getShownDialogs())
			if ("Run Walk Timer v1.0".contentEquals(shadowOf(d).getTitle()))
				log = (AlertDialog) d;
		assertNotNull(log);
		log.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();

		// After the log is dismissed, a second start must add no dialog, so the count of shown
		// dialogs stays the same.
		int shown = ShadowDialog.getShownDialogs().size();
		start();
		assertEquals(shown, ShadowDialog.getShownDialogs().size());
	}

	@Test
	public void backupCoversThePreferenceFilesTheAppWrites() {
		RunWalkController a = start();
		// The same installation ID is returned through the activity and through the application,
		// and it is stored under the key InstallationID in the file of the same name.
		String id = RunWalkController.getInstallationID(a);
		assertEquals(id, RunWalkController.getInstallationID(app()));
		assertEquals(id, app().getSharedPreferences("InstallationID", 0).getString("InstallationID", null));

		BackupAgentHelper agent = Robolectric.buildBackupAgent(MyBackupAgent.class).create().get();
		// The helper map and its file list are private, so they are read by reflection; the
		// userPrefs helper must list these three files in this order.
		Map<String, ?> helpers = ReflectionHelpers.getField(ReflectionHelpers.getField(agent, "mDispatcher"), "mHelpers");
		String[] files = ReflectionHelpers.getField(helpers.get("userPrefs"), "mPrefGroups");
		assertEquals(Arrays.asList("UserIntervalPreferences", "InstallationID",
				PreferenceManager.getDefaultSharedPreferencesName(a)), Arrays.asList(files));
	}
}
