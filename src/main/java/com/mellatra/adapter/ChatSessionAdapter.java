/*
 * Lists chat sessions, each showing the other user's avatar, a title, an intro, a relative time
 * computed from Updated by TimeHelper.twoDateDistance, and an unread badge. The list is kept by
 * reference. AddMessage appends and notifies observers, while setData only swaps the list, so a
 * refresh needs notifyDataSetChanged. Recycled rows reuse their ViewHolder from the view tag.
 */
package com.mellatra.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.mellatra.Config;
import com.mellatra.lawyer.R;
import com.mellatra.model.EChatSession;
import com.mellatra.utils.TimeHelper;
import com.mellatra.widget.BaseAdapter;

import java.util.List;

public class ChatSessionAdapter extends BaseAdapter{

	/**
	 * Must be set to a non-null list before getCount is called.
	 */
	private List<EChatSession> data = null;
	private Context mContext;

	public ChatSessionAdapter(Context mContext, List<EChatSession> data) {
		this.mContext = mContext;
		this.data = data;
	}
	public void setUserID(int UserID){
	}
	public void setData(List<EChatSession> data) {
		this.data = data;
	}

	@Override
	public int getCount() {
		return data.size();
	}

	@Override
	public EChatSession getItem(int position) {
		return (position >= 0 && position < data.size()) ? data.get(position)
				: null;
	}

	@Override
	public long getItemId(int position) {
		// The id is the position, so ids shift when items are inserted.
		return position;
	}

	/**
	 * Adds to the caller's list as well, since the list is shared.
	 */
	public void AddMessage(EChatSession msg) {
		data.add(msg);
		notifyDataSetChanged();
	}
	@Override
	public View getView(int position, View convertView, ViewGroup arg2) {
		View v = convertView;
		ViewHolder vh;
		final EChatSession item = getItem(position);
		if (v == null) {
			v = LayoutInflater.from(mContext).inflate(
					R.layout.chatting_list_item, null);

			vh = new ViewHolder();
			vh.vTitle = (TextView) v.findViewById(R.id.chat_title);
			vh.vIntro = (TextView) v.findViewById(R.id.chat_intro);
			vh.vTime = (TextView) v.findViewById(R.id.chat_time);
			vh.vNewMsg = (TextView) v.findViewById(R.id.chat_new_msg);

			vh.vUserHead = (ImageView) v.findViewById(R.id.userhead);

			v.setTag(vh);

		} else {
			vh = (ViewHolder) v.getTag();
		}

		// A null item leaves a recycled row showing its previous contents.
		if (item != null) {
			imageLoader.displayImage(
					Config.getUserFaceUrl(item.DestUserID),
					vh.vUserHead, HeadOptions);

			vh.vTitle.setText(item.Title);
			vh.vIntro.setText(item.Intro);
			vh.vTime.setText(TimeHelper.twoDateDistance(item.Updated));
			int newMsg = item.NewMsg;
			// The badge shows only counts of at least 1: 0 hides it, and 3 shows "3".
			if (newMsg < 1) {
				vh.vNewMsg.setVisibility(View.GONE);
			} else {
				vh.vNewMsg.setText(String.valueOf(item.NewMsg));
				vh.vNewMsg.setVisibility(View.VISIBLE);
			}
		}
		return v;
	}

	static final class ViewHolder {
		public TextView vTitle; // 标题
		public TextView vIntro; // 简介
		public TextView vTime; // 时间
		public TextView vNewMsg; // 新消息
		public ImageView vUserHead; // 头像
	}
}
