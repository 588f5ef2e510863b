package com.tencent.tmgp.WePop;

/**
 * Implemented by Unity (an AndroidJavaProxy); it receives the touch queue it reads from.
 */
public interface TouchListener {
    void setQueueObject(AndroidTouchQueue queue);
}
