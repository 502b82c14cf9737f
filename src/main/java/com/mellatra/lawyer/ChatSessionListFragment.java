/*
 * Shows the user's chat sessions from the local ChatSession store and opens ChatDialogActivity for
 * a tapped session. The list reloads on every start, when the handler registered under (8, 10308)
 * receives an EChatMessage or Method 5101, and when the dialog returns result code 10602. onCreate
 * loads the first list and registers the handler, while onCreateView builds the adapter that
 * Reload writes into.
 */
package com.mellatra.lawyer;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.mellatra.Fetch;
import com.mellatra.adapter.ChatSessionAdapter;
import com.mellatra.bll.ChatSession;
import com.mellatra.model.EChatMessage;
import com.mellatra.model.EChatSession;

import java.util.ArrayList;
import java.util.List;

public class ChatSessionListFragment extends BaseFragment {
	private ChatSession session;
	private ListView mListView;
	private ChatSessionAdapter adapter;
	/**
	 * Filled in onCreate and handed to the adapter in onCreateView; Reload later replaces it.
	 */
	private List<EChatSession> list = new ArrayList<EChatSession>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Registered here and removed with the same (8, 10308) pair in onDestroy.
		app.setHandler(8, 10308, MessageHandler);
		session = new ChatSession(getActivity());
		list = session.getItems(app.getUserID(), 2);
	}

	/**
	 * 消息处理
	 */
	@SuppressLint("HandlerLeak")
	public Handler MessageHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Bundle.getInt returns 0 when "Method" is missing, which matches no case, so the
			// message is ignored.
			int Method = msg.obj instanceof EChatMessage ? 5101 : msg.getData().getInt("Method");
			switch (Method) {
			// Method 5101 (or a pushed message) reloads the session list.
			case 5101:
				Reload();
				break;
			}

		};
	};

	@Override
	public void onStart() {
		super.onStart();
		Reload();
	}

	/**
	 * Uses adapter, so it can only run after onCreateView has built it.
	 */
	public void Reload() {
		Fetch.Debug("FragmentMsgList", "重新加载数据");
		list = session.getItems(app.getUserID(), 2);
		adapter.setData(list);
		adapter.notifyDataSetChanged();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.message_list, container, false);

		mListView = (ListView) view.findViewById(R.id.list);
		adapter = new ChatSessionAdapter(getActivity(), list);
		adapter.setUserID(app.getUserID());
		mListView.setAdapter(adapter);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					final long id) {
				EChatSession item = (EChatSession) parent.getItemAtPosition(position);

				Intent intent = new Intent(getActivity(), ChatDialogActivity.class);
				intent.putExtra("DestUserID", item.DestUserID);
				intent.putExtra("DestUserName", item.DestUserName);
				intent.putExtra("SessionID", item.SessionID);
				intent.putExtra("GroupID", item.GroupID);
				// Sends the session's destination user, name, session id and group id. The result
				// is checked by result code 10602 rather than by this request code.
				ChatSessionListFragment.this.startActivityForResult(intent, 10601);
			}
		});

		return view;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Reloads only when the dialog returns result code 10602; other results leave the list as
		// it is.
		if (resultCode == 10602) {
			Reload();
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onDestroy() {
		app.removeHandler(8, 10308);
		super.onDestroy();
	}
}
