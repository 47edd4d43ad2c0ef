/*
 * Loads the agency web page into a WebView and links it to native code through a bridge object
 * that page script sees as "nativeinfo". Each bridge call posts to the main-thread handler and
 * then calls SendMsg with a code. The code picks a toast, a dialog, the sub-menu activity or
 * closing the screen. Alongside, a handler loop checks connectivity about once a second while
 * m_bNetCheckFlag is set, and after three acknowledged warnings offers only to close. Each
 * finish() here is preceded by setting the main status to "1" on the shared application object,
 * and closing by Back needs two presses within two seconds.
 */
package com.lorvonix.tjagency;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

public class TJAgencyMain extends Activity {
	WebView mWebView;
	private final Handler handler = new Handler();
	TJAgencyGlobalVariable globalApp;
	public static Context mMainContext;
	
	/**
	 * True only during the two seconds after a first Back press; onKeyDown sets it and killHardler
	 * clears it.
	 */
	boolean m_bFlag = false;  //종료
	/**
	 * While false, a successful connectivity check does not schedule the next one, so the loop
	 * stops. It is cleared when a sub-menu opens and set again by MainNetWorkCheck.
	 */
	boolean m_bNetCheckFlag = true;  //네트워크 체크 플래그
	/**
	 * Counts network warnings acknowledged in a row; any successful check resets it to 0.
	 */
	int m_nNetCheckCount = 0;
	//app/웹 변수
	String m_strWebSendMsg = "";
	/**
	 * Set by the menuactivity bridge call just before SendMsg(2) reads it; only "2" opens a
	 * sub-menu.
	 */
	String m_strGubun = "";
	String m_strMenuUrl = "";
	String m_strPhoneNumber = "";
	/**
	 * Filled once in onCreate and sent to the page by SendMsg(1).
	 */
	String m_strLoginId;
	String m_strMemberType;
	String m_strPrivateNo;
	
	
	
	
	static String strPUSH_ID = "YOUR_GCM_SENDER_ID";
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main); //main.xml 보여줌
		//전역변수 가져오기
		globalApp = (TJAgencyGlobalVariable) getApplication();
		
		m_strLoginId = globalApp.getLoginId();
		m_strMemberType = globalApp.getMemberType();
		m_strPrivateNo = getDeviceNumber();
		// Phone number normalised to a leading "0" plus up to ten digits; see getPhoneNumber.
		m_strPhoneNumber = getPhoneNumber();
		
		//웹뷰 초기화
	     this.deleteDatabase("webview.db"); 
	     this.deleteDatabase("webviewCache.db");
		mWebView = (WebView) findViewById(R.id.web);
		mWebView.setWebViewClient(new MyWebClient());
		mWebView.getSettings().setJavaScriptEnabled(true);
		WebChromeClient hansChromeClient = new HelloWebChromeClient();
		mWebView.setWebChromeClient(hansChromeClient);
		mWebView.loadUrl("https://webapp.example/index.asp");
		//hybrid 인터페이스 설정
				mWebView.addJavascriptInterface(new AndroidBridge(), "nativeinfo");  
				
		//인터넷 연결 체크
		conncheckHardler.sendEmptyMessageDelayed(0, 1000);
	
		// Static handle to the current instance; it is replaced each time onCreate runs.
		mMainContext = this;
		
	}
	
	@Override
	protected void onDestroy() {
		//화면이 닫히면 네트워크 체크 중지
		conncheckHardler.removeMessages(0);
		// Drops any pending check so the loop cannot show dialogs after this screen is gone.
		super.onDestroy();
	}
	
	//뒤로 버튼 종료 플래그 해제 핸들러
	Handler killHardler = new Handler(){
		public void handleMessage(Message msg)
		{
			// onKeyDown only ever sends what 0, two seconds after the first Back press.
			if(msg.what == 0)
			{
				m_bFlag = false;
			}
		}
	};
	
	//네트워크 상태 체크 핸들러
	Handler conncheckHardler = new Handler(){
		public void handleMessage(Message msg)
		{
			// Runs one check per message; CheckNetwokState itself schedules the next message, so
			// this forms the loop.
			CheckNetwokState();
		}
	};
	/**
	 * Public way to close this screen; it marks the main status "1" first, and any exception is
	 * swallowed.
	 */
	public void MainActivityfinish()
	{
		try
		{
			globalApp.setMainStatus("1");
			finish();
		}
		catch(Exception e)
		{
			e.getMessage();
		}
	}
	
	/**
	 * Restarts the paused connectivity loop by setting the flag and scheduling a check one second
	 * out.
	 */
	public void MainNetWorkCheck(){
		
		try{
		
		m_bNetCheckFlag = true;
		
		conncheckHardler.sendEmptyMessageDelayed(0, 1000);
		
		}catch(Exception e){
			e.getMessage();
		}
		
	}
	
	
	
	//단말기 핸드폰 번호 가져오기 
	private String getPhoneNumber(){
		String PhoneNumber = "";
		try{
			TelephonyManager systemService = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE); 
			PhoneNumber = systemService.getLine1Number();
			// A null or empty number falls through to the all-zero placeholder below.
			if(PhoneNumber != null && !PhoneNumber.equals(""))
			{
				// Keeps the last ten characters. For example, "+821012345678" becomes "1012345678"
				// and the method returns "01012345678". A number shorter than ten characters makes
				// substring throw; the catch then leaves the raw value in place.
				PhoneNumber = PhoneNumber.substring(PhoneNumber.length()-10,PhoneNumber.length());
			}
			else
			{
				// With the leading "0" added on return, this gives eleven zeros.
				PhoneNumber = "0000000000";
			}
			
		}catch(Exception e){
			Log.d("err", e.getMessage());
		}
		
		// If reading the number throws before assignment, PhoneNumber is still "" and the result
		// is just "0".
		return "0"+PhoneNumber; 
	}
	
   //디바이스 ID(IMEI) 구하기
    private String getDeviceNumber(){
        TelephonyManager telManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telManager.getDeviceId();
    }
	//웹 요청 메시지 처리
	public void SendMsg(int nFlag)
	{
		// Codes 1 to 6, 10 and 11 come from the bridge methods; any other value does nothing.
		switch(nFlag)
		{
			
		case 1: //앱 멤버 정보
			// Joins the four member fields with "^", for example "id1^M^<device id>^01012345678".
			// The result goes inside a single-quoted JavaScript string literal.
			String strSendMsg = m_strLoginId+"^"+m_strMemberType+"^"+m_strPrivateNo+"^"+m_strPhoneNumber;
		    // Hands the joined string to the page's fnc_set_nativeinfoall function.
		    mWebView.loadUrl("javascript:fnc_set_nativeinfoall('"+strSendMsg+"')");
			break;
			
		case 2: //메뉴 선택
			if(m_strGubun.equals("2")){
				
				if(m_strMenuUrl.equals("")){
					Toast.makeText(this, "잘못된 URL 페이지 주소 입니다.", Toast.LENGTH_LONG).show();
				}
				else
				{
					// Stops the connectivity loop after its next successful check, so its dialogs
					// do not run behind the sub-menu.
					m_bNetCheckFlag = false;
					// The URL travels to the sub-menu through the shared application object rather
					// than through the Intent.
					globalApp.setMenuUrl(m_strMenuUrl);
		        	
		        	Intent intent = new Intent(this,TJAgencySubMenu.class);
		             startActivity(intent);
				}
			}
			break;
		case 3: //웹 메시지
		    Toast.makeText(this, m_strWebSendMsg, Toast.LENGTH_LONG).show();
		    break;
		case 4: //앱 정상 종료
		    // This dialog is not marked non-cancelable, so Back dismisses it and the app stays
		    // open; only OK closes it.
		    new AlertDialog.Builder(this)
			.setTitle("알림")
			.setMessage("대리점 앱을 종료합니다.")
			.setPositiveButton("확인", new DialogInterface.OnClickListener(){  //확인 버튼 생성
				public void onClick(DialogInterface dialog, int which){
				
					dialog.dismiss();
					
					globalApp.setMainStatus("1");
					finish();
				}
			})
			.create().show(); 
			break;
		case 5: //비정상 접근
		    // Non-cancelable, so the user must press OK, and that closes the screen.
		    new AlertDialog.Builder(this)
			.setTitle("알림")
			.setMessage("비정상적인 접근입니다. 대리점 앱을 종료합니다.")
			.setCancelable(false)
			.setPositiveButton("확인", new DialogInterface.OnClickListener(){  //확인 버튼 생성
				public void onClick(DialogInterface dialog, int which){
					dialog.dismiss();
					globalApp.setMainStatus("1");
					finish();
				}
			})
			.create().show(); 
			break;
			
		case 6: //긴급 메시지 종료
			
			// Shows the text the page passed to endappmsg; the only button closes the app.
			new AlertDialog.Builder(this).setTitle("긴급공지")
			.setMessage(m_strWebSendMsg)  
			.setCancelable(false) //back 버튼 이벤트를 받지 않음. 
			
			.setPositiveButton("종료", new DialogInterface.OnClickListener(){  //확인 버튼 생성
				public void onClick(DialogInterface dialog, int which){
					dialog.dismiss();
					globalApp.setMainStatus("1");
					finish();
				}
			})
			.create().show(); //마지막에 show()를 붙여서 다이얼로그 보이기함. 
			break;
	    
		case 10: //앱 로그아웃 알림 체크
			//확인할 값이 두개 있는 알림창
			new AlertDialog.Builder(this).setTitle("알림")
			.setMessage("로그아웃 하시겠습니까?")
			.setCancelable(false) //back 버튼 이벤트를 받지 않음. 
			.setPositiveButton("예", new DialogInterface.OnClickListener(){ //확인 버튼 생성
				public void onClick(DialogInterface dialog, int which){
					dialog.dismiss(); //다이얼로그 닫기
					// Only "Yes" reaches the page, by calling its fnc_logout function; "No" just
					// closes the dialog.
					mWebView.loadUrl("javascript:fnc_logout()");
				}
			})
			.setNegativeButton("아니오", new DialogInterface.OnClickListener(){ //취소 버튼 생성
			public void onClick(DialogInterface dialog, int which){
				dialog.dismiss(); //다이얼로그 닫기
				}
			})
			.create().show(); //마지막에 show()를 붙여서 다이얼로그 보이기함.
			break;
			

		case 11: //앱 로그아웃 정상종료
			
			globalApp.setMainStatus("1");
			// Closes at once, with no dialog.
			finish();
			
			break;
			
		}
		
	}
	
	//뒤로 버튼을 두 번 누르면 종료
	@Override
	public boolean onKeyDown(int nKeyCode, KeyEvent event) {
		boolean bReturn = false;


		// Only Back key-down events use the two-press rule; other keys go straight to the default
		// handling.
		if (event.getAction() == KeyEvent.ACTION_DOWN && nKeyCode == KeyEvent.KEYCODE_BACK)
		{
			// 이전버튼을 눌렀을경우 종료한다는 의미의 토스트 문구를 보여줍니다.
			  if(m_bFlag == false)
			  {
				
		          Toast.makeText(this, "뒤로 버튼을 한번 더 누르면 앱이 종료됩니다.", Toast.LENGTH_SHORT).show();
		          // 2초가 지나면 플래그를 해제하도록 핸들러에 메시지를 보냅니다.
		          m_bFlag = true;
		          // After 2000 ms killHardler clears m_bFlag, so a second press after that counts
		          // as a first press again.
		          killHardler.sendEmptyMessageDelayed(0, 2000);
		          // Returns before super.onKeyDown, so the first press never reaches the default
		          // Back handling.
		          return bReturn;
		      }
			 else
			 {
				 globalApp.setMainStatus("1");
				 // Second press inside the window closes the screen. The event then still passes
				 // to super below.
				 finish();
			 }
		}
		
		bReturn = super.onKeyDown(nKeyCode, event);
		return bReturn;

	}
	//인터넷 연결상태 체크
	  public boolean CheckNetwokState(){
			boolean ret = false;
			//제일먼저 리턴을 FALSE로 초기화
			ConnectivityManager manager = (ConnectivityManager) this.getSystemService(Context.CONNECTIVITY_SERVICE);
			// Each getNetworkInfo result may be null when the device lacks that network type, so
			// each is null-checked before isConnected.
			NetworkInfo mobile = manager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
			NetworkInfo wifi = manager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
			NetworkInfo lte_4g = manager.getNetworkInfo(ConnectivityManager.TYPE_WIMAX);
			boolean blte_4g = false; //미연결
			if(lte_4g != null) //지원하지 않는 단말
				blte_4g = lte_4g.isConnected(); //true : 연결 가능
			else
				blte_4g = false; //false : 연결 불가능
			
			// Any one of mobile, Wi-Fi or WiMAX being connected counts as online.
			if ((mobile != null && mobile.isConnected()) || (wifi != null && wifi.isConnected()) || blte_4g) {
			   //셋중에 하나라도 연결 가능한 상태라면 연결처리를 TRUE로 설정
			   ret = true;
			   m_nNetCheckCount = 0;
			   if(m_bNetCheckFlag)
				   conncheckHardler.sendEmptyMessageDelayed(0, 1000);
			}
			else
			{
				
				// A first failure at count 0 shows the retry dialog, and its OK raises the count
				// to 1 and rechecks a second later. The retry dialog appears three times in a row,
				// and the fourth straight failure shows the closing dialog. On this path the loop
				// continues only through OK, whatever m_bNetCheckFlag holds.
				if(m_nNetCheckCount < 3)
				{
				//몇번을 체크를 할것인지 설정
				
				new AlertDialog.Builder(this).setTitle("알림")
				.setMessage("네트워크 상태를 확인해 주십시오.")  
				.setCancelable(false) //back 버튼 이벤트를 받지 않음. 
				
				.setPositiveButton("확인", new DialogInterface.OnClickListener(){  //확인 버튼 생성
					public void onClick(DialogInterface dialog, int which){
						dialog.dismiss();
						
						m_nNetCheckCount++;
					    conncheckHardler.sendEmptyMessageDelayed(0, 1000);
					}
				})
				.create().show(); //마지막에 show()를 붙여서 다이얼로그 보이기함.
				
				}
				else{
					
					new AlertDialog.Builder(this)
					.setTitle("네트워크 오류")
					.setMessage("대리점 앱을 종료합니다.\n네트워크 상태 확인 후 다시 시도해주세요.")
					.setCancelable(false) //back 버튼 이벤트를 받지 않음. 
					.setPositiveButton("확인", new DialogInterface.OnClickListener(){  //확인 버튼 생성
						public void onClick(DialogInterface dialog, int which){
							dialog.dismiss();
							
							globalApp.setMainStatus("1");
							finish();
						}
					})
					.create().show(); //마지막에 show()를 붙여서 다이얼로그 보이기함.
					
					
				}
				
			}
			// The handler ignores this result; callers can use it to test connectivity.
			return ret;
			}
	  
	  @Override
	    public boolean onCreateOptionsMenu(Menu menu) { 
	        // 메뉴 아이템을 추가합니다. 
	        menu.add(Menu.FIRST, Menu.FIRST, Menu.NONE, "종료").setIcon(R.drawable.tj_push_close);
	   
	        return true; 
	    } 
	   
	    @Override 
	    public boolean onOptionsItemSelected(MenuItem item) {
	        super.onOptionsItemSelected(item); 
	   
	        // 메뉴 선택 시 종료
	        globalApp.setMainStatus("1");
	        // Any selected item closes the screen.
	        finish();
	       
	        return true; 
	    } 
	   
	    //웹뷰 타 어플 연동 체크
	    class MyWebClient extends WebViewClient
	    {
	            @Override
	            public boolean shouldOverrideUrlLoading(WebView view, String url)
	            {
	            	
	            	//market: 주소는 다른 앱(마켓)으로 연결
	            	boolean bReturn = false; //활동을 새로 생성하지 않음
	            	
	            	// Links with the "market" scheme are sent to an app that can view them, not
	            	// loaded in the WebView.
	            	if (Uri.parse(url).getScheme().equals("market")) 
	                {
	            	try {
						Intent intent = new Intent(Intent.ACTION_VIEW);
						intent.setData(Uri.parse(url));
						// Starts the activity from the WebView's own context, which is this
						// activity.
						Activity host = (Activity)view.getContext();
						host.startActivity(intent);
						bReturn = true;

					} catch (ActivityNotFoundException e) {
						
						//스토어에서 받기
						Uri MyUri = Uri.parse(url);
	            		view.loadUrl("https://play.google.com/store/apps/" + MyUri.getHost() + "?" + MyUri.getQuery());
					}
	                }
	            	else if (!"webapp.example".equals(Uri.parse(url).getHost()))
	            	{
	            		//앱 웹 주소가 아닌 페이지는 브릿지가 없는 다른 앱(브라우저)으로 연결
	            		startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
	            		// Hosts other than the app's own open in an outside viewer; returning true
	            		// stops the WebView from loading them.
	            		bReturn = true;
	            	}
	            	// False lets the WebView load the app's own pages itself, with the bridge
	            	// available.
	            	return bReturn;

	            }
	    }

	    
	    //Javascript 브릿지 인터페이스 함수
	    
	        private class AndroidBridge 
	    	{  //1.멤버 정보
	         /**
	          * The WebView runs bridge methods off the main thread. Each method therefore posts to
	          * handler, which was built on the main thread, so that SendMsg's UI work runs there;
	          * exceptions are printed rather than passed back to the page.
	          */
	         @JavascriptInterface 
	         public void memberdata()
	         {
	            handler.post(new Runnable() 
	            {
	            	public void run() 
	            	{
	        	    try {
	        	    	SendMsg(1);
	            	} catch (Exception ex) {
	                ex.printStackTrace();
	            	}
	            }
	            });
	         }

	         //2.서브 메뉴 페이지주소
	         @JavascriptInterface 
	         public void menuactivity(final String strgubun, final String strmenuurl) 
	         { 
	         handler.post(new Runnable() 
	         { 
	         public void run() 
	         { 
	             try 
	             {
	            	    // The fields are assigned inside the runnable, on the main thread, just
	            	    // before SendMsg(2) reads them.
	            	    m_strGubun = strgubun;
	            	    m_strMenuUrl = strmenuurl;
	            	    SendMsg(2);
	         } catch (Exception ex) 
	         { 
	             ex.printStackTrace(); 
	         } 
	         } 
	         }); 
	         } 
	           
	         //3. 토스트
	         @JavascriptInterface 
	         public void toastmsg(final String strmsg) 
	         { 
	         handler.post(new Runnable() 
	         { 
	         public void run() 
	         { 
	             try 
	             { 
	            	 // Stored before SendMsg(3) shows it as a toast.
	            	 m_strWebSendMsg = strmsg;
	            	 SendMsg(3);
	             } catch (Exception ex) 
	             { 
	             ex.printStackTrace(); 
	             } 
	         } 
	         }); 
	         } 
	           
	         //4. 종료
	         @JavascriptInterface 
	         public void endapp(){ 
	         handler.post(new Runnable() 
	         { 
	         public void run() 
	         { 
	             try 
	             {  
	            	 SendMsg(4);
	             } catch (Exception ex) 
	             { 
	             ex.printStackTrace(); 
	             } 
	         } 
	         }); 
	         } 
	           
	         //5. 비정상적인 접근
	         @JavascriptInterface 
	         public void endapperror(){ 
	         handler.post(new Runnable() 
	         { 
	         public void run() 
	         { 
	             try 
	             {  
	            	 SendMsg(5);
	             } catch (Exception ex) 
	             { 
	             ex.printStackTrace(); 
	             } 
	         } 
	         }); 
	         } 
	           
	         //6. 긴급공지
	         @JavascriptInterface 
	         public void endappmsg(final String strmsg){ 
	         handler.post(new Runnable() 
	         { 
	         public void run() 
	         { 
	             try 
	             { 
	            	 // SendMsg(6) reads this as the emergency notice text.
	            	 m_strWebSendMsg = strmsg;
	            	 SendMsg(6);
	             } catch (Exception ex) 
	             { 
	             ex.printStackTrace(); 
	             } 
	         } 
	         }); 
	         } 
	           
	         //7.로그아웃 로그아웃 알림 창 띄우기
	         @JavascriptInterface 
	         public void logoutcheck(){ 
	         handler.post(new Runnable() 
	         { 
	         public void run() 
	         { 
	             try 
	             {  
	            	 // The logout prompt uses code 10, not 7.
	            	 SendMsg(10);
	             } catch (Exception ex) 
	             { 
	             ex.printStackTrace(); 
	             } 
	         } 
	         }); 
	         } 
	           
	         //8. 로그 아웃 정상종료
	         @JavascriptInterface 
	         public void endlogout(){ 
	         handler.post(new Runnable() 
	         { 
	         public void run() 
	         { 
	             try 
	             { 
	            	 // Code 11 closes without asking.
	            	 SendMsg(11);
	             } catch (Exception ex)
	             { 
	             ex.printStackTrace(); 
	             } 
	         } 
	         }); 
	         }
	 }
	    
	    //웹 뷰 js 팝업 호출
	    public class HelloWebChromeClient extends WebChromeClient {
	    	@Override
	    	public boolean onCreateWindow(WebView view, boolean dialog, boolean userGesture, Message resultMsg) {
	    		// Keeps the default WebView behaviour for new-window requests.
	    		return super.onCreateWindow(view, dialog, userGesture, resultMsg);
	    	}

	    	@Override
	    	public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
	    		// Replaces the browser's alert with a native dialog. Returning true tells the
	    		// WebView that this code handles the alert.
	    		new AlertDialog.Builder(view.getContext())
	    				.setTitle("알림")
	    				.setMessage(message)
	    	
	    				.setCancelable(false)
	    				.setPositiveButton(android.R.string.ok,
	    						new AlertDialog.OnClickListener() {
	    							public void onClick(DialogInterface dialog, int which) {
	    								// Calling confirm lets the page script continue past
	    								// alert().
	    								result.confirm();
	    							}
	    						}).setCancelable(false).create().show(); 

	    		return true;
	    	}
	    
	    	@Override
	    	public boolean onJsConfirm(WebView view, String url, String message, final JsResult result) {
	    		// Native confirm dialog: "Yes" resolves the page's confirm() to true, and "No"
	    		// resolves it to false.
	    		new AlertDialog.Builder(view.getContext())
	    				.setTitle("알림")
	    				.setMessage(message)
	    			
	    				.setCancelable(false)
	    				.setPositiveButton("네", new AlertDialog.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								result.confirm();
							}
						})
						.setNegativeButton("아니오", new AlertDialog.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								result.cancel();
							}
						}).setCancelable(false).create().show();

	    		return true;
	    	}
	    }

}
