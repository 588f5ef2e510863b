/*
 * Receives one boolean telling whether a download succeeded.
 */
package com.tencent.grobot.pack;

public interface IUpdateListener {
    void onDownloadResult(boolean result);
}
