/*
 * Supplies list rows for phone contacts, showing each contact's name and an action label whose
 * text, color and icon depend on the contact's Status. getView inflates a new row on every call
 * rather than reusing convertView, then fills a ViewHolder and stores it as the row's tag.
 */
package com.mellatra.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.mellatra.lawyer.R;
import com.mellatra.model.EPhoneContact;

import java.util.List;

public class PhoneContactAdapter extends BaseAdapter {
	private Context context;
	private List<EPhoneContact> data;

	public PhoneContactAdapter(Context context, List<EPhoneContact> data) {
		super();
		this.context = context;
		this.data = data;
	}

	@Override
	public int getCount() {
		return data.size();
	}

	@Override
	public EPhoneContact getItem(int position) {
		return data.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Every position reports id 0, so item ids do not tell rows apart.
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		EPhoneContact contact = getItem(position);
		convertView = LayoutInflater.from(context).inflate(
	            R.layout.phone_contact_item,null);
		
		ViewHolder holder = new ViewHolder();
		holder.vName = (TextView) convertView.findViewById(R.id.textView1);
		holder.vButton = (TextView) convertView.findViewById(R.id.textView2);
		holder.vName.setText(contact.Name);
		convertView.setTag(holder);
		// Status 3 gives a gray label with no icon, 1 gives a green label with an add icon on the
		// left, and any other value gives a black label with no icon.
		switch (contact.Status) {
		case 3:{
			holder.vButton.setCompoundDrawables(null,null,null,null);
			holder.vButton.setText("已添加");
			holder.vButton.setTextColor(context.getResources().getColor(com.mellatra.core.R.color.gray));
		}
			break;
		
		case 1:{
			Drawable icon=context.getResources().getDrawable(R.drawable.icon_add2);
			// setCompoundDrawables draws with the drawable's own bounds, so without this call the
			// icon would have zero size; here it is 32 by 32 pixels.
			icon.setBounds(0, 0, 32, 32);
			holder.vButton.setCompoundDrawables(icon,null,null,null);
			holder.vButton.setText("添加");
			holder.vButton.setTextColor(context.getResources().getColor(com.mellatra.core.R.color.green));
		}
			break;
		default:{
			holder.vButton.setCompoundDrawables(null,null,null,null);
			holder.vButton.setText("邀请");
			holder.vButton.setTextColor(context.getResources().getColor(com.mellatra.core.R.color.black));
		}
			break;
		}

		return convertView;
	}

	final static class ViewHolder {
		TextView vName;
		TextView vButton;
	}

}
