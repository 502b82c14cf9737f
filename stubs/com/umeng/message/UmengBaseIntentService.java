/*
 * Stand-in for the Umeng push SDK's message service base: no push network exists here. A message
 * arrives as an Intent to the app's subclass carrying the message JSON in the extra "body"
 * (as the SDK hands it over); onHandleIntent passes it to onMessage(Context, Intent) on the
 * service's worker thread. A host or test injects one with
 * UmengBaseIntentService.deliver(context, MyPushIntentService.class, json).
 */
package com.umeng.message;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public abstract class UmengBaseIntentService extends IntentService {

	public UmengBaseIntentService() {
		super("UmengBaseIntentService");
	}

	/** Stand-in entry point: starts the given service with the message JSON as extra "body". */
	public static void deliver(Context context, Class<? extends UmengBaseIntentService> service, String body) {
		context.startService(new Intent(context, service).putExtra("body", body));
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			onMessage(this, intent);
		}
	}

	protected void onMessage(Context context, Intent intent) {
		Log.d("UmengBaseIntentService", "message: " + intent.getStringExtra("body"));
	}
}
