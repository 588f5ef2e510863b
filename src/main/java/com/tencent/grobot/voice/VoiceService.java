/*
 * Service facade that forwards each voice call to a GVoiceManager held as a VoiceManager, and
 * remembers the callback of the latest recording so speech-to-text results delivered through
 * onSpeechToText reach it.
 */
package com.tencent.grobot.voice;

import android.content.Context;

import com.tencent.grobot.core.IService;
import com.tencent.grobot.core.VoiceCallback;
import com.tencent.grobot.gcloud.GVoiceManager;
import com.tencent.grobot.jni.VoiceEngine;

public class VoiceService implements IService{

    VoiceManager voiceManager = new GVoiceManager();

    /**
     * The callback of the last recording started; the game's own recognition results reach it too.
     */
    private VoiceCallback voiceCallback;

    /**
     * 关闭语音
     */
    public static void onDestroy() {
        // Static, so it shuts the native voice engine down through VoiceEngine without needing a
        // service instance.
        VoiceEngine.disableGVoice();
    }

    public VoiceService() {
    }

    public void initVoice(Context context, String uin) {
        voiceManager.initVoice(context, uin);
    }

    /**
     * 开始语音转文字
     */
    public boolean startRecode(VoiceCallback voiceCallback) {
       // Stored before the recording starts so results arriving later go to this callback;
       // starting a newer recording replaces it.
       this.voiceCallback = voiceCallback;
       return voiceManager.startRecord(voiceCallback);
    }

    /**
     * 停止语音转文字
     */
    public boolean stopRecord(int act) {
        return voiceManager.stopRecord(act);
    }

    public boolean isVoiceEnable() {
       return voiceManager.isVoiceEnabled();
    }

    public void onSpeechToText(int errCode, String msg) {
        // Results that arrive before any recording was started are dropped.
        if (voiceCallback != null) {
            voiceCallback.onSpeechToText(errCode, msg);
        }
    }

    public void pollVoice() {
        voiceManager.pollVoice();
    }

    public void playVoice(String text, String lang) {
        voiceManager.playVoice(text, lang);
    }

    public void stopVoice() {
        voiceManager.stopVoice();
    }
}
