/*
 * A Hippy view that draws a horizontal line, which becomes a scrolling sine wave while animated.
 * Each onDraw rebuilds the path across the full width. When animated, it also advances the phase
 * and schedules the next frame, so the wave keeps moving until setAnimated(false).
 */
package com.tencent.grobot.nb.component;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.text.TextUtils;
import android.view.View;

import com.tencent.mtt.hippy.uimanager.HippyViewBase;
import com.tencent.mtt.hippy.uimanager.NativeGestureDispatcher;

/**
 * Sound wave line shown while voice input runs: a sine line that moves while animated and lies
 * flat otherwise.
 */
public class XYWaver extends View implements HippyViewBase {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();
    private NativeGestureDispatcher gestureDispatcher;
    private boolean animated = false;
    private float phase = 0;

    public XYWaver(Context context) {
        super(context);
        paint.setStyle(Paint.Style.STROKE);
        // The stroke is 2dp, scaled by density so the line keeps the same visual thickness on any
        // screen.
        paint.setStrokeWidth(2 * context.getResources().getDisplayMetrics().density);
        paint.setColor(Color.WHITE);
    }

    /**
     * An empty or unparsable colour keeps the current one.
     */
    public void setLineColor(String color) {
        if (TextUtils.isEmpty(color)) {
            return;
        }
        try {
            paint.setColor(Color.parseColor(color));
            invalidate();
        } catch (IllegalArgumentException ignore) {
        }
    }

    public void setAnimated(boolean animated) {
        this.animated = animated;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int width = getWidth();
        float middle = getHeight() / 2f;
        // The amplitude is 80% of half the height, so the peaks stay inside the view; when not
        // animated the amplitude is 0 and the line is flat.
        float amplitude = animated ? middle * 0.8f : 0;
        path.reset();
        path.moveTo(0, middle);
        for (int x = 1; x <= width; x++) {
            // The wave has two full periods across the width: at x = width the angle is 4π plus
            // the phase; max(width, 1) keeps the divisor non-zero.
            double angle = 2 * Math.PI * 2 * x / Math.max(width, 1) + phase;
            path.lineTo(x, (float) (middle + amplitude * Math.sin(angle)));
        }
        canvas.drawPath(path, paint);
        if (animated) {
            // Each frame shifts the wave by 0.2 radians, and postInvalidateOnAnimation makes
            // drawing repeat at the display's frame rate.
            phase += 0.2f;
            postInvalidateOnAnimation();
        }
    }

    @Override
    public NativeGestureDispatcher getGestureDispatcher() {
        return gestureDispatcher;
    }

    @Override
    public void setGestureDispatcher(NativeGestureDispatcher dispatcher) {
        gestureDispatcher = dispatcher;
    }
}
