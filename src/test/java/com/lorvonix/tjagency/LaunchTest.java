/*
 * Tests the launch path: the launcher intent opens TJAgencyStartCheck, which finishes and starts
 * TJAgencyStart, and that splash screen starts TJAgencyUpdateCheck only after a delay. The tests
 * also cover the splash screen's back-key exit dialog and the case where StartCheck starts nothing
 * because the main status is "0".
 */
package com.lorvonix.tjagency;

import static com.lorvonix.tjagency.AppTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

	@Test
	public void launcherOpensSplashWhichOpensUpdateCheck() {
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage("com.lorvonix.tjagency");
		TJAgencyStartCheck check = Robolectric.buildActivity(TJAgencyStartCheck.class, launch).setup().get();
		assertTrue(check.isFinishing());
		Intent next = shadowOf(check).getNextStartedActivity();
		assertEquals(TJAgencyStart.class.getName(), next.getComponent().getClassName());

		TJAgencyStart start = Robolectric.buildActivity(TJAgencyStart.class, next).setup().get();
		// Idling 500 ms and then 600 ms more brackets the splash delay: nothing has started at 500
		// ms, and the update check has started by 1100 ms.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		assertNull(shadowOf(start).getNextStartedActivity());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
		assertEquals(TJAgencyUpdateCheck.class.getName(),
				shadowOf(start).getNextStartedActivity().getComponent().getClassName());
		assertTrue(start.isFinishing());
	}

	@Test
	public void backOnSplashAsksAndYesFinishes() {
		TJAgencyStart start = Robolectric.buildActivity(TJAgencyStart.class).setup().get();
		start.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("정말로 종료하시겠습니까?", shadowOf(dialog).getMessage().toString());
		// Confirming the exit question is what finishes the splash screen; pressing back alone
		// only shows the dialog.
		click(dialog, DialogInterface.BUTTON_POSITIVE);
		assertTrue(start.isFinishing());
	}

	@Test
	public void startCheckStartsNothingWhileAppRuns() {
		((TJAgencyGlobalVariable) RuntimeEnvironment.getApplication()).setMainStatus("0");
		// The main status is set to "0" before the build, so StartCheck finishes without opening
		// another screen.
		TJAgencyStartCheck check = Robolectric.buildActivity(TJAgencyStartCheck.class).setup().get();
		assertNull(shadowOf(check).getNextStartedActivity());
		assertTrue(check.isFinishing());
	}
}
