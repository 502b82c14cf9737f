/*
 * Resolves one device identifier per process and hands it out through throwaway instances. getIMEI
 * tries the telephony device ID, then ANDROID_ID, then a random ID stored in preferences. It keeps
 * the first non-empty one in a static field that every instance shares.
 */
package com.mellatra;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import java.util.UUID;

/**
 * 设备信息。构造时不访问系统服务(可在 Activity 的字段初始化中创建)
 */
public class SystemInfo {
	private static String imei;
	private Context context;

	private SystemInfo(Context context) {
		this.context = context;
	}

	public static SystemInfo getInstance(Context context) {
		return new SystemInfo(context);
	}

	/**
	 * 设备 IMEI；取不到(无权限或无电话模块)时用 ANDROID_ID，再不行用保存下来的随机 ID
	 */
	@SuppressWarnings("deprecation")
	public String getIMEI() {
		if (TextUtils.isEmpty(imei)) {
			String id = null;
			try {
				TelephonyManager tm = (TelephonyManager) context
						.getSystemService(Context.TELEPHONY_SERVICE);
				// Without phone permission getDeviceId may throw; the exception is logged and the
				// next source is tried.
				id = tm == null ? null : tm.getDeviceId();
			} catch (Exception e) {
				Fetch.Debug("SystemInfo", e.getMessage());
			}
			if (TextUtils.isEmpty(id))
				id = Settings.Secure.getString(context.getContentResolver(),
						Settings.Secure.ANDROID_ID);
			if (TextUtils.isEmpty(id)) {
				SharedPreferences sp = context.getSharedPreferences("SystemInfo", 0);
				id = sp.getString("DeviceID", "");
				if (TextUtils.isEmpty(id)) {
					// A UUID without dashes, 32 hex characters, saved so the same value comes back
					// after a restart.
					id = UUID.randomUUID().toString().replace("-", "");
					sp.edit().putString("DeviceID", id).commit();
				}
			}
			imei = id;
		}
		return imei;
	}
}
