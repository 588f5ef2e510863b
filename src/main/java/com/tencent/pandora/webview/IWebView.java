package com.tencent.pandora.webview;

/**
 * The web view controls behind the three front-ends: the in-process helper, WebViewActivity and
 * the service (WebViewService, driven through WebViewServiceConnector).
 */
public interface IWebView {
    void initialize();

    void setListener(WebViewEventListener listener);

    void showUrl(int width, int height, int x, int y, String url, String color, boolean showUntilFullyLoaded);

    boolean canGoBack();

    void goBack();

    void close();

    boolean isShow();

    void setInfo(String info);

    void writeMessage(String message);

    void uninitiated();

    void show();

    void hide();

    void setScreenDimension(int width, int height);
}
