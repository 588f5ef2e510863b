package com.tencent.slugsdk.danmu;

import com.tencent.slugsdk.danmaku.danmaku.model.android.BaseCacheStuffer;

/**
 * Cache stuffer of the danmaku overlay, which would draw each danmaku's background and border;
 * the danmaku library here draws nothing, so it adds nothing to the base stuffer.
 */
public class BackgroundCacheStuffer extends BaseCacheStuffer {
}
