// Stand-in for the Hippy SDK's HippyTextInput: the native view of the JS TextInput component.
package com.tencent.mtt.hippy.views.textinput;

import android.content.Context;
import android.widget.EditText;

import com.tencent.mtt.hippy.uimanager.HippyViewBase;
import com.tencent.mtt.hippy.uimanager.NativeGestureDispatcher;

/**
 * Holds only a gesture dispatcher; Hippy's input also reports text changes.
 */
public class HippyTextInput extends EditText implements HippyViewBase {
    private NativeGestureDispatcher gestureDispatcher;

    public HippyTextInput(Context context) {
        super(context);
    }

    @Override
    public NativeGestureDispatcher getGestureDispatcher() {
        return gestureDispatcher;
    }

    @Override
    public void setGestureDispatcher(NativeGestureDispatcher dispatcher) {
        gestureDispatcher = dispatcher;
    }
}
