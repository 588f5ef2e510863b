package com.belmeno.tgpatask;

import android.os.SystemClock;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPausedSystemClock;

/**
 * SystemClock.sleep waits for real, as on a device (Robolectric's clock would only move on), so
 * the SDK's detection loops give their probes time to run.
 */
@Implements(value = SystemClock.class, isInAndroidSdk = false)
public class RealSleepClock extends ShadowPausedSystemClock {
    @Implementation
    protected static void sleep(long ms) {
        long end = System.currentTimeMillis() + ms;
        for (long left = ms; left > 0; left = end - System.currentTimeMillis()) {
            try {
                Thread.sleep(left);
            } catch (InterruptedException e) {
                // like SystemClock.sleep, an interrupt is kept for the next interruptible call
                Thread.currentThread().interrupt();
                return;
            }
        }
    }
}
