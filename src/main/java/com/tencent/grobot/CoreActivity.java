/*
 * Hosts the UI of one Session in a full-screen container. getOpenIntent packs the Session into the
 * launch intent. onCreate unpacks it, builds a SessionBusiness through Sessions, sets up the
 * window and orientation, asks the business to show, turns off focus highlights, registers a close
 * receiver, and enters the activity into AppContexts and LifeCycle. getCloseIntent builds the
 * broadcast that TerminalBroadcastReceiver matches against the current session to finish the
 * container. Resume and pause are forwarded to LifeCycle, and onDestroy undoes the registrations
 * that onCreate made.
 */
package com.tencent.grobot;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import androidx.fragment.app.FragmentActivity;

import com.tencent.grobot.biz.Session;
import com.tencent.grobot.biz.SessionBusiness;
import com.tencent.grobot.biz.Sessions;
import com.tencent.grobot.biz.other.OtherSession;
import com.tencent.grobot.common.FuncUtils;
import com.tencent.grobot.core.GRobotManager;
import com.tencent.grobot.jni.JNIManager;
import com.tencent.grobot.nb.NativeManager;
import com.tencent.grobot.system.AppContexts;
import com.tencent.grobot.system.LifeCycle;
import com.tencent.up.nb.core.utils.TLog;

import java.lang.ref.WeakReference;

/**
 * 开放出来的容器
 */

public class CoreActivity extends FragmentActivity implements View.OnSystemUiVisibilityChangeListener {
    /**
     * Extra keys: ARGS_TYPE carries the Parcelable Session into onCreate, and ARGS_MODULE carries
     * the target module name in a close broadcast.
     */
    private static final String ARGS_TYPE   = "args_type";
    private static final String ARGS_MODULE = "args_module";
    
    private static final String TAG        = "CoreActivity";
    
    /**
     * Holds the activity only weakly, so the registered receiver does not keep a finished activity
     * reachable; if the reference is cleared, the broadcast is ignored.
     */
    private static final class TerminalBroadcastReceiver extends BroadcastReceiver {
        final WeakReference<CoreActivity> actPtr;
        public TerminalBroadcastReceiver(final CoreActivity act) {
            actPtr = new WeakReference<>(act);
        }

        @Override
        public void onReceive(final Context context, final Intent intent) {
            final CoreActivity act = actPtr.get();
            final String action = intent.getAction();
            final String module = intent.getStringExtra(ARGS_MODULE);
            if (act != null) {
                if ("com.tencent.grobot.internal.action_close".equals(action)) {
                    TLog.d(TAG, "receive terminal broadcast, module=" + module);
                    // Without a business, any close broadcast finishes the activity whatever its
                    // module, and also tears down the keyboard listener and GRobotManager.
                    if (act.business == null) {
                        act.finish();
                        FuncUtils.hideSoftkeyboard();
                        NativeManager.getInstance().releaseKeyBoardListener();
                        GRobotManager.onDestroy();
                        return;
                    }

                    final Session s = act.business.session();
                    // Only the container whose session module equals the broadcast's module
                    // closes (NB.close names a module by its id); others stay open. A close intent
                    // without a module extra gives null here, so nothing closes.
                    if ((s instanceof OtherSession ? s.moduleId() : s.moduleName()).equals(module)) {
                        act.finish();
                        // Called right after finish with zero resources to suppress the exit
                        // animation, matching the no-animation flag set on the open intent.
                        act.overridePendingTransition(0, 0);
                        SessionBusiness.cleanSession(s);
                    }
                }
            }
        }
    }

    private SessionBusiness business = null;
    private TerminalBroadcastReceiver terminalBroadcastReceiver;
    
    /**
     * The Session goes in as a Parcelable extra, which onCreate reads back with
     * getParcelableExtra; FLAG_ACTIVITY_NO_ANIMATION skips the enter transition.
     */
    public static Intent getOpenIntent(final Context context, final Session s) {
        final Intent res = new Intent(context, CoreActivity.class);
        res.putExtra(ARGS_TYPE, s);
        res.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        return res;
    }
    
    /**
     * Builds an action-only intent with no component; the caller must broadcast it, and every live
     * CoreActivity receives it and checks the module for itself.
     */
    public static Intent getCloseIntent(final Context context, final String moduleName) {
        final Intent res = new Intent("com.tencent.grobot.internal.action_close");
        res.putExtra(ARGS_MODULE, moduleName);
        return res;
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Session s = getIntent().getParcelableExtra(ARGS_TYPE);
        // With no Session the activity finishes before business is assigned or the receiver is
        // registered, and onDestroy relies on business being null to skip the unregister.
        if (s == null) {
            TLog.d(TAG, "onCreate no session.");
            finish();
            return;
        }

        business = Sessions.newBusiness(s);

        // Translucent status (API 21+) and short-edges cutout mode (API 28+) let the content
        // extend under the status bar and into a display notch.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            WindowManager.LayoutParams attributes = getWindow().getAttributes();
            attributes.layoutInDisplayCutoutMode =
                    WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
            getWindow().setAttributes(attributes);
        }

        FuncUtils.hideVirtualNavigation(this);

        // Only re-requests when the current request is not already the fixed orientation; for
        // example, a landscape session already requested as SCREEN_ORIENTATION_LANDSCAPE is left
        // alone, and otherwise SENSOR_LANDSCAPE allows either landscape side.
        if (s.isLandscape()) {
            if (getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
                setOritation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
            }
        } else {
            if (getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
                setOritation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
            }
        }

        // finish only schedules destruction, so the setup below still runs when show fails, and
        // onDestroy later balances the receiver and registrations.
        if (!business.show(this)) finish();

        viewInitOnCreated();                                                             // 界面的初始化

        final IntentFilter filter = new IntentFilter();
        filter.addAction("com.tencent.grobot.internal.action_close");
        terminalBroadcastReceiver = new TerminalBroadcastReceiver(this);
        // From Android 13 (API 33) the receiver is registered as not exported; Android 14 throws without a flag.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(terminalBroadcastReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(terminalBroadcastReceiver, filter);
        }

        // Stores this activity under key 2 in AppContexts and registers the business with
        // LifeCycle; onDestroy removes both.
        AppContexts.put(2, this);
        LifeCycle.put(business);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every return to the foreground, hiding the soft keyboard and navigation bar
        // again before notifying LifeCycle.
        FuncUtils.hideSoftkeyboard();
        FuncUtils.hideVirtualNavigation(this);
        LifeCycle.resume(false);
    }

    @Override
    protected void onPause() {
        super.onPause();
        LifeCycle.pause(false);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The receiver and registrations exist only when business was set in onCreate, so all
        // three are undone under the same check.
        if (business != null) {
            unregisterReceiver(terminalBroadcastReceiver);

            AppContexts.delete(2);
            LifeCycle.remove(business);
        }
    }

    @Override
    public void onBackPressed() {
        // The business gets the back key first; when it returns true, the event is consumed and
        // the activity stays open.
        if (business == null || !business.onBackPressed(this)) {
            super.onBackPressed();
            TLog.d(TAG, "onBackPressed finish");
        } else {
            TLog.d(TAG, "onBackPressed no finish");
        }
    }

    @Override
    public void onSystemUiVisibilityChange(int v) {
        TLog.d(TAG, "onSystemUiVisibilityChange, v=" + v);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Re-requests the session's sensor orientation after each configuration change, so
        // rotation stays within landscape or within portrait as the session wants.
        boolean land = business.session().isLandscape();
        setOritation(land ? ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
    }

    private void setOritation(int orientation) {
        setRequestedOrientation(orientation);
    }
    
    /**
     * Runs after business.show, then notifies the native side through JNIManager.onGRobotShow that
     * the UI is visible.
     */
    private void viewInitOnCreated() {
        FuncUtils.noFocus(this);
        FuncUtils.hideVirtualNavigation(this);
        
        setActivityFocusHighlight();

        JNIManager.onGRobotShow();                                                      // 界面显示回调
    }

    /**
     * 遍历Activity的View树，将所有ViewGroup和View的focus高亮关闭
     */
    private void setActivityFocusHighlight() {
        ViewGroup root = (ViewGroup) getWindow().getDecorView();

        setFocusHighlight(root);
    }

    /**
     * Walks the view tree depth-first: each ViewGroup is handled first, then its children, with
     * groups recursed into and leaf views handled directly. Below API 26 the walk still happens
     * but changes nothing.
     */
    private void setFocusHighlight(View root) {
        if (root instanceof ViewGroup) {
            ViewGroup vp = (ViewGroup) root;

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                vp.setDefaultFocusHighlightEnabled(false);
            }
            for (int i = 0; i < vp.getChildCount(); i++) {
                View childView = vp.getChildAt(i);
                if (childView instanceof ViewGroup) { //属于viewgroup，递归下去
                    setFocusHighlight(childView);
                } else { //普通的view，关闭高亮显示
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        childView.setDefaultFocusHighlightEnabled(false);
                    }
                }
            }
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                root.setDefaultFocusHighlightEnabled(false);
            }
        }
    }
}
