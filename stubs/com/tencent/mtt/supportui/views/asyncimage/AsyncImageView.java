// Stand-in for Hippy's support-UI AsyncImageView: an ImageView whose scale types are Hippy's own.
package com.tencent.mtt.supportui.views.asyncimage;

import android.content.Context;
import android.widget.ImageView;

public class AsyncImageView extends ImageView {
    protected ScaleType mScaleType = ScaleType.FIT_XY;

    public AsyncImageView(Context context) {
        super(context);
    }

    public void setScaleType(ScaleType scaleType) {
        mScaleType = scaleType;
    }

    protected Object getFetchParam() {
        return null;
    }

    public enum ScaleType {
        FIT_XY, CENTER, CENTER_INSIDE, CENTER_CROP, ORIGIN, REPEAT
    }
}
