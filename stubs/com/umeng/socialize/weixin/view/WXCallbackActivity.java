/*
 * Stand-in for the Umeng social SDK's WeChat callback activity (base of <package>.wxapi.WXEntryActivity):
 * no WeChat client exists here to send a share result, so the activity closes as soon as it opens.
 */
package com.umeng.socialize.weixin.view;

import android.app.Activity;
import android.os.Bundle;

public class WXCallbackActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		finish();
	}
}
