/*
 * Wraps a ListView between a collapsible header and a footer to give pull-to-refresh and
 * load-more. Touches on the list drive the header's height. Releasing past the threshold calls
 * Refresh, which keeps the header open and calls onRefresh until the owner calls
 * onRefreshComplete. The footer is shown only after setMore(true). Tapping it, or scrolling to the
 * end when auto-load is on, calls loadMore, which stays busy until onLoadMoreComplete. loadMore is
 * refused while a refresh or another load runs, and Refresh is refused while a refresh runs.
 */
package com.mellatra.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.mellatra.Fetch;

/**
 * 下拉刷新、底部"查看更多"的列表。列表为 mListView；
 * OnRefreshToTop 为 true 时刷新完成后回到列表顶部。
 */
public class PullDownListView extends LinearLayout implements View.OnTouchListener,
		AbsListView.OnScrollListener {

	public interface OnRefreshListioner {
		void onRefresh();

		void onLoadMore();
	}

	/**
	 * When true, onRefreshComplete scrolls the list back to its first row.
	 */
	public boolean OnRefreshToTop;
	public ListView mListView;
	private OnRefreshListioner listener;
	private LinearLayout header, footer;
	private ProgressBar headerProgress, footerProgress;
	private TextView headerText, footerText;
	/**
	 * Pull distance in pixels (60dp) at which releasing starts a refresh; it is also the header
	 * height kept while refreshing.
	 */
	private int threshold;
	private boolean hasMore, autoLoadMore, refreshing, loadingMore, pulling, scrolling;
	private float startY, lastY;

	public PullDownListView(Context context) {
		this(context, null);
	}

	public PullDownListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		threshold = Fetch.dip2px(context, 60);

		header = new LinearLayout(context);
		header.setGravity(Gravity.CENTER);
		headerProgress = new ProgressBar(context, null, android.R.attr.progressBarStyleSmall);
		headerProgress.setVisibility(GONE);
		header.addView(headerProgress);
		headerText = new TextView(context);
		headerText.setPadding(Fetch.dip2px(context, 8), 0, 0, 0);
		header.addView(headerText);
		// The header starts at height 0 and stays hidden until a pull or Refresh gives it a
		// height.
		addView(header, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0));

		mListView = new ListView(context);
		mListView.setOnTouchListener(this);
		mListView.setOnScrollListener(this);
		// Zero height with weight 1 lets the list take all the space the header leaves.
		addView(mListView, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));

		// 外层不加边距，内容隐藏时高度为 0
		LinearLayout footerWrap = new LinearLayout(context);
		footer = new LinearLayout(context);
		footer.setGravity(Gravity.CENTER);
		int pad = Fetch.dip2px(context, 12);
		footer.setPadding(0, pad, 0, pad);
		footerProgress = new ProgressBar(context, null, android.R.attr.progressBarStyleSmall);
		footer.addView(footerProgress);
		footerText = new TextView(context);
		footerText.setPadding(Fetch.dip2px(context, 8), 0, 0, 0);
		footer.addView(footerText);
		footer.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				loadMore();
			}
		});
		footerWrap.addView(footer, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
		// Added as a non-selectable footer. The wrapper always stays in the list, and setMore
		// hides only the inner footer, so the wrapper collapses to zero height.
		mListView.addFooterView(footerWrap, null, false);
		// Puts the header and footer into their idle texts and hides the footer until
		// setMore(true).
		onRefreshComplete();
		onLoadMoreComplete();
		setMore(false);
	}

	public void setRefreshListioner(OnRefreshListioner listener) {
		this.listener = listener;
	}

	/**
	 * 是否还有更多数据(显示"查看更多")
	 */
	public void setMore(boolean more) {
		hasMore = more;
		footer.setVisibility(more ? VISIBLE : GONE);
	}

	/**
	 * 为 true 时滑到底部自动加载更多
	 */
	public void setAutoLoadMore(boolean auto) {
		autoLoadMore = auto;
	}

	/**
	 * 显示刷新状态并回调 onRefresh
	 */
	public void Refresh() {
		if (refreshing)
			return;
		refreshing = true;
		setHeaderHeight(threshold);
		headerProgress.setVisibility(VISIBLE);
		headerText.setText("正在刷新...");
		if (listener != null)
			listener.onRefresh();
	}

	/**
	 * The owner must call this once onRefresh's work is done; until then pulling is disabled and
	 * loadMore is refused.
	 */
	public void onRefreshComplete() {
		refreshing = false;
		setHeaderHeight(0);
		headerProgress.setVisibility(GONE);
		headerText.setText("下拉刷新");
		if (OnRefreshToTop)
			mListView.setSelection(0);
	}

	public void onLoadMoreComplete() {
		loadingMore = false;
		footerProgress.setVisibility(GONE);
		footerText.setText("查看更多");
	}

	/**
	 * Refused when there is no more data, a load is already running, or a refresh is in progress.
	 * Only onLoadMoreComplete clears loadingMore.
	 */
	private void loadMore() {
		if (!hasMore || loadingMore || refreshing)
			return;
		loadingMore = true;
		footerProgress.setVisibility(VISIBLE);
		footerText.setText("正在加载...");
		if (listener != null)
			listener.onLoadMore();
	}

	private void setHeaderHeight(int height) {
		// Negative heights are clamped to 0.
		header.getLayoutParams().height = Math.max(0, height);
		header.requestLayout();
	}

	/**
	 * True when the list is empty, or when the first row is shown and its top is not above the
	 * list's top padding.
	 */
	private boolean isAtTop() {
		return mListView.getFirstVisiblePosition() == 0
				&& (mListView.getChildCount() == 0 || mListView.getChildAt(0).getTop() >= mListView
						.getPaddingTop());
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// While refreshing, touches are not consumed, so the list scrolls normally.
		if (refreshing)
			return false;
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			lastY = event.getY();
			pulling = false;
			break;
		case MotionEvent.ACTION_MOVE:
			if (!pulling) {
				// A pull starts only on a downward move made while the list is at the top; the
				// last Y before that move becomes the pull's origin.
				if (event.getY() > lastY && isAtTop()) {
					pulling = true;
					startY = lastY;
				} else {
					lastY = event.getY();
					break;
				}
			}
			// The header grows at half the finger distance: a 150px downward move gives a 75px
			// header.
			int height = (int) ((event.getY() - startY) / 2);
			// Moving back above the origin ends the pull, collapses the header and lets the list
			// scroll again.
			if (height <= 0) {
				pulling = false;
				setHeaderHeight(0);
				lastY = event.getY();
				break;
			}
			setHeaderHeight(height);
			headerText.setText(height >= threshold ? "松开刷新" : "下拉刷新");
			// Consuming the move keeps the list from scrolling while the header is being pulled.
			return true;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			if (pulling) {
				pulling = false;
				// The header's current height decides the outcome: at or past the threshold a
				// refresh starts, otherwise the header closes.
				if (header.getLayoutParams().height >= threshold)
					Refresh();
				else
					setHeaderHeight(0);
				return true;
			}
			break;
		}
		return false;
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		scrolling = scrollState != SCROLL_STATE_IDLE;
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
			int totalItemCount) {
		// Loads only while a scroll is in progress, so a layout that already shows the last row
		// triggers nothing. The footer wrapper counts in totalItemCount.
		if (autoLoadMore && scrolling && totalItemCount > 0
				&& firstVisibleItem + visibleItemCount >= totalItemCount)
			loadMore();
	}
}
