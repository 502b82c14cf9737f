package com.mellatra.core.activity;

import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.mellatra.core.R;
import com.mellatra.core.protocol.Api;
import com.mellatra.core.protocol.Next;
import com.mellatra.core.protocol.RequestParams;
import com.mellatra.core.protocol.Response;
import com.mellatra.core.protocol.ResponseHandler;
import com.mellatra.core.util.HttpUtils;
import com.mellatra.core.widget.Alert;
import com.mellatra.core.widget.LoadingDialog;
import com.mellatra.core.widget.TipsToast;

import org.apache.http.Header;

/**
 * 同 BaseActivity，基于 FragmentActivity
 */
public abstract class BaseFragmentActivity extends FragmentActivity {

	private String tag = BaseFragmentActivity.class.getSimpleName();
	protected Alert alert;
	protected LoadingDialog loading;

	private static TipsToast tipsToast;
	private boolean isRunning;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		loading = new LoadingDialog(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		isRunning = true;
	}

	@Override
	protected void onPause() {
		super.onPause();
		isRunning = false;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		hideLoading();
		if (alert != null && alert.isShowing())
			alert.dismiss();
	}

	protected void showLoading(String text) {
		try {
			loading.setText(text);
			loading.show();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	protected void hideLoading() {
		try {
			if (loading != null && loading.isShowing())
				loading.dismiss();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void showTips(int iconResId, String tips) {

		if (tipsToast != null) {
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
				tipsToast.cancel();
			}
		} else {
			tipsToast = TipsToast.makeText_2(this.getApplication()
					.getBaseContext(), tips, 1);
		}
		tipsToast.show();
		tipsToast.setIcon(iconResId);
		tipsToast.setText(tips);
	}

	public void showError(String msg) {
		showTips(R.drawable.tips_error, msg);
	}

	protected void showMessage(String message) {
		if (message != null) {
			Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT)
					.show();
		}
	}

	public void GoTo(Api api, RequestParams data, ResponseHandler hander) {
		GoTo(api, data, true, hander);
	}

	public void GoTo(final Api api, final RequestParams data, final boolean showLoading, final ResponseHandler hander) {

		if (api == null || TextUtils.isEmpty(api.getUri())) {
			Log.e(tag, "api is null");
			if (hander != null)
				hander.onFailure(404, null, null, new Exception("api is null"));
			return;
		}

		HttpUtils.getInstance(this).get(api, data, new ResponseHandler() {

			@Override
			public void onStart() {
				if (showLoading)
					showLoading("请稍候...");
				if (hander != null)
					hander.onStart();
			}

			@Override
			public void onNext(Next next) {
				hideLoading();
				if (hander != null)
					hander.onNext(next);
			}

			@Override
			public void onSuccess(Response response, String responseBody) {
				hideLoading();
				if (hander != null)
					hander.onSuccess(response, responseBody);
			}

			@Override
			public void onSuccess(Response response, String responseBody, String uri) {
				hideLoading();
				if (hander != null)
					hander.onSuccess(response, responseBody, uri);
			}

			@Override
			public void onFailure(int statusCode, Header[] headers,
					byte[] responseBody, Throwable error) {
				if (hander != null)
					hander.onFailure(statusCode, headers, responseBody, error);
				hideLoading();
				reGoTo(api, data, hander);
			}
		});
	}

	/**
	 * 网络异常时提示重试；取消时调用 hander.onCancel
	 */
	private void reGoTo(final Api api, final RequestParams data, final ResponseHandler hander) {

		if ((alert == null || !alert.isShowing()) && isRunning) {

			alert = Alert.getInstance(this);
			alert.setTitle("网络异常");
			alert.setContent(getString(R.string.network_connection_failure));

			alert.setOnClickListener(new Alert.OnClickListener() {

				@Override
				public void onRightClick(Alert sender, View v) {
					sender.dismiss();
					if (hander != null)
						hander.onCancel();
				}

				@Override
				public void onLeftClick(Alert sender, View v) {
					sender.dismiss();
					GoTo(api, data, hander);
				}

			});

			alert.setLeftText("重试");
			alert.show();
		}
	}
}
