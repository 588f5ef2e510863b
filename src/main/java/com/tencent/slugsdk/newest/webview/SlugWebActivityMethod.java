/*
 * Holds the web activity's lifecycle logic as static methods, and the activity forwards its
 * callbacks to them. The layout, web view, chrome client, back button, timeout handler and
 * orientation listener live in static fields shared across these calls. onCreateMethod must run
 * first: it reads the URL from the intent or saved state, rejects file: URLs, builds the view
 * tree, wires the clients, loads the page and arms a 60-second timeout. Later callbacks forward to
 * those objects only when they are non-null. onDestroyMethod tears the objects down and clears
 * most references, and a second onCreateMethod call replaces the state of the first.
 */
package com.tencent.slugsdk.newest.webview;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.view.ContextMenu;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.tencent.slugsdk.shortvideo.ShortVideoView;
import com.tencent.slugsdk.util.SlugLog;
import com.tencent.slugsdk.util.SlugNotchScreen;
import com.tencent.slugsdk.util.SlugReport;
import com.tencent.slugsdk.util.SlugUtil;

/**
 *
 * 活动的逻辑代码抽离成这个工具类
 *
 **/
public class SlugWebActivityMethod {
    private static final String TAG = "SlugWebActivityMethod";
    private static final String KEY_URL = "url";
    private static final String KEY_INGAMEORIENT = "ingameorient";
    /**
     * In milliseconds: 60000 means the error dialog appears 60 seconds after the load starts.
     */
    private static final int TIMEOUT = 60000;//webView加载超时时限

    /**
     * Shared by every static method here; set in onCreateMethod and released in onDestroyMethod,
     * except homePage, notchScreen and handler, which are left set.
     */
    private static SlugLayout layout;
    private static SlugWebView webView;
    private static SlugWebChromeClient chromeClient;
    private static String homePage;

    private static boolean notchScreen;
    private static BackButton uiLayer;
    private static Handler handler;
    private static OrientationEventListener orientationListener;
    private static Activity webViewActivity;

    /**
     * 程序入口
     */
    public static void onCreateMethod(Intent intent, final Activity activity, Bundle savedInstanceState) {
        try {
            webViewActivity = activity;
            // 1、设置url
            homePage = intent.getStringExtra(KEY_URL);
            // The intent extra takes precedence, and saved state is used only when the extra is
            // missing, for example after the activity is recreated.
            if (homePage == null && savedInstanceState != null) {
                homePage = savedInstanceState.getString(KEY_URL);
            }
            if (homePage.trim().toLowerCase().startsWith("file:")) {
                SlugLog.e(TAG, "不支持file协议，url:" + homePage);
                SlugReport.reportInNewThread("不支持file协议 url:" + homePage);

                activity.finish();
                return;
            }
            SlugLog.i(TAG, "homePage:" + homePage);

            layout = new SlugLayout(activity);
            // Read later by onConfigurationChangedMethod to decide whether to re-apply layout
            // params.
            notchScreen = SlugNotchScreen.isNotchScreen(activity.getApplicationContext());

            // 2、增加webView
            webView = new SlugWebView(activity);
            // Uses the same color as the root layout, so unpainted web content matches the
            // background.
            webView.setBackgroundColor(layout.getBackgroundColor());
            layout.addViewForLayoutParams(webView);

            // 3、添加 loading UI层
            LoadingView loadingView = new LoadingView(activity);
            // Added after the web view, so RelativeLayout draws the loading view on top of it.
            loadingView.addViewToGroup(layout);
            LoadingView.start();


            // 4、添加返回按钮
            uiLayer = new BackButton(activity, new BackButton.Callback() {
                // If there is history, this sends the local "onBackPressed" broadcast and then
                // navigates back; otherwise it finishes the activity. It reads the static webView,
                // so after destroy it falls through to finish.
                @Override
                public void onClick(View view) {
                    try {
                        SlugLog.i(TAG, "start BackButton onClick");
                        if (webView != null && webView.canGoBack()) {
                            SlugLog.i(TAG, "webView go back");
                            SlugUtil.sendLocalBroadcast("onBackPressed", activity);
                            webView.goBack(); //历史池返回
                        } else {
                            SlugLog.i(TAG, "webView close");
                            activity.finish(); //关闭当前activity
                        }
                    } catch (Exception e) {
                        SlugLog.e(TAG, e);
                    }
                }
            });
            // Added last, so the back button sits above both the web view and the loading view.
            uiLayer.addViewToGroup(layout);

            // 5、主要布局娶景
            layout.setLayoutToContentView();

            //屏幕常亮
            try {
                activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            } catch (Exception e) {
                SlugLog.e(TAG, e.getMessage());
            }

            // 6、webView配置chromeClient
            chromeClient = new SlugWebChromeClient(activity, layout,
                    SlugNotchScreen.getNotchHeight(activity.getApplicationContext()));
            webView.setWebChromeClient(chromeClient);
            // 7、webView配置webViewClient
            webView.setWebViewClient(new SlugWebViewClient(activity));

            // 8、加载homePage
            webView.loadUrl(homePage);

            // 超时后显示加载失败提示
            handler = new Handler();
            // This posted runnable is removed, together with everything else on this handler, in
            // onDestroyMethod.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    LoadingView.showErrorDialog("加载超时");
                }
            }, TIMEOUT);

            intiOrientationListener();

        } catch (Exception e) {
            SlugLog.e(TAG, e);
            SlugReport.reportInNewThread("acvitivy onCreate error ,message: " + e.getMessage() + ";url: " + homePage);

            activity.finish();
        }
    }

    public static void finishMethod() {
    }

    /**
     * 存储状态
     */
    public static void onSaveInstanceStateMethod(Bundle outState) {
        // Stores the current URL under the key that onCreateMethod reads back when the activity is
        // recreated.
        if (outState != null) {
            try {
                SlugLog.d(TAG, "onSaveInstanceStateMethod start");
                outState.putString(KEY_URL, homePage);
            } catch (Exception e) {
                SlugLog.e(TAG, e);
            }
        }
    }

    /**
     * 切屏,监听
     */
    private static void intiOrientationListener() {

        try {
            if (webViewActivity == null) {
                SlugLog.e(TAG, "intiOrientationListener ERROR: webViewActivity " + webViewActivity);
                return;
            }
            // The listener is installed only for activities whose requested orientation is
            // SCREEN_ORIENTATION_SENSOR.
            if (webViewActivity.getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_SENSOR) {
                return;
            }

            orientationListener = new OrientationEventListener(webViewActivity.getApplicationContext()) {
                // Remembers that landscape was reported, so the portrait callback fires once per
                // return to portrait.
                private boolean enterLandscape = false; // 是否已进入横屏

                @Override
                public void onOrientationChanged(int rotation) {
                    // Negative values are ORIENTATION_UNKNOWN, for example when the device lies
                    // flat.
                    if (rotation < 0) {
                        return;
                    }
                    // Example: at 90, the outer test holds and 80<90<100 holds, so landscape is
                    // reported. At 45, the outer test holds but neither band matches, so nothing
                    // changes. At 5 or 180, the outer test fails, so portrait is reported if
                    // landscape was active.
                    if ((rotation <= 350) && (rotation >= 10) && ((rotation <= 170) || (rotation >= 190))) {
                        if ((rotation > 80) && (rotation < 100) || ((rotation > 260) && (rotation < 280))) {
                            enterLandscape = true;
                            if (chromeClient != null) {
                                chromeClient.onOrientationChanged(0);// landscape
                            }
                        }
                    } else if (enterLandscape) {
                        enterLandscape = false;
                        SlugLog.d("orienChanged1", "test");
                        if (chromeClient != null) {
                            chromeClient.onOrientationChanged(1);// portrait
                        }
                    }
                }
            };
            // Enabled only when a sensor can report orientation.
            if (orientationListener.canDetectOrientation()) {
                orientationListener.enable();
            } else {
                orientationListener.disable();
            }
        } catch (Exception e) {
            SlugLog.e(TAG, e);
        }
    }

    /**
     * Passing null removes every pending callback and message on the handler.
     */
    private static void removeHandler(Handler handler) {
        try {
            if (handler != null) {
                handler.removeCallbacksAndMessages(null);
            }
        } catch (Exception e) {
            SlugLog.e(TAG, e);
        }
    }

    /**
     * 回传结果
     */
    public static void onActivityResultMethod(int requestCode, int resultCode, Intent data) {
        // Forwarded so the chrome client can handle results of activities it started.
        try {
            if (chromeClient != null) {
                chromeClient.onActivityResult(requestCode, resultCode, data);
            }
        } catch (Exception e) {
            SlugLog.e(TAG, e);
        }
    }

    /**
     * 上下文网页右键菜单
     */
    public static void onCreateContextMenuMethod(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        try {
            if (webView != null) {
                webView.onCreateContextMenu(menu, v, menuInfo);
            }
        } catch (Exception e) {
            SlugLog.e(TAG, e);
        }
    }

    /**
     * Android 6.0 需要申请危险权限,为了回调
     */
    public static void onRequestPermissionsResultMethod(int requestCode, String[] permissions, int[] grantResults) {
        try {
            if (webView != null) {
                webView.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        } catch (Exception e) {
            SlugLog.e(TAG, e);
        }
    }

    public static void onConfigurationChangedMethod(Configuration newConfig) {
        try {
            // Only notch devices re-apply params, because getLayoutParams is recomputed from the
            // new orientation.
            if (notchScreen && webView != null && layout != null) {
                webView.setLayoutParams(layout.getLayoutParams());
            }
        } catch (Exception e) {
            SlugLog.e(TAG, e);
        }
    }

    public static void onBackPressedMethod() {
        try {
            if (uiLayer != null) {
                // The back key reuses the button's click path: go back in history, or finish.
                uiLayer.performClick();
            }
        } catch (Exception e) {
            SlugLog.e(TAG, e);
        }
    }

    public static void onStopMethod() {
        try {
            // The shared short video instance is paused on stop and resumed in onRestartMethod.
            if (ShortVideoView.shortVideoView != null) {
                ShortVideoView.shortVideoView.sVideoPaused();
            }
        } catch (Exception e) {
            SlugLog.e(TAG, e);
        }
    }

    public static void onRestartMethod() {
        try {
            if (ShortVideoView.shortVideoView != null) {
                ShortVideoView.shortVideoView.sVideoStart();
            }
        } catch (Exception e) {
            SlugLog.e(TAG, e);
        }
    }

    public static void onDestroyMethod() {
        try {
            LoadingView.destroy(); // 停止加载动画

            if (uiLayer != null && uiLayer.getParent() != null) {
                ((ViewGroup) uiLayer.getParent()).removeView(uiLayer);
                uiLayer = null;
            }

            if (webView != null) {
                try {
                    // The orientation listener is stopped before the web view is destroyed, so no
                    // orientation callback arrives during teardown.
                    if (orientationListener != null && orientationListener.canDetectOrientation()) {
                        orientationListener.disable();
                    }
                    orientationListener = null;
                    if (webView.getParent() != null) {
                        (((ViewGroup) webView.getParent())).removeView(webView);
                    }
                    // The view is detached from its parent first and then destroyed.
                    webView.destroy();
                    webView = null;
                } catch (Exception e) {
                    SlugLog.e(TAG, e);
                }
            }

            // Cancels the load-timeout runnable so the error dialog cannot appear after teardown.
            if (handler != null) {
                removeHandler(handler);
            }
            // Also clears pending work on BackButton's shared handler.
            if (BackButton.backButtonHandler != null) {
                removeHandler(BackButton.backButtonHandler);
            }

            webViewActivity = null;
            chromeClient = null;
            layout = null;
        } catch (Exception e) {
            SlugLog.e(TAG, e);
        }
    }

    /**
     * Returns null before onCreateMethod runs and after onDestroyMethod.
     */
    public static SlugWebView getWebView() {
        try {
            SlugLog.i(TAG, "start getWebView");
            return webView;
        } catch (Exception e) {
            SlugLog.e(TAG, e);
        }
        return webView;
    }
}
