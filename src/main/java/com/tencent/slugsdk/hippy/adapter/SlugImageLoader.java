/*
 * Loads images for Hippy through Glide, preferring a cached file over the network. fetchImage
 * turns the url into a file name under the local cache config directory and, if a file is there,
 * gives Glide that path instead of the url. When Glide hands back a drawable, a GIF's bytes or a
 * bitmap are put into a HippyDrawable on the shared timer thread. requestCallback is then called
 * on the main thread through mHandler. appContent is set only by the Context constructor, and
 * fetchImage passes it both to the cache path lookup and to Glide.
 */
package com.tencent.slugsdk.hippy.adapter;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.gif.GifDrawable;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.tencent.mtt.hippy.adapter.image.HippyDrawable;
import com.tencent.mtt.hippy.adapter.image.HippyImageLoader;
import com.tencent.slugsdk.config.SlugConfigService;
import com.tencent.slugsdk.util.SlugFile;
import com.tencent.slugsdk.util.SlugLog;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.Timer;
import java.util.TimerTask;

public class SlugImageLoader extends HippyImageLoader {
    /**
     * Used as the log tag and also as the name of the timer thread.
     */
    private final String TAG = SlugImageLoader.class.getSimpleName();
    private Context appContent;
    /**
     * One timer, so one background thread, serves every fetch made by this loader, so conversions
     * run one after another. The true argument makes it a daemon thread.
     */
    private Timer mTimer = new Timer(TAG, true);
    /**
     * Bound to the main looper, so every runnable posted here runs on the UI thread.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper());

    public SlugImageLoader() {

    }

    public SlugImageLoader(Context context) {
        appContent = context;
    }

    @Override
    public void fetchImage(final String url, final Callback requestCallback, Object param) {
        try {
            SlugLog.i(TAG, "start fetchImage");
            // The same url always gives the same file name, so a file saved earlier under that
            // name is found again here.
            String fileName = SlugFile.getMd5FileName(url, null);
            String filePath = SlugConfigService.getLocalCacheConfigPath(appContent)+ File.separator + fileName;
            File localFile = new File(filePath);
            SlugLog.i(TAG, "localFile filePath:" + filePath);
            String networkPath = url;
            // With a cached file, networkPath becomes the local path; otherwise it stays the
            // original url.
            if(localFile.isFile() && localFile.exists()) {
                SlugLog.i(TAG, "fetchImage from local, localFile:" + url);
                networkPath = filePath;
            }else {
                SlugLog.i(TAG, "fetchImage from network, url:" + url);
                networkPath = url;
            }
            Glide.with(appContent)
                    .load(networkPath)
                    .into(new SimpleTarget<Drawable>() {
                        @Override
                        public void onResourceReady(final Drawable tmp, Transition<? super Drawable> transition) {
                            try {
                                SlugLog.i(TAG, "start onResourceReady");
                                final HippyDrawable hippyTarget = new HippyDrawable();
                                // Only GifDrawable and BitmapDrawable are matched; for any other
                                // Drawable type neither callback is called.
                                if(tmp instanceof GifDrawable) {
                                    mTimer.schedule(new TimerTask() {
                                        @Override
                                        public void run() {
                                            // duplicate() gives a view with its own position and
                                            // limit, so clear() and get() below leave the
                                            // GifDrawable's own buffer state alone. clear() sets
                                            // position 0 and limit to capacity, so get fills the
                                            // whole array: a 4096-capacity buffer yields 4096
                                            // bytes whatever its earlier position was.
                                            ByteBuffer buffer = ((GifDrawable)tmp).getBuffer().duplicate();
                                            byte[] bytes = new byte[buffer.capacity()];
                                            buffer.clear();
                                            buffer.get(bytes);
                                            hippyTarget.setData(bytes);
                                            // The bytes are built on the timer thread, but the
                                            // callback is posted back to the main thread.
                                            mHandler.post(new Runnable() {
                                                @Override
                                                public void run() {
                                                    requestCallback.onRequestSuccess(hippyTarget);
                                                }
                                            });
                                        }
                                    }, 0);
                                } else if(tmp instanceof BitmapDrawable) {
                                    mTimer.schedule(new TimerTask() {
                                        @Override
                                        public void run() {
                                            // The Bitmap object itself is handed over, not a copy
                                            // of its pixels.
                                            hippyTarget.setData(((BitmapDrawable)tmp).getBitmap());
                                            mHandler.post(new Runnable() {
                                                @Override
                                                public void run() {
                                                    requestCallback.onRequestSuccess(hippyTarget);
                                                }
                                            });
                                        }
                                    }, 0);
                                }
                            }catch (Exception e) {
                                // An exception raised while scheduling is only logged, and
                                // requestCallback gets no reply.
                                SlugLog.e(TAG, e);
                            }
                        }

                        @Override
                        public void onLoadFailed(Drawable errorDrawable) {
                            // Glide 4 gives the target no exception, so one naming the url is
                            // passed on. The second argument is always null, and errorDrawable is
                            // dropped.
                            requestCallback.onRequestFail(new Exception("Glide failed to load " + url), null);
                        }
                    });
        } catch (Exception e) {
            // Errors while building the path or the Glide request are only logged, and
            // requestCallback is not called.
            SlugLog.e(TAG, e);
        }
    }
}
