/*
 * Bridges Java to the native grobot library. The static initializer loads the library the first
 * time the class is used. Static native methods carry recording, voice, event reporting, account
 * lookup and callback messages across the boundary. getsInstance only logs a line, but calling it
 * forces that load early.
 */
package com.tencent.grobot.jni;

import android.util.Log;

import com.tencent.grobot.gcloud.account.MSDKAccount;

public class JNIManager {
    /**
     * Only static members are meant to be used; even reflective construction throws.
     */
    private JNIManager() {
        throw new UnsupportedOperationException("Can not create an object.");
    }

    public static synchronized void getsInstance() {
        Log.e("grobot_so", "preload.");
    }

    static {
            // A load failure is only logged, so the class still initializes; a later native call
            // then throws UnsatisfiedLinkError.
            try {
                Log.e("grobot_so", "load library!");
                System.loadLibrary("grobot");
            } catch (Throwable e) {
                Log.e("grobot_so", "load failed, ", e);
            }
    }

    public static native void startRecord();

    public static native void stopRecord(int code);

    public static native void reportEvent(String name, String extra);

    public static native void playVoice(String voice);

    public static native void stopVoice();

    public static native void onGRobotShow();

    public static native void onGRobotClose();

    public static native void reportClose();

    public static native MSDKAccount getMSDKAccount();

    public static native void statusCallback(int status);

    public static native void nbCommonCallback(String method,String msg);

    public static native void nbOpenCallback(int code,String msg);

    public static native void nbCloseCallback(int code,String msg);

    public static native void globalCallback(int code,String msg);

    public static native void nbClose(String msg);

    public static native void urlCallback(String url);

    public static native String getStringFromRemote(String key);
}
