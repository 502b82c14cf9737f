/*
 * Shows a toast centered on screen, whose custom view is a rounded dark vertical panel holding an
 * optional icon above white centered text. setText and setIcon write straight into the views built
 * in the constructor, and makeText_2 builds a toast with the text and duration already set.
 */
package com.mellatra.core.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.mellatra.core.util.ViewUtils;

/**
 * 带图标的提示，显示在屏幕中央
 */
public class TipsToast extends Toast {
	private ImageView iv_icon;
	private TextView tv_text;

	public TipsToast(Context context) {
		super(context);
		int p = ViewUtils.dip2px(context, 16);
		LinearLayout ll = new LinearLayout(context);
		ll.setOrientation(LinearLayout.VERTICAL);
		ll.setGravity(Gravity.CENTER);
		ll.setPadding(p, p, p, p);
		GradientDrawable bg = new GradientDrawable();
		bg.setColor(0xcc000000);
		// The corner radius is half the 16 dip padding, which is 8 dip.
		bg.setCornerRadius(p / 2);
		ll.setBackgroundDrawable(bg);
		iv_icon = new ImageView(context);
		ll.addView(iv_icon);
		tv_text = new TextView(context);
		tv_text.setTextColor(Color.WHITE);
		tv_text.setGravity(Gravity.CENTER);
		tv_text.setPadding(0, p / 2, 0, 0);
		ll.addView(tv_text);
		setView(ll);
		// Centered with zero offsets, overriding the default toast position.
		setGravity(Gravity.CENTER, 0, 0);
	}

	public static TipsToast makeText_2(Context context, CharSequence text, int duration) {
		TipsToast toast = new TipsToast(context);
		toast.setText(text);
		toast.setDuration(duration);
		return toast;
	}

	public void setIcon(int iconResId) {
		iv_icon.setImageResource(iconResId);
		// A resource id of 0 hides the icon, so no empty space appears above the text.
		iv_icon.setVisibility(iconResId == 0 ? android.view.View.GONE : android.view.View.VISIBLE);
	}

	/**
	 * Replaces Toast.setText, which expects the standard makeText layout; this version writes into
	 * the toast's own TextView.
	 */
	@Override
	public void setText(CharSequence s) {
		tv_text.setText(s);
	}
}
