/*
 * Watches battery status, battery temperature and power-save mode and reports changes to the Unity
 * object AndroidPlatformCallback. registerMonitor seeds the cached status and temperature from the
 * sticky battery broadcast, then registers for battery and power-save broadcasts. onReceive
 * compares each broadcast with the cache and sends only the differences. isPowerSaveMode needs the
 * PowerManager that registerMonitor stores, so registerMonitor must come first.
 */
package com.tencent.tmgp.WePop;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.Build;
import android.os.PowerManager;
import android.os.SystemClock;

import com.unity3d.player.UnityPlayer;

public class DeviceStateMonitor extends BroadcastReceiver {
    /**
     * Both cached values start at -1 until registerMonitor replaces them with the seed values.
     */
    private int mBatteryState = -1;
    private int mThermalState = -1;
    private PowerManager mPowerManager;
    /**
     * Time from elapsedRealtime of the last temperature message; starting at 0 lets the first
     * change pass at once.
     */
    private long mLastThermalTick = 0;

    public void registerMonitor(WePopActivity activity) {
        mPowerManager = (PowerManager)activity.getSystemService(Context.POWER_SERVICE);
        // The sticky battery broadcast gives the first values; without it both start at 0.
        Intent battery = activity.getApplicationContext().registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        mBatteryState = battery == null ? 0 : battery.getIntExtra(BatteryManager.EXTRA_STATUS, 0);
        mThermalState = battery == null ? 0 : battery.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, 0);

        IntentFilter eventFilter = new IntentFilter();
        eventFilter.addAction(Intent.ACTION_BATTERY_CHANGED);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            eventFilter.addAction(PowerManager.ACTION_POWER_SAVE_MODE_CHANGED);
        activity.getApplicationContext().registerReceiver(this, eventFilter);
    }

    public void unregisterMonitor(WePopActivity activity) {
        activity.getApplicationContext().unregisterReceiver(this);
    }

    /**
     * Returns the battery temperature extra, which Android reports in tenths of a degree Celsius,
     * for example 352 for 35.2 °C.
     */
    public int getThermalState() {
        return mThermalState;
    }
    public boolean isPowerSaveMode() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && mPowerManager.isPowerSaveMode();
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (action.equals(Intent.ACTION_BATTERY_CHANGED)) {

            int currentState = intent.getIntExtra(BatteryManager.EXTRA_STATUS, 0);
            if (currentState != mBatteryState) {
                mBatteryState = currentState;
                UnityPlayer.UnitySendMessage("AndroidPlatformCallback", "OnBatteryStateChanged", String.valueOf(currentState));
            }

            int thermalState = intent.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, 0);
            if (thermalState != mThermalState) {
                // 温度变化通知至少间隔1秒
                long now = SystemClock.elapsedRealtime();
                // A change within 1000 ms of the last message is dropped without updating
                // mThermalState, so a later broadcast compares again and can still report it;
                // changes at 0, 400 and 1200 ms send only the first and the last.
                if (now - mLastThermalTick >= 1000) {
                    mLastThermalTick = now;

                    mThermalState = thermalState;
                    UnityPlayer.UnitySendMessage("AndroidPlatformCallback", "OnThermalStateChanged", String.valueOf(thermalState));
                }
            }
        } else if (action.equals(PowerManager.ACTION_POWER_SAVE_MODE_CHANGED)) {
            // Power-save messages are not deduplicated: each broadcast sends the current mode as 1
            // or 0.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                if (mPowerManager.isPowerSaveMode())
                    UnityPlayer.UnitySendMessage("AndroidPlatformCallback", "OnPowerSaveModeChanged", "1");
                else
                    UnityPlayer.UnitySendMessage("AndroidPlatformCallback", "OnPowerSaveModeChanged", "0");
            }
        }
    }
}
