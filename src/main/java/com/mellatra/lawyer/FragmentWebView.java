/*
 * Shows one URL in a WebView under an action bar that tracks the page title and load progress and
 * offers back and refresh actions. The URL is given through SetUrl. onCreateView runs Init, which
 * copies cookies from HttpHelper's store into the WebView cookie manager and configures the
 * browser, and onStart then calls Open. Open starts a watchdog thread that stops loading if the
 * page has not finished within loadUrlTimeoutValue milliseconds. onDestroyView drops the browser
 * and resets the loaded flag so a recreated view loads again.
 */
package com.mellatra.lawyer;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.markupartist.android.widget.ActionBar;
import com.mellatra.Fetch;
import com.mellatra.utils.HttpHelper;

import org.apache.http.client.CookieStore;
import org.apache.http.cookie.Cookie;

public class FragmentWebView extends BaseFragment implements CommonInterface {
	private String Url;
	private ActionBar actionBar;
	private WebView browser;
	private boolean isloaded;
	/**
	 * Watchdog wait in milliseconds: 900000 ms is 15 minutes.
	 */
	private int loadUrlTimeoutValue = 900000;
	/**
	 * Generation counter, bumped on each page finish and on view destruction; a watchdog acts only
	 * if the value it captured is still current.
	 */
	private int loadUrlTimeout = 0;
	private Thread timeoutThread;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onStart() {
		super.onStart();
		// Called on every start, but the isloaded flag in Open limits this to one load per view.
		Open(Url);
	}

	public void SetUrl(String Url) {
		this.Url = Url;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_discover, container,
				false);
		Init(view);
		return view;
	}

	@SuppressLint({ "JavascriptInterface", "NewApi" })
	public void Open(String Url) {
		// Does nothing before onCreateView sets browser. After the first load into the current
		// view, later calls are ignored, so restarting the fragment does not reload.
		if (browser != null && !isloaded) {
			try {
				int apiVersion = Fetch.ApiVersion;
			} catch (Exception ex) {
			}
			doCheckTimeout();
			browser.loadUrl(Url);
			isloaded = true;
		}
	}

	private void doCheckTimeout() {
		// Example: the thread captures 0, the page finishes and the counter becomes 1, so when the
		// wait ends the posted check sees 1 and leaves loading alone.
		final int currentLoadUrlTimeout = loadUrlTimeout;
		Runnable runnable = new Runnable() {
			public void run() {
				try {
					// Nothing notifies this monitor, so the wait ends on timeout or interrupt;
					// either way the check below still runs.
					synchronized (this) {
						wait(loadUrlTimeoutValue);
					}
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				final WebView webView = browser;
				if (webView != null) {
					// stopLoading is posted to the WebView's thread rather than called from this
					// worker thread.
					webView.post(new Runnable() {
						public void run() {
							if (loadUrlTimeout == currentLoadUrlTimeout) {
								webView.stopLoading();
							}
						}
					});
				}
			}
		};
		Thread thread = new Thread(runnable);
		timeoutThread = thread;
		thread.start();
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Bumped before interrupting, so the woken watchdog finds the count changed and stops
		// nothing.
		loadUrlTimeout++;
		if (timeoutThread != null) {
			timeoutThread.interrupt();
			timeoutThread = null;
		}
		browser = null;
		isloaded = false;
	}

	@SuppressLint("SetJavaScriptEnabled")
	public void Init(View view) {
		// Configures the view only once; browser stays set until onDestroyView clears it.
		if (browser == null) {
			actionBar = (ActionBar) view.findViewById(R.id.actionBar1);
			actionBar.setTitle(R.string.loading);
			actionBar.setHomeAction(new BackAction());
			actionBar.addAction(new RefreshBar());
			actionBar.setProgressBarVisibility(View.GONE);
			CookieStore cookieStore = HttpHelper.cookieStore;
			if (cookieStore != null) {
				// 创建一个CookieSyncManager实例，这个实例是专门用来管理cookie的同步.
				CookieSyncManager.createInstance(getActivity());
				// 获得WebView的一个CookieManager实例。这个实例是专门用来管理cookie
				CookieManager cookieManager = CookieManager.getInstance();
				for (Cookie cookie : cookieStore.getCookies()) {
					// Each cookie becomes "name=value; domain=host" and is stored under its
					// domain; other attributes such as path and expiry are not copied.
					String cookieString = cookie.getName() + "="
							+ cookie.getValue() + "; domain="
							+ cookie.getDomain();
					cookieManager.setCookie(cookie.getDomain(), cookieString);
				}
				CookieSyncManager.getInstance().sync();
			}
			browser = (WebView) view.findViewById(R.id.webView1);
			if (browser != null) {
				browser.getSettings().setJavaScriptEnabled(true);
				// 启用支持javascript
				browser.getSettings().setBuiltInZoomControls(true);
				// 设置显示缩放按钮
				browser.getSettings().setSaveFormData(true);
				// Network images stay blocked until onPageFinished unblocks them, so page text can
				// show first.
				browser.getSettings().setBlockNetworkImage(true);

				browser.setWebViewClient(new WebViewClient() {
					@Override
					public void onPageStarted(WebView view, String url,
							Bitmap favicon) {
						getActivity().setProgressBarIndeterminateVisibility(
								true);
						actionBar.setProgressBarVisibility(View.VISIBLE);
						super.onPageStarted(view, url, favicon);
					}

					@Override
					public boolean shouldOverrideUrlLoading(WebView view,
							String url) {
						// Keeps link navigation inside this WebView instead of handing it to
						// another app.
						view.loadUrl(url);
						return true; // if this done then url loaded
										// with in view not on Browser
					}

					@Override
					public void onReceivedError(WebView view, int errorCode,
							String description, String failingUrl) {
						actionBar.setProgressBarVisibility(View.GONE);
						super.onReceivedError(view, errorCode, description,
								failingUrl);
						showMessage(description);
					}

					@Override
					public void onPageFinished(WebView view, String url) {
						loadUrlTimeout++;
						actionBar.setProgressBarVisibility(View.GONE);
						// The home back arrow shows only while the WebView has history to go back
						// to.
						actionBar.setHomeVisibility(view.canGoBack() ? View.VISIBLE
								: View.GONE);
						view.getSettings().setBlockNetworkImage(false);
						super.onPageFinished(view, url);
					}
				});
				browser.setWebChromeClient(new WebChromeClient() {
					@Override
					public void onProgressChanged(WebView view, int newProgress) {
						Fetch.Debug("WebView", newProgress + "%");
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

	public class BackAction extends ActionBar.AbstractAction {

		public BackAction() {
			super(R.drawable.arrow_left, 0, false);
		}

		@Override
		public void performAction(View view) {
			CanBack();
		}

	}

	private class RefreshBar extends ActionBar.AbstractAction {

		public RefreshBar() {
			super(R.drawable.menu_refresh);
		}

		@Override
		public void performAction(View view) {
			browser.reload();
		}
	}

	@Override
	public void Reload() {

	}

	@Override
	public boolean CanBack() {
		// Returns true when it stepped back in page history and false when there is nothing to go
		// back to; browser must already be set.
		if (browser.canGoBack()) {
			browser.goBack();
			return true;
		}
		return false;
	}
}
