/*
 * Holds a spinner and a centred error label for one page layout. The constructor stores itself in
 * a static field, so addViewToGroup must run before start, cancel or showErrorDialog, which use
 * loading and errorView without a null check. destroy ends that reach.
 */
package com.tencent.slugsdk.newest.webview;

import android.app.Activity;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tencent.slugsdk.shortvideo.Loading;
import com.tencent.slugsdk.util.SlugUtil;

/**
 * The page's loading spinner and its error message. The static calls act on the last view built;
 * an error shows only while the page is still loading, so a timeout after the page has loaded
 * shows nothing.
 */
public class LoadingView {
    private static LoadingView instance;

    private Activity activity;
    private Loading loading;
    private TextView errorView;
    /**
     * Set by start and cleared by cancel; showErrorDialog checks it.
     */
    private boolean pageLoading;

    public LoadingView(Activity activity) {
        this.activity = activity;
        // A newer instance replaces the older one, and the static calls then no longer reach the
        // older one's views.
        instance = this;
    }

    public void addViewToGroup(SlugLayout layout) {
        loading = new Loading(activity, layout.getView());
        errorView = new TextView(activity);
        errorView.setTextColor(SlugUtil.HextoColor("#ffffffff"));
        errorView.setBackgroundColor(SlugUtil.HextoColor("#cc000000"));
        int padding = SlugUtil.dpToPx(activity, 16);
        errorView.setPadding(padding, padding, padding, padding);
        errorView.setVisibility(View.INVISIBLE);
        RelativeLayout.LayoutParams params = SlugUtil.getRelativeWrapLayoutParams();
        params.addRule(RelativeLayout.CENTER_IN_PARENT);
        layout.getView().addView(errorView, params);
    }

    public static void start() {
        if (instance == null) {
            return;
        }
        instance.pageLoading = true;
        // A new load hides any error left from the previous one.
        instance.errorView.setVisibility(View.INVISIBLE);
        instance.loading.show();
    }

    public static void cancel() {
        if (instance == null) {
            return;
        }
        instance.pageLoading = false;
        instance.loading.hide();
    }

    public static void showErrorDialog(String msg) {
        if (instance == null || !instance.pageLoading) {
            return;
        }
        // Because cancel clears pageLoading, a second error before the next start shows nothing.
        cancel();
        instance.errorView.setText("页面加载失败：" + msg);
        instance.errorView.setVisibility(View.VISIBLE);
    }

    public static void destroy() {
        if (instance == null) {
            return;
        }
        instance.loading.destroy();
        // After destroy, every static call returns at once until another LoadingView is built.
        instance = null;
    }
}
