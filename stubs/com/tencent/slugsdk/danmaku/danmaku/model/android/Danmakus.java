// Stand-in for the danmaku library (DanmakuFlameMaster) the SDK moved into its own package; it is
// not served. A list of danmaku.
package com.tencent.slugsdk.danmaku.danmaku.model.android;

import com.tencent.slugsdk.danmaku.danmaku.model.BaseDanmaku;

import java.util.ArrayList;

public class Danmakus extends ArrayList<BaseDanmaku> {
}
