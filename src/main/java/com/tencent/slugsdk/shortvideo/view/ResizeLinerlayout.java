/*
 * Forwards every size change of this layout, with the old and new width and height, to one
 * optional listener after the normal handling.
 */
package com.tencent.slugsdk.shortvideo.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * A LinearLayout that reports its size changes, e.g. when the soft keyboard resizes the window.
 */
public class ResizeLinerlayout extends LinearLayout {
    private OnResizeRelativeListener listener;

    /**
     * Layout inflation calls this two-argument constructor for views declared in XML.
     */
    public ResizeLinerlayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnResizeRelativeListener(OnResizeRelativeListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // With no listener set, size changes pass without notice.
        if (listener != null) {
            listener.OnResizeRelative(w, h, oldw, oldh);
        }
    }

    public interface OnResizeRelativeListener {
        void OnResizeRelative(int w, int h, int oldw, int oldh);
    }
}
