/*
 * Lazily creates one instance that wraps the private "UserInfo" preferences file and exposes the
 * user id, the saved login, a per-version cache flag and generic string entries. Every write uses
 * commit(), so it completes synchronously on the calling thread. The user id is stored under two
 * keys, a long and an int, and reads prefer the long one.
 */
package com.mellatra.core.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 用户数据（SharedPreferences "UserInfo"）
 */
public class SpUtils {
	private static SpUtils m_instance;
	private Context context;
	private SharedPreferences sp;

	public static SpUtils getInstance(Context context) {
		Context app = context.getApplicationContext();
		// Only the first call creates the instance; the context given on later calls is ignored.
		if (m_instance == null)
			m_instance = new SpUtils(app);
		return m_instance;
	}

	private SpUtils(Context context) {
		this.context = context;
		sp = context.getSharedPreferences("UserInfo", Context.MODE_PRIVATE);
	}

	/**
	 * 当前用户id，未登录为 0
	 */
	public Long getUserid() {
		// Reads the long key first, falls back to the int key, and returns 0 when neither is
		// present.
		return sp.getLong("userid_long", sp.getInt("UserID", 0));
	}

	public void setUserid(long userid) {
		// The int key receives the value cast to int, so an id of 4294967297 is stored there as 1.
		sp.edit().putLong("userid_long", userid).putInt("UserID", (int) userid).commit();
	}

	public String getLoginAccount() {
		return sp.getString("account", "");
	}

	public String getLoginPassword() {
		return sp.getString("password", "");
	}

	/**
	 * 记住默认的登录帐号
	 */
	public void setLoginDefaultAccount(String account) {
		sp.edit().putString("account", account).commit();
	}

	/**
	 * 应用版本变了（含首次运行）时为 true，每个版本只一次
	 */
	public boolean hasClearCache() {
		// Compares the saved version code with the current one: with a saved 0 and a current 12 it
		// saves 12 and returns true, so the next call returns false.
		int ver = PackageUtils.getPackageInfo(context).versionCode;
		if (sp.getInt("cacheVersion", 0) == ver)
			return false;
		sp.edit().putInt("cacheVersion", ver).commit();
		return true;
	}

	/**
	 * 退出登录：清除用户id、密码和会话
	 */
	public void logout() {
		// The "account" entry is left in place.
		sp.edit().remove("userid_long").remove("UserID").remove("password")
				.remove("SessionID").commit();
	}

	public String getString(String key, String def) {
		return sp.getString(key, def);
	}

	public void put(String key, String value) {
		sp.edit().putString(key, value).commit();
	}
}
