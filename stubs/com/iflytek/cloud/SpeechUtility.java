/*
 * Stand-in for the iFlytek speech SDK's entry object. No speech service is installed here, so its
 * service version is 0.
 */
package com.iflytek.cloud;

import android.content.Context;

public class SpeechUtility {

	private SpeechUtility() {
	}

	public static SpeechUtility createUtility(Context context, String params) {
		return new SpeechUtility();
	}

	public int getServiceVersion() {
		return 0;
	}
}
