package com.tencent.slugsdk.hippy.module;

import static com.tencent.slugsdk.SlugTests.logs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ResolveInfo;
import android.content.ComponentName;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.ViewGroup;

import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.tencent.mtt.hippy.HippyRootView;
import com.tencent.mtt.hippy.common.HippyMap;
import com.tencent.slugsdk.config.SlugConfig;
import com.tencent.slugsdk.hippy.SlugAPIProvider;
import com.tencent.slugsdk.hippy.SlugHippyActivity;
import com.tencent.tauth.Tencent;
import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** JS calls into SlugSDKModule, made as the engine makes them through SlugAPIProvider. */
@RunWith(RobolectricTestRunner.class)
public class SlugSDKModuleTest {
    private Activity page;
    private SlugSDKModule module;
    private final List<Object> resolved = new ArrayList<>();
    private final com.tencent.mtt.hippy.modules.Promise promise = new com.tencent.mtt.hippy.modules.Promise() {
        @Override
        public void resolve(Object value) {
            resolved.add(value);
        }

        @Override
        public void reject(Object error) {
            throw new AssertionError("rejected " + error);
        }
    };

    @Before
    public void setUp() {
        page = Robolectric.buildActivity(Activity.class).setup().get();
        module = (SlugSDKModule) new SlugAPIProvider(page, page).getNativeModules(() -> null).get(SlugSDKModule.class).get();
        SlugConfig.getInstance().setQqAppId("qq1");
        SlugConfig.getInstance().setWxAppId("wx1");
    }

    private void installWeChat() {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new android.content.pm.ActivityInfo();
        info.activityInfo.packageName = "com.tencent.mm";
        info.activityInfo.name = "com.tencent.mm.ui.LauncherUI";
        shadowOf(page.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_VIEW, android.net.Uri.parse("weixin://")), info);
    }

    @Test
    public void sharesGoToQqAndWeChat() {
        // Scene 0 goes to shareToQQ and scene 1 to shareToQzone, both logged with the QQ app id
        // first; the WeChat share logs scene, title, description and url in one line.
        module.sendToQQ(0, "T", "D", "https://community.example/p", "https://img.example/c.png");
        module.sendToQQ(1, "T", "D", "https://community.example/p", "");
        module.sendToWeixinWithUrl(1, "T", "D", "https://community.example/p", "");
        List<String> qq = logs(Tencent.TAG);
        assertTrue(qq.get(0).startsWith("shareToQQ qq1 "));
        assertTrue(qq.get(0).contains("targetUrl=https://community.example/p"));
        assertTrue(qq.get(1).startsWith("shareToQzone qq1 "));
        assertEquals(List.of("sendReq wx1 share scene 1 T D https://community.example/p"), logs(WXAPIFactory.TAG));

        // With no QQ app id the share is dropped, so the QQ log still holds two entries.
        SlugConfig.getInstance().setQqAppId(null);
        module.sendToQQ(0, "T", "D", "u", "");
        assertEquals(2, logs(Tencent.TAG).size());
    }

    @Test
    public void promisesAnswerDeviceNetworkAccountAndNotch() {
        ConnectivityManager cm = page.getSystemService(ConnectivityManager.class);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // The expected answers in order are "WIFI" while a connected Wi-Fi network is active and
        // "NO NETWORK" when none is. Then come the login type 2 as the string "2", true for
        // isAndroid, and false then true for hadInstalled before and after installWeChat.
        module.getNetworkType(promise);
        shadowOf(cm).setActiveNetworkInfo(null);
        module.getNetworkType(promise);
        SlugConfig.getInstance().setLoginPlatformType(2);
        module.getAccountType(promise);
        module.isAndroid(promise);
        module.hadInstalled("weixin://", promise);
        installWeChat();
        module.hadInstalled("weixin://", promise);
        module.getDeviceInfo(promise);
        module.isNotchScreen(promise);

        assertEquals(List.of("WIFI", "NO NETWORK", "2", true, false, true), resolved.subList(0, 6));
        // Device info resolves to JSON containing screenWidth, and under Robolectric the notch
        // answer reports notchScreen "0" with height 0.
        assertTrue(resolved.get(6).toString().contains("\"screenWidth\":"));
        assertEquals("{\"notchScreen\":\"0\",\"notchHeight\":0}", resolved.get(7).toString());
    }

    @Test
    public void unityMessageClosesThePageFirst() {
        // An empty object name sends nothing to Unity; a named one finishes the page and forwards
        // the call as Community.OnMsg(hello).
        module.unitySendMessage("", "OnMsg", "x");
        assertTrue(logs(UnityPlayer.TAG).isEmpty());
        module.unitySendMessage("Community", "OnMsg", "hello");
        assertTrue(page.isFinishing());
        assertEquals(List.of("Community.OnMsg(hello)"), logs(UnityPlayer.TAG));
    }

    @Test
    public void miniProgramNeedsWeChat() {
        // Without WeChat installed no request is sent; afterwards launchMiniProgram is logged with
        // the WeChat id, user name, path and type 0.
        module.openMiniProgram("gh_123", "pages/index");
        assertTrue(logs(WXAPIFactory.TAG).isEmpty());
        installWeChat();
        module.openMiniProgram("gh_123", "pages/index");
        assertEquals(List.of("sendReq wx1 launchMiniProgram gh_123 pages/index type 0"), logs(WXAPIFactory.TAG));
    }

    @Test
    public void loadLocalAndRemoteOpenHippyPagesWithTheirParams() throws Exception {
        HippyMap params = new HippyMap();
        params.pushString("pageBackgroundColor", "#ff00ff00");
        // An empty vendor url makes loadLocal start nothing.
        module.loadLocal("", "https://cdn.example/i.js", params, true);
        assertNull(shadowOf(page).getNextStartedActivity());

        // loadLocal starts a page with loadType "local" and the HippyMap params serialised as JSON
        // in the "map" extra.
        module.loadLocal("https://cdn.example/v.js", "https://cdn.example/i.js", params, true);
        Intent local = shadowOf(page).getNextStartedActivity();
        assertEquals("local", local.getStringExtra("loadType"));
        assertEquals("{\"pageBackgroundColor\":\"#ff00ff00\"}", local.getStringExtra("map"));

        File vendor = new File(page.getFilesDir(), "v.js");
        File index = new File(page.getFilesDir(), "i.js");
        assertTrue(vendor.createNewFile() && index.createNewFile());
        // The bundle paths point at the files created just above. Building the started
        // SlugHippyActivity shows the pageBackgroundColor from params carried through to the root
        // view's background.
        module.loadRemote(vendor.getPath(), index.getPath(), params, false);
        Intent remote = shadowOf(page).getNextStartedActivity();
        assertEquals(SlugHippyActivity.class.getName(), remote.getComponent().getClassName());
        assertEquals("remote", remote.getStringExtra("loadType"));
        SlugHippyActivity opened = Robolectric.buildActivity(SlugHippyActivity.class, remote).setup().get();
        // Posted creation work must run before the root view can be read.
        shadowOf(Looper.getMainLooper()).idle();
        HippyRootView root = (HippyRootView) ((ViewGroup) opened.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(0xff00ff00, ((ColorDrawable) root.getBackground()).getColor());
    }

    @Test
    public void closeFinishesThePage() {
        // close finishes the activity that hosts the module.
        module.close();
        assertTrue(page.isFinishing());
    }
}
