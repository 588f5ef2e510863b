/*
 * Steers a WebView's page loads and reports its failures. Web and about:blank URLs load in place,
 * file: and empty URLs are blocked, and any other scheme is handed to an outside app as a
 * browsable intent. Each resource request is first offered to SlugGetLocalSource, which may answer
 * it locally. Page start shows the back button after a delay and may rotate the screen from a
 * query parameter, page finish hides the loading view, and main-frame errors raise an error
 * dialog.
 */
package com.tencent.slugsdk.newest.webview;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;

import com.tencent.slugsdk.cache.SlugGetLocalSource;
import com.tencent.slugsdk.util.SlugLog;
import com.tencent.slugsdk.util.SlugUtil;
import com.tencent.smtt.export.external.interfaces.WebResourceError;
import com.tencent.smtt.export.external.interfaces.WebResourceRequest;
import com.tencent.smtt.export.external.interfaces.WebResourceResponse;
import com.tencent.smtt.sdk.WebView;
import com.tencent.smtt.sdk.WebViewClient;

import java.net.URLEncoder;

public class SlugWebViewClient extends WebViewClient {
    private static final String TAG = "SlugWebViewClient";
    //without dialog
    private static final int ERRORCODE_999 = -999;
    private static final String PREHTTP = "http:";
    private static final String PREHTTPS = "https:";
    private static final String PREABOUTBLANK = "about:blank";
    private static final String PREFIX_FILE = "file:";
    private static final String CATEGORY_BROWSABLE = "android.intent.category.BROWSABLE";

    /**
     * onPageStarted casts this to Activity, so with a non-Activity context the rotation step fails
     * into the log.
     */
    private Context ctx = null;
    public SlugWebViewClient(Context context){
        ctx = context;
    }
    /**
     * Error callback for a bare error code; the -999 code is skipped so it never shows a dialog.
     */
    @Override
    public void onReceivedError(WebView webView, int s, String s1, String s2) {
        super.onReceivedError(webView, s, s1, s2);
        try {
            if (Build.VERSION.SDK_INT >= 23) { // 版本兼容，6.0以后此方法废弃
                // On API 23 and later the request-based overload below reports errors, so this one
                // stays silent there and no second dialog appears.
                return;
            }
            if (ERRORCODE_999!= s) {
                LoadingView.showErrorDialog(String.valueOf(s));
            }
        }catch (Exception e){
            SlugLog.e(TAG,e);
        }
    }

    @Override
    public void onReceivedError(WebView webView, WebResourceRequest webResourceRequest, WebResourceError webResourceError) {
        super.onReceivedError(webView, webResourceRequest, webResourceError);
        try {
            // Only failures of the main document raise the dialog; failed images, scripts and
            // other sub-resources are ignored.
            if (webResourceRequest.isForMainFrame()) {
                int s = webResourceError.getErrorCode();
                if (-999 != s) {
                    LoadingView.showErrorDialog(String.valueOf(s));
                }
            }
        }catch (Exception e){
            SlugLog.e(TAG,e);
        }

    }

    /**
     * Returning true stops the WebView from loading the URL itself; false lets it load.
     */
    @Override
    public boolean shouldOverrideUrlLoading(WebView webView, String s) {
        try{
            if (s == null || "".equals(s)) {
                return true;
            }
            // Scheme checks use a trimmed, lowercased copy, so "HTTPS:" or " http:" still match,
            // while the raw string is what gets parsed into an intent.
            String lower = s.trim().toLowerCase();

            if (lower.startsWith(PREFIX_FILE)) {
                return true;
            } else if (lower.startsWith(PREHTTP) || lower.startsWith(PREHTTPS) || lower.startsWith(PREABOUTBLANK)) {
                return false;
            } else {
                try {
                    // A plain scheme such as tel:123 becomes a view intent for that URI; if no app
                    // can take it, the failure is only logged.
                    Intent intent = Intent.parseUri(s, Intent.URI_INTENT_SCHEME);
                    // only let browsable, non-explicit targets handle the url
                    intent.addCategory(CATEGORY_BROWSABLE);
                    intent.setComponent(null);
                    // Intent.setSelector exists only from API 15, hence the guard.
                    if(Build.VERSION.SDK_INT >= 15) {
                        intent.setSelector(null);
                    }
                    ctx.startActivity(intent);
                }catch (Exception e){
                    SlugLog.e(TAG,e);
                }
            }
            // Reached for every non-web scheme whether or not an activity started, so the WebView
            // never tries to render it.
            return true;
        }catch (Exception e){
            SlugLog.e(TAG,e);
        }
        // Only an unexpected failure before a decision lands here, and the WebView then loads the
        // URL itself.
        return false;
    }
    public void onPageFinished(WebView webView, String s) {
        super.onPageFinished(webView, s);
        try {
            LoadingView.cancel();
        }catch (Exception e){
            SlugLog.e(TAG,e);
        }

    }
    public void onPageStarted(final WebView view,String s,Bitmap bitmap){
        super.onPageStarted(view,s,bitmap);
        try{
            SlugLog.i(TAG,"onPageStarted url:"+s);
            BackButton.showDelayed();
            // For an opaque URL such as about:blank, getQueryParameter throws; the catch logs it
            // and orientation is left as is.
            Uri uri = Uri.parse(s);
            String ingameorientKey = "ingameorient";
            String ingameorient = uri.getQueryParameter(ingameorientKey);
            if(SlugUtil.strIsEmpty(ingameorient)){
                ingameorient = "";
            }else{
                // The value is URL-encoded first, so "a b" becomes "a+b" while plain words pass
                // through unchanged.
                ingameorient = URLEncoder.encode(ingameorient,"Utf-8");
            }
            // True only when the page URL carried an ingameorient value.
            if(SlugUtil.strNotEmpty(ingameorient)){
                SlugLog.i(TAG,"ingameorient:"+ingameorient);
                SlugUtil.changeOrientation(ingameorient,(Activity) ctx);
            }
        }catch (Exception e){
            SlugLog.e(TAG,e);
        }
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(WebView webView, String s) {
        try {
            // A null response, including the one returned on error, makes the WebView fetch the
            // resource from the network as usual.
            return SlugGetLocalSource.getFilterSourceResponse(s,ctx);
        }catch (Exception e){
            SlugLog.e(TAG,e.getMessage()+";shouldInterceptRequest error");
            return null;
        }
    }
    @Override
    public WebResourceResponse shouldInterceptRequest(WebView webView, WebResourceRequest webResourceRequest) {
        try {
            // Same lookup keyed by the request's URL string, so both API levels share one source
            // of local responses.
            return SlugGetLocalSource.getFilterSourceResponse(webResourceRequest.getUrl().toString(),ctx);
        }catch (Exception e){
            SlugLog.e(TAG,e.getMessage()+";shouldInterceptRequest error");
            return null;
        }
    }
}
