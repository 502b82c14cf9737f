/*
 * Exposes Android actions to JavaScript running in a WebView: methods marked @JavascriptInterface
 * can be called from page script once this object is added to the view. The calls show toasts,
 * finish the activity or set its result, open URLs in WebViewActivity, start activities by class
 * name, and pass ids parsed from strings on to EntryUtils. All of them work through the activity,
 * WebView and URL given to the constructor.
 */
package com.mellatra.service;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.Toast;

import com.umeng.socialize.utils.Log;
import com.mellatra.MyApplication;
import com.mellatra.activity.WebViewActivity;
import com.mellatra.core.EntryUtils;
import com.mellatra.core.util.RegExp;
import com.mellatra.lawyer.lib.R;
import com.mellatra.utils.Helper;
import com.mellatra.widget.TipsToast;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class RemoteInvokeService
{
	private static String TAG = RemoteInvokeService.class.getSimpleName();
	private String url;
	private WebView webView;
	private Activity context;
	/**
	 * Static, so every instance shares one toast; it is created once, with the text of the first
	 * message shown.
	 */
	private static TipsToast tipsToast;
	private String packageName;
	private MyApplication app;
	private EntryUtils entryUtils ;


	public RemoteInvokeService(Activity paramActivity, WebView paramWebView, String paramString1)
	{
		this.context = paramActivity;
		this.webView = paramWebView;
		this.url = paramString1;
		this.packageName = this.context.getPackageName();
		// The host activity's application must be a MyApplication, or this cast throws
		// ClassCastException.
		this.app = ((MyApplication)paramActivity.getApplication());
        entryUtils = EntryUtils.getInstance(paramActivity);

	}

	public String getPackageName(){
		return packageName;
	}

	/**
	 * Reuses the shared toast rather than creating a new one per call; below API 14 the visible
	 * toast is cancelled before it is shown again. The icon and text are then set to this call's
	 * values.
	 */
	public void showTips(int iconResId, String tips)
	{
		if (tipsToast != null) {
			if (Build.VERSION.SDK_INT < 14) tipsToast.cancel();
		}
		else {
			tipsToast = TipsToast.makeText_2(this.context.getApplicationContext(), tips, 1);
		}
		tipsToast.show();
		tipsToast.setIcon(iconResId);
		tipsToast.setText(tips);
	}

	@JavascriptInterface
	public void showSuccess(String msg){
        Log.d("showSuccess=" + msg);
		if(null!=msg)
			showTips(R.drawable.tips_success,msg);
	}

	@JavascriptInterface
	public void showError(String msg){
        Log.d("showError=" + msg);
        if(null!=msg)
		showTips(R.drawable.tips_error, msg);
	}

	@JavascriptInterface
	public void alert(String message)
	{
		// 0 is Toast.LENGTH_SHORT; null messages are dropped silently.
		if ((message != null) && (this.context != null))
			Toast.makeText(this.context, message, 0).show();
	}

	@JavascriptInterface
	public void finish()
	{
		this.context.finish();
	}

	@JavascriptInterface
	public void setResult(int resultCode)
	{
		this.context.setResult(resultCode);
	}

	@JavascriptInterface
	public void goNetSetting()
	{
		// Opens the system wireless settings with request code 0, so the result comes back to the
		// activity's onActivityResult.
		this.context.startActivityForResult(new Intent("android.settings.WIRELESS_SETTINGS"), 0);
	}

	@JavascriptInterface
	public void doOpenUrl(Object obj,String Url)
	{

		// The obj argument is ignored; the page just gets the URL reopened in a new
		// WebViewActivity with caching turned on.
		Intent localIntent = new Intent(this.context, WebViewActivity.class);
		localIntent.putExtra("Url", Url);
		localIntent.putExtra("UseCache", true);
		this.context.startActivity(localIntent);
	}


	@JavascriptInterface
	public void doShowLawyer(Object obj,String UserID) {
		Helper.Debug(TAG, UserID);
		try
		{
			// The id must parse as a long of at least 1. For example "0" fails the check and is
			// logged as null, while "abc" throws NumberFormatException, which the catch below
			// prints.
			if ((UserID != null) && (!TextUtils
					.isEmpty(UserID)) && (Long.valueOf(UserID).longValue() >= 1L))
			{
				String cn="";
				// The target depends on the package. The law package starts LawyerDetailsActivity
				// with the id as a long extra, and the lawyer package runs a plugin with the id as
				// a string "PrimaryKey". Any other package leaves cn empty, so nothing starts.
				if(getPackageName().equalsIgnoreCase("com.mellatra.lawyer.law")){
					cn="com.mellatra.account.LawyerDetailsActivity";
				}
				else if(getPackageName().equalsIgnoreCase("com.mellatra.lawyer")) {
					Bundle args = new Bundle();
					args.putString("PrimaryKey", UserID);
					app.RunPlugins("com.mellatra.plugin.lawyer", "com.mellatra.plugin.lawyer.DetailActivity", args);
					return;
				}
				Helper.Debug(TAG,"className is "+cn);
				if (!TextUtils
						.isEmpty(cn))
				{
					Intent localIntent = new Intent("android.intent.action.MAIN");
					localIntent.setClassName(getPackageName(), cn);
					localIntent.putExtra("UserID", Long.valueOf(UserID));
					this.context.startActivity(localIntent);
				}
			}
			else
			{
				Helper.Debug(TAG, "Userid is null");
			}
		}
		catch (Exception localException)
		{
			localException.printStackTrace();
		}
	}

	@JavascriptInterface
	public void doShowLogin(Object obj) {
		Helper.Debug(TAG,"doshowlogin");
		String cn="";
		// Same package switch as doShowLawyer; unknown packages start nothing.
		if(getPackageName().equalsIgnoreCase("com.mellatra.lawyer.law")){
			cn="com.mellatra.lawyer.law.LogonActivity";
		}
		else if(getPackageName().equalsIgnoreCase("com.mellatra.lawyer")) {
			cn="com.mellatra.lawyer.LogonActivity";
		}
		Helper.Debug(TAG,"className is "+cn);
		if (!TextUtils
				.isEmpty(cn))
		{
			Intent localIntent = new Intent("android.intent.action.MAIN");
			localIntent.setClassName(getPackageName(), cn);
			this.context.startActivity(localIntent);
		}
	}

	@JavascriptInterface
	public void doOpenActivity(Object obj,final String act,final String args) {
		// new Handler() binds to the looper of the thread making this call, and the launch runs
		// when that looper handles the posted task.
		Handler mHandler = new Handler();
		mHandler.post(new Runnable()
		{
			@Override
			public void run() {
				try{
					Intent localIntent = new Intent();
					// act must be the full class name of an activity inside this app's own
					// package.
					localIntent.setClassName(packageName, act);
					// args is a JSON object whose entries become string extras
					if (!TextUtils.isEmpty(args)){
						// If the JSON is malformed, its extras are dropped but the activity is
						// still started.
						try
						{
							JSONObject obj = new JSONObject(args);
							Iterator<?> it = obj.keys();
							while (it.hasNext()) {
								String key =it.next().toString();
								// getString turns non-string values into text, so {"n":5} arrives
								// as the string extra "5".
								String val =  obj.getString(key);
								localIntent.putExtra(key, val);
							}
						}
						catch (JSONException e) {

						}
					}
					context.startActivity(localIntent);
				}catch (Exception localException)
				{
					localException.printStackTrace();
				}
			}
		});
	}

	public void doAddTask(Object obj, int TypeID)
	{

	}

	@JavascriptInterface
	public void reload()
	{
		// WebView calls belong on the UI thread, so the reload is posted there; it loads the URL
		// given at construction, not the page currently shown.
		this.context.runOnUiThread(new Runnable()
		{
			@Override
			public void run() {
				webView.loadUrl(url);
			}
		});
	}
	@JavascriptInterface
	public void showShop(String id)
	{
		// A non-numeric id throws NumberFormatException here, before EntryUtils is reached; the
		// methods below parse their ids the same way.
		Long userid = Long.parseLong(id);
		entryUtils.showShop(userid);
	}
	@JavascriptInterface
	public void consultLawyer(String id,String lawyerName)
	{
		Long userid = Long.parseLong(id);
		entryUtils.consultLawyer(userid,lawyerName);
	}
	@JavascriptInterface
	public void doMind(String id,String lawyerName)
	{
		Log.d(TAG,id);
		Log.d(TAG,lawyerName);
		Long userid = Long.parseLong(id);
		entryUtils.doMind(userid,lawyerName);
	}
	@JavascriptInterface
	public void doVote(String id)
	{
		Long userid = Long.parseLong(id);
		entryUtils.doVote(userid);
	}
	@JavascriptInterface
	public void showReference(String id,String userid)
	{
		Long lid = Long.parseLong(id);
		Long luserid = Long.parseLong(userid);
		entryUtils.showReference(lid,luserid);
	}
	@JavascriptInterface
	public void showSpace(String userid)
	{
		entryUtils.showSpace(Long.parseLong(userid));
	}
	@JavascriptInterface
	public void listReference(String lawyerid)
	{
		entryUtils.listReference(Long.parseLong(lawyerid));
	}

	@JavascriptInterface
    public void chat(String peerid){
		entryUtils.chat( Long.valueOf(peerid));
    }

	@JavascriptInterface
	public void question(String id,String userid){
		 entryUtils.question(Long.valueOf(id),Long.valueOf(userid));
	}
	@JavascriptInterface
	public void doPay(String entry){
		entryUtils.doPay(entry);
	}
	@JavascriptInterface
	public void doRecharge(String userid)
	{

		// A userid that RegExp.isNumeric rejects is replaced by 0 instead of throwing.
		Long uid=0l;
		if(RegExp.isNumeric(userid))
		uid = Long.valueOf(userid);
		entryUtils.doRecharge(uid);
	}

}
