/*
 * Stand-in for the dynamic-load-apk plugin framework: a loaded plugin APK (its package name, path and
 * parsed package info, null when the file can't be parsed).
 */
package com.ryg.dynamicload.internal;

import android.content.pm.PackageInfo;

public class DLPluginPackage {
	public final String packageName;
	public final String path;
	public final PackageInfo packageInfo;

	DLPluginPackage(String packageName, String path, PackageInfo packageInfo) {
		this.packageName = packageName;
		this.path = path;
		this.packageInfo = packageInfo;
	}
}
