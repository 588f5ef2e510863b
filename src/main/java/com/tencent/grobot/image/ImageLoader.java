/*
 * Loads images with Glide and defines two bitmap transformations, a center crop and a
 * rounded-corner crop. load checks its arguments and builds decode, cache, placeholder and error
 * options. It wraps these in a request for the URL and passes the request to loadReal, which shows
 * the image in a view or only caches it. Each transformation feeds a fixed id string into its disk
 * cache key. Glide uses equals and hashCode to decide whether two instances are the same
 * transformation.
 */
package com.tencent.grobot.image;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;
import com.bumptech.glide.load.resource.bitmap.TransformationUtils;
import com.bumptech.glide.request.RequestOptions;
import com.tencent.grobot.core.IServiceCallback;
import com.tencent.up.nb.core.utils.TLog;

import java.security.MessageDigest;

public class ImageLoader {

    private static final String TAG = "ImageLoader";
    /**
     * url must be a String; any other non-null type throws ClassCastException at the cast below.
     */
    public static void load(Context context,
                            Object url,
                            Object placeholder,
                            Object error,
                            int overrideWH,
                            ImageView imageView,
                            IServiceCallback callback) {
        // A missing context or URL fails here, before Glide is called.
        if (context == null || url == null) {
            throw new IllegalArgumentException("ImageBridge has illegal argument!!");
        } else {
            String urlStr = (String) url;
            TLog.d(TAG, "url = " + urlStr);
            // RGB_565 uses two bytes per pixel instead of four, but it has no alpha channel. DATA
            // caches the fetched source bytes rather than the transformed result. Hardware bitmaps
            // are excluded, so decoded pixels stay in ordinary memory.
            RequestOptions options = new RequestOptions()
                    .format(DecodeFormat.PREFER_RGB_565)
                    .diskCacheStrategy(DiskCacheStrategy.DATA)
                    .disallowHardwareConfig();

            // An Integer is taken as a resource id. A placeholder of any type other than Drawable
            // or Integer is ignored.
            if(placeholder != null){
                if(placeholder instanceof Drawable){
                    options.placeholder((Drawable)placeholder);
                }else if(placeholder instanceof Integer){
                    options.placeholder((int)placeholder);
                }
            }else{
                // A null placeholder is set explicitly to null.
                options.placeholder(null);
            }

            // Same type rules as the placeholder, except that a null error leaves the option
            // unset.
            if(error != null){
                if(error instanceof Drawable){
                    options.error((Drawable)error);
                }else if(error instanceof Integer){
                    options.error((int)error);
                }
            }
            RequestBuilder<Drawable> requestBuilder = Glide.with(context)
                    .load(urlStr)
                    .apply(options);
            loadReal(placeholder, error, imageView, callback, requestBuilder);

        }
    }

    /**
     * With no view, preload still fetches the image and stores it in Glide's cache.
     */
    private static void loadReal(Object placeholder,
                                 Object error,
                                 ImageView imageView,
                                 final IServiceCallback callback,
                                 RequestBuilder<Drawable> requestBuilder){
        if (imageView != null) {
            requestBuilder.into(imageView);
        }else{
            requestBuilder.preload();
        }

    }
    /**
     * Every instance equals every other, so Glide treats all of them as one transformation for
     * caching.
     */
    public static class CenterCrop extends BitmapTransformation{
        private static final String ID = "com.tencent.grobot.imageloader.CenterCropTransformation";
        private static final byte[] ID_BYTES = ID.getBytes();

        private BitmapPool pool;
        private Context context;

        public CenterCrop(Context context){
            this.context = context;
            this.pool = Glide.get(context).getBitmapPool();
        }


        @Override
        protected Bitmap transform(BitmapPool pool, Bitmap toTransform, int outWidth, int outHeight) {
            // Takes a bitmap of the output size from the pool held by this instance. When the
            // source reports no config, ARGB_8888 is used instead.
            Bitmap bitmap = this.pool.get(outWidth, outHeight,
                    toTransform.getConfig() != null ? toTransform.getConfig() : Bitmap.Config.ARGB_8888);
            // Scales the source to cover outWidth by outHeight and trims the overflow. It draws
            // from this instance's pool, not the pool passed in.
            Bitmap result = TransformationUtils.centerCrop(this.pool, toTransform, outWidth, outHeight);

            // The bitmap taken from the pool is recycled only if centerCrop did not return that
            // same object.
            if(bitmap != null && bitmap != result){
                bitmap.recycle();
            }
            return result;
        }

        @Override
        public boolean equals(Object o) {
            // Ignoring every field matches hashCode, which returns one constant, so equal
            // instances always share a hash.
            return o instanceof CenterCrop;
        }

        @Override
        public void updateDiskCacheKey(MessageDigest messageDigest) {
            messageDigest.update(ID_BYTES);
        }

        public String getId() {
            return ID;
        }

        @Override
        public int hashCode() {
            return 584448867;
        }
    }

    /**
     * Rounds the corners of a bitmap with a radius fixed at construction; the radius is part of
     * equality and of the disk cache key.
     */
    public static class GlideRoundTransform extends BitmapTransformation {

        private static final String ID = "com.tencent.grobot.imageloader.GlideRoundTransform";

        private static final byte[] ID_BYTES = ID.getBytes();

        private float radius = 0f;

        public GlideRoundTransform(int dp) {
            super();
            // Converts dp to pixels with the system display density; for example, 8 dp at density
            // 3.0 gives a 24 px radius.
            this.radius = Resources.getSystem().getDisplayMetrics().density * dp;
        }

        @Override
        protected Bitmap transform(BitmapPool pool, Bitmap toTransform, int outWidth, int outHeight) {
            // outWidth and outHeight are ignored, so the result keeps the source's own size.
            return roundCrop(pool, toTransform);

        }

        private Bitmap roundCrop(BitmapPool pool, Bitmap source) {
            if (source == null) return null;
            // Reuses a pooled bitmap of the source size and allocates a new one only when the pool
            // returns null. ARGB_8888 can hold the transparent corners.
            Bitmap result = pool.get(source.getWidth(), source.getHeight(), Bitmap.Config.ARGB_8888);
            if (result == null) {
                result = Bitmap.createBitmap(source.getWidth(), source.getHeight(), Bitmap.Config.ARGB_8888);
            }
            Canvas canvas = new Canvas(result);
            Paint paint = new Paint();
            // The rect matches the source bounds, so the shader paints the source pixel for pixel.
            // Only the rounded rect is drawn, so the corners receive no source pixels.
            BitmapShader shader = new BitmapShader(source, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
            paint.setShader(shader);
            paint.setAntiAlias(true);
            RectF rectF = new RectF(0f, 0f, source.getWidth(), source.getHeight());
            canvas.drawRoundRect(rectF, radius, radius, paint);
            return result;
        }

        public String getId() {
            // The radius is rounded here, so radii of 24.4 and 24.0 give the same id string even
            // though equals tells them apart.
            return getClass().getName() + Math.round(radius);
        }

        @Override
        public boolean equals(Object o) {
            // Float.compare requires the radii to match exactly, not just to round to the same
            // value.
            return o instanceof GlideRoundTransform
                    && Float.compare(((GlideRoundTransform) o).radius, radius) == 0;
        }

        @Override
        public void updateDiskCacheKey(MessageDigest messageDigest) {
            // The radius text is part of the key, so transformations with different radii get
            // separate disk cache entries.
            messageDigest.update(ID_BYTES);
            messageDigest.update(String.valueOf(radius).getBytes());
        }

        @Override
        public int hashCode() {
            // The hash is a constant, so instances that differ only in radius share a hash, and
            // equals then tells them apart.
            return -215838994;
        }
    }
}
