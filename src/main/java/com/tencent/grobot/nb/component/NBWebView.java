/*
 * Hippy view that wraps an X5 web view and reports page loads to script as onStartNavigation,
 * onFinishNavigation and onNavigationError events. The loadState bit set makes sure each load
 * sends at most one start and one closing event. URLs that begin with a registered prefix are
 * handed to another app through an ACTION_VIEW intent, falling back to a configured URL when that
 * fails. Fullscreen video is shown by adding the player view as a window, and the web view is
 * destroyed when this view detaches.
 */
package com.tencent.grobot.nb.component;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.tencent.grobot.biz.Session;
import com.tencent.grobot.biz.Sessions;
import com.tencent.grobot.nb.component.webview.TxWebView;
import com.tencent.grobot.system.AppContexts;
import com.tencent.mtt.hippy.common.HippyMap;
import com.tencent.mtt.hippy.uimanager.HippyViewBase;
import com.tencent.mtt.hippy.uimanager.HippyViewEvent;
import com.tencent.mtt.hippy.uimanager.NativeGestureDispatcher;
import com.tencent.smtt.export.external.interfaces.IX5WebChromeClient;
import com.tencent.smtt.export.external.interfaces.JsResult;
import com.tencent.smtt.sdk.DownloadListener;
import com.tencent.smtt.sdk.WebChromeClient;
import com.tencent.smtt.sdk.WebView;
import com.tencent.smtt.sdk.WebViewClient;
import com.tencent.up.nb.core.utils.TLog;

import java.util.HashMap;
import java.util.Map;

public class NBWebView extends FrameLayout implements HippyViewBase {
    private static final String TAG = "NBWebView";
    /**
     * Bit flags for loadState. START is set while a navigation is open, and END or FAIL records
     * how the last one closed. The values 1, 2 and 4 occupy distinct bits.
     */
    private static final int STATE_LOADING_START = 1;
    private static final int STATE_LOADING_FAIL = 2;
    private static final int STATE_LOADING_END = 4;
    private int loadState = 0;
    private final WebView mWebView;
    private NativeGestureDispatcher mGestureDispatcher;

    /**
     * Maps a URL prefix to a fallback URL; an empty value means no fallback. It starts with three
     * defaults and is extended through addJumpItem.
     */
    private Map<String, String> schemas = new HashMap<>();
    /**
     * One map reused for every load error and sent as the onNavigationError payload.
     */
    private HippyMap loadErrorMaps = new HippyMap();
    /**
     * Set only when the chosen context is an Activity; while null, custom video views are not
     * shown.
     */
    private WindowManager windowManager;

    public NBWebView(Context context) {
        super(context);
        // Use the session's activity context when a session is active
        Session session = Sessions.get("current_session");
        if (session != null) {
            if (session.isNewActivity()) {
                context = AppContexts.get(2);
            } else {
                context = AppContexts.hostActivity();
            }
        }
        if (context instanceof Activity) {
            windowManager = ((Activity) context).getWindowManager();
        }
        mWebView = new TxWebView(context);
        addView(mWebView);
        initWebView();

        // Default prefixes with no fallback: if no app accepts the intent, the click is consumed
        // and nothing is loaded.
        schemas.put("mailto:", "");
        schemas.put("mqqapi:", "");
        schemas.put("weixin:", "");
    }

    private void initWebView() {
        mWebView.setWebViewClient(new WebViewClient() {

            @Override
            public boolean shouldOverrideUrlLoading(WebView webView, String s) {
                for (Map.Entry<String, String> schema : schemas.entrySet()) {
                    if (s.startsWith(schema.getKey())) {
                        TLog.d(TAG, "shouldOverrideUrlLoading, state=" + loadState);
                        // An open navigation is closed with onFinishNavigation before leaving the
                        // page.
                        if ((loadState & STATE_LOADING_FAIL) != STATE_LOADING_FAIL) {
                            if ((loadState & STATE_LOADING_END) != STATE_LOADING_END) {
                                if ((loadState & STATE_LOADING_START) == STATE_LOADING_START) {
                                    HippyViewEvent event = new HippyViewEvent("onFinishNavigation");
                                    HippyMap params = new HippyMap();
                                    event.send(NBWebView.this, params);
                                    // ^ binds tighter than |, so this is (state ^ START) | END;
                                    // from state 1 it gives 4.
                                    loadState = loadState ^ STATE_LOADING_START | STATE_LOADING_END;
                                }
                            }
                        }
                        try {
                            Uri uri = Uri.parse(s);
                            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                            webView.getContext().startActivity(intent);
                            return true;
                        } catch (Exception ex) {
                            TLog.d(TAG, "start act error, ex=" + ex.getMessage());
                            String ext = schema.getValue();
                            if (!TextUtils.isEmpty(ext)) {
                                webView.loadUrl(ext);
                            }
                            return true;
                        }
                    }
                }
                return false;
            }

            @Override
            public void onPageStarted(WebView webView, String s, Bitmap bitmap) {
                super.onPageStarted(webView, s, bitmap);
                TLog.d(TAG, "onPageStarted, url=" + s);
                // A start event is sent only when no navigation is open, so repeated onPageStarted
                // calls within one load send one event. Leftover END or FAIL bits are cleared
                // first, for example state 4 becomes 0 and then 1.
                if ((loadState & STATE_LOADING_START) != STATE_LOADING_START) {
                    if ((loadState & STATE_LOADING_FAIL) == STATE_LOADING_FAIL) {
                        loadState = loadState ^ STATE_LOADING_FAIL;
                    }
                    if ((loadState & STATE_LOADING_END) == STATE_LOADING_END) {
                        loadState = loadState ^ STATE_LOADING_END;
                    }
                    HippyViewEvent event = new HippyViewEvent("onStartNavigation");
                    HippyMap params = new HippyMap();
                    event.send(NBWebView.this, params);
                    loadState = loadState | STATE_LOADING_START;
                }
            }

            @Override
            public void onPageFinished(WebView webView, String s) {
                super.onPageFinished(webView, s);
                TLog.d(TAG, "onPageFinished, state=" + loadState + ", url=" + s);
                // Finish is sent only for an open navigation that has not failed. After an error
                // has moved the state to FAIL, the later onPageFinished sends nothing.
                if ((loadState & STATE_LOADING_FAIL) != STATE_LOADING_FAIL) {
                    if ((loadState & STATE_LOADING_END) != STATE_LOADING_END) {
                        if ((loadState & STATE_LOADING_START) == STATE_LOADING_START) {
                            HippyViewEvent event = new HippyViewEvent("onFinishNavigation");
                            HippyMap params = new HippyMap();
                            event.send(NBWebView.this, params);
                            loadState = loadState ^ STATE_LOADING_START | STATE_LOADING_END;
                        }
                    }
                }
            }

            @Override
            public void onReceivedError(WebView webView, int i, String description, String url) {
                super.onReceivedError(webView, i, description, url);
                TLog.e(TAG, "onReceivedError, error = " + description);
                // Error details are recorded on every callback, even when no event follows.
                loadErrorMaps.pushString("url", TextUtils.isEmpty(url) ? "" : url);
                loadErrorMaps.pushString("desc", TextUtils.isEmpty(description) ? "" : description);
                loadErrorMaps.pushInt("code", i);
                // Only an open navigation reports an error; the state moves from START to FAIL,
                // for example from 1 to 2.
                if ((loadState & STATE_LOADING_END) != STATE_LOADING_END) {
                    if ((loadState & STATE_LOADING_FAIL) != STATE_LOADING_FAIL) {
                        if ((loadState & STATE_LOADING_START) == STATE_LOADING_START) {
                            HippyViewEvent event = new HippyViewEvent("onNavigationError");
                            event.send(NBWebView.this, loadErrorMaps);
                            loadState = loadState ^ STATE_LOADING_START | STATE_LOADING_FAIL;
                        }
                    }
                }
            }
        });

        mWebView.setWebChromeClient(new WebChromeClient() {
            // Hold the fullscreen video view and its callback while it is shown.
            View playerView;
            IX5WebChromeClient.CustomViewCallback playController;

            @Override
            public boolean onJsAlert(WebView webView, String s, String s1, JsResult jsResult) {
                return super.onJsAlert(null, s, s1, jsResult);
            }

            @Override
            public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
                WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
                transport.setWebView(view);
                resultMsg.sendToTarget();
                return true;
            }

            @Override
            public void onReceivedTitle(WebView view, String title) {
                super.onReceivedTitle(view, title);
            }

            @Override
            public boolean onJsConfirm(WebView webView, String s, String s1, JsResult jsResult) {
                return super.onJsConfirm(webView, s, s1, jsResult);
            }

            @Override
            public void onShowCustomView(View playerView, IX5WebChromeClient.CustomViewCallback customViewCallback) {
                super.onShowCustomView(playerView, customViewCallback);
                if (windowManager != null) {
                    WindowManager.LayoutParams params = new WindowManager.LayoutParams(WindowManager.LayoutParams.TYPE_APPLICATION);
                    windowManager.addView(playerView, params);
                    this.playerView = playerView;
                    fullScreen(playerView);
                    playController = customViewCallback;
                }
            }

            @Override
            public void onHideCustomView() {
                if (playerView != null) {
                    windowManager.removeViewImmediate(playerView);
                    playerView = null;
                }
            }
        });

        mWebView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent,
                                        String contentDisposition, String mimetype,
                                        long contentLength) {
            }
        });
        configWebView(mWebView);
    }

    /**
     * Hides scroll bars and turns off multiple-window support. Video parameters are set only when
     * the X5 extension object is available.
     */
    private void configWebView(WebView mWebView) {
        if (mWebView != null) {
            mWebView.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
            mWebView.setHorizontalScrollBarEnabled(false);
            mWebView.setVerticalScrollBarEnabled(false);
            mWebView.getSettings().setSupportMultipleWindows(false);//设置是否支持多窗口
            if (mWebView.getX5WebViewExtension() != null) {
                Bundle data = new Bundle();
                data.putBoolean("standardFullScreen", true);//true表示标准全屏，false表示X5全屏
                data.putBoolean("supportLiteWnd", false);//false：关闭小窗；true：开启小窗
                data.putInt("DefaultVideoScreen", 1);//1：以页面内开始，2：以全屏开始
                mWebView.getX5WebViewExtension().invokeMiscMethod("setVideoParams", data);
                mWebView.getX5WebViewExtension().setScrollBarFadingEnabled(false);
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean result = super.onTouchEvent(event);
        if (null != mGestureDispatcher) {
            // The non-short-circuit | makes the Hippy dispatcher always see the event, even when
            // super already consumed it.
            result = result | mGestureDispatcher.handleTouchEvent(event);
        }
        return result;
    }

    @Override
    public NativeGestureDispatcher getGestureDispatcher() {
        return mGestureDispatcher;
    }

    @Override
    public void setGestureDispatcher(NativeGestureDispatcher nativeGestureDispatcher) {
        mGestureDispatcher = nativeGestureDispatcher;
    }

    public void loadUrl(String url) {
        mWebView.loadUrl(url);
    }

    /**
     * Adds a prefix or replaces the fallback of an existing one.
     */
    public void addJumpItem(String key, String errUrl) {
        schemas.put(key, errUrl);
    }

    @Override
    protected void onDetachedFromWindow() {
        if (mWebView != null) {
            // Replaces the content with an empty page and clears history before destroying the web
            // view.
            mWebView.loadDataWithBaseURL(null, "", "text/html", "utf-8", null);
            // 清除历史记录
            mWebView.clearHistory();
            mWebView.destroy();
        }
        super.onDetachedFromWindow();

    }

    private void fullScreen(View view) {
        // Hides the status and navigation bars; IMMERSIVE_STICKY lets them reappear briefly on a
        // swipe and hide again.
        int flags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE      // 布局稳定
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_LOW_PROFILE;
        view.setSystemUiVisibility(flags);
    }
}
