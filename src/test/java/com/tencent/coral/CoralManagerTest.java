/*
 * Tests CoralManager.init and LogConfig's default log directory under Robolectric, with the native
 * init shadowed so it records the config it receives and succeeds only for the application
 * context. A good so loader leads to the cache and log directories being made, the config reaching
 * native, and the context being kept. A failing loader makes init return false before any
 * directory is made or native is called.
 */
package com.tencent.coral;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Environment;

import com.tencent.coral.log.LogConfig;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = CoralManagerTest.ShadowCoralManager.class)
public class CoralManagerTest {

    /** Records what reaches the native init. */
    @Implements(CoralManager.class)
    public static class ShadowCoralManager {
        /**
         * Reset before each test so that a config from an earlier test cannot satisfy assertSame
         * or assertNull.
         */
        static CoralInitConfig initConfig;

        @Implementation
        protected static boolean nativeInit(Context context, CoralInitConfig config) {
            initConfig = config;
            // Returns true only for the application context, so init's result shows which context
            // reached native.
            return context == RuntimeEnvironment.getApplication();
        }
    }

    private final Context app = RuntimeEnvironment.getApplication();
    private LogConfig logConfig;

    @Before
    public void setUp() {
        ShadowCoralManager.initConfig = null;
        logConfig = new LogConfig();
        // Neither directory exists yet, so the checks after init show that init made them.
        logConfig.cacheDir = new File(app.getCacheDir(), "coral").getPath();
        logConfig.logDir = new File(app.getFilesDir(), "coral/log").getPath();
    }

    @Test
    public void initMakesDirsThenHandsConfigToNative() {
        CoralInitConfig config = new CoralInitConfig.Builder().logConfig(logConfig).defaultSoLoader().build();

        assertTrue(CoralManager.init(app, config));
        assertSame(config, ShadowCoralManager.initConfig);
        assertSame(app, CoralManager.getContext());
        assertTrue(new File(logConfig.cacheDir).isDirectory());
        assertTrue(new File(logConfig.logDir).isDirectory());
    }

    @Test
    public void failedSoLoadStopsInit() {
        // A loader that returns false stands for a library that failed to load.
        CoralInitConfig config = new CoralInitConfig.Builder().logConfig(logConfig).soLoader(() -> false).build();

        assertFalse(CoralManager.init(app, config));
        // A null config shows native was never reached, and the missing logDir shows the failure
        // returned before directories were made.
        assertNull(ShadowCoralManager.initConfig);
        assertFalse(new File(logConfig.logDir).exists());
    }

    @Test
    public void defaultLogDirIsExternalOnlyWhenMounted() {
        // With external storage removed, the default falls back to files/log and creates it.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        assertEquals(new File(app.getFilesDir(), "log").getAbsolutePath(), LogConfig.getDefaultLogDir(app, true));
        assertTrue(new File(app.getFilesDir(), "log").isDirectory());

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Once storage is mounted, passing true picks the external files dir, while false keeps
        // the internal one.
        assertEquals(app.getExternalFilesDir("log").getAbsolutePath(), LogConfig.getDefaultLogDir(app, true));
        assertEquals(new File(app.getFilesDir(), "log").getAbsolutePath(), LogConfig.getDefaultLogDir(app, false));
    }
}
