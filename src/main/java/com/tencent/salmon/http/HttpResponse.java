package com.tencent.salmon.http;

import java.util.Map;

/**
 * Response of HTTP.
 *
 */
public final class HttpResponse {

    /**
     * The response headers.
     */
    public Map<String, String> headers;

    /**
     * The response data.
     */
    public byte[] data;

    /**
     * The original IP of host.
     */
    public String originIP;

    /**
     * The time from start to get response, like RTT.
     */
    public long networkTime = 0;
}
