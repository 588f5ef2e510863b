/*
 * Builds and drives a full-screen web page for a host activity, which calls these static methods
 * from its own lifecycle callbacks. onCreateMethod gets the url from the intent or from saved
 * state and assembles the layout, web view, loading view and back button. It then loads the page,
 * arms a 60-second timeout dialog and may start an orientation listener that reports to the chrome
 * client. The other methods forward callbacks to the web view or chrome client kept in static
 * fields, so onCreateMethod must run first. onDestroyMethod tears everything down and nulls those
 * fields.
 */
package com.tencent.slugsdk.stable.webview;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.view.ContextMenu;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.WindowManager;

import com.tencent.slugsdk.newest.webview.BackButton;
import com.tencent.slugsdk.newest.webview.LoadingView;
import com.tencent.slugsdk.newest.webview.SlugLayout;
import com.tencent.slugsdk.newest.webview.SlugWebChromeClient;
import com.tencent.slugsdk.newest.webview.SlugWebView;
import com.tencent.slugsdk.newest.webview.SlugWebViewClient;
import com.tencent.slugsdk.util.SlugLog;
import com.tencent.slugsdk.util.SlugNotchScreen;
import com.tencent.slugsdk.util.SlugReport;
import com.tencent.slugsdk.util.SlugUtil;

public class SlugWebActivityMethod {
	private static final String TAG = "SlugWebActivityMethod";
	private static final String KEY_URL = "url";
	private static final String KEY_INGAMEORIENT = "ingameorient";

	private static SlugWebView webView;
	private static SlugWebChromeClient chromeClient;

	private static BackButton uiLayer = null;
	private static SlugLayout layout = null;
	private static Handler handler;
	private static OrientationEventListener orientationListener;
	private static String homePage;
	private static boolean notchScreen;
	private static Activity webViewActivity;
	private static Context webViewContext;

	/**
	 * Delay in milliseconds before the load-timeout dialog appears: 60 * 1000 = 60000, i.e. 60
	 * seconds.
	 */
	private static final int TIMEOUT = 60 * 1000;

	public static void onCreateMethod(Intent intent, final Activity activity, Context context, Bundle savedInstanceState) {
		try {
			webViewActivity = activity;
			webViewContext = context;


			homePage = intent.getStringExtra(KEY_URL);
			// The intent extra wins; the saved bundle, filled by onSaveInstanceStateMethod, is
			// used only when the intent carries no url.
			if (homePage == null && savedInstanceState != null) {
				homePage = savedInstanceState.getString(KEY_URL);
			}
			if(homePage.trim().toLowerCase().startsWith("file:")){
				SlugLog.e(TAG, "不支持file协议，url:" + homePage);
				SlugReport.reportInNewThread("不支持file协议 url:" + homePage);
				activity.finish();
				return;
			}

			SlugLog.i(TAG, "homePage:" + homePage);

			layout = new SlugLayout(activity);
			notchScreen = SlugNotchScreen.isNotchScreen(context);

			webView = new SlugWebView(activity);
			webView.setBackgroundColor(layout.getBackgroundColor());
			layout.addViewForLayoutParams(webView);

			LoadingView loadingView = new LoadingView(activity);
			loadingView.addViewToGroup(layout);
			// Loading animation starts before the page load begins and is torn down by
			// LoadingView.destroy in onDestroyMethod.
			LoadingView.start();

			uiLayer = new BackButton(context, new BackButton.Callback() {
                @Override
                public void onClick(View backBtn) {
                    try {
                        SlugLog.i(TAG, "start BackButton onClick");
                        // Goes back in page history when there is any, broadcasting onBackPressed
                        // locally first; with no history the activity is finished.
                        if (webView != null && webView.canGoBack()) {
                            SlugLog.i(TAG, "webView go back");
                            SlugUtil.sendLocalBroadcast("onBackPressed", activity);
                            webView.goBack();
                        } else {
                            SlugLog.i(TAG, "webView close");
                            activity.finish();
                        }
                    } catch (Exception e) {
                        SlugLog.e(TAG, e);
                    }
                }
            });
			uiLayer.addViewToGroup(layout);

			// Installed as content view only after the web view, loading view and back button have
			// been added to the layout.
			layout.setLayoutToContentView();

			try {
			    activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            } catch (Exception e) {
			    SlugLog.e(TAG, e.getMessage());
            }

			// The notch height is passed so the chrome client can lay out around the cutout.
			chromeClient = new SlugWebChromeClient(activity, layout, SlugNotchScreen.getNotchHeight(context));
			webView.setWebChromeClient(chromeClient);
			webView.setWebViewClient(new SlugWebViewClient(activity));

			webView.loadUrl(homePage);

            // The Handler binds to the calling thread's looper. The timeout runnable stays pending
            // until onDestroyMethod removes it, and nothing here cancels it when loading ends.
            handler = new Handler();
            handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					LoadingView.showErrorDialog("加载超时");
				}
			}, TIMEOUT);

            // Started last because its callbacks call chromeClient, which must already be set.
            intiOrientationListener();

		} catch (Exception e) {
			SlugLog.e(TAG, e);
            SlugReport.reportInNewThread("acvitivy onCreate error ,message: " + e.getMessage() + ";url: " + homePage);
            activity.finish();
		}
	}

	public static void onRestartMethod() {
	}

	public static void onStopMethod() {
	}

	public static void finishMethod() {
	}

	/**
	 * Stores the url so a recreated activity can recover it when its intent lacks the extra.
	 */
	public static void onSaveInstanceStateMethod(Bundle savedInstanceState) {
		if (savedInstanceState != null) {
			try {
				SlugLog.d(TAG, "onSaveInstanceStateMethod start");
				savedInstanceState.putString(KEY_URL, homePage);
			} catch (Exception e) {
				SlugLog.e(TAG, e);
			}
		}
	}

	private static void intiOrientationListener() {
		try {
            if (webViewActivity == null || webViewContext == null) {
                SlugLog.e(TAG, "intiOrientationListener ERROR: webViewActivity " + webViewActivity + ";webViewContext " + webViewContext);
                return;
            }

            // The listener exists only when the activity asked for sensor-driven orientation;
            // otherwise rotation is left to the system.
            if (webViewActivity.getRequestedOrientation() == (ActivityInfo.SCREEN_ORIENTATION_SENSOR)) {
                orientationListener = new OrientationEventListener(webViewContext) {
                    // Remembers whether landscape was last reported, so portrait is sent only
                    // after a landscape report; since it starts false, initial portrait readings
                    // send nothing.
                    private boolean enterLandscape = false;

                    @Override
                    public void onOrientationChanged(int orientation) {
                        // Android passes ORIENTATION_UNKNOWN (-1) when the device lies flat.
                        if (orientation < 0) {
                            // 可能传感器出错了,直接不处理
                            return;
                        }
                        // Portrait band is within 10 degrees of 0 or 180, landscape within 10
                        // degrees of 90 or 270. Readings in between change nothing: 355 after
                        // landscape sends 1, 95 sends 0, 45 is ignored.
                        if ((orientation > 350 || orientation < 10) || (orientation > 170 && orientation < 190)) {
                            // 防止传感器敏感导致频繁旋转
                            if (enterLandscape) {
                                enterLandscape = false;
                                // 竖屏
                                SlugLog.d("orienChanged1", "test");
                                chromeClient.onOrientationChanged(1);
                            }
                        } else if ((orientation > 80 && orientation < 100) || (orientation > 260 && orientation < 280)) {
                            // 横屏
                            enterLandscape = true;
                            // Unlike portrait, landscape is reported on every reading in its band,
                            // not just on change.
                            chromeClient.onOrientationChanged(0);
                        }
                    }
                };

				// Disabled outright when the device has no usable sensor.
				if (orientationListener.canDetectOrientation()) {
					orientationListener.enable();
				} else {
					orientationListener.disable();
				}
            }
		} catch (Exception e) {
			SlugLog.e(TAG, e);
		}
	}

	private static void removeHandler(Handler handler) {
		if (handler != null) {
			try {
			    // 如果有其他的任务也丢弃
                handler.removeCallbacksAndMessages(null);
			} catch (Exception e) {
				SlugLog.e(TAG, e);
			}
		}
	}

	public static void onActivityResultMethod(int requestCode, int resultCode, Intent data) {
		try {
			// Skipped when onCreateMethod has not built the client or onDestroyMethod has cleared
			// it.
			if (chromeClient != null) {
				chromeClient.onActivityResult(requestCode, resultCode, data);
			}
		} catch (Exception e) {
			SlugLog.e(TAG, e);
		}
	}

	public static void onCreateContextMenuMethod(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		try {
			if (webView != null) {
				webView.onCreateContextMenu(menu, v, menuInfo);
			}
		} catch (Exception e) {
			SlugLog.e(TAG, e);
		}
	}

	public static void onRequestPermissionsResultMethod(int requestCode, String permissions[], int[] grantResults) {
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
			// Only on notch screens are the layout's params reapplied to the web view after a
			// configuration change.
			if(notchScreen && webView != null && layout != null) {
				webView.setLayoutParams(layout.getLayoutParams());
			}
		} catch (Exception e) {
			SlugLog.e(TAG, e);
		}
	}

	public static void onBackPressedMethod() {
		try {
            if(uiLayer != null) {
				uiLayer.performClick();
			}
		} catch (Exception e) {
			SlugLog.e(TAG, e);
		}
	}

	public static void onDestroyMethod() {
		try {
			// Runs even when the web view was never created.
			LoadingView.destroy();

			if (webView != null) {
				try {
					// Mirrors the enable condition, so a listener that was never enabled is not
					// disabled again.
					if (orientationListener != null && orientationListener.canDetectOrientation()) {
						orientationListener.disable();
					}
					webView.destroy();
				} catch (Exception e) {
					SlugLog.e(TAG, e);
				}
			}
			if (handler != null) {
				removeHandler(handler);
			}

			// Also drops pending work on the back button's shared static handler.
			if (BackButton.backButtonHandler != null) {
				removeHandler(BackButton.backButtonHandler);
			}
		} catch (Exception e) {
			SlugLog.e(TAG, e);
		}
		// Cleared outside the try so no reference to the destroyed activity survives even if
		// teardown threw; later forwarding calls then find null and do nothing.
		orientationListener = null;
		handler = null;
		chromeClient = null;
		webView = null;
		uiLayer = null;
		layout = null;
		webViewActivity = null;
		webViewContext = null;
	}

	/**
	 * Returns null before onCreateMethod has run or after onDestroyMethod.
	 */
	public static SlugWebView getWebView() {
		try {
			SlugLog.i(TAG, "start getWebView");
		} catch (Exception e) {
			SlugLog.e(TAG, e);
		}
		return webView;
	}
}
