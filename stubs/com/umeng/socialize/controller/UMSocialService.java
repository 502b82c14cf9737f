/*
 * Stand-in for the Umeng social SDK share controller: no share platforms exist here, so openShare
 * offers the share content to the system chooser (ACTION_SEND, text/plain) instead of the share panel.
 */
package com.umeng.socialize.controller;

import android.app.Activity;
import android.content.Intent;

import com.umeng.socialize.bean.SocializeConfig;

public class UMSocialService {
	private static SocializeConfig sConfig = new SocializeConfig();
	private String mShareContent = "";

	UMSocialService() {
	}

	public void setGlobalConfig(SocializeConfig config) {
		sConfig = config;
	}

	public void setShareContent(String content) {
		mShareContent = content;
	}

	public void openShare(Activity activity, boolean forceLogin) {
		Intent send = new Intent(Intent.ACTION_SEND);
		send.setType("text/plain");
		send.putExtra(Intent.EXTRA_TEXT, mShareContent);
		activity.startActivity(Intent.createChooser(send, sConfig.getPanelTitle()));
	}
}
