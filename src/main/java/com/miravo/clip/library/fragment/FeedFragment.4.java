package com.miravo.clip.library.fragment;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.os.Handler;
import android.view.HapticFeedbackConstants;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Switch;
import android.widget.TextView;

import com.android.photos.views.HeaderGridView;
import com.miravo.clip.library.R;
import com.miravo.clip.library.adapter.FeedFeaturedViewAdapter;
import com.miravo.clip.library.json.model.FeedFeaturedJSONObject;
import com.miravo.clip.library.view.BusyView;
import com.miravo.clip.library.view.FeedFeaturedCell;
import com.miravo.library.Iadapter.IClipMaterializeModelPostCallback;
import com.miravo.library.Iadapter.IClipStreamModelCallback;
import com.miravo.library.Iadapter.IFeedModelCallback;
import com.miravo.library.Iadapter.INowPlayingThumbsModelPostCallback;
import com.miravo.library.LocalModel;
import com.miravo.library.utility.General;
import com.miravo.library.utility.IImageDownloaderCallback;
import com.miravo.library.utility.Network;

public class FeedFragment extends BaseWebPollingFragment implements General.IFadeViewCallback, IFeedModelCallback, IImageDownloaderCallback, INowPlayingThumbsModelPostCallback, IClipStreamModelCallback, IClipMaterializeModelPostCallback
{

	private ViewGroup mFeaturedCoverFlowHorizontalView;
	private ListView mFeaturedListView;
	private TextView mMoreToggle;
	private View mFeedFragmentView;
	private View mMoreToggleView;
	private View mNowPlayingSectionView;
	private View mFeaturedSectionView;
	private View mFeaturedSectionCoverFlowView;
	private Switch mSwitchStream;
	private TextView mSwitchText;
	private HeaderGridView mPlaylistGridView;
	
	private TextView mNowPlayingRadio;
	private TextView mNowPlayingStreaming;
	private ImageView mNowPlayingThumbnail;
	private ProgressBar mNowPlayingProgressBar;
	
	private FeedFeaturedViewAdapter mFeedFeaturedViewAdapter;
	private String mThemeColor = "#000000";
	
    private boolean moreToggleOpen()
    {
    	try { General.Log.v(); } catch (Exception exception) {}
    	if ((mMoreToggle.getTag() != null) && ((Integer)mMoreToggle.getTag() == 1))
        	return true;
    	return false;
    }

    private void openMoreToggle()
    {
    	try { General.Log.v(); } catch (Exception exception) {}
    	if (!moreToggleOpen())
    	{
    		setMoreToggleOpen(true);

        	mPlaylistGridView.smoothScrollBy(0, 0);
        	mPlaylistGridView.setSelection(0);
        	if (mFeaturedCoverFlowHorizontalView.getChildCount() > 0)
        		mFeaturedSectionCoverFlowView.setVisibility(View.INVISIBLE);
    		mPlaylistGridView.setVisibility(View.INVISIBLE);
    		if (getMainActivity().isRadioSupported() && isRadioLocationSupported())
	    		mNowPlayingStreaming.setVisibility(View.GONE);
	    	else
	    		mNowPlayingStreaming.setVisibility(View.INVISIBLE);
    		configureRadio();
    		refreshNowPlayingThumbState();
			refreshNowPlayingLyricsState();
    		
    		new Handler().postDelayed(new Runnable()
    		{
    			@Override
    			public void run()
    			{
		    		configureMoreArtistList();
		    		configureMoreOnAir();
		    		configureMoreMyStations();
	    			mMoreToggleView.findViewById(R.id.my_bookmarks_layout).setVisibility(View.VISIBLE);
    			}
    		}
    				, 300);
    		
    		mMoreToggle.setText(getMainActivity().getResources().getString(R.string.icon_more));
    		Animation animator = AnimationUtils.loadAnimation(getMainActivity(), R.anim.rotate_menu_right_anim);
   			animator.setFillAfter(true);
	    	mMoreToggle.startAnimation(animator);	  
    	}
    }
    
    private void closeMoreToggle(boolean animate)
    {
    	try { General.Log.v(); } catch (Exception exception) {}
    	if (moreToggleOpen())
    	{
    		setMoreToggleOpen(false);
    		if (mFeaturedCoverFlowHorizontalView.getChildCount() > 0)
    			mFeaturedSectionCoverFlowView.setVisibility(View.VISIBLE);
    		mPlaylistGridView.setVisibility(View.VISIBLE);
    		configureRadio();
    		configureStreamingPlayer();
    		refreshNowPlayingThumbState();
			refreshNowPlayingLyricsState();
    		
    		mMoreToggleView.findViewById(R.id.artist_layout).setVisibility(View.GONE);
    		mMoreToggleView.findViewById(R.id.on_air_layout).setVisibility(View.GONE);
    		mMoreToggleView.findViewById(R.id.my_stations_layout).setVisibility(View.GONE);
	    	mMoreToggleView.findViewById(R.id.my_bookmarks_layout).setVisibility(View.GONE);
    		
    		mMoreToggle.setText(getMainActivity().getResources().getString(R.string.icon_close_2));
    		if (animate)
    		{
	    		Animation animator = AnimationUtils.loadAnimation(getMainActivity(), R.anim.rotate_menu_left_anim);
	   			animator.setFillAfter(true);
		    	mMoreToggle.startAnimation(animator);	  
    		}
    	}
    }
    
    private void setMoreToggleOpen(boolean open)
    {
    	try { General.Log.v(); } catch (Exception exception) {}
    	mMoreToggle.setTag(open ? Integer.valueOf(1) : Integer.valueOf(0));
    }    

    private void pressRadioButton()
    {
    	try
    	{
	    	if (getMainActivity().isRadioPoweredOn())
	    	{
	    		getMainActivity().hideAudioPlayerBarFragment();
	    		if (getMainActivity().onRadioButtonPressed(0))
	    		{
					mNowPlayingRadio.setText(getMainActivity().getResources().getString(R.string.icon_play_broadcast));
					if (isGridViewEnabled())
						mNowPlayingRadio.setTextColor(getResources().getColor(R.color.color_black));
		    		else
		    			mNowPlayingRadio.setTextColor(Color.parseColor(getMainActivity().getResources().getString(getMainActivity().isRadioSupported() ? R.color.color_gray : R.color.color_light_gray)));
	    		}
	    	}
	    	else
	    	{
	    		getMainActivity().hideAudioPlayerBarFragment();
	    		AudioManager audioManager = (AudioManager)getMainActivity().getSystemService(Context.AUDIO_SERVICE);
    		    if (audioManager.isWiredHeadsetOn())
	    		{
	    			String stationFrequencyText = General.getText(resolveCurrentStationJSON(), "frequency");
	    			if ((stationFrequencyText != null) && !stationFrequencyText.isEmpty())
	    			{
			    		int stationFrequency = (int)(Float.valueOf(stationFrequencyText) * 1000000.0f);
			    		if (getMainActivity().onRadioButtonPressed(stationFrequency))
			    		{
							mNowPlayingRadio.setText(getMainActivity().getResources().getString(R.string.icon_stop_broadcast));
				    		if (isGridViewEnabled())
				    			mNowPlayingRadio.setTextColor(Color.parseColor(mThemeColor));
				    		else
				    			mNowPlayingRadio.setTextColor(Color.parseColor(getMainActivity().getResources().getString(R.color.color_teal)));
			    		}
	    			}
		    	}
		    	else
		    		getMainActivity().generalWarning(getResources().getString(R.string.general_warning_antenna_required_title), getResources().getString(R.string.general_warning_antenna_required_message));
	    	}
    	} catch (Exception exception) {}
    }
    
    private void configureNowPlayingStreams()
    {
    	try { General.Log.v(); } catch (Exception exception) {}
    	if (isGridViewEnabled())
    		configureNowPlayingForGridStream();
    	else if (isBasicViewEnabled())
    		configureNowPlayingForBasicStream();
    	else if (isBasicFeaturedViewEnabled())
    		configureNowPlayingForBasicFeaturedStream();
    	else if (isArtistFeed())
    		configureNowPlayingForArtistFeed();
    	else if (resolveFeedHasMultipleStreams())
    		configureNowPlayingForMultipleStreams();
    	else
    		configureNowPlayingForSingleStream();
    }    

    private void configureNowPlayingForArtistFeed()
    {
    	try { General.Log.v(); } catch (Exception exception) {}
    	mFeedFragmentView.findViewById(R.id.nowPlaying).setVisibility(View.GONE);
    	mFeedFragmentView.findViewById(R.id.nowPlayingBasic).setVisibility(View.GONE);
    	mFeedFragmentView.findViewById(R.id.nowPlayingBasicFeatured).setVisibility(View.GONE);
    	mFeedFragmentView.findViewById(R.id.nowPlayingSingle).setVisibility(View.GONE);
		mFeedFragmentView.findViewById(R.id.nowPlayingSingleRadio).setVisibility(View.GONE);
		mFeedFragmentView.findViewById(R.id.nowPlayingDouble).setVisibility(View.GONE);
		mFeedFragmentView.findViewById(R.id.nowPlayingDoubleRadio).setVisibility(View.GONE);
	    mNowPlayingSectionView = mFeedFragmentView.findViewById(R.id.nowPlayingArtist);
	    
    	setStreamSwitchState();
	    
    	mNowPlayingThumbnail = (ImageView)mNowPlayingSectionView.findViewById(R.id.thumbnail);	    
	    mNowPlayingSectionView.setVisibility(View.VISIBLE);
    }
    
    private void configureNowPlayingForBasicStream()
    {
    	try { General.Log.v(); } catch (Exception exception) {}
    	mFeedFragmentView.findViewById(R.id.nowPlayingArtist).setVisibility(View.GONE);    	
    	mFeedFragmentView.findViewById(R.id.nowPlaying).setVisibility(View.GONE);
    	mFeedFragmentView.findViewById(R.id.nowPlayingBasicFeatured).setVisibility(View.GONE);
    	mFeedFragmentView.findViewById(R.id.nowPlayingSingle).setVisibility(View.GONE);
		mFeedFragmentView.findViewById(R.id.nowPlayingSingleRadio).setVisibility(View.GONE);
		mFeedFragmentView.findViewById(R.id.nowPlayingDouble).setVisibility(View.GONE);
		mFeedFragmentView.findViewById(R.id.nowPlayingDoubleRadio).setVisibility(View.GONE);
	    mNowPlayingSectionView = mFeedFragmentView.findViewById(R.id.nowPlayingBasic);

    	setStreamSwitchState();
	    
    	mNowPlayingThumbnail = (ImageView)mNowPlayingSectionView.findViewById(R.id.thumbnail);	    	
	    mNowPlayingSectionView.setVisibility(View.VISIBLE);
    }

    private void configureNowPlayingForBasicFeaturedStream()
    {
    	try { General.Log.v(); } catch (Exception exception) {}
    	mFeedFragmentView.findViewById(R.id.nowPlayingArtist).setVisibility(View.GONE);    	
    	mFeedFragmentView.findViewById(R.id.nowPlaying).setVisibility(View.GONE);
    	mFeedFragmentView.findViewById(R.id.nowPlayingBasic).setVisibility(View.GONE);
    	mFeedFragmentView.findViewById(R.id.nowPlayingSingle).setVisibility(View.GONE);
		mFeedFragmentView.findViewById(R.id.nowPlayingSingleRadio).setVisibility(View.GONE);
		mFeedFragmentView.findViewById(R.id.nowPlayingDouble).setVisibility(View.GONE);
		mFeedFragmentView.findViewById(R.id.nowPlayingDoubleRadio).setVisibility(View.GONE);
	    mNowPlayingSectionView = mFeedFragmentView.findViewById(R.id.nowPlayingBasicFeatured);

    	setStreamSwitchState();
	    
    	mNowPlayingThumbnail = (ImageView)mNowPlayingSectionView.findViewById(R.id.thumbnail);	    	
	    mNowPlayingSectionView.setVisibility(View.VISIBLE);
    }

    private void configureNowPlayingForGridStream()
    {
    	try { General.Log.v(); } catch (Exception exception) {}
    	mFeedFragmentView.findViewById(R.id.nowPlayingArtist).setVisibility(View.GONE);
    	mFeedFragmentView.findViewById(R.id.nowPlayingBasic).setVisibility(View.GONE);
    	mFeedFragmentView.findViewById(R.id.nowPlayingBasicFeatured).setVisibility(View.GONE);
    	mFeedFragmentView.findViewById(R.id.nowPlayingSingle).setVisibility(View.GONE);
		mFeedFragmentView.findViewById(R.id.nowPlayingSingleRadio).setVisibility(View.GONE);
		mFeedFragmentView.findViewById(R.id.nowPlayingDouble).setVisibility(View.GONE);
		mFeedFragmentView.findViewById(R.id.nowPlayingDoubleRadio).setVisibility(View.GONE);
	    mNowPlayingSectionView = mFeedFragmentView.findViewById(R.id.nowPlaying);

    	setStreamSwitchState();
	    
    	mNowPlayingThumbnail = (ImageView)mNowPlayingSectionView.findViewById(R.id.thumbnail);
	    mNowPlayingSectionView.setVisibility(View.VISIBLE);
    }

    private void configureNowPlayingForSingleStream()
    {
    	try { General.Log.v(); } catch (Exception exception) {}
    	mFeedFragmentView.findViewById(R.id.nowPlayingArtist).setVisibility(View.GONE);    	
    	mFeedFragmentView.findViewById(R.id.nowPlaying).setVisibility(View.GONE);
    	mFeedFragmentView.findViewById(R.id.nowPlayingBasic).setVisibility(View.GONE);
    	mFeedFragmentView.findViewById(R.id.nowPlayingBasicFeatured).setVisibility(View.GONE);
		mFeedFragmentView.findViewById(R.id.nowPlayingDouble).setVisibility(View.GONE);
		mFeedFragmentView.findViewById(R.id.nowPlayingDoubleRadio).setVisibility(View.GONE);
    	if (getMainActivity().isRadioSupported())
    	{
    		mFeedFragmentView.findViewById(R.id.nowPlayingSingle).setVisibility(View.GONE);
    		mNowPlayingSectionView = mFeedFragmentView.findViewById(R.id.nowPlayingSingleRadio);
    	}
    	else
    	{
    		mFeedFragmentView.findViewById(R.id.nowPlayingSingleRadio).setVisibility(View.GONE);
    		mNowPlayingSectionView = mFeedFragmentView.findViewById(R.id.nowPlayingSingle);
    	}
    	mSwitchStream = null;

    	setStreamSwitchState();
	    
    	mNowPlayingThumbnail = (ImageView)mNowPlayingSectionView.findViewById(R.id.thumbnail);
	    mNowPlayingSectionView.setVisibility(View.VISIBLE);
    }
    
    private void configureNowPlayingForMultipleStreams()
    {
    	try { General.Log.v(); } catch (Exception exception) {}
    	mFeedFragmentView.findViewById(R.id.nowPlayingArtist).setVisibility(View.GONE);    	
    	mFeedFragmentView.findViewById(R.id.nowPlaying).setVisibility(View.GONE);
    	mFeedFragmentView.findViewById(R.id.nowPlayingBasic).setVisibility(View.GONE);
    	mFeedFragmentView.findViewById(R.id.nowPlayingBasicFeatured).setVisibility(View.GONE);
		mFeedFragmentView.findViewById(R.id.nowPlayingSingle).setVisibility(View.GONE);
		mFeedFragmentView.findViewById(R.id.nowPlayingSingleRadio).setVisibility(View.GONE);
        if (getMainActivity().isRadioSupported())
		{
			mFeedFragmentView.findViewById(R.id.nowPlayingDouble).setVisibility(View.GONE);
			mNowPlayingSectionView = mFeedFragmentView.findViewById(R.id.nowPlayingDoubleRadio);
		}
		else
		{
			mFeedFragmentView.findViewById(R.id.nowPlayingDoubleRadio).setVisibility(View.GONE);
			mNowPlayingSectionView = mFeedFragmentView.findViewById(R.id.nowPlayingDouble);
		}
		
		// Switch
	    mSwitchText = (TextView)mNowPlayingSectionView.findViewById(R.id.switch_text);
		mSwitchStream = (Switch)mNowPlayingSectionView.findViewById(R.id.switch_stream);
		mSwitchStream.setChecked(!LocalModel.getPrimaryStreamingStationCode().equals(LocalModel.getLastStreamingStationCode(LocalModel.getFeedStationCode())));

    	mSwitchStream.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
		{
			@Override
			public void onCheckedChanged(CompoundButton buttonView, final boolean isChecked)
			{
            	try { General.Log.v(); } catch (Exception exception) {}    	
                long delay = 0;
			    if (getMainActivity().isNetworkConnected() && isFragmentStreaming())
			    {
			    	getMainActivity().hideAudioPlayerBarFragment();
			    	if (getMainActivity().onStreamingButtonPressed(true))
					{
			    		delay = 1000;
			    		new Handler().postDelayed(new Runnable()
			    		{
				    	    @Override
				    		public void run()
				    	    {
				    	    	BusyView.Show(getMainActivity(), true, mBusyViewOnDismissListener);
				    	    	mNowPlayingProgressBar.setVisibility(View.VISIBLE);
				    			getMainActivity().onStreamingButtonPressed(true);
				    	    }
			    		}
			    		, 2500);
					}
			    }
			    
			    new Handler().postDelayed(new Runnable()
	    		{
		    	    @Override
		    		public void run()
		    	    {
		    	    	setStreamSwitchState();
		    	    	if (isChecked)
		    	    		LocalModel.setLastStreamingStationCode(LocalModel.getFeedStationCode(), LocalModel.getSecondaryStreamingStationCode());
		    	    	else
		    	    		LocalModel.setLastStreamingStationCode(LocalModel.getFeedStationCode(), LocalModel.getPrimaryStreamingStationCode());
		    	    }
	    		}
	    		, delay);

			}
		});
		
    	setStreamSwitchState();
	    
    	mNowPlayingThumbnail = (ImageView)mNowPlayingSectionView.findViewById(R.id.thumbnail);
	    mNowPlayingSectionView.setVisibility(View.VISIBLE);
    }
    
    private void configureFeatured(LayoutInflater inflater)
    {
    	try { General.Log.v(); } catch (Exception exception) {}
    	
    	mFeedFeaturedViewAdapter = new FeedFeaturedViewAdapter(getActivity(), R.id.featured, this);
		mFeaturedSectionView = (View)mFeedFragmentView.findViewById(R.id.featured_layout);
		mFeaturedSectionView.setVisibility(View.VISIBLE);
		mFeaturedListView = (ListView)mFeedFragmentView.findViewById(R.id.featured);
		if (isArtistFeed())
		{
	    	int top = (LocalModel.getHeight() <= 782) ? 420 : ((LocalModel.getHeight() <= 1280) ? 418 : ((LocalModel.getHeight() < 2392) ? 627 : (LocalModel.getDensity() < 4.0f ? 735 : 838)));
			ViewGroup.MarginLayoutParams marginLayoutParams = (ViewGroup.MarginLayoutParams)mFeaturedSectionView.getLayoutParams();
			marginLayoutParams.setMargins(0, top, 0, 0);
			mFeaturedSectionView.requestLayout();
			mFeaturedSectionView.setBackgroundResource(R.color.color_very_light_gray);
			mFeaturedListView.setDivider(new ColorDrawable(Color.parseColor(getMainActivity().getResources().getString(R.color.color_very_light_gray))));			
		}
		else
		{
			mFeaturedSectionView.setBackgroundResource(R.color.color_pale_yellow);
			mFeaturedListView.setDivider(new ColorDrawable(Color.parseColor(getMainActivity().getResources().getString(R.color.color_pale_yellow))));
		}
		mFeaturedListView.setDividerHeight(1);
		mFeaturedListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> adapterView, final View feedFeaturedCell, int position, long id)
			{
				try { General.Log.v(); } catch (Exception exception) {}
				((FeedFeaturedCell)feedFeaturedCell).showProgress(true);
	            try
	            {
					if (feedFeaturedCell.isHapticFeedbackEnabled())
						feedFeaturedCell.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
	            }
	            catch (Exception exception)
	            {
	            	try { General.Log.w(exception.getMessage()); } catch (Exception fatelException) {}
	            }

	            FeedFeaturedJSONObject featuredJSONObject = ((FeedFeaturedJSONObject)mFeedFeaturedViewAdapter.getItem(position));
	            String customURL = General.getText(featuredJSONObject, "on-click-custom-url");
	            String customURLCommand = Network.parseURLCommand(customURL);
	            if ((customURLCommand != null) && customURLCommand.contains("open-internal-site"))
	            	customURLOpenInternalSite(customURL);
	            else if ((customURLCommand != null) && customURLCommand.contains("open-external-site"))
	            	customURLOpenExternalSite(customURL);
	            
	            boolean skipMaterialize = Boolean.valueOf(General.getText(featuredJSONObject, "skip-materialize", "false"));
	            if (!skipMaterialize)
		    	{
		    		BusyView.Show(getMainActivity(), mBusyViewOnDismissListener);
		    		clipMaterialize(FeedFragment.this, true, General.getText(featuredJSONObject, "clip-id"), String.valueOf(""), isPINStarted() ? LocalModel.getFeedStationCode() : getClipStreamStationCode(), String.valueOf(""), "Featured".toUpperCase(), String.valueOf(position + 1));
		    	}
				
			}			
		});
		
		mFeaturedListView.setAdapter(mFeedFeaturedViewAdapter);
	}

}
