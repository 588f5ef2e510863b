/*
 * Process-wide registry of Android contexts keyed by role (host, app, core), held through weak
 * references so registering does not keep a context alive. host() and hostActivity() resolve a
 * usable context by falling back across roles and finally to Unity's current activity.
 */
package com.tencent.grobot.system;

import android.content.Context;
import android.util.SparseArray;

import com.unity3d.player.UnityPlayer;

import java.lang.ref.WeakReference;

/**
 * <p>
 * 全局 context
 */

public class AppContexts {
    public static final int TYPE_HOST = 0;
    public static final int TYPE_APP = 1;
    public static final int TYPE_CORE = 2;

    /**
     * Weak entries mean get can return null after the context is collected, even though the key is
     * still present.
     */
    private final SparseArray<WeakReference<Context>> ctxs = new SparseArray<>();

    public static void put(int type, Context context) {
        Holder.INSTANCE.ctxs.put(type, new WeakReference<>(context));
    }

    public static Context get(int type) {
        WeakReference<Context> ref = Holder.INSTANCE.ctxs.get(type);
        return ref == null ? null : ref.get();
    }

    public static void delete(int type) {
        Holder.INSTANCE.ctxs.remove(type);
    }

    public static void cleanup() {
        Holder.INSTANCE.ctxs.clear();
    }

    public static Context host() {
        Context ctx = get(AppContexts.TYPE_HOST);
        if (ctx != null)
            return ctx;
        ctx = get(AppContexts.TYPE_APP);
        if (ctx != null)
            return ctx;
        return UnityPlayer.currentActivity;
    }

    public static Context hostActivity() {
        Context hostCtx = get(AppContexts.TYPE_HOST);
        if(hostCtx != null) {
            return hostCtx;
        }

        return UnityPlayer.currentActivity;
    }

    /**
     * The holder class creates the single instance on first use, and class initialization
     * guarantees it happens once.
     */
    private static final class Holder {
        static final AppContexts INSTANCE = new AppContexts();
    }

    private AppContexts() {}
}
