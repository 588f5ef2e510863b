// Stand-in for the X5 (TBS) DownloadListener: a page asked to download a file.
package com.tencent.smtt.sdk;

public interface DownloadListener {
    void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength);
}
