/*
 * Stand-in for the Xiaomi push client. No push network exists here: registration, aliases, user
 * accounts and topics are kept in this process (read them back with getAllAlias / getAllUserAccount /
 * getAllTopic), the registration id is made once per install and kept in preferences, and each call
 * answers with a successful command result broadcast to the app's PushMessageReceiver, as the SDK does.
 */
package com.xiaomi.mipush.sdk;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

public class MiPushClient {
	private static final Set<String> sAliases = new LinkedHashSet<String>();
	private static final Set<String> sAccounts = new LinkedHashSet<String>();
	private static final Set<String> sTopics = new LinkedHashSet<String>();

	/**
	 * appKey is never used here, while the real client sends it with appId to register.
	 */
	public static void registerPush(Context context, String appId, String appKey) {
		SharedPreferences sp = context.getSharedPreferences("mipush_stand_in", Context.MODE_PRIVATE);
		String regId = sp.getString("regid", null);
		if (regId == null) {
			regId = UUID.randomUUID().toString().replace("-", "");
			sp.edit().putString("regid", regId).commit();
		}
		Logger.log("registerPush appId=" + appId);
		result(context, "register", regId);
	}

	/**
	 * Only logs the type, while the real client uses it to pick the sound, vibration and lights of
	 * its notifications.
	 */
	public static void setLocalNotificationType(Context context, int type) {
		Logger.log("setLocalNotificationType " + type);
	}

	public static void setAlias(Context context, String alias, String category) {
		update(sAliases, alias, true);
		result(context, "set-alias", alias);
	}

	public static void unsetAlias(Context context, String alias, String category) {
		update(sAliases, alias, false);
		result(context, "unset-alias", alias);
	}

	public static void setUserAccount(Context context, String account, String category) {
		update(sAccounts, account, true);
		result(context, "set-account", account);
	}

	public static void unsetUserAccount(Context context, String account, String category) {
		update(sAccounts, account, false);
		result(context, "unset-account", account);
	}

	public static void subscribe(Context context, String topic, String category) {
		update(sTopics, topic, true);
		result(context, "subscribe-topic", topic);
	}

	public static void unsubscribe(Context context, String topic, String category) {
		update(sTopics, topic, false);
		result(context, "unsubscibe-topic", topic);
	}

	public static List<String> getAllAlias(Context context) {
		return copy(sAliases);
	}

	public static List<String> getAllUserAccount(Context context) {
		return copy(sAccounts);
	}

	public static List<String> getAllTopic(Context context) {
		return copy(sTopics);
	}

	private static void update(Set<String> set, String value, boolean add) {
		synchronized (set) {
			if (add) {
				set.add(value);
			} else {
				set.remove(value);
			}
		}
	}

	private static List<String> copy(Set<String> set) {
		synchronized (set) {
			return new ArrayList<String>(set);
		}
	}

	private static void result(Context context, String command, String argument) {
		Logger.log(command + " " + argument);
		PushMessageReceiver.deliver(context,
				new MiPushCommandMessage(command, Arrays.asList(argument), 0L, "success"));
	}
}
