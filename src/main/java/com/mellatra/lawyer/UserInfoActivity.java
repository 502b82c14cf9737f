/*
 * Hosts the user's profile screen as a tabbed activity with a single UserInfo_Base tab. onCreate
 * reads UserID from the "UserInfo" preferences. When no valid id is found it hands off to
 * LogonActivity and closes itself. Otherwise it sets up the action bar and, on a new app version,
 * sends a GET for the ApiKey passed in the intent.
 */
package com.mellatra.lawyer;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import com.markupartist.android.widget.ActionBar;
import com.mellatra.MyApplication;
import com.mellatra.core.util.HttpUtils;
import com.mellatra.widget.IndicatorFragmentActivity;
import com.mellatra.widget.TabInfo;

import java.util.List;

public class UserInfoActivity extends IndicatorFragmentActivity {
	private MyApplication app;
	public HttpUtils httpUtils;
	private SharedPreferences user_shp;
	
	
	public class BackAction extends ActionBar.AbstractAction {

		public BackAction() {
			super(R.drawable.arrow_left);
		}
		
		@Override
		public void performAction(View view) {
			finish();
		}
	}
	
	/**
	 * Clears every key in the "UserInfo" preferences before asking the application to log out with
	 * code 1006.
	 */
	public void Logout() {
		MyApplication app=(MyApplication)getApplication();
		user_shp.edit().clear().commit();
		app.Logout(1006);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		user_shp = getSharedPreferences("UserInfo",0);
		super.onCreate(savedInstanceState);
		
		app = (MyApplication) getApplication();
		httpUtils = HttpUtils.getInstance(this);
		// A missing id reads as 0, so both absent and non-positive ids count as not logged in.
		if (user_shp.getInt("UserID", 0) < 1) {
			Intent intent = new Intent(this,
					LogonActivity.class);
			intent.putExtra("callback", 3);
			intent.putExtra("AppType", getIntent().getIntExtra("AppType", 0));
			startActivityForResult(intent, 4004);
			// finish follows startActivityForResult at once, so this activity is gone before
			// result 4004 could arrive.
			finish();
		} else {

			ActionBar actionBar = (ActionBar) findViewById(R.id.actionBar1);
			actionBar.setTitle("我的资料");
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setHomeAction(new BackAction());
			
			if (app.isNewVersion()) {
				String ApiKey = getIntent().getStringExtra("ApiKey");
				// The request is sent only for a non-empty extra, and its reply goes to
				// httpUtils.responseHandler.
				if (!TextUtils.isEmpty(ApiKey)) {
					httpUtils.get(ApiKey, null, httpUtils.responseHandler);
				}
			}
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected int supplyTabs(List<TabInfo> tabs) {
		// One tab with id 0 hosting UserInfo_Base.
		tabs.add(new TabInfo(0, "基本信息",
				UserInfo_Base.class));
		return 0;
	}

	@Override
	protected void onCreated() {
		
	}
}
