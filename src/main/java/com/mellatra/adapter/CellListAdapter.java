/*
 * Lists ECell entries, showing the cell name, the region joined with the address, and an avatar
 * loaded from Config.getUserFaceUrl(CellID). The avatar options show user_icon20 while loading,
 * for an empty URI and on failure, and cache the image in memory and on disk. The constructor
 * keeps the caller's list by reference when it is not null. setData, clear and putData change the
 * data without notifying observers, so a refresh needs notifyDataSetChanged afterwards.
 */
package com.mellatra.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.mellatra.Config;
import com.mellatra.lawyer.R;
import com.mellatra.model.ECell;
import com.mellatra.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

public class CellListAdapter extends BaseAdapter {
	private List<ECell> list = new ArrayList<ECell>();
	private LayoutInflater inflater;
	private DisplayImageOptions HeadOptions;

	public CellListAdapter(Context context, int UserID, List<ECell> list) {
		// A null list keeps the empty list created at the field, so getCount starts at 0.
		if (list != null) {
			this.list = list;
		}
		this.inflater = LayoutInflater.from(context);
		HeadOptions = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.user_icon20)
				.showImageForEmptyUri(R.drawable.user_icon20)
				.showImageOnFail(R.drawable.user_icon20).cacheInMemory(true)
				.cacheOnDisk(true).considerExifParams(true)
				.bitmapConfig(Bitmap.Config.RGB_565).build();
	}

	public void setData(List<ECell> data) {
		// Replaces the reference, so clear and putData then change the caller's list.
		list = data;
	}

	public void clear() {
		list.clear();
	}

	public void putData(List<ECell> data) {
		list.addAll(data);
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public ECell getItem(int position) {
		// A position outside the list gives null instead of throwing.
		return (position >= 0 && position < list.size()) ? list.get(position)
				: null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;
		ViewHolder h;
		if (v == null) {
			v = inflater.inflate(R.layout.cell_list_item, null);
			h = new ViewHolder();
			h.tv_cellName = (TextView) v.findViewById(R.id.tv_cellName);
			h.tv_address = (TextView) v.findViewById(R.id.tv_address);
			// The avatar view's id comes from com.mellatra.core.R, while the other views use the
			// app's own R.
			h.iv_userhead = (ImageView) v.findViewById(com.mellatra.core.R.id.iv_userhead);
			v.setTag(h);
		} else {
			h = (ViewHolder) v.getTag();
		}
		ECell item = getItem(position);

		// For an out-of-range position, null is returned instead of a row view.
		if (item == null) {
			return null;
		}
		h.tv_cellName.setText(item.CellName);
		h.tv_address.setText(item.RegionName + " " + item.Address);

		// The same avatar options are used for every row.
		imageLoader.displayImage(Config.getUserFaceUrl(item.CellID),
				h.iv_userhead, HeadOptions);

		return v;
	}

	class ViewHolder {
		ImageView iv_userhead;
		TextView tv_cellName;
		TextView tv_address; // 地址
	}

}
