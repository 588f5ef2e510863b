// Stand-in for the danmaku library (DanmakuFlameMaster) the SDK moved into its own package; it is
// not served. The danmaku view's callbacks.
package com.tencent.slugsdk.danmaku.controller;

import com.tencent.slugsdk.danmaku.danmaku.model.BaseDanmaku;
import com.tencent.slugsdk.danmaku.danmaku.model.DanmakuTimer;

public class DrawHandler {
    public interface Callback {
        void prepared();

        void updateTimer(DanmakuTimer timer);

        void danmakuShown(BaseDanmaku danmaku);

        void drawingFinished();
    }
}
