/*
 * Builds the root RelativeLayout for the web activity. The constructor creates it with the
 * configured background color and requests fullscreen immersive system UI. On notch devices it
 * also records the notch height and sets the window's cutout mode by reflection. Callers add
 * children through addViewForLayoutParams, which gives each a match-parent LayoutParams chosen by
 * the current orientation, and then install the layout with setLayoutToContentView. Construction
 * and the layout methods catch and log exceptions, so a failure can leave layout null instead of
 * throwing.
 */
package com.tencent.slugsdk.newest.webview;

import android.app.Activity;
import android.content.res.Configuration;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import com.tencent.slugsdk.config.SlugConfig;
import com.tencent.slugsdk.util.SlugLog;
import com.tencent.slugsdk.util.SlugNotchScreen;

import java.lang.reflect.Field;

/**
 *
 * 支持刘海屏挖孔屏，竖屏
 *
 **/
public class SlugLayout {
    private static final String TAG = "SlugLayout";

    private boolean notchScreen;//是否有刘海
    /**
     * Set only when notchScreen is true; otherwise it stays 0.
     */
    private int notchHeight; //刘海高度
    private RelativeLayout layout = null;
    private Activity act = null;
    private int backgroundColor; //背景颜色

    //LayoutParams 挖孔屏使用
    private static final String SYSTEM_PROPERTIES = "android.os.SystemProperties";
    private static final String METHOD_GETINT = "getInt";
    private static final String LAYOUT_INDISPLAYCUTOUTMODE = "layoutInDisplayCutoutMode";


    /**
     * Same id that SlugWebView assigns to itself, so the alignment rules in setLayoutToContentView
     * point at the web view.
     */
    private static final int WEBVIEW_ID = 1;

    /**
     * A failure in initLayout is only logged, so the object can exist with a null layout; later
     * addViewForLayoutParams calls then fail and are logged too.
     */
    public SlugLayout(Activity activity) {
        try {
            this.act = activity;
            initLayout();
        } catch (Exception e) {
            SlugLog.e(TAG, e);
        }
    }

    //初始化 相对构造布局,刘海及挖孔屏适配
    private void initLayout() {
        try {
            layout = new RelativeLayout(act);
            backgroundColor = SlugConfig.getInstance().getBackgroundColor();
            layout.setBackgroundColor(backgroundColor);

            try {
                SlugLog.i(TAG, "start setSystemUiVisibility");
                // Hides both the status bar and the navigation bar, and sticky immersive mode lets
                // them reappear only briefly on a swipe. The inner try keeps a failure here from
                // skipping the notch handling below.
                act.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY |
                        View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_FULLSCREEN |
                        View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
            } catch (Exception e) { SlugLog.e(TAG, e); }

            notchScreen = SlugNotchScreen.isNotchScreen(act);
            if (notchScreen) {
                notchHeight = SlugNotchScreen.getNotchHeight(act);

                // 通过反射设置 layoutInDisplayCutoutMode
                try {
                    // The field is looked up by reflection, so no compile-time reference to it is
                    // needed. Where the field does not exist, getDeclaredField throws, the error
                    // is logged, and the window attributes stay unchanged.
                    final int WINDOW_DISPLAY_CUTOUT_NORMAL = 0x00000001;
                    Window window = act.getWindow();
                    WindowManager.LayoutParams layoutParams = window.getAttributes();
                    Field layoutInDisplayCutoutModeField = WindowManager.LayoutParams.class.getDeclaredField(
                            LAYOUT_INDISPLAYCUTOUTMODE);
                    layoutInDisplayCutoutModeField.setInt(layoutParams, WINDOW_DISPLAY_CUTOUT_NORMAL);
                    // Re-applies the edited attributes so the window uses the new cutout mode;
                    // editing the returned params alone is not enough.
                    window.setAttributes(layoutParams);

                } catch (Exception e) {
                    SlugLog.e(TAG, e);
                }
            }
        } catch (Exception e) {
            SlugLog.e(TAG, e);
        }
    }

    //活动横竖屏时用于适配刘海屏及挖孔屏的LayoutParams
    public RelativeLayout.LayoutParams getLayoutParams() {
        try {
            // With margin at 0, both branches give a full-size child with zero margins in every
            // direction.
            int margin = 0;
            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                    RelativeLayout.LayoutParams.MATCH_PARENT);
            //根据横竖屏设置margin
            if (act.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                lp.leftMargin = margin;
                lp.rightMargin = margin;
            } else {
                lp.topMargin = margin;
                lp.bottomMargin = 0;
            }
            return lp;
        } catch (Exception e) {
            SlugLog.e(TAG, e);
        }
        // Callers get null only if building the params threw.
        return null;
    }

    //布局相对Activity
    public void setLayoutToContentView() {
        try {
            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            // Both rules refer to view id 1, which SlugWebView sets on itself.
            lp.addRule(RelativeLayout.ALIGN_BOTTOM, WEBVIEW_ID);
            lp.addRule(RelativeLayout.ALIGN_RIGHT, WEBVIEW_ID);
            act.setContentView(layout, lp);
        } catch (Exception e) {
            SlugLog.e(TAG, e);
        }
    }

    public int getBackgroundColor() {
        return this.backgroundColor;
    }

    public void addViewForLayoutParams(View view) {
        try {
            // Each child gets fresh params computed from the orientation at the moment it is
            // added.
            layout.addView(view, getLayoutParams());
        } catch (Exception e) {
            SlugLog.e(TAG, e);
        }
    }

    public ViewGroup getView() {
        return layout;
    }


}
