package com.tencent.coral.report;

public enum StrategyType {
    /**
     * Report upload strategy; native code receives the code. kRealTime sends each entry at once.
     */
    kRealTime(0);

    private final int code;
    StrategyType(int code) {
        this.code = code;
    }
    public int getCode() {
        return code;
    }
}
