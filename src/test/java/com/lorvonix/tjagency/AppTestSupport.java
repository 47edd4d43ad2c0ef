/*
 * Host-side helpers for the Robolectric tests and the StartApp walk-through. startServices boots
 * an AgencyServer over the "stubs" directory and points the five static service URLs at it, so it
 * must run before any screen that contacts the services is built. setPhone feeds the shadow
 * TelephonyManager. The remaining helpers drive the main looper so that results posted by worker
 * threads become visible, and every wait goes through waitUntil, which idles the looper and polls
 * for up to 15 seconds.
 */
package com.lorvonix.tjagency;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.webkit.WebView;

import java.io.IOException;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import agencyserver.AgencyServer;

// 테스트와 StartApp 이 함께 쓰는 호스트 쪽 도우미
final class AppTestSupport {

	private AppTestSupport() {
	}

	// 웹 서비스 대역을 띄우고 앱의 다섯 URL 을 그쪽으로 돌립니다.
	static AgencyServer startServices() throws IOException {
		AgencyServer server = new AgencyServer("stubs");
		// The base is whatever server.start() returns plus "/module/json/", and each endpoint name
		// is appended to it, so all five requests reach the same stub server.
		String strBase = server.start() + "/module/json/";
		TJAgencyUpdateCheck.strUpdateCheckURL = strBase + "uselimit_check.asp";
		TJAgencyUpdateCheck.strLoginSearchURL = strBase + "autologin_check.asp";
		TJAgencyLogin.strLoginCheckURL = strBase + "login_check.asp";
		TJAgencyLoginComplete.strLoginCompleteURL = strBase + "login_complete.asp";
		TJAgencyRegPushIdDb.strGCMIdRegistURL = strBase + "gcm_regist.asp";
		return server;
	}

	static void setPhone(String strNumber, String strDeviceId) {
		TelephonyManager telephony = (TelephonyManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.TELEPHONY_SERVICE);
		shadowOf(telephony).setLine1Number(strNumber);
		shadowOf(telephony).setDeviceId(strDeviceId);
	}

	static TJAgencyGlobalVariable app() {
		return (TJAgencyGlobalVariable) RuntimeEnvironment.getApplication();
	}

	// 작업 스레드의 결과가 메인 루퍼에 올라올 때까지 루퍼를 돌리며 기다립니다.
	static boolean waitUntil(BooleanSupplier condition) {
		// The 15 second deadline is wall-clock time, not looper time. On timeout the method
		// returns false instead of throwing, so a caller that ignores the result fails on its own
		// later assertion.
		long lEnd = System.currentTimeMillis() + 15000;
		while (System.currentTimeMillis() < lEnd) {
			// Idling first runs any tasks already posted to the main looper, so a result that a
			// worker thread posted is applied before the condition is checked.
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean())
				return true;
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				// An interrupt ends the wait early and reports false, the same as a timeout.
				return false;
			}
		}
		return false;
	}

	// 그 종류의 작업 스레드가 모두 끝날 때까지 기다립니다.
	static void waitForThreads(Class<? extends Thread> type) {
		waitUntil(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(type::isInstance));
		// The final idle runs anything those threads posted just before they exited.
		shadowOf(Looper.getMainLooper()).idle();
	}

	static Intent nextActivity(Activity activity) {
		Intent[] next = new Intent[1];
		// getNextStartedActivity removes the entry it returns, so the lambda keeps it in the
		// one-element array instead of asking a second time.
		waitUntil(() -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null);
		return next[0];
	}

	static String nextToast() {
		waitUntil(() -> ShadowToast.getLatestToast() != null);
		// Any latest toast ends the wait, including an earlier one, so callers reset ShadowToast
		// first when an old toast could be returned.
		return ShadowToast.getTextOfLatestToast();
	}

	// 진행창이 아닌 알림창을 기다려 그 메시지를 돌려줍니다.
	static AlertDialog nextAlert() {
		waitUntil(() -> latestAlert() != null);
		return latestAlert();
	}

	static AlertDialog latestAlert() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// Progress dialogs and dialogs that are no longer showing count as no alert, so a spinner
		// shown while a request runs does not end nextAlert's wait.
		return dialog == null || dialog instanceof android.app.ProgressDialog || !dialog.isShowing() ? null : dialog;
	}

	// 페이지가 하듯 등록된 nativeinfo 브릿지의 메소드를 부르고 메인 루퍼를 돌립니다.
	static void bridge(Activity activity, String strMethod, String... args) throws Exception {
		Object bridge = shadowOf((WebView) activity.findViewById(R.id.web)).getJavascriptInterface("nativeinfo");
		Class<?>[] types = new Class<?>[args.length];
		Arrays.fill(types, String.class);
		// getMethod needs a public method with one String parameter per argument; for example,
		// bridge(a, "menuactivity", "2", url) looks up menuactivity(String, String).
		Method method = bridge.getClass().getMethod(strMethod, types);
		method.setAccessible(true);
		method.invoke(bridge, (Object[]) args);
		shadowOf(Looper.getMainLooper()).idle();
	}

	static String lastUrl(Activity activity) {
		return shadowOf((WebView) activity.findViewById(R.id.web)).getLastLoadedUrl();
	}

	static void click(AlertDialog dialog, int nWhich) {
		dialog.getButton(nWhich).performClick();
		// Idling after the click runs whatever the button handler posted.
		shadowOf(Looper.getMainLooper()).idle();
	}

	static String message(AlertDialog dialog) {
		return shadowOf(dialog).getMessage().toString();
	}
}
