package com.tencent.gsdk.api;

import android.content.Context;

import com.unity3d.player.UnityPlayer;

/**
 * Holds the application context that GSDK's device queries read; before init, the running Unity
 * activity's.
 */
public class GSDKSystem {
    private static final GSDKSystem instance = new GSDKSystem();
    private Context context;

    public static GSDKSystem getInstance() {
        return instance;
    }

    public void init(Context context) {
        this.context = context.getApplicationContext();
    }

    public Context getContext() {
        if (context == null && UnityPlayer.currentActivity != null) {
            return UnityPlayer.currentActivity.getApplicationContext();
        }
        return context;
    }
}
