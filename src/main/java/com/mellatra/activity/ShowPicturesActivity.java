/*
 * A full-screen pager built in code with no layout. Each page is a new ImageView filled by the
 * shared ImageLoader with Config's display options, and it is removed again when the pager drops
 * it. The page view itself serves as the page key, and a tap on any page finishes the activity.
 */
package com.mellatra.activity;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.mellatra.Config;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

/**
 * Full-screen picture viewer: swipes through the "items" URLs (or file:// paths), starting at
 * "Index"; a tap closes it.
 */
public class ShowPicturesActivity extends Activity {
	private List<String> items;

	@SuppressWarnings("unchecked")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The extra is cast without a check; when it is absent the list is empty and the pager
		// shows no pages.
		items = (List<String>) getIntent().getSerializableExtra("items");
		if (items == null) {
			items = new ArrayList<String>();
		}
		ViewPager pager = new ViewPager(this);
		pager.setBackgroundColor(Color.BLACK);
		pager.setAdapter(new PagerAdapter() {
			@Override
			public int getCount() {
				return items.size();
			}

			@Override
			public boolean isViewFromObject(View view, Object object) {
				return view == object;
			}

			@Override
			public Object instantiateItem(ViewGroup container, int position) {
				ImageView iv = new ImageView(ShowPicturesActivity.this);
				iv.setScaleType(ImageView.ScaleType.FIT_CENTER);
				iv.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						finish();
					}
				});
				ImageLoader.getInstance().displayImage(items.get(position), iv,
						Config.getImageOption());
				// The view is added to the container and returned as its key, which
				// isViewFromObject matches by identity.
				container.addView(iv);
				return iv;
			}

			@Override
			public void destroyItem(ViewGroup container, int position, Object object) {
				container.removeView((View) object);
			}
		});
		setContentView(pager);
		// This must follow setAdapter; ViewPager clamps an index outside the page range to the
		// nearest valid page.
		pager.setCurrentItem(getIntent().getIntExtra("Index", 0));
	}
}
