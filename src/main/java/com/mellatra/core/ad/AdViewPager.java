/*
 * A stock ViewPager with only the XML constructor, plus a callback interface that reports the
 * clicked ad item, its position and its image view.
 */
package com.mellatra.core.ad;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

import com.mellatra.core.domain.ButtonItem;

/**
 * 广告页
 */
public class AdViewPager extends ViewPager {

	/**
	 * 点击广告图片
	 */
	public interface ImageCycleViewListener {
		void onImageClick(ButtonItem info, int position, View imageView);
	}

	public AdViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
