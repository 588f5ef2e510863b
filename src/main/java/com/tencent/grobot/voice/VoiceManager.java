/*
 * Abstract contract for voice features (text playback, polling, stopping, and speech recording
 * with a result callback); VoiceService drives a GVoiceManager implementation through it.
 */
package com.tencent.grobot.voice;

import android.content.Context;

import com.tencent.grobot.core.VoiceCallback;

public abstract class VoiceManager {
    public abstract void initVoice(Context context, String uin);
    public abstract void playVoice(String text, String lang);
    public abstract void pollVoice();
    public abstract void stopVoice();
    public abstract boolean isVoiceEnabled();
    public abstract boolean startRecord(VoiceCallback voiceCallback);
    public abstract boolean stopRecord(int act);
}
