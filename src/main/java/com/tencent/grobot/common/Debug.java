/*
 * Stores four debug switches (NB, local, log and new activity) as booleans in the SDK's shared
 * preferences, opened through the host application context. debug() parses a command string and
 * sends it to one setter. Each getter reads the stored value on every call and returns false when
 * nothing was stored, so a switch persists across restarts until it is written again.
 */
package com.tencent.grobot.common;

import android.content.SharedPreferences;

import com.tencent.grobot.system.AppContexts;

public class Debug {

    public static final String DEBUG_NEWACTIVITY_KEY = "DEBUG_NEWACTIVITY_KEY";
    public static final String DEBUG_LOG_KEY = "DEBUG_LOG_KEY";
    public static final String DEBUG_LOCAL_KEY = "DEBUG_LOCAL_KEY";
    public static final String DEBUG_NB_KEY = "DEBUG_NB_KEY";

    /**
     * @param key e.g. xydebug:nb:disable
     */
    public static void debug(final String key) {
        // Only three colon-separated parts starting with the literal xydebug are accepted.
        // xydebug:log:enable sets the log switch true, and xydebug:log:on sets it false, because
        // anything other than enable disables. xydebug:log, or an unknown middle part, changes
        // nothing.
        String[] keys = key.split(":");
        if (keys.length != 3) {
            return;
        }

        if (!keys[0].equals("xydebug")) {
            return;
        }

        if (keys[1].equals("nb")) {
            Debug.setNBDebug(keys[2].equals("enable"));
        } else if (keys[1].equals("local")) {
            Debug.setLocalDebug(keys[2].equals("enable"));
        } else if (keys[1].equals("log")) {
            Debug.setLog(keys[2].equals("enable"));
        } else if (keys[1].equals("newact")) {
            Debug.setNewActivityDebug(keys[2].equals("enable"));
        }

    }

    public static void setNBDebug(boolean enable) {
        SharedPreferences sharePerfs = FuncUtils.getSharedPreferences(AppContexts.host());
        // commit() writes synchronously before returning, so a getter called right after sees the
        // new value.
        sharePerfs.edit().putBoolean(DEBUG_NB_KEY, enable).commit();
    }

    public static void setLocalDebug(boolean enable) {
        SharedPreferences sharePerfs = FuncUtils.getSharedPreferences(AppContexts.host());
        sharePerfs.edit().putBoolean(DEBUG_LOCAL_KEY, enable).commit();
    }

    public static void setLog(boolean enable) {
        SharedPreferences sharePerfs = FuncUtils.getSharedPreferences(AppContexts.host());
        sharePerfs.edit().putBoolean(DEBUG_LOG_KEY, enable).commit();
    }

    public static void setNewActivityDebug(boolean enable) {
        SharedPreferences sharePerfs = FuncUtils.getSharedPreferences(AppContexts.host());
        sharePerfs.edit().putBoolean(DEBUG_NEWACTIVITY_KEY, enable).commit();
    }

    public static boolean isNBDebug() {
        SharedPreferences sharePerfs = FuncUtils.getSharedPreferences(AppContexts.host());
        return sharePerfs.getBoolean(DEBUG_NB_KEY, false);
    }

    public static boolean isLocalDebug() {
        SharedPreferences sharePerfs = FuncUtils.getSharedPreferences(AppContexts.host());
        return sharePerfs.getBoolean(DEBUG_LOCAL_KEY, false);
    }

    public static boolean isLog() {
        SharedPreferences sharePerfs = FuncUtils.getSharedPreferences(AppContexts.host());
        return sharePerfs.getBoolean(DEBUG_LOG_KEY, false);
    }

    public static boolean isNewActivityDebug() {
        SharedPreferences sharePerfs = FuncUtils.getSharedPreferences(AppContexts.host());
        return sharePerfs.getBoolean(DEBUG_NEWACTIVITY_KEY, false);
    }

}
