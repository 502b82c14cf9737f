/*
 * Central place for server addresses and shared image-loading settings. A single private debug
 * flag decides, in the static initializer and in every getter that picks a host, whether sandbox
 * or production hosts are used. Request URLs are built by adding fixed paths or query parameters
 * to these bases. The two image option sets are built on first request and reused afterwards.
 */
package com.mellatra;

import android.graphics.Bitmap;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.mellatra.core.BaseApplication;
import com.mellatra.lawyer.lib.R;
import com.mellatra.utils.UrlHelper;

public class Config {

	public static String Api = "http://203.0.113.10:8005/webapi/index.php";

	public static String StaticUrl = "http://203.0.113.10:8002/";
	public static String HomeUrl = "http://203.0.113.10:8001/";
	public static String SandboxUrl = "http://sandbox.lawapp.example/";

	private static boolean isDebug = false;

	static {
		// Runs once when the class loads and overwrites StaticUrl and Api according to the flag,
		// so the flag's value must be settled before the class is first used.
		if (isDebug) {
			StaticUrl = "http://sandbox.lawapp.example/";
			Api = "http://203.0.113.10:8004/webapi/index.php";
		} else {
			StaticUrl = "http://203.0.113.10:8002/";
			Api = "http://203.0.113.10:8005/webapi/index.php";
		}
	}

	public static String getAppUrl() {
		return BaseApplication.toServer(isDebug ? "http://app.sb.lawapp.example/"
				: "http://app.lawapp.example/");
	}

	/**
	 * In debug, sandbox=1 is added before the api parameter, so getApi("login") in release gives
	 * the Api address carrying only an api parameter with value login.
	 */
	public static String getApi(String api) {
		UrlHelper url = new UrlHelper(Api);
		if (isDebug)
			url.AddParams("sandbox", 1);
		url.AddParams("api", api);
		return url.toString();
	}

	public static String getHomeUrl() {
		return isDebug ? SandboxUrl : HomeUrl;
	}

	public static String getApiUrl() {
		return (isDebug ? SandboxUrl : HomeUrl) + "api/";
	}

	public static String getClientUrl() {
		return (isDebug ? SandboxUrl : HomeUrl) + "Client/";
	}

	public static String getPayApi() {
		return BaseApplication.toServer(isDebug ? SandboxUrl : "http://203.0.113.10:8001/");
	}

	private static DisplayImageOptions m_HeadOption;
	private static DisplayImageOptions m_ImageOption;

	/**
	 * Built on the first call and cached afterwards; the same placeholder face covers loading,
	 * empty URIs and failures, and RGB_565 stores two bytes per pixel instead of four.
	 */
	public static DisplayImageOptions getHeadOption() {
		if (m_HeadOption == null) {
			m_HeadOption = new DisplayImageOptions.Builder()
					.showImageOnLoading(R.drawable.icon_noface2)
					.showImageForEmptyUri(R.drawable.icon_noface2)
					.showImageOnFail(R.drawable.icon_noface2)
					.cacheInMemory(true).cacheOnDisk(true)
					.considerExifParams(true)
					.bitmapConfig(Bitmap.Config.RGB_565).build();
		}
		return m_HeadOption;
	}

	public static DisplayImageOptions getImageOption() {
		if (m_ImageOption == null) {
			m_ImageOption = new DisplayImageOptions.Builder()
					.cacheInMemory(true).cacheOnDisk(true)
					.considerExifParams(true)
					.bitmapConfig(Bitmap.Config.RGB_565).build();
		}
		return m_ImageOption;
	}

	/**
	 * 用户头像地址
	 */
	public static String getUserFaceUrl(Long UserID) {
		// For user 42 this gives StaticUrl followed by Uploads/UserFiles/42/face.png; a null Long
		// puts the text null into the path.
		return StaticUrl + "Uploads/UserFiles/" + UserID + "/face.png";
	}

	/**
	 * 用户头像地址
	 */
	public static String getUserFaceUrl(int UserID) {
		return StaticUrl + "Uploads/UserFiles/" + UserID + "/face.png";
	}

	/**
	 * 用户大头像地址
	 */
	public static String getUserFaceBigUrl(int UserID) {
		return StaticUrl + "Uploads/UserFiles/" + UserID
				+ "/UserFacePicture.png";
	}

	/**
	 * 用户大头像地址
	 */
	public static String getUserFaceBigUrl(Long UserID) {
		return StaticUrl + "Uploads/UserFiles/" + UserID
				+ "/UserFacePicture.png";
	}

	/**
	 * 律师证书图片地址
	 */
	public static String getCertificateUrl(int UserID) {
		return getApiUrl() + "lawyer?method=getcert&userid=" + UserID;
	}

	/**
	 * 律师资格证图片地址
	 */
	public static String getQualificationsPicUrl(int UserID) {
		return getApiUrl() + "lawyer?method=getcert&userid=" + UserID;
	}
}
