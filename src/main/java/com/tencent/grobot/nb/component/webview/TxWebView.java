/*
 * Shows web content in an X5 SDK web view that is configured in the constructor. The client keeps
 * every link navigation inside this view, and the settings enable JavaScript, storage, zoom and
 * uncached loading, with cookies synced once. When the current session or the global debug switch
 * asks for it, each child draw also paints a diagnostic text overlay.
 */
package com.tencent.grobot.nb.component.webview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.tencent.grobot.biz.Session;
import com.tencent.grobot.biz.Sessions;
import com.tencent.grobot.common.Debug;
import com.tencent.grobot.system.Devices;
import com.tencent.smtt.sdk.CookieSyncManager;
import com.tencent.smtt.sdk.QbSdk;
import com.tencent.smtt.sdk.WebSettings;
import com.tencent.smtt.sdk.WebView;
import com.tencent.smtt.sdk.WebViewClient;

public class TxWebView extends WebView {
    private TxWebView mWebView;
    TextView title;

    public TxWebView(Context context) {
        this(context, null);
    }

    /**
     * The client is installed before the settings are configured, and the SDK's underlying view is
     * marked clickable so it handles click events.
     */
    public TxWebView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        setWebViewClient(client);
        initWebViewSettings();
        getView().setClickable(true);
    }

    private void initWebViewSettings() {
        WebSettings wSet = getSettings();
        wSet.setJavaScriptEnabled(true);

        wSet.setLoadWithOverviewMode(false);
        wSet.setJavaScriptCanOpenWindowsAutomatically(true);
        wSet.setAllowFileAccess(true);
        wSet.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
        wSet.setMixedContentMode(android.webkit.WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        wSet.setSupportZoom(true);
        wSet.setBuiltInZoomControls(true);
        wSet.setUseWideViewPort(true);
        wSet.setSupportMultipleWindows(true);
        // This later call leaves overview mode enabled, overriding the false set above.
        wSet.setLoadWithOverviewMode(true);
        wSet.setAppCacheEnabled(true);
        wSet.setDatabaseEnabled(true);
        wSet.setDomStorageEnabled(true);
        wSet.setGeolocationEnabled(true);
        // Long.MAX_VALUE gives the app cache no practical size ceiling.
        wSet.setAppCacheMaxSize(Long.MAX_VALUE);
        wSet.setPluginState(WebSettings.PluginState.ON_DEMAND);
        // LOAD_NO_CACHE makes every load fetch from the network instead of reusing cached
        // responses.
        wSet.setCacheMode(WebSettings.LOAD_NO_CACHE);

        // createInstance runs before getInstance so that a manager exists for sync to use.
        CookieSyncManager.createInstance(getContext());
        CookieSyncManager.getInstance().sync();
    }

    /**
     * Loads the URL itself and returns true, which tells the SDK the navigation is handled, so
     * every link opens in this same view.
     */
    private WebViewClient client = new WebViewClient() {
        @Override
        public boolean shouldOverrideUrlLoading(WebView webView, String url) {
            webView.loadUrl(url);
            return true;
        }
    };

    @Override
    protected boolean drawChild(Canvas canvas, View child, long drawingTime) {
        // Children are drawn first so the overlay lands on top of them, and the super result is
        // returned unchanged.
        boolean result =  super.drawChild(canvas, child, drawingTime);
        Session session = Sessions.get("current_session");
        // This log line runs on every child draw, whether or not debugging is on.
        Log.e("TxWebView", "isHardwareAccelerated: " + canvas.isHardwareAccelerated());
        // Either a session stored under current_session with its debug flag set, or the global
        // debug flag, turns the overlay on. A missing session falls back to the global flag.
        if ((session != null && session.debugNB()) || Debug.isNBDebug()) {
            canvas.save();
            Paint paint = new Paint();
            // ARGB 0x7fff0000 is red at about half opacity.
            paint.setColor(0x7fff0000);
            paint.setTextSize(24.f);
            paint.setAntiAlias(true);
            // A non-null X5 extension selects the X5 label with the TBS version, and otherwise the
            // system core label is drawn. Text lines sit at x 10 and y 50, 100, 150, 200 and 250.
            if (getX5WebViewExtension() != null) {
                canvas.drawText(getContext().getPackageName() + "-pid:" + android.os.Process.myPid(), 10, 50, paint);
                canvas.drawText("X5  Core" + ":" + QbSdk.getTbsVersion(getContext()), 10, 100, paint);
            }else{
                canvas.drawText(getContext().getPackageName() + "-pid:" + android.os.Process.myPid(), 10, 50, paint);
                canvas.drawText("Sys Core", 10, 100, paint);
            }
            canvas.drawText(Build.MANUFACTURER, 10, 150, paint);
            canvas.drawText(Devices.model(), 10, 200, paint);
            // String.valueOf prints "null" when no page URL is set yet.
            canvas.drawText(String.valueOf(getUrl()), 10, 250, paint);
            canvas.restore();
        }
        return result;

    }
}
