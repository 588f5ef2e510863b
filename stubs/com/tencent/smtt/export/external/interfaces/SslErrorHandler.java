// Stand-in for X5's SslErrorHandler: goes on with or cancels a load that hit a TLS error.
package com.tencent.smtt.export.external.interfaces;

public interface SslErrorHandler {
    void cancel();
}
