/*
 * About screen: shows the installed version name and sends taps on six rows to a web page, the
 * update check or the share panel. Web pages open through the inherited doOpenUrl, with a path
 * appended to the client base URL. onCreate must run before any tap, because onClick reads the
 * package info that onCreate stores.
 */
package com.mellatra.lawyer;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.TextView;

import com.markupartist.android.widget.ActionBar;
import com.mellatra.Config;
import com.mellatra.Fetch;
import com.mellatra.utils.UpdateManager;

public class AboutActivity extends BaseActivity implements OnClickListener {

	private PackageInfo pi;
	

	/**
	 * FLAG_ACTIVITY_CLEAR_TOP brings an existing AboutActivity in the task to the front and closes
	 * the activities above it, instead of stacking a second copy.
	 */
	public static Intent createIntent(Context parent){
		Intent intent = new Intent(parent, AboutActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		return intent;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_about);

		ActionBar actionBar = (ActionBar)findViewById(R.id.actionBar1);
		actionBar.setTitle(getTitle());
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setHomeAction(new BackAction());
		

		// Kept in a field because onClick later needs versionCode; the label shows only
		// versionName.
		pi = Fetch.getPackageInfo(this);
		((TextView)findViewById(R.id.tversion)).setText(pi.versionName);

		findViewById(R.id.version).setOnClickListener(this);
		findViewById(R.id.user_guide).setOnClickListener(this);
		findViewById(R.id.service_terms).setOnClickListener(this);
		findViewById(R.id.contactus).setOnClickListener(this);
		findViewById(R.id.share).setOnClickListener(this);
		findViewById(R.id.liveupdate).setOnClickListener(this);

	}

	@Override
	public void onClick(View v) {
		// The base URL is fetched fresh on each tap, and each case appends its own path. For
		// example, with versionCode 12 the version row opens base + "newVersion?Ver=12".
		String url = Config.getClientUrl();

		switch (v.getId()) {
		case R.id.version:
			url += "newVersion?Ver=" + pi.versionCode;
			doOpenUrl(url);
			break;
		case R.id.liveupdate:
			// app is the MyApplication reference set in BaseActivity.onCreate.
			UpdateManager.getInstance(this).checkUpdate(app.getUpdateInfo());
			break;
		case R.id.user_guide:
			doOpenUrl(url + "agreement_org?pk="+this.getPackageName());
			break;
		case R.id.service_terms:
			doOpenUrl(url + "serviceterms");
			break;
		case R.id.contactus:
			url += "contactus";
			doOpenUrl(url);
			break;
		case R.id.share:
			Fetch.getUMSocialService(this, this.getString(R.string.app_name), "", "", 0).openShare(this, false);
			break;

		default:
			break;
		}
	}

}
