/*
 * A process-wide singleton that shows short text messages in a TextView centred over a parent
 * layout and hides it again 3000 ms later. init must run first to create and attach the view;
 * until then show(String) does nothing. Each show drops the old Handler with its pending hide and
 * posts a fresh delayed hide, so repeated messages extend the visible time. destroy cancels the
 * pending hide and detaches the view, but the field still points at it until init runs again.
 */
package com.tencent.slugsdk.shortvideo.view;

import android.content.Context;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tencent.slugsdk.util.SlugLog;
import com.tencent.slugsdk.util.SlugUtil;

public class ShortVideoToast {
    private final String TAG = "Toast";
    private TextView toast;
    /**
     * Delay in milliseconds before a shown message is hidden.
     */
    private int duration = 3000;
    private Handler handler;

    private ShortVideoToast() {
    }

    public static ShortVideoToast getInstance() {
        return ShortVideoToastHolder.instance;
    }

    /**
     * Each call creates and adds a new TextView and the field then points only at it, so a view
     * from an earlier init stays in its parent and is no longer hidden or removed here.
     */
    public void init(ViewGroup parentView) {
        Context context = parentView.getContext();
        toast = new TextView(context);
        toast.setPadding(SlugUtil.dpToPx(context, 28), SlugUtil.dpToPx(context, 6), SlugUtil.dpToPx(context, 28), SlugUtil.dpToPx(context, 6));
        toast.setBackgroundColor(SlugUtil.HextoColor("#ff000000"));

        toast.setVisibility(View.INVISIBLE);
        toast.setTextColor(SlugUtil.HextoColor("#ffffffff"));
        toast.setTextSize(12);

        RelativeLayout.LayoutParams layoutParams = SlugUtil.getRelativeWrapLayoutParams();
        layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);

        parentView.addView(toast, layoutParams);
    }

    private void show() {
        try {
            SlugLog.i(TAG, "start messageTips show");
            // Raised above siblings added after init so they do not cover it.
            toast.bringToFront();
            toast.setVisibility(View.VISIBLE);

            if (handler != null) {
                removeHandler();
            }
            // A new Handler per show, bound to the calling thread's Looper, so show must run on a
            // thread that has one.
            handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    hide();
                }
            }, duration);
        } catch (Exception e) {
            SlugLog.e(TAG, e);
        }
    }

    public void show(String message) {
        try {
            SlugLog.i(TAG, "start messageTips show message");
            // Before init, toast is null and the message is dropped without showing anything.
            if (toast != null) {
                toast.setText(message);
                show();
            }
        } catch (Exception e) {
            SlugLog.e(TAG, e);
        }
    }

    public void destroy() {
        removeHandler();

        if (toast != null && toast.getParent() != null) {
            ((ViewGroup) toast.getParent()).removeView(toast);
        }

    }

    private void hide() {
        try {
            SlugLog.i(TAG, "start messageTips hide");
            // Runs from the posted Runnable, so nothing is still pending; it mainly drops the
            // Handler so the next show creates a new one.
            removeHandler();
            if (toast != null) {
                toast.setVisibility(View.INVISIBLE);
            }
        } catch (Exception e) {
            SlugLog.e(TAG, e);
        }
    }

    private void removeHandler() {
        try {
            SlugLog.i(TAG, "start messageTips removeHandler");
            if (handler != null) {
                // Remove any pending posts of callbacks and sent
                // messages whose obj is token. If token is null, all callbacks
                // and messages will be removed.
                handler.removeCallbacksAndMessages(null);
                // With the field null, the next show skips the removal because nothing is pending.
                handler = null;
            }
        } catch (Exception e) {
            SlugLog.e(TAG, e);
        }
    }

    /**
     * The JVM initialises the holder, and so creates the instance, once, on its first use, which
     * is the first getInstance call.
     */
    public static class ShortVideoToastHolder {
        private static ShortVideoToast instance = new ShortVideoToast();
    }

}
