/*
 * Stores strings in the private "gsdk_prefs" SharedPreferences file through shared static state:
 * init opens the file, openEditor creates the editor, putString stages values and commitEdits
 * writes them, in that order, while getString reads straight from the file.
 */
package com.tencent.gsdk.api;

import android.content.Context;
import android.content.SharedPreferences;

import com.tencent.gsdk.utils.LogHelper;
import com.tencent.gsdk.utils.Logger;

/**
 * 基于SharedPreferences的数据存储
 *
 * @hide
 */
public class PreferenceHelper {

    private static SharedPreferences.Editor editor;
    private static SharedPreferences prefs = null;

    public static void init(Context context) {
        if (context == null) {
            LogHelper.Impl.logError("context can not be null");
            return;
        }
        prefs = context.getSharedPreferences("gsdk_prefs", Context.MODE_PRIVATE);
    }

    public static void openEditor() {
        if (prefs == null) {
            LogHelper.Impl.logError("SwitchPreference has not initialized yet");
            return;
        }
        // A fresh editor replaces any previous one, so edits staged on the old editor but not yet
        // committed are lost.
        editor = prefs.edit();
    }

    public static void putString(Context ctx, String groupKey, String key, String value) {
        if (key == null) {
            return;
        }
        editor.putString(key, value);
    }

    public static void commitEdits() {
        if (editor == null) {
            LogHelper.Impl.logError("Please call edit() first");
            return;
        }
        // commit writes synchronously and blocks until the file is saved.
        editor.commit();
    }

    public static String getString(Context ctx, String groupKey, String key) {
        if (key == null) {
            return "NULL";
        }
        // "NULL" is the marker returned for a null key, a missing key or a failed read.
        String value = "NULL";
        try {
            value = prefs.getString(key, "NULL");
            Logger.d(key + " value is " + value);
        } catch (Exception e) {
            Logger.e("getStringPreferences error:" + e.getMessage());
        }
        return value;
    }

}
