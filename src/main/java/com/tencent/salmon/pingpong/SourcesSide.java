/*
 * Constants for the side argument of onCloseConn: client, server or none.
 */
package com.tencent.salmon.pingpong;

/**
 * Sources side.
 *
 */
public final class SourcesSide {

    public static final int CLIENT = 0;
    public static final int SERVER = 1;
    public static final int NONE = 2;

    private SourcesSide() {
        throw new UnsupportedOperationException("Can not create an object.");
    }
}
