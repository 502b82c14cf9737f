/*
 * Supplies rows for an Android list or grid from a list of EColumn entries. Each row shows the
 * entry's Title and, while icon loading is on, a top drawable looked up by name from the entry's
 * ColumnID. Rows are recycled through a holder stored as the view's tag, so the text view is
 * looked up only once per inflated row.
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
import com.mellatra.model.EColumn;

import java.util.List;

public class ColumnAdapter extends BaseAdapter {
	private Activity context;
	private List<EColumn> items;
	private int layout;
	Resources resources;
	public ColumnAdapter(Activity context, List<EColumn> items) {
		this.context = context;
		this.items = items;
		resources=context.getResources();
	}

	public ColumnAdapter(Activity context, List<EColumn> items, int layout,
			int Height) {
		this.context = context;
		this.items = items;
		this.layout = layout;
		resources=context.getResources();
	}

	/**
	 * Only swaps the list reference; nothing here calls notifyDataSetChanged, so the caller must
	 * do that.
	 */
	public void setData(List<EColumn> data) {
		this.items = data;
	}

	public int getCount() {
		return items.size();
	}

	public Object getItem(int position) {
		return items.get(position);
	}

	public long getItemId(int position) {
		return 0;
	}

	/**
	 * A value of 0 or less makes getView fall back to R.layout.column_item.
	 */
	public void setLayout(int item_layout) {
		layout = item_layout;
	}

	public void setLoadIcon(boolean val) {
		LoadIcon = val;
	}

	private boolean LoadIcon = true;

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		LayoutInflater mInflater = context.getLayoutInflater();
		ViewHolder holder;
		if (convertView == null) {
			convertView = mInflater.inflate(
					layout > 0 ? layout : R.layout.column_item, null);
			
			holder = new ViewHolder();
			holder.vName = (TextView) convertView.findViewById(R.id.column_name);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		 EColumn item = items.get(position);
		 if (item != null) {
		        holder.vName.setText(item.Title);
		        if(LoadIcon){
			        // getIdentifier returns 0 when no drawable has the built name (for ColumnID 7
			        // that is sortlist_icon7), so columns without such a resource get no icon set
			        // here.
			        int iconid= resources.getIdentifier("sortlist_icon"+item.ColumnID, "drawable", "com.mellatra.lawyer");
			        if(iconid>0){
			        	holder.vName.setCompoundDrawablesWithIntrinsicBounds(0, iconid, 0, 0);
			        }
				}
		 }
		return convertView;
	}

	public class ViewHolder {
		public ImageView vIcon;
		public TextView vName;
	}

	
}
