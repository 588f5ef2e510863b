/*
 * Static facade for device status: nearly every method forwards to SystemInfo.Impl, while
 * getProcessMemory queries the ActivityManager itself and caches it and the process id in static
 * fields shared across calls.
 */
package com.tencent.gsdk.api;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Debug;
import android.os.Process;

import com.tencent.gsdk.utils.LogHelper;
import com.tencent.gsdk.utils.SystemInfo;

import java.util.Map;

/**
 * 用于获取设备状态信息的静态类
 */
public class DeviceStats {

    private static ActivityManager am;
    private static int pid;

    /**
     * 返回cpu核数
     */
    public static int getCoreCount() {
        return SystemInfo.Impl.getCoreCount();
    }

    /**
     * 返回设备id
     */
    public static String getDeviceId() {
        return String.valueOf(SystemInfo.Impl.getDeviceId());
    }

    /**
     * 返回设备其他静态信息
     *
     * @return 设备其他静态信息
     */
    public static Map<String, String> getExtraInfo() {
        return SystemInfo.Impl.getExtraInfo();
    }

    /**
     * 返回cpu使用率
     */
    public static float getCpuUsage() {
        return SystemInfo.Impl.getCpuUsage();
    }

    /**
     * 返回主机内存占用率
     */
    public static float getMemoryUsage() {
        return SystemInfo.Impl.getMemoryUsage();
    }

    /**
     * 返回主机磁盘容量
     *
     * @return 主机磁盘容量
     */
    public static long getStorageTotal() {
        return SystemInfo.Impl.getStorageTotal();
    }

    /**
     * 返回主机可用磁盘容量
     *
     * @return 主机可用磁盘容量
     */
    public static long getStorageFree() {
        return SystemInfo.Impl.getStorageFree();
    }

    /**
     * 返回总流量近似值
     *
     * @return 总流量近似值
     */
    public static int getTrafficKb() {
        // Casting the long traffic figure to int keeps only its low 32 bits.
        return (int) SystemInfo.Impl.getTraffic();
    }

    /**
     * 获取系统当前可分配的内存空间
     */
    public static long getAvailableMemory(Context context) {
        return SystemInfo.Impl.getAvailableMemory(context);
    }

    /**
     * 获取系统可分配的内存空间总量
     */
    public static long getTotalMemory(Context context) {
        return SystemInfo.Impl.getTotalMemory(context);
    }

    /**
     * Returns this process's total PSS in kilobytes, 0 when the system returns no memory info, and
     * -1 when no ActivityManager is available or the query throws.
     */
    public static long getProcessMemory(Context context) {
        long process_pss = -1;
        try {
            // Lazily cached: the first context passed supplies the ActivityManager that every
            // later call reuses.
            if (am == null) {
                am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            }
            // 0 marks the pid as not yet read; the process id stays fixed for the life of the
            // process, so it is read once.
            if (pid == 0) {
                pid = Process.myPid();
            }
            if (am != null && pid != 0) {
                // getProcessMemoryInfo takes an array of pids and returns one entry per pid, so
                // index 0 belongs to this process.
                int[] process_pid = new int[]{pid};
                Debug.MemoryInfo[] myMemoryInfo = am.getProcessMemoryInfo(process_pid);
                if (myMemoryInfo != null && myMemoryInfo.length > 0) {
                    process_pss = myMemoryInfo[0].getTotalPss();
                } else {
                    process_pss = 0;
                }
            }
        } catch (Exception e) {
            LogHelper.Impl.logException(e,
                    "getProcessMemery failed");
            process_pss = -1;
        }
        return process_pss;
    }

    /**
     * 返回设备运行时长
     */
    public static long getUptime() {
        return SystemInfo.Impl.getUptime();
    }

    /**
     * 获取dpi
     */
    public static float getDensity(Context context) {
        return SystemInfo.Impl.getDensity(context);
    }

    /**
     * 获取系统设备信息
     */
    public static String getSystemInfoText() {
        // Uses the context held by GSDKSystem's shared instance rather than a parameter, and
        // returns the result's toString text.
        return SystemInfo.Impl.getSystemInfo(GSDKSystem.getInstance().getContext()).toString();
    }

    /**
     * 获取设备可用存储大小
     */
    public static long getAvailableStorage(Context context) {
        return SystemInfo.Impl.getAvailableStorage(context);
    }

    /**
     * 获取外部设备可用存储大小
     */
    public static long getFreeExternalStorage(Context context) {
        return SystemInfo.Impl.getFreeExternalStorage(context);
    }
}
