// Stand-in for the danmaku library (DanmakuFlameMaster) the SDK moved into its own package; it is
// not served. Danmaku data that cannot be read.
package com.tencent.slugsdk.danmaku.danmaku.loader;

public class IllegalDataException extends Exception {
    public IllegalDataException(Throwable cause) {
        super(cause);
    }
}
