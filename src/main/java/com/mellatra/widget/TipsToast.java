/*
 * Builds a core TipsToast through a static factory that sets its text and duration; the private
 * constructor leaves makeText_2 as the only way to create one.
 */
package com.mellatra.widget;

import android.content.Context;

/**
 * 带图标的提示框，居中显示（即 core.widget.TipsToast）
 */
public class TipsToast extends com.mellatra.core.widget.TipsToast {

	private TipsToast(Context context) {
		super(context);
	}

	public static TipsToast makeText_2(Context context, CharSequence text, int duration) {
		TipsToast toast = new TipsToast(context);
		toast.setText(text);
		toast.setDuration(duration);
		return toast;
	}
}
