/*
 * Serves voice features to the Hippy script side: recording with speech-to-text through
 * VoiceService, playback of voice-message URLs through MusicPlayer, and text-to-speech play and
 * stop. start asks VoiceService to record with the static voiceCallback and polls it every 500 ms
 * on a scheduled executor. The polling stops when onSpeechToText fires, and that callback then
 * sends a "speechRecognized" event. Playback keeps one pending promise, which onEvent settles from
 * player events while also sending "voiceMsgStop" events. The engine context, poll timer and
 * recording flag are static, so all instances share them, and the last constructed engine receives
 * the events.
 */
package com.tencent.grobot.nb.modules;

import android.util.Log;

import com.tencent.grobot.biz.Session;
import com.tencent.grobot.biz.Sessions;
import com.tencent.grobot.biz.gcloud.GCloudSession;
import com.tencent.grobot.core.GRobotManager;
import com.tencent.grobot.core.VoiceCallback;
import com.tencent.grobot.jni.JNIManager;
import com.tencent.grobot.media.MusicPlayer;
import com.tencent.grobot.system.AppContexts;
import com.tencent.grobot.voice.VoiceService;
import com.tencent.mtt.hippy.HippyEngineContext;
import com.tencent.mtt.hippy.annotation.HippyMethod;
import com.tencent.mtt.hippy.annotation.HippyNativeModule;
import com.tencent.mtt.hippy.common.HippyMap;
import com.tencent.mtt.hippy.modules.Promise;
import com.tencent.mtt.hippy.modules.javascriptmodules.EventDispatcher;
import com.tencent.mtt.hippy.modules.nativemodules.HippyNativeModuleBase;
import com.tencent.up.nb.core.utils.TLog;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

@HippyNativeModule(name = "XYVoiceModule")
public class XYVoiceModule extends HippyNativeModuleBase implements MusicPlayer.Listener {
  static final String CLASSNAME = "XYVoiceModule";
  /**
   * Shared by all instances; created by poll and shut down only by shutdownGvoiceTimer, which runs
   * from the speech result callback.
   */
  private static ScheduledExecutorService gvoicePollTimer;
  /**
   * Static so the static voiceCallback can reach it; each constructor overwrites it, so events go
   * to the most recently created engine.
   */
  private static HippyEngineContext hippyEngineContext;
  VoiceService voiceService = null;
  /**
   * The single pending promise for voice-message playback or stop; a later assignment replaces it,
   * and the replaced promise is not settled by this class.
   */
  private Promise voicePromise = null;
  private final MusicPlayer musicPlayer;
  private boolean isPlaying;
  private String voiceUrl;
  /**
   * Static, so a recording started through one instance blocks start on every other instance until
   * stop clears it.
   */
  static boolean isRecording;
  /**
   * Set by onPause when it cuts playback short, and consumed by onResume, which then reports the
   * stop.
   */
  private boolean needSendStopPlayingSignal = false;

  private static VoiceCallback voiceCallback = new VoiceCallback() {
    @Override
    public void onSpeechToText(int code, String result) {
      Log.e("voice", "onSpeechToText result  = " + result);
      // Recognition has produced its result, so polling VoiceService is no longer needed.
      XYVoiceModule.shutdownGvoiceTimer();
      HippyMap tempMap = new HippyMap();
      tempMap.pushString("errCode", String.valueOf(code));
      tempMap.pushString("text", result);
      tempMap.pushString("errMsg", "");
      hippyEngineContext.getModuleManager().getJavaScriptModule(EventDispatcher.class).receiveNativeEvent("speechRecognized", tempMap);
    }

    @Override
    public void onResult(int what, String msg, Object... args) {

    }
  };

  @Override
  public void onEvent(int event) {
    // Events 0 to 3 reject the pending play promise. Event 4 marks playback as started and
    // resolves it. Event 5 ends playback and sends voiceMsgStop with errCode 0. Event 6 is a stop.
    switch (event) {
      case 0:
      case 1:
      case 2:
      case 3:
        isPlaying = false;
        // voiceError splits these codes: 0 and 2 reject as a bad URL, while 1 and 3 reject as a
        // play failure and also send a voiceMsgStop event.
        XYVoiceModule.this.voiceError(event);
        break;
      case 4:
        isPlaying = true;
        XYVoiceModule.this.voiceReady();
        break;
      case 5:
        isPlaying = false;
        XYVoiceModule.this.voiceMsg(voiceUrl, 0, "");
        break;
      case 6:
        isPlaying = false;
        XYVoiceModule.this.voiceReady();
        break;
      default:
        break;
    }
  }

  public XYVoiceModule(HippyEngineContext hippyEngineContext) {
    super(hippyEngineContext);
    XYVoiceModule.hippyEngineContext = hippyEngineContext;
    musicPlayer = new MusicPlayer(AppContexts.host());
    // Registers this instance to receive MusicPlayer events, which drive onEvent and therefore
    // every playback promise.
    musicPlayer.listener(this);
  }

  @HippyMethod(name = "start")
  public void start(Promise promise){
    // A second start while recording is rejected with code "3" and leaves the running recording
    // untouched.
    if(isRecording == true) {

      if (promise != null) {
        HippyMap hippyMap = new HippyMap();
        hippyMap.pushString("code", "3");
        hippyMap.pushString("msg", "now is recoding");
        promise.reject(hippyMap);
      }

      return ;
    }

    Log.e("voice", "start");
    if (voiceService == null) {
      // The service is looked up by its simple class name and cached in the field; stop depends on
      // this field having been set.
      voiceService = (VoiceService) GRobotManager.getInstance().getServices(VoiceService.class.getSimpleName());
    }
    // A false return from startRecode is reported to the caller as missing microphone
    // authorization, with code "1".
    isRecording = voiceService.startRecode(voiceCallback);
    if (isRecording) {
      poll();
      promise.resolve(null);
    } else {
      HippyMap hippyMap = new HippyMap();
      hippyMap.pushString("code", "1");
      hippyMap.pushString("msg", "not microphone Authorization");
      promise.reject(hippyMap);
    }
  }

  private void poll() {
    if (gvoicePollTimer == null) {
      gvoicePollTimer = Executors.newSingleThreadScheduledExecutor();
    }
    // Each call adds another 500 ms periodic task, starting at once, to the existing executor, and
    // these tasks stop only when shutdownGvoiceTimer shuts the executor down.
    gvoicePollTimer.scheduleAtFixedRate(new Runnable() {
      @Override
      public void run() {
        voiceService.pollVoice();
      }
    }, 0, 500, TimeUnit.MILLISECONDS);
  }

  private static void shutdownGvoiceTimer() {
    if (gvoicePollTimer != null) {
      gvoicePollTimer.shutdown();
      // Clearing the field lets the next poll create a fresh executor, because a shut-down
      // executor cannot accept new tasks.
      gvoicePollTimer = null;
    }
  }

  @HippyMethod(name = "stop")
  public void stop(int type, Promise promise){
    Log.e("voice", "stop");

    if(voiceService != null) {

      // stopRecord runs even when nothing is recording. The poll timer is not stopped here; it
      // keeps running until the speech result arrives.
      voiceService.stopRecord(type);
      if(isRecording == true) {

        promise.resolve(null);
        isRecording = false;
      } else {

        if (promise != null) {

          HippyMap hippyMap = new HippyMap();
          hippyMap.pushString("code", "2");
          hippyMap.pushString("msg", "voice is not recoding");
          promise.reject(hippyMap);
        }

        return;
      }

    } else {

      // No service means start never obtained one, so the flag is cleared and the call rejected
      // with code "1".
      isRecording = false;

      HippyMap hippyMap = new HippyMap();
      hippyMap.pushString("code", "1");
      hippyMap.pushString("msg", "voice Service not ready");
      promise.reject(hippyMap);
    }

  }

  @HippyMethod(name = "playVoiceMsg")
  public void playVoiceMsg(String url, Promise promise) {
    TLog.d("voice", "playVoice msg = " + url);
    // The promise is settled later by onEvent: resolved once playback starts (event 4) or rejected
    // on events 0 to 3.
    voicePromise = promise;
    voiceUrl = url;
    musicPlayer.playOnline(url);
  }

  @HippyMethod(name = "stopVoiceMsg")
  public void stopVoiceMsg(Promise promise) {
    TLog.d("voice","stopVoice");
    // Any earlier pending promise is settled now. The new promise is settled when the player
    // reports the stop through onEvent.
    voiceReady();
    voicePromise = promise;
    musicPlayer.stop();
    isPlaying = false;
  }

  @HippyMethod(name = "playVoice")
  public void playVoice(String reply) {


    if (voiceService == null) {
      voiceService = (VoiceService) GRobotManager.getInstance().getServices(VoiceService.class.getSimpleName());
    }

    // Only a GCloudSession supplies a voice type; otherwise the empty string is passed to
    // playVoice.
    String voiceType = "";
    Session session = Sessions.get("current_session");
    if(session instanceof GCloudSession) {
      voiceType = ((GCloudSession)session).voiceType();
    }

    voiceService.playVoice(reply, voiceType);

  }

  @HippyMethod(name = "stopVoice")
  public void stopVoice() {

    if (voiceService == null) {
      voiceService = (VoiceService) GRobotManager.getInstance().getServices(VoiceService.class.getSimpleName());
    }

    voiceService.stopVoice();

  }

  @HippyMethod(name = "voiceWillEnterMute")
  public void voiceWillEnterMute(){
    JNIManager.statusCallback(1);
  }

  @HippyMethod(name ="voiceDidExitMute")
  public void voiceDidExitMute(){
    JNIManager.statusCallback(0);
  }

  /**
   * 当前activity进入后台时 调用
   */
  public void onPause() {
    // Playback cut by the app going to the background sends no stop event now; the flag defers it
    // to onResume.
    if(isPlaying) {
      musicPlayer.stop();
      isPlaying = false;
      needSendStopPlayingSignal = true;
    }
  }
  /**
   * 当前activity恢复到前台时调用
   */
  public void onResume() {
    if (needSendStopPlayingSignal) {
      // Reports the interrupted playback with errCode 3000, which differs from 0 for a normal end
      // and -1 for a play failure.
      voiceMsg(voiceUrl, 3000, "");
      needSendStopPlayingSignal = false;
    }
  }

  /**
   * Does nothing, not even send an event, when no promise is pending. The field is cleared before
   * the promise is rejected, so each promise is settled only once.
   */
  private void voiceError(int play_error_code) {
    if (voicePromise != null) {
      Promise p = voicePromise;
      voicePromise = null;
      HippyMap hippyMap = new HippyMap();
      if(play_error_code == 0 || play_error_code == 2) {
        hippyMap.pushString("code", "1");
        hippyMap.pushString("msg", "url is empty or wrong");
        p.reject(hippyMap);
      } else {
        hippyMap.pushString("code", "2");
        hippyMap.pushString("msg", "play failed");
        p.reject(hippyMap);
        voiceMsg(voiceUrl, -1, "");
      }

    }
  }

  /**
   * Clearing the field before resolving means a later event or stopVoiceMsg cannot settle the same
   * promise twice.
   */
  private void voiceReady() {

    if (voicePromise != null) {

      Promise p = voicePromise;
      voicePromise = null;
      p.resolve(null);
    }

  }

  /**
   * Sends the "voiceMsgStop" event with errCode converted to a string, through the engine stored
   * by the last constructor.
   */
  private void voiceMsg(String url, int errCode, String errMsg) {
    HippyMap urlMap = new HippyMap();
    urlMap.pushString("errCode", String.valueOf(errCode));
    urlMap.pushString("url", url);
    urlMap.pushString("errMsg", errMsg);
    hippyEngineContext.getModuleManager().getJavaScriptModule(EventDispatcher.class).receiveNativeEvent("voiceMsgStop", urlMap);
  }

}
