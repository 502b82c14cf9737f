/*
 * Stand-in for the Qiniu upload SDK: the upload callbacks, called on the main looper.
 */
package com.qiniu;

public abstract class CallBack {
	public abstract void onSuccess(UploadCallRet ret);

	public abstract void onProcess(long current, long total);

	public abstract void onFailure(CallRet ret);
}
