/*
 * Shows a payment page built from a server description and takes the user through paying. onCreate
 * registers a broadcast receiver and loads the description named by the "entry" intent extra, and
 * DataBind fills the header, an order form of radio lists and text inputs, and the payment
 * platform list. Pressing the button sends the form values and the chosen platform to the order
 * API. It then either reads the outcome straight from the reply (platform 1) or hands a Pay to the
 * Alipay or WeiXin service (platforms 3 and 6). Results from the service callback, its handler or
 * the broadcast all end in onPay, which runs the configured success action and closes the page.
 */
package com.mellatra.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.markupartist.android.widget.ActionBar;
import com.umeng.socialize.utils.Log;
import com.mellatra.core.EntryUtils;
import com.mellatra.core.adapter.PaymentPlatformAdapter;
import com.mellatra.core.domain.Pay;
import com.mellatra.core.domain.PaymentPlatform;
import com.mellatra.core.interfaces.OnSelectedListener;
import com.mellatra.core.protocol.Api;
import com.mellatra.core.protocol.PayResultHandler;
import com.mellatra.core.protocol.RequestParams;
import com.mellatra.core.protocol.Response;
import com.mellatra.core.protocol.ResponseHandler;
import com.mellatra.core.service.PayService;
import com.mellatra.core.service.impl.PayServiceAlipayImpl;
import com.mellatra.core.service.impl.PayServiceWeiXinImpl;
import com.mellatra.core.util.IntentUtils;
import com.mellatra.core.util.JsonUtils;
import com.mellatra.core.util.ViewUtils;
import com.mellatra.core.widget.MyListView;
import com.mellatra.lawyer.lib.R;

import java.lang.ref.WeakReference;
import java.lang.reflect.Type;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PayActivity extends BaseActivity implements View.OnClickListener {
	private LayoutInflater inflater;
	
	private ViewHolder holder;
	private PaymentPlatformAdapter paymentAdapter;
	private OrderAdapter orderAdapter;
	private OnSelectedListener onSelectedListener;
	private PayService payService;	
	private PayReceiver payReceiver;
	/**
	 * Last parsed entry description; it is null until initEntry's reply arrives, and onClick
	 * checks for that before submitting.
	 */
	private Result result;
	private String entry;
	private String tag = PayActivity.class.getSimpleName();
	
	/**
	 * Index of the platform last picked in paymentAdapter; it starts at 0 and is re-applied each
	 * time DataBind refills the platform list.
	 */
	private int paymentPlatformIndex;
	/**
	 * Formats cent amounts divided by 100 with grouping and two decimals, e.g. 123456 cents gives
	 * 1,234.56.
	 */
	private DecimalFormat df=new DecimalFormat("###,##0.00");
	/**
	 * One RadioAdapter per radio field name, created when that field's row is first built and kept
	 * so a rebuilt row shows the same selection; OrderAdapter.getData reads the chosen values from
	 * here.
	 */
	private HashMap<String, RadioAdapter> radioAdapters = new HashMap<String, RadioAdapter>();
	
	class ViewHolder {
		private TextView tv_title,tv_subtitle,tv_price;
		private Button button1;
		private View ll_title;
		private ActionBar actionBar;
		private MyListView myListView1,myListView2;
		/**
		 * Needs orderAdapter and paymentAdapter to exist already, since both lists get their
		 * adapters here; onCreate builds them first.
		 */
		public ViewHolder(View v){
			actionBar=(ActionBar)ViewUtils.findViewById(v, R.id.actionBar1);
			actionBar.setHomeAction(new BackAction());
						
			tv_title=(TextView) ViewUtils.findViewById(v, R.id.tv_title); 
			tv_subtitle=(TextView) ViewUtils.findViewById(v, R.id.tv_subtitle); 
			tv_price=(TextView) ViewUtils.findViewById(v, R.id.tv_price); 
			ll_title =v.findViewById(R.id.ll_title); 
			
			myListView1=(MyListView)ViewUtils.findViewById(v, R.id.myListView1);
			myListView1.setAdapter(orderAdapter);
			
			myListView2=(MyListView)ViewUtils.findViewById(v, R.id.myListView2);
			myListView2.setAdapter(paymentAdapter);
			
			button1=(Button)ViewUtils.findViewById(v, R.id.button1);
			button1.setOnClickListener(PayActivity.this);
		}
	}
	
	/**
	 * Entry description; amount is in cents, and onsuccess says what to do after a successful
	 * payment.
	 */
	class Result {
		private int error ;
		private String title,subtitle,intro,page_title,message;
		private Long amount,usermoney ;
		private float  discount;
		private List<PaymentPlatform> PaymentPlatform;
		private Order order;
		private boolean need_login;
		private Success onsuccess ;
		
		private String version ;		
	}
	
	/**
	 * Type "openurl" uses url; type "open" starts class_name with args copied into a Bundle.
	 */
	class Success {
		private String type,url,class_name;
		private Map<String, Object> args;
	}

	
	class Order {
		private String api;
		private List<FormData> data;		
	}
	

	/**
	 * One form row: type "radio" uses options, and type "input" keeps the typed text in value;
	 * name is the request parameter key.
	 */
	class FormData {
		private String type,name,title,subtitle,value;		
		private Long price;
		private List<FormItem> options;	
	} 
	
	class FormItem {
		private String value,title,subtitle;
		private boolean selected;
		private String icon,icon_url;
		private Long price;
	}
	
	/**
	 * Reply to the order submit; amount is in cents, and status is tested as a bit set for
	 * platform 1.
	 */
	class SubmitResult {
		private int error,status;
		private String message,goods_name,notify_url,order_num,return_url;
		private Long amount;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pay_activity);
		
		inflater= LayoutInflater.from(this);		
		orderAdapter=new OrderAdapter();
		// Remembers the picked platform index so DataBind can restore it after reloading.
		paymentAdapter=new PaymentPlatformAdapter(this,new OnSelectedListener() {
			@Override
			public void OnSelected(Object sender, int position) {
				paymentPlatformIndex=position;
			}
		});
		// Listener for RadioAdapter.setSelect; it does nothing, so picking an option only changes
		// its selected flag.
		this.onSelectedListener=new OnSelectedListener() {
			@Override
			public void OnSelected(Object sender, int position) {
			}
		};
		
		//注册广播消息接收者
		payReceiver = new PayReceiver();
		IntentFilter filter = new IntentFilter();
		// The action is the package name with PAY_RESULT appended directly, with no separator; a
		// sender must build the same string.
		filter.addAction(getPackageName() + "PAY_RESULT");
		registerReceiver(payReceiver, filter);
		// Built after the adapters and the content view, because the holder looks up views in the
		// decor view and attaches both adapters.
		holder=new ViewHolder(getWindow().getDecorView());
        setEntry(IntentUtils.getString(getIntent(), "entry"));
        initEntry();		
	}
		
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Pairs with registerReceiver in onCreate.
		unregisterReceiver(payReceiver);
	}
    private void initEntry() {
		RequestParams data=new RequestParams();
		data.put("userid", app.getUserid());
		
		// Loads the description for the current entry. On success the reply is parsed and bound;
		// if parsing throws, result keeps its previous value and the exception is only printed.
		httpUtils.get(new Api("get",getEntry()), data,new ResponseHandler() {
			
			@Override
			public void onSuccess(Response response, String responseBody) {
				Log.d(tag, responseBody);
				try {
					result= JsonUtils.fromJson(responseBody, Result.class);					
					DataBind(result);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});		
	}

	private void DataBind(Result bean){
    	// The error check comes first, then the login check; title, form and platform list are
    	// bound only when neither applies. With error set, result.message is shown, which is the
    	// same object as bean when called from initEntry.
    	if (bean.error!=0) {
			showMessage(result.message);
		} else if (bean.need_login && app.getUserid()<1) {
			// A guest (userid below 1) on an entry that needs login is sent to the login screen,
			// and this page closes.
			EntryUtils.getInstance(this).toLogin(1);
			finish();
		} else {
			holder.actionBar.setTitle(android.text.TextUtils.isEmpty(bean.page_title)?"在线支付":bean.page_title);			
			holder.tv_title.setText(bean.title);
			holder.tv_title.setVisibility(android.text.TextUtils.isEmpty(bean.title)?View.GONE:View.VISIBLE);
			holder.tv_subtitle.setText(bean.subtitle);
			holder.tv_subtitle.setVisibility(android.text.TextUtils.isEmpty(bean.subtitle)?View.GONE:View.VISIBLE);
			// amount is in cents, so 990 is shown as ￥9.90 with the figure in orange.
			if (bean.amount>0) {
				holder.tv_price.setText(Html.fromHtml(String.format("￥<font color=\"%1$s\">%2$s</font>","#ff8800",df.format(bean.amount/100f)))); 
			}
			holder.tv_price.setVisibility(bean.amount<1?View.GONE:View.VISIBLE);
			// The whole header block hides only when there is no amount, no title and no subtitle.
			if (bean.amount<1 && android.text.TextUtils.isEmpty(bean.title) && android.text.TextUtils.isEmpty(bean.subtitle)) {
				holder.ll_title.setVisibility(View.GONE);
			} else {
				holder.ll_title.setVisibility(View.VISIBLE);
			}
			if (bean.order!=null && bean.order.data!=null && bean.order.data.size()>=1) {
				holder.myListView1.setVisibility(View.VISIBLE);
				orderAdapter.setData(bean.order.data);
			} else {
				holder.myListView1.setVisibility(View.GONE);
			}
		
			// The platform list comes from the same reply and is bound even when the order form is
			// empty.
			paymentAdapter.setData(result.PaymentPlatform);
			paymentAdapter.setSelect(paymentPlatformIndex);	
		}
	}



	public String getEntry() {
		return entry;
	}


	public void setEntry(String entry) {
		this.entry = entry;
	}
	@Override
	public void onClick(View v) {
		// Only the button is wired to this listener; submitting needs a loaded description with at
		// least one form row.
		if (result!=null && result.order!=null && result.order.data!=null && result.order.data.size()>=1) {
			doSubmit();
		}
	}	

    public void doSubmit() {
		RequestParams data=new RequestParams();
		data.put("userid", app.getUserid());
		// payment_type is the id of the platform selected in paymentAdapter, not its list index.
		data.put("payment_type", Integer.valueOf(paymentAdapter.getSelectId()));
		// Adds each form field by name: chosen radio values and typed input values.
		data.putAll(orderAdapter.getData());
		
		// Sent through httpUtils.get with an Api whose first argument is "post", to the path given
		// by the order's api field.
		httpUtils.get(new Api("post",result.order.api), data, new ResponseHandler() {
			@Override
			public void onSuccess(Response response, String responseBody) {
				Log.d(tag, responseBody);
				try {										
					PaymentPlatform item=paymentAdapter.getSelectd();
					SubmitResult res= JsonUtils.fromJson(responseBody, SubmitResult.class);
					Pay bean=new Pay();
					// Platform 1 is settled by the server. Success needs error 0 and bit 1024 set
					// in status: status 1025 passes since 1025|1024 is 1025, while status 1 gives
					// 1025 and fails.
					if (item.getId().intValue()==1) {
						bean.setMessage(res.message);
						bean.setSuccess(res.error==0 && ((1024 | res.status) ==res.status ));
						PayActivity.this.onPay(bean);						
					} else {
						// Total amount is converted from cents (1999 becomes 19.99), while total
						// fee stays in cents.
						bean.setTotalAmount(res.amount/100f);
						bean.setTotalFee(res.amount);
						bean.setGoodsName(res.goods_name);
						bean.setOrderNo(res.order_num);
						bean.setPayNotifyUrl(res.notify_url);
						bean.setPayReturnUrl(res.return_url);
						bean.setDescription(res.goods_name);
						if (item!=null) {
							bean.setPartnerid(item.getPartnerid());
							bean.setSellerid(item.getSellerid());
							bean.setPrivateKey(item.getPrivateKey());
						}
						// Only ids 3 and 6 start a payment service; for any other id the Pay is
						// built and nothing more happens.
						switch (item.getId()) {
						case 3:
							payService=PayServiceAlipayImpl.getInstance(PayActivity.this);
							payService.AsyncPay(bean,payResultHandle);
							break;
						case 6:
							payService=PayServiceWeiXinImpl.getInstance(PayActivity.this);
							payService.AsyncPay(bean,payResultHandle);
							break;
						default:
							break;
						}						
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});		
	}	

	/**
	 * Pays a ready-made Pay through the Alipay service whatever platform is selected; results come
	 * back through payResultHandle.
	 */
	public void doPay(Pay bean) {
		payService=PayServiceAlipayImpl.getInstance(this);
		payService.AsyncPay(bean,payResultHandle);
	}
	
	/**
	 * Created along with the activity, so its messages run on the thread that built the activity.
	 */
	private PayHandler payHandler=new PayHandler(this);	
	static class PayHandler extends Handler{
		/**
		 * A weak reference, so a queued message does not keep a closed activity in memory.
		 */
		WeakReference<PayActivity> fragment;
		public PayHandler(PayActivity fragment){
			this.fragment=new WeakReference<PayActivity>(fragment);
		}	
		@Override
		public void handleMessage(Message msg) {
			Pay bean = (Pay) msg.obj;
			fragment.get().onPay(bean);
		}
	}
	
	/**
	 * Callback given to the pay services. onPay goes through payHandler so the result is handled
	 * on the handler's thread whatever thread the service reports from, while onFailure shows the
	 * error directly.
	 */
	private PayResultHandler  payResultHandle=new PayResultHandler() {
		@Override
		public void onPay(Pay bean) {
			Log.d(tag, JsonUtils.toJson(bean));			
			Message msg=new Message();
			msg.obj=bean;
			payHandler.sendMessage(msg);
		}

		@Override
		public void onFailure(Pay bean) {
			showError(bean.getMessage());
		}
	};
	class OrderAdapter extends BaseAdapter {
		List<FormData> data=new ArrayList<FormData>();
		public OrderAdapter(){
			
		}
		/**
		 * Radio values come from radioAdapters, so only radio fields whose row has been built
		 * contribute, and one with nothing selected sends an empty string. Every other type sends
		 * its name and value, including types shown as empty rows.
		 */
		public RequestParams getData() {
			RequestParams data=new RequestParams();	
			for (String key: radioAdapters.keySet()) {
				RadioAdapter adapter = radioAdapters.get(key);
				data.put(key,adapter.getSelectValue());
			}			
			for (FormData item: this.data) {
				if (!item.type.equalsIgnoreCase("radio")) {
					data.put(item.name, item.value);
				}				
			}
			return data;
		}
		
		public void setData(List<FormData> data) {
			// Copies the rows into the adapter's own list rather than keeping the caller's list.
			this.data.clear();
			this.data.addAll(data);
			this.notifyDataSetChanged();
		}
		@Override
		public int getCount() {
			return data.size();
		}
		@Override
		public FormData getItem(int position) {
			return data.get(position);
		}
		@Override
		public long getItemId(int position) {
			// Ids are not used; every row reports 0.
			return 0;
		}
		class RadioHolder {
			private String name;
			private MyListView myListView1;
			private View bottom_line;
			
			public RadioHolder(View v,FormData item,int position){				
				myListView1=(MyListView)ViewUtils.findViewById(v, R.id.myListView1);
				RadioAdapter adapter;
				// Reuses the field's adapter, keyed by name, so a recycled or rebuilt row keeps
				// its selection; fields sharing a name share the first one's options.
				if (radioAdapters.containsKey(item.name)) {
					adapter=radioAdapters.get(item.name);
				} else {
					adapter=new RadioAdapter(item.options);
					radioAdapters.put(item.name, adapter);
				}
				myListView1.setAdapter(adapter);
				bottom_line=v.findViewById(R.id.bottom_line);
				
				v.setTag(this);
				DataBind(item,position);
			}
			
			public void DataBind(FormData item,int position) {
				// The last row hides its divider.
				if(position>=getCount()-1){//隐藏分隔线
					bottom_line.setVisibility(View.GONE);
				} else {//显示分隔线
					bottom_line.setVisibility(View.VISIBLE);
				}
			}
		}
	class TextHolder {
			private TextView tv_title;
			private EditText editText1;
			private View bottom_line;
			
			public TextHolder(View v,FormData item,int position){				
				tv_title=(TextView)ViewUtils.findViewById(v, R.id.tv_title);
				editText1=(EditText)ViewUtils.findViewById(v, R.id.editText1);
				// Writes typed text back to the FormData at the position stored in the field's
				// tag, which getData later sends.
				editText1.addTextChangedListener(new TextWatcher(){
					
					@Override
					public void onTextChanged(CharSequence s, int start,int before, int count) {
					}
					
					@Override
					public void beforeTextChanged(CharSequence s, int start,int count, int after) {
					}
					
					@Override
					public void afterTextChanged(Editable s) {
						int position=(Integer)editText1.getTag();
						getItem(position).value=s.toString();
					}
				});
				bottom_line=v.findViewById(R.id.bottom_line);
				
				v.setTag(this);
				DataBind(item,position);
			}
			
			public void DataBind(FormData item,int position) {
				tv_title.setText(item.title);
				editText1.setHint(item.subtitle);
				// The tag must be set before setText, because setText fires afterTextChanged,
				// which writes to the item at the tagged position. If it were set after, a
				// recycled field would copy the new text into the row it showed before.
				editText1.setTag(position);
				editText1.setText(item.value);
				if(position>=getCount()-1){//隐藏分隔线
					bottom_line.setVisibility(View.GONE);
				} else {//显示分隔线
					bottom_line.setVisibility(View.VISIBLE);
				}
			}
		}
		
		@Override
		public View getView(int position, View v, ViewGroup parent) {
			FormData item = getItem(position);
			// A fresh view is inflated for the row's type, and a recycled view is rebound only if
			// its holder matches that type, otherwise it is replaced. Types compare
			// case-insensitively, and any type other than radio or input gets the empty layout.
			if (v == null) {
				if (item.type.equalsIgnoreCase("radio")) {
					v=inflater.inflate(R.layout.pay_item_radio, null);
					new RadioHolder(v,item,position);
				} else if (item.type.equalsIgnoreCase("input")) {
					v=inflater.inflate(R.layout.pay_item_input, null);
					new TextHolder(v,item,position);
				} else {
					v=inflater.inflate(R.layout.empty, null);
				}
			} else {
				Object tag=v.getTag();
				if (item.type.equalsIgnoreCase("radio")) {
					if (tag instanceof RadioHolder) {
						RadioHolder holder=(RadioHolder)tag;
						holder.DataBind(item,position);											
					} else {
						v=inflater.inflate(R.layout.pay_item_radio, null);
						new RadioHolder(v,item,position);
					}
				} else if (item.type.equalsIgnoreCase("input")) {
					if (tag instanceof TextHolder) {
						TextHolder holder=(TextHolder)tag;
						holder.DataBind(item,position);											
					} else {
						v=inflater.inflate(R.layout.pay_item_input, null);
						new TextHolder(v,item,position);
					}
				} else {
					v=inflater.inflate(R.layout.empty, null);
				}
			}
			return v;
		}
		
	}
	class RadioAdapter extends BaseAdapter implements View.OnClickListener {
		private List<FormItem> list=new ArrayList<PayActivity.FormItem>() ;
		public RadioAdapter(List<FormItem> items ) {
			// Keeps the given list itself, so selected flags set here land on the FormItems in the
			// order data.
			this.list=items;
		}
		public String getSelectValue() {
			// Returns the value of the first selected option, or an empty string when none is
			// selected.
			String s="";
			for(int i=0;i<getCount();i++){
				FormItem item=getItem(i);
				if(item.selected){
					s=item.value;
					break;
				}						
			}
			return s;
		}
		@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public FormItem getItem(int position) {
			return list.get(position);
		}

		@Override
		public long getItemId(int id) {
			return 0;
		}
		
		class ItemHolder{
			private TextView tv_title,tv_subtitle,tv_price;
			private ImageView iv_icon,iv_select;
			private View bottom_line;
			public ItemHolder(View v,FormItem item,int position){
				tv_title=(TextView) ViewUtils.findViewById(v, R.id.tv_title); 
				tv_subtitle=(TextView) ViewUtils.findViewById(v, R.id.tv_subtitle); 
				tv_price=(TextView) ViewUtils.findViewById(v, R.id.tv_price); 
				iv_icon=(ImageView) ViewUtils.findViewById(v, R.id.iv_icon); 
				iv_select=(ImageView) ViewUtils.findViewById(v, R.id.iv_select); 

				// Icons are never shown in option rows.
				iv_icon.setVisibility(View.GONE);
				bottom_line=v.findViewById(R.id.bottom_line);
				DataBind(item,position);
				v.setTag(this);
			}
			
			public void DataBind(FormItem item,int position){
				tv_title.setText(item.title);
				tv_subtitle.setText(item.subtitle);				
				// price is in cents; a price of 0 or less hides the price view.
				if (item.price>0) {
					tv_price.setText("￥"+df.format(item.price/100f));
					tv_price.setVisibility(View.VISIBLE);						
				} else {
					tv_price.setVisibility(View.GONE);
				}

				iv_select.setImageResource((item.selected?R.drawable.icon_green_select:R.drawable.icon_green_unselect));
				// The row's position is kept on the select icon so onClick can find it.
				iv_select.setTag(position);
				if(position>=getCount()-1){//隐藏分隔线
					bottom_line.setVisibility(View.GONE);
				} else {//显示分隔线
					bottom_line.setVisibility(View.VISIBLE);
				}
			}
		}
		
		@Override
		public View getView(int position, View v, ViewGroup parent) {
			FormItem item=getItem(position);
			if(v==null){
				v=inflater.inflate(R.layout.pay_item_option, null);
				new ItemHolder(v, item, position);
				// The whole row handles the click, and recycled rows keep the listener set here.
				v.setOnClickListener(this);
			} else {
				((ItemHolder)v.getTag()).DataBind(item, position);
			}
			return v;
		}

		@Override
		public void onClick(View v) {
			int position= (Integer)v.findViewById(R.id.iv_select).getTag();
			setSelect(position);
		}
		/**
		 * Marks only this position as selected and clears the rest, then redraws and tells
		 * onSelectedListener.
		 */
		public void setSelect(int position) {
			for(int i=0;i<getCount();i++){
				list.get(i).selected=(i==position);
			}
			notifyDataSetChanged();
			if(onSelectedListener!=null) 
				onSelectedListener.OnSelected(this, position);
		}
	}
	public class PayReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			Bundle bundle = intent.getExtras();
			// Broadcasts without a "bean" extra are logged and ignored. Failed results are also
			// ignored here, so only successes reach onPay.
			if(!bundle.containsKey("bean")){
				Log.d(tag, "没有收到广播数据");
				return;
			}			
			Pay bean =(Pay) bundle.get("bean"); 

			if (bean.isSuccess()) {
				onPay(bean);
			}
		}
	}

	private void onPay(Pay bean){
		if (bean.isSuccess()) {
			showSuccess("支付成功");
			// After a success the page always closes. If onsuccess is set, its type, compared
			// case-insensitively, picks opening a URL or starting an activity first, and other
			// types do nothing extra.
			if (result.onsuccess!=null) {
				if (result.onsuccess.type.equalsIgnoreCase("openurl")) {
					EntryUtils.getInstance(this).doOpenUrl(result.onsuccess.url,false);
				} else if (result.onsuccess.type.equalsIgnoreCase("open")) {
					Bundle bundle = new Bundle();
					for (String key:result.onsuccess.args.keySet()) {
						// Each argument is converted on its own, so one that fails is logged and
						// skipped while the rest still go into the Bundle.
						try {
							Object obj=result.onsuccess.args.get(key);
							String val=String.valueOf(obj);
							Type valueType = obj.getClass();
							
							// The Bundle call is chosen by the value's runtime class, e.g. a Long
							// 5 goes in with putLong; any other class is stored as its string
							// form.
							if (valueType==Integer.class || valueType==int.class) {
								bundle.putInt(key, Integer.valueOf(val).intValue());
							} else if (valueType==Long.class || valueType==long.class) {
								bundle.putLong(key, Long.valueOf(val).longValue());
							} else if (valueType==Float.class || valueType==float.class) {
								bundle.putFloat(key, Float.valueOf(val).floatValue());
							} else if (valueType==Double.class || valueType==double.class) {
								bundle.putDouble(key, Double.valueOf(val).doubleValue());
							} else if (valueType==Boolean.class || valueType==boolean.class) {
								bundle.putBoolean(key, Boolean.valueOf(val).booleanValue());
							} else {
								bundle.putString(key,String.valueOf(obj));
							}
						} catch (Exception e) {
							Log.e(tag, e.getMessage());
							e.printStackTrace();
						}
					}
					// Starts the named class with the built arguments.
					app.RunActivity(result.onsuccess.class_name,bundle);
				}
			}
			finish();
		} else {
			showError(bean.getMessage());
		}		
	}
}
