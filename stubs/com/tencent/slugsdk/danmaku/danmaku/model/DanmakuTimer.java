// Stand-in for the danmaku library (DanmakuFlameMaster) the SDK moved into its own package; it is
// not served. The danmaku clock.
package com.tencent.slugsdk.danmaku.danmaku.model;

public class DanmakuTimer {
    public long currMillisecond;
}
