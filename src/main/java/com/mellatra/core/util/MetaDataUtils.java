/*
 * Lazily creates one process-wide instance that holds the application's manifest meta-data Bundle
 * and reads entries from it as strings or booleans. The Bundle is fetched once in the constructor,
 * so later reads never query the PackageManager again.
 */
package com.mellatra.core.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;

/**
 * 读取清单文件中 application 的 meta-data
 */
public class MetaDataUtils {
	private static MetaDataUtils m_instance;
	private Context context;
	private Bundle metaData;

	public static MetaDataUtils getInstance(Context context) {
		// Keeps the application context so the singleton does not hold on to an Activity.
		Context app = context.getApplicationContext();
		// Only the first call builds the instance; later calls return it whatever context they
		// pass.
		if (m_instance == null)
			m_instance = new MetaDataUtils(app);
		return m_instance;
	}

	private MetaDataUtils(Context context) {
		this.context = context;
		try {
			metaData = context.getPackageManager().getApplicationInfo(
					context.getPackageName(), PackageManager.GET_META_DATA).metaData;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		// A failed lookup or an app with no meta-data leaves an empty Bundle, so the getters need
		// no null checks.
		if (metaData == null)
			metaData = new Bundle();
	}

	/**
	 * 没有该项时为 ""
	 */
	public String getString(String key) {
		Object o = metaData.get(key);
		return o == null ? "" : String.valueOf(o);
	}

	public boolean getBoolean(String key, boolean def) {
		Object o = metaData.get(key);
		// Any non-null value is parsed through its string form, so only a case-insensitive "true"
		// yields true; an integer 1 yields false.
		return o == null ? def : Boolean.parseBoolean(String.valueOf(o));
	}
}
