/*
 * Loads images for Hippy through Glide and hands them back as HippyDrawable objects. fetchImage
 * takes the decode format from the view's DecodeParam, or RGB_565 when there is none, and
 * onLoadByGlide starts the Glide request. When Glide delivers a GIF or a bitmap, the hand-off work
 * runs on the daemon Timer thread, and the success callback is then posted to the main thread
 * through mHandler. The constructor gives Glide's ViewTarget a tag id before any request is made.
 */
package com.tencent.up.nb.core.hippyext.image;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.load.resource.gif.GifDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.request.target.ViewTarget;
import com.bumptech.glide.request.transition.Transition;
import com.tencent.mtt.hippy.adapter.image.HippyDrawable;
import com.tencent.mtt.hippy.adapter.image.HippyImageLoader;
import com.tencent.mtt.hippy.utils.ContextHolder;
import com.tencent.up.nb.core.hippyext.view.HippyImageViewEx;
import com.tencent.up.nb.core.utils.TLog;

import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.util.Timer;
import java.util.TimerTask;

public class DrawableTarget extends HippyImageLoader {

    private static final String TAG = "DrawableTarget";
    /**
     * One daemon thread shared by every load of this instance; it copies GIF bytes and passes
     * bitmaps on away from the main thread.
     */
    private Timer mTimer;
    /**
     * Bound to the main looper, so onRequestSuccess always runs on the main thread.
     */
    private Handler mHandler;

    /**
     * RGB_565 uses 2 bytes per pixel against 4 for ARGB_8888, so a 100x100 image decodes to about
     * 20,000 bytes instead of 40,000.
     */
    private static final DecodeFormat DECODE_FORMAT_DEFAULT = DecodeFormat.PREFER_RGB_565;

    public DrawableTarget() {
        mTimer = new Timer(TAG, true);
        mHandler = new Handler(Looper.getMainLooper());

        // Reads ViewTarget's static tagId by reflection and sets it only while it is still null,
        // so an id already set is left in place; a missing field or denied access only logs.
        Field field = null;
        try {
            field = ViewTarget.class.getDeclaredField("tagId");
        } catch (NoSuchFieldException e) {
            TLog.d(TAG, "Can not get field");
        }
        if(field != null) {
            field.setAccessible(true);

            try {
                Object value = field.get(ViewTarget.class);
                if(value == null) {
                    ViewTarget.setTagId(com.tencent.grobot.R.id.glide_tag);
                }
            } catch (IllegalAccessException e) {
                TLog.d(TAG, "Can not get field");
            }
        }
    }

    @Override
    public void fetchImage(final String url, final Callback requestCallback, Object fetchParam) {
        // Any fetchParam that is not a DecodeParam, null included, keeps the RGB_565 default.
        DecodeFormat decodeFormat = DECODE_FORMAT_DEFAULT;
        if (fetchParam instanceof HippyImageViewEx.DecodeParam) {
            decodeFormat = ((HippyImageViewEx.DecodeParam) fetchParam).decodeFormat;
        }

        Context context = ContextHolder.getAppContext();
        onLoadByGlide(context, url, requestCallback, decodeFormat);
    }

    private void onLoadByGlide(Context context, final String url, final Callback requestCallback, DecodeFormat decodeFormat) {
        TLog.e("onLoadByGlide", "onLoadByGlide context = " + context);
        // For an Activity that is finishing or destroyed, the method returns without loading and
        // without calling requestCallback; isDestroyed exists only from API 17, hence the version
        // check.
        if (context instanceof Activity) {
            Activity fragmentActivity = (Activity) context;
            if (fragmentActivity.isFinishing() || (Build.VERSION.SDK_INT >= 17 && fragmentActivity.isDestroyed())){
                return;
            }
        }

        RequestOptions requestOptions = new RequestOptions();
        requestOptions.format(decodeFormat);
        // DATA caches only the fetched source bytes on disk, not the decoded result.
        requestOptions.diskCacheStrategy(DiskCacheStrategy.DATA);
        // Hardware bitmaps keep their pixels in graphics memory, so disallowing them keeps the
        // Bitmap handed to HippyDrawable readable in software.
        requestOptions.disallowHardwareConfig();
        
        // Both methods return false, so Glide still calls the SimpleTarget below; this listener
        // only adds logging.
        RequestListener<Drawable> requestListener = new RequestListener<Drawable>() {
            @Override
            public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                TLog.e("Glide_RequestListener", "load bitmap Failed url = " + url);
                TLog.e("Glide_RequestListener", "error msg : " + e.getMessage());
                return false;
            }

            @Override
            public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                return false;
            }
        };

        Glide.with(context).load(url).apply(requestOptions).listener(requestListener).into(new SimpleTarget<Drawable>() {
            @Override
            public void onResourceReady(final Drawable resource, Transition<? super Drawable> transition) {
                final HippyDrawable hippyTarget = new HippyDrawable();

                // Only GifDrawable and BitmapDrawable results reach requestCallback; any other
                // Drawable type gets no callback.
                if(resource instanceof GifDrawable) {
                    TLog.e("Glide_RequestListener", " GifDrawable " + url);
                    mTimer.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            ByteBuffer byteBuffer = ((GifDrawable) resource).getBuffer();
                            // The whole encoded GIF is copied: a buffer of capacity 4096 yields a
                            // 4096-byte array.
                            byte[] bytes = new byte[byteBuffer.capacity()];
                            // duplicate shares the content but has its own position and limit, and
                            // clear resets them to 0 and capacity, so get reads from the start
                            // without moving the GifDrawable's own buffer.
                            ByteBuffer r = byteBuffer.duplicate();
                            r.clear();
                            r.get(bytes);
                            hippyTarget.setData(bytes);

                            // setData runs on the timer thread before this post, so the
                            // main-thread callback receives a filled HippyDrawable.
                            mHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    requestCallback.onRequestSuccess(hippyTarget);
                                }
                            });
                        }
                    }, 0);

                } else if(resource instanceof BitmapDrawable) {
                    TLog.e("Glide_RequestListener", " BitmapDrawable " + url);
                    // Bitmaps take the same timer-then-main-thread route as GIFs, but only the
                    // Bitmap reference is handed over.
                    mTimer.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            Bitmap bitmap = ((BitmapDrawable) resource).getBitmap();
                            hippyTarget.setData(bitmap);

                            mHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    requestCallback.onRequestSuccess(hippyTarget);
                                }
                            });
                        }
                    }, 0);

                }
            }

            // A failure is logged here and reported to requestCallback.
            @Override
            public void onLoadFailed(final Drawable errorDrawable) {
                super.onLoadFailed(errorDrawable);
                TLog.d(TAG, "load bitmap Failed url = " + url);
                // The first argument is always null here, so the callback gets the url but no
                // failure detail.
                requestCallback.onRequestFail(null, url);
            }
        });
    }
}
