/*
 * Shows a pull-to-refresh list of the user's tasks, loaded page by page from the task getitems
 * API, with row buttons for privilege settings and for calling the lawyer. A subclass fills the
 * shared request in onBefore during onCreate; onCreateView builds the list, and onStart first
 * shows the reply cached under getHash() and then, 100 ms later, fetches page 1. Each reply goes
 * through DataBind, which replaces the rows for page 1 and appends them otherwise. DataBind also
 * sets ResponseItem, enP and, through getItems, currentPage, which the row binding and the
 * settings dialog read. Page 1 replies are written back to the cache.
 */
package com.mellatra.lawyer.task;

import android.app.FragmentManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.markupartist.android.widget.ActionBar;
import com.umeng.socialize.utils.Log;
import com.mellatra.Config;
import com.mellatra.Fetch;
import com.mellatra.bll.Cache;
import com.mellatra.core.EntryUtils;
import com.mellatra.core.activity.BaseFragment;
import com.mellatra.core.domain.Item;
import com.mellatra.core.protocol.Api;
import com.mellatra.core.protocol.RequestParams;
import com.mellatra.core.protocol.Response;
import com.mellatra.core.protocol.ResponseHandler;
import com.mellatra.core.util.JsonUtils;
import com.mellatra.core.util.SpUtils;
import com.mellatra.core.util.ViewUtils;
import com.mellatra.core.widget.Alert;
import com.mellatra.lawyer.R;
import com.mellatra.model.ECache;
import com.mellatra.model.EChatMessage;
import com.mellatra.model.ETaskInfo;
import com.mellatra.utils.TimeHelper;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * 案件列表
 *
 */
public abstract class FragmentTaskList extends BaseFragment implements
        AdapterView.OnItemClickListener, View.OnClickListener {
    /**
     * Log tag, also read from the static TaskHandler.
     */
    private static String tag = FragmentTaskList.class.getSimpleName();

    /**
     * Called once from onCreate before any fetch, so a subclass can put its own filters into the
     * request that every getItems call reuses.
     */
    protected abstract void onBefore(RequestParams Params);
    /**
     * Last parsed list reply, from cache or network; showSetting reads its Model and row binding
     * reads its Param.showhits.
     */
    private EItem ResponseItem;

    private Adapter adapter;
    /**
     * Shared by all page fetches: the entries from onBefore stay, while page and userid are
     * overwritten on each getItems call.
     */
    private RequestParams request = new RequestParams();
    /**
     * Runs the delayed first fetch posted from onStart.
     */
    private Handler handler = new Handler();
    private String myid = "myTaskList";

    private Cache cache;
    private ViewHolder holder;
    private TaskHandler taskHandler;
    /**
     * Page of the last loaded reply. getItems sets it when the reply arrives, and
     * DataBind uses it to choose between replacing and appending.
     */
    private Integer currentPage = 1;
    /**
     * True when the last reply carried at least one setting item in Model; rows show the settings
     * button only while it holds.
     */
    private boolean enP = false;
    /**
     * 标题栏标题
     */
    private CharSequence title;
    /**
     * Cache key of the page 1 reply, read in onStart and written in getItems.
     */
    private String hash;

    public String getMyid() {
        return myid;
    }

    public void setMyid(String myid) {
        this.myid = myid;
    }

    public CharSequence getTitle() {
        return title;
    }

    public void setTitle(CharSequence title) {
        this.title = title;
    }

    public String getHash() {
        return hash;
    }

    public void setHash(String hash) {
        this.hash = hash;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        onBefore(request);
        Context context = getActivity();
        // The adapter is made here, before onCreateView, because the page ViewHolder attaches it
        // to the list.
        adapter = new Adapter(context);

        cache = Cache.getInstance(context);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.listview4, container, false);
        // Building the holder wires the list, its adapter and the refresh listeners; DataBind
        // writes to this holder, so no reply can be bound before this runs.
        holder = new ViewHolder(view);
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();

        // No signed-in user (id below 1): show an empty list and skip both the cache and the
        // network.
        if (app.getUserid() < 1) {
            adapter.set(new ArrayList<ETaskInfo>());
        } else if (adapter.getCount() < 1 || currentPage == 1) {
            // Reached only when the list is empty or the last loaded page was 1, so a list already
            // paged past page 1 is kept as it is. The cached reply is bound at once so the list is
            // not blank while the network fetch runs.
            try {
                ECache c = cache.getItem(getHash());
                if (c != null && !TextUtils.isEmpty(c.getData()))
                {
                    ResponseItem = JsonUtils.fromJson(c.getData(),
                            EItem.class);
                    DataBind(ResponseItem);
                }
            } catch (Exception e) {
                // A missing or unparsable cache entry only skips the instant display; the fetch
                // below still runs.
                e.printStackTrace();
            }
            // The network refresh of page 1 runs 100 ms later, after any cached rows are bound,
            // and without a loading indicator.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    getItems(1, false);
                }
            }, 100);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    public void getItems(final int page, Boolean showLoading) {
        // Nothing is sent while there is no app or user id.
        if (app != null && app.getUserid() != null) {
            // page and userid overwrite their earlier values in the shared request and keep
            // whatever onBefore added.
            request.put("page", page);
            request.put("userid", app.getUserid());
            Api Url = new Api("GET",

                    Config.getApiUrl() + "task?method=getitems");

            GoTo(Url, request, showLoading,
                    new ResponseHandler() {
                        @Override
                        public void onSuccess(Response response,
                                              final String responseBody) {
                            try {
                                ResponseItem = JsonUtils.fromJson(
                                        responseBody, EItem.class);
                                // currentPage moves only after a reply parses, so a failed
                                // load-more leaves it on the last good page and the next pull-up
                                // asks for the same page again.
                                currentPage = page;
                                DataBind(ResponseItem);
                                // Only page 1 is cached, since that is what onStart shows before
                                // its own refresh; the raw body is stored so it parses the same
                                // way later.
                                if (currentPage == 1) {
                                    ECache c = new ECache(getHash(), responseBody);
                                    cache.setCache(c);
                                }
                            } catch (Exception ex) {
                                // A parse failure is only printed and leaves rows and currentPage
                                // as they were.
                                ex.printStackTrace();
                            }
                        }
                    });
        }
    }

    public void DataBind(EItem e) {
        if (e != null) {
            // Settings-button switch: on when Model has one or more items, off when it is null or
            // empty.
            if (e.Model != null && e.Model.size() >= 1) {
                enP = true;
            } else {
                enP = false;
            }
            // Page 1 replaces all rows and later pages append, so pull-down resets the list while
            // pull-up grows it.
            if (currentPage == 1) {
                adapter.set(e.rows);
                // The tip is made visible only here; with no attachtips in any reply it stays
                // hidden as the ViewHolder left it.
                if (e.Param != null && !TextUtils.isEmpty(e.Param.attachtips)) {
                    holder.tv_tip.setText(e.Param.attachtips);
                    holder.tv_tip.setVisibility(View.VISIBLE);
                }
            } else {
                adapter.put(e.rows);
            }
            // Ends the spinner of whichever pull started this load.
            holder.pullToRefreshListView1.onRefreshComplete();
            // At the last page pull-up is turned off: pagecount 3 with currentPage 3 leaves only
            // pull-down, while currentPage 2 keeps both directions.
            if (e.pagecount <= currentPage) {
                holder.pullToRefreshListView1
                        .setMode(PullToRefreshBase.Mode.PULL_FROM_START);
            } else {
                holder.pullToRefreshListView1
                        .setMode(PullToRefreshBase.Mode.BOTH);
            }
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
                            long id) {
        ETaskInfo item = (ETaskInfo) parent.getItemAtPosition(position);
        if (item != null) {
            // Unread counts are cleared locally so the badge goes away at once, before the task
            // screen opens.
            item.LawyerNewMsg = 0;
            item.UserNewMsg = 0;
            adapter.notifyDataSetChanged();

            RequestParams data = new RequestParams();
            data.put("primarykey", item.TaskID);
            Intent intent;
            // 状态含 0x2 或 0x40 时打开详情页，否则进入对话页
            if ((item.Status | 0x2) == item.Status  || (item.Status | 0x40) == item.Status ) {
                // For example Status 0x42 has bit 0x2 set, since 0x42 | 0x2 is still 0x42, so it
                // opens the details page.
                intent = new Intent(getActivity(),
                        TaskDetailsActivity.class);
            } else {
                intent = new Intent(getActivity(),
                        TaskDialogActivity.class);
            }
            intent.putExtra("TaskID", item.TaskID);
            startActivityForResult(intent, 2);
        }
    }

    @Override
    public void onClick(View v) {
        // Both row buttons carry their ETaskInfo as the view tag, set in the row holder's
        // DataBind.
        ETaskInfo bean = (ETaskInfo) v.getTag();
        switch (v.getId()) {
            case R.id.button1:
                showSetting(bean);
                break;
            case R.id.button2:
                CallLawyer((ETaskInfo) v.getTag());
                break;
        }
    }

    /**
     * Asks for confirmation first; only the confirm button places the call and reports it through
     * setService.
     */
    private void CallLawyer(final ETaskInfo item) {
        final String title = getString(R.string.making_calls_title);
        final String body = String
                .format("是否现在拨打%1$s的电话？", item.FullName);
        alert = Alert.getInstance(getActivity());
        alert.setTitle(title);
        alert.setContent(Html.fromHtml(body));

        alert.addButton(1, "立即拨打", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alert.dismiss();
                // ACTION_CALL dials directly without showing the dialer, which Android allows only
                // with the CALL_PHONE permission.
                Intent phoneIntent = new Intent("android.intent.action.CALL",
                        Uri.parse("tel:" + item.LawTelephone));
                startActivity(phoneIntent);
                setService(item);
            }
        });
        alert.addButton(2, "取消", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alert.dismiss();
            }
        });
        alert.show();
    }

    /**
     * Reports to the task API, with method setservice2, that a service call was made for this
     * task; the handler is empty, so the reply is ignored.
     */
    public void setService(final ETaskInfo item) {
        RequestParams data = new RequestParams();
        data.put("taskid", item.TaskID);
        data.put("method", "setservice2");
        data.put("userid", app.getUserid());
        httpUtils.get(new Api("post", Config.getApiUrl() + "task"),
                data, new ResponseHandler() {
                });
    }

    private Apply_Setting_Dialog settingDialog;

    private void showSetting(ETaskInfo bean) {
        // The dialog and its listener are made once and reused; each opening only refreshes its
        // items, preset values and model.
        if (settingDialog == null) {
            settingDialog = new Apply_Setting_Dialog(getActivity(),
                    new Apply_Setting_Dialog.OnListener() {
                        @Override
                        public void onSwitch(Apply_Setting_Dialog sender,
                                             String p, boolean value) {
                        }

                        @Override
                        public void onSelected(Apply_Setting_Dialog sender,
                                               RequestParams data) {
                            Log.d(tag, "onSelected");
                            Log.d(tag, JsonUtils.toJson(data.getData()));
                            // The sender's model is the task passed to setModel in showSetting, so
                            // the change goes to the row the dialog was opened from.
                            setTq((ETaskInfo) sender.getModel(), data);
                        }

                        @Override
                        public void onRecharge() {
                            Log.d(tag, "onRecharge");
                            EntryUtils.getInstance(getActivity()).openBuyVip();
                        }
                    });

        }
        // Without a loaded reply or setting items, the dialog opens with only the task model set.
        if (ResponseItem != null && ResponseItem.Model != null) {
            try {
                Log.d(FragmentTaskList.tag, "taskid=" + bean.TaskID);
                RequestParams data = new RequestParams();
                for (Item item : ResponseItem.Model) {
                    // An item with a need list is shown only if the task status holds every bit of
                    // at least one listed value; items without one are always shown.
                    if (!TextUtils.isEmpty(item.getNeed())) {
                        Log.d(tag, bean.Status + "=" + JsonUtils.toJson(item));
                        boolean isMatching = false;
                        for (String s : item.getNeed().split(",")) {

                            // For example Status 0x42 with need "4,64": 0x42 | 4 differs from
                            // 0x42, but 0x42 | 64 equals it, so the item is shown. A non-numeric
                            // entry throws, and the outer catch then skips setValue for this
                            // opening.
                            if (!TextUtils.isEmpty(s) && (bean.Status | Integer.valueOf(s)) == bean.Status) {
                                isMatching = true;
                                break;
                            }
                        }
                        item.setVisible(isMatching);

                    } else {
                        item.setVisible(true);
                    }
                    Log.d(tag, "getKeyvalue=" + item.getKeyvalue());
                    // An item is preset on when Privilege already holds all bits of its keyvalue:
                    // Privilege 5 with keyvalue 4 gives 5 | 4 = 5, so it is on.
                    if ((bean.Privilege | item.getKeyvalue()) == bean.Privilege) {
                        data.put(item.getKey(), true);
                    }
                }

                Log.d(tag, "Privilege=" + bean.Privilege + " "
                        + JsonUtils.toJson(data.getData()));
                settingDialog.setValue(data);
            } catch (Exception e) {
                e.printStackTrace();
            }
            // The items are handed over even when the loop above threw.
            settingDialog.setData(ResponseItem.Model);
        }
        settingDialog.setModel(bean);
        FragmentManager fm = getActivity().getFragmentManager();

        settingDialog.show(fm, "applySettingDialog");
    }

    /**
     * Sends the dialog's choices, plus user id, method doSetPrivilege and task id, to the task
     * API.
     */
    private void setTq(final ETaskInfo bean, RequestParams data) {

        data.put("userid", app.getUserid());
        data.put("method", "doSetPrivilege");
        data.put("taskid", bean.TaskID);
        Api url = new Api("post", Config.getApiUrl() + "task");
        GoTo(url, data, new ResponseHandler() {
            @Override
            public void onSuccess(Response r, String string) {
                Log.d(tag, string);
                try {
                    emsg msg = JsonUtils.fromJson(string, emsg.class);
                    // Only code 200 counts as success; the returned task's Privilege replaces the
                    // local one, so the row and the next dialog opening reflect it.
                    if (msg.Code == 200) {
                        bean.Privilege = msg.Model.Privilege;
                        adapter.notifyDataSetChanged();
                        showSuccess(msg.Message);
                    } else {
                        showError(msg.Message);
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Holds the task rows and maps each task status to an icon and a round background.
     */
    class Adapter extends BaseAdapter {
        private List<ETaskInfo> list = new ArrayList<ETaskInfo>();
        private List<Integer> Icons = new ArrayList<Integer>();
        private List<Integer> Bgs = new ArrayList<Integer>();

        private Context context;
        private Resources res;

        public Adapter(Context context) {
            this.context = context;
            res = this.context.getResources();
            // Icons is indexed by Fetch.statusValue; entries 0 and 1 share the same drawable.
            Icons.add(R.drawable.task_white_1);
            Icons.add(R.drawable.task_white_1);
            Icons.add(R.drawable.task_white_2);
            Icons.add(R.drawable.task_white_3);
            Icons.add(R.drawable.task_white_4);
            Icons.add(R.drawable.task_white_5);
            Icons.add(R.drawable.task_white_6);
            Icons.add(R.drawable.task_white_7);
            Icons.add(R.drawable.task_white_8);
            Icons.add(R.drawable.task_white_9);
            Icons.add(R.drawable.task_white_10);

            Bgs.add(R.drawable.circle_btn_1);
            Bgs.add(R.drawable.circle_btn_2);
            Bgs.add(R.drawable.circle_btn_3);
            Bgs.add(R.drawable.circle_btn_4);
            Bgs.add(R.drawable.circle_btn_5);
            Bgs.add(R.drawable.circle_btn_6);
            Bgs.add(R.drawable.circle_btn_7);
            Bgs.add(R.drawable.circle_btn_8);
            Bgs.add(R.drawable.circle_btn_9);
        }

        /**
         * Uses its own entry only when the status value is above 0 and below size minus 1; with 11
         * icons, values 1 to 9 pick their own icon and any other value gets entry 0.
         */
        private int getIcon(int Status) {
            int _val = Fetch.statusValue(Status);
            return _val > 0 && _val < Icons.size() - 1 ? Icons.get(_val)  : Icons
                    .get(0);
        }

        /**
         * Same rule on the 9 backgrounds: values 1 to 7 pick their own, any other value gets entry
         * 0.
         */
        private int getIconBg(int Status) {
            int _val = Fetch.statusValue(Status);
            return _val > 0 && _val < Bgs.size() - 1 ? Bgs.get(_val)   : Bgs
                    .get(0);
        }

        /**
         * Replaces all rows; used for page 1 and for signed-out users.
         */
        public void set(List<ETaskInfo> data) {
            list.clear();
            list.addAll(data);
            notifyDataSetChanged();
        }

        /**
         * Appends a later page after the current rows.
         */
        public void put(List<ETaskInfo> data) {
            list.addAll(data);
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return list.size();
        }

        @Override
        public ETaskInfo getItem(int position) {
            return list.get(position);
        }

        public void setItem(int position, ETaskInfo model) {
            list.remove(position);
            list.add(position, model);
            notifyDataSetChanged();
        }

        @Override
        public long getItemId(int position) {
            // Every row reports id 0; clicks are resolved by position through getItemAtPosition.
            return 0;
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            ETaskInfo item = getItem(position);
            // A fresh row builds a holder that stores itself as the view's tag; recycled rows
            // fetch that holder back instead of looking up their views again.
            if (view == null) {
                view = LayoutInflater.from(context).inflate(
                        R.layout.task_item7, null);
                ViewHolder h = new ViewHolder(view);
                h.DataBind(item, position);
            } else {
                ViewHolder h = (ViewHolder) view.getTag();
                h.DataBind(item, position);

            }
            return view;
        }

        class ViewHolder {
            private TextView tv_intro;
            private TextView tv_title;
            private TextView tv_hits;
            private TextView tv_time;
            private ImageView iv_status;
            private TextView tv_status;
            private TextView tv_area;
            private TextView tv_msg_count;
            private Button button1;
            private Button button2;

            public ViewHolder(View v) {
                button1 = (Button) v.findViewById(R.id.button1);
                button2 = (Button) v.findViewById(R.id.button2);
                tv_hits = (TextView) v.findViewById(R.id.tv_hits);
                tv_title = (TextView) v.findViewById(R.id.tv_title);
                tv_time = (TextView) v.findViewById(R.id.tv_time);
                tv_intro = (TextView) v.findViewById(R.id.tv_intro);
                tv_area = ViewUtils.findViewById(v, R.id.tv_area);

                iv_status = ViewUtils.findViewById(v, R.id.iv_status);
                tv_status = ViewUtils.findViewById(v, R.id.tv_status);
                tv_msg_count = ViewUtils.findViewById(v, R.id.tv_msg_count);
                // A layout without button1 or button2 skips them; both buttons send clicks to the
                // fragment's onClick.
                if (button1 != null) {
                    button1.setOnClickListener(FragmentTaskList.this);
                    button1.setVisibility(enP ? View.VISIBLE : View.GONE);
                }
                if (button2 != null) {
                    button2.setOnClickListener(FragmentTaskList.this);
                }

                v.setTag(this);
            }
            public void DataBind(ETaskInfo item, int position) {
                tv_title.setText(item.TaskName);
                tv_time.setText(TimeHelper.toString(item.Created,
                        "MM-dd HH:mm"));
                tv_intro.setText(item.Descriptions);
                // Order type picks the tag drawable; unlisted types keep the free tag, and type 5
                // also puts the company name in place of the time.
                int iconid = R.drawable.order_tag_free;
                switch (item.orderType) {
                    case 1:
                        iconid = R.drawable.order_tag_free;
                        break;
                    case 2:
                        iconid = R.drawable.order_tag_tel;
                        break;
                    case 3:
                        iconid = R.drawable.order_tag_employ;
                        break;
                    case 4:
                        iconid = R.drawable.order_tag_shop;
                        break;
                    case 5:
                        iconid = R.drawable.order_tag_company;
                        tv_time.setText(item.CompanyName);
                        break;
                }
                Drawable drawable = res.getDrawable(iconid);
                // setCompoundDrawables draws nothing without bounds, so the tag gets a fixed 98 by
                // 34 pixel size and sits below the status text.
                drawable.setBounds(0, 0, 98, 34);

                tv_status.setCompoundDrawables(null, null, null, drawable);

                if (!TextUtils.isEmpty(item.CompanyRegionName))
                {
                    tv_area.setText("[ " + item.CompanyRegionName + " ]");
                    tv_area.setVisibility(View.VISIBLE);
                }
                else
                {
                    tv_area.setVisibility(View.GONE);
                }
                iv_status.setImageResource(getIcon(item.Status));
                iv_status.setBackgroundResource(getIconBg(item.Status));
                // The 7 dp padding is converted to pixels for this screen's density.
                int _w = Fetch.dip2px(context, 7);
                iv_status.setPadding(_w, _w, _w, _w);

                tv_status.setText(Fetch.statusText(item.Status));

                // Only the user's unread count is shown; above 99 it reads 99+, e.g. 150 shows
                // 99+.
                if (item.UserNewMsg > 0) {
                    tv_msg_count.setVisibility(View.VISIBLE);
                    tv_msg_count
                            .setText(item.UserNewMsg > 99 ? "99+" : String
                                    .valueOf(item.UserNewMsg));
                } else {
                    tv_msg_count.setVisibility(View.GONE);
                }
                // The settings button needs enP and a status without bit 0x40; its tag carries the
                // task to showSetting.
                if (button1 != null && enP) {
                    button1.setTag(item);
                    if ((item.Status | 0x40) == item.Status)
                        button1.setVisibility(View.GONE);
                    else
                        button1.setVisibility(View.VISIBLE);
                } else if (button1 != null) {
                    button1.setVisibility(View.GONE);
                }
                // Read counts appear only when the last reply's Param asks for them.
                if (ResponseItem != null && ResponseItem.Param != null && ResponseItem.Param.showhits) {

                    tv_hits.setVisibility(View.VISIBLE);
                    tv_hits.setText(String.format("阅读 %1$s 次", item.Hits));
                }
                if (button2 != null) {
                    // 仅在状态含 0x400、且不含 0x2 和 0x100 时显示拨打按钮
                    if ((item.Status | 0x2) == item.Status || (item.Status | 0x400) != item.Status || (item.Status | 0x100) == item.Status) {
                        button2.setVisibility(View.GONE);
                    } else if (item.Service2 < 1) {
                        button2.setVisibility(View.GONE);
                    } else {
                        // Shown only while service calls remain, labelled with that count and
                        // tagged with the task for CallLawyer.
                        button2.setText(String.format("剩余%1$s次", item.Service2));
                        button2.setTag(item);
                        button2.setVisibility(View.VISIBLE);
                    }
                }
            }
        }
    }

    /**
     * Views of the fragment page itself; building it configures the list once per onCreateView.
     */
    class ViewHolder {
        private ActionBar actionBar;

        private TextView tv_tip;
        private View no_data;
        private PullToRefreshListView pullToRefreshListView1;

        public ViewHolder(View v) {

            tv_tip = ViewUtils.findViewById(v, R.id.tv_tip);
            // The tip stays hidden until DataBind receives attachtips.
            tv_tip.setVisibility(View.GONE);
            actionBar = (ActionBar) ViewUtils.findViewById(v, R.id.actionBar1);
            // The title comes from getTitle(), so setTitle must be called before the view is
            // created for it to appear.
            actionBar.setTitle(getTitle());
            pullToRefreshListView1 = (PullToRefreshListView) v
                    .findViewById(R.id.pullToRefreshListView1);

            pullToRefreshListView1.setOnItemClickListener(FragmentTaskList.this);
            pullToRefreshListView1.setAdapter(adapter);

            no_data = v.findViewById(R.id.no_data);
            // no_data is shown in place of the list while the adapter is empty.
            pullToRefreshListView1.setEmptyView(no_data);

            // Both directions start on; DataBind turns pull-up off once the last page is loaded.
            pullToRefreshListView1.setMode(PullToRefreshBase.Mode.BOTH);
            // Labels for the pull-down header (true, false) follow, then those for the pull-up
            // footer (false, true).
            pullToRefreshListView1.getLoadingLayoutProxy(true, false)
                    .setLastUpdatedLabel("下拉刷新");
            pullToRefreshListView1.getLoadingLayoutProxy(true, false)
                    .setRefreshingLabel("正在刷新");
            pullToRefreshListView1.getLoadingLayoutProxy(true, false)
                    .setReleaseLabel("放开以刷新");

            pullToRefreshListView1.getLoadingLayoutProxy(false, true)
                    .setLastUpdatedLabel("上拉加载");
            pullToRefreshListView1.getLoadingLayoutProxy(false, true)
                    .setRefreshingLabel("正在加载...");
            pullToRefreshListView1.getLoadingLayoutProxy(false, true)
                    .setReleaseLabel("放开以加载");
            pullToRefreshListView1
                    .setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
                        @Override
                        public void onPullDownToRefresh(
                                PullToRefreshBase<ListView> refreshView) {
                            // Pull-down reloads page 1 with the loading indicator, replacing the
                            // rows.
                            getItems(1, true);
                        }

                        @Override
                        public void onPullUpToRefresh(
                                PullToRefreshBase<ListView> refreshView) {
                            // Pull-up asks for the page after the last loaded one; currentPage
                            // only advances when that reply parses.
                            getItems(currentPage + 1, false);
                        }
                    });
        }

    }


    /**
     * Display options in the list reply: tip text and whether read counts show.
     */
    class EParam {

        private String attachtips;
        private boolean showhits;
    }

    /**
     * Shape of the task list reply parsed by JsonUtils: total page count, this page's rows, the
     * setting items for the dialog and display options.
     */
    class EItem {

        private Integer pagecount;
        private List<ETaskInfo> rows;
        private List<Item> Model;
        private EParam Param;
    }

    /**
     * Shape of the doSetPrivilege reply: status code, a message to show and the updated task.
     */
    class emsg {
        private int Code;
        private String Message;
        private ETaskInfo Model;
    }

    /**
     * Holds the fragment only weakly, so queued messages do not keep it alive after it is gone.
     */
    static class TaskHandler extends Handler {
        WeakReference<FragmentTaskList> mActivity;

        TaskHandler(FragmentTaskList activity) {
            mActivity = new WeakReference<FragmentTaskList>(activity);
        }

        @Override
        public void handleMessage(Message msg) {

            try {
                FragmentTaskList activity = mActivity.get();
                if (activity != null) {
                    // Only chat message objects are handled; from them the recipient id and the
                    // stored user id are read.
                    if (msg.obj != null && msg.obj instanceof EChatMessage) {
                        Fetch.Debug(tag, "收到推送对象");
                        EChatMessage chat = (EChatMessage) msg.obj;
                        if (chat != null) {
                            int sendto = (int) chat.ToUserID;
                            int myuserid = SpUtils.getInstance(activity.getActivity()).getUserid().intValue();
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }


}
