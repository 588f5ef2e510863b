/*
 * Checks that XYPermissionModule reads permissions from the WePopActivity game host and requests
 * them through it. getPermission answers at once. setPermission answers only after
 * onRequestPermissionsResult is fed back to the activity with request code 1001. setUp opens the
 * native page before taking the module, and tearDown stops ReportUtils reporting.
 */
package com.tencent.grobot.nb.modules;

import static com.tencent.grobot.GRobotTestSupport.module;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;

import com.tencent.grobot.GRobot;
import com.tencent.grobot.GRobotTestSupport;
import com.tencent.grobot.GRobotTestSupport.Answer;
import com.tencent.grobot.common.ReportUtils;
import com.tencent.tmgp.WePop.WePopActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {GRobotTestSupport.ShadowJNIManager.class, GRobotTestSupport.ShadowVoiceEngine.class})
public class XYPermissionModuleTest {
    private WePopActivity game;
    private XYPermissionModule permissions;

    @Before
    public void setUp() throws Exception {
        game = GRobotTestSupport.host(WePopActivity.class);
        GRobot.showNativeView("{\"gameId\":\"g1\",\"openId\":\"o1\",\"openNB\":1}");
        permissions = module(XYPermissionModule.class);
    }

    @After
    public void tearDown() {
        ReportUtils.stopReport();
    }

    private String ask(String type, boolean set) {
        Answer answer = new Answer();
        if (set) {
            permissions.setPermission(type, answer);
        } else {
            permissions.getPermission(type, answer);
        }
        return answer.toString();
    }

    @Test
    public void permissionsAreAskedOfTheGameAndTheirResultsSettleThePage() {
        // Before any grant, type "9" resolves with permission_state 1. After the grant, the same
        // query gives 0.
        assertEquals("resolve {\"code\":0,\"permission_state\":1}", ask("9", false));
        // An unknown type is rejected, and its message echoes the type.
        assertEquals("reject {\"code\":1,\"msg\":\"type is invalid, type=27\"}", ask("27", false));

        Answer set = new Answer();
        permissions.setPermission("9", set);
        // setPermission("9") asks for RECORD_AUDIO with request code 1001. The Answer stays empty
        // until a result comes back.
        ShadowActivity.PermissionsRequest request = shadowOf(game).getLastRequestedPermission();
        assertEquals(1001, request.requestCode);
        assertEquals(Manifest.permission.RECORD_AUDIO, request.requestedPermissions[0]);
        assertTrue(set.got.isEmpty());

        // The grant goes into the shadow application first, so the later getPermission also sees
        // RECORD_AUDIO as held. The result is then delivered with the same request code.
        shadowOf(game.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        game.onRequestPermissionsResult(1001, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals("resolve {\"code\":0,\"permission_state\":0}", set.toString());
        assertEquals("resolve {\"code\":0,\"permission_state\":0}", ask("9", false));
        Answer state = new Answer();
        // After the grant, checkState(2) resolves with 1.
        permissions.checkState(2, state);
        assertEquals("resolve 1", state.toString());

        Answer denied = new Answer();
        permissions.setPermission("3", denied);
        // A denied result for the pending request rejects with "setPermission failed".
        game.onRequestPermissionsResult(1001, new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("reject {\"code\":1,\"msg\":\"setPermission failed\"}", denied.toString());
    }
}
