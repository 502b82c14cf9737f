package com.mellatra.widget;

import android.content.Context;

/**
 * 加载中提示框：core.widget.LoadingDialog under the name the app's screens use
 */
public class LoadingDialog extends com.mellatra.core.widget.LoadingDialog {
	public LoadingDialog(Context context) {
		super(context);
	}

	public LoadingDialog(Context context, String text) {
		super(context, text);
	}
}
