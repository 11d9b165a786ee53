package com.miravo.clip.library.fragment;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.text.TextUtils;
import android.view.HapticFeedbackConstants;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.photos.views.HeaderGridView;
import com.miravo.clip.library.R;
import com.miravo.clip.library.adapter.FeedGridViewAdapter;
import com.miravo.clip.library.adapter.FeedListViewAdapter;
import com.miravo.clip.library.json.model.FeedFeaturedJSONObject;
import com.miravo.clip.library.json.model.FeedStreamJSONObject;
import com.miravo.clip.library.view.BaseCell;
import com.miravo.clip.library.view.BusyView;
import com.miravo.clip.library.view.FeedStreamGridViewCell;
import com.miravo.clip.library.view.FeedStreamListViewCell;
import com.miravo.library.Iadapter.IClipMaterializeModelPostCallback;
import com.miravo.library.Iadapter.IClipStreamModelCallback;
import com.miravo.library.Iadapter.IFeedModelCallback;
import com.miravo.library.Iadapter.INowPlayingThumbsModelPostCallback;
import com.miravo.library.LocalModel;
import com.miravo.library.utility.General;
import com.miravo.library.utility.IImageDownloaderCallback;
import com.miravo.library.utility.Network;
import java.util.Map;
import org.json.JSONObject;

public class FeedFragment extends BaseWebPollingFragment implements
		General.IFadeViewCallback,
        IFeedModelCallback,
        IImageDownloaderCallback,
		INowPlayingThumbsModelPostCallback,
        IClipStreamModelCallback,
        IClipMaterializeModelPostCallback
{
    private String mThemeBGColor = "#000000";
    private View mFeedFragmentView;
    private ListView mPlaylistListView;
	
    private View mFeaturedSectionCoverFlowView;
    private HorizontalScrollView mFeaturedCoverFlowScrollView;
    private ViewGroup mFeaturedCoverFlowHorizontalView;
    private View mPlaylistHeaderView;
    private HeaderGridView mPlaylistGridView;
    private TextView mNowPlayingStreaming;
    private View mScrollFeaturedCoverFlowLeft;
    private TextView mScrollFeaturedCoverFlowLeftArrow;
    private View mScrollFeaturedCoverFlowRight;
    private TextView mScrollFeaturedCoverFlowRightArrow;
    private FeedListViewAdapter mFeedListViewAdapter;
    private FeedGridViewAdapter mFeedGridViewAdapter;
    
    private void configureFeaturedCoverFlow(final LayoutInflater inflater)
    {
    	try { General.Log.v(); } catch(Exception ex) { }
        this.mFeaturedSectionCoverFlowView = mFeedFragmentView.findViewById(R.id.featured_layout_cover_flow);
        this.mFeaturedSectionCoverFlowView.setBackgroundDrawable(new ColorDrawable(Color.parseColor(mThemeBGColor)));
    	this.mFeaturedSectionCoverFlowView.setVisibility(View.INVISIBLE);
        this.mFeaturedCoverFlowScrollView = (HorizontalScrollView) this.mFeaturedSectionCoverFlowView.findViewById(R.id.scroll);
    	this.mFeaturedCoverFlowHorizontalView = (ViewGroup) this.mFeaturedSectionCoverFlowView.findViewById(R.id.featured);
    	this.mFeaturedCoverFlowHorizontalView.setVisibility(View.INVISIBLE);
        
    	this.mScrollFeaturedCoverFlowRight = this.mFeaturedSectionCoverFlowView.findViewById(R.id.scroll_right);
    	this.mScrollFeaturedCoverFlowRightArrow =  (TextView) this.mScrollFeaturedCoverFlowRight.findViewById(R.id.scroll_right_arrow);
    	this.mScrollFeaturedCoverFlowRightArrow.setTypeface(LocalModel.getClipAppTypeface());
    	this.mScrollFeaturedCoverFlowRightArrow.setText(getMainActivity().getResources().getString(R.string.icon_chevron_left));
    	this.mScrollFeaturedCoverFlowRightArrow.setTextSize(20);
        this.mScrollFeaturedCoverFlowRightArrow.setTextColor(getResources().getColor(R.color.color_white));
    	this.mScrollFeaturedCoverFlowRightArrow.setAlpha(.5f);
    	this.mScrollFeaturedCoverFlowRightArrow.setVisibility(View.INVISIBLE);
    	
    	this.mScrollFeaturedCoverFlowLeft = this.mFeaturedSectionCoverFlowView.findViewById(R.id.scroll_left);
    	this.mScrollFeaturedCoverFlowLeftArrow =  (TextView) this.mScrollFeaturedCoverFlowLeft.findViewById(R.id.scroll_left_arrow);
    	this.mScrollFeaturedCoverFlowLeftArrow.setTypeface(LocalModel.getClipAppTypeface());
    	this.mScrollFeaturedCoverFlowLeftArrow.setText(getMainActivity().getResources().getString(R.string.icon_chevron_right));
    	this.mScrollFeaturedCoverFlowLeftArrow.setTextSize(20);
        this.mScrollFeaturedCoverFlowLeftArrow.setTextColor(getResources().getColor(R.color.color_white));
    	this.mScrollFeaturedCoverFlowLeftArrow.setAlpha(.5f);
    	this.mScrollFeaturedCoverFlowLeftArrow.setVisibility(View.INVISIBLE);
    	
    	initializeCoverFlowState();
    }
    
    
    private void initializeCoverFlowState()
    {
    	try { General.Log.v(); } catch(Exception ex) { }
		      this.mFeaturedCoverFlowScrollView.setOnTouchListener(new View.OnTouchListener()
		      {
		        @Override
		        public boolean onTouch(View feedCellFeaturedCoverFlowView, MotionEvent event)
		        {
		        	try { General.Log.v(String.valueOf(event.getAction())); } catch(Exception ex) { }
		        	boolean eventHandled = false;
		        	rescheduleAutomaticallyScrollFeaturedLeft();
	        		switch (event.getAction())
	        		{	
	        			case MotionEvent.ACTION_DOWN: { break; }
	        			case MotionEvent.ACTION_MOVE: { break; }
	        			case MotionEvent.ACTION_UP:
	        			case MotionEvent.ACTION_CANCEL:
	        			{
	        				eventHandled = true;
	        	            // DetectFeaturedCoverFlow when scrolling activity ended
	        				final int currentPosition = featureCoverFlowCurrentPosition();
	        				if (currentPosition >= 0) { featuredCoverFlowScrollTo(currentPosition); }
	        				break;
	        			}
	        			case MotionEvent.ACTION_OUTSIDE: { break; }
	        		}
		        	return eventHandled;
		        }
		      });
    }
    
    private int featureCoverFlowCurrentPosition() {
    	try { General.Log.v(); } catch(Exception ex) { }
		final int featuredCoverFlowScrollCenterX = this.mFeaturedCoverFlowScrollView.getScrollX() + this.mFeaturedCoverFlowScrollView.getWidth()/2;
		int currentPosition = -1;
		for (int index = 0; index < this.mFeaturedCoverFlowHorizontalView.getChildCount(); index++) {
			final RelativeLayout feedCellFeaturedCoverFlowView = (RelativeLayout) this.mFeaturedCoverFlowHorizontalView.getChildAt(index);
			final int feedCellFeaturedCoverFlowViewScrollLeftX = feedCellFeaturedCoverFlowView.getLeft();
			final int feedCellFeaturedCoverFlowViewScrollRightX = feedCellFeaturedCoverFlowView.getRight();
			if (featuredCoverFlowScrollCenterX >= feedCellFeaturedCoverFlowViewScrollLeftX && featuredCoverFlowScrollCenterX <= feedCellFeaturedCoverFlowViewScrollRightX) {
				currentPosition = index;
				break;
			}
		}
		return currentPosition;
    }  
       
    private void featuredCoverFlowScrollTo(final int index) {
    	try { General.Log.v(); } catch(Exception ex) { }
		final RelativeLayout feedCellFeaturedCoverFlowView = (RelativeLayout) this.mFeaturedCoverFlowHorizontalView.getChildAt(index);
		final int feedCellFeaturedCoverFlowViewScrollLeftX = feedCellFeaturedCoverFlowView.getLeft();
		final int feedCellFeaturedCoverFlowViewWidth = feedCellFeaturedCoverFlowView.getWidth();
		final int horizontalScrollViewScrollRightX = this.mFeaturedCoverFlowScrollView.getWidth();
		final int scrollX = feedCellFeaturedCoverFlowViewScrollLeftX - (horizontalScrollViewScrollRightX-feedCellFeaturedCoverFlowViewWidth)/2;
			this.mFeaturedCoverFlowScrollView.smoothScrollTo(scrollX, 0);
		
			if (index > 0)
    		{
	    		this.mScrollFeaturedCoverFlowRightArrow.setVisibility(View.VISIBLE);
	    		this.mScrollFeaturedCoverFlowRight.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						try { General.Log.v(); } catch(Exception ex) { }
                        try { if (view.isHapticFeedbackEnabled()) { view.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY); } }
                        catch(Exception hapticEx) { try { General.Log.w(hapticEx.getMessage()); } catch(Exception logEx) { } }
	    				rescheduleAutomaticallyScrollFeaturedLeft();
	    				scrollFeaturedRight();
					}
	    		});
    		}
    		else
    		{
	    		this.mScrollFeaturedCoverFlowRightArrow.setVisibility(View.INVISIBLE);
	    		this.mScrollFeaturedCoverFlowRight.setOnClickListener(null);
    		}
			
		if (this.mFeaturedCoverFlowHorizontalView.getChildCount() > (index + 1))
		{
			this.mScrollFeaturedCoverFlowLeftArrow.setVisibility(View.VISIBLE);
			this.mScrollFeaturedCoverFlowLeft.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					try { General.Log.v(); } catch(Exception ex) { }
                    try { if (view.isHapticFeedbackEnabled()) { view.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY); } }
                    catch(Exception hapticEx) { try { General.Log.w(hapticEx.getMessage()); } catch(Exception logEx) { } }
					rescheduleAutomaticallyScrollFeaturedLeft();
					scrollFeaturedLeft(false);
				}
        	});
		}
		else
		{
			this.mScrollFeaturedCoverFlowLeftArrow.setVisibility(View.INVISIBLE);
			this.mScrollFeaturedCoverFlowLeft.setOnClickListener(null);
		}
		//NOTE: collect the impression of the featured item shown in the cover flow
		if (this.mFeaturedSectionCoverFlowView.getVisibility() == View.VISIBLE) {
            final FeedFeaturedJSONObject feedFeaturedJSONObject = (FeedFeaturedJSONObject) feedCellFeaturedCoverFlowView.getTag(R.id.TAG_FEATURE_JSON);
            final String clipId = General.getText(feedFeaturedJSONObject, "clip-id");
            collectFeaturedImpressions(clipId, feedFeaturedJSONObject, index + 1);
        }
    }

    private void configurePlaylist(final LayoutInflater inflater)
    {
    	try { General.Log.v(); } catch(Exception ex) { }
        
        // Adapter
        mFeedListViewAdapter = new FeedListViewAdapter(getActivity(), R.id.playlist, this);

        // Empty Footer
        ImageView feedFooterPadding = new ImageView(getMainActivity());
		feedFooterPadding.setBackgroundDrawable(getResources().getDrawable(R.drawable.empty_footer));
		feedFooterPadding.setAlpha(0);
		feedFooterPadding.setVisibility(View.INVISIBLE);

        // List View
        mPlaylistListView = (ListView) mFeedFragmentView.findViewById(R.id.playlist);
        mPlaylistListView.addFooterView(feedFooterPadding);
        mPlaylistListView.setFooterDividersEnabled(false);
        if (isArtistFeed()) {
			mPlaylistListView.setDivider(new ColorDrawable(Color.parseColor(getMainActivity().getResources().getString(R.color.color_dark_gray))));
		} else {
			mPlaylistListView.setDivider(new ColorDrawable(Color.parseColor("#e7e7e7")));
		}
        mPlaylistListView.setDividerHeight(1);
        mPlaylistListView.setSmoothScrollbarEnabled(true);
        mPlaylistListView.addHeaderView(mPlaylistHeaderView, null, true);
        mPlaylistListView.getViewTreeObserver().addOnGlobalLayoutListener(mFeedOnGlobalLayoutListener);
        mPlaylistListView.setOnScrollListener(mFeedOnScrollListener);
        mPlaylistListView.setOnItemClickListener(mFeedOnItemClickListener);
        mPlaylistListView.setAdapter(mFeedListViewAdapter);
        mPlaylistListView.setVisibility(View.VISIBLE);
    }

    private void configurePlayGrid(final LayoutInflater inflater) {
        try {
            General.Log.v();
        } catch (Exception ex) {
        }
        mFeedGridViewAdapter = new FeedGridViewAdapter(getActivity(), R.id.playlistGrid, this);
		mPlaylistGridView = (HeaderGridView) mFeedFragmentView.findViewById(R.id.playlistGrid);
        mPlaylistGridView.addHeaderView(mPlaylistHeaderView);
        mPlaylistGridView.getViewTreeObserver().addOnGlobalLayoutListener(mFeedOnGlobalLayoutListener);
        mPlaylistGridView.setOnScrollListener(mFeedOnScrollListener);
        mPlaylistGridView.setOnItemClickListener(mFeedOnItemClickListener);
        mPlaylistGridView.setOnItemLongClickListener(mFeedOnItemLongClickListener);
        mPlaylistGridView.setAdapter(mFeedGridViewAdapter);
        mPlaylistGridView.setBackgroundDrawable(new ColorDrawable(Color.parseColor(mThemeBGColor)));
        mPlaylistGridView.setVisibility(View.VISIBLE);
    }
    
	private void customURLOpenInternalSite(final String customURL)
    {
    	try { General.Log.v(); } catch(Exception ex) { }
		try
		{
	    	final Map<String, String> customURLArguments = Network.parseAndDecodeURLArguments(customURL);
	    	String siteURL = customURLArguments.get("url");
	    	final String pageTitle = customURLArguments.get("title");
	    	final String siteURLArgumentSeparator = (siteURL.contains("?")) ? "&" : "?";
	    	//NOTE: update URL
	    	final String siteURLARGAPP_KEY = String.format("%sapp_key=%s", siteURLArgumentSeparator, LocalModel.getAppKey());
	    	final String siteURLARGDEVICE_ID = String.format("&device_id=%s", LocalModel.getDeviceId_2());
	    	final String siteURLAUTHENTICATION_TOKEN = LocalModel.getSharedPreference("authentication_token", null);
	    	final String siteURLARGAUTHENTICATION_TOKEN = ((siteURLAUTHENTICATION_TOKEN == null || siteURLAUTHENTICATION_TOKEN.equals("guest"))) ? "" : String.format("&auth_token=%s", siteURLAUTHENTICATION_TOKEN);
	    	final String siteURLARGAPI_VERSION = "&api_version=3.6";
	    	siteURL = String.format("%s%s%s%s%s", siteURL, siteURLARGAPP_KEY, siteURLARGDEVICE_ID, siteURLARGAUTHENTICATION_TOKEN, siteURLARGAPI_VERSION);
	    	getMainActivity().openCustomURLCommandOpenSite(siteURL, pageTitle, false, false);
		}
		catch(Exception ex) { }
    }

    private void customURLOpenExternalSite(final String customURL)
    {
    	try { General.Log.v(); } catch(Exception ex) { }
    	final Map<String, String> customURLArguments = Network.parseAndDecodeURLArguments(customURL);
    	final String siteURL = customURLArguments.get("url");
    	final String siteURLBrowser = customURLArguments.get("browser");
    	if (siteURLBrowser != null && siteURLBrowser.toLowerCase().equals("yes")) {
    		getMainActivity().openCustomURLCommandOpenSite(siteURL, null, true, false);
    	} else {
        	final String pageTitle = customURLArguments.get("title");
        	getMainActivity().openCustomURLCommandOpenSite(siteURL, pageTitle, false, true);
    	}
    }
    
    private void startPIN(final BaseCell feedStreamCell, final String uniqueID, final String clipID, final String playlistID, final String audioType, final int position) {
    	try { General.Log.v(); } catch(Exception ex) { }
    	if(isFragmentStreaming()) {
            getMainActivity().hideAudioPlayerBarFragment();
            //NOTE: reset streaming interface
            getMainActivity().onStreamingButtonPressed(true);
    	}
    	BusyView.Show(getMainActivity(), true, mBusyViewOnDismissListener);
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				if (getMainActivity().prepareToStartPIN(FeedFragment.this, feedStreamCell, uniqueID, clipID, playlistID, audioType)) {
			    	//NOTE: set audio and video cells
					if (feedStreamCell != null) {
				        feedStreamCell.showAudioProgress(true);
				        feedStreamCell.flipAudio(true, true);
					}
                    if (isGridViewEnabled()) {
                        FeedStreamJSONObject feedStreamJSONObject = (FeedStreamJSONObject) mFeedGridViewAdapter.getItem(position - 1);
                        LibraryFragment.clipStream(getResources(), getMainActivity(), feedStreamJSONObject.toString(), General.getText(feedStreamJSONObject, "clip-id"), LocalModel.getFeedStationCode(), "General Feed".toUpperCase(), String.valueOf(position));
                    } else {
                        FeedStreamJSONObject feedStreamJSONObject = (FeedStreamJSONObject) mFeedListViewAdapter.getItem(position - 1);
                        LibraryFragment.clipStream(getResources(), getMainActivity(), feedStreamJSONObject.toString(), General.getText(feedStreamJSONObject, "clip-id"), LocalModel.getFeedStationCode(), "General Feed".toUpperCase(), String.valueOf(position));
                    }
				} else {
					BusyView.Hide();	
				}
			}
		}, 500);
    }
    
    public boolean PINClicked(final BaseCell feedStreamCell, final String uniqueID, final String clipID, final String playlistID, final String audioType, final int position, final boolean startAudio)
    {
   		try { General.Log.v(); } catch(Exception ex) { }
		boolean success = false;
		if (startAudio) {
			startPIN(feedStreamCell, uniqueID, clipID, playlistID, audioType, position);
			success = true;
        } else {
        	success = getMainActivity().prepareToStopPIN();
        	if (success) {
                BusyView.Show(getMainActivity(), mBusyViewOnDismissListener);
		    }
        }
        return success;
    }
    
    @Override
    public void autoPlayPreviousFeedPIN(String lastUniqueID) {
        try { General.Log.v(); } catch(Exception ex) { }
        //NOTE: find the song before lastUniqueID
        String uniqueID = null;
        String clipID = null;
        String playlistID = null;
        FeedStreamJSONObject feedStreamJSONObject;
        boolean thumbs;
        String clipTypeText;
        String audioType = null;
        boolean isSong;
        int position = 0;
        int max = 0;
        if (isGridViewEnabled()) {
            max = mFeedGridViewAdapter.getCount();
        } else {
            max = mFeedListViewAdapter.getCount();
        }
        for (int i = 0; i < max; i++) {
            if (isGridViewEnabled()) {
                feedStreamJSONObject = (FeedStreamJSONObject) mFeedGridViewAdapter.getItem(i);
            } else {
                feedStreamJSONObject = (FeedStreamJSONObject) mFeedListViewAdapter.getItem(i);
            }
			if (feedStreamJSONObject == null) continue;
			//NOTE: skip now playing and featured items
			thumbs = Boolean.valueOf(General.getText(feedStreamJSONObject, "now_playing", "false"));
			thumbs |= Boolean.valueOf(General.getText(feedStreamJSONObject, "featured", "false"));
			thumbs |= Boolean.valueOf(General.getText(feedStreamJSONObject, "now-playing-somewhere", "false"));
			if (thumbs) continue;
			clipTypeText = General.getText(feedStreamJSONObject, "clip-type-text", null);
			isSong = (clipTypeText != null && clipTypeText.equals("song"));
			if (isSong) {
				String songClipID = General.getText(feedStreamJSONObject, "clip-id");
				String songUniqueID = General.getText(feedStreamJSONObject, "audio-segment-filename");
				if (TextUtils.isEmpty(songUniqueID)) songUniqueID = songClipID;
				if (songUniqueID == null || lastUniqueID == null || !songUniqueID.equals(lastUniqueID)) {
					position = i + 1;
					uniqueID = songUniqueID;
					clipID = songClipID;
					playlistID = General.getText(feedStreamJSONObject, "playlist_id");
					audioType = "song";
				} else {
					break;
				}
			}
        }
        if (uniqueID == null) {
        	 //NOTE: no previous song, restart with streaming
            if (!isArtistFeed()) {
            	JSONObject jsonObject = resolveCurrentStreamingStationJSON();
            	if (jsonObject != null) {
            		String streamURL = General.getText(jsonObject, "stream_url", null);
            		if (streamURL != null && !streamURL.isEmpty()) {
                    	//NOTE: mimic streaming button press
                        mNowPlayingStreaming.setHapticFeedbackEnabled(false);
                        mNowPlayingStreaming.performClick();
                        mNowPlayingStreaming.setHapticFeedbackEnabled(true);
            		}
            	}
            }
    	} else {
            if (isGridViewEnabled()) {
                for(int i = 0; i < mPlaylistGridView.getChildCount(); i++) {
                    try {
                        FeedStreamGridViewCell feedStreamCell = (FeedStreamGridViewCell) mPlaylistGridView.getChildAt(i);
                        String compareUniqueID = feedStreamCell.getUniqueID();
                        if (uniqueID.equals(compareUniqueID)) {
                            PINClicked(null, uniqueID, clipID, playlistID, audioType, position, true);
                            return;
                        }
                    } catch (Exception ex) { }
                }
            } else {
                for(int i = 0; i < mPlaylistListView.getChildCount(); i++) {
                    try {
                        FeedStreamListViewCell feedStreamCell = (FeedStreamListViewCell) mPlaylistListView.getChildAt(i);
                        String compareUniqueID = feedStreamCell.getUniqueID();
                        if (uniqueID.equals(compareUniqueID)) {
                            PINClicked(feedStreamCell, uniqueID, clipID, playlistID, audioType, position, true);
                            return;
                        }
                    } catch (Exception ex) { }
                }
            }
            PINClicked(null, uniqueID, clipID, playlistID, audioType, position, true);
        }
    }

}
