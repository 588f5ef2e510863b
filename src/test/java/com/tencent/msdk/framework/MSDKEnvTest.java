/*
 * Robolectric tests of the MSDK environment singleton, of the switch that decides which device
 * data reaches the QQ SDK class, and of the permission checker. The environment test sets up the
 * game activity before it reads versions, screen values and deep-link parameters. The xhdpi
 * qualifier fixes the screen density that the environment reports. The permission test checks
 * grants against the shadow application, then sees that a permission request starts
 * PermissionActivity and does not ask directly.
 */
package com.tencent.msdk.framework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

import com.tencent.msdk.PermissionActivity;
import com.tencent.msdk.api.MSDKSensitive;
import com.tencent.msdk.framework.permission.PermissionChecker;
import com.tencent.tauth.Tencent;
import com.tencent.tmgp.WePop.WePopActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "xhdpi")
public class MSDKEnvTest {

    @Test
    public void envReadsVersionsScreenAndMiniParameters() {
        // A full setup of the game activity (create, start, resume) comes before any read of the
        // environment in this test.
        Robolectric.buildActivity(WePopActivity.class).setup();
        MSDKEnv env = MSDKEnv.getInstance();
        assertEquals("1.41.2.1528", env.getAppVersion());
        assertEquals("3.3.321a", env.getMSDKVersion());
        assertEquals(2, env.getScreenDirection());
        // The xhdpi qualifier gives a display density of 2, and that is the value the DPI getter
        // returns here.
        assertEquals(2f, env.getScreenDpi(), 0f);
        // Each query parameter of the deep-link URI becomes a map entry, so appid=11 and path=home
        // read back as "11" and "home".
        Map<String, String> mini = env.parseMiniParameters(new Intent(Intent.ACTION_VIEW, Uri.parse("wepop://mini?appid=11&path=home")));
        assertEquals("11", mini.get("appid"));
        assertEquals("home", mini.get("path"));
        // This only checks that two reads of the QIMEI from the singleton agree, not what the
        // value holds.
        assertEquals(env.getQimei(), MSDKEnv.getInstance().getQimei());
    }

    @Test
    public void sensitiveSwitchDecidesWhatTheQqSdkIsHanded() {
        // This test sets up no activity, so only the singleton is created before the switch is
        // flipped.
        MSDKEnv.getInstance();
        MSDKSensitive.setCouldCollectSensitiveInfo(true);
        assertTrue(Tencent.permissionGranted);
        assertEquals(Build.MODEL, Tencent.model);
        // While collection is on, the "Model" field of the JSON replaces the device model handed
        // to the QQ SDK.
        MSDKSensitive.setSensitiveInfo("{\"Model\":\"X1\"}");
        assertEquals("X1", Tencent.model);

        // Once collection is off, the later JSON with X2 is ignored: the permission flag goes
        // false and the model becomes the literal "disable".
        MSDKSensitive.setCouldCollectSensitiveInfo(false);
        MSDKSensitive.setSensitiveInfo("{\"Model\":\"X2\"}");
        assertFalse(Tencent.permissionGranted);
        assertEquals("disable", Tencent.model);
    }

    @Test
    public void permissionCheckerAsksThroughPermissionActivity() {
        Activity activity = Robolectric.buildActivity(WePopActivity.class).setup().get();
        // 34 is the target API level that the checker reads for the test build.
        assertEquals(34, PermissionChecker.getTargetApi(activity));
        assertFalse(PermissionChecker.checkPermission(activity, Manifest.permission.RECORD_AUDIO));
        // RECORD_AUDIO counts as denied until the shadow application grants it.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        assertTrue(PermissionChecker.checkPermission(activity, Manifest.permission.RECORD_AUDIO));

        // The request goes through PermissionActivity, and the last argument rides along as its
        // "extra" string.
        PermissionChecker.requestPermissions(activity, Manifest.permission.READ_PHONE_STATE, 7, "login");
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(PermissionActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("login", started.getStringExtra("extra"));
    }
}
