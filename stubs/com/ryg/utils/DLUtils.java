/*
 * Stand-in for the dynamic-load-apk framework's helpers: reads an APK file's package info (with its
 * activities and services) through the PackageManager; null when the file can't be parsed.
 */
package com.ryg.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

public class DLUtils {
	public static PackageInfo getPackageInfo(Context context, String apkFilepath) {
		try {
			return context.getPackageManager().getPackageArchiveInfo(apkFilepath,
					PackageManager.GET_ACTIVITIES | PackageManager.GET_SERVICES);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
}
