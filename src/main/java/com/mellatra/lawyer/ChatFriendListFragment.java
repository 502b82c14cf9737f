/*
 * Shows the signed-in user's friends in a list with a letter index strip beside it. The list comes
 * from the local friend store, with a made-up "new friends" entry (FriendID -1) placed first. Each
 * time the fragment starts, a background remote refresh runs and the local list is reloaded
 * afterwards. Touching a letter shows a floating overlay TextView, which initOverlay adds straight
 * to the window in onCreate and onDestroy removes. Tapping the made-up entry opens
 * ChatFriendNewActivity, and tapping a real friend opens user details. A long press on a real
 * friend offers a delete, which runs remotely before the row is dropped.
 */
package com.mellatra.lawyer;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.mellatra.adapter.FriendListAdapter;
import com.mellatra.bll.Friend;
import com.mellatra.model.EFriend;
import com.mellatra.widget.MyLetterListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ChatFriendListFragment extends BaseFragment {
	ViewHolder viewHolder;
	FriendListAdapter adapter;
	Friend friend;
	public TextView overlay;// 对话框首字母textview

	private String[] PopMenuItems = { "删除" };

	/* 提示框显示隐藏Handler */
	private Handler handler;
	/* 提示框显示隐藏线程 */
	private OverlayThread overlayThread;
	/**
	 * Set while a remote refresh is running, so onStart skips starting a second one; onPostExecute
	 * clears it.
	 */
	private boolean IsLoadRemoteing = false;

	/**
	 * Starts empty so the adapter built in onCreate has a list; ReLoad replaces this reference
	 * with the list from friend.getItems and hands it to the adapter.
	 */
	List<EFriend> list = new ArrayList<EFriend>();
	/**
	 * Passed to the adapter when it is built; nothing in this class writes to it.
	 */
	public HashMap<String, Integer> alphaIndexer;

	// 实现字母索引列表的监听接口
	private class LetterListViewListener implements MyLetterListView.OnTouchingLetterChangedListener {
		@Override
		public void onTouchingLetterChanged(final String s) {
			overlay.setText(s);
			overlay.setVisibility(View.VISIBLE);
			// Each letter change removes the queued hide and queues a new one, so the overlay
			// hides 1500 ms after the latest touch.
			handler.removeCallbacks(overlayThread);
			handler.postDelayed(overlayThread, 1500);
		}
	}

	// 设置overlay不可见
	private class OverlayThread implements Runnable {
		@Override
		public void run() {
			overlay.setVisibility(View.GONE);
		}
	}

	/**
	 * Calls the remote delete on a background thread, then removes the row at the same index on
	 * the UI thread. The index is the ListView position, which matches the list index because the
	 * adapter is given this same list.
	 */
	private void DeleteItem(final int location) {
		new AsyncTask<Void, Void, Boolean>() {

			@Override
			protected Boolean doInBackground(Void... params) {
				friend.DeleteRemoteItem(app.getUserID(), list.get(location).PeerUserID);
				return false;
			}

			@Override
			protected void onPostExecute(final Boolean result) {
				list.remove(location);
				adapter.setData(list);
				adapter.notifyDataSetChanged();
			}
		}.execute();
	}

	/**
	 * The overlay is a separate window rather than part of the fragment's layout.
	 * FLAG_NOT_TOUCHABLE and FLAG_NOT_FOCUSABLE let touches and focus pass through to the list
	 * underneath, and WRAP_CONTENT sizes it to the letter it shows.
	 */
	private void initOverlay() {
		// 加载字母对话框的TextView实例
		overlay = (TextView) LayoutInflater.from(getActivity()).inflate(
				R.layout.text_overlay, null);
		// 设置对话框为不可见
		overlay.setVisibility(View.INVISIBLE);
		// 对话框窗口样式
		WindowManager.LayoutParams lp = new WindowManager.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
				WindowManager.LayoutParams.TYPE_APPLICATION,
				WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
						| WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
				PixelFormat.TRANSLUCENT);
		// Because the overlay goes on the activity's window manager, it stays outside the
		// fragment's view tree and is removed only by onDestroy.
		WindowManager windowManager = (WindowManager) getActivity()
				.getSystemService(Context.WINDOW_SERVICE);
		// 将对话框添加到主窗口
		windowManager.addView(overlay, lp);
	}

	/**
	 * Pairs with initOverlay in onCreate, so the window added there is removed when the fragment
	 * is destroyed.
	 */
	@Override
	public void onDestroy() {
		WindowManager windowManager = (WindowManager) getActivity()
				.getSystemService(Context.WINDOW_SERVICE);
		// 移除overlay
		windowManager.removeView(overlay);

		super.onDestroy();
	}

	/**
	 * The friend's PeerUserID is sent as the "UserID" extra.
	 */
	private void doChat(EFriend model) {
		Intent intent = new Intent(getActivity(), ChatUserDetailsActivity.class);
		intent.putExtra("UserID", model.PeerUserID);
		startActivity(intent);
	}

	/**
	 * Order matters here: the list and alphaIndexer must exist before the adapter is built.
	 * initOverlay must run before any letter touch can reach the overlay. ReLoad comes last
	 * because it uses both friend and adapter.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		friend = new Friend(getActivity());
		alphaIndexer = new HashMap<String, Integer>();
		handler = new Handler();
		overlayThread = new OverlayThread();
		adapter = new FriendListAdapter(getActivity(), app.getUserID(), list,
				alphaIndexer);
		initOverlay();
		ReLoad();
	}

	/**
	 * Rereads the local friends and inserts the made-up entry at index 0. For example, 3 stored
	 * friends give 4 rows, with the entry at position 0. Its FriendID of -1 makes a tap open the
	 * new-friend screen and makes a long press return without a menu.
	 */
	private void ReLoad() {
		list = friend.getItems(app.getUserID());
		EFriend _item = new EFriend();
		_item.FriendID = -1;
		_item.NickName = "新的朋友";
		_item.Icon = R.drawable.icon_add_friend;
		_item.Alif = "";
		list.add(0, _item);
		adapter.setData(list);
		adapter.notifyDataSetChanged();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.chat_friend_list, container, false);
		viewHolder = new ViewHolder(view);
		return view;
	}

	@Override
	public void onStart() {
		super.onStart();
		if (IsLoadRemoteing == false) {
			IsLoadRemoteing = true;
			new AsyncTask<Void, Void, Boolean>() {
				@Override
				protected Boolean doInBackground(Void... params) {
					// doInBackground always returns true, so onPostExecute always calls ReLoad to
					// reread the locally stored items.
					friend.getRemoteItems(app.getUserID());
					return true;
				}

				protected void onPostExecute(final Boolean result) {
					IsLoadRemoteing = false;
					if (result)
						ReLoad();
				}
			}.execute();
		}

	}

	/**
	 * Binds the chat_friend_list views and wires up the letter listener, the adapter and the click
	 * handlers. It needs the adapter from onCreate, so it is built only in onCreateView.
	 */
	class ViewHolder {
		public MyLetterListView vLetterListView;
		public ListView vListView;

		public ViewHolder(View view) {
			vLetterListView = (MyLetterListView) view.findViewById(R.id.mllv_chat_friend_list);
			LetterListViewListener llvl = new LetterListViewListener();
			vLetterListView.setOnTouchingLetterChangedListener(llvl);

			vListView = (ListView) view.findViewById(R.id.lv_chat_friend_list);
			vLetterListView
					.setOnTouchingLetterChangedListener(new LetterListViewListener());

			vListView.setAdapter(adapter);
			vListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					// Returns without action if the adapter yields no item at this position.
					EFriend item = (EFriend) parent.getItemAtPosition(position);
					if (item == null)
						return;
					switch (item.FriendID) {
					case -1:
						Intent intent = new Intent(getActivity(),
								ChatFriendNewActivity.class);
						startActivity(intent);
						break;
					default:
						doChat(item);
						break;
					}
				}
			});

			vListView
					.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
						@Override
						public boolean onItemLongClick(AdapterView<?> parent,
								View view, final int position, long id) {
							EFriend item = (EFriend) parent
									.getItemAtPosition(position);
							// The made-up entry (negative FriendID) returns false, so no menu
							// appears and the long press is not consumed.
							if (item.FriendID < 0)
								return false;

							new AlertDialog.Builder(getActivity())
									.setItems(PopMenuItems,
											new DialogInterface.OnClickListener() {
												public void onClick(
														DialogInterface dialog,
														int which) {
													switch (which) {
													case 0:// 删除
														// The position is captured final at long-press time
														// and later used by DeleteItem as an index into
														// list.
														DeleteItem(position);
														break;
													default:
														break;
													}

												}
											})
									.setNegativeButton(
											"取消",
											new DialogInterface.OnClickListener() {
												public void onClick(
														DialogInterface dialog,
														int which) {

												}
											}).show();
							// Returning true consumes the long press, so no item click follows it.
							return true;
						}
					});
		}

	}

}
