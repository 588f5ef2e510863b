/*
 * Overlays player feedback on a RelativeLayout: a centred 152dp button, a message line below it,
 * and a `Loading` spinner. The constructor builds all three and starts the spinner at once.
 * `updatePlayStatus` then switches their visibility, image and text according to a numeric
 * playback status. Tapping the button forwards to `TipsButtonCallback.okCallback`. `destroy` tears
 * the spinner down first, then removes the remaining views from the parent.
 */
package com.tencent.slugsdk.shortvideo;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tencent.slugsdk.R;
import com.tencent.slugsdk.util.SlugLog;
import com.tencent.slugsdk.util.SlugUtil;

public class MessageTips {
    private final String TAG = "MessageTips";
    private Context context;
    private RelativeLayout parentView;
    private TipsButtonCallback callback;
    private ImageView tipsButton;
    private TextView messageView;
    private TextView toast;
    /**
     * Created and started during construction, so it spins until a status other than 3 arrives.
     */
    private Loading playerLoading;

    public MessageTips(Context context,RelativeLayout parentView) {
        try {
            SlugLog.i(TAG,"start MessageTips");
            this.context = context;
            this.parentView = parentView;
            initMessageView();
        } catch (Exception ex) {
            SlugLog.e(TAG, ex);
        }
    }

    private void initMessageView() {
        try {
            SlugLog.i(TAG,"start initMessageView");
            tipsButton = new ImageView(context);
            tipsButton.setVisibility(View.INVISIBLE);
            RelativeLayout.LayoutParams portraitParam = SlugUtil.getRelativeWrapLayoutParams();
            portraitParam.width = SlugUtil.densityPx(context, 152);
            portraitParam.height = SlugUtil.densityPx(context, 152);
            portraitParam.addRule(RelativeLayout.CENTER_IN_PARENT);
            tipsButton.setImageResource(R.drawable.slugsdk_svideo_btn_pause);
            // A generated id is needed so the message can be placed BELOW the button.
            tipsButton.setId(View.generateViewId());
            // The callback is read at click time, so `setButtonCallback` may be called after
            // construction.
            tipsButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(callback != null) {
                        callback.okCallback();
                    }
                }
            });
            parentView.addView(tipsButton, portraitParam);

            messageView = new TextView(context);
            messageView.setVisibility(View.INVISIBLE);
            // The initial text warns that the network is not WiFi and that continued viewing will
            // use paid data.
            messageView.setText("当前非WiFi网络，继续观看将产生流量费用");
            messageView.setTextColor(SlugUtil.HextoColor("#ffffffff"));
            messageView.setTextSize(16);
            RelativeLayout.LayoutParams messageParam = SlugUtil.getRelativeWrapLayoutParams();
            messageParam.addRule(RelativeLayout.CENTER_HORIZONTAL);
            messageParam.addRule(RelativeLayout.BELOW, tipsButton.getId());
            // This margin is in raw pixels, unlike the button size, which is converted from
            // density units.
            messageParam.topMargin = 10;
            parentView.addView(messageView, messageParam);

            playerLoading = addLoading(parentView);
        } catch (Exception ex) {
            SlugLog.e(TAG, ex);
        }
    }

    // status: 0 paused, 1 playing, 2 playback error, 3 buffering
    public void updatePlayStatus(int status, String message) {
        // Any status outside 0 to 3 leaves the views unchanged. For example, status 2 with the
        // message "network error" shows the retry image and that text.
        switch (status) {
            case 3:
                tipsButton.setVisibility(View.INVISIBLE);
                messageView.setVisibility(View.INVISIBLE);
                playerLoading.show();
                break;
            case 1:
                tipsButton.setVisibility(View.INVISIBLE);
                messageView.setVisibility(View.INVISIBLE);
                playerLoading.hide();;
                break;
            case 0:
                tipsButton.setVisibility(View.VISIBLE);
                // Status 2 swaps in the retry image, so status 0 must set the pause image again.
                tipsButton.setImageResource(R.drawable.slugsdk_svideo_btn_pause);
                messageView.setVisibility(View.VISIBLE);
                // Replaces any earlier text with the fixed message "Video paused, tap to start".
                messageView.setText("视频已暂停，点击开始");
                playerLoading.hide();
                break;
            case 2:
                tipsButton.setVisibility(View.VISIBLE);
                tipsButton.setImageResource(R.drawable.slugsdk_svideo_error_retry);
                messageView.setVisibility(View.VISIBLE);
                messageView.setText(message);
                playerLoading.hide();
                break;
        }
    }

    public void setButtonCallback(TipsButtonCallback call) {
        try {
            SlugLog.i(TAG,"start setCallback");
            this.callback = call;
        } catch (Exception ex) {
            SlugLog.e(TAG, ex);
        }
    }

    public interface TipsButtonCallback {
        void okCallback();
    }

    /**
     * Returns null only if creating or starting the spinner threw an exception.
     */
    private Loading addLoading(RelativeLayout parent) {
        try {
            SlugLog.i(TAG,"start addLoading");
            Loading loading =  new Loading(context, parent);
            loading.show();
            return loading;
        } catch (Exception e) {
            SlugLog.e(TAG, e);
        }
        return null;
    }

    /**
     * The spinner is destroyed first because it removes its own image from the parent.
     * `parentView` is cleared last, after the other views have been removed through it. Every step
     * is null-checked, so a second call does nothing.
     */
    public void destroy() {
        if(playerLoading != null) {
            playerLoading.destroy();
            playerLoading = null;
        }
        if(parentView != null) {
            if (null != toast) {
                parentView.removeView(toast);
                toast = null;
            }
            if (null != messageView) {
                parentView.removeView(messageView);
                messageView = null;
            }
            if (null != tipsButton) {
                tipsButton.setImageDrawable(null);
                parentView.removeView(tipsButton);
                tipsButton = null;
            }
            parentView = null;
        }
    }
}
