// Stand-in for the Hippy SDK's HippyDrawable: a fetched image as raw (GIF) bytes or a bitmap.
package com.tencent.mtt.hippy.adapter.image;

import android.graphics.Bitmap;

public class HippyDrawable {
    private byte[] data;
    private Bitmap bitmap;

    public void setData(byte[] data) {
        this.data = data;
    }

    public void setData(Bitmap bitmap) {
        this.bitmap = bitmap;
    }
}
