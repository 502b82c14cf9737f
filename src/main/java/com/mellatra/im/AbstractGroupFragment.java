/*
 * Shows one user's chat sessions of one data type in a list and keeps that list current. onCreate
 * gets the ChatSession store, takes the app's user as the default user and then calls the
 * subclass's Init. onCreateView builds an empty adapter and then calls onCreated. Reload refills
 * the adapter from session.getItems(userid, dataType). The handler that calls Reload is registered
 * with the app in onResume and removed in onPause, so incoming messages refresh the list only
 * between resume and pause.
 */
package com.mellatra.im;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.markupartist.android.widget.ActionBar;
import com.mellatra.adapter.ChatSessionAdapter;
import com.mellatra.bll.ChatSession;
import com.mellatra.lawyer.BaseFragment;
import com.mellatra.lawyer.R;
import com.mellatra.model.EChatSession;

import java.util.ArrayList;

/**
 * Fragment form of AbstractGroupActivity: the chat sessions of one user and DataType, reloaded
 * on resume and when a message arrives.
 */
public abstract class AbstractGroupFragment extends BaseFragment implements
		AdapterView.OnItemClickListener {
	/**
	 * Reload reads dataType and userid on every call, so a value set in Init or onCreated takes
	 * effect from the first load in onResume.
	 */
	private int dataType = 1;
	private int userid;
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

	/** Runs in onCreate. */
	public abstract void Init();

	/** Runs once the list is built. */
	public abstract void onCreated();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		session = ChatSession.getInstance(getActivity());
		userid = app.getUserID();
		// Init runs after userid is set from the app, so a setUserid call inside Init overrides
		// that default.
		Init();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.actionbar_list, container, false);
		actionBar = (ActionBar) view.findViewById(R.id.actionBar1);
		ListView listView = (ListView) view.findViewById(R.id.listView1);
		adapter = new ChatSessionAdapter(getActivity(), new ArrayList<EChatSession>());
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(this);
		onCreated();
		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		// The list loads once on every resume before the handlers are registered, so it is current
		// even if no message follows.
		Reload();
		app.setHandler(1, 10311, handler);
		app.setHandler(8, 10311, handler);
	}

	@Override
	public void onPause() {
		super.onPause();
		app.removeHandler(1, 10311);
		app.removeHandler(8, 10311);
	}

	public void setDataType(int dataType) {
		this.dataType = dataType;
	}

	public void setUserid(int userid) {
		this.userid = userid;
	}

	/**
	 * actionBar is assigned only in onCreateView, so call this from onCreated or later, not from
	 * Init.
	 */
	public void setTitle(String title) {
		actionBar.setTitle(title);
	}

	public void Reload() {
		adapter.setData(session.getItems(userid, dataType));
		adapter.notifyDataSetChanged();
	}
}
