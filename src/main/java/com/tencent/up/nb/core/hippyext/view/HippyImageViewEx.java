/*
 * Image view that keeps a single DecodeParam and returns it from getFetchParam, so the image
 * loader can read the chosen decode format and scale type. The decodeFormat prop and scale type
 * changes both change that same object, so later fetches use the latest values.
 */
package com.tencent.up.nb.core.hippyext.view;

import android.content.Context;
import android.view.View;

import com.bumptech.glide.load.DecodeFormat;
import com.tencent.mtt.hippy.views.image.HippyImageView;
import com.tencent.mtt.supportui.views.asyncimage.AsyncImageView;

public class HippyImageViewEx extends HippyImageView {

    private static final String DECODE_FORMAT_ARGB8888 = "ARGB8888";
    private static final String DECODE_FORMAT_RGB565 = "RGB565";

    private DecodeParam fetchParam;

    public HippyImageViewEx(Context context) {
        super(context);
        // mScaleType is read once the base constructor has run; later changes reach fetchParam
        // through setScaleType.
        fetchParam = new DecodeParam(this, DecodeFormat.PREFER_RGB_565, mScaleType);
    }

    @Override
    protected Object getFetchParam() {
        return fetchParam;
    }

    @Override
    public void setScaleType(AsyncImageView.ScaleType scaleType) {
        super.setScaleType(scaleType);
        fetchParam.scaleType = scaleType;
    }

    public void setDecodeFormat(String decodeFormat) {
        fetchParam.decodeFormat = getDecodeFormatFromName(decodeFormat);
    }

    /**
     * Matching ignores case, so argb8888 gives ARGB_8888; null, empty and any unknown name fall
     * back to RGB_565.
     */
    public static DecodeFormat getDecodeFormatFromName(String decodeFormatName) {
        if(DECODE_FORMAT_ARGB8888.equalsIgnoreCase(decodeFormatName)) {
            return DecodeFormat.PREFER_ARGB_8888;
        } else if(DECODE_FORMAT_RGB565.equalsIgnoreCase(decodeFormatName)) {
            return DecodeFormat.PREFER_RGB_565;
        } else {
            return DecodeFormat.PREFER_RGB_565;
        }
    }

    public static class DecodeParam {
        public View view;
        public DecodeFormat decodeFormat;
        public AsyncImageView.ScaleType scaleType;

        DecodeParam(View view, DecodeFormat decodeFormat, AsyncImageView.ScaleType scaleType) {
            this.view = view;
            this.decodeFormat = decodeFormat;
            this.scaleType = scaleType;
        }
    }

}
