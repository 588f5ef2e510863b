/*
 * Shows a draggable floating button drawn from an embedded Base64 image and pins it to the
 * bottom-right corner of the view whose id is WEBVIEW_ID. The static instance field points at the
 * latest button built or attached, and the static show, hide and showDelayed act on it. The isShow
 * flag lets a later hide cancel a pending delayed show. Touches reach onTouch first, which moves
 * the view while dragging and records on release whether the finger travelled more than 5 px.
 * onClick then uses that flag to decide whether to call the Callback.
 */
package com.tencent.slugsdk.newest.webview;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import com.tencent.slugsdk.util.SlugLog;

public class BackButton extends ImageButton implements View.OnTouchListener,View.OnClickListener {
    private static final String TAG = "BackButton";
    private static final String BASE64IMG = "iVBORw0KGgoAAAANSUhEUgAAAGQAAABkCAYAAABw4pVUAAAAGXRFWHRTb2Z0d2FyZQBBZG9iZSBJbWFnZVJlYWR5ccllPAAAAyFpVFh0WE1MOmNvbS5hZG9iZS54bXAAAAAAADw/eHBhY2tldCBiZWdpbj0i77u/IiBpZD0iVzVNME1wQ2VoaUh6cmVTek5UY3prYzlkIj8+IDx4OnhtcG1ldGEgeG1sbnM6eD0iYWRvYmU6bnM6bWV0YS8iIHg6eG1wdGs9IkFkb2JlIFhNUCBDb3JlIDUuNS1jMDE0IDc5LjE1MTQ4MSwgMjAxMy8wMy8xMy0xMjowOToxNSAgICAgICAgIj4gPHJkZjpSREYgeG1sbnM6cmRmPSJodHRwOi8vd3d3LnczLm9yZy8xOTk5LzAyLzIyLXJkZi1zeW50YXgtbnMjIj4gPHJkZjpEZXNjcmlwdGlvbiByZGY6YWJvdXQ9IiIgeG1sbnM6eG1wPSJodHRwOi8vbnMuYWRvYmUuY29tL3hhcC8xLjAvIiB4bWxuczp4bXBNTT0iaHR0cDovL25zLmFkb2JlLmNvbS94YXAvMS4wL21tLyIgeG1sbnM6c3RSZWY9Imh0dHA6Ly9ucy5hZG9iZS5jb20veGFwLzEuMC9zVHlwZS9SZXNvdXJjZVJlZiMiIHhtcDpDcmVhdG9yVG9vbD0iQWRvYmUgUGhvdG9zaG9wIENDIChXaW5kb3dzKSIgeG1wTU06SW5zdGFuY2VJRD0ieG1wLmlpZDoyODI2NjcyNUZFM0UxMUU2OTQ0Q0UyMjk2RDY3ODBDMSIgeG1wTU06RG9jdW1lbnRJRD0ieG1wLmRpZDoyODI2NjcyNkZFM0UxMUU2OTQ0Q0UyMjk2RDY3ODBDMSI+IDx4bXBNTTpEZXJpdmVkRnJvbSBzdFJlZjppbnN0YW5jZUlEPSJ4bXAuaWlkOjI4MjY2NzIzRkUzRTExRTY5NDRDRTIyOTZENjc4MEMxIiBzdFJlZjpkb2N1bWVudElEPSJ4bXAuZGlkOjI4MjY2NzI0RkUzRTExRTY5NDRDRTIyOTZENjc4MEMxIi8+IDwvcmRmOkRlc2NyaXB0aW9uPiA8L3JkZjpSREY+IDwveDp4bXBtZXRhPiA8P3hwYWNrZXQgZW5kPSJyIj8+jCVhnAAABENJREFUeNrsndtLk2Ecx99tzhllamQGRe6m6ZVBk4QUNEHvqtGFoHfd1N8U3XS4GF1Z86IhoS9lwSAvRKJ0QdqFzIxU8sCabv1+9Wys2MHNHZ7D9wNfeDcdjN+H533e33vY47DKw0HxUroonZQOSivFQ2mwzOKAEqdsUdYpq5QlygolVU5hS6GNMkTpE9sgP5uUCMUW2xUVcpJyizJg4AioxAiao4Qou5UQ0ksZp5xCbY/FDiVIeV/on1wF/uakTFDuUBpRz2PDNfRTWigf8s0vrgIfvk+5hjpWHD4IukRZoBweRQiPjHuUK6hd1eCj0guU+f9HSi4hE+IoClSX85TTlMVCQnrFnAFqt/vi3mUte/eUfWg7jhrVHK55cy4hARza1oV0j/ePkDOUftSmbvQLBxkhg0V6ElBdXMLBHyEOHFVJATtwsBCvhROFMsAOvCykG7WQhi6naOOBJH2JU3SMQJLunYW0oA7S0MJCPKiDNHhYCK4AykODEzWQCwiBEAAhEAIgBEIAhJSB2+12hEKhgeXl5UBPT4/0V0T5WsgDnWWEw+HB4eFhH7+ORqPffD7fc4wQCWQIId+lb9U1ljFEMi6n37NtOxoIBN5iDpFExujoqJ1IJFIQAhlmCtFBhjZCdJGhhRCdZCgvRDcZSgvRUYayQnSVoaQQnWUoJ0R3GUoJMUGGMkJMkcE0qCBjenp6iNBehvQjxDQZUgsxUYa0QkyVIa0QU2UwUl5T39/fv9vU1OTm7Y2NjZ9er/fZ3t5e0jIAKUdIJBJZSW+3t7c3T01NDfJuDELqxMjICO2l7M/p19x/cB9ighQphfBcQXPGrIlSpD3sNVWK1I2hiVKkP5dlmhQlTi5mSYnqLkWZ0+9Ciq27FKUuUJkgRblLuLpLUfImB52lKHsbkK5SlL5RTkcpyt9KqpsULW621kmKNo8j6CJFqwd2dJCi3SNtqkvR8incfFImJyf7IaTOUmZmZjJSfD7fWdm/N/+i8k1dpSSTSSsYDK76/f4T9DI1Njb2KhaL/ZL5O2v9Sw5oDAGEQAiAEAgBEAIgBELA0YQcoAzScMBC4qiDNMRZyDbqIA3bLCSGOkhDjIV8RR2kYZWFLKEO0rDEQr5QNlGLusMOVlgIP2ocQT3qDjtIpRtDG/1IffsP4SDTqfNwmUNd6sa79LSRfeokRNlFbWoO1zyzQED2kt0Jyg/KVdSopjzlyTyXEGbN+rvyZyfqVBPeUF5mv5FrUfuPlIsW1sitNguUx5RkMSFJ8c+8ivQ51K0qLFIeimnCKiaEOaTMU5qx+6o4rymP8rUZrgIfTAmT6xRepaYRtTwWO5QnlLCobU6Oejc4L6Z1m3LdwmLG5TR93Ge8EFIKUurt+W2UG5Q+SitqXZAt6+/pkFmrhHOF5T4vwZ/zUrrF5N8hZHmK7AZ1hOfbuCg67975csYn0VuU/JOEvwUYAIuLUB1MJrntAAAAAElFTkSuQmCC";
    private static final int WEBVIEW_ID = 1;
    private static final int TIMEOUT = 3000;

    /**
     * Holds the most recently constructed or attached button, until it leaves its window. The
     * static show, hide and showDelayed calls act only on that one.
     */
    private static BackButton instance;
    /**
     * True from the moment show or showDelayed is requested until hide; the delayed runnable
     * checks it, so a hide within the delay wins.
     */
    private boolean isShow;
    private Context ctx;
    /**
     * Raw screen position at the previous touch event, updated after each move so that each step
     * shifts the view by only the new distance.
     */
    private int lastY=0;
    private int lastX=0;
    /**
     * Raw screen position at ACTION_DOWN, kept for the whole gesture to tell a tap from a drag.
     */
    private int downX=0;
    private int downY=0;
    private boolean isClick;
    private Callback callback;

    public BackButton(Context context,Callback callback){
        super(context);

        try {
            instance = this;
            ctx = context;
            this.isClick=true;
            this.callback = callback;
            // Makes the stock button background transparent so only the bitmap shows.
            this.getBackground().setAlpha(0);
            byte[] bt=android.util.Base64.decode(BASE64IMG, 0);
            // The image is sized for a density of 3; for example, density 2.0 gives scale 0.667,
            // so width = (int)(66.67 + 0.5) = 67 px, while density 3.0 gives exactly 100 px.
            float scale = context.getResources().getDisplayMetrics().density/3;

            Bitmap bmp = BitmapFactory.decodeByteArray(bt, 0, bt.length);

            int width = (int)(100*scale+0.5f);
            int height = (int)(100*scale+0.5f);

            bmp = Bitmap.createScaledBitmap(bmp,width,height,true);
            this.setImageBitmap(bmp);
            this.setOnTouchListener(this);
            this.setOnClickListener(this);
            // instance was just set to this, so the static hide makes the new button start
            // invisible.
            hide();
        }
        catch (Exception e){
            SlugLog.e(TAG, e);
        }

    }

    public static void show(){
        if(instance==null) return;
        instance.isShow = true;
        instance.setVisibility(View.VISIBLE);
    }


    public static void showDelayed(){
        try {
            if (instance == null) return;
            // Returning when isShow is already true keeps repeated calls, or calls while the
            // button is visible, from queuing more runnables.
            if (instance.isShow) return;
            instance.isShow = true;
            // new Handler() binds to the calling thread's Looper, so this must run on a thread
            // that has one, such as the main thread.
            backButtonHandler = new Handler();
            backButtonHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // The runnable reads instance again when it fires, so it shows whichever
                    // button is current at that point, and does nothing if that button was hidden
                    // or detached.
                    if(instance==null) return;

                    if(instance.isShow){
                        show();
                    }
                }
            }, TIMEOUT);
        }
        catch (Exception e){
            SlugLog.e(TAG, e);
        }
    }

    public static void hide(){
        try {
            if (instance == null) return;
            instance.isShow = false;
            instance.setVisibility(View.INVISIBLE);
        }
        catch (Exception e){
            SlugLog.e(TAG, e);
        }
    }

    public void addViewToGroup(SlugLayout layout){
        try {

            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            // Both rules pin the button's bottom-right corner to that of the WEBVIEW_ID sibling;
            // RelativeLayout ignores them if the layout holds no child with that id.
            params.addRule(RelativeLayout.ALIGN_BOTTOM, WEBVIEW_ID);
            params.addRule(RelativeLayout.ALIGN_RIGHT, WEBVIEW_ID);
            layout.getView().addView(this, params);
        }
        catch (Exception e){
            SlugLog.e(TAG, e);
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        try {

            // ctx must be an Activity, because any other Context throws below and the touch is
            // only logged. Real metrics include the system bars, so the bounds are the full
            // physical screen.
            DisplayMetrics dm = new DisplayMetrics();
            ((Activity)ctx).getWindowManager().getDefaultDisplay().getRealMetrics(dm);
            int screenWidth = dm.widthPixels;
            int screenHeight = dm.heightPixels;

            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    lastX=(int)event.getRawX();
                    lastY= (int) event.getRawY();
                    downX = lastX;
                    downY = lastY;
                    break;
                case MotionEvent.ACTION_MOVE:
                    // The delta is measured from the previous event, not from ACTION_DOWN, because
                    // the earlier steps have already moved the view.
                    int dx =(int) event.getRawX() - lastX;
                    int dy =(int) event.getRawY() - lastY;

                    int left = v.getLeft() + dx;
                    int top = v.getTop() + dy;
                    int right = v.getRight() + dx;
                    int bottom = v.getBottom() + dy;

                    //限制不能超出屏幕边界
                    if(left<0) {
                        left = 0;
                        right = left+v.getWidth();
                    }
                    // Example: a screen 1080 px wide and a view 67 px wide with left at 1030 give
                    // right 1097 > 1080, so right becomes 1080 and left 1013, keeping the width.
                    if(right>screenWidth){
                        right = screenWidth;
                        left = right - v.getWidth();
                    }
                    if(top<0){
                        top = 0;
                        bottom = top+v.getHeight();
                    }
                    if(bottom>screenHeight){
                        bottom = screenHeight;
                        top = bottom-v.getHeight();
                    }

                    v.layout(left, top, right, bottom);

                    lastX = (int) event.getRawX();
                    lastY= (int) event.getRawY();
                    break;

                // Example: a down at (200, 300) and an up at (203, 309) give dy 9 > 5, so the
                // release counts as a drag and the click that follows is dropped.
                case MotionEvent.ACTION_UP:
                    //判断是否是移动事件
                    if (Math.abs((int) (event.getRawX() - downX)) > 5 || Math.abs((int) (event.getRawY() - downY)) > 5) {
                        isClick = false;
                    } else {
                        isClick = true;
                    }

                    break;
            }

        }
        catch (Exception e){
            SlugLog.e(TAG, e);
        }
        // Returning false lets the ImageButton's own touch handling run afterwards, which produces
        // the click; onTouch runs first, so isClick is set before onClick reads it.
        return false;
    }

    @Override
    public void onClick(View v) {

        try {
            //没有移动才可以调用回调
            // A drag's own click is dropped once, so later taps and hardware back still click.
            if (!isClick) {
                isClick = true;
                return;
            }
            if (callback != null) {
                callback.onClick(v);
            }
        }
        catch (Exception e){
            SlugLog.e(TAG, e);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        instance = this;
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Clears the reference only if no newer button has replaced it, so detaching an old button
        // leaves the current one controllable.
        if (instance == this) instance = null;
    }

    /**
     * Replaced by each showDelayed call that passes its guards; a runnable posted earlier stays
     * queued and checks isShow when it runs.
     */
    public static Handler backButtonHandler;


    /**
     * Receives taps on the button that were not drags.
     */
    public interface Callback{
        void onClick(View v);
    }
}
