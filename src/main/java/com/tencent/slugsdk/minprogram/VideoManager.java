/*
 * Ties an Activity to lifecycle broadcasts: the constructor captures the activity's decor view, a
 * RelativeLayout found in it by id and the display density, then registers a LocalReceiver for the
 * action broadcast.local.action. The receiver acts only on broadcasts whose curActivityName extra
 * equals this activity's toString(). It maps the lifecycle extra values onRestart, onStop,
 * onDestroy and onBackPressed onto reStart, stop and finish. Player events come back through
 * onSwitchModeCallback and onViewFinishCallback, which VideoPlayerCallbackAdapter calls. Any
 * exception during setup or dispatch is logged and swallowed, so a partly initialised instance can
 * exist.
 */
package com.tencent.slugsdk.minprogram;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.tencent.slugsdk.util.SlugLog;

public class VideoManager {
    private final static String TAG = "VideoManager";

    private Activity ctx;
    private int requestedOrientation;
    private float scale;
    private RelativeLayout viewGroup;
    private ViewGroup decorView;

    private int margin;

    private FrameLayout.LayoutParams fullLayoutParams;
    private FrameLayout.LayoutParams layoutParams;

    private boolean initFullScreen;

    private boolean curfullScreen;

    private VideoPlayerView nativeVideoView = null;

    private LocalBroadcastManager localBroadcastManager;

    /**
     * The outer instance that the receiver dispatches lifecycle calls to, set as soon as the
     * object is created.
     */
    private VideoManager videoManager = this;

    private LocalReceiver localReceiver;

    public VideoManager(Activity context){
        try {
            SlugLog.i(TAG,"init VideoManager margin:" + margin);
            this.ctx = context;
            // Gives null if the decor view has no descendant with this id; the assignment casts
            // the result to RelativeLayout, so a view of another type throws and skips the rest of
            // the setup, including registering the receiver.
            this.viewGroup = context.getWindow().getDecorView().findViewById(2);
            this.margin = 0;
            this.decorView = (ViewGroup) context.getWindow().getDecorView();
            // Pixels per density-independent pixel, for example 3.0 on a 480 dpi screen.
            this.scale = context.getResources().getDisplayMetrics().density;

            attachBroadCastReceiver();
        }
        catch (Exception e){
            SlugLog.e(TAG,e);
        }
    }
    /**
     * Builds a fresh manager on every call, and each one registers its own receiver, so two calls
     * for one activity answer each broadcast twice.
     */
    public static VideoManager getVideManager(Activity activity){
        return new VideoManager(activity);
    }

    private void attachBroadCastReceiver(){
        try {
            SlugLog.i(TAG,"start attachBroadCastReceiver");
            this.localBroadcastManager = LocalBroadcastManager.getInstance(ctx);
            this.localReceiver = new LocalReceiver();
            // This action must match the one onReceive checks; only senders using
            // LocalBroadcastManager in this process reach it.
            IntentFilter intentFilter = new IntentFilter("broadcast.local.action");
            this.localBroadcastManager.registerReceiver(this.localReceiver, intentFilter);
        }
        catch (Exception e){
            SlugLog.e(TAG,e);
        }
    }
    public boolean resize(int left, int top, int width, int height){
        return false;
    }

    public boolean isSupport(){
        return false;
    }

    public boolean play(final String path, final String title, final int left, final int top, final int width, final int height, final boolean fullScreen){
        return false;
    }

    public void orienChanged(final int orientation){

    }

    public void finish(){

    }

    public void stop(){

    }

    public void reStart(){

    }

    private class LocalReceiver extends BroadcastReceiver{

        @Override
        public void onReceive(Context context, Intent intent) {

            try {
                SlugLog.i(TAG, "start LocalReceiver onReceive");
                if (intent.getAction().equals("broadcast.local.action")) {
                    String curActivity = intent.getStringExtra("curActivityName");
                    SlugLog.i(TAG, "LocalReceiver curactivity:" + ctx.toString() + ";intent activity:" + curActivity);
                    // Matching on toString() keeps broadcasts meant for other activities from
                    // driving this manager; the sender must put the same string in
                    // curActivityName. A missing extra or action throws here and is only logged.
                    if (curActivity.equals(ctx.toString())) {
                        String ls = intent.getStringExtra("lifecycle");
                        SlugLog.i(TAG, "LocalReceiver lifecycle:" + ls);
                        // A missing lifecycle extra makes the switch throw, which the catch logs;
                        // values outside these four match no case and do nothing.
                        switch (ls) {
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
                            case "onDestroy":
                                if (videoManager != null) {
                                    videoManager.finish();
                                }
                                // Unregistering after onDestroy stops further broadcasts from
                                // reaching this manager, whereas onBackPressed calls finish but
                                // keeps the receiver registered.
                                localBroadcastManager.unregisterReceiver(localReceiver);
                                break;
                            case "onBackPressed":
                                if (videoManager != null) {
                                    videoManager.finish();
                                }
                                break;
                        }
                    }
                }
            }
            catch (Exception e){
                SlugLog.e(TAG,e);
            }
        }
    }

    /**
     * Called through VideoPlayerCallbackAdapter when the player switches between full-screen and
     * normal mode.
     */
    final void onSwitchModeCallback(boolean fullScreen){

    }

    final void onViewFinishCallback(){

    }
}
