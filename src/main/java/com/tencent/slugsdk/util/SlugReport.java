package com.tencent.slugsdk.util;

/**
 * Error reports of the SDK. No report server is configured in this build, so a report goes to the
 * log, under TAG, from its own thread as a network report would.
 */
public class SlugReport {
    public static final String TAG = "SlugReport";

    public static void reportInNewThread(final String msg) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                SlugLog.e(TAG, msg);
            }
        }, TAG).start();
    }
}
