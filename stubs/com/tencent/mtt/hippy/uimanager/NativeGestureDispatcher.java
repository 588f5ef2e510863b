// Stand-in for the Hippy SDK's NativeGestureDispatcher: passes a view's touches to JS. The
// engine stand-in runs no JS, so no touch is taken.
package com.tencent.mtt.hippy.uimanager;

import android.view.MotionEvent;

public class NativeGestureDispatcher {
    public boolean handleTouchEvent(MotionEvent event) {
        return false;
    }
}
