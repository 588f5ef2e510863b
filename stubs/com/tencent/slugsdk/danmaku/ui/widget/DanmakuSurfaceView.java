// Stand-in for the danmaku library (DanmakuFlameMaster) the SDK moved into its own package; it is
// not served. A SurfaceView that keeps the danmaku it is given (the parser's and each added one)
// and runs their clock (ms since start, paused while paused), and draws nothing. prepare() answers
// Callback.prepared() on the main thread; show()/hide() set its visibility.
package com.tencent.slugsdk.danmaku.ui.widget;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.SurfaceView;

import com.tencent.slugsdk.danmaku.controller.DrawHandler;
import com.tencent.slugsdk.danmaku.danmaku.model.BaseDanmaku;
import com.tencent.slugsdk.danmaku.danmaku.model.android.DanmakuContext;
import com.tencent.slugsdk.danmaku.danmaku.parser.BaseDanmakuParser;

import java.util.ArrayList;
import java.util.List;

/**
 * The clock is uptime minus startTime, and resume moves startTime ahead by the pause length: start
 * at 1000, pause at 3000 and resume at 5000 give startTime 3000, so the clock reads 3000 at uptime
 * 6000.
 */
public class DanmakuSurfaceView extends SurfaceView {
    private final List<BaseDanmaku> danmakus = new ArrayList<>();
    private DrawHandler.Callback callback;
    private boolean prepared;
    private boolean started;
    private boolean paused;
    private long startTime;
    private long pausedAt;

    public DanmakuSurfaceView(Context context) {
        super(context);
    }

    public DanmakuSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setCallback(DrawHandler.Callback callback) {
        this.callback = callback;
    }

    public void prepare(BaseDanmakuParser parser, DanmakuContext context) {
        danmakus.addAll(parser.getDanmakus());
        prepared = true;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (prepared && callback != null) {
                    callback.prepared();
                }
            }
        });
    }

    /**
     * Ignored here; in DanmakuFlameMaster this turns an on-screen frame-rate readout on or off.
     */
    public void showFPS(boolean show) {
    }

    public void enableDanmakuDrawingCache(boolean enable) {
    }

    public void start() {
        started = true;
        paused = false;
        startTime = SystemClock.uptimeMillis();
    }

    public long getCurrentTime() {
        if (!started) {
            return 0;
        }
        return (paused ? pausedAt : SystemClock.uptimeMillis()) - startTime;
    }

    public boolean isPrepared() {
        return prepared;
    }

    public boolean isPaused() {
        return paused;
    }

    public void pause() {
        if (started && !paused) {
            paused = true;
            pausedAt = SystemClock.uptimeMillis();
        }
    }

    public void resume() {
        if (paused) {
            startTime += SystemClock.uptimeMillis() - pausedAt;
            paused = false;
        }
    }

    public void addDanmaku(BaseDanmaku danmaku) {
        danmakus.add(danmaku);
    }

    public List<BaseDanmaku> getDanmakus() {
        return danmakus;
    }

    public void clear() {
        danmakus.clear();
    }

    public void removeAllDanmakus(boolean isClearDanmakusOnScreen) {
        danmakus.clear();
    }

    public void show() {
        setVisibility(VISIBLE);
    }

    public void hide() {
        setVisibility(INVISIBLE);
    }

    public void release() {
        prepared = false;
        started = false;
        danmakus.clear();
    }
}
