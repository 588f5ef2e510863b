// Stand-in for X5's ValueCallback: how the page is answered, e.g. with the files a chooser picked.
package com.tencent.smtt.sdk;

public interface ValueCallback<T> {
    void onReceiveValue(T value);
}
