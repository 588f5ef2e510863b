/*
 * Acts as a relay Activity: it passes a string message carried in its launch extras to a Unity
 * game object. It then relaunches the Activity registered for a fixed action with the same extras
 * and finishes itself. The single-top and reorder-to-front flags bring an existing instance
 * forward instead of stacking a new one.
 */
package com.tencent.pandora.webview;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;

import com.tencent.pandora.webview.unity.WebViewUnityBridge;
import com.unity3d.player.UnityPlayer;

public class WebViewProxyActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        try {
            // A finishing instance skips the relay, so nothing is forwarded or relaunched.
            if (isFinishing()) {
                return;
            }

            Intent intent = getIntent();
            if (intent != null) {
                Bundle extras = intent.getExtras();
                parseIntent(extras);
                Intent newIntent = new Intent("com.tencent.pandora.webview");
                if (extras != null) {
                    newIntent.putExtras(extras);
                }
                newIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                newIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                startActivity(newIntent);
                finish();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void parseIntent(Bundle extras) {
        if (extras != null) {
            Log.d("WebViewProxyActivity", "on parseIntent !");

            String funkey         = extras.getString("funkey");
            String message            = extras.getString("message");
            // The message is sent only when the bridge has a target object name and the extras
            // name a method.
            if (!Utils.isNullOrEmpty(WebViewUnityBridge.gameObjectName) && !Utils.isNullOrEmpty(funkey)) {
                UnityPlayer.UnitySendMessage(WebViewUnityBridge.gameObjectName, funkey, message);
            }
        }
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back closes this Activity and consumes the key.
        if (KeyEvent.KEYCODE_BACK == keyCode) {
            this.finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
