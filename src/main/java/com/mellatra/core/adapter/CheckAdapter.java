/*
 * Drives a list of Item rows with tick icons, single choice when type is 0 and multi choice
 * otherwise. getView inflates each row once, binds it through an ItemHolder kept as the view's
 * tag, and registers the adapter as the row's click listener. onClick reads the position tagged on
 * the select icon and passes it to setSelect. setSelect updates each Item's selected flag and the
 * position-keyed selected map together, redraws, then calls the selection listener, or only the
 * reject listener when the item is disabled. setData rebuilds the map from the items' own flags.
 */
package com.mellatra.core.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.mellatra.core.R;
import com.mellatra.core.domain.Item;
import com.mellatra.core.interfaces.OnSelectedListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Silences lint's advice to use a SparseArray for the Integer-keyed map below.
 */
@SuppressLint("UseSparseArrays")
public class CheckAdapter extends BaseAdapter implements View.OnClickListener {
	/**
	 * Starts empty so getCount returns 0 before setData is first called.
	 */
	private List<Item> data = new ArrayList<Item>();
	private Context context;
	private OnSelectedListener onSelectedListener, onRejectListener;
	/**
	 * Drawable ids for the tick icon, fixed once in the constructor from type.
	 */
	private int select_resid, unselect_resid;
	/**
	 * Only 0 means single choice; every other value takes the multi-choice branches here and in
	 * setSelect.
	 */
	private int type;
	private Resources res;
	/**
	 * Selected items keyed by list position, kept in step with each Item's flag by setSelect and
	 * setData; after a single-choice tap it holds exactly one entry.
	 */
	private Map<Integer, Item> selected = new HashMap<Integer, Item>();

	/**
	 * 
	 * @param context
	 * @param type
	 *            0-单选，1-多选
	 * @param onSelectedListener
	 */
	public CheckAdapter(Context context, int type, OnSelectedListener onSelectedListener) {
		this.context = context;
		res = context.getResources();
		this.onSelectedListener = onSelectedListener;
		this.type = type;
		if (type == 0) {
			select_resid = R.drawable.icon_green_select;
			unselect_resid = R.drawable.icon_green_unselect;
		} else {
			select_resid = R.drawable.checkbox1_on_holo_light;
			unselect_resid = R.drawable.checkbox1_off_holo_light;
		}

	}

	/**
	 * setSelect calls this listener instead of the selection listener when the tapped item is not
	 * enabled; it may stay null.
	 */
	public void setOnRejectListener(OnSelectedListener onRejectListener) {
		this.onRejectListener = onRejectListener;
	}

	/**
	 * The list is kept by reference. Items that arrive already flagged as selected are recorded
	 * under their list index, so a later multi-choice tap toggles them off and getSelected returns
	 * them; what was recorded against the previous list is dropped.
	 */
	public void setData(List<Item> data) {
		this.data = data;
		selected.clear();
		// getView reads only the Item flags, not the map, so redrawing before the map is rebuilt
		// shows the same rows.
		notifyDataSetChanged();
		// Counts list positions so the map keys match the positions setSelect receives.
		int i = 0;
		for (Item item : data) {
			if (item.isSelected())
				selected.put(i, item);
			i++;
		}
	}

	@Override
	public int getCount() {
		return data.size();
	}

	@Override
	public Item getItem(int position) {
		return data.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Every row reports id 0.
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final Item item = getItem(position);
		// A recycled row reuses the holder found in its tag and is only rebound, so the click
		// listener is attached once per row view.
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.checkbox_item1, null);
			// The holder stores itself as the view's tag in its constructor, so the new instance
			// need not be kept here.
			new ItemHolder(convertView, item, position);
			convertView.setOnClickListener(this);
		} else {
			ItemHolder holder = (ItemHolder) convertView.getTag();
			holder.DataBind(item, position);
		}
		return convertView;
	}

	public void setSelect(int position) {
		// A disabled item's flag and the map are left unchanged; only the reject listener hears of
		// the tap.
		if (!data.get(position).isEnabled()) {
			if (onRejectListener != null)
				onRejectListener.OnSelected(this, position);
		} else {
			if (type == 0) {
				// Rewrites every flag so only the tapped one is true; e.g. tapping 2 of 4 items
				// leaves false, false, true, false, and tapping 2 again keeps it selected.
				for (int i = 0; i < getCount(); i++)
					data.get(i).setSelected(i == position);
				selected.clear();
				selected.put(position, getItem(position));
			} else {
				// Multi choice toggles: a position already in the map is removed and unflagged,
				// otherwise it is added and flagged.
				if (selected.containsKey(position)) {
					selected.remove(position);
					data.get(position).setSelected(false);
				} else {
					selected.put(position, getItem(position));
					data.get(position).setSelected(true);
				}
			}
			// The listener runs after both the flags and the map are updated, so getSelected
			// inside the callback already reflects this tap.
			notifyDataSetChanged();
			if (onSelectedListener != null)
				onSelectedListener.OnSelected(this, position);
		}
	}

	public Item[] getSelected() {
		// An empty array when nothing is selected; the order is HashMap iteration order, which is
		// not guaranteed to follow list position.
		Item[] data = new Item[selected.size()];
		int i = 0;
		for (Item item : selected.values())
			data[i++] = item;
		return data;
	}

	@Override
	public void onClick(View v) {
		// The tag is rewritten by DataBind on every bind, so a recycled row reports the item it
		// currently shows.
		int position = (Integer) v.findViewById(R.id.iv_select).getTag();
		setSelect(position);
	}

	/**
	 * Resolves a drawable by resource name within the app's own package; an empty name, or a name
	 * getIdentifier cannot find (it returns 0), gives null.
	 */
	public Drawable getDrawable(String name) {
		if (TextUtils.isEmpty(name))
			return null;
		int resid = res.getIdentifier(name, "drawable", context.getPackageName());
		if (resid > 0)
			return res.getDrawable(resid);
		return null;
	}

	class ItemHolder {
		private TextView tv_title, tv_subtitle, tv_intro;
		private ImageView iv_select, iv_icon;
		private View bottom_line;

		public ItemHolder(View v, Item item, int position) {
			tv_title = (TextView) v.findViewById(R.id.tv_title);
			tv_subtitle = (TextView) v.findViewById(R.id.tv_subtitle);
			tv_intro = (TextView) v.findViewById(R.id.tv_intro);
			iv_select = (ImageView) v.findViewById(R.id.iv_select);
			iv_icon = (ImageView) v.findViewById(R.id.iv_icon);
			// DataBind sets the icon's drawable but never its visibility, so the icon stays
			// hidden.
			iv_icon.setVisibility(View.GONE);
			bottom_line = v.findViewById(R.id.bottom_line);
			v.setTag(this);
			DataBind(item, position);
		}

		public CharSequence getHtml(String str) {
			// Null or empty text becomes an empty string instead of being passed to Html.fromHtml.
			return TextUtils.isEmpty(str) ? "" : Html.fromHtml(str);
		}

		public void DataBind(Item item, int position) {
			// Hides the divider only on the last row; with 5 items, position 4 hides it and
			// positions 0 to 3 show it.
			if (position >= getCount() - 1)
				bottom_line.setVisibility(View.GONE);
			else
				bottom_line.setVisibility(View.VISIBLE);

			tv_title.setText(getHtml(item.getTitle()));

			tv_subtitle.setText(getHtml(item.getSubtitle()));
			tv_subtitle.setVisibility(TextUtils.isEmpty(item.getSubtitle()) ? View.GONE : View.VISIBLE);

			tv_intro.setText(getHtml(item.getIntro()));
			tv_intro.setVisibility(TextUtils.isEmpty(item.getIntro()) ? View.GONE : View.VISIBLE);

			Drawable drawable = getDrawable(item.getIcon());
			iv_icon.setImageDrawable(drawable);
			// The icon follows the Item's own flag, not the selected map.
			iv_select.setImageResource(item.isSelected() ? select_resid : unselect_resid);
			iv_select.setTag(position);
		}
	}

}
