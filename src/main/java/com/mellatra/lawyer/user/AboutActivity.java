/*
 * Shows the app's version name and turns each row into an action. The version, service terms and
 * contact rows open pages under Config.getClientUrl(). The live-update row hands the app's update
 * info to UpdateManager, and the share row opens the social share panel.
 */
package com.mellatra.lawyer.user;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.markupartist.android.widget.ActionBar;
import com.mellatra.Config;
import com.mellatra.Fetch;
import com.mellatra.lawyer.R;
import com.mellatra.utils.UpdateManager;

public class AboutActivity extends BaseActivity implements View.OnClickListener{

	public static Intent createIntent(Context context) {
		Intent i = new Intent(context, AboutActivity.class);
		// FLAG_ACTIVITY_CLEAR_TOP reuses an existing AboutActivity and closes the screens above it
		// instead of stacking a copy.
		i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		return i;
	}
	
	private PackageInfo pi;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_about);
		
		ActionBar actionBar = (ActionBar) findViewById(R.id.actionBar1);
		actionBar.setTitle(getTitle());
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setHomeAction(new com.mellatra.lawyer.BaseActivity.BackAction());
		
		// pi is kept in a field because onClick later needs its versionCode.
		pi = Fetch.getPackageInfo(this);
		TextView tversion = (TextView) findViewById(R.id.tversion);
		tversion.setText(pi.versionName);
		
		findViewById(R.id.version).setOnClickListener(this);
		findViewById(R.id.service_terms).setOnClickListener(this);
		findViewById(R.id.contactus).setOnClickListener(this);
		findViewById(R.id.share).setOnClickListener(this);
		findViewById(R.id.liveupdate).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {		
		String url = Config.getClientUrl();
		switch(v.getId()){
		case R.id.version:
			// With versionCode 12, the page opened is the client URL followed by
			// newVersion?Ver=12.
			doOpenUrl(url + "newVersion?Ver=" +pi.versionCode);
			break;
		case R.id.liveupdate:
			UpdateManager umg = new UpdateManager(this);
			umg.checkUpdate(app.getUpdateInfo());
			break;
		case R.id.service_terms:
			doOpenUrl(url + "serviceterms");
			break;
		case R.id.contactus:
			doOpenUrl(url + "contactus");
			break;
		case R.id.share:
			Fetch.getUMSocialService(this, getString(R.string.app_name), "", "", 0).openShare(this, false);
			break;
		}	
	}

}
