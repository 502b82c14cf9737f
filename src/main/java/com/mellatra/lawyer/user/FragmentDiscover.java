/*
 * Shows a remote page inside an embedded WebView and falls back to a tappable error panel when the
 * page cannot be reached. Open first checks the URL's HTTP status on a background thread, then
 * posts to MyHandler, which loads the page and shows the browser on the UI thread. Any other
 * outcome shows the error panel instead. Init must run before Open because it creates the browser,
 * copies the HTTP client's cookies into the WebView, and installs the page clients. A JavaScript
 * interface named "app_lawyer" is attached only while the page being loaded has the same scheme
 * and host as the URL last passed to Open.
 */
package com.mellatra.lawyer.user;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.NetworkOnMainThreadException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.markupartist.android.widget.ActionBar;
import com.umeng.analytics.MobclickAgent;
import com.mellatra.Fetch;
import com.mellatra.lawyer.R;
import com.mellatra.lawyer.RemoteInvokeService;
import com.mellatra.utils.Helper;
import com.mellatra.utils.HttpHelper;

import java.io.IOException;
import java.lang.ref.WeakReference;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.CookieStore;
import org.apache.http.cookie.Cookie;

public class FragmentDiscover extends BaseFragment implements CommonInterface {
	private static String TAG = FragmentDiscover.class.getSimpleName();
	private WebView browser;
	private boolean isloaded;
	private ActionBar actionBar;
	private MyHandler myHandler;
	private View rl_error;
	private String bridgeUrl;
	/**
	 * MyHandler is created here, before any view exists, so the background status check in Open
	 * always has a handler to post to.
	 */
	public void onCreate(Bundle savedInstanceState){		
		super.onCreate(savedInstanceState);	
		myHandler=new MyHandler(this);
		PageName="\u53d1\u73b0";
	}
	/**
	 * Page tracking end and start are paired around PageName, which onCreate sets.
	 */
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd(PageName);
	}
	public void onResume() {
		super.onResume();
		MobclickAgent.onPageStart(PageName);
	}
	public void onStart(){
		super.onStart();
	}
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_discover, container, false);
		rl_error=view.findViewById(R.id.rl_error);
		// Tapping the error panel retries the same status check and load that onActivityCreated
		// starts.
		rl_error.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Open(Fetch.DiscoverUrl);	
			}
		});
		actionBar = (ActionBar)view.findViewById(R.id.actionBar1);
		actionBar.setTitle(R.string.text_discover);							
		actionBar.setHomeAction(new BackAction());
		actionBar.addAction(new RefreshBar());
		actionBar.setProgressBarVisibility(View.GONE);
		return view;
    }
	/**
	 * Init has to run here rather than in onCreate because it looks up the WebView through
	 * getView().
	 */
	public void onActivityCreated(Bundle savedInstanceState){		
		super.onActivityCreated(savedInstanceState);
		Init();			
		Open(Fetch.DiscoverUrl);		
    }	
	@Override
	public void onDestroy(){
		super.onDestroy();
		// Nulling the field lets MyHandler and Open see that the browser is gone and do nothing
		// with it.
		if (browser!=null){browser.destroy();browser=null;}
	}	
	public int loadUrlTimeoutValue = 900000;
	public int loadUrlTimeout = 0;
	@SuppressLint({ "JavascriptInterface", "NewApi" })
	public void Open(final String Url){
		// Open does nothing until Init has found a browser, or once isloaded is set.
		if (browser==null||isloaded){return;}
		actionBar.setProgressBarVisibility(View.VISIBLE);

		// bridgeUrl is set before updateBridge so the first page counts as its own bridge origin.
		bridgeUrl=Url;
		updateBridge(Url);
		// Check the page status off the UI thread before loading it
		new Thread(new Runnable() {				
			@Override
			public void run() {				
				try {
					// The network call runs off the UI thread. Only an exact 200 leads to a load;
					// any other status or exception sends message 2, which shows the error panel.
					int status=HttpHelper.getStatus(Url, "get");
					Helper.Debug(TAG, "Status="+status);
					if(status==200){	
						Message msg = new Message();  
						msg.what=1;
						Bundle data = new Bundle();  				         
						data.putString("url", Url);  
						msg.setData(data);  
						myHandler.sendMessage(msg);						
					}else{
						myHandler.sendEmptyMessage(2);	 
					}	
				} catch (ClientProtocolException e) {
					e.printStackTrace();
					myHandler.sendEmptyMessage(2);
				}catch(android.os.NetworkOnMainThreadException e){
					e.printStackTrace();	
					myHandler.sendEmptyMessage(2);
				}catch (IOException e) {
					e.printStackTrace();
					myHandler.sendEmptyMessage(2);
				}
			}
		}).start();
	}
	@SuppressLint({ "JavascriptInterface", "NewApi" })
	private void updateBridge(String url) {
		try{
			// The interface is removed first so a page from another origin never keeps one
			// attached by an earlier page.
			browser.removeJavascriptInterface("app_lawyer");
			if (isBridgeOrigin(url)) {
				browser.addJavascriptInterface(new RemoteInvokeService(getActivity(), browser, bridgeUrl), "app_lawyer");
			}
		}catch(Exception ex){				
			ex.printStackTrace();
		}
	}
	/**
	 * Scheme and host are compared without regard to case, and the port and path are ignored. For
	 * example, a base with scheme https and host H matches a target with HTTPS and h, but not one
	 * with http and H. A base without scheme or host matches nothing.
	 */
	private boolean isBridgeOrigin(String url) {
		if (bridgeUrl == null || url == null) {
			return false;
		}
		Uri base = Uri.parse(bridgeUrl);
		Uri target = Uri.parse(url);
		return base.getScheme() != null && base.getHost() != null
				&& base.getScheme().equalsIgnoreCase(target.getScheme())
				&& base.getHost().equalsIgnoreCase(target.getHost());
	}
	private void switchError(boolean isError) {
		if (isError) {			
			rl_error.setVisibility(View.VISIBLE);
			browser.setVisibility(View.GONE);	
			// Only the error branch hides the progress bar; on success, onPageFinished hides it.
			actionBar.setProgressBarVisibility(View.GONE);
		} else {
			rl_error.setVisibility(View.GONE);
			browser.setVisibility(View.VISIBLE);				
		}
	}		
	static class MyHandler extends Handler {
		/**
		 * A weak reference keeps queued messages from holding a destroyed fragment in memory.
		 */
		WeakReference<FragmentDiscover> mActivity;
		MyHandler(FragmentDiscover activity){
			mActivity=new WeakReference<FragmentDiscover>(activity);
		}
		@Override
		public void handleMessage(Message msg){			
			FragmentDiscover context=mActivity.get();
			if (context==null||context.browser==null){return;}
			// what 1 carries the checked URL in its data bundle under "url"; every other code is
			// treated as an error.
			if (msg.what==1){		
				Bundle data=msg.getData();
				String url=data.getString("url");
				context.browser.loadUrl(url);
				context.switchError(false);
			}else{				
				context.switchError(true);
			}
		}
	};	
	@SuppressLint("SetJavaScriptEnabled")
	public void Init(){		
		if (browser==null){			
			CookieStore sessionCookie = HttpHelper.cookieStore;
			if (sessionCookie != null) {
				// createInstance has to come before the getInstance().sync() call below. Each
				// cookie is written as "name=value; domain=d" under its own domain.
				CookieSyncManager.createInstance(getActivity());
				CookieManager cookieManager = CookieManager.getInstance();
				for (org.apache.http.cookie.Cookie cookie : sessionCookie.getCookies()) {
					String sessionCookieString = cookie.getName() + "=" + cookie.getValue()
							+ "; domain=" + cookie.getDomain();
					cookieManager.setCookie(cookie.getDomain(), sessionCookieString);
				}
				CookieSyncManager.getInstance().sync();
			}						
			browser = (WebView) getView().findViewById(R.id.webView1);
			if(browser!=null){
				WebSettings set=browser.getSettings();			
				set.setJavaScriptEnabled(true);
				set.setBuiltInZoomControls(false);
				set.setSaveFormData(true);
				// Network images stay blocked until onPageFinished unblocks them.
				set.setBlockNetworkImage(true);
				// A cached copy is used when present, even if stale, which is why RefreshBar
				// clears the cache.
				set.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);	
				set.setDomStorageEnabled(true);
				set.setDatabaseEnabled(true);
				set.setUseWideViewPort(false);
				browser.getSettings().setAppCacheEnabled(true);
				
				browser.setWebViewClient(new WebViewClient() { 
					public void onLoadResource(WebView view,String url){
						Helper.Debug(TAG, "onLoadResource " + url);
						super.onLoadResource(view, url);		
					}
					public void onPageStarted(WebView view, String url, Bitmap favicon) {
						getActivity().setProgressBarIndeterminateVisibility(true);
						// The bridge is rechecked on every page start, which also covers redirects
						// and back navigation.
						updateBridge(url);
						super.onPageStarted(view, url, favicon);
					};
					@Override
					public boolean shouldOverrideUrlLoading(WebView view, String url) {
						Helper.Debug(TAG, "shouldOverrideUrlLoading = " + url);
						// Returning true keeps each link inside this WebView, and the bridge is
						// updated before the new load starts.
						updateBridge(url);
						view.loadUrl(url);
						return true;
					};
					public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
						super.onReceivedError(view, errorCode, description, failingUrl);
						Helper.Debug(TAG, "onReceivedError " + failingUrl);
						Helper.Debug(TAG, "onReceivedError " + errorCode);
						Helper.Debug(TAG, "onReceivedError " + description);

						actionBar.setProgressBarVisibility(View.GONE);
					};
					@Override
					public void onPageFinished(WebView view, String url) {
						Helper.Debug(TAG, "onPageFinished = " + url);
						actionBar.setProgressBarVisibility(View.GONE);
						// The back arrow is shown only when the WebView has history to go back to.
						actionBar.setHomeVisibility(browser.canGoBack()?View.VISIBLE:View.GONE);
						
						// Images were blocked until the page finished loading
						browser.getSettings().setBlockNetworkImage(false);	
						super.onPageFinished(view, url);
					}		
					
				});
				browser.setWebChromeClient(new WebChromeClient() {
					public void onProgressChanged(WebView view, int newProgress) {
						Fetch.Debug(TAG, newProgress+"%");
						super.onProgressChanged(view, newProgress);
					}
					@Override
					public void onReceivedTitle(WebView view, String title) {
						actionBar.setTitle(title);
						super.onReceivedTitle(view, title);
					}
				});
			}
		}
	}
	@Override
	public boolean CanBack(){
		boolean f=false;
		if (browser.canGoBack()){browser.goBack();f=true;};
		return f;
	}
	public class BackAction extends ActionBar.AbstractAction  {
		public BackAction(){
			super(R.drawable.arrow_left,0,false);
		}
		@Override
		public void performAction(View view) {			
			CanBack();				
		}
		
	};	
	private class RefreshBar extends ActionBar.AbstractAction{
		public RefreshBar(){
			super(R.drawable.menu_refresh);
		}
		@Override
		public void performAction(View view) {
			// Passing true also removes cached files on disk, so the reload fetches from the
			// network despite LOAD_CACHE_ELSE_NETWORK.
			browser.clearCache(true);
			browser.reload();			
		}
		
	};
	@Override
	public void Reload() {
		
	}
	
}
