package com.mellatra.core.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.mellatra.core.R;
import com.mellatra.core.domain.Link;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

/**
 * 链接宫格；项布局含 tv_title、iv_icon
 */
public class PageAdapter extends BaseAdapter {
	private Context context;
	private List<Link> data = new ArrayList<Link>();
	private int layoutResId, iconSize;

	public PageAdapter(Context context) {
		this.context = context;
	}

	public void setLayoutResId(int layoutResId) {
		this.layoutResId = layoutResId;
	}

	/** 图标边长（像素），0 为不改 */
	public void setIconSize(int iconSize) {
		this.iconSize = iconSize;
	}

	public void setData(List<Link> data) {
		this.data = data == null ? new ArrayList<Link>() : data;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return data.size();
	}

	@Override
	public Link getItem(int position) {
		return data.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View v, ViewGroup parent) {
		if (v == null)
			v = LayoutInflater.from(context).inflate(layoutResId, parent, false);
		Link item = getItem(position);
		((TextView) v.findViewById(R.id.tv_title)).setText(item.getTitle());
		ImageView iv = (ImageView) v.findViewById(R.id.iv_icon);
		if (iconSize > 0) {
			iv.getLayoutParams().width = iconSize;
			iv.getLayoutParams().height = iconSize;
		}
		if (!TextUtils.isEmpty(item.getIconUrl()))
			ImageLoader.getInstance().displayImage(item.getIconUrl(), iv);
		else
			iv.setImageResource(item.getIconResid());
		return v;
	}
}
