/*
 * Shows chat messages as right-to-left scrolling danmaku on a DanmakuSurfaceView taken from an
 * inflated layout. newInstance inflates the layout and runs initView, which creates the handler
 * and then configures and prepares the view; the view starts itself once it is prepared.
 * updateDanma runs on a thread pool under lock. It walks the video's message list from a shared
 * cursor, danmaPosition, and posts due messages through MyHandler with staggered delays, and the
 * handler builds and adds each danmaku. After danmaDestroy the view is null, and the view-facing
 * methods return early.
 */
package com.tencent.slugsdk.danmu;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.os.Handler;
import android.os.Message;
import android.text.Spanned;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;

import com.tencent.slugsdk.R;
import com.tencent.slugsdk.danmaku.controller.DrawHandler;
import com.tencent.slugsdk.danmaku.danmaku.loader.ILoader;
import com.tencent.slugsdk.danmaku.danmaku.loader.IllegalDataException;
import com.tencent.slugsdk.danmaku.danmaku.loader.android.DanmakuLoaderFactory;
import com.tencent.slugsdk.danmaku.danmaku.model.BaseDanmaku;
import com.tencent.slugsdk.danmaku.danmaku.model.DanmakuTimer;
import com.tencent.slugsdk.danmaku.danmaku.model.Duration;
import com.tencent.slugsdk.danmaku.danmaku.model.android.BaseCacheStuffer;
import com.tencent.slugsdk.danmaku.danmaku.model.android.DanmakuContext;
import com.tencent.slugsdk.danmaku.danmaku.model.android.Danmakus;
import com.tencent.slugsdk.danmaku.danmaku.parser.BaseDanmakuParser;
import com.tencent.slugsdk.danmaku.ui.widget.DanmakuSurfaceView;
import com.tencent.slugsdk.danmu.bean.ChatMsg;
import com.tencent.slugsdk.shortvideo.bean.VideoInfo;
import com.tencent.slugsdk.util.SlugLog;
import com.tencent.slugsdk.util.ThreadPoolManager;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Iterator;

public class PlayerStateView extends RelativeLayout {

    private final String TAG = "PlayerStateView";

    public DanmakuSurfaceView mDanmakuView;
    private DanmakuContext mDanmakuContext;
    private BaseDanmakuParser mParser;

    /**
     * Guards danmaPosition, which the pool thread in updateDanma and callers of clearDanma both
     * write.
     */
    private Object lock = new Object();

    public PlayerStateView(Context context) {
        super(context);
    }

    public PlayerStateView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PlayerStateView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Use this instead of the constructors, which never call initView and so leave mDanmakuView,
     * myHandler and mDanmakuContext null. Inflating with a null root leaves layout params to
     * whoever adds the view.
     */
    public static PlayerStateView newInstance(Context context) {
        PlayerStateView playerStateView = (PlayerStateView) LayoutInflater.from(context).inflate(R.layout.slugsdk_svideo_play_status_view, null);
        playerStateView.initView();
        return playerStateView;
    }

    private void initView() {
        SlugLog.d(TAG, "initView");
        mDanmakuView = findViewById(R.id.sv_danmaku);
        // The no-argument Handler binds to the calling thread's Looper, so this must run on a
        // Looper thread, and every delayed addDanmaku runs there.
        myHandler = new MyHandler();
        initDamu();
    }

    private void initDamu() {
        HashMap<Integer, Integer> maxLinesPair = new HashMap<>();
        maxLinesPair.put(BaseDanmaku.TYPE_SCROLL_RL, 20); // 滚动弹幕最大显示20行
        // 设置是否禁止重叠
        HashMap<Integer, Boolean> overlappingEnablePair = new HashMap<>();
        overlappingEnablePair.put(BaseDanmaku.TYPE_SCROLL_RL, true);
        // 设置弹幕样式（2 为描边）
        mDanmakuContext = DanmakuContext.create();
        mDanmakuContext.alignBottom(true);
        // Duplicate merging is off, so repeated identical texts each appear.
        mDanmakuContext.setDanmakuStyle(2, 5).setDuplicateMergingEnabled(false).setScrollSpeedFactor(1f).setScaleTextSize(1.2f)
                .setCacheStuffer(new BackgroundCacheStuffer(), mCacheStufferAdapter)
                .setMaximumLines(maxLinesPair).preventOverlapping(overlappingEnablePair);
        if (mDanmakuView != null) {
            // With a null stream the parser yields an empty Danmakus, so the view starts with
            // nothing and all content arrives through addDanmaku.
            mParser = createParser(null);

            // 设置回调
            mDanmakuView.setCallback(new DrawHandler.Callback() {
                @Override
                public void updateTimer(DanmakuTimer timer) {
                    SlugLog.d(TAG, "updateTimer");
                }

                @Override
                public void drawingFinished() {
                    SlugLog.d(TAG, "drawingFinished");
                }

                @Override
                public void danmakuShown(BaseDanmaku danmaku) {
                    SlugLog.d(TAG, "danmakuShown");
                }

                @Override
                public void prepared() {
                    SlugLog.d(TAG, "prepared");
                    // Playback starts automatically when preparation finishes, so callers need no
                    // separate start call.
                    mDanmakuView.start();
                }
            });
            mDanmakuView.prepare(mParser, mDanmakuContext);
            mDanmakuView.showFPS(false);
            mDanmakuView.enableDanmakuDrawingCache(true);
            // Runs later on the UI thread, or once the view is attached, re-applying the 20-line
            // limit and turning bottom alignment off, so alignBottom(true) holds only until then.
            mDanmakuView.post(new Runnable() {
                @Override
                public void run() {
                    HashMap<Integer, Integer> maxLinesPair = new HashMap<>();
                    maxLinesPair.put(BaseDanmaku.TYPE_SCROLL_RL, 20); // 滚动弹幕最大显示20行
                    mDanmakuContext.setMaximumLines(maxLinesPair);
                    mDanmakuContext.alignBottom(false);
                }
            });
            // Places the surface above the window and makes it translucent so the content behind
            // shows through where no danmaku is drawn.
            mDanmakuView.setZOrderOnTop(true);
            mDanmakuView.getHolder().setFormat(PixelFormat.TRANSLUCENT);
        }
    }

    /**
     * Safe to call from any thread: after delayMS, MyHandler calls addDanmaku(ChatMsg) on its own
     * Looper thread, which is how updateDanma hands messages off.
     */
    public void addDanmaku(ChatMsg chatMsg, long delayMS) {
        Message message = Message.obtain();
        message.obj = chatMsg;

        myHandler.sendMessageDelayed(message, delayMS);
    }

    public void addDanmaku(ChatMsg chatMsg) {
        BaseDanmaku danmaku = mDanmakuContext.mDanmakuFactory.createDanmaku(BaseDanmaku.TYPE_SCROLL_RL);
        // A null from the factory or a released view drops the message.
        if (danmaku == null || mDanmakuView == null) {
            return;
        }

        int adjustTime = 10000;
        // Each danmaku stays on screen for 9500 ms (10000 - 500).
        danmaku.duration = new Duration(adjustTime - 500);
        danmaku.priority = 1;
        danmaku.text = chatMsg.message.trim();
        danmaku.textColor = Color.WHITE;
        // Single-argument ChatMsg objects default to HOST_TYPE, so they get the yellow border.
        if (chatMsg.type == ChatMsg.HOST_TYPE) {
            danmaku.borderColor = 0xFFFCFF00;
        }
        // Stamped 100 ms ahead of the view's clock so it enters right after being added.
        danmaku.time = mDanmakuView.getCurrentTime() + 100;
        danmaku.textSize = 42;
        mDanmakuView.addDanmaku(danmaku);
    }

    public void danmaPause() {
        SlugLog.d(TAG, "danmaPause,,,,");
        // Before preparation completes this does nothing.
        if (mDanmakuView != null && mDanmakuView.isPrepared()) {
            mDanmakuView.pause();
        }
    }

    public void danmaClear() {
        SlugLog.d(TAG, "danmaClear,,,,");
        if (mDanmakuView != null && mDanmakuView.isPrepared()) {
            mDanmakuView.clear();
        }
    }

    public void danmaResume() {
        SlugLog.d(TAG, "danmaResume,,,,");
        // Makes the danmaku visible even when the view is not paused.
        setDanmuVisible(VISIBLE);
        if (mDanmakuView != null && mDanmakuView.isPrepared() && mDanmakuView.isPaused()) {
            mDanmakuView.resume();
        }
    }

    public void danmaDestroy() {
        try {
            SlugLog.d(TAG, "danmaDestroy,,,,");
            if (mDanmakuView != null) {
                // Nulling the field turns later calls into no-ops; any exception from release is
                // printed and swallowed.
                mDanmakuView.release();
                mDanmakuView = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 设置弹幕的可见性
     *
     * @param isVisible (0是可见，其他为不可见)
     */
    public void setDanmuVisible(int isVisible) {
        if (mDanmakuView == null) {
            return;
        }
        if (isVisible == VISIBLE) {
            mDanmakuView.show();
        } else {
            mDanmakuView.hide();
        }
    }

    /**
     * Index in videoInfo.chatMsgList of the next message to handle; 0 also makes the next
     * updateDanma re-seek with findDanmaPosition.
     */
    private int danmaPosition = 0;

    public void clearDanma() {
        synchronized (lock) {
            // Resetting to 0 makes the next updateDanma seek again from the player's position,
            // e.g. after a jump.
            danmaPosition = 0;
        }
        if (mDanmakuView != null) {
            mDanmakuView.removeAllDanmakus(true);
        }
    }

    public void updateDanma(final VideoInfo videoInfo) {
        ThreadPoolManager.getInstance().executeRunnable(new Runnable() {
            @Override
            public void run() {
                synchronized (lock) {
                    // Each run takes one snapshot of the position, in the same units as
                    // ChatMsg.time.
                    int currentPosition = videoInfo.shortVideoPlayer.getCurrentPosition();
                    if (danmaPosition == 0) {
                        findDanmaPosition(videoInfo, currentPosition);
                    }
                    boolean notlost = true;
                    // 每次最多取5条已到时间的弹幕，间隔200ms依次显示
                    for (int i = 0; i < 5 && videoInfo.chatMsgList.size() > danmaPosition; i++) {
                        ChatMsg chatMsg = videoInfo.chatMsgList.get(danmaPosition);
                        if (chatMsg.time >= currentPosition) {
                            notlost = false;
                            break;
                        }
                        danmaPosition++;
                        SlugLog.i(TAG, "findDanmaPosition  time: " + (currentPosition - chatMsg.time));
                        // Messages 2000 ms or more overdue are consumed without being shown.
                        if (currentPosition - chatMsg.time < 2 * 1000) {
                            addDanmaku(chatMsg, 200 * i);
                        }
                    }

                    // True when the loop ended after five messages or at the list end without
                    // meeting a future message. The remaining overdue messages are then skipped so
                    // the backlog is not carried into the next call; e.g. with 8 overdue, 5 are
                    // handled and 3 skipped.
                    if (notlost) {
                        // 跳过已过时间的弹幕
                        int loss = danmaPosition;
                        while (videoInfo.chatMsgList.size() > danmaPosition && videoInfo.chatMsgList.get(danmaPosition).time < currentPosition) {
                            danmaPosition++;
                        }
                        SlugLog.i(TAG, "lost danmu : " + (danmaPosition - loss));
                    }
                }
            }
        });
    }

    /**
     * Counts leading messages stamped before currentPosition, stopping at the first that is not,
     * and sets the cursor to the last of them. Example: times 1000, 4000, 9000 at 5000 give a
     * count of 2 and a cursor of 1, so the 4000 message is still handled. If none are earlier, the
     * cursor is 0.
     */
    private void findDanmaPosition(VideoInfo videoInfo, int currentPosition) {
        // An empty list leaves the cursor as it was.
        if (videoInfo.chatMsgList.size() == 0) {
            return;
        }
        int i = 0;
        for (ChatMsg chatMsg : videoInfo.chatMsgList) {
            if (chatMsg.time < currentPosition) {
                i++;
            } else {
                break;
            }
        }
        if (i > 0) {
            --i;
            danmaPosition = i;
        } else {
            danmaPosition = 0;
        }
        SlugLog.i(TAG, "findDanmaPosition : " + danmaPosition);
    }

    /**
     * A null stream gives an empty parser. Otherwise the stream goes through the TAG_BILI loader;
     * a load failure is only printed, and the parser still loads whatever data source the loader
     * returns.
     */
    private BaseDanmakuParser createParser(InputStream stream) {

        if (stream == null) {
            return new BaseDanmakuParser() {
                @Override
                protected Danmakus parse() {
                    return new Danmakus();
                }
            };
        }
        ILoader loader = DanmakuLoaderFactory.create(DanmakuLoaderFactory.TAG_BILI);

        if (loader != null) {
            try {
                loader.load(stream);
            } catch (IllegalDataException e) {
                e.printStackTrace();
            }
        }
        BaseDanmakuParser parser = new BiliDanmukuParser();
        if (loader != null) {
            parser.load(loader.getDataSource());
        }
        return parser;

    }

    /**
     * Passed with BackgroundCacheStuffer to setCacheStuffer in initDamu.
     */
    private BaseCacheStuffer.Proxy mCacheStufferAdapter = new BaseCacheStuffer.Proxy() {

        @Override
        public void prepareDrawing(BaseDanmaku danmaku, boolean fromWorkerThread) {
            if (danmaku.text instanceof Spanned) {
            }
        }

        @Override
        public void releaseResource(BaseDanmaku danmaku) {

        }
    };

    private MyHandler myHandler;

    /**
     * Runs addDanmaku on the Looper thread where initView created it; msg.obj must be a ChatMsg,
     * or the cast fails.
     */
    private class MyHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            ChatMsg msgText = (ChatMsg) msg.obj;
            addDanmaku(msgText);
        }
    }


}
