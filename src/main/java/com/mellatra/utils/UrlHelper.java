/*
 * Keeps the legacy package name for the core UrlHelper and passes url to its constructor.
 */
package com.mellatra.utils;

/**
 * 旧包名下的地址工具，实现见 {@link com.mellatra.core.helper.UrlHelper}
 */
public class UrlHelper extends com.mellatra.core.helper.UrlHelper {

	public UrlHelper(String url) {
		super(url);
	}
}
