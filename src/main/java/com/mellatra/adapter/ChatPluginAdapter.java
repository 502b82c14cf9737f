/*
 * Serves ready-built page views to a ViewPager. setData swaps in a new list and notifies the
 * pager. Each page view is attached when instantiated, detached when destroyed, and used as its
 * own key.
 */
package com.mellatra.adapter;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * Pages of the chat attach toolbar; each page is a ready-made view (a grid of plugin links).
 */
public class ChatPluginAdapter extends PagerAdapter {
	private List<View> pages = new ArrayList<View>();

	public ChatPluginAdapter(Context context) {
	}

	public void setData(List<View> pages) {
		// The list is kept by reference, not copied.
		this.pages = pages;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return pages.size();
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		View v = pages.get(position);
		container.addView(v);
		return v;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View) object);
	}
}
