package net.bralaria.runwalk;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
	@Test
	public void firstStartShowsEulaThenMainScreen() {
		ActivityController<RunWalkController> c = Robolectric.buildActivity(RunWalkController.class).setup();
		RunWalkController a = c.get();
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog eula = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertTrue(eula.isShowing());
		eula.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(a.isFinishing());
		assertEquals("Stopped", ((TextView) a.findViewById(R.id.currentIntervalStatus)).getText().toString());
		assertEquals("5 min", ((TextView) a.findViewById(R.id.warmUpText)).getText().toString());
	}
}
