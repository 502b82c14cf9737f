/*
 * Shows a title-less progress dialog with a message over a transparent window, and a touch outside
 * does not close it. The view is built in onCreate: an inflated layout if setlayoutId supplied
 * one, otherwise a rounded dark box with a spinner and white text. Text set before onCreate waits
 * in a field and is applied when the view is built; later calls update the TextView directly.
 */
package com.mellatra.core.widget;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.mellatra.core.util.ViewUtils;

/**
 * 加载中对话框（转圈加文字）。setlayoutId 给出布局时用该布局，其中第一个 TextView 显示文字
 */
public class LoadingDialog extends Dialog {
	private String text;
	private int layoutId;
	private TextView vText;

	public LoadingDialog(Context context) {
		this(context, "请稍候...");
	}

	public LoadingDialog(Context context, String text) {
		super(context);
		// requestWindowFeature has to run before any content is set, so it runs here rather than
		// in onCreate.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setCanceledOnTouchOutside(false);
		this.text = text;
	}

	public void setText(String text) {
		this.text = text;
		// Before onCreate vText is null, so only the field changes and onCreate applies it later.
		if (vText != null)
			vText.setText(text);
	}

	public void setText(int resId) {
		setText(getContext().getString(resId));
	}

	/**
	 * Only takes effect if set before the dialog is first created, because onCreate reads it then.
	 */
	public void setlayoutId(int layoutId) {
		this.layoutId = layoutId;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A transparent window background leaves only the content's own background visible.
		getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		View view;
		if (layoutId != 0) {
			view = LayoutInflater.from(getContext()).inflate(layoutId, null);
			// Uses the first TextView found; a layout without one leaves vText null and shows no
			// text.
			vText = findTextView(view);
		} else {
			Context context = getContext();
			int pad = ViewUtils.dip2px(context, 16);
			LinearLayout ll = new LinearLayout(context);
			ll.setGravity(Gravity.CENTER_VERTICAL);
			ll.setPadding(pad, pad, pad, pad);
			GradientDrawable bg = new GradientDrawable();
			bg.setColor(0xCC000000);
			bg.setCornerRadius(ViewUtils.dip2px(context, 8));
			ll.setBackgroundDrawable(bg);
			ll.addView(new ProgressBar(context));
			vText = new TextView(context);
			vText.setTextColor(Color.WHITE);
			vText.setPadding(pad, 0, 0, 0);
			ll.addView(vText);
			view = ll;
		}
		if (vText != null)
			vText.setText(text);
		setContentView(view);
	}

	/**
	 * Searches depth-first in pre-order and includes the root itself; a Button or EditText also
	 * matches because both extend TextView.
	 */
	private static TextView findTextView(View view) {
		if (view instanceof TextView)
			return (TextView) view;
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				TextView tv = findTextView(group.getChildAt(i));
				if (tv != null)
					return tv;
			}
		}
		return null;
	}
}
