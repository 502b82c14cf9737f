/*
 * Renders service types as rows showing each type's name with an icon above the text, found by a
 * drawable named icon_st_ plus the type id. Rows are recycled through a ViewHolder kept as the
 * view's tag.
 */
package com.mellatra.adapter;

import android.app.Activity;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.mellatra.lawyer.R;
import com.mellatra.model.EServiceType;

import java.util.List;

public class ServiceTypeAdapter extends BaseAdapter {
	private Activity context;
	private List<EServiceType> items;
	Resources resources;

    public void setData(List<EServiceType> data){
        // Replaces the list without notifying observers.
        this.items=data;

    }

	public ServiceTypeAdapter(Activity context, List<EServiceType> items) {
		this.context = context;
		this.items = items;
		resources = context.getResources();
	}

	public ServiceTypeAdapter(Activity context, List<EServiceType> items,
			int layout, int Height) {
		this.context = context;
		this.items = items;
		resources = context.getResources();

	}

	public int getCount() {
		return items.size();
	}

	public Object getItem(int position) {
		return items.get(position);
	}

	public long getItemId(int position) {
		// Every row reports id 0.
		return 0;
	}

	public class ViewHolder {

		public TextView vName;
		public ImageView vIcon;

	}

	@Override
	public View getView(int position, View convertView, ViewGroup arg2) {
		ViewHolder holder;
		LayoutInflater mInflater = context.getLayoutInflater();
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.column_item, null);
			holder = new ViewHolder();
			holder.vName = (TextView) convertView
					.findViewById(R.id.column_name);
			convertView.setTag(holder);
		} else
			holder = (ViewHolder) convertView.getTag();

		EServiceType item = items.get(position);
		if (item != null) {

			holder.vName.setText(item.Name);
			// getIdentifier gives 0 when no such drawable exists; the else branch then clears an
			// icon a recycled row may still show. The intrinsic-bounds variant sizes the icon
			// itself, so no setBounds is needed.
			int iconid = resources.getIdentifier(
					"icon_st_" + item.TypeID, "drawable", 
					context.getPackageName());
			if (iconid > 0) {
				holder.vName
						.setCompoundDrawablesWithIntrinsicBounds(0, iconid, 0,
								0);
			} else {
				holder.vName.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
			}
		}
		return convertView;
	}

}
