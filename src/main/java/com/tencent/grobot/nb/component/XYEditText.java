/*
 * Extends Hippy's text input so that digit and backspace keys edit the text directly instead of
 * passing through the input method connection. onCreateInputConnection wraps the stock connection
 * in XYInputConnection. Its sendKeyEvent handles digit and DEL presses with replaceSubstring, and
 * its deleteSurroundingText turns a one-character backspace into DEL events. Releasing the back
 * key before the input method sees it tells the registered OnKeyEventListener that the keyboard is
 * hidden.
 */
package com.tencent.grobot.nb.component;

import android.content.Context;
import android.util.Log;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputConnectionWrapper;

import com.tencent.mtt.hippy.views.textinput.HippyTextInput;

public class XYEditText extends HippyTextInput {
    private OnKeyEventListener keyEventListener;

    public XYEditText(Context context) {
        super(context);
    }

    public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
        Log.i("XYEditText", "onCreateInputConnection");
        return new XYInputConnection(super.onCreateInputConnection(outAttrs), true, this);
    }


    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
            // 通知键盘已隐藏

            if (keyEventListener != null) {
                keyEventListener.onKeyboardHide();
            }
            // The superclass still sees the event, but false is returned whatever its result.
            super.onKeyPreIme(keyCode, event);
            return false;
        }
        return super.onKeyPreIme(keyCode, event);
    }

    //  自定义的事件处理类
    private class XYInputConnection extends InputConnectionWrapper {

        XYEditText owner;

        public XYInputConnection(InputConnection target, boolean mutable, XYEditText owner) {
            super(target, mutable);
            this.owner = owner;
        }

        /**
         * Rebuilds the whole text: a selection is replaced by str; otherwise str is inserted at
         * the cursor, or, when str is empty, the character before the cursor is removed. Example:
         * "abc" with the cursor at 2 and an empty str removes b to give "ac", and selectionLow
         * drops from 2 to 1 to 0, so the cursor lands at 1. Inserting "5" there instead gives
         * "ab5c" with the cursor at 3.
         */
        private void replaceSubstring(String str) {
            StringBuffer editorText = new StringBuffer(owner.getText().toString());
            int selectionLow = owner.getSelectionStart();
            int selectionHigh = owner.getSelectionEnd();
            // Selection ends can arrive reversed; ordering them keeps the replace range valid.
            if (selectionLow > selectionHigh) {
                int temp;
                temp = selectionLow;
                selectionLow = selectionHigh;
                selectionHigh = temp;
            }

            if (selectionLow != selectionHigh) {
                editorText.replace(selectionLow, selectionHigh, str);
            } else {
                if (str.length() > 0)
                    editorText.insert(selectionLow, str);
                else if (selectionLow > 0) {
                    selectionLow--;
                    editorText.replace(selectionLow, selectionLow + 1, "");
                }
            }
            // At cursor 0 with no selection and an empty str, nothing is removed and selectionLow
            // becomes -1, so the cursor stays at 0.
            if (str.length() == 0) {
                selectionLow--;
            }

            owner.getText().clear();
            owner.append(editorText.toString());
            owner.setSelection(selectionLow+1);

        }

        /**
         * 注意每次按键都会执行两次这个函数，down和up
         * 除了文字，其他按键在这里解决
         */
        @Override
        public boolean sendKeyEvent(KeyEvent event) {
            Log.i("XYEditText", "VK: sendKeyEvent " + event.getKeyCode());
            // Digit and DEL events report handled and their releases are dropped. All other keys,
            // presses and releases, go to the wrapped connection.
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                if (event.getKeyCode() >= KeyEvent.KEYCODE_0
                        && event.getKeyCode() <= KeyEvent.KEYCODE_9) {
                    // Key codes 0 to 9 are consecutive, so the offset from KEYCODE_0 added to '0'
                    // gives the digit character.
                    replaceSubstring(String.valueOf((char) (event.getKeyCode() + '0' - KeyEvent.KEYCODE_0)));
                } else if (event.getKeyCode() >= KeyEvent.KEYCODE_NUMPAD_0
                        && event.getKeyCode() <= KeyEvent.KEYCODE_NUMPAD_9) {
                    // 与上面的区别是NUMPAD有一个偏移量
                    replaceSubstring(String.valueOf((char) (event.getKeyCode() + '0' - KeyEvent.KEYCODE_NUMPAD_0)));
                } else if (event.getKeyCode() == KeyEvent.KEYCODE_DEL) {
                    // 大部分键盘的backspace返回码是KEYCODE_DEL
                    // 在这里做处理
                    replaceSubstring("");
                } else {
                    return super.sendKeyEvent(event);
                }
            } else if (!((event.getKeyCode() >= KeyEvent.KEYCODE_0 && event.getKeyCode() <= KeyEvent.KEYCODE_9)
                    || (event.getKeyCode() >= KeyEvent.KEYCODE_NUMPAD_0 && event.getKeyCode() <= KeyEvent.KEYCODE_NUMPAD_9)
                    || event.getKeyCode() == KeyEvent.KEYCODE_DEL)) {
                return super.sendKeyEvent(event);
            }
            return true;
        }

        /**
         * 删除光标前一个字符时，转换为退格键事件处理。
         */
        @Override
        public boolean deleteSurroundingText(int beforeLength, int afterLength) {
            // Down and up both go through sendKeyEvent: the down edits the text and the up is
            // consumed, so both return true.
            if (beforeLength == 1 && afterLength == 0) {
                // backspace
                return sendKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL))
                        && sendKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DEL));
            }

            return super.deleteSurroundingText(beforeLength, afterLength);
        }
    }

    public interface OnKeyEventListener {
        void onDeleteClick();

        void onKeyboardHide();

    }

    public void setKeyEventListener(OnKeyEventListener keyEventListener) {
        this.keyEventListener = keyEventListener;
    }
}
