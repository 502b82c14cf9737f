/*
 * Pages a list of ButtonItem ads as ImageViews that Universal Image Loader fills from each item's
 * image_url. A new ImageView is built for every page the pager creates and removed again in
 * destroyItem. Clicks go to the listener set with setOnButtonOnClickListener.
 */
package com.mellatra.core.adapter;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.mellatra.core.domain.ButtonItem;
import com.mellatra.core.interfaces.OnButtonOnClickListener;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

/**
 * 广告页：每页一张 image_url 图片，点击时回调
 */
public class AdAdapter extends PagerAdapter {
	private Context context;
	private List<ButtonItem> data = new ArrayList<ButtonItem>();
	private OnButtonOnClickListener onButtonOnClickListener;

	public AdAdapter(Context context) {
		this.context = context;
	}

	public void setOnButtonOnClickListener(OnButtonOnClickListener onButtonOnClickListener) {
		this.onButtonOnClickListener = onButtonOnClickListener;
	}

	public void setData(List<ButtonItem> data) {
		// A null list is stored as empty so getCount returns 0.
		this.data = data == null ? new ArrayList<ButtonItem>() : data;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return data.size();
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		// instantiateItem returns the ImageView itself as the page key, so matching by identity is
		// enough.
		return view == object;
	}

	@Override
	public Object instantiateItem(ViewGroup container, final int position) {
		ImageView iv = new ImageView(context);
		iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
		ImageLoader.getInstance().displayImage(data.get(position).image_url, iv);
		iv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// position is captured when the page is built, while data and the listener are
				// read at click time, so a listener set later still receives clicks.
				if (onButtonOnClickListener != null)
					onButtonOnClickListener.onClick(AdAdapter.this, data.get(position), position);
			}
		});
		container.addView(iv);
		return iv;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View) object);
	}
}
