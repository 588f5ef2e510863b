// Stand-in for the danmaku library (DanmakuFlameMaster) the SDK moved into its own package; it is
// not served. Reads danmaku data from a stream.
package com.tencent.slugsdk.danmaku.danmaku.loader;

import com.tencent.slugsdk.danmaku.danmaku.parser.IDataSource;

import java.io.InputStream;

public interface ILoader {
    void load(InputStream stream) throws IllegalDataException;

    IDataSource<?> getDataSource();
}
