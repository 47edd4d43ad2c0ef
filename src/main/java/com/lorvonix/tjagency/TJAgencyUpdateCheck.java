/*
 * Startup screen that checks with a server whether the app may run and whether this phone can log
 * in automatically, then opens the main screen, the login screen or a message. onCreate shows a
 * spinner and starts UpdateCheckConnectThread. That thread posts the app version to one endpoint
 * and, only if that request succeeds, posts the phone number and device ID to a second. It then
 * posts one Runnable to the UI-thread handler, which parses both JSON replies and picks the next
 * step. Results pass from worker to UI thread through the activity's fields, and the application
 * object carries status and counters across screens.
 */
package com.lorvonix.tjagency;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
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

public class TJAgencyUpdateCheck extends Activity{
	//----JSON URL----
    public static String strUpdateCheckURL = "https://agencyapp.example/module/json/uselimit_check.asp";
    public static String strLoginSearchURL = "https://agencyapp.example/module/json/autologin_check.asp";
    /**
     * Application object cast in onCreate; it holds the main status, login id, member type and a
     * log-write error counter that outlives this activity.
     */
    TJAgencyGlobalVariable globalApp;
    /**
     * Set on the worker thread before the result Runnable is posted; true only when neither
     * request returned "NE".
     */
    boolean bUpdateCheck = false;
    /**
     * 1 when the first request fails, 98 when the second fails; passed to MakeToastMsg on the UI
     * thread.
     */
    int nToastMsgNum = 0;
    String strVersion = "";
    String strPhoneNumber = "";
    String strPrivateNo = "";
    /**
     * Filled from MsgText by the version parser and shown by message 2.
     */
    String m_strMsgText = "";
    /**
     * Filled by the auto-login parser; an empty member ID with result code "21" leads to message 8
     * instead of the main screen.
     */
    String m_strMemberID = "";
    String m_strMemberType = "";
    /**
     * Built during activity construction, which Android does on the main thread, so runnables
     * posted from the worker run on the UI thread.
     */
    Handler handler = new Handler();
	private ProgressDialog mProgress;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.start);
        globalApp = (TJAgencyGlobalVariable)getApplication();
        // Paths that end in a message or an error reset this to "1"; the main-screen and
        // login-screen hand-offs and the cancel button leave it at "0".
        globalApp.setMainStatus("0");
        
        // ProgressDialog Create
        mProgress= new ProgressDialog(this);
        mProgress.setProgressStyle(ProgressDialog.STYLE_SPINNER); 
        mProgress.setMessage("업데이트 확인중...");
        // Back cannot close the spinner, so the cancel button is the only way out while the
        // requests run. Finishing there makes isFinishing() true, so the worker's later result is
        // dropped, though the thread itself keeps running.
        mProgress.setCancelable(false);
        mProgress.setButton("취소", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				mProgress.dismiss();
				finish();
			}
        });
        mProgress.show();
        
        // Update check and login search thread
        UpdateCheckConnectThread thread = new UpdateCheckConnectThread();
        // Both network requests run on this thread to keep blocking I/O off the UI thread.
        thread.start();
    }
	//---- 전화번호 가져오는 부분 ----
    private String getPhoneNumber(){
    	String PhoneNumber = "";
    	try{
    		TelephonyManager systemService = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
    		PhoneNumber = systemService.getLine1Number();
    		if(PhoneNumber != null && !PhoneNumber.equals("")){
    			// Keeps the last ten characters, so a 13-character number such as "+821012345678"
    			// becomes "1012345678" and, with the prefix below, "01012345678".
    			PhoneNumber = PhoneNumber.substring(PhoneNumber.length()-10, PhoneNumber.length());
    		}else{
    			// No number from the SIM gives "00000000000" after the prefix.
    			PhoneNumber = "0000000000";
    		}
    	}catch(Exception e){
    		Log.d("err",e.getMessage());
        }
    	
        // The "0" is always prepended; if the lookup throws, it is prepended to whatever
        // PhoneNumber held at that point.
        return "0"+PhoneNumber;
    }
    //---- 단말기 고유번호 가져오는 부분 ----
    private String getDeviceNumber(){
    	TelephonyManager telManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
    	// Sent to the login endpoint as PrivateNo.
    	return telManager.getDeviceId();
    }
    //---- APP Version Check Method ----
    public static String getVersionName(Context context) {
        String versionName = null;
        try {
            PackageInfo pi = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            versionName = pi.versionName;
        } catch (PackageManager.NameNotFoundException e) {}
            // Null when the package lookup fails; that null is what gets posted as AppVer.
            return versionName;
    }
    //---- TJAgency Update Check Thread ----
	class UpdateCheckConnectThread extends Thread {
		// ConnectionThread Variable
	    String strUpdateRecv = "";
        /**
         * Copies the second reply into a field because the posted Runnable can only read final
         * locals, and strLoginCheckRecv is not final.
         */
        String strLoginCheckRecvtemp = "";
        
		public UpdateCheckConnectThread(){
		}
		@Override
		public void run(){
        	try{
        		// Update Check
        		nToastMsgNum = 0;
        		final String strUpdateCheckRecv = ConnectionPostData(0);
            	// "NE" is ConnectionPostData's failure marker; a failed first request skips the
            	// login request entirely.
            	if(strUpdateCheckRecv.equals("NE")){
            		nToastMsgNum = 1;
        			bUpdateCheck = false;
        		}else{
        			// Login Search
        			String strLoginCheckRecv = ConnectionPostData(1);
        			if(strLoginCheckRecv.equals("NE")){
            			nToastMsgNum = 98;
            			bUpdateCheck = false;
            		}else{
            			strLoginCheckRecvtemp = strLoginCheckRecv;
            			bUpdateCheck = true;
            		}
        		}
            	
        		// All parsing and screen changes happen in this Runnable, on the UI thread.
        		handler.post(new Runnable(){
				@Override
				public void run() {
					if(isFinishing()) return; // 취소로 닫힌 화면에는 결과를 보이지 않음
					if(bUpdateCheck == false){
						mProgress.dismiss();
				    	MakeToastMsg(nToastMsgNum);
				    	finish();
					}else{
						// Codes "77", "88" and "33" map to messages 2, 3 and 9. Any other value,
						// including "" from a parse failure, falls through to the auto-login
						// result.
						String strVersionCheck = HansVersionCheckJsonParser(strUpdateCheckRecv);
						if(strVersionCheck.equals("77")){
							MakeToastMsg(2);
						}else if(strVersionCheck.equals("88")){
							MakeToastMsg(3);
						}else if(strVersionCheck.equals("33")){
							MakeToastMsg(9);
						}else{
							String strAutoLoginCheck = HansAutoLoginCheckJsonParser(strLoginCheckRecvtemp);
							// "21" opens the main screen with the parsed member data, "22" opens
							// the login screen, "19" gives message 4, and "10" counts a log-write
							// error; anything else, including "", gives message 7.
							if(strAutoLoginCheck.equals("21")){
								if(m_strMemberID.equals("")){
									MakeToastMsg(8);
								}else{
									globalApp.setLoginId(m_strMemberID);
									globalApp.setMemberType(m_strMemberType);
									// Main Activity Start
									Intent intent = new Intent(TJAgencyUpdateCheck.this, TJAgencyMain.class);
									startActivity(intent);
									finish();
								}
							}else if(strAutoLoginCheck.equals("22")){
								Intent intent = new Intent(TJAgencyUpdateCheck.this, TJAgencyLogin.class);
								startActivity(intent);
								finish();
							}else if(strAutoLoginCheck.equals("19")){
								MakeToastMsg(4);
							}else if(strAutoLoginCheck.equals("10")){
								// The counter lives in the application object, so it survives the
								// retry in message 5, which restarts this activity. Counts 1 to 3
								// offer a retry; the fourth "10" reply gives 4 > 3 and message 6.
								int nLogWriteErrorCount = globalApp.getLogWriteErrorCount();
								nLogWriteErrorCount = nLogWriteErrorCount + 1;
								globalApp.setLogWriteErrorCount(nLogWriteErrorCount);
								if(nLogWriteErrorCount > 3){
									MakeToastMsg(6);
								}else{
									MakeToastMsg(5);
								}
							}else{
								MakeToastMsg(7);
							}
						}
						// Reached after every branch of this path, including those that already
						// started another screen.
						mProgress.dismiss();
					}
				}});
        	}catch(Exception e){
        		handler.post(new Runnable(){
					@Override
					public void run() {
						mProgress.dismiss();
						nToastMsgNum = 98;
						MakeToastMsg(nToastMsgNum);
						globalApp.setMainStatus("1");
						finish();
					}});
            }
        }
    	//---- Message Print Method ----
        public void MakeToastMsg(int nMsgFlag){
        	switch(nMsgFlag){
        	// The version request failed at the network level.
        	case 1:
        		// 업데이트 확인 조회 실패
        		Toast.makeText(TJAgencyUpdateCheck.this, "업데이트 확인 조회 실패 하였습니다.\n네트워크 상태를 확인해주세요.", Toast.LENGTH_LONG).show();
        		globalApp.setMainStatus("1");
                finish();
        		break;
        	// Shows the server's MsgText as parsed from the version reply.
        	case 2:
        		// 긴급점검 사용 불가
        		new AlertDialog.Builder(TJAgencyUpdateCheck.this).setTitle("긴급점검")
        		.setMessage(m_strMsgText)
        		.setCancelable(false)
        		.setPositiveButton("확인", new DialogInterface.OnClickListener(){
        			@Override
        			public void onClick(DialogInterface dialog, int which){
        				dialog.dismiss();
        				globalApp.setMainStatus("1");
                        finish();
        			}
        		}).create().show();	
        		break;
        	case 3:
        		// 신규버전 업데이트
        		new AlertDialog.Builder(TJAgencyUpdateCheck.this).setTitle("업데이트확인")
        		.setMessage("업데이트 하시겠습니까?")
        		.setCancelable(false)
        		.setPositiveButton("예", new DialogInterface.OnClickListener(){
        			@Override
        			public void onClick(DialogInterface dialog, int which){
        				dialog.dismiss();
						Intent marketLaunch = new Intent(Intent.ACTION_VIEW);
						// Opens the store listing for this package, then closes this screen.
						marketLaunch.setData(Uri.parse("market://details?id=com.lorvonix.tjagency"));
						startActivity(marketLaunch);
        				globalApp.setMainStatus("1");
                        finish();
        			}
        		}).setNegativeButton("아니오", new DialogInterface.OnClickListener(){
        			@Override
        			public void onClick(DialogInterface dialog, int which){
						dialog.dismiss();
						globalApp.setMainStatus("1");
						finish();
        			}
        		}).create().show();
        		break;
        	case 4:
        		// 데이터 조회 오류
        		new AlertDialog.Builder(TJAgencyUpdateCheck.this).setTitle("알림")
        		.setMessage("데이터조회오류(19)")
        		.setCancelable(false)
        		.setPositiveButton("확인", new DialogInterface.OnClickListener(){
        			@Override
        			public void onClick(DialogInterface dialog, int which){
        				dialog.dismiss();
        				globalApp.setMainStatus("1");
                        finish();
        			}
        		}).create().show();
        		break;
        	case 5:
        		// 로그인 중 장애가
        		new AlertDialog.Builder(TJAgencyUpdateCheck.this).setTitle("알림")
        		.setMessage("로그인 중에 장애가 발생했습니다.")
        		.setCancelable(false)
        		.setPositiveButton("재시도", new DialogInterface.OnClickListener(){
        			@Override
        			public void onClick(DialogInterface dialog, int which){
        				dialog.dismiss();
        				// Starts a fresh instance, whose onCreate sets the main status back to "0"
        				// and repeats both requests.
        				Intent intent = new Intent(TJAgencyUpdateCheck.this, TJAgencyUpdateCheck.class);
        				startActivity(intent);
        				finish();
        			}
        		}).setNegativeButton("아니오", new DialogInterface.OnClickListener(){
        			@Override
        			public void onClick(DialogInterface dialog, int which){
        				dialog.dismiss();
        				globalApp.setMainStatus("1");
                        finish();
        			}
        		}).create().show();
        		break;
        	case 6:
        		// 장애 사항에 대해 문의
        		new AlertDialog.Builder(TJAgencyUpdateCheck.this).setTitle("알림")
        		.setMessage("샘플미디어 정보지원부로 장애사항에 대해 문의해주세요.")
        		.setCancelable(false)
        		.setPositiveButton("확인", new DialogInterface.OnClickListener(){
        			@Override
        			public void onClick(DialogInterface dialog, int which){
        				dialog.dismiss();
        				globalApp.setMainStatus("1");
                        finish();
        			}
        		}).create().show();
        		break;
        	case 7:
        		new AlertDialog.Builder(TJAgencyUpdateCheck.this).setTitle("알림")
        		.setMessage("필수정보없음(01)")
        		.setCancelable(false)
        		.setPositiveButton("확인", new DialogInterface.OnClickListener(){
        			@Override
        			public void onClick(DialogInterface dialog, int which){
        				dialog.dismiss();
        				globalApp.setMainStatus("1");
                        finish();
        			}
        		}).create().show();
        		break;
        	case 8:
        		new AlertDialog.Builder(TJAgencyUpdateCheck.this).setTitle("알림")
        		.setMessage("샘플미디어 정보지원부로 장애사항에 대해 문의하여주세요(99)")
        		.setCancelable(false)
        		.setPositiveButton("확인", new DialogInterface.OnClickListener(){
        			@Override
        			public void onClick(DialogInterface dialog, int which){
        				dialog.dismiss();
        				globalApp.setMainStatus("1");
                        finish();
        			}
        		}).create().show();
        		break;
        	case 9:
        		// 서비스 종료
        		new AlertDialog.Builder(TJAgencyUpdateCheck.this).setTitle("알림")
        		.setMessage("서비스가 종료되었습니다.\n샘플매니저(관리자용) APP을 설치하시어 사용하여 주시기 바랍니다.\n그동안 사용해 주셔서 감사합니다.")
        		.setCancelable(false)
        		.setPositiveButton("확인", new DialogInterface.OnClickListener(){
        			@Override
        			public void onClick(DialogInterface dialog, int which){
        				dialog.dismiss();
        				globalApp.setMainStatus("1");
                        finish();
        			}
        		}).create().show(); 
        		break;
        	case 98:
        		Toast.makeText(TJAgencyUpdateCheck.this, "네트워크 상태 확인 후 다시 시도해주세요.", Toast.LENGTH_LONG).show();
        		globalApp.setMainStatus("1");
                finish();
        		break;
        	// Any other number, such as 0, shows nothing and leaves the activity as it is.
        	default:
        		break;
        	}
        }
    	//---- 인터넷에 접속하여 데이터를 읽어오는 메소드 ----//
    	public String ConnectionPostData(int nFlag){
    		// Flag 0 posts AppVer; flag 1 posts CelNo and PrivateNo. The values are also stored in
    		// the activity's fields. The reply body is returned, or "NE" on any exception inside
    		// the try.
    		String strUrl = "";
    		switch(nFlag){
    		case 0:
    			strVersion = getVersionName(TJAgencyUpdateCheck.this);
    			strUrl = strUpdateCheckURL;
    			break;
    		case 1:
    			strPhoneNumber = getPhoneNumber();
    			strPrivateNo = getDeviceNumber();
    			strUrl = strLoginSearchURL;
    			break;
    		}
    		StringBuilder output = new StringBuilder();
    		try{
    			HttpClient client = new DefaultHttpClient();
    			// 10 seconds to connect and 300 seconds (five minutes) between reads.
    			HttpConnectionParams.setConnectionTimeout(client.getParams(), 10000); //연결 지연 시간
      			HttpConnectionParams.setSoTimeout(client.getParams(), 300000); //읽기 지연 시간
      			HttpPost httppost = new HttpPost(strUrl);
      			        			
      			List<NameValuePair> data = new ArrayList<NameValuePair>();
      			if(nFlag == 0){
      				data.add(new BasicNameValuePair("AppVer", strVersion)); // 앱 버전
      			}else if(nFlag == 1){
      				data.add(new BasicNameValuePair("CelNo", strPhoneNumber)); // 전화번호
      				data.add(new BasicNameValuePair("PrivateNo", strPrivateNo)); // 단말기 고유번호
      			}
      			// Sent as a URL-encoded form body in UTF-8.
      			httppost.setEntity(new UrlEncodedFormEntity(data, "UTF-8"));
      			
      			InputStream instream = client.execute(httppost).getEntity().getContent();
      			// No charset is given, so the platform default is used, which is UTF-8 on Android.
      			BufferedReader reader = new BufferedReader(new InputStreamReader(instream));
      			String line;
      			while((line = reader.readLine()) != null){
      				// Every line gets a trailing newline, so "a\nb" becomes "a\nb\n". A body of
      				// just NE becomes "NE\n" and does not match the failure marker.
      				output.append(line + "\n");
      			}
      			reader.close();
    		}catch(ClientProtocolException e){
    			e.getMessage();
    			return "NE";
    		}catch(IOException e){
    			e.getMessage();
    			return "NE";
    		}catch(Exception ex){
    			ex.printStackTrace();
    			return "NE";
    		}
    		// An empty body returns "", which passes the "NE" check and parses to an empty result
    		// code.
    		return output.toString();
    	}
    	//---- 업데이트 확인 결과 파싱 ----
    	public String HansVersionCheckJsonParser(String strRecvData){
    		String strResultCode;
    		try{
    			strResultCode = "";
    			// getJSONObject throws JSONException when USECHK is absent or the text is not
    			// JSON, which the catch turns into "".
    			JSONObject versioncheckdata = new JSONObject(strRecvData).getJSONObject("USECHK");
    			if(versioncheckdata.has("ResultCode")){
    				strResultCode = versioncheckdata.getString("ResultCode");
    			}
    			if(versioncheckdata.has("MsgText")){
    				m_strMsgText = versioncheckdata.getString("MsgText");
    			}
    		}catch(JSONException e){
    			e.printStackTrace();
    			strResultCode = "";
    		}catch(Exception e){
    			e.printStackTrace();
    			Log.d("HansJsonParser", e.getMessage());
    			strResultCode = "";
    		}
    		return strResultCode;
    	}
    	//---- 자동 로그인 확인 결과 파싱 ----
    	public String HansAutoLoginCheckJsonParser(String strRecvData){
    		String strResultCode;
    		try{
    			strResultCode = "";
    			JSONObject AutoLoginCheckdata = new JSONObject(strRecvData).getJSONObject("AUTOLOGINCHK");
    			if(AutoLoginCheckdata.has("ResultCode")){
    				strResultCode = AutoLoginCheckdata.getString("ResultCode");
    			}
    			if(AutoLoginCheckdata.has("MemberID")){
    				m_strMemberID = AutoLoginCheckdata.getString("MemberID");
    			}
    			if(AutoLoginCheckdata.has("MemberType")){
    				m_strMemberType = AutoLoginCheckdata.getString("MemberType");
    			}
    		}catch(JSONException e){
    			e.printStackTrace();
    			strResultCode = "";
    		}catch(Exception e){
    			e.getMessage();
    			strResultCode = "";
    		}
    		return strResultCode;
    	}
	}
}
