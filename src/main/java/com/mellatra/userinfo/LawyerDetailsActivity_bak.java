/*
 * Shows a profile screen for another user, either a registered user looked up by ID or a phone
 * contact who only gets an SMS invitation. For an ID, the locally cached user and lawyer records
 * are bound first, and the server is queried when the user is not cached or the cached copy is
 * more than five minutes old. The server reply is bound the same way and stored back into the
 * caches. The DataBind overloads decide which of the add, accept, reject, message and invite
 * buttons are visible. Each friend action runs on a background task that reloads the screen from
 * the caches when it finishes.
 */
package com.mellatra.userinfo;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.markupartist.android.widget.ActionBar;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.mellatra.Config;
import com.mellatra.bll.Friend;
import com.mellatra.bll.Lawyer;
import com.mellatra.bll.UserInfo;
import com.mellatra.lawyer.BaseActivity;
import com.mellatra.lawyer.R;
import com.mellatra.model.EFriend;
import com.mellatra.model.ELawyer;
import com.mellatra.model.EMessage;
import com.mellatra.model.EUserInfo;
import com.mellatra.utils.HttpHelper;
import com.mellatra.utils.TimeHelper;
import com.mellatra.widget.LoadingDialog;

import java.util.Date;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 详细内容页显示类型
 */

public class LawyerDetailsActivity_bak extends BaseActivity implements View.OnClickListener
{

    // 对方用户ID
    private int             PeerUserID = 0;
    /**
     * Set only on the phone-number path; the invite SMS is addressed to it.
     */
    private String CellPhone;
    private UserInfo                userinfo;
    private Lawyer lawyer;
    private Friend          friend;
    private Dialog            dialog;

    /**
     * Shown in onCreate and dismissed by whichever path finishes loading: the cache-fresh branch,
     * the remote callback, or straight away on the phone path.
     */
    private LoadingDialog     loading;
    /** 头像加载 imageloader */
    public ImageLoader       imageLoader = ImageLoader.getInstance();
    private ViewHolder      viewHolder;

    /**
     * Each task field is non-null while its request runs, which stops a second tap from starting a
     * duplicate; the task clears it in onPostExecute.
     */
    private AcceptTask        acceptTask  = null;

    private RejectTask        rejectTask;

    private AddTask             addTask    = null;


    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // The layout has to be set before the ViewHolder is built, because its field initializers
        // look up views from this content.
        setContentView(R.layout.userinfo_lawyer_details);

        ActionBar actionBar = (ActionBar) findViewById(R.id.actionBar1);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeAction(new BackAction());
        actionBar.setTitle(getString(R.string.chat_details));

        loading = new LoadingDialog(this);

        Intent intent = getIntent();
        loading.show();

        userinfo = UserInfo.getInstance(this);
        lawyer = Lawyer.getInstance(this);

        friend = new Friend(this);
        viewHolder = new ViewHolder();
        viewHolder.doAdd.setOnClickListener(this);
        viewHolder.doAgree.setOnClickListener(this);
        viewHolder.doReject.setOnClickListener(this);
        viewHolder.doSendMessage.setOnClickListener(this);
        viewHolder.doInvite.setOnClickListener(this);
        // A missing "UserID" extra gives 0, which selects the phone-number path.
        PeerUserID = intent.getIntExtra("UserID", 0);
        if (PeerUserID > 0)
        {
            LoadData(PeerUserID);
        }
        else
        {
            String CellPhone=intent.getStringExtra("CellPhone");
            if(!TextUtils.isEmpty(CellPhone)){
                LoadData(CellPhone);
            }
            // The phone path does no network work, so the spinner is dismissed at once, even when
            // no phone number was passed.
            loading.dismiss();
        }
    }

    /**
     * 销毁
     */
    @Override
    protected void onDestroy()
    {
        // A dialog still showing when its activity is destroyed would leak its window, so it is
        // closed first.
        if (loading != null && loading.isShowing())
        {
            loading.dismiss();
        }
        super.onDestroy();
    }
    /**
     * Shows a non-registered contact: every action and lawyer view is hidden, the gender icon is
     * cleared, and only the invite button is shown, with the name taken from the "Name" extra.
     */
    private void LoadData(String CellPhone){
        viewHolder.doAdd.setVisibility(View.GONE);
        viewHolder.doAgree.setVisibility(View.GONE);
        viewHolder.doReject.setVisibility(View.GONE);
        viewHolder.doSendMessage.setVisibility(View.GONE);
        viewHolder.doInvite.setVisibility(View.GONE);
        viewHolder.law_info.setVisibility(View.GONE);
        this.CellPhone=CellPhone;
        viewHolder.tvNickName.setCompoundDrawables(null, null, null, null);
        viewHolder.tvNickName.setText( getIntent().getStringExtra("Name"));
        viewHolder.tvAccount.setText(" 手机号码:"+CellPhone);
        viewHolder.tvArea.setVisibility(View.GONE);
        viewHolder.doInvite.setVisibility(View.VISIBLE);

    }

    /**
     * Hides all action buttons first, so each DataBind call only has to turn on the buttons that
     * apply.
     */
    private void LoadData(int uid)
    {
        viewHolder.doAdd.setVisibility(View.GONE);
        viewHolder.doAgree.setVisibility(View.GONE);
        viewHolder.doReject.setVisibility(View.GONE);
        viewHolder.doSendMessage.setVisibility(View.GONE);
        viewHolder.doInvite.setVisibility(View.GONE);
        EUserInfo user = userinfo.getItem(uid);
        if (user == null)
        {
            GetRemoteItem(uid);
        }
        else
        {
            DataBind(user);
            Date now = TimeHelper.getDate();
            // The cached record is shown right away; it is refetched only when older than 5 * 60 *
            // 1000 = 300000 ms. For example, a record updated six minutes ago triggers a request,
            // and one updated two minutes ago does not.
            if (now.getTime() - user.LastUpdated.getTime() > 5 * 60 * 1000)
            {
                GetRemoteItem(uid);
            }
            else
            {
                loading.dismiss();
            }
        }
        // The ID is reassigned after DataBind, because a cached record whose UserID is below 1
        // takes DataBind into its not-found branch, which finishes the activity.
        PeerUserID = uid;
        // Lawyer details come only from the local cache here, even when the user record is still
        // being fetched; the remote reply rebinds them later.
        ELawyer law = lawyer.getItem(uid);
        if (law != null)
        {
            DataBind(law);
        }
    }

    /**
     * Posts the user ID to the lawyer "getinfo" call and binds the lawyer part before the user
     * part. Either part may be absent from the reply.
     */
    public void GetRemoteItem(int uid)
    {
        RequestParams params = new RequestParams();
        params.put("userid", uid);

        HttpHelper.invoke("lawyer", "getinfo", true, "", params, new AsyncHttpResponseHandler()
        {

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody)
            {
                String res = new String(responseBody);
                try
                {
                    JSONObject json = new JSONObject(res);
                    if (json != null)
                    {
                        if (!json.isNull("Lawyer"))
                        {
                            ELawyer model = new ELawyer(json.getJSONObject("Lawyer"));
                            DataBind(model);
                            if (model != null && model.UserID > 0)
                            {
                                // Only records with a positive UserID are cached, so a later
                                // LoadData can find them without a request.
                                lawyer.Insert(model);
                            }
                        }
                        
                        if (!json.isNull("UserInfo"))
                        {
                            EUserInfo model = new EUserInfo(json.getJSONObject("UserInfo"));
                            // Binding the user part can finish the activity when the returned
                            // UserID is below 1.
                            DataBind(model);
                            if (model != null && model.UserID > 0)
                            {
                                userinfo.Insert(model);
                            }
                        }
                    }
                }
                catch (JSONException e)
                {
                    e.printStackTrace();
                }

                // Runs after both parse success and JSONException, so a malformed reply still
                // clears the spinner.
                loading.dismiss();

            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error)
            {
                loading.dismiss();
            }
        });

    }

    // 个人信息
    private void DataBind(EUserInfo model)
    {
        // UserID 0 or negative is treated as a missing user.
        if (model != null && model.UserID >= 1)
        {
            // PeerUserID is updated before the friend binding below, which compares it with the
            // current user.
            PeerUserID = model.UserID;
            viewHolder.tvNickName.setText(model.RealName);
            viewHolder.tvAccount.setText(String.format(this.getString(R.string.account_format), userinfo.getUserID(model)));
            int Gender=model.Gender;
            // Gender 1 picks the male icon; any other value, including 0, picks the female one.
            Drawable drawable = getResources().getDrawable(Gender == 1 ? R.drawable.icon_man : R.drawable.icon_woman);
            // setCompoundDrawables draws using the drawable's own bounds, so without this 32 by 32
            // box the icon would not appear.
            drawable.setBounds(0, 0, 32, 32);
            viewHolder.tvNickName.setCompoundDrawables(null, null, drawable, null);
            viewHolder.tvArea.setText(String.format("%1$s %2$s", model.Province, model.City));
            imageLoader.displayImage(Config.getUserFaceUrl(PeerUserID), viewHolder.ivHead, HeadOptions);
            // 自己不能加自己为好友、不能给自己写短消息
            if(app.getUserID()==model.UserID){
                viewHolder.doAdd.setVisibility(View.GONE);
                viewHolder.doSendMessage.setVisibility(View.GONE);
            }
            // The friend record decides which of add, accept and reject come back; a pending
            // request from the other side is the fallback.
            EFriend _friend = friend.getItem(app.getUserID(), model.UserID);
            if (_friend == null) {
                _friend = friend.getVerifyItem(app.getUserID(), model.UserID);
            }
            DataBind(_friend);
        }
        else
        {
            showMessage("用户不存在");
            // Reports a 404 to the friend helper for this pair of users before the screen closes.
            friend.AnalyzeFailure(new EMessage(404), app.getUserID(), PeerUserID);
            finish();
        }
    }

    // 绑定好友情况
    public void DataBind(EFriend _friend)
    {
        // With no friend record, the add button is offered, except on the user's own profile.
        if (_friend == null)
        {
            if (app.getUserID() != PeerUserID)
            {
                viewHolder.doAdd.setVisibility(View.VISIBLE);// 添加
            }
        }
        else if ((_friend.Status | 2) == _friend.Status)
        {// 已经是好友
            viewHolder.doAdd.setVisibility(View.GONE);
        }
        else
        {
            // A record whose PeerUserID is the current user means the other side sent the request,
            // so accept and reject replace add.
            if (_friend.PeerUserID == app.getUserID())// 对方请求添加好友
            {
                viewHolder.doAdd.setVisibility(View.GONE);
                viewHolder.doAgree.setVisibility(View.VISIBLE);
                viewHolder.doReject.setVisibility(View.VISIBLE);
            }
            else
            {
                // The user's own request is still visible, but the button stays disabled for five
                // minutes after the record's Updated time so the request is not re-sent right
                // away.
                if (new Date(System.currentTimeMillis()).getTime() - _friend.Updated.getTime() < 5 * 60 * 1000)
                {
                    viewHolder.doAdd.setEnabled(false);
                }
                viewHolder.doAdd.setVisibility(View.VISIBLE);
            }
        }

    }

    // 绑定律师信息
    private void DataBind(ELawyer model)
    {
        if (model == null)
        {
            viewHolder.llLawfirm.setVisibility(View.GONE);
            viewHolder.law_info.setVisibility(View.GONE);
        }
        else
        {
            // The consult button is shown for any lawyer except the current user.
            viewHolder.doSendMessage.setVisibility(app.getUserID() == model.UserID ? View.GONE : View.VISIBLE);
            viewHolder.law_info.setVisibility(View.VISIBLE);
            viewHolder.llLawfirm.setVisibility(View.VISIBLE);
            viewHolder.tvLawfirm.setText(model.LawFirmName);
            if (TextUtils.isEmpty(model.ColumnIds))
            {
                viewHolder.tv_law_profession.setVisibility(View.GONE);
            }
            else
            {
                // ColumnIds are turned into readable names by the lawyer helper.
                viewHolder.tv_law_profession.setText(lawyer.getColumnNames(model.ColumnIds, ""));
                viewHolder.tv_law_profession.setVisibility(View.VISIBLE);;
            }
            if (TextUtils.isEmpty(model.ImportantCase))
            {
                viewHolder.ll_law_important_case.setVisibility(View.GONE);
            }
            else
            {
                viewHolder.tv_law_important_case.setText(model.ImportantCase);
                viewHolder.ll_law_important_case.setVisibility(View.VISIBLE);
            }
            // Level and work age are shown as text produced by the lawyer helper.
            viewHolder.tv_law_type.setText(lawyer.getLawyerType(model.LawyerLevel));
            viewHolder.tv_law_workage.setText(lawyer.getWorkAge(model.WorkAge));
        }
    }

    /**
     * Inner class, so each findViewById goes to the activity's current content view.
     */
    class ViewHolder
    {

        public ViewHolder()
        {
            // Field initializers run before the constructor body, so doSendMessage is already
            // bound when its label is set here.
            doSendMessage.setText("咨询该律师");
            doInvite = (Button) findViewById(R.id.doInvite);
            tv_law_workage = (TextView) findViewById(R.id.tv_law_workage);
            tv_law_type = (TextView) findViewById(R.id.tv_law_type);
            tv_law_profession = (TextView) findViewById(R.id.tv_law_profession);
            tv_law_important_case = (TextView) findViewById(R.id.tv_law_important_case);
            law_info = findViewById(R.id.law_info);
            ll_law_important_case = findViewById(R.id.ll_law_important_case);
            // The lawyer section starts hidden; DataBind(ELawyer) shows it only when a lawyer
            // record is bound.
            law_info.setVisibility(View.GONE);
        }

        public ImageView ivHead          = (ImageView) findViewById(R.id.iv_head);
        public TextView  tvNickName      = (TextView) findViewById(R.id.tv_nickname);

        public TextView  tvAccount       = (TextView) findViewById(R.id.tv_account);
        public TextView  tvArea     = (TextView) findViewById(R.id.tv_area);
        public TextView  tvLawfirm       = (TextView) findViewById(R.id.tv_lawfirm);
        public LinearLayout llLawfirm    = (LinearLayout) findViewById(R.id.ll_lawfirm);
        public Button    doAdd           = (Button) findViewById(R.id.doAdd);
        public Button    doAgree         = (Button) findViewById(R.id.doAgree);
        public Button    doReject        = (Button) findViewById(R.id.doReject);
        public TextView  tv_law_workage;
        public TextView  tv_law_type;
        public TextView  tv_law_profession;
        public TextView  tv_law_important_case;
        public Button  doSendMessage       = (Button) findViewById(R.id.doSendMessage);
        public Button  doInvite;
        public View   law_info;
        public View   ll_law_important_case;
    }

    @Override
    public void onClick(View v)
    {
        switch (v.getId())
        {
        case R.id.doAdd:// 添加好友
            doAdd();
            break;
        case R.id.doInvite:
            // The smsto URI opens the SMS app addressed to CellPhone, and the sms_body extra
            // prefills an invitation that ends with the current user's ID.
            Uri smsToUri = Uri.parse("smsto:"+CellPhone);
            Intent intent = new Intent(Intent.ACTION_SENDTO, smsToUri);
            intent.putExtra("sms_body", "分享一款法律服务产品(律伴)给亲,用后感:海量精细行业划分客户资源和各领域专业律师,值得看看.下载地址:http://download.example/downlawyer/ 记得安装后加我的律伴号："+app.getUserID() );
            startActivity(intent);

            break;
        case R.id.doAgree:// 接受
            doAgree();
            break;
        case R.id.doReject:// 拒绝
            doReject();
            break;
        // This button only shows a notice that the feature is not yet open.
        case R.id.doSendMessage:// 咨询律师（暂未开放）
            showMessage("此功能暂未开放，体验期结束后将开放此功能.");
            break;
        }
    }

    /**
     * doAgree, doReject and doAdd all share the one dialog field, so the last dialog opened is the
     * one the finishing task cancels.
     */
    private void doAgree()
    {
        if (acceptTask == null)
        {
            dialog = ProgressDialog.show(this, null, getString(R.string.chat_friend_send_request));
            acceptTask = new AcceptTask();
            acceptTask.execute();
        }

    }

    private void doReject()
    {

        if (rejectTask == null)
        {
            dialog = ProgressDialog.show(this, null, getString(R.string.chat_friend_send_request));
            rejectTask = new RejectTask();
            rejectTask.execute();
        }
    }

    private void doAdd()
    {
        if (addTask == null)
        {
            dialog = ProgressDialog.show(this, null, getString(R.string.chat_friend_send_request));
            addTask = new AddTask();
            addTask.execute();
        }
    }

    public class AddTask extends AsyncTask<Void, Void, Boolean>
    {
        EMessage msg = null;

        @Override
        protected Boolean doInBackground(Void... params)
        {

            // A null reply means the request failed outright; the task then only closes the
            // dialog.
            msg = friend.doAdd(app.getUserID(), PeerUserID);

            return msg != null;

        }

        @Override
        protected void onPostExecute(final Boolean result)
        {
            addTask = null;
            if (dialog != null)
            {
                dialog.cancel();
            }

            if (result)
            {
                // A reply code other than 200 is handed to the friend helper before the reload.
                if (msg.Code != 200)
                {
                    friend.AnalyzeFailure(msg, app.getUserID(), PeerUserID);
                }
                // The reload rebinds from the caches, but it resets only visibility and not
                // enabled state, so add stays disabled after a request.
                LoadData(PeerUserID);
                viewHolder.doAdd.setEnabled(false);
            }
        }

    }

    public class RejectTask extends AsyncTask<Void, Void, Boolean>
    {
        EMessage msg = null;

        @Override
        protected Boolean doInBackground(Void... params)
        {

            msg = friend.doReject(app.getUserID(), PeerUserID);

            return msg != null;

        }

        @Override
        protected void onPostExecute(final Boolean result)
        {
            rejectTask = null;
            if (dialog != null)
            {
                dialog.cancel();
            }

            if (result)
            {
                if (msg.Code != 200)
                {
                    friend.AnalyzeFailure(msg, app.getUserID(), PeerUserID);
                }
                // The reload lets the friend record in the cache decide which buttons come back
                // after the rejection.
                LoadData(PeerUserID);
            }
        }

    }

    public class AcceptTask extends AsyncTask<Void, Void, Boolean>
    {
        EMessage msg = null;

        @Override
        protected Boolean doInBackground(Void... params)
        {

            msg = friend.doAccept(app.getUserID(), PeerUserID);

            return msg != null;

        }

        @Override
        protected void onPostExecute(final Boolean result)
        {
            acceptTask = null;
            if (dialog != null)
            {
                dialog.cancel();
            }

            if (result)
            {
                if (msg.Code != 200)
                {
                    friend.AnalyzeFailure(msg, app.getUserID(), PeerUserID);
                }
                // The server's message is shown for both success and failure codes.
                showMessage(msg.Message);
                LoadData(PeerUserID);
            }
        }

    }

}
