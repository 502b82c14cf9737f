/*
 * Static helpers used across the app: debug logging, package info, dp-to-pixel conversion, per-app
 * storage folders, share text for the social service, system notifications, and pass-throughs to
 * the phone-number and network checks. The two order-status helpers read a bit field in which a
 * paid order carries the 0x400 bit. STATUS_BITS and STATUS_TEXTS are parallel arrays scanned from
 * the highest bit down, so the first set bit decides both the icon index and the label.
 */
package com.mellatra;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager.NameNotFoundException;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.mellatra.utils.NetworkHelper;
import com.mellatra.utils.RegExp;
import com.umeng.socialize.bean.RequestType;
import com.umeng.socialize.controller.UMServiceFactory;
import com.umeng.socialize.controller.UMSocialService;

import java.io.File;

/**
 * 全局工具
 */
public class Fetch {
	/**
	 * The running device's SDK level, read once when the class is loaded.
	 */
	public static int ApiVersion = Build.VERSION.SDK_INT;
	/** 发现页地址 */
	public static String DiscoverUrl = Config.getAppUrl() + "discover/";

	/** 订单状态位，按显示优先级排列 */
	private static final int[] STATUS_BITS = { 256, 128, 64, 32, 16, 8, 4, 2 };
	/**
	 * Entry i is the label for STATUS_BITS[i], so both arrays must keep the same length and order.
	 */
	private static final String[] STATUS_TEXTS = { "订单超时", "申诉中", "已取消", "已完成",
			"待确认", "处理中", "已受理", "待受理" };

	public static void Debug(String tag, String msg) {
		// String.valueOf turns a null message into the text "null", because Log.d does not accept
		// a null message.
		Log.d(tag, String.valueOf(msg));
	}

	public static PackageInfo getPackageInfo(Context context) {
		try {
			// Flags 0 requests no optional sections; if the lookup fails, the trace is printed and
			// null is returned.
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
		} catch (NameNotFoundException e) {
			e.printStackTrace();
			return null;
		}
	}

	public static int dip2px(Context context, float dpValue) {
		// Adding 0.5 before truncation rounds positive results to the nearest pixel: 7 dp at
		// density 1.5 gives 10.5 + 0.5 = 11.0, which becomes 11 px.
		return (int) (dpValue * context.getResources().getDisplayMetrics().density + 0.5f);
	}

	/**
	 * 应用数据目录(外部存储不可用时用内部存储)，sub 为其下的子目录；目录不存在时创建
	 */
	public static String getDataPath(Context context, String sub) {
		File dir = context.getExternalFilesDir(null);
		// getExternalFilesDir returns null when shared storage is unavailable, hence the fallback
		// to internal files.
		if (dir == null)
			dir = context.getFilesDir();
		if (!TextUtils.isEmpty(sub))
			dir = new File(dir, sub);
		// The result of mkdirs is not checked, so a folder that already exists is fine and the
		// path is returned either way.
		dir.mkdirs();
		return dir.toString();
	}

	/**
	 * 建立用户目录 users/&lt;userId&gt;
	 */
	public static void MkUserDir(Context context, int userId) {
		// Creates the userId folder under the users data directory, whose parent getDataPath has
		// already made.
		new File(getDataPath(context, "users"), String.valueOf(userId)).mkdirs();
	}

	/**
	 * 分享服务，分享内容为标题、内容和地址
	 */
	public static UMSocialService getUMSocialService(Activity activity, String title,
			String content, String url, int imageRes) {
		UMSocialService service = UMServiceFactory.getUMSocialService("com.umeng.share",
				RequestType.SOCIAL);
		// Parts are joined with single spaces and empty ones are skipped: a null title, content
		// "a" and url "b" give "a b".
		StringBuilder sb = new StringBuilder(title == null ? "" : title);
		for (String s : new String[] { content, url }) {
			if (!TextUtils.isEmpty(s))
				sb.append(sb.length() > 0 ? " " : "").append(s);
		}
		service.setShareContent(sb.toString());
		return service;
	}

	/**
	 * 显示通知，点击时打开 intent(为 null 时不响应点击)
	 */
	@SuppressWarnings("deprecation")
	public static void NotificationMessage(Context context, int id, String ticker,
			String title, String text, Intent intent) {
		// The id is both the notification id and the PendingIntent request code, so a new message
		// with the same id replaces the old one and FLAG_UPDATE_CURRENT swaps in the new intent's
		// extras; auto-cancel removes the notification once it is tapped.
		Notification.Builder builder = new Notification.Builder(context)
				.setSmallIcon(context.getApplicationInfo().icon).setTicker(ticker)
				.setContentTitle(title).setContentText(text)
				.setWhen(System.currentTimeMillis()).setAutoCancel(true)
				.setDefaults(Notification.DEFAULT_ALL);
		if (intent != null)
			builder.setContentIntent(PendingIntent.getActivity(context, id, intent,
					PendingIntent.FLAG_UPDATE_CURRENT));
		NotificationManager nm = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		nm.notify(id, builder.getNotification());
	}

	public static boolean isMobileNO(String mobiles) {
		return RegExp.isMobileNO(mobiles);
	}

	public static boolean isNetworkConnected(Context context) {
		return NetworkHelper.isNetworkConnected(context);
	}

	public static boolean isWifiConnected(Context context) {
		return NetworkHelper.isWifiConnected(context);
	}

	public static boolean isMobileConnected(Context context) {
		return NetworkHelper.isMobileConnected(context);
	}

	/**
	 * 订单状态的序号(状态位 1&lt;&lt;n 得 n)，用于选图标；未支付(无 0x400 位)或无状态位为 0
	 */
	public static int statusValue(int status) {
		// OR-ing a bit leaves status unchanged only when that bit is already set.
		if ((status | 0x400) != status)
			return 0;
		for (int bit : STATUS_BITS) {
			// Example: status 0x400 | 32 | 8 is paid; scanning 256, 128 and 64 finds nothing, 32
			// matches, and numberOfTrailingZeros(32) returns 5.
			if ((status | bit) == status)
				return Integer.numberOfTrailingZeros(bit);
		}
		// A paid order with none of the listed bits set also yields 0.
		return 0;
	}

	/**
	 * 订单状态文字：未支付优先，其余按高位优先
	 */
	public static CharSequence statusText(int status) {
		if ((status | 0x400) != status)
			return "待支付";
		for (int i = 0; i < STATUS_BITS.length; i++) {
			// This is the same highest-first scan as statusValue, so status 0x400 | 32 | 8 returns
			// STATUS_TEXTS[3].
			if ((status | STATUS_BITS[i]) == status)
				return STATUS_TEXTS[i];
		}
		// Reached only for a paid order with none of the listed bits set.
		return "等待受理";
	}
}
