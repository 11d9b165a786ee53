/*
 * Drives a small audio player bar that shows the streamed or radio station, its thumbnail, artist
 * and song text, a play/stop button, a dismiss button and a duration seek bar. Player-mode and
 * radio-station preference changes arrive in onAppPreferencesChanged, which routes them to
 * playerStarted, playerStopped or the background toggles and then redraws the button icon.
 * playerStarted resolves the station JSON and stores its type, code and theme in fields that the
 * thumbnail tap and playerStopped reuse. The STREAM_NEW and STREAM_LAST tags on the button decide
 * whether that JSON is resolved again. Button presses and seek bar touches go back to the main
 * activity, and the interface methods let outside code push progress, pause, resume and error
 * states into the bar.
 */
package com.miravo.clip.library.fragment;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.HapticFeedbackConstants;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.miravo.clip.library.Ifragment.IAudioPlayerBarFragment;
import com.miravo.clip.library.R;
import com.miravo.clip.library.utility.StationFeedStartSource;
import com.miravo.clip.library.view.BusyView;
import com.miravo.clip.library.view.MenuDrawerItem;
import com.miravo.library.LocalModel;
import com.miravo.library.utility.General;
import com.miravo.library.utility.IImageDownloaderCallback;

import java.util.ArrayList;
import java.util.Calendar;

import org.json.JSONObject;

/**
 * Acts as its own image-download callback, so thumbnail downloads report back through
 * onShouldImageBeShown, and as the touch listener for the seek bar.
 */
public class AudioPlayerBarFragment extends BaseFragment implements IAudioPlayerBarFragment, IImageDownloaderCallback, View.OnTouchListener {

	/**
	 * Tag values stored on mStreaming. STREAM_LAST marks a restart of the remembered station from
	 * onStreamingButtonPressed, which makes the next playerStarted keep the current station JSON
	 * instead of resolving it again; playerStarted always resets the tag to STREAM_NEW.
	 */
	private static final String STREAM_NEW = "STREAM_NEW";
	private static final String STREAM_LAST = "STREAM_LAST";

	private View mAudioFragmentView = null;
	private RelativeLayout mBar;
	private ProgressBar mProgressBar;
	private TextView mStreaming;
	private TextView mSong;
	private TextView mArtist;
	private ImageView mStationThumbnail;
	private TextView mDismiss;
	private RelativeLayout mDurationSeek;
	private SeekBar mDurationSeekBar;
	private TextView mDurationSeekElapsed;
	private TextView mDurationSeekRemaining;

	/**
	 * Set when the player moves to the background. The next STARTED mode flips it back and skips
	 * playerStarted, and playerStopped clears it.
	 */
	private boolean mFromBackground = false;
	/**
	 * True between a RETRYING mode and the next STARTED, STOPPED or DONE mode, so a start that
	 * follows a retry does not rerun playerStarted.
	 */
	private boolean mWasRetrying = false;

	/**
	 * Station details read in playerStarted or playerStopped and passed unchanged to onActionView
	 * when the thumbnail is tapped.
	 */
	private String mStationType;
	private String mStationCode;
	private String mStationTheme;
	private String mStationThemeColor;
	private String mStationThemeBackgroundColor;

	/**
	 * Station the bar is showing. Null means the bar is inactive, as isCurrentlyActive reports;
	 * onDismissButtonPressed clears it.
	 */
	private JSONObject mCurrentStreamingStationJSON = null;

	/**
	 * Tracks the last pause or resume report, so a tap on the seek bar sends the opposite command.
	 */
	private boolean mAudioPaused = false;

	/**
	 * Touch-down time and coordinates, plus the deltas measured at touch-up, used by onTouch to
	 * tell a tap from a drag against the 400 millisecond and 5 pixel limits below.
	 */
	private long startClickTime;
	private final int MAX_CLICK_DURATION = 400;
	private final int MAX_CLICK_DISTANCE = 5;
	private float x1;
	private float x2;
	private float y1;
	private float y2;
	private float dx;
	private float dy;

	public AudioPlayerBarFragment() {
		super();

		return;
	}

	/**
	 * Builds the fragment with the given argument bundle, the usual way to hand a fragment data
	 * that survives recreation.
	 */
	public static AudioPlayerBarFragment create(Bundle arguments) {

		try {
			General.Log.v();

		}
		catch(Exception e) {}

		AudioPlayerBarFragment fragment = null;

		fragment = new AudioPlayerBarFragment();

		fragment.setArguments(arguments);

		return(fragment);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);

		try {
			General.Log.v();

		}
		catch(Exception e) {}

        // The views are looked up before initializeState runs, because its listeners and icon
        // setup use them.
        mAudioFragmentView = inflater.inflate(R.layout.audio_player_bar_fragment, container, false);

		initializeControls();

		initializeState();

        return(mAudioFragmentView);
    }
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		try {
			General.Log.v();

		}
		catch(Exception e) {}

		// Starts preference monitoring once the view exists, so the preference handlers below find
		// the controls already bound.
		onEnable();

		return;
	}
	
	@Override
	public void onEnable() {

		try {
			General.Log.v();

		}
		catch(Exception e) {}

		startMonitoringAppPreferences();

		return;
	}
	
	@Override
	public void onDisable() {

		try {
			General.Log.v();

		}
		catch(Exception e) {}

		// Stops the preference monitoring started in onEnable.
		stopMonitoringAppPreferences();

		return;
	}

	private void initializeControls() {

        try {
			General.Log.v();

        }
        catch(Exception e) {}

        mBar = (RelativeLayout) mAudioFragmentView.findViewById(R.id.bar);

        mProgressBar = (ProgressBar) mAudioFragmentView.findViewById(R.id.progress_bar);
        // The spinner stays hidden until onStreamingButtonPressed requests a restart.
        mProgressBar.setVisibility(View.INVISIBLE);

        mStreaming = (TextView) mAudioFragmentView.findViewById(R.id.stream);
		mStreaming.setTypeface(LocalModel.getClipAppTypeface());
		mStreaming.setTextSize(35);
		
        mSong = (TextView) mAudioFragmentView.findViewById(R.id.song);
		mSong.setTypeface(LocalModel.getTypefaceBold());
		// Selecting the text views lets marquee scrolling run if the layout enables it for long
		// titles.
		mSong.setSelected(true);
		
        mArtist = (TextView) mAudioFragmentView.findViewById(R.id.artist);
		mArtist.setTypeface(LocalModel.getTypeface());
		mArtist.setSelected(true);

		mStationThumbnail = (ImageView) mAudioFragmentView.findViewById(R.id.station_thumbnail);
		// Stays invisible until a download reports back through onShouldImageBeShown.
		mStationThumbnail.setVisibility(View.INVISIBLE);
		 
        mDismiss = (TextView) mAudioFragmentView.findViewById(R.id.dismiss);
		mDismiss.setTypeface(LocalModel.getClipAppTypeface());
		mDismiss.setTextSize(30);

        mDurationSeek = (RelativeLayout) mAudioFragmentView.findViewById(R.id.duration_seek);
        // Hidden with no tag, so the first progress update that has buffered content shows it.
        mDurationSeek.setVisibility(View.GONE);

        mDurationSeekBar = (SeekBar) mAudioFragmentView.findViewById(R.id.duration_seek_bar);
		// Routes seek bar touches to onTouch, which acts on them only while isPINStarted is true.
		mDurationSeekBar.setOnTouchListener(this);

		// Progress runs from 0 to 100, and onTouch passes this value to seekAudioService.
		mDurationSeekBar.setMax(100);

        mDurationSeekElapsed = (TextView) mAudioFragmentView.findViewById(R.id.duration_seek_elapsed_text);

        mDurationSeekRemaining = (TextView) mAudioFragmentView.findViewById(R.id.duration_seek_remaining_text);

		return;
	}

	private void initializeState() {

		try {
			General.Log.v();

		}
		catch(Exception e) {}

		// Setting a click listener makes the bar clickable, so taps on its empty area are consumed
		// here and only logged.
		View.OnClickListener defaultPressedListener = new View.OnClickListener() {
            
        	@Override
            public void onClick(View view) {

        		try {
        			General.Log.v();

        		}
        		catch(Exception e) {}

            	return;
            }
        };

        View.OnClickListener streamingButtonPressedListener = new View.OnClickListener() {
            
        	@Override
            public void onClick(final View view) {

        		try {
        			General.Log.v();

        		}
        		catch(Exception e) {}

        		streamingButtonPressed(view);

            	return;
            }
        };

        View.OnClickListener stationThumbnailPressedListener = new View.OnClickListener() {
            
        	@Override
            public void onClick(final View view) {

        		try {
        			General.Log.v();

        		}
        		catch(Exception e) {}

            	// Does nothing until a station is set.
            	if(mCurrentStreamingStationJSON != null) {
                	getMainActivity().onActionView(StationFeedStartSource.START_SOURCE_MORE_STATIONS,
														mStationType,
														mStationCode,
														mStationTheme,
														mStationThemeColor,
														mStationThemeBackgroundColor);
            	}

            	return;
            }
        };

        View.OnClickListener dismissButtonPressedListener = new View.OnClickListener() {
            
        	@Override
            public void onClick(final View view) {

        		try {
        			General.Log.v();

        		}
        		catch(Exception e) {}

        		try {
	    	    	// A haptic failure is only logged, so the dismissal still runs.
	    	    	if(view.isHapticFeedbackEnabled() == true) {
	    	    		view.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
	    	    	}

        		}
        		catch(Exception e) {

        			try {
        				General.Log.w(e.getMessage());

        			}
        			catch(Exception _e) {}
        		}

				onDismissButtonPressed();

            	return;
            }
        };

		mBar.setOnClickListener(defaultPressedListener);

		// When radio is supported and no PIN session runs, the button uses the stream icons at
		// size 40 with a -15 left margin. Otherwise it uses the big play and stop icons at size 35
		// with a -10 margin. onAppPreferencesChanged repeats the same choice after each mode
		// change.
		if(getMainActivity().isRadioSupported() && !getMainActivity().isPINStarted()) {
    		mStreaming.setTextSize(40);
    		((ViewGroup.MarginLayoutParams) mStreaming.getLayoutParams()).setMargins(-15, 0, 0, 0);
    		mStreaming.requestLayout();
    		mStreaming.setText((getMainActivity().isFragmentStreaming()) ?
    				getMainActivity().getResources().getString(R.string.icon_stop_stream) :
    				getMainActivity().getResources().getString(R.string.icon_play_stream));
		}
		else {
    		mStreaming.setTextSize(35);
    		((ViewGroup.MarginLayoutParams) mStreaming.getLayoutParams()).setMargins(-10, 0, 0, 0);
    		mStreaming.requestLayout();
    		mStreaming.setText((getMainActivity().isFragmentStreaming()) ?
    				getMainActivity().getResources().getString(R.string.icon_stop_big) :
    				getMainActivity().getResources().getString(R.string.icon_play_big));
		}

		// The song and artist lines act as extra play buttons.
		mStreaming.setOnClickListener(streamingButtonPressedListener);
		mSong.setOnClickListener(streamingButtonPressedListener);
		mArtist.setOnClickListener(streamingButtonPressedListener);
		mStationThumbnail.setOnClickListener(stationThumbnailPressedListener);

		mDismiss.setText(getMainActivity().getResources().getString(R.string.icon_close));
		mDismiss.setOnClickListener(dismissButtonPressedListener);
		
		return;
	}

	private void streamingButtonPressed(final View view) {

		try {
			General.Log.v();

		}
		catch(Exception e) {}

		try {
	    	// A haptic failure is only logged, so the press is still handled.
	    	if(view.isHapticFeedbackEnabled() == true) {
	    		view.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
	    	}

		}
		catch(Exception e) {

			try {
				General.Log.w(e.getMessage());

			}
			catch(Exception _e) {}
		}

		onStreamingButtonPressed();

    	return;
	}
	
	private void onStreamingButtonPressed() {

		try {
			General.Log.v();

		}
		catch(Exception e) {}

		// With the radio on and a station known, the press goes to the radio instead of the
		// stream; the 0 argument is passed unchanged.
		if(getMainActivity().isRadioPoweredOn() && (mCurrentStreamingStationJSON != null)) {
    		getMainActivity().onRadioButtonPressed(0);
		}
		else {
    		// Presses while offline do nothing.
    		if(getMainActivity().isNetworkConnected() == true) {
				String originalStationFeedCode = null;

    		    // The remembered station is restarted only when nothing is streaming and a station
    		    // is set. This shows the busy view and spinner, and tags the button STREAM_LAST so
    		    // the coming start keeps this JSON.
    		    if(getMainActivity().isServiceStreaming() == false) {
    		    	if(mCurrentStreamingStationJSON != null) {
    		    		BusyView.Show(getMainActivity(), true, null);

    		    		mProgressBar.setVisibility(View.VISIBLE);
    		    		mStreaming.setVisibility(View.INVISIBLE);

    		    		/* Temporarily switch the feed station code to the streamed station's parent feed */
    		    		originalStationFeedCode = LocalModel.getFeedStationCode();
    		    		LocalModel.setFeedStationCode(General.getText(mCurrentStreamingStationJSON, "parent_feed", null));

						initializeArtistSong(true);

    		    		mStreaming.setTag(STREAM_LAST);
    		    	}
    		    }

        		// Reached whenever the device is online, even with a null station JSON. The saved
        		// feed code is put back right after this call.
        		getMainActivity().onStreamingButtonPressed(true, mCurrentStreamingStationJSON);

        		if(originalStationFeedCode != null) {
        			LocalModel.setFeedStationCode(originalStationFeedCode);
        		}
    		}
		}

		return;
	}

	private void onDismissButtonPressed() {

		try {
			General.Log.v();

		}
		catch(Exception e) {}

		// Hides the bar at once, but stops the stream and the radio only after 250 milliseconds
		// each.
		getMainActivity().hideAudioPlayerBarFragment();

		if(getMainActivity().isServiceStreaming()) {
			new Handler().postDelayed(new Runnable() {
				public void run() {
					getMainActivity().onStreamingButtonPressed(true);
				}
			}, 250);
		}

		if(getMainActivity().isRadioPoweredOn()) {
			new Handler().postDelayed(new Runnable() {
				public void run() {
					getMainActivity().onRadioButtonPressed(0);
				}
			}, 250);
		}

		// Cleared now, before the delayed runnables. The reset 250 milliseconds later then redraws
		// the thumbnail and text with no station, and a later STARTED mode is not skipped as a
		// retry.
		mCurrentStreamingStationJSON = null;
		mWasRetrying = false;

		new Handler().postDelayed(new Runnable() {
			public void run() {
				initializeArtistSong(false);
				initializeStationThumbnail();
			}
		}, 250);
    	
    	return;
	}

	@Override
	protected void onAppPreferencesChanged(String key, String value) {

		try {
			General.Log.v();

		}
		catch(Exception e) {}

    	// Only two keys are handled; any other key leaves the bar untouched.
    	if(key.equals("com.miravo.audio.library.service.AudioPlayerService.ACTION_PLAYER_MODE") == true) {

    		if(value.equals("com.miravo.audio.library.service.AudioPlayerService.PLAYER_MODE_BACKGROUND") == true) {
    			// Returns early, so background and from-background transitions leave the button
    			// icon as it is.
    			playerToBackground();

    			return;
    		}
    		else if(value.equals("com.miravo.audio.library.service.AudioPlayerService.PLAYER_MODE_STARTED") == true) {

    			if(mFromBackground == true) {
    				playerFromBackground();

    				return;
    			}
    			else {

    				// A started podcast keeps the bar from reacting, and the icon is not refreshed
    				// either.
    				if(getMainActivity().isPodcastStarted() == true) {
    					return;
    				}
    				else {

    					// A start that ends a retry keeps the current station display. Either way,
    					// the retry flag is spent here.
    					if(mWasRetrying == false) {
    						playerStarted();
    					}

    					mWasRetrying = false;
    				}
    			}
    		}
    		else if(value.equals("com.miravo.audio.library.service.AudioPlayerService.PLAYER_MODE_STOPPED") == true) {
    			playerStopped();
    			mWasRetrying = false;
    		}
    		else if(value.equals("com.miravo.audio.library.service.AudioPlayerService.PLAYER_MODE_DONE") == true) {
    			playerDone();
    			mWasRetrying = false;
    		}
    		else if(value.equals("com.miravo.audio.library.service.AudioPlayerService.PLAYER_MODE_RETRYING") == true) {
    			// Only records the retry; the icon refresh below still runs.
    			mWasRetrying = true;
    		}

			// In the larger layout the stream icon follows isFragmentStreaming; in the other
			// layout it follows isServiceStreaming.
			if(getMainActivity().isRadioSupported() && !getMainActivity().isPINStarted()) {
	    		mStreaming.setTextSize(40);
	    		((ViewGroup.MarginLayoutParams) mStreaming.getLayoutParams()).setMargins(-15, 0, 0, 0);
	    		mStreaming.requestLayout();
	    		mStreaming.setText((getMainActivity().isFragmentStreaming()) ?
	    				getMainActivity().getResources().getString(R.string.icon_stop_stream) :
	    				getMainActivity().getResources().getString(R.string.icon_play_stream));
			}
			else {
	    		mStreaming.setTextSize(35);
	    		((ViewGroup.MarginLayoutParams) mStreaming.getLayoutParams()).setMargins(-10, 0, 0, 0);
	    		mStreaming.requestLayout();
	    		mStreaming.setText((getMainActivity().isServiceStreaming()) ?
	    				getMainActivity().getResources().getString(R.string.icon_stop_big) :
	    				getMainActivity().getResources().getString(R.string.icon_play_big));
			}
    	}
    	else if(key.equals("LibraryActivity.RADIO_STATION_CODE") == true) {
    		// A non-null station code means a radio station started and null means it stopped. The
    		// icon then follows isRadioPoweredOn, using broadcast icons in the larger layout.
    		if(value != null) {
        		playerStarted();

    		}
    		else {
        		playerStopped();
    		}

			if(getMainActivity().isRadioSupported() && !getMainActivity().isPINStarted()) {
	    		mStreaming.setTextSize(40);
	    		((ViewGroup.MarginLayoutParams) mStreaming.getLayoutParams()).setMargins(-15, 0, 0, 0);
	    		mStreaming.requestLayout();
	    		mStreaming.setText((getMainActivity().isRadioPoweredOn()) ?
	    				getMainActivity().getResources().getString(R.string.icon_stop_broadcast) :
	    				getMainActivity().getResources().getString(R.string.icon_play_broadcast));
			}
			else {
	    		mStreaming.setTextSize(35);
	    		((ViewGroup.MarginLayoutParams) mStreaming.getLayoutParams()).setMargins(-10, 0, 0, 0);
	    		mStreaming.requestLayout();
	    		mStreaming.setText((getMainActivity().isRadioPoweredOn()) ?
	    				getMainActivity().getResources().getString(R.string.icon_stop_big) :
	    				getMainActivity().getResources().getString(R.string.icon_play_big));
			}
    	}

    	return;
	}

	private void playerFromBackground() {

		try {
			General.Log.v();

		}
		catch(Exception e) {}

		// Flips the flag instead of clearing it. Coming from true it becomes false, so only the
		// first start after a background switch is absorbed.
		mFromBackground = (!mFromBackground);
		
		return;
	}

	private void playerToBackground() {

		try {
			General.Log.v();

		}
		catch(Exception e) {}

		mFromBackground = true;
		
		return;
	}

	private void playerStarted() {

		try {
			General.Log.v();

		}
		catch(Exception e) {}

		// Podcasts skip the station lookup, the STREAM_NEW tag and the busy-view hide.
		if(getMainActivity().isPodcastStarted() == true) {
			return;
		}

		String streamTag = (String) mStreaming.getTag();

		// A null tag on the first start, or STREAM_NEW, resolves the station again. STREAM_LAST
		// keeps the JSON chosen in onStreamingButtonPressed and only resets the tag.
		if((streamTag == null) || streamTag.equals(STREAM_NEW)) {

			if(getMainActivity().isRadioPoweredOn() == true) {
				// With the radio on, the code comes straight from the current station JSON's
				// feed_code.
				mCurrentStreamingStationJSON = resolveCurrentStationJSON();

				mStationType = General.getText(mCurrentStreamingStationJSON, "feed_type", null);
				mStationCode = General.getText(mCurrentStreamingStationJSON, "feed_code", null);

			}
			else {
				mCurrentStreamingStationJSON = resolveCurrentStreamingStationJSON();

				mStationType = General.getText(mCurrentStreamingStationJSON, "feed_type", null);

				// For a STATION the code is its parent_feed, falling back to feed_code. Any other
				// feed type records feed_code as the menu station code and swaps the JSON for what
				// resolveStationMenuJSON returns, so the theme fields below come from that menu
				// JSON.
				boolean isStation = (((mStationType != null) && mStationType.equals("STATION")) ? true : false);

				if(isStation == true) {
					mStationCode = General.getText(mCurrentStreamingStationJSON, "parent_feed", null);

					if(mStationCode == null) {
						mStationCode = General.getText(mCurrentStreamingStationJSON, "feed_code", null);
					}
				}
				else {
					mStationCode = General.getText(mCurrentStreamingStationJSON, "feed_code", null);

					if(mStationCode != null) {
						LocalModel.setFeedMenuStationCode(mStationCode);

						mCurrentStreamingStationJSON = resolveStationMenuJSON();
					}
				}
			}

			// Theme values come from whichever JSON was settled on above, and they are null when
			// their keys are missing.
			mStationTheme = General.getText(mCurrentStreamingStationJSON, "layout", null);
			mStationThemeColor = General.getText(mCurrentStreamingStationJSON, "theme_color", null);
			mStationThemeBackgroundColor = General.getText(mCurrentStreamingStationJSON, "theme_background_color", null);

			initializeStationThumbnail();
			initializeArtistSong(true);
		}

		mStreaming.setTag(STREAM_NEW);
		
		mProgressBar.setVisibility(View.INVISIBLE);
		mStreaming.setVisibility(View.VISIBLE);

		/* Hide the busy indicator after a short delay */
		new Handler().postDelayed(new Runnable() {
			public void run() {
				BusyView.Hide();
			}
		}, 750);

		return;
	}

	private void playerStopped() {

		try {
			General.Log.v();

		}
		catch(Exception e) {}

		// Hides the seek area and tags it 1, so setAudioProgress swallows the next buffered update
		// instead of showing the area again at once.
		mDurationSeek.setVisibility(View.GONE);
		mDurationSeek.setTag(Integer.valueOf(1));

		mFromBackground = false;

		boolean endPlayer = true;
		
		// A station with a non-empty stream_url keeps the bar open in a stopped state. It
		// refreshes the thumbnail, clears the text lines and re-reads the type, the code
		// (parent_feed, else feed_code) and the theme. Any other case closes the bar after 500
		// milliseconds.
		if(mCurrentStreamingStationJSON != null) {
			String streamURL = General.getText(mCurrentStreamingStationJSON, "stream_url", null);

			if((streamURL != null) && !streamURL.isEmpty()) {
				initializeStationThumbnail();
				initializeArtistSong(false);

				mStationType = General.getText(mCurrentStreamingStationJSON, "feed_type", null);
				
				mStationCode = General.getText(mCurrentStreamingStationJSON, "parent_feed", null);
				
				if(mStationCode == null) {
					mStationCode = General.getText(mCurrentStreamingStationJSON, "feed_code", null);
				}

				mStationTheme = General.getText(mCurrentStreamingStationJSON, "layout", null);
				mStationThemeColor = General.getText(mCurrentStreamingStationJSON, "theme_color", null);
				mStationThemeBackgroundColor = General.getText(mCurrentStreamingStationJSON, "theme_background_color", null);

				mProgressBar.setVisibility(View.INVISIBLE);
				mStreaming.setVisibility(View.VISIBLE);

				BusyView.Hide();

				endPlayer = false;
			}
		}

		if(endPlayer == true) {

			new Handler().postDelayed(new Runnable() {
				public void run() {
					onDismissButtonPressed();
				}
			}, 500);
		}

		return;
	}

	private void playerDone() {

		try {
			General.Log.v();

		}
		catch(Exception e) {}

		// A finished stream is handled exactly like a stopped one.
		playerStopped();
		
		return;
	}

	private void initializeStationThumbnail() {

		try {
			General.Log.v();

		}
		catch(Exception e) {}

		mStationThumbnail.setVisibility(View.INVISIBLE);

		// A missing layout defaults to classic. The basic and basic_featured layouts use
		// small_logo_url; every other layout uses tile_url.
		String themeLayout = General.getText(mCurrentStreamingStationJSON, "layout", "classic");

		String thumbnailURL = null;

		if(themeLayout.equals("basic") || themeLayout.equals("basic_featured")) {
			thumbnailURL = General.getText(mCurrentStreamingStationJSON, "small_logo_url", null);
		}
		else {
			thumbnailURL = General.getText(mCurrentStreamingStationJSON, "tile_url", null);
		}

		// The thumbnail was hidden above and is shown again only when the download reports through
		// onShouldImageBeShown. With no URL, the old bitmap is cleared.
		if((thumbnailURL != null) && !thumbnailURL.isEmpty()) {
			LocalModel.getSharedImageManager().download(thumbnailURL, -1, -1, mStationThumbnail, null, this);
		}
		else {
			mStationThumbnail.setImageBitmap(null);
		}

		return;
	}
	
	/**
	 * Loads the given image into the thumbnail without hiding it or clearing the previous bitmap.
	 * A null or empty URL leaves the thumbnail unchanged.
	 */
	public void initializeStationThumbnail(String imageUrl) {

		try {
			General.Log.v();

		}
		catch(Exception e) {}

		if((imageUrl != null) && !imageUrl.isEmpty()) {
			LocalModel.getSharedImageManager().download(imageUrl, -1, -1, mStationThumbnail, null, this);
		}

		return;
	}
	
	/**
	 * Runs the thumbnail's click listener, so the station view opens only when a station is set.
	 */
	public void pressStationThumbnail() {

		try {
			General.Log.v();

		}
		catch(Exception e) {}

		mStationThumbnail.performClick();

		return;
	}
	
	/**
	 * Passing true shows the station name on the song line, with the artist line hidden, when the
	 * current station uses a basic or basic_featured layout and has a non-empty name. Every other
	 * case hides both lines.
	 */
	public void initializeArtistSong(boolean artistSong) {

		try {
			General.Log.v();

		}
		catch(Exception e) {}

		if(artistSong == true) {
			JSONObject currentStationJSON = resolveCurrentStationJSON();

			if(currentStationJSON != null) {
				String themeLayout = General.getText(currentStationJSON, "layout", "classic");

				if(themeLayout.equals("basic") || themeLayout.equals("basic_featured")) {
					String stationName = General.getText(currentStationJSON, "name", null);

					if((stationName != null) && !stationName.isEmpty()) {
						setArtistSong("", stationName);

						return;
					}
				}
			}
		}

		setArtistSong("", "");

		return;
	}

	@Override
	public boolean isCurrentlyActive() {

		try {
			General.Log.v();

		}
		catch(Exception e) {}

		return((mCurrentStreamingStationJSON != null) ? true : false);
	}

	@Override
	public void setArtistSong(final String artist, final String song) {

		try {
			General.Log.v();

		}
		catch(Exception e) {}

		// A null or empty value hides its line and blanks its text.
		mArtist.setVisibility(((artist != null) && (artist.length() != 0)) ? View.VISIBLE : View.GONE);
		mSong.setVisibility(((song != null) && (song.length() != 0)) ? View.VISIBLE : View.GONE);

		mArtist.setText(((artist != null) && (artist.length() != 0)) ? artist : "");
		mSong.setText(((song != null) && (song.length() != 0)) ? song : "");

		return;
	}

	@Override
	public void setAudioProgress(String elapsed, int progress, int secondaryProgress, String remaining) {

		try {
			General.Log.v();

		}
		catch(Exception e) {}

	   	// The seek area appears only once buffering reports secondaryProgress above 0. After
	   	// playerStopped, an update with secondaryProgress 12 turns tag 1 into 0 and keeps the area
	   	// hidden, and the next such update shows it. A null tag shows the area on the first such
	   	// update.
	   	if((mDurationSeek.getVisibility() == View.GONE) && (secondaryProgress > 0)) {
	   		Integer durationSeekHidden = (Integer) mDurationSeek.getTag();

			if(durationSeekHidden != null) {

				if(durationSeekHidden.intValue() == 1) {/* A tag of 1 means the bar was hidden explicitly and must not be shown again yet */
					mDurationSeek.setTag(Integer.valueOf(0));

				}
				else {
					mDurationSeek.setVisibility(View.VISIBLE);
				}
			}
			else {
				mDurationSeek.setVisibility(View.VISIBLE);
			}
		}

		// Labels and position update even while the area is hidden.
		mDurationSeekElapsed.setText(elapsed);
		mDurationSeekRemaining.setText(remaining);

		mDurationSeekBar.setProgress(progress);

		return;
	}

	@Override
	public void audioServicePaused() {

		try {
			General.Log.v();

		}
		catch(Exception e) {}

		// While paused, the thumb shows a play icon, and the flag makes the next tap on the bar
		// resume.
		mAudioPaused = true;

		Drawable playIcon = getResources().getDrawable(R.drawable.ic_media_play);
		playIcon.setBounds(new Rect(0, 0, playIcon.getIntrinsicWidth(), playIcon.getIntrinsicHeight()));

		mDurationSeekBar.setThumb(playIcon);
		mDurationSeekBar.setThumbOffset(15);

		return;
	}

	@Override
	public void audioServiceResumed() {

		try {
			General.Log.v();

		}
		catch(Exception e) {}

		// Mirror of audioServicePaused: the thumb shows the pause icon and the next tap pauses.
		mAudioPaused = false;

		Drawable pauseIcon = getResources().getDrawable(R.drawable.ic_media_pause);
		pauseIcon.setBounds(new Rect(0, 0, pauseIcon.getIntrinsicWidth(), pauseIcon.getIntrinsicHeight()));

		mDurationSeekBar.setThumb(pauseIcon);
		mDurationSeekBar.setThumbOffset(15);

		return;
	}

	@Override
	public void startPlaying() {

		try {
			General.Log.v();

		}
		catch(Exception e) {}

		// Same path as a tap on the stream button, without the haptic feedback.
		onStreamingButtonPressed();

		return;
	}

	@Override
	public void audioServiceError() {

		try {
			General.Log.v();

		}
		catch(Exception e) {}

		// Undoes the loading state set in onStreamingButtonPressed, so the button can be pressed
		// again.
		mProgressBar.setVisibility(View.INVISIBLE);
		mStreaming.setVisibility(View.VISIBLE);

		BusyView.Hide();

		return;
	}
	
	@Override
	protected void configureNavigationMenu() {

		try {
			General.Log.v();

		}
		catch(Exception e) {}

		// Hands the activity an empty item list, so this fragment contributes no menu entries of
		// its own.
		final ArrayList<MenuDrawerItem> items = new ArrayList<MenuDrawerItem>();
		getMainActivity().configureNavigationMenu(items);
		return;
	}

	@Override
	protected void onNetworkAvailable() {/* Intentional override to do nothing */}

	@Override
	protected void onNetworkUnvailable() {/* Intentional override to do nothing */}

	@Override
	public boolean onShouldImageBeShown(ImageView imageView) {

		try {
			General.Log.v();

		}
		catch(Exception e) {}

		// Any download that reports back makes the thumbnail visible, whichever image view it
		// names, and returning true lets the image be shown.
		mStationThumbnail.setVisibility(View.VISIBLE);
		
		return(true);
	}

	@Override
	public void onImageCached(Uri uri, Bitmap bitmap) {/* Intentional override to do nothing */}

	@Override
	public boolean onTouch(View view, MotionEvent event) {

		try {
			General.Log.v();

		}
		catch(Exception e) {}

		boolean result = false;

		// Only seek bar touches during a PIN session are inspected. Otherwise false is returned
		// and the SeekBar handles the touch itself.
		if(view == mDurationSeekBar) {

			if(getMainActivity().isPINStarted()) {

				switch (event.getAction()) {
					// DOWN returns false, so the SeekBar still tracks the drag and updates its
					// progress.
					case MotionEvent.ACTION_DOWN:
						startClickTime = Calendar.getInstance().getTimeInMillis();
						x1 = event.getX();
						y1 = event.getY();
						break;
					case MotionEvent.ACTION_UP:
						long clickDuration = Calendar.getInstance().getTimeInMillis() - startClickTime;
						x2 = event.getX();
						y2 = event.getY();
						dx = x2 - x1;
						dy = y2 - y1;

						/* A short touch without movement toggles pause/resume, anything else seeks */
						if (clickDuration < MAX_CLICK_DURATION && Math.abs(dx) < MAX_CLICK_DISTANCE && Math.abs(dy) < MAX_CLICK_DISTANCE) {
							// Example: down at x 100 and up at x 103 after 200 ms counts as a tap,
							// toggles pause and returns true to consume the up. An up at x 140
							// instead sends the progress left by the drag, from 0 to 100, to
							// seekAudioService.
							result = true;

							if (mAudioPaused) {
								getMainActivity().resumeAudioService();

							} else {
								getMainActivity().pauseAudioService();
							}
						}
						else {
							getMainActivity().seekAudioService(mDurationSeekBar.getProgress());
						}
						break;
				}
			}
		}

		return(result);
	}
}
