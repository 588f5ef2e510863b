package com.tencent.pandora.webview;

/**
 * Web view events for the host: page shown, a message from the page, low memory, back key.
 */
public interface WebViewEventListener {
    void onWebViewLoaded();

    void onWebViewMessage(String message);

    void onLowMemory();

    void onBackPress(boolean isDown);
}
