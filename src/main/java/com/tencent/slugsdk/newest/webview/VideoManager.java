/*
 * Routes lifecycle events of one Activity to this class's playback methods. The constructor
 * records the activity, its window's decor view and the screen density, then registers a receiver
 * with LocalBroadcastManager for the "broadcast.local.action" action. Broadcasts naming this
 * activity are mapped to reStart, stop or finish, and the onDestroy broadcast also unregisters the
 * receiver. getVideManager builds a fresh instance, and with it a fresh receiver, on every call.
 * VideoManagerCallback calls back into the package-private onSwitchModeCallback and
 * onViewFinishCallback.
 */
package com.tencent.slugsdk.newest.webview;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.tencent.slugsdk.util.SlugLog;

public class VideoManager {
    private static final String TAG = "VideoManager";

    private Activity ctx = null;
    private SlugLayout viewGroup = null;
    private ViewGroup decorView = null;
    private int margin;
    private VideoPlayerView nativeVideoView = null;
    private VideoManager videoManager = this;
    private FrameLayout.LayoutParams layoutParams = null;
    private FrameLayout.LayoutParams fullLayoutParams = null;
    /**
     * Display density from the resources, e.g. 2.0 when one dp spans two pixels.
     */
    private float scale = 0;
    private int requestedOrientation;
    private LocalBroadcastManager localBroadcastManager = null;
    private LocalReceiver localReceiver = null;
    private boolean curfullScreen = false;
    private boolean initFullScreen = false;
    public VideoManager(Activity context, SlugLayout view, int margin){
        try {
            SlugLog.i(TAG, "init VideoManager margin:" + margin);
            this.ctx = context;
            this.viewGroup = view;
            this.margin = 0;
            // Root view of the activity's window.
            this.decorView = (ViewGroup) ctx.getWindow().getDecorView();
            Resources r = context.getResources();
            scale = r.getDisplayMetrics().density;
            // Registration happens here, so the receiver is live as soon as the instance exists; a
            // failure anywhere above is only logged and leaves the fields set so far.
            attachBroadCastReceiver();
        }catch (Exception e){
            SlugLog.e(TAG,e);
        }
    }
    /**
     * Each call registers another receiver, which stays until an onDestroy broadcast for its
     * activity arrives.
     */
    public static VideoManager getVideManager(Activity context,SlugLayout view,int margin){
        return new VideoManager(context,view,margin);
    }

    private void attachBroadCastReceiver(){
        try {
            SlugLog.i(TAG, "start attachBroadCastReceiver");
            localBroadcastManager = LocalBroadcastManager.getInstance(ctx);
            localReceiver = new LocalReceiver();
            // The filter action must match the string checked again in onReceive.
            IntentFilter intentFilter = new IntentFilter("broadcast.local.action");
            localBroadcastManager.registerReceiver(localReceiver, intentFilter);
        }catch (Exception e){
            SlugLog.e(TAG,e);
        }
    }
    /**
     * Inner class so it can reach the outer instance's activity, manager and broadcast manager.
     */
    private class LocalReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                SlugLog.i(TAG, "start LocalReceiver onReceive");
                String action = intent.getAction();
                if (action.equals("broadcast.local.action")) {
                    // A missing curActivityName or lifecycle extra throws on use; the catch logs
                    // it and the broadcast is dropped.
                    String curActivityName = intent.getStringExtra("curActivityName");
                    SlugLog.i(TAG, "LocalReceiver curactivity:" + ctx.toString() + ";intent activity:" + curActivityName);
                    // Local broadcasts reach every registered receiver, so the activity's
                    // toString() form is the match key and events for other activities are
                    // ignored.
                    if (curActivityName.equals(ctx.toString())) {
                        String lifecycle = intent.getStringExtra("lifecycle");
                        SlugLog.i(TAG, "LocalReceiver lifecycle:" + lifecycle);
                        // Lifecycle values other than these four leave the switch with no effect.
                        switch (lifecycle) {
                            case "onRestart":
                                if (videoManager != null) {
                                    videoManager.reStart();
                                }
                                break;
                            case "onStop":
                                if (videoManager != null) {
                                    videoManager.stop();
                                }
                                break;
                            case "onBackPressed":
                                if (videoManager != null) {
                                    videoManager.finish();
                                }
                                break;
                            case "onDestroy":
                                if (videoManager != null) {
                                    videoManager.finish();
                                }
                                // After this the instance gets no more lifecycle events.
                                localBroadcastManager.unregisterReceiver(localReceiver);
                                break;
                        }
                    }
                }
            }catch (Exception e){
                SlugLog.e(TAG,e);
            }
        }

    }
    public boolean play(String url,String userdefn,int x,int y,int w, int h,boolean fullScreen){
        return false;
    }

    public boolean resize(int x,int y,int w, int h){
        return false;
    }
    public boolean isSupport() {
        return false;
    }
    public void orienChanged(int reqOrien) {

    }
    final void onSwitchModeCallback(boolean fullScreen) {

    }
    final void onViewFinishCallback() {

    }
    public void finish() {

    }

    public void stop() {

    }

    public void reStart() {

    }
}
