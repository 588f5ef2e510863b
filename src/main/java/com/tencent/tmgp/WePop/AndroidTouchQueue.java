/*
 * Packs touch events into one byte buffer so they can be handed to Unity as a block. Enqueue
 * writes each event as a 25-byte big-endian record into a ring of 30 slots, picked by a counter
 * that only grows. Clear resets that counter. SetEnabled turns recording on or off and clears the
 * counter whenever the setting changes.
 */
package com.tencent.tmgp.WePop;

import android.util.Log;

public class AndroidTouchQueue
{
    public class MyTestTouchEvent
    {
        public int pointerIndex;
        public int pointerId;   // 触摸事件对应手指的ID
        public float x;         // 触点坐标
        public float y;
        public long t;        // 触摸事件的时间戳
        public int action;
    }

    // 多点触控队列大小
    private int m_queueLen = 30;
    // 数据项大小的字节数 ( pointerIndex(1), action(4), pointerId(4), x(4), y(4), t(8) ) = 25
    private int m_dataLen = 25;
    // 多点触控数据拷贝到Unity的缓存
    private byte[] m_bytes = new byte[m_queueLen * m_dataLen];
    // 多点触控队列索引[-1, ++]
    private int m_touchIndex = -1;

    private boolean m_enabled; // 是否开启多点触控时间队列

    public void Enqueue(int pointerIndex, int pointerId, int action, float x, float y, long t) {
        if (m_enabled) {
            // m_touchIndex starts at -1, so the first event lands in slot 0; % binds before *, so
            // the 31st event (index 30) wraps to offset 0 and overwrites the oldest, while the
            // counter itself keeps growing.
            int i = ++m_touchIndex % m_queueLen * m_dataLen;

            // Only the low 8 bits of pointerIndex are kept.
            m_bytes[i++] = (byte) (pointerIndex);

            m_bytes[i++] = (byte) (action >>> 24);
            m_bytes[i++] = (byte) (action >>> 16);
            m_bytes[i++] = (byte) (action >>> 8);
            m_bytes[i++] = (byte) action;

            m_bytes[i++] = (byte) (pointerId >>> 24);
            m_bytes[i++] = (byte) (pointerId >>> 16);
            m_bytes[i++] = (byte) (pointerId >>> 8);
            m_bytes[i++] = (byte) pointerId;

            // Coordinates become fixed-point hundredths, truncated toward zero: x = 123.456 is
            // stored as 12345.
            int x_f2i = (int) (x * 100);
            m_bytes[i++] = (byte) (x_f2i >>> 24);
            m_bytes[i++] = (byte) (x_f2i >>> 16);
            m_bytes[i++] = (byte) (x_f2i >>> 8);
            m_bytes[i++] = (byte) x_f2i;

            int y_f2i = (int) (y * 100);
            m_bytes[i++] = (byte) (y_f2i >>> 24);
            m_bytes[i++] = (byte) (y_f2i >>> 16);
            m_bytes[i++] = (byte) (y_f2i >>> 8);
            m_bytes[i++] = (byte) y_f2i;

            // The timestamp fills the last 8 bytes, so the record ends exactly at its offset 24.
            m_bytes[i++] = (byte) (t >>> 56);
            m_bytes[i++] = (byte) (t >>> 48);
            m_bytes[i++] = (byte) (t >>> 40);
            m_bytes[i++] = (byte) (t >>> 32);
            m_bytes[i++] = (byte) (t >>> 24);
            m_bytes[i++] = (byte) (t >>> 16);
            m_bytes[i++] = (byte) (t >>> 8);
            m_bytes[i] = (byte) t;
        }
    }

    public void Clear() {
        m_touchIndex = -1;
    }

    public void SetEnabled(boolean enabled) {
        if (m_enabled != enabled) {
            m_enabled = enabled;

            // Writing restarts at slot 0 whenever recording is switched on or off.
            Clear();

            Log.i("AndroidTouchQueue", "SetEnabled : " + m_enabled);
        }
    }
}
