/*
 * Robolectric tests of GRobot's package preloading and startup path. The game's natives are
 * replaced by the GRobotTestSupport shadows, and a local Backend serves zips from a temporary
 * folder. Each test starts from reset state through GRobotTestSupport.host, which hands a started
 * Activity to GRobot. The remote map supplies what getStringFromRemote returns. Tests then wait on
 * entries in the "settings_grobot" preferences, on files under grobot/preload, or on the recorded
 * native calls.
 */
package com.tencent.grobot;

import static com.tencent.grobot.GRobotTestSupport.await;
import static com.tencent.grobot.GRobotTestSupport.calls;
import static com.tencent.grobot.GRobotTestSupport.remote;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Looper;

import com.tencent.gcloud.plugin.GCloudAppLifecycle;
import com.tencent.grobot.common.ReportUtils;
import com.tencent.grobot.nb.modules.XYCommonModule;
import com.tencent.grobot.system.AppContexts;
import com.tencent.grobot.system.LifeCycle;
import com.tencent.tmgp.WePop.WePopActivity;
import com.tencent.up.nb.core.NBTestSupport;
import com.tencent.up.nb.core.utils.MD5Util;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import backend.Backend;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {GRobotTestSupport.ShadowJNIManager.class, GRobotTestSupport.ShadowVoiceEngine.class})
public class GRobotPreloadTest {
    // Prefix of every pack URL in these tests; Backend serves the temporary folder's files under
    // the same /dl path.
    private static final String DL = "https://sdk.service.example/dl/";
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private Backend backend;
    private Activity host;

    // host runs first because it resets the shared static state, including remote, before this
    // test fills it.
    @Before
    public void setUp() throws Exception {
        host = GRobotTestSupport.host(Activity.class);
        backend = Backend.start().files("/dl", folder.getRoot());
    }

    // Stops ReportUtils reporting and the backend so neither carries over into the next test.
    @After
    public void tearDown() {
        ReportUtils.stopReport();
        backend.stop();
    }

    // Writes a bundle whose manifest moduleId is the file name, where Backend serves it, and
    // returns the file's MD5 that the config must carry for the download to match.
    private String pack(String name) throws Exception {
        File zip = new File(folder.getRoot(), name);
        NBTestSupport.write(zip, NBTestSupport.bundle("{\"moduleId\":\"" + name + "\"}"));
        return MD5Util.getFileMD5(zip.getPath());
    }

    @Test
    public void preloadDownloadsTheDefaultPacksInTurn() throws Exception {
        // A packageConfig that is not JSON makes preload throw IllegalStateException.
        remote.put("packageConfig", "not json");
        assertThrows(IllegalStateException.class, GRobot::preload);

        // The SDK pack comes from two separate remote keys; the packageConfig array holds one
        // entry with only a moduleId ("bad") and one complete shop entry with oriented "hz".
        remote.put("XYPackageURL", DL + "xy.zip");
        remote.put("XYPackageMD5", pack("xy.zip"));
        remote.put("packageConfig", "[{\"moduleId\":\"bad\"},{\"moduleName\":\"Shop\",\"moduleId\":\"shop\","
                + "\"package\":\"" + DL + "shop.zip\",\"md5\":\"" + pack("shop.zip") + "\",\"oriented\":\"hz\"}]");
        GRobot.preload();

        SharedPreferences sp = host.getSharedPreferences("settings_grobot", 0);
        // Preload finishes asynchronously, so the test waits until the shop entry is recorded
        // before checking both packs.
        await(() -> sp.contains("default_url_module_shop_hz"));
        // The SDK pack is keyed by the module name GRobotSDK, while the shop key joins moduleId
        // and oriented as shop_hz.
        assertEquals(DL + "xy.zip", sp.getString("default_url_module_GRobotSDK", ""));
        assertEquals(remote.get("XYPackageMD5"), sp.getString("default_md5_module_GRobotSDK", ""));
        // Each pack lands at filesDir/grobot/preload/<key>/<MD5 of its URL>.zip.
        File preload = new File(host.getFilesDir(), "grobot/preload");
        assertTrue(new File(preload, "GRobotSDK/" + MD5Util.getMD5(DL + "xy.zip") + ".zip").isFile());
        assertTrue(new File(preload, "shop_hz/" + MD5Util.getMD5(DL + "shop.zip") + ".zip").isFile());
        // Only two downloads: the "bad" entry fetched nothing.
        assertEquals(2, backend.requests().size());
    }

    @Test
    public void initPrefetchesAForcedPackWithoutOpeningAndSetConfigStrOnlyKeepsTheSession() throws Exception {
        // The forced pack link carries its md5 and forced=1 as query parameters.
        String link = DL + "xy.zip?md5=" + pack("xy.zip") + "&forced=1";
        // Answers the pack query made by init with errCode 0 and the forced link as realLink.
        backend.route("/native/pack/nburl", ex -> Backend.json(ex, "{\"errCode\":0,\"data\":{\"appKey\":"
                + "\"APP_KEY_PLACEHOLDER\",\"gameId\":\"g4\",\"system\":\"Android\",\"realLink\":\"" + link + "\"}}"));

        GRobot.init("{\"gameId\":\"g4\",\"openId\":\"o4\"}");
        SharedPreferences sp = host.getSharedPreferences("settings_grobot", 0);
        // init stores the link under url_module_GRobotSDK, without the "default_" prefix that
        // preload uses.
        await(() -> link.equals(sp.getString("url_module_GRobotSDK", "")));
        // The pack is fetched but nothing is opened: no activity was started.
        assertNull(shadowOf(host).getNextStartedActivity());

        // setConfigStr with a new gameId; its sceneCode and heroId come back from getSceneCode as
        // code and heroId.
        GRobot.setConfigStr("{\"gameId\":\"g5\",\"openId\":\"o5\",\"sceneCode\":3,\"heroId\":9}");
        GRobotTestSupport.Answer scene = new GRobotTestSupport.Answer();
        new XYCommonModule(null).getSceneCode(scene);
        assertEquals("resolve {\"code\":3,\"heroId\":9}", scene.toString());
        // Neither init nor setConfigStr made any shadowed native call.
        assertTrue(calls.isEmpty());
    }

    @Test
    public void wePopActivityHandsItselfAndItsResumesToGRobot() {
        // Collects the isToBack flag of every onResume.
        List<Boolean> resumes = new ArrayList<>();
        LifeCycle.Listener listener = new LifeCycle.Listener() {
            @Override
            public void onResume(boolean isToBack) {
                resumes.add(isToBack);
            }

            @Override
            public void onPause(boolean isToBack) {
            }
        };
        LifeCycle.put(listener);
        // A new game process: no lifecycle observer yet.
        ReflectionHelpers.<List<?>>getField(GCloudAppLifecycle.Instance, "observers").clear();
        try {
            // setup drives the activity through create, start and resume.
            WePopActivity activity = Robolectric.buildActivity(WePopActivity.class).setup().get();
            assertSame(activity, AppContexts.get(AppContexts.TYPE_HOST));
            // Exactly one resume reached the listener, with isToBack true.
            assertEquals(List.of(true), resumes);
            assertTrue(calls.toString(), calls.isEmpty());

            // Advancing the main looper three seconds runs delayed work that reads packageConfig
            // from the game.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
            assertTrue(calls.toString(), calls.contains("getStringFromRemote packageConfig"));
        } finally {
            // Removed even when an assertion fails, so later tests don't feed it resumes.
            LifeCycle.remove(listener);
        }
    }
}
