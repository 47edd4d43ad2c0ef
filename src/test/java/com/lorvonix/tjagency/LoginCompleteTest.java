/*
 * Tests TJAgencyLoginComplete against the stub server that ServicesTestBase starts for each test.
 * The login id stored in the app decides the server's answer, and each test then waits for the
 * started screen or the shown alert.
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
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class LoginCompleteTest extends ServicesTestBase {

	@Test
	public void successOpensMain() {
		app().setLoginId("agent01");
		TJAgencyLoginComplete complete = Robolectric.buildActivity(TJAgencyLoginComplete.class).setup().get();
		assertEquals(TJAgencyMain.class.getName(), nextActivity(complete).getComponent().getClassName());
	}

	@Test
	public void otherMembersPhoneIsRefused() {
		app().setLoginId("agent02");
		Robolectric.buildActivity(TJAgencyLoginComplete.class).setup();
		assertEquals("정상적이지 않은 접속입니다.", message(nextAlert()));
	}

	@Test
	public void closedScreenShowsNoLateResult() {
		app().setLoginId("agent02");
		synchronized (server) { // 화면이 닫힐 때까지 서버가 답하지 않게 잡아 둡니다.
			Robolectric.buildActivity(TJAgencyLoginComplete.class).setup().destroy();
		}
		// Once the lock is released, the request thread gets its answer. Waiting for every
		// LoginCompleteConnectThread to end, plus a final idle, makes sure any late result has
		// been posted before the check.
		waitForThreads(TJAgencyLoginComplete.LoginCompleteConnectThread.class);
		// A dialog must exist here, but it must not be showing, so the late refusal did not open
		// an alert on the destroyed screen.
		assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
	}

	@Test
	public void threeRefusalsOfferRetryThenFourthAsksForContact() {
		Intent intent = new Intent();
		// Each round builds the screen from the intent that the previous round's retry started, so
		// whatever that intent carries reaches the next attempt. Three rounds offer a retry, and
		// the fourth build shows the contact message instead.
		for (int i = 1; i <= 3; i++) {
			TJAgencyLoginComplete complete = Robolectric.buildActivity(TJAgencyLoginComplete.class, intent).setup().get();
			AlertDialog dialog = nextAlert();
			assertEquals("로그인 완료 처리중 장애가 발생했습니다.", message(dialog));
			click(dialog, DialogInterface.BUTTON_POSITIVE);
			intent = shadowOf(complete).getNextStartedActivity();
			assertEquals(TJAgencyLoginComplete.class.getName(), intent.getComponent().getClassName());
		}
		Robolectric.buildActivity(TJAgencyLoginComplete.class, intent).setup();
		assertEquals("예시컴퍼니 정보지원부로 장애사항에 대해 문의해주세요(01)", message(nextAlert()));
		// The log write error count must stay at 0 through all four refusals.
		assertEquals(0, app().getLogWriteErrorCount());
	}
}
