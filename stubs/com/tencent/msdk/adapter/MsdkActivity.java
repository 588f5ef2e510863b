// Stand-in for MSDK's Unity activity (com.tencent.msdk.adapter.MsdkActivity, over Unity's
// UnityPlayerActivity): it creates the player view, makes this the current activity (Unity's and
// MSDKEnv's) and shows it.
package com.tencent.msdk.adapter;

import android.app.Activity;
import android.os.Bundle;

import com.tencent.msdk.framework.MSDKEnv;
import com.unity3d.player.UnityPlayer;

public class MsdkActivity extends Activity {
    protected UnityPlayer mUnityPlayer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mUnityPlayer = new UnityPlayer(this);
        UnityPlayer.currentActivity = this;
        MSDKEnv.getInstance().currentActivity = this;
        setContentView(mUnityPlayer);
        mUnityPlayer.requestFocus();
    }
}
