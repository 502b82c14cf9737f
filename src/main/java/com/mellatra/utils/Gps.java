/*
 * Declares a location callback interface and formats a Location as latitude and longitude with six
 * decimals each.
 */
package com.mellatra.utils;

import android.location.Location;
import android.os.Bundle;

import java.util.Locale;

public class Gps {

	public interface OnGpsLocationListener {
		void onLocationChanged(Location location);

		void onProviderDisabled(String provider);

		void onProviderEnabled(String provider);

		void onStatusChanged(String provider, int status, Bundle extras);
	}

	/**
	 * 位置描述 "纬度,经度"(无 Context 时不做地址解析)
	 */
	public static String getLocation(Location location) {
		// Locale.US forces '.' as the decimal separator on any device locale, so 31.2304, 121.4737
		// gives "31.230400,121.473700".
		return String.format(Locale.US, "%1$.6f,%2$.6f", location.getLatitude(),
				location.getLongitude());
	}
}
