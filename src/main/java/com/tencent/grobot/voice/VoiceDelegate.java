/*
 * Checks and requests the microphone recording permission for a given context, treating any
 * release below Android 6.0 (API 23) as already granted because runtime permissions start there;
 * isAvailable reports true unconditionally.
 */
package com.tencent.grobot.voice;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.content.ContextCompat;

import com.tencent.grobot.system.Threads;

public class VoiceDelegate {

    private final Context context;

    public VoiceDelegate(Context context) {
        this.context = context;
    }

    public boolean checkVoicePermission() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) { // 如果sdk小于23（6.0）则无需请求权限
            return true;
        }
        int res = ContextCompat
                .checkSelfPermission(context, Manifest.permission.RECORD_AUDIO);
        return res == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Requests the record audio permission on the main thread
     */
    public void requestVoicePermission() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return;
        }
        // The context must be an Activity here, since the permission dialog is requested through
        // the activity; the request is then posted to the main thread.
        final Activity activity = (Activity) context;
        Threads.mainThread().post(new Runnable() {
            @Override
            public void run() {
                // The user's answer arrives in the activity's permission-result callback, tagged
                // with request code 100.
                activity.requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, 100);
            }
        });

    }

    public boolean isAvailable() {
        return true;
    }
}
