package com.tencent.salmon.pingpong;

/**
 * The callback of service bundle.
 *
 */
public interface ServicesListener {

    /**
     * The callback of connect.
     * @param code      The error code
     * @param info      The connection information.
     */
    void onOpenConn(final int code, ConnInfo info);

    /**
     * The callback of close.
     * @param side      The side is closed, refer to {@link SourcesSide}.
     * @param code      The error code.
     * @param msg       The closing message.
     */
    void onCloseConn(final int side, final int code, String msg);

    /**
     * The callback of reply.
     * @param code      The error code.
     * @param res       The response.
     */
    void onReply(final int code, ConnResponse res);

    /**
     * The callback of request.
     * @param code      The error code.
     * @param req       The request.
     */
    void onRequest(final int code, ConnRequest req);
}
