/*
 * Runs the login screen. A tap on the button checks that the id, password and phone number are
 * non-empty, shows a spinner and starts LoginConnectThread. That thread posts the credentials and
 * device identifiers as a form, parses the LOGINRESULT JSON into member fields and turns the
 * outcome into success or a toast code. It posts the result back to the main thread through
 * handler. On success it stores the login id and member type in TJAgencyGlobalVariable and opens
 * either push registration or the completion screen. The worker thread and the posted runnables
 * share the m_ fields, bLoginCheck and nToastMsgNum.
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
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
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

public class TJAgencyLogin extends Activity {

	public static String  strLoginCheckURL    = "https://app.example/module/json/login_check.asp";

	ImageButton btnLogin;
	EditText editUserId;
	EditText editUserPassword;
	/**
	 * Written by LoginConnectThread and read by the runnable it posts. It is reset to false at the
	 * start of each attempt.
	 */
	boolean bLoginCheck = false;
	/**
	 * Holds either a server LoginResult value or a local code (1, 10, 90, 91, 98, 99) for
	 * MakeToastMsg.
	 */
	int nToastMsgNum = 0;
	TJAgencyGlobalVariable globalApp;
	
	String strUserId = "";
	String strUserPassword = "";
	String strPhoneNumber = "";
	String strPrivateNo = "";
	private ProgressDialog mProgress;
	
	String m_strResultCode = "";
	String m_strLoginResult = "";
	String m_strGCMID_YN = "";
	String m_strMemberType = "";
 
	/**
	 * Created during field initialization on the main thread, so handler.post runs its work on the
	 * UI thread.
	 */
	Handler handler = new Handler();
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);        
        setContentView(R.layout.login);
        globalApp = (TJAgencyGlobalVariable)getApplication();
       
        editUserId =(EditText)findViewById(R.id.UserId);
        editUserPassword =(EditText)findViewById(R.id.UserPassword);
        
		// The phone number is read once when the screen is created and reused for every login
		// attempt.
		strPhoneNumber = getPhoneNumber();

        RelativeLayout rll = (RelativeLayout)findViewById(R.id.RelativeLayout1);
        rll.setOnTouchListener(new View.OnTouchListener() {

            public boolean onTouch(View v, MotionEvent event) {

                boolean Return = false;
                if (event.getAction() == MotionEvent.ACTION_DOWN) {

                    // Consuming ACTION_DOWN makes touches on the background hide the keyboard. The
                    // id field's window token also covers the password field, since both share one
                    // window.
                    Return = true;
                    
                    InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(editUserId.getWindowToken(), 0);
                }

                return Return;

            }

        });
        
        btnLogin =(ImageButton)findViewById(R.id.loginBtn);
        btnLogin.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				strUserId = editUserId.getText().toString();
				strUserPassword = editUserPassword.getText().toString();
				
				// The checks run in order: id, then password, then phone. The first empty value
				// shows its toast and stops the attempt.
				if(TextUtils.isEmpty(strUserId)) {
					Toast.makeText(TJAgencyLogin.this, "아이디를 입력해주세요.", Toast.LENGTH_SHORT).show();
					return;
				}
				
				if(TextUtils.isEmpty(strUserPassword)) {
					Toast.makeText(TJAgencyLogin.this, "비밀번호를 입력해주세요.", Toast.LENGTH_SHORT).show();
					return;
				}
				
				if(TextUtils.isEmpty(strPhoneNumber)) {
					Toast.makeText(TJAgencyLogin.this, "핸드폰 번호 체크 바랍니다.", Toast.LENGTH_SHORT).show();
					return;
				}

				mProgress = new ProgressDialog(TJAgencyLogin.this);
				mProgress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				mProgress.setMessage("로그인 중입니다...");
				// Back and outside taps cannot close the spinner. The cancel button only hides it,
				// and the login thread keeps running and still posts its result.
				mProgress.setCancelable(false);
				mProgress.setButton("취소", new DialogInterface.OnClickListener(){public void onClick(DialogInterface dialog, int which) {mProgress.dismiss();}});
				mProgress.show();
				
				LoginConnectThread th = new LoginConnectThread();
				th.start();
			}
        });
    }
    
    /**
     * Shows one long toast for each listed code. Codes not listed here, such as 5 or 8, show
     * nothing.
     */
    public void MakeToastMsg( int nMsgFlag) {
    	switch(nMsgFlag){
	    	case 1 :
				Toast.makeText(this, "필수정보가 전달되지 않았습니다.", Toast.LENGTH_LONG).show();
				break;
	    	case 2 :
				Toast.makeText(this, "회원가입하지 않은 사용자입니다.", Toast.LENGTH_LONG).show();
				break;
	    	case 3 :
				Toast.makeText(this, "입력하신 비밀번호가 정확하지 않습니다.\n비밀번호를 확인해주세요.", Toast.LENGTH_LONG).show();
				break;
	    	case 4 :
				Toast.makeText(this, "사용이 제한된 사용자 입니다.\nAcme 영업부로 문의해주세요.", Toast.LENGTH_LONG).show();
				break;
	    	case 6 :
				Toast.makeText(this, "대리점 사용자가 아닙니다.\n대리점 사용자만 사용 가능합니다.", Toast.LENGTH_LONG).show();
				break;
	    	case 7 :
				Toast.makeText(this, "회원 인증이 완료되지 않았습니다.\nAcme 영업부로 문의해주세요.", Toast.LENGTH_LONG).show();
				break;
	    	case 9 :
				Toast.makeText(this, "접속 권한이 없는 휴대번호 입니다.\n인증받은 휴대번호의 단말기로만 사용이 가능합니다.", Toast.LENGTH_LONG).show();
				break;
	    	case 10 :
				Toast.makeText(this, "로그인 중에 장애가 발생했습니다.\n다시 시도해주세요.", Toast.LENGTH_LONG).show();
				break;
	    	case 90 :
				Toast.makeText(this, "로그인 정보 오류(90)", Toast.LENGTH_LONG).show();
				break;
	    	case 91 :
				Toast.makeText(this, "로그인 정보 오류(91)", Toast.LENGTH_LONG).show();
				break;
	    	case 98 :
				Toast.makeText(this, "네트워크 상태 확인 후 다시 시도해주세요.", Toast.LENGTH_LONG).show();
				break;
	    	case 99 :
				Toast.makeText(this, "로그인 정보 오류(99)", Toast.LENGTH_LONG).show();
				break;
    	
    	}
    }
 
    class LoginConnectThread extends Thread{

    	public  LoginConnectThread(){}
       public void run(){
    	 try{  
			bLoginCheck = false;
			// Blocks this worker thread until the request finishes or times out. An empty result
			// means the request failed.
			String strLoginRecv = ConnectionPostData();
			
			if( !TextUtils.isEmpty(strLoginRecv) ) { 
				// Returns ResultCode, or an empty string if the body is not the expected JSON.
				// Either case is handled below.
				String strLoginCheckNum = HansLoginCheckJsonParser(strLoginRecv);
				
				if ( strLoginCheckNum.equals("") ) {
					nToastMsgNum = 98;
					bLoginCheck = false;
				} else if (strLoginCheckNum.equals("99") ) {
					if ( m_strLoginResult.equals("") ) {
						nToastMsgNum = 90;
						bLoginCheck = false;
					} else {
						// A non-numeric LoginResult makes Integer.valueOf throw. That goes to the
						// outer catch, which shows code 98 and closes the screen.
						switch(Integer.valueOf(m_strLoginResult)){
			        		case 1 : 
			        			// Success also requires both GCMID_YN and MemberType in the
			        			// response, otherwise code 91 is used.
			        			if ( m_strGCMID_YN.equals("") || m_strMemberType.equals("") ){
			        				nToastMsgNum = 91;
			    					bLoginCheck = false;
			        			} else {
			    					bLoginCheck = true;
			        			}
			    				break;
			        		case 2 : 
			        			nToastMsgNum = 2;
			        			break;
			        		case 3 :
			        			nToastMsgNum = 3;
			        			break;
			        		case 4 :
			        			nToastMsgNum = 4;
			        			break;
			        		case 6 :
			        			nToastMsgNum = 6;
			        			break;
			        		case 7 :
			        			nToastMsgNum = 7;
			        			break;
			        		case 9 :
			        			nToastMsgNum = 9;
			        			break;
			        		default :	
			        			nToastMsgNum = 99;
			        			break;
						} 
					}
				} else if( strLoginCheckNum.equals("10") ) {
					nToastMsgNum = 10;
				} else {
					// Any ResultCode other than "", "99" or "10" is reported as code 1.
					nToastMsgNum = 1;
				}
			} else {
				nToastMsgNum = 98;
				bLoginCheck = false;
			}
			
			// Dialogs, toasts and starting activities must happen on the UI thread, so the outcome
			// is posted there.
			handler.post(new Runnable(){
				public void run() { 
					if(bLoginCheck == true) {

						mProgress.dismiss();
						
						globalApp.setLoginId(strUserId);			
						globalApp.setMemberType(m_strMemberType);
						
						Intent i;
						// Only "N" leads to push registration. Any other value opens the login
						// complete screen.
						if(m_strGCMID_YN.equals("N") )
							i = new Intent(TJAgencyLogin.this, TJAgencyRegPushId.class);
						else
							i = new Intent(TJAgencyLogin.this, TJAgencyLoginComplete.class);
						
		                startActivity(i);
						// Finishing removes the login screen, so Back from the next screen does
						// not return to it.
						finish();		
					} else {
						mProgress.dismiss();
						MakeToastMsg(nToastMsgNum);
					}
				}
	   		});   
    		
       	}catch(Exception e){
       		// Unlike a normal failed attempt, which leaves the screen open, an exception here
       		// resets the main status and closes the login screen.
       		handler.post(new Runnable(){ 
       			public void run(){ 
       				mProgress.dismiss();
       				nToastMsgNum = 98;
       				MakeToastMsg(nToastMsgNum);
	        		globalApp.setMainStatus("1"); 
	        		finish();
            		}
       			});
       		}
    	 }	    	 
    }

    /**
     * Sends the form with a 10 s connect timeout and a 300 s read timeout. It returns the whole
     * body with each line ending in "\n", or "" if the request or the read throws.
     */
    public String ConnectionPostData() {
    	StringBuilder strRecvData = new StringBuilder();
    	
    	// This runs outside the try, so a failure to read the device id reaches
    	// LoginConnectThread's catch instead of returning "".
    	strPrivateNo = getDeviceNumber();
    	 
    	try {
    	    HttpClient client = new DefaultHttpClient();  
    	    HttpConnectionParams.setConnectionTimeout(client.getParams(), 10000);
    	    HttpConnectionParams.setSoTimeout(client.getParams(), 300000);
    	    HttpPost httppost = new HttpPost(strLoginCheckURL);  
    	    
    	    List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
    	    nameValuePairs.add(new BasicNameValuePair("CelNo",  strPhoneNumber));
    	    nameValuePairs.add(new BasicNameValuePair("PrivateNo",  strPrivateNo));
    	    nameValuePairs.add(new BasicNameValuePair("MemberID",  strUserId));
    	    nameValuePairs.add(new BasicNameValuePair("MemberPW",  strUserPassword));
    	    httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));
    	    
    	    HttpResponse response = client.execute(httppost);  
    	    InputStream instream = response.getEntity().getContent(); 
    	    // The reader decodes with the platform default charset, while the request body is sent
    	    // as UTF-8.
    	    BufferedReader reader = new BufferedReader(new InputStreamReader(instream));
    	     
    	    while(true){
    	    	String strLine = reader.readLine();
				 
    	    	if(strLine == null)break;
    	    	strRecvData.append(strLine + "\n");
    	    }
    	    reader.close();
    	}catch(ClientProtocolException e) {
    		e.getMessage();
    		return "";
    	}catch (IOException e) {
    		e.getMessage();
    		return "";
    	}catch (Exception ex) {
    		ex.printStackTrace();
    		return "";
    	}
    	
		return strRecvData.toString();
	}
    
	/**
	 * Clears all four fields first, so a response missing a key cannot reuse values from an
	 * earlier attempt. The body must have a top-level LOGINRESULT object. Keys that are absent
	 * stay "".
	 */
	public String HansLoginCheckJsonParser(String strRecvData) {
		String strResultCode;
		
		try {
			m_strMemberType = "";
			m_strGCMID_YN = "";
			m_strLoginResult = "";
			m_strResultCode = "";
			
			JSONObject json = new JSONObject(strRecvData).getJSONObject("LOGINRESULT");

			if ( json.has("ResultCode") ) m_strResultCode = json.getString("ResultCode");
			if ( json.has("LoginResult") ) m_strLoginResult = json.getString("LoginResult");
			if ( json.has("GCMID_YN") ) m_strGCMID_YN = json.getString("GCMID_YN");
			if ( json.has("MemberType") ) m_strMemberType = json.getString("MemberType");
			
			
			strResultCode = m_strResultCode;

        } catch (JSONException e) {
        	e.printStackTrace();
        	strResultCode = "";
        }  catch (Exception e) {
        	e.getMessage();
        	strResultCode = "";
        }
		
		return strResultCode;
	}
    
	/**
	 * Keeps the last 10 characters of the line number and prefixes "0". For example,
	 * "+821012345678" gives "1012345678" and then "01012345678". A null or empty number gives "0"
	 * followed by ten zeros. A number shorter than 10 characters makes substring throw, so "0"
	 * plus the raw number is returned.
	 */
	private String getPhoneNumber()  
	{  
		String PhoneNumber = "";
		try {
			TelephonyManager MyPhone = (TelephonyManager)this.getSystemService(Context.TELEPHONY_SERVICE); 
			PhoneNumber  = MyPhone.getLine1Number();
			if (PhoneNumber != null && !PhoneNumber.equals("")) {
				PhoneNumber = PhoneNumber.substring(PhoneNumber.length() - 10, PhoneNumber.length());
			} else {
				PhoneNumber = "0000000000";
			}
		} catch (Exception e) {
			Log.d("err", e.getMessage());
		}
		return "0" + PhoneNumber;
	}
     
	private String getDeviceNumber() {   
		TelephonyManager telManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE); 
		// This value is sent to the server as PrivateNo.
		return telManager.getDeviceId(); 
	} 
	
	@Override
	public boolean onKeyDown(int nKeyCode, KeyEvent event) { 
		boolean bKeyResult = false; 
		
		// Back asks for confirmation, and returning true consumes the key so the activity does not
		// close on its own. Choosing "yes" resets the main status and finishes the screen; "no"
		// only closes the dialog.
		if ( (event.getAction()==KeyEvent.ACTION_DOWN) && (nKeyCode == KeyEvent.KEYCODE_BACK) ) { 
			new AlertDialog.Builder(this).setTitle("종료확인").setMessage("정말로 종료하시겠습니까?").setCancelable(false) 
			.setPositiveButton("예", 
				new DialogInterface.OnClickListener() { 
					public void onClick(DialogInterface dialog, int which) { 
						dialog.dismiss(); 
						globalApp.setMainStatus("1");
						finish(); 
					}}).setNegativeButton("아니오", null).create().show(); 
					bKeyResult = true; 
		} else { 
			bKeyResult = super.onKeyDown(nKeyCode, event); 
		} 
		return bKeyResult; 
	}
	
}
