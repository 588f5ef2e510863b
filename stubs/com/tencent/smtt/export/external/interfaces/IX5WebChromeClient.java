// Stand-in for X5's IX5WebChromeClient: holds the full-screen custom view callback type.
package com.tencent.smtt.export.external.interfaces;

public interface IX5WebChromeClient {
    interface CustomViewCallback {
        void onCustomViewHidden();
    }
}
