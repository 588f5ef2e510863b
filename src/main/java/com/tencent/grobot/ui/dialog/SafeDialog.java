/*
 * Serves as the base for dialogs whose constructor sets up a title-less, full-screen, immersive
 * window and then runs the subclass hooks initView and initData. When the context is an Activity
 * that is finishing or destroyed, the constructor returns early, leaving context null and running
 * neither hook. showCustomDialog and dismissCustomDialog wrap show and dismiss so that exceptions
 * are logged, not thrown, and dismissal calls the destoryView hook first.
 */
package com.tencent.grobot.ui.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Point;
import android.os.Build;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.tencent.grobot.common.ViewUtils;
import com.tencent.up.nb.core.utils.TLog;

public abstract class SafeDialog extends Dialog {

    /**
     * Set only after the window setup and the Activity checks finish without returning early;
     * subclasses read it in their hooks.
     */
    protected Context context;

    public SafeDialog(Context context) {
        // Theme id 0 selects the default dialog theme.
        this(context, 0);
    }

    public SafeDialog(Context context, int themeResId) {
        super(context, themeResId);

        try {
            final Window window = getWindow();
            if (window != null) {
                // requestFeature must be called before any content is set, which is why it happens
                // here, ahead of initView.
                window.requestFeature(Window.FEATURE_NO_TITLE);
                window.addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
                window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
                }
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    WindowManager.LayoutParams mWindowManagerLayoutParams = window.getAttributes();
                    mWindowManagerLayoutParams.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
                    window.setAttributes(mWindowManagerLayoutParams);
                }

                View decorView = window.getDecorView();
                if (decorView != null) {
                    // From API 16 the flags also hide the status bar and lay content out under
                    // both bars; from API 19 immersive mode is added as well.
                    int uiOptions = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) { //HideNavigationBar
                        uiOptions = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN
                                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
                    }
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) { // 沉浸模式
                        uiOptions |= View.SYSTEM_UI_FLAG_IMMERSIVE;
                    }
                    decorView.setSystemUiVisibility(uiOptions);
                }
            }
            // A non-Activity context returns here, skipping both the assignment of context and the
            // two hooks.
            if (!(context instanceof Activity)) {
                return;
            }
            boolean finishing  = ((Activity) context).isFinishing();

            if (finishing) {
                return;
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                finishing = ((Activity) context).isDestroyed();

                if (finishing) {
                    return;
                }
            }
        } catch (Exception e) {
            // Any exception above is only logged, and construction carries on to run the hooks.
            TLog.d("TGClubDialog",".isFinishing " + e);
        }

        // The hooks run inside this super constructor, before the subclass's field initializers.
        // Any field the subclass initializes at its declaration is therefore reset after the hooks
        // have run.
        this.context = context;
        initView();
        initData();
    }

    protected abstract void initView();

    protected void initData() {
    }

    public void setFullScreen(boolean bIsFullScreen) {
        if (bIsFullScreen) {
            WindowManager.LayoutParams params = getWindow().getAttributes();
            Point screenSize = ViewUtils.getScreenSize(context);
            params.width = screenSize.x;
            params.height = screenSize.y;
        }
    }

    public void showCustomDialog() {
        try {
            // Showing twice is skipped, and any exception from show is logged instead of thrown.
            if (!isShowing()) {
                show();
            }
        } catch (Exception e) {
            TLog.e("TGClubVDialog", "mDialog.show();" + e);
        }
    }

    public void dismissCustomDialog() {
        try {
            TLog.d("TGClubVDialog", "dismissCustomDialog");
            // destoryView runs first and then dismiss; if destoryView throws, the exception is
            // logged and dismiss is skipped.
            destoryView();
            dismiss();
        } catch (Exception e) {
            TLog.e("TGClubVDialog", "mDialog.dismiss();" + e);
        }
    }

    @Override
    public void onBackPressed() {
        // Dialog's own back handling cancels a cancelable dialog. dismissCustomDialog runs after
        // it so that subclass overrides, such as the close logging, still run.
        super.onBackPressed();
        dismissCustomDialog();
    }

    protected void destoryView(){}
}
