// Stand-in for X5's WebResourceError: why a request failed.
package com.tencent.smtt.export.external.interfaces;

public interface WebResourceError {
    int getErrorCode();
}
