/*
 * Payment screen for buying one product directly. The order model is built from intent extras and
 * the stored product price, and the payment methods are loaded on every resume. The pay button
 * posts the model to the apiUri returned with those methods, and then pays with the chosen
 * platform. Pay service results come back through payResultHandle and payHandler on the main
 * thread, and web payments report through onActivityResult. CallDetails updates the task status,
 * opens TaskDialogActivity and finishes.
 */
package com.mellatra.lawyer.task;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.markupartist.android.widget.ActionBar;
import com.mellatra.Fetch;
import com.mellatra.activity.WebViewActivity;
import com.mellatra.bll.Config;
import com.mellatra.bll.Product;
import com.mellatra.bll.Task;
import com.mellatra.core.activity.BaseActivity;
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
import com.mellatra.core.util.HttpUtils;
import com.mellatra.core.util.JsonUtils;
import com.mellatra.core.widget.MyListView;
import com.mellatra.lawyer.R;
import com.mellatra.model.EMessage;
import com.mellatra.model.EProduct;
import com.mellatra.model.ETaskInfo;
import com.mellatra.utils.Power;

import java.lang.ref.WeakReference;
import java.text.DecimalFormat;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class OrderPayActivity extends BaseActivity implements
		View.OnClickListener {
	private String tag = OrderPayActivity.class.getSimpleName();
	private ETaskInfo model;
	private Task task;
	/**
	 * Read from IntegralRate in user_config_v1; it stays 0 when that entry is absent or cannot be
	 * parsed.
	 */
	private float SystemRate;
	private Config config;

	private PayService payService;
	private Context context;
	private HttpUtils httpUtils;
	private PaymentPlatformAdapter adapter;

	/** 下单接口地址 */
	private String apiUri;
	/**
	 * Updated by the adapter's selection callback and reapplied after each reload, so the user's
	 * choice survives a resume.
	 */
	private int selectIndex = 0;
	private String PriceUnit;

	private ViewHolder holder;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.payment_activity1);
		context = this;
		config = Config.getInstance(context);
		adapter = new PaymentPlatformAdapter(this, new OnSelectedListener() {

			@Override
			public void OnSelected(Object sender, int position) {
				selectIndex = position;
			}
		});
		task = Task.getInstance(this);
		httpUtils = HttpUtils.getInstance(this);

		Intent intent = getIntent();
		setTitle(intent.getStringExtra("Title"));

		model = new ETaskInfo();
		model.UserID = app.getUserid().intValue();
		model.ProductID = intent.getIntExtra("ProductID", 0);
		model.TaskType = intent.getIntExtra("TypeID", 0);
		model.ColumnID = intent.getIntExtra("ColumnID", 0);
		model.OwnerLawyerID = intent.getIntExtra("OwnerLawyerID", 0);
		model.TaskName = intent.getStringExtra("TaskName");
		model.serviceType = intent.getIntExtra("serviceType", 0);
		// Price comes from the local Product store for ProductID and serviceType; DataBind can
		// replace it.
		model.Price = Product.getInstance(this).getPriceValue(model.ProductID,
				model.serviceType);

		// Replaces the TaskName extra with the title taken from the Title extra.
		model.TaskName = getTitle().toString();
		// Sent both as kind and as orderType when the payment methods are loaded.
		model.orderType = 4;
		// the view holder reads model.Price, so it is built once the model is filled
		holder = new ViewHolder(getWindow().getDecorView());
		PriceUnit = intent.getStringExtra("PriceUnit");
		Fetch.Debug(tag, "产品编号：" + model.ProductID);
		JSONObject json = config.getJSONObject("user_config_v1");
		if (json != null && !json.isNull("IntegralRate")) {
			// Either a number format error or a JSON error leaves SystemRate at 0.
			try {
				SystemRate = Float.valueOf(json.getString("IntegralRate"));
			} catch (NumberFormatException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		Log.d(tag, "onPause");
	}

	@Override
	protected void onResume() {
		super.onResume();
		Log.d(tag, "onResume");
		// Reloads the methods and apiUri on every resume.
		initEntry();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	private void DataBind(EProduct pro) {
		// A positive serviceType looks the price up by the model's serviceType as a string;
		// otherwise the base price is used. For example, Price 50 with PriceUnit "month" shows
		// "￥50.00/month".
		if (pro.serviceType > 0) {
			model.Price = pro.getPrice(String.valueOf(model.serviceType));
		} else {
			model.Price = pro.Price;
		}
		holder.tv_price
				.setText(String.format(
						"￥%1$s%2$s",
						df.format(model.Price),
						TextUtils.isEmpty(pro.PriceUnit) ? "" : "/"
								+ pro.PriceUnit));
	}

	private void initEntry() {
		RequestParams data = new RequestParams();
		data.put("method", "getpaymethod");
		data.put("userid", app.getUserid());
		data.put("kind", model.orderType);
		data.put("orderType", model.orderType);
		GoTo(new Api("get", com.mellatra.Config.getApi("task")), // 地址
				data, new ResponseHandler() {
					@Override
					public void onCancel() {
						finish();
					}

					@Override
					public void onSuccess(Response response, String responseBody) {
						Log.d(tag, responseBody);
						if (response.getCode() == 200) {
							// Each successful load replaces apiUri, so doPay and CallDetails use
							// the latest value.
							apiUri = response.getApiUri("apiUri");// 获取下单接口
							Result result = JsonUtils.fromJson(
									response.getResult(), Result.class);
							if (result != null
									&& result.PaymentPlatform != null) {
								adapter.setData(result.PaymentPlatform);
								adapter.setSelect(selectIndex);
							}
						} else {
							showError(response.getMessage());
						}
					}
				});
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.button1:
			doPay();
			break;
		}
	}

	/**
	 * Holds the activity weakly so a queued message does not keep it alive. It is created while
	 * the activity is constructed, so it posts to the main thread.
	 */
	static class PayHandler extends Handler {
		WeakReference<OrderPayActivity> fragment;

		public PayHandler(OrderPayActivity fragment) {
			this.fragment = new WeakReference<OrderPayActivity>(
					fragment);
		}

		@Override
		public void handleMessage(Message msg) {
			Pay bean = (Pay) msg.obj;
			// Calls the activity's onPay(Pay) with the bean from the message.
			fragment.get().onPay(bean);
		}
	}

	private PayHandler payHandler = new PayHandler(this);

	private PayResultHandler payResultHandle = new PayResultHandler() {

		@Override
		public void onFailure(Pay bean) {
			showError(bean.getMessage());
		}

		// Forwards the bean through payHandler so that the UI work in onPay(Pay) runs on the main
		// thread.
		@Override
		public void onPay(Pay bean) {
			Log.d(tag, JsonUtils.toJson(bean));
			Message msg = new Message();
			msg.obj = bean;
			payHandler.sendMessage(msg);
		}
	};

	private void onPay(Pay bean) {
		if (bean.isSuccess()) {
			showSuccess("支付成功");
			CallDetails();
		} else {
			showError(bean.getMessage());
		}
	}

	public void CallDetails() {
		TextUtils.isEmpty(model.Telephone);
		// Status is changed with Power.PlusValue(Status, 2) and saved through task.Update before
		// the details screen opens.
		model.Status = Power.PlusValue(model.Status, 2);
		task.Update(model, "", "Status", "");
		Intent intent = new Intent(OrderPayActivity.this,
				TaskDialogActivity.class);
		intent.putExtra("TaskID", model.TaskID);
		intent.putExtra("isNew", true);
		// Passes on the order API address from the last method load.
		intent.putExtra("ApiUri", apiUri);
		startActivity(intent);
		Bundle bun = new Bundle();
		bun.putInt("Method", 3003);
		bun.putInt("TaskID", model.TaskID);
		finish();
	}

	private void doPay() {
		// Total is taken from Price with no discount applied. A Price of 0 reaches the "数据异常"
		// branch.
		model.PaymentType = adapter.getSelectId();
		model.Total = model.Price;
		if (model.PaymentType < 1) {
			showError("请选择支付方式");

		} else if (model.Total <= 0) {
			showError("数据异常，请联系管理员.");
		} else {
			RequestParams data = new RequestParams();
			try {
				// The model's fields become request params; if that conversion throws, the empty
				// params are kept and carry only userid.
				data = RequestParams.fromObject(model, "");
			} catch (Exception e) {
				e.printStackTrace();
			}
			data.put("userid", app.getUserid());
			httpUtils.get(new Api("post", apiUri), data,
					new ResponseHandler() {
						@Override
						public void onSuccess(String responseBody) {
							EMessage msg = JsonUtils.fromJson(responseBody, EMessage.class);
							// The reply's ItemID becomes TaskID and its Data the order number; the
							// pay bean and the callback URL both use them.
							model.TaskID = msg.ItemID;
							model.OrderNum = msg.Data;
							Log.d(tag, JsonUtils.toJson(model));
							Pay bean = new Pay();
							bean.setTotalAmount(model.Total);
							// The amount is converted to a whole number by rounding, e.g. 9.9
							// gives 990.
							bean.setTotalFee(Math.round(bean.getTotalAmount().doubleValue() * 100));
							bean.setGoodsName(model.TaskName);
							PaymentPlatform item = adapter.getSelectd();
							// The notify URL is set only when a platform is selected.
							if (item != null) {
								bean.setPayNotifyUrl(item.getNotify_url());
							}
							bean.setOrderNo(model.OrderNum);
							switch (model.PaymentType) {
							// Types 1, 2 and 10 need no pay step and go straight to the details.
							// Types 5 and 6 both use the PayServiceWeiXinImpl service, and any
							// other type does nothing.
							case 1:
							case 2:
							case 10:
								CallDetails();
								break;
							case 3:// 支付宝
								payService = PayServiceAlipayImpl
										.getInstance(context);
								payService.AsyncPay(bean, payResultHandle);
								break;

							case 4:
								// Every "{taskid}" is replaced with the new TaskID; the braces are
								// escaped because replaceAll takes a regular expression.
								String url = item.getCallback_url().replaceAll(
										"\\{taskid\\}",
										String.valueOf(model.TaskID));

								// A "_blank" target opens the system browser; any other target
								// opens WebViewActivity without cache. Both use request code
								// 10920.
								if (item.getTarget()
										.equalsIgnoreCase("_blank")) { // 打开外部浏览器。
									Intent intent = new Intent();
									intent.setAction("android.intent.action.VIEW");
									Uri content_url = Uri.parse(url);
									intent.setData(content_url);
									startActivityForResult(intent, 10920);
								} else {
									Intent intent = new Intent(context,
											WebViewActivity.class);
									intent.putExtra("Url", url);
									intent.putExtra("UseCache", false);
									startActivityForResult(intent, 10920);
								}
								break;

							case 5:// 微信移动支付
							case 6:
								payService = PayServiceWeiXinImpl
										.getInstance(context);
								payService.AsyncPay(bean, payResultHandle);
								break;
							default:
								break;
							}
						}

					});
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		// Only the result code is checked; 10921 from any request counts as paid.
		switch (resultCode) {
		case 10921:
			showMessage("支付成功");
			CallDetails();
			break;
		}
		
		super.onActivityResult(requestCode, resultCode, data);
		Log.d(tag, "requestCode=" + requestCode + ";resultCode=" + resultCode);
	}

	/**
	 * Binds the layout's views and sets the first price label. It is built in onCreate only after
	 * the model is filled.
	 */
	class ViewHolder {
		private TextView tv_title;
		private TextView tv_price;
		public Button button1;
		private MyListView myListView1;
		private ActionBar actionBar;

		public ViewHolder(View v) {
			actionBar = (ActionBar) v.findViewById(R.id.actionBar1);
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setHomeAction(new BackAction());
			actionBar.setTitle(getTitle());
			tv_title = (TextView) v.findViewById(R.id.tv_title);
			tv_price = (TextView) v.findViewById(R.id.tv_price);
			myListView1 = (MyListView) v.findViewById(R.id.myListView1);
			myListView1.setAdapter(adapter);
			button1 = (Button) v.findViewById(R.id.button1);
			button1.setOnClickListener(OrderPayActivity.this);
			tv_title.setText(getTitle());
			tv_price.setText(String.format("￥%1$s",
					df.format(model.Price)));
		}
	}

	/**
	 * Field initializers run when the object is constructed, before onCreate, so ViewHolder and
	 * DataBind can use df although it is declared here.
	 */
	private DecimalFormat df = new DecimalFormat("###,##0.00");
	float vipDiscount = 1.0f;

	private class Result {
		private List<PaymentPlatform> PaymentPlatform;
		private float discount;
	}
}
