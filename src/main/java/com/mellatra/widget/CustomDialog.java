/*
 * Dialog with a title, a message and three buttons whose views sit in a public holder. The holder
 * is filled either from a given layout or from a view built in code. The constructor wires each
 * button to the single OnClickListioner field once, so create, setOnClickListioner and the text
 * setters may run in any order, before or after show.
 */
package com.mellatra.widget;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mellatra.Fetch;
import com.mellatra.lawyer.lib.R;

/**
 * 标题、内容和三个按钮的对话框，第三个按钮默认隐藏。createDialog 的布局须含
 * dialog_title、dialog_message、button1、button2、button3。
 * 按钮 2、3 在回调后关闭对话框；按钮 1 由回调决定是否关闭(未设回调时直接关闭)。
 */
public class CustomDialog extends Dialog {

	/**
	 * Each callback receives the dialog; onButton1Click must call dismiss itself if the dialog
	 * should close.
	 */
	public interface OnClickListioner {
		void onButton1Click(CustomDialog sender);

		void onButton2Click(CustomDialog sender);

		void onButton3Click(CustomDialog sender);
	}

	public class ViewHolder {
		public TextView vTitle, vContent;
		public Button vBtn1, vBtn2, vBtn3;
	}

	/**
	 * Public so callers can reach and restyle the views directly.
	 */
	public ViewHolder holder = new ViewHolder();
	private OnClickListioner listener;

	private CustomDialog(Context context, int layoutRes) {
		super(context);
		// Must come before setContentView, because Android rejects window features once content is
		// set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// The transparent window background lets the content's own background, such as the rounded
		// white drawable below, show without the default dialog frame.
		getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		if (layoutRes != 0) {
			setContentView(layoutRes);
			holder.vTitle = (TextView) findViewById(R.id.dialog_title);
			holder.vContent = (TextView) findViewById(R.id.dialog_message);
			holder.vBtn1 = (Button) findViewById(R.id.button1);
			holder.vBtn2 = (Button) findViewById(R.id.button2);
			holder.vBtn3 = (Button) findViewById(R.id.button3);
		} else {
			setContentView(buildView(context));
		}
		// Runs for both kinds of layout, so the third button stays hidden until a caller makes
		// holder.vBtn3 visible; setButton3Text alone does not show it.
		holder.vBtn3.setVisibility(View.GONE);
		holder.vBtn1.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// With a listener set, the dialog stays open unless the callback dismisses it.
				if (listener != null)
					listener.onButton1Click(CustomDialog.this);
				else
					dismiss();
			}
		});
		holder.vBtn2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (listener != null)
					listener.onButton2Click(CustomDialog.this);
				dismiss();
			}
		});
		holder.vBtn3.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (listener != null)
					listener.onButton3Click(CustomDialog.this);
				dismiss();
			}
		});
	}

	private View buildView(Context context) {
		int pad = Fetch.dip2px(context, 16);
		LinearLayout root = new LinearLayout(context);
		root.setOrientation(LinearLayout.VERTICAL);
		root.setPadding(pad, pad, pad, pad);
		root.setMinimumWidth(Fetch.dip2px(context, 280));
		GradientDrawable bg = new GradientDrawable();
		bg.setColor(Color.WHITE);
		bg.setCornerRadius(Fetch.dip2px(context, 8));
		root.setBackgroundDrawable(bg);
		holder.vTitle = new TextView(context);
		holder.vTitle.setTextSize(18);
		holder.vTitle.setTypeface(Typeface.DEFAULT_BOLD);
		holder.vTitle.setTextColor(Color.BLACK);
		root.addView(holder.vTitle);
		holder.vContent = new TextView(context);
		holder.vContent.setTextSize(15);
		holder.vContent.setTextColor(0xFF333333);
		holder.vContent.setPadding(0, pad / 2, 0, pad / 2);
		root.addView(holder.vContent);
		LinearLayout buttons = new LinearLayout(context);
		root.addView(buttons);
		holder.vBtn1 = addButton(buttons, "确定");
		holder.vBtn2 = addButton(buttons, "取消");
		holder.vBtn3 = addButton(buttons, "");
		return root;
	}

	private static Button addButton(LinearLayout parent, String text) {
		Button button = new Button(parent.getContext());
		button.setText(text);
		// Zero width with weight 1 gives each visible button an equal share of the row.
		parent.addView(button, new LinearLayout.LayoutParams(0,
				LinearLayout.LayoutParams.WRAP_CONTENT, 1));
		return button;
	}

	/**
	 * 以 layoutRes 为布局建立对话框(不显示)
	 */
	public static CustomDialog createDialog(Context context, int layoutRes) {
		// Returns the dialog with empty views from layoutRes and no listener; the caller fills the
		// views, attaches a listener and shows the dialog.
		return new CustomDialog(context, layoutRes);
	}

	public static CustomDialog create(Context context, String title, String body,
			boolean cancelable, OnClickListioner listener) {
		CustomDialog dialog = new CustomDialog(context, 0);
		dialog.setTitile(title);
		dialog.setContent(body);
		dialog.setCancelable(cancelable);
		// A null listener keeps the default behaviour, in which button 1 simply dismisses the
		// dialog.
		dialog.setOnClickListioner(listener);
		return dialog;
	}

	public static CustomDialog show(Context context, String title, String body,
			boolean cancelable, OnClickListioner listener) {
		CustomDialog dialog = create(context, title, body, cancelable, listener);
		dialog.show();
		return dialog;
	}

	public void setTitile(String title) {
		holder.vTitle.setText(title);
		// Null or empty text hides the view, so no blank line takes up space.
		holder.vTitle.setVisibility(TextUtils.isEmpty(title) ? View.GONE : View.VISIBLE);
	}

	public void setContent(String content) {
		holder.vContent.setText(content);
		holder.vContent.setVisibility(TextUtils.isEmpty(content) ? View.GONE : View.VISIBLE);
	}

	public void setOnClickListioner(OnClickListioner listener) {
		this.listener = listener;
	}

	public void setButton1Text(String text) {
		holder.vBtn1.setText(text);
	}

	public void setButton2Text(String text) {
		holder.vBtn2.setText(text);
	}

	public void setButton3Text(String text) {
		holder.vBtn3.setText(text);
	}

	public void setButton1OnClickListener(View.OnClickListener l) {
		// Replaces the listener set by the constructor, so the OnClickListioner callback and any
		// dismissal no longer run for this button; the other two setters work the same way.
		holder.vBtn1.setOnClickListener(l);
	}

	public void setButton2OnClickListener(View.OnClickListener l) {
		holder.vBtn2.setOnClickListener(l);
	}

	public void setButton3OnClickListener(View.OnClickListener l) {
		holder.vBtn3.setOnClickListener(l);
	}
}
