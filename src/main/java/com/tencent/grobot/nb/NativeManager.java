/*
 * Process-wide singleton that forwards keyboard show/hide reports to at most one KeyBoardListener.
 * The listener is kept in a static field, so setting or releasing it affects every caller. Reports
 * that arrive with no listener are dropped.
 */
package com.tencent.grobot.nb;

import com.tencent.grobot.nb.modules.KeyBoardListener;

public class NativeManager {
    private static NativeManager sInstance = null;
    private static KeyBoardListener keyBoardListener;

    public static synchronized NativeManager getInstance() {
        if (null == sInstance) {
            sInstance = new NativeManager();
        }
        return sInstance;
    }

    public void setKeyBoardListener(KeyBoardListener listener) {
        keyBoardListener = listener;
    }

    public void onKeyBoardShow(boolean keyboardShowing, int height, int rootViewDistance) {
        if (keyBoardListener != null) {
            keyBoardListener.onKeyBoardEvent(keyboardShowing, height, rootViewDistance);
        }
    }

    public void releaseKeyBoardListener() {
        keyBoardListener = null;
    }

}
