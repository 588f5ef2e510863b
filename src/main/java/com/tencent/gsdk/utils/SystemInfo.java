/*
 * Gathers device and process metrics for reports, taking the context from GSDKSystem where none is
 * passed in. Most methods are stateless queries. getCpuUsage keeps the CPU and wall times of its
 * previous call, and it is synchronized so it reads and replaces both together.
 */
package com.tencent.gsdk.utils;

import android.app.ActivityManager;
import android.content.Context;
import android.net.TrafficStats;
import android.os.Build;
import android.os.Environment;
import android.os.Process;
import android.os.StatFs;
import android.os.SystemClock;
import android.provider.Settings;

import com.tencent.gsdk.api.GSDKSystem;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Device metrics read from Android's APIs. Memory and storage are in bytes, traffic in kB, uptime
 * in ms and usages in percent; the CPU usage is this process's share since the previous call.
 */
public class SystemInfo {
    public static final SystemInfo Impl = new SystemInfo();

    private long lastCpuTime = 0;
    /**
     * The first CPU sample is measured from process start, and a lastCpuTime of 0 matches the
     * process's CPU time at that moment.
     */
    private long lastWallTime = Process.getStartElapsedRealtime();

    public int getCoreCount() {
        return Runtime.getRuntime().availableProcessors();
    }

    public String getDeviceId() {
        Context context = GSDKSystem.getInstance().getContext();
        return context == null ? null : Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public Map<String, String> getExtraInfo() {
        Map<String, String> info = new LinkedHashMap<>();
        info.put("brand", Build.BRAND);
        info.put("model", Build.MODEL);
        info.put("manufacturer", Build.MANUFACTURER);
        info.put("os", Build.VERSION.RELEASE);
        info.put("sdk", String.valueOf(Build.VERSION.SDK_INT));
        info.put("abi", Build.SUPPORTED_ABIS.length > 0 ? Build.SUPPORTED_ABIS[0] : "");
        return info;
    }

    public synchronized float getCpuUsage() {
        long cpu = Process.getElapsedCpuTime();
        long wall = SystemClock.elapsedRealtime();
        // CPU time is divided by wall time and then by the core count; e.g. 400 ms of CPU over
        // 1000 ms on 4 cores gives 10%. Two calls in the same millisecond return 0 instead of
        // dividing by zero.
        float usage = wall > lastWallTime ? (cpu - lastCpuTime) * 100f / (wall - lastWallTime) / getCoreCount() : 0;
        lastCpuTime = cpu;
        lastWallTime = wall;
        return usage;
    }

    public float getMemoryUsage() {
        Context context = GSDKSystem.getInstance().getContext();
        if (context == null) {
            return 0;
        }
        ActivityManager.MemoryInfo info = memoryInfo(context);
        // Used share of total RAM: 8 GB total with 2 GB available gives 75%.
        return info.totalMem > 0 ? (info.totalMem - info.availMem) * 100f / info.totalMem : 0;
    }

    public long getStorageTotal() {
        // Measures the data partition, whereas getAvailableStorage measures the app's own files
        // directory.
        return new StatFs(Environment.getDataDirectory().getPath()).getTotalBytes();
    }

    public long getStorageFree() {
        return new StatFs(Environment.getDataDirectory().getPath()).getAvailableBytes();
    }

    public long getTraffic() {
        int uid = Process.myUid();
        // TrafficStats returns -1 when counts are unsupported, so each side is clamped to 0 before
        // adding; integer division then truncates to whole kB.
        return (Math.max(TrafficStats.getUidRxBytes(uid), 0) + Math.max(TrafficStats.getUidTxBytes(uid), 0)) / 1024;
    }

    public long getAvailableMemory(Context context) {
        return memoryInfo(context).availMem;
    }

    public long getTotalMemory(Context context) {
        return memoryInfo(context).totalMem;
    }

    public long getUptime() {
        return SystemClock.elapsedRealtime();
    }

    public float getDensity(Context context) {
        return context.getResources().getDisplayMetrics().density;
    }

    public Object getSystemInfo(Context context) {
        Map<String, String> info = getExtraInfo();
        // getExtraInfo builds a new LinkedHashMap on each call, so these entries go after the
        // build fields in insertion order.
        info.put("cores", String.valueOf(getCoreCount()));
        info.put("totalMemory", String.valueOf(getTotalMemory(context)));
        info.put("density", String.valueOf(getDensity(context)));
        return info;
    }

    public long getAvailableStorage(Context context) {
        return new StatFs(context.getFilesDir().getPath()).getAvailableBytes();
    }

    public long getFreeExternalStorage(Context context) {
        File dir = context.getExternalFilesDir(null);
        // -1 means no external files directory is available, which is distinct from 0 bytes free.
        return dir == null ? -1 : new StatFs(dir.getPath()).getAvailableBytes();
    }

    private static ActivityManager.MemoryInfo memoryInfo(Context context) {
        ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
        ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).getMemoryInfo(info);
        return info;
    }
}
