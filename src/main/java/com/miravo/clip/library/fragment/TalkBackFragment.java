/*
 * Runs a record, review and submit screen for a short voice clip, driven by one main button whose
 * tag holds the current action (record, stop or play). A tap on record starts a short countdown,
 * then RecordAudioAdapter writes a fixed cache file while its progress callbacks update a ring
 * bar. Stopping a recording, or playback finishing, leaves the play state, which also shows upload
 * and clear buttons. Upload posts the same file through CaptureAudioAdapter, and its callbacks
 * reset the screen to the record state. Views, both timers, the media player and the recorder are
 * fields shared across these steps, so each transition tears down the previous one.
 */
package com.miravo.clip.library.fragment;

import android.app.ActionBar;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.miravo.clip.library.R;
import com.miravo.clip.library.view.MenuDrawerItem;
import com.miravo.clip.library.view.TextBubble;
import com.miravo.library.Iadapter.ICaptureAudioCallback;
import com.miravo.library.Iadapter.IRecordAudioCallback;
import com.miravo.library.LocalModel;
import com.miravo.library.adapter.CaptureAudioAdapter;
import com.miravo.library.adapter.RecordAudioAdapter;
import com.miravo.library.utility.General;

import java.util.ArrayList;

/**
 * Implements both audio callback interfaces, so the recorder and the uploader report back directly
 * into this fragment.
 */
public class TalkBackFragment extends BaseFragment implements ICaptureAudioCallback, IRecordAudioCallback {
    /**
     * Values stored as the main action view's tag; getMainAction reads them back to decide what a
     * tap does.
     */
    private static final int                 ACTION_RECORD          = 0;
    private static final int                 ACTION_STOP            = 1;
    private static final int                 ACTION_PLAY            = 2;

    /**
     * Default action bar title, replaced by the upper-cased "title" argument when one is given.
     */
    private String                           mTitle                 = "TALK BACK";
    /**
     * Content type sent with the upload in onUploadActionClicked.
     */
    private String                           mAudioType             = "audio/mp4";
    /**
     * Single cache path set in initializeState; every recording overwrites it, and playback and
     * upload both read it.
     */
    private String                           mAudioFileName         = null;
    /**
     * Upload endpoint from the "url" argument; while null, upload goes straight to the failure
     * path.
     */
    private String                           mCaptureAudioURL       = null;
    private String                           mStationCode           = null;
    /**
     * When true, onEnable starts the countdown at once, and the OK in the submitted dialog leaves
     * the screen.
     */
    private boolean                          mAutoStart             = false;

    /**
     * Recording limit in seconds, overridable by "max_duration"; also the max of the red progress
     * ring.
     */
    private int                              mMaxRecordSeconds      = 30;
    /**
     * Last remaining-seconds value reported by onRecordProgress; playAudio and the playback timer
     * use it as the playback length in seconds.
     */
    private int                              mRecordProgress        = 0;
    /**
     * Countdown length before recording; the timer runs mPrepareSeconds + 1 seconds, so 4 seconds
     * with the default of 3.
     */
    private int                              mPrepareSeconds        = 3;

    private View                             mTalkBackView          = null;
    private TextView                         mActionBarTitle        = null;
    private TextView                         mTalkbackBalloon       = null;
    private TextView                         mBalloonMessage        = null;
    private TextView                         mBalloonProgressMessage= null;
    private ProgressBar                      mMainActionDurationBar = null;
    private View                             mMainAction            = null;
    private TextView                         mMainActionOutline     = null;
    private TextView                         mMainActionIcon        = null;
    private View                             mMainActionBubble      = null;
    private TextView                         mUploadActionIcon      = null;
    private View                             mUploadActionBubble    = null;
    private TextView                         mClearActionIcon       = null;
    private View                             mClearActionBubble     = null;
    private TextView                         mDisclaimer            = null;
    /**
     * Holds either the pre-record countdown or the playback timer, never both;
     * cancelCountDownTimer clears whichever is active.
     */
    private CountDownTimer                   mCountDownTimer        = null;
    /**
     * Non-null only while a playback is prepared or playing; mainActionStop releases it.
     */
    private MediaPlayer                      mMediaPlayer           = null;
    /**
     * Recorder for the current take; abortCaptureAudio cancels and drops it, so captureAudio
     * builds a new one after a stop.
     */
    private RecordAudioAdapter               mRecordAudioAdapter    = null;

    /**
     * Stores the bundle as the fragment arguments; loadPayload reads them later, when onEnable
     * runs, not here.
     */
    public static TalkBackFragment create(final Bundle bundle) {

        try {
            General.Log.v();
        } catch (Exception e) {
        }
        TalkBackFragment fragment = new TalkBackFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {

        super.onCreateView(inflater, container, savedInstanceState);
        try {
            General.Log.d();
        } catch (Exception e) {
        }
        // The layout must be inflated before initializeControls, which looks up every child view
        // in it.
        mTalkBackView = inflater.inflate(R.layout.talk_back_fragment, container, false);

        // Order matters: controls are bound first, listeners second, and onEnable third, because
        // onEnable sets the main action tag that every later getMainAction call casts.
        initializeControls();
        initializeState();
        onEnable();
        return mTalkBackView;
    }

    /**
     * Resets the screen to the record state and applies the arguments. loadPayload runs before
     * configureActionBar so the bar shows the title from the bundle, not the default.
     */
    @Override
    public void onEnable() {

        try {
            General.Log.d();
        } catch (Exception e) {
        }
        hideAudioPlayerBar();
        setMainActionRecord();
        loadPayload();
        configureActionBar();
        configureNavigationMenu();
        if (mAutoStart) {
            mainActionRecordClicked();
        }
    }

    @Override
    public void onDisable() {

        try {
            General.Log.d();
        } catch (Exception e) {
        }
    }

    /**
     * Reads the optional string arguments. Empty or absent values keep the field defaults.
     * auto_start is parsed with Boolean.valueOf, so only "true" in any letter case turns it on;
     * for example "yes" leaves it false.
     */
    private void loadPayload() {
        try {
            General.Log.v();
        } catch (Exception e) {
        }
        Bundle bundle = this.getArguments();
        if (bundle != null) {
            String title = bundle.getString("title");
            if (title != null && !title.isEmpty()) {
                mTitle = title.toUpperCase();
            }
            String url = bundle.getString("url");
            if (url != null && !url.isEmpty()) {
                mCaptureAudioURL = url;
            }
            String stationCode = bundle.getString("station_code");
            if (stationCode != null && !stationCode.isEmpty()) {
                mStationCode = stationCode;
            }
            String max_duration = bundle.getString("max_duration");
            if (max_duration != null && !max_duration.isEmpty()) {
                mMaxRecordSeconds = Integer.valueOf(max_duration);
            }
            String auto_start = bundle.getString("auto_start");
            if (auto_start != null && !auto_start.isEmpty()) {
                mAutoStart = Boolean.valueOf(auto_start);
            }
        }
    }

    /**
     * While recording or playing (STOP state), back first stops into the play state. That makes
     * the PLAY check below true in the same call, so an unsubmitted take always raises the warning
     * dialog, and false is returned so the caller does not go back yet.
     */
    @Override
    public boolean onBackPressed(final boolean key) {

        boolean backPressed = true;

        try {
            General.Log.v();
        } catch (Exception e) {
        }
        if (getMainAction() == ACTION_STOP) {
            mainActionStop(false);
        }
        if (getMainAction() == ACTION_PLAY) {
            getMainActivity().onGeneralDialog(false, getResources().getString(R.string.icon_text),
                                                     mTitle,
                                                     getResources().getString(R.string.general_warning_audio_not_submitted_warning_message),
                                                     null,
                                                     getResources().getString(R.string.action_ok), true, true,
                                                     new View.OnClickListener() {
                                                         @Override
                                                         public void onClick(View view) {
                                                             try {
                                                                 General.Log.v();
                                                             } catch (Exception e) {
                                                             }
                                                             // OK discards the take by resetting to the record
                                                             // state, then repeats the back press; that second
                                                             // call finds ACTION_RECORD and returns true.
                                                             mainActionStop(true);
                                                             getMainActivity().onBackPressed();
                                                         }
                                                     },
                                                     getResources().getString(R.string.action_cancel), null);
            backPressed = false;
        }
        return backPressed;
    }

    /**
     * Binds every view, sets fonts and sizes, and hides the message, progress text, duration ring,
     * upload and clear controls until a later state shows them.
     */
    private void initializeControls() {

        try {
            General.Log.v();
        } catch (Exception e) {
        }
        mTalkbackBalloon = (TextView) mTalkBackView.findViewById(R.id.talkback);
        mTalkbackBalloon.setTypeface(LocalModel.getClipAppTypeface());
        mTalkbackBalloon.setText(getMainActivity().getResources().getString(R.string.icon_text));
        mTalkbackBalloon.setTextSize(180.0f);
        mTalkbackBalloon.setVisibility(View.VISIBLE);
        mBalloonMessage = (TextView) mTalkBackView.findViewById(R.id.message);
        mBalloonMessage.setTypeface(LocalModel.getTypeface());
        mBalloonMessage.setVisibility(View.INVISIBLE);
        mBalloonProgressMessage = (TextView) mTalkBackView.findViewById(R.id.progress_message);
        mBalloonProgressMessage.setTypeface(LocalModel.getTypeface());
        mBalloonProgressMessage.setVisibility(View.INVISIBLE);
        mMainAction = mTalkBackView.findViewById(R.id.main_action);
        mMainAction.setVisibility(View.VISIBLE);
        mMainActionOutline = (TextView) mTalkBackView.findViewById(R.id.main_action_outline);
        mMainActionOutline.setTypeface(LocalModel.getClipAppTypeface());
        mMainActionOutline.setText(getMainActivity().getResources().getString(R.string.icon_opened));
        mMainActionOutline.setTextSize(50.0f);
        mMainActionDurationBar = (ProgressBar) mTalkBackView.findViewById(R.id.main_action_progress_bar);
        mMainActionDurationBar.setVisibility(View.INVISIBLE);
        mMainActionIcon = (TextView) mTalkBackView.findViewById(R.id.main_action_icon);
        mMainActionIcon.setTypeface(LocalModel.getClipAppTypeface());
        mMainActionIcon.setTextSize(30);
        mMainActionBubble = mTalkBackView.findViewById(R.id.main_action_text_bubble);
        ((TextBubble) mMainActionBubble).showUpArrow(true);
        ((TextBubble) mMainActionBubble).leftJustifyUpArrow();
        // When LocalModel.getHeight() is exactly 782, the main hint bubble stays hidden here, and
        // the later show calls check the same value.
        if (LocalModel.getHeight() == 782) {
            mMainActionBubble.setVisibility(View.INVISIBLE);
        }
        mUploadActionIcon = (TextView) mTalkBackView.findViewById(R.id.upload_action_icon);
        mUploadActionIcon.setTypeface(LocalModel.getClipAppTypeface());
        mUploadActionIcon.setText(getMainActivity().getResources().getString(R.string.icon_consumed));
        mUploadActionIcon.setTextSize(50.0f);
        mUploadActionIcon.setVisibility(View.INVISIBLE);
        mUploadActionBubble = mTalkBackView.findViewById(R.id.upload_action_text_bubble);
        ((TextBubble) mUploadActionBubble).setText(getMainActivity().getResources().getString(R.string.talk_back_submit_recording_bubble));
        ((TextBubble) mUploadActionBubble).showDownArrow(true);
        ((TextBubble) mUploadActionBubble).rightJustifyDownArrow();
        mUploadActionBubble.setVisibility(View.INVISIBLE);
        mClearActionIcon = (TextView) mTalkBackView.findViewById(R.id.clear_action_icon);
        mClearActionIcon.setTypeface(LocalModel.getClipAppTypeface());
        mClearActionIcon.setText(getMainActivity().getResources().getString(R.string.icon_close));
        mClearActionIcon.setTextSize(50.0f);
        mClearActionIcon.setVisibility(View.INVISIBLE);
        mClearActionBubble = mTalkBackView.findViewById(R.id.clear_action_text_bubble);
        ((TextBubble) mClearActionBubble).setText(getMainActivity().getResources().getString(R.string.talk_back_clear_recording_bubble));
        ((TextBubble) mClearActionBubble).showDownArrow(true);
        ((TextBubble) mClearActionBubble).leftJustifyDownArrow();
        mClearActionBubble.setVisibility(View.INVISIBLE);
        mDisclaimer = (TextView) mTalkBackView.findViewById(R.id.disclaimer);
        mDisclaimer.setTypeface(LocalModel.getTypeface());
    }

    /**
     * Sets the recording path to "talkback.mp4" in the private audio cache directory and wires the
     * taps. The balloon and the main icon share one handler, so both follow the current main
     * action.
     */
    private void initializeState() {
        try {
            General.Log.v();
        } catch (Exception e) {
        }
        mAudioFileName = String.format("%s/%s.mp4", LocalModel.getPrivateAudioCacheDirectory(LocalModel.getContext()).getAbsolutePath(), "talkback");
        mTalkbackBalloon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onMainActionClicked();
            }
        });
        mMainActionIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onMainActionClicked();
            }
        });
        mUploadActionIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    General.Log.v();
                } catch (Exception e) {
                }
                onUploadActionClicked();
            }
        });
        mClearActionIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    General.Log.v();
                } catch (Exception e) {
                }
                onClearActionClicked();
            }
        });
    }

    /**
     * Unboxes the tag set by setMainActionRecord, setMainActionStop or setMainActionPlay; it
     * relies on onEnable having set a tag first.
     */
    private int getMainAction() {
        try {
            General.Log.v();
        } catch (Exception e) {
        }
        return (Integer) mMainAction.getTag();
    }

    /**
     * Any active timer is cancelled before dispatch. A tap during the countdown stops it, and a
     * tap during playback stops its progress timer along with the player.
     */
    private void onMainActionClicked() {
        try {
            General.Log.v();
        } catch (Exception e) {
        }
        cancelCountDownTimer();
        int action = getMainAction();
        if (action == ACTION_RECORD) {
            mainActionRecordClicked();
        } else
        if (action == ACTION_STOP) {
            mainActionStopClicked();
        } else
        if (action == ACTION_PLAY) {
            mainActionPlayClicked();
        }
    }

    /**
     * Nulls the field after cancel so a later check sees no running timer.
     */
    private void cancelCountDownTimer() {
        try {
            General.Log.v();
        } catch (Exception e) {
        }
        if (mCountDownTimer != null) {
            mCountDownTimer.cancel();
            mCountDownTimer = null;
        }
    }

    /**
     * Puts the screen back to the initial record state and hides upload and clear, since there is
     * no take to act on yet.
     */
    private void setMainActionRecord() {
        try {
            General.Log.v();
        } catch (Exception e) {
        }
        mMainAction.setTag(ACTION_RECORD);
        mMainActionIcon.setText(getMainActivity().getResources().getString(R.string.icon_microphone));
        ((TextBubble) mMainActionBubble).setText(getMainActivity().getResources().getString(R.string.talk_back_record_bubble));
        mUploadActionBubble.setVisibility(View.INVISIBLE);
        mUploadActionIcon.setVisibility(View.INVISIBLE);
        mClearActionBubble.setVisibility(View.INVISIBLE);
        mClearActionIcon.setVisibility(View.INVISIBLE);
    }

    /**
     * The tag stays RECORD through the countdown, so a second tap lands here again. If the message
     * still reads "get ready", the countdown (already cancelled by onMainActionClicked) is
     * abandoned and the screen resets. Otherwise the countdown starts. mainActionStop clears the
     * message, so the next tap starts a fresh countdown.
     */
    private void mainActionRecordClicked() {
        try {
            General.Log.v();
        } catch (Exception e) {
        }
        if (mBalloonMessage.getText().equals(getResources().getString(R.string.talk_back_get_ready))) {
            if (LocalModel.getHeight() != 782) {
                mMainActionBubble.setVisibility(View.VISIBLE);
            }
            mainActionStop(true);
        } else {
            mMainActionBubble.setVisibility(View.INVISIBLE);
            mTalkbackBalloon.setTextColor(Color.parseColor(getMainActivity().getResources().getString(R.color.color_yellow)));
            mBalloonMessage.setTextColor(Color.parseColor(getMainActivity().getResources().getString(R.color.color_black)));
            mBalloonProgressMessage.setTextColor(Color.parseColor(getMainActivity().getResources().getString(R.color.color_black)));
            setMessage(getResources().getString(R.string.talk_back_get_ready));
            EnableMessage();
            startRecordCountDownTimer();
        }
    }

    /**
     * Stops any live stream and clears the three streaming station codes before asking for audio
     * focus. If focus is refused, no timer starts and recording does not begin.
     */
    private void startRecordCountDownTimer() {
        try {
            General.Log.v();
        } catch (Exception e) {
        }
        if (getMainActivity().isFragmentStreaming())
        {
            getMainActivity().onStreamingButtonPressed(false);
            LocalModel.setPrimaryStreamingStationCode(null);
            LocalModel.setSecondaryStreamingStationCode(null);
            LocalModel.setAdHocStreamingStationCode(null);
        }
        // Request Audio Focus//
        if (getMainActivity().requestAudioFocus(AudioManager.AUDIOFOCUS_GAIN)) {
            //// Start //
            setProgressMessage(String.valueOf(mPrepareSeconds + 1));
            enableProgressIndicator();
            // The yellow ring gets max mPrepareSeconds + 1, for example 4, and progress 100, which
            // ProgressBar clamps to that max, so the ring starts full.
            mMainActionDurationBar.setProgressDrawable(getMainActivity().getResources().getDrawable(R.drawable.progressbar_determinant_ring_yellow));
            mMainActionDurationBar.setMax(mPrepareSeconds + 1);
            mMainActionDurationBar.setProgress(100);
            enableDurationIndicator();
            // Ticks every 500 ms over 4000 ms with the default. remaining / 1000 gives about 3, 2,
            // 1, 0 as time passes, after the initial "4". At 0 the text is blanked instead of
            // showing zero, while the ring reaches empty.
            mCountDownTimer = new CountDownTimer((mPrepareSeconds + 1) * 1000, 500) {
                public void onTick(long remaining) {
                    try {
                        General.Log.v();
                    } catch (Exception e) {
                    }
                    int seconds = (int) (remaining / 1000);
                    if (seconds > 0) {
                        setProgressMessage(String.valueOf(seconds));
                    } else {
                        setProgressMessage();
                    }
                    mMainActionDurationBar.setProgress(seconds);
                }

                public void onFinish() {
                    try {
                        General.Log.v();
                    } catch (Exception e) {
                    }
                    // The finished timer is cleared first so a tap during recording does not
                    // cancel a stale object, then recording begins.
                    cancelCountDownTimer();
                    captureAudio();
                }
            }.start();
        }
    }

    /**
     * Switches the UI to red recording colours, sets the ring max to mMaxRecordSeconds, and sets
     * the tag to STOP before starting the recorder. The limit goes to the adapter in milliseconds
     * as text, for example 30 becomes "30000". Any exception here is swallowed, leaving whatever
     * UI state was already applied.
     */
    private void captureAudio() {
        try {
            General.Log.v();
        } catch (Exception e) {
        }
        try {
            if (LocalModel.getHeight() != 782) {
                mMainActionBubble.setVisibility(View.VISIBLE);
            }
            mTalkbackBalloon.setTextColor(Color.parseColor(getMainActivity().getResources().getString(R.color.color_red)));
            mBalloonMessage.setTextColor(Color.parseColor(getMainActivity().getResources().getString(R.color.color_white)));
            mBalloonProgressMessage.setTextColor(Color.parseColor(getMainActivity().getResources().getString(R.color.color_white)));
            setMessage(getResources().getString(R.string.talk_back_recording));
            EnableMessage();
            ((TextBubble) mMainActionBubble).setText(getMainActivity().getResources().getString(R.string.talk_back_stop_record_bubble));
            setProgressMessage(String.valueOf(mMaxRecordSeconds));
            enableProgressIndicator();
            mMainActionDurationBar.setProgressDrawable(getMainActivity().getResources().getDrawable(R.drawable.progressbar_determinant_ring_red));
            mMainActionDurationBar.setMax(mMaxRecordSeconds);
            mMainActionDurationBar.setProgress(100);
            enableDurationIndicator();
            setMainActionStop();

            mRecordAudioAdapter = mRecordAudioAdapter == null ? new RecordAudioAdapter(this) : mRecordAudioAdapter;
            mRecordAudioAdapter.record(String.valueOf(mMaxRecordSeconds * 1000), mAudioFileName);
        } catch (Exception e) {
        }
    }

    private void setMainActionStop() {
        try {
            General.Log.v();
        } catch (Exception e) {
        }
        mMainAction.setTag(ACTION_STOP);
        mMainActionIcon.setText(getMainActivity().getResources().getString(R.string.icon_stop_small));
    }

    /**
     * A user stop of recording or playback: mainActionStop(false) moves to the play state rather
     * than discarding the take.
     */
    private void mainActionStopClicked() {
        try {
            General.Log.v();
        } catch (Exception e) {
        }
        mainActionStop(false);
    }

    /**
     * stop true discards the take and returns to RECORD with a grey balloon. stop false keeps it
     * and moves to PLAY with a green balloon. Either way, the player is released first, text and
     * both indicators are hidden, and the recorder is cancelled, so the method works from
     * recording, countdown or playback alike.
     */
    private void mainActionStop(final boolean stop) {
        try {
            General.Log.v();
        } catch (Exception e) {
        }
        if (mMediaPlayer != null) {
            mMediaPlayer.stop();
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
        if (stop) {
            mTalkbackBalloon.setTextColor(Color.parseColor(getMainActivity().getResources().getString(R.color.color_medium_gray)));
        } else {
            mTalkbackBalloon.setTextColor(Color.parseColor(getMainActivity().getResources().getString(R.color.color_dark_green)));
            ((TextBubble) mMainActionBubble).setText(getMainActivity().getResources().getString(R.string.talk_back_playback_bubble));
        }
        setMessage();
        DisableMessage();
        disableProgressIndicator();
        disableDurationIndicator();
        abortCaptureAudio();
        if (stop) {
            setMainActionRecord();
        } else {
            setMainActionPlay();
        }
    }

    /**
     * Dropping the reference makes captureAudio create a new adapter for the next take.
     */
    private void abortCaptureAudio() {
        try {
            General.Log.v();
        } catch (Exception e) {
        }
        if (mRecordAudioAdapter != null) {
            mRecordAudioAdapter.cancel();
            mRecordAudioAdapter = null;
        }
    }

    /**
     * Once a take exists, upload and clear become available. Their hint bubbles follow the same
     * height check as the main bubble.
     */
    private void setMainActionPlay() {
        try {
            General.Log.v();
        } catch (Exception e) {
        }
        mMainAction.setTag(ACTION_PLAY);
        mMainActionIcon.setText(getMainActivity().getResources().getString(R.string.icon_play_small));
        if (LocalModel.getHeight() != 782) {
            mUploadActionBubble.setVisibility(View.VISIBLE);
        }
        mUploadActionIcon.setVisibility(View.VISIBLE);
        if (LocalModel.getHeight() != 782) {
            mClearActionBubble.setVisibility(View.VISIBLE);
        }
        mClearActionIcon.setVisibility(View.VISIBLE);
    }

    /**
     * Hides upload and clear during playback so they cannot be used until mainActionStop returns
     * to the play state.
     */
    private void mainActionPlayClicked() {
        try {
            General.Log.v();
        } catch (Exception e) {
        }
        setMessage(getResources().getString(R.string.talk_back_playback));
        EnableMessage();
        ((TextBubble) mMainActionBubble).setText(getMainActivity().getResources().getString(R.string.talk_back_stop_playback_bubble));
        mUploadActionBubble.setVisibility(View.INVISIBLE);
        mUploadActionIcon.setVisibility(View.INVISIBLE);
        mClearActionBubble.setVisibility(View.INVISIBLE);
        mClearActionIcon.setVisibility(View.INVISIBLE);
        playAudio();
    }

    /**
     * The green ring's max is mRecordProgress and it starts empty. The tag becomes STOP before
     * preparing, so a tap during preparation or playback goes through mainActionStopClicked.
     * Preparation is async, and the player starts and the playback timer runs only in onPrepared.
     */
    private void playAudio() {
        try {
            General.Log.v();
        } catch (Exception e) {
        }
        mMainActionDurationBar.setProgressDrawable(getMainActivity().getResources().getDrawable(R.drawable.progressbar_determinant_ring_green));
        mMainActionDurationBar.setMax(mRecordProgress);
        mMainActionDurationBar.setProgress(0);
        enableDurationIndicator();
        setMainActionStop();
        try {
            mMediaPlayer = new MediaPlayer();
            mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mMediaPlayer.setDataSource(mAudioFileName);
            mMediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                public void onPrepared(MediaPlayer player) {
                    try {
                        General.Log.v();
                    } catch (Exception e) {
                    }
                    player.start();
                    startPlaybackCountDownTimer();
                }
            });
            mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                public void onCompletion(MediaPlayer player) {
                    try {
                        General.Log.v();
                    } catch (Exception e) {
                    }
                    // Natural end of playback takes the same path as a user stop, returning to the
                    // play state with the take kept.
                    mainActionStopClicked();
                }
            });
            mMediaPlayer.prepareAsync();
        } catch (Exception ignore) {
            // If the player cannot be built or given the file, the screen returns to the play
            // state immediately.
            mainActionStopClicked();
        }
    }


    /**
     * Counts up elapsed seconds over mRecordProgress seconds. With mRecordProgress 10, a tick with
     * 9500 ms remaining gives 10 - 9 = 1, and one with 500 ms gives 10. onFinish then pins the
     * text to the full length.
     */
    private void startPlaybackCountDownTimer() {
        try {
            General.Log.v();
        } catch (Exception e) {
        }
        setProgressMessage();
        enableProgressIndicator();
        mCountDownTimer = new CountDownTimer(mRecordProgress * 1000, 500) {
            @Override
            public void onTick(long remaining) {
                try {
                    General.Log.v();
                } catch (Exception e) {
                }
                int seconds = mRecordProgress - (int) (remaining / 1000);
                if (seconds <= mRecordProgress) {
                    setProgressMessage(String.valueOf(seconds));
                    mMainActionDurationBar.setProgress(seconds);
                }
            }

            @Override
            public void onFinish() {
                try {
                    General.Log.v();
                } catch (Exception e) {
                }
                cancelCountDownTimer();
                setProgressMessage(String.valueOf(mRecordProgress));
            }
        }.start();
    }

    /**
     * With a URL, a confirm dialog runs first, and OK posts the file with the station code. The
     * result arrives later through onCaptureAudio or onCaptureAudioException. Without a URL, it
     * reports failure at once through the same callback.
     */
    private void onUploadActionClicked() {
        try {
            General.Log.v();
        } catch (Exception e) {
        }
        if (mCaptureAudioURL != null) {
            getMainActivity().onGeneralDialog(false, getResources().getString(R.string.icon_text),
                                                     mTitle,
                                                     getResources().getString(R.string.general_warning_audio_submit_warning_message),
                                                     null,
                                                     getResources().getString(R.string.action_ok), true, true,
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            try {
                                General.Log.v();
                            } catch (Exception e) {
                            }
                            CaptureAudioAdapter captureAudioAdapter = new CaptureAudioAdapter(TalkBackFragment.this);
                            captureAudioAdapter.postAudio(mCaptureAudioURL, mAudioFileName, mAudioType, mStationCode);
                        }
                    },
                                                     getResources().getString(R.string.action_cancel), null);
        } else {
            onCaptureAudio(null, null, false);
        }
    }

    /**
     * Confirmed clear only returns the UI to the record state; the next recording writes the same
     * path.
     */
    private void onClearActionClicked() {
        try {
            General.Log.v();
        } catch (Exception e) {
        }
        getMainActivity().onGeneralDialog(false, getResources().getString(R.string.icon_text),
                                                 mTitle,
                                                 getResources().getString(R.string.general_warning_audio_clear_warning_message),
                                                 null,
                                                 getResources().getString(R.string.action_ok), true, true,
                                                 new View.OnClickListener() {
                                                     @Override
                                                     public void onClick(View view) {
                                                         try {
                                                             General.Log.v();
                                                         } catch (Exception e) {
                                                         }
                                                         mTalkbackBalloon.setTextColor(Color.parseColor(getMainActivity().getResources().getString(R.color.color_medium_gray)));
                                                         setMainActionRecord();
                                                     }
                                                 },
                                                 getResources().getString(R.string.action_cancel), null);
    }

    /**
     * Clearing via the empty string also makes EnableMessage a no-op until new text is set.
     */
    private void setMessage() {
        try {
            General.Log.v();
        } catch (Exception e) {
        }
        setMessage("");
    }

    private void setMessage(String message) {
        try {
            General.Log.v();
        } catch (Exception e) {
        }
            mBalloonMessage.setText(message);
    }

    /**
     * Shows the message only when it has text, so an empty message never appears as a blank
     * balloon line.
     */
    private void EnableMessage() {
        try {
            General.Log.v();
        } catch (Exception e) {
        }
        if (
                mBalloonMessage != null
             && mBalloonMessage.getText() != null
             && mBalloonMessage.getText().length() > 0
        ) {
            mBalloonMessage.setVisibility(View.VISIBLE);
        }
    }

    private void DisableMessage() {
        try {
            General.Log.v();
        } catch (Exception e) {
        }
        if (mBalloonMessage != null) {
            mBalloonMessage.setVisibility(View.INVISIBLE);
        }
    }

    private void setProgressMessage() {
        try {
            General.Log.v();
        } catch (Exception e) {
        }
        setProgressMessage("");
    }

    private void setProgressMessage(String message) {
        try {
            General.Log.v();
        } catch (Exception e) {
        }
            mBalloonProgressMessage.setText(message);
    }

    private void enableProgressIndicator() {
        try {
            General.Log.v();
        } catch (Exception e) {
        }
        mBalloonProgressMessage.setVisibility(View.VISIBLE);
    }

    private void disableProgressIndicator() {
        try {
            General.Log.v();
        } catch (Exception e) {
        }
        mBalloonProgressMessage.setVisibility(View.INVISIBLE);
    }

    private void enableDurationIndicator() {
        try {
            General.Log.v();
        } catch (Exception e) {
        }
        mMainActionDurationBar.setVisibility(View.VISIBLE);
    }

    private void disableDurationIndicator() {
        try {
            General.Log.v();
        } catch (Exception e) {
        }
        mMainActionDurationBar.setVisibility(View.INVISIBLE);
    }


    //// Launch ////

    @Override
    protected void onAppPreferencesChanged(String identifier, String id) {
    }
    /** End Launch **/


    //// State ////

    @Override
    protected void onNetworkAvailable() {
    }

    /**
     * No network handling on this screen; the overrides are empty.
     */
    @Override
    protected void onNetworkUnvailable() {
    }
    /** End State **/


    //// I Capture Audio Callback ////

    @Override
    public void onCaptureAudio(final String url, final String response, final Boolean success) {
        // Success resets to the record state and shows a confirmation whose button leaves the
        // screen only when auto start was requested. Failure shows an upload error and keeps the
        // take in the play state. In both cases the finally block hides the message and both
        // indicators.
        try {
            General.Log.v();
        } catch (Exception e) {
        }
        try {
            if (success) {
                mTalkbackBalloon.setTextColor(Color.parseColor(getMainActivity().getResources().getString(R.color.color_medium_gray)));
                setMainActionRecord();
                getMainActivity().onGeneralDialog(false, getResources().getString(R.string.icon_text),
                                                         mTitle,
                                                         getResources().getString(R.string.general_warning_audio_submitted_warning_message),
                                                         null,
                                                         null, false, false,
                                                         null,
                                                         getResources().getString(R.string.action_ok), new View.OnClickListener() {
                                                             @Override
                                                             public void onClick(View view) {
                                                                 try {
                                                                     General.Log.v();
                                                                 } catch (Exception e) {
                                                                 }
                                                                 if (mAutoStart) {
                                                                     getMainActivity().onBackPressed();
                                                                 }
                                                             }
                                                         });
            } else {
                getMainActivity().generalWarning(getResources().getString(R.string.general_warning_audio_uploaded_error_title), getResources().getString(R.string.general_warning_audio_uploaded_error_message));
            }
        } finally {
            DisableMessage();
            disableProgressIndicator();
            disableDurationIndicator();
        }
    }

    /**
     * Any upload exception is treated exactly like a failed upload.
     */
    @Override
    public void onCaptureAudioException(final Exception e) {
        try {
            General.Log.v();
        } catch (Exception ignore) {
        }
        onCaptureAudio(null, null, false);
    }
    /** End I Capture Audio Callback **/


    //// I Record Audio Callback ////

    @Override
    public void onRecord(final Boolean success) {
        // Every recording result, success or not, goes through onRecordCancelled, which moves to
        // the play state.
        try {
            General.Log.v();
        } catch (Exception e) {
        }
        onRecordCancelled();
    }

    /**
     * remaining is seconds left. When it is below the limit, elapsed seconds are shown: with a
     * limit of 30 and 25 remaining, the text and ring show 5. A value equal to or above the limit
     * blanks both texts and empties the ring. Each accepted value is stored in mRecordProgress for
     * playback.
     */
    @Override
    public void onRecordProgress(final int remaining) {
        try {
            General.Log.v();
        } catch (Exception e) {
        }
        try {
            if (mMaxRecordSeconds > remaining) {
                setProgressMessage(String.valueOf(mMaxRecordSeconds - remaining));
                mMainActionDurationBar.setProgress(mMaxRecordSeconds - remaining);
                mRecordProgress = remaining;
            } else {
                setMessage();
                setProgressMessage();
                mMainActionDurationBar.setProgress(0);
            }
        } catch (Exception e) {
            try {
                General.Log.w(e.getMessage());
            } catch (Exception ignore) {
            }
        }
    }

    /**
     * Posts the stop to the UI thread so mainActionStop touches views there. getActivity() is null
     * when the fragment is detached, and the resulting exception is swallowed, so nothing happens.
     */
    @Override
    public void onRecordCancelled() {
        try {
            General.Log.v();
        } catch (Exception e) {
        }
        try {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mainActionStopClicked();
                }
            });
        } catch (Exception ignore) {
        }
    }

    /**
     * Recorder errors take the same path as a finished or cancelled recording.
     */
    @Override
    public void onException(final Exception e) {
        try {
            General.Log.v();
        } catch (Exception ignore) {
        }
        onRecordCancelled();
    }
    /** End I Record Audio Callback **/


    //// User Interface ////

    @Override
    protected void configureActionBar() {
        // Uses a custom title view with mTitle, which loadPayload must have set already.
        // setSelected(true) lets a long title marquee if the layout enables it. The bar is shown
        // after 500 ms through a Handler on the current thread.
        super.configureActionBar();
        try {
            General.Log.v();
        } catch (Exception e) {
        }
        getActionbar().setDisplayOptions(ActionBar.DISPLAY_SHOW_HOME | ActionBar.DISPLAY_HOME_AS_UP | ActionBar.DISPLAY_SHOW_CUSTOM);
        getActionbar().setBackgroundDrawable(new ColorDrawable(Color.parseColor(getActivity().getResources().getString(R.color.color_white))));
        getActionbar().setCustomView(R.layout.talk_back_action_bar);
        mActionBarTitle = (TextView) getActionbar().getCustomView().findViewById(R.id.title);
        mActionBarTitle.setTypeface(LocalModel.getTypeface());
        mActionBarTitle.setText(mTitle);
        mActionBarTitle.setSelected(true);
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                getActionbar().show();
            }
        }, 500);
    }

    /**
     * Passes an empty item list, so this screen's navigation menu has no entries.
     */
    @Override
    protected void configureNavigationMenu() {
        try {
            General.Log.v();
        } catch (Exception e) {
        }
        ArrayList<MenuDrawerItem> menuDrawerItems = new ArrayList<>();
        getMainActivity().configureNavigationMenu(menuDrawerItems);
    }
    /** User Interface **/
}
/** End TalkBackFragment **/
