/*
 * Flattens a JSON object into one "key：value" text row per key and shows each row in a padded
 * TextView built in code.
 */
package com.mellatra.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.mellatra.Fetch;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Attribute rows of a product ("name: value"), read from its ProductData object.
 */
public class ProductAttrAdapter extends BaseAdapter {
	private Context context;
	private List<String> rows = new ArrayList<String>();

	public ProductAttrAdapter(Context context) {
		this.context = context;
	}

	public void setData(JSONObject json) {
		// Each call rebuilds the rows from scratch; their order follows the JSONObject's key
		// iteration.
		rows.clear();
		Iterator<String> keys = json.keys();
		while (keys.hasNext()) {
			String key = keys.next();
			// optString turns non-string values into text: {"Pages":12} gives Pages：12.
			rows.add(String.format("%1$s：%2$s", key, json.optString(key, "")));
		}
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return rows.size();
	}

	@Override
	public String getItem(int position) {
		return rows.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		TextView tv = (TextView) convertView;
		if (tv == null) {
			tv = new TextView(context);
			int pad = Fetch.dip2px(context, 6);
			tv.setPadding(pad, pad, pad, pad);
		}
		tv.setText(getItem(position));
		return tv;
	}
}
