/*
 * Builds the home screen from a list of page items. The list comes from the stored config entry
 * "user_home_item_v12", or from the bundled asset "home_index3.json" if that entry is missing or
 * fails to parse. After the activity is created, a server call decides whether an embedded web
 * panel is shown; if so, it is sized, given a JavaScript bridge and loaded. While the fragment is
 * resumed, a handler listens for pushes and messages of types 123–127 and copies the latest stored
 * notice of each type into the first button of the matching "notice_<type>" item. Button clicks
 * either switch the host's tab or go through doLink, which routes to login, a phone call, an
 * activity, a plugin or a URL.
 */
package com.mellatra.lawyer.user;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.LinearLayout;

import com.google.gson.reflect.TypeToken;
import com.markupartist.android.widget.ActionBar;
import com.mellatra.Fetch;
import com.mellatra.adapter.ButtonAdapter;
import com.mellatra.adapter.FragmentItem;
import com.mellatra.adapter.FragmentPageAdapter;
import com.mellatra.bll.ChatMessage;
import com.mellatra.bll.Config;
import com.mellatra.core.domain.ButtonItem;
import com.mellatra.core.domain.Link;
import com.mellatra.core.helper.UrlHelper;
import com.mellatra.core.interfaces.OnButtonOnClickListener;
import com.mellatra.core.protocol.Api;
import com.mellatra.core.protocol.RequestParams;
import com.mellatra.core.protocol.Response;
import com.mellatra.core.protocol.ResponseHandler;
import com.mellatra.core.stats.StatInterface;
import com.mellatra.core.util.AssetUtils;
import com.mellatra.core.util.JsonUtils;
import com.mellatra.core.widget.MyListView;
import com.mellatra.lawyer.LogonActivity;
import com.mellatra.lawyer.R;
import com.mellatra.model.EChatMessage;
import com.mellatra.model.EConfig;
import com.mellatra.service.RemoteInvokeService;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;

@SuppressLint("SetJavaScriptEnabled")
public class FragmentIndex extends BaseFragment implements
		AdapterView.OnItemClickListener, View.OnClickListener,OnButtonOnClickListener {

	/**
	 * Static so the static MessageHandler can log with it.
	 */
	private static String tag = FragmentIndex.class.getSimpleName();
	private FragmentPageAdapter adapter;
	private List<FragmentItem> pageitems;
	private ViewHolder holder;
	private ChatMessage chatMessage;
	private Config config;
	/**
	 * One map is shared with the adapter and with every link opened in doLink; doLink overwrites
	 * "userid" before each use so a login made after onCreate is picked up.
	 */
	private Map<String, Object> defValues = new HashMap<String, Object>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		chatMessage = ChatMessage.getInstance(getActivity());
		config = Config.getInstance(getActivity());
		messageHandler = new MessageHandler(this);
		// The anonymous TypeToken subclass keeps the generic List<FragmentItem> type, so the JSON
		// parser returns typed items rather than raw maps.
		Type t = new TypeToken<List<FragmentItem>>() {
		}.getType();
		EConfig conf = config.getItem("user_home_item_v12");
		// Any parse exception is only printed and leaves pageitems null, which triggers the asset
		// fallback below.
		if (conf != null && !TextUtils.isEmpty(conf.ConfData)) {
			try {
				pageitems = JsonUtils.fromJson(conf.ConfData, t);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		if (pageitems == null) {
			// If the asset read throws, the exception is only printed and pageitems stays null.
			try {
				pageitems = JsonUtils.fromJson(AssetUtils.getInstance(
						getActivity()).getString("home_index3.json"), t);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		// These values are read once per fragment creation.
		defValues.put("homeUrl", com.mellatra.Config.getHomeUrl());
		defValues.put("apiUrl", com.mellatra.Config.getApiUrl());
		defValues.put("apiUri", com.mellatra.Config.getApi(""));
		defValues.put("appUrl", com.mellatra.Config.getAppUrl());
		defValues.put("userid", app.getUserid());
		defValues.put("appVersion", app.getAppVersion());
		defValues.put("avatarUri", com.mellatra.core.Config.getAvatarUri());
		// The adapter must exist before onCreateView, because the ViewHolder constructor attaches
		// it to the list view.
		adapter = new FragmentPageAdapter(getActivity(), pageitems);
		adapter.setDefValues(defValues);
		adapter.setOnButtonOnClickListener(this);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_index2, container, false);
		holder = new ViewHolder(view);
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Runs after onCreateView, so holder is already set when the response callback uses it.
		init();
	}

	/**
	 * Asks the "activity" endpoint (method "userentry", current userid) whether the web panel is
	 * open; the response alone decides the panel's visibility, size and URL.
	 */
	private void init() {
		RequestParams data = new RequestParams();
		data.put("method", "userentry");
		data.put("userid", app.getUserid());
		httpUtils.get(
				new Api("get", com.mellatra.Config.getApiUrl() + "activity"),
				data, new ResponseHandler() {
					@Override
					public void onSuccess(Response response, String responseBody) {
						// A non-200 code, or an "isopen" value other than "1" (compared
						// case-insensitively, default "0"), hides the panel.
						if (response.getCode() == 200) {
							if (response.getCustom("isopen", "0")
									.equalsIgnoreCase("1")) {
								holder.ll_webView1.setVisibility(View.VISIBLE);
								// The height is treated as dp and converted with Fetch.dip2px,
								// e.g. "150" becomes dip2px(activity, 150) pixels; a missing or
								// "0" height keeps the layout's own height.
								int h = Integer.parseInt(response.getCustom(
										"height", "0"));
								if (h > 0) {
									LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
											LinearLayout.LayoutParams.FILL_PARENT,
											Fetch.dip2px(getActivity(), h));
									holder.ll_webView1.setLayoutParams(lp);
								}
								// Removing first means a repeated init replaces the "app_lawyer"
								// bridge with one bound to the current entry URI instead of
								// stacking.
								holder.webView1.removeJavascriptInterface("app_lawyer");
								holder.webView1
										.addJavascriptInterface(
												new RemoteInvokeService(
														getActivity(),
														holder.webView1,
														response.getApiUri("activity_entry")),
												"app_lawyer");
								// The loaded URL is the activity_entry URI with userid appended as
								// a parameter.
								UrlHelper url = new UrlHelper(
										response.getApiUri("activity_entry"));
								url.AddParams("userid", app.getUserid());
								holder.webView1.loadUrl(url.toString());
								Log.d(tag, url.toString());
							} else {
								holder.ll_webView1.setVisibility(View.GONE);
							}
						} else {
							holder.ll_webView1.setVisibility(View.GONE);
						}
					}
				});
	}

	/**
	 * Created in onCreate; it only receives messages between onResume, which registers it, and
	 * onPause, which removes it.
	 */
	MessageHandler messageHandler;

	/**
	 * Static, holding only a weak reference, so queued messages do not keep the fragment alive.
	 */
	static class MessageHandler extends Handler {
		WeakReference<FragmentIndex> mActivity;

		MessageHandler(FragmentIndex activity) {
			mActivity = new WeakReference<FragmentIndex>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			FragmentIndex activity = mActivity.get();

			boolean flag = false;
			// Two message shapes are handled. A push carries an EChatMessage in obj and triggers a
			// refresh only for DataType 4 with MsgType 123–127; for example, DataType 4 with
			// MsgType 125 refreshes, while MsgType 128 does not.
			if (msg.obj != null && msg.obj instanceof EChatMessage) {
				Fetch.Debug(tag, "收到推送对象");
				EChatMessage model = (EChatMessage) msg.obj;

				switch (model.DataType) {
				case 4:
					if (model.MsgType == 123 || model.MsgType == 124
							|| model.MsgType == 125 || model.MsgType == 126
							|| model.MsgType == 127) {
						flag = true;
					}
					break;
				}
				if (flag) {
					activity.showTipMsg();
				}
			} else {
				// getInt returns 0 when "Method" is absent, and 0 matches no case.
				int Method = msg.getData().getInt("Method");
				Log.d(tag, "收到消息 method=" + Method);
				switch (Method) {
				case 124:
				case 123:
				case 125:
				case 126:
				case 127:
					activity.showTipMsg();
					break;
				}
			}
		}

	}

	@Override
	public void onResume() {
		super.onResume();
		StatInterface.onResume(getActivity(), "首页");
		// Keyed by 1L and this fragment's id; onPause removes the same pair.
		app.setHandler(1L, this.getId(), messageHandler);
		// Refreshing on every resume also picks up notices that arrived while the handler was
		// unregistered.
		showTipMsg();
		adapter.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
		StatInterface.onPause();
		app.removeHandler(1L, this.getId());
		adapter.onPause();
	}

	/**
	 * Reads chatMessage.getItem(4, typeid, 0); a null result leaves the item untouched. The url is
	 * taken from the message's Data "url" field when that field is present and not JSON null, and
	 * is otherwise empty.
	 */
	private void showTip(int typeid) {
		EChatMessage msg = chatMessage.getItem(4, typeid, 0);
		if (msg != null) {
			String body = msg.Body;
			String url = "";
			if (msg.Data != null) {
				try {
					if (!msg.Data.isNull("url")) {
						url = msg.Data.getString("url");
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			// For example, typeid 124 updates the item keyed "notice_124".
			setItemData("notice_" + typeid, body, url);
		}
	}

	private void showTipMsg() {
		// The range is inclusive, covering the same five types that the handler reacts to.
		for (int i = 123; i <= 127; i++) {
			showTip(i);
		}
	}

	/**
	 * Converts item.data to JSON and back to obtain a typed List<ButtonItem>, overwrites the first
	 * button's title and url, stores the list back and redraws that key's ButtonAdapter if one
	 * exists. An unknown key does nothing.
	 */
	public void setItemData(String key, String title, String url) {
		FragmentItem item = adapter.getItemByKey(key);
		if (item != null) {
			List<ButtonItem> list = JsonUtils.fromJson(
					JsonUtils.toJson(item.data),
					new TypeToken<List<ButtonItem>>() {
					}.getType());
			Log.d("FragmentPageAdapter",
					JsonUtils.toJson(item));
			ButtonItem button = list.get(0);
			button.title = title;
			button.url = url;
			item.data = list;
			ButtonAdapter ba = adapter.getAdapter(key, ButtonAdapter.class);
			if (ba != null) {
				ba.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Inner, not static, because it attaches the fragment's adapter to the list view.
	 */
	class ViewHolder {
		private ActionBar actionBar;
		private MyListView myListView1;
		private WebView webView1;
		private View ll_webView1;

		public ViewHolder(View v) {
			actionBar = (ActionBar) v.findViewById(R.id.actionBar1);
			myListView1 = (MyListView) v.findViewById(R.id.myListView1);
			myListView1.setAdapter(adapter);
			actionBar.setTitle("律伴");

			
			ll_webView1 =  v.findViewById(R.id.ll_webView1);
			webView1 = (WebView) v.findViewById(R.id.webView1);
			// JavaScript must be on for the "app_lawyer" bridge added in init to be callable from
			// the page.
			webView1.getSettings().setJavaScriptEnabled(true);

			webView1.getSettings().setSaveFormData(true);
//开启 DOM storage API 功能
			webView1.getSettings().setDomStorageEnabled(true);
			//设置缓存模式.
			webView1.getSettings().setCacheMode(
					WebSettings.LOAD_CACHE_ELSE_NETWORK);
		}
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	/**
	 * Left empty; button clicks arrive through onClick(Object, ButtonItem, int).
	 */
	@Override
	public void onClick(View v) {

	}



	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {

	}

	/**
	 * A link that needs login while getUserID() is below 1 only opens LogonActivity with callback
	 * 1 and is not followed. Otherwise the link gets defValues. With an activity name and no
	 * plugin, ACTION_CALL dials the "tel" argument and any other name starts that class for a
	 * result, using the link id as the request code. With a plugin, the call goes to
	 * app.RunPlugins. With no activity name, a non-empty URL is opened; if neither is set, nothing
	 * happens.
	 */
	private void doLink(Link item){
		if (app.getUserID() < 1 && item.isNeedLogin()) {
			Intent intent = new Intent(getActivity(), LogonActivity.class);
			intent.putExtra("callback", 1);
			startActivity(intent);
		} else {
			defValues.put("userid", app.getUserid());
			item.setValues(defValues);
			if (!TextUtils.isEmpty(item.getActivityName())) {
				if (TextUtils.isEmpty(item.getPlugin())) {
					if (item.getActivityName().equalsIgnoreCase(
							Intent.ACTION_CALL)) {
						Intent intent = new Intent(
								Intent.ACTION_CALL,
								Uri.parse("tel:" + item.getArg("tel")));
						startActivity(intent);
					} else {
						Intent intent = new Intent();
						intent.setClassName(getActivity(),
								item.getActivityName());
						if (item.getBundle() != null) {
							intent.putExtras(item.getBundle());
						}
						startActivityForResult(intent, item.getId());
					}
				} else {
					app.RunPlugins(item.getPlugin(), item.getActivityName(), item.getBundle());
				}
			} else if (!TextUtils.isEmpty(item.getUrl())) {
				doOpenUrl(item.getUrl(), item.isUseCache());
			}
		}
	}

	@Override
	public void onClick(Object sender, ButtonItem item,int position) {
		Log.d(tag, JsonUtils.toJson(item));
		if (item != null) {

			// A switchpage of 0 or more selects that tab of the host MainActivity; a negative
			// value follows the button as a link.
			if (item.switchpage >= 0) {
				((MainActivity) getActivity()).tabAdapter
						.SetIndex(item.switchpage);
			} else {
				doLink(item.toLink());
			}
		}
	}
}
