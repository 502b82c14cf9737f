/*
 * Stand-in for the Qiniu upload SDK: extra form fields sent with an upload.
 */
package com.qiniu;

import java.util.Map;

public class PutExtra {
	public Map<String, String> params;
}
