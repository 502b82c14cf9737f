/*
 * Shows the signed-in user's orders in a pull-to-refresh list. When app.isNewVersion() is true it
 * loads them from a link-driven HTTP API; otherwise it uses the Task layer, which reads local
 * records and fetches remote pages in an AsyncTask. onActivityCreated starts the first load 500 ms
 * later. onStart registers three message handlers that call Reload on specific Method codes, and
 * onDestroy removes them. The same list instance is given to the adapter and changed in place, and
 * each load path ends in DataSetChanged. The apis map keeps server-supplied link URIs between
 * calls, and its "next" entry drives pull-up paging in API mode.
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
import org.json.JSONException;

public class CopyOfFragmentOrderList extends BaseFragment {
	private TaskAdapter adapter;
	private MainActivity context;
	private List<ETaskInfo> list = new ArrayList<ETaskInfo>();
	private ViewHolder holder;
	private Handler mHandler = new Handler();
	private ERequest request = new ERequest();
	/**
	 * Makes Init run its setup and first load only once per fragment instance.
	 */
	private boolean isInited=false;
	private Task task;
	protected String TAG = "TaskHistory";
	/**
	 * Holds the user id that last started a legacy remote fetch; Reload compares it with the
	 * current id to detect a user change.
	 */
	private int loginuserid=0;
	@SuppressLint("HandlerLeak")
	private Handler TaskHandler = new Handler() {
		@Override
		public void handleMessage(final Message msg) {
			Bundle bun = msg.getData();
			if (bun.get("Method") != null) {
				int Method = bun.getInt("Method");
				switch (Method) {
				case 3003:
				case 3006:
					Reload();
					break;
				default:
					break;
				}
			}
		}
	};
	private ChatHandler chatHandler = new ChatHandler(this);
	private HomeHandler homeHandler = new HomeHandler(this);
	/**
	 * Filled from response.getApis(); the keys read are "next", "personal_task_dosearch" and
	 * "personal_order_detail_format".
	 */
	private Map<String, Api> apis = new HashMap<String, Api>();
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The host activity must be a MainActivity, or this cast throws ClassCastException.
		context = (MainActivity) getActivity();
		adapter = new TaskAdapter(context, list);
		adapter.setLayout(R.layout.task_item2);
		PageName = "我的订单";
		request.CurrentPage = 1;
		task=Task.getInstance(getActivity());
	}

	@Override
	public void onStart() {
		super.onStart();
		// The channel keys 2, 1 and 8 match those removed in onDestroy, so each handler is
		// registered and removed under the same key and fragment id.
		app.setHandler(2L, getId(), TaskHandler);
		app.setHandler(1L, getId(), homeHandler);
		app.setHandler(8L, getId(), chatHandler);
		Fetch.Debug(TAG,"onStart");
		// Reloads on every start, so the list is re-read whenever the fragment becomes visible
		// again.
		Reload();
	}
	private void InitApi() {
		// Requests the "tasks" entry point. Success merges its links into apis, and onNext clears
		// the list and follows the given URI into getItems(uri).
		httpUtils.get("tasks", null, new ResponseHandler() {
			
			@Override
			public void onSuccess(Response response, String responseBody) {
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
	 * Appends the parsed tasks without clearing the list, so callers clear it before a refresh and
	 * leave it intact when loading the next page.
	 */
	private void getItems(String uri) {
		RequestParams data=new RequestParams();
		data.put("userid", app.getUserid());
		httpUtils.get("tasks", uri,data,true, new ResponseHandler() {
			@Override
			public void onStart() {
				loading.show();
			}
			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
				loading.dismiss();
				error.printStackTrace();
				DataSetChanged();
			}
			@Override
			public void onSuccess(Response response, String responseBody) {
				loading.dismiss();
				if (response.getCode()==200) {
					// Drops the old "next" link before merging, so a last page without a next link
					// leaves none and pull-up then only stops the spinner.
					apis.remove("next");
					apis.putAll(response.getApis());
					// If parsing fails partway, the items already added stay in the list and are
					// still shown.
					try {
						org.json.JSONArray arr=new org.json.JSONArray(response.getResult());
						
						for (int i = 0; i < arr.length(); i++) {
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
				httpUtils.doNext(next, null, null);
			}
		});
	}
	@Override
	public void onDestroy() {
		app.removeHandler(2L, getId());
		app.removeHandler(1L, getId());
		app.removeHandler(8L, getId());
		super.onDestroy();
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd(PageName);
	}

	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onPageStart(PageName);
	}
	/**
	 * Chooses a source in legacy mode. If the user changed since the last remote fetch, the list
	 * is refetched remotely; for example, loginuserid 0 with user 5 signed in goes remote, and
	 * later reloads for user 5 read locally at page 1. In API mode with a signed-in user, the
	 * links are reloaded through InitApi. With no user signed in, the list is emptied.
	 */
	public void Reload() {
		request.isRefresh = true;
		ReLoadSharedPreferences();
		try {
			if (loginuserid != app.getUserID()&&!app.isNewVersion()) {
				list.clear();
				getItems();
			} else {
				if (app.getUserID() > 0) {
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
			}
		} catch (Exception e){
			e.printStackTrace();
		}
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		Fetch.Debug(TAG,"onCreateView");
		View view = inflater.inflate(R.layout.fragment_order_list, container,
				false);
		holder = new ViewHolder(view);
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Delays the first load by 500 ms after the activity is created and picks the loader by
		// version.
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				if(app.isNewVersion()){
					InitApi();
				}else{
					Init();
				}
			}
		}, 500);
	}
	/**
	 * Sets up the legacy query: newest messages and most recent updates first, page 1 of size 10,
	 * only freeTag=2 rows. It shows local records first and falls back to a remote fetch only when
	 * there are none.
	 */
	protected void Init() {
		if(!isInited){
			isInited=true;
			ReLoadSharedPreferences();
			request.OrderExpression = "order by NewMsg desc,updated desc,sortid asc";		
			request.SessionID=user_shp.getString("SessionID", "");
			request.UserID=app.getUserID();
			request.IsHistory=-1;
			request.CurrentPage=1;
			request.PageSize=10;
			request.CustomCondition="freeTag=2";
			if(app.getUserID()>0){
				list.clear();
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
	 * Binds the layout views, configures both pull directions and their labels, and wires item
	 * clicks to the task detail screen.
	 */
	private class ViewHolder {
		private View rl1,rl2;
		public PullToRefreshListView mPullRefreshListView;
		private ListView mListView;
		private ActionBar actionBar;

		public ViewHolder(View v) {
			rl1 = v.findViewById(R.id.rl1);
			rl2 = v.findViewById(R.id.rl2);
			v.findViewById(R.id.doTohome).setOnClickListener(
					new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							Bundle data = new Bundle();
							data.putInt("Method", 2001);
							data.putInt("PageID",
									R.layout.user_main);
							SendMessage(2L, data);
						}
					});
			mPullRefreshListView = (PullToRefreshListView) v
					.findViewById(R.id.pull_refresh_list);
			mPullRefreshListView.setMode(PullToRefreshBase.Mode.BOTH);
			mPullRefreshListView.getLoadingLayoutProxy(true, false)
					.setLastUpdatedLabel("下拉刷新");
			mPullRefreshListView.getLoadingLayoutProxy(true, false)
					.setRefreshingLabel("正在刷新");
			mPullRefreshListView.getLoadingLayoutProxy(true, false)
					.setReleaseLabel("放开以刷新");
			mPullRefreshListView.getLoadingLayoutProxy(false, true)
					.setLastUpdatedLabel("上拉加载");
			mPullRefreshListView.getLoadingLayoutProxy(false, true)
					.setPullLabel("上拉加载更多");
			mPullRefreshListView.getLoadingLayoutProxy(false, true)
					.setRefreshingLabel("正在加载...");
			mPullRefreshListView.getLoadingLayoutProxy(false, true)
					.setReleaseLabel("放开以加载");
			mPullRefreshListView.setShowBottomIndicator(true);

			mPullRefreshListView
			.setScrollingWhileRefreshingEnabled(true);
			mPullRefreshListView
					.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {

						@Override
						public void onPullDownToRefresh(
								PullToRefreshBase<ListView> refreshView) {
							String label = DateUtils.formatDateTime(context,
									System.currentTimeMillis(),
									DateUtils.FORMAT_SHOW_TIME
											| DateUtils.FORMAT_SHOW_DATE
											| DateUtils.FORMAT_ABBREV_ALL);
							// Update the LastUpdatedLabel
							refreshView.getLoadingLayoutProxy()
									.setLastUpdatedLabel(label);
							// A pull-down always restarts from page 1 and replaces the list rather
							// than appending to it.
							request.isRefresh = true;
							request.CurrentPage = 1;
							if(app.getUserID()>=1){
							     if(app.isNewVersion()){
							    	 // In API mode without a search link there is nothing to
							    	 // fetch, so only the spinner is stopped.
							    	 if(apis.get("personal_task_dosearch")==null){
							    		 mPullRefreshListView.onRefreshComplete();
							    	 }else{
							    	 list.clear();
							    	 getItems(apis.get("personal_task_dosearch").getUri());
							    	 }
							     }else{
								    getItems();
							     }
							}else{
								// When signed out, nothing is fetched and the spinner is stopped
								// after 500 ms.
								mHandler.postDelayed(new Runnable() {
									@Override
									public void run() {
										mPullRefreshListView.onRefreshComplete();
									}
								}, 500);
							}

						}

						@Override
						public void onPullUpToRefresh(
								PullToRefreshBase<ListView> refreshView) {
							request.isRefresh = false;
							if(app.getUserID()>0){
								if(app.isNewVersion()){
									// A missing "next" link means the last page was already
									// loaded.
									if(apis.get("next")==null){
										mPullRefreshListView.onRefreshComplete();
									}else{
										getItems(apis.get("next").getUri());
									}
								}else{
									// Legacy paging: with PageCount 3 and CurrentPage 2, page 3 is
									// fetched; at page 3 only the spinner stops.
									if (request.PageCount > request.CurrentPage) {
										request.CurrentPage = request.CurrentPage + 1;
										getItems();
									} else {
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
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					ETaskInfo item = (ETaskInfo) parent
							.getItemAtPosition(position);
					if (item != null) {
						Intent intent = new Intent(view.getContext().getApplicationContext(), TaskDialogActivity.class);
						intent.putExtra("TaskID", item.TaskID);
						intent.putExtra("PageIndex", 1);
						if(apis.containsKey("personal_order_detail_format")){
							// Fills the {primarykey} placeholder with the task id, so a format
							// ending in "/{primarykey}" and TaskID 42 give ".../42".
							intent.putExtra("ApiUri", apis.get("personal_order_detail_format").getUri().replaceAll("\\{primarykey\\}", String.valueOf(item.TaskID)));
						}
						// Request code 2 identifies this detail screen's result.
						startActivityForResult(intent, 2);
					}
				}
			});
			actionBar = (ActionBar) v.findViewById(R.id.actionBar1);
			actionBar.setTitle("我的订单");
		}

		protected void onPullUpToRefresh() {
			mPullRefreshListView.onRefreshComplete();
		}
	}
	/**
	 * Ends any pull refresh, redraws the adapter, and shows rl1 when the list is empty or rl2 when
	 * it has items.
	 */
	private void DataSetChanged() {
		holder.mPullRefreshListView.onRefreshComplete();
		adapter.notifyDataSetChanged();
		Fetch.Debug(TAG,
				String.format("CurrentPage：%1$d", request.CurrentPage));
		Fetch.Debug(TAG,
				String.format("RecordCount：%1$d", request.RecordCount));
		Fetch.Debug(TAG, String.format("数据库记录：%1$d", list.size()));
		if (list.size() > 0) {
			holder.rl1.setVisibility(View.GONE);
			holder.rl2.setVisibility(View.VISIBLE);
		} else {
			holder.rl1.setVisibility(View.VISIBLE);
			holder.rl2.setVisibility(View.GONE);
		}
	}

	/**
	 * Runs only for a signed-in user, whose id is recorded for Reload's user-change check. The
	 * page is captured before the background call so it can be written back afterwards.
	 */
	private void getItems() {
		if (app.getUserID() >= 1) {
			loginuserid=app.getUserID();
			final int page = request.CurrentPage;
			Fetch.Debug(TAG, JsonUtils.toJson(request));
			Fetch.Debug(TAG,
					String.format("getItems：%1$s", request.isRefresh));
			new AsyncTask<Void, Void, Boolean>() {
				EMessage msg = null;

				@Override
				protected Boolean doInBackground(Void... params) {
					try {
						// A thrown exception is turned into an EMessage with code 500 and shown
						// after the list is updated.
						task.getRemoteData(request);
						return true;
					} catch (Exception e) {
						msg = new EMessage();
						msg.Message = e.getMessage();
						msg.Code = 500;
						e.printStackTrace();
					}
					return false;
				}

				@Override
				protected void onPostExecute(Boolean result) {
					if (Boolean.TRUE.equals(result)) {
						// A refresh or page 1 clears the list before adding, while a later page
						// appends to it.
						if (request.isRefresh) {
							list.clear();
						}
						if (request.QueryData != null)
							request.QueryData.clear();
						request.JsonData = null;
						request.CurrentPage = page;
						Fetch.Debug(TAG, JsonUtils.toJson(request));
						// The counts from the remote call are saved and written back after
						// task.getItems(request), so the local read cannot change what the next
						// pull-up compares.
						int recordCount = request.RecordCount;
						int pagecount = request.PageCount;
						if (page <= 1) {
							list.clear();
						}
						list.addAll(task.getItems(request));
						Fetch.Debug(TAG,
								String.format("order pagecount：%1$s", pagecount));
						Fetch.Debug(TAG,
								String.format("增加数据：%1$s", list.size()));

						request.RecordCount = recordCount;
						request.PageCount = pagecount;
						DataSetChanged();
					} else {
						DataSetChanged();
					}
					if (msg != null) {
						showMessage(msg.Message);
						Fetch.Debug(TAG, msg.Message);
					}

				}
			}.execute();
		} 
	}

	
	/**
	 * Holds the fragment weakly and handles messages on channel 8, where code 5101 triggers
	 * Reload.
	 */
	static class ChatHandler extends Handler {
		WeakReference<CopyOfFragmentOrderList> mActivity;

		ChatHandler(CopyOfFragmentOrderList activity) {
			mActivity = new WeakReference<CopyOfFragmentOrderList>(activity);
		}

		@Override
		public void handleMessage(final Message msg) {
			final CopyOfFragmentOrderList activity = mActivity.get();
			Bundle bun = msg.getData();
			if (bun.get("Method") != null) {
				int Method = bun.getInt("Method");
				switch (Method) {
				case 5101:
					activity.Reload();
					break;
				default:
					break;
				}
			}
		}
	}
	/**
	 * Holds the fragment weakly and handles messages on channel 1, where codes 1005 and 1006
	 * trigger Reload.
	 */
	static class HomeHandler extends Handler {
		WeakReference<CopyOfFragmentOrderList> mActivity;

		HomeHandler(CopyOfFragmentOrderList activity) {
			mActivity = new WeakReference<CopyOfFragmentOrderList>(activity);
		}

		@Override
		public void handleMessage(final Message msg) {
			final CopyOfFragmentOrderList activity = mActivity.get();
			Bundle bun = msg.getData();
			if (bun.get("Method") != null) {
				int Method = bun.getInt("Method");
				switch (Method) {
				case 1005:
				case 1006:
					activity.Reload();
					break;
				default:
					break;
				}
			}
		}
	}
}
