/*
 * Backs a grid whose cells are single TextViews built in code, each showing an ELink's title with
 * its icon resource drawn above; setData replaces the list and refreshes the grid.
 */
package com.mellatra.adapter;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.mellatra.Fetch;
import com.mellatra.model.ELink;

import java.util.ArrayList;
import java.util.List;

/**
 * One cell per plugin link of the chat attach grid: the icon above the title.
 */
public class ChatPluginItemAdapter extends BaseAdapter {
	private Context context;
	private List<ELink> list = new ArrayList<ELink>();

	public ChatPluginItemAdapter(Context context) {
		this.context = context;
	}

	public void setData(List<ELink> list) {
		this.list = list;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public ELink getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The link's own ID serves as the row id.
		return getItem(position).ID;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		TextView tv = (TextView) convertView;
		if (tv == null) {
			tv = new TextView(context);
			tv.setGravity(Gravity.CENTER);
			// The cell gets 8 dp of padding, with half of that between icon and text: at density 2
			// this is 16 px and 8 px. These are set only when the cell is first built.
			int pad = Fetch.dip2px(context, 8);
			tv.setPadding(pad, pad, pad, pad);
			tv.setCompoundDrawablePadding(pad / 2);
		}
		ELink item = getItem(position);
		tv.setText(item.Title);
		// Icon is a drawable resource id placed on the top side; 0 leaves the cell without an
		// icon.
		tv.setCompoundDrawablesWithIntrinsicBounds(0, item.Icon, 0, 0);
		return tv;
	}
}
