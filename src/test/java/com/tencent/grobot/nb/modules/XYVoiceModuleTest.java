/*
 * Covers XYVoiceModule in four tests. Recording start and stop depend on microphone permission,
 * and recognised text comes from the game and from GVoice. Voice messages play from a URL that is
 * cached on disk, and a download that breaks is fetched again. A MusicPlayer destroyed
 * mid-download gives back its audio focus, and text-to-speech and mute go to GVoice and the game.
 * Outgoing native calls are recorded in calls and page events in hippy(). Each voice URL is
 * answered by a Backend started inside the test. setUp clears calls after the open so each test
 * sees only its own calls.
 */
package com.tencent.grobot.nb.modules;

import static com.tencent.grobot.GRobotTestSupport.await;
import static com.tencent.grobot.GRobotTestSupport.calls;
import static com.tencent.grobot.GRobotTestSupport.hippy;
import static com.tencent.grobot.GRobotTestSupport.module;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.media.AudioManager;
import android.os.Looper;

import androidx.fragment.app.FragmentActivity;

import com.tencent.grobot.GRobot;
import com.tencent.grobot.GRobotTestSupport;
import com.tencent.grobot.GRobotTestSupport.Answer;
import com.tencent.grobot.common.ReportUtils;
import com.tencent.grobot.gcloud.GVoiceManager;
import com.tencent.grobot.media.MusicPlayer;
import com.tencent.grobot.system.Encrpyt;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import backend.Backend;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {GRobotTestSupport.ShadowJNIManager.class, GRobotTestSupport.ShadowVoiceEngine.class})
public class XYVoiceModuleTest {
    private FragmentActivity host;
    private XYVoiceModule voice;

    @Before
    public void setUp() throws Exception {
        host = GRobotTestSupport.host(FragmentActivity.class);
        // The open sets up GVoice; the page then gets its voice module from the engine.
        GRobot.showNativeView("{\"gameId\":\"g1\",\"openId\":\"o1\",\"openNB\":1}");
        voice = module(XYVoiceModule.class);
        calls.clear();
    }

    @After
    public void tearDown() {
        ReportUtils.stopReport();
    }

    private boolean called(String api) {
        // A call matches when its JSON carries "name" equal to the api.
        return calls.stream().anyMatch(c -> c.contains("\"name\":\"" + api + "\""));
    }

    /** The file the player caches the url in, made playable for the shadow player. */
    private File playable(String url) {
        // The cache path is grobot/sounds/ plus the md5 of the URL under the files dir.
        // Registering 1000 ms of media info with no preparation delay lets the shadow MediaPlayer
        // prepare that file.
        File cached = new File(host.getFilesDir(), "grobot/sounds/" + Encrpyt.md5(url));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(cached.getAbsolutePath()),
                new ShadowMediaPlayer.MediaInfo(1000, 0));
        return cached;
    }

    @Test
    public void speechReachesThePageFromGVoiceAndFromTheGame() {
        Answer denied = new Answer();
        // Without RECORD_AUDIO, start rejects with code "1". Once the main looper idles, a
        // permission request with code 100 has been made.
        voice.start(denied);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("reject {\"code\":\"1\",\"msg\":\"not microphone Authorization\"}", denied.toString());
        assertEquals(100, shadowOf(host).getLastRequestedPermission().requestCode);

        shadowOf(host.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        Answer started = new Answer();
        voice.start(started);
        assertEquals("resolve null", started.toString());
        assertTrue(called("StartRecording"));
        Answer busy = new Answer();
        // A second start while recording rejects with code "3".
        voice.start(busy);
        assertTrue(busy.toString(), busy.toString().startsWith("reject {\"code\":\"3\""));

        // Text from the game reaches the page at once. The GVoice notification reaches it only
        // after the main looper runs for 20 ms.
        GRobot.OnSpeechToText("hello", 0);
        assertTrue(hippy().contains("receiveNativeEvent[speechRecognized, {\"errCode\":\"0\",\"text\":\"hello\",\"errMsg\":\"\"}]"));
        GVoiceManager.OnGVoiceServiceNotify("{\"api\":{\"name\":\"OnStreamSpeechToText\",\"return\":"
                + "{\"code\":20481,\"filePath\":\"f\",\"result\":\"hi\"}}}");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        assertTrue(hippy().contains("receiveNativeEvent[speechRecognized, {\"errCode\":\"0\",\"text\":\"hi\",\"errMsg\":\"\"}]"));

        Answer stopped = new Answer();
        voice.stop(0, stopped);
        assertEquals("resolve null", stopped.toString());
        assertTrue(called("StopRecording"));
        Answer again = new Answer();
        // A stop with no recording running rejects with code "2".
        voice.stop(0, again);
        assertTrue(again.toString(), again.toString().startsWith("reject {\"code\":\"2\""));
    }

    @Test
    public void voiceMessagesPlayFromTheirUrlAndStop() throws Exception {
        Backend backend = Backend.start().route("/voice/a.mp3", ex -> Backend.reply(ex, 200, "audio/mpeg", "ID3"));
        try {
            String url = "https://sdk.service.example/voice/a.mp3";
            File cached = playable(url);
            Answer played = new Answer();
            voice.playVoiceMsg(url, played);
            // The download and playback run off the test thread, so the test polls until the
            // Answer settles.
            await(() -> !played.got.isEmpty());
            assertEquals("resolve null", played.toString());
            assertTrue(cached.isFile());

            Answer stopped = new Answer();
            voice.stopVoiceMsg(stopped);
            await(() -> !stopped.got.isEmpty());
            assertEquals("resolve null", stopped.toString());
        } finally {
            backend.stop();
        }
    }

    @Test
    public void aBrokenDownloadIsFetchedAgainAndDestroyReleasesAPlayerStillLoading() throws Exception {
        String url = "https://sdk.service.example/voice/b.mp3";
        File cached = playable(url);
        CountDownLatch halfSent = new CountDownLatch(1);
        // HEAD gets a full reply. GET sends headers with length 0 and two bytes, then stalls for a
        // second. Stopping the backend then cuts the body short.
        Backend broken = Backend.start().route("/voice/b.mp3", ex -> {
            if ("HEAD".equals(ex.getRequestMethod())) {
                Backend.reply(ex, 200, "audio/mpeg", "ID3");
                return;
            }
            ex.sendResponseHeaders(200, 0);
            ex.getResponseBody().write("ID".getBytes());
            ex.getResponseBody().flush();
            halfSent.countDown();
            try {
                Thread.sleep(1000);
            } catch (InterruptedException ignored) {
            }
        });
        Answer failed = new Answer();
        try {
            voice.playVoiceMsg(url, failed);
            // The latch makes sure part of the body was sent before the server is stopped.
            assertTrue(halfSent.await(10, TimeUnit.SECONDS));
        } finally {
            broken.stop();
        }
        await(() -> !failed.got.isEmpty());
        // The cut download makes playVoiceMsg reject with "url is empty or wrong".
        assertEquals("reject {\"code\":\"1\",\"msg\":\"url is empty or wrong\"}", failed.toString());

        CountDownLatch asked = new CountDownLatch(1);
        CountDownLatch answer = new CountDownLatch(1);
        Backend backend = Backend.start().route("/voice/", ex -> {
            // Only the GET for c.mp3 blocks, until answer is released. This keeps that player's
            // download running while destroy is called.
            if ("GET".equals(ex.getRequestMethod()) && ex.getRequestURI().getPath().endsWith("c.mp3")) {
                asked.countDown();
                try {
                    answer.await();
                } catch (InterruptedException ignored) {
                }
            }
            Backend.reply(ex, 200, "audio/mpeg", "ID3 whole");
        });
        try {
            Answer played = new Answer();
            voice.playVoiceMsg(url, played);
            await(() -> !played.got.isEmpty());
            // The same URL is fetched again, and the cached file now holds the whole new body
            // rather than the two bytes from before.
            assertEquals("ID3 whole", new String(Files.readAllBytes(cached.toPath())));

            String loading = "https://sdk.service.example/voice/c.mp3";
            playable(loading);
            MusicPlayer player = new MusicPlayer(host);
            player.playOnline(loading);
            assertTrue(asked.await(10, TimeUnit.SECONDS));
            player.destroy();
            // Releasing the handler after destroy lets the download finish on a player that is
            // already destroyed.
            answer.countDown();
            // The player that the running download goes on to make is released, and its focus
            // given back.
            ShadowAudioManager audio = shadowOf((AudioManager) host.getApplication().getBaseContext()
                    .getSystemService(Context.AUDIO_SERVICE));
            // The abandoned focus listener shows that the player made after the download was
            // released.
            await(() -> audio.getLastAbandonedAudioFocusListener() != null);
        } finally {
            // Counting down again in finally frees the server handler even if an assertion failed
            // before the release.
            answer.countDown();
            backend.stop();
        }
    }

    @Test
    public void speakingAndMuteGoToGVoiceAndTheGame() {
        voice.playVoice("hello there");
        // playVoice sends a TextToStreamSpeechStart with the text and a 10000 ms timeout.
        assertTrue(calls.toString(), calls.contains("voice {\"version\":1,\"type\":\"in\",\"api\":{\"name\":"
                + "\"TextToStreamSpeechStart\",\"args\":{\"text\":\"hello there\",\"nTimeoutMS\":10000}}}"));
        voice.stopVoice();
        assertTrue(called("TextToStreamSpeechStop"));

        voice.voiceWillEnterMute();
        voice.voiceDidExitMute();
        // Entering mute sends statusCallback 1 and leaving it sends 0, so they are the last two
        // calls in that order.
        assertEquals("statusCallback 0", calls.get(calls.size() - 1));
        assertEquals("statusCallback 1", calls.get(calls.size() - 2));
    }
}
