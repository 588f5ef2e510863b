/*
 * Passes an AssetManager to native code through a JNI method.
 */
package com.tencent.tmgp.WePop;

import android.content.res.AssetManager;

public class HPatchHelper {

    /* 把AssetManager传给native层 */
    public static native void SetAssetManager(AssetManager am);
}
