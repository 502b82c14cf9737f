/*
 * Shows the signed-in user's task list, queried with freeTag=1, in a pull-to-refresh list that
 * opens a task dialog on tap. It loads rows in one of two ways, picked by app.isNewVersion(): by
 * following named links through httpUtils, or through the Task layer's remote fetch followed by a
 * local paged query. Both paths append to or clear the same list instance that the adapter shows,
 * and share the request object for paging. The apis map holds the links taken from responses.
 * Three handlers are registered in onStart and removed in onDestroy; they trigger Reload on
 * certain method codes.
 */
package com.mellatra.lawyer.user;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.markupartist.android.widget.ActionBar;
import com.umeng.analytics.MobclickAgent;
import com.mellatra.Fetch;
import com.mellatra.adapter.TaskAdapter;
import com.mellatra.bll.Task;
import com.mellatra.lawyer.R;
import com.mellatra.lawyer.task.TaskDialogActivity;
import com.mellatra.model.EMessage;
import com.mellatra.model.ERequest;
import com.mellatra.model.ETaskInfo;
import com.mellatra.protocol.Api;
import com.mellatra.protocol.Next;
import com.mellatra.protocol.RequestParams;
import com.mellatra.protocol.Response;
import com.mellatra.protocol.ResponseHandler;
import com.mellatra.utils.JsonUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;

public class CopyOfFragmentOrderListFree extends BaseFragment {
	
	 private TaskAdapter adapter;
	 private MainActivity context;
	 private ViewHolder holder;
	 private Task task ;
	 /**
	  * The adapter gets this same instance in onCreate and again through setData. Every load path
	  * clears it or appends to it in place and never replaces it.
	  */
	 private List<ETaskInfo> list = new ArrayList<ETaskInfo>();
	 private Handler mHandler = new Handler();
	 /**
	  * Holds the query and paging state for the Task path. Init fills in the filter, order and
	  * page size, the pull gestures set isRefresh and CurrentPage, and PageCount decides whether
	  * pulling up loads another page.
	  */
	 private ERequest request = new ERequest();
	 private boolean isInited=false;
	 protected String TAG = "TaskHistory";
	 /**
	  * Records the user id at the last no-argument getItems call, so Reload can tell that the
	  * signed-in account has changed.
	  */
	 private int loginuserid=0;
	@SuppressLint("HandlerLeak") 
	private Handler TaskHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			Bundle bun = msg.getData();
			if(bun.get("Method")!=null){
			 int Method = bun.getInt("Method");
			 switch(Method){
			 case 3003:			
			 case 3006:
				Reload();
				break;			 
			 }
			}	
		}	
	};
	private ChatHandler chatHandler = new ChatHandler(this);
	private HomeHandler homeHandler = new HomeHandler(this);
	/**
	 * Maps link names from responses to their Api entries. "next" drives pulling up,
	 * "personal_task_dosearch" drives pulling down and "personal_order_detail_format" builds the
	 * detail URI for a tapped item.
	 */
	private Map<String,Api> apis = new HashMap<String,Api>(); 
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Assumes the host activity is a MainActivity; any other host makes this cast throw.
		this.context = (MainActivity) getActivity();
		adapter=new TaskAdapter(this.context,list);	
		adapter.setLayout(R.layout.task_item2);
		PageName = "我的订单";
		request.CurrentPage = 1;
		// Init later replaces this shared instance with a new Task of its own.
		this.task = Task.getInstance(getActivity());
	}
	
	
	@Override
	public void onStart() {
		super.onStart();		
		// Each handler is keyed by slot and by this fragment's id, and onDestroy removes the same
		// three pairs. The getItems call that follows runs on every start but does nothing unless
		// the user id is at least 1.
		app.setHandler(2, this.getId(), TaskHandler);
		app.setHandler(1, this.getId(), homeHandler);
		app.setHandler(8, this.getId(), chatHandler);		
		getItems();
	}

	/**
	 * Fetches the "tasks" root with no URI and keeps its links. When the response points onward,
	 * the list is cleared and the next URI is loaded through getItems(uri), so this call starts a
	 * fresh list.
	 */
	private void InitApi() {
		httpUtils.get("tasks", null, new ResponseHandler(){
			@Override
			public void onSuccess(Response response,String responseBody){
				if(response.getCode()==200){
					apis.putAll(response.getApis());
				}
			}
			@Override
			public void onNext(Next next) {
				list.clear();
				loading.show();
				getItems(next.getUri());
			}
		});
		
	}

	/**
	 * Sends the user id to the given link and appends parsed rows to list without clearing it.
	 * Callers that want a fresh list clear it first, while pulling up relies on this append.
	 */
	private void getItems(String uri) {
		RequestParams data = new RequestParams();
		data.put("userid", app.getUserid());
		httpUtils.get("tasks", uri,data, true, new ResponseHandler(){
			@Override
			public void onStart(){
				loading.show();
			}
			@Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, java.lang.Throwable error){
				loading.dismiss();
				holder.mPullRefreshListView.onRefreshComplete();
				error.printStackTrace();				
			}	
			@Override
			public void onSuccess(Response response,String responseBody){
				loading.dismiss();
				if(response.getCode()==200){
					// putAll merges links: keys from this response overwrite, keys it lacks are
					// kept, except "next", which only this response may supply.
					apis.remove("next");
					apis.putAll(response.getApis());
					try {
						// When an element fails to parse, the entries added before it stay in the
						// list and the adapter is still refreshed below.
						JSONArray arr = new JSONArray(response.getResult());
						for(int i=0;i<arr.length();i++){
							list.add(ETaskInfo.fromJson(arr.getJSONObject(i).toString()));
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
					adapter.setData(list);
					DataSetChanged();
				}
			}
			@Override
			public void onNext(Next next) {
				// Unlike InitApi, this handler passes the next step to httpUtils.doNext and does
				// not reload the list itself.
				httpUtils.doNext(next, null,null);
			}
		});
	}

	@Override
	public void onDestroy() {
		app.removeHandler(2, this.getId());
		app.removeHandler(1, this.getId());
		app.removeHandler(8, this.getId());
		super.onDestroy();
	}
	
	@Override
	public void onPause() {
	   super.onPause();
	   // Pairs with onPageStart in onResume, so the analytics page is timed between resume and
	   // pause under PageName.
	   MobclickAgent.onPageEnd(PageName); 
	}

	@Override
	public void onResume() {
	  super.onResume();
	  MobclickAgent.onPageStart(PageName); 
	}

	/**
	 * Picks a path from the user id and the version flag. For example, with loginuserid 5, a
	 * current id of 7 and the new version, it clears the list and calls the no-argument getItems.
	 * With the same user and the new version it calls InitApi; with the old version it runs a
	 * synchronous local query for page 1. A non-positive id on the old version only empties the
	 * list. Any exception is printed and swallowed.
	 */
	public void Reload(){
		ReLoadSharedPreferences();
		try{
			if(loginuserid!=app.getUserID()&&app.isNewVersion()){
				list.clear();
				getItems();
			}else if(app.getUserID()>0){
				if(app.isNewVersion()){
					InitApi();
				}else{
					list.clear();
					request.UserID = app.getUserID();
					request.CurrentPage=1;
					list.addAll(task.getItems(request));
					adapter.setData(list);	
					DataSetChanged();
				}
			}else{
				list.clear();
				DataSetChanged();
			}
		}catch (Exception e) {
			e.printStackTrace();
		}
	}
	

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		Fetch.Debug(TAG,"onCreateView");
		View view=inflater.inflate(R.layout.fragment_order_list, container,false);
		// The holder exists only after this point, and DataSetChanged and the refresh callbacks
		// dereference it.
		holder = new ViewHolder(view);
		return view;	
	}
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Chooses the loading path 500 ms later on the main thread. Init runs its body only once,
		// while InitApi runs each time this method runs.
		mHandler.postDelayed(new Runnable(){
			@Override
			public void run() {
				if (app.isNewVersion()) {
					CopyOfFragmentOrderListFree.this.InitApi();
				} else {
					CopyOfFragmentOrderListFree.this.Init();
				}
			}
		}, 500);			

	}
	/**
	 * The isInited flag keeps this to a single run. It shows local rows first, with 10 per page
	 * and sorted by new messages, then update time, then sortid. A remote refresh runs only when
	 * no local rows are found.
	 */
	protected void Init() {
		if(!isInited){
			isInited=true;
			ReLoadSharedPreferences();
			task = new Task(this.getActivity());
			request.OrderExpression="order by NewMsg desc,updated desc,sortid asc";			
			request.SessionID=this.user_shp.getString("SessionID", "");
			request.UserID=this.app.getUserID();
			request.IsHistory = -1;
			request.CurrentPage = 1;
			request.PageSize = 10;
			request.CustomCondition = "freeTag=1";
			if(this.app.getUserID()>0){
				list.addAll(task.getItems(request));
			}else{
				list.clear();
			}
	        if(list.size()>0){
	        	DataSetChanged();
	        }else{
			    	request.isRefresh = true;
			    	getItems();
			}
		}
		
	}

	/**
	 * Ends the refresh indicator and repaints the list. rl1 is shown when the list is empty and
	 * rl2 when it has rows.
	 */
	private void DataSetChanged() {
		holder.mPullRefreshListView.onRefreshComplete();
    	adapter.notifyDataSetChanged();
    	Fetch.Debug(TAG,String.format("CurrentPage：%1$d", request.CurrentPage));
    	Fetch.Debug(TAG,String.format("RecordCount：%1$d", request.RecordCount));
    	Fetch.Debug(TAG,String.format("数据库记录：%1$d", list.size()));
        if(list.size()>0){
        	holder.rl1.setVisibility(View.GONE);
        	holder.rl2.setVisibility(View.VISIBLE);
        }else{
        	holder.rl1.setVisibility(View.VISIBLE);
        	holder.rl2.setVisibility(View.GONE);
        }
	}

	private void getItems() {
		if(this.app.getUserID()>=1){
			loginuserid= this.app.getUserID();
			// The page is captured before the background work starts, so the local query
			// afterwards reads the page that was asked for.
			final int page = request.CurrentPage;
			Fetch.Debug(TAG,JsonUtils.toJson(request));
			Fetch.Debug(TAG,String.format("getItems：%1$s", request.isRefresh));
			new AsyncTask<Void, Void, Boolean>() {
				EMessage msg = null;
				// Runs on a worker thread. Any exception becomes an EMessage with code 500, and
				// that message is shown in onPostExecute.
				@Override protected Boolean doInBackground(Void... params) {
					try{
						task.getRemoteData(request);
						return true;
					}catch(Exception e){
						msg = new EMessage();
						msg.Message = e.getMessage();
						msg.Code = 500;
						e.printStackTrace();
						return false;
					}
				}
				@Override
				protected void onPostExecute(final Boolean result) {
					// The result is true only when getRemoteData did not throw; on failure the
					// list is left as it was, the refresh ends and the message is shown.
					if(Boolean.TRUE.equals(result)) {
						if(request.isRefresh){
							list.clear();
						}
						// Clears the per-call fields QueryData and JsonData and restores
						// CurrentPage before the local query reads the request.
						if(request.QueryData!=null){
							request.QueryData.clear();
						}						
						request.JsonData = null;
						request.CurrentPage = page;
						Fetch.Debug(TAG,JsonUtils.toJson(request));
						// RecordCount and PageCount as they stand after the remote call are saved
						// here and written back after the local query, so the pull-up check sees
						// these values.
						int recordCount = request.RecordCount;
						int pagecount = request.PageCount;
						// Page 1 always clears the list, even when isRefresh is false, while
						// higher pages append. Pulling up from page 2 appends the rows of page 3.
						if(page==1){
							list.clear();
						}
						list.addAll(task.getItems(request));
						Fetch.Debug(TAG,String.format("free pagecount：%1$s", pagecount));
						Fetch.Debug(TAG,String.format("增加数据：%1$s", list.size()));
						request.RecordCount = recordCount;
						request.PageCount  = pagecount;
						DataSetChanged();
					}else{
						DataSetChanged();
					}
					if(msg!=null){
						showMessage(msg.Message);
						Fetch.Debug(TAG,msg.Message);
					}
				}
	        }.execute();
		}		
	}	
	/**
	 * Binds the empty and list containers, sets up pulling in both directions, and connects the
	 * list to the adapter and the tap handling.
	 */
	private class ViewHolder {
        private View rl1; 
        private View rl2;
        public PullToRefreshListView mPullRefreshListView;
        private ListView mListView;
        private ActionBar actionBar;
		public ViewHolder(View v) {
			rl1        = v.findViewById(R.id.rl1);
			rl2   = v.findViewById(R.id.rl2);
			v.findViewById(R.id.doTohome).setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					Bundle data = new Bundle();
					// Sends method 2001 with the user_main page id through slot 2.
					data.putInt("Method",2001);
					data.putInt("PageID", R.layout.user_main);
					SendMessage(2, data);
				}			
			});
			mPullRefreshListView = (PullToRefreshListView)v.findViewById(R.id.pull_refresh_list);
			mPullRefreshListView.setMode(PullToRefreshBase.Mode.BOTH);			
	    	mPullRefreshListView.getLoadingLayoutProxy(true, false).setLastUpdatedLabel("下拉刷新");
	    	mPullRefreshListView.getLoadingLayoutProxy(true, false).setRefreshingLabel("正在刷新");
	    	mPullRefreshListView.getLoadingLayoutProxy(true, false).setReleaseLabel("放开以刷新");
	    	mPullRefreshListView.getLoadingLayoutProxy(false, true).setLastUpdatedLabel("上拉加载");
	    	mPullRefreshListView.getLoadingLayoutProxy(false, true).setPullLabel("上拉加载更多");		
	    	mPullRefreshListView.getLoadingLayoutProxy(false, true).setRefreshingLabel("正在加载...");
	    	mPullRefreshListView.getLoadingLayoutProxy(false, true).setReleaseLabel("放开以加载");
	    	mPullRefreshListView.setShowBottomIndicator(true);//底部滚动条   
	    	mPullRefreshListView.setScrollingWhileRefreshingEnabled(true);//允许刷新同时滚动
	    	mPullRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
				@Override
				public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {					 
					String label = DateUtils.formatDateTime(
				                   context,
		                           System.currentTimeMillis(), 
		                           DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
		        		   		// 更新刷新时间
		        		refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
		        		// Pulling down always resets to page 1 with isRefresh set. The new-version
		        		// path reloads only when the dosearch link is known; otherwise, or when
		        		// signed out, the indicator is dismissed after 500 ms.
		        		request.isRefresh = true;
		        		request.CurrentPage=1;
		        		if(app.getUserID()>=1){ 		        			
		        			if (app.isNewVersion()) {
		        				if(apis.get("personal_task_dosearch")!=null){
		        					list.clear();
		        					getItems(apis.get("personal_task_dosearch").getUri());
		        				}else{
		        					mHandler.postDelayed(new Runnable() {
		        						@Override
		        						public void run() {
		        							mPullRefreshListView.onRefreshComplete();
		        						}
		        					}, 500);
		        				}
		        			} else {
		        				getItems();
		        			}
		        		}else{//等待
		        			mHandler.postDelayed(new Runnable() {
	        					@Override
	        					public void run() {
	        						mPullRefreshListView.onRefreshComplete();
	        					}
	        				}, 500);
		        		}		        		
		        	}
					@Override
					public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {	
						// The new-version path follows "next", which appends because the list is
						// not cleared, and ends at once when there is no such link. The Task path
						// moves forward only while PageCount is greater than CurrentPage. With
						// PageCount 3 and CurrentPage 2 it loads page 3; at page 3 it only
						// dismisses the indicator.
						request.isRefresh = false;
						if(app.getUserID()>0){
							if (app.isNewVersion()) {
								if(apis.get("next")==null){
		        					mPullRefreshListView.onRefreshComplete();
		        				}else{
		        					getItems(apis.get("next").getUri());
		        				}
							}else{
							if(request.PageCount>request.CurrentPage)	{
								request.CurrentPage++;
								getItems();	
							}else{
		        				mHandler.postDelayed(new Runnable() {
		        					@Override
		        					public void run() {
		        						mPullRefreshListView.onRefreshComplete();
		        					}
		        				}, 500);
		        			}
							}
		        		}else{
		        			mHandler.postDelayed(new Runnable() {
	        					@Override
	        					public void run() {
	        						mPullRefreshListView.onRefreshComplete();
	        					}
	        				}, 500);
		        		}
					}
		        });
        		mListView = mPullRefreshListView.getRefreshableView();
        		mListView.setAdapter(adapter);
        		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			        @Override
			        public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
				    		// Skips rows whose adapter item is null. When the detail link is
				    		// known, {primarykey} is replaced with the task id, so TaskID 42 turns
				    		// ".../{primarykey}" into ".../42". The dialog is started with request
				    		// code 2.
				    		ETaskInfo item = (ETaskInfo)parent.getItemAtPosition(position);
					    	if(item!=null){
					    		Intent intent = new Intent(view.getContext().getApplicationContext(),TaskDialogActivity.class);		    
					    		intent.putExtra("TaskID", item.TaskID);
					    		intent.putExtra("PageIndex", 1);	
					    		if(apis.containsKey("personal_order_detail_format")){
					    			intent.putExtra("ApiUri", apis.get("personal_order_detail_format").getUri().replaceAll("\\{primarykey\\}", String.valueOf(item.TaskID)));
					    		}
					    		startActivityForResult(intent,2);
					    	}
				    }
			    });	  		
           actionBar        = (ActionBar)v.findViewById(R.id.actionBar1); 
           actionBar.setTitle("我的咨询");
		}
	}
	
	/**
	 * Holds the fragment through a weak reference, so the handler does not keep it alive. Method
	 * 5101 triggers Reload.
	 */
	static	class ChatHandler extends Handler{    
	    WeakReference<CopyOfFragmentOrderListFree> mActivity; 	  
	    ChatHandler(CopyOfFragmentOrderListFree activity) {  
	        mActivity = new WeakReference<CopyOfFragmentOrderListFree>(activity);  
	    }  	  
		@Override
		public void handleMessage(Message msg) {
			CopyOfFragmentOrderListFree activity = mActivity.get(); 
			Bundle bun = msg.getData();
			if(bun.get("Method")!=null){
			int Method = bun.getInt("Method");
			switch(Method){
				case 5101:				
					activity.Reload();
					break;
				}
			}
		}	
	}
	
	/**
	 * Registered under slot 1; method codes 1005 and 1006 both trigger Reload.
	 */
	static	class HomeHandler extends Handler{    
	    WeakReference<CopyOfFragmentOrderListFree> mActivity; 	  
	    HomeHandler(CopyOfFragmentOrderListFree activity) {  
	        mActivity = new WeakReference<CopyOfFragmentOrderListFree>(activity);  
	    }  	  
		@Override
		public void handleMessage(Message msg) {
			CopyOfFragmentOrderListFree activity = mActivity.get(); 
			Bundle bun = msg.getData();
			if(bun.get("Method")!=null){
			int Method = bun.getInt("Method");
			switch(Method){
				case 1005:
				case 1006:
					activity.Reload();
					break;
				}
			}
		}	
	}

}
