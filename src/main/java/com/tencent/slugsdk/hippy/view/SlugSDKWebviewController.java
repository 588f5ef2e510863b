/*
 * Registers the SlugSDKWebview Hippy controller, whose views are SlugWebView instances, each wired
 * to its own SlugWebViewClient. Every change of the src prop loads that url.
 */
package com.tencent.slugsdk.hippy.view;

import android.app.Activity;
import android.content.Context;
import android.view.View;

import com.tencent.mtt.hippy.annotation.HippyController;
import com.tencent.mtt.hippy.annotation.HippyControllerProps;
import com.tencent.mtt.hippy.uimanager.HippyViewBase;
import com.tencent.mtt.hippy.uimanager.HippyViewController;
import com.tencent.mtt.hippy.uimanager.NativeGestureDispatcher;
import com.tencent.slugsdk.newest.webview.SlugWebView;
import com.tencent.slugsdk.newest.webview.SlugWebViewClient;

/**
 * A Hippy page's web view component: the SDK's web view with its client, showing the url of its
 * "src" prop.
 */
@HippyController(name = "SlugSDKWebview")
public class SlugSDKWebviewController extends HippyViewController<SlugSDKWebviewController.HippyWebView> {
    @Override
    protected View createViewImpl(Context context) {
        // The cast requires Hippy to pass an Activity as the context; any other Context throws
        // ClassCastException here.
        return new HippyWebView((Activity) context);
    }

    @HippyControllerProps(name = "src", defaultType = HippyControllerProps.STRING, defaultString = "")
    public void setSrc(HippyWebView view, String url) {
        // An empty src, the prop's default, is passed to loadUrl as it is.
        view.loadUrl(url);
    }

    public static class HippyWebView extends SlugWebView implements HippyViewBase {
        private NativeGestureDispatcher gestureDispatcher;

        public HippyWebView(Activity activity) {
            super(activity);
            // The client is set in the constructor, so it is already in place before setSrc makes
            // the first loadUrl call.
            setWebViewClient(new SlugWebViewClient(activity));
        }

        @Override
        public NativeGestureDispatcher getGestureDispatcher() {
            return gestureDispatcher;
        }

        @Override
        public void setGestureDispatcher(NativeGestureDispatcher dispatcher) {
            gestureDispatcher = dispatcher;
        }
    }
}
