// Stand-in for the danmaku library (DanmakuFlameMaster) the SDK moved into its own package; it is
// not served. Turns loaded data into the danmaku a view starts with.
package com.tencent.slugsdk.danmaku.danmaku.parser;

import com.tencent.slugsdk.danmaku.danmaku.model.android.Danmakus;

public abstract class BaseDanmakuParser {
    protected IDataSource<?> mDataSource;

    public BaseDanmakuParser load(IDataSource<?> source) {
        mDataSource = source;
        return this;
    }

    public Danmakus getDanmakus() {
        return parse();
    }

    protected abstract Danmakus parse();
}
