package com.mellatra.adapter;

import android.app.Activity;
import android.os.Handler;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import com.mellatra.lawyer.R;

import java.util.List;

/**
 * Pages given as views: the first-run guide's and those of widget.Guide. A tap on a
 * page's go_now button (the guide's last page) sends message 5000 (done) to the guide's handler.
 */
public class GuideAdapter extends PagerAdapter {
	private List<View> views;
	private Handler handler;

	public GuideAdapter(List<View> views, Activity activity, Handler handler) {
		this.views = views;
		this.handler = handler;
	}

	@Override
	public int getCount() {
		return views.size();
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		View v = views.get(position);
		View go = v.findViewById(R.id.go_now);
		if (go != null) {
			go.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					handler.sendEmptyMessage(5000);
				}
			});
		}
		container.addView(v);
		return v;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View) object);
	}
}
