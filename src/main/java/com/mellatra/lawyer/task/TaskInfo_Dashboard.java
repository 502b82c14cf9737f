/*
 * Shows the chat history for one task inside a TaskDetailsActivity, together with an input toolbar
 * whose layout depends on the task's status bits, and sends text, image and file messages for that
 * task. onCreate builds a paged message query. onCreateView loads the first page and builds a
 * ViewHolder, which also creates the list adapter. onResume registers ChatHandler with app under
 * keys 8/10306 and binds the task model once; onPause removes that registration. Pulling down the
 * list pages in older messages, and pushed messages reach the fragment through ChatHandler, which
 * holds the fragment only weakly.
 */
package com.mellatra.lawyer.task;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.umeng.common.message.Log;
import com.mellatra.Config;
import com.mellatra.Fetch;
import com.mellatra.adapter.ChatMessageAdapter;
import com.mellatra.adapter.ChatPluginAdapter;
import com.mellatra.adapter.ChatPluginItemAdapter;
import com.mellatra.bll.ChatMessage;
import com.mellatra.core.util.ViewUtils;
import com.mellatra.lawyer.BaseFragment;
import com.mellatra.lawyer.R;
import com.mellatra.model.EChatMessage;
import com.mellatra.model.ELink;
import com.mellatra.model.ERequest;
import com.mellatra.model.ETaskInfo;
import com.mellatra.userinfo.LawyerDetailsActivity;
import com.mellatra.utils.FileHelper;
import com.mellatra.utils.TimeHelper;
import com.mellatra.widget.PullDownListView;
import com.mellatra.widget.TimeTextView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Acts as its own pull-to-refresh, button click and plugin grid item click listener, so every
 * wired view reports back through onRefresh, onClick or onItemClick.
 */
public class TaskInfo_Dashboard extends BaseFragment implements
        PullDownListView.OnRefreshListioner,
        View.OnClickListener, android.widget.AdapterView.OnItemClickListener {
    private static String TAG = "TaskDetails";
    private PullDownListView mPullDownView;
    private ListView mListView;
    /**
     * The same list instance is handed to ChatMessageAdapter in ViewHolder, so it is changed in
     * place (clear, addAll, Sort) and never reassigned; the adapter keeps seeing the current
     * messages.
     */
    private List<EChatMessage> list = new ArrayList<EChatMessage>();
    private ChatMessageAdapter adapter;
    /**
     * Holds the paging state for the message query: onRefresh advances CurrentPage, ReloadData
     * resets it to 1, and PageCount bounds how far paging goes.
     */
    private ERequest request;
    private Handler mHandler = new Handler();
    /**
     * Cast from getActivity() in onCreate, so this fragment can only be hosted by
     * TaskDetailsActivity; any other host fails with a ClassCastException there.
     */
    private TaskDetailsActivity context;
    public int TaskID;// 任务id
    private ChatMessage message;
    private ETaskInfo model;
    /**
     * Stays 0 until DataBind looks up the session; onDestroy marks the session read only when it
     * is positive.
     */
    private int SessionID;
    private ChatPluginAdapter pluginAdapter;
    /**
     * Created in onCreateView; DataBind, SendContent, onClick and onActivityResult all dereference
     * it, so they rely on the view having been created.
     */
    private ViewHolder holder;

    public int getTaskID() {
        return context.getTaskID();
    }

    /**
     * Looks the stored message up by id and appends it to the adapter; ChatHandler calls this for
     * pushed bundles with Method 5101.
     */
    public void AddMessage(long MessageID) {
        adapter.AddMessage(message.getItem(MessageID));
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @SuppressWarnings("unused")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = (TaskDetailsActivity) getActivity();
        // Read from the host activity's intent, defaulting to 0 when the extra is missing.
        TaskID = getActivity().getIntent().getIntExtra("TaskID", 0);
        message = ChatMessage.getInstance(context);

        // Query for the first page of 10 messages of this task's group; IntKeyword4 is the negated
        // task id (task 42 gives -42), and the condition expands to "msgtype<>999 and
        // msgtype<>3001 and msgtype<>1202", leaving those three message types out.
        request = new ERequest();
        request.GroupID = TaskID;
        request.PageSize = 10;
        request.CurrentPage = 1;
        request.IntKeyword4 = TaskID * -1;
        request.CustomCondition = String.format("msgtype<>999 and msgtype<>%1$s and msgtype<>%2$s", 3001, 1202);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onDestroy() {
        // Marks the session read only if DataBind resolved one, then sends message 5102 through
        // app before the fragment is torn down.
        if (SessionID > 0) {
            message.session.setRead(SessionID);
        }

        app.SendMessage(8L, 5102);
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pairs with setHandler in onResume, so pushes reach chatHandler only while the fragment
        // is resumed.
        app.removeHandler(8L, 10306L);
    }

    @Override
    public void onResume() {
        super.onResume();
        app.setHandler(8L, 10306L, chatHandler);
        // Binds only the first time; once DataBind or ReloadData has set model, later resumes
        // leave the toolbar state as it is.
        if (model == null) {
            DataBind(context.getModel());
        }
    }

    /**
     * Does nothing for a null model; otherwise it restarts paging at page 1 and replaces the
     * shared list with a freshly sorted first page. Only the list changes here, and the view
     * refreshes when the adapter is next notified.
     */
    public void ReloadData(ETaskInfo _model) {
        if (_model != null) {
            model = _model;
            request.CurrentPage = 1;
            list.clear();
            list.addAll(message.getItems(request));
            Sort();
        }
    }

    /**
     * Configures the tip line and the bottom toolbar from the task's Status bit flags. Each test
     * (Status | bit) == Status is true exactly when that bit is already set.
     */
    public void DataBind(ETaskInfo _model) {
        if (_model == null) {
            Log.d(TAG, "NULL");
        } else {
            Fetch.Debug(TAG, "初始化交互数据");
            model = _model;
            // Resolves the chat session between the current user and the task's lawyer for this
            // task; onDestroy later uses it to mark messages read.
            SessionID = message.session.getSessionID(app.getUserID(),
                    model.OwnerLawyerID, 0, 1, model.TaskID);
            holder.tip.setText(context.getTipText(model));

            // The tip is hidden when the activity supplies no text for this model.
            if (TextUtils.isEmpty(holder.tip.getText().toString())) {
                holder.tip.setVisibility(View.GONE);
            } else {
                holder.tip.setVisibility(View.VISIBLE);
                // A tip is clickable only while bit 0x10 is set. For example, Status 0x14 gives
                // 0x14 | 0x10 = 0x14, so it is set, while Status 0x04 gives 0x14 ≠ 0x04, so it is
                // not.
                if ((model.Status | 0x10) == model.Status) {
                    holder.tip.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            context.OnConfirmComplete(false);
                        }
                    });
                } else {
                    holder.tip.setOnClickListener(null);
                }
            }

            // The chat input is active only if bit 4, 8 or 0x10 is set, the task has not passed
            // its end time, and bit 0x100 is clear. For example, Status 0x104 has bit 4 but also
            // 0x100, so it is not working.
            boolean working = false;
            if ((model.Status | 4) == model.Status
                    || (model.Status | 8) == model.Status
                    || (model.Status | 0x10) == model.Status) {
                if (!context.isEndTime(model)) {
                    if((model.Status | 0x100) != model.Status)
                        working = true;
                }
            }
            if (working) {
                holder.ll1.setVisibility(View.VISIBLE);
                holder.ll2.setVisibility(View.GONE);
                holder.ll3.setVisibility(View.GONE);
                // TaskType 2 reveals ll3, TaskType 3 reveals ll2, and any other type shows only
                // ll1.
                switch (model.TaskType) {
                    case 2:
                        holder.ll3.setVisibility(View.VISIBLE);
                        break;
                    case 3:
                        holder.ll2.setVisibility(View.VISIBLE);
                        break;
                    default:
                        break;
                }
                holder.vMessage.setVisibility(View.VISIBLE);
                holder.ll_toolbar_msg.setVisibility(View.GONE);
                holder.chat_toolbar.setVisibility(View.VISIBLE);
                holder.Timeout.setVisibility(View.GONE);
            } else {
                holder.ll1.setVisibility(View.GONE);

                // In the non-working state, bit 2 picks the second completion prompt and hides the
                // intention button; without it the first prompt shows with the button visible.
                if ((model.Status | 2) == model.Status) {
                    holder.send_toolbar_msg
                            .setText(R.string.prompt_task_iscomplete2);
                    holder.btn_intention.setVisibility(View.GONE);
                } else {
                    holder.send_toolbar_msg
                            .setText(R.string.prompt_task_iscomplete);
                    holder.btn_intention.setVisibility(View.VISIBLE);
                }

                holder.vMessage.setVisibility(View.GONE);
                holder.ll_toolbar_msg.setVisibility(View.VISIBLE);
                holder.chat_toolbar.setVisibility(View.GONE);
            }
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Copies the list into an array, sorts it by EChatMessage's natural ordering, and refills the
     * same list object, so the adapter's reference stays valid. The array sort needs EChatMessage
     * to be Comparable.
     */
    private void Sort() {
        int size = list.size();
        EChatMessage[] _array = list.toArray(new EChatMessage[size]);
        Arrays.sort(_array);
        list.clear();
        for (EChatMessage _item : _array) {
            list.add(_item);
        }
    }

    @Override
    public void onRefresh() {
        // Runs 500 ms later. When CurrentPage has reached PageCount it only ends the refresh
        // animation; otherwise it loads the next page, inserts it at the front, re-sorts and
        // redraws.
        mHandler.postDelayed(new Runnable() {

            @Override
            public void run() {
                if (request.CurrentPage >= request.PageCount) {
                    mPullDownView.onRefreshComplete();
                } else {
                    request.CurrentPage++;
                    list.addAll(0, message.getItems(request));
                    Sort();
                    adapter.notifyDataSetChanged();
                    mPullDownView.onRefreshComplete();
                    // Posted 1 ms later so the list has laid out the new rows. CurrentPage is at
                    // least 2 after the increment, so this branch scrolls to row 0, while a value
                    // of 1 or less would scroll to the last row.
                    mHandler.postDelayed(new Runnable() {
                        public void run() {
                            if (request.CurrentPage <= 1) {
                                mListView.setSelectionFromTop(mListView
                                        .getAdapter().getCount(), 0);
                            } else {
                                mListView.setSelectionFromTop(0, 0);
                            }
                        }
                    }, 1);
                }
            }
        }, 500);
    }

    @Override
    public void onLoadMore() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The first page is loaded before ViewHolder creates the adapter, so the adapter starts
        // with data and the initial setSelection lands on the newest message.
        View view = inflater.inflate(R.layout.task_dashboard, container, false);
        list.addAll(message.getItems(request));
        Sort();
        // InitBottomToolbar and SwitchMultiMediaButton both use holder, so they must run after it
        // is built.
        holder = new ViewHolder(view);
        InitBottomToolbar();
        SwitchMultiMediaButton(true);
        return view;
    }

    /**
     * Builds a one-page plugin pager holding a grid with two links. Their IDs, 1 for images and 2
     * for files, are the values BottomPluginClick switches on. The local adapter and list shadow
     * the fields of the same names.
     */
    private void InitBottomToolbar() {
        pluginAdapter = new ChatPluginAdapter(getActivity());
        GridView gv = (GridView) getActivity().getLayoutInflater().inflate(
                R.layout.chat_plugin_page, null);
        gv.setOnItemClickListener(this);

        ChatPluginItemAdapter adapter = new ChatPluginItemAdapter(getActivity());

        List<ELink> links = new ArrayList<ELink>();
        links.add(new ELink(1, "图片", R.drawable.icon_image,
                0));
        links.add(new ELink(2, "文件", R.drawable.icon_folder,
                0));
        adapter.setData(links);

        gv.setAdapter(adapter);

        List<View> list = new ArrayList<View>();

        list.add(gv);

        pluginAdapter.setData(list);

        holder.toobar_bottom.setAdapter(pluginAdapter);
    }

    public ETaskInfo getModel() {
        return context.getModel();
    }

    /**
     * Holds the fragment through a WeakReference, so the handler's own reference does not keep a
     * destroyed fragment reachable.
     */
    static class ChatHandler extends Handler {
        WeakReference<TaskInfo_Dashboard> mActivity;

        ChatHandler(TaskInfo_Dashboard activity) {
            mActivity = new WeakReference<TaskInfo_Dashboard>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            TaskInfo_Dashboard activity = mActivity.get();
            // Handles two message shapes. An EChatMessage in obj is appended only if its GroupID
            // matches the host activity's TaskID. Any other message is read as a Bundle with
            // Method, GroupID and MessageID fields.
            if (msg.obj != null && msg.obj instanceof EChatMessage) {
                Fetch.Debug("Message", "收到推送对象");
                EChatMessage chat = (EChatMessage) msg.obj;
                if (chat != null && activity != null && activity.context != null && activity.adapter != null
                        && chat.GroupID == activity.context.TaskID) {
                    activity.adapter.AddMessage(chat);
                }
            } else {
                Bundle bun = msg.getData();
                Fetch.Debug(TAG, "收到消息");
                // GroupID is read as a long and compared against the int task id, which is
                // widened. Only Method 5101 adds a message, by looking up MessageID.
                if (bun.get("Method") != null && bun.getLong("GroupID") == activity.getTaskID()) {
                    switch (bun.getInt("Method")) {
                        case 5101:
                            Fetch.Debug(TAG, "聊天消息");
                            activity.AddMessage(bun.getLong("MessageID"));
                            break;
                        default:
                            Fetch.Debug(TAG, "其他消息" + bun.getInt("Method"));
                            break;
                    }
                } else {
                    Fetch.Debug(TAG, "不是本任务消息" + activity.getTaskID());
                }
            }
        }
    }

    /**
     * Builds an outgoing text message and hands it to the adapter for sending. With isAdd true it
     * is also stored, shown and the input is cleared; with false it is only sent. Empty text shows
     * a prompt and stops, and a null task model stops silently.
     */
    public void SendContent(String body, boolean isAdd, int MsgType) {
        if (TextUtils.isEmpty(body)) {
            showMessage("请输入要发送的内容");
            holder.vMessage.requestFocus();
            return;
        }
        ETaskInfo detail = getModel();
        if (detail == null) {
            return;
        }
        EChatMessage MsgModel = new EChatMessage();
        // MsgID and MessageID both come from the current time in milliseconds, so they are equal
        // or very close.
        MsgModel.MsgID = System.currentTimeMillis();
        MsgModel.MessageID = System.currentTimeMillis();

        MsgModel.setFromUserID(app.getUserID());
        MsgModel.setFromUserName(user_shp.getString("RealName", ""));

        MsgModel.setToUserID(detail.OwnerLawyerID);
        MsgModel.setGroupID(TaskID);
        MsgModel.ItemID = TaskID;
        MsgModel.setMsgType(2);
        MsgModel.setBody(body);
        // The message is flagged as the first one while Status has bit 4 set.
        if ((detail.Status | 4) == detail.Status) {
            MsgModel.IsFirstMsg = true;
        }

        MsgModel.setCreated(TimeHelper.getDate());

        if (isAdd) {
            message.Add(MsgModel);
            adapter.AddMessage(MsgModel);
            holder.vMessage.setText("");
        }
        mListView.setSelection(adapter.getCount() - 1);
        // The send URI is overridden only if the host activity has an API entry under this key;
        // otherwise the adapter keeps its current URI.
        if (context.apis.get("personal_freeconsult_process_dosendmsg") != null) {
            adapter.setApiUri(context.apis.get("personal_freeconsult_process_dosendmsg").getUri());
        }
        adapter.SendContent(MsgModel);
    }

    /**
     * btn_send is refused while Status has bit 2 or 0x40 set. multiMediaButton toggles the plugin
     * pager. btn_remind sends a fixed reminder without adding it locally. btn_call_up opens the
     * call dialog. btn_intention opens the plugin GiftMoneyActivity with the lawyer's avatar URL,
     * id and name.
     */
    @Override
    public void onClick(View v) {
        ETaskInfo detail = getModel();
        switch (v.getId()) {
            case R.id.btn_send:
                if (detail != null && ((detail.Status | 2) == detail.Status || (detail.Status | 0x40) == detail.Status)) {
                    showMessage("您的订单还未受理");
                    break;
                }
                if (TextUtils.isEmpty(holder.vMessage.getText()
                        .toString())) {
                    showMessage("请输入要发送的内容");
                    holder.vMessage.requestFocus();
                } else {
                    SendContent(holder.vMessage.getText()
                            .toString(), true, 1);
                }
                break;
            case R.id.multiMediaButton:
                if (holder.toobar_bottom.getVisibility() == View.VISIBLE) {
                    holder.toobar_bottom.setVisibility(View.GONE);
                } else {
                    holder.toobar_bottom
                            .setVisibility(View.VISIBLE);
                }
                break;
            case R.id.btn_remind:
                SendContent(String.format("您好，请尽快给我回电谢谢。", detail.LawTelephone), false, 1);
                break;
            case R.id.btn_call_up:
                context.CallLawyer(detail.LawTelephone, "", "").show();
                break;
            case R.id.btn_intention:
                Bundle data = new Bundle();
                data.putString("avatarUri", Config.getUserFaceUrl(detail.OwnerLawyerID));
                data.putLong("userid", detail.OwnerLawyerID);
                data.putString("realname",detail.FullName);
                app.RunPlugins("com.mellatra.plugin.lawyer", "com.mellatra.plugin.lawyer.GiftMoneyActivity", data);
                break;
        }
    }

    /**
     * Passing true shows the multimedia button and passing false shows the send button; both hide
     * the plugin pager. The TextWatcher passes s.length() < 1, so typing swaps in the send button
     * and clearing the text swaps it back.
     */
    private void SwitchMultiMediaButton(boolean isShow) {
        if (isShow) { // 显示多媒体按钮
            holder.toobar_bottom.setVisibility(View.GONE);
            holder.multiMediaButton.setVisibility(View.VISIBLE);
            holder.vBtnSend.setVisibility(View.GONE);
        } else { // 显示发送按钮
            holder.toobar_bottom.setVisibility(View.GONE);
            holder.multiMediaButton.setVisibility(View.GONE);
            holder.vBtnSend.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Besides finding the views, constructing this also sets the fragment's mPullDownView,
     * mListView and adapter fields and registers listeners, so it must run before anything that
     * uses them.
     */
    class ViewHolder {
        public Button btn_intention;
        public TextView tip;
        public Button faceOrTextButton;
        public Button btn_call_up;
        public Button multiMediaButton;
        public Button vBtnSend;
        public EditText vMessage;
        public View ll_toolbar_msg;
        public View ll1;
        public View ll2;
        public View ll3;
        public TimeTextView Timeout;
        public View chat_toolbar;
        public TextView send_toolbar_msg;
        public Button btn_remind;
        public ViewPager toobar_bottom;
        public Button voiceOrTextButton;

        public ViewHolder(View v) {
            this.ll_toolbar_msg = v.findViewById(R.id.ll_toolbar_msg);
            this.btn_intention = ViewUtils.findViewById(v, R.id.btn_intention);
            this.btn_intention.setOnClickListener(TaskInfo_Dashboard.this);

            this.ll1 = v.findViewById(R.id.ll1);
            this.ll2 = v.findViewById(R.id.ll2);
            this.ll3 = v.findViewById(R.id.ll3);
            this.chat_toolbar = v.findViewById(R.id.chat_toolbar);
            this.Timeout = (TimeTextView) v.findViewById(R.id.Timeout);
            this.tip = (TextView) v.findViewById(R.id.tip);
            this.btn_call_up = (Button) v.findViewById(R.id.btn_call_up);
            this.btn_remind = (Button) v.findViewById(R.id.btn_remind);
            this.faceOrTextButton = (Button) v
                    .findViewById(R.id.faceOrTextButton);
            this.multiMediaButton = (Button) v
                    .findViewById(R.id.multiMediaButton);
            this.multiMediaButton.setOnClickListener(TaskInfo_Dashboard.this);
            this.vBtnSend = (Button) v.findViewById(R.id.btn_send);
            this.vBtnSend.setOnClickListener(TaskInfo_Dashboard.this);
            this.vMessage = (EditText) v.findViewById(R.id.chat_content);
            this.send_toolbar_msg = (TextView) v
                    .findViewById(R.id.send_toolbar_msg);
            this.btn_remind.setOnClickListener(TaskInfo_Dashboard.this);
            this.btn_call_up.setOnClickListener(TaskInfo_Dashboard.this);

            this.toobar_bottom = (ViewPager) v
                    .findViewById(R.id.toobar_bottom);
            this.toobar_bottom.setVisibility(View.GONE);

            this.voiceOrTextButton = (Button) v
                    .findViewById(R.id.voiceOrTextButton);
            this.voiceOrTextButton.setVisibility(View.GONE);

            mPullDownView = (PullDownListView) v
                    .findViewById(R.id.pullDownListView1);
            // With refresh at the top, pulling down fires onRefresh, which pages in older
            // messages; setMore(false) below turns off loading at the bottom.
            mPullDownView.OnRefreshToTop = true;
            mPullDownView.setRefreshListioner(TaskInfo_Dashboard.this);
            mListView = mPullDownView.mListView;
            adapter = new ChatMessageAdapter(getActivity(), list);
            adapter.setNewVersion(app.isNewVersion());
            adapter.setUserID(app.getUserID());

            adapter.setButtonListeners(new ChatMessageAdapter.OnItemListener() {
                @Override
                public void onClick(View v, EChatMessage model, int position) {
                    // Opens LawyerDetailsActivity only for messages not sent by the current user.
                    // It shows the sender when the current user is the recipient, for example user
                    // 5 receiving from 9 opens 9; otherwise it shows the current user's own id.
                    if (model.FromUserID != app.getUserID()) {
                        Intent intent = new Intent(getActivity(), LawyerDetailsActivity.class);
                        intent.putExtra("UserID", app.getUserID() == model.ToUserID ? model.FromUserID : app.getUserID());
                        startActivity(intent);
                    }
                }
            });
            mPullDownView.setMore(false);
            mListView.setAdapter(adapter);
            // Scrolls to the newest message; with an empty list this is -1.
            mListView.setSelection(list.size() - 1);
            vMessage.addTextChangedListener(new TextWatcher() {
                @Override
                public void onTextChanged(CharSequence s, int start,
                                          int before, int count) {
                    SwitchMultiMediaButton(s.length() < 1);
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start,
                                              int count, int after) {
                }

                @Override
                public void afterTextChanged(Editable s) {

                }
            });
        }

    }

    /**
     * Created with the fragment, so onResume can register it with app on each resume.
     */
    private ChatHandler chatHandler = new ChatHandler(this);

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
                            long id) {
        // Reacts only to clicks in a grid backed by ChatPluginItemAdapter, which is the plugin
        // grid built in InitBottomToolbar.
        if (parent.getAdapter() instanceof ChatPluginItemAdapter) {
            ChatPluginItemAdapter adapter = (ChatPluginItemAdapter) parent
                    .getAdapter();
            ELink link = (ELink) adapter.getItem(position);
            BottomPluginClick(link);
        }
    }

    private void BottomPluginClick(ELink link) {
        // ID 1 opens an image picker with request code 4010, and ID 2 opens a picker for any file
        // type with request code 4009; onActivityResult matches these codes.
        switch (link.ID) {
            case 1:// 图片
                Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                intent.setType("image/*");
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                startActivityForResult(intent, 4010);
                break;
            case 2:// 文件
                Intent intento = new Intent(Intent.ACTION_GET_CONTENT);
                intento.setType("*/*");
                intento.addCategory(Intent.CATEGORY_OPENABLE);
                startActivityForResult(intento, 4009);
                break;
        }
    }

    /**
     * Builds a file message from a local path. Image files get type 11 and the other files type
     * 13, each with a body naming the file. The message is given Status 2 and is stored and shown
     * locally; unlike SendContent, it is not passed to adapter.SendContent here.
     */
    private void SendFile(String path) {
        ETaskInfo detail = getModel();
        EChatMessage MsgModel = new EChatMessage();
        MsgModel.MsgID = System.currentTimeMillis();
        MsgModel.MessageID = System.currentTimeMillis();

        MsgModel.setFromUserID(app.getUserID());
        MsgModel.setFromUserName(user_shp.getString("RealName", ""));
        MsgModel.setToUserID(detail.OwnerLawyerID);
        MsgModel.setGroupID(TaskID);
        MsgModel.ItemID = TaskID;
        MsgModel.FilePath = path;
        if (FileHelper.isImageFile(MsgModel.FilePath)) {
            MsgModel.setMsgType(11);
            MsgModel.setBody("发送图片" + FileHelper.getFileName(MsgModel.FilePath));
        } else {
            MsgModel.setMsgType(13);
            MsgModel.setBody("发送文件" + FileHelper.getFileName(MsgModel.FilePath));
        }

        MsgModel.Status = 2;
        MsgModel.setCreated(TimeHelper.getDate());
        message.Add(MsgModel);
        adapter.AddMessage(MsgModel);

        mListView.setSelection(adapter.getCount() - 1);
        SwitchMultiMediaButton(true);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Both picker codes are handled the same way. On RESULT_OK with data, the returned Uri is
        // resolved to a path through FileHelper, sent as a file message, and the plugin pager is
        // hidden. super receives every result.
        switch (requestCode) {
            case 4009:
                if (resultCode == Activity.RESULT_OK && data != null) {
                    Uri uri = data.getData();
                    SendFile(FileHelper.getPath(context, uri));
                    holder.toobar_bottom.setVisibility(View.GONE);
                }
                break;
            case 4010:
                if (resultCode == Activity.RESULT_OK && data != null) {
                    Uri uri = data.getData();
                    SendFile(FileHelper.getPath(context, uri));
                    holder.toobar_bottom.setVisibility(View.GONE);
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
}
