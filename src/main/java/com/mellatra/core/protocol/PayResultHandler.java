package com.mellatra.core.protocol;

import com.mellatra.core.domain.Pay;

/**
 * 支付结果：onPay 在支付结束后（可能在后台线程）调用，bean.isSuccess() 表示是否已付款；
 * onFailure 表示未能发起支付
 */
public interface PayResultHandler {
	void onPay(Pay bean);

	void onFailure(Pay bean);
}
