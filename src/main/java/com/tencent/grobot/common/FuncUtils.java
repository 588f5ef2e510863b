/*
 * Static UI helpers for the host app: reading the host context and preferences, sending UI reports
 * to the game, hiding the navigation bar and keyboard, reading screen orientation and turning URL
 * queries into JSON. Methods without a context argument resolve one through AppContexts; the
 * others act on the activity passed in.
 */
package com.tencent.grobot.common;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.view.Surface;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.tencent.grobot.jni.JNIManager;
import com.tencent.grobot.system.AppContexts;
import com.tencent.up.nb.core.utils.TLog;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Helpers shared by the activities, dialogs and modules.
 */
public class FuncUtils {
    private static final String TAG = "FuncUtils";

    public static Context getContext() {
        return AppContexts.host();
    }

    /**
     * UI report, e.g. {"eventType":"1003","itemId":"7002"}, to the game's report call.
     */
    public static void reportLog(String json) {
        JNIManager.reportEvent("", json);
    }

    public static void hideVirtualNavigation(Activity activity) {
        // Sticky immersive mode hides the bars and shows them only briefly after an edge swipe;
        // the LAYOUT flags lay content out as if the bars were gone, so it does not jump when they
        // reappear.
        activity.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    }

    public static SharedPreferences getSharedPreferences(Context context) {
        return context.getSharedPreferences(Const.PREFERENCE_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Hides the keyboard of the NB activity, or of the host activity without one.
     */
    public static void hideSoftkeyboard() {
        // Falls back to the host activity when no core context is registered; anything that is not
        // an Activity has no window to take a token from.
        Context context = AppContexts.get(AppContexts.TYPE_CORE);
        if (context == null) {
            context = AppContexts.hostActivity();
        }
        if (!(context instanceof Activity)) {
            return;
        }
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        // peekDecorView returns null rather than creating a decor view when the window has none
        // yet.
        View decor = ((Activity) context).getWindow().peekDecorView();
        if (imm != null && decor != null) {
            imm.hideSoftInputFromWindow(decor.getWindowToken(), 0);
        }
    }

    public static void noFocus(Activity activity) {
        View focus = activity.getCurrentFocus();
        if (focus != null) {
            focus.clearFocus();
        }
    }

    /**
     * The activity's current orientation as an ActivityInfo.SCREEN_ORIENTATION_* value.
     */
    public static int getOrientation(Activity activity) {
        int rotation = activity.getWindowManager().getDefaultDisplay().getRotation();
        // For example, a landscape activity at ROTATION_270 yields
        // SCREEN_ORIENTATION_REVERSE_LANDSCAPE, and at ROTATION_90 it yields
        // SCREEN_ORIENTATION_LANDSCAPE.
        boolean reverse = rotation == Surface.ROTATION_180 || rotation == Surface.ROTATION_270;
        if (activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            return reverse ? ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
        }
        return reverse ? ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
    }

    /**
     * The query parameters of a URL as a JSON object; null when it has none.
     */
    public static JSONObject parseUrlData(String url) {
        Uri uri = Uri.parse(url);
        // A query of x=1&y=2 gives {"x":"1","y":"2"}, and a URL with no query gives null.
        if (uri.getQuery() == null) {
            return null;
        }
        JSONObject result = new JSONObject();
        try {
            for (String name : uri.getQueryParameterNames()) {
                // getQueryParameter returns only the first value, so a repeated name keeps its
                // first occurrence; opaque URIs make getQueryParameterNames throw
                // UnsupportedOperationException, which ends in null.
                result.put(name, uri.getQueryParameter(name));
            }
        } catch (JSONException | UnsupportedOperationException e) {
            TLog.d(TAG, "parseUrlData failed, ex=" + e);
            return null;
        }
        return result;
    }
}
