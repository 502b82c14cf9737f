/*
 * Shows the order payment screen inside AddActivity. On every resume it asks the "task" API for
 * the payment platforms and a discount, then fills the platform list and shows the discounted
 * price. If the hosting activity's result carries activity products, an extra list lets the user
 * replace the price with a product's price. The pay button first submits the task through the
 * activity, then sends the user on by payment type: to an Alipay or WeiXin service, a browser or
 * web view, or straight to the order details. A payment outcome comes back through a result
 * handler relayed by a Handler, through a broadcast receiver registered in onCreate, or through
 * onActivityResult.
 */
package com.mellatra.lawyer.task;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.markupartist.android.widget.ActionBar;
import com.mellatra.Config;
import com.mellatra.activity.WebViewActivity;
import com.mellatra.core.activity.BaseFragment;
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
import com.mellatra.core.stats.StatInterface;
import com.mellatra.core.util.JsonUtils;
import com.mellatra.core.util.ViewUtils;
import com.mellatra.core.widget.MyListView;
import com.mellatra.lawyer.R;
import com.mellatra.lawyer.task.AddActivity.EProduct;
import com.mellatra.model.ETaskInfo;

import java.lang.ref.WeakReference;
import java.text.DecimalFormat;
import java.util.List;

/**
 * 支付
 */
public class PayFragment extends BaseFragment implements View.OnClickListener {
	private PayService payService;
	private ViewHolder holder;
	/**
	 * Last position reported by the platform adapter's listener; it is applied to the adapter
	 * again after each reload, so the choice survives the refetch on resume.
	 */
	private int selectIndex = 0;
	private PaymentPlatformAdapter adapter;
	private PayReceiver payReceiver;
	/**
	 * Host activity cast in onCreate; the fragment only works inside AddActivity, and every method
	 * reads and writes the shared task model through it.
	 */
	private AddActivity context;
	/**
	 * Set by ProductAdapter.setSelect and copied into the model by doPay; stays 0 until a product
	 * row is tapped.
	 */
	private int activityProductId;
	private String setting;
	private String tag = PayFragment.class.getSimpleName();
	private PayHandler payHandler = new PayHandler(PayFragment.this);

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = (AddActivity) getActivity();
		payReceiver = new PayReceiver();
		IntentFilter filter = new IntentFilter();
		// The action is the package name with "PAY_RESULT" appended and no separator; a sender
		// must build the same string to reach this receiver.
		filter.addAction(context.getPackageName() + "PAY_RESULT");
		context.registerReceiver(payReceiver, filter);
		// The listener only records the tapped position; doPay reads the choice from the adapter
		// itself through getSelectId and getSelectd.
		adapter = new PaymentPlatformAdapter(context, new OnSelectedListener() {

			@Override
			public
			void OnSelected(final Object sender, final int position) {
				selectIndex = position;
			}
		});
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.payment_activity1, container, false);
		holder = new ViewHolder(view);
		return view;
	}

	@Override
	public void onActivityCreated(final Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		Log.d(tag, "onActivityCreated");
	}

	@Override
	public void onPause() {

		super.onPause();
		Log.d(tag, "onPause");
		StatInterface.onPause();

	}

	@Override
	public void onResume() {
		super.onResume();
		Log.d(tag, "onResume");
		StatInterface.onResume(context, "订单付款界面");
		// Because this runs on every resume, coming back from a payment app or web view refetches
		// the platforms and redraws the price.
		initEntry();
	}

	/**
	 * 初始化
	 */
	private void initEntry() {
		ETaskInfo model = context.getModel();
		RequestParams data = new RequestParams();
		data.put("method", "getpaymethod");

		data.put("userid", app.getUserid());
		// "kind" and "orderType" are sent with the same model.orderType value.
		data.put("kind", model.orderType);
		data.put("orderType", model.orderType);

		// Cancelling this request closes the whole activity, not just this screen.
		GoTo(new Api("get", Config.getApi("task")), data, new ResponseHandler() {

			@Override
			public
			void onCancel() {
				context.finish();
			}

			@Override
			public
			void onSuccess(final Response response, final String responseBody) {
				Log.d(tag, responseBody);
				if (response.getCode() == 200) {

					Result result = JsonUtils.fromJson(response.getResult(), Result.class);
					// The platform list is replaced only when the payload contains one; otherwise
					// the adapter keeps its earlier rows.
					if (result != null && result.PaymentPlatform != null) {
						adapter.setData(result.PaymentPlatform);
						adapter.setSelect(selectIndex);
					}

					init(result);
				}
				else {
					showError(response.getMessage());
				}
			}
		});

	}

	private void init(final Result result) {
		ETaskInfo model = context.getModel();
		// The discount is stored on the shared model, but Price itself stays undiscounted and only
		// the label shows the product.
		model.discount = result.discount;
		Log.d(tag, JsonUtils.toJson(model));
		Log.d(tag, "price=" + model.Price);
		Log.d(tag, "discount=" + result.discount);
		DecimalFormat df = new DecimalFormat("###,###.##");
		// Example: Price 200 with discount 0.8 shows ￥160; 1234.5 with discount 1.0 shows
		// ￥1,234.5, because the pattern groups thousands and drops trailing zeros.
		holder.tv_price.setText(String.format("￥%1$s", df.format(model.Price * result.discount)));
		holder.tv_title.setText(String.format("给%1$s送心意", model.FullName));

	}

	@Override
	public void onClick(final View v) {
		switch (v.getId()) {
			case R.id.button1:
				doPay();
				break;

			default:
				break;
		}

	}

	/**
	 * Shared outcome path for the Handler relay and the broadcast receiver; on success it asks the
	 * activity to open the details with an empty argument.
	 */
	private void onPay(final Pay bean) {
		if (bean.isSuccess()) {
			showSuccess("支付成功");
			context.CallDetails("");
		}
		else {
			showError(bean.getMessage());
		}

	}

	private void doPay() {
		ETaskInfo model = context.getModel();
		// The platform id is read fresh on each tap; any value below 1 counts as no platform
		// chosen.
		model.PaymentType = adapter.getSelectId();
		if (model.PaymentType < 1) {
			showError("请选择支付方式");
		}
		else if (model.Total <= 0.00f) {
			showError("数据异常，请联系管理员.");
		}
		else {
			// The chosen product id and the model are handed back to the activity before
			// doMakeTask, so the submitted task carries them.
			model.ActivityProductID = activityProductId;
			context.setModel(model);
			// Payment starts only once the task is made; the bean is then filled from the model as
			// it stands at that point, including OrderNum and TaskID.
			context.doMakeTask(new ResponseHandler() {

				@Override
				public
				void onSuccess(final String responseBody) {
					Log.d(tag, JsonUtils.toJson(model));
					Pay bean = new Pay();
					bean.setTotalAmount(model.Total);
					// 金额换算为分
					bean.setTotalFee(Math.round(bean.getTotalAmount().doubleValue() * 100));
					bean.setGoodsName(String.format("律伴：给%1$s送心意", TextUtils.isEmpty(model.FullName) ? "律师" : model.FullName));
					PaymentPlatform item = adapter.getSelectd();
					// The notify URL and platform credentials are copied only when a platform is
					// selected; otherwise the bean is sent without them.
					if (item != null) {
						bean.setPayNotifyUrl(item.getNotify_url());
						bean.setPartnerid(item.getPartnerid());
						bean.setSellerid(item.getSellerid());
						bean.setPrivateKey(item.getPrivateKey());
					}
					bean.setOrderNo(model.OrderNum);
					// Types 1, 2 and 10 need no outside payment and go straight to the details.
					// Types 3 and 6 pass the bean to the Alipay and WeiXin service singletons,
					// with payResultHandle as the callback.
					switch (model.PaymentType) {
						case 1:
						case 2:
						case 10:// 其它
						{
							context.CallDetails("");
							break;
						}
						case 3: {

							payService = PayServiceAlipayImpl.getInstance(PayFragment.this.context);
							payService.AsyncPay(bean, payResultHandle);
							break;

						}
						case 6: {
							payService = PayServiceWeiXinImpl.getInstance(PayFragment.this.context);
							payService.AsyncPay(bean, payResultHandle);
							break;
						}
						case 4: // 得宝
						{
							// Every "{taskid}" in the platform's callback URL is replaced by the
							// task id; for example ".../pay/{taskid}" with TaskID 57 becomes
							// ".../pay/57".
							String url = item.getCallback_url().replaceAll("\\{taskid\\}", String.valueOf(model.TaskID));
							// A target of "_blank" opens the URL in another app through
							// ACTION_VIEW; any other target loads it in WebViewActivity with
							// caching off. Both start with request code 10920.
							if (item.getTarget().equalsIgnoreCase("_blank")) {
								Intent intent = new Intent();
								intent.setAction(Intent.ACTION_VIEW);
								Uri content_url = Uri.parse(url);
								intent.setData(content_url);
								startActivityForResult(intent, 10920);
							}
							else {
								Intent intent = new Intent(context, WebViewActivity.class);
								intent.putExtra("Url", url);
								intent.putExtra("UseCache", false);
								startActivityForResult(intent, 10920);
							}

						}
						default:
							break;
					}

				}
			});
		}

	}

	@Override
	public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		// The choice depends on the result code, not the request code; only 10921 shows the paid
		// message and opens the details.
		switch (resultCode) {
			case 10921:
				showMessage("支付成功");
				context.CallDetails("");
				break;

			default:
				break;
		}
		super.onActivityResult(requestCode, resultCode, data);
		Log.d(tag, "requestCode=" + requestCode + ";resultCode=" + resultCode);
	}

	private class Result {
		/**
		 * Field names match the JSON keys that JsonUtils.fromJson reads, so renaming them stops
		 * those values from being parsed.
		 */
		private List<PaymentPlatform> PaymentPlatform;
		/**
		 * Defaults to 1.0, so a response without a discount leaves the price as it is.
		 */
		private float discount = 1.0f; // 打折
	}

	class ViewHolder {

		public Button button1;
		private ActionBar actionBar;
		private TextView tv_title;
		private TextView tv_price;
		private MyListView myListView1;
		private MyListView myListView2;
		private View ll_2;

		/**
		 * Built in onCreateView, after onCreate has created the adapter it attaches to the first
		 * list.
		 */
		public ViewHolder(final View v) {
			actionBar = (ActionBar) v.findViewById(R.id.actionBar1);
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setHomeAction(new BackAction());
			actionBar.setTitle("在线支付");
			tv_title = (TextView) v.findViewById(R.id.tv_title);
			tv_price = (TextView) v.findViewById(R.id.tv_price);
			myListView1 = (MyListView) v.findViewById(R.id.myListView1);
			myListView1.setAdapter(adapter);
			myListView2 = (MyListView) v.findViewById(R.id.myListView2);
			ll_2 = v.findViewById(R.id.ll_2);
			button1 = (Button) v.findViewById(R.id.button1);
			button1.setOnClickListener(PayFragment.this);
			// The product section is shown only when the activity's result has at least one
			// activity product.
			if (context.getResult().getActivityproducts() != null && context.getResult().getActivityproducts().size() >= 1) {
				ll_2.setVisibility(View.VISIBLE);
				myListView2.setAdapter(new ProductAdapter());
			}
			else {
				ll_2.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Holds the fragment weakly, so a pending message does not keep a destroyed fragment alive.
	 * Messages run on the looper of the thread that constructed the fragment.
	 */
	static class PayHandler extends Handler {
		WeakReference<PayFragment> fragment;

		public PayHandler(final PayFragment fragment) {
			this.fragment = new WeakReference<PayFragment>(fragment);
		}

		@Override
		public void handleMessage(final Message msg) {
			Pay bean = (Pay) msg.obj;
			fragment.get().onPay(bean);
		}
	}

	// 回调
	private PayResultHandler payResultHandle = new PayResultHandler() {

		@Override
		public void onFailure(final Pay bean) {
			showError(bean.getMessage());
		}

		@Override
		public void onPay(final Pay bean) {
			Log.d(tag, JsonUtils.toJson(bean));
			Message msg = new Message();
			msg.obj = bean;
			payHandler.sendMessage(msg);

		}
	};
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Matches the registration in onCreate.
		context.unregisterReceiver(payReceiver);
	}

	/**
	 * 接收广播事件
	 *
	 */
	public class PayReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(final Context context, final Intent intent) {
			Bundle bundle = intent.getExtras();
			// An intent without a "bean" extra is only logged; a bean that reports failure is
			// ignored here, and only successes reach onPay.
			if (bundle == null || !bundle.containsKey("bean")) {
				Log.d(tag, "没有收到广播数据");
			}
			else {

				Pay bean = (Pay) bundle.get("bean");
				if (bean.isSuccess()) {
					onPay(bean);
				}

			}
		}

	}

	private class ProductAdapter extends BaseAdapter {
		/**
		 * The list returned by getActivityproducts is used directly, and the constructor inserts a
		 * placeholder row at index 0.
		 */
		private List<EProduct> list = context.getResult().getActivityproducts();
		DecimalFormat df = new DecimalFormat("###,###.##");

		public ProductAdapter() {
			// The placeholder row starts out selected and carries the model's current Total, so
			// choosing it brings back that amount.
			EProduct item = new EProduct();
			item.setProductName("不选择优惠包");
			item.setSelected(true);
			item.setPrice(context.getModel().Total);
			list.add(0, item);
		}

		@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public EProduct getItem(final int position) {
			return list.get(position);
		}

		@Override
		public long getItemId(final int position) {
			// Every row reports id 0; rows are told apart by position, which is stored as the
			// select icon's tag.
			return 0;
		}

		@Override
		public View getView(final int position, View view, final ViewGroup parent) {
			EProduct item = getItem(position);
			if (view == null) {
				// Only new rows get a click listener; recycled rows keep theirs. The listener
				// reads the position from the tag that DataBind refreshes on each bind, so it
				// stays correct.
				view = LayoutInflater.from(context).inflate(R.layout.payment_platform_item1, null);
				new ItemHolder(view).DataBind(item, position);
				view.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(final View v) {
						int position = (Integer) v.findViewById(R.id.iv_select).getTag();
						setSelect(position);
					}
				});
			}
			else {
				ItemHolder holder = (ItemHolder) view.getTag();
				holder.DataBind(item, position);
			}
			return view;
		}

		public void setSelect(final int position) {
			for (int i = 0; i < getCount(); i++) {
				// Exactly one row ends up selected; then Price and Total both become that
				// product's price, replacing the discounted figure shown earlier.
				list.get(i).setSelected(i == position);
			}
			notifyDataSetChanged();
			EProduct item = list.get(position);
			setting = item.getSetting();
			activityProductId = item.getId();
			ETaskInfo model = context.getModel();
			model.Price = item.getPrice();
			model.Total = model.Price;
			holder.tv_price.setText("￥" + df.format(model.Total));
		}

		class ItemHolder {
			private ImageView iv_icon;
			private TextView tv_title;
			private TextView tv_subtitle;
			private TextView tv_intro;
			private ImageView iv_select;
			private View bottom_line;

			public ItemHolder(final View v) {
				tv_title = (TextView) ViewUtils.findViewById(v, R.id.tv_title);
				tv_subtitle = (TextView) ViewUtils.findViewById(v, R.id.tv_subtitle);
				tv_intro = (TextView) ViewUtils.findViewById(v, R.id.tv_intro);
				iv_select = (ImageView) ViewUtils.findViewById(v, R.id.iv_select);
				iv_icon = (ImageView) ViewUtils.findViewById(v, R.id.iv_icon);
				iv_icon.setVisibility(View.GONE);
				bottom_line = v.findViewById(R.id.bottom_line);
				v.setTag(this);
			}

			public void DataBind(final EProduct item, final int position) {
				tv_title.setText(item.getProductName());
				// The last row hides its divider.
				if (position >= getCount() - 1) {
					bottom_line.setVisibility(View.GONE);
				}
				else {
					bottom_line.setVisibility(View.VISIBLE);
				}
				if (!TextUtils.isEmpty(item.getIntro())) {
					tv_intro.setText(item.getIntro());
					tv_intro.setVisibility(View.VISIBLE);

				}
				else {
					tv_intro.setVisibility(View.GONE);
				}
				// A price of zero or below hides the price line.
				if (item.getPrice() > 0.0f) {
					tv_subtitle.setText("价格：" + df.format(item.getPrice()));
					tv_subtitle.setVisibility(View.VISIBLE);
				}
				else {
					tv_subtitle.setVisibility(View.GONE);
				}
				iv_select.setImageResource(item.isSelected() ? R.drawable.icon_red_select : R.drawable.icon_red_unselect);
				// This tag is read back by the row click listener.
				iv_select.setTag(position);
			}
		}
	}
}
