// Stand-in for X5's IX5WebViewExtension: the X5 core's extras. The stand-in WebView has no X5
// core, so it hands out none.
package com.tencent.smtt.export.external.extension.interfaces;

import android.os.Bundle;

public interface IX5WebViewExtension {
    Object invokeMiscMethod(String method, Bundle data);

    void setScrollBarFadingEnabled(boolean enabled);

    void trimMemory(int level);
}
