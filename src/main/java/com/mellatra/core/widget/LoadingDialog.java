package com.mellatra.core.widget;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.mellatra.core.util.ViewUtils;

/**
 * 加载中对话框（转圈加文字）
 */
public class LoadingDialog extends Dialog {
	private TextView tv_text;

	public LoadingDialog(Context context) {
		super(context);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setCanceledOnTouchOutside(false);
		int p = ViewUtils.dip2px(context, 16);
		LinearLayout ll = new LinearLayout(context);
		ll.setGravity(Gravity.CENTER_VERTICAL);
		ll.setPadding(p, p, p, p);
		ll.addView(new ProgressBar(context));
		tv_text = new TextView(context);
		tv_text.setPadding(p, 0, 0, 0);
		tv_text.setText("加载中...");
		ll.addView(tv_text);
		setContentView(ll);
	}

	public void setText(String text) {
		tv_text.setText(text);
	}

	public void setText(int resId) {
		tv_text.setText(resId);
	}
}
