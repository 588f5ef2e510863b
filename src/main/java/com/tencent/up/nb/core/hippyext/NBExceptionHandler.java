/*
 * Receives Hippy's JavaScript, native and background-tracing error reports, logs each one, and
 * passes a short action name and a message to the listener given at construction; NBBaseFragment
 * is that listener and turns every call into code 1006.
 */
package com.tencent.up.nb.core.hippyext;

import com.tencent.mtt.hippy.adapter.exception.HippyExceptionHandlerAdapter;
import com.tencent.mtt.hippy.common.HippyJsException;
import com.tencent.up.nb.core.utils.TLog;

/**
 * 处理异常
 */
public class NBExceptionHandler implements HippyExceptionHandlerAdapter {

    /**
     * May be null; each handler checks it and in that case only logs.
     */
    private NBExceptionListener mListener;

    public NBExceptionHandler(NBExceptionListener listener) {
        mListener = listener;
    }

    @Override
    public void handleJsException(HippyJsException exception) {
        TLog.e("handleJsException ", exception.getMessage() + exception.getStack());

        if (mListener != null) {
            // Only the message is passed on; the JS stack appears in the log alone.
            mListener.exception("handleJsException ", exception.getMessage());
        }
    }

    @Override
    public void handleNativeException(Exception exception, boolean haveCaught) {
        // The haveCaught flag is only logged, so the listener cannot tell caught native exceptions
        // from uncaught ones.
        TLog.e("handleNativeException ", exception.getMessage() + haveCaught);

        if (mListener != null) {
            mListener.exception("handleNativeException ", exception.getMessage());
        }
    }

    @Override
    public void handleBackgroundTracing(String tracing) {
        TLog.e("handleBackgroundTracing ", tracing);

        if (mListener != null) {
            mListener.exception("handleBackgroundTracing ", tracing);
        }
    }

    public interface NBExceptionListener {
        void exception(String action, String reason);
    }
}
