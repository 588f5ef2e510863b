/*
 * Starts WePopActivity in landscape under Robolectric and checks the platform jobs it offers the
 * game. Each test calls start, which builds the activity and idles the main looper so work posted
 * during creation has already run. Results are checked in three ways: through the messages sent to
 * Unity (read back with unityMessages), through Robolectric shadows of the system services and
 * package manager, or through static state on the push SDK class. Several tests change
 * process-wide state, such as system properties or static fields, and reset what later tests would
 * read.
 */
package com.tencent.tmgp.WePop;

import static com.tencent.tmgp.WePop.WePopActivityTest.unityMessages;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Environment;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.ViewGroup;

import com.tencent.android.tpush.XGPushManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowVibrator;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashSet;
import java.util.stream.Stream;

/**
 * Every test runs with the landscape resource qualifier.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "land")
public class WePopActivityJobsTest {

    /**
     * Package-visible so StartApp-style callers in this package can reuse it; the idle is what
     * makes startup messages already visible to unityMessages.
     */
    static WePopActivity start() {
        WePopActivity activity = Robolectric.buildActivity(WePopActivity.class).setup().get();
        idle();
        return activity;
    }

    /**
     * Streams only the message text logged under the tag, dropping level and throwable.
     */
    static Stream<String> logs(String tag) {
        return ShadowLog.getLogsForTag(tag).stream().map(item -> item.msg);
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void touchesOfTheUnityViewFillTheQueueUnityIsHanded() {
        WePopActivity activity = start();
        AndroidTouchQueue[] handed = new AndroidTouchQueue[1];
        // The listener runs synchronously inside SetTouchListener, so handed[0] is set before the
        // next line; the queue is enabled before the touch is dispatched.
        activity.SetTouchListener(queue -> handed[0] = queue);
        handed[0].SetEnabled(true);

        ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0).dispatchTouchEvent(MotionEvent.obtain(0, 0x0102030405L, MotionEvent.ACTION_DOWN, 12.5f, 3f, 0));

        // m_touchIndex and m_bytes are private, so they are read by reflection; after one event
        // the index is still 0 and only the first 25 bytes are compared.
        assertEquals(0, (int) ReflectionHelpers.getField(handed[0], "m_touchIndex"));
        byte[] bytes = ReflectionHelpers.getField(handed[0], "m_bytes");
        // pointerIndex 0, action DOWN, pointer 0, x 1250, y 300, time big-endian
        assertArrayEquals(new byte[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 4, (byte) 0xE2, 0, 0, 1, 44, 0, 0, 0, 1, 2, 3, 4, 5},
                Arrays.copyOf(bytes, 25));
    }

    @Test
    public void logFileWritesPlainAndObfuscatedLinesAndCrashMessageDrainsContext() throws Exception {
        WePopActivity activity = start();
        File log = new File(activity.getFilesDir(), "game.log");
        activity._OpenLogFile(log.getPath());
        // Mode 0 writes the text as a plain line ending in '\n', while mode 1 writes a non-plain
        // form, as the expected bytes show.
        activity._Log("hi", 0);
        activity._Log("ab", 1);
        activity._Flush();
        assertArrayEquals(new byte[]{'h', 'i', '\n', 1, 1, 1, 1, 1, 1, 'a' ^ 0x11, 'b' ^ 0x22}, Files.readAllBytes(log.toPath()));
        // After closing, new lines no longer reach the file, whose size stays at 11 bytes, but
        // they are still kept in memory for the crash message.
        activity._CloseLogFile();
        activity._Log("kept", 0);
        assertEquals(11, log.length());

        // Adding 51 key records, k0 to k50, evicts the oldest, so the crash text starts at k1.
        for (int i = 0; i <= 50; i++) activity._RecrodKeyData(1, "k" + i + ";");
        String crash = activity.getCrashExtraMessage();
        assertTrue(crash.contains("keyData ： k1;k2;"));
        assertFalse(crash.contains("k0;"));
        // getCrashExtraMessage drains the buffered log lines: the first call ends with all three,
        // and the second no longer has "kept".
        assertTrue(crash.endsWith("hi\nab\nkept\n"));
        assertFalse(activity.getCrashExtraMessage().contains("kept"));
    }

    @Test
    public void clipboardRoundTrip() {
        WePopActivity activity = start();
        // An empty clipboard reads as "", not null; the copy is posted, so idle must run before
        // reading it back.
        assertEquals("", activity.getTextFromClipboard());
        activity.CopyTextToClipboard("player-42");
        idle();
        assertEquals("player-42", activity.getTextFromClipboard());
    }

    @Test
    public void pushTagsAndAccount() {
        WePopActivity activity = start();
        // tags is static on XGPushManager and shared across tests, so it is cleared first.
        XGPushManager.tags.clear();
        activity.setTagFromXG("vip");
        // The '|'-separated list is split into tags, and the empty piece after the trailing bar
        // adds nothing; deleting "vip" leaves {cn, lv10}.
        activity.setTagsFromXG("cn|lv10|");
        activity.deleteTagFromXG("vip");
        assertEquals(new HashSet<>(Arrays.asList("cn", "lv10")), XGPushManager.tags);

        activity.XGBindAccount("open-1");
        assertEquals("open-1", XGPushManager.account);
        // Removing the account sets the static field back to null.
        activity.XGDelAccount("open-1");
        assertNull(XGPushManager.account);
    }

    @Test
    public void deviceInfo() {
        WePopActivity activity = start();
        assertTrue(activity.getMacAddress().matches("([0-9A-F]{2}:){5}[0-9A-F]{2}"));
        // Registers 100 blocks, 20 free and 10 available; the result uses the available count
        // times the 4096-byte block size: 10 × 4096 = 40960.
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 100, 20, 10);
        assertEquals(10L * 4096, activity.GetFreeDiskSize());
        assertEquals(35, activity.GetOSVersion());
        assertEquals(0, activity.GetSimulatorType());
        assertEquals(60f, activity.GetScreenRefreshRate(), 0.1f);
        assertEquals(0, activity.GetKingCardState());

        // A proxy counts only when both host and port are set: once the port is cleared the answer
        // is 0. The host is cleared last so no proxy setting stays for later tests.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", "8080");
        assertEquals(1, activity.HasHttpProxy());
        System.clearProperty("http.proxyPort");
        assertEquals(0, activity.HasHttpProxy());
        System.clearProperty("http.proxyHost");
    }

    @Test
    public void installedAppsByLauncherIntentOrPackageInfo() {
        WePopActivity activity = start();
        PackageInfo chat = new PackageInfo();
        chat.packageName = "com.example.chat";
        PackageInfo service = new PackageInfo();
        service.packageName = "com.example.service";
        shadowOf(activity.getPackageManager()).installPackage(chat);
        shadowOf(activity.getPackageManager()).installPackage(service);
        ComponentName main = new ComponentName("com.example.chat", "com.example.chat.Main");
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(main);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(main, launcher);

        // The chat package has a launcher activity and the service package only has package info.
        // isAppInstalled finds chat, and isAppInstalled_safe rejects service and the empty name.
        // isAppInstalled_safe2 finds service, but not a package that isn't installed.
        assertTrue(activity.isAppInstalled("com.example.chat"));
        assertFalse(activity.isAppInstalled_safe("com.example.service"));
        assertTrue(activity.isAppInstalled_safe2("com.example.service"));
        assertFalse(activity.isAppInstalled_safe2("com.example.none"));
        assertFalse(activity.isAppInstalled_safe(""));
    }

    @Test
    public void pickedAndTakenPhotosAreCroppedSavedAndSentToUnity() {
        WePopActivity activity = start();
        ShadowActivity shadow = shadowOf(activity);

        // PHOTOZOOM starts a gallery pick; its OK result starts a crop under PHOTORESOULT for the
        // picked URI, with the requested width 64 as outputX.
        activity.TakePhoto(WePopActivity.PHOTOZOOM, 64, 48, 90);
        Intent pick = shadow.getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        Uri picked = Uri.parse("content://media/external/images/media/7");
        shadow.receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picked));
        ShadowActivity.IntentForResult crop = shadow.getNextStartedActivityForResult();
        assertEquals(WePopActivity.PHOTORESOULT, crop.requestCode);
        assertEquals(picked, crop.intent.getData());
        assertEquals(64, crop.intent.getIntExtra("outputX", 0));

        // The cropped bitmap is saved as FILE_NAME in the disk file directory, and Unity is told
        // to handle image.png.
        shadow.receiveResult(crop.intent, Activity.RESULT_OK, new Intent().putExtra("data", Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888)));
        assertTrue(new File(activity.getDiskFileDir(), WePopActivity.FILE_NAME).length() > 0);
        assertTrue(unityMessages().contains("PlayerAlbumSystem.HandlePhoto(image.png)"));

        // PHOTOHRAPH starts a camera capture whose output URI uses the app's file provider
        // authority. A cancelled result starts nothing, while an OK result starts a crop of that
        // same output URI.
        activity.TakePhoto(WePopActivity.PHOTOHRAPH, 64, 48, 90);
        Intent camera = shadow.getNextStartedActivityForResult().intent;
        Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("content://com.tencent.tmgp.WePop.ApolloFileprovider", output.getScheme() + "://" + output.getAuthority());
        shadow.receiveResult(camera, Activity.RESULT_CANCELED, null);
        assertNull(shadow.getNextStartedActivityForResult());
        shadow.receiveResult(camera, Activity.RESULT_OK, null);
        assertEquals(output, shadow.getNextStartedActivityForResult().intent.getData());

        File shot = new File(activity.getDiskFileDir(), "shot.jpg");
        activity.RefreshImage(shot.getPath(), "shot.jpg");
        Intent scan = shadowOf(activity.getApplication()).getBroadcastIntents().get(0);
        assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, scan.getAction());
        assertEquals(Uri.fromFile(shot), scan.getData());
    }

    @Test
    public void runtimePermissionsAndTheirBookkeeping() {
        WePopActivity activity = start();
        ShadowActivity shadow = shadowOf(activity);
        // Slot 3 is RECORD_AUDIO, requested with code 11. CheckPermission answers 0 before any
        // request, 2 after a denial and 1 once the permission is granted.
        assertEquals(0, activity.CheckPermission(3));
        // The 48-hour check is true when the slot was never asked and false right after a result.
        // It turns true again once 48 hours pass, and it stays false for slot 9.
        assertTrue(activity.IsLastPermissionRequestMoreThan48Hours(3));
        activity.RequestPermission(3);
        assertEquals(11, shadow.getLastRequestedPermission().requestCode);
        assertArrayEquals(new String[]{Manifest.permission.RECORD_AUDIO}, shadow.getLastRequestedPermission().requestedPermissions);

        activity.onRequestPermissionsResult(11, new String[]{Manifest.permission.RECORD_AUDIO}, new int[]{-1});
        assertEquals(2, activity.CheckPermission(3));
        assertFalse(activity.IsLastPermissionRequestMoreThan48Hours(3));
        ShadowSystemClock.advanceBy(Duration.ofHours(48));
        assertTrue(activity.IsLastPermissionRequestMoreThan48Hours(3));
        assertFalse(activity.IsLastPermissionRequestMoreThan48Hours(9));

        // While WRITE_EXTERNAL_STORAGE is not granted, CheckWritePermission is true and
        // CheckWriteStoragePermission is -1; after the grant they become false and 0.
        assertTrue(activity.CheckWritePermission());
        assertTrue(activity.CheckPhoneStatePermission());
        assertEquals(-1, activity.CheckWriteStoragePermission());
        activity.RequestExternalStoragePermissions();
        // The external-storage request uses code 10 and asks for two permissions at once.
        assertEquals(10, shadow.getLastRequestedPermission().requestCode);
        assertEquals(2, shadow.getLastRequestedPermission().requestedPermissions.length);

        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        assertEquals(1, activity.CheckPermission(3));
        assertFalse(activity.CheckWritePermission());
        assertEquals(0, activity.CheckWriteStoragePermission());
    }

    @Test
    public void shakeVibratesUnlessSilent() {
        WePopActivity activity = start();
        ShadowVibrator vibrator = shadowOf((android.os.Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE));
        // Shake vibrates for the given milliseconds and StopShake cancels it; in silent ringer
        // mode Shake(300) does nothing, so the recorded duration stays 200.
        activity.Shake(200);
        assertTrue(vibrator.isVibrating());
        assertEquals(200, vibrator.getMilliseconds());
        activity.StopShake();
        assertTrue(vibrator.isCancelled());

        ((AudioManager) activity.getSystemService(Context.AUDIO_SERVICE)).setRingerMode(AudioManager.RINGER_MODE_SILENT);
        activity.Shake(300);
        assertEquals(200, vibrator.getMilliseconds());
    }

    @Test
    public void httpDnsResolvesNames() {
        WePopActivity activity = start();
        activity.SetHttpDnsOpenId("open-1");
        // The answer contains the resolved address, or is empty when the name doesn't resolve.
        assertTrue(activity.HttpDnsAnalysis("localhost").contains("127.0.0.1"));
        assertEquals("", activity.HttpDnsAnalysis("nowhere.invalid"));
    }

    @Test
    public void deviceStateMonitorStartsFromStickyBatteryAndReportsChanges() {
        WePopActivity activity = start();
        Context app = activity.getApplicationContext();
        // Before monitoring starts, the thermal state is -1.
        assertEquals(-1, activity.getThermalState());
        // Logs are cleared so the check below can show that the first sticky read sends nothing to
        // Unity.
        ShadowLog.clear();
        app.sendStickyBroadcast(battery(BatteryManager.BATTERY_STATUS_DISCHARGING, 300));
        // Registering reads the sticky battery intent at once, so temperature 300 becomes the
        // state without any callback.
        activity.registerDeviceStateMonitor();
        idle();
        assertEquals(300, activity.getThermalState());
        assertTrue(unityMessages().isEmpty());

        // Two seconds after registering, the change to charging is sent as state 2 (the platform's
        // CHARGING value) together with temperature 350. The 360 that follows at once is not
        // taken, so changes close together are dropped.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(2));
        app.sendBroadcast(battery(BatteryManager.BATTERY_STATUS_CHARGING, 350));
        idle();
        app.sendBroadcast(battery(BatteryManager.BATTERY_STATUS_CHARGING, 360));
        idle();
        assertEquals(350, activity.getThermalState());
        shadowOf((PowerManager) activity.getSystemService(Context.POWER_SERVICE)).setIsPowerSaveMode(true);
        app.sendBroadcast(new Intent(PowerManager.ACTION_POWER_SAVE_MODE_CHANGED));
        idle();
        assertTrue(activity.isPowerSaveMode());
        // One message per change, in order: battery state, thermal state, then power-save mode as
        // 1.
        assertEquals(Arrays.asList("AndroidPlatformCallback.OnBatteryStateChanged(2)",
                "AndroidPlatformCallback.OnThermalStateChanged(350)",
                "AndroidPlatformCallback.OnPowerSaveModeChanged(1)"), unityMessages());

        // Unregistering resets the thermal state to -1 and power-save to false.
        activity.unregisterDeviceStateMonitor();
        assertEquals(-1, activity.getThermalState());
        assertFalse(activity.isPowerSaveMode());
    }

    /**
     * Battery change intent carrying only status and temperature, the two extras the monitor is
     * checked on.
     */
    private static Intent battery(int status, int temperature) {
        return new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_STATUS, status)
                .putExtra(BatteryManager.EXTRA_TEMPERATURE, temperature);
    }

    @Test
    public void lowMemoryAndLandscapeScreenSizeReachUnity() {
        WePopActivity activity = start();
        // Startup sends the screen size as two integers joined by '/'; low memory adds a memory
        // warning, and a configuration change sends the size again.
        assertTrue(unityMessages().get(0).matches("ScreenResolutionSystem.OnAndroidScreenSizeChange\\(\\d+/\\d+\\)"));
        activity.onLowMemory();
        activity.onConfigurationChanged(activity.getResources().getConfiguration());
        assertEquals("AndroidPlatformCallback.OnMemoryWarning()", unityMessages().get(1));
        assertTrue(unityMessages().get(2).startsWith("ScreenResolutionSystem.OnAndroidScreenSizeChange("));
    }

    @Test
    public void selfUpdateAndStoreCallsOnlyAnswerAsWritten() {
        WePopActivity activity = start();
        // A second InitSelfUpdateSDK logs that it is already inited; none of the calls in between
        // logs "not inited", and the install-state check answers -1.
        activity.InitSelfUpdateSDK();
        activity.WGCheckNeedUpdate();
        activity.WGStartSaveUpdate();
        activity.WGCheckYYBDownloaded();
        activity.InitSelfUpdateSDK();
        assertEquals(-1, activity.WGCheckYYBInstallState());
        assertTrue(logs(WePopActivity.MAINTAG).anyMatch("InitSelfUpdateSDK has inited!"::equals));
        assertFalse(logs(WePopActivity.MAINTAG).anyMatch(m -> m.contains("not inited")));
    }
}
