/*
 * Builds a home screen as an Android fragment: a fixed icon grid read from an asset file, an
 * optional promotional web view, tip and notice banners, and a stack of configurable sections,
 * each a titled grid. onCreate gathers placeholder values and loads the section definitions from
 * config, or from an asset if config has none. onActivityCreated waits 100 ms, then either fetches
 * sections from the "personal_home" endpoint or calls Init(), which sets up everything from local
 * data. Init(JSONObject) inflates each section into the llitems container, and every click leads
 * to doLink, toPlugin or a started intent. MessageHandler receives push messages while the
 * fragment is resumed and redraws the banners.
 */
package com.mellatra.lawyer.user;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.reflect.TypeToken;
import com.markupartist.android.widget.ActionBar;
import com.umeng.analytics.MobclickAgent;
import com.mellatra.Fetch;
import com.mellatra.adapter.HomeItemAdapter;
import com.mellatra.adapter.HomeItemAdapter.EItem;
import com.mellatra.bll.ChatMessage;
import com.mellatra.bll.Config;
import com.mellatra.core.adapter.PageAdapter;
import com.mellatra.core.domain.Link;
import com.mellatra.core.helper.UrlHelper;
import com.mellatra.core.protocol.Api;
import com.mellatra.core.protocol.RequestParams;
import com.mellatra.core.protocol.Response;
import com.mellatra.core.protocol.ResponseHandler;
import com.mellatra.core.util.AssetUtils;
import com.mellatra.core.util.HttpUtils;
import com.mellatra.core.util.IntegerUtils;
import com.mellatra.core.util.JsonUtils;
import com.mellatra.core.util.ViewUtils;
import com.mellatra.lawyer.LogonActivity;
import com.mellatra.lawyer.R;
import com.mellatra.model.EChatMessage;
import com.mellatra.model.EConfig;
import com.mellatra.service.RemoteInvokeService;
import com.mellatra.utils.Helper;
import com.mellatra.widget.Alert;
import com.mellatra.widget.MyGridView;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CopyOfFragmentIndex extends BaseFragment implements OnItemClickListener,OnClickListener {
	/**
	 * Fixed grid filled by InitPage from home_item2.json; its positions also serve as request
	 * codes for the login round trip in onItemClick and onActivityResult.
	 */
	private PageAdapter adapter1;
	private MainActivity context;
	private ViewHolder holder;
	private MessageHandler messageHandler;
	private static String tag=CopyOfFragmentIndex.class.getSimpleName();
	private ChatMessage chatMessage;
	/**
	 * Section definitions read by Init(); null when both the config key and the asset fallback
	 * fail, in which case Init adds no sections.
	 */
	JSONArray json=null;
	private Config config;
	/**
	 * Placeholder values handed to every HomeItemAdapter and to each Link through setValues;
	 * doLink refreshes "userid" before every use, so a login after creation is reflected.
	 */
	private Map<String, Object> defValues;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
 		// Filled before any view exists, so the section adapters built later already see these
 		// values.
 		defValues=new HashMap<>();
		defValues.put("homeUrl", com.mellatra.Config.getHomeUrl());
		defValues.put("apiUrl", com.mellatra.Config.getApiUrl());
		defValues.put("apiUri", com.mellatra.Config.getApi(""));
		defValues.put("userid", app.getUserid());
		defValues.put("appVersion", app.getAppVersion());
		defValues.put("avatarUri", com.mellatra.core.Config.getAvatarUri());
		PageName="用户版首页";
		// The host must be a MainActivity: the section click handler switches tabs through its
		// tabAdapter.
		this.context = (MainActivity) getActivity();
		adapter1 = new PageAdapter(this.context);
		adapter1.setLayoutResId(R.layout.link_item8);
		this.messageHandler = new MessageHandler(this);
		this.chatMessage=ChatMessage.getInstance(this.context);
        config=Config.getInstance(context); 
        json=config.getJSONArray("user_home_item_v10");
  		if(json==null){
  			// An unreadable asset and an invalid JSON text are both only logged, and json stays
  			// null.
  			try {
				try {
					AssetUtils asset = AssetUtils.getInstance(context);
					json=new JSONArray(asset.getString("home_index1.json"));
				} catch (IOException e) {
					e.printStackTrace();
				}
			} catch (JSONException e) {
				e.printStackTrace();
			} 
  		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
        Fetch.Debug("Index", "onCreateView");
		// The holder is created here, so showTipMsg in onResume and the delayed Init work rely on
		// onCreateView having run first.
		View view = inflater.inflate(R.layout.fragment_index, container, false);
		ActionBar actionBar=(ActionBar)view.findViewById(R.id.actionBar1);
		actionBar.setTitle("律伴");
	
		actionBar.setHomeAction(new com.mellatra.lawyer.BaseFragment.HomeAction());
		actionBar.addAction(new com.mellatra.lawyer.BaseFragment.ShareAction());
		holder = new ViewHolder(view);
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Runs on the main thread 100 ms later; on a new version only the remote sections load,
		// and the fixed grid and web view are never set up.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				if (app.isNewVersion()) {
					InitApi();
				} else {
					Init();
				}
			}
		}, 100);
	}

	@Override
	public void onStart() {
		super.onStart();
	}
	/**
	 * Replaces the sections only on an HTTP 200; any other code leaves the current views alone.
	 * Each element goes through Init(JSONObject) in its own try, so one malformed section is
	 * skipped and the rest still appear.
	 */
	private void InitApi(){
  		if(app.isNewVersion()){
  	  		HttpUtils.getInstance(getActivity()).get("personal_home", null, new ResponseHandler(){
  				@Override
  				public void onSuccess(Response response, String responseBody) {
 					if(response.getCode()==200){
 						// Cleared first, so a repeated response replaces the sections instead of
 						// appending a second copy.
 						holder.llitems.removeAllViews();
 						try {
 					    JSONArray arr=new JSONArray(response.getResult());
 							for (int i = 0; i < arr.length(); i++) {
 								try {
 									Init(arr.getJSONObject(i));
 								} catch (JSONException e) {
 									e.printStackTrace();
 								}
 							}
						} catch (JSONException e) {
							e.printStackTrace();
						}  
 					}
  				}
  	  			
  	  		});
  		}
  	}
	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd(PageName);
		// Matches setHandler in onResume, keyed by 1L and this fragment's id, so push messages
		// reach MessageHandler only between onResume and onPause.
		app.removeHandler(1L, getId());
	}
	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onPageStart(PageName);
		
			app.setHandler(1L, getId(), messageHandler);
			// Re-reads the stored tip messages each time the page resumes, including ones that
			// arrived while it was paused.
			showTipMsg();
  		}

	/**
	 * "actname" and "title" are required, and a missing one throws JSONException. Integer and
	 * Boolean args keep their type and anything else becomes a string:
	 * {"id":5,"vip":true,"rate":2.5} gives int 5, boolean true and string "2.5".
	 */
	private Intent toIntent(final JSONObject json) throws JSONException {
		Intent intent=new Intent();
		intent.setClassName(context, json.getString("actname"));
		intent.putExtra("title",json.getString("title"));
		intent.putExtra("ApiUri",JsonUtils.getString(json, "uri"));
		if(!json.isNull("args")){
			JSONObject args=json.getJSONObject("args");
			Iterator<?> it = args.keys();
			while(it.hasNext()){
				String name=it.next().toString();
				Object obj=args.get(name);
				if(obj!=null){
					if(obj instanceof Integer){
						intent.putExtra(name, Integer.valueOf(obj.toString())) ;
					}
					else if(obj instanceof Boolean){
						intent.putExtra(name, Boolean.valueOf(obj.toString())) ;
					}
					else{
						intent.putExtra(name, obj.toString()) ;
					}
		    	}
			}
		}
		return intent;
	}
	private void Init(JSONObject json) throws JSONException{
  		// A missing type counts as 2, and 2 or any unlisted value uses home_item_grid2; type 7,
  		// for example, falls through to grid2.
  		int type=json.isNull("type")?2:json.getInt("type");
  		int layoutId=R.layout.home_item_grid2;
  		switch (type) {
		case 1:
			layoutId=R.layout.home_item_grid1;
			break;
    	case 3:
    		layoutId=R.layout.home_item_grid3;
			break;
    	case 4:
    		layoutId=R.layout.home_item_grid4;
			break;
		}
 		// Inflated without a parent; the layout params are supplied when the view is added at the
 		// end.
 		View view=LayoutInflater.from(getActivity()).inflate(layoutId,null,false);
 		final ItemHolder h=new ItemHolder(view);
  		
  		final String title=json.isNull("title")?"":json.getString("title");
		// The null checks let a section layout leave out this view.
		if(h.tv_title!=null)
		h.tv_title.setText(title);
		// A missing or empty title hides the whole header row.
		if(TextUtils.isEmpty(title) && h.ll_head!=null){
			h.ll_head.setVisibility(View.GONE);
		}
 
		if(h.tv_subtitle!=null && !json.isNull("subtitle"))
			h.tv_subtitle.setText(json.getString("subtitle"));
		
		// With no "rightbutton" the button is hidden. Otherwise its "title" is required, and a
		// click opens toIntent only when "actname" is present.
		if(h.tv_rightButton!=null){
			if(json.isNull("rightbutton")){
				h.tv_rightButton.setVisibility(View.GONE);
			}
			else{
				h.tv_rightButton.setVisibility(View.VISIBLE);
				final JSONObject r=json.getJSONObject("rightbutton");
				h.tv_rightButton.setText(r.getString("title"));
				if(!r.isNull("fontColor")){
					h.tv_rightButton.setTextColor(Color.parseColor(r.getString("fontColor")));
				}
				if(!r.isNull("actname")){
					h.tv_rightButton.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							try {
								Intent intent=toIntent(r);
								if(intent!=null){
									startActivity(intent);
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
					});
				}
			}
		}
		
		// A footer shows and becomes clickable only when its title is non-empty; with an empty
		// title its visibility is whatever the layout declares.
		if(h.ll_footer!=null){
			if(json.isNull("footer")){
				h.ll_footer.setVisibility(View.GONE);
			}
			else{
				final JSONObject footer=json.getJSONObject("footer");
				if(footer!=null){
					final String s=footer.isNull("title")?"":footer.getString("title");
					if(!TextUtils.isEmpty(s)){
						h.tv_footer.setText(s);
						h.ll_footer.setVisibility(View.VISIBLE);
						h.tv_footer.setOnClickListener(new OnClickListener() {
							
							@Override
							public void onClick(View v) {
								try {
									Intent intent=toIntent(footer);
									if(intent!=null){
										startActivity(intent);
									}
								} catch (JSONException e) {
									e.printStackTrace();
								}
								
							}
						});
					}
					
				}
				else{
					h.ll_footer.setVisibility(View.GONE);
				}
			}
		}
		
		
  		// "items" is required: if it is missing the exception escapes before addView, so the
  		// section is left out entirely.
  		final HomeItemAdapter adapter=new HomeItemAdapter(context, json.getJSONArray("items"));
  		adapter.setValues(defValues);
		// Absent values are passed as 0 and "" for the adapter to treat as unset.
		adapter.setFontSize(json.isNull("itemFontSize")?0:json.getInt("itemFontSize"));
		adapter.setFontColor(json.isNull("itemFontColor")?"":json.getString("itemFontColor"));
		// itemLayout is looked up by resource name at run time; getIdentifier returns 0 for an
		// unknown name, which falls back to home_item0.
		String _layout=json.isNull("itemLayout")?"":json.getString("itemLayout");
 		int _layoutId=0;
		if(!TextUtils.isEmpty(_layout))
			_layoutId=getResources().getIdentifier(_layout,"layout",context.getPackageName());	
  		
 		if(_layoutId<=0)
			_layoutId=R.layout.home_item0;
		adapter.setLayoutId(_layoutId);
		adapter.setAutoBackground(false);
		h.gridView1.setAdapter(adapter);
		// Clicks are routed in this order: an item with action "handleMessage" (only method 2001
		// acts, switching to the tab in args "index"), then an item with a plugin, then the
		// adapter's intent when it is non-null.
		h.gridView1.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				HomeItemAdapter a=(HomeItemAdapter)parent.getAdapter();
				EItem item=a.getItem(position);
				if(!TextUtils.isEmpty(item.action) && item.action.equalsIgnoreCase("handleMessage")){
					Bundle args=a.getArgs(position);
					int method=0;
					if(args.containsKey("method")) method= args.getInt("method");
					if(method==2001){
						context.tabAdapter.SetIndex(args.getInt("index"));
					}
				}
				else if(!TextUtils.isEmpty(item.plugin)){
					toPlugin(item);
				}
				else{
					Intent intent=a.getIntent(position);
					if(intent!=null) {startActivity(intent);}
				}
			}
		});
 		LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		// marginTop is given in dp and converted with Fetch.dip2px; without it the section has no
		// top margin.
		if(!json.isNull("marginTop")) lp.setMargins(0, Fetch.dip2px(context, json.getInt("marginTop")), 0, 0);
		// Sections are appended in array order below any already present.
		holder.llitems.addView(view,lp);
   	}
	
	/**
	 * Copies each non-null value of the item's JSON "args" into the link as is, without
	 * conversion. doLink then runs the plugin because the plugin is set, but only if actname is
	 * non-empty; otherwise it falls back to the link's url.
	 */
	public  void toPlugin(EItem item) {
    	Link link =new Link();
    	link.setPlugin(item.plugin);
    	link.setActivityName(item.actname);
    	link.setArgs(new HashMap<String, Object>());
    	if(item.json!=null && !item.json.isNull("args")){
			try {
				JSONObject args=item.json.getJSONObject("args");
				Iterator<?> it = args.keys();
				while(it.hasNext()){
					String name=it.next().toString();
					Object obj=args.get(name);
					if(obj!=null){
						link.getArgs().put(name, obj);
			    	}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
    	doLink(link);
    }
	/**
	 * Icons are sized at 48 dp. If the asset cannot be read, the grid keeps its previous data.
	 */
	private void InitPage(){
		adapter1.setIconSize( IntegerUtils.dip2px(context, 48));
		List<Link> list=new ArrayList<Link>();
		AssetUtils asset = AssetUtils.getInstance(context);
        Type t=new TypeToken<List<Link>>(){}.getType();
		try {
            list=(List<Link>)JsonUtils.fromJson(asset.getString("home_item2.json"), t);
        	adapter1.setData(list);
		} catch (IOException e) {
			e.printStackTrace();
		}         	
	}
	/**
	 * The "userentry" request only controls the web view and answers later. The grid, tips and
	 * sections below are built at once, whatever the network result.
	 */
	public void Init() {
		if(this.holder!=null){
				RequestParams data=new RequestParams();
				data.put("method", "userentry");
				data.put("userid", app.getUserid());
				httpUtils.get(new Api("get",com.mellatra.Config.getApiUrl()+"activity"), data, new ResponseHandler(){
					@Override
					public void onSuccess(Response response, String responseBody) {
						if(response.getCode()==200){
							// The web view is shown only when the custom field "isopen" is "1";
							// any other value, or a non-200 code, hides it.
							if(response.getCustom("isopen", "0").equalsIgnoreCase("1")){
								holder.ll_webView1.setVisibility(View.VISIBLE);
								// "height" is in dp; 0 or missing keeps the layout's own height.
								int h=Integer.parseInt(response.getCustom("height", "0"));
								if(h>0){
									LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,Fetch.dip2px(getActivity(), h));
									holder.ll_webView1.setLayoutParams(lp);
								}
								// The bridge is removed before it is added again, so each response
								// installs one RemoteInvokeService bound to the current
								// "activity_entry" uri.
								holder.webView1.removeJavascriptInterface("app_lawyer");
								holder.webView1.addJavascriptInterface(new RemoteInvokeService(getActivity(),holder.webView1,response.getApiUri("activity_entry")), "app_lawyer");
								UrlHelper url=new UrlHelper(response.getApiUri("activity_entry"));
								// The user id is added to the entry URL's query before loading.
								url.AddParams("userid", app.getUserid());
								holder.webView1.loadUrl(url.toString());
								Log.d(tag,url.toString());
							}
							else{
								holder.ll_webView1.setVisibility(View.GONE);
							}
						}
						else{
							holder.ll_webView1.setVisibility(View.GONE);
						}
					}
				});
			InitPage();
			showTipMsg();
    		// Sections come from the local json loaded in onCreate, not from the network.
    		if(json!=null){
            for (int i = 0; i < json.length(); i++) {
				try {
					Init(json.getJSONObject(i));
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}}
		}
	}
	/**
	 * Without the "user_config_v1" item nothing changes. The tips block runs when "shownote" is
	 * true and the notice block when "showprranking" is true. If reading "shownote" throws, both
	 * flags stay false and both blocks run.
	 */
	private   void showTipMsg(){
    	EConfig c=Config.getInstance(getActivity()).getItem("user_config_v1");
		if(c!=null){
      		boolean shownote=false;
      		boolean showbottom=false;
    		try {showbottom= !c.getBoolean("shownote");shownote= !c.getBoolean("showprranking");} catch (JSONException e1) {e1.printStackTrace();}
      		if(!showbottom){	  Helper.Debug(tag, "显示通知");
      			// Reads the stored message with data type 4 and message type 123, one of the pairs
      			// MessageHandler reacts to.
      			EChatMessage  msg=this.chatMessage.getItem(4, 123, 0L);
      			if(msg!=null){
      				this.holder.ll_top_tips.setVisibility(View.VISIBLE);
      				this.holder.tv_top_tips.setText(msg.Body);
      				String url="";
      				if(msg.Data!=null){
      					try {
  							if(!msg.Data.isNull("url"))
  								url=msg.Data.getString("url");
  							if(!msg.Data.isNull("righttext"))
  								this.holder.tv_top_tips_btn.setText(msg.Data.getString("righttext"));
   							// The button's tag is "righturl" when present, otherwise "url"; the
   							// text's tag is always "url", or "" when absent. onClick opens these
   							// tags. With no Data at all, the button keeps its previous tag.
   							if(!msg.Data.isNull("righturl"))
  								this.holder.tv_top_tips_btn.setTag(msg.Data.getString("righturl"));
  							else
  								this.holder.tv_top_tips_btn.setTag(url);
  						} catch (JSONException e) {
  							e.printStackTrace();
  						}
      				}
      				this.holder.tv_top_tips.setTag(url);
      			}else{
      				this.holder.ll_top_tips.setVisibility(View.GONE);
      			}
      		}
      		if(!shownote){Log.i(tag, "shownote");
      			// Type 125 feeds the notice strip; a missing message hides it.
      			EChatMessage  msg=this.chatMessage.getItem(4, 125, 0L);
      			if(msg!=null){
      				this.holder.ll_notice.setVisibility(View.VISIBLE);
      				this.holder.tv_notice.setText(msg.Body);
      				String url="";
      				if(msg.Data!=null){
      					try {
  							if(!msg.Data.isNull("url"))
  								url=msg.Data.getString("url");
  						} catch (JSONException e) {
  							e.printStackTrace();
  						}
      				}
      				// The tag is "" when Data or "url" is missing, and onClick then ignores the
      				// tap.
      				this.holder.tv_notice.setTag(url);
      			}else{ Log.e(tag, "note msg is null");
      				this.holder.ll_notice.setVisibility(View.GONE);
      			}
      		}
    	}
	}
	@Override
	public void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// requestCode is the grid position passed to startActivityForResult in onItemClick, so a
		// successful login opens the link that was tapped. The range check ignores codes outside
		// the adapter.
		if(requestCode>=0 && resultCode==Activity.RESULT_OK && requestCode<adapter1.getCount()){
			Link item=adapter1.getItem(requestCode);
			doLink(item);
		}
		return;
	}
	/**
	 * The weak reference keeps the app's handler registry from holding the fragment. A typed
	 * EChatMessage with data type 4 and message type 123 to 126, or a plain message whose "Method"
	 * is 123 to 126, redraws the tips; anything else is ignored.
	 */
	static class MessageHandler extends Handler {
		WeakReference<CopyOfFragmentIndex> mActivity;

		MessageHandler(CopyOfFragmentIndex activity) {
			mActivity = new WeakReference<CopyOfFragmentIndex>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			CopyOfFragmentIndex activity = mActivity.get();
			if(msg.obj!=null && msg.obj instanceof  EChatMessage){
				Fetch.Debug(tag, "收到推送对象");
				final EChatMessage model=(EChatMessage)msg.obj;
				if(model.DataType==4 &&
							(model.MsgType==123
							||model.MsgType==124
							||model.MsgType==125
							||model.MsgType==126
							))
				{
					activity.showTipMsg();
				}
			}
			else{
         		// getInt returns 0 when "Method" is absent, which matches no case.
         		int Method = msg.getData().getInt("Method");
         		Log.d(tag, "收到消息 method="+Method);
        		switch (Method) {  
          		case 123:
          		case 124:
          		case 125:
          		case 126:
          			activity.showTipMsg();
          			break;
          		}
			}
             
		}
	}
	
    /**
     * Created in onCreateView after onCreate, so adapter1 and config already exist when the
     * constructor uses them. It also sets up the guide strip from "user_config_v1".
     */
    class ViewHolder {
		ListView listView1;
		TextView tip1;
		private MyGridView myGridView1;
		private  WebView webView1;
		private  TextView tv_notice;
		private   View ll_notice;
		private   View ll_webView1;
		LinearLayout ll1;
		LinearLayout llitems;

		View rl_guide;
		private String phone="";
		String phoneBody="";
		@SuppressLint("SetJavaScriptEnabled")
		public ViewHolder( View v) {
			ll_webView1=(View)ViewUtils.findViewById(v,R.id.ll_webView1);
			webView1=(WebView)ViewUtils.findViewById(v,R.id.webView1);
			// Enables JavaScript, form saving and DOM storage, and prefers cached pages over the
			// network.
			webView1.getSettings().setJavaScriptEnabled(true);
			webView1.getSettings().setSaveFormData(true);
			webView1.getSettings().setDomStorageEnabled(true);
			webView1.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
			tv_notice=(TextView)ViewUtils.findViewById(v,R.id.tv_notice);
			tv_notice.setOnClickListener(CopyOfFragmentIndex.this);
			ll_notice=(View)ViewUtils.findViewById(v,R.id.ll_notice);
			myGridView1=(MyGridView)ViewUtils.findViewById(v,R.id.myGridView1);
			myGridView1.setAdapter(adapter1); 
			myGridView1.setOnItemClickListener(CopyOfFragmentIndex.this);
		 	ll1=(LinearLayout)v.findViewById(R.id.ll1);
			llitems=(LinearLayout)v.findViewById(R.id.llitems);
			rl_guide=v.findViewById(R.id.rl_guide);
			tv_guide=(TextView)v.findViewById(R.id.tv_guide);
			tv_guide_title=(TextView)v.findViewById(R.id.tv_guide_title);
			tv_top_tips=(TextView)v.findViewById(R.id.tv_top_tips);
			tv_top_tips.setOnClickListener(CopyOfFragmentIndex.this);
			tv_top_tips_btn=(TextView)v.findViewById(R.id.tv_top_tips_btn);
			tv_top_tips_btn.setOnClickListener(CopyOfFragmentIndex.this);
			ll_top_tips=v.findViewById(R.id.ll_top_tips);
			// The built-in JSON is used only when config has no "user_config_v1".
			JSONObject json=config.getJSONObject("user_config_v1");
			if(json==null){
				try {
					json=new JSONObject("{\"Telephone\":\"0000-00000000\",\"ServiceTime\":\"客服时间：周一至周日 9:00-18:00\",\"WelcomeVer\":2,\"AcceptTimeout\":24,\"ProcessTimeout\":5,\"RepushTimeout\":5,\"ServiceTimeout\":60,\"IsProuductExperience\":1,\"Discount\":1,\"IntegralRate\":10,\"ShopServiceTitle\":\"人工客服\",\"ShopServicePhone\":\"0000-00000000\",\"ShopServiceDescription\":\"\",\"ShopServiceCallTitle\":\"现在拨打人工客服咨询电话.\"}");
				} catch (JSONException e) {
					e.printStackTrace();
				} 
			}
			if(json!=null){
				try {
					String ti=json.isNull("ShopServiceDescription")?"":json.getString("ShopServiceDescription");
					// A missing guide_title falls back to a default text, so the strip becomes
					// visible unless the key is present and empty.
					String tc=json.isNull("guide_title")?"人工客服":json.getString("guide_title");
					phone=json.isNull("ShopServicePhone")?"":json.getString("ShopServicePhone");
					phoneBody=json.isNull("ShopServiceCallTitle")?"":json.getString("ShopServiceCallTitle");
					if(!TextUtils.isEmpty(ti)){
						tv_guide.setText(ti);
						tv_guide.setVisibility(View.VISIBLE);
					} else{
						tv_guide.setVisibility(View.GONE);
					}
					if(!TextUtils.isEmpty(tc)){
						tv_guide_title.setText(tc);
						tv_guide_title.setVisibility(View.VISIBLE);
						rl_guide.setVisibility(View.VISIBLE);
					} else
						tv_guide_title.setVisibility(View.GONE);

				} catch (JSONException e) {
					e.printStackTrace();
				}
				rl_guide.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						 // An empty phone makes the tap do nothing. In the dialog only the left
						 // button dials; ACTION_CALL needs the CALL_PHONE permission.
						 if(!TextUtils.isEmpty(phone)){
							 
							 	Alert.create(context, getString(R.string.making_calls_title), Html.fromHtml(phoneBody), false, new Alert.OnClickListener() {
										@Override
										public void onLeftClick(Alert sender, View v) {
											sender.dismiss();
										 	if(v.getId()==R.id.left_button)
										 	{
												Intent phoneIntent = new Intent("android.intent.action.CALL", Uri.parse("tel:"+phone));
												startActivity(phoneIntent);
												sender.dismiss();
										 	}
										}
			
										@Override
										public void onRightClick(Alert sender, View v) {
											sender.dismiss();
										}
	                    	 	}).show();
						}
					}
				});
			}
		}
		private TextView tv_guide;
		private  TextView tv_guide_title;
		TextView tv_top_tips;
		TextView tv_top_tips_btn;
		View ll_top_tips;
	}
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// getUserID() below 1 means no one is logged in; a link that needs login goes to
		// LogonActivity first, with the position as the request code.
		Link item=(Link) parent.getItemAtPosition(position); 
		if(app.getUserID()<1 && item.isNeedLogin()){
			Intent intent=new Intent(getActivity(),LogonActivity.class);
			intent.putExtra("callback", 1);
			startActivityForResult(intent, position);
			return;
		}
		else{
			Log.d(tag, JsonUtils.toJson(item));
		}
		// Ids 11334, 993 and 996 are handled here: 993 dials the service phone read by ViewHolder,
		// and any other id goes to doLink.
		switch (item.getId()) {
			case 11334:
				showMessage("敬请期待");
				break;
            case 993:
                Intent phoneIntent = new Intent("android.intent.action.CALL", Uri.parse("tel:"+holder.phone));
                startActivity(phoneIntent);
                break;
			case 996:
				Fetch.getUMSocialService(getActivity(),this.getString(R.string.app_name),"","",0)
						.openShare(getActivity(), false);
				break;
			default:
				doLink(item);
		}
	}
	/**
	 * An activity name without a plugin starts an explicit intent through the host activity, so
	 * its result returns to the activity with the link id as the code. With a plugin it runs
	 * app.RunPlugins. Without an activity name it opens the url, and with neither it does nothing.
	 */
	private void doLink(Link item){
 		defValues.put("userid", app.getUserid());
		item.setValues(defValues);
		if(!TextUtils.isEmpty(item.getActivityName())){
			if(TextUtils.isEmpty(item.getPlugin())){
				Intent intent=new Intent();
				intent.setClassName(context, item.getActivityName());
				if(item.getBundle()!=null)
					intent.putExtras(item.getBundle());
 	    		context.startActivityForResult(intent, item.getId());}
			else
				app.RunPlugins(item.getPlugin(),item.getActivityName(),item.getBundle());
		}
		else if(!TextUtils.isEmpty(item.getUrl())){
 			doOpenUrl(item.getUrl(),item.isUseCache());
 		}
	}
	/**
	 * Any of these lookups may be null when the section layout lacks that view, which is why
	 * Init(JSONObject) checks them.
	 */
	class ItemHolder{
		private GridView gridView1;
		private TextView tv_rightButton,tv_title,tv_subtitle,tv_footer;
		private View ll_footer,ll_head;
		public ItemHolder(View v){
			tv_rightButton=(TextView)v.findViewById(R.id.tv_rightButton);
			tv_title=(TextView)v.findViewById(R.id.tv_title);
			tv_subtitle=(TextView)v.findViewById(R.id.tv_subtitle);
			gridView1=(GridView)v.findViewById(R.id.gridView1);
			ll_footer=v.findViewById(R.id.ll_footer);
			tv_footer=(TextView)v.findViewById(R.id.tv_footer);
			ll_head=v.findViewById(R.id.ll_head);
		}
	}

	/**
	 * The tags hold the URLs set by showTipMsg; a null or empty tag makes the tap a no-op.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tv_notice:
		case R.id.tv_top_tips:
		case R.id.tv_top_tips_btn:
			if(v.getTag()!=null && !TextUtils.isEmpty(v.getTag().toString()))
				doOpenUrl(v.getTag().toString());
			break; 
		default:
			break;
		}	}
}
