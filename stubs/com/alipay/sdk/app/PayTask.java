/*
 * Stand-in for the Alipay payment SDK. Billing: no payment can be made here, so pay() always answers
 * as if the user cancelled: resultStatus={6001}. Only a test may call setPaidForTest(true) to get
 * resultStatus={9000} (paid) instead.
 */
package com.alipay.sdk.app;

import android.app.Activity;

public class PayTask {
	private static volatile boolean sPaidForTest;

	public PayTask(Activity activity) {
	}

	/** For tests only: makes pay() answer "paid". */
	public static void setPaidForTest(boolean paid) {
		sPaidForTest = paid;
	}

	public String pay(String orderInfo) {
		if (sPaidForTest) {
			return "resultStatus={9000};memo={};result={" + orderInfo + "&success=\"true\"}";
		}
		return "resultStatus={6001};memo={用户中途取消};result={}";
	}
}
