package com.tencent.slugsdk.shortvideo;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.tencent.slugsdk.R;

/**
 * Layer over the player where a like floats up from the like button and fades out.
 */
public class VoteAnimationView extends RelativeLayout {
    private static final int DURATION = 600;

    public VoteAnimationView(Context context) {
        super(context);
    }

    /**
     * Floats a heart from view up by areaH times the view's height, then removes it.
     */
    public void addAnimationEl(View view, int areaH) {
        final ImageView heart = new ImageView(getContext());
        heart.setImageResource(R.drawable.slugsdk_svideo_vote_select);
        int[] from = new int[2];
        int[] to = new int[2];
        view.getLocationInWindow(from);
        getLocationInWindow(to);
        LayoutParams lp = new LayoutParams(view.getWidth(), view.getHeight());
        lp.leftMargin = from[0] - to[0];
        lp.topMargin = from[1] - to[1];
        addView(heart, lp);
        heart.animate().translationY(-view.getHeight() * areaH).scaleX(1.5f).scaleY(1.5f).alpha(0)
                .setDuration(DURATION).withEndAction(new Runnable() {
                    @Override
                    public void run() {
                        removeView(heart);
                    }
                });
    }
}
