package com.tencent.slugsdk.newest.webview;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.tencent.slugsdk.util.SlugLog;
import com.tencent.smtt.sdk.ValueCallback;
import com.tencent.smtt.sdk.WebChromeClient;
import com.tencent.smtt.sdk.WebView;

/**
 * Chrome client of the page: owns the page's VideoManager, which follows the screen orientation,
 * and picks files for the page's file inputs, whose result arrives through the activity's
 * onActivityResult.
 */
public class SlugWebChromeClient extends WebChromeClient {
    private static final String TAG = "SlugWebChromeClient";
    private static final int FILE_CHOOSER_REQUEST_CODE = 2018;

    private Activity activity;
    private VideoManager videoManager;
    private ValueCallback<Uri[]> filePathCallback;

    public SlugWebChromeClient(Activity activity, SlugLayout layout, int notchHeight) {
        this.activity = activity;
        this.videoManager = VideoManager.getVideManager(activity, layout, notchHeight);
    }

    /**
     * 0 landscape, 1 portrait.
     */
    public void onOrientationChanged(int orientation) {
        SlugLog.i(TAG, "onOrientationChanged:" + orientation);
        videoManager.orienChanged(orientation);
    }

    @Override
    public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> callback, FileChooserParams params) {
        // A chooser still open is answered with nothing before the new one starts.
        if (filePathCallback != null) {
            filePathCallback.onReceiveValue(null);
        }
        filePathCallback = callback;
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT).addCategory(Intent.CATEGORY_OPENABLE).setType("*/*");
        activity.startActivityForResult(Intent.createChooser(intent, null), FILE_CHOOSER_REQUEST_CODE);
        return true;
    }

    /**
     * Gives the page the picked file, or nothing when the pick was cancelled.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != FILE_CHOOSER_REQUEST_CODE || filePathCallback == null) {
            return;
        }
        Uri uri = resultCode == Activity.RESULT_OK && data != null ? data.getData() : null;
        filePathCallback.onReceiveValue(uri == null ? null : new Uri[]{uri});
        filePathCallback = null;
    }
}
