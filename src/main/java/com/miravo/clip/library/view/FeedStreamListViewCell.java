/*
 * Binds one feed stream item, read as JSON fields, into a list row. The row shows colors,
 * thumbnail, title and subtitle text, and for song items a play/stop flipper and a duration bar
 * whose taps go to the owning FeedFragment. The constructor inflates the layout and looks up every
 * child view, so setLayout can run on each bind, including when a row is reused. setLayout stores
 * the position and the clip, unique and playlist ids in fields, and the getters and click
 * listeners read them later. flipAudio, setAudioProgress and showAudioProgress are BaseCell hooks
 * that other code calls while audio plays.
 */
package com.miravo.clip.library.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.miravo.clip.library.R;
import com.miravo.clip.library.adapter.FeedListViewAdapter;
import com.miravo.clip.library.fragment.FeedFragment;
import com.miravo.clip.library.fragment.LibraryFragment;
import com.miravo.clip.library.json.model.FeedStreamJSONObject;
import com.miravo.library.LocalModel;
import com.miravo.library.utility.General;
import com.tekle.oss.android.animation.AnimationFactory;

import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Overrides flipAudio, showAudioProgress and setAudioProgress from BaseCell, so code that holds
 * only a BaseCell can drive this row's playback controls.
 */
public class FeedStreamListViewCell extends BaseCell {

    private TextView mNowPlaying;
    private TextView mAlbum;
    private TextView mArtist;

    private ImageView mSoundWaves;
    private ImageView mStationThumbnail;

    private TextView mClipLogo;

    private RelativeLayout mContent;
    private ImageView mFade;

    /**
     * Child 0 is the play face and child 1 the stop face, matching the FLIPPER_PLAY and
     * FLIPPER_STOP constants in flipAudio.
     */
    private ViewFlipper mSongViewFlipper;

    private ImageView mThumbnail;
    private ImageView mSongMask;
    private ImageView mSongEllipse;
    private ImageView mFreeBanner;
    private ImageView mPlayBackground;

    private TextView mPlay;
    private TextView mStop;

    private ProgressBar mDurationBar;
    private ProgressBar mSongProgressBar;
    private ProgressBar mProgressBar;


    /**
     * List position from the latest setLayout call; showSongPlay passes it to the fragment's
     * track-access check and every PINClicked call sends it.
     */
    private int mPosition;

    private String mAudioTypeText = null;

    /**
     * These ids are read when a listener fires, not when it is created, so a tap always sends the
     * values from the most recent setLayout.
     */
    private String mUniqueID = null;
    private String mClipID = null;
    private String mPlaylistID = null;

    private FeedFragment mFragment = null;
    /**
     * Holds this row so the anonymous listeners and Runnables can pass it to PINClicked, where a
     * bare `this` would mean the listener object.
     */
    private FeedStreamListViewCell mFeedStreamCell;

    private FeedListViewAdapter mFeedViewAdapter = null;

    private Context mContext = null;

    public FeedStreamListViewCell(Context context, FeedListViewAdapter feedViewAdapter, FeedFragment fragment) {
        super(context);
        mContext = context;
        mFeedViewAdapter = feedViewAdapter;
        mFragment = fragment;
        mFeedStreamCell = this;

        // Every findViewById result is cached here once, so setLayout must not be called before
        // the constructor finishes.
        this.configureView();
    }

    private void configureView() {

        try {
            General.Log.v();
        } catch (Exception ex) {
        }

        // Inflates with this view as the parent, so the layout's children are attached straight to
        // the cell and the findViewById calls below resolve against them.
        LayoutInflater.from(mContext).inflate(R.layout.feed_cell_list_stream, this);

        this.mContent = (RelativeLayout)findViewById(R.id.content);
        this.mFade = (ImageView)findViewById(R.id.fade);

        this.mSongViewFlipper = (ViewFlipper)findViewById(R.id.song_view_flipper);

        this.mThumbnail = (ImageView)findViewById(R.id.thumbnail);
        this.mSongMask = (ImageView)findViewById(R.id.song_mask);
        this.mSongEllipse = (ImageView)findViewById(R.id.song_ellipse);
        this.mFreeBanner = (ImageView)findViewById(R.id.free_banner);
        this.mPlayBackground = (ImageView)findViewById(R.id.play_background);

        this.mPlay = (TextView)findViewById(R.id.play);
        this.mPlay.setTypeface(LocalModel.getClipAppTypeface());
        // The color resource is read as a string and parsed, so it must be a "#RRGGBB" or
        // "#AARRGGBB" value or parseColor throws.
        this.mPlay.setTextColor(Color.parseColor(this.mContext.getResources().getString(R.color.color_dark_gray)));
        this.mPlay.setText(this.mContext.getResources().getString(R.string.icon_play_small));
        this.mPlay.setTextSize(25);

        this.mStop = (TextView)findViewById(R.id.stop);
        this.mStop.setTypeface(LocalModel.getClipAppTypeface());
        this.mStop.setTextColor(Color.parseColor(this.mContext.getResources().getString(R.color.color_dark_gray)));
        this.mStop.setText(this.mContext.getResources().getString(R.string.icon_stop_small));
        this.mStop.setTextSize(35);

        this.mDurationBar = (ProgressBar)findViewById(R.id.duration_progress_bar);

        this.mSongProgressBar = (ProgressBar)findViewById(R.id.song_progress_bar);
        this.mProgressBar = (ProgressBar)findViewById(R.id.progress_bar);

        this.mNowPlaying = (TextView)findViewById(R.id.streamPlayingNow);
        this.mNowPlaying.setTypeface(LocalModel.getTypeface());
        this.mAlbum = (TextView)findViewById(R.id.streamTitle);
        this.mAlbum.setTypeface(LocalModel.getTypeface());
        this.mArtist = (TextView)findViewById(R.id.streamDescription);
        this.mArtist.setTypeface(LocalModel.getTypeface());

        this.mSoundWaves = (ImageView)findViewById(R.id.sound_waves);
        this.mStationThumbnail = (ImageView)findViewById(R.id.station_thumbnail);
        this.mClipLogo = (TextView)findViewById(R.id.clip_logo);
        this.mClipLogo.setTypeface(LocalModel.getClipAppTypeface());
        this.mClipLogo.setText(getResources().getString(R.string.icon_cliplogo));
    }

    /**
     * Rebinds every part of the row to one stream item, resetting spinner, fade, banner, mask,
     * flipper, clickability and logo each time so a reused row keeps nothing from its last item;
     * withClipPlaying picks the stop face (true) or play face (false) with no animation.
     */
    public void setLayout(FeedStreamJSONObject streamObject, int position, boolean withClipPlaying) {

        try {
            General.Log.v();
        } catch (Exception ex) {
        }

        // Must be set before showSongPlay runs, because that check passes mPosition to the
        // fragment.
        mPosition = position;

        showProgress(false);

        // A missing key yields "false"; Boolean.valueOf gives true only for "true" in any case, so
        // any other text counts as not playing elsewhere.
        boolean nowPlayingSomewhere = Boolean.valueOf(General.getText(streamObject, "now-playing-somewhere", "false"));
        mNowPlaying.setVisibility(nowPlayingSomewhere ? View.VISIBLE : View.GONE);

        String logoBackgroundColor = General.getText(streamObject, "clip-background-color", null);

        // With no item color, the row uses a selector drawable, the artist variant only when
        // nothing is playing elsewhere and the fragment is an artist feed.
        if (logoBackgroundColor == null || logoBackgroundColor.trim().length() == 0) {
            if (nowPlayingSomewhere) {
                mContent.setBackgroundResource(R.drawable.list_selector);
            } else {
                if (mFragment.isArtistFeed()) {
                    mContent.setBackgroundResource(R.drawable.list_selector_artist);
                } else {
                    mContent.setBackgroundResource(R.drawable.list_selector);
                }
            }
        } else {
            // A bare hex value gets a leading "#", for example "FF8800" becomes "#FF8800", so
            // parseColor accepts it; the prefixed value is also what showAudioMask receives later.
            if (!logoBackgroundColor.contains("#")) {
                logoBackgroundColor = String.format("#%s", logoBackgroundColor);
            }
            // An unparseable color is ignored and this call leaves the background unchanged.
            try {
                mContent.setBackgroundDrawable(new ColorDrawable(Color.parseColor(logoBackgroundColor)));
            } catch (Exception ex) {
            }
        }

        // The fade shows only when the item is not a song type, the feed is not an artist feed and
        // no background color was given.
        boolean displayFade = false;
        boolean songType = LibraryFragment.isSongType(streamObject);
        if (!songType) {
            if (!mFragment.isArtistFeed()) {
                if (logoBackgroundColor == null || logoBackgroundColor.trim().length() == 0) {
                    displayFade = true;
                }
            }
        }
        showFade(displayFade);

        // Stays empty when parsing fails, and the subtitle then gets no time suffix.
        String clipStartTime = "";

        try {
            clipStartTime = convertStartTime(General.getText(streamObject, "audio_start_time", null));
        } catch (Exception ex) {
            try {
                General.Log.w(ex.getMessage());
            } catch (Exception exInner) {
            }
        }

        // The thumbnail request asks for 320 by 320; the station thumbnail request further down
        // passes -1 for both sizes.
        LocalModel.getSharedImageManager().download(General.getText(streamObject, "thumbnail-image"), 320, 320, mThumbnail, null, null);

        boolean freeMusic = Boolean.valueOf(General.getText(streamObject, "free-music-type", String.valueOf(false)));
        showFreeBanner(freeMusic);

        mAudioTypeText = General.getText(streamObject, "clip-type-text", null);

        boolean audioTrack;

        // Whether the row counts as a song track depends only on the exact "song" clip-type text,
        // which is a separate test from LibraryFragment.isSongType used for the fade.
        if (mAudioTypeText != null && mAudioTypeText.equals("song")) {
            audioTrack = true;
        } else {
            audioTrack = false;
        }

        showAudioMask(audioTrack, nowPlayingSomewhere, logoBackgroundColor);

        // Without animation this only snaps the flipper to the face that matches withClipPlaying,
        // and it never posts the adapter refresh.
        flipAudio(withClipPlaying, false);

        // Reset on every bind so a reused row whose earlier item was playable does not react to
        // taps when this item is not.
        mThumbnail.setClickable(false);

        // Returns true, and shows the play icon, only under the conditions checked in
        // showSongPlay; only then does the thumbnail become clickable.
        boolean showSongPlay = showSongPlay(audioTrack, nowPlayingSomewhere);

        if (audioTrack) {

            if (showSongPlay) {
                mThumbnail.setClickable(true);
                mThumbnail.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            General.Log.v();
                        } catch (Exception ex) {
                        }
                        
                        // When a PIN session has started, the fragment gets a call with false at
                        // once and a second call with true 500 ms later on this thread's Handler;
                        // otherwise it gets one call with true.
                        if (mFragment.isPINStarted()) {

                            mFragment.PINClicked(mFeedStreamCell, mUniqueID, mClipID, mPlaylistID, mAudioTypeText, mPosition, false);

                            new Handler().postDelayed(new Runnable() {

                                @Override
                                public void run() {
                                    mFragment.PINClicked(mFeedStreamCell, mUniqueID, mClipID, mPlaylistID, mAudioTypeText, mPosition, true);
                                }
                            }, 500);

                        } else {
                            mFragment.PINClicked(mFeedStreamCell, mUniqueID, mClipID, mPlaylistID, mAudioTypeText, mPosition, true);
                        }
                    }
                });
            }

            // The duration bar listener is set for every song track, whatever showSongPlay
            // returned, and it always sends false.
            mDurationBar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        General.Log.v();
                    } catch (Exception ex) {
                    }
                    mFragment.PINClicked(mFeedStreamCell, mUniqueID, mClipID, mPlaylistID, mAudioTypeText, mPosition, false);
                }
            });

        }

        // Text color follows the same fallback as the background: dark gray when playing
        // elsewhere, otherwise white for an artist feed and dark gray for the rest, and a bare hex
        // value gets a "#" prefix.
        String clipTextColor = General.getText(streamObject, "clip-text-color", null);

        if (clipTextColor == null || clipTextColor.trim().length() == 0) {
            if (nowPlayingSomewhere) {
                clipTextColor = getResources().getString(R.color.color_dark_gray);
            } else {
                clipTextColor = mFragment.isArtistFeed() ? getResources().getString(R.color.color_white) :
                        getResources().getString(R.color.color_dark_gray);
            }
        } else {
            if (!clipTextColor.contains("#")) {
                clipTextColor = String.format("#%s", clipTextColor);
            }
        }

        mClipID = General.getText(streamObject, "clip-id", null);

        mUniqueID = General.getText(streamObject, "audio-segment-filename", null);

        // When the item has no audio segment filename (null or empty), the clip id doubles as the
        // unique id.
        if (TextUtils.isEmpty(mUniqueID)) {
            mUniqueID = mClipID;
        }

        // setLayout always passes false here, so the clip logo is hidden on every bind.
        showConsumed(false, clipTextColor);

        try {
            mAlbum.setTextColor(Color.parseColor(clipTextColor));
        } catch (Exception ex) {
        }

        mAlbum.setText(General.getText(streamObject, "clip-title"));
        // A row playing elsewhere keeps the title to one line, which leaves room for the station
        // thumbnail.
        mAlbum.setMaxLines((nowPlayingSomewhere) ? 1 : 2);
        // Selecting the TextView lets marquee scrolling run if the layout enables it.
        mAlbum.setSelected(true);

        String sponsorBy = General.getText(streamObject, "clip-sponsored-by");

        String songDetailAlbumName = General.getText(streamObject, "song-detail-album-name");

        // Joins sponsor, subtitle, album and time; for example an empty sponsor, subtitle "Morning
        // Mix", album "Live" and time "2:05p" give "Morning Mix\r\nLive | 2:05p".
        String subtitle = String.format("%s%s%s%s",
                (!sponsorBy.isEmpty()) ? String.format("%s\r\n", sponsorBy) : sponsorBy,
                General.getText(streamObject, "clip-subtitle"),
                (!songDetailAlbumName.isEmpty()) ? String.format("\r\n%s", songDetailAlbumName) : songDetailAlbumName, //format with new line first
                (!clipStartTime.isEmpty()) ? String.format(" | %s",clipStartTime) : clipStartTime //append with '|' delimiter after source text
        );

        try {
            mArtist.setTextColor(Color.parseColor(clipTextColor));
        } catch (Exception ex) {
        }

        mArtist.setText(subtitle);
        mArtist.setSelected(true);

        // INVISIBLE rather than GONE keeps the thumbnail's space, so the text layout does not
        // shift between rows.
        mStationThumbnail.setVisibility((nowPlayingSomewhere) ? View.VISIBLE : View.INVISIBLE);

        if (nowPlayingSomewhere) {
            LocalModel.getSharedImageManager().download(General.getText(streamObject, "playing-on-image-url"), -1, -1, mStationThumbnail, null, null);
        }

        // Assigned last; listeners read it at tap time, so the order inside this method does not
        // matter to them.
        mPlaylistID = General.getText(streamObject, "playlist_id", null);
    }

    /**
     * Turns a UTC timestamp such as "...T14:05:00Z" into a short clock time; on a device set to
     * UTC that gives "2:05p". A null or badly shaped input returns an empty string.
     */
    public static String convertStartTime(String clipStartTime) {

        try {
            General.Log.v(clipStartTime);
        } catch (Exception ex) {
        }

        String ampmTime = "";

        try {
            SimpleDateFormat jsonDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
            jsonDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

            // This formatter has no time zone set, so the parsed UTC instant is shown in the
            // device's default zone.
            SimpleDateFormat ampmDateFormat = new SimpleDateFormat("h:mma", Locale.US);
            ampmTime = ampmDateFormat.format(jsonDateFormat.parse(clipStartTime));
            // Shortens the US-locale markers: "AM" becomes "a" and "PM" becomes "p".
            ampmTime = ampmTime.replaceAll("AM", "a");
            ampmTime = ampmTime.replaceAll("PM", "p");
        } catch (Exception ex) {
        }

        return ampmTime;
    }

    public int getPosition() {
        try {
            General.Log.v();
        } catch (Exception ex) {
        }
        return mPosition;
    }

    public String getUniqueID() {
        try {
            General.Log.v(String.format("Unique ID: %s", mUniqueID));
        } catch (Exception ex) {
        }
        return mUniqueID;
    }

    public String getClipID() {
        try {
            General.Log.v(String.format("Clip ID: %s", mClipID));
        } catch (Exception ex) {
        }
        return mClipID;
    }

    public String getPlaylistID() {

        try {
            General.Log.v();
        } catch (Exception ex) {
        }

        return mPlaylistID;
    }

    public String getTitle() {
        try {
            General.Log.v();
        } catch (Exception ex) {
        }
        return (String)mAlbum.getText();
    }

    private void showFade(Boolean toggle) {

        try {
            General.Log.v();
        } catch (Exception ex) {
        }

        if (toggle) {
            mFade.setVisibility(View.VISIBLE);
        } else {
            mFade.setVisibility(View.INVISIBLE);
        }
    }

    private void showFreeBanner(Boolean toggle) {

        try {
            General.Log.v();
        } catch (Exception ex) {
        }

        if (toggle) {
            mFreeBanner.setVisibility(View.VISIBLE);
        } else {
            mFreeBanner.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * For songs, picks the mask drawable the same way as the background and shows mask and
     * ellipse; for anything else it hides both.
     */
    private void showAudioMask(boolean audioTrack, boolean nowPlayingSomewhere, String clipBackgroundColor) {

        try {
            General.Log.v();
        } catch (Exception ex) {
        }

        if (audioTrack) {
            if (clipBackgroundColor == null || clipBackgroundColor.trim().length() <= 0) {
                if (nowPlayingSomewhere) {
                    mSongMask.setImageResource(R.drawable.song_mask);
                } else {
                    if (mFragment.isArtistFeed()) {
                        mSongMask.setImageResource(R.drawable.song_mask_artist);
                    } else {
                        mSongMask.setImageResource(R.drawable.song_mask);
                    }
                }
            } else {
                mSongMask.setImageResource(R.drawable.song_mask);
                try {
                    // mutate() gives this view its own drawable state, so the MULTIPLY tint does
                    // not carry over to other views that load the same resource; a bad color
                    // leaves the mask untinted.
                    mSongMask.getDrawable().mutate().setColorFilter(Color.parseColor(clipBackgroundColor), PorterDuff.Mode.MULTIPLY);
                } catch (Exception ex) {
                }
            }
            mSongMask.setVisibility(View.VISIBLE);
            mSongEllipse.setVisibility(View.VISIBLE);
        } else {
            mSongMask.setVisibility(View.INVISIBLE);
            mSongEllipse.setVisibility(View.INVISIBLE);
        }

        // The sound waves are hidden on every bind whatever the branch.
        mSoundWaves.setVisibility(View.INVISIBLE);
    }

    /**
     * The play control shows only for a song not playing elsewhere whose position the fragment
     * allows, and only when the fragment is not streaming or a PIN session has started.
     */
    private boolean showSongPlay(boolean audioTrack, boolean nowPlayingSomewhere) {

        try {
            General.Log.v();
        } catch (Exception ex) {
        }

        boolean showSongPlay = false;

        if (audioTrack && !nowPlayingSomewhere && mFragment.isTrackAccessEnabled(mPosition) &&
                (!mFragment.isFragmentStreaming() || mFragment.isPINStarted())) {
            mPlayBackground.setVisibility(View.VISIBLE);
            mPlay.setVisibility(View.VISIBLE);
            showSongPlay = true;
        } else {
            mPlayBackground.setVisibility(View.INVISIBLE);
            mPlay.setVisibility(View.INVISIBLE);
        }

        try {
            General.Log.v(String.format("Show Song Play: %s", String.valueOf(showSongPlay)));
        } catch (Exception ex) {
        }

        return showSongPlay;
    }

    /**
     * With false it only hides the logo; with true it sets a logo color from the branches below
     * and shows it.
     */
    private void showConsumed(Boolean toggle, String clipTextColor) {

        try {
            General.Log.v();
        } catch (Exception ex) {
        }

        if (toggle) {

            if (clipTextColor != null && clipTextColor.trim().length() != 0) {
                if (mFragment.isArtistFeed()) {
                    mClipLogo.setTextColor(Color.parseColor(getResources().getString(R.color.color_white)));
                } else {
                    mClipLogo.setTextColor(Color.parseColor(getResources().getString(R.color.color_black)));
                }
            } else {
                try {
                    mClipLogo.setTextColor(Color.parseColor(clipTextColor));
                } catch (Exception ex) {
                }
            }

            mClipLogo.setVisibility(View.VISIBLE);
        } else {
            mClipLogo.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Switches the flipper between its play and stop faces; nothing happens when it already shows
     * the requested face, so repeated calls are harmless.
     */
    @Override
    public void flipAudio(Boolean start, Boolean animate) {

        try {
            General.Log.v();
        } catch (Exception ex) {
        }

        final int FLIPPER_PLAY=0;
        final int FLIPPER_STOP=1;

        int viewFlipperChild = mSongViewFlipper.getDisplayedChild();

        if (start) {
            if (viewFlipperChild == FLIPPER_PLAY) {

                // The stop glyph stays hidden until setAudioProgress gets a positive duration.
                mStop.setVisibility(View.INVISIBLE);

                // The animated path resets the bar to zero before the 350 ms flip.
                if (animate) {
                    setAudioProgress("0:00", 0, 0, "0:00");
                    AnimationFactory.flipTransition(mSongViewFlipper, AnimationFactory.FlipDirection.LEFT_RIGHT, 350);
                } else {
                    if (mSongViewFlipper.getDisplayedChild() != FLIPPER_STOP) {
                        mSongViewFlipper.setInAnimation(null);
                        mSongViewFlipper.setOutAnimation(null);
                        mSongViewFlipper.setDisplayedChild(FLIPPER_STOP);
                    }
                }
            }
        } else {
            if (viewFlipperChild == FLIPPER_STOP) {
                if (animate) {
                    setAudioProgress("0:00", 0, 0, "0:00");
                    AnimationFactory.flipTransition(mSongViewFlipper, AnimationFactory.FlipDirection.RIGHT_LEFT, 300);

                    // 250 ms after the 300 ms flip back starts, the adapter is told to refresh, so
                    // the list rebinds its rows through setLayout.
                    new Handler().postDelayed(new Runnable() {

                        @Override
                        public void run() {
                            try {
                                General.Log.v();
                            } catch (Exception ex) {
                            }
                            mFeedViewAdapter.notifyDataSetChanged();
                        }
                    }, 250);

                } else {
                    // Without animation, in and out animations are cleared so setDisplayedChild
                    // swaps at once.
                    if (mSongViewFlipper.getDisplayedChild() != FLIPPER_PLAY) {
                        mSongViewFlipper.setInAnimation(null);
                        mSongViewFlipper.setOutAnimation(null);
                        mSongViewFlipper.setDisplayedChild(FLIPPER_PLAY);
                    }
                }
            }
        }
    }

    @Override
    public void showAudioProgress(Boolean toggle) {

        try {
            General.Log.v();
        } catch (Exception ex) {
        }

        if (toggle) {
            mSongProgressBar.setVisibility(View.VISIBLE);
        } else {
            mSongProgressBar.setVisibility(View.INVISIBLE);
        }
    }

    public void showProgress(Boolean toggle) {

        try {
            General.Log.v();
        } catch (Exception ex) {
        }

        if (toggle) {
            mProgressBar.setVisibility(View.VISIBLE);
        } else {
            mProgressBar.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Updates the duration bar from duration and progress, for example 180 and 45 fill a quarter
     * of it; a positive duration also hides the loading spinner and shows the stop glyph.
     */
    @Override
    public void setAudioProgress(String elapsedText, int duration, int progress, String remainingText) {

        try {
            General.Log.d(String.format("Duration: %d Progress: %d", duration, progress));
        } catch (Exception ex) {
        }

        if (duration > 0) {
            showAudioProgress(false);
            mStop.setVisibility(View.VISIBLE); //Make sure the stop button is displayed.
        }

        // The max is set before progress so the new progress is measured against the new duration.
        mDurationBar.setMax(duration);
        mDurationBar.setProgress(progress);
    }

    public FeedFragment getFeedFragment() {

        try {
            General.Log.v();
        } catch (Exception ex) {
        }

        return mFragment;
    }

}
