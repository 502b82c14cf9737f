/*
 * Keeps at most one LoadingDialog in a static field; show closes the previous dialog before it
 * creates and shows its replacement.
 */
package com.mellatra.widget;

import android.content.Context;

/**
 * 全局唯一的进度提示框
 */
public class CustomProgressDialog {
	private static LoadingDialog dialog;

	public static void show(Context context, String message, boolean cancelable) {
		close();
		dialog = new LoadingDialog(context, message);
		dialog.setCancelable(cancelable);
		dialog.show();
	}

	public static void close() {
		if (dialog != null) {
			// dismiss can fail once the owning window is gone; the error is only printed, and the
			// field is cleared either way.
			try {
				if (dialog.isShowing())
					dialog.dismiss();
			} catch (Exception e) {
				e.printStackTrace();
			}
			dialog = null;
		}
	}
}
