/*
 * newInstance inflates the bar and definition layouts into the controller before initView looks up
 * their children, then resets it to a buffering, zero-length state. The owner feeds it playback
 * through updatePlayStatus, setSeekTotalTime, setSeekCurrentTime and initDefine. It must set the
 * OnStatusListener before the user can touch the controls, because every handler calls the
 * listener without a null check. A single Handler drives the auto-hide timer: show restarts it and
 * destroy drops it. The seeking flag keeps player progress from moving the thumb while the user
 * drags it.
 */
package com.tencent.slugsdk.shortvideo;

import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.tencent.slugsdk.R;
import com.tencent.slugsdk.newest.webview.adapter.DefinitionItemAdapter;
import com.tencent.slugsdk.shortvideo.bean.VideoInfo;
import com.tencent.slugsdk.shortvideo.view.ChatPopwindow;
import com.tencent.slugsdk.util.SlugUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Controls over the player: play/pause, seek bar in seconds, definition list, danmaku switch and
 * danmaku input, with the status overlay (MessageTips). A tap on the player shows the bar, which
 * hides again after HIDE_DELAY; while hidden a thin progress line shows. Every user action goes
 * to the OnStatusListener.
 */
public class ShortVideoController extends RelativeLayout implements View.OnClickListener {
    /**
     * Milliseconds the bar stays up after the most recent show.
     */
    private static final int HIDE_DELAY = 5000;
    /**
     * Passed to ChatPopwindow as the longest danmaku a user can type.
     */
    private static final int DANMU_MAX_LEN = 20;

    private OnStatusListener listener;
    private View controllerLayout;
    private ImageView startPauseBtn;
    private SeekBar seekBar;
    private ProgressBar progressBar;
    private TextView currentTime;
    private TextView totalTime;
    private TextView definition;
    private View definitionLayout;
    private ListView definitionList;
    private ImageView danmuSwitch;
    private MessageTips messageTips;
    private ChatPopwindow chatPopwindow;
    /**
     * Definition labels; currentDefine is looked up in this list to mark the selected row.
     */
    private List<String> defines = new ArrayList<>();
    private String currentDefine;
    /**
     * Starts at 3 (buffering), so the first tap on the button asks to play rather than to pause.
     */
    private int playStatus = 3;
    /**
     * The danmaku switch starts on; each tap flips this value and tells the listener.
     */
    private boolean danmuOn = true;
    /**
     * True from the start to the end of a drag on the seek bar.
     */
    private boolean seeking;
    private final Handler handler = new Handler();
    /**
     * Swaps the full bar for the thin progress line; onClick also runs it directly when a tap
     * hides the bar.
     */
    private final Runnable hideRunnable = new Runnable() {
        @Override
        public void run() {
            controllerLayout.setVisibility(INVISIBLE);
            progressBar.setVisibility(VISIBLE);
        }
    };

    public ShortVideoController(Context context) {
        super(context);
    }

    public static ShortVideoController newInstance(Context context, VideoInfo videoInfo) {
        ShortVideoController controller = new ShortVideoController(context);
        // Both layouts are attached to the controller itself, so findViewById in initView finds
        // their views.
        LayoutInflater.from(context).inflate(R.layout.slugsdk_svideo_player_controller, controller, true);
        LayoutInflater.from(context).inflate(R.layout.slugsdk_svideo_player_definition, controller, true);
        controller.initView();
        controller.setData(videoInfo);
        return controller;
    }

    private void initView() {
        controllerLayout = findViewById(R.id.sVideoControllerLayout);
        startPauseBtn = findViewById(R.id.sVideoStartPauseBtn);
        seekBar = findViewById(R.id.sVideoControllerSeek);
        progressBar = findViewById(R.id.sVideoProgressBar);
        currentTime = findViewById(R.id.sVideoCurrentPlayTime);
        totalTime = findViewById(R.id.sVideoTotalTime);
        definition = findViewById(R.id.sVideoDefinition);
        definitionLayout = findViewById(R.id.sVideoDefinitionLayout);
        definitionList = findViewById(R.id.sVideoDefinitionList);
        // These two views are found by tag, not by id; onClick also recognises the input view by
        // its tag.
        danmuSwitch = findViewWithTag("danmuSwitch");
        messageTips = new MessageTips(getContext(), this);
        messageTips.setButtonCallback(new MessageTips.TipsButtonCallback() {
            @Override
            public void okCallback() {
                // The tips' button restarts playback the same way the play button does.
                listener.playClick();
            }
        });
        setOnClickListener(this);
        startPauseBtn.setOnClickListener(this);
        definition.setOnClickListener(this);
        definitionLayout.setOnClickListener(this);
        danmuSwitch.setOnClickListener(this);
        findViewWithTag("danmuInput").setOnClickListener(this);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                // Runs for user drags and for setSeekCurrentTime alike, so the time label follows
                // the thumb.
                currentTime.setText(formatTime(progress));
            }

            @Override
            public void onStartTrackingTouch(SeekBar bar) {
                seeking = true;
                // Keeps the bar up for the whole drag.
                handler.removeCallbacks(hideRunnable);
            }

            @Override
            public void onStopTrackingTouch(SeekBar bar) {
                seeking = false;
                // Progress is in seconds, since setSeekTotalTime set the max in seconds, so it
                // goes to seekTo unchanged; show then restarts the hide timer.
                listener.seekTo(bar.getProgress());
                show();
            }
        });
        definitionList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // position indexes defines, the list the adapter was built from in
                // showDefinitions.
                currentDefine = defines.get(position);
                definition.setText(currentDefine);
                listener.switchDefinition(currentDefine);
                showDefinitions(false);
            }
        });
    }

    public void setOnStatusListener(OnStatusListener listener) {
        this.listener = listener;
    }

    /**
     * 0 paused, 1 playing, 2 error, 3 buffering.
     */
    public void updatePlayStatus(int status) {
        playStatus = status;
        // Only the playing state shows the pause icon; paused, error and buffering all show play.
        startPauseBtn.setImageResource(status == 1 ? R.drawable.slugsdk_svideo_controller_btn_pause : R.drawable.slugsdk_svideo_controller_btn_play);
        messageTips.updatePlayStatus(status, "视频加载失败，点击重试");
    }

    public void setSeekTotalTime(int sec) {
        // Both bars count in seconds, so the current time can go straight into setProgress.
        seekBar.setMax(sec);
        progressBar.setMax(sec);
        totalTime.setText(formatTime(sec));
    }

    public void setSeekCurrentTime(long sec) {
        // The thin line always follows playback; the seek bar follows it only when no drag is in
        // progress, so the thumb stays under the finger.
        progressBar.setProgress((int) sec);
        if (!seeking) {
            seekBar.setProgress((int) sec);
        }
    }

    public void initDefine(List<String> defines, String current) {
        // Kept as given, not copied; item clicks index into this list.
        this.defines = defines;
        currentDefine = current;
        definition.setText(current);
    }

    public void setData(VideoInfo videoInfo) {
        // Resets the UI for a new video: definitions and danmaku input closed, status buffering,
        // time 00:00 of 00:00.
        resetStatus();
        setSeekTotalTime(0);
        setSeekCurrentTime(0);
    }

    public void resetStatus() {
        showDefinitions(false);
        if (chatPopwindow != null && chatPopwindow.popWindow.isShowing()) {
            chatPopwindow.popWindow.dismiss();
        }
        updatePlayStatus(3);
    }

    public void show() {
        controllerLayout.setVisibility(VISIBLE);
        progressBar.setVisibility(INVISIBLE);
        handler.removeCallbacks(hideRunnable);
        // Removing first leaves a single pending hide, so repeated shows count the delay from the
        // latest call.
        handler.postDelayed(hideRunnable, HIDE_DELAY);
    }

    public void destroy() {
        // A null token clears every pending callback, so hideRunnable cannot touch the views after
        // teardown.
        handler.removeCallbacksAndMessages(null);
        messageTips.destroy();
        if (chatPopwindow != null && chatPopwindow.popWindow.isShowing()) {
            chatPopwindow.popWindow.dismiss();
        }
    }

    @Override
    public void onClick(View view) {
        // The specific controls are checked before the fallback; a tap anywhere else on the
        // controller only toggles the bar.
        if (view == startPauseBtn) {
            if (playStatus == 1) {
                listener.pauseClick();
                // Pause changes the icon at once, while play leaves the icon as it is until
                // updatePlayStatus is next called.
                updatePlayStatus(0);
            } else {
                listener.playClick();
            }
            show();
        } else if (view == definition) {
            showDefinitions(true);
        } else if (view == definitionLayout) {
            showDefinitions(false);
        } else if (view == danmuSwitch) {
            danmuOn = !danmuOn;
            danmuSwitch.setImageResource(danmuOn ? R.drawable.slugsdk_player_controller_danma_open : R.drawable.slugsdk_player_controller_danma_close);
            listener.setDanmuSwitch(danmuOn);
        } else if ("danmuInput".equals(view.getTag())) {
            openDanmuInput();
        } else if (controllerLayout.getVisibility() == VISIBLE) {
            hideRunnable.run();
        } else {
            show();
        }
    }

    /**
     * The definition list replaces the like/share panel while it is open.
     */
    private void showDefinitions(boolean open) {
        // Asking for the state the list is already in does nothing, so the listener hears
        // onDefineChange only on a real change: 0 when the list opens, 1 when it closes.
        if (open == (definitionLayout.getVisibility() == VISIBLE)) {
            return;
        }
        if (open) {
            // A new adapter on each opening picks up the latest defines and marks currentDefine;
            // indexOf gives -1 when currentDefine is not in the list.
            DefinitionItemAdapter adapter = new DefinitionItemAdapter(getContext(), defines.indexOf(currentDefine), defines);
            adapter.setListener(new DefinitionItemAdapter.OnSelectListener() {
                @Override
                public void onSelect(String label) {
                    definition.setText(label);
                }
            });
            definitionList.setAdapter(adapter);
        }
        definitionLayout.setVisibility(open ? VISIBLE : GONE);
        listener.onDefineChange(open ? 0 : 1);
    }

    private void openDanmuInput() {
        if (chatPopwindow == null) {
            // Created on first use and reused after that, which is why resetStatus and destroy
            // check it for null.
            chatPopwindow = new ChatPopwindow(getContext(), DANMU_MAX_LEN);
            chatPopwindow.setCallback(new ChatPopwindow.OnCallback() {
                @Override
                public void onSendText(String text) {
                    // Empty or null text is dropped and never reaches the listener.
                    if (SlugUtil.strNotEmpty(text)) {
                        listener.addDanmu(text);
                    }
                }

                @Override
                public void onComplete(String text) {
                }
            });
        }
        chatPopwindow.show(this);
    }

    private static String formatTime(int sec) {
        // Minutes are not folded into hours: 125 s gives "02:05" and 3700 s gives "61:40".
        return String.format(Locale.ROOT, "%02d:%02d", sec / 60, sec % 60);
    }

    public interface OnStatusListener {
        void seekTo(int sec);

        void switchDefinition(String definition);

        void pauseClick();

        void playClick();

        void addDanmu(String text);

        /**
         * 0 when the definition list opens, 1 when it closes.
         */
        void onDefineChange(int state);

        void setDanmuSwitch(boolean shouldShow);
    }
}
