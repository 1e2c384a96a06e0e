/*
 * Tests the first start: the licence dialog that must be accepted, the defaults the main screen
 * then shows, and that declining closes the activity and leaves the licence to be asked again at
 * the next start.
 */
package net.bralaria.runwalk;

import static net.bralaria.runwalk.AppTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
	/** The dialog on top after a start as the launcher does it, if it is the licence. */
	private static AlertDialog eula(RunWalkController activity) {
		// Returns the latest dialog only when it is showing, cannot be cancelled and has "Accept"
		// on its positive button; otherwise it returns null, which lets a test check that no
		// licence dialog appeared.
		idle();
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		return dialog != null && dialog.isShowing() && !shadowOf(dialog).isCancelable()
				&& "Accept".contentEquals(dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText()) ? dialog : null;
	}

	@Test
	public void firstStartAsksForTheLicenceThenShowsTheDefaults() {
		// start() is not used here because it accepts the licence itself, so only the sounds are
		// registered.
		registerSounds();
		RunWalkController a = Robolectric.buildActivity(RunWalkController.class).setup().get();
		AlertDialog eula = eula(a);
		assertNotNull(eula);
		eula.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();

		assertFalse(a.isFinishing());
		assertEquals("Stopped", text(a, R.id.currentIntervalStatus));
		assertEquals("Start", text(a, R.id.startResumeButton));
		// The defaults are 5, 2, 2 and 5 minutes with 10 sets, and the elapsed time is zero.
		assertEquals("5 min", text(a, R.id.warmUpText));
		assertEquals("2 min", text(a, R.id.runText));
		assertEquals("2 min", text(a, R.id.walkText));
		assertEquals("10\nsets", text(a, R.id.stopAfterText));
		assertEquals("5 min", text(a, R.id.coolDownText));
		assertEquals("00:00:00", text(a, R.id.elapsedTime));

		RunWalkController next = Robolectric.buildActivity(RunWalkController.class).setup().get();
		// A later activity finds the stored acceptance and shows no licence dialog.
		assertNull(eula(next));
	}

	@Test
	public void decliningTheLicenceClosesTheApp() {
		registerSounds();
		RunWalkController a = Robolectric.buildActivity(RunWalkController.class).setup().get();
		eula(a).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		idle();
		assertTrue(a.isFinishing());
		// Declining stores nothing, so a new activity asks for the licence again.
		assertNotNull(eula(Robolectric.buildActivity(RunWalkController.class).setup().get()));
	}
}
