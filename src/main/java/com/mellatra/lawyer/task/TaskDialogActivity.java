/*
 * Shows one legal-service order (task) as a chat screen. It maps the order's status bits to
 * toolbars and hint text, lists the chat messages, and lets the user send text or attachments,
 * call or tip the lawyer, and confirm completion with a rating. onCreate binds any locally stored
 * order and cached messages, then after 100 ms fetches the order and then its messages from the
 * server. Status bits are tested as (Status | bit) == Status. While resumed, two TaskHandler
 * instances are registered with the application under TaskID + 10306 to receive pushes.
 */
package com.mellatra.lawyer.task;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.google.gson.reflect.TypeToken;
import com.markupartist.android.widget.ActionBar;
import com.mellatra.Config;
import com.mellatra.Fetch;
import com.mellatra.MyApplication;
import com.mellatra.adapter.ChatMessageAdapter;
import com.mellatra.adapter.ChatPluginAdapter;
import com.mellatra.adapter.ChatPluginItemAdapter;
import com.mellatra.bll.ChatMessage;
import com.mellatra.bll.Lawyer;
import com.mellatra.bll.Task;
import com.mellatra.core.EntryUtils;
import com.mellatra.core.activity.BaseActivity;
import com.mellatra.core.protocol.Api;
import com.mellatra.core.protocol.RequestParams;
import com.mellatra.core.protocol.Response;
import com.mellatra.core.protocol.ResponseHandler;
import com.mellatra.core.service.CacheService;
import com.mellatra.core.service.impl.CacheServiceImpl;
import com.mellatra.core.stats.StatInterface;
import com.mellatra.core.util.FileUtils;
import com.mellatra.core.util.JsonUtils;
import com.mellatra.core.util.Power;
import com.mellatra.core.util.SpUtils;
import com.mellatra.core.util.ViewUtils;
import com.mellatra.im.PollingService;
import com.mellatra.lawshop.DetailsActivity;
import com.mellatra.lawyer.R;
import com.mellatra.lawyer.user.MainActivity;
import com.mellatra.model.EAppInfo;
import com.mellatra.model.EChatMessage;
import com.mellatra.model.ELawyer;
import com.mellatra.model.ELink;
import com.mellatra.model.EMessage;
import com.mellatra.model.ETaskInfo;
import com.mellatra.utils.PollingUtils;
import com.mellatra.utils.TimeHelper;
import com.mellatra.widget.Alert;
import com.mellatra.widget.TimeTextView;

import java.lang.ref.WeakReference;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.http.Header;

/**
 * Acts as its own click listener for every toolbar button and for the plugin grid, so onClick
 * dispatches by view id and onItemClick by adapter type.
 */
public class TaskDialogActivity extends BaseActivity implements View.OnClickListener,
        AdapterView.OnItemClickListener {
    /**
     * Static so the static TaskHandler can log under the same tag.
     */
    private static String tag = TaskDialogActivity.class.getSimpleName();
    private Task task;
    private ChatMessage message;
    private SpUtils spUtils;
    private MyApplication app;
    /**
     * Set once in onCreate; several lifecycle methods call getTaskID() again instead, which reads
     * the intent on each call.
     */
    public int TaskID;
    private ETaskInfo model;
    private EAppInfo appinfo;
    /**
     * Backing list handed to ChatMessageAdapter; ViewHolder reads its size to scroll to the last
     * row when the list view is attached.
     */
    private List<EChatMessage> list = new ArrayList<EChatMessage>();
    private ChatMessageAdapter adapter;
    private CacheService cache;
    private ViewHolder holder;
    private TaskHandler taskHandler;
    private TaskHandler messageHandler;
    /**
     * The single dialog slot shared by TaskGuide, ShowTimeout, CallLawyer and OnConfirmComplete.
     * TaskGuide, ShowTimeout and OnConfirmComplete return early while it is showing, and
     * CallLawyer replaces whatever it held.
     */
    private Alert alert;
    /**
     * Chat session id looked up in DataBind; onDestroy passes it to setRead only when it is above
     * 0.
     */
    private int SessionID;

    /**
     * Bit mask of prompts this activity instance has already opened: 4 for the accepted-order
     * guide, 16 for the confirm dialog, 256 for the timeout dialog. Bits are only ever added,
     * never cleared, so each automatic prompt appears at most once per screen.
     */
    private int Remind = 0;

    /**
     * Accepts the id as an int extra or, when that is missing or below 1, as a numeric string
     * extra. A parsed string is written back as an int extra, so later calls take the int path;
     * with neither extra present the result is 0.
     */
    public int getTaskID() {
        Intent intent = getIntent();
        int result = intent.getIntExtra("TaskID", 0);
        if (result < 1) {
            String tid = intent.getStringExtra("TaskID");
            if (!TextUtils.isEmpty(tid)) {
                result = Integer.valueOf(tid);
                intent.putExtra("TaskID", result);
            }
        }
        Fetch.Debug(tag, "TaskID=" + result);
        return result;
    }

    /**
     * Used for pushes that carry only an id: the message is looked up through ChatMessage and
     * handed to the bean overload.
     */
    public void AddMessage(long MessageID) {
        AddMessage(message.getItem(MessageID));
    }

    /**
     * Shows a message unless its Status has bit 16 set or ChatMessage rejects it for the current
     * user. The exists check keeps a MessageID that arrives twice from producing two rows.
     */
    public void AddMessage(EChatMessage bean) {
        if (((bean.Status | 16) != bean.Status)
                && (!message.RejectShowMessage(bean, app.getUserid()))) {
            if (!adapter.exists(bean.MessageID))
                adapter.AddMessage(bean);
            // Passes Status and 4 to Power.PlusValue and writes Status back through
            // message.Update; this runs even when the adapter already held the row.
            bean.Status = Power.PlusValue(bean.Status, 4);
            message.Update(bean, "", "Status", "");
        }
    }

    /**
     * Binds the copy stored by task.Insert and does nothing when there is none, so on a first
     * visit the toolbars appear only after initEntry returns.
     */
    public void LoadItem() {
        ETaskInfo model = task.getItemLocal(TaskID);
        if (model != null) {
            DataBind(model);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.task_dialog_activity);
        app = (MyApplication) getApplication();
        // This field is read through getTaskID(), which accepts an int or a string extra.
        TaskID = getTaskID();
        task = Task.getInstance(this);
        message = ChatMessage.getInstance(this);
        spUtils = SpUtils.getInstance(this);
        appinfo = app.getAppInfo();
        taskHandler = new TaskHandler(this);
        messageHandler = new TaskHandler(this);
        cache = CacheServiceImpl.getInstance(this);
        // The adapter must exist before ViewHolder is built, because its constructor sets the
        // adapter's user id and item listener and attaches it to the list view.
        adapter = new ChatMessageAdapter(this, list);
        holder = new ViewHolder(this.getWindow().getDecorView());
        // Reads holder.toobar_bottom, so it has to follow the holder's creation.
        InitBottomToolbar();
        // Binding the local copy first lets the toolbars and hint show before the network reply.
        LoadItem();
        // Restores the raw JSON that getMsgItems stored under "task_msg_" plus the task id, so
        // earlier messages show at once. A parse failure is only printed and leaves the list as it
        // was.
        String tmp = cache.getData("task_msg_" + getTaskID());
        if (!TextUtils.isEmpty(tmp)) {
            try {
                Type t = new TypeToken<List<EChatMessage>>() {
                }.getType();
                Log.d(tag, tmp);
                List<EChatMessage> list = JsonUtils.fromJson(tmp, t);
                adapter.setData(list);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Defers the server fetch by 100 ms, until after onCreate has finished and the local data
        // is bound.
        new Handler().postDelayed(new Runnable() {

            @Override
            public void run() {
                initEntry();
            }
        }, 100);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Dismisses an open dialog before the window goes away.
        if (alert != null && alert.isShowing()) {
            alert.dismiss();
        }
        task.SetNewMsg(TaskID, 0);
        app.SendMessage(2l, 3003);
        if (alert != null && alert.isShowing()) {
            alert.dismiss();
        }
        // Both handler registrations are dropped here. The type 8 one is also dropped in onPause,
        // while the type 2 one stays until destruction. With TaskID 5 the key is 5 + 10306 =
        // 10311.
        app.removeHandler(2l, getTaskID() + 10306);
        app.removeHandler(8, getTaskID() + 10306);
        if (SessionID > 0) {
            message.session.setRead(SessionID);
        }
        task.setReadThread(getTaskID(), app.getUserid(), true);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // HashData holds TaskTag only between onResume and onPause, so it names the task that is
        // in the foreground.
        app.HashData.put("TaskTag", getTaskID());
        Fetch.Debug(tag, "onResume");
        StatInterface.onResume(this, "订单咨询界面");
        // Polling runs only while the screen is resumed, with the user and task ids; onPause stops
        // it.
        PollingUtils.startPollingService(TaskDialogActivity.this, app.getUserID(),
                getTaskID(), 20, PollingService.class, PollingService.class.getName());
        // Registers both handlers on every resume because onPause removes the type 8 one. The type
        // 2 call repeats the same key with the same handler.
        app.setHandler(2, getTaskID() + 10306, taskHandler);
        app.setHandler(8, getTaskID() + 10306, messageHandler);
    }

    @Override
    protected void onPause() {
        super.onPause();
        StatInterface.onPause();
        Fetch.Debug(tag, "onPause");
        app.HashData.remove("TaskTag");
        app.removeHandler(8, getTaskID() + 10306);
        PollingUtils.stopPollingService(TaskDialogActivity.this,
                PollingService.class, PollingService.class.getName());
    }

    /**
     * Fetches the order with Method GetItem, stores it locally and binds it, and only then asks
     * for messages. getMsgItems is called only from here, so it always runs after model has been
     * set.
     */
    private void initEntry() {
        RequestParams data = new RequestParams();
        data.put("TaskID", TaskID);
        data.put("Method", "GetItem");
        GoTo(new Api("Get", Config.getApiUrl() + "task"), data,
                new ResponseHandler() {
                    public void onSuccess(Response response, String responseBody) {
                        model = JsonUtils
                                .fromJson(responseBody, ETaskInfo.class);
                        task.Insert(model);
                        DataBind(model);
                        getMsgItems();
                    }
                });
    }

    /**
     * Loads the task's chat history. The raw body is cached before parsing, so onCreate can show
     * it on the next visit, and the parsed list replaces the adapter's data.
     */
    private void getMsgItems() {

        RequestParams data = new RequestParams();
        data.put("taskid", TaskID);
        data.put("method", "gettaskmsg");
        data.put("userid", app.getUserid());
        GoTo(new Api("Get", Config.getApi("im")), data,
                new ResponseHandler() {
                    public void onSuccess(Response response, String responseBody) {
                        cache.insert("task_msg_" + getTaskID(), responseBody);
                        Type t = new TypeToken<List<EChatMessage>>() {
                        }.getType();
                        List<EChatMessage> list = JsonUtils.fromJson(responseBody, t);
                        adapter.setData(list);
                    }
                });
    }

    /**
     * Task type 2 shows rl_btn2, which calls the lawyer, and hides rl_btn4; every other type shows
     * rl_btn4, the vote button, instead.
     */
    private void switchPhone(ETaskInfo model) {
        if (model.TaskType == 2) {
            holder.rl_btn2.setVisibility(View.VISIBLE);
            holder.rl_btn4.setVisibility(View.GONE);
        } else {
            holder.rl_btn2.setVisibility(View.GONE);
            holder.rl_btn4.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Central renderer, called after the local load, the server fetch, a timeout action, a
     * confirmation and a 3006 push. It copies the model into the field, sets the hint, toolbars
     * and chat input from the status bits, looks up the session, and ends by opening at most one
     * prompt. The Remind bits keep those prompts from repeating across calls.
     */
    public void DataBind(ETaskInfo model) {
        // A null model is only logged, so the views keep their previous state.
        if (model == null) {
            Log.d(tag, "NULL");
        } else {
            this.model = model;
            switchPhone(model);
            String tip = getTipText(model);
            if (TextUtils.isEmpty(tip)) {
                holder.tip.setVisibility(View.GONE);
            } else {
                holder.tip.setText(tip);
                holder.tip.setVisibility(View.VISIBLE);
            }
            holder.rl_bottombar.setVisibility(View.VISIBLE);
            Fetch.Debug(tag, "初始化交互数据");
            // The session is keyed by the current user, the order's lawyer and the task id;
            // onDestroy uses the result.
            SessionID = message.session.getSessionID(app.getUserid(),
                    model.OwnerLawyerID, 0, 1, model.TaskID);
            // The order counts as in progress when bit 4, 8 or 16 is set and bit 256 is not. For
            // Status 20 (4 + 16), 20 | 4 == 20, so the order is working; for Status 260 (256 + 4),
            // bit 256 rules it out.
            boolean working = false;
            if ((((model.Status | 4) == model.Status)
                    || ((model.Status | 8) == model.Status)
                    || ((model.Status | 16) == model.Status))
                    && (!((model.Status | 256) == model.Status))) {
                working = true;
            }
            if (working) {
                holder.tip.setVisibility(View.GONE);
                holder.ll1.setVisibility(View.GONE);
                holder.ll2.setVisibility(View.GONE);
                holder.ll3.setVisibility(View.GONE);
                holder.ll_top_btn.setVisibility(View.VISIBLE);
                (TaskDialogActivity.this).holder.ll_top_btn2
                        .setVisibility(View.VISIBLE);
                // Type 2 reveals ll3 and type 3 reveals ll2; other types leave all three rows
                // hidden, and ll1 stays hidden in every case.
                switch (model.TaskType) {
                    case 2:
                        (TaskDialogActivity.this).holder.ll3.setVisibility(View.VISIBLE);
                        break;
                    case 3:
                        (TaskDialogActivity.this).holder.ll2.setVisibility(View.VISIBLE);
                        break;
                }
                (TaskDialogActivity.this).holder.vMessage.setVisibility(View.VISIBLE);
                holder.ll_toolbar_msg.setVisibility(View.GONE);
                holder.chat_toolbar.setVisibility(View.VISIBLE);
                holder.Timeout.setVisibility(View.GONE);
            } else {
                holder.ll_top_btn.setVisibility(View.GONE);
                holder.ll_top_btn2.setVisibility(View.GONE);
                holder.ll1.setVisibility(View.GONE);
                // Outside the working state, bit 2 selects the not-yet-accepted text and hides the
                // tip and vote buttons; any other status shows both buttons.
                if ((model.Status | 2) == model.Status) {
                    holder.send_toolbar_msg
                            .setText(R.string.prompt_task_iscomplete2);
                    holder.btn_intention.setVisibility(View.GONE);
                    holder.btn_vote.setVisibility(View.GONE);
                } else {
                    holder.send_toolbar_msg
                            .setText(R.string.prompt_task_iscomplete);
                    holder.btn_intention.setVisibility(View.VISIBLE);
                    holder.btn_vote.setVisibility(View.VISIBLE);
                }

                holder.vMessage.setVisibility(View.GONE);
                holder.ll_toolbar_msg.setVisibility(View.VISIBLE);
                holder.chat_toolbar.setVisibility(View.GONE);
            }
            adapter.notifyDataSetChanged();
            // Prompts are picked in this order: bit 4 before the service end opens the guide,
            // otherwise bit 16 asks for confirmation, otherwise bit 256 offers the timeout choice.
            // Status 260 therefore opens the guide rather than the timeout dialog while service
            // time remains.
            if (((model.Status | 4) == model.Status)
                    && (!isEndTime(model))) {
                TaskGuide();
            } else if ((model.Status | 16) == model.Status) {
                OnConfirmComplete(true);
            } else if ((model.Status | 256) == model.Status) {
                ShowTimeout();
            }
        }
    }

    /**
     * Skips when there is no model, another dialog is open, or the guide has already run. Because
     * the guard returns while bit 4 is set, adding 4 has the same effect as setting that bit.
     */
    public void TaskGuide() {
        if (model == null
                || (alert != null && alert.isShowing())
                || ((Remind | 4) == Remind)) {
            return;
        }
        Remind = Remind + 4;
        if ((model.Status | 4) == model.Status) {
            String body = "";
            boolean showDialog = true;
            // Type 2 replaces the notice with a call prompt to LawTelephone, so no plain alert
            // follows for it.
            switch (model.TaskType) {
                case 1:
                    body = "您的订单已受理，你现在可以在线交流了。";
                    break;
                case 2:
                    body = String.format("本次律伴服务电话%1$s\r\n现在去电？", model.LawTelephone);
                    CallLawyer(model.LawTelephone, "", body).show();
                    showDialog = false;
                    break;
                case 3:
                    body = String.format("请等待律伴给您来电，请保持电话：%1$s 畅通", model.Telephone);
                    break;
                case 4:
                    body = "您的订单已受理，你现在可以在线交流了。";
                    break;
                default:
                    body = "您的订单已受理，你现在可以交流了。";
                    break;
            }
            if (showDialog) {
                alert = Alert.create(this, "温馨提示", body, false);
                alert.setLeftButtonText("确定");
                alert.setLeftButtonOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        alert.dismiss();
                    }
                });
                alert.show();
            }
        }
    }

    /**
     * Shown once per screen through bit 256. The left button sends action 1 and the right button
     * sends action 2, both through SetTimeout, after the dialog is dismissed.
     */
    public void ShowTimeout() {
        if (model == null || (alert != null && alert.isShowing())
                || ((Remind | 256) == Remind)) {
            return;
        }
        Remind = Remind + 256;
        // RepushTimeout is inserted into the text as a number of minutes.
        String body = String.format("您的订单已超时，是否选择退单，%1$s分钟后系统自动为您更换新律师.",
                appinfo.RepushTimeout);
        alert = Alert.create(this, "温馨提示", body, false);
        alert.setLeftButtonText("更换律师");
        alert.setLeftButtonOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                alert.dismiss();
                SetTimeout(1);
            }
        });
        alert.setRightButtonText("立即退单");
        alert.setRightButtonOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                alert.dismiss();
                SetTimeout(2);
            }
        });
        alert.show();
    }

    /**
     * Posts doSetTimeout with the chosen action. On code 200, the reply's ItemID becomes the new
     * Status, is saved locally with -1 as the rating argument, and is rebound, which may open the
     * next prompt. Any other code shows the reply's Message.
     */
    public void SetTimeout(int action) {
        RequestParams data = new RequestParams();
        data.put("method", "doSetTimeout");
        data.put("action", action);
        data.put("userid", app.getUserid());
        data.put("taskid", getModel().TaskID);
        GoTo(new Api("post", Config.getApiUrl() + "task"), data,
                new ResponseHandler() {
                    public void onSuccess(Response response, String responseBody) {
                        EMessage msg = JsonUtils.fromJson(responseBody, EMessage.class);
                        if (msg.Code == 200) {
                            // ItemID is the new status, as in OnConfirmComplete.
                            model.Status = msg.ItemID;
                            task.SetStatus(TaskID, model.Status, -1);
                            DataBind(model);
                        } else {
                            showError(msg.Message);
                        }
                    }
                });
    }

    /**
     * Returns one hint, checking conditions in a fixed order, so an order past its service time
     * gets the end text whatever its bits. Each status branch asks getCustom for a key and falls
     * back to the given default. Status 48 (32 + 16) lands in the bit 32 branch before bit 16 is
     * checked. With none of the listed bits set, the result is empty and DataBind hides the hint.
     */
    public String getTipText(ETaskInfo model) {
        String result = "";
        // Built from an empty JSON object only so its getCustom lookups can be used.
        Response response = new Response("{}");
        if (isEndTime(model)) {
            result = "本次服务已结束";
        } else if ((model.Status | 2) == model.Status) {
            result = response.getCustom("personal_freeconsult_statustext_2",
                    "订单已提交，请等待受理。");
        } else if ((model.Status | 4) == model.Status) {
            // An order with ProductID 0 or below and Kind other than 2 gets the timed contact hint
            // with ProcessTimeout minutes; other orders are told they can talk now.
            if (model.ProductID <= 0 && model.Kind != 2) {
                result = response.getCustom("personal_freeconsult_statustext_4",
                        String.format("律伴会在%1$s分钟内与您联系.",
                                appinfo.ProcessTimeout));
            } else {
                result = "您现在可以与律师交流了.";
            }
        } else if ((model.Status | 32) == model.Status
                && (!((model.Status | 8192) == model.Status))) {
            result = response.getCustom("personal_freeconsult_confirmtext",
                    "订单已完成，请对本次服务进行评价。");
        } else if ((model.Status | 32) == model.Status
                && ((model.Status | 8192) == model.Status)) {
            result = response.getCustom("personal_freeconsult_statustext_32",
                    "订单已完成，感谢您的支持。");
        } else if ((model.Status | 16) == model.Status) {
            result = response.getCustom("personal_freeconsult_statustext_16",
                    "订单已处理完成，请对本次服务进行确认。");
        } else if ((model.Status | 8) == model.Status) {
            result = response.getCustom("personal_freeconsult_statustext_8",
                    "律伴正在处理您的订单");
        }
        return result;
    }

    /**
     * Builds a one-page pager holding a grid of two links, ID 1 for images and ID 2 for files,
     * which BottomPluginClick switches on. The local adapter belongs to the grid and is separate
     * from the chat adapter field.
     */
    private void InitBottomToolbar() {
        pluginAdapter = new ChatPluginAdapter(this);
        GridView gv = (GridView) LayoutInflater.from(this).inflate(
                R.layout.chat_plugin_page, null);
        gv.setOnItemClickListener(this);
        ChatPluginItemAdapter adapter = new ChatPluginItemAdapter(this);
        List<ELink> links = new ArrayList<ELink>();
        links.add(new ELink(1, "图片", R.drawable.icon_image, 0));
        links.add(new ELink(2, "文件", R.drawable.icon_folder, 0));
        adapter.setData(links);
        gv.setAdapter(adapter);

        List<View> list = new ArrayList<View>();
        list.add(gv);
        pluginAdapter.setData(list);
        holder.toobar_bottom.setAdapter(pluginAdapter);
    }

    /**
     * True shows the attachment button in place of send, and false does the reverse; in both cases
     * the attachment pager is closed. The text watcher passes true while the input is empty.
     */
    private void SwitchMultiMediaButton(boolean isShow) {
        if (isShow) {
            holder.toobar_bottom.setVisibility(View.GONE);
            holder.multiMediaButton.setVisibility(View.VISIBLE);
            holder.vBtnSend.setVisibility(View.GONE);
        } else {

            holder.toobar_bottom.setVisibility(View.GONE);
            holder.multiMediaButton.setVisibility(View.GONE);
            holder.vBtnSend.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Builds a text message from the current user to the order's lawyer, grouped by TaskID, using
     * the current time in milliseconds as both MsgID and MessageID. With show false, as for the
     * remind button, the message is not stored, listed or cleared from the input, yet it is still
     * passed to adapter.SendContent.
     */
    public void SendContent(String text, boolean show, int MsgType) {
        if (TextUtils.isEmpty(text)) {
            showMessage("请输入要发送的内容");
            holder.vMessage.requestFocus();
        } else {
            final ETaskInfo model = getModel();
            EChatMessage data = new EChatMessage();
            data.MsgID = System.currentTimeMillis();
            data.MessageID = System.currentTimeMillis();
            data.setFromUserID(app.getUserid());
            data.setFromUserName(spUtils.getString("RealName", ""));
            data.setToUserID(model.OwnerLawyerID);
            data.setGroupID(TaskID);
            data.ItemID = TaskID;
            data.setMsgType(2);
            data.setBody(text);

            // Marks messages sent while the order still has bit 4 set.
            if ((model.Status | 4) == model.Status) {
                data.IsFirstMsg = true;
            }

            data.setCreated(TimeHelper.getDate());
            if (show) {
                message.Add(data);
                adapter.AddMessage(data);
                holder.vMessage.setText("");
            }
            // Scrolls to the last row in both show modes.
            holder.listView1.setSelection(adapter.getCount() - 1);
            adapter.SendContent(data);
        }
    }

    /**
     * Stores the dialog in the shared alert field and returns it without showing it, so callers
     * call show(). Empty title and body fall back to string resources, the body formatted with the
     * phone number; either body passes through Html.fromHtml. The left button starts
     * android.intent.action.CALL with a tel: Uri, which places the call directly and requires the
     * CALL_PHONE permission, and then calls SetProcessing.
     */
    public Alert CallLawyer(final String phone, String title, String body) {
        alert = Alert.create(
                this,
                TextUtils.isEmpty(title) ? getString(R.string.making_calls_title)
                        : title,
                Html.fromHtml(TextUtils.isEmpty(body) ? String.format(
                        getString(R.string.making_calls), phone) : body),
                false, new Alert.OnClickListener() {

                    @Override
                    public void onLeftClick(Alert sender, View v) {
                        sender.dismiss();
                        Intent phoneIntent = new Intent(
                                "android.intent.action.CALL", Uri.parse("tel:"
                                + phone));
                        startActivity(phoneIntent);
                        // 变更状态为联系中
                        SetProcessing();
                    }

                    @Override
                    public void onRightClick(Alert sender, View v) {
                        sender.dismiss();
                    }
                });
        return alert;
    }

    /**
     * Runs the task update on a new background thread. It reads the model field when the thread
     * runs, not when SetProcessing was called.
     */
    public void SetProcessing() {
        new Thread() {
            public void run() {
                task.SetProcessing(TaskID, model.UserID, 0);
            }

            ;
        }.start();
    }

    /**
     * A missing model or a lawyer id below 1 triggers a local reload first, which binds at once
     * when a stored copy exists.
     */
    @Override
    public void onClick(View v) {
        if(model == null || model.OwnerLawyerID<1)
        {
        	LoadItem();
        }
        switch (v.getId()) {
            case R.id.btn_send:
                // Sending is refused when no order is loaded or while bit 2 or bit 64 is set.
                if (model == null || ((model.Status | 2) == model.Status || (model.Status | 64) == model.Status)) {
                    showMessage("您的订单还未受理");
                } else if (TextUtils.isEmpty(holder.vMessage.getText().toString())) {
                    showMessage("请输入要发送的内容");
                    holder.vMessage.requestFocus();
                } else {
                    SendContent(holder.vMessage.getText().toString(), true, 1);
                }
                break;
            case R.id.multiMediaButton: {
                if (holder.toobar_bottom.getVisibility() == View.VISIBLE) {
                    holder.toobar_bottom.setVisibility(View.GONE);
                } else {
                    holder.toobar_bottom.setVisibility(View.VISIBLE);
                }
                break;
            }
            case R.id.btn_remind: // 催办
                // Passed with show false, so the reminder goes to the lawyer without adding a row
                // on this screen.
                SendContent(String.format("您好，请尽快给我回电谢谢。", model.LawTelephone), false, 1);
                break;
            case R.id.btn_call_up:
                CallLawyer(model.LawTelephone, "", "").show();
                break;
            case R.id.btn_intention:
            // Tip and vote both hand a Bundle to a plugin activity, named by package and class,
            // through app.RunPlugins.
            case R.id.rl_btn1: { // 打赏
                Bundle data = new Bundle();
                data.putString("avatarUri", Config.getUserFaceUrl(model.OwnerLawyerID));
                data.putLong("userid", model.OwnerLawyerID);
                data.putString("realname", model.FullName);
                data.putInt("itemid", model.TaskID);
                app.RunPlugins(
                        "com.mellatra.plugin.lawyer",
                        "com.mellatra.plugin.lawyer.GiftMoneyActivity",
                        data);
                break;
            }
            case R.id.rl_btn4:
            case R.id.btn_vote: { // 投票
                // The vote keyword is the local lawyer record's BUserID when that is above 0,
                // otherwise its UserID, and OwnerLawyerID when no record is found.
                int uid=model.OwnerLawyerID;
                ELawyer law=Lawyer.getInstance(this).getItem(model.OwnerLawyerID);
                if(law!=null) {
                    if (law.BUserID > 0) {
                        uid = law.BUserID;
                    } else {
                        uid = law.UserID;
                    }
                }
                Bundle data = new Bundle();
                data.putString("entry", Config.getApiUrl() + "activity?method=getcurrent");
                data.putString("avatarUri", com.mellatra.core.Config.getAvatarUri());
                data.putString("keyword", String.valueOf(uid));
                app.RunPlugins("com.mellatra.plugin.activity",
                        "com.mellatra.plugin.activity.VoteListActivity", data); // 打开插件
                break;
            }
            case R.id.rl_btn2:
                CallLawyer(model.LawTelephone, "", "").show();
                break;
            case R.id.rl_btn3: // 订单确认
                OnConfirmComplete(false);
                break;
            case R.id.rl_btn5:// 律伴信息
                Intent intent = new Intent(Intent.ACTION_MAIN);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.setClass(this, DetailsActivity.class);
                intent.putExtra("UserID", model.OwnerLawyerID);
                startActivity(intent);
                break;
            // The two reference buttons open the same plugin; rl_btn6 filters by the lawyer's id
            // and rl_btn7 by the order's column.
            case R.id.rl_btn6: { // 律伴参考
                Bundle data = new Bundle();
                data.putString("entry", Config.getApi("reference"));
                data.putString("avatarUri", com.mellatra.core.Config.getAvatarUri());

                data.putString("pagetitle", "律伴咨询参考");
                data.putLong("lawyerid", model.OwnerLawyerID);
                app.RunPlugins(
                        "com.mellatra.plugin.legalcase",
                        "com.mellatra.plugin.legalcase.ReferenceListActivity",
                        data); // 打开插件
                break;
            }
            case R.id.rl_btn7: { // 在线咨询参考
                Bundle data = new Bundle();
                data.putString("entry", Config.getApi("reference"));
                data.putString("avatarUri", com.mellatra.core.Config.getAvatarUri());
                data.putString("pagetitle", "律伴咨询参考");
                data.putLong("columnid", model.ColumnID);
                data.putString("columnname", model.ColumnName);
                app.RunPlugins(
                        "com.mellatra.plugin.legalcase",
                        "com.mellatra.plugin.legalcase.ReferenceListActivity",
                        data); // 打开插件
                break;
            }
        }
    }

    /**
     * Assigned in InitBottomToolbar and attached to holder.toobar_bottom.
     */
    private ChatPluginAdapter pluginAdapter;

    /**
     * Only grids backed by ChatPluginItemAdapter are handled; the clicked ELink is passed on.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
                            long id) {
        if (parent.getAdapter() instanceof ChatPluginItemAdapter) {
            ChatPluginItemAdapter adapter = (ChatPluginItemAdapter) parent
                    .getAdapter();
            BottomPluginClick(adapter.getItem(position));
        }
    }

    /**
     * Opens the system content picker. The request codes, 4010 for images and 4009 for any file,
     * are matched in onActivityResult.
     */
    private void BottomPluginClick(ELink link) {
        switch (link.ID) {
            case 1: { // 图片
                Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                intent.setType("image/*");
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                startActivityForResult(intent, 4010);
                break;
            }

            case 2: { // 文件
                Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                intent.setType("*/*");
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                startActivityForResult(intent, 4009);
                break;
            }
        }
    }

    /**
     * Both codes turn the picked Uri into a path with FileUtils and hand it to SendFile. A
     * canceled pick changes nothing, while a path that cannot be resolved still closes the pager.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 4009: {// 选择文件
                if (resultCode == RESULT_OK && data != null) {
                    Uri uri = data.getData();
                    String path = FileUtils.getPath(this, uri);
                    if (!TextUtils.isEmpty(path))
                        SendFile(path);
                    holder.toobar_bottom.setVisibility(View.GONE);
                }
                break;
            }
            case 4010: {// 选择图片
                if (resultCode == RESULT_OK && data != null) {
                    Uri uri = data.getData();
                    String path = FileUtils.getPath(this, uri);
                    if (!TextUtils.isEmpty(path))
                        SendFile(path);
                    holder.toobar_bottom.setVisibility(View.GONE);
                }
                break;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Adds an attachment message on this screen: type 11 when FileUtils sees an image and 13
     * otherwise, with Status 2 and the file name in the body. It stores the message through
     * ChatMessage, lists it, scrolls to it, and restores the attachment button.
     */
    private void SendFile(String filePath) {
        ETaskInfo model = getModel();
        EChatMessage msg = new EChatMessage();
        msg.MsgID = System.currentTimeMillis();
        msg.MessageID = System.currentTimeMillis();
        msg.setFromUserID(app.getUserid());
        msg.setFromUserName(spUtils.getString("RealName", ""));
        msg.setToUserID(model.OwnerLawyerID);
        msg.setGroupID(TaskID);
        msg.ItemID = TaskID;
        msg.FilePath = filePath;

        if (FileUtils.isImageFile(filePath)) {
            msg.setMsgType(11);
            msg.setBody("发送图片" + FileUtils.getFileName(msg.FilePath));
        } else {
            msg.setMsgType(13);
            msg.setBody("发送文件" + FileUtils.getFileName(msg.FilePath));
        }
        msg.Status = 2;
        msg.setCreated(TimeHelper.getDate());
        message.Add(msg);
        adapter.AddMessage(msg);
        holder.listView1.setSelection(adapter.getCount() - 1);
        SwitchMultiMediaButton(true);
    }

    /**
     * Looks up every view once from the decor view and wires click listeners to the activity. It
     * hides the parts DataBind later reveals: the bottom bar, both top button rows, the pager and
     * the voice button. It must be built after adapter, which it configures and attaches to the
     * list.
     */
    class ViewHolder {
        private ActionBar actionBar;
        private View rl_btn1;
        private View rl_btn2;
        private View rl_btn3;
        private View rl_btn4;
        private View rl_btn5;
        private View rl_btn6;
        private View rl_btn7;
        private View rl_bottombar;
        private View ll_top_btn;
        private View ll_top_btn2;
        public Button btn_call_up;
        public Button btn_remind;
        public Button btn_intention; // 打赏
        public Button btn_vote; // 投票
        public EditText vMessage;
        public Button vBtnSend;
        public Button faceOrTextButton;
        public ViewPager toobar_bottom;
        private ListView listView1;
        public View ll1;
        public View ll2;
        public View ll3;
        public View ll_toolbar_msg;
        public TextView tip;// 交互提示
        public View chat_toolbar; // 交互工具栏
        public TextView send_toolbar_msg; // 交互提示
        public TimeTextView Timeout;
        public Button voiceOrTextButton;
        public Button multiMediaButton;

        public ViewHolder(View v) {
            actionBar = (ActionBar) ViewUtils.findViewById(v, R.id.actionBar1);
            actionBar.setHomeAction(new BackAction());
            actionBar.setTitle("咨询详情");
            actionBar.addAction(new OrderInfoAction());
            rl_bottombar = v.findViewById(R.id.rl_bottombar);
            rl_bottombar.setVisibility(View.GONE);
            rl_btn1 = v.findViewById(R.id.rl_btn1);
            rl_btn2 = v.findViewById(R.id.rl_btn2);
            rl_btn3 = v.findViewById(R.id.rl_btn3);
            rl_btn4 = v.findViewById(R.id.rl_btn4);
            rl_btn5 = v.findViewById(R.id.rl_btn5);
            rl_btn6 = v.findViewById(R.id.rl_btn6);
            rl_btn7 = v.findViewById(R.id.rl_btn7);
            rl_btn1.setOnClickListener(TaskDialogActivity.this);
            rl_btn2.setOnClickListener(TaskDialogActivity.this);
            rl_btn3.setOnClickListener(TaskDialogActivity.this);
            rl_btn4.setOnClickListener(TaskDialogActivity.this);
            rl_btn5.setOnClickListener(TaskDialogActivity.this);
            rl_btn6.setOnClickListener(TaskDialogActivity.this);
            rl_btn7.setOnClickListener(TaskDialogActivity.this);
            ll_top_btn = (View) v.findViewById(R.id.ll_top_btn);
            ll_top_btn.setVisibility(View.GONE);
            ll_top_btn2 = (View) v.findViewById(R.id.ll_top_btn2);
            ll_top_btn2.setVisibility(View.GONE);
            ll_toolbar_msg = (View) v.findViewById(R.id.ll_toolbar_msg);
            btn_intention = (Button) ViewUtils.findViewById(v, R.id.btn_intention);
            btn_intention.setOnClickListener(TaskDialogActivity.this);
            btn_vote = (Button) ViewUtils.findViewById(v, R.id.btn_vote);
            btn_vote.setOnClickListener(TaskDialogActivity.this);
            ll1 = (View) v.findViewById(R.id.ll1);
            ll2 = (View) v.findViewById(R.id.ll2);
            ll3 = (View) v.findViewById(R.id.ll3);
            chat_toolbar = (View) v.findViewById(R.id.chat_toolbar);
            Timeout = (TimeTextView) v.findViewById(R.id.Timeout);
            tip = (TextView) v.findViewById(R.id.tip);
            btn_call_up = (Button) v.findViewById(R.id.btn_call_up);
            btn_remind = (Button) v.findViewById(R.id.btn_remind);
            faceOrTextButton = (Button) v.findViewById(R.id.faceOrTextButton);
            multiMediaButton = (Button) v.findViewById(R.id.multiMediaButton);
            multiMediaButton.setOnClickListener(TaskDialogActivity.this);
            vBtnSend = (Button) v.findViewById(R.id.btn_send);
            vBtnSend.setOnClickListener(TaskDialogActivity.this);
            vMessage = (EditText) v.findViewById(R.id.chat_content);
            send_toolbar_msg = (TextView) v
                    .findViewById(R.id.send_toolbar_msg);
            btn_remind.setOnClickListener(TaskDialogActivity.this);
            btn_call_up.setOnClickListener(TaskDialogActivity.this);
            toobar_bottom = (ViewPager) v.findViewById(R.id.toobar_bottom);
            toobar_bottom.setVisibility(View.GONE);
            voiceOrTextButton = (Button) v.findViewById(R.id.voiceOrTextButton);
            voiceOrTextButton.setVisibility(View.GONE);
            listView1 = (ListView) ViewUtils.findViewById(v, R.id.listView1);
            final int userid = app.getUserID();
            adapter.setUserID(userid);
            // Tapping a message from someone else opens a lawyer profile: the sender's id when the
            // message was addressed to the current user, otherwise the current user's id. For user
            // 7, a message from 9 to 7 opens 9, and a message from 9 to 3 opens 7.
            adapter.setButtonListeners(new ChatMessageAdapter.OnItemListener() {
                @Override
                public void onClick(View v, EChatMessage model, int position) {
                    if (model.FromUserID != userid) {
                        String uid = String
                                .valueOf(userid == model.ToUserID ? model.FromUserID
                                        : userid);
                        EntryUtils.getInstance(TaskDialogActivity.this)
                                .showLawyer(Long.valueOf(uid));
                    }
                }
            });
            listView1.setAdapter(adapter);
            listView1.setSelection(list.size() - 1);
            vMessage.addTextChangedListener(new TextWatcher() {
                @Override
                public void onTextChanged(CharSequence s, int start, int before,
                                          int count) {
                    // Empty input shows the attachment button, and any text shows send.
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
     * When app.LauncherExists() is false, starts MainActivity with NoLaunch set before finishing,
     * so a main screen is opened behind this one's exit.
     */
    public class BackAction extends ActionBar.AbstractAction {
        public BackAction() {
            super(R.drawable.arrow_left);
        }

        @Override
        public void performAction(View view) {
            if (!app.LauncherExists()) {
                Log.d(tag, "启动主页");
                Intent intent = new Intent(Intent.ACTION_MAIN);
                intent.addCategory(Intent.CATEGORY_LAUNCHER);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.putExtra("NoLaunch", true);
                intent.setClass(TaskDialogActivity.this, MainActivity.class);
                startActivity(intent);
            }
            TaskDialogActivity.this.finish();
        }
    }

    public class OrderInfoAction extends ActionBar.AbstractAction {
        public OrderInfoAction() {
            super(R.drawable.order_info);
        }

        /**
         * Opens the order details screen for the same task id.
         */
        @Override
        public void performAction(View view) {
            Intent intent = new Intent(TaskDialogActivity.this,
                    TaskDetailsActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("TaskID", getTaskID());
            startActivity(intent);
        }
    }

    public ETaskInfo getModel() {
        return model;
    }

    public void setModel(ETaskInfo model) {
        this.model = model;
    }

    /**
     * Calls from DataBind (isAuto true) show the dialog once per screen through bit 16 of Remind.
     * Button calls ignore that bit, but like every call they wait while another dialog is open.
     * Bit 16 is set in both cases.
     */
    public void OnConfirmComplete(boolean isAuto) {
        if ((alert != null && alert.isShowing())
                || (isAuto && ((Remind | 16) == Remind))) {
            return;
        }
        Remind = Remind | 16;
        alert = Alert.create(this, "确认完成", "", false);
        alert.setContent(Html
                .fromHtml("<font color=\"#ff0000\">确认完成后,订单将关闭！并请对本次服务进行评价.</font>"));
        View v = LayoutInflater.from(this).inflate(
                R.layout.task_confirm_dialog, null);
        alert.addView(v);
        alert.setLeftButtonText("确认完成");
        alert.setLeftButtonOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                RadioGroup rg = (RadioGroup) alert
                        .findViewById(R.id.radioGroup1);
                // Rating stays 0 when no radio button is checked.
                float Rating = 0;
                switch (rg.getCheckedRadioButtonId()) {
                    case R.id.radio1:
                        Rating = 1;
                        break;
                    case R.id.radio5:
                        Rating = 5;
                        break;
                    case R.id.radio2:
                        Rating = 2;
                        break;
                    case R.id.radio3:
                        Rating = 3;
                        break;
                    case R.id.radio4:
                        Rating = 4;
                        break;
                    default:
                        break;
                }
                EditText et = (EditText) alert.findViewById(R.id.et_RatingRemark);
                RequestParams data = new RequestParams();
                data.put("rating", Rating);
                data.put("taskid", getModel().TaskID);
                data.put("userid", app.getUserid());
                // The remark text is sent under both comment and RatingRemark.
                data.put("comment", et.getText().toString());
                data.put("RatingRemark", et.getText().toString());
                data.put("method", "doConfirm");
                // The rating is written to the model before the request, so SetStatus saves it on
                // success.
                model.Rating = Rating;
                GoTo(new Api("POST", Config.getApiUrl() + "task"), data,
                        new ResponseHandler() {
                            public void onSuccess(Response response,
                                                  String responseBody) {
                                Log.d(tag, responseBody);
                                EMessage msg = JsonUtils.fromJson(responseBody,
                                        EMessage.class);
                                if (msg.Code == 200) {
                                    model.Status = msg.ItemID;
                                    task.SetStatus(TaskID, model.Status,
                                            model.Rating);
                                    DataBind(model);
                                    showSuccess("确认成功");
                                } else {
                                    showError(msg.Message);
                                }
                            }

                            ;

                            public void onFailure(int statusCode,
                                                  Header[] headers, byte[] responseBody,
                                                  Throwable error) {
                                error.printStackTrace();
                                showError(getString(R.string.network_connection_failure));
                            }
                        });
                // The dialog closes as soon as the request is queued, without waiting for the
                // reply; the result is reported through showSuccess or showError.
                alert.dismiss();
            }
        });
        // An order past its service time gets no right-button text; the listener is set either
        // way.
        if (!(isEndTime(model))) {
            alert.setRightButtonText("继续咨询");
        }
        alert.setRightButtonOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                alert.dismiss();
            }
        });
        alert.show();
    }

    /**
     * ServiceTimeout is in minutes, and a value below 1 turns the check off. Orders with a product
     * count from TaskBeginTime, others from AcceptTime, and a null start time means not ended.
     * With ServiceTimeout 30, the end is start + 30 * 1000 * 60 = 1,800,000 ms, and the order
     * counts as ended from that instant on.
     */
    public boolean isEndTime(ETaskInfo model) {
        boolean result = false;
        if (appinfo.ServiceTimeout < 1)
            return false;
        if (model.ProductID > 0) {
            if (model.TaskBeginTime != null) {
                int _end = appinfo.ServiceTimeout * 1000 * 60;
                Date EndTime = new Date(model.TaskBeginTime.getTime() + _end);
                if (EndTime.getTime() <= System.currentTimeMillis()) {
                    result = true;
                }
            }
        } else {
            if (model.AcceptTime != null) {
                int _end = appinfo.ServiceTimeout * 1000 * 60;
                Date EndTime = new Date(model.AcceptTime.getTime() + _end);
                if (EndTime.getTime() <= System.currentTimeMillis()) {
                    result = true;
                }
            }
        }
        return result;
    }

    /**
     * Holds the activity weakly, so queued messages do not keep a destroyed screen alive, and
     * messages arriving after it is collected are dropped. Any exception while handling is printed
     * and swallowed.
     */
    static class TaskHandler extends Handler {
        WeakReference<TaskDialogActivity> mActivity;

        TaskHandler(TaskDialogActivity activity) {
            mActivity = new WeakReference<TaskDialogActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            try {
                TaskDialogActivity activity = mActivity.get();
                if (activity != null) {
                    // An EChatMessage payload is shown only when its ItemID equals this screen's
                    // TaskID.
                    if (msg.obj != null && (msg.obj instanceof EChatMessage)) {
                        Fetch.Debug("Message", "收到推送对象");
                        EChatMessage chat = (EChatMessage) msg.obj;
                        if (chat != null && activity != null
                                && activity.adapter != null) {
                            if (chat.ItemID == activity.TaskID) {
                                activity.AddMessage(chat);
                            }
                        }
                    } else {
                        Fetch.Debug(tag, "收到消息");
                        Bundle bun = msg.getData();
                        if (bun.get("Method") == null) {
                            Fetch.Debug(tag, "method is null");
                        } else {
                            // Bundle messages need a Method entry. The task id comes from TaskID
                            // or, when that is below 1, from ItemID, and messages for other tasks
                            // are only logged.
                            int taskid = bun.getInt("TaskID");
                            if (taskid < 1) {
                                taskid = bun.getInt("ItemID");
                            }
                            if (taskid != activity.getTaskID()) {
                                Fetch.Debug(tag,
                                        "不是本任务消息" + activity.getTaskID() + "  "
                                                + taskid);
                                Log.d(tag, JsonUtils.toJson(bun));
                            } else {
                                // 3006 rebinds the local order copy, and 5101 adds the chat
                                // message named by MessageID; other codes are only logged.
                                switch (bun.getInt("Method")) {
                                    case 3006:
                                        activity.LoadItem();
                                        break;
                                    case 5101:
                                        Fetch.Debug(tag, "聊天消息");
                                        activity.AddMessage(bun
                                                .getLong("MessageID"));
                                        break;
                                    default:
                                        Fetch.Debug(tag,
                                                "其他消息" + bun.getInt("Method"));
                                        break;
                                }
                            }
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    ;
}
