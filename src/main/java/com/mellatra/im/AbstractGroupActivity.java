package com.mellatra.im;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.AdapterView;
import android.widget.ListView;

import com.markupartist.android.widget.ActionBar;
import com.mellatra.adapter.ChatSessionAdapter;
import com.mellatra.bll.ChatSession;
import com.mellatra.lawyer.BaseActivity;
import com.mellatra.lawyer.R;
import com.mellatra.model.EChatSession;

import java.util.ArrayList;

/**
 * List of the user's chat sessions of one DataType (1, orders, unless Init sets another),
 * newest first; it reloads when a message arrives (order news on key 1, chats on key 8).
 * Rows are EChatSession.
 */
public abstract class AbstractGroupActivity extends BaseActivity implements
		AdapterView.OnItemClickListener {
	private int DataType = 1;
	private ActionBar actionBar;
	private ChatSessionAdapter adapter;
	private ChatSession session;

	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			Reload();
		}
	};

	/** Runs before the list is built. */
	public abstract void Init();

	/** Runs once the list is built. */
	public abstract void onCreated();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		session = ChatSession.getInstance(this);
		Init();
		setContentView(R.layout.actionbar_list);
		actionBar = (ActionBar) findViewById(R.id.actionBar1);
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setHomeAction(new BackAction());
		ListView listView = (ListView) findViewById(R.id.listView1);
		adapter = new ChatSessionAdapter(this, new ArrayList<EChatSession>());
		adapter.setUserID(app.getUserID());
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(this);
		onCreated();
	}

	@Override
	protected void onResume() {
		super.onResume();
		Reload();
		app.setHandler(1, 10310, handler);
		app.setHandler(8, 10310, handler);
	}

	@Override
	protected void onPause() {
		super.onPause();
		app.removeHandler(1, 10310);
		app.removeHandler(8, 10310);
	}

	public void setDataType(int dataType) {
		DataType = dataType;
	}

	public void setTitle(String title) {
		super.setTitle(title);
		actionBar.setTitle(title);
	}

	public void Reload() {
		adapter.setData(session.getItems(app.getUserID(), DataType));
		adapter.notifyDataSetChanged();
	}
}
