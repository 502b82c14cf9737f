/*
 * Shows a paged list of log entries for the task whose TaskID comes from the hosting activity's
 * intent. onCreate builds one shared ERequest (ascending, 10 per page, page 1), and onStart binds
 * the list a second later from locally held items. Pull-to-refresh and load-more both go through
 * GetItemTask, which fetches remotely, updates the request and appends items. DataSetChanged then
 * ends the spinners and decides from CurrentPage and PageCount whether more pages remain.
 */
package com.mellatra.lawyer.task;

import android.annotation.SuppressLint;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.mellatra.Fetch;
import com.mellatra.adapter.LogAdapter;
import com.mellatra.bll.TaskLog;
import com.mellatra.lawyer.BaseFragment;
import com.mellatra.lawyer.R;
import com.mellatra.model.EMessage;
import com.mellatra.model.ERequest;
import com.mellatra.model.ETaskInfo;
import com.mellatra.model.ETaskLog;
import com.mellatra.widget.PullDownListView;

import java.util.ArrayList;
import java.util.List;

public class TaskInfo_Log extends BaseFragment implements
		PullDownListView.OnRefreshListioner {

	private ListView mListView;
	private PullDownListView mPullDownView;
	private List<ETaskLog> list = new ArrayList<ETaskLog>();
	private TaskLog tasklog;
	private GetItemTask getItemTask;
	private ERequest request;
	private int TaskID;
	private LogAdapter adapter;
	
	/**
	 * The adapter is only created in DataBind, so this must not be called before the delayed bind
	 * has run.
	 */
	public void AddItem(int LogID){
		adapter.AddItem(tasklog.getItem(LogID));
	}

	private boolean isInited = false;


	@Override
	public void onStart() {
		super.onStart();
		// The one-second delay lets the view exist before DataBind looks it up.
		mHandler.postDelayed(new Runnable() {
			
			@Override
			public void run() {
				DataBind();				
			}
		}, 1000);

	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);	
		TaskID = getActivity().getIntent().getIntExtra("TaskID", 0);
		tasklog = new TaskLog(getActivity());
		request = new ERequest();
		request.Ascending = true;
		request.TaskID = TaskID;
		request.PageSize = 10;
		request.CurrentPage = 1;
	}
	
	@SuppressLint("SimpleDateFormat")
	private void DataBind(){
		// isInited makes the binding happen once even though onStart can run many times, and
		// getView() is null until onCreateView has returned.
		if(!isInited && getView() != null){
		isInited = true;
		list = tasklog.getItems(request);
		mPullDownView = (PullDownListView) getView().findViewById(
				R.id.pullDownListView1);
		mPullDownView.OnRefreshToTop = true;
		mPullDownView.setRefreshListioner(this);
		mListView = mPullDownView.mListView;
		adapter = new LogAdapter(getActivity(), list);
		mPullDownView.setMore(false);
		mPullDownView.setAutoLoadMore(true);
		mListView.setAdapter(adapter);
		DataSetChanged();
		// With no locally held entries, a refresh is started so the first page is fetched
		// remotely.
		if(list.size() < 1){
			mPullDownView.Refresh();
		}}
	}
	
	public void Reload() {
		if(mPullDownView != null)
			mPullDownView.Refresh();
	}
	
	@Override
	public void onRefresh() {
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				// A refresh restarts from page 1 and empties the list, so fetched pages are
				// appended to an empty list.
				request.CurrentPage = 1;
				list.clear();
				getItems();
			}
		}, 100);

	}

	@Override
	public void onLoadMore() {
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				// With page 3 of 3 already shown, nothing is fetched and only the spinner is
				// stopped.
				if (request.CurrentPage >= request.PageCount) {
					mPullDownView.onRefreshComplete();
				} else {
					request.CurrentPage++;
					getItems();
				}
			}
		}, 100);

	}
	
	private void DataSetChanged() {
		mPullDownView.onRefreshComplete();
		mPullDownView.onLoadMoreComplete();
		Fetch.Debug("TaskLog", String.format("Page %1$d Count %2$d", request.CurrentPage, request.PageCount));
		// At page 1 of 4 the list offers more, but at page 4 of 4 it does not.
		if (request.CurrentPage < request.PageCount) {
			mPullDownView.setMore(true);
		} else {
			mPullDownView.setMore(false);
		}

		adapter.notifyDataSetChanged(); // 数据集变化后,通知adapter
	}
	
	private void getItems() {
		// Only one fetch runs at a time, so a second call while a task is pending is dropped.
		if (getItemTask == null) {
			getItemTask = new GetItemTask();
			getItemTask.execute();
		}
	}

	private class GetItemTask extends AsyncTask<Void, Void, Boolean> {
		EMessage msg = null;

		@Override
		protected Boolean doInBackground(Void... params) {

			try {
				// The shared request is replaced on the background thread by the one the remote
				// call returns.
				request = tasklog.getRemoteData(request);
			} catch (Exception ex) {
				msg = new EMessage();
				msg.Message = ex.getMessage();
				msg.Code = 500;
				return false;
			}
			return true;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			// Clearing the field lets the next getItems start a new task.
			getItemTask = null;
			if (Boolean.TRUE.equals(result)) {

				// PageCount from the remote call is saved across tasklog.getItems and put back, so
				// DataSetChanged compares against it.
				int t = request.PageCount;
				list.addAll(tasklog.getItems(request));
				request.PageCount = t;

				DataSetChanged();
			} else {
				// The page that failed is asked for again by the next load-more.
				if (request.CurrentPage > 1)
					request.CurrentPage--;
				DataSetChanged();
				showMessage(msg.Message);
			}

		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.pulldownlist, container, false);
		return view;
	}
	
	public ETaskInfo getModel(){
		// This only works while the fragment is hosted by TaskDetailsActivity, because of the
		// cast.
		return ((TaskDetailsActivity)getActivity()).getModel();
	}
	
	@Override
	public void onDestroy() {
		if(getItemTask != null)
		getItemTask.cancel(true);
		super.onDestroy();
	}
	
	private Handler mHandler = new Handler();

}
