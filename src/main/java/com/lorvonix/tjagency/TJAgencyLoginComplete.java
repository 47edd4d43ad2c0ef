/*
 * Completes a login by posting the device's IMEI, its phone number and the stored user ID to a
 * server, then opens the main screen or shows an error. onCreate fills those three fields and
 * starts a worker thread behind a non-cancelable spinner. The thread runs the request and JSON
 * parse off the main thread, records the outcome in shared fields, then posts a runnable through
 * the handler so dialogs, toasts and activity changes run on the main thread. A failure counter in
 * the application object survives relaunches of this screen.
 */
package com.lorvonix.tjagency;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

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

public class TJAgencyLoginComplete extends Activity{

	TJAgencyGlobalVariable globalApp;	//어플리케이션 정보를 가져오기 위한 객체 선언	
	
	public static String strLoginCompleteURL = "https://agency.example/module/json/login_complete.asp";	/**< 로그인 완료 처리 URL	 */
	
	boolean bLoginCompleteCheck = false;		/**< 연결에 대한 결과를 체크하기 위한 변수 */
	boolean bLoginCompleteCloseCheck = false;	/**< 접속 종료에 대한 결과를 체크 */
	/**
	 * Set in onDestroy and checked by the posted result runnable, so a result that arrives after
	 * the screen closed shows nothing and starts nothing.
	 */
	boolean bDestroyCheck = false;				/**< 화면이 닫혔는지 체크 */
	
	String strPrivateNo = "";		/**< 핸드폰의 imei번호 */
	String strPhoneNumber = "";		/**< 핸드폰 번호 */
	String strUserId = "";			/**< 사용자의 아이디 */	
	
	private ProgressDialog mProgress;
	
    /**< 동기화 작업을 위한 핸들러 선언 */
    Handler handler = new Handler();
    
    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login);
		
		globalApp = (TJAgencyGlobalVariable)getApplication();    
        
		// 1. 휴대폰의 IMEI번호를 가져온다.
		strPrivateNo = getDeviceNumber();
		
		// 2. 휴대폰 번호를 가져온다.
		strPhoneNumber = getPhoneNumber();	
		
		// 3. 사용자의 아이디를 가져옴
		strUserId = globalApp.getLoginId(); 
		
		mProgress = new ProgressDialog(this);
		mProgress.setProgressStyle(ProgressDialog.STYLE_SPINNER);		
		mProgress.setMessage("로그인 완료 처리중 입니다...");
		mProgress.setCancelable(false);
		mProgress.show();
		
		// The three fields above must be filled before start, because the thread reads them to
		// build the request.
		LoginCompleteConnectThread thread = new LoginCompleteConnectThread();
		thread.start();		
	}
	
	@Override
	protected void onDestroy() {
		// 닫힌 화면의 진행창을 닫고, 늦게 온 결과는 보이지 않음
		bDestroyCheck = true;
		mProgress.dismiss();
		super.onDestroy();
	}
	
	private String getPhoneNumber() {
		String PhoneNumber = "";
		
		try{     
		     TelephonyManager systemService = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		     PhoneNumber = systemService.getLine1Number();

		     //뒤에서 부터10글자 추출 (타 기기에서 국가코드가 붙어나와서 해당코드를 제외한 형식으로 만들기 위함)     
		     if(PhoneNumber != null && !PhoneNumber.equals("")) {
		      // Keeps the last 10 characters to drop a leading country code, and the return adds
		      // "0": "+821012345678" becomes "1012345678", then "01012345678". A null or empty
		      // number gives "00000000000". A number shorter than 10 characters makes substring
		      // throw, and the catch leaves the raw number, so "0" plus it is returned.
		      PhoneNumber = PhoneNumber.substring(PhoneNumber.length()-10, PhoneNumber.length());
		     } else {
		      PhoneNumber = "0000000000";
		     }
			} catch(Exception err){			
		    	Log.d("err", err.getMessage());
			}
		
		return "0" + PhoneNumber;
	}

	private String getDeviceNumber() {
		TelephonyManager telManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return telManager.getDeviceId();
	}
	
	class LoginCompleteConnectThread extends Thread {
    	
    	/**
    	 * Holds the server's result code, or "NE" when the request failed. The posted runnable
    	 * reads it, and dialog 2 shows it.
    	 */
    	String strLoginCompleteCheck = "";
    	
		public LoginCompleteConnectThread() {};    	
    	
		@Override
		public void run() {
			
	    	try{		    
	            String strLoginCompleteCheckRecv = ConnectionPostData();
				
	            // "NE" is what ConnectionPostData returns on any exception. A real body always
	            // ends with "\n", so it cannot equal "NE".
	            if(strLoginCompleteCheckRecv.equals("NE")) {
					strLoginCompleteCheck = "NE";
					bLoginCompleteCheck = false;
				} else {
					strLoginCompleteCheck = HansLoginCompleteCheckJsonParser(strLoginCompleteCheckRecv);
					
					// "99" counts as success and "02" gets its own dialog. Any other code,
					// including "" from a failed parse, is a generic failure.
					if (strLoginCompleteCheck.equals("99")) {		//로그인체크 정상						
						bLoginCompleteCheck = true;
					} else if(strLoginCompleteCheck.equals("02")) {	//비정상 접속
						bLoginCompleteCheck = false;
						bLoginCompleteCloseCheck = true;
					} else {
						bLoginCompleteCheck = false;
					}
				}
	            
	            // Dialogs, toasts and startActivity must run on the main thread, which is where
	            // the handler was created along with the activity.
	            handler.post(new Runnable() {
					public void run() {				
						if(bDestroyCheck) return;
						if(!bLoginCompleteCheck) {
							//접속에 실패했다면
							mProgress.dismiss();
							
							if(bLoginCompleteCloseCheck) {
								MakeToastMsg(3);
							} else {
								if(strLoginCompleteCheck.equals("NE")) {
									MakeToastMsg(98);
								} else {
									// Generic failures are counted in the application object, so
									// the count carries over when "재시도" relaunches this screen.
									// Counts 1 to 3 show dialog 1 with a retry. On the fourth
									// failure (4 > 3) the count resets to 0 and dialog 2 shows the
									// code.
									int nLogWriteErrorCount = globalApp.getLogWriteErrorCount();
									nLogWriteErrorCount++;
									globalApp.setLogWriteErrorCount(nLogWriteErrorCount);
									
									if(nLogWriteErrorCount > 3) {
										globalApp.setLogWriteErrorCount(0);
										
										MakeToastMsg(2);	//정보지원부로 장애사항 문의 안내
									} else {
										MakeToastMsg(1);	//로그인 완료 처리 장애 발생
									}
								}
							}
						} else {
							Intent intent = new Intent(TJAgencyLoginComplete.this, TJAgencyMain.class);
		                	startActivity(intent);
		                	finish();
						}
						
						mProgress.dismiss();
					}
				});
	            
	    	} catch(Exception err){
	    		// Reached if anything else in run throws. The user sees the network toast and the
	    		// screen closes.
	    		handler.post(new Runnable() {
					public void run() {			   
						mProgress.dismiss();
						
						MakeToastMsg(98);
						globalApp.setMainStatus("1");
						finish();				
					}
				});
	    	}
		}
		
		/**
		 * Flags 1, 2 and 3 show non-cancelable dialogs and 98 shows a toast. Every path except
		 * dialog 1's retry button sets main status "1" and finishes, and any other flag does
		 * nothing.
		 */
		public void MakeToastMsg(int nMsgFlag) {
			AlertDialog dialog = null;
			
			switch(nMsgFlag) {
	    	case 1:	  
	    		dialog = new AlertDialog.Builder(TJAgencyLoginComplete.this).
	        			 setTitle("알림").
	        			 setMessage("로그인 완료 처리중 장애가 발생했습니다.").
	        			 setCancelable(false).
	        			 setPositiveButton("재시도",	new DialogInterface.OnClickListener() {
	        			 public void onClick(DialogInterface dialog, int which) {
	        				 dialog.dismiss();
	        				 // Starts a fresh copy of this activity, which rereads the device
	        				 // values and sends a new request, and finishes the current one.
	        				 Intent intent = new Intent(TJAgencyLoginComplete.this, TJAgencyLoginComplete.class);
						     startActivity(intent);
						     finish();
	        			 }}).
	        			 setNegativeButton("아니오", new DialogInterface.OnClickListener() {
	        			 public void onClick(DialogInterface dialog, int which) {
	        				 dialog.dismiss();
	        				 globalApp.setMainStatus("1");
	        				 finish();
	        			 	}}).create();
	        	dialog.show();
	        	break;
	        case 2:
	        	dialog = new AlertDialog.Builder(TJAgencyLoginComplete.this).
        			 	 setTitle("알림").
        			 	 setMessage("예시컴퍼니 정보지원부로 장애사항에 대해 문의해주세요(" + strLoginCompleteCheck + ")").
        			 	 setCancelable(false).
        			 	 setPositiveButton("확인", new DialogInterface.OnClickListener() {
        			 	 public void onClick(DialogInterface dialog, int which) {
        			 		 dialog.dismiss();
        			 		 globalApp.setMainStatus("1");
        			 		 finish();
        			 	 	}}).create();
	        	dialog.show();
	        	break;
	        case 3:	   
	        	dialog = new AlertDialog.Builder(TJAgencyLoginComplete.this).
       			 	 	 setTitle("알림").
       			 	 	 setMessage("정상적이지 않은 접속입니다.").
       			 	 	 setCancelable(false).
       			 	 	 setPositiveButton("확인", new DialogInterface.OnClickListener() {
       			 	 	 public void onClick(DialogInterface dialog, int which) {
       			 	 		 dialog.dismiss();
       			 	 		 globalApp.setMainStatus("1");
       			 	 		 finish();
       			 	 	 }}).create();
	        	dialog.show();
	        	break;
	        case 98:
	        	Toast.makeText(TJAgencyLoginComplete.this, "네트워크 상태 확인 후 다시 시도해주세요.", Toast.LENGTH_LONG).show();
				
				globalApp.setMainStatus("1");
				finish();
	        	break;
	        }
		}
		
		public String ConnectionPostData() {
	    	
	    	StringBuilder sb = new StringBuilder(); // URL contents 담을 곳
	    	String strResult = "";
	        
	    	try{           	   
	    	
        		HttpClient client = new DefaultHttpClient();
        		// Sets a 10 second connect timeout and a 300 second read timeout. A timeout
        		// surfaces as an IOException and becomes "NE".
        		HttpConnectionParams.setConnectionTimeout(client.getParams(), 10000);
    			HttpConnectionParams.setSoTimeout(client.getParams(), 300000);
    			HttpPost post = new HttpPost(strLoginCompleteURL);
    			
    			// 매개변수 처리
    			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
    			nameValuePairs.add(new BasicNameValuePair("PrivateNo", strPrivateNo));
    			nameValuePairs.add(new BasicNameValuePair("CelNo", strPhoneNumber));
    			nameValuePairs.add(new BasicNameValuePair("MemberID", strUserId));
    			// Sends the three values as a UTF-8 URL-encoded form body under the names
    			// PrivateNo, CelNo and MemberID.
    			post.setEntity(new UrlEncodedFormEntity(nameValuePairs,"UTF-8"));
    	        
    	        // 전송
    			HttpResponse response = client.execute(post);
    			
    			// 전송결과 담기
    			InputStream instream = response.getEntity().getContent();
    			
    			// Decodes the reply with the platform's default charset and rejoins each line with
    			// "\n", so the result ends with a newline even if the body did not.
    			BufferedReader br = new BufferedReader(new InputStreamReader(instream));
    			for(;;) {
    				String line = br.readLine();
    				if(line == null) break;
    				sb.append(line+"\n");
    			}
    			br.close();
    			
    			strResult = sb.toString();
    			
            } catch (ClientProtocolException e) {        	 
				e.getMessage();
            	strResult = "NE";
            } catch (IOException e) {            	
            	e.getMessage();
            	strResult = "NE";
            } catch (Exception e) {
            	e.printStackTrace(); 
            	strResult = "NE";
            } 
				    	
	    	return strResult;
	    }
		
		public String HansLoginCompleteCheckJsonParser(String strRecvData) {
	    	
			String strResultCode = "";
				    	
			try {
				// Expects a body like {"COMPLETELOGIN":{"ResultCode":"99"}}. Bad JSON, a missing
				// "COMPLETELOGIN" or a missing "ResultCode" leaves the result "", which run treats
				// as a generic failure.
				JSONObject logincompletecheckdata = new JSONObject(strRecvData).getJSONObject("COMPLETELOGIN");
    			if(logincompletecheckdata.has("ResultCode"))
    				strResultCode = logincompletecheckdata.getString("ResultCode");
				
			} catch (JSONException e) {				
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			return strResultCode;
		}
		
    }
}
