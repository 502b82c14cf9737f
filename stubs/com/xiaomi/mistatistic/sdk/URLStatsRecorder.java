/*
 * Stand-in for the Xiaomi statistics SDK's HTTP recorder: nothing hooks the app's HTTP stack here,
 * so no HttpEvent is ever recorded; the calls are only logged.
 */
package com.xiaomi.mistatistic.sdk;

import com.xiaomi.mistatistic.sdk.controller.HttpEventFilter;

public class URLStatsRecorder {

	public static void enableAutoRecord() {
		MiStatInterface.log("URL auto record requested; no HTTP hook in this stand-in");
	}

	public static void setEventFilter(HttpEventFilter filter) {
		MiStatInterface.log("HTTP event filter " + filter);
	}
}
