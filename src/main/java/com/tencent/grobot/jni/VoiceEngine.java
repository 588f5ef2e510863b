/*
 * Hands out one lazily created instance and declares static native voice calls. Because those
 * calls are static, they can be made without the instance.
 */
package com.tencent.grobot.jni;

public class VoiceEngine {
    public static VoiceEngine sInstance;

    /**
     * Synchronized, so concurrent first calls create only one instance.
     */
    public static synchronized VoiceEngine getInstance() {
        if (sInstance == null) {
            sInstance = new VoiceEngine();
        }
        return sInstance;
    }

    public static native void handleActionAsync(String s);

    public static native String handleActionSync(String s);

    public static native void enableGVoice();

    public static native void disableGVoice();

    public static native boolean isGVoiceExist();

}
