/*
 * Runs TJAgencySubMenu against the stub server, with a TJAgencyMain built first so tests can see
 * what the sub menu does to the main screen. setUp stores the menu URL that the sub menu loads
 * when it is created. The tests act as the page through the "nativeinfo" bridge, press back, call
 * the WebView clients, and change the reported network state.
 */
package com.lorvonix.tjagency;

import static com.lorvonix.tjagency.AppTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;
import android.view.KeyEvent;
import android.webkit.JsResult;
import android.webkit.WebView;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SubMenuTest extends ServicesTestBase {

	String strFilesUrl;
	TJAgencyMain main;
	TJAgencySubMenu sub;

	@Before
	public void setUp() {
		// The files URL comes from replacing the tail of the login URL, so the base +
		// "/module/json/login_check.asp" becomes the base + "/files/", which the stub server
		// serves from stubs/files.
		strFilesUrl = TJAgencyLogin.strLoginCheckURL.replace("module/json/login_check.asp", "files/");
		// The main screen is built before the sub menu so that the endapp and menuactivity tests
		// can check whether it was finished.
		main = Robolectric.buildActivity(TJAgencyMain.class).setup().get();
		// The URL must be stored before the sub menu is built, because the sub menu loads it on
		// creation.
		app().setMenuUrl("https://webapp.example/sub.asp");
		sub = Robolectric.buildActivity(TJAgencySubMenu.class).setup().get();
	}

	@Test
	public void downloadSavesAndOpensTheFile() throws Exception {
		assertEquals("https://webapp.example/sub.asp", lastUrl(sub));
		bridge(sub, "filedownload", strFilesUrl + "catalog.pdf", "catalog.pdf");
		assertEquals("catalog.pdf 파일 다운로드 완료.", nextToast());
		File saved = new File(Environment.getExternalStorageDirectory(), "Download/catalog.pdf");
		// The saved file in Download on external storage must match the stub's bytes exactly. An
		// intent with the PDF type and the saved path is then started to open it.
		assertArrayEquals(Files.readAllBytes(new File("stubs/files/catalog.pdf").toPath()), Files.readAllBytes(saved.toPath()));
		Intent open = shadowOf(sub).getNextStartedActivity();
		assertEquals("application/pdf", open.getType());
		assertEquals(saved.getPath(), open.getData().getPath());
	}

	@Test
	public void badNameOrFailingUrlIsNotWritten() throws Exception {
		ShadowToast.reset();
		// A name with "../" would land outside Download. The download is refused with the failure
		// toast, and no x.pdf appears in the parent directory.
		bridge(sub, "filedownload", strFilesUrl + "catalog.pdf", "../x.pdf");
		assertEquals("../x.pdf 파일 다운로드 실패.", nextToast());
		assertFalse(new File(Environment.getExternalStorageDirectory(), "x.pdf").exists());

		ShadowToast.reset();
		// A URL the server does not serve also fails, and no partial file is left behind.
		bridge(sub, "filedownload", strFilesUrl + "missing.pdf", "missing.pdf");
		assertEquals("missing.pdf 파일 다운로드 실패.", nextToast());
		assertFalse(new File(Environment.getExternalStorageDirectory(), "Download/missing.pdf").exists());
	}

	@Test
	public void videoAndCallOpenTheirViews() throws Exception {
		// Type "1" opens the URL as mp4 video, and type "2" opens it as a browsable VIEW intent.
		bridge(sub, "videoplay", "1", "http://media.example/a.mp4");
		Intent video = shadowOf(sub).getNextStartedActivity();
		assertEquals("video/mp4", video.getType());
		assertEquals("http://media.example/a.mp4", video.getDataString());

		bridge(sub, "videoplay", "2", "http://media.example/a.html");
		Intent browser = shadowOf(sub).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertTrue(browser.hasCategory(Intent.CATEGORY_BROWSABLE));

		// sendcall opens the dialer with a tel: URI; it does not place the call.
		bridge(sub, "sendcall", "0212345678");
		Intent dial = shadowOf(sub).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:0212345678", dial.getDataString());
	}

	@Test
	public void menuGoesBackToMainOrToANewSubMenu() throws Exception {
		// "2" stores the new URL, starts another sub menu and finishes this one. "1" only finishes
		// the screen and leaves main running.
		bridge(sub, "menuactivity", "2", "https://webapp.example/next.asp");
		assertEquals(TJAgencySubMenu.class.getName(), shadowOf(sub).getNextStartedActivity().getComponent().getClassName());
		assertEquals("https://webapp.example/next.asp", app().getMenuUrl());
		assertTrue(sub.isFinishing());

		TJAgencySubMenu other = Robolectric.buildActivity(TJAgencySubMenu.class).setup().get();
		bridge(other, "menuactivity", "1", "");
		assertNull(shadowOf(other).getNextStartedActivity());
		assertTrue(other.isFinishing());
		assertFalse(main.isFinishing());
	}

	@Test
	public void endAppFinishesMainToo() throws Exception {
		// Confirming endapp on the sub menu finishes both screens and sets the main status to "1".
		bridge(sub, "endapp");
		click(nextAlert(), DialogInterface.BUTTON_POSITIVE);
		assertTrue(sub.isFinishing());
		assertTrue(main.isFinishing());
		assertEquals("1", app().getMainStatus());
	}

	@Test
	public void backGoesBackInHistoryThenToMain() {
		KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
		WebView web = sub.findViewById(R.id.web);
		// With two history entries the WebView can go back, so the first press calls goBack and
		// keeps the screen. After that there is no earlier entry, so the second press finishes it.
		shadowOf(web).pushEntryToHistory("https://webapp.example/sub.asp");
		shadowOf(web).pushEntryToHistory("https://webapp.example/detail.asp");
		sub.onKeyDown(KeyEvent.KEYCODE_BACK, back);
		assertFalse(sub.isFinishing());
		assertEquals(1, shadowOf(web).getGoBackInvocations());
		sub.onKeyDown(KeyEvent.KEYCODE_BACK, back);
		assertTrue(sub.isFinishing());
	}

	@Test
	public void outsidePagesOpenInTheBrowser() {
		WebView web = sub.findViewById(R.id.web);
		// An outside page is handed to a started intent, and the WebView keeps its URL. A page on
		// the sub menu's own host is loaded into the WebView and starts nothing.
		assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "https://other.example/page.asp"));
		assertEquals("https://other.example/page.asp", shadowOf(sub).getNextStartedActivity().getDataString());
		assertEquals("https://webapp.example/sub.asp", lastUrl(sub));
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "https://webapp.example/detail.asp");
		assertEquals("https://webapp.example/detail.asp", lastUrl(sub));
		assertNull(shadowOf(sub).getNextStartedActivity());
	}

	@Test
	public void wifiOnlyPhoneKeepsCheckingAndGoesBack() {
		ConnectivityManager manager = (ConnectivityManager) sub.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Mobile info is null and wifi is connected; after two seconds, message 0 is still queued
		// on conncheckHardler, so the checks go on, and back still finishes the screen.
		shadowOf(manager).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
		shadowOf(manager).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
				NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertTrue(sub.conncheckHardler.hasMessages(0));
		sub.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(sub.isFinishing());
	}

	@Test
	public void networkChecksStopWhenTheScreensClose() {
		// Destroying each screen must remove its queued check message 0.
		TJAgencySubMenu closedSub = Robolectric.buildActivity(TJAgencySubMenu.class).setup().destroy().get();
		TJAgencyMain closedMain = Robolectric.buildActivity(TJAgencyMain.class).setup().destroy().get();
		assertFalse(closedSub.conncheckHardler.hasMessages(0));
		assertFalse(closedMain.conncheckHardler.hasMessages(0));
	}

	@Test
	public void pageAlertAndConfirmUseTheAppsDialogs() {
		// Both screens show page alerts and confirms as app dialogs. Confirming the alert and the
		// first confirm calls each result once, making 2, and the negative button cancels the
		// second confirm's result.
		for (Activity screen : new Activity[] { main, sub }) {
			WebView web = screen.findViewById(R.id.web);
			int[] confirmed = new int[1];
			assertTrue(shadowOf(web).getWebChromeClient().onJsAlert(web, "", "저장되었습니다", new JsResult(r -> confirmed[0]++)));
			AlertDialog dialog = nextAlert();
			assertEquals("알림", shadowOf(dialog).getTitle().toString());
			assertEquals("저장되었습니다", message(dialog));
			click(dialog, DialogInterface.BUTTON_POSITIVE);

			shadowOf(web).getWebChromeClient().onJsConfirm(web, "", "삭제할까요", new JsResult(r -> confirmed[0]++));
			click(nextAlert(), DialogInterface.BUTTON_POSITIVE);
			assertEquals(2, confirmed[0]);
			JsResult refused = new JsResult(r -> confirmed[0]++);
			shadowOf(web).getWebChromeClient().onJsConfirm(web, "", "삭제할까요", refused);
			click(nextAlert(), DialogInterface.BUTTON_NEGATIVE);
			assertTrue(shadowOf(refused).wasCancelled());
		}
	}
}
