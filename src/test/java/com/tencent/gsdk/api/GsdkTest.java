/*
 * Checks each DeviceStats reading against values planted in Robolectric shadows, covering pid,
 * Android ID, memory info and StatFs figures for three directories. It also checks that
 * PreferenceHelper writes strings into the "gsdk_prefs" file and falls back to "NULL". Storage
 * results are block counts times ShadowStatFs's 4096-byte block size.
 */
package com.tencent.gsdk.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;

import com.tencent.tmgp.WePop.WePopActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowStatFs;

@RunWith(RobolectricTestRunner.class)
public class GsdkTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void deviceStatsReadTheDevice() {
        ShadowProcess.setPid(1234);
        Robolectric.buildActivity(WePopActivity.class).setup();
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3");
        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        memory.totalMem = 4000;
        memory.availMem = 1000;
        shadowOf((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(memory);
        // The registerStats arguments are total, free and available blocks. The data directory
        // gives total 100 × 4096 and, as asserted, StorageFree 10 × 4096, its available count.
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 100, 20, 10);
        // The files dir gives 4 available blocks and the external files dir gives 3, which makes 4
        // × 4096 and 3 × 4096.
        ShadowStatFs.registerStats(context.getFilesDir(), 50, 5, 4);
        ShadowStatFs.registerStats(context.getExternalFilesDir(null), 50, 5, 3);

        assertEquals(Runtime.getRuntime().availableProcessors(), DeviceStats.getCoreCount());
        assertEquals("a1b2c3", DeviceStats.getDeviceId());
        assertEquals(Build.MODEL, DeviceStats.getExtraInfo().get("model"));
        // (4000 − 1000) / 4000 is 75 percent used.
        assertEquals(75f, DeviceStats.getMemoryUsage(), 0.01f);
        assertEquals(1000, DeviceStats.getAvailableMemory(context));
        assertEquals(100 * 4096, DeviceStats.getStorageTotal());
        assertEquals(10 * 4096, DeviceStats.getStorageFree());
        assertEquals(4 * 4096, DeviceStats.getAvailableStorage(context));
        assertEquals(3 * 4096, DeviceStats.getFreeExternalStorage(context));
        // Robolectric's default density is 1.
        assertEquals(1f, DeviceStats.getDensity(context), 0f);
        assertTrue(DeviceStats.getCpuUsage() >= 0);
        assertTrue(DeviceStats.getProcessMemory(context) >= 0);
        assertTrue(DeviceStats.getSystemInfoText().contains("totalMemory=4000"));
    }

    @Test
    public void preferencesKeepStrings() {
        PreferenceHelper.init(context);
        // The puts fall between openEditor and commitEdits, and the value can be read from the
        // "gsdk_prefs" file only after the commit.
        PreferenceHelper.openEditor();
        PreferenceHelper.putString(context, "g", "server", "s1");
        PreferenceHelper.putString(context, "g", null, "x");
        PreferenceHelper.commitEdits();
        assertEquals("s1", context.getSharedPreferences("gsdk_prefs", Context.MODE_PRIVATE).getString("server", null));
        // The value put under group "g" is also read under "other", so the group argument does not
        // separate keys here.
        assertEquals("s1", PreferenceHelper.getString(context, "other", "server"));
        // A missing key, and a null key, both read as "NULL".
        assertEquals("NULL", PreferenceHelper.getString(context, "g", "missing"));
        assertEquals("NULL", PreferenceHelper.getString(context, "g", null));
    }
}
