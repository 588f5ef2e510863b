// Stand-in for the danmaku library (DanmakuFlameMaster) the SDK moved into its own package; it is
// not served. Draws a danmaku into its cache; this stand-in draws nothing. Proxy is told before a
// danmaku is drawn and when its resources are let go.
package com.tencent.slugsdk.danmaku.danmaku.model.android;

import com.tencent.slugsdk.danmaku.danmaku.model.BaseDanmaku;

public abstract class BaseCacheStuffer {
    public abstract static class Proxy {
        public abstract void prepareDrawing(BaseDanmaku danmaku, boolean fromWorkerThread);

        public abstract void releaseResource(BaseDanmaku danmaku);
    }
}
