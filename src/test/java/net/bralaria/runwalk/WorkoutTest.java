/*
 * Robolectric tests of the run/walk workout. Each test drives RunWalkController through start(),
 * clicks and fire() from AppTestSupport. It then checks what follows: the alarms set for the next
 * interval change, the status and counter texts, the intents sent to AlarmService and
 * SpeechService, toasts, the vibrator and the sounds. Robolectric's clock moves only when the main
 * looper is idled, so SystemClock.elapsedRealtime() read just before a click is the exact base for
 * alarm times. The asserted times show 120 s of running, 120 s of walking, and 300 s of warm-up or
 * cool-down.
 */
package net.bralaria.runwalk;

import static net.bralaria.runwalk.AppTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;
import android.os.SystemClock;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.speech.tts.TextToSpeech;
import android.telephony.TelephonyManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class WorkoutTest {
	/** Lets the given seconds pass, and a little more for the ticks. */
	private static void idleFor(int seconds) {
		// The extra 100 ms lets a tick due exactly at the last second run, so idleFor(3) idles
		// 3100 ms and the clock can show 00:00:03.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(seconds * 1000 + 100));
	}

	/** Within the extra time idleFor gives and the few milliseconds each click takes. */
	private static void assertAbout(long expected, long actual) {
		// The 500 ms delta covers the 100 ms that each idleFor adds inside the running interval:
		// two pauses after 60 s use 120.2 s, leaving 179.8 s rather than 180 s.
		assertEquals(expected, actual, 500);
	}

	private static String nextStopped() {
		// Each call takes the oldest stopped service not yet read, so repeated calls check the
		// order of stops.
		return shadowOf(app()).getNextStoppedService().getComponent().getClassName();
	}

	private static void saveIntervals(int countGoal, boolean stopAfter, boolean coolDown) {
		// Mode 0 is Context.MODE_PRIVATE, and commit writes synchronously; each test here calls
		// this before start().
		app().getSharedPreferences("UserIntervalPreferences", 0).edit().putInt("intervalCountGoal", countGoal)
				.putBoolean("stopAfterToggle", stopAfter).putBoolean("coolDownToggle", coolDown).commit();
	}

	@Test
	public void startBeginsRunningWithBothAlarmsAndTheClock() {
		RunWalkController a = start();
		long now = SystemClock.elapsedRealtime();
		click(a, R.id.startResumeButton);

		assertEquals("Running", text(a, R.id.currentIntervalStatus));
		// The run alarm ends the running interval at 120 s, and the walk alarm ends the following
		// walk at 240 s; both repeat every 240 s, one run plus one walk.
		assertEquals(now + 120000, alarm(OnRunAlarmReceiver.class).triggerAtTime);
		assertEquals(now + 240000, alarm(OnWalkAlarmReceiver.class).triggerAtTime);
		assertEquals(240000, alarm(OnRunAlarmReceiver.class).interval);
		Intent state = nextStarted(AlarmService.class);
		// Running the started intent through a real AlarmService shows the foreground notification
		// it builds from that intent.
		Notification shown = shadowOf(Robolectric.buildService(AlarmService.class, state).create().startCommand(0, 1).get())
				.getLastForegroundNotification();
		assertEquals("Running", shown.extras.getString(Notification.EXTRA_TEXT));
		assertTrue((shown.flags & Notification.FLAG_ONGOING_EVENT) != 0);
		assertEquals(RunWalkController.class.getName(),
				shadowOf(shown.contentIntent).getSavedIntent().getComponent().getClassName());
		idleFor(3);
		assertEquals("00:00:03", text(a, R.id.elapsedTime));
	}

	@Test
	public void walkToggleStartsWithWalking() {
		RunWalkController a = start();
		click(a, R.id.walkToggle);
		long now = SystemClock.elapsedRealtime();
		click(a, R.id.startResumeButton);

		assertEquals("Walking", text(a, R.id.currentIntervalStatus));
		// Walking first swaps the alarms: the walk alarm now ends the first interval at 120 s.
		assertEquals(now + 120000, alarm(OnWalkAlarmReceiver.class).triggerAtTime);
		assertEquals(now + 240000, alarm(OnRunAlarmReceiver.class).triggerAtTime);
		assertEquals("Walking", nextStarted(AlarmService.class).getStringExtra("State"));
	}

	@Test
	public void alarmsAlternateRunAndWalkAndAnnounceEachSet() throws Exception {
		RunWalkController a = start();
		click(a, R.id.startResumeButton);

		fire(OnRunAlarmReceiver.class);
		assertEquals("Walking", text(a, R.id.currentIntervalStatus));
		assertEquals("1", text(a, R.id.runIntervalCount));
		assertEquals("Walk", nextStarted(SpeechService.class).getStringExtra("text"));

		fire(OnWalkAlarmReceiver.class);
		assertEquals("Running", text(a, R.id.currentIntervalStatus));
		assertEquals("1", text(a, R.id.walkIntervalCount));
		// The set number is named only when a run starts after a walk, so set 1 is announced once
		// both alarms have fired.
		assertEquals("Run, Set 1", nextStarted(SpeechService.class).getStringExtra("text"));
	}

	@Test
	public void setAnnouncementNamesTheGoalWhenStoppingAfterSets() throws Exception {
		saveIntervals(10, true, false);
		RunWalkController a = start();
		click(a, R.id.startResumeButton);
		fire(OnRunAlarmReceiver.class);
		fire(OnWalkAlarmReceiver.class);
		// With stop-after on, the goal of 10 saved above is added to the announcement.
		assertEquals("Run, Set 1 of 10", nextStarted(SpeechService.class).getStringExtra("text"));
	}

	@Test
	public void cueIsSpokenThroughSpeechServiceAndVibrates() throws Exception {
		RunWalkController a = start();
		click(a, R.id.startResumeButton);
		fire(OnRunAlarmReceiver.class);

		// speak answers the service with SUCCESS, so the cue is spoken and the bundled walk sound
		// stays silent.
		assertEquals("Walk", speak(nextStarted(SpeechService.class), TextToSpeech.SUCCESS, true));
		assertFalse(playing(R.raw.walk));
		Vibrator vibrator = (Vibrator) app().getSystemService(Context.VIBRATOR_SERVICE);
		assertTrue(shadowOf(vibrator).isVibrating());
		assertEquals(5000, shadowOf(vibrator).getMilliseconds());
	}

	@Test
	public void cueIsTheBundledSoundWhenTtsIsNotChosen() throws Exception {
		PreferenceManager.getDefaultSharedPreferences(app()).edit().putBoolean("useTTS", false).commit();
		RunWalkController a = start();
		click(a, R.id.startResumeButton);
		fire(OnRunAlarmReceiver.class);

		assertTrue(playing(R.raw.walk));
		// With useTTS false in the default preferences, no SpeechService intent is sent.
		assertNull(nextStarted(SpeechService.class));
	}

	@Test
	public void silentRingerOrACallShowsTheCueAsAToast() throws Exception {
		RunWalkController a = start();
		click(a, R.id.startResumeButton);
		AudioManager audio = (AudioManager) a.getSystemService(Context.AUDIO_SERVICE);
		audio.setRingerMode(AudioManager.RINGER_MODE_SILENT);
		fire(OnRunAlarmReceiver.class);
		assertEquals("Walk", ShadowToast.getTextOfLatestToast());
		assertNull(nextStarted(SpeechService.class));

		audio.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
		TelephonyManager phone = (TelephonyManager) a.getSystemService(Context.TELEPHONY_SERVICE);
		// An off-hook call also turns the cue into a toast, with neither speech nor the run sound.
		shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
		fire(OnWalkAlarmReceiver.class);
		assertEquals("Run", ShadowToast.getTextOfLatestToast());
		assertNull(nextStarted(SpeechService.class));
		assertFalse(playing(R.raw.run));
	}

	@Test
	public void stopPausesResumeSetsWhatRemainsResetClears() {
		RunWalkController a = start();
		click(a, R.id.startResumeButton);
		idleFor(30);
		click(a, R.id.resetStopButton);
		// The first stop pauses: the status keeps the interval it will resume, and every alarm is
		// cancelled.
		assertEquals("Stopped ... Running", text(a, R.id.currentIntervalStatus));
		assertTrue(shadowOf(alarmManager()).getScheduledAlarms().isEmpty());

		idleFor(60);
		long now = SystemClock.elapsedRealtime();
		click(a, R.id.startResumeButton);
		assertEquals("Running", text(a, R.id.currentIntervalStatus));
		// 30 s of the 120 s run were used, so 90 s remain; the walk alarm follows 120 s later, at
		// 210 s.
		assertAbout(now + 90000, alarm(OnRunAlarmReceiver.class).triggerAtTime);
		assertAbout(now + 210000, alarm(OnWalkAlarmReceiver.class).triggerAtTime);
		idleFor(2);
		// The clock shows the 30 s before the pause plus the 2 s after it, not the 60 s spent
		// paused.
		assertEquals("00:00:32", text(a, R.id.elapsedTime));

		// The first press pauses again, and the second, while stopped, resets the clock and
		// counters.
		click(a, R.id.resetStopButton);
		click(a, R.id.resetStopButton);
		assertEquals("Stopped", text(a, R.id.currentIntervalStatus));
		assertEquals("00:00:00", text(a, R.id.elapsedTime));
		assertEquals("0", text(a, R.id.runIntervalCount));
		// Services stop in this order: SpeechService twice, then AlarmService.
		assertEquals(SpeechService.class.getName(), nextStopped());
		assertEquals(SpeechService.class.getName(), nextStopped());
		assertEquals(AlarmService.class.getName(), nextStopped());
	}

	@Test
	public void warmUpComesFirstAndIsNotCounted() throws Exception {
		RunWalkController a = start();
		click(a, R.id.warmUpToggle);
		long now = SystemClock.elapsedRealtime();
		click(a, R.id.startResumeButton);
		assertEquals("Warm Up", text(a, R.id.currentIntervalStatus));
		// Warm-up lasts 300 s and ends with the walk alarm, so the first run ends at 300 + 120 =
		// 420 s.
		assertEquals(now + 300000, alarm(OnWalkAlarmReceiver.class).triggerAtTime);
		assertEquals(now + 420000, alarm(OnRunAlarmReceiver.class).triggerAtTime);

		fire(OnWalkAlarmReceiver.class);
		assertEquals("Running", text(a, R.id.currentIntervalStatus));
		// The end of warm-up counts no walk and names no set.
		assertEquals("0", text(a, R.id.walkIntervalCount));
		assertEquals("Run", nextStarted(SpeechService.class).getStringExtra("text"));
	}

	@Test
	public void stopAfterSetsGoesToCoolDownThenWorkoutComplete() throws Exception {
		saveIntervals(1, true, true);
		RunWalkController a = start();
		click(a, R.id.startResumeButton);
		fire(OnRunAlarmReceiver.class);
		long now = SystemClock.elapsedRealtime();
		fire(OnWalkAlarmReceiver.class);

		assertEquals("Cool Down", text(a, R.id.currentIntervalStatus));
		assertEquals("Cool down", nextStarted(SpeechService.class).getStringExtra("text"));
		// Reaching the goal of one set cancels both repeating alarms and starts a 300 s cool-down.
		assertNull(alarm(OnRunAlarmReceiver.class));
		assertNull(alarm(OnWalkAlarmReceiver.class));
		assertAbout(now + 300000, alarm(OnWorkoutCompleteAlarmReceiver.class).triggerAtTime);

		fire(OnWorkoutCompleteAlarmReceiver.class);
		assertEquals("Workout Complete!", text(a, R.id.currentIntervalStatus));
		assertEquals("Workout complete", nextStarted(SpeechService.class).getStringExtra("text"));
		assertTrue(shadowOf(alarmManager()).getScheduledAlarms().isEmpty());
	}

	@Test
	public void stopAfterSetsWithoutCoolDownCompletesAtOnce() throws Exception {
		saveIntervals(1, true, false);
		RunWalkController a = start();
		click(a, R.id.startResumeButton);
		fire(OnRunAlarmReceiver.class);
		fire(OnWalkAlarmReceiver.class);

		assertEquals("Workout Complete!", text(a, R.id.currentIntervalStatus));
		// Without cool-down, the walk alarm that finishes the last set ends the workout and leaves
		// no alarm.
		assertTrue(shadowOf(alarmManager()).getScheduledAlarms().isEmpty());
	}

	@Test
	public void ttsNotAvailableIsToldAndTheSoundsAreUsed() throws Exception {
		RunWalkController a = start();
		Intent init = nextStarted(SpeechService.class);
		// start() sends SpeechService an intent with initialize set; answering it with ERROR makes
		// the controller fall back to the bundled sounds.
		assertTrue(init.getBooleanExtra("initialize", false));
		speak(init, TextToSpeech.ERROR, true);
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Text-To-Speech Service is NOT available!"));

		click(a, R.id.startResumeButton);
		fire(OnRunAlarmReceiver.class);
		assertTrue(playing(R.raw.walk));
		assertNull(nextStarted(SpeechService.class));
	}

	@Test
	public void backTwiceStopsResetsAndLeaves() {
		RunWalkController a = start();
		click(a, R.id.startResumeButton);
		a.onBackPressed();
		// The first back press only warns with the exit message, and the workout keeps running.
		assertEquals(a.getString(R.string.exitMessage), ShadowToast.getTextOfLatestToast());
		assertFalse(a.isFinishing());
		assertEquals("Running", text(a, R.id.currentIntervalStatus));

		a.onBackPressed();
		// The second press stops and resets the workout and finishes the activity.
		assertTrue(a.isFinishing());
		assertEquals("Stopped", text(a, R.id.currentIntervalStatus));
		assertTrue(shadowOf(alarmManager()).getScheduledAlarms().isEmpty());
	}

	/** Pauses for a minute after the given seconds in the current interval, then resumes. */
	private static long pauseAndResume(RunWalkController a, int after) {
		idleFor(after);
		click(a, R.id.resetStopButton);
		idleFor(60);
		long now = SystemClock.elapsedRealtime();
		click(a, R.id.startResumeButton);
		// The returned time is read just before resuming, so callers can compare alarm times with
		// the time left.
		return now;
	}

	@Test
	public void resumeWaitsOnlyForWhatRemainsOfEachInterval() throws Exception {
		saveIntervals(1, true, true);
		RunWalkController a = start();
		click(a, R.id.warmUpToggle);
		click(a, R.id.startResumeButton);
		// Two pauses after 60 s each use 120 s of the 300 s warm-up, leaving 180 s; the first run
		// then ends at 180 + 120 = 300 s.
		pauseAndResume(a, 60);
		long now = pauseAndResume(a, 60);
		assertEquals("Warm Up", text(a, R.id.currentIntervalStatus));
		assertAbout(now + 180000, alarm(OnWalkAlarmReceiver.class).triggerAtTime);
		assertAbout(now + 300000, alarm(OnRunAlarmReceiver.class).triggerAtTime);

		fire(OnWalkAlarmReceiver.class);
		fire(OnRunAlarmReceiver.class);
		// After warm-up and the first run end, the workout is walking; 30 s used leaves 90 s, and
		// the next run ends at 90 + 120 = 210 s.
		now = pauseAndResume(a, 30);
		assertEquals("Walking", text(a, R.id.currentIntervalStatus));
		assertAbout(now + 90000, alarm(OnWalkAlarmReceiver.class).triggerAtTime);
		assertAbout(now + 210000, alarm(OnRunAlarmReceiver.class).triggerAtTime);

		fire(OnWalkAlarmReceiver.class);
		// That walk completes the single set, so a 300 s cool-down starts; 100 s used leaves 200
		// s, and no run alarm is set.
		now = pauseAndResume(a, 100);
		assertEquals("Cool Down", text(a, R.id.currentIntervalStatus));
		assertAbout(now + 200000, alarm(OnWorkoutCompleteAlarmReceiver.class).triggerAtTime);
		assertNull(alarm(OnRunAlarmReceiver.class));
	}

	@Test
	public void stopAfterCountsWholeSetsWhenWalkingFirst() throws Exception {
		saveIntervals(2, true, false);
		RunWalkController a = start();
		click(a, R.id.walkToggle);
		click(a, R.id.startResumeButton);
		// Walking first, a set is a walk then a run, so a goal of 2 ends after four alarms with
		// two of each counted.
		fire(OnWalkAlarmReceiver.class);
		fire(OnRunAlarmReceiver.class);
		assertEquals("Walking", text(a, R.id.currentIntervalStatus));
		// Only the first four letters are compared, because the rest of the text names the set.
		assertEquals("Walk", nextStarted(SpeechService.class).getStringExtra("text").substring(0, 4));
		fire(OnWalkAlarmReceiver.class);
		assertEquals("Running", text(a, R.id.currentIntervalStatus));
		fire(OnRunAlarmReceiver.class);
		assertEquals("Workout Complete!", text(a, R.id.currentIntervalStatus));
		assertEquals("2", text(a, R.id.runIntervalCount));
		assertEquals("2", text(a, R.id.walkIntervalCount));
	}
}
