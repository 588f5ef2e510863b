/*
 * Registers under Hippy's TextInput name so that TextInput elements are built as XYEditText, while
 * the inherited controller handles their props.
 */
package com.tencent.grobot.nb.component;

import android.content.Context;
import android.view.View;

import com.tencent.mtt.hippy.annotation.HippyController;
import com.tencent.mtt.hippy.views.textinput.HippyTextInputController;

@HippyController(name = "TextInput")
public class XYEditTextController extends HippyTextInputController {
    @Override
    protected View createViewImpl(Context context) {
        return new XYEditText(context);
    }
}
