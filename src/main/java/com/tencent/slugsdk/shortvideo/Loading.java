/*
 * Shows a spinning loading image centred in a parent view group. The constructor adds a hidden
 * 72dp image to the parent using RelativeLayout parameters. `show()` builds a rotation animator on
 * first use and makes the image visible. `hide()` stops the spin and hides the image. `remove()`
 * and `destroy()` detach the image and drop their references. All methods except `destroy()` log
 * exceptions instead of throwing them.
 */
package com.tencent.slugsdk.shortvideo;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.tencent.slugsdk.R;
import com.tencent.slugsdk.util.SlugLog;
import com.tencent.slugsdk.util.SlugUtil;

public class Loading {
    private final String TAG = "ShortVideoLoading";
    private Context context;
    private ViewGroup parentView;
    private ImageView loadingImg;
    private ObjectAnimator animator;

    /**
     * Construction never throws: a failure is only logged, which can leave `loadingImg` null.
     */
    public Loading(Context context, ViewGroup parent) {
        try {
            SlugLog.i(TAG,"start ShortVideoLoading");
            this.context = context;
            this.parentView = parent;
            initLoadingView();
        } catch (Exception ex) {
            SlugLog.e(TAG, ex);
        }
    }

    private void initLoadingView() {
        try {
            SlugLog.i(TAG,"start initLoadingView");
            loadingImg = new ImageView(context);
            loadingImg.setImageResource(R.drawable.slugsdk_svideo_loading);
            RelativeLayout.LayoutParams param = SlugUtil.getRelativeWrapLayoutParams();
            // Replaces the wrap-content size with a fixed 72 x 72 square, converted from density
            // units to pixels.
            param.width = SlugUtil.densityPx(context, 72);
            param.height = SlugUtil.densityPx(context, 72);
            param.addRule(RelativeLayout.CENTER_IN_PARENT);
            // Starts hidden, so adding it to the parent shows nothing until `show()` is called.
            loadingImg.setVisibility(View.INVISIBLE);
            parentView.addView(loadingImg, param);
        } catch (Exception ex) {
            SlugLog.e(TAG, ex);
        }
    }

    public void show() {
        try {
            SlugLog.i(TAG,"start loading show");
            // The animator is created once and reused by later `show()` calls; `remove()` and
            // `destroy()` null it, so the next `show()` rebuilds it.
            if (animator == null) {
                animator = new ObjectAnimator();
                animator.setPropertyName("rotation");
                animator.setTarget(loadingImg);
                // One full turn (0 to 360 degrees) every 900 ms. It restarts forever with a linear
                // speed, so each turn joins the next without a visible slow-down.
                animator.setFloatValues(0, 360);
                animator.setDuration(900);
                animator.setRepeatMode(ValueAnimator.RESTART);
                animator.setRepeatCount(ValueAnimator.INFINITE);
                animator.setInterpolator(new LinearInterpolator());
            }
            animator.start();
            loadingImg.setVisibility(View.VISIBLE);
        } catch (Exception ex) {
            SlugLog.e(TAG, ex);
        }
    }

    public void hide() {
        try {
            SlugLog.i(TAG,"start loading hide");
            // Does nothing until `show()` has created the animator.
            if (null != loadingImg && null != animator) {
                animator.end();
                loadingImg.setVisibility(View.INVISIBLE);
            }
        } catch (Exception ex) {
            SlugLog.e(TAG, ex);
        }
    }

    public void remove() {
        try {
            SlugLog.i(TAG,"start loading remove");
            // Also requires the animator, so an image that was never shown stays attached here;
            // `destroy()` only needs the parent and the image.
            if (null != loadingImg && null != parentView && null != animator) {
                SlugLog.i(TAG,"start loading removeView");
                animator.end();
                parentView.removeView(loadingImg);
                loadingImg = null;
                animator = null;
            }
        } catch (Exception ex) {
            SlugLog.e(TAG, ex);
        }
    }

    /**
     * Unlike the other methods it does not catch exceptions. It also clears the parent reference,
     * so this instance cannot add a new image afterwards.
     */
    public void destroy() {
        if (null != parentView && null != loadingImg) {
            if (null != animator) {
                animator.end();
                animator = null;
            }
            parentView.removeView(loadingImg);
            loadingImg.setImageDrawable(null);
            loadingImg = null;
            parentView = null;
        }
    }
}
