/*
 * Shows a paged list of lawyers for the search held in an ERequest, taken from the request extra
 * or built from the IntKeyword3 and IntKeyword4 extras. onCreate first shows lawyers stored
 * locally through loadLocal, then getItems fetches page 1. When app.isNewVersion() is true the
 * fetch goes through HttpUtils with responseHandler, otherwise through GetItemTask. Pull-down
 * reloads page 1 and pull-up fetches the next page while pages remain. Each success adds results
 * to the shared list (clearing it on page 1), each failure steps CurrentPage back, and
 * DataSetChanged pushes the list to the adapter. Tapping a lawyer opens its profile or, with the
 * callback extra, returns it to the caller.
 */
package com.mellatra.userinfo;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.markupartist.android.widget.ActionBar;
import com.umeng.analytics.MobclickAgent;
import com.mellatra.Fetch;
import com.mellatra.activity.SelectCityListActivity;
import com.mellatra.adapter.LawyerListAdapter;
import com.mellatra.bll.Lawyer;
import com.mellatra.bll.Region;
import com.mellatra.core.protocol.Api;
import com.mellatra.core.protocol.Next;
import com.mellatra.core.protocol.RequestParams;
import com.mellatra.core.protocol.Response;
import com.mellatra.core.protocol.ResponseHandler;
import com.mellatra.core.util.HttpUtils;
import com.mellatra.lawyer.BaseActivity;
import com.mellatra.lawyer.R;
import com.mellatra.lawyer.task.SelServiceTypeActivity;
import com.mellatra.model.ELawyer;
import com.mellatra.model.ERequest;
import com.mellatra.utils.Helper;
import com.mellatra.utils.IntentUtils;
import com.mellatra.widget.LoadingDialog;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 查找律师
 *
 */
public class FindLawyerActivity extends BaseActivity {

    private FindLawyerActivity context;
    private LawyerListAdapter adapter;
    public PullToRefreshListView mPullRefreshListView;
    private ListView mListView;
    private LoadingDialog loading;
    private Lawyer lawyer;
    private GetItemTask getItemTask;
    /**
     * The one list the adapter shows. loadLocal and both fetch paths add to it, and page-1 results
     * replace it.
     */
    private List<ELawyer> list = new ArrayList<ELawyer>();

    private HttpUtils httpUtils;
    private ERequest request;

    /**
     * Optional query URI for page 1; when it is empty, the default lawyer_find endpoint is used.
     */
    private String ApiUri;

    /**
     * Region filter, restored from saved state or else taken from the intent; 0 means no region.
     */
    private int RegionID = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ApiUri = getIntent().getStringExtra("ApiUri");
        if (savedInstanceState != null) {
            RegionID = savedInstanceState.getInt("RegionID", 0);
        }
        // A saved value below 1 falls back to the intent extra, so a restored 0 still lets the
        // caller's region apply.
        if (RegionID < 1) {
            RegionID = getIntent().getIntExtra("RegionID", 0);
        }
        setContentView(R.layout.lawyer_list);
        context = this;
        httpUtils = HttpUtils.getInstance(context);
        lawyer = Lawyer.getInstance(this);
        String title = IntentUtils.getString(getIntent(), "title");
        findViewById(com.mellatra.core.R.id.include1).setVisibility(View.VISIBLE);
        ActionBar actionBar = (ActionBar) findViewById(R.id.actionBar1);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeAction(new BackAction());

        if (TextUtils.isEmpty(title)) {
            title = getString(R.string.text_find_lawyer);
        }

        actionBar.setTitle(title);
        // InitTopBar runs after RegionID is resolved because it shows that region's name.
        InitTopBar();
        rl1 = findViewById(com.mellatra.core.R.id.rl1);
        mPullRefreshListView = (PullToRefreshListView) findViewById(R.id.pull_refresh_list);
        // BOTH enables pull-down reloading and pull-up paging.
        mPullRefreshListView.setMode(PullToRefreshBase.Mode.BOTH);
        mPullRefreshListView.setShowBottomIndicator(true);
        mPullRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {

            @Override
            public void onPullDownToRefresh(
                    PullToRefreshBase<ListView> refreshView) {
                request.CurrentPage = 1;
                getItems();
            }

            @Override
            public void onPullUpToRefresh(
                    final PullToRefreshBase<ListView> refreshView) {
                // On the last page no request is sent, but the refresh view is still completed
                // after 500 ms.
                if (request.CurrentPage >= request.PageCount) {

                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            refreshView.onRefreshComplete();
                        }
                    }, 500L);
                } else {
                    // Example: on page 2 of 5, pull-up asks for page 3. If that fails, the failure
                    // handlers drop CurrentPage back to 2.
                    request.CurrentPage += 1;
                    getItems();
                }

            }

        });


        adapter = new LawyerListAdapter(this, app.getUserID(), null);
        adapter.setClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The adapter tags each clickable view with its ELawyer.
                ELawyer item = (ELawyer) v.getTag();
                entryUtils.showLawyer((long) item.UserID);
            }
        });
        mListView = mPullRefreshListView.getRefreshableView();
        mListView.setAdapter(adapter);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                ELawyer item = (ELawyer) parent.getItemAtPosition(position);
                // With the callback extra, the tapped lawyer's name and id are returned as the
                // result instead of opening the profile.
                if (item != null && getIntent().getBooleanExtra("callback", false)) {
                    // 选择律师：返回给下单页面 (4011)
                    setResult(RESULT_OK, new Intent().putExtra("realName", item.FullName)
                            .putExtra("OwnerLawyerID", item.UserID));
                    finish();
                } else if (item != null) {
                    entryUtils.showLawyer((long) item.UserID);
                }

            }
        });

        loading = new LoadingDialog(this);
        loading.show();


        Intent intent = getIntent();

        // A request passed from the filter screen keeps all its filters. Otherwise a fresh request
        // carries only the two intent keywords and page 1.
        Serializable s = getIntent().getSerializableExtra("request");

        if (s != null) {
            request = ((ERequest) s);
        } else {
            request = new ERequest();
            request.IntKeyword3 = IntentUtils.getInteger(intent, "IntKeyword3");
            request.IntKeyword4 = IntentUtils.getInteger(intent, "IntKeyword4");
            request.CurrentPage = 1;
        }
        // A positive RegionID overrides the region in a passed request.
        if (RegionID > 0) {
            request.RegionID = RegionID;
        }
        // PageName must be set here, before onResume reports it to the analytics page tracker.
        PageName = "查找律师结果";
        // Stored lawyers matching the request are shown first, and a successful page-1 fetch
        // clears and replaces them.
        loadLocal();
        getItems();
    }

    private void loadLocal() {
        list.addAll(lawyer.getItems(request));
        DataSetChanged();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Only RegionID is saved; the request is rebuilt from the intent on recreation.
        savedInstanceState.putInt("RegionID", RegionID);
        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

    }

    private View ll_topbar;
    private View rl1;
    private TextView tv_serviceType, tv_area;


    /**
     * The top bar is shown only with the ShowTopbar extra, and tv_serviceType and tv_area are
     * assigned only in that case.
     */
    private void InitTopBar() {
        Intent intent = getIntent();
        final int GroupID = intent.getIntExtra("GroupID", 0);
        boolean showTopbar = intent.getBooleanExtra("ShowTopbar", false);
        ll_topbar = findViewById(R.id.ll_topbar);
        if (!showTopbar) {
            ll_topbar.setVisibility(View.GONE);
        } else {
            ll_topbar.setVisibility(View.VISIBLE);
            tv_serviceType = (TextView) findViewById(R.id.tv_serviceType);
            tv_area = (TextView) findViewById(R.id.tv_area);
            tv_serviceType.setText(intent.getStringExtra("ServiceTypeName"));

            tv_serviceType.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(getApplication(), SelServiceTypeActivity.class);
                    intent.putExtra("GroupID", GroupID);
                    startActivityForResult(intent, 2);
                    finish();
                }
            });

            // The area label is the name that the vIFO_Region table holds for RegionID.
            Region region = Region.getInstance(this, "vIFO_Region");
            tv_area.setText(region.getName(RegionID));
            tv_area.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(getApplication(), SelectCityListActivity.class);
                    intent.putExtra("TableName", "vIFO_Region");
                    startActivityForResult(intent, 4003);
                }
            });
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (resultCode) {
            case 4003:
                if (data != null) {
                    tv_area.setText(data.getStringExtra("Name"));
                    request.RegionID = data.getIntExtra("RegionID", 0);
                    if (RegionID != request.RegionID) {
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
    protected void onDestroy() {
        // The loading dialog is dismissed before the activity's window goes away.
        if (loading != null && loading.isShowing()) {
            loading.dismiss();
        }

        if (getItemTask != null) {
            // cancel(true) may interrupt the background fetch; onCancelled then runs instead of
            // onPostExecute and clears getItemTask.
            getItemTask.cancel(true);
        }
        super.onDestroy();
    }


    public void onPause() {
        super.onPause();
        // Page end and pause are reported to Umeng analytics under PageName; onResume reports the
        // matching start.
        MobclickAgent.onPageEnd(PageName); // 手动统计页面
        MobclickAgent.onPause(this);
    }

    public void onResume() {
        super.onResume();
        MobclickAgent.onPageStart(PageName); // 手动统计页面

        MobclickAgent.onResume(this);
    }

    private Handler mHandler = new Handler();

    /**
     * Sends the request's filters as query parameters. IntKeyword1 becomes workage, IntKeyword2
     * becomes kind and IntKeyword4 becomes ActivityTag, and an empty ColumnIds is sent as "0".
     */
    private void getItems() {
        if (app.isNewVersion()) {
            RequestParams param = new RequestParams();
            param.put("pagesize", request.PageSize);
            param.put("page", request.CurrentPage);

            param.put("area", request.RegionID);
            param.put("kind", request.IntKeyword2);
            param.put("workage", request.IntKeyword1);
            param.put("ActivityTag", request.IntKeyword4);
            param.put("columnid", (TextUtils.isEmpty(request.ColumnIds) ? "0" : request.ColumnIds));


            // Page 1 goes to ApiUri when one was passed, otherwise to the default endpoint. Later
            // pages go through the "next" API name of lawyer_find.
            if (request.CurrentPage == 1) {
                if (!TextUtils.isEmpty(ApiUri)) {
                    httpUtils.get("lawyer_find", ApiUri, param, true, responseHandler);
                } else {
                    httpUtils.get("lawyer_find", param, responseHandler);
                }
            } else {
                // A later page is requested only while CurrentPage is within PageCount.
                if (request.CurrentPage <= request.PageCount) {
                    httpUtils.get("lawyer_find", "next", param, responseHandler);
                }
            }

            return;
        }
        // The old-version path runs one GetItemTask at a time. A call while one is running is
        // dropped, because getItemTask is cleared only in onPostExecute or onCancelled.
        if (getItemTask == null) {
            getItemTask = new GetItemTask();
            getItemTask.execute();
        }
    }

    private ResponseHandler responseHandler = new ResponseHandler() {
        @Override
        public void onSuccess(Response response, String responseBody) {
            loading.dismiss();

            // Page 1 replaces the list, so a reload does not duplicate rows; later pages append to
            // it.
            if (request.CurrentPage == 1) {
                list.clear();
            }
            try {
                // PageCount from the response limits how far pull-up paging can go.
                request.PageCount = response.getPageCount();

                if (!TextUtils.isEmpty(response.getResult())) {
                    JSONArray arr = new JSONArray(response.getResult());
                    for (int i = 0; i < arr.length(); i++) {
                        JSONObject j = arr.getJSONObject(i);
                        ELawyer model = new ELawyer(j.toString());
                        list.add(model);

                        // Each received lawyer is also inserted into the Lawyer store.
                        lawyer.Insert(model);
                    }
                }
                // The record count is converted to an int through its string form.
                request.RecordCount = Integer.valueOf(String.valueOf(response.getRecordCount()));
                if (response.getApis() != null && response.getApis().containsKey("detail")) {
                    detailUri = ((Api) response.getApis().get("detail")).getUri();
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            DataSetChanged();
        }


        @Override
        public void onNext(Next next) {
            Helper.Debug(TAG, "开始下一步");
            // Next steps from the server are handed back to HttpUtils with no extra params or
            // handler.
            httpUtils.doNext(next, null, null);
        }

        @Override
        public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
            loading.dismiss();
            // Stepping the page back makes the next pull-up retry the same page; page 1 stays at
            // 1.
            if (request.CurrentPage > 1) {
                request.CurrentPage -= 1;
            }
            showTips(R.drawable.tips_error, getString(R.string.network_connection_failure));
            DataSetChanged();
        }
    };

    /**
     * Completes any running refresh, so both the success and failure paths of responseHandler end
     * the pull indicator here. rl1 is shown and the list hidden when the adapter is empty, and the
     * reverse otherwise.
     */
    private void DataSetChanged() {
        mPullRefreshListView.onRefreshComplete();
        mListView.requestLayout();
        adapter.setData(list);
        adapter.notifyDataSetChanged();
        Fetch.Debug(TAG, "数据量" + adapter.getCount());
        if (adapter.getCount() < 1) {
            rl1.setVisibility(View.VISIBLE);
            mPullRefreshListView.setVisibility(View.GONE);
        } else {
            rl1.setVisibility(View.GONE);
            mPullRefreshListView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Fetches one page of lawyers for the current request off the UI thread; used when
     * isNewVersion is false.
     */
    private class GetItemTask extends AsyncTask<Void, Void, Boolean> {
        private String error;
        private List<ELawyer> l;

        @Override
        protected Boolean doInBackground(Void... params) {
            Boolean b = false;
            try {
                // The list the adapter shows is changed in onPostExecute, on the UI thread.
                l = lawyer.getRemoteItems(request);
                b = true;
            } catch (Exception e) {
                // The message is kept for the error tip that onPostExecute shows.
                error = e.getMessage();
                e.printStackTrace();
                b = false;
            }
            return b;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // Cleared first, so a later getItems can start a new task.
            getItemTask = null;
            loading.dismiss();
            if (result) {
                if (request.CurrentPage == 1) {
                    list.clear();
                }
                list.addAll(l);
                DataSetChanged();
            } else {
                if (request.CurrentPage > 1) {
                    request.CurrentPage -= 1;
                }
                showTips(R.drawable.tips_error, error);
                mPullRefreshListView.onRefreshComplete();
            }
        }

        @Override
        protected void onCancelled() {
            loading.dismiss();
            getItemTask = null;
        }
    }

    private String detailUri = "";
}
