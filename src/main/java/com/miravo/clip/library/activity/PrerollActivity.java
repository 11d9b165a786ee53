/*
 * Plays one video ad before other content and reports back to the activity that started it how the
 * ad ended. onCreate parses a JSON string from the "preroll" extra and copies the stream provider,
 * ad id and click-through URL into a result intent. It then hands the first listed URL to the
 * VideoView, and any parse failure ends at once with the error result. Playback starts once the
 * video is prepared, which also arms a timer that marks the minimum view time as met. Completion,
 * error, a touch when a click-through URL exists, or the back button each set a PREROLL_RESULT
 * code plus a "completed" flag, then finish.
 */
package com.miravo.clip.library.activity;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.widget.VideoView;

import com.miravo.clip.library.R;
import com.miravo.library.utility.General;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PrerollActivity extends Activity
{
    /**
     * Set once in initializeVideoView before any other use; every listener and lifecycle override
     * reaches playback through it.
     */
    private VideoView mVideoView = null;
    /**
     * Result intent shared by every exit path. The setters add their extras to it during parsing,
     * so it must exist before they run, which is why onCreate builds it before parsing.
     */
    private Intent mReturnIntent = null;
    private String mStreamProvider = null;
    private String mAdID = null;
    private String mClickThroughURL = null;
    /**
     * Seconds, kept as the raw JSON string and parsed by MinimumDurationManager; stays null when
     * the key is absent.
     */
    private String mMinimumViewDuration = null;
    /**
     * Written by the timer thread in MinimumDurationTask and read on back press, where it becomes
     * the "completed" extra.
     */
    private boolean mMinimumDurationMet = false;

    /**
     * Result codes passed to setResult; the caller tells the exits apart by these plus the
     * "completed" extra, which is the string "true" or "false".
     */
    public static final int PREROLL_REQUEST = 1;
    public static final int PREROLL_RESULT_CANCELLED = 0;
    public static final int PREROLL_RESULT_FINISHED = 1;
    public static final int PREROLL_RESULT_CLICKED = 2;
    public static final int PREROLL_RESULT_ERROR = 3;

    /**
     * JSON keys read from the preroll extra and extra names written to the result; where a value
     * is passed through, as with stream_provider, ad_id and click_through_url, the same string
     * serves as both.
     */
    public static final String PREROLL_TAG = "preroll";
    public static final String PRE_ROLLS_TAG = "pre_rolls";
    public static final String PRE_ROLL_TAG = "pre_roll";
    public static final String FORMAT_TAG = "format";
    public static final String FORMAT_MP4_TAG = "MP4";
    public static final String STREAM_PROVIDER_TAG = "stream_provider";
    public static final String URLS_TAG = "urls";
    public static final String AD_ID_TAG = "ad_id";
    public static final String CLICK_THROUGH_URL_TAG = "click_through_url";
    public static final String MINIMUM_VIEW_DURATION = "minimum_view_duration";
    public static final String URL_TAG = "url";
    public static final String COMPLETED_TAG = "completed";

    //region Override Methods
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        try { General.Log.v(); } catch (Exception ex) {}

        setContentView(R.layout.preroll);
        initializeVideoView();

        mReturnIntent = new Intent();

        // Without extras nothing is parsed and the activity falls through to the error result
        // below.
        if (getIntent().getExtras() != null)
        {
            try
            {
                //Parse preroll data
                JSONObject preroll = new JSONObject(getIntent().getStringExtra(PREROLL_TAG));

                if (preroll != null)
                {
                    // These two setters and the two below catch their own exceptions, so a missing
                    // key leaves only its field null and skips its extra.
                    setStreamProvider(preroll);
                    setMinimumViewDuration(preroll);

                    JSONObject mp4Preroll = preroll.getJSONObject(PRE_ROLL_TAG);

                    if (mp4Preroll != null)
                    {
                        setAdID(mp4Preroll);
                        setClickThroughURL(mp4Preroll);

                        JSONArray mp4Urls = mp4Preroll.getJSONArray(URLS_TAG);
                            
                        if (mp4Urls != null)
                        {
                            // Scans in order and plays only the first entry whose url is non-null,
                            // returning so the error path below is skipped; later entries are
                            // ignored.
                            for (int i = 0; i < mp4Urls.length(); i++)
                            {
                                JSONObject url = mp4Urls.getJSONObject(i);

                                if (url != null)
                                {
                                    String mp4Url = General.getText(url, URL_TAG, null);

                                    if (mp4Url != null)
                                    {
                                        startVideo(mp4Url);

                                        return;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            catch (Exception ex)
            {
            }
        }

        //Terminate because of an error
        mReturnIntent.putExtra(COMPLETED_TAG, String.valueOf(false));
        // Reached when there are no extras, parsing throws, or no entry yields a url; the caller
        // then gets PREROLL_RESULT_ERROR with completed "false".
        setResult(PREROLL_RESULT_ERROR, mReturnIntent);
        finish();
    }

    @Override
    public void onBackPressed()
    {
        try { General.Log.v(); } catch (Exception ex) {}

        // Back counts as a cancel, and completed reports whether the minimum view time had already
        // elapsed. For example, with minimum_view_duration "5", backing out 6 seconds after
        // playback began sends "true".
        mVideoView.stopPlayback();
        mReturnIntent.putExtra(COMPLETED_TAG, String.valueOf(mMinimumDurationMet));
        setResult(PREROLL_RESULT_CANCELLED, mReturnIntent);
        finish();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        super.onSaveInstanceState(savedInstanceState);
        
        try { General.Log.v(); } catch (Exception ex) {}

        // Snapshot the video position
        savedInstanceState.putInt(VIDEO_POSITION, mVideoView.getCurrentPosition());
        // Playback pauses after the position is captured, so the saved value matches where the
        // video stopped; onRestoreInstanceState seeks back to it under the same key.
        mVideoView.pause();
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);

        try { General.Log.v(); } catch (Exception ex) {}

        // Restore the video position
        mVideoView.seekTo(savedInstanceState.getInt(VIDEO_POSITION));
    }
    //endregion

    //region Private Methods
    private void setStreamProvider(JSONObject preroll) throws JSONException
    {
        try { General.Log.v(); } catch (Exception ex) {}

        try
        {
            // getString throws when the key is missing, so the catch leaves the field null and the
            // extra unset.
            mStreamProvider = preroll.getString(STREAM_PROVIDER_TAG);

            if (mStreamProvider != null)
            {
                mReturnIntent.putExtra(STREAM_PROVIDER_TAG, mStreamProvider);
            }
        }
        catch (Exception ex)
        {
        }
    }

    private void setMinimumViewDuration(JSONObject preroll) throws JSONException
    {
        try { General.Log.v(); } catch (Exception ex) {}

        try
        {
            // getString converts a numeric JSON value to text, so 30 is stored as "30".
            mMinimumViewDuration = preroll.getString(MINIMUM_VIEW_DURATION);
        }
        catch (Exception ex)
        {
        }
    }

    private void setAdID(JSONObject mp4Preroll) throws JSONException
    {
        try { General.Log.v(); } catch (Exception ex) {}

        try
        {
            mAdID = mp4Preroll.getString(AD_ID_TAG);

            if (mAdID != null)
            {
                mReturnIntent.putExtra(AD_ID_TAG, mAdID);
            }
        }
        catch (Exception ex)
        {
        }
    }

    private void setClickThroughURL(JSONObject mp4Preroll) throws JSONException
    {
        try { General.Log.v(); } catch (Exception ex) {}

        try
        {
            mClickThroughURL = mp4Preroll.getString(CLICK_THROUGH_URL_TAG);

            if (mClickThroughURL != null)
            {
                // Trimmed before storing, so a whitespace-only value becomes empty and the touch
                // listener then treats the ad as having no click-through.
                mClickThroughURL = mClickThroughURL.trim();

                mReturnIntent.putExtra(CLICK_THROUGH_URL_TAG, mClickThroughURL);
            }
        }
        catch (Exception ex)
        {
        }
    }

    private void startVideo(String mp4Url)
    {
        try { General.Log.v(); } catch (Exception ex) {}

        // Only sets the source; playback begins later in the OnPreparedListener once the player is
        // ready.
        mVideoView.setVideoPath(mp4Url);
    }

    private void initializeVideoView()
    {
        try { General.Log.v(); } catch (Exception ex) {}

        mVideoView = (VideoView) findViewById(R.id.video_view);
        mVideoView.requestFocus();

        mVideoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener()
        {
            @Override
            public void onPrepared(MediaPlayer mediaPlayer)
            {
                try { General.Log.v(); } catch (Exception ex) {}

                // Starting playback and the minimum-duration timer at the same point means view
                // time is counted from when playback actually begins, not from onCreate.
                mVideoView.start();

                //Check if the ad has to be viewed for at least X number of seconds
                new MinimumDurationManager();
            }
        });

        mVideoView.setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                // With no click-through URL the touch is still consumed by returning true, but
                // playback continues. With one, the ad ends as clicked with completed "false".
                if (!TextUtils.isEmpty(mClickThroughURL))
                {
                    mVideoView.stopPlayback();

                    mReturnIntent.putExtra(COMPLETED_TAG, String.valueOf(false));

                    setResult(PREROLL_RESULT_CLICKED, mReturnIntent);
                    finish();
                }

                return true;
            }
        });

        mVideoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener()
        {
            @Override
            public void onCompletion(MediaPlayer mediaPlayer)
            {
                // Natural end of the video gives the finished result with completed "true",
                // whatever the minimum-duration flag holds.
                mReturnIntent.putExtra(COMPLETED_TAG, String.valueOf(true));
                setResult(PREROLL_RESULT_FINISHED, mReturnIntent);
                finish();
            }
        });

        mVideoView.setOnErrorListener(new MediaPlayer.OnErrorListener()
        {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra)
            {
                mReturnIntent.putExtra(COMPLETED_TAG, String.valueOf(false));
                setResult(PREROLL_RESULT_ERROR, mReturnIntent);
                finish();

                // Returning true marks the error as handled, so MediaPlayer does not go on to call
                // the completion listener and the result stays PREROLL_RESULT_ERROR.
                return true;
            }
        });
    }
    //endregion

    //region Helper Classes
    private class MinimumDurationManager
    {
        /**
         * Single-use timer for one minimum-duration check; the task cancels it after firing so its
         * thread ends.
         */
        private Timer timer;

        public MinimumDurationManager()
        {
            try { General.Log.v(); } catch (Exception ex) {}

            // With no minimum_view_duration no timer is made and mMinimumDurationMet stays false,
            // so a back press reports "false".
            if (mMinimumViewDuration != null)
            {
                timer = new Timer();

                try
                {
                    // Seconds become milliseconds, so "30" schedules the task after 30000 ms,
                    // while zero or negative fires it at once. A non-numeric value throws
                    // NumberFormatException, caught below, and the flag stays false.
                    if (Long.valueOf(mMinimumViewDuration) > 0)
                    {
                        timer.schedule(new MinimumDurationTask(), Long.valueOf(mMinimumViewDuration) * 1000);
                    }
                    else
                    {
                        timer.schedule(new MinimumDurationTask(), 0);
                    }
                }
                catch (Exception ex)
                {
                }
            }
        }

        class MinimumDurationTask extends TimerTask
        {
            @Override
            public void run()
            {
                try { General.Log.v(); } catch (Exception ex) {}

                // Runs on the Timer thread, not the UI thread.
                mMinimumDurationMet = true;
                timer.cancel();
            }
        }
    }
    //endregion

    //region Constants
    private static final String VIDEO_POSITION = "preroll.video.position";
    //endregion
}
