package com.mellatra.core.domain;

import android.content.pm.PackageInfo;

/**
 * 本地插件
 */
public class PluginItem {
	public String pluginPath;
	public transient PackageInfo packageInfo;
	public String launcherActivityName;
	public String launcherServiceName;
	private boolean loaded;

	public boolean isLoaded() {
		return loaded;
	}

	public void setLoaded(boolean loaded) {
		this.loaded = loaded;
	}
}
