// Stand-in for the danmaku library (DanmakuFlameMaster) the SDK moved into its own package; it is
// not served. Data a loader read, for a parser.
package com.tencent.slugsdk.danmaku.danmaku.parser;

public interface IDataSource<T> {
    T data();
}
