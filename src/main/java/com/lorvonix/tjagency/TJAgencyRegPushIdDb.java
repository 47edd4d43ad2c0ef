/*
 * Registers the device's push ID with a remote server and sends the user on according to the
 * reply. onCreate gathers the device ID, phone number, login ID and registration ID. If no
 * registration ID exists, it returns to login with no network call; otherwise it shows a spinner
 * and starts a worker thread. The worker posts the four values as a form, parses a JSON result
 * code, and hands the outcome to the main thread through a Handler. That runnable opens the main
 * screen, or shows a retry, contact or network message.
 */
package com.lorvonix.tjagency;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.HttpConnectionParams;
import org.json.JSONException;
import org.json.JSONObject;

public class TJAgencyRegPushIdDb extends Activity {
	
	TJAgencyGlobalVariable globalApp;	
	/**
	 * Written by the worker thread and read in the posted runnable; it is true only when the
	 * server's result code is exactly "99".
	 */
	boolean bGCMIdRegCheck = false;	// GCM 아이디 등록 정보 수신
	
	// GCM 아이디 등록 URL
	public static String strGCMIdRegistURL = "https://gcm-server.example/module/json/gcm_regist.asp";
	
	// GCM 아이디 등록용 프로그래스바
	private ProgressDialog mProgress; 
	
	// 고유식별번호, 핸드폰번호, 아이디, GCM 아이디
	String strPrivateNo = "";
	String strPhoneNumber = "";
	String strUserId = "";
	String strGCMId = "";
	
	/**
	 * Created while the activity is constructed on the main thread, so runnables posted from the
	 * worker run on the main thread, where dialogs and activity starts belong.
	 */
	Handler handler = new Handler();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.login);	
		
		globalApp = ((TJAgencyGlobalVariable)TJAgencyRegPushIdDb.this.getApplication());
		
		// 고유식별번호를 가져옴
		strPrivateNo = getDeviceNumber();
		
		// 핸드폰 전화번호를 가져옴
		strPhoneNumber = getPhoneNumber();
		
		strUserId = globalApp.getLoginId();
		strGCMId = globalApp.getRegistrationId();

		// GCM ID 가져오기 실패시 로그인 화면으로 이동
		if (TextUtils.isEmpty(globalApp.getRegistrationId())) {
			
			Toast.makeText(TJAgencyRegPushIdDb.this, "잘못된 고유식별번호 입니다. \n네트워크 상태 확인 후 다시 시도해주세요.", Toast.LENGTH_LONG).show();
			
			Intent Loginintent = new Intent(TJAgencyRegPushIdDb.this, TJAgencyLogin.class);
			startActivity(Loginintent);
			finish();			
			
		} else {
	
			// 프로그래스바 생성
			mProgress = new ProgressDialog(this);
			
			// 로딩바 유형 설정
			mProgress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			
			// 로딩바 메세지 설정
			mProgress.setMessage("고유식별번호 처리중 입니다...");
			
			// 프로그래스바 동작 상태값 설정
			mProgress.setCancelable(false);
			
			// 프로그래스바 시작
			mProgress.show();
			
			// GCM 등록 서버 연동
			GCMIdRegConnectThread GCMIdRegisterCheckThread = new GCMIdRegConnectThread();
			// The worker reads the four string fields filled in above, so they must be set before
			// start is called.
			GCMIdRegisterCheckThread.start();	
		}
	}
	
	// 전화번호 정보를 가져옴
	private String getPhoneNumber() {
		
		String PhoneNumber = "";
		
	    // Retrieve the Phone Number
	    try {
	    	
	    	TelephonyManager systemService
	        = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
	    	PhoneNumber = systemService.getLine1Number();
	        if(PhoneNumber != null && !PhoneNumber.equals("")) {
	        	// Keeps the last ten characters. For example, "+821012345678" becomes "1012345678"
	        	// and the method returns "01012345678". A number shorter than ten characters
	        	// throws here, and the catch leaves the raw value in place, so the result is "0"
	        	// plus that value.
	        	PhoneNumber = PhoneNumber.substring(PhoneNumber.length()-10, PhoneNumber.length());
	        } else {
	        	// A missing number gives ten zeros, so the method returns "0" followed by ten
	        	// zeros.
	        	PhoneNumber = "0000000000";
	        }
	    	
	    } catch(Exception e) {
	        Log.d("err", e.getMessage());
	    }
	    	  	
		// If the service lookup or getLine1Number throws, PhoneNumber stays "" and the result is
		// just "0".
		return "0"+PhoneNumber;
	}	
	
	// 고유식별번호를 가져옴
	private String getDeviceNumber() {
		
        TelephonyManager telManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);

        // Sent unchanged as the PrivateNo form field.
        return telManager.getDeviceId();	
        
	}		

	// GCM 등록 서버 연동
	class GCMIdRegConnectThread extends Thread {

		String strGCMIdRegCheck = ""; // GCM 등록 응답값
		
		public GCMIdRegConnectThread() {

		}

		@Override
		public void run() {

			try {

				String strGCMIdRegCheckRecv = ConnectionPostData();	// GCM 등록 정보 수신
				// "NE" is what ConnectionPostData returns on any exception, so it is checked
				// before any JSON parsing is tried.
				if (strGCMIdRegCheckRecv.equals("NE")) {
					strGCMIdRegCheck = "NE";
					bGCMIdRegCheck = false;
				} else {
					strGCMIdRegCheck = HansGCMIdRegCheckJsonParser(strGCMIdRegCheckRecv);
					// "99" is the only code taken as success; the empty code returned after a
					// parse failure, or any other value, goes down the failure path.
					if (strGCMIdRegCheck.equals("99")) {
						bGCMIdRegCheck = true;
					} else {
						bGCMIdRegCheck = false;
					}
				}

				// Dialogs and activity starts must run on the main thread, so only the result is
				// computed here and the UI work is posted through handler.
				handler.post(new Runnable() {
					public void run() {

						// 처리중 이미지 없애기
						if (bGCMIdRegCheck == false) {
							
							mProgress.dismiss();
							// 횟수를 카운팅하여 횟수 초과시 경고 메세지 출력
							int nGCMIdRegErrorCount = globalApp.getGCMIdRegErrorCount();
							nGCMIdRegErrorCount = nGCMIdRegErrorCount + 1;
							globalApp.setGCMIdRegErrorCount(nGCMIdRegErrorCount);
							if (nGCMIdRegErrorCount > 3) {
								globalApp.setGCMIdRegErrorCount(0);
								MakeToastMsg(2);
							} else {
								MakeToastMsg(1);
							}
							
						} else {
							Intent intent = new Intent(TJAgencyRegPushIdDb.this, TJAgencyMain.class);
							startActivity(intent);
							
							finish();
						}
							
						mProgress.dismiss();
					}
				});

			} catch (Exception e) {

				// Covers exceptions not already caught inside ConnectionPostData and the JSON
				// parser; the user is told to check the network and the activity closes.
				handler.post(new Runnable() {

					public void run() {

						// 처리중 이미지 없애기
						mProgress.dismiss();
						MakeToastMsg(98);
						// Setting main status "1" before finishing lets TJAgencyStartCheck reopen
						// the start screen when it next reads the status.
						globalApp.setMainStatus("1");
						finish();
					}
				});
			}
		}

		// 에러 메세지 출력
		public void MakeToastMsg(int nMsgFlag) {
			
			// 에러 메세지 실행
			switch(nMsgFlag) {
				
				// GCM 등록 처리중 오류가 발생하였습니다.
				case 1: {
					new AlertDialog.Builder(TJAgencyRegPushIdDb.this)
												.setTitle("알림")
												.setMessage("GCM 등록 처리중 장애가 발생했습니다.")
												.setCancelable(false)
												.setPositiveButton("재시도", new DialogInterface.OnClickListener() {
													@Override
													public void onClick(DialogInterface dialog, int which) {
														// 재시도
														dialog.dismiss();
														
														// A retry starts a fresh instance of this activity
														// and finishes the current one. onCreate then runs
														// again and re-reads every identifier before a new
														// request.
														Intent intent = new Intent(TJAgencyRegPushIdDb.this, TJAgencyRegPushIdDb.class);
														startActivity(intent);
														finish();
													}
												})
												.setNegativeButton("아니오", new DialogInterface.OnClickListener() {
													@Override
													public void onClick(DialogInterface dialog, int which) {
														dialog.dismiss();
														globalApp.setMainStatus("1");
														finish();
													}
												})
												.create()
												.show();
				} break;					
				
				// 오류 횟수 초과
				case 2: {
					// The message shows the last result code: "NE" when the request failed, or ""
					// when the reply had no usable code.
					new AlertDialog.Builder(TJAgencyRegPushIdDb.this)
												.setTitle("알림")
												.setMessage("예시회사 정보지원부로 장애사항에 대해 문의해주세요(" + strGCMIdRegCheck + ")")
												.setCancelable(false)
												.setPositiveButton("확인", new DialogInterface.OnClickListener() {
													@Override
													public void onClick(DialogInterface dialog, int which) {
														dialog.dismiss();
														globalApp.setMainStatus("1");
														finish();
													}
												})
												.create()
												.show();
				} break;				
				
				// 네트워크 상태 확인
				case 98: {
					Toast.makeText(TJAgencyRegPushIdDb.this, "네트워크 상태 확인 후 다시 시도해주세요.", Toast.LENGTH_LONG).show();
					globalApp.setMainStatus("1");
					finish();					
				} break;
			}
		}

		///////////////////////////////////////////////////////////////
		// GCM 아이디 등록 정보 전송
		///////////////////////////////////////////////////////////////
		public String ConnectionPostData() {

			StringBuilder output = new StringBuilder();

			try {

				HttpClient client = new DefaultHttpClient();
				// The connection must open within 10000 ms (10 seconds), and each read may wait up
				// to 300000 ms (five minutes).
				HttpConnectionParams.setConnectionTimeout(client.getParams(), 10000);
				HttpConnectionParams.setSoTimeout(client.getParams(), 300000);
				HttpPost httppost = new HttpPost(strGCMIdRegistURL);

				// 전송 정보 설정
				List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
				nameValuePairs.add(new BasicNameValuePair("PrivateNo", strPrivateNo));
				nameValuePairs.add(new BasicNameValuePair("CelNo", strPhoneNumber));
				nameValuePairs.add(new BasicNameValuePair("MemberID", strUserId));
				nameValuePairs.add(new BasicNameValuePair("GCMID", strGCMId));

				// The four fields are URL-encoded as UTF-8.
				httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));

				// 처리 결과 값 읽어오기
				HttpResponse response = client.execute(httppost);
				HttpEntity entity = response.getEntity();

				InputStream iStream = entity.getContent();
				BufferedReader in = new BufferedReader(new InputStreamReader(iStream));

				String line;
				// Each line is appended with "\n", so a non-empty body always ends with a newline;
				// the JSON parser ignores that trailing whitespace.
				while ((line = in.readLine()) != null) {
					output.append(line + "\n");
				}

				in.close();

			} catch (ClientProtocolException e) {
				e.getMessage();
				return "NE";
			} catch (IOException e) {
				e.getMessage();
				return "NE";
			} catch (Exception ex) {
				ex.printStackTrace();
				return "NE";
			}

			return output.toString();
		}		
		
		///////////////////////////////////////////////////////////////////////////
		// GCM ID 등록 정보 Json 파싱
		///////////////////////////////////////////////////////////////////////////	
		public String HansGCMIdRegCheckJsonParser(String strRecvData) {
	    	
			String resultCode = "";
			
	    	try {
	        	
	        	// Expects a reply shaped like {"REGISTGCM":{"ResultCode":...}}. A missing
	        	// REGISTGCM object or malformed text throws and yields "". A missing ResultCode
	        	// also leaves "".
	        	JSONObject jobj = new JSONObject(strRecvData);
	        	JSONObject gcmidregcheckdata = jobj.getJSONObject("REGISTGCM");
	        	
				if (gcmidregcheckdata.has("ResultCode"))
					resultCode = gcmidregcheckdata.getString("ResultCode");    		
	            
	        } catch (JSONException e) {
	        	e.printStackTrace();
				resultCode = "";
	        } catch (Exception e) {  
	      	  	e.printStackTrace();
				resultCode = "";
	        }  
	        
	    	return resultCode;
	    }		
	}
}
