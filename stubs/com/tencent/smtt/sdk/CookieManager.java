// Stand-in for the X5 (TBS) CookieManager: hands the cookies on to the system's CookieManager.
package com.tencent.smtt.sdk;

public class CookieManager {
    private static CookieManager instance;

    public static synchronized CookieManager getInstance() {
        if (instance == null) {
            instance = new CookieManager();
        }
        return instance;
    }

    private static android.webkit.CookieManager system() {
        return android.webkit.CookieManager.getInstance();
    }

    public void setAcceptCookie(boolean accept) {
        system().setAcceptCookie(accept);
    }

    public void setAcceptThirdPartyCookies(WebView webView, boolean accept) {
    }

    public String getCookie(String url) {
        return system().getCookie(url);
    }

    public void setCookie(String url, String value) {
        system().setCookie(url, value);
    }
}
