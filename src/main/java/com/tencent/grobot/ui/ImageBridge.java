/*
 * Turns resource ids into placeholder and error drawables and hands them to the ImageService
 * registered with GRobotManager, along with the URL, the fitCenter value and the target view. If
 * no such service is found, nothing is loaded.
 */
package com.tencent.grobot.ui;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;

import com.tencent.grobot.core.GRobotManager;
import com.tencent.grobot.image.ImageService;

public class ImageBridge {

    /**
     * 前端加载图片
     *
     * @param url 图片地址
     * @param placeHolder 占位图
     * @param errorResId 错误图
     * @param iv ImageView
     */
    public static void loadImage(Context context, String url, int placeHolder, int errorResId, int fitCenter, ImageView iv) {

        if (url!=null && !(url.contains("http")) && !url.contains("https")) {
            url = "http:" + url;
        }

        Drawable placeholdDrawable, errorDrawable;
        // Ids of zero or less mean no drawable; callers in this code pass -1.
        if (placeHolder > 0) {
           placeholdDrawable = ContextCompat.getDrawable(context, placeHolder);
        } else {
            placeholdDrawable = null;
        }

        if (errorResId > 0) {
            errorDrawable = ContextCompat.getDrawable(context, errorResId);
        } else {
            errorDrawable = null;
        }

        ImageService imageService = (ImageService) GRobotManager.getInstance().getServices(ImageService.class.getSimpleName());
        if (imageService != null) {
            imageService.load(context, url, placeholdDrawable, errorDrawable, fitCenter, iv, null);
        }

    }

}
