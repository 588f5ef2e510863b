package com.tencent.coral.log;

public enum LogLevel {
    /**
     * The code is what native code receives; LogConfig.getLevel maps codes 2 to 6 back, and any
     * other code to kVerbose.
     */
    kVerbose(1),
    kDebug(2),
    kInfo(3),
    kWarning(4),
    kError(5),
    kFatal(6);

    private final int code;
    LogLevel(int code) {
        this.code = code;
    }
    public int getCode() {
        return code;
    }
}
