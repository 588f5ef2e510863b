/*
 * Process-wide singleton that loads the native salmon library, starts and stops its native engine
 * once, and serves callbacks into Java. initSDK fills the derived Config fields and copies a
 * bundled CA file when no path is given. It then starts the proxy and network watchers, calls
 * nativeInit and marks the singleton initialised; releaseSDK undoes these steps under the same
 * lock. The hasInited flag, the user DNS lookup and the weak application context are shared state
 * read by the static helpers, such as onJniDnsIpLookup. On API 23 and up a receiver forwards entry
 * into Doze idle mode to the native side.
 */
package com.tencent.salmon;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.PowerManager;
import android.text.TextUtils;

import java.io.File;
import java.lang.ref.WeakReference;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicBoolean;

public class Salmons {

    private static final String TAG = "Salmons";

    /**
     * Lazy holder: the JVM creates INSTANCE once, thread-safely, on first use of Holder, with no
     * explicit locking.
     */
    private static final class Holder {
        private static final Salmons INSTANCE = new Salmons();
    }

    /**
     * Set true only after nativeInit has run and cleared at the end of releaseSDK; read without
     * the lock for fast checks, then rechecked under it.
     */
    private final AtomicBoolean hasInited = new AtomicBoolean(false);
    private final Object lock = new Object();
    private DnsLookup userDnsLookup = null;
    /**
     * A single receiver object, so releaseSDK can unregister the exact instance initSDK
     * registered.
     */
    private final DozeBroadcastReceiver dozeBr = new DozeBroadcastReceiver();

    /**
     * Weak so the stored Context is not kept alive; null before attachContext, and the referent
     * may be gone later.
     */
    private WeakReference<Context> appCtxPtr = null;

    /**
     * timeoutStr and hasUserDnsLookup are private and filled by initSDK from timeout and
     * userDnsLookup, so callers set only the public fields.
     */
    public static final class Config {
        private String timeoutStr = "";
        private boolean hasUserDnsLookup = false;
        public boolean loggable = false;
        public int poolSize = 4;
        public long timeout = 0;
        public String caPath = "";
        public boolean proxyAllowed = false;
        public final HashMap<String, String> httpHeaders = new HashMap<>();
        public DnsLookup userDnsLookup = null;

        /**
         * Seeds the User-Agent header from the http.agent property; a null or empty property adds
         * no header, and callers may overwrite the entry.
         */
        public Config() {
            String uaStr = System.getProperty("http.agent");
            if (!TextUtils.isEmpty(uaStr)) {
                httpHeaders.put("User-Agent", uaStr);
            }
        }
    }


    public interface DnsLookup {
        String lookup(String host);
    }


    public static boolean initSDK(Context ctx, Config config) {
        return initSDK(ctx, config, null);
    }

    /**
     * Returns true only for the call that actually initialises; later calls return false until
     * releaseSDK runs. A null soLoader falls back to System.loadLibrary("salmon").
     */
    public static boolean initSDK(Context ctx, Config config, ISoLoader soLoader) {
        if (ctx == null) {
            throw new IllegalArgumentException("ctx can not be null.");
        }

        if (soLoader == null) {
            soLoader = new ISoLoader() {
                @Override
                public void loadSalmonLibrary() {
                    System.loadLibrary("salmon");
                }
            };
        }
        // Loaded before the init check, so it runs on every call and the native methods are bound
        // before nativeInit.
        soLoader.loadSalmonLibrary();
        // Double-checked: the unlocked read avoids locking once initialised, and the recheck
        // inside the lock stops two racing callers from both initialising.
        if (Holder.INSTANCE.hasInited.get()) {
            return false;
        }
        synchronized (Holder.INSTANCE.lock) {
            if (Holder.INSTANCE.hasInited.get()) {
                return false;
            }

            // An empty caPath falls back to the bundled asset; loadCA returns "" when the copy
            // fails, so caPath can stay empty.
            if (TextUtils.isEmpty(config.caPath)) {
                config.caPath = loadCA(ctx);
            }

            Holder.INSTANCE.userDnsLookup = config.userDnsLookup;

            // Example: timeout 3000 gives timeoutStr "3000"; the default 0 gives "0".
            config.timeoutStr = String.valueOf(config.timeout);
            config.hasUserDnsLookup = (config.userDnsLookup != null);

            TLog.logcatEnable = config.loggable;

            SystemProxy.loadFromSystem(ctx);
            SystemProxy.register(ctx);

            SystemNetwork.loadNetworkInfo(ctx);
            SystemNetwork.register(ctx);

            // Runs after the derived fields and system watchers are in place; hasInited is set
            // only afterwards, so onJniDnsIpLookup returns "" while nativeInit runs.
            Holder.INSTANCE.nativeInit(config);
            Holder.INSTANCE.hasInited.set(true);

            // register Doze Br
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // Registered on the application context so it outlives the caller's Context.
                IntentFilter intf = new IntentFilter(PowerManager.ACTION_DEVICE_IDLE_MODE_CHANGED);
                ctx.getApplicationContext().registerReceiver(Holder.INSTANCE.dozeBr, intf);
            }
        }
        return true;
    }

    /**
     * Does nothing when not initialised; otherwise undoes initSDK's registrations, calls
     * nativeRelease and clears hasInited so initSDK can succeed again.
     */
    public static void releaseSDK(Context ctx) {
        if (ctx == null) {
            throw new IllegalArgumentException("ctx can not be null.");
        }
        if (!Holder.INSTANCE.hasInited.get()) {
            return;
        }
        synchronized (Holder.INSTANCE.lock) {
            if (!Holder.INSTANCE.hasInited.get()) {
                return;
            }
            SystemProxy.unregister(ctx);
            SystemNetwork.unregister(ctx);
            // unregister Doze Br
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // Mirrors the API check and context used for registration; Android throws
                // IllegalArgumentException when unregistering a receiver that was never
                // registered.
                Context appCtx = ctx.getApplicationContext();
                appCtx.unregisterReceiver(Holder.INSTANCE.dozeBr);
            }
            Holder.INSTANCE.nativeRelease();

            Holder.INSTANCE.hasInited.set(false);
        }
    }

    /**
     * Replaces any earlier reference; getDNS reads it under the same lock.
     */
    static void attachContext(Context ctx) {
        synchronized (Holder.INSTANCE.lock) {
            Holder.INSTANCE.appCtxPtr = new WeakReference<Context>(ctx);
        }
    }

    private Salmons() {

    }

    /**
     * Copies asset salmons/ca.pem to <files dir>/salmons/ca.pem and returns its absolute path, or
     * "" when the copy gave null, a missing file or an empty file.
     */
    private static String loadCA(Context ctx) {
        File caFile = Utils.copyAssetsFiles2SD(ctx, "salmons" + File.separator + "ca.pem",
                Utils.getDataDir(ctx, "salmons") + File.separator + "ca.pem");
        try {
            if (caFile == null || !caFile.exists() || caFile.length() <= 0) {
                return "";
            }
            return caFile.getAbsolutePath();
        } finally {
        }
    }

    /**
     * Resolves a host through the user-supplied DNS lookup; called from native code.
     */
    private static String onJniDnsIpLookup(String host) {
        // Returns "" before init completes, after release, or when no user lookup was configured.
        if (!Holder.INSTANCE.hasInited.get() || Holder.INSTANCE.userDnsLookup == null) {
            return "";
        }
        return Holder.INSTANCE.userDnsLookup.lookup(host);
    }

    /**
     * Takes the context out of the weak reference under the lock, then queries SystemDNS outside
     * it; ctx is passed on as null when none was attached or it was collected.
     */
    private static SystemDNS.Info[] getDNS() {
        Context ctx = null;
        synchronized (Holder.INSTANCE.lock) {
            if (Holder.INSTANCE.appCtxPtr != null) {
                ctx = Holder.INSTANCE.appCtxPtr.get();
            }
        }
        return new SystemDNS().get(ctx);
    }

    private native void nativeInit(Config cfg);

    private native void nativeOnDoze();

    private native void nativeRelease();

    /**
     * The Doze powerSave mode broadcast receiver
     */
    private class DozeBroadcastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            TLog.d(TAG, "The BR of Doze is onReceive");
            if (intent == null || context == null) {
                return;
            }
            // isDeviceIdleMode exists only from API 23, hence this check.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                return;
            }
            String action = intent.getAction();
            if (!PowerManager.ACTION_DEVICE_IDLE_MODE_CHANGED.equals(action)) {
                return;
            }

            Object service = context.getSystemService(Context.POWER_SERVICE);
            if (!(service instanceof PowerManager)) {
                return;
            }
            PowerManager pm = (PowerManager) service;
            // The broadcast fires on both entering and leaving idle; only entry reaches
            // nativeOnDoze, which runs on the enclosing Salmons because this is an inner class.
            boolean isDozeMode = pm.isDeviceIdleMode();
            TLog.d(TAG, "The BR of Doze hasDoze=" + isDozeMode);
            if (!isDozeMode) {
                return;
            }
            nativeOnDoze();
        }
    }


    /**
     * Returns the text form of the first address the platform resolver gives, or "" for an empty
     * host, an empty result or UnknownHostException; the empty-host check matters because
     * InetAddress.getByName("") yields the loopback address instead of failing.
     */
    private static String dnsLookup(String host) {
        if (TextUtils.isEmpty(host)) {
            return "";
        }
        try {
            InetAddress address = InetAddress.getByName(host);
            String ip = address.getHostAddress();
            if (TextUtils.isEmpty(ip)) {
                return "";
            } else {
                return ip;
            }
        } catch (UnknownHostException ex) {
            TLog.d(TAG, "DNS Lookup failed, ex="+ex);
        }
        return "";
    }

}
