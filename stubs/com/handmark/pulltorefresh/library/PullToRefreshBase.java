/*
 * Stand-in for the pull-to-refresh library (com.handmark.pulltorefresh): a vertical layout built in
 * code holding a header, the refreshable view (plus its empty view) and a footer. Pulling down at the
 * top (or up at the end) past the header height and releasing, or setRefreshing(), shows the
 * refreshing label and calls the OnRefreshListener2; onRefreshComplete() hides it again.
 */
package com.handmark.pulltorefresh.library;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

public abstract class PullToRefreshBase<T extends View> extends LinearLayout {

	/**
	 * Only two modes exist here. The library's Mode also has DISABLED, PULL_FROM_END and
	 * MANUAL_REFRESH_ONLY.
	 */
	public enum Mode {
		PULL_FROM_START, BOTH;

		boolean permitsPullFromEnd() {
			return this == BOTH;
		}
	}

	public interface OnRefreshListener2<V extends View> {
		void onPullDownToRefresh(PullToRefreshBase<V> refreshView);

		void onPullUpToRefresh(PullToRefreshBase<V> refreshView);
	}

	private final T mRefreshableView;
	private final FrameLayout mWrapper;
	private final LoadingLayout mHeader;
	private final LoadingLayout mFooter;
	private final int mTouchSlop;
	private Mode mMode = Mode.PULL_FROM_START;
	private OnRefreshListener2<T> mListener;
	private boolean mRefreshing;
	private boolean mShowBottomIndicator;
	private LoadingLayout mPulling;
	private float mStartY;

	public PullToRefreshBase(Context context) {
		this(context, null);
	}

	/**
	 * attrs only reaches LinearLayout and createRefreshableView here, so pull-to-refresh
	 * attributes such as ptrMode in a layout are ignored; the library reads them.
	 */
	public PullToRefreshBase(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		mHeader = new LoadingLayout(context, "下拉刷新", "放开以刷新");
		mFooter = new LoadingLayout(context, "上拉加载", "放开以加载");
		mRefreshableView = createRefreshableView(context, attrs);
		mWrapper = new FrameLayout(context);
		mWrapper.addView(mRefreshableView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
				FrameLayout.LayoutParams.MATCH_PARENT));
		addView(mHeader, new LayoutParams(LayoutParams.MATCH_PARENT, 0));
		addView(mWrapper, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f));
		addView(mFooter, new LayoutParams(LayoutParams.MATCH_PARENT, 0));
		mHeader.reset(false);
		mFooter.reset(false);
	}

	protected abstract T createRefreshableView(Context context, AttributeSet attrs);

	protected abstract boolean isReadyForPullStart();

	protected abstract boolean isReadyForPullEnd();

	public final T getRefreshableView() {
		return mRefreshableView;
	}

	/** Moves the empty view into this layout, over the refreshable view, so pulling works on it. */
	void addEmptyView(View emptyView) {
		ViewParent parent = emptyView.getParent();
		if (parent != mWrapper) {
			if (parent instanceof ViewGroup) {
				((ViewGroup) parent).removeView(emptyView);
			}
			mWrapper.addView(emptyView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
					FrameLayout.LayoutParams.MATCH_PARENT));
		}
	}

	public void setMode(Mode mode) {
		mMode = mode;
		if (!mRefreshing) {
			mFooter.reset(showFooterHint());
		}
	}

	public void setOnRefreshListener(OnRefreshListener2<T> listener) {
		mListener = listener;
	}

	/** Keeps the footer's pull label showing at the bottom while pulling up is allowed. */
	public void setShowBottomIndicator(boolean show) {
		mShowBottomIndicator = show;
		if (!mRefreshing) {
			mFooter.reset(showFooterHint());
		}
	}

	private boolean showFooterHint() {
		return mShowBottomIndicator && mMode.permitsPullFromEnd();
	}

	public ILoadingLayout getLoadingLayoutProxy() {
		return getLoadingLayoutProxy(true, true);
	}

	public ILoadingLayout getLoadingLayoutProxy(boolean includeStart, boolean includeEnd) {
		return new LoadingLayoutProxy(includeStart ? mHeader : null, includeEnd ? mFooter : null);
	}

	public final void setRefreshing() {
		if (!mRefreshing) {
			startRefresh(mHeader);
		}
	}

	public final void onRefreshComplete() {
		if (mRefreshing) {
			mRefreshing = false;
			mHeader.reset(false);
			mFooter.reset(showFooterHint());
		}
	}

	private void startRefresh(LoadingLayout layout) {
		mRefreshing = true;
		layout.refreshing();
		if (mListener != null) {
			if (layout == mHeader) {
				mListener.onPullDownToRefresh(this);
			} else {
				mListener.onPullUpToRefresh(this);
			}
		}
	}

	private boolean checkStartPull(float dy) {
		if (dy > mTouchSlop && isReadyForPullStart()) {
			mPulling = mHeader;
		} else if (dy < -mTouchSlop && mMode.permitsPullFromEnd() && isReadyForPullEnd()) {
			mPulling = mFooter;
		}
		return mPulling != null;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			mStartY = ev.getY();
			mPulling = null;
			break;
		case MotionEvent.ACTION_MOVE:
			if (mRefreshing) {
				return false;
			}
			return mPulling != null || checkStartPull(ev.getY() - mStartY);
		}
		return false;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			mStartY = ev.getY();
			mPulling = null;
			return true;
		case MotionEvent.ACTION_MOVE:
			if (!mRefreshing && (mPulling != null || checkStartPull(ev.getY() - mStartY))) {
				mPulling.pull((int) Math.abs(ev.getY() - mStartY) / 2);
			}
			return true;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			if (mPulling != null) {
				LoadingLayout layout = mPulling;
				mPulling = null;
				if (ev.getActionMasked() == MotionEvent.ACTION_UP && layout.isPastThreshold()) {
					startRefresh(layout);
				} else {
					layout.reset(layout == mFooter && showFooterHint());
				}
			}
			return true;
		}
		return false;
	}

	/** Header or footer: a spinner, the state label and the "last updated" label. */
	static class LoadingLayout extends LinearLayout implements ILoadingLayout {
		private final ProgressBar mSpinner;
		private final TextView mLabel;
		private final TextView mSubLabel;
		private final int mThreshold;
		private CharSequence mPullLabel;
		private CharSequence mReleaseLabel;
		private CharSequence mRefreshingLabel = "正在刷新...";
		private int mHeight;

		LoadingLayout(Context context, CharSequence pullLabel, CharSequence releaseLabel) {
			super(context);
			mPullLabel = pullLabel;
			mReleaseLabel = releaseLabel;
			mThreshold = (int) (60 * getResources().getDisplayMetrics().density);
			setGravity(Gravity.CENTER);
			mSpinner = new ProgressBar(context, null, android.R.attr.progressBarStyleSmall);
			addView(mSpinner);
			LinearLayout texts = new LinearLayout(context);
			texts.setOrientation(VERTICAL);
			texts.setGravity(Gravity.CENTER_HORIZONTAL);
			mLabel = new TextView(context);
			mSubLabel = new TextView(context);
			mSubLabel.setTextSize(12);
			mSubLabel.setVisibility(GONE);
			texts.addView(mLabel);
			texts.addView(mSubLabel);
			texts.setPadding(mThreshold / 6, 0, 0, 0);
			addView(texts);
		}

		private void show(int height, CharSequence label, boolean spinning) {
			mHeight = height;
			mLabel.setText(label);
			mSpinner.setVisibility(spinning ? VISIBLE : GONE);
			setVisibility(height > 0 ? VISIBLE : GONE);
			ViewGroup.LayoutParams lp = getLayoutParams();
			if (lp != null) {
				lp.height = height;
				setLayoutParams(lp);
			}
		}

		void pull(int distance) {
			int h = Math.min(distance, mThreshold * 3);
			show(h, h >= mThreshold ? mReleaseLabel : mPullLabel, false);
		}

		boolean isPastThreshold() {
			return mHeight >= mThreshold;
		}

		void refreshing() {
			show(mThreshold, mRefreshingLabel, true);
		}

		/** Hidden, or with hint true a short bar showing the pull label. */
		void reset(boolean hint) {
			show(hint ? mThreshold * 2 / 3 : 0, mPullLabel, false);
		}

		@Override
		public void setLastUpdatedLabel(CharSequence label) {
			mSubLabel.setText(label);
			mSubLabel.setVisibility(TextUtils.isEmpty(label) ? GONE : VISIBLE);
		}

		@Override
		public void setRefreshingLabel(CharSequence label) {
			mRefreshingLabel = label;
		}

		@Override
		public void setReleaseLabel(CharSequence label) {
			mReleaseLabel = label;
		}
	}

	static class LoadingLayoutProxy implements ILoadingLayout {
		private final LoadingLayout[] mLayouts;

		LoadingLayoutProxy(LoadingLayout... layouts) {
			mLayouts = layouts;
		}

		@Override
		public void setLastUpdatedLabel(CharSequence label) {
			for (LoadingLayout l : mLayouts) {
				if (l != null) l.setLastUpdatedLabel(label);
			}
		}

		@Override
		public void setRefreshingLabel(CharSequence label) {
			for (LoadingLayout l : mLayouts) {
				if (l != null) l.setRefreshingLabel(label);
			}
		}

		@Override
		public void setReleaseLabel(CharSequence label) {
			for (LoadingLayout l : mLayouts) {
				if (l != null) l.setReleaseLabel(label);
			}
		}
	}
}
