/*
 * A bottom-anchored popup with one length-limited text field for typing a chat message. The
 * constructor inflates the layout and wires the ways it closes: a tap on the empty area, a resize
 * of the layout, or the keyboard's send or done action. Each goes through onDismiss, which cleans
 * the text, hands it to the callback as sent or completed, empties the field and dismisses the
 * window. The resize listener is attached only after a 500 ms delay, and show() restarts that
 * delay each time, so the keyboard opening does not close the popup at once.
 */
package com.tencent.slugsdk.shortvideo.view;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.text.InputFilter;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.tencent.slugsdk.R;
import com.tencent.slugsdk.util.SoftUitl;
import com.tencent.slugsdk.util.TextUitl;

public class ChatPopwindow {

    public PopupWindow popWindow;

    private Context mActivity;
    private View view;
    private OnCallback callback;

    public EditText editText;

    private View mEmptyView;

    /**
     * Static, so each new instance's maxNum replaces the limit seen by every instance, including
     * the cursor clamp in show(parent, text).
     */
    public static int MAX_LEN = 20;
    private Handler mHandler;
    private Runnable mRegisterResize;


    public ChatPopwindow(Context mActivity, int maxNum) {
        this.mActivity = mActivity;
        MAX_LEN = maxNum;
        view = LayoutInflater.from(mActivity).inflate(R.layout.slugsdk_svideo_chat_window, null);
        popWindow = new PopupWindow(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, false);

        editText = (EditText) view.findViewById(R.id.edit_text);
        editText.setHintTextColor(mActivity.getResources().getColor(R.color.slugsdk_input_text_hint));
        // The filter captures MAX_LEN's value now, so a later instance changing MAX_LEN leaves
        // this field's limit unchanged.
        editText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(MAX_LEN)});

        mEmptyView = (View) view.findViewById(R.id.empty_view);

        // Focusable so the EditText inside can take keyboard input.
        popWindow.setFocusable(true);
        popWindow.setBackgroundDrawable(new BitmapDrawable());
        popWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        mEmptyView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                onDismiss(false);
            }
        });

        final ResizeLinerlayout resizeLinerlayout = (ResizeLinerlayout) view.findViewById(R.id.pop_chat_tainer);
        // The no-argument Handler binds to the calling thread's Looper, so construction must
        // happen on a thread that has one, normally the UI thread.
        if (mHandler == null) {
            mHandler = new Handler();
        }
        // 延迟注册，避免弹出软键盘时的尺寸变化触发关闭
        mRegisterResize = new Runnable() {
            @Override
            public void run() {
                resizeLinerlayout.setOnResizeRelativeListener(new ResizeLinerlayout.OnResizeRelativeListener() {
                    @Override
                    public void OnResizeRelative(int w, int h, int oldw, int oldh) {
                        onDismiss(false);
                    }
                });
            }
        };
        // This first arming starts at construction, so if show() comes more than 500 ms later the
        // listener is already attached; show() then removes it and arms it again.
        mHandler.postDelayed(mRegisterResize, 500);

        editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEND) {
                    onDismiss(true);
                }
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    onDismiss(false);
                }
                // Returning false leaves the action to the default editor handling as well.
                return false;
            }
        });

    }

    public void onDismiss(boolean isSendMsg) {
        // An empty field yields an empty string, which is still passed to the callback.
        String text = editText.getText().toString().trim();
        text = TextUitl.delSpace(text);
        if (callback != null) {
            if (isSendMsg)
                callback.onSendText(text);
            else
                callback.onComplete(text);
        }

        // The field is emptied on every dismissal, so the next show starts blank unless
        // show(parent, text) refills it.
        editText.clearFocus();
        editText.setText("");
        popWindow.dismiss();
    }

    /**
     * 显示popupWindow
     *
     * @param parent
     */
    public void show(View parent) {
        // Detaches any attached resize listener and restarts the 500 ms delay, so resizes from the
        // window and keyboard appearing do not dismiss it.
        mHandler.removeCallbacks(mRegisterResize);
        ((ResizeLinerlayout) view.findViewById(R.id.pop_chat_tainer)).setOnResizeRelativeListener(null);
        mHandler.postDelayed(mRegisterResize, 500);
        // 显示窗口
        popWindow.showAtLocation(parent, Gravity.BOTTOM, 0, -500); // 设置layout在PopupWindow中显示的位置
        // The keyboard is requested 150 ms after showing, well before the resize listener returns
        // at 500 ms.
        view.postDelayed(new Runnable() {
            @Override
            public void run() {
                SoftUitl.showSoftKeyBroad(mActivity, editText);
            }
        }, 150);
    }

    public void show(View parent, String text) {
        // Ignored while already showing, so an open popup's text and cursor are left as they are.
        if (popWindow.isShowing()) {
            return;
        }
        show(parent);

        // Null or empty text leaves the field as emptied by the last dismissal.
        if (!TextUtils.isEmpty(text)) {
            editText.setText(text);

            int length = text.length();
            // The length filter also applies to setText. With MAX_LEN 20, a 25-char text is cut to
            // 20 chars and the cursor goes to 20, the end.
            if (length >= MAX_LEN) {
                length = MAX_LEN;
            }
            editText.setSelection(length);
        }
    }

    public void setCallback(OnCallback callback) {
        this.callback = callback;
    }

    /**
     * onSendText fires for the keyboard send action; onComplete fires for the done action, a tap
     * on the empty area, or a resize.
     */
    public interface OnCallback {
        void onSendText(String text);

        void onComplete(String text);
    }
}
