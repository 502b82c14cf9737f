/*
 * Stand-in for the Xiaomi push SDK's message: the content string and whether it was shown as a
 * notification. Built by a host or test and handed to PushMessageReceiver.deliver.
 */
package com.xiaomi.mipush.sdk;

import java.io.Serializable;

public class MiPushMessage implements Serializable {
	private static final long serialVersionUID = 1L;
	private final String content;
	private final boolean notified;

	public MiPushMessage(String content, boolean notified) {
		this.content = content;
		this.notified = notified;
	}

	public String getContent() {
		return content;
	}

	public boolean isNotified() {
		return notified;
	}

	@Override
	public String toString() {
		return "MiPushMessage{content=" + content + ", notified=" + notified + "}";
	}
}
