/*
 * Loads a remote image into a center-cropped view through Glide, skipping empty urls, and lets the
 * owner clear the load when the view is done.
 */
package com.tencent.slugsdk.shortvideo;

import android.content.Context;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.tencent.slugsdk.util.SlugLog;
import com.tencent.slugsdk.util.SlugUtil;

/**
 * An image view that shows a url's image, fetched by Glide.
 */
public class NetWorkImageView extends ImageView {
    private static final String TAG = "NetWorkImageView";

    public NetWorkImageView(Context context) {
        super(context);
        setScaleType(ScaleType.CENTER_CROP);
    }

    public void setImageURL(String url) {
        // An empty or null url only logs; no request starts and the image already shown stays.
        if (SlugUtil.strIsEmpty(url)) {
            SlugLog.e(TAG, "setImageURL: url is empty");
            return;
        }
        Glide.with(getContext()).load(url).into(this);
    }

    public void destroy() {
        // Going through the application context keeps the clear working after the view's activity
        // is destroyed.
        Glide.with(getContext().getApplicationContext()).clear(this);
    }
}
