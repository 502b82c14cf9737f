/*
 * Schedules and cancels a repeating AlarmManager alarm that starts a given service class with a
 * given action. The userid and taskId extras are added only when positive.
 */
package com.mellatra.utils;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

/**
 * 轮训服务
 *
 */
public class PollingUtils {
	private static String TAG = PollingUtils.class.getSimpleName();
	// 开启轮询服务
	public static void startPollingService(Context context,int userid,
                                           int seconds, Class<?> cls, String action) {
		// Delegates with taskId 0, so no taskId extra is added.
		startPollingService(context, userid, 0, seconds, cls, action);
	}
	
	public static void startPollingService(Context context, int userid,
			long taskId, int seconds, Class<?> cls, String action) {
		Helper.Debug(TAG, "开启轮巡服务" + action);
		// 获取AlarmManager系统服务
		AlarmManager manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		
		Intent intent = new Intent(context, cls);
		intent.setAction(action);

		if (taskId > 0)
		{
			intent.putExtra("taskId", taskId);
		}
		if(userid>0)
			intent.putExtra("userid", userid);
		
		// Request code 0 with FLAG_UPDATE_CURRENT: a second start for the same class and action
		// reuses this PendingIntent, replacing its extras and the alarm. stopPollingService can
		// match it without extras because extras are ignored when PendingIntents are compared.
		PendingIntent pendingIntent = PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		// The first alarm fires immediately and does not wake the device. seconds * 1000 is int
		// arithmetic, so values above 2147483 overflow before widening to long.
		long triggerAtTime = SystemClock.elapsedRealtime();

		// 开启轮询
		manager.setRepeating(AlarmManager.ELAPSED_REALTIME, triggerAtTime, seconds * 1000, pendingIntent);
	}

	// 停止轮询服务
	public static void stopPollingService(Context context, Class<?> cls, String action) {
		Helper.Debug(TAG, "停止轮巡服务" + action);
		AlarmManager manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		
		Intent intent = new Intent(context, cls);
		intent.setAction(action);
		
		PendingIntent pendingIntent = PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		
		manager.cancel(pendingIntent);
	}
}
