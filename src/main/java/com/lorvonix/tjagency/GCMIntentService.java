/*
 * Turns each incoming push message into a status-bar notification. onMessage stores the message's
 * "msg" extra in m_strC2dmMsg, and GET_GCM copies it and hands it to the handler from a
 * short-lived thread. The handler builds a big-text notification that opens TJAgencyStartCheck,
 * then clears the field. Registration and error callbacks do nothing beyond the base class.
 */
package com.lorvonix.tjagency;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.NotificationCompat;
import android.widget.Toast;

import com.google.android.gcm.GCMBaseIntentService;

public class GCMIntentService extends GCMBaseIntentService {
	String m_strC2dmMsg = null;
	/**
	 * A fixed id makes every new message replace the previous notification instead of stacking.
	 */
	int nNotificationId = 6038;
	
	// Shows the received push message, handed over in msg.obj, as a notification on the main thread
	private Handler handler = new Handler() {  
	@Override  
        public void handleMessage(Message msg) {   
           // The no-argument Handler binds to the thread that creates the service, so this runs
           // there rather than on the worker thread started in GET_GCM.
           Context context = getApplicationContext();
           try {
	            notificationWithBigText(context, "Acme", (String) msg.obj, R.drawable.tj_logo, TJAgencyStartCheck.class);
           } catch (Exception ex) {
        	   ex.getMessage();
           }
        }  
		
		public void notificationWithBigText(Context context, String title,  
            String content, int icon, Class<?> activity) {  

			Bitmap NotiLogo = BitmapFactory.decodeResource(context.getResources(), R.drawable.tj_logo);
			Intent notificationIntent = new Intent(context, activity);
			// Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent for every
			// notification and updates it in place.
			PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
			NotificationCompat.Builder builder = new NotificationCompat.Builder(context)  
			    .setSmallIcon(icon)
			    .setLargeIcon(NotiLogo) 
			    .setTicker("[알림] Acme")
			    .setContentTitle(title)	
			    .setContentText(content)
			    .setAutoCancel(true);
			
			NotificationCompat.BigTextStyle notiBigStyle = new NotificationCompat.BigTextStyle();
	
			notiBigStyle.setSummaryText("Acme");
			notiBigStyle.setBigContentTitle(title);
			notiBigStyle.bigText(content);
			
	    	builder.setStyle(notiBigStyle);
			builder.setContentIntent(contentIntent);
			builder.setDefaults(Notification.FLAG_AUTO_CANCEL);
			builder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
			NotificationManager notify = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);	
			notify.notify(nNotificationId, builder.build());
 			
			m_strC2dmMsg = null;
		}  
    };
    
	public GCMIntentService() {
		// The base class receives the sender id held in TJAgencyMain.strPUSH_ID.
		super(TJAgencyMain.strPUSH_ID);
	}

	@Override
	protected void onRegistered(Context context, String registrationId) {
	}

	@Override
	protected void onUnregistered(Context context, String registrationId) {
	}

	@Override
	protected void onMessage(Context context, Intent intent) {
		try {
			// Only the RECEIVE action is handled. A null action or missing extras throws and lands
			// in the catch below, so that message produces no notification.
			if (intent.getAction().equals("com.google.android.c2dm.intent.RECEIVE")) {
				m_strC2dmMsg = intent.getExtras().getString("msg");
				GET_GCM();
			}
		} catch (Exception ex) {
			ex.getMessage();
		}
	}

    public void GET_GCM() {
      // The field is copied into a final local because the anonymous Runnable can capture only
      // finals, and the field may be overwritten or cleared before the thread runs.
      final String strMsg = m_strC2dmMsg;
      Thread msgThread = new Thread(new Runnable() {  
          public void run() {  
             // The text travels in msg.obj, which handleMessage casts back to String.
             handler.obtainMessage(0, strMsg).sendToTarget();
          }  
       });  
      msgThread.start(); 
    }
    
    public void showMsg(String msg,int option){
        Toast.makeText(this, msg, option).show();
	}
	
	@Override
	protected boolean onRecoverableError(Context context, String errorId) {
		return super.onRecoverableError(context, errorId);
	}

	@Override
	protected void onError(Context context, String errorId) {
	}
}
