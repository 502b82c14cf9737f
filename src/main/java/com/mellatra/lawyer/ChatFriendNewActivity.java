/*
 * Lists friend-request messages from the local chat message store: types 1101, 1102 and 1103,
 * grouped by sender. It lets the user accept pending requests. Row buttons go through
 * ListAdapter.ItemListener to the OnItemListener set in onCreate, which starts an AcceptTask. Only
 * one AcceptTask is held at a time, and the field is cleared when it finishes. A response with
 * Code 200 inserts a local friend record with Status 2, and the rows redraw from the friend store.
 * The list reloads when FriendHandler, registered with the app under (4, 10306), receives method
 * 10701, and after returning from user details.
 */
package com.mellatra.lawyer;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.markupartist.android.widget.ActionBar;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.mellatra.Config;
import com.mellatra.Fetch;
import com.mellatra.bll.ChatMessage;
import com.mellatra.bll.Friend;
import com.mellatra.model.EChatMessage;
import com.mellatra.model.EFriend;
import com.mellatra.model.EMessage;
import com.mellatra.model.ERequest;
import com.mellatra.utils.TimeHelper;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class ChatFriendNewActivity extends BaseActivity {
	/**
	 * Static so that the static FriendHandler can use it for logging.
	 */
	private static String TAG = "Friend";
	private ListAdapter adapter;
	private Friend friend;
	private ChatMessage chatmessage;
	/**
	 * Replaced by Reload; the adapter gets each new list through setData.
	 */
	private List<EChatMessage> list = new ArrayList<EChatMessage>();
	private ListView listView;

	/**
	 * Holds this activity only through a WeakReference.
	 */
	private FriendHandler friendHandler = new FriendHandler(this);

	public ImageLoader imageLoader = ImageLoader.getInstance();

	/**
	 * Built once in onCreate and reused by Reload, so every reload runs the same condition.
	 */
	private ERequest request;
	/**
	 * Non-null while an accept is running. doAccept checks it to refuse a second concurrent
	 * accept, and onDestroy cancels it.
	 */
	private AcceptTask acceptTask = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.chat_friend_new);
		ActionBar actionBar = (ActionBar) findViewById(R.id.actionBar1);

		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setHomeAction(new BackAction());
		actionBar.setTitle(getString(R.string.chat_friend_new));
		actionBar.addAction(new AddAction());

		friend = new Friend(this);
		chatmessage = new ChatMessage(this);
		request = new ERequest();
		request.UserID = app.getUserID();
		// Limits the rows to message types 1101–1103 and groups them by FromUserID.
		request.CustomCondition = "MsgType IN(1101,1102,1103) Group By FromUserID";// 只取出被申请消息
		list = chatmessage.getItems(request);
		adapter = new ListAdapter(this, list);
		// Only clicks from the doAccept button start an accept; other button ids match no case and
		// do nothing.
		adapter.setButtonListener(new OnItemListener() {

			@Override
			public void onClick(android.view.View view, EChatMessage model,
					int position) {
				switch (view.getId()) {
				case R.id.doAccept:
					doAccept(model);
					break;
				}
			}
		});
		listView = (ListView) findViewById(R.id.listView1);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Intent intent = new Intent(ChatFriendNewActivity.this,
						ChatUserDetailsActivity.class);
				intent.putExtra("UserID",
						((EChatMessage) parent.getItemAtPosition(position)).FromUserID);
				// Request code 1 is reloaded in onActivityResult whatever result the details
				// screen returns.
				ChatFriendNewActivity.this.startActivityForResult(intent, 1);
			}
		});
		// The same (4, 10306) pair is removed in onDestroy.
		app.setHandler(4, 10306, friendHandler);
	}

	@Override
	protected void onDestroy() {
		app.removeHandler(4, 10306);
		// cancel(true) interrupts a pending accept; per AsyncTask rules, a cancelled task runs
		// onCancelled instead of onPostExecute.
		if (acceptTask != null) {
			acceptTask.cancel(true);
		}
		super.onDestroy();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Any return from request code 1 triggers a reload; resultCode and data are not read.
		switch (requestCode) {
		case 1:
			Reload();
			break;
		}
	}

	/**
	 * Clicks are ignored while a previous accept is still running, because acceptTask is non-null
	 * until its onPostExecute.
	 */
	private void doAccept(EChatMessage model) {
		if (acceptTask == null) {
			acceptTask = new AcceptTask();
			acceptTask.execute(model);
		}
	}

	private class ViewHolder {
		TextView NickName, doStatus, Intro, tvTime;
		Button doAccept, doAdd, doReject;
		ImageView ivHead;
	}

	public interface OnItemListener {
		void onClick(View view, EChatMessage model, int position);
	}

	private class ListAdapter extends BaseAdapter {
		/**
		 * Set through varargs; every listener in the array is called for each button click on any
		 * row.
		 */
		private OnItemListener[] ButtonListeners;
		private LayoutInflater inflater;
		private List<EChatMessage> list;

		public void setData(List<EChatMessage> data) {
			this.list = data;
		}

		public void setButtonListener(OnItemListener... ItemListener) {
			this.ButtonListeners = ItemListener;
		}

		public ListAdapter(Context context, List<EChatMessage> list) {
			this.inflater = LayoutInflater.from(context);
			this.list = list;
		}

		public int getCount() {
			return list.size();
		}

		public EChatMessage getItem(int i) {
			return list.get(i);
		}

		public long getItemId(int i) {
			return i;
		}

		/**
		 * Hides all four status controls, then makes at most one visible, based on the sender's
		 * local friend record or, if there is none, the message type.
		 */
		public View getView(int position, View view, ViewGroup viewgroup) {
			View view1 = inflater.inflate(R.layout.chat_friend_new_item, null);
			ViewHolder holder = new ViewHolder();
			holder.NickName = (TextView) view1.findViewById(R.id.tv_nickName);
			holder.Intro = (TextView) view1.findViewById(R.id.tv_Intro);

			holder.doAdd = (Button) view1.findViewById(R.id.doAdd);
			holder.doReject = (Button) view1.findViewById(R.id.doReject);
			holder.doAccept = (Button) view1.findViewById(R.id.doAccept);
			holder.doStatus = (TextView) view1.findViewById(R.id.doStatus);
			holder.ivHead = (ImageView) view1.findViewById(R.id.iv_userhead);
			holder.tvTime = (TextView) view1.findViewById(R.id.tv_time);

			view1.setTag(holder);

			EChatMessage item = getItem(position);

			ItemListener listener = new ItemListener(position);
			holder.doAccept.setOnClickListener(listener);
			holder.doAdd.setOnClickListener(listener);
			holder.doReject.setOnClickListener(listener);

			imageLoader.displayImage(
					Config.getUserFaceUrl(item.FromUserID),
					holder.ivHead, HeadOptions);
			holder.NickName.setText(item.FromUserName);
			holder.Intro.setText(item.Body);
			// The "hh:mm" pattern is passed as given to TimeHelper.toString.
			holder.tvTime.setText(TimeHelper.toString(item.Created, "hh:mm"));
			holder.doAccept.setVisibility(View.GONE);
			holder.doStatus.setVisibility(View.GONE);
			holder.doAdd.setVisibility(View.GONE);
			holder.doReject.setVisibility(View.GONE);
			// This friend-store lookup runs for every row on the UI thread. A non-null result
			// overrides the message type when choosing the row state.
			EFriend _friend = friend.getItem(app.getUserID(), item.FromUserID);
			if (_friend == null) {// 未添加
				// With no friend record: 1101 shows the Accept button, 1102 shows the added label
				// and 1103 shows the rejected label.
				switch (item.MsgType) {
				case 1101:
					holder.doAccept.setVisibility(View.VISIBLE);
					break;
				case 1102:
					holder.doStatus.setVisibility(View.VISIBLE);
					holder.doStatus.setText(getString(R.string.chat_friend_isadd));
					break;
				case 1103:
					holder.doStatus.setVisibility(View.VISIBLE);
					holder.doStatus.setText(getString(R.string.chat_friend_isreject));
					break;
				}
			} else {// 已添加
				// With a friend record: Status 2 shows added, 3 shows rejected, and any other
				// value shows waiting for verification. For example, after AcceptTask inserts
				// Status 2, the next redraw replaces that row's Accept button with the added
				// label.
				if (_friend.Status == 2) {
					holder.doStatus.setVisibility(View.VISIBLE);
					holder.doStatus.setText(getString(R.string.chat_friend_isadd));
				} else if (_friend.Status == 3) {
					holder.doStatus.setVisibility(View.VISIBLE);
					holder.doStatus.setText(getString(R.string.chat_friend_isreject));
				} else {
					holder.doStatus.setVisibility(View.VISIBLE);
					holder.doStatus.setText(getString(R.string.chat_friend_wait_verify));
				}
			}

			return view1;
		}

		/**
		 * Captures the row position when the row is bound and looks up the model only on click, so
		 * it reads whatever the current list holds at that index.
		 */
		class ItemListener implements View.OnClickListener {
			private int m_position;

			public ItemListener(int pos) {
				m_position = pos;
			}

			public void onClick(View v) {
				if (ButtonListeners != null) {
					EChatMessage model = getItem(m_position);
					for (OnItemListener item : ButtonListeners) {
						item.onClick(v, model, m_position);
					}
				}
			}
		}
	}

	public class AddAction extends ActionBar.AbstractAction {
		public AddAction() {
			super(R.drawable.icon_add_friend);
		}

		@Override
		public void performAction(View view) {
			Intent intent = new Intent(ChatFriendNewActivity.this,
					ChatFriendAddActivity.class);
			ChatFriendNewActivity.this.startActivity(intent);
		}
	}

	static class FriendHandler extends Handler {
		WeakReference<Context> context;

		FriendHandler(Context context) {
			this.context = new WeakReference<Context>(context);
		}

		@Override
		public void handleMessage(Message msg) {
			Fetch.Debug(TAG, "收到消息");
			ChatFriendNewActivity act = (ChatFriendNewActivity) context.get();
			Bundle bun = msg.getData();
			// Logs every key in the message bundle before reading Method.
			Set<String> key = bun.keySet();
			for (String str : key) {
				Fetch.Debug(TAG, str);
			}
			int Method = bun.getInt("Method");

			Fetch.Debug("Friend", "方法" + Method);
			switch (Method) {
			// Method 10701 reloads the request list.
			case 10701:
				act.Reload();
				break;
			default:
				break;
			}
		}
	}

	public class AcceptTask extends AsyncTask<EChatMessage, Void, Boolean> {
		EMessage msg = null;
		int FromUserID = 0;

		@Override
		protected Boolean doInBackground(EChatMessage... params) {
			// The accept call runs on the background thread; a null response makes the task return
			// false and show nothing.
			msg = friend.doAccept(app.getUserID(), params[0].FromUserID);
			FromUserID = params[0].FromUserID;
			if (msg != null) {
				return true;
			} else {
				return false;
			}
		}

		@Override
		protected void onPostExecute(final Boolean result) {
			// Cleared first, so a new accept can start whatever the outcome.
			acceptTask = null;
			if (result) {
				// The server message is shown for any non-null response, including non-200 codes.
				showMessage(msg.Message);
				// Only Code 200 writes the local friend record. Status 2 matches the added label
				// in getView, and FriendID comes from msg.ItemID.
				if (msg.Code == 200) {
					EFriend item = new EFriend();
					item.UserID = app.getUserID();
					item.PeerUserID = FromUserID;
					item.Status = 2;
					item.FriendID = msg.ItemID;
					item.Created = TimeHelper.getDate();
					item.Updated = item.Created;
					friend.Insert(item);
					// The list is unchanged; the redraw makes getView run its friend lookup again,
					// which now finds the inserted record.
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Reruns the stored request and hands the new list to the adapter.
	 */
	private void Reload() {
		Fetch.Debug("Friend", "重新加载");
		list = chatmessage.getItems(request);
		adapter.setData(list);
		adapter.notifyDataSetChanged();
	}
}
