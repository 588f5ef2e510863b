/*
 * Checked exception carrying an int type code, where 0 means invalid parameters; toString shows
 * only that code.
 */
package com.tencent.grobot.biz;

public class SessionsException extends Exception {
    public static final int TYPE_INVALID_PARAMS = 0;
    public final int type;

    public SessionsException(int type) {
        this.type = type;
    }

    @Override
    public String toString() {
        return "SessionsException{" +
                "type=" + type +
                '}';
    }
}
