/*
 * Feeds every pointer of each touch event into an AndroidTouchQueue and lets the view go on
 * handling the event. SetQueueObject must run after listener is set; it creates the queue once and
 * passes it to that listener.
 */
package com.tencent.tmgp.WePop;

import android.view.MotionEvent;
import android.view.View;

public class CustomTouchListener implements View.OnTouchListener {

    public TouchListener listener = null;
    private AndroidTouchQueue mTouchQueue = null;

    public class MyTouchEvent {
        public int pointerIndex;
        public int pointerId;   // 触摸事件对应手指的ID
        public float x;         // 触点坐标
        public float y;
        public long t;        // 触摸事件的时间戳
        public int action;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        long eventTime = event.getEventTime();
        int count = event.getPointerCount();
        // Each pointer gets its own record, holding its index plus the action and time it shares
        // with the other pointers.
        for (int i = 0; i < count; i++) {
            int pointerId = event.getPointerId(i);

            // 填充多点触控队列
            if (mTouchQueue != null) {
                mTouchQueue.Enqueue(i, pointerId, event.getAction(), event.getX(i), event.getY(i), eventTime);
            }
        }

        // Returning false leaves the event unconsumed, so normal view handling still sees it.
        return false;
    }

    public void SetQueueObject() {
        if (listener != null && mTouchQueue == null) {
            mTouchQueue = new AndroidTouchQueue();
            listener.setQueueObject(mTouchQueue);
        }
    }
}
