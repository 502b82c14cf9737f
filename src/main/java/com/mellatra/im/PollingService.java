/*
 * Background service that, on each start, takes an optional taskId and userid from the Intent and
 * runs a PollingThread. That thread asks ChatMessage to fetch new messages for a user. Binding is
 * not supported, since onBind returns null.
 */
package com.mellatra.im;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.mellatra.MyApplication;
import com.mellatra.bll.ChatMessage;
import com.mellatra.lawyer.lib.R;
import com.mellatra.utils.Helper;

public class PollingService extends Service {
	private static String TAG = PollingService.class.getSimpleName();
	private NotificationManager mManager;
	private Notification mNotification;
	private long taskId;
	private int userid;
	private ChatMessage chatMessage;
	private MyApplication app;
	@Override
	public IBinder onBind(Intent intent) {
		Helper.Debug(TAG, "onBind");
		return null;
	}

	@Override
	public void onCreate() {
		Helper.Debug(TAG, "onCreate");
		app=(MyApplication)getApplication();
		chatMessage=ChatMessage.getInstance(this);
	}

	@Override
	public void onStart(Intent intent, int startId) {
		Helper.Debug(TAG, "onStart");
		// A null Intent keeps the taskId and userid from the previous start.
		if(intent!=null){
			taskId =intent.getLongExtra("taskId", 0);		
			userid=intent.getIntExtra("userid", 0);
		}
		// Each start launches its own thread, so repeated starts can poll at the same time.
		new PollingThread().start();
	}

	// 初始化
	private void initNotifiManager() {
		mManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		int icon = R.drawable.ic_launcher;
		mNotification = new Notification();
		mNotification.icon = icon;
		mNotification.tickerText = "New Message";
		mNotification.defaults |= Notification.DEFAULT_SOUND;
		mNotification.flags = Notification.FLAG_AUTO_CANCEL;
	}

	private void showNotification() {
		mNotification.when = System.currentTimeMillis();
		mNotification.setLatestEventInfo(this, "律伴", "You have new message!", null);
		mManager.notify(0, mNotification);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		Helper.Debug(TAG, "onDestroy");
	}
	
	/**
	 * 轮询线程
	 * 
	 */
	class PollingThread extends Thread {
		@Override
		public void run() {			
			// The user ID is taken from the app first, then from the saved "UserID" preference,
			// then from the Intent. Example: 0 from the app and 0 from preferences with an Intent
			// value of 42 polls for user 42.
			int uid=app.getUserID();
			if(uid<1){
				uid=getSharedPreferences("UserInfo", MODE_PRIVATE).getInt("UserID", 0);
			}
			if(uid<1){
				uid=userid;
			}
			Helper.Debug("PollingService", "正在获取未读消息"+uid);
			// The fetch runs on this worker thread, keeping it off the main thread.
			chatMessage.getNewMessageThread(uid, taskId);		
		}
	}
}
