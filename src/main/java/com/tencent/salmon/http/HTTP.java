package com.tencent.salmon.http;

import android.os.Build;
import android.text.TextUtils;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * HTTP protocol support.
 *
 */
public class HTTP {

    private static final String TAG = "HTTP";

    /**
     * Error.
     */
    public static final int CODE_ERROR = -1;

    /**
     * Error of parsing body.
     */
    public static final int CODE_ERROR_PARSING_BODY = -2;

    /**
     * Error of no body.
     */
    public static final int CODE_ERROR_NO_BODY = -3;

    /**
     * DNS timeout.
     */
    public static final int CODE_ERROR_DNS_TIMEOUT = -4;

    /**
     * Connect failed.
     */
    public static final int CODE_CONNECT_FAILED = -5;

    /**
     * No network.
     */
    public static final int CODE_NO_NETWORK = -6;

    /**
     * time out
     */
    public static final int CODE_TIME_OUT = 408;

    /**
     * Lazy holder: the single instance is created the first time Holder is touched, and the JVM's
     * class initialization makes that creation thread-safe.
     */
    private static final class Holder {
        private static final HTTP INSTANCE = new HTTP();
    }

    /**
     * Maps request ID to its callback. An entry exists only if a callback was given and is dropped
     * once the native response for that ID arrives. It is touched both by callers and by the
     * native callback.
     */
    private final ConcurrentHashMap<Long, HttpCallback> httpCallbacks = new ConcurrentHashMap<>();

    // Called from native code when a response arrives.
    private static void onNativeHttpCallback(long request, int code,
                                             final HashMap<String, String> headers, final byte[] body,
                                             final String hostIP, final long networkTime) {
        // A response is delivered at most once per ID. If no callback was registered, the response
        // is discarded.
        final HttpCallback callback;
        synchronized (Holder.INSTANCE) {
            callback = Holder.INSTANCE.httpCallbacks.get(request);
        }
        if(null != callback) {
            final HttpResponse res = new HttpResponse();
            res.headers = headers;
            res.data = body;
            res.originIP = hostIP;
            res.networkTime = networkTime;
            callback.onResponse(request, code, res);
        }

        // Removal runs whether or not a callback was found, so every ID is forgotten after its
        // first response.
        Holder.INSTANCE.httpCallbacks.remove(request);
    }

    /**
     * Sends a GET request.
     * @param url               The url of request.
     * @param headers           The request headers.
     * @param callback          The callback when you get the response.
     * @return                  The request ID.
     */
    public static long get(final String url, final Map<String, String> headers,
                           final HttpCallback callback) {
        // A null or empty url throws before anything reaches native code.
        if (TextUtils.isEmpty(url)) {
            throw new IllegalArgumentException("The url is empty.");
        }

        // The headers are copied into a HashMap because the native side takes that type, and later
        // changes to the caller's map cannot affect the request. Null headers become an empty map.
        final HashMap<String, String> tmp = headers != null ?
                new HashMap<String, String>(headers) : new HashMap<String, String>();
        // The returned ID is the key the native response will carry back to onNativeHttpCallback.
        final long request;
        synchronized (Holder.INSTANCE) {
            request = Holder.INSTANCE.nativeGet(url, tmp);

            // Without a callback, the response is discarded in onNativeHttpCallback.
            if (null != callback) {
                Holder.INSTANCE.httpCallbacks.put(request, callback);
            }
        }
        return request;
    }

    private native long nativeGet(final String url, final HashMap<String, String> headers);

    /**
     * Sends a POST request.
     * @param url               The url of request.
     * @param headers           The request headers.
     * @param body              The request body.
     * @param callback          The callback when you get the response.
     * @return                  The request ID.
     */
    public static long post(final String url, final Map<String, String> headers,
                            final byte[] body, final HttpCallback callback) {
        if (TextUtils.isEmpty(url)) {
            throw new IllegalArgumentException("The url is empty.");
        }

        final HashMap<String, String> tmp =
                headers != null ? new HashMap<>(headers) : new HashMap<String, String>();
        final byte[] data;
        // A null body is replaced by a zero-length array, so the native side never receives null.
        if(null == body) {
            // StandardCharsets exists only from API 19 (KITKAT). Older releases look the charset
            // up by name.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                data = "".getBytes(StandardCharsets.UTF_8);
            } else {
                data = "".getBytes(Charset.forName("UTF-8"));
            }
        } else {
            data = body;
        }
        final long request;
        synchronized (Holder.INSTANCE) {
            request = Holder.INSTANCE.nativePost(url, tmp, data);

            if (null != callback) {
                Holder.INSTANCE.httpCallbacks.put(request, callback);
            }
        }
        return request;
    }

    private native long nativePost(final String url, final HashMap<String, String> headers, final byte[] body);

    /**
     * Sends a PUT request.
     * @param url               The url of request.
     * @param headers           The request headers.
     * @param body              The request body.
     * @param callback          The callback when you get the response.
     * @return                  The request ID.
     */
    public static long put(final String url, final Map<String, String> headers,
                           final byte[] body, final HttpCallback callback) {
        if (TextUtils.isEmpty(url)) {
            throw new IllegalArgumentException("The url is empty.");
        }

        final HashMap<String, String> tmp =
                headers != null ? new HashMap<String, String>(headers) : new HashMap<String, String>();
        final byte[] data;
        // Same null-body handling as post.
        if(null == body) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                data = "".getBytes(StandardCharsets.UTF_8);
            } else {
                data = "".getBytes(Charset.forName("UTF-8"));
            }
        } else {
            data = body;
        }
        final long request;
        synchronized (Holder.INSTANCE) {
            request = Holder.INSTANCE.nativePut(url, tmp, data);

            if (null != callback) {
                Holder.INSTANCE.httpCallbacks.put(request, callback);
            }
        }
        return request;
    }

    private native long nativePut(final String url, final HashMap<String, String> headers, final byte[] body);

    private HTTP() {
        // Intentionally empty
    }
}
