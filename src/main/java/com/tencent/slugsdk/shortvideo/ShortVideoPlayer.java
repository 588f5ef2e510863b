/*
 * Hosts one short video as a RelativeLayout that stacks the player surface, a cover image, a
 * right-hand function column, a vote animation overlay and the controller overlay, then asks the
 * PlayVideo instance to play the video's vid. Callers construct it and then call init once; reload
 * swaps in another VideoInfo on the same player, and destroy tears everything down. Player
 * callbacks set the shared flags isError and isPrepareCallback. Combined with mediaPrepared and
 * clickPlaying, these flags decide whether playback starts, pauses, or replays after completion or
 * a seek. Controller UI changes from callbacks are posted through handler, so they run on the
 * thread that built this view.
 */
package com.tencent.slugsdk.shortvideo;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.tencent.slugsdk.R;
import com.tencent.slugsdk.SlugWebActivity;
import com.tencent.slugsdk.config.SlugConfig;
import com.tencent.slugsdk.danmu.PlayerStateView;
import com.tencent.slugsdk.danmu.bean.ChatMsg;
import com.tencent.slugsdk.model.IPlayVideo;
import com.tencent.slugsdk.model.PlayVideo;
import com.tencent.slugsdk.model.VideoParam;
import com.tencent.slugsdk.shortvideo.bean.VideoInfo;
import com.tencent.slugsdk.shortvideo.http.ShortVideoRequest;
import com.tencent.slugsdk.shortvideo.view.ShortVideoToast;
import com.tencent.slugsdk.util.SlugLog;
import com.tencent.slugsdk.util.SlugNetWork;
import com.tencent.slugsdk.util.SlugNotchScreen;
import com.tencent.slugsdk.util.SlugUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class ShortVideoPlayer extends RelativeLayout implements MainRightFnView.mainFunctionClick {
    private final String TAG = "ShortVideoPlayer";
    /**
     * Current video. reload replaces it, destroy sets it to null, and the share success callback
     * increments its shareCount.
     */
    public VideoInfo videoInfo;
    /**
     * Never assigned in this class. Start after prepare, replay on completion, restart after seek
     * and controller status updates all happen only when this flag and clickPlaying are both true.
     */
    public boolean mediaPrepared = false;
    /**
     * Set by onError and cleared by onPrepare. While set, playClick and start(true) do a full
     * reload instead of a plain start.
     */
    private boolean isError;
    /**
     * True once onPrepare has fired for the current play request. reload clears it, and start()
     * returns before starting the player until it is set again.
     */
    private boolean isPrepareCallback = false;
    /**
     * Holds the user's play intent. pauseClick clears it; playClick, the controller seek, reload
     * and setClickPlaying set it. Automatic starts and replays are skipped while it is false.
     */
    private boolean clickPlaying = true;
    private String APP_KEY = ""; // appKey
    private int PLAT_FORM = 0;
    private String STDFROM = "";
    /**
     * Definition name sent with every play request. initDefine overwrites it from the network
     * type, and switchDefinition overwrites it with the user's choice.
     */
    private String define = "高清";
    private PlayVideo mVideoPlayer = null;

    public PlayerStateView playerStateView;
    public NetWorkImageView videoPic;
    private MainRightFnView functionView;
    private ShareFnView shareDialog;
    private ShortVideoController shortVideoController;
    private VoteAnimationView voteAnimationView;

    private Handler handler;
    private Context context;
    private int realWidth;
    private int realHeight;
    /**
     * Milliseconds per second. The controller works in whole seconds and the player works in
     * milliseconds.
     */
    private final int ONE_SECOND = 1000;
    /**
     * Only stores the context and video and creates the Handler, which is bound to the calling
     * thread's looper. No views exist until init runs.
     */
    public ShortVideoPlayer(Context context, VideoInfo videoInfo) {
        super(context);
        try {
            this.context = context;
            this.videoInfo = videoInfo;
            handler = new Handler();
        } catch (Exception e) {
            SlugLog.e(TAG, e);
        }
    }

    /**
     * Order matters. define must be set before setPlayerInfo sends it. The player must exist
     * before createPlayerView asks it for a view. videoPic must be created before loadCover sizes
     * it. Views added later draw on top, so the controller added in initController ends up above
     * the player, cover and column. The play request goes out last.
     */
    public void init(int videoFormats) {
        initDefine();
        initVideoPlaySDK(context, videoFormats);
        createPlayerView();
        initPlayerListeners();
        videoPic = new NetWorkImageView(getContext());
        addView(videoPic);
        loadCover(videoInfo);
        initMainRight();
        initController();
        setPlayerInfo();
    }

    private void initMainRight() {
        // Detaches any earlier column from its parent so a repeated call does not leave the old
        // one attached.
        if (functionView != null && functionView.getParent() != null) {
            ((ViewGroup) functionView.getParent()).removeView(functionView);
        }
        functionView = MainRightFnView.newInstance(getContext(), videoInfo.videoId, videoInfo.liked,videoInfo.likeCount, videoInfo.shareCount);
        functionView.setCallback(this);
        RelativeLayout.LayoutParams layoutParams = SlugUtil.getRelativeWrapLayoutParams();
        layoutParams.width = getResources().getDimensionPixelSize(R.dimen.slugsdk_main_right_width);
        layoutParams.height = getResources().getDimensionPixelSize(R.dimen.slugsdk_main_right_height);
        // Runs the notch check only when the activity weak reference exists and still holds an
        // activity. The notch height then becomes the column's right margin.
        if ((null != SlugWebActivity.weakReference) && (null != SlugWebActivity.weakReference.get()) && SlugNotchScreen.isNotchScreen(SlugWebActivity.weakReference.get())){ // 刘海屏适配
            layoutParams.rightMargin = SlugNotchScreen.getNotchHeight(context);
        }
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        layoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
        addView(functionView,layoutParams);
        // The vote overlay fills the whole player and receives the elements passed in through
        // showVoteAnimation.
        voteAnimationView = new VoteAnimationView(context);
        addView(voteAnimationView, SlugUtil.getRelativeMatchLayoutParams());
    }

    private void initController() {
        shortVideoController = ShortVideoController.newInstance(context, videoInfo);
        shortVideoController.setOnStatusListener(new ShortVideoController.OnStatusListener() {
            @Override
            public void seekTo(int progress) {
                // progress comes from the controller in seconds. For example, 42 becomes
                // seekTo(42000). The player is then started, and on-screen danmaku are cleared so
                // comments from the old position do not linger.
                if (mVideoPlayer != null) {
                    SlugLog.i(TAG, "seekTo : " + progress);
                    mVideoPlayer.seekTo(progress*ONE_SECOND);
                    mVideoPlayer.start();
                    clickPlaying = true;
                    if (playerStateView != null) {
                        playerStateView.clearDanma();
                    }
                }
            }

            @Override
            public void switchDefinition(String def) {
                if (mVideoPlayer != null) {
                    SlugLog.i(TAG, "switchDefinition : " + def);
                    // define keeps the value passed to the player, which is shifted in mode 1.
                    if (videoInfo.mode == 1) {
                        // Shifts the label up one step, so a controller value of "清晰" is sent to
                        // the player as "高清".
                        def = convertTgaDefine(def);
                    }
                    define = def;
                    mVideoPlayer.switchDefinition(def);
                }
            }

            @Override
            public void pauseClick() {
                try {
                    SlugLog.i(TAG, "pause onClick");
                    // The player is paused only when prepared and actually playing, but danmaku
                    // are paused and clickPlaying is cleared in every case. This stops later
                    // prepare, completion and seek callbacks from restarting playback.
                    if (mediaPrepared) {
                        if (mVideoPlayer.isPlaying()) {
                            pause();
                        }
                    }
                    if (playerStateView != null) {
                        playerStateView.danmaPause();
                    }
                    clickPlaying = false;
                } catch (Exception e) {
                    SlugLog.e(TAG, e);
                }
            }

            @Override
            public void playClick() {
                try {
                    SlugLog.i(TAG, "play onClick");
                    // After an error, the same video is reloaded from scratch with status 3, the
                    // value start() posts while waiting. Otherwise status 1 is posted and the
                    // existing player resumes.
                    if (isError) {
                        shortVideoController.updatePlayStatus(3);
                        reload(videoInfo);
                    } else {
                        shortVideoController.updatePlayStatus(1);
                        mVideoPlayer.start();
                    }
                    if (playerStateView != null) {
                        playerStateView.danmaResume();
                    }
                    clickPlaying = true;
                } catch (Exception e) {
                    SlugLog.e(TAG, e);
                }
            }

            @Override
            public void addDanmu(String text) {
                SlugLog.i(TAG, "addDanmu ： " + text);
                // The comment is shown locally at once. The submit result is only logged, so a
                // failed submit leaves the local comment on screen.
                if (playerStateView != null) {
                    playerStateView.addDanmaku(new ChatMsg(text));
                }
                ShortVideoRequest.danmaSubmitPost(videoInfo, text, new ShortVideoRequest.RequestCallback() {
                    @Override
                    public void successCallback(JSONObject data) {
                        SlugLog.i(TAG, "danmaSubmitPost success ： " + data.toString());
                    }

                    @Override
                    public void failedCallback(String msg) {
                        SlugLog.i(TAG, "danmaSubmitPost fail ： " + msg);
                    }
                });
            }

            @Override
            public void onDefineChange(int state) {
                // A state of 0 hides the right column; any other value shows it again.
                if (state == 0) {
                    functionView.setVisibility(INVISIBLE);
                } else {
                    functionView.setVisibility(VISIBLE);
                }
            }

            @Override
            public void setDanmuSwitch(boolean shouldShow) {
                SlugLog.i(TAG, "setDanmuSwitch ： " + shouldShow);
                if (playerStateView != null) {
                    playerStateView.setDanmuVisible(shouldShow ? VISIBLE:INVISIBLE);
                }
            }
        });
        // Added last and full size, so the controller overlay sits above every other child.
        LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        addView(shortVideoController, lp);
    }

    private void initVideoPlaySDK(Context context, int videoFormats) {
        try {
            SlugLog.i(TAG, "initVideoPlaySDK ： " + videoFormats);
            // PLAT_FORM read here is reused by every later play request. Any exception is logged,
            // which can leave mVideoPlayer null or not initialised.
            APP_KEY = SlugConfig.getInstance().getVideoKey();
            PLAT_FORM = SlugConfig.getInstance().getVideoPlatForm();
            STDFROM = SlugConfig.getInstance().getVideoStdForm();
            mVideoPlayer = new PlayVideo();
            // 设置视频格式
            mVideoPlayer.setMode(videoFormats);
            // 初始化点播SDK
            mVideoPlayer.init(context, PLAT_FORM, STDFROM, APP_KEY);
        } catch (Exception e) {
            SlugLog.e(TAG, e);
        }
    }

    private void createPlayerView() {
        try {
            SlugLog.i(TAG, "createPlayerView");
            // 创建一个视频窗口
            mVideoPlayer.createPlayVideo(context);
            // 添加视频窗口
            LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            lp.addRule(CENTER_IN_PARENT);
            addView(mVideoPlayer.getView(), lp);
        } catch (Exception e) {
            SlugLog.e(TAG, e);
        }

    }

    /**
     * 注册播放器回调
     */
    private void initPlayerListeners() {
        try {
            SlugLog.i(TAG, "initPlayerListeners");
            if (mVideoPlayer != null) {
                mVideoPlayer.setPlayListener(new IPlayVideo.OnPlayListener() {

                    /**
                     * 错误监听
                     */
                    @Override
                    public void onError(int code) {
                        try {
                            SlugLog.i(TAG, "onError ：" + code);
                            // isError makes the next play click or start(true) reload. Status 2 is
                            // posted, and a "play_fail" report is sent for videoId with no
                            // callback.
                            isError = true;
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    shortVideoController.updatePlayStatus(2);
                                }
                            });
                            ShortVideoRequest.userReportGet("play_fail", "", videoInfo.videoId, "", "", null);
                        } catch (Exception e) {
                            SlugLog.e(TAG, e);
                        }
                    }

                    /**
                     * 播放状态更新
                     */
                    @Override
                    public void onPlayInfoUpdate(final int cmd) {
                        try {
                            SlugLog.i(TAG, "onPlayInfoUpdate : " + cmd + "  " + videoInfo.title);
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    // Command 1 hides the cover. Every command is forwarded to the
                                    // controller only when both flags allow playback.
                                    if (cmd == 1) {
                                        videoPic.setVisibility(INVISIBLE);
                                    }
                                    if (mediaPrepared && clickPlaying) {
                                        shortVideoController.updatePlayStatus(cmd);
                                    }
                                }
                            });
                        } catch (Exception e) {
                            SlugLog.e(TAG, e);
                        }
                    }

                    @Override
                    public void onPrepare() {
                        try {
                            SlugLog.i(TAG, "onVideoPrepared");
                            // Marks the current request prepared and clears any earlier error, so
                            // the start(false) below reaches the player.
                            isPrepareCallback = true;
                            isError = false;
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    // The duration is cut to whole seconds by integer division,
                                    // for example 65400 ms becomes 65.
                                    shortVideoController.setSeekTotalTime(getDuration() / ONE_SECOND);
                                }
                            });
                            // Without both flags set, the freshly prepared video is paused,
                            // leaving playback to a later user action.
                            if (mediaPrepared && clickPlaying) {
                                SlugLog.i(TAG, "onVideoPrepared start()");
                                start(false);
                            } else {
                                SlugLog.i(TAG, "onVideoPrepared pause()");
                                pause();
                            }
                        } catch (Exception e) {
                            SlugLog.e(TAG, e);
                        }
                    }

                    @Override
                    public void onCompletion() {
                        try {
                            SlugLog.i(TAG, "onCompletion");
                            // Looping is done by hand: the player is reset and the same vid is
                            // played again with the current definition and loopback false. This
                            // happens only when both flags allow playback.
                            if (mediaPrepared && clickPlaying) {
                                mVideoPlayer.reset();
                                VideoParam param = new VideoParam();
                                param.vid = videoInfo.vid;
                                param.platform = PLAT_FORM;
                                param.videoDefine = define;
                                param.loopback = false;
                                mVideoPlayer.play(context, param);
                            }
                        } catch (Exception e) {
                            SlugLog.e(TAG, e);
                        }
                    }

                    @Override
                    public void onVideoSizeChanged(final int width, final int height) {
                    }

                    /**
                     * seek 完成监听
                     */
                    @Override
                    public void onSeekComplete() {
                        try {
                            SlugLog.i(TAG, "start onSeekComplete");
                            // Resumes after a seek only if playback is wanted, posting status 1
                            // directly on this callback's thread.
                            if (mediaPrepared && clickPlaying) {
                                shortVideoController.updatePlayStatus(1);
                                mVideoPlayer.start();
                            }
                        } catch (Exception e) {
                            SlugLog.e(TAG, e);
                        }
                    }

                    @Override
                    public void onNetInfoUpdate(final List<String> formatList, final String def) {
                        try {
                            SlugLog.i(TAG, "onNetInfoUpdate currentDef ： " + def);
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    List<String> showFormatList = new ArrayList<>();
                                    String showDef = def;
                                    // In mode 1, each player name is shifted down one step and the
                                    // order is reversed. For example, [高清, 超清, 蓝光] becomes [超清,
                                    // 高清, 清晰]. Other modes pass the list through unchanged.
                                    if (videoInfo.mode == 1) {
                                        showDef = convertRealDefine(def);
                                        for (int i = formatList.size()-1; i >= 0; i--) {
                                            showFormatList.add(convertRealDefine(formatList.get(i)));
                                        }
                                    } else {
                                        showFormatList = formatList;
                                    }
                                    shortVideoController.initDefine(showFormatList, showDef);
                                }
                            });
                        } catch (Exception e) {
                            SlugLog.e(TAG, e);
                        }
                    }

                });
            } else {
                SlugLog.e(TAG, "initPlayerListeners mVideoPlayer is null");
            }
        } catch (Exception e) {
            SlugLog.e(TAG, e);
        }
    }

    /**
     * Swaps in a new video on the existing player. It refreshes the column, controller and cover,
     * then stops and resets the player. isPrepareCallback is cleared so start() waits for the next
     * onPrepare. define is recomputed from the current network, which replaces any definition
     * picked through switchDefinition. Unlike setPlayerInfo, it does not check for an empty vid.
     */
    public void reload(VideoInfo videoInfo) {
        try {
            SlugLog.i(TAG, "start reload video vid："  + videoInfo.vid);
            this.videoInfo = videoInfo;
            functionView.setData(videoInfo.videoId, videoInfo.liked, videoInfo.likeCount, videoInfo.shareCount);
            shortVideoController.setData(videoInfo);
            loadCover(videoInfo);
            clickPlaying = true;
            if (mVideoPlayer.isPlaying()){
                mVideoPlayer.pause();
            }
            mVideoPlayer.reset();
            isPrepareCallback = false;
            initDefine();
            VideoParam param = new VideoParam();
            param.vid = this.videoInfo.vid;
            param.platform = PLAT_FORM;
            param.videoDefine = define;
            param.loopback = false;
            mVideoPlayer.play(context, param);
        } catch (Exception e) {
            SlugLog.e(TAG, e);
        }
    }

    private void setPlayerInfo() {
        try {
            SlugLog.i(TAG, "setPlayerInfo");
            // With no vid, no play request is sent, so onPrepare never fires and start() keeps
            // returning early.
            if (TextUtils.isEmpty(videoInfo.vid)) {
                SlugLog.e(TAG, "videoVid is null");
                return;
            }
            // 视频参数
            VideoParam param = new VideoParam();
            param.vid = videoInfo.vid;
            param.platform = PLAT_FORM;
            param.videoDefine = define;
            param.loopback = false;
            mVideoPlayer.play(context, param);
        } catch (Exception e) {
            SlugLog.e(TAG, e);
        }
    }

    /**
     * On error, start(true) reloads the video, while start(false), which onPrepare uses, does
     * nothing. Otherwise status 3 is posted. The method stops there if prepare has not happened
     * yet, because onPrepare will call start(false) once it does. After prepare, status 1 is
     * posted and the player starts.
     */
    public void start(final boolean reload) {
        try {
            if (isError) {
                if (reload) {
                    reload(videoInfo);
                }
                return;
            }
            handler.post(new Runnable() {
                @Override
                public void run() {
                    shortVideoController.updatePlayStatus(3);
                }
            });
            // 确保回调prepare了
            if (!isPrepareCallback) {
                return;
            }
            handler.post(new Runnable() {
                @Override
                public void run() {
                    shortVideoController.updatePlayStatus(1);
                }
            });
            SlugLog.i(TAG, "start player " + videoInfo.vid);
            if (mVideoPlayer != null) {
                mVideoPlayer.start();
            } else {
                SlugLog.i(TAG, "start mediaPlayer is null");
            }
        } catch (Exception e) {
            SlugLog.e(TAG, e);
        }
    }

    /**
     * Pauses only the player. clickPlaying is unchanged, so automatic starts still apply
     * afterwards.
     */
    public void pause() {
        try {
            SlugLog.i(TAG, "pause player");
            if (mVideoPlayer != null) {
                mVideoPlayer.pause();
            } else {
                SlugLog.i(TAG, "pause mediaPlayer is null");
            }
        } catch (Exception e) {
            SlugLog.e(TAG, e);
        }
    }

    /**
     * Position in milliseconds, narrowed to int. Returns 0 both when there is no player and when
     * the call throws.
     */
    public int getCurrentPosition() {
        try {
            if (mVideoPlayer != null) {
                return (int) mVideoPlayer.getCurrentPositionMs();
            }
            SlugLog.e(TAG, "getCurrentPosition mVideoPlayer is null");
        } catch (Exception e) {
            SlugLog.e(TAG, e);
        }
        return 0;
    }

    /**
     * Duration in milliseconds, narrowed to int. Returns 0 when there is no player or on failure,
     * so onPrepare would then post a total of 0 seconds.
     */
    public int getDuration() {
        try {
            SlugLog.i(TAG, "start getDuration");
            if (mVideoPlayer != null) {
                return (int)mVideoPlayer.getDurationMs();
            }
            SlugLog.e(TAG, "getDuration mVideoPlayer is null");
        } catch (Exception e) {
            SlugLog.e(TAG, e);
        }
        return 0;
    }

    public boolean isClickPlaying() {
        return clickPlaying;
    }

    /**
     * Re-arms play intent, resets the controller and hides any open share panel.
     */
    public void setClickPlaying() {
        clickPlaying = true;
        shortVideoController.resetStatus();
        if (shareDialog != null) {
            shareDialog.hide();
        }
    }

    /**
     * Each child is removed and its field set to null, with null checks, so repeated calls skip
     * what is already gone. The player view is removed before release. The handler queue is
     * emptied so posted runnables cannot reach the now-null controller. The back reference from
     * videoInfo is broken before videoInfo itself is dropped.
     */
    public void destroy() {
        try {
            SlugLog.i(TAG, "start Destroy");
            if (videoPic != null){
                removeView(videoPic);
                videoPic.destroy();
                videoPic = null;
            }
            if (shortVideoController != null){
                shortVideoController.destroy();
                removeView(shortVideoController);
                shortVideoController = null;
            }
            if (shareDialog != null) {
                removeView(shareDialog);
                shareDialog = null;
            }
            if (functionView != null) {
                removeView(functionView);
                functionView.setCallback(null);
                functionView = null;
            }
            if (voteAnimationView != null) {
                removeView(voteAnimationView);
                voteAnimationView = null;
            }
            if (mVideoPlayer != null) {
                if (mVideoPlayer.getView() != null) {
                    removeView(mVideoPlayer.getView());
                }
                // 销毁播放器
                mVideoPlayer.release();
                mVideoPlayer  = null;
            }
            if (handler != null) {
                handler.removeCallbacksAndMessages(null);
            }
            playerStateView = null;
            videoInfo.shortVideoPlayer = null;
            videoInfo = null;
        } catch (Exception e) {
            SlugLog.e(TAG, e);
        }
    }


    /**
     * Both values go to the player unchanged, with no seconds-to-milliseconds conversion like the
     * controller seek applies.
     */
    public void seekTo(int headLen, int tailLen) {
        if (mVideoPlayer != null) {
            SlugLog.i(TAG, "seekTo headLen : " + headLen  + "position" + tailLen);
            mVideoPlayer.seekTo(headLen, tailLen);
        }
    }

    public boolean isPlaying() {
        if (mVideoPlayer != null) {
            return mVideoPlayer.isPlaying();
        }
        return false;
    }

    public void showController() {
        shortVideoController.show();
        String net = SlugNetWork.getNetworkType(context);
        // Shows the data-usage toast for any network type other than "WIFI" and "NO NETWORK".
        if (!"WIFI".equals(net) && !"NO NETWORK".equals(net)) {
            ShortVideoToast.getInstance().show("当前为非Wi-Fi环境，请注意流量消耗");
        }
    }

    /**
     * Converts the position to whole seconds by integer division, for example 12999 ms becomes 12.
     */
    public void updateSeekProcess() {
        long position = getCurrentPosition();
        shortVideoController.setSeekCurrentTime(position / ONE_SECOND);
    }

    /**
     * 分享逻辑
     */
    @Override
    public void shareButtonClick() {
        try {
            SlugLog.i(TAG, "start shareButtonClick");
            openShareDialog(videoInfo);
        } catch (Exception e) {
            SlugLog.e(TAG, e);
        }
    }

    @Override
    public void showVoteAnimation(View view, int areaH) {
        // Does nothing after destroy has set the overlay to null.
        if (voteAnimationView != null) {
            voteAnimationView.addAnimationEl(view, areaH);
        }
    }

    private void openShareDialog(VideoInfo videoInfo) {
        try {
            SlugLog.i(TAG, "start openShareDialog");
            Activity activity = SlugWebActivity.weakReference == null ? null : SlugWebActivity.weakReference.get();
            // The share panel is created on the first call that finds a live activity, and is
            // added over the whole player. Later calls reuse it and refresh it with the given
            // video.
            if (shareDialog == null && activity != null) {
                LayoutParams lp = SlugUtil.getRelativeMatchLayoutParams();
                shareDialog = new ShareFnView(context, activity, videoInfo, this, new ShareFnView.OnShareListener() {
                    @Override
                    public void onSuccess() {
                        // Reads the player's current videoInfo rather than the one the panel was
                        // built with, so after a reload the count goes to the new video.
                        ShortVideoPlayer.this.videoInfo.shareCount += 1;
                        functionView.shareSuccess();
                    }
                });
                addView(shareDialog, lp);
            }else{
                shareDialog.show(videoInfo);
            }
        } catch (Exception e) {
            SlugLog.e(TAG, e);
        }
    }

    /**
     * Picks the default definition from the network type: the higher one on WIFI, the lower one
     * otherwise. Mode 1 uses the codes "shd" and "hd", and other modes use the Chinese names.
     */
    private void initDefine() {
        String netType = SlugNetWork.getNetworkType(context);
        if ("WIFI".equals(netType)) {
            if (videoInfo.mode == 1) {
                define = "shd";
            } else {
                define = "高清";
            }
        } else {
            if (videoInfo.mode == 1) {
                define = "hd";
            } else {
                define = "清晰";
            }
        }

    }

    /**
     * Shifts a player name down one step for display. Names outside the three cases, such as "清晰",
     * come back unchanged.
     */
    private String convertRealDefine(String def) {
        switch (def) {
            case "高清":
                return "清晰";
            case "超清":
                return "高清";
            case "蓝光":
                return "超清";

        }
        return def;
    }

    /**
     * Reverses convertRealDefine for its three cases, so "超清" becomes "蓝光" here and back to "超清"
     * there. Other names pass through unchanged.
     */
    private String convertTgaDefine(String def) {
        switch (def) {
            case "清晰":
                return "高清";
            case "高清":
                return "超清";
            case "超清":
                return "蓝光";

        }
        return def;
    }


    public void loadCover(VideoInfo videoInfo) {
        // Falls back to 16:9 when the video size is missing or not positive.
        float scaleRatio = 16/9f;
        if (videoInfo.width > 0 && videoInfo.height > 0) {
            scaleRatio = videoInfo.width/(float) videoInfo.height;
        }
        try {
            SlugLog.i(TAG, "start addCoverPic");
            // Clears the previous bitmap so the old cover does not show while the new URL loads.
            // The cover stays visible until onPlayInfoUpdate receives command 1.
            videoPic.setImageBitmap(null);
            videoPic.setVisibility(VISIBLE);
            int screenWidth = getResources().getDisplayMetrics().widthPixels;
            int screenHeight = getResources().getDisplayMetrics().heightPixels;
            // Fits the cover inside the screen while keeping the ratio. On a 1080x2340 screen with
            // 16:9, the width 2340*1.778 is about 4160, which exceeds 1080, so the cover becomes
            // 1080 wide and 1080/1.778, or 607, high.
            int realWidth = (int) (screenHeight * scaleRatio);
            int realHeight = screenHeight;
            if (realWidth > screenWidth) {
                realWidth = screenWidth;
                realHeight = (int) (screenWidth / scaleRatio);
            }
            LayoutParams layoutParams = SlugUtil.getRelativeWrapLayoutParams();
            layoutParams.width = realWidth;
            layoutParams.height = realHeight;
            layoutParams.addRule(CENTER_IN_PARENT);
            videoPic.setLayoutParams(layoutParams);
            videoPic.setImageURL(videoInfo.coverUrl);
        } catch (Exception e) {
            SlugLog.e(TAG, e);
        }
    }

}
