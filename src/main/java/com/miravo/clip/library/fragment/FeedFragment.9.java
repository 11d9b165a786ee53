package com.miravo.clip.library.fragment;
import android.app.ActionBar;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.photos.views.HeaderGridView;
import com.miravo.clip.library.R;
import com.miravo.clip.library.adapter.FeedGridViewAdapter;
import com.miravo.clip.library.adapter.FeedListViewAdapter;
import com.miravo.clip.library.json.model.FeedStreamJSONObject;
import com.miravo.clip.library.view.BusyView;
import com.miravo.clip.library.view.MenuDrawerItem;
import com.miravo.library.Iadapter.IClipMaterializeModelPostCallback;
import com.miravo.library.Iadapter.IClipStreamModelCallback;
import com.miravo.library.Iadapter.IFeedModelCallback;
import com.miravo.library.Iadapter.INowPlayingThumbsModelPostCallback;
import com.miravo.library.LocalModel;
import com.miravo.library.utility.General;
import com.miravo.library.utility.IImageDownloaderCallback;

import java.util.ArrayList;
import java.util.Collection;
import org.json.JSONException;
import org.json.JSONObject;

public class FeedFragment extends BaseWebPollingFragment implements General.IFadeViewCallback, IFeedModelCallback, IImageDownloaderCallback, INowPlayingThumbsModelPostCallback, IClipStreamModelCallback, IClipMaterializeModelPostCallback {
	
	private boolean mArtistFeed = false;
	private boolean mPersonalityFeed = false;
	
	private ViewGroup mFeaturedCoverFlowHorizontalView;
	private ListView mFeaturedListView;
	private ListView mPlaylistListView;
	private HeaderGridView mPlaylistGridView;
	private FeedListViewAdapter mFeedListViewAdapter;
	private FeedGridViewAdapter mFeedGridViewAdapter;
	private TextView mNowPlayingTitle;
	private TextView mNowPlayingSubtitle;
	private TextView mNowPlayingFavorite;
	private String mNowPlayingFavoriteState;
	private ImageView mNowPlayingPromotion;
	private TextView mNowPlayingArtistList;
	private TextView mNowPlayingStreaming;
	private TextView mNowPlayingRadio;
	private ProgressBar mNowPlayingProgressBar;
	private ImageView mSponsoredSplash;
	private View mMoreToggleView;

	
	private long mSponsoredSplashDelay = 0;
	private String mStationCode = null;
	
	@Override 
	public void onFeedException(Exception exception) {
		try {General.Log.v();} catch(Exception e) {}
		
		onGeneralFeedException(exception);
	}
	
	@Override
	public void onNowPlayingThumbsPostResult( final String nowPlayingFavoriteState) {
		try {General.Log.v();} catch(Exception e) {}

		mNowPlayingFavoriteState = nowPlayingFavoriteState;

		setNowPlayingThumbState();
		
		getMainActivity().tagLocalyticsEvent( getResources().getString(R.string.localyticsEventRateTheMusic));

	}

	@Override 
	public void onNowPlayingThumbsPostException(Exception exception) {
		try {General.Log.v();} catch(Exception e) {}
		
		onGeneralFeedException(exception);
	}
	
	private void onGeneralFeedException(Exception exception) {
		try {General.Log.v();} catch(Exception e) {}
		
		BusyView.Hide();

		mNowPlayingProgressBar.setVisibility(View.INVISIBLE);
		
		if(isGridViewEnabled()) {
			mPlaylistGridView.clearChoices();
		}
		else {
			mFeaturedListView.clearChoices();
			mPlaylistListView.clearChoices();
		}

		onGeneralException(exception, new View.OnClickListener() {
			@Override
			public void onClick( View view) {
				try {General.Log.v();} catch(Exception e) {}
				
				refreshFeed();
			}
		});
	}

	@Override
	public void onFadeViewInEnd( View view) {
		try {General.Log.v();} catch(Exception e) {}

		if( view.equals( mFeaturedCoverFlowHorizontalView))
			mFeaturedCoverFlowHorizontalView.setVisibility(View.VISIBLE);
	}

	@Override
	public void onFadeViewOutEnd( View view) {
		try {General.Log.v();} catch(Exception e) {}

		try {
			if( view.equals( mSponsoredSplash)) {
				mSponsoredSplash.setImageResource(android.R.color.transparent);
			}
			else {
				mNowPlayingFavorite.setVisibility(isGridViewEnabled() ? View.GONE : View.INVISIBLE);
				
				mNowPlayingPromotion.setVisibility(View.INVISIBLE);
				
				refreshFeed();
			}
		}
		catch(Exception e) {
		}
	}
	
	@Override
	public boolean onShouldImageBeShown(ImageView imageView) {
		try {General.Log.v();} catch(Exception e) {}

		boolean shouldImageBeShown = true;

		if( imageView.equals( mSponsoredSplash)) {
			if(getMainActivity().getPreferences(Context.MODE_PRIVATE).getBoolean(getMainActivity().getPackageName() + ".FeedFragment.SHOW_SPONSORED_SPLASH_" + LocalModel.getFeedStationCode(), false)) {
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						try {General.Log.v();} catch(Exception e) {}
						
						General.fadeViewOut(FeedFragment.this, mSponsoredSplash, 0.0f, 250, true);
						
						onEnabled();						
					}
				}, mSponsoredSplashDelay);			
				
				shouldImageBeShown = true;
			}
			else {
				SharedPreferences.Editor editor = getMainActivity().getPreferences(Context.MODE_PRIVATE).edit();
				editor.putBoolean(getMainActivity().getPackageName() + ".FeedFragment.SHOW_SPONSORED_SPLASH_" + LocalModel.getFeedStationCode(), true);
				editor.commit();
				
				onEnabled();						
				
				shouldImageBeShown = false;
			}
		} 
		else	if(
					(isGridViewEnabled() || isBasicFeaturedViewEnabled()) &&
					(imageView.getTag() != null) &&
					((Integer)imageView.getTag()).intValue() == 0 
		) {
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					if( mFeaturedCoverFlowHorizontalView.getChildCount() >= 1) {
						featuredCoverFlowScrollTo(0);
					
						new Handler().postDelayed(new Runnable() {
							@Override
							public void run() {
								General.fadeViewIn(FeedFragment.this,  mFeaturedCoverFlowHorizontalView, 100, false);
							}
						}, 250);
					}					
				}
			}, 500);		
		}
		
		return( shouldImageBeShown);
	}

    @Override
    public void onImageCached(Uri uri, Bitmap bitmap) {
		try {General.Log.v();} catch(Exception e) {}

		if( bitmap != null) {
			try {
				Drawable drawable = new BitmapDrawable( getMainActivity().getResources(), bitmap);

				getActionbar().setIcon(drawable);
			} catch(Exception e) {
			}
		}
    }
    
    @Override
    protected void onNetworkAvailable() {
		try {General.Log.v();} catch(Exception e) {}

		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				try {General.Log.v();} catch(Exception e) {}

				if( LocalModel.isNetworkAvailable()) {
					refreshFeed();
				}
			}
		}, 5000);
    }
    
    @Override
	protected void onNetworkUnvailable() {
		try {General.Log.v();} catch(Exception e) {}
	
		if( getMainActivity().isRadioSupported())
			mNowPlayingStreaming.setText( getMainActivity().getResources().getString(R.string.icon_play_stream));
		else 
			mNowPlayingStreaming.setText( getMainActivity().getResources().getString(R.string.icon_play_big));
		
		if(isGridViewEnabled())
			mNowPlayingStreaming.setTextColor( getResources().getColor(R.color.color_black));
		else 
			mNowPlayingStreaming.setTextColor( Color.parseColor( getMainActivity().getResources().getString(getMainActivity().isRadioSupported() ? R.color.color_gray : R.color.color_light_gray)));
    }
    
	public boolean isArtistFeed() {
		try {General.Log.v();} catch(Exception e) {}
		
		return( mArtistFeed);
	}
	
    public boolean isPersonalityFeed() {
		try {General.Log.v();} catch(Exception e) {}
		
		return( mPersonalityFeed);
	}

	public boolean isTrackAccessEnabled( int index) {
		try {General.Log.v();} catch(Exception e) {}
							
		FeedStreamJSONObject feedStreamJSONObject = null;						
		if( isGridViewEnabled()) 
			feedStreamJSONObject = (FeedStreamJSONObject)mFeedGridViewAdapter.getItem( index - 1);
		else
			feedStreamJSONObject = (FeedStreamJSONObject)mFeedListViewAdapter.getItem( index - 1);
		
		return( Boolean.valueOf( General.getText( feedStreamJSONObject, "track_access_enabled", "false")).booleanValue());
	}
	
	public boolean isFragmentStreaming() {
		return( getMainActivity().isFragmentStreaming());
	}

	public boolean isPINStarted() {
		return( getMainActivity().isPINStarted());
	}

	public boolean isGridViewEnabled() {
		return(  !isArtistFeed() && !isPersonalityFeed() && mThemeTiledLayout);
	}

	public boolean isBasicViewEnabled() {
		return(  !isArtistFeed() && !isPersonalityFeed() && mThemeBasicLayout);
	}

	public boolean isBasicFeaturedViewEnabled() {
		return(  !isArtistFeed() && !isPersonalityFeed() && mThemeBasicFeaturedLayout);
	}
	
	/**************************************************************
	 * Style
	 **************************************************************/

	private boolean mThemeInitialized = false;
	
	private boolean mThemeTiledLayout = false;
	private boolean mThemeBasicLayout = false;
	private boolean mThemeBasicFeaturedLayout = false;
	private String mThemeColor = "#000000";

	public String getThemeColor() {
		return( mThemeColor);
	}
	
	/**************************************************************
	 * Layout
	 **************************************************************/

	private void configure() {
		try {General.Log.v();} catch(Exception e) {}

		configureActionBar();
		configureNavigationMenu();
		configureArtistList();
		configureRadio();
		configureStreamingPlayer();
	}
	
	private void configureArtistList() {
		try {General.Log.v();} catch(Exception e) {}

		if( mThemeInitialized && !isArtistFeed()) { // never show in artist view
			if( isPersonalityFeed()) {
				JSONObject stationJSONObject = resolveCurrentStationJSON();
				
				String feedStationCodeEx = LocalModel.getFeedStationCode();
				LocalModel.setFeedStationCode( mStationCode);
				JSONObject personalityJSONObject = resolveCurrentStationJSON();
				LocalModel.setFeedStationCode( feedStationCodeEx);
				
				if( stationJSONObject != null && personalityJSONObject != null) {
					boolean stationArtistFeedButtonEnabled = Boolean.valueOf( General.getText( stationJSONObject, "artist_feed_button_enabled", "false")).booleanValue();
					boolean personalityArtistFeedButtonEnabled = Boolean.valueOf( General.getText( personalityJSONObject, "artist_feed_button_enabled", "false")).booleanValue();
					
					mNowPlayingArtistList.setVisibility( stationArtistFeedButtonEnabled && personalityArtistFeedButtonEnabled ? View.VISIBLE : View.GONE);
					mNowPlayingArtistList.setEnabled(true);	
					
					return;
				}
			}
			else if( !isGridViewEnabled() && !isBasicViewEnabled() && !isBasicFeaturedViewEnabled()) {
				JSONObject stationJSONObject = resolveCurrentStationJSON();
				
				if( stationJSONObject != null) {
					boolean artistFeedButtonEnabled = Boolean.valueOf( General.getText( stationJSONObject, "artist_feed_button_enabled", "false")).booleanValue();

					mNowPlayingArtistList.setVisibility( artistFeedButtonEnabled ? View.VISIBLE : View.GONE);
					mNowPlayingArtistList.setEnabled(true);	
					
					return;
				}
			}

			if( isGridViewEnabled() || isBasicViewEnabled() || isBasicFeaturedViewEnabled()) {
				// leave alone as the more toggle is in charge
			}			
			else
				mNowPlayingArtistList.setVisibility(View.INVISIBLE);
		}
	}

	private void configureMoreArtistList() {
		try {General.Log.v();} catch(Exception e) {}
		
		if( mThemeInitialized) {
			if( isPersonalityFeed()) {
				JSONObject stationJSONObject = resolveCurrentStationJSON();
				
				String feedStationCodeEx = LocalModel.getFeedStationCode();
				LocalModel.setFeedStationCode( mStationCode);
				JSONObject personalityJSONObject = resolveCurrentStationJSON();
				LocalModel.setFeedStationCode( feedStationCodeEx);
				
				if( stationJSONObject != null && personalityJSONObject != null) {
					boolean stationArtistFeedButtonEnabled = Boolean.valueOf( General.getText( stationJSONObject, "artist_feed_button_enabled", "false")).booleanValue();
					boolean personalityArtistFeedButtonEnabled = Boolean.valueOf( General.getText( personalityJSONObject, "artist_feed_button_enabled", "false")).booleanValue();

					View layout = mMoreToggleView.findViewById(R.id.artist_layout);
					layout.setVisibility( stationArtistFeedButtonEnabled && personalityArtistFeedButtonEnabled ? View.VISIBLE : View.GONE);
					
					return;
				}
			}
			else {
				JSONObject stationJSONObject = resolveCurrentStationJSON();
				
				if( stationJSONObject != null) {
					boolean artistFeedButtonEnabled = Boolean.valueOf( General.getText( stationJSONObject, "artist_feed_button_enabled", "false")).booleanValue();

					View layout = mMoreToggleView.findViewById(R.id.artist_layout);
					layout.setVisibility( artistFeedButtonEnabled ? View.VISIBLE : View.GONE);					
					
					return;
				}
			}
		}
	}

	private void configureMoreOnAir() {
		try {General.Log.v();} catch(Exception e) {}

		JSONObject stationJSONObject = resolveCurrentStationJSON();
		
		if( stationJSONObject != null) {
			boolean onAirButtonEnabled = Boolean.valueOf( General.getText( stationJSONObject, "has_calendar", "false")).booleanValue();

			View layout = mMoreToggleView.findViewById(R.id.on_air_layout);
			layout.setVisibility( onAirButtonEnabled ? View.VISIBLE : View.GONE);
		}						
	}

	private void configureMoreMyStations() {
		try {General.Log.v();} catch(Exception e) {}

		View layout = mMoreToggleView.findViewById(R.id.my_stations_layout);
		layout.setVisibility(LocalModel.getIsPortalApp() && !LocalModel.getMAMSIsWebLaunchApp() ? View.VISIBLE : View.GONE);
	}

	private void configureRadio() {
		try {General.Log.v();} catch(Exception e) {}
		
		if(
				(mNowPlayingRadio!=null) && 
				isRadioLocationSupported()			
		) {
			if( !isGridViewEnabled() || (isGridViewEnabled() && moreToggleOpen()))
				mNowPlayingRadio.setVisibility(View.VISIBLE);
			else
				mNowPlayingRadio.setVisibility(View.GONE);
		}
	}

	private void configureStreamingPlayer() {
		try {General.Log.v();} catch(Exception e) {}
		
		if( mThemeInitialized && !isArtistFeed()) { 
			JSONObject stationJSONObject = resolveCurrentStreamingStationJSON();
			if( stationJSONObject != null) {
				String streamURL = General.getText( stationJSONObject, "stream_url", null);
				if( streamURL != null && !streamURL.isEmpty()) {
					getMainActivity().setCurrentStationThumbnail( General.getText( stationJSONObject, "small_logo_url"));
					
					if( !isGridViewEnabled() || (isGridViewEnabled() && !moreToggleOpen()))
						mNowPlayingStreaming.setVisibility(View.VISIBLE);
					
					return;
				}
			}
			
			mNowPlayingStreaming.setVisibility(View.INVISIBLE);
		}
	}

    @Override
    protected void configureActionBar() {
    	super.configureActionBar();
    	
		try {General.Log.v();} catch(Exception e) {}

		if( isGridViewEnabled()) 
			getActionbar().setDisplayOptions( ActionBar.DISPLAY_SHOW_CUSTOM | ActionBar.DISPLAY_HOME_AS_UP);
		else
			getActionbar().setDisplayOptions( ActionBar.DISPLAY_SHOW_CUSTOM | ActionBar.DISPLAY_SHOW_HOME | ActionBar.DISPLAY_HOME_AS_UP);

		if( isArtistFeed()) {
			getActionbar().setBackgroundDrawable( new ColorDrawable( Color.parseColor( getMainActivity().getResources().getString(R.color.color_black))));
			getActionbar().setCustomView( R.layout.feed_artist_action_bar);			
		}
		else {
			getActionbar().setBackgroundDrawable( new ColorDrawable( Color.parseColor( getMainActivity().getResources().getString(R.color.color_white))));
			getActionbar().setCustomView( R.layout.feed_action_bar);
		}
		
		if( isGridViewEnabled()) {
			getActionbar().getCustomView().setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					try {General.Log.v();} catch(Exception e) {}

					if( getMainActivity().isDrawerOpen())
						getMainActivity().closeDrawer(true);
					else
						getMainActivity().openDrawer();
				}
			});		
		}
		
		if( isArtistFeed()) {
			if( LocalModel.getMAMSIsWebLaunchApp()) {
				String stationCode = LocalModel.getFeedStationCode();
				
				if( stationCode != null && stationCode.equals( LocalModel.getMAMSDefaultPortalFeedCode("")))
					getActionbar().setIcon(R.drawable.radio_icon);
			}
			else
				getActionbar().setIcon(R.drawable.radio_icon);
		}
		else {
			String url = General.getText( resolveCurrentStationJSON(), "tile_url");
			if( url != null && !url.isEmpty())
				LocalModel.getPrivateImageManager().download(url, -1, -1, null, null, this);
		}
		
		mNowPlayingTitle = (TextView)getActionbar().getCustomView().findViewById(R.id.title);
		
		resolveNowPlayingTitle();
		
		String nowPlayingTitle = null;
		if( mNowPlayingSubtitle != null) 
			nowPlayingTitle = String.valueOf( mNowPlayingSubtitle.getText());
		
		mNowPlayingSubtitle = (TextView)getActionbar().getCustomView().findViewById(R.id.sub_title);
		mNowPlayingSubtitle.setTypeface(LocalModel.getTypeface());
		
		if( nowPlayingTitle == null || (nowPlayingTitle != null && nowPlayingTitle.length() == 0)) {
			mNowPlayingSubtitle.setText("");
			mNowPlayingSubtitle.setVisibility(View.GONE);
		}
		else {
			mNowPlayingSubtitle.setText(nowPlayingTitle);
			mNowPlayingSubtitle.setVisibility(View.VISIBLE);
		}
		
		if( isArtistFeed()) {
			getMainActivity().setClipListArtistActionEnabled(false);	
			getMainActivity().setClipListActionEnabled(false, false);
			
			getMainActivity().setOutputRadioToHeadphonesActionEnabled(false);
			getMainActivity().setOutputRadioToSpeakerActionEnabled(false);
		}
		else {
			getMainActivity().setClipListArtistActionEnabled(false);	
			
			if( isStationRadioPlaying()) {
				getMainActivity().setClipListActionEnabled(false, false);
				
				if( getMainActivity().isRadioSpeakerOn()) {
					getMainActivity().setOutputRadioToHeadphonesActionEnabled(false);
					getMainActivity().setOutputRadioToSpeakerActionEnabled(true);
				}
				else {
					getMainActivity().setOutputRadioToHeadphonesActionEnabled(true);
					getMainActivity().setOutputRadioToSpeakerActionEnabled(false);
				}
				
				mNowPlayingSubtitle.setSelected(true);
			}
			else {
				getMainActivity().setClipListActionEnabled(false, false);
				
				getMainActivity().setOutputRadioToHeadphonesActionEnabled(false);
				getMainActivity().setOutputRadioToSpeakerActionEnabled(false);
			}
		}
		
		getMainActivity().setSearchActionEnabled(false);
		getMainActivity().setOpenExternalActionEnabled(false);	
		getMainActivity().setArtistListActionEnabled(false);
		getMainActivity().setUpActionEnabled(false);
		
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				getActionbar().show();
			}
		}, 500);
    }
    
    @Override
    protected void configureNavigationMenu() {
        try {General.Log.v();} catch(Exception e) {}

		ArrayList<MenuDrawerItem> menuDrawerItems = new ArrayList<MenuDrawerItem>();

		try {
			JSONObject stationJSONObject = resolveCurrentStationJSON();
			
			/**************************************************************
			 * Check station for settings
			 **************************************************************/
			
			String feedMenuItems = null;
			
			if( stationJSONObject != null)
				feedMenuItems = General.getText( stationJSONObject, "feed_menu", null);
	
			if( feedMenuItems == null)
				feedMenuItems = LocalModel.getMAMSFeedMenuItems(null);
			
			if( feedMenuItems != null && feedMenuItems.length() > 0) {
				JSONObject jsonObject = new JSONObject( feedMenuItems);
	
				if( jsonObject != null) {
					Collection<MenuDrawerItem> menuDrawerItemsEx = getMainActivity().menuDrawerFeedItemsAt( jsonObject);
					
					if( menuDrawerItemsEx != null && menuDrawerItemsEx.size() > 0)
						menuDrawerItems.addAll( menuDrawerItemsEx);					
				}
			}
		}
		catch(JSONException jsonException) {
			try {General.Log.w( jsonException.getMessage());} catch(Exception e) {}
		}

		
		/**************************************************************
		 * Check Nielson
		 **************************************************************/

		if( LocalModel.nielsenRatingsEnabled())
			menuDrawerItems.add( getMainActivity().menuDrawerNielsonOptOutItem());
		
		/**************************************************************
		 * Check Quantcast
		 **************************************************************/
		
		if( LocalModel.quantcastEnabled())
			menuDrawerItems.add( getMainActivity().menuDrawerQuantcastItem());
		
		/**************************************************************
		 * Create Menu
		 **************************************************************/
		
		getMainActivity().configureNavigationMenu( menuDrawerItems, resolveCurrentStationName(), isArtistFeed(),  true);	
    }
}// end public class FeedFragment extends BaseWebPollingFragment implements General.IFadeViewCallback, IFeedModelCallback, IImageDownloaderCallback, INowPlayingThumbsModelPostCallback, IClipStreamModelCallback, IClipMaterializeModelPostCallback {
