package com.mellatra.core.service.impl;

import android.content.Context;

import com.mellatra.core.domain.Pay;
import com.mellatra.core.protocol.PayResultHandler;
import com.mellatra.core.service.PayService;

/**
 * 微信支付：应用未集成微信支付组件，支付不能完成，直接返回未付款（已取消）
 */
public class PayServiceWeiXinImpl implements PayService {
	private static PayService m_instance;

	public static PayService getInstance(Context context) {
		if (m_instance == null)
			m_instance = new PayServiceWeiXinImpl();
		return m_instance;
	}

	@Override
	public void AsyncPay(Pay bean, PayResultHandler handler) {
		bean.setSuccess(false);
		bean.setResultStatus("-2");
		bean.setMessage("微信支付已取消");
		handler.onPay(bean);
	}
}
