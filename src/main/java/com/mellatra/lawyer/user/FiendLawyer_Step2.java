/*
 * Shows paged lawyer search results and fetches them in the background. A search starts when
 * FindLawyerActivity sends message 1 to searchHandler, or when the list is pulled to refresh or
 * scrolled to load more. Each path ends in doSearch, which reads the shared ERequest from the
 * activity and runs at most one GetItemTask at a time. When a task finishes, DataSetChanged
 * updates the list's refresh state, the more-available flag and the rl1 view. Tapping a row opens
 * that lawyer's details by UserID.
 */
package com.mellatra.lawyer.user;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.markupartist.android.widget.ActionBar;
import com.mellatra.Fetch;
import com.mellatra.adapter.LawyerListAdapter;
import com.mellatra.bll.Lawyer;
import com.mellatra.lawyer.ChatUserDetailsActivity;
import com.mellatra.lawyer.R;
import com.mellatra.model.ELawyer;
import com.mellatra.model.ERequest;
import com.mellatra.widget.CustomProgressDialog;
import com.mellatra.widget.PullDownListView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class FiendLawyer_Step2  extends BaseFragment implements PullDownListView.OnRefreshListioner  {
	/**
	 * The same list instance is given to the adapter and later cleared or extended by GetItemTask,
	 * so it is only changed on the UI thread.
	 */
	private List<ELawyer> list=new ArrayList<ELawyer>();
	/**
	 * Non-null while a fetch runs; doSearch uses it as the guard that allows one fetch at a time,
	 * and it is cleared when the task ends or is cancelled.
	 */
	private GetItemTask getItemTask;
	public PullDownListView mPullDownView;
	private FindLawyerActivity activity;
	private Handler mHandler=new Handler();
	private ListView mListView;
	private LawyerListAdapter adapter;
	private Lawyer lawyer;
	private ERequest request;
	public SearchHandler searchHandler=new SearchHandler(this);
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		activity = (FindLawyerActivity) this.getActivity();
		lawyer = new Lawyer(getActivity());
		adapter = new LawyerListAdapter(this.getActivity(), app.getUserID(), list);
	}

	private View rl1;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.pulldownlist, container, false);
		view.findViewById(R.id.include1).setVisibility(View.VISIBLE);
		ActionBar actionBar = (ActionBar) view.findViewById(R.id.actionBar1);
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setHomeAction(new com.mellatra.lawyer.BaseFragment.BackAction());
		actionBar.setTitle(getString(R.string.text_find_lawyer));
		rl1=view.findViewById(R.id.rl1);
		
		mPullDownView=(PullDownListView)view.findViewById(R.id.pullDownListView1);
		mPullDownView.setRefreshListioner(this);
		mPullDownView.setAutoLoadMore(true);
		mListView=mPullDownView.mListView;
		mListView.setAdapter(adapter);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				ELawyer item = (ELawyer)parent.getItemAtPosition(position);
				if (item != null) {
					Intent intent = new Intent(getActivity(), ChatUserDetailsActivity.class);
					intent.putExtra("UserID", item.UserID);
					startActivity(intent);
				}
			}
		});
		return view;
	}
	
	@Override
	public void onStart() {
		super.onStart();
	}

	private void doSearch(){
		// While a fetch is in flight a new request is dropped, and the pull-down indicators are
		// reset so they stop showing progress.
		if(getItemTask!=null){
			mPullDownView.onRefreshComplete();
			mPullDownView.onLoadMoreComplete();
			return;
		}
		// Taken from the activity on each call, so this fragment keeps no criteria of its own.
		request=activity.getRequest();
		if(request.CurrentPage==1){
			CustomProgressDialog.show(this.getActivity(), "", false);
		}
		getItemTask=new GetItemTask();
		getItemTask.execute();
	}
	private void DataSetChanged() {
		mPullDownView.onRefreshComplete();
		mPullDownView.onLoadMoreComplete();
		Fetch.Debug("FiendLawyer", String.format("RecordCount %1$d CurrentPage %2$d",request.RecordCount,request.CurrentPage));
		// Example: with CurrentPage 2 and PageCount 5 more pages are offered; at 5 of 5 load-more
		// is turned off.
		if (request.CurrentPage < request.PageCount) {
			mPullDownView.setMore(true);
		} else {
			mPullDownView.setMore(false);
		}
		adapter.setData(list);
		adapter.notifyDataSetChanged();
		if(request.RecordCount<1){
			rl1.setVisibility(View.VISIBLE);
		}else{
			rl1.setVisibility(View.GONE);
		}
	}
	
	@Override
	public void onRefresh() {
		// request must already be set by an earlier doSearch, because CurrentPage is reset on the
		// field before doSearch reads it from the activity again.
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				request.CurrentPage=1;
				doSearch();
			}
		}, 500);

	}

	@Override
	public void onLoadMore() {
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				if(request.CurrentPage>=request.PageCount){
					mPullDownView.onLoadMoreComplete();
				}else{
					// The page only advances when no fetch is running; otherwise doSearch stops at
					// its guard and the page stays as the running fetch left it. Example: page 2
					// of 3 with no fetch running becomes 3 and loads that page.
					if(getItemTask==null){
						request.CurrentPage++;
					}
					doSearch();
				}
			}
		}, 500);
		
	}
	
	private class GetItemTask extends AsyncTask<Void, Void, Boolean> {
		private List<ELawyer> l;

		@Override
		protected Boolean doInBackground(Void... params) {
			// If the fetch fails it returns false, and onPostExecute then skips DataSetChanged.
			try {
				l = lawyer.getRemoteItems(request);
			} catch (Exception e) {
				e.printStackTrace();
				return false;
			}
			return true;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			CustomProgressDialog.close();
			getItemTask = null;
			// The list the adapter shows is changed here, on the UI thread: page 1 replaces it and
			// later pages are appended to it.
			if (result) {
				if(request.CurrentPage==1){
					list.clear();
				}
				list.addAll(l);
				DataSetChanged();
			} else {
				// A failed page after the first is rolled back, so the next load-more asks for it
				// again; a failed page 3 leaves CurrentPage at 2.
				if(request.CurrentPage>1){
					request.CurrentPage--;
				}
				mPullDownView.onRefreshComplete();
				mPullDownView.onLoadMoreComplete();
			}
		}

		@Override
		protected void onCancelled() {
			CustomProgressDialog.close();
			// Clearing the task here as well keeps doSearch's guard from blocking every later
			// search after a cancel.
			getItemTask = null;
		}
	}
	
	static class SearchHandler extends Handler{
		/**
		 * Held weakly so the handler does not keep the fragment reachable after it is gone.
		 */
		WeakReference<FiendLawyer_Step2> mActivity;
		
		SearchHandler(FiendLawyer_Step2 activity){
			mActivity=new WeakReference<FiendLawyer_Step2>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			Fetch.Debug("Find", "收到消息"+msg.what);
			FiendLawyer_Step2 activity = mActivity.get();
			switch (msg.what) {
			// Sent by FindLawyerActivity.doSearch; going through the handler runs the search on a
			// later turn of the main looper, not inside that call.
			case 1:
				activity.doSearch();
				break;
			}
		}
		
	}
}
