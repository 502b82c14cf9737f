/*
 * Stand-in for the dynamic-load-apk plugin framework: an Intent naming a plugin package and the
 * plugin activity class to start.
 */
package com.ryg.dynamicload.internal;

import android.content.Intent;

public class DLIntent extends Intent {
	private final String mPluginPackage;
	private final String mPluginClass;

	public DLIntent(String pluginPackage, String pluginClass) {
		mPluginPackage = pluginPackage;
		mPluginClass = pluginClass;
	}

	public String getPluginPackage() {
		return mPluginPackage;
	}

	public String getPluginClass() {
		return mPluginClass;
	}
}
