/*
 * Shows a spinner that cannot be dismissed, while it obtains a GCM registration ID. A background
 * thread checks the device and manifest, then either requests registration or stores an ID already
 * held. Meanwhile a main-thread handler polls GCMRegistrar for the ID. When one appears, it is
 * saved on the application object and TJAgencyRegPushIdDb starts; after three empty polls the
 * login screen opens with a failure toast. The spinner's Cancel button stops polling and returns
 * to login.
 */
package com.lorvonix.tjagency;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.widget.Toast;

import com.google.android.gcm.GCMRegistrar;

public class TJAgencyRegPushId  extends Activity{
	
	static String strPUSH_ID = "YOUR_GCM_SENDER_ID";
	private ProgressDialog mProgress; //프로그래스바 변수
	TJAgencyGlobalVariable globalApp;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.login); //login.xml 보여줌
		//전역변수 가져오기
		globalApp = (TJAgencyGlobalVariable) getApplication();
		
		//프로그래스바 타이틀
		mProgress = new ProgressDialog(this);
		mProgress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		mProgress.setMessage("고유식별번호 등록중 입니다...");
		mProgress.setCancelable(false);
		mProgress.setButton("취소", new android.content.DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				mProgress.dismiss();
				// Removing the pending poll stops the handler from starting another screen after
				// this one has closed.
				timeHardler.removeMessages(0); //등록 아이디 확인 중지
				//화면이동/ 로그인 화면으로 이동
				Intent intent = new Intent(TJAgencyRegPushId.this,TJAgencyLogin.class);
				startActivity(intent);
				finish();
			}
		});
		//프로그래스바 보여줌
		mProgress.show();
		
		// The first poll runs on the next main-loop pass, independently of the registration thread
		// started below.
		timeHardler.sendEmptyMessage(0);
		RegPushIdConnectThread connthread = new RegPushIdConnectThread();
		connthread.start();
		
	} // end of onCreate()

	@Override
	protected void onPause() {
		
		super.onPause();
		
	}

	

	
	 //쓰레드 함수
		class RegPushIdConnectThread extends Thread
		{
			
			public RegPushIdConnectThread()
			{
				
			}
			public void run()
			{
				try
				{
					// Make sure the device has the proper dependencies.
					GCMRegistrar.checkDevice(TJAgencyRegPushId.this);
	  				// Make sure the manifest was properly set.
					GCMRegistrar.checkManifest(TJAgencyRegPushId.this);
					final String strRegId = GCMRegistrar.getRegistrationId(TJAgencyRegPushId.this);
					 // An empty ID means none is stored yet. register only sends the request, and
					 // the resulting ID is picked up later by the polling handler.
					 if (strRegId.equals("")) 
					{
						 GCMRegistrar.register(TJAgencyRegPushId.this, strPUSH_ID);
					}
					 else
					{  //있으면
						  globalApp.setRegistrationId(strRegId);
					}
					
				}

				catch (final Exception e) {
					// checkDevice and checkManifest throw when the device or manifest is
					// unsuitable. The error is printed, and polling then runs out and falls back
					// to login.
					e.printStackTrace();
				} // end of catch

			}
		}
		
		//등록 아이디 확인 핸들러 (5초 간격, 최대 3회)
		String strMemberID = "";
		String strMemberType = "";
		String strLoginCheck = "";
		String strDeviceIdRegFlag = "";
		String strPushAlarmRegId = "";
		/**
		 * Number of polls so far; three polls without an ID end the wait.
		 */
		int nDelayTimeCount = 0;
		int nToastMsgNum = 0;
		
		Handler handler = new Handler();
		Handler timeHardler = new Handler(){
			public void handleMessage(Message msg)
			{
				final String strRegIdtemp = GCMRegistrar.getRegistrationId(TJAgencyRegPushId.this);
				
				try{
					
				nDelayTimeCount++;
				// Poll 1 runs at once and polls 2 and 3 each run five seconds after the one
				// before. If poll 3 still finds no ID, the count is 3 and the else branch sends
				// the user to login. Once an ID is found, it is accepted whatever the count is.
				if(nDelayTimeCount < 3 || !TextUtils.isEmpty(strRegIdtemp))
				{
					if(TextUtils.isEmpty(strRegIdtemp)) {
						timeHardler.sendEmptyMessageDelayed(0, 5000);
					} else {
						mProgress.dismiss();
						// Saved again here, because the background thread stores the ID only when
						// it already existed at start.
						globalApp.setRegistrationId(strRegIdtemp);
						Intent intent = new Intent(TJAgencyRegPushId.this,TJAgencyRegPushIdDb.class);
						startActivity(intent);
						finish();	
					}
				}
				else
				{
					mProgress.dismiss();
							//화면이동/ 로그인 화면으로 이동
							Intent intent = new Intent(TJAgencyRegPushId.this,TJAgencyLogin.class);
							startActivity(intent);
							Toast.makeText(TJAgencyRegPushId.this, "고유식별번호 등록 실패하였습니다.\n네트워크 상태 확인 후 다시 시도해주세요.", Toast.LENGTH_LONG).show();
							finish();
				}
				}//try
				catch(Exception e)
				{
					e.getMessage();
				}
			}
		};//end of handler


}
