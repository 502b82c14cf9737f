/*
 * Android service that, each time onStart runs, starts a background thread that sends an HTTP GET
 * to the API's Account setonline endpoint with the application's current user id, or only logs
 * when no user is logged in. onBind returns null, so the service can be started but not bound.
 */
package com.mellatra;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.mellatra.utils.Helper;
import com.mellatra.utils.HttpHelper;
import com.mellatra.utils.HttpUtils_2;

public class HeartbeatService extends Service {
	private static String TAG = HeartbeatService.class.getSimpleName();

	private HttpUtils_2 http;
	private MyApplication app;
	@Override
	public IBinder onBind(Intent intent) {
		Helper.Debug(TAG,"onBind");
		return null;
	}
	@Override
	public void onCreate() {
		Helper.Debug(TAG,"onCreate");
		http =HttpUtils_2.getInstance(this);
		app=(MyApplication) getApplication();
	}
	public void onStart(android.content.Intent intent, int startId) {
		Helper.Debug(TAG,"onStart");
		try {
			new WorkThread().start();
		} catch (Exception e) {
			Helper.Debug(TAG,e.getMessage());
			e.printStackTrace();
		}		
	};	
	public void onDestroy() {
		super.onDestroy();
		Helper.Debug(TAG,"onDestroy");
	};
	
	class WorkThread extends Thread{
		@Override
		public void run() {
			// User ids of zero or below count as not logged in, and no request is sent.
			if (app.getUserid()>0) {
				String url=Config.getApiUrl()+"Account?method=setonline&userid="+app.getUserid();
				Helper.Debug(TAG,"正在发送心跳包");
				Helper.Debug(TAG,url);
				HttpHelper.GetString(url);
			}else {
				Helper.Debug(TAG,"用户未登录");
			}
		}		
	}
}
