/*
 * Hosts a web menu page in a WebView and lets that page's scripts drive native actions through a
 * bridge object named nativeinfo. Each bridge call copies its arguments into activity fields and
 * posts a numeric code to SendMsg on the UI thread. SendMsg then replies to the page, swaps menus,
 * plays media, dials, downloads files or closes the app. Downloads run on DownloadThread and
 * report back through downloadcheckHardler. A one-second network poll runs from onCreate until
 * onDestroy through conncheckHardler and CheckNetwokState, and the back key runs the same
 * connectivity test before navigating.
 */
package com.lorvonix.tjagency;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.Browser;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class TJAgencySubMenu extends Activity {

	WebView mWebView;
	ProgressDialog mProgress;
	
	TJAgencyGlobalVariable globalApp;
	
	DownloadThread dThread;

	String m_strLoginId = "";
	String m_strMemberType = "";
	String m_strPrivateNo = "";
	String m_strPhoneNumber = "";
	String m_strBackButFlag="";
	/**
	 * The fields from m_strWebSendMsg to m_strCallNumber carry bridge arguments to SendMsg. They
	 * are written and read only inside Runnables on the UI thread, so each value stays until the
	 * next bridge call of the same kind overwrites it.
	 */
	String m_strWebSendMsg ="";
	String m_strGubun = "";
	String m_strMenuUrl = "";
	String m_strPlayGubun="";
	String m_strPlayUrl = "";
	String m_strFileDownloadUrl = "";
	String m_strFileName = "";
	String m_strCallNumber = "";
	/**
	 * Set in SendMsg case 8, and read again later by downloadcheckHardler to open the finished
	 * file.
	 */
	String strSavePath = "";
	String strSavefolder = "";
	
	boolean m_bFlag = false;
	/**
	 * Counts offline warnings the user has acknowledged. Any successful network check resets it to
	 * 0, and at 3 the exit dialog is shown instead of another warning.
	 */
	int m_nNetCheckCount = 0;
	
	/**
	 * Created while the activity is constructed on the main thread, so the Runnables the bridge
	 * posts here run on the UI thread.
	 */
	private final Handler handler = new Handler();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		
		// Login id and member type come from the application object. The device id and phone
		// number are read once here and later sent to the page by SendMsg case 1.
		globalApp = (TJAgencyGlobalVariable)getApplication();
		m_strLoginId = globalApp.getLoginId();
		m_strMemberType = globalApp.getMemberType();	
		m_strPrivateNo = getDeviceNumber();
		
		m_strPhoneNumber = getPhoneNumber();
				
		mWebView = (WebView)findViewById(R.id.web);		
		mWebView.setWebViewClient(new MyWebClient());
		mWebView.getSettings().setPluginState(WebSettings.PluginState.ON);
		mWebView.getSettings().setJavaScriptEnabled(true);

		WebChromeClient hansChromeClient = new HelloWebChromeClient();
		mWebView.setWebChromeClient(hansChromeClient);
	
		// The URL is taken from the application object, which is how SendMsg case 2 hands a new
		// menu to a fresh instance of this activity. MyWebClient also compares link hosts against
		// it.
		m_strMenuUrl = globalApp.getMenuUrl();
				
		mWebView.loadUrl(m_strMenuUrl);
		
		// Page scripts reach AndroidBridge as window.nativeinfo.
		mWebView.addJavascriptInterface(new AndroidBridge(), "nativeinfo");
		
		// Starts the network poll; CheckNetwokState reschedules it every second while a connection
		// is present.
		conncheckHardler.sendEmptyMessageDelayed(0, 1000);
	}

	@Override
	protected void onDestroy() {
		// 화면이 닫히면 네트워크 체크 중지
		conncheckHardler.removeMessages(0);
		super.onDestroy();
	}

	/**
	 * Bridge methods are invoked on a WebView background thread, not the UI thread. Each method
	 * therefore only copies its arguments and posts a SendMsg code to handler. Codes 1 to 11 map
	 * one to one, in order, to the methods below.
	 */
	private class AndroidBridge // 인터페이스
	{
		@JavascriptInterface
		public void memberdata() // JS는 HTML5, script 통해 접근가능
		{
		
			handler.post(new Runnable() {
				
				@Override
				public void run() {
					try
					{
						SendMsg(1);
					}
					catch(Exception ex)
					{
						ex.printStackTrace();
					}
				}
			});
		}
		
		@JavascriptInterface
		public void menuactivity(String strgubun, String strmenuurl)
		{
			// Copies the arguments into final locals so the posted Runnable can capture them.
			final String _strgubun = strgubun;
			final String _strmenuurl = strmenuurl;
		
			handler.post(new Runnable() {
				
				@Override
				public void run() {
					try
					{
						// The fields are set inside the Runnable, on the UI thread, immediately
						// before SendMsg reads them, so the two steps never interleave with
						// another bridge call.
						m_strGubun = _strgubun;
						m_strMenuUrl = _strmenuurl;
						SendMsg(2);
					}
					catch(Exception ex)
					{
						ex.printStackTrace();
					}
				}
			});
		}
			
		@JavascriptInterface
		public void toastmsg(String strmsg)
		{
			final String _strmsg = strmsg;
		
			handler.post(new Runnable() {
				
				@Override
				public void run() {
					try
					{
						m_strWebSendMsg = _strmsg;
						SendMsg(3);
					}
					catch(Exception ex)
					{
						ex.printStackTrace();
					}
				}
			});
		}
		
		@JavascriptInterface
		public void endapp() // JS는 HTML5, script 통해 접근가능
		{
		
			handler.post(new Runnable() {
				
				@Override
				public void run() {
					try
					{
						SendMsg(4);
					}
					catch(Exception ex)
					{
						ex.printStackTrace();
					}
				}
			});
		}
		
		@JavascriptInterface
		public void endapperror() // JS는 HTML5, script 통해 접근가능
		{
		
			handler.post(new Runnable() {
				
				@Override
				public void run() {
					try
					{
						SendMsg(5);
					}
					catch(Exception ex)
					{
						ex.printStackTrace();
					}
				}
			});
		}
		
		@JavascriptInterface
		public void endappmsg(String strmsg)
		{
			final String _strmsg = strmsg;

			handler.post(new Runnable() {
				
				@Override
				public void run() {
					try
					{
						m_strWebSendMsg = _strmsg;
						SendMsg(6);
					}
					catch(Exception ex)
					{
						ex.printStackTrace();
					}
				}
			});
		}
		
		@JavascriptInterface
		public void videoplay(String strplaygubun, String strplayurl) // JS는 HTML5, script 통해 접근가능
		{
			final String _strplaygubun = strplaygubun;
			final String _strplayurl = strplayurl;
		
			handler.post(new Runnable() {
				
				@Override
				public void run() {
					try
					{
						m_strPlayGubun = _strplaygubun;
						m_strPlayUrl = _strplayurl;
						SendMsg(7);
					}
					catch(Exception ex)
					{
						ex.printStackTrace();
					}
				}
			});
		}
		
		@JavascriptInterface
		public void filedownload(String strdownloadurl, String strfilename) // JS는 HTML5, script 통해 접근가능
		{
			final String _strdownloadurl = strdownloadurl;
			final String _strfilename = strfilename;
		
			handler.post(new Runnable() {
				
				@Override
				public void run() {
					try
					{
						m_strFileDownloadUrl = _strdownloadurl;
						m_strFileName = _strfilename;
						SendMsg(8);
					}
					catch(Exception ex)
					{
						ex.printStackTrace();
					}
				}
			});
		}
		
		@JavascriptInterface
		public void sendcall(String strcallnumber) // JS는 HTML5, script 통해 접근가능
		{
			final String _strcallnumber = strcallnumber;
		
			handler.post(new Runnable() {
				
				@Override
				public void run() {
					try
					{
						m_strCallNumber = _strcallnumber;
						SendMsg(9);
					}
					catch(Exception ex)
					{
						ex.printStackTrace();
					}
				}
			});
		}
		
		@JavascriptInterface
		public void logoutcheck() // JS는 HTML5, script 통해 접근가능
		{
		
			handler.post(new Runnable() {
				
				@Override
				public void run() {
					try
					{
						SendMsg(10);
					}
					catch(Exception ex)
					{
						ex.printStackTrace();
					}
				}
			});
		}
		
		@JavascriptInterface
		public void endlogout() // JS는 HTML5, script 통해 접근가능
		{
		
			handler.post(new Runnable() {
				
				@Override
				public void run() {
					try
					{
						SendMsg(11);
					}
					catch(Exception ex)
					{
						ex.printStackTrace();
					}
				}
			});
		}
	}
	
	//폰 번호 가져오기 
	private String getPhoneNumber() {
		// Keeps the last 10 characters of the line number and prefixes a 0. For example,
		// "+821012345678" becomes "1012345678" and then "01012345678". A null or empty number
		// gives eleven zeros. If anything throws, the message is logged and "0" is prefixed to
		// whatever PhoneNumber held at that point, which is just "0" when the telephony call
		// itself failed.
		String PhoneNumber = "";
		try
		{
			TelephonyManager systemService = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
			PhoneNumber = systemService.getLine1Number();
			if(PhoneNumber != null && !PhoneNumber.equals(""))
			{
				PhoneNumber = PhoneNumber.substring(PhoneNumber.length() - 10, PhoneNumber.length());
			}
			else
			{
				PhoneNumber = "0000000000";
			}
		}
		catch(Exception e)
		{
			Log.d("err", e.getMessage());
		}
		
		return "0" + PhoneNumber;
	}

	//디바이스 ID 가져오기
	private String getDeviceNumber() {
		// Returns the telephony device id as reported; it becomes the third field of the string
		// built in SendMsg case 1.
		TelephonyManager telManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		return telManager.getDeviceId();
	}

	/**
	 * Compares canonical paths, which resolve ".." and symbolic links, so a name like "../x.pdf"
	 * resolves outside Download and yields false. The appended separator keeps a sibling folder
	 * such as "Download2" from matching the prefix "Download". An IOException while resolving also
	 * yields false.
	 */
	private boolean isInsideFolder(File folder, File file) {
		try
		{
			String strBase = folder.getCanonicalPath() + File.separator;
			return file.getCanonicalPath().startsWith(strBase);
		}
		catch(IOException e)
		{
			return false;
		}
	}

	/**
	 * Replaces the page's alert and confirm boxes with native dialogs that cannot be cancelled, so
	 * the calling script stays blocked until a button is pressed.
	 */
	public class HelloWebChromeClient extends WebChromeClient {
		public boolean onCreateWindow(WebView view, boolean isDialog,
			boolean isUserGesture,Message resultMsg)
		{
			return super.onCreateWindow(view, isDialog, isUserGesture, resultMsg);
	
		}
	
		public boolean onJsAlert(WebView view, String url, String message, final JsResult result)
		{
	
			new AlertDialog.Builder(view.getContext())
			.setTitle("알림")
			.setMessage(message)
			.setCancelable(false)
			.setPositiveButton(android.R.string.ok,new DialogInterface.OnClickListener()
			{				
			
				public void onClick(DialogInterface dialog, int which)
				{
					result.confirm();
				}
			})
			
			.setCancelable(false)
			.create()
			.show();
	
			// Returning true tells the WebView that the alert is handled here; it is
			// result.confirm() in the button that releases the script.
			return true;
		};
	
		@Override
		public boolean onJsConfirm(WebView view, String url, String message, final JsResult result)
		{
			// The yes button's confirm() makes the page's confirm() return true, and the no
			// button's cancel() makes it return false.
			new AlertDialog.Builder(view.getContext())
			.setTitle("알림")
			.setMessage(message)
			.setCancelable(false)
			.setPositiveButton("네",new DialogInterface.OnClickListener()
			{				 
				public void onClick(DialogInterface dialog, int which)
				{
					result.confirm();
				}
			}) .setNegativeButton("아니오",new DialogInterface.OnClickListener()
			{			
				public void onClick(DialogInterface dialog, int which) {
	
					result.cancel();
				}
			})
	
			.setCancelable(false)
			.create()
			.show();	
	
			return true;				
		}
	}

	/**
	 * Always reached through handler on the UI thread, and reads the fields the matching bridge
	 * call has just set. Codes outside 1 to 11 fall to default and do nothing.
	 */
	public void SendMsg(int nFlag)
	{
		switch(nFlag)
		{

			case 1: // javascript 인터페이스를 발생시킨다.
				// Joins login id, member type, device id and phone number with "^", for example
				// "id^type^devid^01012345678", and passes the result to the page's
				// fnc_set_nativeinfoall.
				String strSendMsg = m_strLoginId + "^" + m_strMemberType + "^" + m_strPrivateNo + "^" + m_strPhoneNumber;
				mWebView.loadUrl("javascript:fnc_set_nativeinfoall('" + strSendMsg + "')");
				
				break;
				
			case 2:
				// Any value other than "2" calls back into the main activity and closes this
				// screen. With "2", the new URL is stored in the application object first, because
				// onCreate of the new instance reads it from there; the new instance is then
				// started and this one closed.
				if(!m_strGubun.equals("2"))
				{
					((TJAgencyMain)TJAgencyMain.mMainContext).MainNetWorkCheck();
					
					finish();
				}
				else
				{
					globalApp.setMenuUrl(m_strMenuUrl);
					Intent intent = new Intent(TJAgencySubMenu.this, TJAgencySubMenu.class);
	        		startActivity(intent);
	        		finish();
				}
				
				break;
				
			case 3:
				Toast.makeText(TJAgencySubMenu.this, m_strWebSendMsg, Toast.LENGTH_LONG).show();
				break;
				
			case 4:
				
				// Cases 4, 5 and 6 each close the main activity and this screen when OK is
				// pressed. Only the case 4 dialog is left cancellable, so backing out of it leaves
				// the app running.
				new AlertDialog.Builder(TJAgencySubMenu.this)
				.setTitle("알림")
				.setMessage("대리점 앱을 종료합니다.")
				.setPositiveButton("확인",new DialogInterface.OnClickListener()
				{				
				
					public void onClick(DialogInterface dialog, int which)
					{
						dialog.dismiss();
						
						((TJAgencyMain)TJAgencyMain.mMainContext).MainActivityfinish();
						finish();
					}
				})
				.create()
				.show();
				
				break;
				
			case 5:
				
				new AlertDialog.Builder(TJAgencySubMenu.this)
				.setTitle("알림")
				.setMessage("비정상적인 접근입니다. 대리점 앱을 종료합니다.")
				.setCancelable(false)
				.setPositiveButton("확인",new DialogInterface.OnClickListener()
				{				
				
					public void onClick(DialogInterface dialog, int which)
					{
						dialog.dismiss();
						
						((TJAgencyMain)TJAgencyMain.mMainContext).MainActivityfinish();
						finish();
					}
				})
				.create()
				.show();
				
				break;
				
			case 6:
				
				new AlertDialog.Builder(TJAgencySubMenu.this)
				.setTitle("긴급공지")
				.setMessage(m_strWebSendMsg)
				.setCancelable(false)
				.setPositiveButton("종료",new DialogInterface.OnClickListener()
				{				
				
					public void onClick(DialogInterface dialog, int which)
					{
						dialog.dismiss();
						
						((TJAgencyMain)TJAgencyMain.mMainContext).MainActivityfinish();
						finish();
					}
				})
				.create()
				.show();
				
				break;
				
			case 7:
				try
				{
					// A value of "1" sends the URL to a video player as video/mp4. Any other value
					// opens it as a browsable link, with the package name as the browser
					// application id so the browser can reuse one window for this app. Failures,
					// such as no matching app, are printed and otherwise ignored.
					if(m_strPlayGubun.equals("1"))
					{
						Intent playerintent = new Intent(Intent.ACTION_VIEW);
						Uri uri = Uri.parse(m_strPlayUrl);
						playerintent.setDataAndType(uri, "video/mp4");
						startActivity(playerintent);
					}
					else
					{
						Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(m_strPlayUrl));
						intent.addCategory(Intent.CATEGORY_BROWSABLE);
						intent.putExtra(Browser.EXTRA_APPLICATION_ID, getPackageName());
						startActivity(intent);
					}
				}
				catch(Exception e)
				{
					e.printStackTrace();
				}
				
				break;
								
			case 8:
				
				// Files are saved under Download on external storage; mkdir creates only that last
				// folder.
				strSavefolder = Environment.getExternalStorageDirectory() + "/Download";
            	
            	File folder = new File(strSavefolder);
            	
            	if(!folder.exists())
            	{
            		folder.mkdir();	//폴더 생성합니다.
            	}
 
            	strSavePath = strSavefolder + "/" + m_strFileName;
            	
            	// Rejects file names that resolve outside the folder. The failure toast is posted
            	// and no progress dialog is shown.
            	if(!isInsideFolder(folder, new File(strSavePath)))
            	{
            		downloadcheckHardler.sendEmptyMessage(1);
            		break;
            	}
            	
            	// This spinner cannot be cancelled, so it blocks the screen until DownloadThread
            	// dismisses it on its success, server-error or exception path.
            	mProgress = new ProgressDialog(TJAgencySubMenu.this);
				mProgress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				mProgress.setMessage("파일 다운로드중 입니다...");
				mProgress.setCancelable(false);
				mProgress.show();
            	
				dThread = new DownloadThread(m_strFileDownloadUrl, strSavePath);
	            dThread.start();
	            
				break;
				
			case 9:
				// ACTION_DIAL only fills the dialer with the number; the user still has to place
				// the call.
				Intent callintent = new Intent(Intent.ACTION_DIAL);
				callintent.setData(Uri.parse("tel:" + m_strCallNumber));
			 
				startActivity(callintent);
				
				break;
				
			case 10:
				
				// Only the yes button runs the page's fnc_logout; the no button just closes the
				// dialog.
				new AlertDialog.Builder(TJAgencySubMenu.this)
				.setTitle("알림")
				.setMessage("로그아웃 하시겠습니까?")
				.setCancelable(false)
				.setPositiveButton("예",new DialogInterface.OnClickListener()
				{				
				
					public void onClick(DialogInterface dialog, int which)
					{
						dialog.dismiss();
						
						mWebView.loadUrl("javascript:fnc_logout()");
					}
				})
				.setNegativeButton("아니오",new DialogInterface.OnClickListener()
				{			
					public void onClick(DialogInterface dialog, int which) {
		
						dialog.dismiss();
					}
				})
				.create()
				.show();			
				
				break;
				
			case 11:
				((TJAgencyMain)TJAgencyMain.mMainContext).MainActivityfinish();
				// Closes the main activity and this screen without asking.
				finish();
				break;
				
			default:
				break;
		}
	}

	/**
	 * Copies the body at the URL to strLocalPath in 1024-byte chunks off the UI thread. It reports
	 * 0 to downloadcheckHardler after a fully written HTTP 200 reply, and 1 after any other reply
	 * code, a malformed URL or an I/O error.
	 */
	class DownloadThread extends Thread
	{
	
		String strServerUrl, strLocalPath;
		
		DownloadThread(String strserverpath, String strlocalpath)
		{
			strServerUrl = strserverpath;
			strLocalPath = strlocalpath;
		}
		
		@Override
		public void run()
		{
			URL imgurl;
			int nTotal = 0;
			boolean bDownloaded = false;
			try
			{

				int nReadCount;

				imgurl = new URL(strServerUrl);
				HttpURLConnection conn = (HttpURLConnection)imgurl.openConnection();

				if(conn != null)
				{
					// Sets a 10-second connect timeout.
					conn.setConnectTimeout(10000);

					// getResponseCode sends the request. Only HTTP 200 leads to writing the file;
					// any other code dismisses the spinner and reports failure below.
					if(conn.getResponseCode() == HttpURLConnection.HTTP_OK)
					{
						// The body is read from a new stream opened on the same URL.
						InputStream input = new BufferedInputStream(imgurl.openStream());
						OutputStream output = new FileOutputStream(strLocalPath);

						byte recvData[] = new byte[1024];

						// read returns -1 at the end of the stream. Each pass writes exactly the
						// bytes read, so a final partial chunk of, say, 300 bytes is written as
						// 300 bytes.
						while(true)
						{
							nReadCount = input.read(recvData);

							if(nReadCount == -1)
								break;

							nTotal += nReadCount;

							output.write(recvData, 0, nReadCount);
						}

						output.flush();
						output.close();
						input.close();
						
						mProgress.dismiss();

						bDownloaded = true;
					}
					else
					{
						// 서버 응답 오류 시에도 진행창을 닫는다.
						mProgress.dismiss();
					}

					if(conn != null)
					{
						conn.disconnect();
						
						// bDownloaded becomes true only after the copy completes, so this sends 0
						// for success and 1 otherwise.
						downloadcheckHardler.sendEmptyMessage(bDownloaded ? 0 : 1);
					}
				}

			} catch (MalformedURLException e)
			{
				mProgress.dismiss();
				downloadcheckHardler.sendEmptyMessage(1);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				mProgress.dismiss();
				downloadcheckHardler.sendEmptyMessage(1);
			}
		}
	};

	/**
	 * Created on the UI thread, so messages from DownloadThread are handled there, where toasts
	 * and startActivity can run.
	 */
	Handler downloadcheckHardler = new Handler()
	{
		public void handleMessage(android.os.Message msg)
		{
			switch (msg.what)
			{
				case 0:
					Toast.makeText(TJAgencySubMenu.this, m_strFileName + " 파일 다운로드 완료.", Toast.LENGTH_LONG).show();
					
					try
					{
						Intent fileintent = new Intent();
						// Opens the saved file typed as application/pdf, whatever its extension; a
						// failure to start a viewer is only printed.
						fileintent.setDataAndType(Uri.fromFile(new File(strSavePath)), "application/pdf");
						startActivity(fileintent);
					}
					catch(Exception e)
					{
						e.printStackTrace();
					}
					
					break;
					
				case 1:
					Toast.makeText(TJAgencySubMenu.this, m_strFileName + " 파일 다운로드 실패.", Toast.LENGTH_LONG).show();
					break;
					
				default:
					break;
			}
		};
	};
	
	@Override
	public boolean onKeyDown(int nKeyCode, KeyEvent event)
    {
    	// Only the key press is handled here, not its release.
    	if(event.getAction() == KeyEvent.ACTION_DOWN)
    	{
    		switch(nKeyCode)
    		{
    			// android의 back키 처리
    			case KeyEvent.KEYCODE_BACK: 	
    				
    				// With no network, the check shows its own dialog and returns false, and the
    				// true below swallows the key. With a network, back first steps through
    				// WebView history. On the first page it calls back into the main activity and
    				// closes this screen.
    				if(BackKeycheckNetwokState())
    				{
	    				if(mWebView.canGoBack())
	    				{
	    					mWebView.goBack();
	    					
	    					return true;
	    				}
	    				else
	    				{
	    					((TJAgencyMain)TJAgencyMain.mMainContext).MainNetWorkCheck();
	    					
	    					finish();

	    					return false;
	    				}
    				}
    				   				    				
    				return true;
    		}
    	}
    	
    	return super.onKeyDown(nKeyCode, event);
    }
	
	class MyWebClient extends WebViewClient
	{
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// 메뉴 페이지와 다른 호스트의 페이지는 브릿지가 없는 다른 앱(브라우저)으로 연결
			if(!TextUtils.equals(Uri.parse(url).getHost(), Uri.parse(m_strMenuUrl).getHost()))
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
			else
				view.loadUrl(url);
			
			return true;
		}
	}
		
	/**
	 * Every message, whatever its what value, runs one connectivity check. Only what 0 is ever
	 * sent, which is the value onDestroy removes.
	 */
	Handler conncheckHardler = new Handler()
	{
		public void handleMessage(android.os.Message msg)
		{
			CheckNetwokState();
		}
	};
	
	/**
	 * Counts as connected when mobile, Wi-Fi or WiMAX reports connected; getNetworkInfo may return
	 * null for a type the device lacks, hence the null checks. When connected, it clears the
	 * counter and schedules the next check in one second. When offline, the poll stops until the
	 * user answers. Three warnings can be acknowledged (counter at 0, 1 and 2), each one resuming
	 * the poll. The fourth consecutive offline check, with the counter at 3, shows the exit dialog
	 * instead. Exceptions are printed and give false.
	 */
	public boolean CheckNetwokState()
	{
		boolean bReturn = false;
		
		try
		{
	        ConnectivityManager manager = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
	        NetworkInfo mobile = manager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
	        NetworkInfo wifi = manager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
	        NetworkInfo lte_4g = manager.getNetworkInfo(ConnectivityManager.TYPE_WIMAX);
	        
	        boolean blte_4g = false;
	        if(lte_4g != null){
	        	blte_4g = lte_4g.isConnected();
	        }

	        if ((mobile != null && mobile.isConnected()) || (wifi != null && wifi.isConnected()) || blte_4g) 
	        {
	        	m_nNetCheckCount = 0;
	        	
	        	conncheckHardler.sendEmptyMessageDelayed(0, 1000);
	        	
	        	bReturn = true;
	        }
	        else
	        {	      
	        	if(m_nNetCheckCount < 3)
	        	{
					new AlertDialog.Builder(TJAgencySubMenu.this)
					.setTitle("알림")
					.setMessage("네트워크 상태를 확인해 주십시오.")
					.setCancelable(false)
					.setPositiveButton("확인",new DialogInterface.OnClickListener()
					{				
					
						public void onClick(DialogInterface dialog, int which)
						{
							dialog.dismiss();

				        	m_nNetCheckCount++;
				        	
							conncheckHardler.sendEmptyMessageDelayed(0, 1000);						
						}
					})
					.create()
					.show();
	        	}
	        	else
	        	{
						new AlertDialog.Builder(TJAgencySubMenu.this)
						.setTitle("네트워크 오류")
						.setMessage("대리점 앱을 종료합니다.\n네트워크 상태 확인 후 다시 시도해주세요.")
						.setCancelable(false)
						.setPositiveButton("확인",new DialogInterface.OnClickListener()
						{				
						
							public void onClick(DialogInterface dialog, int which)
							{
								dialog.dismiss();
								
								// Sets the main status to "1" in the application object before
								// closing both screens.
								globalApp.setMainStatus("1");
								((TJAgencyMain)TJAgencyMain.mMainContext).MainActivityfinish();
								finish();
							}
						})
						.create()
						.show();	   
	        	}
	        }
	        
	        return bReturn;
		}
		catch (Exception e) 
		{
			e.printStackTrace();
		}
		
		return bReturn;
	}
	
	/**
	 * Runs the same test and dialogs as CheckNetwokState and shares its counter. A connected
	 * result schedules nothing, since the poll is already running, but dismissing the offline
	 * warning does restart the poll. Unlike CheckNetwokState, exceptions here are not caught.
	 */
	public boolean BackKeycheckNetwokState()
	{
		boolean bReturn = false;
		
        ConnectivityManager manager = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo mobile = manager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        NetworkInfo wifi = manager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        NetworkInfo lte_4g = manager.getNetworkInfo(ConnectivityManager.TYPE_WIMAX);
        
        boolean blte_4g = false;
        if(lte_4g != null){
        	blte_4g = lte_4g.isConnected();
        }

        if ((mobile != null && mobile.isConnected()) || (wifi != null && wifi.isConnected()) || blte_4g) 
        {
        	m_nNetCheckCount = 0;
        	
        	bReturn = true;
        }
        else
        {	      
        	if(m_nNetCheckCount < 3)
        	{
				new AlertDialog.Builder(TJAgencySubMenu.this)
				.setTitle("알림")
				.setMessage("네트워크 상태를 확인해 주십시요.")
				.setCancelable(false)
				.setPositiveButton("확인",new DialogInterface.OnClickListener()
				{				
				
					public void onClick(DialogInterface dialog, int which)
					{
						dialog.dismiss();

			        	m_nNetCheckCount++;
			        	
						conncheckHardler.sendEmptyMessageDelayed(0, 1000);						
					}
				})
				.create()
				.show();
				
        	}
        	else
        	{
					new AlertDialog.Builder(TJAgencySubMenu.this)
					.setTitle("네트워크 오류")
					.setMessage("대리점 앱을 종료합니다.\n네트워크 상태 확인 후 다시 시도해주세요.")
					.setCancelable(false)
					.setPositiveButton("확인",new DialogInterface.OnClickListener()
					{				
					
						public void onClick(DialogInterface dialog, int which)
						{
							dialog.dismiss();
							
							globalApp.setMainStatus("1");
							((TJAgencyMain)TJAgencyMain.mMainContext).MainActivityfinish();
							finish();
						}
					})
					.create()
					.show();	   
        	}
        }
        
        return bReturn;
	}
	
	public boolean onCreateOptionsMenu(Menu menu) {

		// Adds a single menu item.
		menu.add(Menu.FIRST, Menu.FIRST,Menu.NONE,"종료").setIcon(R.drawable.tj_push_close);
		
	    return true;
	}
	
	public boolean onOptionsItemSelected(MenuItem item)
	{
	    // Any item selection closes the main activity and this screen, since the item is never
	    // checked.
	    super.onOptionsItemSelected(item);
	    
		((TJAgencyMain)TJAgencyMain.mMainContext).MainActivityfinish();
		
		finish();
	    
	    return true;
	}
		
}
