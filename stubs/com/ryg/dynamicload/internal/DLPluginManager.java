/*
 * Stand-in for the dynamic-load-apk plugin manager. Plugin code can't be loaded here: loadApk records
 * the APK (package name from its manifest, else from the file name), and startPluginActivity records
 * the DLIntent (see getStartedIntents) and answers START_RESULT_SUCCESS for a loaded package,
 * START_RESULT_NO_PKG otherwise. No plugin activity is actually shown.
 */
package com.ryg.dynamicload.internal;

import android.content.Context;
import android.content.pm.PackageInfo;

import com.ryg.utils.DLUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DLPluginManager {
	public static final int START_RESULT_SUCCESS = 0;
	public static final int START_RESULT_NO_PKG = 1;

	private static DLPluginManager sInstance;
	private final Context mContext;
	private final Map<String, DLPluginPackage> mPackages = new HashMap<String, DLPluginPackage>();
	private final List<DLIntent> mStarted = new ArrayList<DLIntent>();

	private DLPluginManager(Context context) {
		mContext = context.getApplicationContext();
	}

	public static synchronized DLPluginManager getInstance(Context context) {
		if (sInstance == null) {
			sInstance = new DLPluginManager(context);
		}
		return sInstance;
	}

	public synchronized DLPluginPackage loadApk(String dexPath) {
		PackageInfo info = DLUtils.getPackageInfo(mContext, dexPath);
		String name = info != null ? info.packageName : new File(String.valueOf(dexPath)).getName().replaceFirst("\\.apk$", "");
		DLPluginPackage pkg = new DLPluginPackage(name, dexPath, info);
		mPackages.put(name, pkg);
		return pkg;
	}

	public synchronized int startPluginActivity(Context context, DLIntent intent) {
		return startPluginActivityForResult(context, intent, -1);
	}

	public synchronized int startPluginActivityForResult(Context context, DLIntent intent, int requestCode) {
		mStarted.add(intent);
		return mPackages.containsKey(intent.getPluginPackage()) ? START_RESULT_SUCCESS : START_RESULT_NO_PKG;
	}

	/** The DLIntents asked for so far, oldest first. */
	public synchronized List<DLIntent> getStartedIntents() {
		return new ArrayList<DLIntent>(mStarted);
	}
}
