package com.tencent.gsdk.api;

import android.content.Context;

/**
 * Holds the application context that GSDK's device queries read.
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
        return context;
    }
}
