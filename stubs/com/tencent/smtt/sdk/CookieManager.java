// Stand-in for the X5 (TBS) CookieManager: there is no X5 cookie store here, so each cookie set is
// logged under TAG as "<url> <value>".
package com.tencent.smtt.sdk;

import android.util.Log;

public class CookieManager {
    public static final String TAG = "CookieManager";
    private static CookieManager instance;

    public static synchronized CookieManager getInstance() {
        if (instance == null) {
            instance = new CookieManager();
        }
        return instance;
    }

    public void setAcceptCookie(boolean accept) {
    }

    public void setAcceptThirdPartyCookies(WebView webView, boolean accept) {
    }

    public void setCookie(String url, String value) {
        Log.i(TAG, url + " " + value);
    }
}
