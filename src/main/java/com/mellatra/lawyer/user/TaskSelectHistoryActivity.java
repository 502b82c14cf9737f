/*
 * Lists the user's history tasks, filtered by a Status value, as a picker. Tapping a row returns
 * its TaskID and TaskName to the caller and closes the screen. Loading, paging and refresh go
 * through the same shared ERequest cycle as the history list: Init, getItems, ShowDataInfo and
 * DataSetChanged. Unlike that list, local items load whatever the user id is, and load-more is
 * switched off when cached rows exist.
 */
package com.mellatra.lawyer.user;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.markupartist.android.widget.ActionBar;
import com.mellatra.Fetch;
import com.mellatra.adapter.TaskAdapter;
import com.mellatra.bll.Task;
import com.mellatra.lawyer.R;
import com.mellatra.model.EDataInfo;
import com.mellatra.model.EMessage;
import com.mellatra.model.ERequest;
import com.mellatra.model.ETaskInfo;
import com.mellatra.widget.CustomProgressDialog;
import com.mellatra.widget.PullDownListView;

import java.util.ArrayList;
import java.util.List;

public class TaskSelectHistoryActivity extends BaseActivity {

	private Task task;
	private List<ETaskInfo> list = new ArrayList<ETaskInfo>();
	private TaskAdapter adapter;
	private PullDownListView mPullDownView;
	private ListView mListView;
	private Handler mHandler = new Handler();
	private ERequest request = new ERequest();
	/**
	 * Keeps Init from rebuilding the adapter and listeners if it is called again.
	 */
	private boolean isInited = false;

	protected String TAG = "TaskHistory";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_task_history);
		super.ReLoadSharedPreferences();
		findViewById(R.id.doTohome).setOnClickListener(
				new View.OnClickListener() {
					public void onClick(View v) {
						Bundle data = new Bundle();
						data.putInt("Method", 2001);
						data.putInt("PageID", R.layout.user_main);
						SendMessage(2, data);
						finish();
					}
				});
		ActionBar actionBar = (ActionBar) findViewById(R.id.actionBar1);
		actionBar.setTitle(getTitle());
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setHomeAction(new com.mellatra.lawyer.BaseActivity.BackAction());
		Init();
	}

	protected void Init() {
		if (!isInited) {
			isInited = true;
			task = new Task(this);
			request.SessionID = user_shp.getString("SessionID", "");
			request.UserID = app.getUserID();
			request.IsHistory = 1;
			request.CurrentPage = 1;
			request.PageSize = 10;
			// The Status filter is set once here and carried by every later fetch that reuses this
			// request.
			request.Status=-48;
			// Runs even for a user id of zero, unlike the remote fetches started from the refresh
			// handlers.
			list = task.getItems(request);

			mPullDownView = (PullDownListView) findViewById(R.id.pullDownListView1);
			mPullDownView.setRefreshListioner(new RefreshListioner());

			mListView = mPullDownView.mListView;

			// The adapter shares this list object, so the later in-place clear and addAll show up
			// after notifyDataSetChanged.
			adapter = new TaskAdapter(this, list);
			adapter.setLayout(R.layout.task_item2);

			mPullDownView.setMore(true);
			mListView.setAdapter(adapter);
			mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					ETaskInfo item = (ETaskInfo) parent
							.getItemAtPosition(position);
					
					// The intent names no target; it only carries the chosen task back through
					// setResult with code 4008.
					Intent intent = new Intent();
					intent.putExtra("TaskID", item.TaskID);
					intent.putExtra("TaskName", item.TaskName);
					
					setResult(4008, intent);
					finish();
				}
			});
			ShowDataInfo();
			if (list.size() > 0) {
				DataSetChanged();
				// Comes after DataSetChanged and overrides its count-based choice, so a screen
				// opened from cached rows offers no load-more until a refresh lets DataSetChanged
				// decide again.
				mPullDownView.setMore(false);
			} else {
				// No user-id check here: an empty cache always triggers a remote fetch and shows
				// the dialog, which DataSetChanged closes because isRefresh is set.
				request.isRefresh = true;
				CustomProgressDialog.show(this, "", false);
				getItems();
			}
		}
	}

	private void ShowDataInfo() {
		EDataInfo info = task.getDataInfo();
		Fetch.Debug(TAG, String.format("CurrentPage：%1$d", info.CurrentPage));
		Fetch.Debug(TAG, String.format("RecordCount：%1$d", info.RecordCount));
		Fetch.Debug(TAG, String.format("PageCount：%1$d", info.PageCount));
		Fetch.Debug(TAG, String.format("PageSize：%1$d", info.PageSize));
		Fetch.Debug(TAG, String.format("Updated：%1$s", info.Updated));
		// These returned values drive paging: DataSetChanged compares against RecordCount, and
		// onLoadMore steps from CurrentPage.
		request.RecordCount = info.RecordCount;
		request.CurrentPage = info.CurrentPage;
	}

	private void DataSetChanged() {
		mPullDownView.onRefreshComplete();
		mPullDownView.onLoadMoreComplete();
		// With RecordCount 12, one page of 10 rows keeps more enabled, and 12 rows turn it off.
		if (list.size() < request.RecordCount) {
			mPullDownView.setMore(true);
		} else {
			mPullDownView.setMore(false);
		}
		adapter.notifyDataSetChanged();
		Fetch.Debug(TAG, String.format("RecordCount：%1$d", request.RecordCount));
		Fetch.Debug(TAG, String.format("数据库记录：%1$d", list.size()));
		// Closes only the dialog that a refresh fetch opened.
		if (request.isRefresh) {
			CustomProgressDialog.close();
		}
		if (list.size() > 0) {
			findViewById(R.id.rl1).setVisibility(View.GONE);
			findViewById(R.id.rl2).setVisibility(View.VISIBLE);
		} else {
			findViewById(R.id.rl1).setVisibility(View.VISIBLE);
			findViewById(R.id.rl2).setVisibility(View.GONE);
		}
	}

	private void getItems() {
		Fetch.Debug(TAG, String.format("getItems：%1$s", request.isRefresh));
		new AsyncTask<Void, Void, Boolean>() {
			EMessage msg = null;

			@Override
			protected Boolean doInBackground(Void... params) {
				try {
					// Replaces the shared request with the returned object.
					request = task.getRemoteData(request);
				} catch (Exception e) {
					msg = new EMessage();
					msg.Message = e.getMessage();
					// The failure text is shown to the user in onPostExecute.
					msg.Code = 500;
					e.printStackTrace();
					return false;
				}
				return true;
			}

			@Override
			protected void onPostExecute(Boolean result) {
				if (Boolean.TRUE.equals(result)) {
					ShowDataInfo();
					// A refresh replaces the rows; a load-more appends to them.
					if (request.isRefresh) {
						list.clear();
					}
					Fetch.Debug(TAG, String.format("增加数据：%1$s",
							list.addAll(task.getItems(request))));
					DataSetChanged();
				} else {
					// Also runs on failure, so the indicators stop spinning.
					DataSetChanged();
				}
				if (msg != null) {
					showMessage(msg.Message);
					Fetch.Debug(TAG, msg.Message);
				}
			}

		}.execute((Void) null, (Void) null, (Void) null);
	}

	public class RefreshListioner implements
			PullDownListView.OnRefreshListioner {

		public void onRefresh() {
			// 1.5秒后执行
			mHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					// Restarts at page 1; without a user, it only ends the pull indicator.
					request.isRefresh = true;
					request.CurrentPage = 1;
					if (app.getUserID() > 0) {
						getItems();
					} else {
						mPullDownView.onRefreshComplete();
					}
				}
			}, 1500);
		}

		public void onLoadMore() {
			// 1.5秒后执行
			mHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					request.isRefresh = false;
					if (app.getUserID() > 0) {
						// Requests the page after the last CurrentPage stored by ShowDataInfo.
						request.CurrentPage++;
						getItems();
					}
				}
			}, 1500);
		}
	}
}
