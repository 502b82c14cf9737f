/*
 * Parses a payment result string made of "key={value}" segments joined by ';', keeps only
 * resultStatus and memo, and turns the status code into a Chinese message.
 */
package com.mellatra.pay;

import android.text.TextUtils;

/**
 * 支付宝支付结果：resultStatus={9000};memo={…};result={…}
 */
public class alipay_result {
	private String resultStatus = "";
	private String memo = "";

	public alipay_result(String raw) {
		if (TextUtils.isEmpty(raw))
			return;
		for (String item : raw.split(";")) {
			int i = item.indexOf("={");
			// A segment without "={" or without a closing '}' is skipped, so both fields can keep
			// their empty default.
			if (i < 0 || !item.endsWith("}"))
				continue;
			String key = item.substring(0, i).trim();
			// For "resultStatus={9000}", i is 12, which gives the key "resultStatus" and the value
			// "9000".
			String value = item.substring(i + 2, item.length() - 1);
			if (key.equals("resultStatus"))
				resultStatus = value;
			else if (key.equals("memo"))
				memo = value;
		}
	}

	/**
	 * 结果说明
	 */
	public String getResult() {
		if (resultStatus.equals("9000"))
			return "支付成功";
		if (resultStatus.equals("8000"))
			return "正在处理中";
		if (resultStatus.equals("4000"))
			return "订单支付失败";
		if (resultStatus.equals("6001"))
			return "用户中途取消";
		if (resultStatus.equals("6002"))
			return "网络连接出错";
		// Any other code falls back to the memo text, or to the generic unfinished message when
		// memo is empty.
		return TextUtils.isEmpty(memo) ? "支付未完成" : memo;
	}
}
