/*
 * Plays a frame-by-frame animation in an ImageView by loading one image URL after another through
 * ImageService. A java.util.Timer ticks on its own thread and posts imageRunnable to the main
 * thread. That runnable calls showImage, which loads the current frame, advances the index and
 * counts finished loops until stopAnimation cancels the timer and clears queued posts. Playback
 * starts only while the view is attached: requestedAnimating keeps the last request so
 * onAttachedToWindow can replay it, and detaching stops playback.
 */
package com.tencent.grobot.nb.component;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.ImageView;

import com.tencent.grobot.R;
import com.tencent.grobot.core.GRobotManager;
import com.tencent.grobot.image.ImageService;
import com.tencent.grobot.system.Threads;
import com.tencent.mtt.hippy.uimanager.HippyViewBase;
import com.tencent.mtt.hippy.uimanager.NativeGestureDispatcher;
import com.tencent.up.nb.core.utils.TLog;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 序列帧动画组件本地实现
 */

public class XYAnimatedImageView extends ImageView implements HippyViewBase {

    /**
     * Null means stopped; the timer task and imageRunnable both check it, so ticks from a
     * cancelled timer do nothing.
     */
    private Timer playTimer = new Timer();
    private int playOrder = 0;
    private ArrayList<String> imageUrls = new ArrayList<String>();
    /**
     * Loops to play before stopping; because the check is ++repeatTimes >= repeatCount, the values
     * 0 and 1 both give one pass.
     */
    private int repeatCount = 1;
    private int repeatTimes = 0;
    private int playDuration = 1;
    private int period = 50;
    /**
     * Set by the first tick and cleared by stopAnimation; while it is true, a further start
     * request is ignored.
     */
    private boolean alreadyAnimated = false;
    private boolean requestedAnimating = true;
    private AtomicBoolean hasAttachToWindows = new AtomicBoolean(false);
    private Context context;

    public XYAnimatedImageView(Context context) {
        this(context, null);
    }

    public XYAnimatedImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public XYAnimatedImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        initView();
    }

    private void initView() {
        setScaleType(ScaleType.CENTER_CROP);
        // 设置默认的透明背景
        setBackgroundResource(R.drawable.translate);
    }

    public void setImageUrls(ArrayList<String> images) {
        imageUrls.clear();
        imageUrls.addAll(images);
    }

    public void setDuration(double milliseconds) {
        // Scales the value by 1000 and truncates, so 1.5 gives 1500; this total is split evenly
        // among the frames.
        playDuration = (int) (milliseconds * 1000);
    }

    public void setRepeatCount(int repeat) {
        repeatCount = repeat;
    }

    public void startImageAnimation(boolean animating) {
        TLog.e("animate", "showImage");
        // Recorded before the early return so that a request made while detached is replayed on
        // attach.
        requestedAnimating = animating;
        // 若设置无效，一开始就返回
        if(imageUrls == null || imageUrls.size() == 0 || hasAttachToWindows.get() == false)
            return;
        // 避免一次操作引起两次执行
        if(alreadyAnimated && animating) {
            TLog.e("animate", "showImage return");
            return;
        }

        if (animating) {

            // 避免激活重新启动的时候可能timer并未销毁
            if(playTimer != null) stopAnimation();
            playTimer = new Timer();
            // Integer division: 1500 / 10 frames gives 150. A result below 1 is raised to 1,
            // since Timer.schedule rejects 0.
            period = Math.max(1, playDuration / imageUrls.size());
            // The first frame appears one period after this call, then one frame per period.
            playTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    if(playTimer != null) {
                        alreadyAnimated = true;
                        Threads.mainThread().post(imageRunnable);
                    }
                }
            }, period, period);

        } else {

            stopAnimation();

        }

    }

    /**
     * One shared instance, so that removeCallbacks in stopAnimation can drop every post of it
     * still queued.
     */
    Runnable imageRunnable = new Runnable(){
        public void run(){
            TLog.d("animate", "order = " + playOrder);
            // 子线程timer调度延迟的问题可能会造成上一个timer的调用在当前timer后面执行，
            // 导致调用下一个timer已停止之后再执行该方法，所以需要过滤掉这种情况
            if(playTimer == null || !hasAttachToWindows.get()) return;
            showImage();
        }
    };

    private void showImage() {
        // 若有不符合条件的，停止播放
        if(imageUrls == null || imageUrls.size() == 0) {
            stopAnimation();
            return;
        }

        // 加载图片
        ImageService imageService = (ImageService) GRobotManager.getInstance().getServices(ImageService.class.getSimpleName());

        Drawable drawable = null;
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // The transparent drawable serves as both placeholder and error image; below Lollipop
            // both are null.
            drawable = getContext().getDrawable(R.drawable.translate);
        }
        if(imageService != null && playOrder <= (imageUrls.size() - 1)) {
            Log.e("animate", "url = " + imageUrls.get(playOrder));
            imageService.load(getContext(), imageUrls.get(playOrder), drawable, drawable, 0, this, null);
        }
        // Example with 4 frames and repeatCount 3: the index wraps after each fourth load, and
        // repeatTimes reaches 3 on the twelfth load, which stops playback.
        if(++playOrder > (imageUrls.size() - 1)) {
            playOrder = 0;
            if(++repeatTimes >= repeatCount)
                stopAnimation();
        }

    }

    private void stopAnimation() {
        TLog.e("animate", "stopAnimation");
        if(playTimer != null) {
            playTimer.cancel();
            playTimer = null;
        }
        // Reset so the next start begins at frame 0 with no loops counted.
        playOrder = 0;
        repeatTimes = 0;
        // 清空mainthread中已经投递但未执行的任务
        Threads.mainThread().removeCallbacks(imageRunnable);
        alreadyAnimated = false;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Set before starting, since startImageAnimation returns at once while this flag is false.
        hasAttachToWindows.set(true);
        startImageAnimation(requestedAnimating);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        hasAttachToWindows.set(false);
        TLog.e("animate", "onDetachedFromWindow stopAnimation");
        stopAnimation();
    }

    @Override
    public void setTag(Object tag) {
        super.setTag(tag);
    }

    @Override
    public NativeGestureDispatcher getGestureDispatcher() {
        return null;
    }

    @Override
    public void setGestureDispatcher(NativeGestureDispatcher nativeGestureDispatcher) {

    }
}
