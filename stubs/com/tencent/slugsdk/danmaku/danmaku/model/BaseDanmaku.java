// Stand-in for the danmaku library (DanmakuFlameMaster) the SDK moved into its own package; it is
// not served. One danmaku: text, look, start time (ms) and how long it shows.
package com.tencent.slugsdk.danmaku.danmaku.model;

public class BaseDanmaku {
    public static final int TYPE_SCROLL_RL = 1;

    public final int type;
    public Duration duration;
    public byte priority;
    public CharSequence text;
    public int textColor;
    public int borderColor;
    public long time;
    public float textSize;

    public BaseDanmaku(int type) {
        this.type = type;
    }
}
