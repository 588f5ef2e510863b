/*
 * Reports whether a tap comes less than 300 ms after the last recorded one, so repeated taps can
 * be dropped.
 */
package com.tencent.grobot.common;

/**
 * 快速按下按钮
 */
public class FastClickUtils {
    private static long lastClick = 0;

    /**
     * @return 是否快速点击；非快速点击时记录本次点击时间
     */
    public static boolean isFastClick() {
        // A fast click does not update lastClick: clicks at 1000, 1200 and 1400 ms give false,
        // true, false, since 1400 is measured from 1000.
        if (System.currentTimeMillis() - lastClick < 300) {
            return true;
        }
        lastClick = System.currentTimeMillis();
        return false;
    }
}
