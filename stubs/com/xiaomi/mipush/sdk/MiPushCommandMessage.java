/*
 * Stand-in for the Xiaomi push SDK's command result (command name, its arguments, result code 0 for
 * success, reason), sent to PushMessageReceiver.onCommandResult.
 */
package com.xiaomi.mipush.sdk;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Has no category, unlike the real SDK's command message, whose getCategory gives one.
 */
public class MiPushCommandMessage implements Serializable {
	private static final long serialVersionUID = 1L;
	private final String command;
	private final ArrayList<String> arguments;
	private final long resultCode;
	private final String reason;

	public MiPushCommandMessage(String command, List<String> arguments, long resultCode, String reason) {
		this.command = command;
		this.arguments = new ArrayList<String>(arguments);
		this.resultCode = resultCode;
		this.reason = reason;
	}

	public String getCommand() {
		return command;
	}

	public List<String> getCommandArguments() {
		return arguments;
	}

	public long getResultCode() {
		return resultCode;
	}

	public String getReason() {
		return reason;
	}

	@Override
	public String toString() {
		return "MiPushCommandMessage{command=" + command + ", arguments=" + arguments + ", resultCode="
				+ resultCode + ", reason=" + reason + "}";
	}
}
