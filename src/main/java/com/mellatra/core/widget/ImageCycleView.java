/*
 * Shows a ViewPager of images from a callback, with a row of dots along the bottom, and advances
 * one page every four seconds. loadData asks the callback for one ImageView per item, wires its
 * click to the listener with the item and its index, and rebuilds the dots and the adapter. One
 * Runnable reposts itself on the view's Handler: attaching starts it, detaching stops it, and
 * pause only stops it from changing page. Page selection repaints the dots so that the current one
 * stands out.
 */
package com.mellatra.core.widget;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.mellatra.core.domain.ButtonItem;
import com.mellatra.core.interfaces.OnButtonOnClickListener;
import com.mellatra.core.util.ViewUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 自动轮播的图片广告，底部显示圆点
 */
public class ImageCycleView extends FrameLayout implements ViewPager.OnPageChangeListener {
	/**
	 * Delay in milliseconds between automatic advances.
	 */
	private static final long INTERVAL = 4000;
	private ViewPager viewPager;
	private LinearLayout dots;
	private List<ButtonItem> data = new ArrayList<ButtonItem>();
	private List<ImageView> images = new ArrayList<ImageView>();
	private OnButtonOnClickListener onButtonOnClickListener;
	/**
	 * When true the cycle keeps ticking but leaves the page unchanged.
	 */
	private boolean pause;
	private Handler handler = new Handler();
	private Runnable cycle = new Runnable() {
		@Override
		public void run() {
			// Wraps from the last page to the first: with 3 images, page 2 goes to 0. With one
			// image or none it only reschedules.
			if (!pause && images.size() > 1)
				viewPager.setCurrentItem((viewPager.getCurrentItem() + 1) % images.size());
			// Reposts even while paused, so clearing pause needs no restart.
			handler.postDelayed(this, INTERVAL);
		}
	};

	/**
	 * loadData calls setOnClickListener on the returned view, so a null return throws.
	 */
	public interface LoadImageCallBack {
		ImageView loadAndDisplay(ButtonItem item);
	}

	public ImageCycleView(Context context, AttributeSet attrs) {
		super(context, attrs);
		viewPager = new ViewPager(context);
		addView(viewPager, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		dots = new LinearLayout(context);
		int p = ViewUtils.dip2px(context, 6);
		dots.setPadding(p, p, p, p);
		addView(dots, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
				Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL));
		// Page changes reach onPageSelected, which updates the dots.
		viewPager.setOnPageChangeListener(this);
	}

	public void setOnButtonOnClickListener(OnButtonOnClickListener onButtonOnClickListener) {
		this.onButtonOnClickListener = onButtonOnClickListener;
	}

	public void loadData(List<ButtonItem> list, LoadImageCallBack callBack) {
		// A null list is treated as empty, which gives no pages and no dots.
		data = list == null ? new ArrayList<ButtonItem>() : list;
		images.clear();
		dots.removeAllViews();
		int d = ViewUtils.dip2px(getContext(), 6);
		for (int i = 0; i < data.size(); i++) {
			// Copied to a final local so that each image's click reports its own index.
			final int position = i;
			ImageView iv = callBack.loadAndDisplay(data.get(i));
			iv.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if (onButtonOnClickListener != null)
						onButtonOnClickListener.onClick(ImageCycleView.this, data.get(position), position);
				}
			});
			images.add(iv);
			View dot = new View(getContext());
			// Each dot is a 6 dip square with a 3 dip margin on each side.
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(d, d);
			lp.setMargins(d / 2, 0, d / 2, 0);
			dots.addView(dot, lp);
		}
		viewPager.setAdapter(new PagerAdapter() {
			@Override
			public int getCount() {
				return images.size();
			}

			@Override
			public boolean isViewFromObject(View view, Object object) {
				// The page views are the ImageViews themselves, so identity comparison is enough.
				return view == object;
			}

			@Override
			public Object instantiateItem(ViewGroup container, int position) {
				// Adds the prebuilt view for the position rather than creating one, and returns it
				// as the page key.
				container.addView(images.get(position));
				return images.get(position);
			}

			@Override
			public void destroyItem(ViewGroup container, int position, Object object) {
				container.removeView((View) object);
			}
		});
		// Paints the first dot as current right after a reload.
		onPageSelected(0);
		// Cancels any pending tick first, so repeated loads never leave two cycles running.
		handler.removeCallbacks(cycle);
		// Restarts only when attached; otherwise onAttachedToWindow starts the cycle.
		if (getWindowToken() != null)
			handler.postDelayed(cycle, INTERVAL);
	}

	/**
	 * 暂停或继续轮播
	 */
	public void setPause(boolean pause) {
		this.pause = pause;
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// Removing before posting keeps a single pending tick if loadData already posted one.
		handler.removeCallbacks(cycle);
		handler.postDelayed(cycle, INTERVAL);
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// Stops the self-posting Runnable once the view leaves the window.
		handler.removeCallbacks(cycle);
	}

	@Override
	public void onPageSelected(int position) {
		// Builds a fresh oval for each dot: opaque white for the selected index and white with
		// alpha 0x80 for the others.
		for (int i = 0; i < dots.getChildCount(); i++) {
			GradientDrawable dot = new GradientDrawable();
			dot.setShape(GradientDrawable.OVAL);
			dot.setColor(i == position ? 0xffffffff : 0x80ffffff);
			dots.getChildAt(i).setBackgroundDrawable(dot);
		}
	}

	/**
	 * Scroll progress and scroll state are not used; only selection updates the dots.
	 */
	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
	}

	@Override
	public void onPageScrollStateChanged(int state) {
	}
}
