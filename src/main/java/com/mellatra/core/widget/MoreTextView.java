/*
 * A TextView whose own click toggles between a five-line cap and unlimited lines, and tells an
 * optional listener the new state.
 */
package com.mellatra.core.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

/**
 * 可展开的文字：收起时最多显示 5 行，点击切换。状态 0 收起，1 展开
 */
public class MoreTextView extends TextView implements View.OnClickListener {
	private static final int STATE_COLLAPSED = 0, STATE_EXPANDED = 1;
	private static final int MAX_LINES = 5;
	private int state;
	private OnSwitchListener onSwitchListener;

	public interface OnSwitchListener {
		void onSwitch(int state);
	}

	public MoreTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setState(STATE_COLLAPSED);
		setOnClickListener(this);
	}

	public void setText(CharSequence text, int state) {
		setText(text);
		// Lets a caller restore a saved state together with the text; any value other than 1 is
		// shown collapsed.
		setState(state);
	}

	private void setState(int state) {
		this.state = state;
		// Integer.MAX_VALUE in effect removes the line cap.
		setMaxLines(state == STATE_EXPANDED ? Integer.MAX_VALUE : MAX_LINES);
	}

	public void setOnSwitchListener(OnSwitchListener onSwitchListener) {
		this.onSwitchListener = onSwitchListener;
	}

	@Override
	public void onClick(View v) {
		// The state flips before the listener runs, so the listener receives the new value; any
		// state other than 1 flips to expanded.
		setState(state == STATE_EXPANDED ? STATE_COLLAPSED : STATE_EXPANDED);
		if (onSwitchListener != null)
			onSwitchListener.onSwitch(state);
	}
}
