/*
 * Ties the host app's lifecycle callbacks to GRobot. onCreate hands the activity to GRobot, and
 * the first onResume schedules a one-off preload three seconds later on the main thread. Each
 * resume or pause is forwarded to LifeCycle. Permission results go to every registered Hippy
 * package that is an XYExtendPackages, and the remaining callbacks do nothing.
 */
package com.tencent.grobot.gcloud;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.tencent.gcloud.plugin.GCloudAppLifecycleObserver;
import com.tencent.grobot.GRobot;
import com.tencent.grobot.nb.engine.XYExtendPackages;
import com.tencent.grobot.system.LifeCycle;
import com.tencent.grobot.system.Threads;
import com.tencent.mtt.hippy.HippyAPIProvider;
import com.tencent.up.nb.core.utils.GlobalUtil;
import com.tencent.up.nb.core.utils.TLog;

/**
 * 监听生命周期
 */
public class GRobotLifecycleListener extends GCloudAppLifecycleObserver {

    private final static String TAG = "GRobotLifecycleListener";
    /**
     * Set on the first onResume, so later resumes, such as a return from background, do not queue
     * another preload.
     */
    private boolean hasPreload = false;

    @Override
    public void onCreate(Activity activity, Bundle savedInstanceState) {
        GRobot.setActivity(activity);
        // A null activity is logged as "empty" rather than dereferenced; GRobot still receives the
        // null.
        final String clsName = activity != null ? activity.getClass().getName() : "empty";
        TLog.d(TAG,"onCreate2 activity:"+clsName);
    }

    @Override
    public void onResume() {
        if (!hasPreload) {
            // 首次 resume 后延迟 3 秒预加载
            Threads.mainThread().postDelayed(new Runnable() {
                @Override
                public void run() {
                    TLog.d(TAG, "onResume, do Preloading.");
                    GRobot.preload();
                }
            }, 3 * 1000);
            hasPreload = true;
        }
        LifeCycle.resume(true);
    }

    @Override
    public void onPause() {
        LifeCycle.pause(true);
    }

    @Override
    public void onStart() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
    }

    @Override
    public void onDestroy() {
    }

    @Override
    public void onStop() {
    }

    @Override
    public void onRestart() {
    }

    @Override
    public void onNewIntent(Intent intent) {
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Pages ask through the host activity, so its results go on to their permission module.
        for (HippyAPIProvider provider : GlobalUtil.getInstance().getHippyPackages()) {
            if (provider instanceof XYExtendPackages) {
                ((XYExtendPackages) provider).onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
    }
}
