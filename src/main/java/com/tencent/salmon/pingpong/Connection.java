/*
 * Wraps a native connection object. The constructor creates the native side and records the
 * instance in a static map keyed by its native pointer, and the static dispatch methods look the
 * pointer up there to route events to the registered listener. Outgoing calls check validity and
 * then forward to a native method. Replies go first to the per-request listener stored under the
 * sequence that send returned, then to the connection-wide listener. After destroy the instance
 * leaves the map, so later events for its pointer are dropped and the checked methods throw.
 */
package com.tencent.salmon.pingpong;

import com.spotify.jni.NativeObject;
import com.tencent.salmon.TLog;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Connection implemented by native.
 *
 */
public final class Connection extends NativeObject {

    private static final String TAG = "Connection";

    /**
     * The sequence returned when a request could not be sent.
     */
    public static final long SEQUENCE_INVALID = 0;

    /**
     * Live connections keyed by their native pointer.
     */
    private static final Map<Long, Connection> sConns = new ConcurrentHashMap<>();

    static void dispatchOnConnect(final long ptr, final int code, final ConnInfo info) {
        TLog.d(TAG, "dispatchOnConnect, ptr=" + ptr + ", code=" + code + ", info=" + info);

        // Events for a pointer with no live connection, or for a connection with no registered
        // listener, are ignored.
        final Connection conn = sConns.get(ptr);
        if (null != conn) {
            ServicesListener listener = conn.listener;
            if (null != listener) {
                listener.onOpenConn(code, info);
            }
        }
    }

    static void dispatchOnReply(long ptr, int code, final ConnResponse res) {

        // seq and timeOut are rebuilt from their string forms before use; either one falls back to
        // 0 if parsing fails. A seq of 0 finds no per-request listener, because send never stores
        // one under SEQUENCE_INVALID. For example, seqStr "42" gives seq 42 and removes the
        // listener stored for 42.
        try {
            res.seq = Long.parseLong(res.seqStr);
        } catch (NumberFormatException e) {
            TLog.d(TAG, "dispatchOnReply, parse seq failed, ex=" + e);
            res.seq = 0;
        }
        try {
            res.timeOut = Long.parseLong(res.timeoutStr);
        } catch (NumberFormatException e) {
            TLog.d(TAG, "dispatchOnReply, parse timetout failed, ex=" + e);
            res.timeOut = 0;
        }

        TLog.d(TAG, "dispatchOnReply, ptr=" + ptr + ", code=" + code + ", res=" + res);

        final Connection conn = sConns.get(ptr);
        if (null != conn) {
            final long seq = res.seq();

            final RequestListener reqListener;
            // This lock is also held by send across nativeSend and the put, so a reply that
            // arrives early waits until its listener is stored. Removing the listener means it
            // fires at most once.
            synchronized (conn.reqListeners) {
                reqListener = conn.reqListeners.remove(seq);
            }
            if (null != reqListener) {
                reqListener.onReply(code, res);
            }

            // The connection-wide listener gets every reply, including ones already given to a
            // per-request listener.
            final ServicesListener listener = conn.listener;
            if (null != listener) {
                listener.onReply(code, res);
            }
        }
    }

    static void dispatchOnRequest(final long ptr, final int code, final ConnRequest req) {
        TLog.d(TAG, "dispatchOnRequest, ptr=" + ptr + ", code=" + code + ", req=" + req);

        final Connection conn = sConns.get(ptr);
        if (null != conn) {
            final ServicesListener listener = conn.listener;
            if (null != listener) {
                listener.onRequest(code, req);
            }
        }
    }

    static void dispatchOnCloseCon(final long ptr, final int side, final int code, final String msg) {
        TLog.d(TAG, "dispatchOnCloseCon, ptr=" + ptr + ",side=" + side
                + ", code=" + code + ", reason=" + msg);

        final Connection conn = sConns.get(ptr);
        if (null != conn) {
            final ServicesListener listener = conn.listener;
            if (null != listener) {
                listener.onCloseConn(side, code, msg);
            }
        }
    }

    /**
     * Volatile because register writes it while dispatch methods may read it on other threads.
     */
    private volatile ServicesListener listener;
    private final Map<Long, RequestListener> reqListeners;
    private final AtomicBoolean isValid;

    public Connection() {

        listener = null;
        reqListeners = new ConcurrentHashMap<>();
        nPtr = createNativeConnection();
        // The instance can receive dispatched events as soon as it is in the map.
        sConns.put(nPtr, this);
        isValid = new AtomicBoolean(true);
    }

    @Override
    public void destroy() {
        // Leaving the map first means later dispatches for this pointer find nothing before the
        // native side is destroyed.
        sConns.remove(nPtr);
        destroyNativeConnection();
        isValid.set(false);
    }

    public void connect(final String uri, final String alias, final byte[] correction,
                        final HashMap<String, String> extraHeaders, final long timeOut) {
        checkValid();
        nativeConnect(uri, alias, correction, extraHeaders, timeOut);
    }

    public long send(final ConnRequest req, final RequestListener reqListener) {
        checkValid();
        synchronized (reqListeners) {
            final long seq = nativeSend(req);
            // SEQUENCE_INVALID means the request was not sent, so no listener is kept and the
            // caller gets 0.
            if (seq != SEQUENCE_INVALID && null != reqListener) {
                reqListeners.put(seq, reqListener);
            }
            return seq;
        }
    }

    public long reply(final ConnResponse res) {
        checkValid();
        return nativeReply(res);
    }

    public void close(final int code, final String msg) {
        checkValid();
        nativeDisconnect(code, msg);
    }

    public void wsPingInterval(final int seconds) {
        checkValid();
        nativeWsPingInterval(seconds);
    }

    public void extraHttpHeader(final HashMap<String, String> headers) {
        checkValid();
        nativeExtraHttpHeader(headers);
    }

    public void register(final ServicesListener listener) {
        checkValid();
        // Replaces any earlier listener; null stops connection-wide callbacks.
        this.listener = listener;
    }

    /**
     * Throws once destroy has run.
     */
    private void checkValid() {
        if (!isValid.get()) {
            throw new IllegalStateException("The services is invalid.");
        }
    }

    private native long createNativeConnection();

    private native void destroyNativeConnection();

    private native void nativeConnect(final String uri, final String alias, final byte[] correction,
                                      final HashMap<String, String> extraHeaders, final long timeOut);

    private native long nativeSend(final ConnRequest req);

    private native long nativeReply(final ConnResponse res);

    private native void nativeDisconnect(final int code, final String msg);

    private native void nativeWsPingInterval(final int seconds);

    private native void nativeExtraHttpHeader(final HashMap<String, String> headers);
}
