package com.mellatra.core.service.impl;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.alipay.sdk.app.PayTask;
import com.mellatra.core.domain.Pay;
import com.mellatra.core.protocol.PayResultHandler;
import com.mellatra.core.service.PayService;

import java.net.URLEncoder;
import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 支付宝支付：签名订单后在后台线程调用支付宝，resultStatus 为 9000 时才算已付款
 */
public class PayServiceAlipayImpl implements PayService {
	private static String tag = PayServiceAlipayImpl.class.getSimpleName();
	private Activity activity;

	/**
	 * context 须为 Activity
	 */
	public static PayService getInstance(Context context) {
		return new PayServiceAlipayImpl((Activity) context);
	}

	private PayServiceAlipayImpl(Activity activity) {
		this.activity = activity;
	}

	@Override
	public void AsyncPay(final Pay bean, final PayResultHandler handler) {
		final String orderInfo;
		try {
			orderInfo = getOrderInfo(bean);
		} catch (Exception e) {
			e.printStackTrace();
			bean.setSuccess(false);
			bean.setMessage("支付宝订单签名失败");
			handler.onFailure(bean);
			return;
		}
		new Thread() {
			@Override
			public void run() {
				String result = new PayTask(activity).pay(orderInfo);
				Log.d(tag, "result=" + result);
				String status = getValue(result, "resultStatus");
				bean.setResultStatus(status);
				bean.setResponseText(result);
				bean.setSuccess("9000".equals(status));
				if ("9000".equals(status))
					bean.setMessage("支付成功");
				else if ("8000".equals(status))
					bean.setMessage("支付结果确认中");
				else if ("6001".equals(status))
					bean.setMessage("支付已取消");
				else
					bean.setMessage("支付失败");
				handler.onPay(bean);
			}
		}.start();
	}

	private String getOrderInfo(Pay bean) throws Exception {
		StringBuilder sb = new StringBuilder();
		sb.append("partner=\"").append(bean.getPartnerid()).append("\"");
		sb.append("&seller_id=\"").append(bean.getSellerid()).append("\"");
		sb.append("&out_trade_no=\"").append(bean.getOrderNo()).append("\"");
		sb.append("&subject=\"").append(bean.getGoodsName()).append("\"");
		sb.append("&body=\"").append(bean.getGoodsName()).append("\"");
		sb.append("&total_fee=\"").append(String.format(Locale.US, "%.2f", bean.getTotalAmount())).append("\"");
		sb.append("&notify_url=\"").append(bean.getPayNotifyUrl()).append("\"");
		sb.append("&service=\"mobile.securitypay.pay\"&payment_type=\"1\"&_input_charset=\"utf-8\"");
		String content = sb.toString();
		if (TextUtils.isEmpty(bean.getPrivateKey()))
			return content;
		Signature signature = Signature.getInstance("SHA1WithRSA");
		signature.initSign(KeyFactory.getInstance("RSA").generatePrivate(
				new PKCS8EncodedKeySpec(Base64.decode(bean.getPrivateKey(), Base64.DEFAULT))));
		signature.update(content.getBytes("UTF-8"));
		String sign = Base64.encodeToString(signature.sign(), Base64.NO_WRAP);
		return content + "&sign=\"" + URLEncoder.encode(sign, "UTF-8") + "\"&sign_type=\"RSA\"";
	}

	/**
	 * 取支付宝结果 "resultStatus={9000};memo={…};result={…}" 中的值
	 */
	private static String getValue(String result, String key) {
		Matcher m = Pattern.compile(key + "=\\{([^}]*)\\}").matcher(result == null ? "" : result);
		return m.find() ? m.group(1) : "";
	}
}
