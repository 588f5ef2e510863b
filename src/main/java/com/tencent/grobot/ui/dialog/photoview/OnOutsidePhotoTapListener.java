package com.tencent.grobot.ui.dialog.photoview;

import android.widget.ImageView;

/**
 * Told when a tap lands on a PhotoView outside its photo.
 */
public interface OnOutsidePhotoTapListener {
    void onOutsidePhotoTap(ImageView imageView);
}
