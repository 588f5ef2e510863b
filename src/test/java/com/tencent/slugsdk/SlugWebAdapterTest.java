/*
 * Drives SlugWebAdapter the way a Unity game would, under Robolectric. Each test initialises the
 * SDK config, asks the adapter to open a community page, then builds the activity it started and
 * checks the extras, the config side effects and what is sent back on close. setUp clears the
 * adapter's private static initedService flag by reflection, so every test starts uninitialised
 * whatever the run order. The open helper fixes orientation 2, the Unity object "Community", the
 * method "OnPageClosed" and a background colour. It returns the next intent the game started, or
 * null when the adapter refused.
 */
package com.tencent.slugsdk;

import static com.tencent.slugsdk.SlugTests.logs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.tencent.slugsdk.config.SlugConfig;
import com.tencent.slugsdk.config.SlugConfigService;
import com.tencent.slugsdk.minprogram.MinProgramConfig;
import com.tencent.slugsdk.minprogram.SlugMiniProgramActivity;
import com.tencent.tmgp.WePop.R;
import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.lang.reflect.Field;

/** The game initialises the SDK, opens pages and hears when they close. */
@RunWith(RobolectricTestRunner.class)
public class SlugWebAdapterTest {
    private Activity game;

    @Before
    public void setUp() throws Exception {
        game = Robolectric.buildActivity(Activity.class).setup().get();
        // The flag is static, so without this reset an init from an earlier test would leave the
        // adapter initialised and the first refusal assertion would fail.
        Field inited = SlugWebAdapter.class.getDeclaredField("initedService");
        inited.setAccessible(true);
        inited.set(null, false);
    }

    private Intent open(String url, String qq, String wx) {
        SlugWebAdapter.openIngameCommunityByUrl(game, url, 2, qq, wx, "Community", "OnPageClosed", "#ff102030");
        // getNextStartedActivity consumes the intent, so each call sees only what this open
        // started; null means nothing was started.
        return shadowOf(game).getNextStartedActivity();
    }

    @Test
    public void initFormsSetUpCacheAndVideoSettings() {
        SlugWebAdapter.initSlugSDKConfig(game);
        assertTrue(new File(SlugConfigService.getLocalCacheConfigPath(game)).isDirectory());

        // The four-argument overload is expected to store the video key, platform and standard
        // form in the SlugConfig singleton, e.g. "vkey", 7 and "std".
        SlugWebAdapter.initSlugSDKConfig(game, "vkey", 7, "std");
        assertEquals("vkey", SlugConfig.getInstance().getVideoKey());
        assertEquals(7, SlugConfig.getInstance().getVideoPlatForm());
        assertEquals("std", SlugConfig.getInstance().getVideoStdForm());

        // The fifth argument is a JSON string whose bliAppKey and bliAppSecret values ("bk", "bs")
        // must reappear as extras on the next page intent.
        SlugWebAdapter.initSlugSDKConfig(game, "vkey", 7, "std", "{\"bliAppKey\":\"bk\",\"bliAppSecret\":\"bs\"}");
        Intent page = open("https://community.example/home", "qq1", "wx1");
        assertEquals("bk", page.getStringExtra("bliAppKey"));
        assertEquals("bs", page.getStringExtra("bliAppSecret"));
    }

    @Test
    public void refusedWithoutInitOrWithEmptyArguments() {
        // Before any init the adapter must start nothing; after init, an empty url, an empty QQ id
        // or a null WeChat id must each still start nothing.
        assertNull(open("https://community.example/home", "qq1", "wx1"));
        SlugWebAdapter.initSlugSDKConfig(game);
        assertNull(open("", "qq1", "wx1"));
        assertNull(open("https://community.example/home", "", "wx1"));
        assertNull(open("https://community.example/home", "qq1", null));
    }

    @Test
    public void webPageGetsExtrasAndClosesToUnity() {
        SlugWebAdapter.initSlugSDKConfig(game);
        // The url has extra slashes after the scheme; the expected "url" extra shows them
        // collapsed, and the query "tab=2" is copied into both openPageInitParams and
        // msdkLoginInfo.
        Intent page = open("https:////community.example/home?tab=2", "qq1", "wx1");

        assertEquals(SlugWebActivity.class.getName(), page.getComponent().getClassName());
        assertEquals("https://community.example/home?tab=2", page.getStringExtra("url"));
        assertEquals("tab=2", page.getStringExtra("openPageInitParams"));
        assertEquals("tab=2", page.getStringExtra("msdkLoginInfo"));
        assertTrue(page.getBooleanExtra("openIngame", false));
        assertEquals(2, page.getIntExtra("supportedOrientations", 0));

        // Creating the web activity from the intent pushes the WeChat id and login info into
        // SlugConfig and MinProgramConfig, and destroying it must call the Unity object and method
        // given to open with "close".
        ActivityController<SlugWebActivity> web = Robolectric.buildActivity(SlugWebActivity.class, page).setup();
        assertEquals("wx1", SlugConfig.getInstance().getWxAppId());
        assertEquals("tab=2", MinProgramConfig.msdkLoginInfo);
        web.destroy();
        assertTrue(logs(UnityPlayer.TAG).contains("Community.OnPageClosed(close)"));
    }

    @Test
    public void webPageClosesToNamedActivityAfterAUnityPage() {
        SlugWebAdapter.initSlugSDKConfig(game);
        // A first page is opened and closed with a Unity callback, so the single Unity log entry
        // asserted at the end comes from it and not from the second page.
        Robolectric.buildActivity(SlugWebActivity.class, open("https://community.example/home", "qq1", "wx1")).setup().destroy();
        // This overload names an Android activity class instead of a Unity object; on destroy the
        // web page must start that class with routeInfo "close" and add no second Unity message.
        SlugWebAdapter.openIngameCommunityByUrl(game, "https://community.example/home", 3, "qq1", "wx1",
                Activity.class.getName(), true, null);
        Intent page = shadowOf(game).getNextStartedActivity();
        ActivityController<SlugWebActivity> web = Robolectric.buildActivity(SlugWebActivity.class, page).setup();
        web.destroy();

        Intent back = shadowOf(web.get()).getNextStartedActivity();
        assertEquals(Activity.class.getName(), back.getComponent().getClassName());
        assertEquals("close", back.getStringExtra("routeInfo"));
        assertEquals(1, logs(UnityPlayer.TAG).size());
    }

    @Test
    public void miniProgramPageOpensFromBelowAndClosesToUnity() {
        SlugWebAdapter.initSlugSDKConfig(game);
        // A url with host "minigame" routes to SlugMiniProgramActivity instead of SlugWebActivity,
        // and the game shows the slide-up enter animation.
        Intent page = open("https://minigame/index?level=3", "qq1", "wx1");

        assertEquals(SlugMiniProgramActivity.class.getName(), page.getComponent().getClassName());
        assertEquals(R.anim.slugsdk_translate_up, shadowOf(game).getPendingTransitionEnterAnimationResourceId());

        ActivityController<SlugMiniProgramActivity> mini = Robolectric.buildActivity(SlugMiniProgramActivity.class, page).setup();
        assertEquals("level=3", MinProgramConfig.openPageInitParams);
        // The mini-program page must have built a view with id 1 inside a view with id 2, and it
        // must not finish itself before destroy.
        View root = mini.get().getWindow().getDecorView().findViewById(2);
        assertTrue(root.findViewById(1) != null);
        assertFalse(mini.get().isFinishing());
        mini.destroy();
        assertTrue(logs(UnityPlayer.TAG).contains("Community.OnPageClosed(close)"));
    }
}
