/*
 * Robolectric tests of NB.open and NB.close. A session JSON of type 0 names the pack url and md5
 * directly, while type 1 names a requestUrl whose reply supplies url and pack_md5. A successful
 * open starts CoreActivity from the host; the tests build it from the recorded intent because
 * Robolectric does not launch it. Results arrive as nbOpenCallback and nbCloseCallback entries in
 * calls, with code 0 or an error code and message.
 */
package com.tencent.grobot;

import static com.tencent.grobot.GRobotTestSupport.await;
import static com.tencent.grobot.GRobotTestSupport.calls;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import androidx.fragment.app.FragmentActivity;

import com.tencent.grobot.system.AppContexts;
import com.tencent.grobot.system.Encrpyt;
import com.tencent.up.nb.core.NBBaseFragment;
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

import java.io.File;
import java.util.List;

import backend.Backend;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {GRobotTestSupport.ShadowJNIManager.class, GRobotTestSupport.ShadowVoiceEngine.class})
public class NBTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private Backend backend;
    private FragmentActivity host;
    // MD5 of the served bundle, which sessions pass as the expected checksum.
    private String md5;

    @Before
    public void setUp() throws Exception {
        host = GRobotTestSupport.host(FragmentActivity.class);
        File zip = new File(folder.getRoot(), "m.zip");
        // The bundle's manifest moduleId is "mall", matching the sessions opened below.
        NBTestSupport.write(zip, NBTestSupport.bundle("{\"moduleId\":\"mall\"}"));
        md5 = MD5Util.getFileMD5(zip.getPath());
        backend = Backend.start().files("/dl", folder.getRoot());
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    // e.g. session("a", "\"type\":1") gives {"moduleName":"Mall","moduleId":"a","type":1}.
    private static String session(String moduleId, String more) {
        return "{\"moduleName\":\"Mall\",\"moduleId\":\"" + moduleId + "\"," + more + "}";
    }

    // The array lets the lambda keep the intent it polled; the intent is consumed, so a later
    // getNextStartedActivity sees only newer ones.
    private Intent started() throws InterruptedException {
        Intent[] started = new Intent[1];
        await(() -> (started[0] = shadowOf(host).getNextStartedActivity()) != null);
        return started[0];
    }

    @Test
    public void openShowsTheDownloadedPackAndCloseByIdClosesIt() throws Exception {
        NB.open(session("mall", "\"type\":0,\"url\":\"https://sdk.service.example/dl/m.zip\",\"md5\":\"" + md5 + "\""));
        // The started intent is turned into a CoreActivity, whose page fragment carries the tag
        // "TAG_OTHER_FG".
        CoreActivity core = Robolectric.buildActivity(CoreActivity.class, started()).setup().get();
        NBBaseFragment page = (NBBaseFragment) core.getSupportFragmentManager().findFragmentByTag("TAG_OTHER_FG");
        // The Hippy engine is created asynchronously, so the test waits for it before checking the
        // open callback.
        await(() -> page.mHippyEngine != null);
        assertTrue(calls.contains("nbOpenCallback 0 "));

        NB.close("mall");
        // Close finishes its work on the main looper; idling runs it.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(core.isFinishing());
        assertTrue(calls.contains("nbCloseCallback 0 "));
    }

    @Test
    public void reopeningADownloadedPackShowsItOnce() throws Exception {
        String open = session("mall", "\"type\":0,\"url\":\"https://sdk.service.example/dl/m.zip\",\"md5\":\"" + md5 + "\"");
        NB.open(open);
        Robolectric.buildActivity(CoreActivity.class, started()).setup();
        // md5_module_mall is recorded once the pack is stored; waiting for it means the second
        // open finds the pack already downloaded.
        await(() -> host.getSharedPreferences("settings_grobot", 0).contains("md5_module_mall"));
        NB.close("mall");
        // Cleared so that only the second open's calls are checked.
        calls.clear();

        NB.open(open);
        Robolectric.buildActivity(CoreActivity.class, started()).setup();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(calls.toString(), calls.contains("nbOpenCallback 0 "));
        // The second open started one CoreActivity, taken by started(), and nothing after it.
        assertNull(shadowOf(host).getNextStartedActivity());
    }

    @Test
    public void packsFromHostsOffTheAllowlistAreNotShown() throws Exception {
        // The allowlist reply holds one line, the MD5 of "sdk.service.example_nbValidHost", so
        // only that host is allowed.
        backend.route("/v3/sdk/setting/whitelist_v2", ex -> Backend.reply(ex, 200, "text/plain",
                Encrpyt.md5("sdk.service.example_nbValidHost") + "\n"));
        // The pack URL's host is the request's query string, so "testsdk.service.example" yields a
        // host that is not on the allowlist.
        backend.route("/nb/", ex -> Backend.json(ex, "{\"data\":{\"url\":\"https://" + ex.getRequestURI().getQuery()
                + "/dl/m.zip\",\"pack_md5\":\"" + md5 + "\"}}"));

        // Waits until the off-list pack's URL is recorded before the second open.
        NB.open(session("other", "\"type\":1,\"requestUrl\":\"https://sdk.service.example/nb/?testsdk.service.example\""));
        await(() -> host.getSharedPreferences("settings_grobot", 0).contains("url_module_other"));
        NB.open(session("mall", "\"type\":1,\"requestUrl\":\"https://sdk.service.example/nb/?sdk.service.example\""));

        // A CoreActivity was started, yet neither open sent nbOpenCallback and no further activity
        // followed.
        assertEquals(CoreActivity.class.getName(), started().getComponent().getClassName());
        assertFalse(calls.toString(), calls.stream().anyMatch(c -> c.startsWith("nbOpenCallback")));
        assertEquals(null, shadowOf(host).getNextStartedActivity());
    }

    @Test
    public void openAndCloseFailuresGetTheirCodes() throws Exception {
        // An empty string, a session without moduleName and non-JSON each end in code 1102.
        NB.open("");
        NB.open("{\"moduleId\":\"mall\",\"type\":0}");
        NB.open("not json");
        // A requestUrl with no route gives 1103; waiting for four calls fixes the order before the
        // next open.
        NB.open(session("a", "\"type\":1,\"requestUrl\":\"https://sdk.service.example/missing\""));
        await(() -> calls.size() == 4);
        // A pack URL that serves nothing gives 1104.
        NB.open(session("b", "\"type\":0,\"url\":\"https://sdk.service.example/dl/missing.zip\",\"md5\":\"" + md5 + "\""));
        await(() -> calls.size() == 5);
        // After AppContexts.cleanup, closing "mall" reports 1201.
        AppContexts.cleanup();
        NB.close("mall");
        String empty = "nbOpenCallback 1102 moduleId/moduleName is empty";
        assertEquals(List.of(empty, empty, empty,
                "nbOpenCallback 1103 fetch url parse respone", "nbOpenCallback 1104 fetch url parse respone",
                "nbCloseCallback 1201 NBView not exist"), calls);
    }
}
