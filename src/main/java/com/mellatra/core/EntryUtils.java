/*
 * Starts the app's screens and plugins by class name, packing the extras each one needs, mostly a
 * URL "entry" built from Config. It runs on the application context, so every direct start adds
 * FLAG_ACTIVITY_NEW_TASK; other starts go through RunActivity here or through BaseApplication's
 * RunPlugins and RunActivity. The logged-in user id is read from SpUtils, and doMind and doVote
 * send the user to the logon screen instead when that id is below 1. One shared instance is made
 * by getInstance and reused by the activities.
 */
package com.mellatra.core;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.mellatra.core.util.SpUtils;

public class EntryUtils {

	private static String tag = EntryUtils.class.getSimpleName();
	private Context context;
	private SpUtils spUtils;
	private BaseApplication app;
	public static EntryUtils m_Instance;

	public static EntryUtils getInstance(Context context) {
		if (m_Instance == null) {
			// Only the application context is stored, so the shared instance holds no Activity;
			// the first caller creates it and later contexts are ignored.
			m_Instance = EntryUtils.newInstance(context.getApplicationContext());
		}

		return m_Instance;
	}

	/**
	 * Creates a new instance each time, outside the shared one.
	 */
	public static EntryUtils newInstance(Context context) {
		return new EntryUtils(context);
	}

	public EntryUtils(Context context) {
		this.context = context;
		spUtils=SpUtils.getInstance(context);
		// The cast requires the application class to be a BaseApplication; any other class throws
		// ClassCastException here.
		app = (BaseApplication) (context.getApplicationContext());
	}

	public void doOpenUrl(String Url, Boolean UseCache) {
		Log.d(tag,"URL=" + Url + "; cache=" + UseCache);
		Intent intent = new Intent();
		intent.setClassName(context.getPackageName(),
				"com.mellatra.activity.WebViewActivity");
		intent.putExtra("Url", Url);
		intent.putExtra("UseCache", UseCache);
		// The stored context is not an Activity, so the start needs FLAG_ACTIVITY_NEW_TASK to be
		// allowed.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);

	}

	public String getLawyerUrl(Long id) {
		// With id 42 and stored user 7 this gives the app URL followed by "lawyer/42/?userid=7";
		// when app is null the user part becomes 0.
		String url=String.format("%1$slawyer/%2$s/?userid=%3$s", Config.getAppUrl(),
				id, (app == null ? 0 : spUtils.getUserid()));
		
		Log.i(tag,url);
		return url;
	}

	public void showLawyer(Long id) {
		String url = getLawyerUrl(id);
		Intent intent = new Intent();
		intent.setClassName(context.getPackageName(),
				"com.mellatra.activity.LawyerDetailsActivity");
		intent.putExtra("Url", url);
		intent.putExtra("UseCache", true);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}

	public void consultLawyer(Long id, String lawyerName) {
		Bundle data = new Bundle();
		// intValue truncates ids beyond the int range.
		data.putInt("OwnerLawyerID", id.intValue());
		data.putInt("TypeID", 2);
		data.putInt("orderType",2);
		// The lawyer name is inserted after a fixed prefix to form the title.
		data.putString("title", String.format("咨询%1$s", lawyerName));
		data.putString("realName", lawyerName);
		data.putString("entry", new StringBuilder().append(Config.getApiUrl())
				.append("account?method=getTelOrderStatus").toString());
		RunActivity("com.mellatra.lawyer.task.AddActivity", data);

	}

	public void doMind(Long userid,String lawyerName) {
		// A stored user id below 1 counts as not logged in, so the logon screen opens with
		// callback 1.
		if (spUtils.getUserid() < 1) {
			Bundle data = new Bundle();
			data.putInt("callback", 1);
			RunActivity("com.mellatra.lawyer.LogonActivity", data);
		} else {
			Bundle data = new Bundle();
			// The avatar is the target user's face image, not the current user's.
			data.putString("avatarUri", Config.getUserFaceUrl(userid));
			data.putLong("userid", userid);
			data.putString("realname",lawyerName);
			RunPlugins("com.mellatra.plugin.lawyer",
					"com.mellatra.plugin.lawyer.GiftMoneyActivity", data);
		}
	}

	public void doVote(Long userid) {
		if (spUtils.getUserid() < 1) {
			Bundle data = new Bundle();
			data.putInt("callback", 1);
			RunActivity("com.mellatra.lawyer.LogonActivity", data);
		} else {
			Bundle data = new Bundle();
			data.putString("entry", new StringBuilder()
					.append(Config.getApiUrl())
					.append("activity?method=getcurrent").toString());
			// The avatarUri string still holds the {userid} placeholder.
			data.putString("avatarUri", Config.getAvatarUri());
			data.putString("keyword", String.valueOf(userid));
			RunPlugins("com.mellatra.plugin.activity",
					"com.mellatra.plugin.activity.VoteListActivity", data);
		}
	}

	public void showShop(Long userid) {
		Bundle data = new Bundle();
		data.putInt("UserID", userid.intValue());
		RunActivity("com.mellatra.lawshop.DetailsActivity", data);
	}
	
	public void showSpace(Long userid){
		// Takes the current user id from BaseApplication, where getLawyerUrl reads it from
		// SpUtils.
		String url =String.format("%1$slawyer/%2$s/space/?userid=%3$s", Config.getAppUrl(),userid,this.app.getUserid());
		doOpenUrl(url, true);
	}
	
	/**
	 * Any failure to start, such as an unknown class name, is printed and swallowed, so the caller
	 * carries on with no error.
	 */
	public void RunActivity(String className, Bundle extras) {
		try {
			Intent intent = new Intent();
			intent.setClassName(context.getPackageName(), className);
			intent.addCategory(Intent.CATEGORY_LAUNCHER);
			// setFlags replaces any earlier flags with CLEAR_TOP plus NEW_TASK.
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
					| Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.putExtras(extras);
			context.startActivity(intent);
		} catch (Exception e) {
			e.printStackTrace();
		
		}
	}
	
	public void RunPlugins(String key,String activityName,Bundle extras){
		app.RunPlugins(key, activityName, extras);
	}

	public void showReference(Long id,Long userid) {
		 
		
		Bundle data = new Bundle();
		String entry=Config.getApi("reference");
		 
		// The entry keeps the {primarykey} and {userid} placeholders, and the values are put below
		// under the same key names.
		data.putString("entry", new StringBuilder().append(entry)
				.append("&method=getitem&taskid={primarykey}&userid={userid}").toString());
		data.putLong("primarykey", id);
		data.putLong("userid", userid);
		data.putString("avatarUri",Config.getAvatarUri());
		RunPlugins("com.mellatra.plugin.legalcase",
				"com.mellatra.plugin.legalcase.ReferenceDetailsActivity", data);
	}

	
	public void listReference(Long lawyerid) {
		Bundle data = new Bundle();
		String entry=Config.getApi("reference");
		 
		data.putString("entry", new StringBuilder().append(entry)
				.append("&method=entry&ordertype=2").toString());
		data.putLong("lawyerid", lawyerid);
		data.putString("avatarUri",Config.getAvatarUri());
		data.putString("pagetitle", "律伴咨询参考");
		RunPlugins("com.mellatra.plugin.legalcase",
				"com.mellatra.plugin.legalcase.ReferenceListActivity", data);
	
	}

	public void chat(Long peerid) {
		Bundle data = new Bundle();
		// Goes through BaseApplication.RunActivity, not this class's RunActivity.
		data.putLong("userid", app.getUserid());
		data.putInt("DestUserID", peerid.intValue());
		app.RunActivity("com.mellatra.im.DialogActivity", data);
		
	}

	public void question(Long id,Long userid) {
		Bundle data = new Bundle();
		String entry=Config.getApi("reference");
		 
		data.putString("entry", new StringBuilder().append(entry)
				.append("&method=entry&ordertype=2").toString());
		data.putLong("primarykey", id);
		data.putLong("userid", userid);
		// Writing "entry" again replaces the list URL put just above, so the details plugin gets
		// the getitem URL.
		data.putString("entry", new StringBuilder().append(entry)
				.append("&method=getitem&taskid={primarykey}&userid={userid}").toString());
		data.putString("avatarUri",Config.getAvatarUri());
		data.putString("pagetitle", "咨询参考");
		RunPlugins("com.mellatra.plugin.legalcase",
				"com.mellatra.plugin.legalcase.ReferenceDetailsActivity", data);
	
	}

	public void doPay(String entry) {
		Log.d(tag, entry);
		Bundle data = new Bundle();
		data.putString("entry", entry);
		app.RunActivity("com.mellatra.activity.PayActivity", data);
	}

	public void toLogin(int callback) {

		Intent intent = new Intent();
		intent.setClassName(context.getPackageName(),
				"com.mellatra.lawyer.LogonActivity");
		// Passes the callback code on to the logon screen; it adds only NEW_TASK and no CLEAR_TOP.
		intent.putExtra("callback", callback);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);

	}

	public void doRecharge(Long userid) {
		Intent intent = new Intent();
		intent.setClassName(context.getPackageName(),
				"com.mellatra.account.RechargeActivity");
		// The recharge screen starts with no extras.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);

	}

	public void openBuyVip() {
		// Passing false opens the VIP page without using the cache.
		doOpenUrl(Config.getAppUrl() + "vip/buy/", false);
	}
	
	
}
