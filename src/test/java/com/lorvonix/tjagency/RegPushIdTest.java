/*
 * Tests TJAgencyRegPushId without the stub server. The screen asks the push service for a
 * registration by starting a service with the REGISTRATION action, then polls for the resulting id
 * while a dialog waits. The tests answer by running GCMIntentService on that intent, cancel the
 * dialog, or let the time run out.
 */
package com.lorvonix.tjagency;

import static com.lorvonix.tjagency.AppTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class RegPushIdTest {

	@Test
	public void pushServiceAnswerOpensServerRegistration() {
		TJAgencyRegPushId reg = Robolectric.buildActivity(TJAgencyRegPushId.class).setup().get();
		Intent[] started = new Intent[1];
		// The started service is read from the application's shadow, because the screen starts it
		// through the context and not as an activity.
		assertTrue(waitUntil(() -> (started[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null));
		assertEquals("com.google.android.c2dm.intent.REGISTRATION", started[0].getAction());
		// 호스트가 시작된 서비스를 실행하듯이 GCMIntentService 를 돌립니다.
		Robolectric.buildIntentService(GCMIntentService.class, started[0]).create().handleIntent();

		// Five seconds of looper time lets the polling see the id that GCMIntentService stored,
		// which must equal the intent's registration_id extra.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		assertEquals(TJAgencyRegPushIdDb.class.getName(), shadowOf(reg).getNextStartedActivity().getComponent().getClassName());
		assertEquals(started[0].getStringExtra("registration_id"), app().getRegistrationId());
	}

	@Test
	public void cancelReturnsToLoginAndStopsPolling() {
		TJAgencyRegPushId reg = Robolectric.buildActivity(TJAgencyRegPushId.class).setup().get();
		// The positive button of the waiting dialog cancels and returns to login. Ten more seconds
		// start nothing, so the polling has stopped.
		click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
		assertEquals(TJAgencyLogin.class.getName(), shadowOf(reg).getNextStartedActivity().getComponent().getClassName());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
		assertNull(shadowOf(reg).getNextStartedActivity());
	}

	@Test
	public void noAnswerReturnsToLogin() {
		TJAgencyRegPushId reg = Robolectric.buildActivity(TJAgencyRegPushId.class).setup().get();
		// Ten seconds with no answer returns to login and shows the failure toast.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
		assertEquals(TJAgencyLogin.class.getName(), shadowOf(reg).getNextStartedActivity().getComponent().getClassName());
		assertEquals("고유식별번호 등록 실패하였습니다.\n네트워크 상태 확인 후 다시 시도해주세요.", nextToast());
	}
}
