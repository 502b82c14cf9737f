/*
 * Builds a scrolling page out of FragmentItem sections, each bound by a holder class chosen from
 * item.type in getView: 1 a web view, 2 a button grid filled from item.data, 3 a titled list
 * filled by an HTTP request, 4 an image carousel, anything else a divider line. A holder is kept
 * as the view's tag and reused only when a recycled view's tag has the holder class for the item's
 * type; otherwise a new layout is inflated. Per-section adapters are cached in a map under
 * item.key, which getKey generates once when missing, so a section keeps its adapter across
 * rebinds. Brace placeholders in URLs are filled from defValues by enArgs, so setDefValues should
 * run before sections are bound. Item clicks in grids and lists go to the shared
 * OnButtonOnClickListener.
 */
package com.mellatra.adapter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.reflect.TypeToken;
import com.mellatra.Fetch;
import com.mellatra.core.Config;
import com.mellatra.core.ad.AdViewPager;
import com.mellatra.core.adapter.AdAdapter;
import com.mellatra.core.domain.ButtonItem;
import com.mellatra.core.helper.UrlHelper;
import com.mellatra.core.interfaces.OnButtonOnClickListener;
import com.mellatra.core.protocol.Api;
import com.mellatra.core.protocol.RequestParams;
import com.mellatra.core.protocol.Response;
import com.mellatra.core.protocol.ResponseHandler;
import com.mellatra.core.util.HttpUtils;
import com.mellatra.core.util.JsonUtils;
import com.mellatra.core.util.MD5Utils;
import com.mellatra.core.util.SpUtils;
import com.mellatra.core.util.TimeUtils;
import com.mellatra.core.widget.ImageCycleView;
import com.mellatra.core.widget.MyGridView;
import com.mellatra.core.widget.MyListView;
import com.mellatra.lawyer.R;
import com.mellatra.service.RemoteInvokeService;
import com.mellatra.widget.BaseAdapter;

import java.lang.ref.WeakReference;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FragmentPageAdapter extends BaseAdapter implements
		AdapterView.OnItemClickListener {
	private String tag = FragmentPageAdapter.class.getSimpleName();
	private List<FragmentItem> data = new ArrayList<FragmentItem>();
	private LayoutInflater inflater;
	private Activity context;
	private Resources res;
	private OnButtonOnClickListener onButtonOnClickListener;// 各项事件
	private Map<String, ImageCycleView> cycleViews = new HashMap<String, ImageCycleView>();// 定义轮播控件
	/**
	 * Keyed by section key; getButtonAdapter fills it for types 2 and 3, and entries are never
	 * removed, so an adapter outlives the views that showed it.
	 */
	private Map<String, Object> adapters = new HashMap<String, Object>();// 定义各项适配器
	private long touchTime;
	private boolean isPause;
	private PlayHandler playHandler = new PlayHandler(this);
	/**
	 * Source for enArgs placeholders and for isAppHost; while null every placeholder becomes an
	 * empty string and no host matches.
	 */
	private Map<String, Object> defValues;
	private long userid;

	private void doPlay(boolean start) {
	}

	/**
	 * Returns null when nothing is stored under key; a stored object of another class makes the
	 * cast throw ClassCastException.
	 */
	public <T> T getAdapter(String key, Class<T> classOfT) {
		if (!adapters.containsKey(key)) {
			return null;
		}
		return classOfT.cast(adapters.get(key));
	}

	/**
	 * The first registration for a key wins; later calls with the same key are ignored.
	 */
	public void addAdapter(String key, Object adapter) {
		if (!adapters.containsKey(key)) {
			adapters.put(key, adapter);
		}
	}

	/**
	 * Items without a key get one from an MD5 of the current time, "KK" and the position, written
	 * back into item.key so every later bind of the same item finds the same cached adapter.
	 */
	private String getKey(FragmentItem item, int position) {
		String key;
		if (TextUtils.isEmpty(item.key)) {
			key = MD5Utils.MD5String(TimeUtils.getNow() + "KK" + position);
			item.key = key;
		} else {
			key = item.key;
		}
		return key;
	}

	/**
	 * Creates one ButtonAdapter per section key on first use and returns the cached one
	 * afterwards; anything else stored under that key through addAdapter would fail the cast.
	 */
	private ButtonAdapter getButtonAdapter(FragmentItem item, int position) {
		String key = getKey(item, position);
		ButtonAdapter adapter;
		if (adapters.containsKey(key)) {
			adapter = (ButtonAdapter) adapters.get(key);
		} else {
			adapter = new ButtonAdapter(context);
			adapters.put(key, adapter);
		}
		return adapter;
	}

	public FragmentPageAdapter(Activity context, List<FragmentItem> data) {
		this.data = data;
		this.context = context;
		inflater = LayoutInflater.from(context);
		this.res = context.getResources();
	}

	@Override
	public int getCount() {
		return data.size();
	}

	@Override
	public FragmentItem getItem(int position) {
		return data.get(position);
	}

	/**
	 * Matches case-insensitively and returns the first hit or null; generated keys exist only
	 * after the item has been bound once.
	 */
	public FragmentItem getItemByKey(String id) {
		for (FragmentItem item : data) {
			if (item.key != null && item.key.equalsIgnoreCase(id)) {
				return item;
			}
		}
		return null;
	}

	@Override
	public long getItemId(int arg0) {
		return 0;
	}

	/**
	 * A named layout overrides the type; getIdentifier yields 0 when the name is not a layout
	 * resource in this package.
	 */
	public int getLayoutId(FragmentItem item) {
		int layout;
		if (!TextUtils.isEmpty(item.layout)) {
			layout = res.getIdentifier(item.layout, "layout",
					context.getPackageName());
		} else {
			switch (item.type) {
			case 1:
				layout = R.layout.fragment_item1;
				break;
			case 2:
				layout = R.layout.fragment_item2;
				break;
			case 3:
				layout = R.layout.fragment_item3;
				break;
			case 4:
				layout = R.layout.fragment_item4;
				break;
			default:
				layout = R.layout.fragment_item0;
				break;
			}
		}
		return layout;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v;
		FragmentItem item = getItem(position);
		// Disabled sections get a bare layout with no tag, so when that view is recycled the
		// instanceof checks below fail and a fresh layout is inflated.
		if (!item.enabled) {
			v = inflater.inflate(R.layout.empty, null);
			return v;
		}
		if (convertView == null) {
			v = inflater.inflate(getLayoutId(item), null);
			switch (item.type) {
			case 1:
				new ItemHolder1(v, item, position);
				break;
			case 2:
				new ItemHolder2(v, item, position);
				break;
			case 3:
				new ItemHolder3(v, item, position);
				break;
			case 4:
				new ItemHolder4(v, item, position);
				break;
			default:
				new ItemHolder0(v, item, position);
				break;
			}
		} else {
			v = convertView;
			// The tag tells which holder class built this view; a mismatch with the item's type
			// means the layout differs and cannot be reused.
			Object t = v.getTag();
			switch (item.type) {
			case 1:
				if (t instanceof ItemHolder1) {
					((ItemHolder1) t).DataBind(item, position);
				} else {
					v = inflater.inflate(getLayoutId(item), null);
					new ItemHolder1(v, item, position);
				}
				break;
			case 2:
				if (t instanceof ItemHolder2) {
					((ItemHolder2) t).DataBind(item, position);
				} else {
					v = inflater.inflate(getLayoutId(item), null);
					new ItemHolder2(v, item, position);
				}
				break;

			case 3:
				if (t instanceof ItemHolder3) {
					((ItemHolder3) t).DataBind(item, position);
				} else {
					v = inflater.inflate(getLayoutId(item), null);
					new ItemHolder3(v, item, position);
				}
				break;
			case 4:
				if (t instanceof ItemHolder4) {
					((ItemHolder4) t).DataBind(item, position);
				} else {
					v = inflater.inflate(getLayoutId(item), null);
					new ItemHolder4(v, item, position);
				}
				break;
			default:
				if (t instanceof ItemHolder0) {
					((ItemHolder0) t).DataBind(item, position);
				} else {
					v = inflater.inflate(getLayoutId(item), null);
					new ItemHolder0(v, item, position);
				}
				break;
			}
		}
		return v;
	}

	/**
	 * Read from shared preferences on every call, so a login change shows up at the next bind.
	 */
	public long getUserid() {
		return SpUtils.getInstance(context).getUserid();
	}

	
	/**
	 * Sets inited before sending, so rebinding while the request is pending does not send it
	 * again. The reply is parsed as Result2; only code 0 fills the adapter, and a parse error is
	 * only printed. Either way inited stays true, so the section is not requested again.
	 */
	private void LoadAdapterData(final FragmentItem item,
			final ButtonAdapter adapter) {
		item.inited = true;
		// The entry URL may hold brace placeholders such as {userid}, resolved from defValues
		// first.
		String entry2 = enArgs(item.entry);
		RequestParams data = new RequestParams();
		HttpUtils.getInstance(context).get(new Api("get", entry2), data,
				new ResponseHandler() {
					public void onSuccess(Response response, String arg1) {//获取律师列表
						try {
							Result2 r = JsonUtils.fromJson(arg1, Result2.class);
							if (r.code == 0) {
								List<ButtonItem> list = r.getItems();
								adapter.setData(list);
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}

				});

	}

	/**
	 * RelativeLayout variant of getLayoutParams with the same rules, used by ItemHolder5's pager.
	 */
	private RelativeLayout.LayoutParams getLayoutParams2(FragmentItem item) {
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		if (item.height > 0) {
			lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
					dip2px(item.height));
		}

		if (item.margin != null) {
			lp.setMargins(dip2px(item.margin.left), dip2px(item.margin.top),
					dip2px(item.margin.right), dip2px(item.margin.bottom));
		}
		return lp;
	}

	/**
	 * Full width; height in dp when positive, otherwise wrap content; each margin side converted
	 * from dp separately.
	 */
	private LinearLayout.LayoutParams getLayoutParams(FragmentItem item) {
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		if (item.height > 0) {
			lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
					dip2px(item.height));
		}

		if (item.margin != null) {
			lp.setMargins(dip2px(item.margin.left), dip2px(item.margin.top),
					dip2px(item.margin.right), dip2px(item.margin.bottom));
		}
		return lp;
	}

	private int dip2px(float dpValue) {
		return Fetch.dip2px(context, dpValue);
	}

	/**
	 * Shape of the lawyer list reply: a status code and a result array, filled by field name from
	 * the JSON.
	 */
	class Result2 {
		private int code;
		private List<LawyerInfo> result;

		/**
		 * Never returns null; a missing result array gives an empty list.
		 */
		public List<ButtonItem> getItems() {
			List<ButtonItem> list = new ArrayList<ButtonItem>();
			if (result != null) {
				for (LawyerInfo l : result) {
					list.add(l.toItem());
				}
			} else {
				return list;
			}
			return list;
		}
	}

	class LawyerInfo {
		private Long UserID;
		private Long DispUserID;
		private String ColumnName;
		private String FullName;
		private String RegionName;
		private String LawFirmName;

		/**
		 * Example: FullName "Li", DispUserID 12, RegionName "X", no firm gives title "Li (12)" and
		 * subtitle "X " with a trailing space. The url keeps a literal {userid} for the click
		 * handler to fill.
		 */
		public ButtonItem toItem() {
			ButtonItem item = new ButtonItem();
			item.title = FullName + " (" + DispUserID + ")";
			item.subtitle = RegionName
					+ " "
					+ (TextUtils.isEmpty(LawFirmName) ? "" : LawFirmName);
			item.intro = ColumnName;
			item.type = 11;
			item.layout = "button_item_lawyer";
			item.icon_url = Config.getUserFaceUrl(UserID);
			item.url = Config.getAppUrl() + "lawyer/" + UserID
					+ "/?userid={userid}";
			return item;
		}

	}

	/**
	 * Titled vertical list whose ButtonAdapter is cached per section; the remote list is fetched
	 * only on the first bind of the item.
	 */
	class ItemHolder3 {
		private TextView tv_title;
		private MyListView myListView1;

		public ItemHolder3(View v, FragmentItem item, int position) {
			tv_title = (TextView) v.findViewById(R.id.tv_title);
			myListView1 = (MyListView) v.findViewById(com.mellatra.core.R.id.myListView1);
			myListView1.setOnItemClickListener(FragmentPageAdapter.this);
			v.setTag(this);
			DataBind(item, position);
		}

		public void DataBind(FragmentItem item, int position) {
			ButtonAdapter adapter = getButtonAdapter(item, position);
			myListView1.setAdapter(adapter);
			// The title is interpreted as HTML, so markup in item.title is rendered rather than
			// shown.
			tv_title.setText(Html.fromHtml(item.title));
			myListView1.setLayoutParams(getLayoutParams(item));
			if (!item.inited) {
				LoadAdapterData(item, adapter);
			}
		}
	}

	/**
	 * Grid whose buttons come from item.data, converted to a ButtonItem list by a JSON round trip
	 * so any parsed object shape can be read.
	 */
	class ItemHolder2 {
		private MyGridView myGridView1;

		public ItemHolder2(View v, FragmentItem item, int position) {
			myGridView1 = (MyGridView) v.findViewById(R.id.myGridView1);
			myGridView1.setOnItemClickListener(FragmentPageAdapter.this);
			v.setTag(this);
			DataBind(item, position);
		}

		public void DataBind(FragmentItem item, int position) {
			ButtonAdapter adapter = getButtonAdapter(item, position);
			myGridView1.setAdapter(adapter);
			// iconsize is in dp; columns of 0 or less keeps the grid's column count from its
			// layout.
			adapter.setIconsize(dip2px(item.iconsize));
			if (item.columns > 0) {
				myGridView1.setNumColumns(item.columns);
			}
			try {
				Type t = new TypeToken<List<ButtonItem>>() {
				}.getType();
				List<ButtonItem> data = JsonUtils
						.fromJson(JsonUtils.toJson(item.data), t);
				// A null result keeps whatever data the cached adapter already had; parse
				// exceptions are only printed.
				if (data != null)
					adapter.setData(data);
			} catch (Exception e) {
				e.printStackTrace();
			}
			myGridView1.setLayoutParams(getLayoutParams(item));
		}
	}

	/**
	 * Image carousel built from item.data as ButtonItems; clicks go straight to the shared
	 * listener.
	 */
	class ItemHolder4 implements AdViewPager.ImageCycleViewListener {
		private ImageCycleView imageCycleView1;
		private FragmentItem boundItem;

		public ItemHolder4(View v, FragmentItem item, int position) {
			imageCycleView1 = (ImageCycleView) v
					.findViewById(R.id.imageCycleView1);
			imageCycleView1.setOnButtonOnClickListener(onButtonOnClickListener);
			v.setTag(this);
			// Clearing inited makes a newly built holder always load, even for an item that was
			// loaded by an earlier holder.
			item.inited = false;
			DataBind(item, position);
		}

		public void DataBind(FragmentItem item, int position) {
			// Reloads only when the item is not loaded yet or this recycled holder last showed a
			// different item, which avoids restarting the carousel on every scroll past it.
			if (!item.inited || boundItem != item) {
				item.inited = true;
				boundItem = item;
				Type t = new TypeToken<List<ButtonItem>>() {
				}.getType();
				List<ButtonItem> data = JsonUtils.fromJson(
						JsonUtils.toJson(item.data), t);
				imageCycleView1.loadData(data, new ImageCycleView.LoadImageCallBack() {

					@Override
					public ImageView loadAndDisplay(ButtonItem item) {
						// Each image URL has its placeholders resolved before display.
						return getImageView(context, enArgs(item.image_url));
					}
				});
				// Applies the adapter's pause state as of this load; later onPause or onResume
				// calls do not reach carousels already bound.
				imageCycleView1.setPause(isPause);
				imageCycleView1.setLayoutParams(getLayoutParams(item));
				// Only makes sure the item has a key; the carousel caches no adapter in the map.
				getKey(item, position);
			}
		}

		public ImageView getImageView(Context context, String url) {
			ImageView imageView = (ImageView) LayoutInflater.from(context)
					.inflate(R.layout.view_banner, null);
			imageLoader.displayImage(url, imageView);
			return imageView;
		}

		@Override
		public void onImageClick(ButtonItem info, int postion, View imageView) {

		}
	}

	/**
	 * Section showing a web page with JavaScript, form saving and DOM storage on, served from
	 * cache when a copy exists.
	 */
	class ItemHolder1 {
		private WebView webview;
		private View view;
		private LinearLayout ll_webView1;

		@SuppressLint({ "SetJavaScriptEnabled" })
		public ItemHolder1(View v, FragmentItem item, int position) {
			ll_webView1 = (LinearLayout) v.findViewById(R.id.ll_webView1);
			webview = (WebView) v.findViewById(R.id.webView1);
			// 启用javaScript
			webview.getSettings().setJavaScriptEnabled(true);
			webview.getSettings().setSaveFormData(true);
			webview.getSettings().setDomStorageEnabled(true);
			webview.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
			v.setTag(this);
			this.view = v;
			DataBind(item, position);
		}

		/**
		 * item.data is converted to a WebViewItem; its url has placeholders resolved and a userid
		 * parameter added from preferences. The page is reloaded on every bind.
		 */
		public void DataBind(FragmentItem item, int position) {
			WebViewItem bean = JsonUtils.fromJson(JsonUtils.toJson(item.data),
					WebViewItem.class);
			UrlHelper url = new UrlHelper(enArgs(bean.url),true);
			url.AddParams("userid", getUserid());
			// Dropped before every load so a recycled WebView moving to another site does not keep
			// the app_lawyer interface from a previous page; it is added back only for app hosts.
			webview.removeJavascriptInterface("app_lawyer");
			if (isAppHost(url.toString()))
				webview.addJavascriptInterface(new RemoteInvokeService(context,webview,url.toString()), "app_lawyer");
			webview.loadUrl(url.toString());
			ll_webView1.setLayoutParams(getLayoutParams(item));
		}
	}

	/**
	 * Pager with a dot per page, advanced by a background loop that posts the target index to
	 * viewHandler, which changes the page on the main thread. Touching the pager stops the
	 * advancing until the finger lifts.
	 */
	class ItemHolder5 implements ViewPager.OnPageChangeListener {
		private ViewPager myViewPager1;
		private LinearLayout ll;
		private List<ImageView> dots;
		private int currentIndex;
		private int count;
		/**
		 * Next page index, shared between the loop thread and this holder.
		 */
		private AtomicInteger what = new AtomicInteger(0);
		private boolean isContinue = true;
		@SuppressLint("HandlerLeak")
		private final Handler viewHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				myViewPager1.setCurrentItem(msg.what);
				super.handleMessage(msg);
			}
		};
		private Thread thread;

		public ItemHolder5(View v, FragmentItem item, int position) {
			dots = new ArrayList<ImageView>();
			ll = (LinearLayout) v.findViewById(R.id.ll);
			myViewPager1.setOnPageChangeListener(this);
			myViewPager1.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN:
						isContinue = false;
						break;
					case MotionEvent.ACTION_MOVE:
						isContinue = false;
						break;
					case MotionEvent.ACTION_UP:
						isContinue = true;
						break;
					default:
						isContinue = true;
						break;
					}
					return false;
				}
			});
			v.setTag(this);
			DataBind(item, position);
		}

		/**
		 * Uses the adapter cached under the section key or a new one; the pager adapter is set
		 * only once, later binds just replace its data and rebuild the dots.
		 */
		public void DataBind(FragmentItem item, int position) {
			String key = getKey(item, position);
			AdAdapter a = getAdapter(key, AdAdapter.class);
			if (a == null) {
				a = new AdAdapter(context);
				a.setOnButtonOnClickListener(onButtonOnClickListener);
			}
			if (myViewPager1.getAdapter() == null) {
				myViewPager1.setAdapter(a);
			}
			myViewPager1.setLayoutParams(getLayoutParams2(item));

			Type t = new TypeToken<List<ButtonItem>>() {
			}.getType();
			List<ButtonItem> data = JsonUtils
					.fromJson(JsonUtils.toJson(item.data), t);
			a.setData(data);
			ll.removeAllViews();
			dots.clear();
			count = data.size();
			for (int i = 0; i < count; i++) {
				addDot(i);
			}
			// The loop thread is started only on the first bind of an item; rebinds reuse it.
			if (!item.inited) {
				item.inited = true;
				// 开启循坏
				thread = new Thread(new Runnable() {
					public void run() {
						while (true) {
							if (isContinue) {
								viewHandler.sendEmptyMessage(what.get());
								whatOption();
							}
						}
					}
				});
				thread.start();
			}
		}

		// 转换 当前索引值
		private void whatOption() {
			what.incrementAndGet();
			if (what.get() > count - 1) {
				what.getAndAdd(-count - 1);
			}
			try {
				Thread.sleep(5000);
			} catch (InterruptedException e) {
			}
		}

		/**
		 * Only dot 0 starts disabled; the disabled state marks the page currently shown.
		 */
		private void addDot(int i) {
			ImageView tmp = new ImageView(context);
			tmp.setImageResource(R.drawable.dot);
			tmp.setPadding(15, 15, 15, 15);
			if (i == 0) {
				tmp.setEnabled(false);
			} else {
				tmp.setEnabled(true);
			}

			ll.addView(tmp);
			dots.add(tmp);
		}

		public void onPageScrollStateChanged(int state) {

		}

		public void onPageScrolled(int position, float positionOffset,
				int positionOffsetPixels) {

		}

		public void onPageSelected(int position) {

			setCurrentDot(position);
		}

		/**
		 * 设置小圆点的状态
		 * 
		 * @param position
		 */
		private void setCurrentDot(int position) {
			// Ignores indexes outside 0..count-1 and the page already marked; otherwise flips the
			// new dot to disabled and the old one back to enabled.
			if (position < 0 || position > count - 1 || currentIndex == position) {
				return;
			}
			dots.get(position).setEnabled(false);
			dots.get(currentIndex).setEnabled(true);
			Log.d(tag, "position=" + position + "; currentIndex=" + currentIndex);
			currentIndex = position;

		}
	}

	class ItemHolder0 {
		private View line;

		public ItemHolder0(View v, FragmentItem item, int position) {
			v.setTag(this);
			line = v.findViewById(R.id.line);
			DataBind(item, position);
		}

		public void DataBind(FragmentItem item, int position) {
			if (line != null) {
				LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
						ViewGroup.LayoutParams.MATCH_PARENT, 1);
				if (item.margin != null) {
					lp.setMargins(dip2px(item.margin.left),
							dip2px(item.margin.top), dip2px(item.margin.right),
							dip2px(item.margin.bottom));
				}
				line.setLayoutParams(lp);
			}
		}
	}

	public OnButtonOnClickListener getOnButtonOnClickListener() {
		return onButtonOnClickListener;
	}

	public void setOnButtonOnClickListener(
			OnButtonOnClickListener onButtonOnClickListener) {
		this.onButtonOnClickListener = onButtonOnClickListener;
	}

	/**
	 * Shared by the grid and list sections; assumes the clicked adapter holds ButtonItems and
	 * passes this adapter as the source.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
		ButtonItem item = (ButtonItem) parent.getItemAtPosition(position);
		if (onButtonOnClickListener != null)
			onButtonOnClickListener.onClick(this, item,
					position);
	}

	public Map<String, Object> getDefValues() {
		return defValues;
	}

	public void setDefValues(Map<String, Object> args) {
		this.defValues = args;
	}

	/**
	 * Replaces each {name} with its defValues value, or with an empty string when missing; a null
	 * or empty arg yields "". Example: "list?uid={userid}" with userid 5 gives "list?uid=5".
	 */
	private String enArgs(String arg) {
		if (!TextUtils.isEmpty(arg)) {
			String strPattern = "\\{(.[^\\}]*)\\}";
			Pattern p = Pattern.compile(strPattern);
			Matcher m = p.matcher(arg);
			while (m.find()) {
				String key = m.group(1);
				String val = getString(key);
				arg = arg.replace(m.group(), val);
			}
		} else {
			arg = "";
		}
		return arg;
	}

	/**
	 * Only a page of the app's own sites (the addresses among defValues, as {appUrl}) gets the
	 * bridge: same scheme and host.
	 */
	private boolean isAppHost(String url) {
		Uri target = Uri.parse(url);
		if (defValues != null && target.getHost() != null) {
			for (Object o : defValues.values()) {
				Uri app = Uri.parse(String.valueOf(o));
				if (target.getHost().equalsIgnoreCase(app.getHost())
						&& target.getScheme().equalsIgnoreCase(app.getScheme()))
					return true;
			}
		}
		return false;
	}

	/**
	 * A null map or missing key gives an empty string; other values go through toString.
	 */
	private String getString(String key) {
		String s="";
		if (defValues == null) {
			return "";
		} else {
			Object o = defValues.get(key);
			s = o == null ? "" : o.toString();
		}
		return s;
	}

	/**
	 * The pause flag is read by carousels when they next load their data.
	 */
	public void onPause() {
		isPause = true;
		doPlay(!isPause);
		Log.d(tag, "onPause");
	}

	public void onResume() {
		isPause = false;
		doPlay(!isPause);
		Log.d(tag, "onResume");
	}

	/**
	 * Holds the adapter through a WeakReference so queued messages do not keep it alive; each
	 * message asks for playback to start.
	 */
	static class PlayHandler extends Handler {
		WeakReference<FragmentPageAdapter> adapter;

		PlayHandler(FragmentPageAdapter that) {
			adapter = new WeakReference<FragmentPageAdapter>(that);
		}

		@Override
		public void handleMessage(Message msg) {
			adapter.get().doPlay(true);
		}
	}
}
