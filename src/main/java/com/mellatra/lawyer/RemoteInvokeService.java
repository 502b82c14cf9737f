/*
 * Exposes methods to the page in the given WebView through @JavascriptInterface, letting scripts
 * show toasts, finish or set the result of the hosting Activity, and open native screens, plugins
 * or any intent action. Each instance holds the Activity, the WebView and the URL that reload
 * uses, while the tips toast is static and shared by all instances. On API 17 and later only
 * annotated methods are reachable from JavaScript, and doAddTask has no annotation.
 */
package com.mellatra.lawyer;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.Toast;

import com.mellatra.MyApplication;
import com.mellatra.activity.WebViewActivity;
import com.mellatra.bll.Column;
import com.mellatra.lawyer.user.TaskApplyActivity;
import com.mellatra.utils.Helper;
import com.mellatra.widget.TipsToast;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class RemoteInvokeService {
	private static String TAG=RemoteInvokeService.class.getSimpleName();
	private Activity context;
	private MyApplication app;
	private WebView webView;
	private String url;
	public RemoteInvokeService(Activity activity,WebView webView,String url){
		context=activity;
		this.webView=webView;
		this.url=url;
		this.app=(MyApplication) context.getApplication();
	}
	
	private static TipsToast tipsToast;

	
	/**
	 * The first call creates the toast and later calls reuse it, cancelling it first only below
	 * API 14; icon and text are applied after show() on that same object.
	 */
	public void showTips(int iconResId,String tips){
		if (tipsToast != null) {
			if (Build.VERSION.SDK_INT >= 14) {
			} else {
				tipsToast.cancel();
			}
		} else {
			tipsToast = TipsToast.makeText_2(context.getApplicationContext(), tips,
					1);
		}
		tipsToast.show();
		tipsToast.setIcon(iconResId);
		tipsToast.setText(tips);
	}
	
	@JavascriptInterface
	public void showSuccess(String msg){
		if (msg!=null){
			showTips(R.drawable.tips_success,msg);
		}
	}
	
	@JavascriptInterface
	public void showError(String msg){
		if (msg!=null){
			showTips(R.drawable.tips_error,msg);
		}
	}
	
	@JavascriptInterface
	public void alert(String message){
		if (message!=null&&context!=null){
			Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
		}
	}
	
	@JavascriptInterface
	public void finish(){
		context.finish();
	}
	
	@JavascriptInterface
	public void setResult(int resultCode){
		context.setResult(resultCode);
	}
	
	@JavascriptInterface
	public void goNetSetting(){
		Intent intent=new Intent(android.provider.Settings.ACTION_WIRELESS_SETTINGS);
		// Opens the system wireless settings with request code 0.
		context.startActivityForResult(intent, 0);
	}
	
	@JavascriptInterface
	public void doOpenUrl(Object obj,String Url){
		Intent intent=new Intent(context,WebViewActivity.class);
		intent.putExtra("Url", Url);
		intent.putExtra("UseCache", true);
		context.startActivity(intent);
	}
	
	
	@JavascriptInterface
	public void doShowLawyer(Object obj,String UserID){
		Helper.Debug(TAG, UserID);		
		try {
			// Ids below 1 are ignored, and a non-numeric id throws NumberFormatException, which is
			// caught and printed.
			if (UserID!=null&&!TextUtils.isEmpty(UserID)&&Long.valueOf(UserID)>=1){
				// 律师简介
				Bundle data=new Bundle();
				data.putString("PrimaryKey", UserID);
				app.RunPlugins("com.mellatra.plugin.lawyer", "com.mellatra.plugin.lawyer.DetailActivity", data);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	@JavascriptInterface
	public void doShowLogin(Object obj){
		Helper.Debug(TAG, "doshowlogin");
		try {
			Intent intent = new Intent(context, LogonActivity.class);
			context.startActivity(intent);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	@JavascriptInterface
	public void doTaskApply(Object obj,int TypeID,int ColumnID){
		// Looks up the column's title by id so TaskApplyActivity receives both the id and the
		// title.
		String ColumnTitle=new Column(context).getTitle(ColumnID);
		Intent intent = new Intent(context, TaskApplyActivity.class);
		intent.putExtra("ColumnID", ColumnID);
		intent.putExtra("ColumnTitle", ColumnTitle);
		intent.putExtra("TypeID", TypeID);
		context.startActivity(intent);
	}

	@JavascriptInterface
	public void doOpenActivity(Object obj,final String act,final String param){
		Handler mHandler=new Handler();
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				// act is used as an intent action; param must be a JSON object, and each value is
				// added as a String extra under its key, so {"a":1} gives extra a = "1".
				Intent intent = new Intent(act);	
				if (!TextUtils.isEmpty(param)){
					try {
						JSONObject json=new JSONObject(param);						
						Iterator<?> keys = json.keys();
						while (keys.hasNext()) {
							String key = keys.next().toString();
							String val = json.getString(key);
							intent.putExtra(key, val);
						}
					} catch (JSONException e) {
					}
				}
				context.startActivity(intent);
			}
		});
	}
	
	public void doAddTask(Object obj,int TypeID){
		
	}
	
	
	@JavascriptInterface
	public void reload() {
		// Bridge methods run off the UI thread, so loading the stored URL is posted to the
		// WebView's own thread.
		webView.post(new Runnable() {
			@Override
			public void run() {
				webView.loadUrl(url);
			}
		});
	}
	
}
