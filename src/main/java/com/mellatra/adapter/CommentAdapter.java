/*
 * Turns a JSON reply into a list of rating rows. setData parses the reply into the rows array, and
 * getView reads each row's fields straight from its JSONObject. Each row shows a name with
 * fallbacks, a five-star bar from the numeric rating, the confirm time, and the remark below.
 */
package com.mellatra.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mellatra.Fetch;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Ratings of completed orders: who rated, the stars, when, and the remark. Rows come as
 * {rows:[…]} or as a bare array.
 */
public class CommentAdapter extends BaseAdapter {
	private Context context;
	private JSONArray rows = new JSONArray();

	public CommentAdapter(Context context) {
		this.context = context;
	}

	/** New API: the result text, an array or an object with rows. */
	public void setData(String result) {
		try {
			// A reply starting with '[' is taken as the array itself. Anything else, including an
			// empty reply, goes through JSONObject parsing; if that fails, the error is printed
			// and the previous rows stay.
			if (!TextUtils.isEmpty(result) && result.trim().startsWith("[")) {
				rows = new JSONArray(result);
			} else {
				setData(new JSONObject(result));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/** Old API: an object with rows. */
	public void setData(JSONObject json) {
		JSONArray arr = json == null ? null : json.optJSONArray("rows");
		// A missing or non-array rows field gives an empty list rather than null.
		rows = arr == null ? new JSONArray() : arr;
	}

	@Override
	public int getCount() {
		return rows.length();
	}

	@Override
	public JSONObject getItem(int position) {
		return rows.optJSONObject(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// The row is built once: child 0 holds the name, stars and time line, and child 1 holds
		// the remark.
		LinearLayout v = (LinearLayout) convertView;
		if (v == null) {
			v = new LinearLayout(context);
			v.setOrientation(LinearLayout.VERTICAL);
			int pad = Fetch.dip2px(context, 8);
			v.setPadding(pad, pad, pad, pad);
			v.addView(new TextView(context));
			v.addView(new TextView(context));
		}
		JSONObject item = getItem(position);
		String name = item.optString("NickName", "");
		// optString yields the text "null" for a JSON null, so that is treated as empty before
		// falling back to RealName and then to the anonymous label.
		if (TextUtils.isEmpty(name) || "null".equals(name)) {
			name = item.optString("RealName", "");
		}
		if (TextUtils.isEmpty(name) || "null".equals(name)) {
			name = "匿名用户";
		}
		// The rating is rounded to whole stars: 3.6 becomes 4 and shows ★★★★☆, and a missing
		// rating shows five empty stars.
		int rating = (int) Math.round(item.optDouble("Rating", 0));
		StringBuilder stars = new StringBuilder();
		for (int i = 1; i <= 5; i++) {
			stars.append(i <= rating ? '★' : '☆');
		}
		((TextView) v.getChildAt(0)).setText(String.format("%1$s  %2$s  %3$s", name, stars,
				item.optString("ConfirmTime", "")));
		((TextView) v.getChildAt(1)).setText(item.optString("RatingRemark", ""));
		return v;
	}
}
