/*
 * Holds the server addresses and builds every URL the app needs from them: API calls, user avatar
 * images, certificate pages and the web app root. The addresses are static strings picked once,
 * when the class loads, by the isDebug flag, and every URL builder reads them afterwards. It also
 * builds two shared image display option sets on first use for the image loader, and keeps a
 * process-wide instance that only carries a polling delay.
 */
package com.mellatra.core;

import android.content.Context;
import android.graphics.Bitmap;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.mellatra.core.helper.UrlHelper;

public class Config {
	
	public static String Api = "http://203.0.113.10:8005/webapi/index.php";
	
	public static String StaticUrl = "http://203.0.113.10:8002/";
	
	public static String HomeUrl = "http://203.0.113.10:8001/";
	
	public static String SandboxUrl = "http://sandbox.lawapp.example/";
	
	private static boolean isDebug=false;
	private static Config m_instance;
	/**
	 * Default delay value; the code here never says which unit it is in.
	 */
	private Integer pollingDelay = 15;
	private static DisplayImageOptions m_HeadOption;
	private static DisplayImageOptions m_ImageOption;

	static {

		// The static block runs after the field initializers above it, so isDebug already holds
		// false here and the else branch writes back the same values the fields started with.
		if (isDebug) {
			StaticUrl = SandboxUrl;
			Api = "http://203.0.113.10:8004/webapi/index.php";
		} else {
			StaticUrl = "http://203.0.113.10:8002/";
			Api = "http://203.0.113.10:8005/webapi/index.php";
		}
	}
	  
	public static String getAppUrl(){
		// The host is chosen by isDebug and then passed through BaseApplication.toServer before it
		// is returned.
		return BaseApplication.toServer(isDebug ? "http://app.sb.lawapp.example/":"http://app.lawapp.example/");
	}
	  
	 /**
	  * The endpoint name is added as the api parameter on the Api base through UrlHelper, with
	  * sandbox=1 added first in debug; EntryUtils appends further "&method=..." text to this
	  * result.
	  */
	 public static String getApi(String api) {
		UrlHelper url = new UrlHelper(Api);
		if (isDebug) 
			url.AddParams("sandbox", 1);
		url.AddParams("api", api);
		return url.toString();
	}

	public static String getApiUrl() {
		// The trailing "api/" lets callers append a resource path, such as
		// "lawyer?method=getcert&userid=5".
		return (isDebug ? SandboxUrl : HomeUrl) + "api/";
	}

	/**
	 * The id goes through StringBuilder.append, so a null UserID yields the text "null" in the
	 * path.
	 */
	public static String getUserFaceUrl(Long UserID) {
		return new StringBuilder().append(StaticUrl).append("Uploads/UserFiles/").append(UserID).append("/face.png").toString();
	}
	
	public static String getAvatarUri() {
		// The {userid} placeholder is kept literally; EntryUtils passes this string on as
		// avatarUri.
		return new StringBuilder().append(StaticUrl).append("Uploads/UserFiles/{userid}/face.png").toString();
	}
	
	public static String getCertificateUrl(Long UserID) {
		return new StringBuilder().append(getApiUrl()).append("lawyer?method=getcert&userid=").append(UserID).toString();
	}
	
	public static String getQualificationsPicUrl(Long UserID) {
		// Builds exactly the same getcert URL as getCertificateUrl.
		return new StringBuilder().append(getApiUrl()).append("lawyer?method=getcert&userid=").append(UserID).toString();
	}
	
	public static String getUserFaceBigUrl(Long UserID) {
		return new StringBuilder().append(StaticUrl).append("Uploads/UserFiles/").append(UserID).append("/UserFacePicture.png").toString();
	}
	
	public static DisplayImageOptions getHeadOption(){
		// Built on the first call and reused afterwards, so every caller shares one options
		// object.
		if(m_HeadOption == null){
			// The same drawable is shown while loading, for an empty URI and on failure.
			int resid = R.drawable.mini_avatar_shadow;
			m_HeadOption =new DisplayImageOptions.Builder()
				.showImageOnLoading(resid)
				.showImageForEmptyUri(resid)
				.showImageOnFail(resid)
				.cacheInMemory(true)
				.cacheOnDisk(true)
				.considerExifParams(true)
				.bitmapConfig(Bitmap.Config.RGB_565)
				.build();
		}
		
		return m_HeadOption;
	}
	
	public static DisplayImageOptions getImageOption(){
		if(m_ImageOption == null){
			m_ImageOption =new DisplayImageOptions.Builder()
				.cacheInMemory(true)
				.cacheOnDisk(true)
				.considerExifParams(true)
				.bitmapConfig(Bitmap.Config.RGB_565)
				.build();
		}
		
		return m_ImageOption;
	}

	public static Config getInstance(Context context) {
		// Only the first call creates the instance; the context passed on later calls is ignored.
		if (m_instance == null) {
			m_instance = new Config(context);
		}
		return m_instance;
	}

	/**
	 * The context argument is not used or kept.
	 */
	public Config(Context contex) {
	}

	public Integer getPollingDelay() {
		return pollingDelay;
	}

	public void setPollingDelay(Integer pollingDelay) {
		this.pollingDelay = pollingDelay;
	}

}
