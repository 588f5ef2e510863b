/*
 * Wraps ViewPager so that an IllegalArgumentException or ArrayIndexOutOfBoundsException thrown
 * while it decides whether to intercept a touch is caught, and the event is then not intercepted.
 */
package com.tencent.grobot.ui.dialog;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

public class PhotoViewPager extends ViewPager {

    public PhotoViewPager(Context context) {
        this(context, null);
    }

    public PhotoViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // 忽略触摸拦截时抛出的异常，不拦截该事件
        try {
            return super.onInterceptTouchEvent(event);
        } catch (IllegalArgumentException e) {

        } catch (ArrayIndexOutOfBoundsException e) {

        }
        return false;
    }

}
