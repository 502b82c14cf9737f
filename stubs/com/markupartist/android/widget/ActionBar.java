/*
 * Stand-in for the project's modified copy of the markupartist ActionBar widget: a title bar built in
 * code (no XML, no R) with a home button, an "up" mark, a title, a progress bar and an actions area.
 * Text actions are Buttons, icon actions ImageButtons. Positions for getActionAt/getActionCount:
 * 0 is the home button, 1.. are the added actions in order.
 */
package com.markupartist.android.widget;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

public class ActionBar extends LinearLayout {

	private final TextView mUp;
	private final ImageButton mHome;
	private final TextView mTitle;
	private final ProgressBar mProgress;
	private final LinearLayout mActions;

	public ActionBar(Context context) {
		this(context, null);
	}

	public ActionBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(HORIZONTAL);
		setGravity(Gravity.CENTER_VERTICAL);
		setMinimumHeight(dp(48));
		if (getBackground() == null) {
			setBackgroundColor(0xFF2D7BC4);
		}
		mUp = new TextView(context);
		mUp.setText("\u2039");
		mUp.setTextColor(Color.WHITE);
		mUp.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24);
		mUp.setPadding(dp(6), 0, 0, 0);
		mUp.setVisibility(GONE);
		addView(mUp, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

		mHome = new ImageButton(context);
		mHome.setBackgroundColor(Color.TRANSPARENT);
		mHome.setVisibility(GONE);
		addView(mHome, new LayoutParams(dp(48), dp(48)));

		mTitle = new TextView(context);
		mTitle.setTextColor(Color.WHITE);
		mTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
		mTitle.setSingleLine(true);
		mTitle.setEllipsize(TextUtils.TruncateAt.END);
		mTitle.setPadding(dp(8), 0, dp(8), 0);
		addView(mTitle, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));

		mProgress = new ProgressBar(context, null, android.R.attr.progressBarStyleSmall);
		mProgress.setVisibility(GONE);
		addView(mProgress, new LayoutParams(dp(24), dp(24)));

		mActions = new LinearLayout(context);
		mActions.setOrientation(HORIZONTAL);
		mActions.setGravity(Gravity.CENTER_VERTICAL);
		addView(mActions, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
	}

	private int dp(int v) {
		return (int) (v * getResources().getDisplayMetrics().density + 0.5f);
	}

	public void setHomeAction(final Action action) {
		mHome.setImageResource(action.getDrawable());
		mHome.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				action.performAction(v);
			}
		});
		mHome.setTag(action);
		boolean visible = !(action instanceof AbstractAction) || ((AbstractAction) action).mVisible;
		mHome.setVisibility(visible ? VISIBLE : GONE);
	}

	public void setHomeVisibility(int visibility) {
		mHome.setVisibility(visibility);
	}

	public void setDisplayHomeAsUpEnabled(boolean show) {
		mUp.setVisibility(show ? VISIBLE : GONE);
	}

	public void setTitle(CharSequence title) {
		mTitle.setText(title);
	}

	public void setTitle(int resid) {
		mTitle.setText(resid);
	}

	public void setProgressBarVisibility(int visibility) {
		mProgress.setVisibility(visibility);
	}

	public void addAction(final Action action) {
		CharSequence text = action instanceof AbstractAction ? ((AbstractAction) action).getText(getContext()) : null;
		View view;
		if (text != null) {
			Button btn = new Button(getContext());
			btn.setText(text);
			btn.setTextColor(Color.WHITE);
			btn.setBackgroundColor(Color.TRANSPARENT);
			btn.setCompoundDrawablesWithIntrinsicBounds(action.getDrawable(), 0, 0, 0);
			view = btn;
		} else {
			ImageButton btn = new ImageButton(getContext());
			btn.setImageResource(action.getDrawable());
			btn.setBackgroundColor(Color.TRANSPARENT);
			view = btn;
		}
		view.setTag(action);
		view.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				action.performAction(v);
			}
		});
		if (action instanceof AbstractAction && !((AbstractAction) action).mVisible) {
			view.setVisibility(GONE);
		}
		mActions.addView(view, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
	}

	/** The home button and the added actions: 1 + number of added actions. */
	public int getActionCount() {
		return 1 + mActions.getChildCount();
	}

	/** 0 is the home button, 1.. the added actions in order; null past the end. */
	public View getActionAt(int index) {
		return index == 0 ? mHome : mActions.getChildAt(index - 1);
	}

	public interface Action {
		int getDrawable();

		void performAction(View view);
	}

	public static abstract class AbstractAction implements Action {
		private final int mDrawable;
		private final CharSequence mText;
		private final int mTextRes;
		final boolean mVisible;

		public AbstractAction(int drawable) {
			this(drawable, null, 0, true);
		}

		public AbstractAction(int drawable, String text) {
			this(drawable, text, 0, true);
		}

		public AbstractAction(int drawable, int textRes) {
			this(drawable, null, textRes, true);
		}

		/** visible false keeps the view hidden until setHomeVisibility shows it. */
		public AbstractAction(int drawable, int textRes, boolean visible) {
			this(drawable, null, textRes, visible);
		}

		private AbstractAction(int drawable, CharSequence text, int textRes, boolean visible) {
			mDrawable = drawable;
			mText = text;
			mTextRes = textRes;
			mVisible = visible;
		}

		@Override
		public int getDrawable() {
			return mDrawable;
		}

		CharSequence getText(Context context) {
			return mText != null ? mText : (mTextRes != 0 ? context.getText(mTextRes) : null);
		}
	}
}
