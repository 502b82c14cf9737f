/*
 * Adapts a list of ELinks to rows inflated from a given layout, each forced to a fixed height from
 * a dimension resource. The title's original text colors and the row's background are stored on
 * the row the first time it is seen. A recycled row can then be put back to them for links that
 * set no color or background of their own. The icon is sized and placed on the side chosen by
 * direction.
 */
package com.mellatra.adapter;

import android.app.Activity;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.mellatra.lawyer.R;
import com.mellatra.model.ELink;

import java.util.List;

/**
 * Menu rows of ELinks. The item layout holds a TextView with id title (or is one); the row shows
 * the link's Title in Color over Background, with its Icon on the side given by setDirection.
 */
public class LinkAdapter extends BaseAdapter {
	private List<ELink> list;
	private Activity context;
	private int itemLayout;
	private int height;
	/** Icon side: 1 top, 2 right, 3 bottom, 4 left. */
	private int direction = 4;
	private int iconSize;

	public LinkAdapter(List<ELink> list, Activity context, int itemLayout, int dimenRes) {
		this.list = list;
		this.context = context;
		this.itemLayout = itemLayout;
		this.height = context.getResources().getDimensionPixelSize(dimenRes);
	}

	public void setDirection(int direction) {
		this.direction = direction;
	}

	/** Icon size in pixels. */
	public void setIconSize(int iconSize) {
		this.iconSize = iconSize;
	}

	/** Position of the link with this ID, or -1. */
	public int getPositionById(int id) {
		// A linear scan that returns the first match.
		for (int i = 0; i < list.size(); i++) {
			if (list.get(i).ID == id) {
				return i;
			}
		}
		return -1;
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
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;
		if (v == null) {
			v = context.getLayoutInflater().inflate(itemLayout, parent, false);
			// Replaces the layout's own params so every row gets the same height, whatever the
			// item layout says.
			v.setLayoutParams(new AbsListView.LayoutParams(
					AbsListView.LayoutParams.MATCH_PARENT, height));
		}
		TextView tv = (TextView) (v instanceof TextView ? v : v.findViewById(R.id.title));
		if (v.getTag(R.id.title) == null) {
			// Saved before any link styling is applied, so it holds the layout's own text colors
			// and background.
			v.setTag(R.id.title, new Object[] { tv.getTextColors(), v.getBackground() });
		}
		Object[] defaults = (Object[]) v.getTag(R.id.title);
		ELink item = getItem(position);
		tv.setText(item.Title);
		// Color and Background are resource ids; 0 or below means the saved default is kept.
		if (item.Color > 0) {
			tv.setTextColor(context.getResources().getColor(item.Color));
		} else {
			tv.setTextColor((ColorStateList) defaults[0]);
		}
		if (item.Background > 0) {
			v.setBackgroundResource(item.Background);
		} else {
			v.setBackgroundDrawable((Drawable) defaults[1]);
		}
		Drawable icon = null;
		if (item.Icon > 0) {
			icon = context.getResources().getDrawable(item.Icon);
			// setCompoundDrawables needs explicit bounds; with no size set, the icon is drawn
			// square at its intrinsic width.
			int size = iconSize > 0 ? iconSize : icon.getIntrinsicWidth();
			icon.setBounds(0, 0, size, size);
		}
		// The arguments go left, top, right, bottom, so direction 4 puts the icon on the left and
		// 1 on top; any other value shows no icon.
		tv.setCompoundDrawables(direction == 4 ? icon : null, direction == 1 ? icon : null,
				direction == 2 ? icon : null, direction == 3 ? icon : null);
		return v;
	}
}
