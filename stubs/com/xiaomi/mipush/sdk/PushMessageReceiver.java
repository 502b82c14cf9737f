/*
 * Stand-in for the Xiaomi push SDK's receiver base. No push network exists here: messages and command
 * results arrive as a broadcast with action "com.xiaomi.mipush.RECEIVE_MESSAGE" to this package
 * (the app's manifest declares its subclass for it), carrying a serialized MiPushMessage (extra
 * "mipush_message") or MiPushCommandMessage (extra "mipush_command"). onReceive unpacks it and calls
 * onReceiveMessage / onCommandResult. A host or test injects a message with
 * PushMessageReceiver.deliver(context, new MiPushMessage(json, notified)); MiPushClient sends the
 * command results the same way.
 */
package com.xiaomi.mipush.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public abstract class PushMessageReceiver extends BroadcastReceiver {
	public static final String ACTION_RECEIVE_MESSAGE = "com.xiaomi.mipush.RECEIVE_MESSAGE";
	private static final String EXTRA_MESSAGE = "mipush_message";
	private static final String EXTRA_COMMAND = "mipush_command";

	/** Stand-in entry point: broadcasts a push message to the app's receiver. */
	public static void deliver(Context context, MiPushMessage message) {
		context.sendBroadcast(new Intent(ACTION_RECEIVE_MESSAGE).setPackage(context.getPackageName())
				.putExtra(EXTRA_MESSAGE, message));
	}

	/** Stand-in entry point: broadcasts a command result to the app's receiver. */
	public static void deliver(Context context, MiPushCommandMessage message) {
		context.sendBroadcast(new Intent(ACTION_RECEIVE_MESSAGE).setPackage(context.getPackageName())
				.putExtra(EXTRA_COMMAND, message));
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		Object message = intent.getSerializableExtra(EXTRA_MESSAGE);
		if (message instanceof MiPushMessage) {
			onReceiveMessage(context, (MiPushMessage) message);
		}
		Object command = intent.getSerializableExtra(EXTRA_COMMAND);
		if (command instanceof MiPushCommandMessage) {
			onCommandResult(context, (MiPushCommandMessage) command);
		}
	}

	public abstract void onReceiveMessage(Context context, MiPushMessage message);

	public abstract void onCommandResult(Context context, MiPushCommandMessage message);
}
