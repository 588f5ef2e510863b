/*
 * Builds a dimmed, full-size overlay holding a row of four share icons, each tagged with its index
 * into ICONS. Any click hides the overlay. On an icon, the tag picks the platform and scene, the
 * share JSON is built from the current videoInfo and the web page's url, and SlugShare hands it
 * over. Only a share that was handed over is reported through ShortVideoRequest.shareSTAGGet and
 * then to the listener. show swaps in the video that later shares describe.
 */
package com.tencent.slugsdk.shortvideo;

import android.app.Activity;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.tencent.slugsdk.R;
import com.tencent.slugsdk.newest.webview.SlugWebActivityMethod;
import com.tencent.slugsdk.newest.webview.SlugWebView;
import com.tencent.slugsdk.shortvideo.bean.VideoInfo;
import com.tencent.slugsdk.shortvideo.http.ShortVideoRequest;
import com.tencent.slugsdk.util.SlugLog;
import com.tencent.slugsdk.util.SlugShare;
import com.tencent.slugsdk.util.SlugUtil;

import org.json.JSONObject;

/**
 * Share panel over the player, shown when built: QQ, QZone, WeChat and Moments. A share of the
 * video (its title, description, cover and the page's url) that is handed to the app's SDK is
 * reported to the video API and to the listener; a tap beside the panel closes it.
 */
public class ShareFnView extends RelativeLayout implements View.OnClickListener {
    private static final String TAG = "ShareFnView";
    private static final int[] ICONS = {R.drawable.slugsdk_svideo_share_qq, R.drawable.slugsdk_svideo_share_qzone,
            R.drawable.slugsdk_svideo_share_wechat, R.drawable.slugsdk_svideo_share_friends};

    private Activity activity;
    private VideoInfo videoInfo;
    private OnShareListener listener;

    public ShareFnView(Context context, Activity activity, VideoInfo videoInfo, ShortVideoPlayer player, OnShareListener listener) {
        super(context);
        this.activity = activity;
        this.videoInfo = videoInfo;
        this.listener = listener;
        // Alpha 0x99 over black dims the player behind the panel.
        setBackgroundColor(SlugUtil.HextoColor("#99000000"));
        setOnClickListener(this);
        LinearLayout panel = new LinearLayout(context);
        panel.setGravity(Gravity.CENTER);
        panel.setBackgroundResource(R.drawable.slugsdk_bg_corners_panel);
        int size = SlugUtil.dpToPx(context, 48);
        int margin = SlugUtil.dpToPx(context, 12);
        for (int i = 0; i < ICONS.length; i++) {
            ImageView button = new ImageView(context);
            button.setImageResource(ICONS[i]);
            // The tag is the icon's index, which onClick turns into platform and scene, so ICONS
            // must keep the order QQ, QZone, WeChat, Moments.
            button.setTag(i);
            button.setOnClickListener(this);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(size, size);
            lp.setMargins(margin, margin, margin, margin);
            panel.addView(button, lp);
        }
        LayoutParams lp = SlugUtil.getRelativeWrapLayoutParams();
        lp.addRule(CENTER_IN_PARENT);
        addView(panel, lp);
    }

    public void show(VideoInfo videoInfo) {
        // Replaced before showing, so a reused panel shares the video now on screen and not the
        // one it was built with.
        this.videoInfo = videoInfo;
        setVisibility(VISIBLE);
    }

    public void hide() {
        setVisibility(GONE);
    }

    /**
     * Tag 0 QQ chat, 1 QZone, 2 WeChat chat, 3 Moments; the panel's background closes it.
     */
    @Override
    public void onClick(View view) {
        try {
            // Hiding first closes the panel on every click, including a tap on the background and
            // a share that fails.
            hide();
            // Only the icons carry an Integer tag; the overlay itself has none, so a tap beside
            // the panel ends here.
            if (!(view.getTag() instanceof Integer)) {
                return;
            }
            int target = (Integer) view.getTag();
            SlugWebView page = SlugWebActivityMethod.getWebView();
            JSONObject share = new JSONObject();
            // The parity gives the scene: tag 0 gives 0 (QQ chat), 1 gives 1 (QZone), 2 gives 0
            // (WeChat chat) and 3 gives 1 (Moments).
            share.put("scene", target % 2);
            share.put("title", videoInfo.title);
            share.put("desc", videoInfo.desc);
            // Without a current web page, the link is shared with an empty url.
            share.put("url", page == null ? "" : page.getUrl());
            share.put("imgUrl", videoInfo.coverUrl);
            boolean shared = target < 2 ? SlugShare.sendToQQ(share, activity) : SlugShare.sendToWeixin(share, activity);
            // SlugShare returns false when no app id is configured or when sendReq returns false;
            // nothing is reported then.
            if (shared) {
                ShortVideoRequest.shareSTAGGet(videoInfo.videoId, null);
                listener.onSuccess();
            }
        } catch (Exception e) {
            // A JSON error or any failure in the share call ends here, with the panel already
            // hidden.
            SlugLog.e(TAG, e);
        }
    }

    public interface OnShareListener {
        void onSuccess();
    }
}
