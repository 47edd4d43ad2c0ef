/*
 * Robolectric tests of the TJAgencyUpdateCheck start-up activity, each run against the test server
 * held in the base class. Each test sets up either the server or the installed package version,
 * then builds the activity. It then checks what the activity did next: which activity it started,
 * which alert or toast it showed, and the login id, member type and main status left in app().
 */
package com.lorvonix.tjagency;

import static com.lorvonix.tjagency.AppTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class UpdateCheckTest extends ServicesTestBase {

	/**
	 * setup() runs the whole create, start and resume lifecycle, so the check has already run and
	 * its result can be read as soon as this returns.
	 */
	private TJAgencyUpdateCheck check() {
		return Robolectric.buildActivity(TJAgencyUpdateCheck.class).setup().get();
	}

	@Test
	public void phoneThatCompletedLoginOpensMain() {
		app().setLoginId("agent01");
		TJAgencyLoginComplete complete = Robolectric.buildActivity(TJAgencyLoginComplete.class).setup().get();
		assertEquals(TJAgencyMain.class.getName(), nextActivity(complete).getComponent().getClassName());
		// Clearing the saved id means the "agent01" asserted below can only come from the check's
		// own answer for this phone, not from what the login screen left behind.
		app().setLoginId("");

		TJAgencyUpdateCheck check = check();
		assertEquals(TJAgencyMain.class.getName(), nextActivity(check).getComponent().getClassName());
		assertEquals("agent01", app().getLoginId());
		assertEquals("agency", app().getMemberType());
		assertEquals("0", app().getMainStatus());
	}

	@Test
	public void unknownPhoneOpensLogin() {
		assertEquals(TJAgencyLogin.class.getName(), nextActivity(check()).getComponent().getClassName());
	}

	@Test
	public void cancelWhileCheckingOpensNothing() {
		TJAgencyUpdateCheck check;
		synchronized (server) { // 취소할 때까지 서버가 답하지 않게 잡아 둡니다.
			// Only create() runs, and the dialog's positive button is pressed while the server is
			// still held, so the cancel always comes before any answer.
			check = Robolectric.buildActivity(TJAgencyUpdateCheck.class).create().get();
			click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
		}
		// Waiting for the connect thread to end lets the assertions see the activity's final state
		// instead of racing the thread.
		waitForThreads(TJAgencyUpdateCheck.UpdateCheckConnectThread.class);
		assertTrue(check.isFinishing());
		assertNull(shadowOf(check).getNextStartedActivity());
	}

	@Test
	public void maintenanceShowsServiceMessage() {
		server.setMaintenance("오늘 밤 10시까지 점검합니다.");
		TJAgencyUpdateCheck check = check();
		AlertDialog dialog = nextAlert();
		assertEquals("긴급점검", shadowOf(dialog).getTitle().toString());
		assertEquals("오늘 밤 10시까지 점검합니다.", message(dialog));
		click(dialog, DialogInterface.BUTTON_POSITIVE);
		assertTrue(check.isFinishing());
		assertEquals("1", app().getMainStatus());
	}

	@Test
	public void olderVersionOffersMarket() {
		// A versionName of "0.9" makes the app report an older version than the server's current
		// one, which leads to the update prompt.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
				.getInternalMutablePackageInfo("com.lorvonix.tjagency").versionName = "0.9";
		TJAgencyUpdateCheck check = check();
		AlertDialog dialog = nextAlert();
		assertEquals("업데이트 하시겠습니까?", message(dialog));
		click(dialog, DialogInterface.BUTTON_POSITIVE);
		Intent market = shadowOf(check).getNextStartedActivity();
		assertEquals("market://details?id=com.lorvonix.tjagency", market.getDataString());
		assertTrue(check.isFinishing());
	}

	@Test
	public void endedServiceSaysSo() {
		server.setServiceEnded(true);
		check();
		assertTrue(message(nextAlert()).startsWith("서비스가 종료되었습니다."));
	}

	@Test
	public void noServiceToastsNetwork() {
		// With no server listening the request fails, and the outcome matches maintenance: the
		// activity finishes and main status becomes "1".
		server.stop();
		TJAgencyUpdateCheck check = check();
		assertEquals("업데이트 확인 조회 실패 하였습니다.\n네트워크 상태를 확인해주세요.", nextToast());
		assertTrue(check.isFinishing());
		assertEquals("1", app().getMainStatus());
	}
}
