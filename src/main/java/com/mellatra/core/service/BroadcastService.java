/*
 * Sends app-wide broadcasts for logout, payment results, messages and share requests from one
 * process-wide instance. getInstance builds that instance lazily with double-checked locking on
 * the volatile m_instance, so the Context from the first call is kept and later contexts are
 * ignored. Logout and share broadcasts share ACTION_HOME and are told apart by the int "method"
 * extra.
 */
package com.mellatra.core.service;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.mellatra.core.BaseApplication;
import com.mellatra.core.domain.Message;
import com.mellatra.core.domain.Pay;
import com.mellatra.core.util.SpUtils;

public class BroadcastService {
	private String tag = BroadcastService.class.getSimpleName();
	private Context context;
	private BaseApplication app;
	private SpUtils spUtils;
	private static volatile BroadcastService m_instance = null;
	public static final int ACTION_PLUGIN  = 1;
	public static final int _ACTION_PLUGIN = 1;
	public static final int _ACTION_HOME   = 2;
	
	public static final String ACTION_BASE    = "com.mellatra.BASE_RECEIVE";
	public static final String ACTION_HOME    = "com.mellatra.HOME_RECEIVE";
	public static final String ACTION_MESSAGE = "com.mellatra.MESSAGE_RECEIVE";
	public static final String ACTION_PAY_RESULT = "PAY_RESULT";	

	
	public static final int METHOD_LOGOUT	= 1001;
	public static final int METHOD_SHARE	= 1011;
	

	/**
	 * Public, so callers can also build separate instances that bypass the shared one.
	 */
	public BroadcastService(Context context) {
		this.context = context;
		app = BaseApplication.getInstance(context);
		spUtils = SpUtils.getInstance(context);
	}
	
	public static BroadcastService getInstance(Context context) {
		if(m_instance == null) {
			synchronized (BroadcastService.class) {
				if(m_instance == null) {
					m_instance = new BroadcastService(context);				
				}
			}
		}
		
		return m_instance;
	}
	
	/**
	 * 跳到登录页（目前仅记录日志）
	 */
	public void doLogin() {
		Log.d(tag, "跳到登录页");
	}
	
	/**
	 * 退出登录的广播
	 */
	public void logout() {
		// The broadcast goes out before stored login data is cleared and the user id is reset to
		// 0.
		Intent intent = new Intent();
		intent.setAction(ACTION_HOME);
		intent.putExtra("method", BroadcastService.METHOD_LOGOUT);			
		context.sendBroadcast(intent);
		spUtils.logout();
		app.setUserid(0L);
	}
	
	/**
	 * 通知支付结果的广播
	 */
	public void sendPayResult(Pay bean) {
		Intent intent = new Intent();
		// The action is the package name with PAY_RESULT appended directly, e.g. package a.b gives
		// a.bPAY_RESULT; setPackage limits delivery to this app.
		intent.setAction(context.getPackageName() + ACTION_PAY_RESULT);
		intent.setPackage(context.getPackageName());
		// Pay must be Parcelable or Serializable for this putExtra overload to accept it; the same
		// holds for Message below.
		intent.putExtra("bean", bean);
		context.sendBroadcast(intent);
	}
	
	public void sendMessage(Message bean) {
		Intent intent = new Intent();
		// Unlike sendPayResult, no package is set, so any receiver registered for ACTION_MESSAGE
		// can get it.
		intent.setAction(BroadcastService.ACTION_MESSAGE);
		intent.putExtra("bean", bean);
		context.sendBroadcast(intent);
	}
	
	/**
	 * 分享
	 * @param title
	 * @param content
	 * @param url
	 * @param picurl
	 */
	public void doShare(String title,String content,String url,String picurl) {
		Log.d(tag, title);
		Log.d(tag, content);
		Log.d(tag, url);
		Intent intent = new Intent();
		// Uses the same action as logout; only the method extra, METHOD_SHARE here, tells the two
		// apart.
		intent.setAction(ACTION_HOME);
		intent.putExtra("method", BroadcastService.METHOD_SHARE);
		intent.putExtra("title", title);
		intent.putExtra("content", content);
		intent.putExtra("url", url);
		intent.putExtra("picurl", picurl);
		context.sendBroadcast(intent);		
	}
}
