package com.tencent.slugsdk.shortvideo;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.tencent.slugsdk.util.SlugLog;
import com.tencent.slugsdk.util.SlugUtil;

/**
 * An image view that shows a url's image, fetched by Glide into a plain target (Glide's view
 * targets need Glide's own resource ids).
 */
public class NetWorkImageView extends ImageView {
    private static final String TAG = "NetWorkImageView";

    private final CustomTarget<Drawable> target = new CustomTarget<Drawable>() {
        @Override
        public void onResourceReady(Drawable resource, Transition<? super Drawable> transition) {
            setImageDrawable(resource);
        }

        @Override
        public void onLoadCleared(Drawable placeholder) {
            setImageDrawable(placeholder);
        }
    };

    public NetWorkImageView(Context context) {
        super(context);
        setScaleType(ScaleType.CENTER_CROP);
    }

    public void setImageURL(String url) {
        if (SlugUtil.strIsEmpty(url)) {
            SlugLog.e(TAG, "setImageURL: url is empty");
            return;
        }
        Glide.with(getContext()).load(url).into(target);
    }

    public void destroy() {
        Glide.with(getContext()).clear(target);
    }
}
