/*
 * Checks that a web page's VideoManager reacts only to the lifecycle broadcasts meant for that
 * page, judged from what the managers log. follows sends one broadcast for another activity, moves
 * the page through stop, restart, back press and destroy, then sends an onRestart after destroy.
 * After idling, heard keeps only the log pairs that name this page, and those must equal the five
 * expected lifecycle names, each repeated once per manager.
 */
package com.tencent.slugsdk.newest.webview;

import static com.tencent.slugsdk.SlugTests.logs;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.tencent.slugsdk.SlugWebActivity;
import com.tencent.slugsdk.util.SlugUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Each page's video overlay manager follows that page's lifecycle broadcasts only. */
@RunWith(RobolectricTestRunner.class)
public class VideoManagerTest {

    /** What this page's managers did (lines come in pairs: the manager's page and the broadcast's, then its lifecycle). */
    private static List<String> heard(Activity page) {
        // Starts at index 1 because each match looks back one line: the line before must name this
        // page as the receiver's current activity, and this line must carry the lifecycle. The ';'
        // in the prefix stops one page's text from matching a longer one.
        List<String> out = new ArrayList<>();
        List<String> lines = logs("VideoManager");
        for (int i = 1; i < lines.size(); i++) {
            if (lines.get(i - 1).startsWith("LocalReceiver curactivity:" + page + ";") && lines.get(i).startsWith("LocalReceiver lifecycle:")) {
                out.add(lines.get(i).substring("LocalReceiver lifecycle:".length()));
            }
        }
        return out;
    }

    private static void follows(Class<? extends SlugWebActivity> type, int managers) {
        // The page is built with setup(), so it is already created, started and resumed before any
        // broadcast is sent.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), type).putExtra("url", "https://community.example/v");
        ActivityController<? extends SlugWebActivity> page = Robolectric.buildActivity(type, intent).setup();
        Activity other = Robolectric.buildActivity(Activity.class).setup().get();

        // Neither this broadcast for another activity nor the onRestart sent after destroy is in
        // the expected list, so the manager must ignore both.
        SlugUtil.sendLocalBroadcast("onStop", other);
        page.pause().stop().restart().start().resume();
        page.get().onBackPressed();
        page.pause().stop().destroy();
        SlugUtil.sendLocalBroadcast("onRestart", page.get());
        // Idling the main looper delivers any queued broadcasts before the log is read.
        shadowOf(Looper.getMainLooper()).idle();

        List<String> expected = new ArrayList<>();
        // Each name is repeated managers times in a row; with managers = 1 this is just onStop,
        // onRestart, onBackPressed, onStop, onDestroy.
        for (String lifecycle : List.of("onStop", "onRestart", "onBackPressed", "onStop", "onDestroy")) {
            expected.addAll(Collections.nCopies(managers, lifecycle));
        }
        assertEquals(expected, heard(page.get()));
    }

    @Test
    public void webPageManagerFollowsItsPage() {
        follows(SlugWebActivity.class, 1);
    }
}
