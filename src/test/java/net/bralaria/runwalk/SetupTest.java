/*
 * Robolectric tests of the main screen's setup: the pickers for the warm-up, run, walk and
 * cool-down lengths, the stop-after set count, the cool-down picker's result, the three-second
 * lower limit, and the toggles that show or hide their buttons and are restored at the next start.
 * Each picker activity is built from the intent the main screen launched. Its result is handed
 * back through receiveResult, because the test has to deliver it itself.
 */
package net.bralaria.runwalk;

import static net.bralaria.runwalk.AppTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.ToggleButton;

import kankan.wheel.widget.WheelView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SetupTest {
	/**
	 * The file where the main screen stores interval lengths in milliseconds and the set goal.
	 */
	private static SharedPreferences intervals() {
		return app().getSharedPreferences("UserIntervalPreferences", 0);
	}

	private static WheelView wheel(Activity picker, int id) {
		return (WheelView) picker.findViewById(id);
	}

	/** Applies the picker and hands its result back to the main screen, as Android does. */
	private static void apply(RunWalkController a, IntentForResult request, Activity picker) {
		// Apply must finish the picker. Its result code and intent then go back to the main screen
		// with the original request intent, and the looper is idled so the screen updates.
		picker.findViewById(R.id.applyButton).performClick();
		assertTrue(picker.isFinishing());
		shadowOf(a).receiveResult(request.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
		idle();
	}

	@Test
	public void intervalButtonsOpenThePickerPresetAndApplyKeepsTheNewLength() {
		RunWalkController a = start();
		// All three toggles are switched on so that every interval button is visible; the
		// cool-down toggle only appears once stop-after is on.
		click(a, R.id.warmUpToggle);
		click(a, R.id.stopAfterToggle);
		click(a, R.id.coolDownToggle);
		int[] buttons = { R.id.warmUpButton, R.id.runButton, R.id.walkButton, R.id.coolDownButton };
		int[] texts = { R.id.warmUpText, R.id.runText, R.id.walkText, R.id.coolDownText };
		String[] types = { "Warm-up", "Run", "Walk", "Cool" };
		String[] keys = { "warmUpInterval", "runInterval", "walkInterval", "coolDownInterval" };
		// The pickers open on the lengths the screen shows: 5, 2, 2 and 5 minutes, each with zero
		// seconds.
		int[] presetMinutes = { 5, 2, 2, 5 };
		for (int i = 0; i < 4; i++) {
			click(a, buttons[i]);
			IntentForResult request = shadowOf(a).getNextStartedActivityForResult();
			assertEquals(GetIntervalActivity.class.getName(), request.intent.getComponent().getClassName());
			Activity picker = Robolectric.buildActivity(GetIntervalActivity.class, request.intent).setup().get();
			assertEquals(types[i] + " interval", text(picker, R.id.intervalType));
			assertEquals(presetMinutes[i], wheel(picker, R.id.minutes).getCurrentItem());
			assertEquals(0, wheel(picker, R.id.seconds).getCurrentItem());

			// For i = 0 the picker is set to 1:30, which reads "1 minute 30 seconds" with the
			// singular, and 60 + 30 = 90 seconds in total; for i = 3 it is 4:30, or 270 seconds.
			wheel(picker, R.id.minutes).setCurrentItem(i + 1);
			wheel(picker, R.id.seconds).setCurrentItem(30);
			assertEquals((i + 1) + (i == 0 ? " minute " : " minutes ") + "30 seconds", text(picker, R.id.resultText));
			assertEquals(((i + 1) * 60 + 30) + " seconds", text(picker, R.id.resultSecondsText));
			apply(a, request, picker);
			// The screen shows minutes and seconds on two lines and stores the length in
			// milliseconds, for example 90 * 1000 = 90000 for the warm-up.
			assertEquals((i + 1) + " min\n30 sec", text(a, texts[i]));
			assertEquals(((i + 1) * 60 + 30) * 1000, intervals().getInt(keys[i], 0));
		}

		click(a, R.id.walkButton);
		IntentForResult request = shadowOf(a).getNextStartedActivityForResult();
		Activity picker = Robolectric.buildActivity(GetIntervalActivity.class, request.intent).setup().get();
		wheel(picker, R.id.minutes).setCurrentItem(9);
		// Cancel ignores the minutes wheel moved to 9. The walk length stays at the 3:30 applied
		// when i was 2, and a toast names the interval.
		picker.findViewById(R.id.cancelButton).performClick();
		shadowOf(a).receiveResult(request.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
		assertEquals("Walk interval change cancelled by you!", ShadowToast.getTextOfLatestToast());
		assertEquals("3 min\n30 sec", text(a, R.id.walkText));
	}

	@Test
	public void stopAfterPickerSetsTheSetCountAndTheGoals() {
		RunWalkController a = start();
		click(a, R.id.stopAfterToggle);
		click(a, R.id.stopAfterButton);
		IntentForResult request = shadowOf(a).getNextStartedActivityForResult();
		Activity picker = Robolectric.buildActivity(GetStopAfterSetActivity.class, request.intent).setup().get();
		assertEquals("Stop After", text(picker, R.id.intervalType));
		// The set-count wheel opens on the default of 10.
		assertEquals(10, wheel(picker, R.id.stopcount).getCurrentItem());

		wheel(picker, R.id.stopcount).setCurrentItem(1, true);
		// A count of 1 uses the singular "set".
		assertEquals("1", text(picker, R.id.resultStopCount));
		assertEquals("set", text(picker, R.id.resultSet));
		wheel(picker, R.id.stopcount).setCurrentItem(3, true);
		apply(a, request, picker);
		// Applying 3 updates the stop-after text, both goal counters and intervalCountGoal in the
		// interval file.
		assertEquals("3\nsets", text(a, R.id.stopAfterText));
		assertEquals("3", text(a, R.id.runIntervalGoal));
		assertEquals("3", text(a, R.id.walkIntervalGoal));
		assertEquals(3, intervals().getInt("intervalCountGoal", 0));
	}

	@Test
	public void coolDownPickerReturnsSecondsAndSetCount() {
		start();
		// The cool-down picker is built directly from extras for 2:30 and 4 sets, without the main
		// screen launching it.
		Intent intent = new Intent(app(), GetCoolDownInfoActivity.class).putExtra("net.bralaria.runwalk.intervaltype", "Cool")
				.putExtra("net.bralaria.runwalk.minutes", 2).putExtra("net.bralaria.runwalk.seconds", 30)
				.putExtra("net.bralaria.runwalk.stopcount", 4);
		Activity picker = Robolectric.buildActivity(GetCoolDownInfoActivity.class, intent).setup().get();
		assertEquals("Cool interval", text(picker, R.id.intervalType));
		assertEquals("2 minutes ", text(picker, R.id.resultMinutes));
		assertEquals("30 seconds", text(picker, R.id.resultSeconds));
		// 2 * 60 + 30 = 150 seconds; the count of 4 uses the plural "intervals".
		assertEquals("150 seconds", text(picker, R.id.resultSecondsOnly));
		assertEquals("4", text(picker, R.id.resultStopCount));
		assertEquals("intervals", text(picker, R.id.resultInterval));

		wheel(picker, R.id.stopcount).setCurrentItem(6, true);
		picker.findViewById(R.id.applyButton).performClick();
		Intent result = shadowOf(picker).getResultIntent();
		// The result carries RESULT_OK, the total of 150 seconds and the newly chosen count of 6.
		assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
		assertEquals(150, result.getIntExtra("net.bralaria.runwalk.secondsonly", -1));
		assertEquals(6, result.getIntExtra("net.bralaria.runwalk.stopcount", -1));
	}

	@Test
	public void pickersRefuseTotalsUnderThreeSeconds() {
		start();
		Class<?>[] pickers = { GetIntervalActivity.class, GetCoolDownInfoActivity.class };
		for (Class<?> type : pickers) {
			// Only the minutes extra is given, so each picker opens on 1 minute.
			Intent intent = new Intent(app(), type).putExtra("net.bralaria.runwalk.minutes", 1);
			Activity picker = (Activity) Robolectric.buildActivity(type.asSubclass(Activity.class), intent).setup().get();
			View apply = picker.findViewById(R.id.applyButton);
			// At 1:02 the total is 62 seconds, so apply is enabled. With minutes at 0 only 2
			// seconds are left, below the minimum of 3, so apply is disabled while cancel stays
			// enabled and the label reads "MUST BE". At 0:03 apply is enabled again.
			wheel(picker, R.id.seconds).setCurrentItem(2, true);
			assertTrue("1:02 is allowed", apply.isEnabled());
			wheel(picker, R.id.minutes).setCurrentItem(0, true);
			assertFalse("0:02 is refused", apply.isEnabled());
			assertTrue(picker.findViewById(R.id.cancelButton).isEnabled());
			assertTrue(text(picker, R.id.resultOr).equals("MUST BE"));
			wheel(picker, R.id.seconds).setCurrentItem(3, true);
			assertTrue("0:03 is allowed", apply.isEnabled());
		}
	}

	@Test
	public void togglesShowTheirButtonsAndAreRestoredAtTheNextStart() {
		RunWalkController a = start();
		// Warm-up and cool-down controls start hidden. Warm-up shows its button, and stop-after
		// shows its button, the goal counters and the cool-down toggle; the cool-down button
		// appears only after its own toggle is turned on.
		assertEquals(View.INVISIBLE, a.findViewById(R.id.warmUpButton).getVisibility());
		assertEquals(View.INVISIBLE, a.findViewById(R.id.coolDownToggle).getVisibility());
		click(a, R.id.warmUpToggle);
		assertEquals(View.VISIBLE, a.findViewById(R.id.warmUpButton).getVisibility());

		click(a, R.id.stopAfterToggle);
		assertEquals(View.VISIBLE, a.findViewById(R.id.stopAfterButton).getVisibility());
		assertEquals(View.VISIBLE, a.findViewById(R.id.runIntervalGoal).getVisibility());
		assertEquals(View.VISIBLE, a.findViewById(R.id.coolDownToggle).getVisibility());
		assertEquals(View.INVISIBLE, a.findViewById(R.id.coolDownButton).getVisibility());
		click(a, R.id.coolDownToggle);
		assertEquals(View.VISIBLE, a.findViewById(R.id.coolDownButton).getVisibility());

		// Run and walk exclude each other: checking walk unchecks run, checking run unchecks walk,
		// and unchecking run turns walk back on.
		click(a, R.id.walkToggle);
		assertFalse(((ToggleButton) a.findViewById(R.id.runToggle)).isChecked());
		click(a, R.id.runToggle);
		assertFalse(((ToggleButton) a.findViewById(R.id.walkToggle)).isChecked());
		click(a, R.id.runToggle);
		assertTrue(((ToggleButton) a.findViewById(R.id.walkToggle)).isChecked());

		// The first activity is paused before the second start, and the new activity must restore
		// all four checked states and the cool-down button's visibility.
		started.pause();
		RunWalkController next = start();
		assertTrue(((ToggleButton) next.findViewById(R.id.warmUpToggle)).isChecked());
		assertTrue(((ToggleButton) next.findViewById(R.id.stopAfterToggle)).isChecked());
		assertTrue(((ToggleButton) next.findViewById(R.id.coolDownToggle)).isChecked());
		assertTrue(((ToggleButton) next.findViewById(R.id.walkToggle)).isChecked());
		assertEquals(View.VISIBLE, next.findViewById(R.id.coolDownButton).getVisibility());
		click(next, R.id.startResumeButton);
		// With warm-up on, Start shows "Warm Up". The walk alarm is set 120000 ms, the default
		// two-minute run, after the run alarm.
		assertEquals("Warm Up", text(next, R.id.currentIntervalStatus));
		assertNotNull(alarm(OnRunAlarmReceiver.class));
		assertEquals(alarm(OnRunAlarmReceiver.class).triggerAtTime + 120000, alarm(OnWalkAlarmReceiver.class).triggerAtTime);
	}
}
