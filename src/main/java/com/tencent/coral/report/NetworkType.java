/*
 * Network kinds carried to native reporting as fixed int codes through getCode.
 */
package com.tencent.coral.report;

public enum NetworkType {
    kWifi(1),
    kOther(2);

    private final int code;
    NetworkType(int code) {
        this.code = code;
    }
    public int getCode() {
        return code;
    }
}
