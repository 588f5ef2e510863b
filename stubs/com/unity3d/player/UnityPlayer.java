// Stand-in for Unity's player view (com.unity3d.player.UnityPlayer): the engine is not here.
// It is the game's surface and the message channel to C#; each UnitySendMessage is logged under
// the tag "UnityPlayer" as object.method(argument), so a run can read what the game was sent.
package com.unity3d.player;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.widget.FrameLayout;

public class UnityPlayer extends FrameLayout {
    public static final String TAG = "UnityPlayer";
    public static Activity currentActivity;

    public UnityPlayer(Context context) {
        super(context);
    }

    public static void UnitySendMessage(String gameObject, String method, String arg) {
        Log.i(TAG, gameObject + "." + method + "(" + arg + ")");
    }
}
