/*
 * File helpers for placing bundled assets on disk: getDataDir makes sure a named directory exists
 * under the app's files dir, copyAssetsFiles2SD copies an asset there unless a non-empty copy
 * already exists, and deleteRecursive clears a regular file blocking the directory path.
 */
package com.tencent.salmon;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

class Utils {

    private static final String TAG = "Utils";

    /**
     * Deletes children depth-first because File.delete fails on a non-empty directory; listFiles
     * returns null on an I/O error, and each delete result is ignored, so failures pass silently.
     */
    public static void deleteRecursive(File fileOrDirectory) {
        if (fileOrDirectory.isDirectory()) {
            File[] files = fileOrDirectory.listFiles();
            if (files != null) {
                for (File child : files) {
                    deleteRecursive(child);

                }
            }
        }

        fileOrDirectory.delete();
    }

    /**
     * Returns the path of a directory under the app's files dir, creating it if needed.
     *
     * @param dir the directory name
     * @return the absolute path, or null if the context is null
     */
    public static String getDataDir(Context ctx, String dir) {
        if (ctx == null) {
            TLog.d(TAG, "getDataDir, context is null");
            return null;
        }

        String path = ctx.getFilesDir().getAbsolutePath() + File.separator + dir;
        File pathFile = new File(path);
        // A regular file at the path is removed and replaced by a directory; the path is returned
        // even if mkdirs fails.
        if (pathFile.exists()) {
            if (!pathFile.isDirectory()) {
                Utils.deleteRecursive(pathFile);
                pathFile.mkdirs();
            }
        } else {
            pathFile.mkdirs();
        }

        return path;
    }

    /**
     * Returns an existing non-empty target untouched, so a changed asset is not recopied;
     * otherwise streams the asset in 4096-byte chunks and returns the file, or null on
     * IOException.
     */
    public static File copyAssetsFiles2SD(Context ctx, String assetStr, String sdcardStr) {
        File file = new File(sdcardStr);
        InputStream is = null;
        try {
            if (file.exists() && file.length() != 0) {
                return file;
            }
            is = ctx.getAssets().open(assetStr);

            if (!file.exists()) {
                TLog.d(TAG, "copyAssetsFiles2SD, no exist file.");
                file.getParentFile().mkdirs();
                file.createNewFile();
            } else {
                // Only a zero-length file reaches here; it is deleted and FileOutputStream then
                // creates it afresh.
                TLog.d(TAG, "copyAssetsFiles2SD, exist file error.");
                file.delete();
            }

            FileOutputStream fos = new FileOutputStream(file);
            try {
                byte[] buf = new byte[4096];
                int cnt = -1;
                while ((cnt = is.read(buf)) != -1) {
                    fos.write(buf, 0, cnt);
                }
                fos.flush();
            } finally {
                fos.close();
            }
            return file;
        } catch (IOException e) {
            TLog.e(TAG, "copyAssetesFiles2SD" + e);
            return null;
        } finally {
            // Closes the asset stream after success, an early return or an IOException alike; it
            // is null when the file already existed or opening failed.
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e2) {
                    TLog.e(TAG, "copyAssetesFiles2SD closing io failed" + e2);
                }
            }
        }
    }

    private Utils() {

    }
}
