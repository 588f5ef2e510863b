/*
 * Result codes passed to the listener callbacks: zero means success and every failure code is
 * negative.
 */
package com.tencent.salmon.pingpong;

/**
 * Service code.
 *
 */
public final class ServicesCode {

    public static final int OK = 0;
    public static final int FAILED = -400;
    public static final int UNAUTHORIZED = -401;
    public static final int OPEN_CONNECT_FAILED = -404;
    public static final int CONFLICT = -409;
    public static final int TIME_OUT = -408;

    /**
     * Throws so this holder of constants is never instantiated.
     */
    private ServicesCode() {
        throw new UnsupportedOperationException("Can not create an object.");
    }
}
