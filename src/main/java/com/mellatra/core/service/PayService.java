package com.mellatra.core.service;

import com.mellatra.core.domain.Pay;
import com.mellatra.core.protocol.PayResultHandler;

/**
 * 支付
 */
public interface PayService {
	/**
	 * 发起支付，结果经 handler 返回
	 */
	void AsyncPay(Pay bean, PayResultHandler handler);
}
