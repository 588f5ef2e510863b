/*
 * Right-hand action panel for one short video, with a like (vote) button and a share button, each
 * showing a count. `newInstance` inflates the layout, then `initView` finds the child views, fills
 * them through `setData` and registers itself as their click listener. Share taps are passed to
 * the host callback. Vote taps are handled in `onClick`: taps are debounced, the like state is
 * toggled, the icon and count are updated, and vote and report requests are sent. The host calls
 * `shareSuccess` once a share has completed.
 */
package com.tencent.slugsdk.shortvideo;

import android.content.Context;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tencent.slugsdk.R;
import com.tencent.slugsdk.shortvideo.http.ShortVideoRequest;
import com.tencent.slugsdk.util.SlugLog;

public class MainRightFnView extends RelativeLayout implements View.OnClickListener {
    private static final String TAG = "MainRightFnView";
    /**
     * Minimum gap in milliseconds between two accepted vote taps.
     */
    private final long MAX_CLICK_DURATION = 300L;
    private String videoId;
    private boolean isLike;
    private int likeCount;
    private int shareCount;
    private long lastClickTime;
    private RelativeLayout rlVote;
    private RelativeLayout rlShare;
    private ImageView ivVote;
    private TextView tvVote;
    private TextView tvShare;
    /**
     * Optional host listener. Without it, share taps and the like animation do nothing.
     */
    private mainFunctionClick callback;

    public MainRightFnView(Context context) {
        super(context);
    }

    public MainRightFnView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MainRightFnView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public static MainRightFnView newInstance(Context context, String videoId, boolean isLike,
                                              int likeCount, int shareCount) {
        // The cast requires the layout's root element to be this class. Because it is inflated
        // with no parent, the caller must add the view to a container itself.
        MainRightFnView fnView = (MainRightFnView) LayoutInflater.from(context)
                .inflate(R.layout.slugsdk_svideo_play_right_view, null);
        fnView.initView(videoId, isLike, likeCount, shareCount);
        return fnView;
    }

    private void initView(String id, boolean isLiked, int like, int share) {
        try {
            SlugLog.i(TAG, "start MainRightFnView");
            rlVote = (RelativeLayout) findViewById(R.id.sVideoVote);
            rlShare = (RelativeLayout) findViewById(R.id.sVideoShare);
            tvVote = (TextView) findViewById(R.id.sVideoVoteText);
            tvShare = (TextView) findViewById(R.id.sVideoShareText);
            ivVote = (ImageView) findViewById(R.id.sVideoVoteImg);
            // Must run after the `findViewById` calls, because `setData` writes into those views.
            setData(id, isLiked, like, share);
            rlShare.setOnClickListener(this);
            rlVote.setOnClickListener(this);
        } catch (Exception ex) {
            SlugLog.e(TAG, ex);
        }
    }

    public void setCallback(mainFunctionClick callback) {
        this.callback = callback;
    }

    /**
     * Can be called again to rebind the panel to another video. Counts are shown through
     * `ShortVideoUtil.countFormat`.
     */
    public void setData(String id, boolean isLiked, int like, int share) {
        videoId = id;
        isLike = isLiked;
        likeCount = like;
        shareCount = share;
        int resId = R.drawable.slugsdk_svideo_vote_select;
        if (!isLike) {
            resId = R.drawable.slugsdk_svideo_vote_unselect;
        }
        ivVote.setBackgroundResource(resId);
        tvVote.setText(ShortVideoUtil.countFormat(likeCount));
        tvShare.setText(ShortVideoUtil.countFormat(share));
    }

    /**
     * Adds one to the stored share count and shows the new value; for example 41 becomes 42.
     */
    public void shareSuccess() {
        int count = shareCount;
        shareCount = ++count;
        tvShare.setText(ShortVideoUtil.countFormat(count));
    }

    @Override
    public void onClick(View view) {
        try {
            SlugLog.i(TAG, "start MainRightFnView button click");
            if (view.getId() == R.id.sVideoShare) {
                if (callback != null) {
                    callback.shareButtonClick();
                }
            } else if (view.getId() == R.id.sVideoVote) {
                // `uptimeMillis` is monotonic, so changing the wall clock cannot break the
                // debounce.
                long cur = SystemClock.uptimeMillis();
                long duration = cur - lastClickTime;
                // Updated even for ignored taps. With taps at 1000, 1200 and 1400 ms, the first is
                // accepted and the next two are dropped, because each comes 200 ms after the
                // previous tap.
                lastClickTime = cur;
                if (duration < MAX_CLICK_DURATION) {
                    return;
                }
                // The like state is toggled locally before any request is sent.
                isLike = !isLike;
                // The animation plays only when turning a like on, and always with action 1.
                if (isLike && callback != null) { //show vote animation
                    callback.showVoteAnimation(view,1);
                }
                int resId = R.drawable.slugsdk_svideo_vote_select;
                if (!isLike) {
                    resId = R.drawable.slugsdk_svideo_vote_unselect;
                }
                ivVote.setBackgroundResource(resId);
                if (isLike) {
                    ++likeCount;
                } else {
                    --likeCount;
                }
                // Keeps the shown count from going negative, for example when unliking at a count
                // of 0.
                if (likeCount < 0) {
                    likeCount = 0;
                }
                tvVote.setText(ShortVideoUtil.countFormat(likeCount));
                // Sent with a null third argument. The icon and count changed above are not
                // reverted here, whatever the request's outcome.
                ShortVideoRequest.videoVoteGet(videoId, isLike, null);
                // Also reports the change as an "unlike" or "like" event for this video id.
                if (!isLike) {
                    ShortVideoRequest.userReportGet("unlike", "", videoId, "", "", null);
                } else {
                    ShortVideoRequest.userReportGet("like", "", videoId, "", "", null);
                }
            }
        } catch (Exception ex) {
            SlugLog.e(TAG, ex);
        }
    }

    /**
     * Implemented by the host. `showVoteAnimation` receives the tapped vote view.
     */
    public interface mainFunctionClick {
        void shareButtonClick();

        void showVoteAnimation(View view,int action);
    }
}
