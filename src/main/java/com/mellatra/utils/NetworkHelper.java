/*
 * Answers connectivity questions from the active network only. Each check fetches the active
 * NetworkInfo from ConnectivityManager, and the typed checks also require that network's type to
 * match.
 */
package com.mellatra.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkHelper {

	public static boolean isNetworkConnected(Context context) {
		NetworkInfo info = getActiveNetwork(context);
		return info != null && info.isConnected();
	}

	public static boolean isWifiConnected(Context context) {
		return isConnected(context, ConnectivityManager.TYPE_WIFI);
	}

	public static boolean isMobileConnected(Context context) {
		return isConnected(context, ConnectivityManager.TYPE_MOBILE);
	}

	private static boolean isConnected(Context context, int type) {
		NetworkInfo info = getActiveNetwork(context);
		// A connected Wi-Fi network that is not the active one makes isWifiConnected false.
		return info != null && info.isConnected() && info.getType() == type;
	}

	private static NetworkInfo getActiveNetwork(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A missing connectivity service is treated as no network.
		return cm == null ? null : cm.getActiveNetworkInfo();
	}
}
