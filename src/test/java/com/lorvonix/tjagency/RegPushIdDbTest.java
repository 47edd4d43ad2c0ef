/*
 * Tests TJAgencyRegPushIdDb, which sends the stored registration id for the logged-in member to
 * the stub server and then opens the main screen, returns to login, or offers a retry. setUp
 * stores agent01 as the logged-in member.
 */
package com.lorvonix.tjagency;

import static com.lorvonix.tjagency.AppTestSupport.*;
import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RegPushIdDbTest extends ServicesTestBase {

	@Before
	public void setUp() {
		app().setLoginId("agent01");
	}

	@Test
	public void registeredIdOpensMainAndAutoLoginKnowsPhone() {
		app().setRegistrationId("YOUR_GCM_SENDER_ID:1234");
		TJAgencyRegPushIdDb db = Robolectric.buildActivity(TJAgencyRegPushIdDb.class).setup().get();
		assertEquals(TJAgencyMain.class.getName(), nextActivity(db).getComponent().getClassName());
		// The login id is cleared before TJAgencyUpdateCheck is built, so reaching main with
		// "agent01" shows that auto-login found the member by phone after the registration.
		app().setLoginId("");

		TJAgencyUpdateCheck check = Robolectric.buildActivity(TJAgencyUpdateCheck.class).setup().get();
		assertEquals(TJAgencyMain.class.getName(), nextActivity(check).getComponent().getClassName());
		assertEquals("agent01", app().getLoginId());
	}

	@Test
	public void noIdReturnsToLogin() {
		// With no registration id stored, the screen shows a toast and goes back to login.
		TJAgencyRegPushIdDb db = Robolectric.buildActivity(TJAgencyRegPushIdDb.class).setup().get();
		assertEquals("잘못된 고유식별번호 입니다. \n네트워크 상태 확인 후 다시 시도해주세요.", nextToast());
		assertEquals(TJAgencyLogin.class.getName(), nextActivity(db).getComponent().getClassName());
	}

	@Test
	public void refusedOffersRetry() {
		app().setRegistrationId("YOUR_GCM_SENDER_ID:1234");
		// A different phone number makes the server refuse the registration, and the refusal alert
		// offers a retry.
		setPhone("01022223333", "356938035643809");
		Robolectric.buildActivity(TJAgencyRegPushIdDb.class).setup();
		assertEquals("GCM 등록 처리중 장애가 발생했습니다.", message(nextAlert()));
	}
}
