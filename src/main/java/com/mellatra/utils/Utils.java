/*
 * Reads and writes the guest user id under one preferences key; reading gives 0 when nothing was
 * saved, and saving commits synchronously.
 */
package com.mellatra.utils;

import android.content.SharedPreferences;

public class Utils {
	private static final String GUEST_USER_ID = "GuestUserID";

	public static int getGuestUserId(SharedPreferences sp) {
		return sp.getInt(GUEST_USER_ID, 0);
	}

	public static void saveGuestUserId(SharedPreferences sp, int userId) {
		sp.edit().putInt(GUEST_USER_ID, userId).commit();
	}
}
