/*
 * Lists task log entries with their body and creation time in recycled rows, mapping each log type
 * code to a label through a fixed table.
 */
package com.mellatra.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.mellatra.lawyer.R;
import com.mellatra.model.ETaskLog;
import com.mellatra.utils.TimeHelper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LogAdapter extends BaseAdapter {
	private Context mContext;
	private List<ETaskLog> arrays = null;
	@SuppressLint("UseSparseArrays")
	public Map<Integer, String> m_Types = new HashMap<Integer, String>();

	public LogAdapter(Context context, List<ETaskLog> mBuffer) {
		this.mContext = context;
		this.arrays = mBuffer;
		m_Types.put(1, "系统");
		m_Types.put(2, "律师");
		m_Types.put(3, "律所");
		m_Types.put(4, "管理员");
	}

	/**
	 * Codes with no label, such as 0 or 5, show as "-".
	 */
	public String getType(int LogType) {
		String _name = this.m_Types.get(LogType);

		if (TextUtils.isEmpty(_name))
			_name = "-";

		return _name;
	}

	/**
	 * Appends to the list given to the constructor, so the caller's list grows too, and redraws at
	 * once.
	 */
	public void AddItem(ETaskLog item) {
		arrays.add(item);
		this.notifyDataSetChanged();
	}

	public int getCount() {
		return this.arrays.size();
	}

	public ETaskLog getItem(int position) {
		return this.arrays.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup arg2) {
		ViewHolder viewHolder = null;
		if (convertView == null) {
			viewHolder = new ViewHolder();
			convertView = LayoutInflater.from(this.mContext).inflate(
					R.layout.log_item, null);
			viewHolder.vLogTitle = (TextView) convertView
					.findViewById(R.id.log_title);
			viewHolder.vLogTime = (TextView) convertView
					.findViewById(R.id.log_time);
			viewHolder.vLogType = (TextView) convertView
					.findViewById(R.id.log_type);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}

		ETaskLog item = this.getItem(position);
		
		viewHolder.vLogTitle.setText(item.Body);
		// The time is formatted with the pattern "[MM-dd HH:mm]".
		viewHolder.vLogTime.setText(TimeHelper.toString(item.Created, "[MM-dd HH:mm]"));
		viewHolder.vLogType.setText(getType(item.LogType));
		
		// The type text is set and then hidden on every bind, so only the title and time are
		// visible.
		viewHolder.vLogType.setVisibility(View.GONE);
		
		return convertView;
	}

	static final class ViewHolder {
		TextView vLogTime;
		TextView vLogTitle;
		TextView vLogType;
	}

}
