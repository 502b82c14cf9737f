/*
 * One chat conversation, either with a single peer or within a group, chosen by intent extras.
 * Init builds the view holder, resolves the peer's name locally or remotely, sets up a paged
 * ERequest, loads the first page into the adapter and marks the session read. Incoming messages
 * reach the handler registered with the application under the keys 8 and 10307 and are appended
 * when they belong to this conversation; pulling down loads further pages. Sent messages are
 * stored and shown at once, then transmitted by a background SendTask.
 */
package com.mellatra.lawyer;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import com.markupartist.android.widget.ActionBar;
import com.mellatra.Fetch;
import com.mellatra.adapter.ChatMessageAdapter;
import com.mellatra.bll.ChatMessage;
import com.mellatra.bll.UserInfo;
import com.mellatra.model.EChatMessage;
import com.mellatra.model.EMessage;
import com.mellatra.model.ERequest;
import com.mellatra.model.EUserInfo;
import com.mellatra.utils.TimeHelper;
import com.mellatra.widget.PullDownListView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ChatDialogActivity extends BaseActivity {
	private static final String TAG = "ChatDialog";

	private ViewHolder viewHolder;

	private List<EChatMessage> list = new ArrayList<EChatMessage>();

	private ChatMessage message;
	private ERequest request;
	private UserInfo userinfo;
	private EUserInfo FromUserInfo;

	private int DestUserID;
	private int GroupID;
	private String DestUserName;
	private int SessionID;

	public void AddMessage(long MessageID) {
		viewHolder.adapter.AddMessage(message.getItem(MessageID));
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.chat_dialog);

		// Registered under the same pair of keys that onDestroy removes, so the application stops
		// delivering to this activity once it is destroyed.
		app.setHandler(8, 10307, handler);
		Init();
	}

	@Override
	protected void onDestroy() {
		app.removeHandler(8, 10307);
		super.onDestroy();
	}

	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			Fetch.Debug(TAG, "收到新消息");
			Bundle bun = msg.getData();
			// Push and polling hand over the message itself.
			if (msg.obj instanceof EChatMessage) {
				EChatMessage m = (EChatMessage) msg.obj;
				bun.putInt("Method", 5101);
				bun.putLong("MessageID", m.MessageID);
				bun.putLong("FromUserID", m.FromUserID);
				bun.putLong("GroupID", m.GroupID);
			}
			if (bun.get("Method") != null) {
				Fetch.Debug("Message", "收到新消息 +" + bun.getLong("GroupID"));
				switch (bun.getInt("Method")) {
				// 5101 means a new message. It is appended only if it belongs to this group or
				// comes from this peer outside any group.
				case 5101:
					// Example: in group 12 any message with GroupID 12 is added whoever sent it;
					// outside a group (GroupID 0) with DestUserID 7, only a message with GroupID 0
					// and FromUserID 7 is added.
					if (GroupID > 0 ? GroupID == bun.getLong("GroupID")
							: bun.getLong("GroupID") == 0 && DestUserID == bun.getLong("FromUserID")) {
						AddMessage(bun.getLong("MessageID"));
					}
					break;
				default:
					break;
				}
			}
		}
	};

	/**
	 * Arrays.sort on the Object array relies on the natural ordering of EChatMessage, so it must
	 * implement Comparable; the sorted items are copied back so the same list object is kept.
	 */
	private void Sort() {
		Object[] _array = list.toArray();
		Arrays.sort(_array);
		list.clear();
		for (Object _item : _array) {
			list.add((EChatMessage) _item);
		}
	}

	private Handler mHandler = new Handler();

	private class OnRefreshListioner implements
			PullDownListView.OnRefreshListioner {

		@Override
		public void onRefresh() {
			// The work is posted 500 ms later on the main thread; once CurrentPage has reached
			// PageCount nothing is loaded and the spinner is just closed.
			mHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					if (request.CurrentPage >= request.PageCount) {
						viewHolder.pullDownView.onRefreshComplete();
					} else {
						request.CurrentPage++;
						// The next page is inserted at the top and the whole list re-sorted, e.g.
						// page 2 of ten messages joins the ten already shown.
						list.addAll(0, message.getItems(request));
						Sort();
						viewHolder.adapter.notifyDataSetChanged();
						viewHolder.pullDownView.onRefreshComplete();
						mHandler.postDelayed(new Runnable() {
							@Override
							public void run() {
								viewHolder.listView.setSelection(0);
							}
						}, 1);

					}
				}
			}, 500);
		}

		@Override
		public void onLoadMore() {

		}
	}

	/**
	 * 订单信息
	 */
	private class OrderInfoBar extends ActionBar.AbstractAction {
		public OrderInfoBar() {
			super(R.drawable.icon_order_demand);
		}

		@Override
		public void performAction(View view) {
			// The chat's GroupID doubles as the TaskID sent with Method 3002; the action bar
			// offers this only when GroupID is above 0, as Init decides.
			Bundle data = new Bundle();
			data.putInt("TaskID", GroupID);
			data.putInt("Method", 3002);
			SendMessage(2, data);
		}
	}

	private void Init() {
		// ViewHolder comes first because the title, action bar and adapter below all use it, and
		// its field initialisers look views up, so setContentView must already have run.
		viewHolder = new ViewHolder();
		viewHolder.pullDownView.setRefreshListioner(new OnRefreshListioner());

		DestUserID = getIntent().getIntExtra("DestUserID", 0);
		GroupID = getIntent().getIntExtra("GroupID", 0);
		SessionID = getIntent().getIntExtra("SessionID", 0);
		DestUserName = getIntent().getStringExtra("DestUserName");

		viewHolder.actionBar.setTitle(DestUserName);

		userinfo = new UserInfo(this);
		// UserID>0查询
		if (DestUserID > 0) {
			// A locally cached profile is used if present; otherwise it is fetched in the
			// background and the title shows DestUserName until it arrives.
			FromUserInfo = userinfo.getItem(DestUserID);
			if (FromUserInfo != null) {
				LoadFromUserInfo(FromUserInfo);
			} else {
				GetUserInfo(DestUserID);
			}
		}
		if (GroupID > 0) {
			viewHolder.actionBar.addAction(new OrderInfoBar());
		}

		message = new ChatMessage(this);
		request = new ERequest();

		// Pages hold 10 messages and start at page 1, which onRefresh later raises;
		// CustomCondition limits the query to message types 1, 2 and 3.
		request.GroupID = GroupID;
		request.FromUserID = DestUserID;
		request.PageSize = 10;
		request.CurrentPage = 1;
		request.UserID = app.getUserID();
		request.CustomCondition = "MsgType IN(1,2,3)";

		Reload();

		// With no SessionID extra (0 by default) the session is looked up from user, peer and
		// group, and marked read only if one is found.
		if (SessionID < 1) {
			SessionID = message.session.getSessionID(app.getUserID(),
					DestUserID, GroupID);
		}
		if (SessionID > 0) {
			message.session.setRead(SessionID);
		}
		setResult(10602);
	}

	private void Reload() {
		// list is replaced by the query result, so the adapter has to be given the new list with
		// setData; selecting size minus 1 scrolls to the last item after sorting.
		list = message.getItems(request);
		Sort();
		viewHolder.adapter.setData(list);
		viewHolder.adapter.notifyDataSetChanged();
		viewHolder.listView.setSelection(list.size() - 1);
	}

	final class ViewHolder {
		public EditText vMessage = (EditText) findViewById(R.id.sendmessage);
		public Button vBtnSend = (Button) findViewById(R.id.btn_send);
		public View vInclude1 = findViewById(R.id.include1);

		public ActionBar actionBar;
		public PullDownListView pullDownView;
		public ListView listView;
		public ChatMessageAdapter adapter;

		public ViewHolder() {
			vInclude1.setVisibility(View.VISIBLE);
			actionBar = (ActionBar) findViewById(R.id.actionBar1);
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setHomeAction(new BackAction());

			pullDownView = (PullDownListView) findViewById(R.id.pullDownListView1);
			pullDownView.OnRefreshToTop = true;
			listView = pullDownView.mListView;
			adapter = new ChatMessageAdapter(ChatDialogActivity.this, list);
			adapter.setUserID(app.getUserID());
			adapter.setButtonListeners(new ChatMessageAdapter.OnItemListener() {

				@Override
				public void onClick(View v, EChatMessage model, int position) {
					Intent intent = new Intent(ChatDialogActivity.this,
							ChatUserDetailsActivity.class);
					// Tapping a bubble opens the sender's details when the current user is its
					// recipient, otherwise the current user's own, e.g. user 5 tapping a message
					// from 9 to 5 opens user 9.
					intent.putExtra(
							"UserID",
							app.getUserID() == model.ToUserID ? model.FromUserID
									: app.getUserID());
					startActivity(intent);
				}
			});

			pullDownView.setMore(false);
			listView.setAdapter(adapter);

			vBtnSend.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					SendMsg(vMessage.getText().toString());
				}
			});
		}
	}

	private void SendMsg(String msg) {
		if (!TextUtils.isEmpty(msg)) {
			EChatMessage data = new EChatMessage();
			data.MsgID = System.currentTimeMillis();
			data.MessageID = System.currentTimeMillis();
			data.setFromUserID(app.getUserID());
			data.setFromUserName(user_shp.getString("RealName", ""));
			data.setToUserID(DestUserID);
			data.setToUserName(DestUserName);
			data.setGroupID(GroupID);
			data.DataType = 2;
			data.setMsgType(3);
			data.setBody(msg);
			data.setCreated(TimeHelper.getDate());
			data.Title = FromUserInfo != null ? FromUserInfo.RealName : "-";
			// The message is saved locally and shown before any network call, so it appears even
			// if sending then fails.
			message.Add(data);

			viewHolder.adapter.AddMessage(data);
			viewHolder.vMessage.setText("");
			viewHolder.listView.setSelection(viewHolder.adapter.getCount() - 1);
			// A message typed while a send is in flight is stored and shown, and sent by its own
			// task.
			if (sendTask == null) {
				sendTask = new SendTask();
				sendTask.execute(data);
			} else {
				new SendTask().execute(data);
			}
		}
	}

	private SendTask sendTask = null;

	private class SendTask extends AsyncTask<EChatMessage, Void, Boolean> {
		EMessage msg = null;
		EChatMessage data = null;

		@Override
		protected Boolean doInBackground(EChatMessage... params) {
			Boolean b = false;
			try {
				data = params[0];
				msg = message.SendMessage(data);

				b = true;
			} catch (Exception e) {
				msg = new EMessage();
				msg.Code = 500;
				msg.Message = e.getMessage();
			}
			return b;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			// Clearing sendTask lets the next SendMsg reuse the field; a Method 5101 bundle is
			// then passed to SendMessage with 8, the first key the handler is registered under.
			sendTask = null;
			showMessage(msg.Message);
			Bundle bun = new Bundle();
			bun.putInt("Method", 5101);
			SendMessage(8, bun);
		}
	}

	private void LoadFromUserInfo(EUserInfo model) {
		viewHolder.actionBar.setTitle(model.RealName);
	}

	public void GetUserInfo(final int FromUserID) {
		// The progress bar shows while the profile is fetched; only a non-null result is stored
		// with Insert and, for a positive ID, becomes FromUserInfo and the title.
		viewHolder.actionBar.setProgressBarVisibility(View.VISIBLE);
		new AsyncTask<Context, Void, Boolean>() {
			EUserInfo model = null;

			@Override
			protected Boolean doInBackground(Context... params) {
				Boolean b;
				try {
					model = userinfo.getRemoteItem(FromUserID);
					b = model != null ? true : false;

				} catch (Exception e) {
					Fetch.Debug(TAG, e.getMessage());
					b = false;
				}
				return b;
			}

			@Override
			protected void onPostExecute(Boolean result) {
				viewHolder.actionBar.setProgressBarVisibility(View.GONE);
				if (result) {
					userinfo.Insert(model);
					if (FromUserID > 0) {
						FromUserInfo = model;
						LoadFromUserInfo(FromUserInfo);
					}
				}
			}
		}.execute(this, null, null);
	}
}
