/*
 * Shows a web page in a WebView, first checking on a background thread that its address answers
 * with status 200; otherwise an error panel replaces the browser, and tapping the panel retries.
 * Cookies from HttpHelper's store are copied into the WebView once, and the app_lawyer script
 * bridge is attached only for pages on the app's own host. Worker threads report back through
 * WebViewHandler messages: 1 loads the checked address, 2 shows the error panel, and 3 stops a
 * page that has not finished. Message 3 is sent 90 seconds after the newest load or refresh.
 */
package com.mellatra.activity;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import com.markupartist.android.widget.ActionBar;
import com.umeng.socialize.utils.Log;
import com.mellatra.lawyer.lib.R;
import com.mellatra.service.RemoteInvokeService;
import com.mellatra.utils.Helper;
import com.mellatra.utils.HttpHelper;

import java.io.IOException;
import java.lang.ref.WeakReference;

import org.apache.http.HttpResponse;
import org.apache.http.client.CookieStore;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpHead;
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.client.DefaultHttpClient;

@SuppressLint("JavascriptInterface")
public class LawyerDetailsActivity extends BaseActivity {
	public static String TAG = LawyerDetailsActivity.class.getSimpleName();
	private ActionBar actionBar;
	private LinearLayout ll_webview;
	private View rl_error;
	private String Url;
	/**
	 * Ninety seconds, written as 1000 * 90 milliseconds, before a timeout check fires.
	 */
	private int loadUrlTimeoutValue = 1000 * 90;
	/**
	 * Generation counter: each doCheckTimeout increments it, so only the newest check still
	 * matches when it wakes.
	 */
	private int loadUrlTimeout = 0;
	private Thread thread;
	private boolean UseCache = true;
	private boolean IsDestroy = false;
	private WebViewHandler handler = new WebViewHandler(this);
	/**
	 * Reset by onPageStarted and set by onPageFinished; the timeout message stops loading only
	 * while it is false.
	 */
	public boolean Loaded = false;

	// Only the app's own site gets the bridge: same scheme and host as Config.getAppUrl(), which
	// builds every address this screen is opened with.
	private boolean isSameHost(String url) {
		Uri app = Uri.parse(com.mellatra.Config.getAppUrl());
		Uri target = Uri.parse(url);
		// A url without a host yields null here, which never matches.
		return app.getHost() != null && app.getHost().equalsIgnoreCase(target.getHost())
				&& app.getScheme().equalsIgnoreCase(target.getScheme());
	}

	private void switchError(boolean isError) {
		if (isError) {
			rl_error.setVisibility(View.VISIBLE);
			browser.setVisibility(View.GONE);
			actionBar.setProgressBarVisibility(View.GONE);
		} else {
			rl_error.setVisibility(View.GONE);
			browser.setVisibility(View.VISIBLE);
		}
	}

	private void doCheckTimeout() {
		// Example: Open makes this 1; a refresh before 90 s makes it 2, so the first thread wakes,
		// sees 2 against its own 1 and sends nothing.
		final int currentLoadUrlTimeout = ++loadUrlTimeout;
		Runnable runnable = new Runnable() {
			@Override
			public void run() {

				try {
					// The wait is on the runnable's own monitor, which nothing notifies, so it
					// acts as a sleep; an interrupt from onDestroy ends it early, and IsDestroy
					// then suppresses the message.
					synchronized (this) {
						wait(loadUrlTimeoutValue);
					}
				} catch (InterruptedException e) {
					e.printStackTrace();
				}

				if (!IsDestroy && loadUrlTimeout == currentLoadUrlTimeout) {
					handler.sendEmptyMessage(3);
				}
			}
		};

		thread = new Thread(runnable);
		thread.start();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_web_view);
		Intent intent = getIntent();
		Uri data = intent.getData();

		if (data != null) {
			Log.d(TAG, data.toString());
		}

		ll_webview = (LinearLayout) findViewById(R.id.ll_webview);
		// 是否使用缓存
		UseCache = intent.getBooleanExtra("UseCache", true);
		Url = intent.getStringExtra("Url");
		rl_error = findViewById(R.id.rl_error);
		rl_error.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Open(Url);
			}
		});

		// 初始化事件

		actionBar = (ActionBar) findViewById(R.id.actionBar1);
		actionBar.setTitle(getTitle());
		actionBar.setDisplayHomeAsUpEnabled(true);

		actionBar.setHomeAction(new BackAction());

		Init();
		if (!TextUtils.isEmpty(Url)) {
			Open(Url);
		}

		// 刷新
		actionBar.addAction(new RefreshBar());
		// 显示自定议标题
		String Title = intent.getStringExtra("Title");
		if (!TextUtils.isEmpty(Title)) {
			setTitle(Title);
		}

	}

	@Override
	protected void onDestroy() {

		// Set before interrupting so a waking timeout thread sees it and sends no message.
		IsDestroy = true;

		if (thread != null && thread.isAlive()) {

			thread.interrupt();
		}

		if (browser != null) {

			try {
				// The WebView is detached from its parent before it is destroyed.
				ll_webview.removeView(browser);
				browser.removeAllViews();
				browser.destroy();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		super.onDestroy();
	}

	/**
	 * 打开网址
	 * 
	 * @param Url
	 */
	public void Open(final String Url) {

		// Does nothing until Init has found the WebView, which onCreate ensures by calling Init
		// before Open.
		if (browser != null) {
			try {
				// The bridge is removed first so an object attached for an earlier page never
				// stays on a different host.
				browser.removeJavascriptInterface("app_lawyer");
				if (isSameHost(Url)) {
					browser.addJavascriptInterface(new RemoteInvokeService(this, browser, Url),
							"app_lawyer");
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			actionBar.setProgressBarVisibility(View.VISIBLE);
			new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						// Any status other than 200, or any exception, sends message 2, which
						// shows the error panel instead of loading.
						int status = HttpHelper.getStatus(Url, "get");
						Helper.Debug(TAG, "Status=" + status);
						if (status == 200) {

							Message msg = new Message();
							msg.what = 1;
							Bundle data = new Bundle();
							data.putString("url", Url);
							msg.setData(data);
							handler.sendMessage(msg);
						} else {
							handler.sendEmptyMessage(2);
						}
					} catch (Exception ex) {
						ex.printStackTrace();
						handler.sendEmptyMessage(2);
					}
				}
			}).start();

			// Starts a fresh 90-second watch that supersedes any earlier one.
			doCheckTimeout();
		}

	}

	private void setTitle(String title) {
		actionBar.setTitle(title);

	}

	public WebView browser;

	@SuppressLint("SetJavaScriptEnabled")
	public void Init() {
		// Setup runs once; later calls find the browser already set and skip it.
		if (browser == null) {

			CookieManager cookieManager = CookieManager.getInstance();
			CookieSyncManager.createInstance(this);

			CookieStore cookieStore = HttpHelper.cookieStore;

			if (cookieStore != null) {
				// Each cookie is written as name=value; domain=... under its own domain, so
				// WebView requests carry the same cookies as HttpHelper's store.
				for (Cookie cookie : cookieStore.getCookies()) {
					String cookieString = cookie.getName() + "=" + cookie.getValue() + "; domain="
							+ cookie.getDomain();
					cookieManager.setCookie(cookie.getDomain(), cookieString);
				}
				CookieSyncManager.getInstance().sync();
			}
			browser = (WebView) findViewById(R.id.webView1);

			if (browser != null) {

				browser.getSettings().setJavaScriptEnabled(true);
				browser.getSettings().setSaveFormData(true);
				browser.getSettings().setDomStorageEnabled(true);
				// With caching on, cached content is used even when stale; with it off, the cache
				// is emptied and the default mode stays.
				if (UseCache) {
					browser.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
				} else {
					browser.clearCache(true);
				}

				browser.setWebViewClient(new WebViewClient() {
					@Override
					public void onPageStarted(WebView view, String url, Bitmap favicon) {
						setProgressBarIndeterminateVisibility(true);
						setTitle("律师资料");
						actionBar.setProgressBarVisibility(View.VISIBLE);
						Loaded = false;
						super.onPageStarted(view, url, favicon);
					}

					@Override
					public boolean shouldOverrideUrlLoading(WebView view, String url) {
						// http and https links stay in this WebView with the bridge reset for the
						// new host; the bridge object is built with the screen's Url field. Other
						// schemes go to an ACTION_VIEW intent, and one no app handles is ignored.
						// Returning true keeps the WebView from loading the link itself.
						if (url.startsWith("http:") || url.startsWith("https:")) {
							// Another host's page is shown without the app's script bridge.
							browser.removeJavascriptInterface("app_lawyer");
							if (isSameHost(url)) {
								browser.addJavascriptInterface(new RemoteInvokeService(
										LawyerDetailsActivity.this, browser, Url), "app_lawyer");
							}
							view.loadUrl(url);
						} else {
							Intent mIntent = new Intent("android.intent.action.VIEW",
									Uri.parse(url));
							try {
								startActivity(mIntent);
							} catch (ActivityNotFoundException e) {
								e.printStackTrace();
							}
						}
						return true;
					}

					@Override
					public void onReceivedError(WebView view, int errorCode, String description,
							String failingUrl) {
						super.onReceivedError(view, errorCode, description, failingUrl);
						actionBar.setProgressBarVisibility(View.GONE);
					}

					@Override
					public void onPageFinished(WebView view, String url) {
						actionBar.setProgressBarVisibility(View.GONE);
						Loaded = true;
						super.onPageFinished(view, url);
					}

				});

				browser.setWebChromeClient(new WebChromeClient() {
					@Override
					public void onProgressChanged(WebView view, int newProgress) {
						// WebView progress runs 0 to 100 and the window progress scale 0 to 10000,
						// so 45 becomes 4500.
						getWindow().setFeatureInt(Window.FEATURE_PROGRESS, newProgress * 100);
						super.onProgressChanged(view, newProgress);
					}

					@Override
					public void onReceivedTitle(WebView view, String title) {
						setTitle(title);
						super.onReceivedTitle(view, title);
					}
				});
			}
		}
	}

	public int getRespStatus(String url) {
		// Stays -1 when the HEAD request fails with an IOException.
		int status = -1;
		try {
			HttpHead head = new HttpHead(url);
			HttpClient client = new DefaultHttpClient();
			HttpResponse resp = client.execute(head);
			status = resp.getStatusLine().getStatusCode();
		} catch (IOException e) {

		}
		return status;
	}

	@Override
	public void onBackPressed() {
		// Back walks the WebView history first and finishes only when there is none.
		if (browser.canGoBack()) {
			browser.goBack(); // goBack()表示返回WebView的上一页面
		} else {
			finish();
		}

	}

	private class RefreshBar extends ActionBar.AbstractAction {

		public RefreshBar() {
			super(R.drawable.menu_refresh);
		}

		@Override
		public void performAction(View view) {
			// Increments the generation so the reload gets its own 90-second watch; the cache is
			// cleared so the reload fetches from the network.
			doCheckTimeout();
			browser.clearCache(true);
			browser.reload();// 刷新

		}

	}

	/**
	 * Static with a weak reference so queued messages do not keep the activity alive; if it has
	 * been collected, get() returns null and the resulting exception is caught and logged.
	 */
	static class WebViewHandler extends Handler {
		WeakReference<LawyerDetailsActivity> mActivity;

		WebViewHandler(LawyerDetailsActivity activity) {
			mActivity = new WeakReference<LawyerDetailsActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			try {
				LawyerDetailsActivity context = mActivity.get();

				switch (msg.what) {
				case 1:// 地址可访问，开始加载
					String url = msg.getData().getString("url");
					// Hiding the error panel here brings the browser back after a successful
					// retry.
					context.browser.loadUrl(url);
					context.switchError(false);
					break;

				case 3: // 超时检查
					if (!context.Loaded) {
						context.browser.stopLoading();
					}
					break;
				default:
					context.switchError(true);
					break;
				}
			} catch (Exception ex) {

				Helper.Debug(TAG, "webview=" + ex.getMessage());
			}
		}
	}
}
