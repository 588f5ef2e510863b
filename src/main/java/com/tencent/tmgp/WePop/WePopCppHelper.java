package com.tencent.tmgp.WePop;

import android.content.res.AssetManager;

/**
 * Its only method is native; the game's library that defines it must be loaded before the call.
 */
public class WePopCppHelper {

    /* 把AssetManager传给游戏的C++层 */
    public static native void SetAssets(AssetManager am);
}
