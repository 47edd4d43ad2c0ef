/*
 * Tests TJAgencyMain without the stub server. setUp gives the phone a number and device id, stores
 * agent01 as an "agency" member, and builds the screen. Each test then acts as the page by calling
 * the "nativeinfo" bridge or the WebView clients, and checks the javascript URL loaded back, the
 * started intents, toasts and dialogs, and the app's main status.
 */
package com.lorvonix.tjagency;

import static com.lorvonix.tjagency.AppTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.KeyEvent;
import android.webkit.WebView;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

	TJAgencyMain main;

	@Before
	public void setUp() {
		setPhone("+821012345678", "356938035643809");
		app().setLoginId("agent01");
		app().setMemberType("agency");
		main = Robolectric.buildActivity(TJAgencyMain.class).setup().get();
	}

	@Test
	public void memberDataGoesToThePage() throws Exception {
		bridge(main, "memberdata");
		// The page gets the id, member type, device id and phone number joined by '^'; the number
		// set as "+821012345678" arrives as "01012345678".
		assertEquals("javascript:fnc_set_nativeinfoall('agent01^agency^356938035643809^01012345678')", lastUrl(main));
	}

	@Test
	public void menuOpensSubMenuOnItsUrl() throws Exception {
		bridge(main, "menuactivity", "2", "");
		// An empty URL only shows a toast and starts nothing. With a URL, the sub menu is started
		// and the URL is kept in the app for that screen to read.
		assertEquals("잘못된 URL 페이지 주소 입니다.", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(main).getNextStartedActivity());

		bridge(main, "menuactivity", "2", "https://webapp.example/sub.asp");
		assertEquals(TJAgencySubMenu.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		assertEquals("https://webapp.example/sub.asp", app().getMenuUrl());

		bridge(main, "toastmsg", "저장되었습니다.");
		assertEquals("저장되었습니다.", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void endDialogsFinishTheApp() throws Exception {
		String[][] calls = { { "endapp", "대리점 앱을 종료합니다." }, { "endapperror", "비정상적인 접근입니다. 대리점 앱을 종료합니다." },
				{ "endappmsg", "긴급 공지입니다." } };
		// Each call gets a fresh screen and a main status reset to "0", so reading "1" after the
		// click shows that this call set it.
		for (String[] call : calls) {
			TJAgencyMain screen = Robolectric.buildActivity(TJAgencyMain.class).setup().get();
			app().setMainStatus("0");
			// endappmsg takes its message text from the page; the other two calls show fixed
			// messages.
			if (call[0].equals("endappmsg"))
				bridge(screen, call[0], call[1]);
			else
				bridge(screen, call[0]);
			AlertDialog dialog = nextAlert();
			assertEquals(call[1], message(dialog));
			click(dialog, DialogInterface.BUTTON_POSITIVE);
			assertTrue(call[0], screen.isFinishing());
			assertEquals("1", app().getMainStatus());
		}
	}

	@Test
	public void logoutAsksThenCallsThePage() throws Exception {
		bridge(main, "logoutcheck");
		AlertDialog dialog = nextAlert();
		assertEquals("로그아웃 하시겠습니까?", message(dialog));
		click(dialog, DialogInterface.BUTTON_POSITIVE);
		// Confirming the logout runs the page's fnc_logout, and the page then calls endlogout to
		// finish the screen.
		assertEquals("javascript:fnc_logout()", lastUrl(main));

		bridge(main, "endlogout");
		assertTrue(main.isFinishing());
	}

	@Test
	public void backTwiceWithinTwoSecondsFinishes() {
		KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
		main.onKeyDown(KeyEvent.KEYCODE_BACK, back);
		assertEquals("뒤로 버튼을 한번 더 누르면 앱이 종료됩니다.", ShadowToast.getTextOfLatestToast());
		// 2100 ms is past the two-second window, so the next press counts as a first press again
		// and only the third press finishes.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
		main.onKeyDown(KeyEvent.KEYCODE_BACK, back);
		assertFalse(main.isFinishing());
		main.onKeyDown(KeyEvent.KEYCODE_BACK, back);
		assertTrue(main.isFinishing());
	}

	@Test
	public void optionsMenuExitFinishes() {
		// The item with id Menu.FIRST exits: it finishes the screen and sets the main status to
		// "1".
		assertTrue(shadowOf(main).clickMenuItem(android.view.Menu.FIRST));
		assertTrue(main.isFinishing());
		assertEquals("1", app().getMainStatus());
	}

	@Test
	public void marketAndOutsideLinksLeaveTheWebView() {
		WebView web = main.findViewById(R.id.web);
		// market: links and pages on other hosts return true and are handed to a started intent
		// carrying the URL. The notice page returns false, so the WebView loads it itself and
		// nothing is started.
		assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "market://details?id=com.acme.viewer"));
		assertEquals("market://details?id=com.acme.viewer", shadowOf(main).getNextStartedActivity().getDataString());
		assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "https://other.example/page.asp"));
		assertEquals("https://other.example/page.asp", shadowOf(main).getNextStartedActivity().getDataString());
		assertFalse(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "https://webapp.example/notice.asp"));
		assertNull(shadowOf(main).getNextStartedActivity());
	}

	@Test
	public void lostNetworkWarnsThreeTimesThenExits() {
		ConnectivityManager manager = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Both mobile and wifi are reported as disconnected, so every periodic check finds no
		// network.
		for (int nType : new int[] { ConnectivityManager.TYPE_MOBILE, ConnectivityManager.TYPE_WIFI })
			shadowOf(manager).setNetworkInfo(nType, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
					nType, 0, true, NetworkInfo.State.DISCONNECTED));
		// Each one-second idle lets one check run. The first three checks show a warning that must
		// be confirmed, and the fourth shows the exit message, whose confirmation finishes the
		// screen.
		for (int i = 0; i < 3; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
			AlertDialog dialog = nextAlert();
			assertEquals("네트워크 상태를 확인해 주십시오.", message(dialog));
			click(dialog, DialogInterface.BUTTON_POSITIVE);
		}
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		AlertDialog dialog = nextAlert();
		assertEquals("대리점 앱을 종료합니다.\n네트워크 상태 확인 후 다시 시도해주세요.", message(dialog));
		click(dialog, DialogInterface.BUTTON_POSITIVE);
		assertTrue(main.isFinishing());
	}
}
