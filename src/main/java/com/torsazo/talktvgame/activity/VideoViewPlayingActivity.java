/*
 * Plays one program's video in a full-screen player view, with a tap-toggled control overlay, a
 * volume slider and up to three quality sources, and keeps the resume position in the playback
 * history. Startup first settles the player's native libraries: it uses the flags saved in
 * "playerInfo" preferences, or runs a CPU check that may download a library archive, and leaves
 * the status UNINIT until that finishes. Playback starts by posting EVENT_PLAY to a background
 * EventHandler thread, which waits on SYNC_Playing until the status is IDLE, then sets the source,
 * seeks to the saved position and starts. Player callbacks move the status through PREPARING,
 * PREPARED and back to IDLE, and post UI work to mUIHandler. Pausing, switching quality and
 * completing playback save or delete the history record through AccessProgram.
 */
package com.torsazo.talktvgame.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.os.Process;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.baidu.cyberplayer.core.BVideoView;
import com.baidu.cyberplayer.utils.VersionManager;
import com.torsazo.talktvgame.R;
import com.torsazo.talktvgame.dao.AccessProgram;
import com.torsazo.talktvgame.entity.HistoryProgram;
import com.torsazo.talktvgame.net.NetConnectionListener;
import com.torsazo.talktvgame.playertask.CpuData;
import com.torsazo.talktvgame.playertask.GetCpuVersionTask;
import com.torsazo.talktvgame.playertask.GetDownloadUrlForCurrentVersionTask;
import com.torsazo.talktvgame.playertask.SoDownLoadTask;
import com.torsazo.talktvgame.receiver.ConnectivityReceiver;
import com.torsazo.talktvgame.utils.DialogUtil;
import com.torsazo.talktvgame.widget.VerticalSeekBar;
import com.umeng.analytics.MobclickAgent;

import java.io.File;

/**
 * 使用BVideoView播放节目，支持清晰度切换、音量调节，并记录播放进度
 */

public class VideoViewPlayingActivity extends Activity implements BVideoView.OnPreparedListener,
        BVideoView.OnCompletionListener, BVideoView.OnErrorListener, BVideoView.OnInfoListener, BVideoView.OnPlayingBufferCacheListener, View.OnClickListener, CompoundButton.OnCheckedChangeListener {

    /**
     * Tag passed to the wake lock created in onCreate.
     */
    private static final String POWER_LOCK = "VideoViewPlayingActivity";

    /**
     * Path currently loaded by EVENT_PLAY; it starts as the normal-quality path and is replaced
     * when a quality button becomes checked.
     */
    private String mVideoSource = null;

    /**
     * Playback state, written by the background event thread, the player callbacks and the
     * library-setup path; EVENT_PLAY waits until it is PLAYER_IDLE, and Player_UNINIT blocks
     * onResume from posting EVENT_PLAY.
     */
    private enum PLAYER_STATUS {
        PLAYER_IDLE, PLAYER_PREPARING, PLAYER_PREPARED, Player_UNINIT;
    }

    private static final String TAG = "VideoViewPlayingActivity";
    private ImageButton mPlaybtn = null;
    private RelativeLayout mController = null;
    private RelativeLayout controllerTop = null;
    private RadioGroup controllerLeft = null;
    /**
     * False when both the high and super paths are empty, so the quality group is never made
     * visible or animated.
     */
    private boolean showLeftController = true;

    private SeekBar mProgress = null;
    private TextView mDuration = null;
    private TextView mCurrPostion = null;
    /**
     * Position handed between steps: captured before stopping playback, then overwritten by
     * EVENT_PLAY with the stored history position and reset to 0 after seeking.
     */
    private int mLastPos = 0;

    private PLAYER_STATUS mPlayerStatus = PLAYER_STATUS.PLAYER_IDLE;
    private BVideoView mVV = null;
    /**
     * Monitor for the wait/notify handshake: EVENT_PLAY waits on it while the status is not IDLE,
     * and onError and onCompletion set IDLE and notify it.
     */
    private final Object SYNC_Playing = new Object();

    private PowerManager.WakeLock mWakeLock = null;
    /**
     * Message code for the separate `handler`, so it does not clash with the small codes used by
     * the other handlers.
     */
    private static final int HIDE_CONTROLER = 33;
    /**
     * Milliseconds the overlay stays up after an interaction before HIDE_CONTROLER hides it.
     */
    private static final int HIDE_DELAY_TIME = 6000;
    /**
     * Stays false here, so initUI selects decode mode 1, software decoding per the comment there.
     */
    private boolean mIsHwDecode = false;
    /**
     * Codes 0 and 6 go to mEventHandler, 1–5 to mUIHandler and 1–3 to cpuHandler; each handler
     * reads only its own set, so equal numbers never collide.
     */
    private final int EVENT_PLAY = 0;
    /**
     * cpuHandler codes: COMPLETE starts playback with the default libraries, DOWNLOAD fetches the
     * library URL, EXECUTE_DOWNLOAD downloads the archive.
     */
    private final static int COMPLETE = 1;
    private final static int DOWNLOAD = 2;
    private final static int EXECUTE_DOWNLOAD = 3;
    /**
     * 更新播放进度
     */
    private final int UI_EVENT_UPDATE_CURRPOSITION = 1;

    /**
     * 开始缓冲
     */
    private final int UI_EVENT_BUFFER_START = 2;

    /**
     * 结束缓冲
     */
    private final int UI_EVENT_BUFFER_END = 3;

    /**
     * 已经开始播放
     */
    private final int UI_EVENT_PREPARED = 4;

    /**
     * 更新当前缓存百分比
     */
    private final int UI_BUFFER_CACHE_PERCENT = 5;

    /**
     * Time of the last ACTION_DOWN, used by onTouchEvent to tell a tap from a longer press.
     */
    private long mTouchTime;
    private AudioManager audioManager;
    private int streamMaxVolume;
    /**
     * Volume read from the music stream, turned into a 0–100 slider value against streamMaxVolume.
     */
    private int streamNowVolume;

    /**
     * Written by onPlayingBufferCache off the UI thread and read by mUIHandler for the percentage
     * label; reset to 0 when buffering ends.
     */
    private int mBufferingPercent;
    private LinearLayout volLayout;
    private LinearLayout loadingLayout;
    private TextView loadingTextView;

    private String titleString;

    AccessProgram accessProgram;
    private HistoryProgram historyProgram;

    /**
     * 重新播放
     */
    private final int EVENT_REPLAY = 6;

    private RadioButton normalQualityBtn;
    private RadioButton highQualityBtn;
    private RadioButton superQualityBtn;
    private int currentVol;

    private Animation close2Up;
    private Animation open2Up;
    private Animation open2Bottom;
    private Animation close2Bottom;
    private Animation left2Right;
    private Animation right2Left;
    private Animation qualityleftRightIn;
    private Animation qualityRightLeftOut;

    /**
     * Read from the intent bundle only; nothing in this class branches on it.
     */
    int playType;
    private HandlerThread mHandlerThread;

    private EventHandler mEventHandler;

    /**
     * Registered in onCreate for connectivity changes and unregistered in onDestroy, so the two
     * calls must stay paired.
     */
    ConnectivityReceiver receiver = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The layout must be set before getExtraData and initUI, because initUI reads
        // historyProgram and looks up the views.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.controllerplaying);

        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        // FULL_WAKE_LOCK keeps the screen on during playback; it is only acquired in onResume and
        // released in onPause.
        mWakeLock = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK | PowerManager.ON_AFTER_RELEASE, POWER_LOCK);

        getExtraData();
        initUI();
        // Background thread that runs EVENT_PLAY, so the blocking wait on SYNC_Playing never
        // stalls the UI thread.
        mHandlerThread = new HandlerThread("event handler thread", Process.THREAD_PRIORITY_BACKGROUND);
        mHandlerThread.start();
        mEventHandler = new EventHandler(mHandlerThread.getLooper());
        initAnimation();
        accessProgram = new AccessProgram(this);
        receiver = new ConnectivityReceiver(1);
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        registerReceiver(receiver, intentFilter);
        // When "useDefault" is set, the bundled libraries are used as they are; otherwise a
        // finished download ("complete") points the player at the saved libraries, and with
        // neither flag the status becomes UNINIT and the CPU check decides.
        if (!isUseDefault()) {
            if (isInititaled()) {
                setLibsDirectory();
            } else {
                // UNINIT keeps onResume from starting playback; cpuHandler or netListener later
                // set IDLE and post EVENT_PLAY.
                mPlayerStatus = PLAYER_STATUS.Player_UNINIT;
                loadingTextView.setText(R.string.loading_init_text);
                checkCpuVersion();
            }

        }
    }

    private void getExtraData() {
        // Copies the launch bundle into historyProgram, which is both the key for the history
        // database and the source of the three quality paths.
        Bundle bundle = getIntent().getBundleExtra("bundle");
        // 播放标题
        titleString = bundle.getString("title");
        // 播放模式，直播或点播
        playType = bundle.getInt("playType");
        // 播放节目信息
        historyProgram = new HistoryProgram();
        // Numeric ids are stored as strings on the history record.
        long programId = bundle.getLong("programId");
        int psId = bundle.getInt("psId");
        String name = bundle.getString("programName");
        String photo = bundle.getString("photo");
        String programIntro = bundle.getString("programIntro");

        historyProgram.id = String.valueOf(programId);
        historyProgram.psId = String.valueOf(psId);
        historyProgram.photo = photo;
        historyProgram.programIntro = programIntro;
        historyProgram.programName = name;
        historyProgram.title = titleString;

        historyProgram.videoPathN = bundle.getString("videoPathN");
        historyProgram.videoPathH = bundle.getString("videoPathH");
        historyProgram.videoPathS = bundle.getString("videoPathS");
    }

    /**
     * Wires the views and player callbacks, and disables each quality button whose path is empty;
     * playback itself starts later from onResume.
     */
    private void initUI() {
        mPlaybtn = (ImageButton) findViewById(R.id.play_btn);
        mController = (RelativeLayout) findViewById(R.id.controlbar);
        mProgress = (SeekBar) findViewById(R.id.media_progress);
        mDuration = (TextView) findViewById(R.id.time_total);
        mCurrPostion = (TextView) findViewById(R.id.time_current);
        registerCallbackForControl();
        // BAE 获取到的AK SK
        String AK = "YOUR_BAIDU_AK";
        String SK = "YOUR_BAIDU_SK";
        // The credentials are set statically before the player view is configured.
        BVideoView.setAKSK(AK, SK);
        mVV = (BVideoView) findViewById(R.id.video_view);
        mVV.setOnPreparedListener(this);
        mVV.setOnCompletionListener(this);
        mVV.setOnErrorListener(this);
        mVV.setOnInfoListener(this);
        mVV.setOnPlayingBufferCacheListener(this);

        // 0：硬解码，1：软解码
        mVV.setDecodeMode(mIsHwDecode ? 0 : 1);

        // 音量调节
        volSeekBar = (VerticalSeekBar) findViewById(R.id.volSeek);
        // Slider runs 0–100 as a percentage, mapped to the stream range by setVol and volListener.
        volSeekBar.setOnSeekBarChangeListener(volListener);
        volSeekBar.setMax(100);
        volLayout = (LinearLayout) findViewById(R.id.vol_layout);
        initStartVol();

        if (titleString != null) {
            TextView titleTv = (TextView) findViewById(R.id.title);
            titleTv.setText(titleString);
        }
        findViewById(R.id.back).setOnClickListener(this);
        controllerTop = (RelativeLayout) findViewById(R.id.title_layout);
        loadingLayout = (LinearLayout) findViewById(R.id.progress_layout);
        loadingTextView = (TextView) findViewById(R.id.loadingTextView);
        loadingTextView.setText(R.string.loading_text);

        controllerLeft = (RadioGroup) findViewById(R.id.quality_layout);
        normalQualityBtn = (RadioButton) findViewById(R.id.normal_quality_btn);
        highQualityBtn = (RadioButton) findViewById(R.id.high_quality_btn);
        superQualityBtn = (RadioButton) findViewById(R.id.super_quality_btn);
        normalQualityBtn.setOnCheckedChangeListener(this);
        highQualityBtn.setOnCheckedChangeListener(this);
        superQualityBtn.setOnCheckedChangeListener(this);
        // Normal quality has no emptiness check and is always the initial source.
        boolean isVideoPathSEmpty = TextUtils.isEmpty(historyProgram.videoPathS);
        boolean isVideoPathHEmpty = TextUtils.isEmpty(historyProgram.videoPathH);
        if (isVideoPathHEmpty) {
            highQualityBtn.setEnabled(false);
        }
        if (isVideoPathSEmpty) {
            superQualityBtn.setEnabled(false);
        }
        if (isVideoPathSEmpty && isVideoPathHEmpty) {
            showLeftController = false;
        }
        mVideoSource = historyProgram.videoPathN;
    }

    /**
     * Only the back button is routed here; it closes the activity, and onPause saves the position.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back:
                finish();
                break;

            default:
                break;
        }
    }

    /**
     * A RadioGroup fires this for the button being unchecked as well as the one being checked;
     * only the checked call changes the source and restarts playback.
     */
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        switch (buttonView.getId()) {
            case R.id.normal_quality_btn:
                if (isChecked) {
                    mVideoSource = historyProgram.videoPathN;
                }
                break;
            case R.id.high_quality_btn:
                if (isChecked) {
                    mVideoSource = historyProgram.videoPathH;
                }
                break;
            case R.id.super_quality_btn:
                if (isChecked) {
                    mVideoSource = historyProgram.videoPathS;
                }
                break;

            default:
                break;
        }
        // Restart sequence: save or delete the history record and stop the player, then post
        // EVENT_PLAY, which waits for IDLE and resumes the new source at the saved position.
        if (isChecked) {
            loadingLayout.setVisibility(View.VISIBLE);
            loadingTextView.setText(R.string.loading_text);
            hideController();
            controllerTop.setVisibility(View.VISIBLE);
            if (mPlayerStatus == PLAYER_STATUS.PLAYER_PREPARED) {
                mLastPos = mVV.getCurrentPosition();
                int mTotalPos = mVV.getDuration();
                // A position equal to the duration means the program finished, so the record is
                // removed and playCompleted lets onCompletion close the activity.
                if (mLastPos == mTotalPos) {
                    deleteProgram();
                    playCompleted = true;
                } else {
                    saveProgram(mLastPos);
                    playCompleted = false;
                }
                mVV.stopPlayback();
            } else if (mPlayerStatus == PLAYER_STATUS.PLAYER_PREPARING) {
                mVV.stopPlayback();
            }
            // Posted even from IDLE, in which case EVENT_PLAY runs at once without waiting.
            mEventHandler.sendEmptyMessage(EVENT_PLAY);
        }

    }

    /**
     * Syncs the slider with the current stream volume, e.g. max 15 and current 6 give progress 40
     * and set the volume to 15*40/100 = 6.
     */
    private void initStartVol() {
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        streamMaxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        streamNowVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        int progress = (streamNowVolume * 100) / streamMaxVolume;
        volSeekBar.setProgress(progress);
        setVol(streamMaxVolume * progress / 100);
    }

    private void setVol(int value) {
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, value, 0);
    }

    private void registerCallbackForControl() {

        // Each press restarts the auto-hide timer, then pauses or resumes and swaps the icon to
        // show the opposite action.
        mPlaybtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MobclickAgent.onEvent(VideoViewPlayingActivity.this , "bofangzanting");
                cancelDelayHide();
                hideControllerDelay();
                if (mVV.isPlaying()) {
                    mPlaybtn.setImageResource(R.drawable.player_play_btn);
                    mVV.pause();
                } else {
                    mPlaybtn.setImageResource(R.drawable.player_pause_btn);
                    mVV.resume();
                }
            }
        });

        // While dragging, the label follows the thumb and the periodic position refresh is stopped
        // so it does not move the thumb; on release the player seeks and the refresh restarts.
        SeekBar.OnSeekBarChangeListener osbc1 = new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onStopTrackingTouch(final SeekBar seekBar) {
                hideControllerDelay();
                int iseekPos = seekBar.getProgress();
                // Seek-bar progress uses the same units as the player position because mUIHandler
                // sets the bar's max to the duration.
                mVV.seekTo(iseekPos);
                Log.v(TAG, "seek to " + iseekPos);

                mUIHandler.sendEmptyMessage(UI_EVENT_UPDATE_CURRPOSITION);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                cancelDelayHide();
                mUIHandler.removeMessages(UI_EVENT_UPDATE_CURRPOSITION);
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                updateTextViewWithTimeFormat(mCurrPostion, progress);
            }
        };
        mProgress.setOnSeekBarChangeListener(osbc1);
    }

    /**
     * Treats the value as seconds, e.g. 3725 gives "01:02:05" and 125 gives "02:05"; the hour
     * field appears only when it is non-zero.
     */
    private void updateTextViewWithTimeFormat(TextView view, int second) {
        int hh = second / 3600;
        int mm = second % 3600 / 60;
        int ss = second % 60;
        String strTemp = null;
        if (0 != hh) {
            strTemp = String.format("%02d:%02d:%02d", hh, mm, ss);
        } else {
            strTemp = String.format("%02d:%02d", mm, ss);
        }
        view.setText(strTemp);
    }

    /**
     * Loaded once in onCreate and reused on every show and hide of the overlay.
     */
    private void initAnimation() {

        close2Up = AnimationUtils.loadAnimation(this, R.anim.close2up);
        open2Up = AnimationUtils.loadAnimation(this, R.anim.open2up);
        close2Bottom = AnimationUtils.loadAnimation(this, R.anim.close2bottom);
        open2Bottom = AnimationUtils.loadAnimation(this, R.anim.open2bottom);
        left2Right = AnimationUtils.loadAnimation(this, R.anim.leftright);
        right2Left = AnimationUtils.loadAnimation(this, R.anim.rightleft);
        qualityleftRightIn = AnimationUtils.loadAnimation(this, R.anim.player_left_right_in);
        qualityRightLeftOut = AnimationUtils.loadAnimation(this, R.anim.player_right_left_out);
    }

    /**
     * Releases the screen lock and stores the resume position before stopping, so the next
     * EVENT_PLAY, on resume or restart, seeks back to it.
     */
    @Override
    protected void onPause() {
        MobclickAgent.onPause(this);
        super.onPause();

        if ((mWakeLock != null) && (mWakeLock.isHeld() == true)) {
            mWakeLock.release();

        }
        if (mPlayerStatus == PLAYER_STATUS.PLAYER_PREPARED) {
            mLastPos = mVV.getCurrentPosition();
            int mTotalPos = mVV.getDuration();
            if (mLastPos == mTotalPos) {
                deleteProgram();
                playCompleted = true;
            } else {
                saveProgram(mLastPos);
                playCompleted = false;
            }
            // Stopping here moves the status back to IDLE only through the player's completion or
            // error callback, which the next EVENT_PLAY waits for.
            mVV.stopPlayback();

        } else if (mPlayerStatus == PLAYER_STATUS.PLAYER_PREPARING) {
            mVV.stopPlayback();
        }

    }

    @Override
    protected void onResume() {
        MobclickAgent.onResume(this);
        super.onResume();
        Log.v(TAG, "onResume");

        if ((mWakeLock != null) && (mWakeLock.isHeld() == false)) {
            mWakeLock.acquire();

        }
        // Starts playback on first launch and after each return, unless library setup is still
        // running.
        if (mPlayerStatus != PLAYER_STATUS.Player_UNINIT) {
            mEventHandler.sendEmptyMessage(EVENT_PLAY);
        }
    }

    /**
     * Taps are counted only once the video is prepared; a press released within 500 ms toggles the
     * overlay, and every touch is consumed.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {

        // Tap on the screen
        if (mPlayerStatus == PLAYER_STATUS.PLAYER_PREPARED) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                mTouchTime = System.currentTimeMillis();

            } else if (event.getAction() == MotionEvent.ACTION_UP) {
                long currentTime = System.currentTimeMillis();

                if (currentTime - mTouchTime < 500) {
                    // Toggle the controllers
                    if (hasShowned) {
                        hideController();
                        cancelDelayHide();
                    } else {
                        openController();
                        hideControllerDelay();
                    }

                }
            }
        }

        return true;
    }

    /**
     * Tracks overlay visibility for tap toggling; it starts true and is kept by hideController and
     * openController.
     */
    private boolean hasShowned = true;
    /**
     * Runs on the UI thread and handles only the delayed auto-hide message.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case HIDE_CONTROLER: {
                    hideController();
                }
                    break;

                default:
                    break;
            }
        }
    };

    private VerticalSeekBar volSeekBar;

    /**
     * Hides all four overlay parts; the top bar and quality group are animated only when the
     * quality group is in use.
     */
    private void hideController() {

        volLayout.setVisibility(View.GONE);
        mController.setVisibility(View.GONE);
        controllerTop.setVisibility(View.GONE);
        controllerLeft.setVisibility(View.GONE);

        volLayout.startAnimation(left2Right);
        mController.startAnimation(close2Bottom);
        if (showLeftController) {
            controllerTop.startAnimation(close2Up);
            controllerLeft.startAnimation(qualityRightLeftOut);
        }
        hasShowned = false;
    }

    /**
     * The top bar is animated in only when it is not already shown, because switching quality
     * leaves it visible during loading.
     */
    private void openController() {
        if (!controllerTop.isShown()) {
            controllerTop.setVisibility(View.VISIBLE);
            controllerTop.startAnimation(open2Up);
        }

        volLayout.setVisibility(View.VISIBLE);
        mController.setVisibility(View.VISIBLE);

        volLayout.startAnimation(right2Left);
        mController.startAnimation(open2Bottom);
        if (showLeftController) {

            controllerLeft.setVisibility(View.VISIBLE);
            controllerLeft.startAnimation(qualityleftRightIn);
        }

        hasShowned = true;
    }

    /**
     * Must come before a new hideControllerDelay so earlier pending hides do not cut the new
     * 6-second window short.
     */
    private void cancelDelayHide() {
        handler.removeMessages(HIDE_CONTROLER);
    }

    private void hideControllerDelay() {
        handler.sendEmptyMessageDelayed(HIDE_CONTROLER, HIDE_DELAY_TIME);
    }

    /**
     * 显示或隐藏控制条
     * 
     * @param show true 显示，false 隐藏
     */
    public void updateControlBar(boolean show) {
        if (show) {
            volLayout.setVisibility(View.VISIBLE);
            mController.setVisibility(View.VISIBLE);
            controllerTop.setVisibility(View.VISIBLE);
            volLayout.startAnimation(right2Left);
            mController.startAnimation(open2Bottom);
            controllerTop.startAnimation(open2Up);

        } else {
            volLayout.setVisibility(View.GONE);
            mController.setVisibility(View.GONE);
            controllerTop.setVisibility(View.GONE);
            volLayout.startAnimation(left2Right);
            mController.startAnimation(close2Bottom);
            controllerTop.startAnimation(close2Up);

        }

    }

    @Override
    protected void onStop() {
        super.onStop();
    }

      
    /**
     * Quits the event thread and unregisters the receiver; any pending EVENT_PLAY is dropped with
     * the thread.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        mHandlerThread.quit();
        unregisterReceiver(receiver);
    }

    /**
     * Runs on the background looper; EVENT_PLAY may block on SYNC_Playing, so it must never be
     * bound to the main looper.
     */
    class EventHandler extends Handler {

        public EventHandler(Looper looper) {
            super(looper);

        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case EVENT_PLAY:
                    synchronized (SYNC_Playing) {
                        // An `if`, not a loop: after one notify from onError or onCompletion it
                        // goes on without checking the status again.
                        if (mPlayerStatus != PLAYER_STATUS.PLAYER_IDLE) {
                            try {
                                SYNC_Playing.wait();
                                Log.v(TAG, "wait player status to idle");
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                    }

                    mVV.setVideoPath(mVideoSource);
                    // The history lookup replaces any position captured earlier, so resuming
                    // depends on saveProgram having stored it first.
                    mLastPos = getHistoryPlayPosition();

                    /**
                     * 根据进度记录跳转到制定位置
                     */
                    if (mLastPos > 0) {
                        mVV.seekTo(mLastPos);
                        mLastPos = 0;
                    }

                    /**
                     * 不显示网络带宽与下载速度等
                     */
                    mVV.showCacheInfo(false);
                    mVV.start();
                    // Set after start(); onPrepared later changes it to PREPARED from the player's
                    // thread.
                    mPlayerStatus = PLAYER_STATUS.PLAYER_PREPARING;
                    break;

                /**
                 * 重新播放
                 */
                case EVENT_REPLAY:
                    // Replays by posting a fresh EVENT_PLAY, which goes through the same wait and
                    // history seek.
                    mEventHandler.sendEmptyMessage(EVENT_PLAY);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Created on the UI thread, so player callbacks from other threads reach the views only
     * through its messages.
     */
    Handler mUIHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // Refreshes the labels and bar, then re-posts itself every 200 ms until removed by
                // a seek drag, an error or completion.
                case UI_EVENT_UPDATE_CURRPOSITION:
                    int currPosition = mVV.getCurrentPosition();
                    int duration = mVV.getDuration();
                    updateTextViewWithTimeFormat(mCurrPostion, currPosition);
                    updateTextViewWithTimeFormat(mDuration, duration);
                    mProgress.setMax(duration);
                    mProgress.setProgress(currPosition);
                    // Reaching the duration marks the play as complete, so the next onCompletion
                    // finishes the activity.
                    if (currPosition == duration) {
                        Log.e(TAG, "UI_EVENT_UPDATE_CURRPOSITION current = total");
                        playCompleted = true;
                    }

                    mUIHandler.sendEmptyMessageDelayed(UI_EVENT_UPDATE_CURRPOSITION, 200);
                    break;

                case UI_EVENT_BUFFER_START:
                    loadingLayout.setVisibility(View.VISIBLE);
                    break;

                case UI_EVENT_BUFFER_END:
                    loadingLayout.setVisibility(View.GONE);
                    loadingTextView.setVisibility(View.GONE);
                    mBufferingPercent = 0;
                    break;

                case UI_EVENT_PREPARED:
                    loadingLayout.setVisibility(View.GONE);
                    openController();
                    hideControllerDelay();
                    mPlaybtn.setImageResource(R.drawable.player_pause_btn);
                    break;

                // Shows the percentage while caching and hides the label once it reaches 100.
                case UI_BUFFER_CACHE_PERCENT:
                    if (mBufferingPercent == 100) {
                        loadingTextView.setVisibility(View.GONE);
                    } else {
                        loadingTextView.setVisibility(View.VISIBLE);
                    }
                    loadingTextView.setText(mBufferingPercent + percentSuf);
                    break;

                default:
                    break;
            }
        }
    };

    private final String percentSuf = "%";

    @Override
    public boolean onInfo(int what, int extra) {
        switch (what) {
            // 开始缓冲
            case 701: {
                mUIHandler.sendEmptyMessage(UI_EVENT_BUFFER_START);
            }
                break;

            // 结束缓冲
            case 702: {
                mUIHandler.sendEmptyMessage(UI_EVENT_BUFFER_END);
            }
                break;

            default:
                break;
        }
        return true;
    }

    @Override
    public void onPlayingBufferCache(int percent) {
        // Percentage for buffer
        mBufferingPercent = percent;
        mUIHandler.sendEmptyMessage(UI_BUFFER_CACHE_PERCENT);
    }

    /**
     * Frees a waiting EVENT_PLAY and stops the position refresh; no retry is scheduled here.
     */
    @Override
    public boolean onError(int what, int extra) {
        Log.v(TAG, "onError");

        synchronized (SYNC_Playing) {
            mPlayerStatus = PLAYER_STATUS.PLAYER_IDLE;
            SYNC_Playing.notify();
        }
        mUIHandler.removeMessages(UI_EVENT_UPDATE_CURRPOSITION);

        return true;
    }

    /**
     * Set where the position reaches the duration and cleared when a partial position is saved;
     * onCompletion closes the activity only when it is true.
     */
    private boolean playCompleted = false;

    @Override
    public void onCompletion() {
        Log.v(TAG, "onCompletion");

        // Completion also comes after stopPlayback, so without playCompleted a quality switch or
        // pause would close the activity.
        synchronized (SYNC_Playing) {
            mPlayerStatus = PLAYER_STATUS.PLAYER_IDLE;
            SYNC_Playing.notify();
        }
        mUIHandler.removeMessages(UI_EVENT_UPDATE_CURRPOSITION);
        if (playCompleted) {
            Log.e(TAG, "onComplete " + "finish");

            finish();
        }
    }

    @Override
    public void onPrepared() {
        Log.v(TAG, "onPrepared");

        mPlayerStatus = PLAYER_STATUS.PLAYER_PREPARED;

        mUIHandler.sendEmptyMessage(UI_EVENT_UPDATE_CURRPOSITION);

        mUIHandler.sendEmptyMessage(UI_EVENT_PREPARED);
    }

    /**
     * 保存播放记录
     * 
     * @param dbPosition 当前播放位置
     */
    private void saveProgram(int dbPosition) {
        // The position is written into the shared record before saving, and the same record is the
        // key used by find and delete.
        historyProgram.dbPosition = dbPosition;
        accessProgram.save(historyProgram);
    }

    private void deleteProgram() {
        accessProgram.delete(historyProgram);
    }

    /**
     * 查询历史记录中的播放位置，有记录时从该位置继续播放，否则从头播放
     * 
     * @return 历史播放位置
     */
    private int getHistoryPlayPosition() {
        // Result goes straight into the seek in EVENT_PLAY, where only a value above 0 causes a
        // seek.
        int historyPosition = accessProgram.find(historyProgram);
        return historyPosition;
    }

    CpuData cpuData = null;

    /**
     * Starts the library check; its result arrives in callback, which hands off to cpuHandler.
     */
    private void checkCpuVersion() {
        cpuData = new CpuData();
        new GetCpuVersionTask(netListener, "getCpuVersion").execute(callback);
    }

    /**
     * Handles only the archive download result: code 0 saves the "complete" flag, points the
     * player at the libraries and releases the UNINIT state; any other code shows a toast and
     * leaves playback unstarted.
     */
    private NetConnectionListener netListener = new NetConnectionListener() {

        @Override
        public void onNetEnd(int msg, String result, String requestType, boolean isLoadMore) {
            if ("download".equals(requestType)) {
                Log.e(TAG, "msg=" + msg);
                if (msg == 0) {
                    saveCpuInfo(true);
                    setLibsDirectory();
                    loadingTextView.setText(R.string.loading_text);
                    // 状态仍是 Player_UNINIT，不先置为空闲 EVENT_PLAY 会一直等待
                    mPlayerStatus = PLAYER_STATUS.PLAYER_IDLE;
                    mEventHandler.sendEmptyMessage(EVENT_PLAY);

                } else {
                    DialogUtil.alertToast(getApplicationContext(), "加载失败");
                }
            }
        }

        @Override
        public void onNetBegin(String requestType, boolean isLoadMore) {

        }

        @Override
        public void onCancel(String requestType, boolean isLoadMore) {

        }
    };

    /**
     * 检查获取到CPU version
     */
    private VersionManager.RequestCpuTypeAndFeatureCallback callback = new VersionManager.RequestCpuTypeAndFeatureCallback() {
        // Only ARMV7_NEON, or a type missing from the checks below, uses the default libraries;
        // every other listed type, UNKNOWN included, needs a download.
        @Override
        public void onComplete(VersionManager.CPU_TYPE cpu_type, int cpu_feature) {
            cpuData.mType = cpu_type;

            boolean needDownloadUrl = false;

            if (cpuData.mType == VersionManager.CPU_TYPE.ARMV7_NEON) {
                Log.e(TAG, "armv7_neon");
            }

            else if (cpuData.mType == VersionManager.CPU_TYPE.ARMV7_VFP) {
                Log.e(TAG, "ARMV7_VFP");
                needDownloadUrl = true;
            }

            else if (cpuData.mType == VersionManager.CPU_TYPE.ARMV7_VFPV3) {
                Log.e(TAG, "ARMV7_VFPV3");
                needDownloadUrl = true;
            }

            else if (cpuData.mType == VersionManager.CPU_TYPE.ARMV6_NORMAL) {
                Log.e(TAG, "ARMV6_NORMAL");
                needDownloadUrl = true;
            }

            else if (cpuData.mType == VersionManager.CPU_TYPE.ARMV6_VFP) {
                Log.e(TAG, "ARMV6_VFP");
                needDownloadUrl = true;
            }

            else if (cpuData.mType == VersionManager.CPU_TYPE.ARMV5_NORMAL) {
                Log.e(TAG, "ARMV5_NORMAL");
                needDownloadUrl = true;
            }

            else if (cpuData.mType == VersionManager.CPU_TYPE.ARMV5_VFP) {
                Log.e(TAG, "ARMV5_VFP");
                needDownloadUrl = true;
            }

            else if (cpuData.mType == VersionManager.CPU_TYPE.X86_NORMAL) {
                Log.e(TAG, "X86_NORMAL");
                needDownloadUrl = true;
            }

            else if (cpuData.mType == VersionManager.CPU_TYPE.UNKNOWN) {
                needDownloadUrl = true;
            }

            if (!needDownloadUrl) {
                // 不要下载so库，直接加载默认
                cpuHandler.sendEmptyMessage(COMPLETE);
            } else {
                // 需要下载so库
                cpuHandler.sendEmptyMessage(DOWNLOAD);
            }
        }
    };

    /**
     * Stores the download URL from the first argument and hands off to cpuHandler to start the
     * archive download.
     */
    VersionManager.RequestDownloadUrlForCurrentVersionCallback urlcallback = new VersionManager.RequestDownloadUrlForCurrentVersionCallback() {
        @Override
        public void onComplete(String arg0, int arg1) {
            Log.i("arg0", "" + arg0);
            Log.i("arg1", "" + arg1);
            cpuData.downloadUrl = arg0;
            cpuHandler.sendEmptyMessage(EXECUTE_DOWNLOAD);
        }
    };

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        Log.e(TAG, "onSaveInstance");
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        Log.e(TAG, "onRestoreInstanceState");
    }

    /**
     * Main-thread stage of library setup, chaining CPU check, URL lookup and download through its
     * message codes.
     */
    private Handler cpuHandler = new Handler() {
        @Override
        @SuppressLint("SdCardPath")
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case COMPLETE: {
                    // Saving "useDefault" makes later launches skip the CPU check in onCreate.
                    useDefault(true);
                    loadingTextView.setText(R.string.loading_text);
                    mPlayerStatus = PLAYER_STATUS.PLAYER_IDLE;
                    mEventHandler.sendEmptyMessage(EVENT_PLAY);
                }
                    break;

                case DOWNLOAD: {
                    // 获取下载链接
                    new GetDownloadUrlForCurrentVersionTask(netListener, "getCpuVersion").execute(cpuData, cpuData.mType, urlcallback);
                    break;
                }

                case EXECUTE_DOWNLOAD: {

                    String savePath = getFilesDir().getPath();

                    // The app data path is replaced with a fixed path built from the package name;
                    // the archive is saved there as so.zip.
                    savePath = "/data/data/";
                    savePath = savePath + "com.torsazo.talktvgame" + "/";

                    String fileName = "so.zip";
                    new SoDownLoadTask(netListener, "download").execute(cpuData.downloadUrl, savePath, fileName);

                    break;
                }
            }
        }
    };

    /**
     * Sets the "complete" flag that onCreate reads through isInititaled.
     */
    private void saveCpuInfo(boolean isInitted) {
        SharedPreferences sp = getSharedPreferences("playerInfo", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putBoolean("complete", isInitted);
        editor.commit();
    }

    private void useDefault(boolean isUseDefault) {
        SharedPreferences sp = getSharedPreferences("playerInfo", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putBoolean("useDefault", isUseDefault);
        editor.commit();
    }

    /**
     * False when the flag was never written, so a first launch runs the CPU check.
     */
    private boolean isInititaled() {

        SharedPreferences sp = getSharedPreferences("playerInfo", Context.MODE_PRIVATE);
        return sp.getBoolean("complete", false);
    }

    private boolean isUseDefault() {
        SharedPreferences sp = getSharedPreferences("playerInfo", Context.MODE_PRIVATE);
        return sp.getBoolean("useDefault", false);
    }

    @SuppressLint("SdCardPath")
    private void setLibsDirectory() {
        String nativeLibsDirectory = getFilesDir().getPath();
        String soPath = nativeLibsDirectory;
        soPath = "/data/data/";
        soPath = soPath + "com.torsazo.talktvgame";
        File corePath = new File(soPath + "/libcyberplayer.so");
        File playerPath = new File(soPath + "/libcyberplayer-core.so");
        if (corePath.exists() && playerPath.exists()) {
            soPath = soPath + "/";
            BVideoView.setNativeLibsDirectory(soPath);
        }
    }

    /**
     * Volume keys go to the superclass first so the stream volume changes, then the slider is
     * re-synced from the new value.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean isConsume = false;
        if (keyCode == KeyEvent.KEYCODE_VOLUME_UP || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
            isConsume = super.onKeyDown(keyCode, event);
            setVol();
        } else {
            isConsume = super.onKeyDown(keyCode, event);
        }
        return isConsume;
    }

    /**
     * Updates only the slider; volListener ignores this change because it did not come from the
     * user.
     */
    private void setVol() {
        streamNowVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        int progress = (streamNowVolume * 100) / streamMaxVolume;
        volSeekBar.setProgress(progress);
    }

    private VerticalSeekBar.OnSeekBarChangeListener volListener = new VerticalSeekBar.OnSeekBarChangeListener() {

        @Override
        public void onStopTrackingTouch(VerticalSeekBar vBar) {
            hideControllerDelay();
        }

        @Override
        public void onStartTrackingTouch(VerticalSeekBar vBar) {
            cancelDelayHide();
        }

        @Override
        public void onProgressChanged(VerticalSeekBar vBar, int progress, boolean fromUser) {
            // Only drags by the user change the stream, e.g. max 15 at progress 60 gives 15*60/100
            // = 9.
            if (fromUser) {
                currentVol = streamMaxVolume * progress / 100;
                setVol(currentVol);
            }
        }
    };
}
