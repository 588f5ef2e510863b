/*
 * Opens XYCommonModule's image browser over a plain Activity, configured with newActivity 0. It
 * checks that the PhotoBrowsingDialog starts on the requested photo and shows one indicator dot
 * per image. The highlighted dot should follow the pager, and a tap on the current photo should
 * close the dialog and report an event. A second test checks that ToastUtils toasts show their
 * text and image. JNI is replaced by GRobotTestSupport's shadow.
 */
package com.tencent.grobot.ui.dialog;

import static com.tencent.grobot.GRobotTestSupport.calls;
import static com.tencent.grobot.GRobotTestSupport.module;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.drawable.GradientDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.tencent.grobot.GRobot;
import com.tencent.grobot.GRobotTestSupport;
import com.tencent.grobot.R;
import com.tencent.grobot.common.ToastUtils;
import com.tencent.grobot.nb.modules.XYCommonModule;
import com.tencent.mtt.hippy.common.HippyArray;
import com.tencent.mtt.hippy.common.HippyMap;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = GRobotTestSupport.ShadowJNIManager.class)
public class PhotoBrowsingDialogTest {
    private Activity host;

    @Before
    public void setUp() throws Exception {
        host = GRobotTestSupport.host(Activity.class);
    }

    private int dotColor(LinearLayout dots, int index) {
        // Each dot's background is a GradientDrawable, and its default colour tells whether the
        // dot is highlighted.
        return ((GradientDrawable) dots.getChildAt(index).getBackground()).getColor().getDefaultColor();
    }

    @Test
    public void imageBrowserShowsThePhotosWithDotsAndClosesOnATap() {
        GRobot.setConfigStr("{\"gameId\":\"g1\",\"openId\":\"o1\",\"newActivity\":0}");
        HippyArray images = new HippyArray();
        for (String name : new String[]{"a", "b", "c"}) {
            images.pushObject("https://games.portal.example/img/" + name + ".png");
        }
        HippyMap map = new HippyMap();
        map.pushArray("images", images);
        // The index comes as the string "1", yet the pager opens on item 1.
        map.pushString("currentIndex", "1");
        map.pushString("pageColor", "#333333");
        map.pushString("currentPageColor", "#ffffff");
        module(XYCommonModule.class).showImageBrowser(map);
        // The dialog is shown from posted work, so the main looper runs before the dialog is
        // looked up.
        shadowOf(Looper.getMainLooper()).idle();

        PhotoBrowsingDialog dialog = (PhotoBrowsingDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        PhotoViewPager pager = dialog.findViewById(R.id.photoBrowsing);
        LinearLayout dots = dialog.findViewById(R.id.indicator);
        assertEquals(1, pager.getCurrentItem());
        assertEquals(3, dots.getChildCount());
        // The current dot takes currentPageColor, "#ffffff" read as 0xFFFFFFFF, and the others
        // take pageColor, 0xFF333333.
        assertEquals(0xFFFFFFFF, dotColor(dots, 1));
        assertEquals(0xFF333333, dotColor(dots, 0));

        // Moving to item 2 highlights dot 2 and takes the highlight off dot 1.
        pager.setCurrentItem(2);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0xFFFFFFFF, dotColor(dots, 2));
        assertEquals(0xFF333333, dotColor(dots, 1));

        ((View) ReflectionHelpers.getField(dialog, "currentView")).performClick();
        // The click dismisses the dialog, and the last recorded call is a report with eventType
        // "1003" and itemId "7043".
        assertFalse(dialog.isShowing());
        assertEquals("reportEvent  {\"eventType\":\"1003\",\"itemId\":\"7043\"}", calls.get(calls.size() - 1));
    }

    @Test
    public void toastsShowTheirTextAndImage() {
        // Clearing first keeps toast state from earlier use out of this test.
        ToastUtils.getInstance().clear();
        ToastUtils.getInstance().showTextToast(host, "saved", Toast.LENGTH_SHORT);
        Toast toast = ShadowToast.getLatestToast();
        assertEquals("saved", ((TextView) toast.getView().findViewById(R.id.toast_title)).getText().toString());

        ToastUtils.getInstance().showTextAndImageToast(host, "done", R.drawable.dialog_pic_focus, Toast.LENGTH_LONG);
        toast = ShadowToast.getLatestToast();
        assertEquals("done", ((TextView) toast.getView().findViewById(R.id.toast_text)).getText().toString());
        // The image view holds the dialog_pic_focus drawable, which loads as a GradientDrawable.
        assertTrue(((ImageView) toast.getView().findViewById(R.id.toast_image)).getDrawable() instanceof GradientDrawable);
    }
}
