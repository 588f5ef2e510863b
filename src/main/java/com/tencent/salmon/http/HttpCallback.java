package com.tencent.salmon.http;

/**
 * Http callback.
 *
 */
public interface HttpCallback {

    /**
     * The callback when you get the response.
     * @param request       The request ID.
     * @param code          The response code.
     * Refer to the CODE_ constants of {@link HTTP}.
     * @param t             The response.
     */
    void onResponse(final long request, final int code, final HttpResponse t);
}
