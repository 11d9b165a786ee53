/*
 * Shows one audio row of a feed list and lets its thumbnail start playback. setLayout fills the
 * colors, title and a subtitle with a formatted start time. It also stores the position, the clip
 * id, a unique id and the type text. It attaches a click handler only for "audio_segment" or
 * "podcast" items whose position the fragment grants track access to. The handler reads those
 * stored fields at click time and hands this cell to the fragment or the main activity. The
 * BaseCell overrides flipAudio and setAudioProgress switch the icon between play and stop and fill
 * the elapsed/remaining bar.
 */
package com.miravo.clip.library.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.miravo.clip.library.R;
import com.miravo.clip.library.adapter.FeedListViewAdapter;
import com.miravo.clip.library.fragment.FeedFragment;
import com.miravo.clip.library.json.model.FeedStreamJSONObject;
import com.miravo.library.LocalModel;
import com.miravo.library.utility.General;

import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

public class FeedStreamAudioListViewCell extends BaseCell
{
    private int mPosition;
    private RelativeLayout mContent;
    private ImageView mThumbnail;
    private ImageView mStreamBackBackground;
    private TextView mStream;
    private TextView mTitle;
    private TextView mDescription;
    private ProgressBar mProgressBar;
    private RelativeLayout mDurationProgressView;
    private ProgressBar mDurationProgressBar;
    private TextView mDurationProgressElapsed;
    private TextView mDurationProgressRemaining;
    private String mAudioTypeText = null;
    private String mUniqueID = null;
    private String mClipID = null;
    private FeedFragment mFragment = null;
    /**
     * Holds this same instance so the anonymous listener and runnable below can pass the cell
     * without an outer-class qualifier.
     */
    private FeedStreamAudioListViewCell mFeedStreamCell;

    private Context mContext = null;

    public FeedStreamAudioListViewCell(Context context, FeedListViewAdapter adapterFragment, FeedFragment fragment)
    {
        super(context);

        this.mContext = context;
        mFragment = fragment;

        mFeedStreamCell = this;
        this.configureView();
    }

    private void configureView()
    {
        try { General.Log.v(); } catch (Exception ignored) { }

        LayoutInflater inflater = LayoutInflater.from(mContext);

        inflater.inflate(R.layout.feed_cell_inline_audio_list_stream, this);

        mContent = (RelativeLayout) this.findViewById(R.id.content);
        mThumbnail = (ImageView) this.findViewById(R.id.thumbnail);

        mStreamBackBackground = (ImageView) this.findViewById(R.id.stream_background);
        // Color resources are read as text and parsed, the same way setLayout handles stream
        // colors.
        mStreamBackBackground.setColorFilter(getResources().getColor(R.color.color_very_light_gray));
        mStream = (TextView) this.findViewById(R.id.stream);
        mStream.setTypeface(LocalModel.getClipAppTypeface());
        mStream.setTextColor(Color.parseColor(mContext.getResources().getString(R.color.color_dark_gray)));
        mStream.setText(mContext.getResources().getString(R.string.icon_right_arrow));
        mStream.setTextSize(17f);

        mProgressBar = (ProgressBar) this.findViewById(R.id.progress_bar);
        mTitle = (TextView) this.findViewById(R.id.streamTitle);
        mTitle.setTypeface(LocalModel.getTypeface());
        mDescription = (TextView) this.findViewById(R.id.streamDescription);
        mDescription.setTypeface(LocalModel.getTypeface());

        mDurationProgressView = (RelativeLayout) this.findViewById(R.id.duration_progress);
        mDurationProgressBar = (ProgressBar) this.findViewById(R.id.duration_progress_bar);
        mDurationProgressElapsed = (TextView) this.findViewById(R.id.duration_progress_elapsed_text);
        mDurationProgressElapsed.setTypeface(LocalModel.getClipAppTypeface());
        mDurationProgressRemaining = (TextView) this.findViewById(R.id.duration_progress_remaining_text);
        mDurationProgressRemaining.setTypeface(LocalModel.getClipAppTypeface());
    }

    public void setLayout(final FeedStreamJSONObject stream, final int position, final boolean streamingThisButton)
    {
        try { General.Log.v(); } catch (Exception ignored) { }

        // This is stored before showAudioPlay runs, because that method checks track access for
        // mPosition.
        mPosition = position;
        this.showProgress(false);

        String bgColor = General.getText(stream, "clip-background-color", null);

        if (bgColor == null || bgColor.trim().length() == 0) {
            if (mFragment.isArtistFeed()) {
                mContent.setBackgroundResource(R.drawable.list_selector_artist);
            }
            else {
                mContent.setBackgroundResource(R.drawable.list_selector);
            }
        }
        else {
            if (!bgColor.contains("#")) bgColor = String.format("#%s", bgColor);

            try { mContent.setBackgroundDrawable(new ColorDrawable(Color.parseColor(bgColor))); } catch (Exception ignored) { }
        }

        // Stays empty when the start time is missing or unparsable, which drops the " | "
        // separator from the subtitle.
        String startTime = "";

        try {
            // convertStartTime already swallows its own errors and returns "", so this catch only
            // covers failures outside it.
            startTime = convertStartTime(General.getText(stream, "audio_start_time", null));
        }
        catch (Exception e) {
            try { General.Log.w(e.getMessage()); } catch (Exception ignored) { }
        }

        LocalModel.getSharedImageManager().download(General.getText(stream, "thumbnail-image"), -1, -1, mThumbnail, null, null);

        mAudioTypeText = General.getText(stream, "clip-type-text", null);
        // Only these two exact values count as playable audio; a missing type is never audio.
        final boolean audio = (mAudioTypeText != null) && ((mAudioTypeText.equals("audio_segment") || mAudioTypeText.equals("podcast")));
        // Resets the icon, margins and progress bar to match whether this row is the one currently
        // streaming.
        this.flipAudio(streamingThisButton, false);
        // Cleared before the check so a recycled cell that had a listener stops responding unless
        // it qualifies again.
        mThumbnail.setClickable(false);

		// Besides returning the result, this shows or hides the play glyph and its backdrop.
		final boolean canAudioPlay = this.showAudioPlay(audio);
        if (audio && canAudioPlay) {
            mThumbnail.setClickable(true);
            mThumbnail.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v)
                {
                    try { General.Log.v(); } catch (Exception ignored) { }
					
                    if (mFragment.isPINStarted()) {
                        showProgress(true);

                        // This first call passes false as the last argument; the delayed call
                        // below passes true.
                        mFragment.PINClicked(mFeedStreamCell, mUniqueID, mClipID, null, mAudioTypeText, mPosition, false);

                        // Start this clip shortly after the running playback has been stopped
                        if (!streamingThisButton) {
                            // A Handler created without a Looper binds to the current thread's
                            // looper, which is the UI thread inside onClick.
                            final Handler handler = new Handler();
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run()
                                {
                                    // The type text, ids and position are fields read when the
                                    // runnable fires 500 ms later, so a rebind in that window
                                    // changes which clip is started.
                                    if (mAudioTypeText.equals("podcast")) {
                                        mFragment.getMainActivity().startAudioSegmentPIN(stream, mFragment, mFeedStreamCell, mUniqueID, mClipID, mTitle.getText().toString(), mDescription.getText().toString(), General.getText(stream, "thumbnail-image"), mAudioTypeText);
                                    }
                                    else {
                                        mFragment.PINClicked(mFeedStreamCell, mUniqueID, mClipID, null, mAudioTypeText, mPosition, true);
                                    }
                                }
                            }, 500);
                        }
                    }
                    else {
                        showProgress(true);

                        if (mAudioTypeText.equals("podcast")) {
                            mFragment.getMainActivity().startAudioSegmentPIN(stream, mFragment, mFeedStreamCell, mUniqueID, mClipID, mTitle.getText().toString(), mDescription.getText().toString(), General.getText(stream, "thumbnail-image"), mAudioTypeText);
                        }
                        else {
                            mFragment.PINClicked(mFeedStreamCell, mUniqueID, mClipID, null, mAudioTypeText, mPosition, true);
                        }
                    }
                }
            });
        }

        String txtColor = General.getText(stream, "clip-text-color", null);

        if (txtColor == null || txtColor.trim().length() == 0) {
            if (mFragment.isArtistFeed()) {
                txtColor = getResources().getString(R.color.color_white);
            }
            else {
                txtColor = getResources().getString(R.color.color_dark_gray);
            }
        }
        else if (!txtColor.contains("#")) {
            txtColor = String.format("#%s", txtColor);
        }

        // These ids are assigned after the listener is attached; that still works because the
        // listener reads the fields only when clicked.
        mClipID = General.getText(stream, "clip-id", null);
        mUniqueID = General.getText(stream, "audio-segment-filename", null);
        
        // When there is no segment filename, the clip id doubles as the unique id.
        if (TextUtils.isEmpty(mUniqueID)) {
        	mUniqueID = mClipID;
        }
        
        try { mTitle.setTextColor(Color.parseColor(txtColor)); } catch (Exception ignored) { }
        mTitle.setText(General.getText(stream, "clip-title"));
        mTitle.setSelected(true);

        // For a subtitle "Morning Show" and a start time "9:05a", the result is "Morning Show |
        // 9:05a"; with no start time it is just "Morning Show".
        String infoText = String.format("%s%s",
                General.getText(stream, "clip-subtitle"),
                (!startTime.isEmpty() ? String.format(" | %s", startTime) : ""));

        try { mDescription.setTextColor(Color.parseColor(txtColor)); } catch (Exception ignored) { }
        mDescription.setText(infoText);
        mDescription.setSelected(true);
    }

    /**
     * Parses a UTC timestamp of the form yyyy-MM-ddTHH:mm:ssZ and formats only the time in the
     * device's default zone, because displayFormat gets no zone. For example, with a UTC default
     * zone, a time part of 14:05:00 gives "2:05PM" and then "2:05p". A null or malformed input
     * makes parse throw, and "" is returned.
     */
    public static String convertStartTime(String time) {
        try { General.Log.v(time); } catch (Exception ignored) { }

    	String result = "";
    	
    	try {
	        SimpleDateFormat ISO8601 = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
	        ISO8601.setTimeZone(TimeZone.getTimeZone("UTC"));
	        
	        SimpleDateFormat displayFormat = new SimpleDateFormat("h:mma", Locale.US);
	        
	        result = displayFormat.format(ISO8601.parse(time));
	        // With Locale.US the marker is exactly "AM" or "PM", so these regex replacements
	        // shorten it to a single letter.
	        result = result.replaceAll("AM", "a");
	        result = result.replaceAll("PM", "p");
    	} catch (Exception ignored) { }
    	
    	return result;
    }
    
	public int getPosition()
	{
        try { General.Log.v(); } catch (Exception ignored) { }

		return mPosition;
	}

    public String getUniqueID()
    {
        try { General.Log.v(String.format("Unique ID: %s", mUniqueID)); } catch (Exception ignored) { }

        return mUniqueID;
    }

	public String getClipID()
	{
        try { General.Log.v(String.format("Clip ID: %s", mClipID)); } catch (Exception ignored) { }
        return mClipID;
	}
    public String getTitle()
    {
        try { General.Log.v(); } catch (Exception ignored) { }
        return (String)mTitle.getText();
    }

    private boolean showAudioPlay(boolean audio)
    {
        try { General.Log.v(); } catch (Exception ignored) { }

        boolean show = false;

        // The play glyph is shown only when the item is audio and the fragment allows access at
        // this position; the returned flag follows the same condition.
        if (audio && mFragment.isTrackAccessEnabled(mPosition)) {
            mStreamBackBackground.setVisibility(View.VISIBLE);
            mStream.setVisibility(View.VISIBLE);
            show = true;
        }
        else {
            mStreamBackBackground.setVisibility(View.INVISIBLE);
            mStream.setVisibility(View.INVISIBLE);
            show = false;
        }

        try { General.Log.v(String.format("Show Audio Play: %s", String.valueOf(show))); } catch (Exception ignored) { }

        return show;
    }


    @Override
    public void flipAudio(Boolean playAudio, Boolean forceScan)
    {
        try { General.Log.v(); } catch (Exception ignored) {}

        // A fresh wrap_content LayoutParams is built on each call, so only the margins set below
        // apply to mStream.
        RelativeLayout.LayoutParams currentLayout = new RelativeLayout.LayoutParams(
                new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
        // Every flip clears the bar to a max and progress of 0 and resets both labels to "0:00".
        this.setAudioProgress("0:00", 0, 0, "0:00");

        if (playAudio) {
            mStream.setText(mContext.getResources().getString(R.string.icon_stop_3));
            // Margins are dp values scaled by density; at density 2.0 this is 86 px left and 8 px
            // top, against 88 px left for the play arrow below.
            currentLayout.setMargins((int)(43 * LocalModel.getDensity()), (int)(4 * LocalModel.getDensity()), 0, 0);
            mStream.setLayoutParams(currentLayout);
            mDurationProgressView.setVisibility(View.VISIBLE);
        }
        else {
            mStream.setText(mContext.getResources().getString(R.string.icon_right_arrow));
            currentLayout.setMargins((int)(44 * LocalModel.getDensity()), (int)(4 * LocalModel.getDensity()), 0, 0);
            mStream.setLayoutParams(currentLayout);
            // GONE, unlike INVISIBLE, also releases the bar's space in the layout while the row is
            // not playing.
            mDurationProgressView.setVisibility(View.GONE);
        }
  }

    @Override
    public void showAudioProgress(Boolean show)
    {
        // Only logs; this cell changes no visibility here.
        try { General.Log.v(); } catch (Exception ignored) {}
    }

    public void showProgress(Boolean showProgress)
    {
        try { General.Log.v(); } catch (Exception ignored) { }

        if (showProgress) {
            mProgressBar.setVisibility(View.VISIBLE);
        }
        else {
            mProgressBar.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void setAudioProgress(String mediaProgressElapsed, int mediaDuration, int mediaProgress, String mediaProgressRemaining)
    {
        try { General.Log.d(String.format("Duration: %d Progress: %d", mediaDuration, mediaProgress)); } catch (Exception ignored) { }

        mDurationProgressElapsed.setText(mediaProgressElapsed);
        mDurationProgressRemaining.setText(mediaProgressRemaining);
        // The max is set before the progress because ProgressBar clamps progress to the current
        // max, and the old max could cut the new value short.
        mDurationProgressBar.setMax(mediaDuration);
        mDurationProgressBar.setProgress(mediaProgress);
    }

	public FeedFragment getFeedFragment() 
	{
        try { General.Log.v(); } catch (Exception ignored) {}

		return mFragment;
	}
}
