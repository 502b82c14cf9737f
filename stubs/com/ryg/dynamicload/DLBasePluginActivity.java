/*
 * Stand-in for the dynamic-load-apk plugin activity base. No plugin host exists here, so the activity
 * always runs on its own: "that" (the host activity in plugin mode) is the activity itself, and
 * plugin starts go to DLPluginManager, which records them.
 */
package com.ryg.dynamicload;

import android.app.Activity;

import com.ryg.dynamicload.internal.DLIntent;
import com.ryg.dynamicload.internal.DLPluginManager;

public class DLBasePluginActivity extends Activity {
	protected Activity that = this;

	public int startPluginActivityForResult(DLIntent dlIntent, int requestCode) {
		return DLPluginManager.getInstance(that).startPluginActivityForResult(that, dlIntent, requestCode);
	}
}
