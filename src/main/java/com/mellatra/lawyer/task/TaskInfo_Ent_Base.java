/*
 * Shows one task's details to the ordering party inside TaskDetailsActivity. It binds a locally
 * cached ETaskInfo first, then refreshes it from the Task service in the background. onCreate
 * reads TaskID from the host intent, and onStart registers a Handler and calls LoadData, which
 * decides whether to fetch; GetRemoteDataTask feeds DataBind, which fills the ViewHolder and calls
 * BindProduct for remaining service counts, the countdown and reminder dialogs. Each user action
 * (start a service, rate, complete, answer a timeout) runs one AsyncTask whose field also blocks a
 * second concurrent run. Every prompt shares the single dialog field, and onDestroy cancels
 * pending tasks and dismisses dialogs.
 */
package com.mellatra.lawyer.task;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import com.mellatra.Config;
import com.mellatra.Fetch;
import com.mellatra.bll.Product;
import com.mellatra.bll.Task;
import com.mellatra.lawyer.BaseFragment;
import com.mellatra.lawyer.R;
import com.mellatra.model.EAppInfo;
import com.mellatra.model.EMessage;
import com.mellatra.model.EProduct;
import com.mellatra.model.ETaskInfo;
import com.mellatra.userinfo.LawyerDetailsActivity;
import com.mellatra.utils.TimeHelper;
import com.mellatra.widget.CustomDialog;
import com.mellatra.widget.TimeTextView;

import java.lang.ref.WeakReference;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TaskInfo_Ent_Base extends BaseFragment implements View.OnClickListener {
    protected String TAG = "TaskDetails";

    /**
     * Receives bundles posted through app under key 2L; registered in onStart and removed in
     * onDestroy with the same key and fragment id.
     */
    private TaskHandler taskHandler = new TaskHandler(this);
    /**
     * Read from the intent extra "TaskID" with 0 when absent; TaskHandler compares incoming
     * messages against it so only this task's updates trigger a refresh.
     */
    public int TaskID;
    private Product product;
    private Task task;
    private EAppInfo appinfo;
    private GetRemoteDataTask getRemoteDataTask;
    private ViewHolder holder;
    /**
     * The host activity cast once in onCreate; the cast throws ClassCastException if the fragment
     * is hosted by any other activity type.
     */
    private TaskDetailsActivity context;
    /**
     * Last ETaskInfo passed to DataBind; click listeners and the background tasks read it at the
     * moment they run, not when they were created.
     */
    private ETaskInfo model;
    /**
     * One dialog slot shared by the timeout prompt, call confirmation, start confirmation and
     * reminders; most callers check isShowing so two prompts are not stacked. It is never reset to
     * null, which BindProduct's first-time hint relies on.
     */
    private CustomDialog dialog;
    private SetTimeoutTask setTimeoutTask = null;
    private AsyncTask<Context, Void, Boolean> ratingTask;
    private Date EndTime;

    /**
     * Listener for the vTimeout countdown: only onFinish acts, refreshing the task from the server
     * and hiding the finished counter.
     */
    private TimeTextView.TickerInterface ticker = new TimeTextView.TickerInterface() {
        @Override
        public void onTicker(TimeTextView sender) {

        }

        @Override
        public void onFinish(TimeTextView sender) {
            getRemoteData();
            sender.setVisibility(View.GONE);
        }
    };

    @Override
    public void onStart() {
        super.onStart();
        // The handler is registered before LoadData so a refresh broadcast that arrives while
        // loading is already routed to this fragment.
        app.setHandler(2L, getId(), taskHandler);
        LoadData();
    }

    /**
     * Binds the cached copy immediately, then fetches when there is no cached copy, when
     * LastUpdated is null, or when it is older than 60,000 ms; e.g. LastUpdated 90 s ago gives
     * 90000 > 60000, so it fetches. The "isNew" extra forces a fetch too; the extra call is
     * harmless because getRemoteData ignores requests while a fetch runs.
     */
    private void LoadData() {
        model = task.getItemLocal(TaskID);
        if (model != null) {
            DataBind(model, false);
            if (model.LastUpdated == null)
                getRemoteData();
            else if (TimeHelper.getDate().getTime() - model.LastUpdated.getTime() > 60 * 1000) {
                getRemoteData();
            }
        } else {
            getRemoteData();
        }
        if (getActivity().getIntent().getBooleanExtra("isNew", false)) {
            getRemoteData();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // TaskID must be set before onStart, since LoadData and every task use it.
        TaskID = getActivity().getIntent().getIntExtra("TaskID", 0);
        task = new Task(getActivity());
        context = (TaskDetailsActivity) getActivity();
        appinfo = app.getAppInfo();
        product = new Product(getActivity());
    }

    @Override
    public void onDestroy() {
        // Each running AsyncTask is cancelled so no onPostExecute touches views or the activity
        // after the fragment is gone.
        if (dialog != null)
            dialog.dismiss();
        app.removeHandler(2L, getId());
        if (getRemoteDataTask != null)
            getRemoteDataTask.cancel(true);
        if (setCompleteTask != null) {
            setCompleteTask.cancel(true);
        }
        if (originatingTask != null)
            originatingTask.cancel(true);
        if (setTimeoutTask != null)
            setTimeoutTask.cancel(true);
        if (ratingTask != null)
            ratingTask.cancel(true);
        if (progressDialog != null)
            progressDialog.dismiss();
        super.onDestroy();
    }

    /**
     * Shows the timeout prompt only when no dialog is showing; the body embeds
     * appinfo.RepushTimeout as the minutes figure. Button 1 sends action 1 and button 2 sends
     * action 2 to SetTimeoutTask.
     */
    private void SetTimeout() {
        if (dialog == null || !dialog.isShowing()) {
            String body = String.format("您的订单已超时，是否选择退单，%1$s分钟后系统自动为您更换新律师.", appinfo.RepushTimeout);
            dialog = CustomDialog.show(getActivity(), "订单超时", body, false, new CustomDialog.OnClickListioner() {

                @Override
                public void onButton3Click(CustomDialog sender) {}

                @Override
                public void onButton2Click(CustomDialog sender) {
                    SetTimeout(2);
                    sender.dismiss();
                }

                @Override
                public void onButton1Click(CustomDialog sender) {
                    SetTimeout(1);
                    sender.dismiss();
                }
            });
            dialog.setButton1Text("更换律师");
            dialog.setButton2Text("立即退单");
            dialog.show();
        }
    }

    /**
     * Ignores the request while a previous SetTimeoutTask is still running; the field is cleared
     * in onPostExecute or onCancelled.
     */
    private void SetTimeout(int action) {
        if (setTimeoutTask == null) {
            context.ShowLoading(true);
            setTimeoutTask = new SetTimeoutTask();
            setTimeoutTask.execute(action);
        }
    }

    /**
     * Static with a WeakReference so the message queue does not keep the fragment alive after it
     * is destroyed.
     */
    static class TaskHandler extends Handler {
        WeakReference<TaskInfo_Ent_Base> mActivity;

        TaskHandler(TaskInfo_Ent_Base activity) {
            mActivity = new WeakReference<TaskInfo_Ent_Base>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            TaskInfo_Ent_Base activity = mActivity.get();
            Bundle bun = msg.getData();
            // Bundles without a "Method" entry are ignored, and only messages for this TaskID are
            // handled; Method 3003 triggers a remote refresh, other values are dropped.
            if (bun.get("Method") == null)
                return;
            if (bun.getInt("TaskID") == activity.TaskID) {
                int Method = bun.getInt("Method");
                switch (Method) {

                    case 3003:
                        activity.getRemoteData();
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * At most one fetch runs at a time: calls made while getRemoteDataTask is set only return, so
     * the loading indicator is not toggled twice.
     */
    public void getRemoteData() {
        if (getRemoteDataTask == null) {
            context.ShowLoading(true);
            Fetch.Debug(TAG, "开始获取远程数据");
            getRemoteDataTask = new GetRemoteDataTask();
            getRemoteDataTask.execute();
        }
    }

    /**
     * Loads the task from the server off the UI thread; success means task.getItem returned a
     * non-null item, and any exception is logged and treated as failure.
     */
    public class GetRemoteDataTask extends AsyncTask<String, Void, Boolean> {
        ETaskInfo data = null;

        @Override
        protected Boolean doInBackground(String... params) {
            boolean b = false;
            try {
                data = task.getItem(TaskID);
                b = data != null;
            } catch (Exception e) {
                Fetch.Debug(TAG, e.getMessage());
                b = false;
            }
            return b;
        }

        @Override
        protected void onPostExecute(final Boolean result) {
            // Cleared first so that DataBind, or anything it triggers, can start a new fetch.
            getRemoteDataTask = null;
            context.ShowLoading(false);
            if (result) {
                // Keeps the cached TaskBeginTime, which OriginatingTask sets locally, so
                // BindProduct's countdown is not recomputed from the fetched copy.
                if (model != null)
                    data.TaskBeginTime = model.TaskBeginTime;
                DataBind(data, true);
            }
        }
    }

    /**
     * Returns early when there is no model or the fragment is detached from its activity. Status
     * flags are tested as (s | m) == s, meaning every bit of m is set in s; e.g. s = 0x110: 0x110
     * | 0x100 = 0x110 so that bit is set, while 0x110 | 0x40 = 0x150 differs, so that bit is not.
     */
    private void DataBind(ETaskInfo model, boolean isNewData) {
        if (model == null || getActivity() == null)
            return;
        this.model = model;
        holder.tip.setText(context.getTipText(model));
        // The tip line is hidden when the activity supplies empty text, so no blank row remains.
        if (TextUtils.isEmpty(holder.tip.getText().toString()))
            holder.tip.setVisibility(View.GONE);
        else
            holder.tip.setVisibility(View.VISIBLE);
        BindProduct();
        // Only freshly fetched data raises the timeout prompt, so rebinding the cached copy does
        // not open it again.
        if (isNewData && (model.Status | 0x100) == model.Status && (model.Status | 0x40) != model.Status)
            SetTimeout();
        holder.tv_law_tel.setText(model.LawTelephone);

        Fetch.Debug(TAG, "UserID=" + model.UserID);
        Fetch.Debug(TAG, "LawyerID=" + model.OwnerLawyerID);

        holder.vDescriptions.setText(model.Descriptions);

        int _status = model.Status;
        // The rating row shows when either 0x10 or 0x20 is set; with 0x2000 set the bar is
        // read-only. With 0x10 the button confirms completion through the activity; otherwise,
        // while 0x2000 is clear, it becomes a rate button that submits the bar's current value.
        if ((_status | 0x10) == _status || (_status | 0x20) == _status) {
            holder.ll1.setVisibility(View.VISIBLE);
            holder.ratingBar1.setRating(model.Rating);
            holder.ratingBar1.setIsIndicator((_status | 0x2000) == _status);
            if ((_status | 0x10) == _status) {
                holder.button1.setVisibility(View.VISIBLE);
                holder.button1.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        context.OnConfirmComplete(false);
                    }
                });
            } else if ((_status | 0x2000) != _status) {
                holder.button1.setVisibility(View.VISIBLE);
                holder.button1.setText("评价");
                holder.button1.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        doRating(holder.ratingBar1.getRating());
                    }
                });
            }

        }

        // Accept details (time, law firm, lawyer) are hidden when bit 2 or 0x40 is set; otherwise
        // the law-firm row shows only when a firm name is present.
        if ((_status | 2) == _status || (_status | 0x40) == _status) {
            holder.vInclude1.setVisibility(View.GONE);
        } else {
            holder.vInclude1.setVisibility(View.VISIBLE);
            holder.vAcceptTime.setText((TimeHelper.toString(model.AcceptTime, "yyyy-MM-dd HH:mm")));
            holder.vAcceptLawfirm.setText(model.LawFirmName);
            holder.vAcceptLawyer.setText(model.FullName);
            if (TextUtils.isEmpty(model.LawFirmName)) {
                holder.ll_lawfirm.setVisibility(View.GONE);
            } else {
                holder.vAcceptLawfirm.setText(model.LawFirmName);
                holder.ll_lawfirm.setVisibility(View.VISIBLE);
            }
        }

        ((TaskDetailsActivity) getActivity()).setModel(model);
    }

    /**
     * Submits the rating in the background; on exception a local EMessage with Code 500 and the
     * exception text is built, so onPostExecute always has a message to show. On Code 200 the bar
     * is locked, the status from msg.ItemID and the rating are stored locally, and LoadData
     * rebinds, fetching again only if its age rule says so.
     */
    private void doRating(final float Rating) {

        context.ShowLoading(true);
        ratingTask = new AsyncTask<Context, Void, Boolean>() {
            EMessage msg;

            @Override
            protected Boolean doInBackground(Context... params) {
                boolean b = false;
                try {
                    msg = task.doRating(TaskID, app.getUserID(), Rating);
                    b = true;
                } catch (Exception e) {
                    msg = new EMessage();
                    msg.Code = 500;
                    msg.Message = e.getMessage();
                    b = false;
                }
                return b;
            }

            @Override
            protected void onPostExecute(final Boolean result) {
                context.ShowLoading(false);
                showMessage(msg.Message);
                if (msg.Code == 200) {
                    holder.button1.setVisibility(View.GONE);
                    holder.ratingBar1.setIsIndicator(true);
                    task.SetStatus(TaskID, msg.ItemID, holder.ratingBar1.getRating());
                    LoadData();
                }
            }
        }.execute(getActivity(), null, null);
    }

    /**
     * Nothing is shown unless the task has a ProductID of at least 1 and the product exists
     * locally. The product's "services" array holds the allowed count for services 1 to 3 in
     * order. Remaining = allowed − used, shown as 0 when negative; e.g. [5, 0, 2] with Service1 =
     * 2 shows 3, and the 0 entry hides llbtn2. A missing array keeps ll0 hidden, and a
     * JSONException leaves every count at 0.
     */
    public void BindProduct() {
        if (model.ProductID < 1)
            return;
        EProduct pro = product.getItem(model.ProductID);
        if (pro == null)
            return;

        int s1 = 0, s2 = 0, s3 = 0;
        try {
            JSONObject json = new JSONObject(pro.ProductData);
            if (json != null && !json.isNull("services")) {
                holder.ll0.setVisibility(View.VISIBLE);
                JSONArray arr = json.getJSONArray("services");
                if (arr != null) {
                    if (arr.length() > 0) {
                        int i = arr.getInt(0);
                        if (i < 1) {
                            holder.llbtn1.setVisibility(View.GONE);
                        }
                        s1 = i - model.Service1;
                        holder.count1.setText(String.valueOf((s1 < 0) ? 0 : s1));
                    }
                    if (arr.length() > 1) {
                        int i = arr.getInt(1);
                        if (i < 1) {
                            holder.llbtn2.setVisibility(View.GONE);
                        }
                        s2 = i - model.Service2;
                        holder.count2.setText(String.valueOf((s2 < 0) ? 0 : s2));
                    }
                    if (arr.length() > 2) {
                        int i = arr.getInt(2);
                        if (i < 1) {
                            holder.llbtn3.setVisibility(View.GONE);
                        }
                        s3 = i - model.Service3;
                        holder.count3.setText(String.valueOf((s3 < 0) ? 0 : s3));
                    }
                }

            }
        } catch (JSONException e1) {
            e1.printStackTrace();
        }
        boolean isEndTime = false;
        if (model.TaskBeginTime != null) {
            // The service window ends ServiceTimeout minutes after TaskBeginTime; e.g.
            // ServiceTimeout 30 gives 30 × 1000 × 60 = 1,800,000 ms. A future end starts tip2's
            // countdown; a past end sets isEndTime, which later opens the end-of-service reminder.
            int _end = appinfo.ServiceTimeout * 1000 * 60;
            Date endtime = new Date(model.TaskBeginTime.getTime() + _end);
            if (endtime.getTime() > System.currentTimeMillis()) {
                holder.tip2.setTimes(TimeHelper.getCountdown(endtime));
                // The literal "%5$s" is passed as an argument, so the formatted text still carries
                // that placeholder for tip2's own setFormat.
                holder.tip2.setFormat(String.format(getString(R.string.prompt_task_service_timeout), TimeHelper.toString(endtime, "yyyy-MM-dd HH:mm:ss"),
                        "%5$s", appinfo.ServiceTimeout));
                holder.tip2.Start();
            } else {
                isEndTime = true;
            }
        }
        // First-use hint: shown only when bit 4 or 8 is set, no service has been used yet, and the
        // dialog field has never held a dialog. Since that field is never reset to null, the hint
        // appears at most once per fragment instance.
        if (((model.Status | 4) == model.Status || (model.Status | 8) == model.Status) && dialog == null
                && model.Service1 + model.Service2 + model.Service3 < 1)
            // 发起一次新的服务
            synchronized (DialogLockObject) {
                dialog = CustomDialog.create(getActivity(), "温馨提示", "您现在可以根据您的需求选择咨询方式向与律师交流", false, null);
                dialog.setButton1OnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });
                dialog.holder.vBtn2.setVisibility(View.GONE);
                dialog.show();
            }

        // Passes the raw, unclamped remaining counts; e.g. s1 = −1, s2 = 0, s3 = 0 sums to −1,
        // which RemindConfirm treats as no services left.
        if (isEndTime) {//服务结束提醒确认完成
            RemindConfirm(s1 + s2 + s3);
        }
        // A running countdown in tip2 takes the place of the plain tip line.
        if (holder.tip2.isRun()) {
            holder.tip2.setVisibility(View.VISIBLE);
            holder.tip.setVisibility(View.GONE);
        } else {
            holder.tip2.setVisibility(View.GONE);
        }

    }

    /**
     * Does nothing while another dialog is showing or when neither status bit 4 nor 8 is set. With
     * s < 1 it shows a single-button "services used up" note; otherwise it offers three buttons:
     * continue, mark the order complete, and cancel. Only "complete" acts, through setComplete.
     */
    private void RemindConfirm(int s) {
        if (dialog != null && dialog.isShowing())
            return;
        if ((model.Status | 4) != model.Status && (model.Status | 8) != model.Status)
            return;
        synchronized (DialogLockObject) {
            dialog = CustomDialog.create(getActivity(), "服务结束", "", false, null);
            String body = "当前服务结束！\r\n是否还需要发起其他类型服务？\r\n\r\n如果本单问题已解决请点击订单已完成。";
            if (s < 1) {
                body = "当前订单服务次数已用完；\r\n如果还有需要请重新下单；\r\n感谢您的支持。";
                dialog.holder.vBtn2.setVisibility(View.GONE);
            } else {
                dialog.holder.vBtn3.setVisibility(View.VISIBLE);
                dialog.setButton1Text("继续发起");
                dialog.setButton2Text("订单已完成");
                dialog.setButton3Text("取消");
                dialog.holder.vBtn2.setBackgroundResource(R.drawable.button_red);
                dialog.holder.vBtn2.setTextColor(getResources().getColor(R.color.white));
            }
            dialog.setContent(body);
            dialog.setButton1OnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });
            dialog.setButton2OnClickListener(new View.OnClickListener() {//完成
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                    setComplete(false);
                }
            });
            dialog.setButton3OnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });
            dialog.show();

        }
    }

    /**
     * Starts SetCompleteTask with false unless one is already running; unlike SetComplete, it does
     * not show the activity's loading indicator.
     */
    private void setComplete(boolean fonfirm) {
        if (setCompleteTask == null) {
            setCompleteTask = new SetCompleteTask();
            setCompleteTask.execute(false);
        }
    }

    /**
     * The holder is built here, before onStart, so DataBind always has views to fill when LoadData
     * runs.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.ent_task_details, container, false);
        holder = new ViewHolder(view);
        return view;
    }

    private class ViewHolder {
        private View llbtn1, llbtn2, llbtn3;
        private View btn1, btn2, btn3;
        private View ll0;
        private TextView count1, count2, count3;
        private TimeTextView tip2;
        private TextView vDescriptions;
        private TextView vAcceptTime;
        private TextView vAcceptLawfirm;
        private TextView vAcceptLawyer;
        private View vInclude1;
        private LinearLayout ll1;
        private Button button1;
        private RatingBar ratingBar1;
        private TextView tip;
        private View ll_law_tel;
        private TextView tv_law_tel;
        private TimeTextView vTimeout;
        private View ll_lawfirm;

        public ViewHolder(View view) {
            llbtn1 = view.findViewById(R.id.llbtn1);
            llbtn2 = view.findViewById(R.id.llbtn2);
            llbtn3 = view.findViewById(R.id.llbtn3);
            btn1 = view.findViewById(R.id.btn1);
            btn2 = view.findViewById(R.id.btn2);
            btn3 = view.findViewById(R.id.btn3);
            ll0 = view.findViewById(R.id.ll0);
            // Kept hidden until BindProduct finds a "services" array in the product data.
            ll0.setVisibility(View.GONE);
            count1 = (TextView) view.findViewById(R.id.count1);
            count2 = (TextView) view.findViewById(R.id.count2);
            count3 = (TextView) view.findViewById(R.id.count3);
            tip2 = (TimeTextView) view.findViewById(R.id.tip2);
            btn1.setOnClickListener(TaskInfo_Ent_Base.this);
            btn2.setOnClickListener(TaskInfo_Ent_Base.this);
            btn3.setOnClickListener(TaskInfo_Ent_Base.this);
            vDescriptions = (TextView) view.findViewById(R.id.descriptions);
            vAcceptTime = (TextView) view.findViewById(R.id.accept_time);
            vAcceptLawfirm = (TextView) view.findViewById(R.id.accept_lawfirm);
            vAcceptLawyer = (TextView) view.findViewById(R.id.accept_lawyer);
            vInclude1 = view.findViewById(R.id.include1);
            ll1 = (LinearLayout) view.findViewById(R.id.ll1);
            button1 = (Button) view.findViewById(R.id.button1);
            ratingBar1 = (RatingBar) view.findViewById(R.id.ratingBar1);
            tip = (TextView) view.findViewById(R.id.tip);

            ll_law_tel = view.findViewById(R.id.ll_law_tel);
            // Hidden here, and nothing in this class makes it visible again.
            ll_law_tel.setVisibility(View.GONE);
            tv_law_tel = (TextView) view.findViewById(R.id.tv_law_tel);
            vTimeout = (TimeTextView) view.findViewById(R.id.timeout);
            vTimeout.setTicker(ticker);
            ll_lawfirm = view.findViewById(R.id.ll_lawfirm);
            ll_lawfirm.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Reads model at click time, so the link uses the most recently bound task's
                    // LawFirmID.
                    doOpenUrl(Config.HomeUrl + "InfoDetail/Lawfirm?lawfirmid=" + model.LawFirmID);
                }
            });
            // Opens the lawyer profile, passing the task's OwnerLawyerID as "UserID".
            view.findViewById(R.id.ll_lawyer).setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(getActivity(), LawyerDetailsActivity.class);
                    intent.putExtra("UserID", model.OwnerLawyerID);
                    startActivity(intent);
                }
            });

            // The click listener is attached only when the phone row exists in the layout; tapping
            // it asks to call the displayed number.
            if (ll_law_tel != null)
                ll_law_tel.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        CallLawyer(tv_law_tel.getText().toString(), "", "");
                    }
                });
        }
    }

    /**
     * Returns without a prompt when the number is empty or another dialog is showing. An empty
     * title or body falls back to string resources, the body formatted with the number. Only
     * button 1 acts: it starts a CALL intent carrying TaskID as an extra.
     */
    private void CallLawyer(final String phone, String title, String body) {
        if (TextUtils.isEmpty(phone))
            return;
        if (dialog != null && dialog.isShowing())
            return;
        String s = title;
        String s1 = body;
        if (TextUtils.isEmpty(title))
            s = getString(R.string.making_calls_title);
        if (TextUtils.isEmpty(body))
            s1 = String.format(getString(R.string.making_calls), phone);
        dialog = CustomDialog.show(getActivity(), s, s1, false, new CustomDialog.OnClickListioner() {

            @Override
            public void onButton3Click(CustomDialog sender) {

            }

            @Override
            public void onButton2Click(CustomDialog sender) {

            }

            @Override
            public void onButton1Click(CustomDialog sender) {
                Intent phoneIntent = new Intent("android.intent.action.CALL", Uri.parse("tel:" + phone));
                phoneIntent.putExtra("TaskID", TaskID);
                startActivity(phoneIntent);
                sender.dismiss();
            }
        });
    }

    /**
     * Entry point that shows the loading indicator and runs SetCompleteTask with isTimeout, unless
     * a completion is already pending.
     */
    public void SetComplete(boolean isTimeout) {
        if (setCompleteTask == null) {
            context.ShowLoading(true);
            setCompleteTask = new SetCompleteTask();
            setCompleteTask.execute(isTimeout);
        }
    }

    private SetCompleteTask setCompleteTask = null;

    /**
     * Marks the task complete on the server. On Code 200 it saves msg.SubCode as the new status
     * locally (passing −1 for the rating), rebinds, and posts a Method 3003 bundle with this
     * TaskID under key 2L, the same shape TaskHandler answers with a refresh.
     */
    private class SetCompleteTask extends AsyncTask<Boolean, Void, Boolean> {
        EMessage msg = null;

        @Override
        protected Boolean doInBackground(Boolean... params) {
            boolean b = false;
            try {
                msg = task.SetComplete(TaskID, 0, app.getUserID(), params[0]);
                b = true;
            } catch (Exception e) {
                // On failure a local EMessage with Code 500 is built, so onPostExecute can always
                // show msg.Message.
                msg = new EMessage();
                msg.Code = 500;
                msg.Message = e.getMessage();
                b = false;
            }
            return b;
        }

        @Override
        protected void onPostExecute(final Boolean result) {
            setCompleteTask = null;
            context.ShowLoading(false);
            showMessage(msg.Message);
            if (msg.Code == 200) {
                task.SetStatus(TaskID, msg.SubCode, -1);
                model.Status = msg.SubCode;
                DataBind(model, false);
                Bundle bun = new Bundle();
                bun.putInt("Method", 3003);
                bun.putInt("TaskID", TaskID);
                SendMessage(2L, bun);
            }
        }

        @Override
        protected void onCancelled() {
            // Clears the guard so a later completion can start.
            setCompleteTask = null;
        }
    }

    private OriginatingTask originatingTask;
    private ProgressDialog progressDialog;

    /**
     * Rejects the request with a message when bit 2 is set or when neither bit 4 nor 8 is set;
     * otherwise asks for confirmation, using no new dialog while one is showing. When the current
     * service window (TaskBeginTime plus ServiceTimeout minutes) has not ended, the prompt is
     * prefixed with a warning.
     */
    private void OriginatingTask(View view) {
        if ((model.Status | 2) == model.Status) {
            showMessage("请等待订单受理后再发起");
            return;
        } else if ((model.Status | 4) != model.Status && (model.Status | 8) != model.Status) {
            showMessage(String.format("当前订单 %1$s 不能再发起", context.statusText(model)));
            return;
        }
        if (dialog == null || !dialog.isShowing()) {
            String body = String.format("确认发起后将扣除您的服务次数；\r\n是否确定要发起？", appinfo.RepushTimeout);
            if (model.TaskBeginTime != null) {
                int _end = appinfo.ServiceTimeout * 1000 * 60;
                Date endtime = new Date(model.TaskBeginTime.getTime() + _end);
                if (endtime.getTime() > System.currentTimeMillis())
                    body = ("您当前的服务时间还没有结束，是否发布新的服务？\r\n" + body);
            }
            synchronized (DialogLockObject) {
                dialog = CustomDialog.create(getActivity(), "发起确认", body, false, null);
                dialog.setButton1OnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        int ServiceType = 0;
                        // The clicked button's id picks the service: btn1 → 1, btn2 → 2, btn3 → 3,
                        // and any other id stays 0.
                        switch (view.getId()) {
                            case R.id.btn1:
                                ServiceType = 1;
                                break;
                            case R.id.btn2:
                                ServiceType = 2;
                                break;
                            case R.id.btn3:
                                ServiceType = 3;
                                break;
                        }

                        doOriginatingTask(ServiceType);
                        dialog.dismiss();
                    }
                });
                dialog.setButton1Text("确认发起");
                dialog.setButton2Text("等下再说");
                dialog.setButton2OnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });
                dialog.show();
            }
        }
    }

    /**
     * Shows a blocking progress dialog and starts the request, unless one is already running.
     */
    private void doOriginatingTask(int ServiceType) {
        if (originatingTask == null) {
            progressDialog = ProgressDialog.show(getActivity(), null, getString(R.string.sending));
            context.ShowLoading(true);
            originatingTask = new OriginatingTask();
            originatingTask.execute(ServiceType);
        }
    }

    /**
     * Starts a sub-service on the server; success means a non-null reply. On Code 200, msg.SubCode
     * becomes the used count for the chosen service, and service 2 also places a call to the
     * lawyer's number.
     */
    private class OriginatingTask extends AsyncTask<Integer, Void, Boolean> {
        EMessage msg = null;
        int ServiceType = 0;

        @Override
        protected Boolean doInBackground(Integer... params) {
            ServiceType = params[0];
            boolean b = false;
            try {
                msg = task.OriginatingTask(app.getUserID(), TaskID, ServiceType);
                b = (msg != null);
            } catch (Exception e) {
                msg = new EMessage();
                msg.Code = 500;
                msg.Message = e.getMessage();
                b = false;
            }
            return b;
        }

        @Override
        protected void onPostExecute(final Boolean result) {
            progressDialog.dismiss();
            originatingTask = null;
            context.ShowLoading(false);
            if (result) {
                if (msg.Code != 200)
                    showMessage(msg.Message);
                else {
                    switch (ServiceType) {
                        case 1:
                            model.Service1 = msg.SubCode;
                            break;
                        case 2:
                            model.Service2 = msg.SubCode;
                            Intent phoneIntent = new Intent("android.intent.action.CALL", Uri.parse("tel:" + model.LawTelephone));
                            phoneIntent.putExtra("TaskID", TaskID);
                            startActivity(phoneIntent);
                            break;
                        case 3:
                            model.Service3 = msg.SubCode;
                            break;
                    }

                    // After success the window restarts: TaskBeginTime becomes now and
                    // CurrentSubTask the chosen type, so with ServiceTimeout 30 the countdown runs
                    // 30 minutes from now. These five fields are persisted, then counts, the
                    // activity's model and its log are refreshed.
                    context.navigate(1);
                    model.TaskBeginTime = TimeHelper.getDate();
                    model.CurrentSubTask = ServiceType;
                    task.Update(model, "", "Service1,Service2,Service3,TaskBeginTime,CurrentSubTask", "");
                    BindProduct();
                    context.setModel(model);
                    context.ReloadLog();
                }
            }
        }

        @Override
        protected void onCancelled() {
            // Cancellation dismisses the progress dialog, clears the guard and reports a network
            // failure.
            progressDialog.dismiss();
            originatingTask = null;
            showMessage(getString(R.string.network_connection_failure));
        }
    }

    @Override
    public void onClick(View v) {
        // Only the three service buttons are handled; each goes through the same status checks and
        // confirmation dialog.
        switch (v.getId()) {
            case R.id.btn1:
            case R.id.btn2:
            case R.id.btn3:
                OriginatingTask(v);
                break;
        }
    }

    /**
     * Sends the user's timeout choice (1 or 2) to the server; whatever the outcome, onPostExecute
     * refreshes the task so the screen shows the server's resulting status.
     */
    private class SetTimeoutTask extends AsyncTask<Integer, Void, Boolean> {
        EMessage msg = null;

        @Override
        protected Boolean doInBackground(Integer... params) {
            boolean b = false;
            try {
                msg = task.SetTimeout(TaskID, app.getUserID(), params[0]);
                b = true;
            } catch (Exception e) {
                // On failure a local EMessage with Code 500 is built, though onPostExecute does
                // not read it.
                msg = new EMessage();
                msg.Code = 500;
                msg.Message = e.getMessage();
                b = false;
            }
            return b;
        }

        @Override
        protected void onPostExecute(final Boolean result) {
            setTimeoutTask = null;
            context.ShowLoading(false);
            getRemoteData();
        }

        @Override
        protected void onCancelled() {
            setTimeoutTask = null;
        }
    }
}
