/*
 * Sets up a ViewPager over pages supplied by the subclass, with a row of dot images that follows
 * the selected page. The constructor calls AddView first, so the subclass's version runs before
 * the subclass's own field initializers and constructor body.
 */
package com.mellatra.widget;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.mellatra.adapter.GuideAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * 分页视图加底部小点：子类在 AddView 中加入各页，返回起始页。
 * 小点用 setDotResid 给出的图片，当前页的小点为 disabled 状态。
 */
public abstract class Guide implements ViewPager.OnPageChangeListener {
	protected LinearLayout dotContainer;
	private List<View> views = new ArrayList<View>();
	private ImageView[] dots;
	private int dotResid;
	private int currentIndex;

	public Guide(Context context, ViewPager viewPager, LinearLayout dots) {
		dotContainer = dots;
		// setDotResid must be called inside AddView, because initDots reads dotResid right after;
		// without it every dot uses resource id 0.
		int start = AddView(views);
		viewPager.setAdapter(new GuideAdapter(views, null, null));
		initDots(context);
		viewPager.setOnPageChangeListener(this);
		// The listener is already attached, so moving to start also runs onPageSelected and shifts
		// the disabled dot; 0 or an out-of-range value stays on page 0.
		if (start > 0 && start < views.size())
			viewPager.setCurrentItem(start);
	}

	protected abstract int AddView(List<View> views);

	protected void setDotResid(int resid) {
		dotResid = resid;
	}

	private void initDots(Context context) {
		dotContainer.removeAllViews();
		dots = new ImageView[views.size()];
		for (int i = 0; i < views.size(); i++) {
			ImageView iv = new ImageView(context);
			iv.setImageResource(dotResid);
			// The padding is in raw pixels, not dp.
			iv.setPadding(15, 15, 15, 15);
			iv.setEnabled(i != 0);
			dotContainer.addView(iv);
			dots[i] = iv;
		}
	}

	@Override
	public void onPageSelected(int position) {
		if (position < 0 || position >= dots.length || position == currentIndex)
			return;
		dots[position].setEnabled(false);
		dots[currentIndex].setEnabled(true);
		currentIndex = position;
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
	}

	@Override
	public void onPageScrollStateChanged(int state) {
	}
}
