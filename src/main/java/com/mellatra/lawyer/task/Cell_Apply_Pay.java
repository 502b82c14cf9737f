/*
 * Runs Apply_Pay's payment flow with CellActivity as the host. doMakeTask shows a loading message
 * and calls CellActivity.doMake off the UI thread. On Code 200 it passes msg.Data to the Apply_Pay
 * handler, which then builds and starts the payment.
 */
package com.mellatra.lawyer.task;

import android.os.AsyncTask;

import com.mellatra.core.protocol.ResponseHandler;
import com.mellatra.model.EMessage;
import com.mellatra.model.ETaskInfo;

/**
 * 支付: payment page of CellActivity; as Apply_Pay, with the order made by CellActivity.doMake.
 */
public class Cell_Apply_Pay extends Apply_Pay {

	@Override
	protected ETaskInfo getModel() {
		return ((CellActivity) getActivity()).getModel();
	}

	@Override
	protected void doMakeTask(final ResponseHandler handler) {
		final CellActivity context = (CellActivity) getActivity();
		context.ShowLoading(true, "正在提交订单...");
		new AsyncTask<Void, Void, EMessage>() {
			@Override
			protected EMessage doInBackground(Void... params) {
				return context.doMake();
			}

			@Override
			protected void onPostExecute(EMessage msg) {
				// The loading message is closed before either outcome is handled.
				context.ShowLoading(false, null);
				// A null reply or any code other than 200 shows an error, and the payment step
				// never starts.
				if (msg != null && msg.Code == 200) {
					handler.onSuccess(msg.Data);
				} else {
					showError(msg == null ? "提交失败" : msg.Message);
				}
			}
		}.execute();
	}

	@Override
	protected void CallDetails() {
		((CellActivity) getActivity()).CallDetails();
	}
}
