package com.tencent.grobot.photo;

import android.content.Context;
import android.graphics.drawable.Drawable;

/**
 * <p>
 * 保存图片接口代理实现
 */
public class SavePhotoDelegate {

    /**
     * The context is not kept; this implementation reports the feature unavailable, grants no
     * permission and fails every save.
     */
    public SavePhotoDelegate(Context context) {}

    /**
     * 是否提供保存图片功能
     * @return true or false
     */
    public boolean isAvailable() {
        return false;
    }

    /**
     * 检查存储权限
     * @return true or false
     */
    public boolean checkStoragePermission() {
        return false;
    }

    /**
     * 请求存储权限
     */
    public void requestStoragePermission() {}

    /**
     * 保存图片到系统相册
     * @param drawable  图片资源
     * @param url       图片地址
     * @return 是否保存成功
     */
    public boolean savePhoto(Drawable drawable, String url) {
        return false;
    }
}
