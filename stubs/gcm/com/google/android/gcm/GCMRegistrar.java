/*
 * 구글 GCM 클라이언트 라이브러리(com.google.android.gcm)와 그 뒤의 푸시 서비스의 대역(stand-in)입니다.
 * register 는 푸시 서비스 대신 새 등록 아이디를 담은 REGISTRATION 인텐트로
 * 앱의 GCMIntentService 를 시작합니다. 등록 아이디는 SharedPreferences 에 저장됩니다.
 */
package com.google.android.gcm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.UUID;

public final class GCMRegistrar {

	private static final String PREFERENCES = "com.google.android.gcm";
	private static final String PROPERTY_REG_ID = "regId";

	private GCMRegistrar() {
	}

	public static void checkDevice(Context context) {
	}

	public static void checkManifest(Context context) {
	}

	public static String getRegistrationId(Context context) {
		return getPreferences(context).getString(PROPERTY_REG_ID, "");
	}

	static void setRegistrationId(Context context, String strRegId) {
		getPreferences(context).edit().putString(PROPERTY_REG_ID, strRegId).commit();
	}

	public static void register(Context context, String... senderIds) {
		Intent intent = new Intent("com.google.android.c2dm.intent.REGISTRATION");
		intent.setClassName(context, context.getPackageName() + ".GCMIntentService");
		intent.putExtra("registration_id", senderIds[0] + ":" + UUID.randomUUID());
		context.startService(intent);
	}

	private static SharedPreferences getPreferences(Context context) {
		return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
	}
}
