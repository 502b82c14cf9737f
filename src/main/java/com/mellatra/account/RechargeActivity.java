/*
 * Lets the user top up the account balance through a payment method chosen from a list the server
 * supplies. Each resume reloads the methods and the minimum amount. Pressing next validates the
 * input, asks the server to create a recharge order, then starts the chosen channel with that
 * order number. Channel service results come through PayResultHandler and are reposted via
 * PayHandler, and a broadcast receiver picks up results sent as a PAY_RESULT broadcast. Web
 * payments report back through onActivityResult, and the success paths there and in onPay set
 * result code 10901 and close the screen.
 */
package com.mellatra.account;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.markupartist.android.widget.ActionBar;
import com.mellatra.Config;
import com.mellatra.activity.WebViewActivity;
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
import com.mellatra.core.util.JsonUtils;
import com.mellatra.core.widget.MyListView;
import com.mellatra.lawyer.R;
import com.mellatra.model.EMessage;

import java.lang.ref.WeakReference;
import java.text.DecimalFormat;
import java.util.List;

/**
 * 在线充值
 */
public class RechargeActivity extends BaseActivity implements View.OnClickListener {
	private String tag = RechargeActivity.class.getSimpleName();
	private PayReceiver payReceiver;

	private RechargeActivity context;

	/**
	 * Minimum recharge amount from the server; 0 turns off the minimum check in doPay.
	 */
	private float minPay = 0;
	ViewHolder holder;

	/**
	 * Set to 3 in onCreate and replaced by the adapter's selected id when paying; doPay(String)
	 * switches on it.
	 */
	private int PaymentType = -1;
	/**
	 * Position last picked in the platform list. It starts at 0, so the first entry is
	 * preselected, and it is reapplied after every reload.
	 */
	private int selectedid = 0;
	private float defRecharge;

	private PaymentPlatformAdapter adapter;
	private PayService payService;
	/**
	 * Created along with the activity on the main thread, so its messages are handled on that
	 * thread.
	 */
	private PayHandler payHandler = new PayHandler(this);
	private PayResultHandler payResultHandle = new PayResultHandler() {

		@Override
		public void onPay(Pay bean) {
			// Results are posted through payHandler rather than handled directly, so onPay runs on
			// the handler's thread even when the service calls back from another thread.
			Message msg = new Message();
			msg.obj = bean;
			payHandler.sendMessage(msg);
		}

		@Override
		public void onFailure(Pay bean) {
			showError(bean.getMessage());
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.account_recharge);
		ActionBar actionBar = (ActionBar) findViewById(R.id.actionBar1);
		actionBar.setTitle("在线充值");
		actionBar.setHomeAction(new BackAction());

		// A negative or absent extra becomes 0, which leaves the amount field empty. It is read
		// before ViewHolder is built because ViewHolder uses it to prefill the field.
		defRecharge = getIntent().getFloatExtra("defRecharge", 0.0f);
		if (defRecharge < 0)
			defRecharge = 0.0f;
		PaymentType = 3;

		context = this;
		// The adapter must exist before ViewHolder, which attaches it to the list view.
		adapter = new PaymentPlatformAdapter(context, new OnSelectedListener() {

			@Override
			public void OnSelected(Object sender, int position) {
				selectedid = position;
			}

		});

		payReceiver = new PayReceiver();
		IntentFilter filter = new IntentFilter();
		// The action is the package name with PAY_RESULT appended directly, so package a.b gives
		// a.bPAY_RESULT. On Android 13 and above the receiver is registered as not exported.
		filter.addAction(getPackageName() + "PAY_RESULT");
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(payReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(payReceiver, filter);
		}
		holder = new ViewHolder();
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

		// Reloading here means that coming back from a payment page or another screen refreshes
		// the method list and the minimum amount.
		initEntry();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Pairs with the registration in onCreate.
		unregisterReceiver(payReceiver);

	}

	private void initEntry() {
		RequestParams data = new RequestParams();
		data.put("method", "getrechargemethod");
		data.put("userid", app.getUserid());

		GoTo(new Api("get", Config.getApi("account")), data, new ResponseHandler() {

			@Override
			public void onSuccess(Response response, String responseBody) {
				if (response.getCode() == 200) {

					Result result = JsonUtils.fromJson(responseBody, Result.class);
					// A null result or list leaves the adapter unchanged; the stored selection is
					// reapplied so the highlight survives reloads.
					if (result != null && result.PaymentPlatform != null) {
						adapter.setData(result.PaymentPlatform);
						adapter.setSelect(selectedid);
					}
					init(result);

				} else {
					showError(response.getMessage());
				}
			}

			@Override
			public void onCancel() {
				// Cancelling the load closes the screen.
				context.finish();
			}

		});
	}

	private void init(Result result) {
		minPay = result.minPay;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Only 10921 is acted on; the caller then receives 10901, the same code the in-app success
		// path sets. Any other result code leaves the screen open.
		switch (resultCode) {
		case 10921: // returned by the web payment page after a successful recharge
			showMessage("充值成功");
			setResult(10901);
			finish();
			break;
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_next:
			doPay();
			break;
		}
	}

	private void doPay() {
		// Checks run in order: method, then positive amount, then minimum. getAmount returns 0 for
		// text it cannot parse, so such input gets the amount error. With minPay 10 and amount 5.5
		// the third branch shows 最低充值 10 元.
		if (selectedid < 0) {
			showError("请选择支付方式");
		} else if (holder.getAmount() <= 0) {
			showError("请输入您要充值的金额");
		} else if (minPay > 0 && holder.getAmount() < minPay) {
			DecimalFormat df = new DecimalFormat("###,###.##");
			showError(String.format("最低充值 %1$s 元", df.format(minPay)));
		}

		else {
			PaymentType = adapter.getSelectId();
			RequestParams data = new RequestParams();
			data.put("userid", app.getUserid());
			data.put("Remarks", "律伴余额充值");
			data.put("method", "MakeRecharge");
			data.put("PaymentType", PaymentType);
			// The server creates the recharge order and returns its number in Data; only a 200
			// Code with non-empty Data goes on to the payment step.
			GoTo(new Api("POST", Config.getApiUrl() + "account"), data, true, new ResponseHandler() {

				@Override
				public void onSuccess(Response response, String responseBody) {
					Log.d(tag, responseBody);
					EMessage msg = JsonUtils.fromJson(responseBody, EMessage.class);
					if (msg.Code == 200 && !TextUtils.isEmpty(msg.Data)) {
						doPay(msg.Data);
					} else {
						showError(msg.Message);
					}

				}

			});
		}
	}

	public void doPay(String orderid) {
		Log.d(tag, "orderid=" + orderid);
		Log.d(tag, "PaymentType=" + PaymentType);

		// The channel is read again from the adapter when paying, since the order request is
		// asynchronous.
		PaymentType = adapter.getSelectId();
		Pay bean = new Pay();
		bean.setTotalAmount(holder.getAmount());
		// The fee is the amount in hundredths, rounded: 12.34 becomes 1234.000015… and Math.round
		// turns that into 1234.
		bean.setTotalFee(Math.round(bean.getTotalAmount().doubleValue() * 100));
		bean.setGoodsName("律伴余额充值");
		PaymentPlatform item = adapter.getSelectd();
		// Notify URL and merchant fields come from the selected platform entry; with no entry they
		// stay unset.
		if (item != null) {
			bean.setPayNotifyUrl(item.getNotify_url());
			bean.setPartnerid(item.getPartnerid());
			bean.setSellerid(item.getSellerid());
			bean.setPrivateKey(item.getPrivateKey());
		}
		bean.setOrderNo(orderid);

		switch (PaymentType) {
		case 3: // Alipay
			payService = PayServiceAlipayImpl.getInstance(context);
			payService.AsyncPay(bean, this.payResultHandle);
			break;
		case 4: // web payment page
			// The web flow builds a URL from the platform's callback_url with userid and amount. A
			// target of _blank hands it to an outside viewer through ACTION_VIEW, and any other
			// target opens it in WebViewActivity with caching off, both under request code 10920.
			RequestParams data = new RequestParams();
			data.put("userid", app.getUserid());
			data.put("amount", holder.getAmount());
			String url = data.toUrl(item.getCallback_url());
			Log.d(tag, url);
			if (item.getTarget().equalsIgnoreCase("_blank")) {
				Intent intent = new Intent();
				intent.setAction(Intent.ACTION_VIEW);
				Uri content_url = Uri.parse(url);
				intent.setData(content_url);
				startActivityForResult(intent, 10920);
			} else {
				Intent intent = new Intent(context, WebViewActivity.class);
				intent.putExtra("Url", url);
				intent.putExtra("UseCache", false);
				startActivityForResult(intent, 10920);
			}
			break;

		case 6: // WeChat
			payService = PayServiceWeiXinImpl.getInstance(context);
			payService.AsyncPay(bean, this.payResultHandle);
			break;
		}
	}

	private void onPay(Pay bean) {
		// Shared by the handler and the broadcast receiver: success sets 10901 for the caller and
		// closes the screen, and failure shows the bean's message.
		if (bean.isSuccess()) {
			showSuccess("支付成功");
			setResult(10901);
			finish();
		} else {
			showError(bean.getMessage());
		}
	}

	static class PayHandler extends Handler {
		/**
		 * Holds the activity weakly, so a queued message does not keep a finished activity alive;
		 * messages that arrive after it is collected are dropped.
		 */
		WeakReference<RechargeActivity> fragment;

		public PayHandler(RechargeActivity fragment) {
			this.fragment = new WeakReference<RechargeActivity>(fragment);
		}

		@Override
		public void handleMessage(Message msg) {
			Pay bean = (Pay) msg.obj;
			RechargeActivity activity = fragment.get();
			if (activity != null)
				activity.onPay(bean);
		}
	}

	public class PayReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			Bundle bundle = intent.getExtras();
			// Broadcasts without a bean extra are logged and ignored. Only successful beans are
			// forwarded, so a failure sent this way shows nothing.
			if (bundle == null || !bundle.containsKey("bean")) {
				Log.d(tag, "没有收到广播数据");
				return;
			}
			Pay bean = (Pay) bundle.get("bean");
			if (bean.isSuccess())
				onPay(bean);
		}
	}

	class ViewHolder {
		private MyListView myListView1;
		public EditText et_amount;
		public Button btn_next;

		public ViewHolder() {
			myListView1 = (MyListView) findViewById(com.mellatra.core.R.id.myListView1);
			myListView1.setAdapter(adapter);
			et_amount = (EditText) findViewById(R.id.et_amount);
			btn_next = (Button) findViewById(R.id.btn_next);
			btn_next.setOnClickListener(RechargeActivity.this);

			// Prefills a positive default: 25.5 shows as 25.5 and 0.5 as 0.5, since the ##0 part
			// keeps the leading zero.
			if (defRecharge > 0) {
				DecimalFormat df = new DecimalFormat("###,##0.##");
				et_amount.setText(df.format(defRecharge));
			}
		}

		/**
		 * Returns 0 when the field is empty or not a number, which doPay treats as no amount
		 * entered.
		 */
		public float getAmount() {
			float d = 0;
			try {
				d = Float.parseFloat(et_amount.getText().toString());
			} catch (Exception e) {
				e.printStackTrace();
			}
			return d;
		}

	}

	/**
	 * Response of getrechargemethod as parsed by JsonUtils: the platform list and the minimum
	 * recharge amount.
	 */
	private class Result {
		private List<PaymentPlatform> PaymentPlatform;
		private float minPay = 0;
		private float discount;
	}
}
