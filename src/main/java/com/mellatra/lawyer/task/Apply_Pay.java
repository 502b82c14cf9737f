/*
 * Payment page hosted by ApplyActivity, whose order model it reads and fills. onResume shows the
 * price and asks the task API for the payment methods of model.orderType. It then selects the
 * first method and applies the returned discount to the shown price. The pay button stores the
 * chosen platform in the model and has the host make the order through doMakeTask. Only after that
 * reply does it build a Pay bean from the model and the platform and pass it to the matching
 * service or page. getModel, doMakeTask and CallDetails are the hooks a subclass overrides to use
 * another host.
 */
package com.mellatra.lawyer.task;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.markupartist.android.widget.ActionBar;
import com.mellatra.Config;
import com.mellatra.activity.WebViewActivity;
import com.mellatra.core.activity.BaseFragment;
import com.mellatra.core.adapter.PaymentPlatformAdapter;
import com.mellatra.core.domain.Pay;
import com.mellatra.core.domain.PaymentPlatform;
import com.mellatra.core.protocol.Api;
import com.mellatra.core.protocol.PayResultHandler;
import com.mellatra.core.protocol.RequestParams;
import com.mellatra.core.protocol.Response;
import com.mellatra.core.protocol.ResponseHandler;
import com.mellatra.core.service.impl.PayServiceAlipayImpl;
import com.mellatra.core.service.impl.PayServiceWeiXinImpl;
import com.mellatra.core.util.JsonUtils;
import com.mellatra.lawyer.R;
import com.mellatra.model.ETaskInfo;

import java.text.DecimalFormat;
import java.util.List;

/**
 * 支付: payment page of ApplyActivity. The order is made with the chosen platform: balance
 * (1, 2, 10) is settled by the server, Alipay (3) and WeChat (6) go through their pay services,
 * the web platform (4) opens its page, which answers 10921 when paid.
 */
public class Apply_Pay extends BaseFragment implements View.OnClickListener {
	private PaymentPlatformAdapter adapter;
	private TextView tv_price;
	/**
	 * Groups thousands and always shows two decimals, e.g. 1234.5 becomes "1,234.50".
	 */
	private DecimalFormat df = new DecimalFormat("###,##0.00");

	/**
	 * These three hooks cast getActivity to ApplyActivity, so unless they are overridden, as in
	 * Cell_Apply_Pay, the fragment must sit in one.
	 */
	protected ETaskInfo getModel() {
		return ((ApplyActivity) getActivity()).getModel();
	}

	protected void doMakeTask(ResponseHandler handler) {
		((ApplyActivity) getActivity()).doMakeTask(handler);
	}

	protected void CallDetails() {
		((ApplyActivity) getActivity()).CallDetails("");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.payment_activity1, container, false);
		ActionBar actionBar = (ActionBar) v.findViewById(R.id.actionBar1);
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setHomeAction(new BackAction());
		actionBar.setTitle("在线支付");
		((TextView) v.findViewById(R.id.tv_title)).setText(getActivity().getTitle());
		tv_price = (TextView) v.findViewById(R.id.tv_price);
		adapter = new PaymentPlatformAdapter(getActivity(), null);
		((ListView) v.findViewById(R.id.myListView1)).setAdapter(adapter);
		v.findViewById(R.id.ll_2).setVisibility(View.GONE);
		v.findViewById(R.id.button1).setOnClickListener(this);
		return v;
	}

	@Override
	public void onResume() {
		super.onResume();
		final ETaskInfo model = getModel();
		// The full price is shown first and is replaced once the payment methods arrive.
		tv_price.setText(String.format("￥%1$s", df.format(model.Price)));
		RequestParams data = new RequestParams();
		data.put("method", "getpaymethod");
		data.put("userid", app.getUserid());
		// model.orderType is sent both as kind and as orderType.
		data.put("kind", model.orderType);
		data.put("orderType", model.orderType);
		GoTo(new Api("get", Config.getApi("task")), data, new ResponseHandler() {
			@Override
			public void onSuccess(Response response, String responseBody) {
				if (response.getCode() == 200) {
					Result result = JsonUtils.fromJson(response.getResult(), Result.class);
					if (result != null && result.PaymentPlatform != null) {
						adapter.setData(result.PaymentPlatform);
						// The first platform is selected on every load, so coming back to this
						// page resets the choice.
						adapter.setSelect(0);
						// The discount goes into model.discount and into the shown price only;
						// onClick takes Total from Price. For example, Price 100 with discount 0.8
						// shows "￥80.00".
						model.discount = result.discount;
						tv_price.setText(String.format("￥%1$s", df.format(model.Price * result.discount)));
					}
				} else {
					showError(response.getMessage());
				}
			}
		});
	}

	@Override
	public void onClick(View v) {
		final ETaskInfo model = getModel();
		model.PaymentType = adapter.getSelectId();
		model.Total = model.Price;
		// A select id below 1 means no platform is chosen, and no order is made.
		if (model.PaymentType < 1) {
			showError("请选择支付方式");
			return;
		}
		doMakeTask(new ResponseHandler() {
			@Override
			public void onSuccess(String responseBody) {
				// Read when the order reply arrives, so this is the platform selected at that
				// moment.
				PaymentPlatform item = adapter.getSelectd();
				Pay bean = new Pay();
				bean.setTotalAmount(model.Total);
				// 金额换算为分
				bean.setTotalFee(Math.round(model.Total * 100d));
				bean.setGoodsName(model.TaskName);
				bean.setOrderNo(model.OrderNum);
				bean.setPayNotifyUrl(item.getNotify_url());
				bean.setPartnerid(item.getPartnerid());
				bean.setSellerid(item.getSellerid());
				bean.setPrivateKey(item.getPrivateKey());
				switch (model.PaymentType) {
				case 3:
					PayServiceAlipayImpl.getInstance(getActivity()).AsyncPay(bean, payResultHandler);
					break;
				case 6:
					PayServiceWeiXinImpl.getInstance(getActivity()).AsyncPay(bean, payResultHandler);
					break;
				case 4:
					// replaceAll takes a regular expression, so the braces are escaped. Every
					// "{taskid}" becomes the new TaskID, e.g. 57.
					String url = item.getCallback_url().replaceAll("\\{taskid\\}",
							String.valueOf(model.TaskID));
					Intent intent;
					// A "_blank" target opens the system browser; any other target opens
					// WebViewActivity without cache. Both use request code 10920.
					if ("_blank".equalsIgnoreCase(item.getTarget())) {
						intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
					} else {
						intent = new Intent(getActivity(), WebViewActivity.class);
						intent.putExtra("Url", url);
						intent.putExtra("UseCache", false);
					}
					startActivityForResult(intent, 10920);
					break;
				// Any other payment type, including the balance types, goes straight to the
				// details after the order is made.
				default:
					CallDetails();
					break;
				}
			}
		});
	}

	private PayResultHandler payResultHandler = new PayResultHandler() {
		@Override
		public void onPay(final Pay bean) {
			// onPay moves to the UI thread before it shows results or navigates; onFailure calls
			// showError directly.
			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (bean.isSuccess()) {
						showSuccess("支付成功");
						CallDetails();
					} else {
						showError(bean.getMessage());
					}
				}
			});
		}

		@Override
		public void onFailure(Pay bean) {
			showError(bean.getMessage());
		}
	};

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only the result code is checked, so any activity that returns 10921 counts as a finished
		// payment.
		if (resultCode == 10921) {
			showMessage("支付成功");
			CallDetails();
		}
	}

	private class Result {
		private List<PaymentPlatform> PaymentPlatform;
		/**
		 * Starts at 1.0, which leaves the price unchanged.
		 */
		private float discount = 1.0f;
	}
}
