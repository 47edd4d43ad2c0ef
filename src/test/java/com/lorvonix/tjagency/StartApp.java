package com.lorvonix.tjagency;

import static com.lorvonix.tjagency.AppTestSupport.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * 앱의 시작: 호스트(Robolectric)가 할 일만 합니다. 웹 서비스 대역을 띄우고 URL 을 그쪽으로 돌리고,
 * 휴대폰 번호와 단말기 고유번호를 주고, 매니페스트의 런처 화면을 띄운 뒤 앱이 여는 화면을 따라갑니다.
 * 실행: mvn -B test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	@Test
	public void start() throws Exception {
		startServices();
		setPhone("+821099998888", "356938035643809");
		Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
		String strShown = "";
		while (intent != null) {
			Activity activity = Robolectric.buildActivity(
					Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
			System.out.println("화면: " + activity.getClass().getSimpleName());
			intent = null;
			// 화면이 다음 화면을 열거나, 사용자를 기다릴 때까지(3초 동안 아무 일 없음) 따라갑니다.
			for (int i = 0; i < 30 && intent == null; i++) {
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
				Thread.sleep(100);
				String strNow = ShadowToast.getTextOfLatestToast() + "|" + dialogText();
				if (!strNow.equals(strShown)) {
					strShown = strNow;
					i = 0;
					if (ShadowToast.getLatestToast() != null)
						System.out.println("  토스트: " + ShadowToast.getTextOfLatestToast());
					if (dialogText() != null)
						System.out.println("  알림창: " + dialogText());
				}
				Intent next = shadowOf(activity).getNextStartedActivity();
				if (next != null && next.getComponent() != null)
					intent = next;
			}
		}
		System.out.println("사용자 입력을 기다립니다.");
	}

	private static String dialogText() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		return dialog == null || !dialog.isShowing() ? null : message(dialog);
	}
}
