package com.mellatra.core.service;

import android.content.Context;
import android.util.Log;

import com.mellatra.core.BaseApplication;
import com.mellatra.core.protocol.RequestParams;
import com.mellatra.core.protocol.Response;
import com.mellatra.core.protocol.ResponseHandler;
import com.mellatra.core.util.HttpUtils;
import com.mellatra.core.util.SpUtils;

import org.json.JSONObject;

/**
 * 帐号服务
 */
public class AccountService {
	private static String tag = AccountService.class.getSimpleName();
	private static AccountService m_instance;
	private Context context;

	public static AccountService getInstance(Context context) {
		Context app = context.getApplicationContext();
		if (m_instance == null)
			m_instance = new AccountService(app);
		return m_instance;
	}

	private AccountService(Context context) {
		this.context = context;
	}

	/**
	 * 用保存的帐号、密码重新登录；成功时 result 为用户（userid，或 userBase.userid）
	 */
	public void doAuth(String loginUri) {
		SpUtils sp = SpUtils.getInstance(context);
		RequestParams data = new RequestParams();
		data.put("account", sp.getLoginAccount());
		data.put("password", sp.getLoginPassword());
		HttpUtils.getInstance(context).post("auth", loginUri, data, false, new ResponseHandler() {
			@Override
			public void onSuccess(Response response, String responseBody) {
				if (response.getCode() != 200) {
					Log.d(tag, "登录失败 " + response.getMessage());
					return;
				}
				try {
					JSONObject json = new JSONObject(response.getResult());
					if (json.has("userBase"))
						json = json.getJSONObject("userBase");
					long userid = json.optLong("userid", json.optLong("UserID"));
					if (userid > 0)
						((BaseApplication) context).setUserid(userid);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}
}
