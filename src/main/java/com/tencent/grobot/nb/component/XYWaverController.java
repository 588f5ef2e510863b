/*
 * Registers the XYWaver view with Hippy. It maps the waveColor prop to the view's line color and
 * the script-side setAnimated call to its animation switch. waveColor defaults to an empty string
 * when unset.
 */
package com.tencent.grobot.nb.component;

import android.content.Context;

import com.tencent.mtt.hippy.annotation.HippyController;
import com.tencent.mtt.hippy.annotation.HippyControllerProps;
import com.tencent.mtt.hippy.common.HippyArray;
import com.tencent.mtt.hippy.uimanager.HippyViewController;
import com.tencent.up.nb.core.utils.TLog;

@HippyController(name = "XYWaver")
public class XYWaverController extends HippyViewController<XYWaver> {

    @Override
    protected XYWaver createViewImpl(Context context) {
        XYWaver view = new XYWaver(context);
        return view;
    }

    @HippyControllerProps(
            name = "waveColor",
            defaultType = HippyControllerProps.STRING,
            defaultString = "")
    public void setLineColor(XYWaver view, String lineColor) {
        view.setLineColor(lineColor);
    }

    @Override
    protected void onManageChildComplete(XYWaver parentView) {
        TLog.d("MyViewController","onManageChildComplete");
    }

    @Override
    public void dispatchFunction(XYWaver view, String functionName, HippyArray params) {
        // Only setAnimated is handled here, reading a boolean from the first parameter. Every
        // function name, handled or not, is then passed on to the base controller's
        // dispatchFunction.
        switch (functionName){
            case "setAnimated":
                boolean value = params.getBoolean(0);
                TLog.d("MyViewController","animated = " + value);
                view.setAnimated(value);
        }
        super.dispatchFunction(view,functionName,params);
    }
}
