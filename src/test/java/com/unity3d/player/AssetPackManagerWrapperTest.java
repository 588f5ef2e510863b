/*
 * Runs AssetPackManagerWrapper's API against a pack laid out as files/assetpacks/maps/assets
 * holding one 10-byte file. It checks that status fetches and queries, cancelling, removal,
 * listener registration and the mobile-data prompt reach their Unity callbacks. Callbacks are
 * delivered through the main looper, so each request is followed by idle() before its results are
 * read. The steps build on one another: music is fetched and then cancelled, and maps is removed
 * before the listener part.
 */
package com.unity3d.player;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AssetPackManagerWrapperTest {

    @Test
    public void packStatesLocationsAndDownloadsReachUnityCallbacks() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        File maps = new File(context.getFilesDir(), "assetpacks/maps/assets");
        maps.mkdirs();
        Files.write(new File(maps, "m1.bin").toPath(), new byte[10]);
        // getInstance2 returns the same object on repeated calls; a pack's path is its assets
        // folder when present and an empty string otherwise.
        AssetPackManagerApi api = AssetPackManagerWrapper.getInstance2(context);
        assertSame(api, AssetPackManagerWrapper.getInstance2(context));
        assertEquals(maps.getPath(), api.getAssetsPath("maps"));
        assertEquals("", api.getAssetsPath("music"));

        // An installed pack is reported; a missing one is fetched, and its failure is reported.
        List<String> updates = new ArrayList<>();
        IAssetPackManagerDownloadStatusCallback callback = (name, status, total, done, percent, error) ->
                updates.add(name + " " + status + " " + total + " " + done + " " + error);
        // The callback receives name, status, total bytes, downloaded bytes, percent and error,
        // and the record leaves out percent; the maps figures of 10 and 10 are the size of m1.bin.
        api.fetchPackStatuses(new String[]{"maps", "music"}, callback);
        idle();
        assertEquals(Arrays.asList("maps 4 10 10 0", "music 5 0 0 -2"), updates);

        // After music is cancelled, its queried status is 6 instead of the 5 seen when it was
        // fetched, and the total of 10 bytes counts only maps.
        api.cancelPacks(new String[]{"music"});
        Object[] query = new Object[4];
        api.queryPackStatuses(new String[]{"maps", "music"}, (total, names, statuses, errors) -> {
            query[0] = total;
            query[1] = names;
            query[2] = statuses;
            query[3] = errors;
        });
        idle();
        assertEquals(10L, query[0]);
        assertArrayEquals(new String[]{"maps", "music"}, (String[]) query[1]);
        assertArrayEquals(new int[]{4, 6}, (int[]) query[2]);
        assertArrayEquals(new int[]{0, 0}, (int[]) query[3]);

        // A registered listener hears every update until it is unregistered.
        api.removePack("maps");
        // Once removed, maps has no path, and a fetch now reports it with status 5, the same
        // status the missing music pack got.
        assertEquals("", api.getAssetsPath("maps"));
        List<String> heard = new ArrayList<>();
        Object listener = api.registerStatusListener((name, status, total, done, percent, error) -> heard.add(name + " " + status));
        api.fetchPackStatuses(new String[]{"maps"}, callback);
        idle();
        // After unregistering, the listener hears nothing more, while the per-call callback still
        // gets the music update.
        api.unregisterListener(listener);
        api.fetchPackStatuses(new String[]{"music"}, callback);
        idle();
        assertEquals(Arrays.asList("maps 5"), heard);
        assertEquals("music 5 0 0 -2", updates.get(updates.size() - 1));

        boolean[] accepted = new boolean[1];
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The confirmation result only arrives after idle(), and true is expected here.
        api.requestMobileDataConfirmation(activity, result -> accepted[0] = result);
        idle();
        assertTrue(accepted[0]);
    }

    private static void idle() {
        // Runs everything queued on the main looper, where the API posts its callbacks.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
