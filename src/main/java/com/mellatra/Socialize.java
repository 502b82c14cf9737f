/*
 * Returns a new default SocializeConfig on every call; the context is not read.
 */
package com.mellatra;

import android.content.Context;

import com.umeng.socialize.bean.SocializeConfig;

/**
 * 分享的全局配置
 */
public class Socialize {

	public static SocializeConfig getSocialConfig(Context context) {
		return new SocializeConfig();
	}
}
