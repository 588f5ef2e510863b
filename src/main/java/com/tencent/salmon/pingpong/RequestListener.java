package com.tencent.salmon.pingpong;

/**
 * The callback of a single request.
 *
 */
public interface RequestListener {

    /**
     * The callback of onReply.
     * @param code      The error code
     * @param res       The response
     */
    void onReply(final int code, ConnResponse res);
}
