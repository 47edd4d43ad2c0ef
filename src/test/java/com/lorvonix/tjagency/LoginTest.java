/*
 * Drives TJAgencyLogin the way a user does: it fills the id and password fields, clicks the login
 * button, and checks which screen, toast or stored member data the stub server's answer leads to.
 * The phone set by ServicesTestBase is used unless a test calls setPhone.
 */
package com.lorvonix.tjagency;

import static com.lorvonix.tjagency.AppTestSupport.*;
import static org.junit.Assert.*;

import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LoginTest extends ServicesTestBase {

	private void login(TJAgencyLogin login, String strId, String strPassword) {
		// Resetting first stops nextToast from returning the toast left by the previous attempt.
		ShadowToast.reset();
		((EditText) login.findViewById(R.id.UserId)).setText(strId);
		((EditText) login.findViewById(R.id.UserPassword)).setText(strPassword);
		login.findViewById(R.id.loginBtn).performClick();
	}

	@Test
	public void memberWithoutGcmIdGoesToPushRegistration() {
		TJAgencyLogin login = Robolectric.buildActivity(TJAgencyLogin.class).setup().get();
		login(login, "agent01", "pass0101");
		assertEquals(TJAgencyRegPushId.class.getName(), nextActivity(login).getComponent().getClassName());
		assertEquals("agent01", app().getLoginId());
		assertEquals("agency", app().getMemberType());
	}

	@Test
	public void memberWithGcmIdGoesToLoginComplete() {
		// agent02 is accepted only with this phone number; with ServicesTestBase's phone, the same
		// login is refused, as refusalsShowTheirToasts checks.
		setPhone("01022223333", "356938035643809");
		TJAgencyLogin login = Robolectric.buildActivity(TJAgencyLogin.class).setup().get();
		login(login, "agent02", "pass0202");
		assertEquals(TJAgencyLoginComplete.class.getName(), nextActivity(login).getComponent().getClassName());
	}

	@Test
	public void emptyIdSendsNoRequest() {
		TJAgencyLogin login = Robolectric.buildActivity(TJAgencyLogin.class).setup().get();
		login(login, "", "pass0101");
		assertEquals("아이디를 입력해주세요.", ShadowToast.getTextOfLatestToast());
		// getLatestAlertDialog also counts progress dialogs, so null means no dialog of any kind
		// was shown for an empty id.
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void refusalsShowTheirToasts() {
		TJAgencyLogin login = Robolectric.buildActivity(TJAgencyLogin.class).setup().get();
		String[][] cases = {
				{ "agent01", "wrong", "입력하신 비밀번호가 정확하지 않습니다.\n비밀번호를 확인해주세요." },
				{ "nobody", "pass0101", "회원가입하지 않은 사용자입니다." },
				{ "agent03", "pass0303", "사용이 제한된 사용자 입니다.\nAcme 영업부로 문의해주세요." },
				{ "staff01", "staff0101", "대리점 사용자가 아닙니다.\n대리점 사용자만 사용 가능합니다." },
				{ "agent04", "pass0404", "회원 인증이 완료되지 않았습니다.\nAcme 영업부로 문의해주세요." },
				{ "agent02", "pass0202", "접속 권한이 없는 휴대번호 입니다.\n인증받은 휴대번호의 단말기로만 사용이 가능합니다." } };
		// One screen is reused for every case, and the id is passed as the assertion message so
		// that a failure names its case.
		for (String[] c : cases) {
			login(login, c[0], c[1]);
			assertEquals(c[0], c[2], nextToast());
		}
		assertFalse(login.isFinishing());
	}

	@Test
	public void missingDeviceIdAndNoServiceToast() {
		// A null device id gives the missing-information toast. Stopping the server afterwards
		// turns the same login into the network toast.
		setPhone("+821012345678", null);
		TJAgencyLogin login = Robolectric.buildActivity(TJAgencyLogin.class).setup().get();
		login(login, "agent01", "pass0101");
		assertEquals("필수정보가 전달되지 않았습니다.", nextToast());

		server.stop();
		login(login, "agent01", "pass0101");
		assertEquals("네트워크 상태 확인 후 다시 시도해주세요.", nextToast());
	}
}
