/*
 * Copies one file from the APK's PlatformAssets/Android folder to the same relative path under
 * Ifs/PlatformAssets/Android in the app's external files folder. The fields read the current Unity
 * activity when the object is built, so the object must be created after that activity exists.
 */
package com.tencent.tmgp.WePop;

import android.content.res.AssetManager;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public class CopyFileToCache {
    /**
     * One 8 MiB buffer per instance is reused by every CopyOne call, so one instance should not
     * copy on two threads at once.
     */
    private byte[] buffer = new byte[1024*1024*8];
    private AssetManager assetMgr = UnityPlayer.currentActivity.getAssets();
    private String externalPath = UnityPlayer.currentActivity.getExternalFilesDir("").getAbsolutePath() + "/Ifs/PlatformAssets/Android/";

    public boolean CopyOne(String fileName) {
        InputStream inputStream = null;
        OutputStream fileout = null;
        boolean result = false;

        try {
            inputStream = assetMgr.open("PlatformAssets/Android/"+ fileName);
            // FileOutputStream creates no folders, so the target folder is made first.
            new File(externalPath + fileName).getParentFile().mkdirs();
            fileout = new FileOutputStream(externalPath + fileName);
            int offset = 0;
            while ((offset = inputStream.read(buffer)) != -1) {
                fileout.write(buffer,0,offset);
            }
            result = true;
        } catch (Exception e) {
            Log.e("WePop", "[CopyFileToCache][java] Exception: " + e.toString());
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (Exception ignored) { }
            }
            if (fileout != null) {
                try {
                    fileout.close();
                } catch (Exception ignored) { }
            }
        }

        // True only when the whole file was read and written; any exception returns false and may
        // leave a partial file behind.
        return result;
    }
}
