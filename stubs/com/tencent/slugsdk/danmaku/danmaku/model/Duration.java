// Stand-in for the danmaku library (DanmakuFlameMaster) the SDK moved into its own package; it is
// not served. How long a danmaku shows, in ms.
package com.tencent.slugsdk.danmaku.danmaku.model;

public class Duration {
    public final long value;

    public Duration(long value) {
        this.value = value;
    }
}
