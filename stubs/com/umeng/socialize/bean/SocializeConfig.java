/*
 * Stand-in for the Umeng social SDK: share configuration set with UMSocialService.setGlobalConfig.
 * Holds the chooser title used by the share panel stand-in.
 */
package com.umeng.socialize.bean;

public class SocializeConfig {
	private final CharSequence mPanelTitle = "分享到";

	public CharSequence getPanelTitle() {
		return mPanelTitle;
	}
}
