/*
 * Shows the start screen for about one second, then opens the update check screen and closes
 * itself. onCreate schedules one delayed message. The handler counts messages; because the count
 * reaches 1 on the first message, it moves on without rescheduling. The back key asks for
 * confirmation before finishing.
 */
package com.lorvonix.tjagency;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;

public class TJAgencyStart extends Activity {
	
	int nDelayTimeCount = 0;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// 시작 화면
		setContentView(R.layout.start);
		
		timeHardler.sendEmptyMessageDelayed(0, 1000);
	}
	
	Handler timeHardler = new Handler() {
		public void handleMessage(Message msg) {
			nDelayTimeCount++;
			// With a threshold of 1 this branch is skipped on the first message. Raising the
			// threshold adds about one second per step; for example, 3 waits about three seconds.
			if (nDelayTimeCount <1) {
				timeHardler.sendEmptyMessageDelayed(0, 1000);
			} else {
				Intent intent = new Intent(TJAgencyStart.this, TJAgencyUpdateCheck.class);
				startActivity(intent);
			    finish();
			}
		}
	};
	
    // 키이벤트처리부분
	public boolean onKeyDown(int nKeyCode, KeyEvent oEvent) {
		
		boolean bReturn = true;
		
		if (oEvent.getAction() == KeyEvent.ACTION_DOWN && nKeyCode == KeyEvent.KEYCODE_BACK) {
			new AlertDialog.Builder(TJAgencyStart.this)
								.setTitle("종료확인")
								.setMessage("정말로 종료하시겠습니까?")
								.setPositiveButton("예", new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										dialog.dismiss();
									    finish();
									}
								})
								.setNegativeButton("아니오", null)
								.create()
								.show();                
		} else {
    		bReturn = super.onKeyDown(nKeyCode, oEvent);
		}
		
		// Returning true for the back key consumes it, so the activity stays open until the
		// dialog's yes button finishes it.
		return bReturn;
	}		
}
