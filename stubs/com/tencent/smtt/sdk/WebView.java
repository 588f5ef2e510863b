// Stand-in for the X5 (TBS) WebView: the web engine is not here. A FrameLayout (also made from
// XML) that keeps its settings, clients, URL and history and runs no pages: each loadUrl is
// reported as a page load (started, progress 100, finished) on the main thread, and a
// "javascript:" URL, which would run in the page, is logged under TAG instead.
package com.tencent.smtt.sdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;

import com.tencent.smtt.export.external.extension.interfaces.IX5WebViewExtension;

import java.util.ArrayList;
import java.util.List;

/**
 * history is the back stack: its last entry is the current URL, goBack drops it and reports the
 * one before as loaded, and clearHistory keeps only that last entry. Loads posted before destroy
 * are dropped when they run.
 */
public class WebView extends FrameLayout {
    public static final String TAG = "X5WebView";

    private final WebSettings settings = new WebSettings();
    private final Handler main = new Handler(Looper.getMainLooper());
    private final List<String> history = new ArrayList<>();
    private WebViewClient webViewClient;
    private WebChromeClient webChromeClient;
    private DownloadListener downloadListener;
    private boolean destroyed;

    public WebView(Context context) {
        super(context);
    }

    public WebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public static void setWebContentsDebuggingEnabled(boolean enabled) {
    }

    public WebSettings getSettings() {
        return settings;
    }

    public void setWebViewClient(WebViewClient client) {
        webViewClient = client;
    }

    public void setWebChromeClient(WebChromeClient client) {
        webChromeClient = client;
    }

    public void setDownloadListener(DownloadListener listener) {
        downloadListener = listener;
    }

    public View getView() {
        return this;
    }

    public IX5WebViewExtension getX5WebViewExtension() {
        return null;
    }

    public HitTestResult getHitTestResult() {
        return new HitTestResult();
    }

    public void removeJavascriptInterface(String name) {
    }

    public void loadUrl(String url) {
        if (url.startsWith("javascript:")) {
            Log.i(TAG, url);
            return;
        }
        history.add(url);
        load(url);
    }

    public void loadDataWithBaseURL(String baseUrl, String data, String mimeType, String encoding, String historyUrl) {
        // The data is ignored: only baseUrl, or about:blank, is recorded and reported as loaded,
        // where a real view renders the data with baseUrl as its origin.
        loadUrl(baseUrl == null ? "about:blank" : baseUrl);
    }

    private void load(final String url) {
        main.post(() -> {
            if (destroyed) {
                return;
            }
            if (webViewClient != null) {
                webViewClient.onPageStarted(this, url, null);
            }
            if (webChromeClient != null) {
                webChromeClient.onProgressChanged(this, 100);
            }
            if (webViewClient != null) {
                webViewClient.onPageFinished(this, url);
            }
        });
    }

    public String getUrl() {
        return history.isEmpty() ? null : history.get(history.size() - 1);
    }

    public boolean canGoBack() {
        return history.size() > 1;
    }

    public void goBack() {
        if (canGoBack()) {
            history.remove(history.size() - 1);
            load(getUrl());
        }
    }

    public void clearHistory() {
        if (history.size() > 1) {
            history.subList(0, history.size() - 1).clear();
        }
    }

    public void stopLoading() {
    }

    public void clearCache(boolean includeDiskFiles) {
    }

    public void pauseTimers() {
    }

    public void freeMemory() {
    }

    public void destroy() {
        destroyed = true;
        history.clear();
    }

    public class WebViewTransport {
        private WebView webview;

        public synchronized void setWebView(WebView webview) {
            this.webview = webview;
        }
    }

    public static class HitTestResult {
        public static final int UNKNOWN_TYPE = 0;
        public static final int IMAGE_TYPE = 5;
        public static final int SRC_IMAGE_ANCHOR_TYPE = 8;

        public int getType() {
            return UNKNOWN_TYPE;
        }

        public String getExtra() {
            return null;
        }
    }
}
