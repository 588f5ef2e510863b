// Stand-in for the Hippy SDK's HippyJsException: an error thrown in JS, with its JS stack.
package com.tencent.mtt.hippy.common;

public class HippyJsException extends RuntimeException {
    private final String stack;

    public HippyJsException(String message, String stack) {
        super(message);
        this.stack = stack;
    }

    public String getStack() {
        return stack;
    }
}
