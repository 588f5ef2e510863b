/*
 * Checks, under Robolectric, how WePopActivity starts: the package's launch intent must resolve to
 * it, and setup must install a UnityPlayer view with a CustomTouchListener as the first child of
 * the content view. A view intent's URL must be passed on to Unity. Messages sent to Unity are
 * read back from the ShadowLog entries that unityMessages collects under UnityPlayer.TAG.
 */
package com.tencent.tmgp.WePop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class WePopActivityTest {

    /**
     * Collects, in log order, the message text of every ShadowLog entry tagged UnityPlayer.TAG,
     * which the tests treat as the messages the activity sent to Unity; the list is empty when
     * nothing was logged under that tag.
     */
    static List<String> unityMessages() {
        List<String> out = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(UnityPlayer.TAG)) {
            out.add(item.msg);
        }
        return out;
    }

    @Test
    public void launcherStartsThroughOnCreateAndResumes() {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(BuildConfig.APPLICATION_ID);
        assertEquals(WePopActivity.class.getName(), launch.getComponent().getClassName());

        WePopActivity activity = Robolectric.buildActivity(WePopActivity.class, launch).setup().get();
        // Runs the tasks posted to the main looper during setup so that deferred start work has
        // happened before the checks.
        shadowOf(Looper.getMainLooper()).idle();

        assertSame(activity, UnityPlayer.currentActivity);
        View unityView = ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        assertTrue(unityView instanceof UnityPlayer);
        assertTrue(shadowOf(unityView).getOnTouchListener() instanceof CustomTouchListener);
        // A plain launch intent carries no URL, so no Unity message is expected.
        assertTrue(unityMessages().isEmpty());
    }

    @Test
    public void viewIntentUrlReachesUnity() {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("wepop://open?room=7"));
        Robolectric.buildActivity(WePopActivity.class, intent).setup();

        // The URL is passed unchanged inside the call text, query string included.
        assertTrue(unityMessages().contains("_GameRoot.OnOpenWithUrlScheme(wepop://open?room=7)"));
    }
}
