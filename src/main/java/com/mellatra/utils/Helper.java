/*
 * Legacy static helpers. Most calls forward to Fetch or FetchUtils; this class itself does the
 * package lookup by name, the choice of cache directory and the wrapping of data paths in File.
 */
package com.mellatra.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager.NameNotFoundException;

import com.mellatra.Fetch;
import com.mellatra.core.util.FetchUtils;

import java.io.File;

/**
 * 旧版通用工具，公共部分转给 {@link Fetch}
 */
public class Helper {
	/**
	 * Copied from Fetch.ApiVersion once, when this class is loaded; a later change to either field
	 * does not reach the other.
	 */
	public static int ApiVersion = Fetch.ApiVersion;
	public static String PackageName;

	public static void setPackageName(String packageName) {
		PackageName = packageName;
	}

	public static void Debug(String tag, String msg) {
		Fetch.Debug(tag, msg);
	}

	public static PackageInfo getPackageInfo(Context context) {
		return Fetch.getPackageInfo(context);
	}

	public static PackageInfo getPackageInfo(Context context, String packageName) {
		try {
			// Flags 0 asks only for the basic package fields; a package that is not installed
			// gives null instead of an exception.
			return context.getPackageManager().getPackageInfo(packageName, 0);
		} catch (NameNotFoundException e) {
			e.printStackTrace();
			return null;
		}
	}

	public static int dip2px(Context context, float dpValue) {
		return Fetch.dip2px(context, dpValue);
	}

	/**
	 * 缓存目录：外部缓存不可用时用内部缓存
	 */
	public static File getCacheDir(Context context) {
		File dir = context.getExternalCacheDir();
		// getExternalCacheDir returns null when external storage is not mounted, and only then is
		// the internal cache used.
		return dir != null ? dir : context.getCacheDir();
	}

	/**
	 * 下载文件(如升级包)的存放目录
	 */
	public static File getMyPath(Context context) {
		return getDataPath(context, null);
	}

	public static File getDataPath(Context context, String sub) {
		return new File(Fetch.getDataPath(context, sub));
	}

	/**
	 * 律师称呼：姓 + "律师"，如 "张三" 得 "张律师"
	 */
	public static String getLawyerName(String fullName) {
		return FetchUtils.getLawyerName(fullName);
	}
}
