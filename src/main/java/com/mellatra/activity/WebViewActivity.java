/*
 * Shows the URL passed in the launching Intent inside a WebView. Before loading it, a background
 * thread checks the URL's HTTP status. On a 200 the page loads; any other result shows an error
 * panel that retries when tapped. Background threads reach the UI thread through WebViewHandler
 * with message codes: 1 loads and hides the error, 3 is a timeout, and any other code shows the
 * error. Init copies HttpHelper's session cookies into the WebView and must run before Open, which
 * does nothing while browser is null. A JavaScript interface named "app_lawyer", backed by
 * RemoteInvokeService, is kept attached only while pages on the start URL's host are shown.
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

/**
 * 定制过可以处理app的WebView
 */
@SuppressLint("JavascriptInterface")
public class WebViewActivity extends BaseActivity {
    public static String TAG = WebViewActivity.class.getSimpleName();
    private String Url;
    private View rl_error;
    private ActionBar actionBar;

    /**
     * Timeout in milliseconds used by doCheckTimeout's wait: 90000 ms is 90 seconds, covering both
     * the status check and the page load.
     */
    private int loadUrlTimeoutValue = 90000;

    private Thread thread;
    /**
     * Generation counter for timeout threads. It is written on the UI thread and read by the timer
     * threads, hence volatile, so that only the newest timer may fire.
     */
    private volatile int loadUrlTimeout = 0;
    /**
     * Read from the "UseCache" extra in onCreate; Init uses it to pick the cache mode, so it must
     * be set before Init runs.
     */
    private boolean UseCache = true;
    /**
     * Set first in onDestroy so that a timer thread woken by the interrupt does not post to a
     * finished activity.
     */
    private boolean IsDestroy = false;

    /**
     * A Handler built with no Looper argument binds to the thread constructing the activity, so
     * messages from worker threads run on the UI thread.
     */
    private WebViewHandler handler = new WebViewHandler(this);

    private boolean isSameHost(String url) {
        String host = Uri.parse(url).getHost();
        return host != null && Url != null
                && host.equalsIgnoreCase(Uri.parse(Url).getHost());
    }

    /**
     * Flips between the error panel and the WebView. Showing the error also hides the progress
     * bar; hiding it leaves the progress bar to whoever starts the next load.
     */
    private void switchError(boolean show) {
        if (show) {
            rl_error.setVisibility(View.VISIBLE);
            browser.setVisibility(View.GONE);
            actionBar.setProgressBarVisibility(View.GONE);
        } else {
            rl_error.setVisibility(View.GONE);
            browser.setVisibility(View.VISIBLE);
        }

    }

    /**
     * Each call bumps the counter and captures the new value. The thread then sleeps for the
     * timeout and sends code 3 only if no later call has bumped the counter. For example, Open
     * sets the counter to 1 and Refresh sets it to 2, so the first thread wakes with 1 != 2 and
     * stays silent.
     */
    private void doCheckTimeout() {
        final int currentLoadUrlTimeout = ++this.loadUrlTimeout;
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                try {
                    // Here this is the anonymous Runnable, whose monitor must be held to call
                    // wait. Nothing notifies it, so the wait ends on timeout or on the interrupt
                    // from onDestroy.
                    synchronized (this) {
                        wait(loadUrlTimeoutValue);
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                // IsDestroy covers the interrupted case: the caught InterruptedException falls
                // through to here, and the flag stops the message.
                if (!IsDestroy && loadUrlTimeout == currentLoadUrlTimeout) {
                    handler.sendEmptyMessage(3);
                }
            }
        };
        // Only the latest timer thread is kept, so onDestroy interrupts that one; older ones are
        // already silenced by the counter check.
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
        ll_webview = (LinearLayout) this.findViewById(R.id.ll_webview);

        // Defaults to true when the extra is absent.
        UseCache = intent.getBooleanExtra("UseCache", true);
        Url = intent.getStringExtra("Url");
        Log.d(TAG, "Url=" + Url);
        Log.d(TAG, "UseCache=" + UseCache);
        rl_error = findViewById(R.id.rl_error);

        // Tapping the error panel retries the start URL, not the page the user last followed.
        rl_error.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                Open(Url);
            }
        });
        actionBar = (ActionBar) this.findViewById(R.id.actionBar1);
        actionBar.setTitle(getTitle());
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeAction(new BackAction());
        // Init must precede Open, because Open skips everything while browser is null.
        Init();
        // With a null or empty Url nothing loads and no timeout thread starts.
        if (!TextUtils.isEmpty(Url)) {
            Open(Url);
        }
        actionBar.addAction(new RefreshBar());

        // A "Title" extra replaces the action bar text, but onPageStarted and onReceivedTitle
        // overwrite it once a page begins loading.
        String title = intent.getStringExtra("Title");
        if (!TextUtils.isEmpty(title)) {
            setTitle(title);
        }
    }

    /**
     * Detaches the WebView from its parent before destroying it. Failures during teardown are only
     * printed, so super.onDestroy still runs.
     */
    protected void onDestroy() {
        IsDestroy = true;
        if (thread != null && thread.isAlive()) {

            thread.interrupt();
        }
        if (browser != null) {
            try {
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
     * 打开Url
     */
    public void Open(String Url) {
        // Url here is the parameter, which shadows the field. Nothing happens if Init found no
        // WebView.
        if (this.browser != null) {
            try {
                // Replaces any earlier bridge with one bound to the URL being opened.
                browser.removeJavascriptInterface("app_lawyer");
                browser.addJavascriptInterface(new RemoteInvokeService(this,
                        browser, Url), "app_lawyer");
            } catch (Exception e) {
                e.printStackTrace();
            }
            actionBar.setProgressBarVisibility(View.VISIBLE);
            // The status check runs off the UI thread. A 200 sends code 1 with the URL in the
            // message bundle; any other status or an exception sends code 2, which the handler
            // treats as the error case.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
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
                    } catch (Exception e) {
                        e.printStackTrace();
                        handler.sendEmptyMessage(2);
                    }
                }
            }).start();

            // The timeout starts together with the status check, so the 90 seconds cover the check
            // and the page load together.
            doCheckTimeout();
        }
    }

    /**
     * Changes only the action bar text. For String arguments this private overload is chosen over
     * Activity.setTitle(CharSequence).
     */
    private void setTitle(String title) {
        actionBar.setTitle(title);
    }

    /**
     * Parent of the WebView, used in onDestroy to detach it.
     */
    private LinearLayout ll_webview;

    // 初始化WebBrowser
    @SuppressLint("SetJavaScriptEnabled")
    public void Init() {
        // The null check makes setup run once. It also means no cookies are copied if Init is
        // called again.
        if (browser == null) {
            // 把会话Cookie同步到WebView
            CookieManager cookieManager = CookieManager.getInstance();
            // CookieSyncManager must exist before getInstance().sync() below.
            CookieSyncManager.createInstance(this);
            CookieStore cookieStore = HttpHelper.cookieStore;
            if (cookieStore != null) {
                for (Cookie c : cookieStore.getCookies()) {
                    // Only name, value and domain are carried over. For example, a cookie sid=abc
                    // for domain d becomes "sid=abc; domain=d", stored under d as the URL key.
                    String cookiestring = c.getName() + "=" + c.getValue()
                            + "; domain=" + c.getDomain();
                    cookieManager.setCookie(c.getDomain(), cookiestring);
                }
                CookieSyncManager.getInstance().sync();
            }
            browser = (WebView) findViewById(R.id.webView1);
            if (browser != null) {
                browser.getSettings().setJavaScriptEnabled(true); // 能够和js交互
                browser.getSettings().setSaveFormData(true);
                browser.getSettings().setDomStorageEnabled(true);
                // With the cache on, cached content is used even if stale and the network is used
                // only on a miss. With it off, the cache, including disk files (true), is cleared
                // and the default mode stays.
                if (UseCache) {

                    browser.getSettings().setCacheMode(
                            WebSettings.LOAD_CACHE_ELSE_NETWORK);
                } else {
                    browser.clearCache(true);
                }
                browser.setWebViewClient(new WebViewClient() {

                    // Resetting Loaded here lets a pending timeout stop this page; the placeholder
                    // title lasts until onReceivedTitle.
                    public void onPageStarted(WebView view, String url,
                                              Bitmap favicon) {
                        setProgressBarIndeterminateVisibility(true);
                        setTitle("正在打开");
                        actionBar.setProgressBarVisibility(View.VISIBLE);
                        Loaded = false;
                        super.onPageStarted(view, url, favicon);
                    }

                    @Override
                    public boolean shouldOverrideUrlLoading(WebView view,
                                                            String url) {
                        // http and https links load inside this WebView, and returning true keeps
                        // the WebView from also handling them. Any other scheme goes to an
                        // ACTION_VIEW Intent; if no app can handle it, the exception is printed
                        // and the link is ignored.
                        if (url.startsWith("http:") || url.startsWith("https:")) {
                            // Another host's page is shown without the app's script bridge.
                            browser.removeJavascriptInterface("app_lawyer");
                            if (isSameHost(url)) {
                                // The new bridge is bound to the start Url field, not to the link
                                // being followed.
                                browser.addJavascriptInterface(new RemoteInvokeService(
                                        WebViewActivity.this, browser, Url), "app_lawyer");
                            }
                            view.loadUrl(url);
                        } else {
                            Intent intent = new Intent(Intent.ACTION_VIEW,
                                    Uri.parse(url));
                            try {
                                startActivity(intent);
                            } catch (ActivityNotFoundException e) {
                                e.printStackTrace();
                            }
                        }
                        return true;
                    }

                    @Override
                    public void onReceivedError(WebView view, int errorCode,
                                                String description, String failingUrl) {
                        // Only the progress bar is hidden here; the error panel is shown only for
                        // a failed status check.
                        super.onReceivedError(view, errorCode, description,
                                failingUrl);
                        actionBar.setProgressBarVisibility(View.GONE);
                    }

                    public void onPageFinished(WebView view, String url) {
                        actionBar.setProgressBarVisibility(View.GONE);
                        // Marks the page as done so a later code 3 leaves it alone.
                        Loaded = true;
                        super.onPageFinished(view, url);
                    }

                });
                browser.setWebChromeClient(new WebChromeClient() {
                    @Override
                    public void onProgressChanged(WebView view,
                                                  int newProgress) {
                        // The window progress scale runs from 0 to 10000, so WebView progress from
                        // 0 to 100 is multiplied by 100; for example, 45 becomes 4500.
                        getWindow().setFeatureInt(Window.FEATURE_PROGRESS,
                                newProgress * 100);
                        super.onProgressChanged(view, newProgress);
                    }

                    @Override
                    public void onReceivedTitle(WebView view, String title) { // 设置当前页面的标题
                        WebViewActivity.this.setTitle(title);
                        super.onReceivedTitle(view, title);
                    }
                });

            }

        }
    }

    /**
     * Written by the WebViewClient callbacks and read by the handler, both on the UI thread.
     */
    public boolean Loaded = false;

    /**
     * Sends a HEAD request with a new DefaultHttpClient and blocks the calling thread until it
     * answers. Returns the status code, or -1 when an IOException occurs.
     */
    public int getRespStatus(String url) {
        int statusCode = -1;
        try {
            HttpHead request = new HttpHead(url);
            HttpClient client = new DefaultHttpClient();
            HttpResponse response = client.execute(request);
            statusCode = response.getStatusLine().getStatusCode();
        } catch (IOException e) {
        }
        return statusCode;
    }

    /**
     * Stays null until Init finds the view with id webView1.
     */
    public WebView browser;

    @Override
    public void onBackPressed() {
        // Back steps through the WebView history before closing the activity.
        if (browser.canGoBack()) {
            browser.goBack(); // goBack()表示返回WebView的上一页面
        } else {
            finish();
        }
    }

    /**
     * Restarts the timeout window, then clears the cache and reloads the current page directly,
     * without the status check.
     */
    private class RefreshBar extends ActionBar.AbstractAction {

        public RefreshBar() {
            super(R.drawable.menu_refresh);
        }

        @Override
        public void performAction(View view) {
            doCheckTimeout();
            browser.clearCache(true);
            browser.reload();
        }
    }

    /**
     * Static and holding only a weak reference, so queued messages do not keep the activity alive.
     */
    static class WebViewHandler extends Handler {
        // 用WeakReference保持对activity的弱引用，使其不影响垃圾回收
        WeakReference<WebViewActivity> mActivity;

        WebViewHandler(WebViewActivity activity) {
            mActivity = new WeakReference<WebViewActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            try {
                // get returns null once the activity is collected. The null access below is then
                // caught and logged at the end.
                final WebViewActivity context = mActivity.get();

                switch (msg.what) {
                    case 1:
                        String urlString = msg.getData().getString("url");
                        // Runs on the UI thread, as WebView calls must.
                        context.browser.loadUrl(urlString);
                        context.switchError(false);
                        break;
                    case 3:
                        // Stops only a page that has not yet reached onPageFinished.
                        if (!context.Loaded) {
                            context.browser.stopLoading();
                        }
                        break;
                    default:
                        // Reached for code 2, and for any other code, which shows the error panel.
                        context.switchError(true);
                }

            } catch (Exception ex) {
                Helper.Debug(TAG, "webview=" + ex.getMessage());
            }
        }
    }
}
