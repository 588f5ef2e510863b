/*
 * Shows a drawable scaled to fit and centred in the view, and sorts single taps by whether they
 * land on the drawn photo. fit recomputes baseMatrix whenever the drawable or the size changes.
 * getDisplayRect maps the drawable bounds through that same matrix, so the tap test matches what
 * is drawn.
 */
package com.tencent.grobot.ui.dialog.photoview;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.ImageView;

/**
 * ImageView whose photo fits the view. A single tap on the photo clicks the view; one beside it
 * goes to the outside listener.
 */
public class PhotoView extends ImageView {
    private final Matrix baseMatrix = new Matrix();
    private final GestureDetector gestureDetector;
    private OnOutsidePhotoTapListener outsideListener;

    public PhotoView(Context context) {
        super(context);
        // The MATRIX scale type makes the view draw with the matrix that fit sets.
        super.setScaleType(ScaleType.MATRIX);
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                RectF rect = getDisplayRect();
                // With no listener or drawable, every tap clicks; e.g. a 100x50 photo fitted into
                // a 200x200 view is scaled by 2 and spans y 50 to 150, so a tap at y 20 is
                // outside.
                if (outsideListener != null && rect != null && !rect.contains(e.getX(), e.getY())) {
                    outsideListener.onOutsidePhotoTap(PhotoView.this);
                } else {
                    performClick();
                }
                return true;
            }
        });
    }

    public void setOnOutsidePhotoTapListener(OnOutsidePhotoTapListener listener) {
        outsideListener = listener;
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        // setImageDrawable may run before the detector field is assigned during construction; the
        // check skips fit until then, and onSizeChanged fits later.
        if (gestureDetector != null) {
            fit();
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        fit();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        gestureDetector.onTouchEvent(event);
        // Consuming every event keeps the gesture stream coming, so the detector receives the up
        // event it needs to confirm taps.
        return true;
    }

    private void fit() {
        baseMatrix.reset();
        Drawable d = getDrawable();
        // Views not yet sized, and drawables without an intrinsic size, keep the identity matrix.
        if (d != null && d.getIntrinsicWidth() > 0 && d.getIntrinsicHeight() > 0 && getWidth() > 0) {
            baseMatrix.setRectToRect(new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight()),
                    new RectF(0, 0, getWidth(), getHeight()), Matrix.ScaleToFit.CENTER);
        }
        setImageMatrix(baseMatrix);
    }

    private RectF getDisplayRect() {
        Drawable d = getDrawable();
        if (d == null) {
            return null;
        }
        RectF rect = new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
        baseMatrix.mapRect(rect);
        return rect;
    }
}
