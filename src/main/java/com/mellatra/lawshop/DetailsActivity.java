/*
 * Shows a lawyer's shop screen: a profile header, a product list, recent ratings, and buttons for
 * space, vote, gift and certificate. onCreate chooses one of two loading paths with
 * app.isNewVersion(). The new path sends selfUri through Init to responseHandler, which binds the
 * "lawyer" and "items" JSON and then follows a "comment" next link into getComment. The legacy
 * path binds cached records first, then calls GetRemoteItem and GetComment after 300 ms. Both
 * paths write fetched lawyers and products into the Lawyer and Product stores, and ProductBind
 * reads products back by user ID. lawyerModel, CertificateUrl, showCert and detailUri are shared
 * state that binding sets and that the click handlers read later.
 */
package com.mellatra.lawshop;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.markupartist.android.widget.ActionBar;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.mellatra.Config;
import com.mellatra.activity.ShowPicturesActivity;
import com.mellatra.adapter.CommentAdapter;
import com.mellatra.adapter.ProductAdapter;
import com.mellatra.bll.Lawyer;
import com.mellatra.bll.Product;
import com.mellatra.bll.UserInfo;
import com.mellatra.core.protocol.Next;
import com.mellatra.core.protocol.RequestParams;
import com.mellatra.core.protocol.Response;
import com.mellatra.core.protocol.ResponseHandler;
import com.mellatra.core.util.HttpUtils;
import com.mellatra.core.util.JsonUtils;
import com.mellatra.lawyer.R;
import com.mellatra.lawyer.user.BaseActivity;
import com.mellatra.model.ELawyer;
import com.mellatra.model.EProduct;
import com.mellatra.model.EUserInfo;
import com.mellatra.userinfo.LawyerDetailsActivity;
import com.mellatra.utils.Helper;
import com.mellatra.utils.HttpHelper;
import com.mellatra.utils.Power;
import com.mellatra.widget.LoadingDialog;
import com.mellatra.widget.MyListView;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements View.OnClickListener so that ViewHolder can register the activity itself on btn_mind,
 * btn_vote, btn_space and btn_auth; onClick then dispatches on the view id.
 */
public class DetailsActivity extends BaseActivity implements View.OnClickListener {
    /**
     * The three stores come from getInstance(this) in onCreate and are keyed by user ID, so
     * anything inserted here can be read back by getItems or getItem.
     */
    private Lawyer lawyer;
    private Product product;
    private UserInfo userinfo;
    private HttpUtils httpUtils;
    private ViewHolder holder;
    private CommentAdapter commentAdapter;
    private LoadingDialog loading;

    private ActionBar actionBar;

    /**
     * Comes from the "UserID" intent extra and is 0 when the extra is absent; every button and
     * image request uses it.
     */
    private int UserID;
    private String selfUri;
    /**
     * URI template from the server's "detail" api entry, containing {primarykey}; it stays null on
     * the legacy path, and item clicks then start their activity without a URI extra.
     */
    private String detailUri;

    /**
     * The lawyer bound most recently by DataBind(ELawyer); ProductBind reads it for the integral
     * flag and btn_auth reads it as a precondition.
     */
    private ELawyer lawyerModel;
    private String CertificateUrl;


    private ImageLoader imageLoader = ImageLoader.getInstance();
    /**
     * Used only by Init; onStart shows the shared loading dialog and both outcomes dismiss it.
     */
    private ResponseHandler responseHandler = new ResponseHandler() {

        @Override
        public void onStart() {
            loading.show();
        }

        @Override
        public void onFailure(int statusCode, Header[] headers,
                              byte[] responseBody, Throwable error) {
            loading.dismiss();
            error.printStackTrace();
        }

        @Override
        public void onSuccess(Response response, String responseBody) {
            loading.dismiss();
            if (response.getCode() == 200) {
                try {
                    // A JSON error is only logged, and detailUri is still read afterwards.
                    DateBind(response.getResult());
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // Assigned after binding, but the item click listeners read the field at click
                // time, so products bound just above still receive it.
                detailUri = response.getApiUri("detail");
            }

        }

        @Override
        public void onNext(Next next) {
            // Only next links whose ref is "comment", compared ignoring case, start a fetch; every
            // other ref is ignored.
            if(next.getRef().equalsIgnoreCase("comment")){
                getComment(next.getUri());
            }
        }

    };

    private void doClose() {
        finish();
    }

    /**
     * Set only by GetRemoteItem from custom.showCert, so on the new-version path it stays false
     * and btn_auth never opens the certificate.
     */
    private boolean showCert = false;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before new ViewHolder(), whose constructor resolves every view with
        // findViewById.
        setContentView(R.layout.userinfo_details);

        actionBar = (ActionBar) findViewById(R.id.actionBar1);

        // 是否显示返回按钮
        // true 显示， false 不显示
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeAction(new BackAction());
        actionBar.setTitle("法律超市");

        loading = new LoadingDialog(this);
        loading.setlayoutId(R.layout.tips_loading_small);
        Intent i = getIntent();
        UserID = i.getIntExtra("UserID", 0);
        selfUri = i.getStringExtra("detailUri");
        holder = new ViewHolder();
        userinfo = UserInfo.getInstance(this);
        lawyer = Lawyer.getInstance(this);
        product = Product.getInstance(this);
        httpUtils = HttpUtils.getInstance(this);

        // The avatar is requested from UserID alone, before any profile data arrives.
        imageLoader.displayImage(Config.getUserFaceUrl(UserID), holder.iv_face,
                HeadOptions, imageLoadingListener);

        commentAdapter = new CommentAdapter(this);
        holder.lv_comment.setAdapter(commentAdapter);
        // New versions load everything from selfUri; older versions use the cached stores and the
        // legacy endpoints.
        if (app.isNewVersion()) {
            Init(UserID, selfUri);
        } else {
            EUserInfo model = this.userinfo.getItem(UserID);
            if (model != null) {

                // Cached data is bound first so the screen is filled before the network replies;
                // without a cached user info nothing is bound here.
                DataBind(model);
                if(product.getItems(UserID).size()<1){
                  GetRemoteItem(UserID);
                }
                // The lawyer is bound before ProductBind so that the integral flag sees a
                // lawyerModel; a null lawyer is ignored by DataBind.
                DataBind(lawyer.getItem(UserID));
                ProductBind(UserID);
            }
            // The Handler is created on the main thread, so both requests start there 300 ms
            // later.
            new Handler().postDelayed(new Runnable() {

                @Override
                public void run() {

                    GetRemoteItem(UserID);
                    GetComment(UserID);

                }
            }, 300);
        }
    }

    /**
     * Asks for page 1 with 5 comments from the server-supplied URI, hands the result string to the
     * adapter, and reveals ll_comment only when the adapter then has rows; failures are not
     * handled here, so the section stays hidden.
     */
    private void getComment(String uri){
        Helper.Debug(TAG, "获取评论"+uri);
        RequestParams requestParams=new RequestParams();
        requestParams.put("pagesize",5);
        requestParams.put("page",1);
        httpUtils.get("",uri,requestParams,false,new ResponseHandler(){

            @Override
            public void onSuccess(Response response, String content) {
                if(response.getCode()==200){
                    commentAdapter.setData(response.getResult());
                    commentAdapter.notifyDataSetChanged();
                    if(commentAdapter.getCount()>0){
                        holder.ll_comment.setVisibility(View.VISIBLE);
                    }
                }
            }
        });

    }

    /**
     * The lawyer is handled before the items, so ProductBind at the end already has the new
     * lawyerModel; a lawyer with UserID 0 or less is neither stored nor shown. Products are
     * inserted with an empty second argument, unlike GetRemoteItem. When "items" is absent,
     * ProductBind is not called and the list keeps its earlier state.
     */
    private void DateBind(String result) throws JSONException {
        Helper.Debug(TAG, "绑定数据");
        JSONObject json = new JSONObject(result);
        if (!json.isNull("lawyer")) {
            Helper.Debug(TAG, json.getJSONObject("lawyer").toString());
            ELawyer law = new ELawyer(json.getJSONObject("lawyer").toString());
            if(law.UserID>0){
                lawyer.Insert(law);
                DataBind(law);
            }

        }

        if (!json.isNull("items")) {
            JSONArray arr = json.getJSONArray("items");
            for (int i = 0; i < arr.length(); i++) {
                EProduct pro = new EProduct(arr.getJSONObject(i)
                        .toString());
                product.Insert(pro, "");
            }

            ProductBind(UserID);
        }
    }

    /**
     * The parameters shadow the fields of the same names; the first argument to get is the string
     * "pro_detail_" followed by the user id, e.g. "pro_detail_57".
     */
    private void Init(long UserID, String detailUri) {
        httpUtils.get("pro_detail_" + UserID, detailUri, null, true,
                responseHandler);
    }

    /**
     * Legacy rating request to the "task" api with method getratingitems, asking for 5 rows with
     * Status 32 for this lawyer; failures are silent and leave the comment section hidden.
     */
    public void GetComment(int uid) {
        com.loopj.android.http.RequestParams params = new com.loopj.android.http.RequestParams();
        params.put("Status", 32);
        params.put("rows", 5);
        params.put("LawyerID", uid);
        HttpHelper.doInvoke(
                Config.getApiUrl() + "task",
                "getratingitems", true, "", params,
                new AsyncHttpResponseHandler() {

                    @Override
                    public void onFailure(int arg0, Header[] arg1,
                                          byte[] arg2, Throwable arg3) {

                    }

                    @Override
                    public void onSuccess(int arg0, Header[] arg1,
                                          byte[] arg2) {
                        // Decodes the body with the platform default charset before parsing.
                        String res = new String(arg2);
                        try {
                            JSONObject json = new JSONObject(res);
                            BindComment(json);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });
    }

    /**
     * A non-empty "rows" array reveals the section; if "rows" is missing, the exception is logged
     * and the adapter still receives the whole object.
     */
    private void BindComment(JSONObject json) {
        try{
            JSONArray jsonArray=json.getJSONArray("rows");
            if(jsonArray.length()>0){
                holder.ll_comment.setVisibility(View.VISIBLE);
            }
        }catch(JSONException e){
            e.printStackTrace();
        }
        commentAdapter.setData(json);
        commentAdapter.notifyDataSetChanged();
    }

    @Override
    protected void onDestroy() {
        // Dismissing a dialog that is still showing avoids leaking its window when the activity is
        // destroyed.
        if (loading != null && loading.isShowing()) {
            loading.dismiss();
        }
        super.onDestroy();
    }

    /**
     * Legacy profile request. It reads the certificate flag, caches products, binds and caches
     * the lawyer, rebinds products, then binds and caches the user info. Failures only dismiss
     * the dialog.
     */
    public void GetRemoteItem(final int uid) {
        com.loopj.android.http.RequestParams params = new com.loopj.android.http.RequestParams();
        params.put("userid", uid);
        HttpHelper.invoke("lawyer", "getinfo", true, "", params,
                new AsyncHttpResponseHandler() {

                    @Override
                    public void onStart() {
                        loading.show();
                    }

                    @Override
                    public void onFailure(int arg0, Header[] arg1, byte[] arg2,
                                          Throwable arg3) {
                        loading.dismiss();
                    }

                    @Override
                    public void onSuccess(int arg0, Header[] arg1, byte[] arg2) {
                        loading.dismiss();
                        String res = new String(arg2);
                        try {
                            JSONObject json = new JSONObject(res);
                            // Nothing further happens for keys that are absent: each section below
                            // is guarded by isNull.
                            if (json != null) {
                                if(!json.isNull("custom")){
                                    // A "custom" object is needed for this flag to change;
                                    // otherwise showCert keeps its previous value.
                                    showCert=JsonUtils.getBoolean(json.getJSONObject("custom"),"showCert");
                                }
                                if (!json.isNull("Products")) {
                                    JSONArray arr = json
                                            .getJSONArray("Products");
                                    for (int i = 0; i < arr.length(); i++) {
                                        EProduct model;
                                        try {
                                            model = new EProduct(arr
                                                    .getJSONObject(i));
                                            // Forces the owner to uid so that ProductBind(uid)
                                            // finds these rows in the store; an entry that fails
                                            // to parse is skipped and the loop continues.
                                            model.UserID = uid;
                                            product.Insert(
                                                    model,
                                                    "Price,ColumnID,Kind,ProductName,ProductID,Status,Intro,Details,UserID,prices,minPrice,maxPrice,serviceType");

                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }

                                    }

                                }
                                if (!json.isNull("Lawyer")) {
                                    ELawyer model = new ELawyer(
                                            json.getJSONObject("Lawyer"));
                                    // The lawyer is bound even when its UserID is 0 or less, but
                                    // only a positive UserID is cached.
                                    DataBind(model);
                                    if (model != null && model.UserID > 0) {
                                        lawyer.Insert(model);
                                    }
                                }
                                ProductBind(uid);
                                if (!json.isNull("UserInfo")) {
                                    EUserInfo model = new EUserInfo(json
                                            .getJSONObject("UserInfo"));
                                    DataBind(model);
                                    if (model != null && model.UserID > 0) {
                                        userinfo.Insert(model);
                                    }
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                });

    }

    /**
     * Shows the id from userinfo.getUserID in parentheses, e.g. 1234 becomes "(1234)", and hides
     * the location line when both Province and City are empty.
     */
    private void DataBind(EUserInfo model) {
        if (model != null) {

            int uid = userinfo.getUserID(model);
            holder.tv_userid.setText(Html.fromHtml(String.format("(%1$s)", uid)));
            if (TextUtils.isEmpty(model.Province)
                    && TextUtils.isEmpty(model.City)) {
                holder.tv_usersign.setVisibility(View.GONE);
            } else {
                holder.tv_usersign.setText("所在地：" + model.Province+" "
                        + model.City);
                holder.tv_usersign.setVisibility(View.VISIBLE);
            }

        }
    }
    /**
     * Records the lawyer in lawyerModel and derives CertificateUrl from model.UserID. New versions
     * also show BUserID when it is positive and UserID otherwise (BUserID 0 with UserID 57 shows
     * "(57)"), and take the location from RegionName.
     */
    private void DataBind(ELawyer model) {
        if (model != null) {
            lawyerModel = model;
            if (app.isNewVersion()) {
                holder.tv_nickName.setText(Helper.getLawyerName(model.FullName));
                holder.tv_userid.setText(Html.fromHtml(String
                        .format("(%1$s)", model.BUserID > 0 ? model.BUserID : model.UserID)));
                if (!TextUtils.isEmpty(model.RegionName)) {
                    holder.tv_usersign.setText("所在地：" + model.RegionName);
                    holder.tv_usersign.setVisibility(View.VISIBLE);
                } else {
                    holder.tv_usersign.setVisibility(View.GONE);
                }
            }


            CertificateUrl=Config.getCertificateUrl(model.UserID);
            holder.btn_auth.setVisibility(View.VISIBLE);
            // Checks bit value 4 of Status: with Status 3, 3|4 is 7, which differs from 3, so the
            // button reads "未认证" and is disabled; with Status 5, 5|4 is 5, so the layout text
            // stays. No code here re-enables the button, so a later bind cannot undo this.
            if(( model.Status | 4) != model.Status) {
                holder.btn_auth.setText("未认证");
                holder.btn_auth.setEnabled(false);
            }
            holder.tv_nickName.setText(Helper.getLawyerName(model.FullName));
            // The title replaces the "法律超市" default set in onCreate with the lawyer's name.
            actionBar.setTitle(String.format("%1$s的法律超市", Helper.getLawyerName(model.FullName)));

        }
    }

    /**
     * Reads the products from the store instead of from the response, so anything inserted earlier
     * for this uid also appears. An empty list hides the list and shows rl_nodata; otherwise a new
     * adapter replaces the previous one on each call.
     */
    private void ProductBind(final int uid) {
        List<EProduct> list = product.getItems(uid);
        if (list.size() < 1) {
            holder.lv_service.setVisibility(View.GONE);
            holder.rl_nodata.setVisibility(View.VISIBLE);
        } else {
            holder.lv_service.setVisibility(View.VISIBLE);
            holder.rl_nodata.setVisibility(View.GONE);
            ProductAdapter adapter = new ProductAdapter(this, uid, list);
            adapter.setHiddenStatus(true);
            // Integral display needs bit value 2 of ActivityTag, e.g. tag 6 qualifies and tag 5
            // does not. It reads whichever lawyer was bound before this call. A null lawyerModel
            // turns it off, and GetRemoteItem binds the products after the Lawyer object.
            adapter.setIntegralEnabled(lawyerModel != null  &&(( lawyerModel.ActivityTag | 2) == lawyerModel.ActivityTag));
            holder.lv_service.setAdapter(adapter);
            // Called after setAdapter so that the ScrollView takes focus before its descendants
            // and the list filling in does not pull the page downward.
            disableAutoScrollToBottom();
            holder.lv_service.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    EProduct item = (EProduct)parent.getItemAtPosition(position);
                    // The service-type chooser is used only on new versions, when prices is
                    // non-empty and the string from Power.GetLongRightString splits into more than
                    // one comma-separated part (e.g. "1,2" gives 2 parts); every other item opens
                    // ProductDetailsActivity.
                    if(app.isNewVersion() && !TextUtils.isEmpty(item.prices) && Power.GetLongRightString(item.serviceType).split(",").length >1) {
                        Intent i = new Intent(getApplication(),SelServiceTypeActivity.class);
                        i.putExtra("productId",item.ProductID);
                        i.putExtra("serviceType",item.serviceType);
                        if(!TextUtils.isEmpty(detailUri)) {
                            // The braces are escaped because replaceAll takes a regex;
                            // "p/{primarykey}" with ProductID 42 becomes "p/42".
                            i.putExtra("ApiUri",detailUri.replaceAll("\\{primarykey\\}", String.valueOf(item.ProductID)));
                        }
                        startActivity(i);

                    } else {
                        Intent i = new Intent(getApplication(), ProductDetailsActivity.class);
                        i.putExtra("ProductID", item.ProductID);
                        if(!TextUtils.isEmpty(detailUri)) {
                            i.putExtra("detailUri", detailUri.replaceAll("\\{primarykey\\}", String.valueOf(item.ProductID)));
                        }
                        startActivity(i);
                    }
                }
            });


        }
    }


    /**
     * Public, but ProductBind is the only caller in this file.
     */
    public void disableAutoScrollToBottom(){
        holder.scrollView1.setDescendantFocusability(ViewGroup.FOCUS_BEFORE_DESCENDANTS);
        holder.scrollView1.setFocusable(true);
        holder.scrollView1.setFocusableInTouchMode(true);

    }

    /**
     * Inner class whose constructor looks up every view through the activity and wires the
     * listeners, so it must be built after setContentView.
     */
    class ViewHolder {
        private Button btn_mind,btn_vote,btn_space;
        private MyListView lv_comment;
        private View ll_comment;
        private ImageView iv_face;
        private TextView tv_nickName, tv_userid, tv_usersign;
        private MyListView lv_service;
        private ScrollView scrollView1;
        private Button btn_auth;

        private Button button1,button2,button3,btn_add;
        private View rl_nodata;
        private TextView tv_tips;
        public ViewHolder() {
            btn_mind=(Button) findViewById(R.id.btn_mind);
            btn_mind.setOnClickListener(DetailsActivity.this);
            btn_vote=(Button) findViewById(R.id.btn_vote);
            btn_vote.setOnClickListener(DetailsActivity.this);
            btn_space=(Button) findViewById(R.id.btn_space);
            btn_space.setOnClickListener(DetailsActivity.this);

            lv_comment = (MyListView) findViewById(R.id.lv_comment);
            ll_comment=findViewById(R.id.ll_comment);
            iv_face = (ImageView) findViewById(R.id.iv_face);
            tv_nickName = (TextView) findViewById(R.id.tv_nickName);
            tv_userid = (TextView) findViewById(R.id.tv_userid);
            tv_usersign = (TextView) findViewById(R.id.tv_usersign);
            lv_service = (MyListView) findViewById(R.id.lv_service);
            // This id and button1's id come from com.mellatra.core.R, not from the app's own R.
            scrollView1=(ScrollView) findViewById(com.mellatra.core.R.id.scrollView1);
            btn_auth=(Button) findViewById(R.id.btn_auth);
            btn_auth.setOnClickListener(DetailsActivity.this);
            button1=(Button) findViewById(com.mellatra.core.R.id.button1);
            button2=(Button) findViewById(R.id.button2);
            button3=(Button) findViewById(R.id.button3);
            rl_nodata=findViewById(R.id.rl_nodata);
            btn_add=(Button) findViewById(R.id.btn_add);
            tv_tips=(TextView) findViewById(R.id.tv_tips);
            button1.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Long.parseLong(String.valueOf(UserID)) only widens the int id to a long.
                    entryUtils.showSpace(Long.parseLong(String.valueOf(UserID)));
                }
            });
            button2.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    Intent intent=new Intent(DetailsActivity.this,LawyerDetailsActivity.class);
                    intent.putExtra("UserID",UserID);
                    startActivity(intent);
                }
            });
            // On the user's own page the labels change and btn_add gets an empty listener; for
            // other users a notice text is set and btn_add is hidden. button3 is hidden in both
            // cases.
            if(app.getUserID()==UserID){
                button1.setText("我的空间");
                button2.setText("我的资料");
                button3.setVisibility(View.GONE);
                btn_add.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {

                    }
                });
            }else{
                button3.setVisibility(View.GONE);
                tv_tips.setText("法律超市产品即将上架，敬请关注!");
                btn_add.setVisibility(View.GONE);
            }
            iv_face.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    entryUtils.showLawyer(Long.parseLong(String.valueOf(UserID)));
                }
            });


        }
    }

    /**
     * btn_vote and btn_mind first send users with an id below 1 to LogonActivity with callback 1;
     * logged-in users get a plugin activity started by package and class name.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.btn_space:
                entryUtils.showSpace(Long.parseLong(String.valueOf(UserID)));
                break;
            case R.id.btn_vote:
                if (app.getUserid() < 1) {
                    Bundle b = new Bundle();
                    b.putInt("callback", 1);
                    app.RunActivity("com.mellatra.lawyer.LogonActivity", b);
                }else {
                    Bundle b = new Bundle();
                    b.putString("entry", Config.getApiUrl() + "activity?method=getcurrent");
                    b.putString("avatarUri",com.mellatra.core.Config.getAvatarUri());
                    b.putString("keyword",String.valueOf(UserID));
                    app.RunPlugins("com.mellatra.plugin.activity",
                            "com.mellatra.plugin.activity.VoteListActivity", b);
                }
                break;
            case R.id.btn_mind:
                if (app.getUserid() < 1) {
                    Bundle b = new Bundle();
                    b.putInt("callback", 1);
                    app.RunActivity("com.mellatra.lawyer.LogonActivity", b);
                }else {
                    Bundle b = new Bundle();
                    b.putString("avatarUri", Config.getUserFaceUrl(UserID));
                    b.putLong("userid", UserID);
                    // The name sent is whatever text DataBind last placed in tv_nickName, or the
                    // layout default if nothing has been bound yet.
                    b.putString("realname", holder.tv_nickName.getText().toString());
                    app.RunPlugins("com.mellatra.plugin.lawyer",
                            "com.mellatra.plugin.lawyer.GiftMoneyActivity", b);
                }

                break;
            case R.id.btn_auth:
                // The certificate opens only when all four hold; in particular showCert is set
                // only on the legacy path.
                if(showCert && lawyerModel != null && !TextUtils.isEmpty(CertificateUrl)){
                    List<String> list= new ArrayList<String>();
                    list.add(CertificateUrl);
                    Intent intent=new Intent(DetailsActivity.this,ShowPicturesActivity.class);
                    intent.putExtra("items", (Serializable) list);
                    startActivity(intent);
                }
                break;
        }
    }


    // 返回按钮
    public class BackAction extends ActionBar.AbstractAction {

        public BackAction() {
            super(R.drawable.arrow_left);
        }

        @Override
        public void performAction(View view) {
            doClose();

        }
    }

}
