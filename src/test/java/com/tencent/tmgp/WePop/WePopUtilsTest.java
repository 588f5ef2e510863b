/*
 * Exercises the static WePopUtils helpers against an activity started by
 * WePopActivityJobsTest.start. Background jobs (find, unzip, release, copy) are started by one
 * call and then observed by polling their status getters, and waitUntil gives them about five
 * seconds. The multi-archive and copy tests also advance the work by calling the update methods
 * while they poll. The Config qualifiers fix an 800 by 400 dp landscape screen at mdpi, and the
 * screen assertions depend on them.
 */
package com.tencent.tmgp.WePop;

import static com.tencent.tmgp.WePop.WePopActivityJobsTest.start;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h400dp-land-mdpi")
public class WePopUtilsTest {
    /**
     * Asset folder prefix shared by every path below; the listing test shows that all fixture
     * files live under it.
     */
    private static final String A = "PlatformAssets/Android/";

    /**
     * Polls every 10 ms for at most 500 rounds, about five seconds, then asserts once more, so a
     * job that never finishes fails the test instead of hanging.
     */
    static void waitUntil(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) Thread.sleep(10);
        assertTrue(done.getAsBoolean());
    }

    static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()));
    }

    @Test
    public void smallPackageShareScreenAndDaylight() throws Exception {
        WePopActivity activity = start();
        WePopUtils.InitSmallPackage(true);
        // The flag set above is expected in the activity's crash extra message, rendered as true.
        assertTrue(activity.getCrashExtraMessage().contains("是否小包 ： true"));

        File report = new File(activity.getFilesDir(), "report.txt");
        Files.write(report.toPath(), "r1".getBytes());
        WePopUtils.ShareFile(report.getPath());
        // ShareFile launches a chooser whose send intent is nested as EXTRA_INTENT; that intent's
        // stream URI must use the app's file provider authority and end with the shared file's
        // path.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("com.tencent.tmgp.WePop.ApolloFileprovider", stream.getAuthority());
        assertTrue(stream.getPath().endsWith(report.getPath()));
        // A path with no file behind it must start no activity, so the next started activity is
        // null.
        WePopUtils.ShareFile(new File(activity.getFilesDir(), "none").getPath());
        assertNull(shadowOf(activity).getNextStartedActivity());

        // At mdpi one dp is one pixel, so the 800 by 400 dp qualifiers give 800 and 400 and a
        // ratio of 800 / 400 = 2; no notch is expected on this screen.
        assertEquals(800, WePopUtils.GetScreenWidth());
        assertEquals(400, WePopUtils.GetScreenHeight());
        assertEquals(2f, WePopUtils.GetScreenRatio(), 0.001f);
        assertEquals(0, WePopUtils.GetNotchSize());
        // US daylight time starts 2024-03-10 at 02:00 PST (Pitcairn's UTC-8 wall time)
        assertFalse(WePopUtils.CheckUTCUSDayLight(2024, 3, 10, 1, 59, 59));
        assertTrue(WePopUtils.CheckUTCUSDayLight(2024, 3, 10, 2, 0, 0));
    }

    @Test
    public void assetReadsAndPolledListRead() throws Exception {
        start();
        // loadFile returns the asset's raw bytes, trailing newline included, and null for a
        // missing asset.
        assertEquals("1.41.2\n", new String(WePopUtils.loadFile(A + "version.txt")));
        assertNull(WePopUtils.loadFile(A + "none.txt"));
        assertTrue(WePopUtils.isFileExist(A + "version.txt"));
        // A directory is not reported as an existing file.
        assertFalse(WePopUtils.isFileExist(A + "conf"));
        // The listing walks subfolders and returns full asset paths; it is sorted here because its
        // order is not part of the check.
        String[] all = WePopUtils.FindAllFileForAssetPath("PlatformAssets");
        Arrays.sort(all);
        assertArrayEquals(new String[]{A + "conf/start.txt", A + "filelist.txt", A + "res.zip", A + "version.txt"}, all);

        // Before any find job the result list is empty, not null.
        assertEquals(0, WePopUtils.GetFindFileList().length);
        // The job returns true on start and runs on another thread, so IsFindComplete is polled;
        // the expected list is not sorted, so it also fixes the order in which the paths come
        // back.
        assertTrue(WePopUtils.FindAllResFileForCfg_Thread(A + "filelist.txt"));
        waitUntil(WePopUtils::IsFindComplete);
        assertArrayEquals(new String[]{A + "version.txt", A + "conf/start.txt"}, WePopUtils.GetFindFileList());
        // The reset clears the completion flag so that a new find can be awaited.
        WePopUtils.ResetFindFileData();
        assertFalse(WePopUtils.IsFindComplete());
    }

    @Test
    public void singleArchiveUnzipsTheNamedAssetIntoTheNamedFolder() throws Exception {
        WePopActivity activity = start();
        File out = new File(activity.getFilesDir(), "unzip");
        WePopUtils.UnzipAssetFolder(A + "res.zip", out.getPath());
        // Either flag ends the wait, so a failed unzip shows up in the assertion below rather than
        // as a timeout.
        waitUntil(() -> WePopUtils.IsUnzipSuc() || WePopUtils.IsUnzipExceptionHappend());
        assertTrue(WePopUtils.IsUnzipSuc());
        assertEquals(1f, WePopUtils.GetUnZipProgress(), 0f);
        // Entries keep their folder from inside the archive, so res/b.txt lands under out/res.
        assertEquals("b\n", read(new File(out, "res/b.txt")));

        // There is no wait here: by the time the call returns, a missing archive must have set the
        // exception flag and cleared the success flag.
        WePopUtils.UnzipAssetFolder(A + "none.zip", out.getPath());
        assertTrue(WePopUtils.IsUnzipExceptionHappend());
        assertFalse(WePopUtils.IsUnzipSuc());
    }

    @Test
    public void multiArchiveReleaseStartsQueuedTasksWhilePolled() throws Exception {
        WePopActivity activity = start();
        File out = new File(activity.getFilesDir(), "release");
        // Clears the state left by earlier release runs before the output path and the queue are
        // set.
        WePopUtils.ResetUnZipData();
        WePopUtils.SetAssetOutPutPath(out.getPath());
        // Even with a thread count of 0, ReleaseAssetToLocal starts the first queued task, as the
        // index of 1 below shows; the second task waits for a later update call.
        WePopUtils.SetUnZipThreadCount(0);
        WePopUtils.PushAssetInfo(A + "res.zip", 4);
        WePopUtils.PushAssetInfo(A + "none.zip", 1);
        WePopUtils.ReleaseAssetToLocal();
        assertEquals(1, WePopUtils.GetCurrentIdx());
        // One finished job is counted by GetWorkOVerCnt, while GetWorkingThreadOverCnt is still 0
        // at this point.
        waitUntil(() -> WePopUtils.GetWorkOVerCnt() == 1);
        assertEquals(0, WePopUtils.GetWorkingThreadOverCnt());

        // This poll starts the queued none.zip task, which fails at once, so the work is over and
        // both tasks are in the thread list; the returned progress is 1/2, not the 4/5 share that
        // the pushed weights 4 and 1 would give.
        assertEquals(1f / 2, WePopUtils.UpdateAssetTaskAndRetIsProgress(), 0f);
        assertTrue(WePopUtils.IsReleaseAssetWorkOver());
        assertEquals(2, WePopUtils.GetCurrentIdx());
        assertEquals(2, WePopUtils.GetThreadListSize());
        assertTrue(WePopUtils.IsUnzipExceptionHappend());
        // The failing second archive does not undo the output of the first.
        assertEquals("a\n", read(new File(out, "res/a.txt")));
    }

    @Test
    public void copyFilesInPolledBatchesAndCopyOneToCache() throws Exception {
        WePopActivity activity = start();
        File dir = new File(activity.getFilesDir(), "copy");
        CopyFileInfo[] infos = {new CopyFileInfo(A + "version.txt", dir + "/v.txt"),
                new CopyFileInfo(A + "conf/start.txt", dir + "/conf/s.txt"), new CopyFileInfo(A + "none", dir + "/n")};
        // An empty list starts nothing and returns false.
        assertFalse(WePopUtils.CopyFile(new CopyFileInfo[0], 1, 1));
        assertTrue(WePopUtils.CopyFile(infos, 2, 2));
        // A second start before ResetCopyFileData is refused.
        assertFalse(WePopUtils.CopyFile(infos, 2, 2));
        float[] progress = new float[1];
        // Progress is only updated by calling UpdateCopyFileProgress inside the wait; progress[0]
        // keeps the last value seen.
        waitUntil(() -> {
            progress[0] = WePopUtils.UpdateCopyFileProgress();
            return WePopUtils.IsCopyFileWorkOver();
        });
        // Progress reaches 1 even though only 2 of the 3 copies succeed, so a failed entry still
        // counts as handled.
        assertEquals(1f, progress[0], 0f);
        assertEquals(2, WePopUtils.GetCopySucCount());
        assertEquals("start\n", read(new File(dir, "conf/s.txt")));
        // Each CopyFileInfo records its own result, and the entry for the missing asset stays
        // false.
        assertFalse(infos[2].CopySuc);
        WePopUtils.ResetCopyFileData();

        CopyFileToCache cache = new CopyFileToCache();
        // CopyOne takes a path relative to PlatformAssets/Android/ and writes the copy under Ifs/
        // in the external files directory, keeping the full asset path; for a missing asset it
        // returns false.
        assertTrue(cache.CopyOne("conf/start.txt"));
        assertFalse(cache.CopyOne("none.txt"));
        assertEquals("start\n", read(new File(activity.getExternalFilesDir(""), "Ifs/" + A + "conf/start.txt")));
    }
}
