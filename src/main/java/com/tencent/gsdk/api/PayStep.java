/*
 * Steps of a payment flow, each carrying an int code; fromCode converts a code back to its step.
 */
package com.tencent.gsdk.api;

/**
 * 支付流程环节枚举值
 */
public enum PayStep {
    /** 用户尝试支付 */
    PayStart(0),
    /** 用户点击了支付按钮 */
    ClickPay(1),
    /** 用户支付流程完成 */
    PayDone(2);

    int code = 0;

    PayStep(int code) {
        this.code = code;
    }

    /**
     * 根据支付流程枚举值返回枚举类型
     */
    public static PayStep fromCode(int code) {
        switch (code) {
            case 0:
                return PayStart;
            case 1:
                return ClickPay;
            case 2:
                return PayDone;
            default:
                // Any code other than 0, 1 or 2 yields null, so callers must check for it.
                return null;
        }

    }
}
