package com.mellatra.im;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.markupartist.android.widget.ActionBar;
import com.mellatra.adapter.ChatMessageAdapter;
import com.mellatra.bll.ChatMessage;
import com.mellatra.lawyer.BaseActivity;
import com.mellatra.lawyer.ChatUserDetailsActivity;
import com.mellatra.lawyer.R;
import com.mellatra.model.EChatMessage;
import com.mellatra.model.ERequest;
import com.mellatra.utils.TimeHelper;
import com.mellatra.widget.PullDownListView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Base of the chat dialogs: one conversation with DestUserID (or a group), of one DataType and
 * ItemID, kept in the local ChatMessage store. The subclass sets a layout holding actionBar1,
 * pullDownListView1, sendmessage and btn_send, then calls Init().
 */
public abstract class AbstractDialog extends BaseActivity {
	public interface OnNewMessage {
		/** A message of this conversation arrived and was added. */
		void doReceive(EChatMessage model);

		/** A message of another conversation arrived. */
		void doNewMessage(EChatMessage model);
	}

	public int ItemID;
	public int DestUserID;
	public int SessionID;
	public int GroupID;
	public int DataType;
	public String DestUserName;
	public OnNewMessage onNewMessage;

	private ChatMessage message;
	private ERequest request;
	private List<EChatMessage> list = new ArrayList<EChatMessage>();
	private ChatMessageAdapter adapter;
	private PullDownListView pullDownView;
	private ListView listView;
	private EditText vMessage;

	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (!(msg.obj instanceof EChatMessage)) {
				return;
			}
			EChatMessage model = (EChatMessage) msg.obj;
			boolean mine = GroupID > 0 ? model.GroupID == GroupID
					: model.FromUserID == DestUserID && model.GroupID == 0
							&& model.DataType == DataType && model.ItemID == ItemID;
			if (mine) {
				if (!adapter.exists(model.MessageID)) {
					AddMessage(model);
				}
				markRead();
				if (onNewMessage != null) {
					onNewMessage.doReceive(model);
				}
			} else if (onNewMessage != null) {
				onNewMessage.doNewMessage(model);
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		message = ChatMessage.getInstance(this);
	}

	/**
	 * Reads the extras, binds the views and loads the newest page of the conversation.
	 */
	protected void Init() {
		Intent intent = getIntent();
		DestUserID = intent.getIntExtra("DestUserID", 0);
		DestUserName = intent.getStringExtra("DestUserName");
		GroupID = intent.getIntExtra("GroupID", 0);
		ItemID = intent.getIntExtra("ItemID", 0);
		// Plain chat is DataType 2.
		DataType = intent.getIntExtra("DataType", 2);

		String title = intent.getStringExtra("Title");
		if (TextUtils.isEmpty(title)) {
			title = TextUtils.isEmpty(DestUserName) ? userinfo.getRealName(DestUserID) : DestUserName;
		}
		ActionBar actionBar = (ActionBar) findViewById(R.id.actionBar1);
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setHomeAction(new BackAction());
		actionBar.setTitle(title);

		adapter = new ChatMessageAdapter(this, list);
		adapter.setUserID(app.getUserID());
		adapter.setButtonListeners(new ChatMessageAdapter.OnItemListener() {
			@Override
			public void onClick(View v, EChatMessage model, int position) {
				Intent i = new Intent(AbstractDialog.this, ChatUserDetailsActivity.class);
				i.putExtra("UserID", model.FromUserID);
				startActivity(i);
			}
		});
		pullDownView = (PullDownListView) findViewById(R.id.pullDownListView1);
		pullDownView.OnRefreshToTop = true;
		pullDownView.setMore(false);
		pullDownView.setRefreshListioner(new PullDownListView.OnRefreshListioner() {
			@Override
			public void onRefresh() {
				// Pulling down adds the next older page until none is left.
				if (request.CurrentPage < request.PageCount) {
					request.CurrentPage++;
					list.addAll(message.getItems(request));
					Collections.sort(list);
					adapter.notifyDataSetChanged();
					listView.setSelection(0);
				}
				pullDownView.onRefreshComplete();
			}

			@Override
			public void onLoadMore() {
			}
		});
		listView = pullDownView.mListView;
		listView.setAdapter(adapter);

		vMessage = (EditText) findViewById(R.id.sendmessage);
		findViewById(R.id.btn_send).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String body = vMessage.getText().toString();
				if (!TextUtils.isEmpty(body)) {
					EChatMessage data = new EChatMessage();
					data.setMsgType(3);
					data.setBody(body);
					SendMsg(data);
					message.Add(data);
					AddMessage(data);
					vMessage.setText("");
				}
			}
		});

		request = new ERequest();
		request.UserID = app.getUserID();
		request.GroupID = GroupID;
		request.FromUserID = DestUserID;
		request.IntKeyword3 = DataType;
		request.IntKeyword4 = ItemID;
		request.PageSize = 10;
		request.CurrentPage = 1;
		list.addAll(message.getItems(request));
		Collections.sort(list);
		adapter.notifyDataSetChanged();
		listView.setSelection(list.size() - 1);
		markRead();
	}

	private void markRead() {
		if (SessionID < 1) {
			SessionID = message.session.getSessionID(app.getUserID(), DestUserID, GroupID,
					DataType, ItemID);
		}
		if (SessionID > 0) {
			message.session.setRead(SessionID);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// While open, this conversation gets no pop-up for its own messages.
		app.HashData.put("ChatTag", String.format("%1$s%2$s%3$s%4$s", DestUserID, GroupID,
				DataType, ItemID));
		app.setHandler(8, 10309, handler);
	}

	@Override
	protected void onPause() {
		super.onPause();
		app.HashData.remove("ChatTag");
		app.removeHandler(8, 10309);
	}

	public ChatMessageAdapter getAdapter() {
		return adapter;
	}

	/** Shows a message at the end of the conversation. */
	public void AddMessage(EChatMessage model) {
		adapter.AddMessage(model);
		listView.setSelection(adapter.getCount() - 1);
	}

	/**
	 * Addresses the message to this conversation and sends it; storing and showing it is left to
	 * the caller.
	 */
	public void SendMsg(EChatMessage model) {
		model.MsgID = System.currentTimeMillis();
		model.MessageID = model.MsgID;
		model.setFromUserID(app.getUserID());
		model.setFromUserName(user_shp.getString("RealName", ""));
		model.setToUserID(DestUserID);
		model.setToUserName(DestUserName);
		model.setGroupID(GroupID);
		model.DataType = DataType;
		model.ItemID = ItemID;
		model.setCreated(TimeHelper.getDate());
		onBeginSend(model);
		adapter.SendContent(model);
	}

	/** Called just before a message goes out, to add data of the subclass. */
	protected void onBeginSend(EChatMessage model) {
	}
}
