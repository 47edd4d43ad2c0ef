/*
 * Reads the global main status and reopens the start screen when the status is "1". In every case
 * the activity finishes at once and shows no screen of its own.
 */
package com.lorvonix.tjagency;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

// 앱 시작 체크
public class TJAgencyStartCheck extends Activity {
	
	TJAgencyGlobalVariable globalApp;
	String strMainStatus = "";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	
		// 글로벌 객체 가져옴
		globalApp = ((TJAgencyGlobalVariable)TJAgencyStartCheck.this.getApplication());
		strMainStatus = globalApp.getMainStatus();
		if (strMainStatus.equals("1")) {
			Intent intent = new Intent(TJAgencyStartCheck.this, TJAgencyStart.class);
			startActivity(intent);
		} 
		finish();
	}
}
