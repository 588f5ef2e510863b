/*
 * Focuses the given text field, then asks the system input method service to show the soft
 * keyboard for it with the implicit flag.
 */
package com.tencent.slugsdk.util;

import android.content.Context;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

public class SoftUitl {

    public static void showSoftKeyBroad(Context context, EditText editText) {
        editText.requestFocus();
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
    }
}
