/*
 * A grid cell that shows one feed item: a thumbnail, a title, a built subtitle, and play/stop
 * controls on a two-child view flipper. setLayout binds an item, resets the controls and posts the
 * thumbnail download. The downloader calls onShouldImageBeShown, which posts configureSongPlay to
 * decide whether play is shown and to wire the play and stop clicks to the fragment. flipAudio
 * switches the flipper between child 0 and child 1, and setAudioProgress shows stop once a
 * positive duration arrives. Fields set in setLayout, such as the type text, position and
 * now-playing flag, are read later by these callbacks.
 */
package com.miravo.clip.library.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.HapticFeedbackConstants;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.miravo.clip.library.R;
import com.miravo.clip.library.adapter.FeedGridViewAdapter;
import com.miravo.clip.library.fragment.FeedFragment;
import com.miravo.clip.library.json.model.FeedStreamJSONObject;
import com.miravo.clip.library.utility.StationFeedStartSource;
import com.miravo.library.LocalModel;
import com.miravo.library.utility.General;
import com.miravo.library.utility.IImageDownloaderCallback;
import com.tekle.oss.android.animation.AnimationFactory;

public class FeedStreamGridViewCell extends BaseCell implements IImageDownloaderCallback
{		
    /**
     * The bound item, kept so a podcast start can read its thumbnail when play is pressed.
     */
    private FeedStreamJSONObject mStream = null;
    /**
     * Holds the audio segment filename, or the clip id when that is empty, and is passed as the
     * identity in every fragment play call.
     */
    private String mUniqueID = null;
    private String mClipID = null;
    private String mPlaylistID = null;
    private String mAudioTypeText = null;
    private int mPosition;
    /**
     * mNowPlayingSomewhere comes from the item; mAudio is true only for the types song,
     * audio_segment and podcast.
     */
    private boolean mNowPlayingSomewhere, mAudio;

    private FeedFragment mFragment = null;
    private FeedGridViewAdapter mFeedViewAdapter = null;
    private Context mContext = null;
    private ImageView mThumbnail;
    private TextView mTitle, mSubtitle;
    private ViewFlipper mSongViewFlipper;
    private ProgressBar mProgressBar, mSongProgressBar;
    private ImageView mPlayBackground;
    private ImageView mStopBackground;
    private TextView mPlay;
    private TextView mStop;
    /**
     * Points to this cell so the anonymous listeners can pass it to the fragment.
     */
    private FeedStreamGridViewCell mFeedStreamCell;

    public FeedStreamGridViewCell(Context context, FeedGridViewAdapter adapter,  FeedFragment fragment){
        super(context);
        mContext = context;
        mFeedViewAdapter = adapter;
        mFragment = fragment;
        mFeedStreamCell = this;
        configureView();
    }

    private void configureView(){
    	// Every log call sits in its own try so a logging failure never stops the cell's work.
    	try { General.Log.v(); } catch (Exception pokemon) { } 
    	// Inflates into this cell, so the findViewById calls below search the inflated layout.
    	LayoutInflater.from(mContext).inflate(R.layout.feed_cell_grid_stream, this);
    	
    	mThumbnail = (ImageView) findViewById(R.id.thumbnail);

    	mSongViewFlipper = (ViewFlipper) findViewById(R.id.song_view_flipper);
    	 
    	mProgressBar = (ProgressBar)findViewById(R.id.progress_bar);
    	// The controls start hidden; showSongPlay and setAudioProgress reveal them later.
    	mProgressBar.setVisibility(View.INVISIBLE);
    
    	mPlayBackground = (ImageView)findViewById(R.id.play_background);
    	mPlayBackground.setVisibility(View.INVISIBLE);
    	 
    	mPlay = (TextView)findViewById(R.id.play);
    	mPlay.setTypeface(LocalModel.getClipAppTypeface());
    	// The color resource is read as text and parsed; parseColor throws if that text is not a
    	// color.
    	mPlay.setTextColor(Color.parseColor(mContext.getResources().getString(R.color.color_light_gray)));
    	mPlay.setText(mContext.getResources().getString(R.string.icon_play_small));
    	mPlay.setTextSize(35);
    	mPlay.setVisibility(View.INVISIBLE);
    	
    	mStopBackground = (ImageView)findViewById(R.id.stop_background);
    	mStopBackground.setVisibility(View.INVISIBLE);
    	
    	mStop = (TextView)findViewById(R.id.stop);
    	mStop.setTypeface(LocalModel.getClipAppTypeface());
    	mStop.setTextColor(Color.parseColor(mContext.getResources().getString(R.color.color_light_gray)));
    	mStop.setText(mContext.getResources().getString(R.string.icon_stop_small));
    	mStop.setTextSize(35);
    	mStop.setVisibility(View.INVISIBLE);
    	
   	 	mSongProgressBar = (ProgressBar)findViewById(R.id.song_progress_bar);

    	mTitle = (TextView)findViewById(R.id.title);
    	mTitle.setTypeface(LocalModel.getArtistTypefaceBold());  
    	mTitle.setText("");
    	// Selection lets a marquee-ellipsized TextView scroll its text.
    	mTitle.setSelected(true);
    	
    	mSubtitle = (TextView) findViewById(R.id.sub_title);
    	mSubtitle.setTypeface(LocalModel.getArtistTypeface());
    	mSubtitle.setText("");
    	mSubtitle.setSelected(true);
    	
    }


    
    /**
     * Rebinds the cell to an item; playing chooses the flipper side without animation.
     */
    public void setLayout(final FeedStreamJSONObject stream, int position, boolean playing){
    	try { General.Log.v(); } catch (Exception pokemon) { } 

    	// Resets play visibility before the new item's fields are read, so this check still uses
    	// the type text from the previous bind.
    	showSongPlay(false,false);
   	 	// A black placeholder shows until the downloaded image replaces it.
   	 	mThumbnail.setImageResource(R.color.color_black);
    	
    	//delay loading the image until the cell has finished rendering
    	new Handler().post(new Runnable()
		{
    		public void run()
    		{	
    			String imageUrl = General.getText(stream, "detail-image-url");
    			// Asks for a 320 by 320 image and passes this cell as the callback, which leads to
    			// onShouldImageBeShown.
    			LocalModel.getSharedImageManager().download(imageUrl, 320, 320, mThumbnail, null, FeedStreamGridViewCell.this);
    		}
 		});
    	  
    	mPosition = position;
    	mStream = stream;
    	showProgress(false);

    	// Boolean.valueOf is true only for "true" in any case; a missing field falls back to
    	// "false".
    	mNowPlayingSomewhere = Boolean.valueOf(General.getText(stream, "now-playing-somewhere", "false"));
     	String startTime = "";
     	try{
     		// If conversion fails, startTime stays empty and the subtitle leaves out the time
     		// part.
     		startTime = FeedStreamListViewCell.convertStartTime(General.getText(stream, "audio_start_time", null));
     	}catch(Exception pokemon){};

     	mAudioTypeText = General.getText(stream, "clip-type-text", null); 
    	mAudio = (mAudioTypeText != null && 
	    				(mAudioTypeText.equals("song") || 
	    				mAudioTypeText.equals("audio_segment") || 
	    				mAudioTypeText.equals("podcast")));
	    
	    // Sets the flipper side at once, with no animation, to match the playing state.
	    flipAudio(Boolean.valueOf(playing), Boolean.valueOf(false));

    	mClipID = General.getText(stream, "clip-id", null);
    	mUniqueID = General.getText(stream, "audio-segment-filename", null);
    	if(TextUtils.isEmpty(mUniqueID))
    		mUniqueID = mClipID;
    	
    	mPlaylistID = General.getText(stream, "playlist_id", null);

     	mTitle.setText(General.getText(stream, "clip-title"));
     	
    	String sponsoredBy = General.getText(stream, "clip-sponsored-by");
    	String songDetailAlbumName = General.getText(stream, "song-detail-album-name");
    	// Empty parts are dropped: sponsor "S", subtitle "T", album "A" and time "1:05" give "S -
    	// T - A | 1:05", while only subtitle "T" gives "T".
    	String artist = String.format("%s%s%s%s", new Object[] {sponsoredBy.isEmpty() ? "" : String.format("%s - ", sponsoredBy),
    			  											  General.getText(stream, "clip-subtitle"),
    			  											  songDetailAlbumName.isEmpty() ? "" : String.format(" - %s", songDetailAlbumName),
    			  											  startTime.isEmpty() ? "" : String.format(" | %s", startTime)});
     	mSubtitle.setText(artist);
 
    	final String associatedArtist = General.getText(stream, "associated_artist_id");
        // With an artist id, the subtitle takes the theme color and opens that artist's feed when
        // tapped.
        if(associatedArtist != null && associatedArtist.length() > 0){
     		mSubtitle.setTextColor(Color.parseColor(mFragment.getThemeColor()));
             mSubtitle.setOnClickListener(new OnClickListener() {
                 public void onClick(View view) {
                 	
     				try { General.Log.v(); } catch (Exception pokemon) { }
     				
     				try {
     					// A haptic failure is only logged, so navigation still goes ahead.
     					if (view.isHapticFeedbackEnabled())
     						view.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
     				} catch (Exception pokemon) {
     					try { General.Log.w(pokemon.getMessage()); } catch (Exception pokemon2) { }
     				}
                	
                     Bundle bundle = new Bundle();
         	        // The bundle asks the main activity for a feed of type ARTIST keyed by the
         	        // artist id, started from the feed.
         	        bundle.putSerializable("source", StationFeedStartSource.START_SOURCE_FEED);
         	        bundle.putString("station", associatedArtist);
         	        bundle.putString("type", "ARTIST");
         	        mFragment.getMainActivity().displayFeedFragment(bundle, true);
                 }
             });
     	}else{
     		// Resets color, listener and clickability so a rebound cell keeps no earlier item's
     		// artist link.
     		mSubtitle.setTextColor(getResources().getColor(R.color.color_black));
             mSubtitle.setOnClickListener(null);
             mSubtitle.setClickable(false);
     	}
    }	

    /**
     * Attaches the play and stop listeners only when the item is audio and showSongPlay made play
     * visible.
     */
    private void configureSongPlay(){
    	try { General.Log.v(); } catch (Exception pokemon) { } 
    	
    	boolean canSongPlay = showSongPlay(mAudio,mNowPlayingSomewhere);
		if (mAudio){
	    	if(canSongPlay){
				mPlay.setOnClickListener(new OnClickListener() {

				    @Override
				    public void onClick(View v) {
				    	try { General.Log.v(); } catch (Exception pokemon) { } 
	 			    	// If a PIN is already running, it is first stopped with false, then after
	 			    	// 500 ms the new one is started.
	 			    	if(mFragment.isPINStarted()){
    		 				 mFragment.PINClicked(mFeedStreamCell, mUniqueID, mClipID, mPlaylistID, mAudioTypeText, mPosition, false);
    		 				 new Handler().postDelayed(new Runnable() {
    			        		 public void run() { 
    			        			 // Podcasts start through the main activity with the shown
    			        			 // title and subtitle texts; other types go to PINClicked with
    			        			 // true.
    			        			 if(mAudioTypeText.equals("podcast")){
    			        				mFragment.getMainActivity().startAudioSegmentPIN(mStream, mFragment, mFeedStreamCell, mUniqueID, mClipID, 
	 				    	 				mTitle.getText().toString(), mSubtitle.getText().toString(), General.getText(mStream, "thumbnail-image"),mAudioTypeText);
	 	 				 	}else{
	 	 	 	 				 mFragment.PINClicked(mFeedStreamCell, mUniqueID, mClipID, mPlaylistID, mAudioTypeText, mPosition, true);
	 	 				 	}
    			        	}}, 500);
	 		 			}else{
		 			 		if(mAudioTypeText.equals("podcast")){
		 			 			mFragment.getMainActivity().startAudioSegmentPIN(mStream, mFragment, mFeedStreamCell, mUniqueID, mClipID, 
			 				 	mTitle.getText().toString(), mSubtitle.getText().toString(), General.getText(mStream, "thumbnail-image"),mAudioTypeText);
			 			 	}else{
			 			 		mFragment.PINClicked(mFeedStreamCell, mUniqueID, mClipID, mPlaylistID, mAudioTypeText, mPosition, true);
			 			 	}
	 			 		}
				    }
				});
				
				// Stop always sends PINClicked with false for this cell's ids.
				mStop.setOnClickListener(new OnClickListener() { 
					@Override
				    public void onClick(View v) {
				    	try { General.Log.v(); } catch (Exception pokemon) { }  
				        mFragment.PINClicked(mFeedStreamCell, mUniqueID, mClipID, mPlaylistID, mAudioTypeText, mPosition, false);
				    }
				});
	    	}
		}
    }
    
    public int getPosition(){
    	try { General.Log.v(); } catch (Exception pokemon) { }
    	return mPosition;
    }
    
    public String getUniqueID(){
    	try { General.Log.v(String.format("Unique ID: %s", mUniqueID)); } catch (Exception pokemon) { }
    	return mUniqueID;
    }
    
    public String getClipID(){
    	try { General.Log.v(String.format("Clip ID: %s", mClipID)); } catch (Exception pokemon) { }
    	return mClipID;
    }
    
    public String getPlaylistID(){
    	try { General.Log.v(); } catch (Exception pokemon) { }
    	return mPlaylistID;
    }
    
    /**
     * Songs need track access at this position, must not be playing elsewhere, and need the
     * fragment idle or a PIN started; audio_segment and podcast types always show play. Returns
     * whether play is shown.
     */
    private boolean showSongPlay(boolean song, boolean nowPlayingSomewhere){
    	try { General.Log.v(); } catch (Exception pokemon) { }
    	boolean canPlay = false;
	    if((song && mFragment.isTrackAccessEnabled(mPosition) && mAudioTypeText != null && mAudioTypeText.equals("song") && !nowPlayingSomewhere 
	    		&& (!mFragment.isFragmentStreaming() || mFragment.isPINStarted())) || 
	    		(mAudioTypeText != null && (mAudioTypeText.equals("audio_segment") || mAudioTypeText.equals("podcast")))){
	    	mPlayBackground.setVisibility(View.VISIBLE);
	    	mPlay.setVisibility(View.VISIBLE);
	    	canPlay = true;
	    }else{
	    	mPlayBackground.setVisibility(View.INVISIBLE);
	    	mPlay.setVisibility(View.INVISIBLE);
	    }
		return canPlay;
    }

	@Override
	public void flipAudio(Boolean flip, Boolean animate) {
		try { General.Log.v(); } catch (Exception pokemon) { }
		final int displayedChild = mSongViewFlipper.getDisplayedChild();
		
		if (flip){
			if (displayedChild == 0){
				// Stop stays hidden on the playing side until setAudioProgress gets a positive
				// duration.
				mStop.setVisibility(View.INVISIBLE);
				mStopBackground.setVisibility(View.INVISIBLE);
				if (animate){
					setAudioProgress(0,0);
					AnimationFactory.flipTransition(mSongViewFlipper, AnimationFactory.FlipDirection.LEFT_RIGHT, 350);
				}else{
					if (mSongViewFlipper.getDisplayedChild() != 1){
						mSongViewFlipper.setInAnimation(null);
						mSongViewFlipper.setOutAnimation(null);
						mSongViewFlipper.setDisplayedChild(1);
					}
				}
			}
		}else{
			if (displayedChild == 1){
				if (animate){
					setAudioProgress(0,0);
					AnimationFactory.flipTransition(mSongViewFlipper, AnimationFactory.FlipDirection.RIGHT_LEFT, 300);
					
					// The adapter refresh runs 250 ms into the 300 ms reverse flip, so the cells
					// are rebound near its end.
					new Handler().postDelayed(new Runnable() {
		    			public void run() {
				    		try { General.Log.v(); } catch (Exception pokemon) { }
		    				mFeedViewAdapter.notifyDataSetChanged();  
		    			}
					}, 250);
				}else{
					if (mSongViewFlipper.getDisplayedChild() != 0){
						mSongViewFlipper.setInAnimation(null);
						mSongViewFlipper.setOutAnimation(null);
						mSongViewFlipper.setDisplayedChild(0);
					}
				}
			}
		}
	}
	

	@Override
	public void showAudioProgress(Boolean progress) {
		try { General.Log.v(); } catch (Exception pokemon) { }
		if (progress){
			mSongProgressBar.setVisibility(View.VISIBLE);
		}else{
			mSongProgressBar.setVisibility(View.INVISIBLE);
		}
	}
	
	public void showProgress(Boolean progress) {
		try { General.Log.v(); } catch (Exception pokemon) { }
		if (progress)
			mProgressBar.setVisibility(View.VISIBLE);
		else
			mProgressBar.setVisibility(View.INVISIBLE);
	}

	@Override
	public void setAudioProgress(int duration, int progress) {
		try { General.Log.d(String.format("Duration: %d Progress: %d", duration, progress)); } catch (Exception pokemon) { }
		// Only a positive duration hides the spinner and shows stop; zero or less leaves the views
		// as they are.
		if (duration > 0){
			showAudioProgress(false);
			mStop.setVisibility(View.VISIBLE);
			mStopBackground.setVisibility(View.VISIBLE);
		}
	}
	
	@Override
	public boolean onShouldImageBeShown(ImageView imageView)
	{
		try { General.Log.v(); } catch (Exception pokemon) { }
		
		//delay loading the PIN until the cell has finished rendering
		new Handler().post(new Runnable()
		{
			public void run()
			{
				//shows the play button and wires the play/stop listeners
				configureSongPlay();
			}
		});

		return true;
	}

	@Override
	public void onImageCached(Uri bitmapUri, Bitmap bitmap) 
	{
		try { General.Log.v(); } catch (Exception pokemon) { }
	}
}
