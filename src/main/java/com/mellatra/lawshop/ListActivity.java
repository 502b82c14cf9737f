/*
 * Shows a product list for one service column and type, with a column tab at index 0 and the
 * result list at index 1, and loads pages from either of two backends. onCreate turns the
 * launching intent into the shared ERequest filter, InitTabs schedules the first load, and
 * getItems or getNewItems fetch a page. A DataBind overload then parses that page's JSON into
 * EProductList rows for FragmentList and stores each row through Product. The first page of each
 * filter set is cached under getCacheKey, and picking a new region through onActivityResult resets
 * the request to page 1 and reloads.
 */
package com.mellatra.lawshop;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.text.TextUtils;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.mellatra.Config;
import com.mellatra.Fetch;
import com.mellatra.bll.Cache;
import com.mellatra.bll.Product;
import com.mellatra.bll.ProductColumnByUser;
import com.mellatra.core.protocol.Api;
import com.mellatra.core.protocol.Next;
import com.mellatra.core.protocol.RequestParams;
import com.mellatra.core.protocol.Response;
import com.mellatra.core.protocol.ResponseHandler;
import com.mellatra.core.util.HttpUtils;
import com.mellatra.lawyer.BaseFragmentActivity;
import com.mellatra.lawyer.R;
import com.mellatra.model.ECache;
import com.mellatra.model.EProduct;
import com.mellatra.model.EProductList;
import com.mellatra.model.ERequest;
import com.mellatra.utils.HttpHelper;
import com.mellatra.utils.IntentUtils;
import com.mellatra.widget.LoadingDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ListActivity extends BaseFragmentActivity {
	private String TAG = ListActivity.class.getSimpleName();
	public String Title;
	/**
	 * Holds the paging and filter state that every load shares; both DataBind overloads write
	 * RecordCount and PageCount back into it.
	 */
	public ERequest request;
	private int PageIndex = 0;
	// 将地区ID存入变量，如果地区发生变化才重新加载
	private int RegionID;
	public ProductColumnByUser pc;
	public Product product;
	private Cache cache;
	private LoadingDialog loading;
	private HttpUtils httpUtils;
	private String ApiUri;
	/**
	 * Replaced by the API map of each new-style response that DataBind(Response) accepts.
	 */
	public Map<String, Api> apis = new HashMap<String, Api>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// All filters come from extras such as those SelServiceTypeActivity puts: TypeID becomes
		// IntKeyword3 and serviceTypes becomes Keyword2. A missing Keyword2 is turned into "", so
		// TextUtils.isEmpty and the cache key never see null.
		Intent intent = getIntent();
		PageIndex = IntentUtils.getInteger(intent, "PageIndex");
		loading = new LoadingDialog(this);
		loading.setlayoutId(R.layout.tips_loading_small);
		setContentView(R.layout.task_apply);
		Title = intent.getStringExtra("Title");
		setTitle("法律超市");
		pc = ProductColumnByUser.getInstance(this);
		product = Product.getInstance(this);
		cache = Cache.getInstance(this);
		request = new ERequest();
		request.PageSize = 10;
		request.Status = 4;
		request.CurrentPage = 1;
		request.IntKeyword3 = IntentUtils.getInteger(intent, "TypeID",
				Integer.valueOf(0));
		request.Keyword2 = IntentUtils.getString(intent, "serviceTypes");
		request.Keyword2 = request.Keyword2 == null ? "" : request.Keyword2;
		httpUtils = HttpUtils.getInstance(this);
		ApiUri = IntentUtils.getString(intent, "ApiUri");
		super.onCreate(savedInstanceState);
	}

	// The four filter values are joined with "_" separators. For example, the values 0, "3", 0
	// and 5 give "0_3_0_5".
	public String getCacheKey() {
		return String.format("%1$s_%2$s_%3$s_%4$s", request.IntKeyword1,
				request.Keyword2, request.RegionID, request.IntKeyword3);
	}

	@Override
	protected void onDestroy() {
		if (loading != null && loading.isShowing()) {
			loading.dismiss();
		}
		super.onDestroy();
	}

	private FragmentList fragmentList;

	@Override
	protected int InitTabs(List<Fragment> fragments) {
		fragments.add(new FragmentColumnList());
		fragmentList = new FragmentList();
		fragments.add(fragmentList);
		SwitchPage(PageIndex);
		if (PageIndex == 1) {
			// The load runs 200 ms later rather than at once; both load paths hand rows to
			// fragmentList only once it reports isAdded().
			new Handler().postDelayed(new Runnable() { // 使用handler的postDelayed延时加载数据
						@Override
						public void run() {
							if (app.isNewVersion()) {
								getNewItems();
							} else {
								getItems();
							}
						}
					}, 200);
		}
		return PageIndex;
	}

	/**
	 * 加载后台数据
	 */
	private void getNewItems() {

		// The new-style path first requests ApiUri under the "productSearch" key and starts the
		// real search only from onNext, so doSearch runs only after that first call hands on.
		HttpUtils.getInstance(this).get("productSearch", ApiUri, null, true,
				new ResponseHandler() {

					@Override
					public void onNext(Next next) {
						doSearch();
					}
				});

	}

	private void doSearch() {
		RequestParams data = new RequestParams();
		data.put("pagesize", request.PageSize);
		data.put("page", request.CurrentPage);
		data.put("columnid", request.IntKeyword3);
		// Keyword2 holds a single service type as text; an empty value is sent as 0, and anything
		// else is parsed as an int.
		data.put("servicetype", TextUtils.isEmpty(request.Keyword2) ? 0
				: Integer.parseInt(request.Keyword2));
		data.put("workage", request.IntKeyword1);
		data.put("area", request.RegionID);

		httpUtils.get("personal_shop_product_dosearch_format", data,
				new ResponseHandler() {
					@Override
					public void onNext(Next next) {
						// A further Next from the search is followed by a GET that has no handler,
						// so its result is not bound here.
						httpUtils.get("", next.getUri(), null, true, null);
					}

					@Override
					public void onSuccess(Response response, String uri) {
						DataBind(response);
					};

				});
	}

	/**
	 * Any code other than 200 gives the fragment an empty list, and nothing is cached.
	 */
	private void DataBind(Response response) {
		if (response.getCode() != 200) {
			fragmentList.setData(new ArrayList<EProductList>());
			return;
		}
		// Only page 1 is cached, keyed by the current filters, and this happens before the body is
		// parsed, so a page 1 that fails to parse is still stored.
		if (request.CurrentPage == 1)
			cache.setCache(new ECache(getCacheKey(), response.getResult()));
		apis = response.getApis();
		try {
			String obj = response.getRecordCount().toString();
			request.RecordCount = Integer.valueOf(obj.toString());
			request.PageCount = response.getPageCount();
			JSONArray arrays = new JSONArray(response.getResult());
			List<EProductList> list = new ArrayList<EProductList>();
			for (int i = 0; i < arrays.length(); i++) {
				// Each row is parsed twice from the same JSON text: once as a display item and
				// once as an EProduct stored through product.Insert.
				String array = arrays.getJSONObject(i).toString();
				EProductList obj2 = new EProductList(array);
				list.add(obj2);
				product.Insert(new EProduct(array));
			}
			if (fragmentList.isAdded()) {
				fragmentList.setData(list);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 加载后台数据
	 */
	public void getItems() {
		// On the new backend this skips title handling and RegionID tracking and searches with the
		// current request as it is.
		if (app.isNewVersion()) {
			doSearch();
			return;
		}
		if (fragmentList.isAdded()) {
			if (Title != null) {
				// The shortened title is written back into Title, so it stays at 11 characters.
				// For example, a 12-character title becomes its first 8 characters plus "...", and
				// a later call cuts it again to the same text.
				if (Title.length() > 8) {
					Title = TextUtils.substring(Title, 0, 8) + "...";
				}
				fragmentList.holder.actionBar.setTitle(Title);
			}
		}
		// Records the region this load uses, so onActivityResult can tell whether a newly picked
		// region differs.
		RegionID = request.RegionID;

		com.loopj.android.http.RequestParams params = new com.loopj.android.http.RequestParams();
		try {
			// If reflection over the request fields throws, the empty params built above are sent
			// instead.
			params = HttpHelper.toRequestParams(request, "");
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		}
		Fetch.Debug(TAG, params.toString());
		HttpHelper.doInvoke(Config.getApiUrl() + "LawyerProduct", "doSearch",
				true, "", params, new AsyncHttpResponseHandler() {

					@Override
					public void onStart() {
						ShowLoading(true, "正在加载中...");
					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							byte[] responseBody, Throwable error) {
						ShowLoading(false, "");
						error.printStackTrace();
						showTips(R.drawable.tips_error,
								getString(R.string.network_connection_failure));

						// The pull-to-refresh spinner is stopped and switchData is called only
						// while the fragment is attached.
						if (fragmentList.isAdded()) {
							fragmentList.holder.mPullRefreshListView
									.onRefreshComplete();
							fragmentList.switchData();
						}
					}

					@Override
					public void onSuccess(int statusCode, Header[] headers,
							byte[] responseBody) {
						String response = new String(responseBody);
						// Only a first page is cached, under the filters it was loaded with.
						if (!TextUtils.isEmpty(response) && request.CurrentPage == 1) {
							cache.setCache(new ECache(getCacheKey(), response));
						}
						DataBind(response);
						ShowLoading(false, "");
					}
				});
	}

	/**
	 * Expects the old backend's object form, with "total", "pagecount" and a "rows" array. A
	 * missing key or bad JSON throws JSONException, which is printed, and binding stops before
	 * setData.
	 */
	private void DataBind(String response) {
		Fetch.Debug(TAG, response);
		try {
			JSONObject jsonObject = new JSONObject(response);
			request.RecordCount = jsonObject.getInt("total");
			request.PageCount = jsonObject.getInt("pagecount");
			JSONArray arrays = jsonObject.getJSONArray("rows");
			List<EProductList> list = new ArrayList<EProductList>();
			for (int i = 0; i < arrays.length(); i++) {
				EProductList obj = new EProductList(arrays.getJSONObject(i));
				list.add(obj);
				EProduct pro = new EProduct(arrays.getJSONObject(i));
				product.Insert(pro);
			}
			if (fragmentList.isAdded()) {
				fragmentList.setData(list);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 显示loading
	 * 
	 * @param israise
	 *            是要显示还是关闭
	 * @param msg
	 *            显示的消息
	 */
	public void ShowLoading(boolean israise, String msg) {
		// Any exception from showing or dismissing the dialog is caught and printed here, so it
		// never reaches the network callbacks that call this method.
		try {
			if (israise) {
				if (!TextUtils.isEmpty(msg)) {
					loading.setText(msg);
				}
				if (!loading.isShowing())
					loading.show();
			} else {
				loading.dismiss();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only result code 4003 with non-null data is handled. The region extra defaults to 0, and
		// the list reloads from page 1 only when that region differs from the one last loaded;
		// every result is still passed to the superclass.
		switch (resultCode) {
		case 4003:
			if (data != null) {
				request.RegionID = data.getIntExtra("RegionID", 0);
				if (RegionID != request.RegionID) { // 当前页面选择地区之后
					RegionID = request.RegionID;
					request.CurrentPage = 1;
					getItems();
				}
			}
			break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		// Finishes directly instead of calling super.onBackPressed, so no superclass back handling
		// runs.
		finish();
	}
}
