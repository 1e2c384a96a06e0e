package net.bralaria.runwalk;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.os.PowerManager;
import android.speech.tts.TextToSpeech;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/** Starts the app and plays the host's part: alarms, services, the TTS engine. */
class AppTestSupport {
	static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static final List<MediaPlayer> players = new ArrayList<MediaPlayer>();

	/** The bundled sounds, known to Robolectric's MediaPlayer. */
	static void registerSounds() {
		players.clear();
		ShadowMediaPlayer.setCreateListener(new ShadowMediaPlayer.CreateListener() {
			public void onCreate(MediaPlayer player, ShadowMediaPlayer shadow) {
				players.add(player);
			}
		});
		for (int id : new int[] { R.raw.walk, R.raw.run, R.raw.cooldown, R.raw.workoutcomplete })
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://net.bralaria.runwalk/" + id),
					new ShadowMediaPlayer.MediaInfo(300, 0));
	}

	/** Whether the bundled sound is playing. */
	static boolean playing(int rawId) {
		for (MediaPlayer player : players)
			if (shadowOf(player).getSourceResId() == rawId)
				return player.isPlaying();
		throw new AssertionError("no player for sound " + rawId);
	}

	/** The last activity that start() started, to drive its lifecycle. */
	static ActivityController<RunWalkController> started;

	/** Starts RunWalkController as the launcher does; accepts the licence through its dialog when it shows. */
	static RunWalkController start() {
		registerSounds();
		// support-v4 keeps one LocalBroadcastManager per process; each test is a new process here
		ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
		started = Robolectric.buildActivity(RunWalkController.class).setup();
		RunWalkController activity = started.get();
		idle();
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog instanceof AlertDialog && dialog.isShowing()
				&& "Accept".equals(((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).getText())) {
			((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			idle();
		}
		return activity;
	}

	static void click(RunWalkController activity, int id) {
		activity.findViewById(id).performClick();
		idle();
	}

	static String text(android.app.Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	static AlarmManager alarmManager() {
		return (AlarmManager) app().getSystemService(Context.ALARM_SERVICE);
	}

	/** The scheduled alarm whose PendingIntent goes to the given receiver, or null. */
	static ScheduledAlarm alarm(Class<?> receiver) {
		for (ScheduledAlarm alarm : shadowOf(alarmManager()).getScheduledAlarms())
			if (shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName().equals(receiver.getName()))
				return alarm;
		return null;
	}

	/** Fires the alarm as the host does: its receiver hands the work to a service, which runs. */
	static void fire(Class<?> receiver) throws Exception {
		ScheduledAlarm alarm = alarm(receiver);
		assertNotNull(receiver.getSimpleName() + " alarm", alarm);
		shadowOf(app()).clearStartedServices();
		alarm.operation.send();
		idle();
		Intent intent;
		while ((intent = shadowOf(app()).getNextStartedService()) != null) {
			Class<?> service = Class.forName(intent.getComponent().getClassName());
			if (WakefulIntentService.class.isAssignableFrom(service)) {
				PowerManager.WakeLock lock = ReflectionHelpers.getStaticField(WakefulIntentService.class, "lockStatic");
				assertTrue("wake lock held until the work is done", lock.isHeld());
				runIntentService(service.asSubclass(WakefulIntentService.class), intent);
				assertFalse(lock.isHeld());
				return;
			}
		}
		throw new AssertionError("no service started by " + receiver.getSimpleName());
	}

	static void runIntentService(Class<? extends WakefulIntentService> service, Intent intent) {
		WakefulIntentService s = Robolectric.buildService(service, intent).create().startCommand(0, 1).get();
		shadowOf((Looper) ReflectionHelpers.getField(s, "mServiceLooper")).idle();
		idle();
	}

	/** The next intent the app sent to the given service, or null. */
	static Intent nextStarted(Class<? extends Service> service) {
		Intent intent;
		while ((intent = shadowOf(app()).getNextStartedService()) != null)
			if (intent.getComponent().getClassName().equals(service.getName()))
				return intent;
		return null;
	}

	/** Runs SpeechService with the intent, its engine starting with the given status; returns what it spoke. */
	static String speak(Intent intent, int initStatus, boolean languageAvailable) {
		if (languageAvailable)
			ShadowTextToSpeech.addLanguageAvailability(Locale.getDefault());
		Robolectric.buildService(SpeechService.class, intent).create().startCommand(0, 1);
		TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
		shadowOf(tts).getOnInitListener().onInit(initStatus);
		idle();
		return shadowOf(tts).getLastSpokenText();
	}
}
