package com.tencent.tmgp.WePop;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import backend.Backend;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * Starts the app as a launcher would, on Robolectric (this app's host here), and prints what the
 * game was sent through UnitySendMessage, with the backend stand-in running. Run it with: mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "land")
public class StartApp {

    @Test
    public void start() {
        Backend backend = Backend.start();
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(BuildConfig.APPLICATION_ID);
        Robolectric.buildActivity(WePopActivity.class, launch).setup();
        shadowOf(Looper.getMainLooper()).idle();

        System.out.println("Started " + launch.getComponent().getClassName());
        for (String message : WePopActivityTest.unityMessages()) {
            System.out.println("UnitySendMessage " + message);
        }
        backend.stop();
    }
}
