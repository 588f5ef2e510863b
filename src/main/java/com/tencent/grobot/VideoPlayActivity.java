/*
 * Plays a web video in an X5 WebView. It loads the URL from the "videoUrl" extra and shows
 * "videoName" as the title in a top bar. A tap toggles the bar, which hides itself three seconds
 * after it appears. When the page requests a custom view for full-screen video, the web view is
 * hidden, the video view is moved into mVideoParent and the orientation is forced to landscape;
 * hiding the custom view reverses all of this. Back leaves full-screen first or otherwise
 * finishes, and both back and the close button send the same log event.
 */
package com.tencent.grobot;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.tencent.grobot.common.FuncUtils;
import com.tencent.smtt.export.external.interfaces.IX5WebChromeClient;
import com.tencent.smtt.export.external.interfaces.JsResult;
import com.tencent.smtt.sdk.CookieSyncManager;
import com.tencent.smtt.sdk.DownloadListener;
import com.tencent.smtt.sdk.WebChromeClient;
import com.tencent.smtt.sdk.WebSettings;
import com.tencent.smtt.sdk.WebView;
import com.tencent.smtt.sdk.WebViewClient;
import com.tencent.up.nb.core.utils.TLog;

import org.json.JSONObject;

public class VideoPlayActivity extends Activity {
    private ImageView closeBtn;
    private TextView titleText;
    private View topLayout;
    /**
     * Main-thread handler used only to post and cancel hideRunnable.
     */
    private Handler mainHander = new Handler(Looper.getMainLooper());
    /**
     * Starts from the boolean extra spelled "protrait" and is updated by onConfigurationChanged
     * whenever the device reaches portrait or landscape.
     */
    boolean portrait = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Clears FULLSCREEN while OR-ing in LAYOUT_FULLSCREEN and LAYOUT_STABLE with the existing
        // flags, so the layout extends under a visible status bar, which is made transparent on
        // API 21+.
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
                        getWindow().getDecorView().getSystemUiVisibility() | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(Color.TRANSPARENT);
        }

        portrait = getIntent().getBooleanExtra("protrait",false);

        // setContentView must come before initView, because initView looks up all of its views in
        // this layout.
        setContentView(R.layout.layout_video);
        initView();
    }

    private WebView mWebView;
    private FrameLayout mVideoParent;

    private void initView() {
        // mWebView is assigned before initWebView, because initWebView and the settings helpers
        // dereference the field; mVideoParent is only needed later by the chrome client callbacks.
        mWebView = (WebView) this.findViewById(R.id.web);
        initWebView();

        topLayout = (View) findViewById(R.id.topLayout);
        closeBtn = (ImageView) findViewById(R.id.iv_close);
        mVideoParent = (FrameLayout) findViewById(R.id.content_layout);
        // 设置JS可用
        mWebView.getSettings().setJavaScriptEnabled(true);
        // On each ACTION_DOWN the bar toggles. Showing it cancels any pending hide and posts a
        // fresh one, so a tap that shows the bar always gets a full 3000 ms. Returning false lets
        // the web view still handle the touch.
        mWebView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if(event.getAction() == MotionEvent.ACTION_DOWN){
                    if(topLayout.getVisibility() == View.VISIBLE) {
                        topLayout.setVisibility(View.GONE);
                    }else {
                        topLayout.setVisibility(View.VISIBLE);
                        mainHander.removeCallbacks(hideRunnable);
                        mainHander.postDelayed(hideRunnable, 3000);
                    }
                }
                return false;
            }
        });
        // Finishes and then reports the same JSON event as onBackPressed; any JSON exception is
        // printed and otherwise ignored.
        closeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
                try {
                    JSONObject data = new JSONObject();
                    data.put("eventType", "1003");//事件类型
                    data.put("itemId", "7002");
                    FuncUtils.reportLog(data.toString());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        mWebView.loadUrl(getIntent().getStringExtra("videoUrl"));

        titleText = (TextView) findViewById(R.id.title);
        titleText.setText(getIntent().getStringExtra("videoName"));

    }

    private void initWebView() {
        // Every navigation loads in this same web view, and returning true tells the WebView the
        // URL was handled here.
        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                view.loadUrl(url);
                return true;
            }

            @Override
            public void onPageFinished(WebView webView, String s) {
                super.onPageFinished(webView, s);
            }

            @Override
            public void onReceivedError(com.tencent.smtt.sdk.WebView webView, int i, String s, String s1) {
                super.onReceivedError(webView, i, s, s1);
                TLog.e("NBWebView", "error = " + s);
            }
        });
        mWebView.setWebChromeClient(mWebChromeClient);
        // Download requests from the page reach an empty listener, so nothing is downloaded.
        mWebView.setDownloadListener(new DownloadListener() {

            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
            }
        });
        configWebView(mWebView);
    }

    private void configWebView(WebView webView) {
        if (webView == null) return;
        // Applies settings through initWebViewSetting, which reads the mWebView field rather than
        // the webView parameter.
        initWebViewSetting();
        // 去除滚动条
        webView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
        webView.setHorizontalScrollBarEnabled(false);
        webView.setVerticalScrollBarEnabled(false);
        // The video parameters and scrollbar fading are set only when getX5WebViewExtension
        // returns an extension; otherwise the web view keeps its defaults.
        if (webView.getX5WebViewExtension() != null) {
            Bundle data = new Bundle();
            //x5内核播放的同层,可以设置video是否使用标准样式
            data.putBoolean("standardFullScreen", true);
            //x5内核播放的同层,可以设置是否支持全屏样式切换
            data.putBoolean("supportLiteWnd", false);
            //x5内核播放的同层,可以设置默认的video样式
            data.putInt("DefaultVideoScreen", 2);
            webView.getX5WebViewExtension().invokeMiscMethod("setVideoParams", data);
            webView.getX5WebViewExtension().setScrollBarFadingEnabled(false);
        }
    }

    private void initWebViewSetting() {
        WebSettings settings =  mWebView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        settings.setAllowFileAccess(false);
        settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
        settings.setSupportZoom(true);
        settings.setBuiltInZoomControls(true);
        settings.setUseWideViewPort(true);
        settings.setSupportMultipleWindows(true);
        settings.setLoadWithOverviewMode(true);
        settings.setAppCacheEnabled(true);
        //打开本地存储
        settings.setDatabaseEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setGeolocationEnabled(true);
        settings.setAppCacheMaxSize(Long.MAX_VALUE);
        settings.setPluginState(WebSettings.PluginState.ON_DEMAND);
            // LOAD_NO_CACHE makes each load go to the network even though the app cache and
            // database storage are enabled above.
            settings.setCacheMode(WebSettings.LOAD_NO_CACHE);

        // createInstance must run before getInstance, and the sync then pushes the current cookies
        // to storage.
        CookieSyncManager.createInstance(this);
        CookieSyncManager.getInstance().sync();
    }

    /**
     * A non-null myVideoView is the only full-screen marker; onShowCustomView sets it and
     * onHideCustomView clears it.
     */
    private boolean isCustomViewMode() {
        return this.myVideoView != null;
    }

    private IX5WebChromeClient.CustomViewCallback callback;//自定义全屏,
    private View myVideoView;//自定义视图，即video
    /**
     * Holds the orientation requested before full-screen, so onHideCustomView can restore it.
     */
    private int savedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
    private WebChromeClient mWebChromeClient = new WebChromeClient() {

        @Override
        public void onReceivedTitle(WebView webView, String title) {
            super.onReceivedTitle(webView, title);
        }

        @Override
        public boolean onJsConfirm(WebView arg0, String arg1, String arg2,
                                   JsResult arg3) {
            return super.onJsConfirm(arg0, arg1, arg2, arg3);
        }

        // The orientation is saved only when no custom view is showing yet, so a second show
        // cannot overwrite the saved value with landscape. For example, a portrait request is
        // saved and landscape is then forced, and a repeat show keeps the saved portrait value. On
        // API 26 orientation is left untouched in both directions.
        @Override
        public void onShowCustomView(View view,
                                     IX5WebChromeClient.CustomViewCallback customViewCallback) {
            super.onShowCustomView(view, customViewCallback);
            if (Build.VERSION.SDK_INT != 26) {
                if (myVideoView == null) {
                    savedOrientation = getRequestedOrientation();
                }
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);// 全屏播放当前视频
            }

            // Swaps the visible container and keeps both the view and its callback, because
            // onHideCustomView needs them to undo the swap.
            mWebView.setVisibility(View.GONE);
            mVideoParent.setVisibility(View.VISIBLE);
            mVideoParent.addView(view);
            myVideoView = view;
            callback = customViewCallback;
        }

        @Override
        public void onHideCustomView() {
            // Nothing is in full-screen, so there is nothing to restore; this also makes a
            // repeated hide a no-op.
            if (myVideoView == null) {//不是全屏播放状态
                return;
            }

            mVideoParent.setVisibility(View.GONE);
            if (Build.VERSION.SDK_INT != 26) {
                setRequestedOrientation(savedOrientation);
            }
            // The callback is notified once and then cleared, so a later hide cannot notify it
            // again.
            if (callback != null) {
                callback.onCustomViewHidden();
                callback = null;
            }

            if (myVideoView != null) {
                // Removes the video view from whatever parent it currently has, rather than
                // assuming it is mVideoParent.
                ViewGroup viewGroup = (ViewGroup) myVideoView.getParent();
                viewGroup.removeView(myVideoView);
                myVideoView = null;
            }
            mWebView.setVisibility(View.VISIBLE);
        }

        @Override
        public boolean onJsAlert(WebView arg0, String arg1, String arg2,
                                 JsResult arg3) {
            return super.onJsAlert(null, arg1, arg2, arg3);
        }
    };

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Landscape sets FULLSCREEN and portrait sets FORCE_NOT_FULLSCREEN, each clearing the
        // other first, so only one of the two flags is on at a time; other orientations change
        // nothing.
        switch (newConfig.orientation) {
            case Configuration.ORIENTATION_LANDSCAPE:
                portrait = false;
                getWindow().clearFlags(
                        WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
                getWindow().addFlags(
                        WindowManager.LayoutParams.FLAG_FULLSCREEN);
                break;
            case Configuration.ORIENTATION_PORTRAIT:
                portrait =true;
                getWindow().clearFlags(
                        WindowManager.LayoutParams.FLAG_FULLSCREEN);
                getWindow().addFlags(
                        WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
                break;
            default:
                break;
        }
    }


    /**
     * Posted by the touch listener 3000 ms after the bar is shown, and cancelled by the next tap
     * that shows it.
     */
    private Runnable hideRunnable = new Runnable() {
        @Override
        public void run() {
            topLayout.setVisibility(View.GONE);
        }
    };

    @Override
    public void onBackPressed() {
        // In full-screen, back only leaves full-screen and the activity stays open; otherwise the
        // page is replaced by about:blank before finishing, which unloads its media.
        if (isCustomViewMode()) {
            hideCustomView();
        } else {
            mWebView.loadUrl("about:blank");
            finish();
        }


        // The log event is sent on every back press, including one that only leaves full-screen.
        try {
            JSONObject data = new JSONObject();
            data.put("eventType", "1003");//事件类型
            data.put("itemId", "7002");
            FuncUtils.reportLog(data.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Goes through the chrome client's onHideCustomView, so back and a page-driven exit share the
     * same restore path.
     */
    private void hideCustomView() {
        mWebChromeClient.onHideCustomView();
    }
}
