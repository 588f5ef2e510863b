package com.tencent.grobot.core;

/**
 * Receives the results of the voice service: recognized speech and other voice events.
 */
public interface VoiceCallback {
    void onSpeechToText(int code, String result);

    void onResult(int what, String msg, Object... args);
}
