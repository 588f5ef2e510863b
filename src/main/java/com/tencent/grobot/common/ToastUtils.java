/*
 * Shows centered custom toasts from a lazily created singleton that reuses one Toast and two
 * layouts, one with text only and one with text and an image. Both show methods fill their layout
 * and pass it to showCustomToast, which puts that view on the shared toast and shows it.
 */
package com.tencent.grobot.common;

import android.content.Context;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.tencent.grobot.R;

public class ToastUtils {
    /**
     * volatile is needed so the double-checked locking in getInstance never publishes a partly
     * built object.
     */
    private volatile static ToastUtils instance;

    private Toast toast;

    private View pictureTextView;
    private TextView textView;
    private ImageView imageView;

    private View justTextView;
    private TextView justTextContent;

    private ToastUtils() {
    }

    public static ToastUtils getInstance() {
        if (instance == null) {
            synchronized (ToastUtils.class) {
                if (instance == null) {
                    instance = new ToastUtils();
                }
            }
        }
        return instance;
    }

    public void showTextToast(Context context, String text, int duration) {
        // Null or empty text shows nothing.
        if (TextUtils.isEmpty(text)) return;

        // The layout is inflated once, with the application context, and then reused.
        if (justTextView == null) {
            // It is inflated with the application context, so the cached view does not hold the
            // caller's context.
            justTextView = LayoutInflater.from(context.getApplicationContext()).inflate(R.layout.toast_text_layout, null);
            justTextContent = justTextView.findViewById(R.id.toast_title);
        }

        justTextContent.setText(text);
        showCustomToast(context, justTextView, duration);
    }

    public void showTextAndImageToast(Context context, String text, int drawableRes, int duration) {
        if (TextUtils.isEmpty(text)) return;

        if (pictureTextView == null) {
            pictureTextView = LayoutInflater.from(context.getApplicationContext()).inflate(R.layout.toast_picture_layout, null);
            textView = pictureTextView.findViewById(R.id.toast_text);
            imageView = pictureTextView.findViewById(R.id.toast_image);
        }
        textView.setText(text);
        imageView.setImageResource(drawableRes);
        showCustomToast(context, pictureTextView, duration);
    }

    private void showCustomToast(Context context, View view, int duration) {
        // Gravity is set only when the toast is first created. Duration is set on every call.
        if (toast == null) {
            toast = new Toast(context.getApplicationContext());
            toast.setGravity(Gravity.CENTER, 0, 0);
        }
        // Any other value falls back to LENGTH_SHORT; for example, 5000 becomes LENGTH_SHORT.
        if (duration != Toast.LENGTH_LONG && duration != Toast.LENGTH_SHORT) {
            duration = Toast.LENGTH_SHORT;
        }
        toast.setDuration(duration);

        // The view is replaced only when switching between the two layouts; repeated calls with
        // the same layout just show it again.
        if (toast.getView() != view) {
            toast.setView(view);
        }

        toast.show();
    }

    /**
     * After this, the next getInstance creates a new instance with its own toast and views.
     */
    public void clear() {
        instance = null;
        toast = null;
        justTextView = null;
    }
}
