/*
 * Detects whether the host screen has a notch and how large it is, caching both results in the
 * singleton and in the settings_grobot preferences. isNotch and notchSize first read the in-memory
 * field, then the preferences through AppContexts.host(), and only then measure. On API 28 and
 * above they measure from the host activity's DisplayCutout; below that they use ViewUtils
 * helpers. A measured value is written back to memory and preferences. An early return for a
 * missing activity, decor view, insets or cutout stores nothing, so a later call measures again.
 * notchSizeCompat builds a per-edge array on top of isNotch and notchSize.
 */
package com.tencent.grobot.system;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.os.Build;
import android.view.DisplayCutout;
import android.view.View;
import android.view.WindowInsets;

import com.tencent.grobot.common.FuncUtils;
import com.tencent.grobot.common.ViewUtils;
import com.tencent.up.nb.core.utils.TLog;

import java.util.List;

public class Screens {

    /**
     * Marks a cached value as not yet known; any stored value above it is treated as final.
     */
    private final static int INVALID_NOTCH = -1;

    private static final String TAG = "Screens";

    public int notchSize = INVALID_NOTCH;
    /**
     * Inverted flag: 0 means a notch was found, 1 means none, and -1 means unknown.
     */
    public int isNotch = INVALID_NOTCH;

	public static boolean isNotch() {
        if (Holder.INSTANCE.isNotch == INVALID_NOTCH) {
            Context h = AppContexts.host();
            if (h != null) {
                SharedPreferences sp = h.getSharedPreferences("settings_grobot", Context.MODE_PRIVATE);
                Holder.INSTANCE.isNotch = sp.getInt("is_notch", INVALID_NOTCH);
            } else {
                TLog.d(TAG, "isNotch, no context");
            }
        }
        if (Holder.INSTANCE.isNotch > INVALID_NOTCH) {
            // For example, a stored 0 yields true and a stored 1 yields false.
            boolean ret = (Holder.INSTANCE.isNotch == 0 ? true : false);
            TLog.d(TAG, "isNotch, already ret=" + ret);
            return ret;
        }

        boolean ret = false;
        Context ctx = AppContexts.hostActivity();
        if (Build.VERSION.SDK_INT >= 28) {
            if (!(ctx instanceof Activity)) {
                TLog.d(TAG, "isNotch, no act");
                return false;
            }
            View decorView = ((Activity) ctx).getWindow().getDecorView();
            if (null == decorView) {
                TLog.d(TAG, "isNotch, no decorView.");
                return false;
            }
            WindowInsets windowInsets = decorView.getRootWindowInsets();
            if (null == windowInsets) {
                TLog.d(TAG, "isNotch, no insets");
                return false;
            }
            DisplayCutout displayCutout = windowInsets.getDisplayCutout();
            if (null == displayCutout) {
                TLog.d(TAG, "isNotch, no cutout");
                return false;
            }
            List<Rect> bounds = displayCutout.getBoundingRects();
            // Any reported cutout rectangle counts as a notch, whatever its edge.
            if (bounds != null && bounds.size() != 0) {
                ret = true;
            }
        } else {
            ret = ViewUtils.isNotchScreen();
        }
        // Encodes true as 0 and false as 1 to match the stored flag.
        int convReg = (ret ? 0 : 1);
        Holder.INSTANCE.isNotch = convReg;
        // Preferences are written through the host activity here but read through
        // AppContexts.host() above; with no activity, the result stays in memory only.
        if (ctx != null) {
            SharedPreferences sp = ctx.getSharedPreferences("settings_grobot", Context.MODE_PRIVATE);
            sp.edit().putInt("is_notch", Holder.INSTANCE.isNotch).apply();
        }
        TLog.d(TAG, "isNotch, ret=" + ret);
        return ret;
	}

	@Deprecated
	public static int notchSize() {
        // With no notch the size is 0, and neither cache is read or written.
        if (! isNotch()) {
            TLog.d(TAG, "notchSize, no notch");
            return 0;
        }
        if (Holder.INSTANCE.notchSize == INVALID_NOTCH) {
            Context h = AppContexts.host();
            if (h != null) {
                SharedPreferences sp = h.getSharedPreferences("settings_grobot", Context.MODE_PRIVATE);
                Holder.INSTANCE.notchSize = sp.getInt("notch_size", INVALID_NOTCH);
            } else {
                TLog.d(TAG, "notchSize, no context");
            }
        }
        if (Holder.INSTANCE.notchSize > INVALID_NOTCH) {
            TLog.d(TAG, "notchSize, already ret=" + Holder.INSTANCE.notchSize);
            return Holder.INSTANCE.notchSize;
        }

        Context ctx = AppContexts.hostActivity();
		if (Build.VERSION.SDK_INT >= 28) {
			if (! (ctx instanceof Activity)) {
                TLog.d(TAG, "notchSize, no act");
				return 0;
			}
			View decorView = ((Activity) ctx).getWindow().getDecorView();
			if (null == decorView) {
                TLog.d(TAG, "notchSize, no decorView.");
				return 0;
			}
			WindowInsets windowInsets = decorView.getRootWindowInsets();
			if (null == windowInsets) {
                TLog.d(TAG, "notchSize, no insets");
				return 0;
			}
			DisplayCutout displayCutout = windowInsets.getDisplayCutout();
			if (null == displayCutout) {
                TLog.d(TAG, "notchSize, no cutout");
				return 0;
			}
            // The first nonzero inset wins, in the order top, left, right, bottom; if all four are
            // zero, bottom's 0 is stored.
            if (displayCutout.getSafeInsetTop() != 0){//竖屏->挖孔,刘海
                Holder.INSTANCE.notchSize = ViewUtils.px2dip(ctx, displayCutout.getSafeInsetTop());
            } else if (displayCutout.getSafeInsetLeft() != 0){//横屏
                Holder.INSTANCE.notchSize = ViewUtils.px2dip(ctx, displayCutout.getSafeInsetLeft());
            } else if (displayCutout.getSafeInsetRight() != 0){//横屏
                Holder.INSTANCE.notchSize = ViewUtils.px2dip(ctx, displayCutout.getSafeInsetRight());
            } else {//底部
                Holder.INSTANCE.notchSize = ViewUtils.px2dip(ctx, displayCutout.getSafeInsetBottom());
            }
		} else {
		    // Below API 28 the size comes from ViewUtils.getNotchSize. On phones matched by
		    // ViewUtils.isVivoSomePhones, that value is passed through dip2px with the activity
		    // context, which must then be present.
		    if (ViewUtils.isVivoSomePhones()) {//vivo
		        if (ctx == null) {
                    TLog.d(TAG, "notchSize, no ctx");
		            return 0;
                }
		        Holder.INSTANCE.notchSize = ViewUtils.dip2px(ctx, ViewUtils.getNotchSize());
            } else {
                Holder.INSTANCE.notchSize = ViewUtils.getNotchSize();
            }
		}

        if (ctx != null) {
            SharedPreferences sp = ctx.getSharedPreferences("settings_grobot", Context.MODE_PRIVATE);
            sp.edit().putInt("notch_size", Holder.INSTANCE.notchSize).apply();
        }
        TLog.d(TAG, "notchSize, ret=" + Holder.INSTANCE.notchSize);
        return Holder.INSTANCE.notchSize;
	}

	/**
	 * Returns four values in the order left, top, right, bottom; every early exit yields all
	 * zeros.
	 */
	public static int[] notchSizeCompat() {
        if (! isNotch()) {
            TLog.d(TAG, "notchSizeCompat, no notch");
            return new int[]{0, 0, 0, 0};
        }
		if (Build.VERSION.SDK_INT >= 28) {
            Context ctx = AppContexts.hostActivity();
			if (! (ctx instanceof Activity)) {
                TLog.d(TAG, "notchSizeCompat, no act");
				return new int[] {0, 0, 0, 0};
			}
			View decorView = ((Activity) ctx).getWindow().getDecorView();
			if (null == decorView) {
                TLog.d(TAG, "notchSizeCompat, no decorView.");
				return new int[] {0, 0, 0, 0};
			}
			WindowInsets windowInsets = decorView.getRootWindowInsets();
			if (null == windowInsets) {
                TLog.d(TAG, "notchSizeCompat, no insets");
				return new int[] {0, 0, 0, 0};
			}
			DisplayCutout displayCutout = windowInsets.getDisplayCutout();
			if (null == displayCutout) {
                TLog.d(TAG, "notchSizeCompat, no cutout");
				return new int[] {0, 0, 0, 0};
			}
			// On API 28 and above, each edge is read straight from the cutout and nothing is
			// cached.
			return new int[] {
			        ViewUtils.px2dip(ctx, displayCutout.getSafeInsetLeft()),
                    ViewUtils.px2dip(ctx, displayCutout.getSafeInsetTop()),
                    ViewUtils.px2dip(ctx, displayCutout.getSafeInsetRight()),
                    ViewUtils.px2dip(ctx, displayCutout.getSafeInsetBottom())
            };
		}
		Context ctx = AppContexts.hostActivity();
		// 方向为 1 或 9 时刘海在顶部 (下标 1), 否则在左侧 (下标 0)
		boolean isPortrait = false;
		if (ctx instanceof Activity) {
			int orientation = FuncUtils.getOrientation((Activity) ctx);
			isPortrait = orientation == 1
							|| orientation == 9;
		}
		// Only the notch edge is filled: portrait gives {0, notchSize(), 0, 0}, and anything else
		// gives {notchSize(), 0, 0, 0}. Without an activity, the left slot is used.
		int[] sizeArray = new int[4];
		for(int i = 0; i < 4; i++){
			if(i == (isPortrait ? 1 : 0)){
				sizeArray[isPortrait ? 1 : 0] = notchSize();
			}else{
				sizeArray[i] = 0;
			}
		}
		return sizeArray;
	}

	private Screens() {

	}

	/**
	 * Lazy singleton that holds the two cached values.
	 */
	private static final class Holder {
		public static final Screens INSTANCE = new Screens();
	}

}
