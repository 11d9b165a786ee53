package com.miravo.clip.library.fragment;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Switch;
import android.widget.TextView;

import com.android.photos.views.HeaderGridView;
import com.miravo.clip.library.R;
import com.miravo.clip.library.adapter.FeedFeaturedViewAdapter;
import com.miravo.clip.library.adapter.FeedGridViewAdapter;
import com.miravo.clip.library.adapter.FeedListViewAdapter;
import com.miravo.clip.library.json.model.FeedStreamJSONObject;
import com.miravo.clip.library.utility.StationFeedStartSource;
import com.miravo.clip.library.view.BusyView;
import com.miravo.clip.library.view.FeedStreamAudioListViewCell;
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

import java.util.ArrayList;

public class FeedFragment extends BaseWebPollingFragment implements IFeedModelCallback,
                                                                    General.IFadeViewCallback,
                                                                    INowPlayingThumbsModelPostCallback,
                                                                    IClipStreamModelCallback,
                                                                    IClipMaterializeModelPostCallback,
                                                                    IImageDownloaderCallback
{

  public  static final String SECTION_FEATURED    = "Featured";
  public  static final String SECTION_NOW_PLAYING = "Now Playing";
  public  static final String SECTION_GENERAL_FEED = "General Feed";
  private static final String SHOW_SPONSORED_SPLASH       = ".FeedFragment.SHOW_SPONSORED_SPLASH_";
  private static final String NOW_PLAYING_THUMBS_UP       = "thumbs_up";
  private static final String NOW_PLAYING_THUMBS_DOWN     = "thumbs_down";
  private boolean                     mAlreadyEnabled = false;
  private boolean                     mSharedClipShown = false;
  private boolean                     mArtistFeed  = false;
  private boolean                     mPersonalityFeed  = false;
  private View                        mFeedFragmentView;
  private View                        mNowPlayingSectionView;
  private View                        mFeaturedSectionView;
  private View                        mFeaturedSectionCoverFlowView;
  private ViewGroup 					        mFeaturedCoverFlowHorizontalView;
  private HorizontalScrollView        mFeaturedCoverFlowScrollView;
  private TextView                    mNowPlayingTitle;
  private TextView                    mNowPlayingSubtitle;
  private ImageView 									mNowPlayingThumbnail;
  private TextView                    mNowPlayingLyrics;
  private TextView                    mNowPlayingArtist;
  private TextView                    mNowPlayingArtistList;
  private TextView                    mNowPlayingAlbum;
  private TextView                    mNowPlayingOnAir;
  private ProgressBar                 mNowPlayingProgressBar;
  private Switch                      mSwitchStream;
  private TextView                    mSwitchText;
  private TextView                    mNowPlayingStreaming;
  private TextView                    mNowPlayingRadio;
	private TextView  									mNowPlayingFavorite;
  private ImageView                   mNowPlayingFreeBanner;
  private ImageView                   mNowPlayingPromotion;

  private View                        mPlaylistHeaderView;
  private HeaderGridView              mPlaylistGridView;
  private ListView                    mPlaylistListView;
  private ListView                    mFeaturedListView;
  private View                        mMoreToggleView;
  private TextView                    mMoreToggle;

  private FeedFeaturedViewAdapter     mFeedFeaturedViewAdapter;
  private FeedListViewAdapter         mFeedListViewAdapter;
  private FeedGridViewAdapter         mFeedGridViewAdapter;

  private boolean     								mThemeInitialized   = false;
  private boolean                     mThemeTiledLayout    = false;
  private boolean                     mThemeBasicLayout   = false;
  private boolean                     mThemeBasicFeaturedLayout   = false;
  private String                      mThemeLayout        = null;
  private String                      mThemeColor         = "#000000";
  private String                      mThemeBGColor       = "#000000";

  private int                         mPriorFirstVisibleItem  = -1;
  private int                         mPriorVisibleItemCount  = -1;
  private int                         mPriorTotalItemCount    = -1;

  private String          mNowPlayingStuntClipID;
  private boolean         mNowPlayingSongType;
  private String          mNowPlayingFavoriteState;
  private boolean         mNowPlayingLyricsAvailable;
  private ArrayList<String> mNowPlayingEntourageStuntClipIDs;

  private boolean                 mSponsorSplashLoaded = false;
  private String                  mSponsoredPageURL    = null;
  private long                    mSponsoredSplashDelay   = 0;

  private ImageView                mSponsoredSplash;

  private Handler                 mAutomaticScrollFeaturedHandler = null;
  private Handler                 mAutomaticPlayBarHandler = null;
  private boolean                 mAudioBarAutomaticallyHidden = false;
  private View                    mScrollFeaturedCoverFlowLeft;
  private View                    mScrollFeaturedCoverFlowRight;
  private TextView                mScrollFeaturedCoverFlowLeftArrow;
  private TextView                mScrollFeaturedCoverFlowRightArrow;

  private StationFeedStartSource  mSource      = null;
  private String                  mStationTitle = null;
  private String                  mStationCode  = null;
  private String                  mPlaylistCode = null;
  private String                  mClipList     = null;
  private String                  mClipShareId  = null;

  private boolean                  mStreamAutoStart   = false;
  private boolean                  mStreamAlreadyAutoStarted   = false;
  private boolean   							 mOnlyNowPlaying		= false;
  private boolean   							mStreaming 						= false;
  private String    							mPrimaryStreamingStationCode   = null;
  private String    							mSecondaryStreamingStationCode = null;

  private ViewTreeObserver.OnGlobalLayoutListener mFeedOnGlobalLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener()
  {
    @SuppressLint("NewApi")
    @Override
    public void onGlobalLayout()
    {
      try {General.Log.v();} catch (Exception e) {}
      onScrollChanged();
      ViewTreeObserver observer = (isGridViewEnabled()) ? mPlaylistGridView.getViewTreeObserver() : mPlaylistListView.getViewTreeObserver();
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
      {
        observer.removeOnGlobalLayoutListener(this);
      }
      else
      {
        observer.removeGlobalOnLayoutListener(this);
      }
    }
  };

  private AbsListView.OnScrollListener mFeedOnScrollListener = new AbsListView.OnScrollListener()
  {
    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState)
    {
      try {General.Log.v(String.format("Scroll : %d", scrollState));} catch (Exception e) {}
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
    {
      try {General.Log.v(String.format("First Visible: %d Visible Count: %d Total Items: %d", firstVisibleItem, visibleItemCount, totalItemCount));} catch (Exception e) {}

      if (mPriorFirstVisibleItem != firstVisibleItem || mPriorVisibleItemCount != visibleItemCount || mPriorTotalItemCount != (totalItemCount))
      {
        // Collect impressions in the background
        new AsyncTask<Void, Void, Void>()
          {
            @Override
            protected Void doInBackground(Void... params)
            {
              try {General.Log.v();} catch (Exception e) {}
              if (!isGridViewEnabled())
                collectFeedListImpressions();

              return null;
            }
          }.execute(null, null, null);
      }

      // Hide the player bar if we detect the user has scrolled down
      // and show the player bar if we detect the user has scrolled up
      if (mAlreadyEnabled && visibleItemCount != totalItemCount)
      {
        if (mAudioBarAutomaticallyHidden && ((mPriorFirstVisibleItem > firstVisibleItem) || (mPriorFirstVisibleItem == firstVisibleItem && mPriorVisibleItemCount > visibleItemCount)))
        {
          restoreAudioPlayerBar();
          mAudioBarAutomaticallyHidden = false;
        }
        else
        {
          if (!mAudioBarAutomaticallyHidden && ((mPriorFirstVisibleItem < firstVisibleItem) || (mPriorFirstVisibleItem == firstVisibleItem && mPriorVisibleItemCount < visibleItemCount && mPriorVisibleItemCount != mPriorTotalItemCount)))
          {
            hideAudioPlayerBar();
            mAudioBarAutomaticallyHidden = true;
          }
        }
      }

      // Restart the timer if the user interacts with the screen
      cancelRedisplayPlayerBar();
      if (mAudioBarAutomaticallyHidden) automaticallyRedisplayPlayerBar();

      mPriorFirstVisibleItem  = firstVisibleItem;
      mPriorVisibleItemCount  = visibleItemCount;
      mPriorTotalItemCount    = totalItemCount;
      onScrollChanged();
    }
  };

  private AdapterView.OnItemClickListener mFeedOnItemClickListener = new AdapterView.OnItemClickListener()
  {
    @Override
    public void onItemClick(AdapterView<?> adapterView, View feedStreamCell, int position, long id)
    {
      try {General.Log.v();} catch (Exception e) {}
      if (position > 0)
      {
        FeedStreamJSONObject feedStreamJSONObject = null;
        if (isGridViewEnabled())
        {
          ((FeedStreamGridViewCell) feedStreamCell).showProgress(true);
          feedStreamJSONObject = (FeedStreamJSONObject) mFeedGridViewAdapter.getItem(position - 2);
        }
        else
        {
          if (feedStreamCell instanceof FeedStreamAudioListViewCell)
            ((FeedStreamAudioListViewCell) feedStreamCell).showProgress(true);
          else
            ((FeedStreamListViewCell) feedStreamCell).showProgress(true);
          feedStreamJSONObject = (FeedStreamJSONObject) mFeedListViewAdapter.getItem(position - 1);
        }
        if (Boolean.valueOf(General.getText(feedStreamJSONObject, "on-click-external-behavior", "false")))
        {
          getMainActivity().onClickExternalClip(feedStreamJSONObject);
        }
        String customURL = General.getText(feedStreamJSONObject, "on-click-custom-url");
        String customURLCommand = Network.parseURLCommand(customURL);
        if (customURLCommand != null && customURLCommand.contains("open-internal-site"))
        {
          customURLOpenInternalSite(customURL);
        }
        else if (customURLCommand != null && customURLCommand.contains("open-external-site"))
        {
          customURLOpenExternalSite(customURL);
        }
        boolean skipMaterialize = Boolean.valueOf(General.getText(feedStreamJSONObject, "skip-materialize", "false"));
        if (!skipMaterialize)
        {
          BusyView.Show(getMainActivity(), mBusyViewOnDismissListener);
          String clipID = General.getText(feedStreamJSONObject, "clip-id");
          boolean lookupClipID = (customURL == null || customURL.isEmpty());
          clipMaterialize(FeedFragment.this, lookupClipID, clipID, String.valueOf(""), isPINStarted() ? LocalModel.getFeedStationCode() : getClipStreamStationCode(), customURL, FeedFragment.SECTION_GENERAL_FEED.toUpperCase(), String.valueOf(position));
        }
      }
    }
  };

  private AdapterView.OnItemLongClickListener mFeedOnItemLongClickListener = new AdapterView.OnItemLongClickListener()
  {
    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id)
    {
      FeedStreamJSONObject entry = (FeedStreamJSONObject) mFeedGridViewAdapter.getItem(position - 2);
      if (LibraryFragment.isSongType(entry))
      {
        Bundle args = new Bundle();
        args.putBoolean("available", true);
        args.putString("clipID", General.getText(entry, "clip-id"));
        args.putString("station", LocalModel.getFeedStationCode());
        args.putString("song", General.getText(entry, "clip-title"));
        args.putString("artist", General.getText(entry, "clip-subtitle"));
        getMainActivity().displayLyricsFragment(args);
        return true;
      }
      return false;
    }
  };

  private DialogInterface.OnDismissListener mBusyViewOnDismissListener = new DialogInterface.OnDismissListener()
  {
    @Override
    public void onDismiss(DialogInterface dialog)
    {
      try {General.Log.v();} catch (Exception e) {}
      {
        mNowPlayingProgressBar.setVisibility(View.INVISIBLE);
        if (!isBasicViewEnabled() && !isBasicFeaturedViewEnabled())
        {
          if (isGridViewEnabled())
          {
            mPlaylistGridView.clearChoices();
            mFeedGridViewAdapter.notifyDataSetChanged();
          }
          else
          {
            mFeaturedListView.clearChoices();
            mFeedFeaturedViewAdapter.notifyDataSetChanged();
            mPlaylistListView.clearChoices();
            mFeedListViewAdapter.notifyDataSetChanged();
          }
        }
      }
    }
  };

  public static FeedFragment create(Bundle args)
  {
    try {General.Log.v();} catch (Exception e) {}
    FeedFragment fragment = new FeedFragment();
    fragment.setArguments(args);
    return fragment;
  }

  @Override
  public View onCreateView(LayoutInflater layoutInflater, ViewGroup container, Bundle savedInstanceState)
  {
    super.onCreateView(layoutInflater, container, savedInstanceState);
    try {General.Log.v();} catch (Exception e) {}
    mFeedFragmentView = layoutInflater.inflate(R.layout.feed_fragment, container, false);
    loadFeedConfiguration();
    if (isArtistFeed())
    {
      mFeedFragmentView.setBackgroundResource(R.color.color_black);
      configureActionBar();
    }
    initializeControls(layoutInflater);
    return mFeedFragmentView;
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState)
  {
    super.onViewCreated(view, savedInstanceState);
    try {General.Log.v();} catch (Exception e) {}

    onEnable();
  }

  @Override
  public boolean onBackPressed(boolean systemCall)
  {
    try {General.Log.v();} catch (Exception e) {}

    BusyView.Hide();
    if (mNowPlayingProgressBar != null)
      mNowPlayingProgressBar.setVisibility(View.INVISIBLE);

    return super.onBackPressed(systemCall);
  }

  @Override
  public void onEnable()
  {
    try {General.Log.v();} catch (Exception e) {}

    restoreAudioPlayerBar();
    loadPayload();
    if (mThemeInitialized && !isBasicViewEnabled() && !isBasicFeaturedViewEnabled())
    {
      if (isGridViewEnabled())
      {
        mPlaylistGridView.clearChoices();
        mFeedGridViewAdapter.notifyDataSetChanged();
      }
      else
      {
        mFeaturedListView.clearChoices();
        mFeedFeaturedViewAdapter.notifyDataSetChanged();
        mPlaylistListView.clearChoices();
        mFeedListViewAdapter.notifyDataSetChanged();
      }
    }
    getMainActivity().refreshClipCache();

    // Configure the UI, or on the first pass through onEnable() load the
    //  sponsored splash before refreshing
    if (mAlreadyEnabled)
      configure();
    else
    {
      mAlreadyEnabled = !mAlreadyEnabled;
      loadSponsoredSplash();
    }
  }

  public void onEnabled()
  {
    try {General.Log.v();} catch (Exception e) {}

    refreshFeed();
    if (mThemeInitialized)
    {
      onThemeInitialized();
    }
  }

  public void onThemeInitialized()
  {
    try {General.Log.v();} catch (Exception e) {}

		if (!isArtistFeed() && !isPersonalityFeed())
			configureRadioButton();

		if (!isArtistFeed())
			configureStreamingButton();

    setStreamSwitchState();
    startMonitoringNetworkConnectivity();
    startMonitoringAppPreferences();

    if (mSource != null)
    {
  	  if (mStationCode == null)
  		  getMainActivity().eventStationFeedStart(mSource, LocalModel.getFeedStationCode());
  	  else
  		  getMainActivity().eventStationFeedStart(mSource, mStationCode);
    }

    processSharedClip();

    // Tell the main activity that this fragment is enabled
    getMainActivity().onFeedFragmentEnabled();

	}

  private void processSharedClip()
  {
    try {General.Log.v();} catch (Exception e1) {}

    if (!mSharedClipShown && mClipShareId != null)
    {
      new Handler().postDelayed(new Runnable()
        {
          @Override
          public void run()
          {
            mSharedClipShown = !mSharedClipShown;
            // Ask main activity to load and show requested clip
            getMainActivity().processSharedClip(mClipShareId);
          }
        }, 1500);
    }
  }

  @Override
  public void onDisable()
  {
    try {General.Log.v();} catch (Exception e) {}

    if (mAlreadyEnabled)
    {
      stopPollingClipStream(this);
      stopMonitoringExpiringSoon();
      stopMonitoringNetworkConnectivity();
      stopMonitoringAppPreferences();
      cancelAutomaticallScrollFeaturedLeft();
      canShowAudioPlayerBar();

      if (mStationCode == null)
        getMainActivity().eventStationFeedStop(LocalModel.getFeedStationCode());
      else
        getMainActivity().eventStationFeedStop(mStationCode);

      getMainActivity().unRegisterPINCell();
      try
      {
        getMainActivity().onDismissDialog();
      }
      catch (Exception ignore) {}

      mStationCode = LocalModel.getFeedStationCode();
      mPrimaryStreamingStationCode = LocalModel.getPrimaryStreamingStationCode();
      mSecondaryStreamingStationCode = LocalModel.getSecondaryStreamingStationCode();
      if (!isArtistFeed() && !isPersonalityFeed())
        LocalModel.setArtistStationCode(mStationCode);
      if (isGridViewEnabled()) closeMoreToggle(false);
      mAlreadyEnabled = false;
    }
  }

  @Override
  public void audioPlayerBarVisibilityChanged()
  {
    try {General.Log.v();} catch (Exception e) {}
    if (isBasicFeaturedViewEnabled())
    {
      FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(mFeaturedSectionCoverFlowView.getLayoutParams());
      lp.gravity = Gravity.BOTTOM;
      lp.setMargins(0, 0, 0, (getMainActivity().isAudioPlayBarVisible()) ? (int) (LocalModel.getDensity() * 50) : 0);
      mFeaturedSectionCoverFlowView.setLayoutParams(lp);
    }
  }

  @Override
  public boolean canShowAudioPlayerBar()
  {
    try {General.Log.v();} catch (Exception e) {}
    mAudioBarAutomaticallyHidden = false;
    return true;
  }

  private void loadSponsoredSplash()
  {
    try {General.Log.v();} catch (Exception e1) {}

    boolean sponsoredSplash = Boolean.parseBoolean(LocalModel.getMAMSAppSponsoredPagesEnabled(String.valueOf(false)));

    if (sponsoredSplash == true && mSponsorSplashLoaded == false)
    {
      mSponsorSplashLoaded = !mSponsorSplashLoaded;

      mSponsoredSplash = (ImageView) mFeedFragmentView.findViewById(R.id.sponsor_splash);

      Bundle bundle = getArguments();
      if (bundle != null)
      {
        mSponsoredPageURL = bundle.getString("sponsoredURL");
        if (mSponsoredPageURL != null && mSponsoredPageURL.length() > 0)
        {
          try
          {
            mSponsoredSplashDelay = (long) (Double.valueOf(bundle.getString("sponsoredTime")) * 1000) + 750;
          }
          catch (NumberFormatException ignore)
          {
            mSponsoredSplashDelay = 1000 + 750;
          }
          LocalModel.getSharedImageManager().download(mSponsoredPageURL, -1, -1, mSponsoredSplash, null, this);
          return;
        }
      }
    }

    onEnabled();
  }

  private void loadFeedConfiguration()
  {
    try {General.Log.v();} catch (Exception e) {}

    Bundle bundle = getArguments();
    if (bundle != null)
    {
      String type = bundle.getString("type");
      if (type != null && !type.isEmpty())
      {
        mArtistFeed     = type.toUpperCase().equals("ARTIST");
        mPersonalityFeed = type.toUpperCase().equals("DJ");
      }

      String title = bundle.getString("title");
      if (title != null)
      {
        mStationTitle = title;
      }
    }

  }

}
