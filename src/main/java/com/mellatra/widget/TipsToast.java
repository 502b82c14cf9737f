package com.mellatra.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.mellatra.Fetch;

/**
 * 带图标的提示框，居中显示
 */
public class TipsToast extends Toast {
	private ImageView vIcon;
	private TextView vText;

	private TipsToast(Context context) {
		super(context);
	}

	public static TipsToast makeText_2(Context context, CharSequence text, int duration) {
		TipsToast toast = new TipsToast(context);
		int pad = Fetch.dip2px(context, 16);
		LinearLayout view = new LinearLayout(context);
		view.setOrientation(LinearLayout.VERTICAL);
		view.setGravity(Gravity.CENTER);
		view.setPadding(pad, pad, pad, pad);
		GradientDrawable bg = new GradientDrawable();
		bg.setColor(0xCC000000);
		bg.setCornerRadius(Fetch.dip2px(context, 8));
		view.setBackgroundDrawable(bg);
		toast.vIcon = new ImageView(context);
		view.addView(toast.vIcon);
		toast.vText = new TextView(context);
		toast.vText.setTextColor(Color.WHITE);
		toast.vText.setGravity(Gravity.CENTER);
		toast.vText.setPadding(0, pad / 2, 0, 0);
		view.addView(toast.vText);
		toast.vText.setText(text);
		toast.setView(view);
		toast.setGravity(Gravity.CENTER, 0, 0);
		toast.setDuration(duration);
		return toast;
	}

	public void setIcon(int iconResId) {
		vIcon.setImageResource(iconResId);
		vIcon.setVisibility(iconResId == 0 ? android.view.View.GONE : android.view.View.VISIBLE);
	}

	@Override
	public void setText(CharSequence s) {
		vText.setText(s);
	}
}
