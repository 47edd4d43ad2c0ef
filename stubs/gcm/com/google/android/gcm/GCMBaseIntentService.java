/*
 * 구글 GCM 클라이언트 라이브러리(com.google.android.gcm)의 대역(stand-in)입니다.
 * 이 라이브러리를 내려받을 수 있는 저장소가 없어 앱이 부르는 멤버만 직접 구현했습니다.
 * 푸시 서비스가 보내는 인텐트를 앱의 GCMIntentService 콜백으로 넘깁니다.
 */
package com.google.android.gcm;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

public abstract class GCMBaseIntentService extends IntentService {

	protected GCMBaseIntentService(String... senderIds) {
		super("GCMIntentService");
	}

	protected abstract void onMessage(Context context, Intent intent);

	protected abstract void onRegistered(Context context, String registrationId);

	protected abstract void onUnregistered(Context context, String registrationId);

	protected abstract void onError(Context context, String errorId);

	// true 를 돌려주면 다시 시도할 수 있는 오류로 봅니다.
	protected boolean onRecoverableError(Context context, String errorId) {
		return true;
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		Context context = getApplicationContext();
		String strAction = intent.getAction();
		if ("com.google.android.c2dm.intent.RECEIVE".equals(strAction)) {
			onMessage(context, intent);
		} else if ("com.google.android.c2dm.intent.REGISTRATION".equals(strAction)) {
			String strError = intent.getStringExtra("error");
			String strRegId = intent.getStringExtra("registration_id");
			if (strError != null) {
				// 일시적인 오류(SERVICE_NOT_AVAILABLE)는 먼저 onRecoverableError 로 넘깁니다.
				if (!"SERVICE_NOT_AVAILABLE".equals(strError) || !onRecoverableError(context, strError)) {
					onError(context, strError);
				}
			} else if (strRegId != null) {
				GCMRegistrar.setRegistrationId(context, strRegId);
				onRegistered(context, strRegId);
			}
		}
	}
}
