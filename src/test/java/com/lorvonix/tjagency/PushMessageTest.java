/*
 * Sends GCMIntentService a RECEIVE intent with a "msg" extra, the way the push service would, and
 * checks the notification it posts: its title, its big text, and the screen its tap opens.
 */
package com.lorvonix.tjagency;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PushMessageTest {

	private Notification receive(String strMsg) throws InterruptedException {
		Intent intent = new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("msg", strMsg);
		Robolectric.buildIntentService(GCMIntentService.class, intent).create().handleIntent();
		NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.NOTIFICATION_SERVICE);
		// Polls up to 200 times, 10 ms apart. The notification uses id 6038 and is accepted only
		// if its big text equals this message, so a notification left by the previous message does
		// not end the wait.
		for (int i = 0; i < 200; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Notification notification = shadowOf(manager).getNotification(6038);
			if (notification != null && strMsg.equals(notification.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString()))
				return notification;
			Thread.sleep(10);
		}
		return null;
	}

	@Test
	public void messagePostsNotificationThatOpensStartCheck() throws Exception {
		Notification notification = receive("신규 공지가 있습니다.");
		assertNotNull(notification);
		assertEquals("Acme", notification.extras.getString(Notification.EXTRA_TITLE));
		// Tapping the notification starts TJAgencyStartCheck, so a push goes through the normal
		// launch check.
		Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
		assertEquals(TJAgencyStartCheck.class.getName(), tap.getComponent().getClassName());

		assertNotNull(receive("두번째 메시지"));
		NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.NOTIFICATION_SERVICE);
		// The second message reuses id 6038 and replaces the first, which leaves one notification.
		assertEquals(1, shadowOf(manager).size());
	}
}
