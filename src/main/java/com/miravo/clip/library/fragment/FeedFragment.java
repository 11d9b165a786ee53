/*
 * Shows one station's feed: a now-playing area, featured clips as a list or a sideways cover flow,
 * and the general feed as a list or a grid, all built from the "chits" array of a clip stream
 * response. Setup runs in this order: onCreateView reads the arguments and inflates the header;
 * onViewCreated calls onEnable, which reads the payload and, on the first pass, the sponsored
 * splash. That leads to onEnabled and refreshFeed, then getFeedFamily and onFeedResult, then
 * getClipStream and onClipStreamResult, and finally refreshView. The layout flags and the type
 * flags decide which views exist, so many view fields stay null in layouts that lack them. Clicks
 * go to clip materialize, custom URLs, PIN playback, radio or streaming. Scrolling moves the
 * sections, hides the player bar and records impressions.
 */
package com.miravo.clip.library.fragment;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.HapticFeedbackConstants;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.android.photos.views.HeaderGridView;
import com.miravo.clip.library.R;
import com.miravo.clip.library.adapter.FeedFeaturedViewAdapter;
import com.miravo.clip.library.adapter.FeedGridViewAdapter;
import com.miravo.clip.library.adapter.FeedListViewAdapter;
import com.miravo.clip.library.json.model.FeedFeaturedJSONObject;
import com.miravo.clip.library.json.model.FeedStreamJSONObject;
import com.miravo.clip.library.utility.StationFeedStartSource;
import com.miravo.clip.library.view.BaseCell;
import com.miravo.clip.library.view.BusyView;
import com.miravo.clip.library.view.FeedFeaturedCell;
import com.miravo.clip.library.view.FeedStreamAudioListViewCell;
import com.miravo.clip.library.view.FeedStreamGridViewCell;
import com.miravo.clip.library.view.FeedStreamListViewCell;
import com.miravo.clip.library.view.MenuDrawerItem;
import com.miravo.library.Iadapter.IClipMaterializeModelPostCallback;
import com.miravo.library.Iadapter.IClipStreamModelCallback;
import com.miravo.library.Iadapter.IFeedModelCallback;
import com.miravo.library.Iadapter.INowPlayingThumbsModelPostCallback;
import com.miravo.library.LocalModel;
import com.miravo.library.utility.General;
import com.miravo.library.utility.IImageDownloaderCallback;
import com.miravo.library.utility.Network;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The fragment is its own callback for the feed family, clip stream, materialize and thumbs
 * requests, for view fades and for image downloads, so those results all come back here. The
 * layout is chosen from the "layout" argument or the station JSON: "tiled" gives the grid, "basic"
 * and "basic_featured" give the basic views, and anything else gives the list. Artist and DJ feeds
 * override all three through the is...ViewEnabled checks.
 */
public class FeedFragment extends BaseWebPollingFragment implements IFeedModelCallback,
                                                                    General.IFadeViewCallback,
                                                                    INowPlayingThumbsModelPostCallback,
                                                                    IClipStreamModelCallback,
                                                                    IClipMaterializeModelPostCallback,
                                                                    IImageDownloaderCallback
{

  /**
   * Public section labels. Item clicks pass SECTION_GENERAL_FEED upper-cased as the section
   * argument of clipMaterialize, and the featured and now-playing paths pass the same words as
   * upper-cased literals.
   */
  public  static final String SECTION_FEATURED    = "Featured";
  public  static final String SECTION_NOW_PLAYING = "Now Playing";
  public  static final String SECTION_GENERAL_FEED = "General Feed";
  /**
   * onShouldImageBeShown builds its preference key from the same text, placed between the package
   * name and the feed station code, so each station keeps its own flag.
   */
  private static final String SHOW_SPONSORED_SPLASH       = ".FeedFragment.SHOW_SPONSORED_SPLASH_";
  private static final String NOW_PLAYING_THUMBS_UP       = "thumbs_up";
  private static final String NOW_PLAYING_THUMBS_DOWN     = "thumbs_down";
  /**
   * Becomes true on the first pass through onEnable and is cleared by onDisable. It gates
   * refreshFeed and the scroll-driven hiding of the player bar, and it decides whether onEnable
   * calls configure or loads the sponsored splash.
   */
  private boolean                     mAlreadyEnabled = false;
  /**
   * Set when the delayed shared-clip runnable runs, so a later onThemeInitialized on the same
   * instance does not open the shared clip again.
   */
  private boolean                     mSharedClipShown = false;
  /**
   * Both type flags come from the "type" argument ("ARTIST" or "DJ", any case). When either is
   * set, isGridViewEnabled and both basic-view checks return false, whatever the theme layout
   * says.
   */
  private boolean                     mArtistFeed  = false;
  private boolean                     mPersonalityFeed  = false;
  private View                        mFeedFragmentView;
  /**
   * Points to whichever now-playing layout configureNowPlayingStreams made visible. Every
   * now-playing control is looked up inside it, so a control missing from the chosen layout comes
   * back null.
   */
  private View                        mNowPlayingSectionView;
  private View                        mFeaturedSectionView;
  /**
   * The cover flow views are set only by configureFeaturedCoverFlow, which runs for the grid and
   * basic featured layouts; in the list layouts these fields stay null.
   */
  private View                        mFeaturedSectionCoverFlowView;
  private ViewGroup 					        mFeaturedCoverFlowHorizontalView;
  private HorizontalScrollView        mFeaturedCoverFlowScrollView;
  private TextView                    mNowPlayingTitle;
  private TextView                    mNowPlayingSubtitle;
  private ImageView 									mNowPlayingThumbnail;
  private TextView                    mNowPlayingLyrics;
  private TextView                    mNowPlayingArtist;
  /**
   * Assigned in one of two places: the more menu in the grid layout, or the now-playing section in
   * the plain list layout. Both places give it the artist-list click.
   */
  private TextView                    mNowPlayingArtistList;
  private TextView                    mNowPlayingAlbum;
  private TextView                    mNowPlayingOnAir;
  private ProgressBar                 mNowPlayingProgressBar;
  /**
   * Exists only in the multiple-stream layout. configureNowPlayingForSingleStream sets it to null,
   * and setStreamSwitchState does nothing while it is null.
   */
  private Switch                      mSwitchStream;
  private TextView                    mSwitchText;
  private TextView                    mNowPlayingStreaming;
  private TextView                    mNowPlayingRadio;
	private TextView  									mNowPlayingFavorite;
  private ImageView                   mNowPlayingFreeBanner;
  private ImageView                   mNowPlayingPromotion;

  /**
   * Added as the first row of the list or grid. This is why click positions are shifted before
   * they index the adapters.
   */
  private View                        mPlaylistHeaderView;
  private HeaderGridView              mPlaylistGridView;
  private ListView                    mPlaylistListView;
  private ListView                    mFeaturedListView;
  private View                        mMoreToggleView;
  private TextView                    mMoreToggle;

  private FeedFeaturedViewAdapter     mFeedFeaturedViewAdapter;
  private FeedListViewAdapter         mFeedListViewAdapter;
  private FeedGridViewAdapter         mFeedGridViewAdapter;

  /**
   * mThemeInitialized turns true once initializeThemedControls has built the layout views;
   * layout-specific fields are null before that. The three layout flags are mutually exclusive
   * because each one compares mThemeLayout with a different string.
   */
  private boolean     								mThemeInitialized   = false;
  private boolean                     mThemeTiledLayout    = false;
  private boolean                     mThemeBasicLayout   = false;
  private boolean                     mThemeBasicFeaturedLayout   = false;
  private String                      mThemeLayout        = null;
  /**
   * Kept as colour strings and run through Color.parseColor each time they are used, so a value
   * that cannot be parsed fails only where it is applied.
   */
  private String                      mThemeColor         = "#000000";
  private String                      mThemeBGColor       = "#000000";

  /**
   * Starting at -1 means the first onScroll call always differs from the stored values, so
   * impressions are collected once for the first visible window.
   */
  private int                         mPriorFirstVisibleItem  = -1;
  private int                         mPriorVisibleItemCount  = -1;
  private int                         mPriorTotalItemCount    = -1;

  /**
   * Now-playing state copied from the last chit passed to refreshNowPlayingView. The favorite,
   * lyrics and thumbnail handlers read it when they are clicked.
   */
  private String          mNowPlayingStuntClipID;
  private boolean         mNowPlayingSongType;
  private String          mNowPlayingFavoriteState;
  private boolean         mNowPlayingLyricsAvailable;
  /**
   * Clip IDs of the non-song now-playing chits. The thumbnail click joins them with commas, and a
   * non-empty list shows the promotion star.
   */
  private ArrayList<String> mNowPlayingEntourageStuntClipIDs;

  /**
   * The splash is loaded at most once per instance. mSponsoredSplashDelay is how long it stays up
   * before onShouldImageBeShown fades it out.
   */
  private boolean                 mSponsorSplashLoaded = false;
  private String                  mSponsoredPageURL    = null;
  private long                    mSponsoredSplashDelay   = 0;

  private ImageView                mSponsoredSplash;

  /**
   * A handler field doubles as a pending flag: its runnable does nothing once the cancel method
   * has set the field to null.
   */
  private Handler                 mAutomaticScrollFeaturedHandler = null;
  private Handler                 mAutomaticPlayBarHandler = null;
  /**
   * True while the player bar is hidden because of scrolling. The scroll listener and the
   * 2.5-second redisplay timer read it and clear it.
   */
  private boolean                 mAudioBarAutomaticallyHidden = false;
  private View                    mScrollFeaturedCoverFlowLeft;
  private View                    mScrollFeaturedCoverFlowRight;
  private TextView                mScrollFeaturedCoverFlowLeftArrow;
  private TextView                mScrollFeaturedCoverFlowRightArrow;

  /**
   * Values from the fragment arguments. loadPayload keeps earlier values when an argument is
   * missing.
   */
  private StationFeedStartSource  mSource      = null;
  private String                  mStationTitle = null;
  private String                  mStationCode  = null;
  private String                  mPlaylistCode = null;
  private String                  mClipList     = null;
  private String                  mClipShareId  = null;

  /**
   * mStreamAutoStart asks for one automatic streaming click after the first clip stream result;
   * mStreamAlreadyAutoStarted keeps it to one click.
   */
  private boolean                  mStreamAutoStart   = false;
  private boolean                  mStreamAlreadyAutoStarted   = false;
  private boolean   							 mOnlyNowPlaying		= false;
  private boolean   							mStreaming 						= false;
  /**
   * Saved in onDisable and written back to LocalModel by refreshFeed, so a re-enabled feed gets
   * back the streams it had.
   */
  private String    							mPrimaryStreamingStationCode   = null;
  private String    							mSecondaryStreamingStationCode = null;

  /**
   * Runs onScrollChanged once, after the first layout pass, so the sections are placed before any
   * scroll happens, and then removes itself so later layouts do not run it again.
   */
  private ViewTreeObserver.OnGlobalLayoutListener mFeedOnGlobalLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener()
  {
    @SuppressLint("NewApi")
    @Override
    public void onGlobalLayout()
    {
      try {General.Log.v();} catch (Exception e) {}
      onScrollChanged();
      // Takes the observer from whichever view configurePlaylist or configurePlayGrid registered
      // the listener on.
      ViewTreeObserver observer = (isGridViewEnabled()) ? mPlaylistGridView.getViewTreeObserver() : mPlaylistListView.getViewTreeObserver();
      // removeOnGlobalLayoutListener exists only from API 16; the older, deprecated name covers
      // earlier devices.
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

  /**
   * Handles scrolling of the list and the grid. It collects impressions when the visible window
   * changes, hides or shows the player bar by scroll direction, and moves the sections.
   */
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

      // Impressions are gathered on a background task and only when the first visible row, the
      // visible count or the total count has changed. Grid impressions are not collected here.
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
        // Scrolling up means the first visible row moved up, or it stayed the same while fewer
        // rows are visible.
        if (mAudioBarAutomaticallyHidden && ((mPriorFirstVisibleItem > firstVisibleItem) || (mPriorFirstVisibleItem == firstVisibleItem && mPriorVisibleItemCount > visibleItemCount)))
        {
          restoreAudioPlayerBar();
          mAudioBarAutomaticallyHidden = false;
        }
        else
        {
          // Scrolling down means the first visible row moved down, or more rows became visible
          // while the old window did not already show everything.
          if (!mAudioBarAutomaticallyHidden && ((mPriorFirstVisibleItem < firstVisibleItem) || (mPriorFirstVisibleItem == firstVisibleItem && mPriorVisibleItemCount < visibleItemCount && mPriorVisibleItemCount != mPriorTotalItemCount)))
          {
            hideAudioPlayerBar();
            mAudioBarAutomaticallyHidden = true;
          }
        }
      }

      // Restart the timer if the user interacts with the screen
      cancelRedisplayPlayerBar();
      // The timer is cancelled and restarted on every scroll event, so a hidden bar comes back 2.5
      // seconds after the last scroll event.
      if (mAudioBarAutomaticallyHidden) automaticallyRedisplayPlayerBar();

      // Stored only after the comparisons above, because they need the values from the previous
      // event.
      mPriorFirstVisibleItem  = firstVisibleItem;
      mPriorVisibleItemCount  = visibleItemCount;
      mPriorTotalItemCount    = totalItemCount;
      onScrollChanged();
    }
  };

  /**
   * Handles a tap on a feed row. It marks the cell busy, then runs the chit's external behavior,
   * its custom URL command, and unless "skip-materialize" is true a clip materialize request. The
   * result arrives in onClipMaterializePostResult.
   */
  private AdapterView.OnItemClickListener mFeedOnItemClickListener = new AdapterView.OnItemClickListener()
  {
    @Override
    public void onItemClick(AdapterView<?> adapterView, View feedStreamCell, int position, long id)
    {
      try {General.Log.v();} catch (Exception e) {}
      // Position 0 is the header row, so taps on it do nothing.
      if (position > 0)
      {
        FeedStreamJSONObject feedStreamJSONObject = null;
        if (isGridViewEnabled())
        {
          ((FeedStreamGridViewCell) feedStreamCell).showProgress(true);
          // The grid path subtracts two and the list path one before indexing its adapter; for
          // example, grid position 3 reads adapter item 1.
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
        // The external behavior does not end the handler; the custom URL and the materialize steps
        // below still run for the same chit.
        if (Boolean.valueOf(General.getText(feedStreamJSONObject, "on-click-external-behavior", "false")))
        {
          getMainActivity().onClickExternalClip(feedStreamJSONObject);
        }
        String customURL = General.getText(feedStreamJSONObject, "on-click-custom-url");
        String customURLCommand = Network.parseURLCommand(customURL);
        // A command containing "open-internal-site" wins over "open-external-site". Any other
        // command, or no URL, opens no site.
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
          // The clip ID is looked up only when the chit has no custom URL.
          boolean lookupClipID = (customURL == null || customURL.isEmpty());
          // While PIN playback runs, the feed station code is used; otherwise
          // getClipStreamStationCode picks it. The position goes as a string of the raw click
          // position.
          clipMaterialize(FeedFragment.this, lookupClipID, clipID, String.valueOf(""), isPINStarted() ? LocalModel.getFeedStationCode() : getClipStreamStationCode(), customURL, FeedFragment.SECTION_GENERAL_FEED.toUpperCase(), String.valueOf(position));
        }
      }
    }
  };

  /**
   * Registered only on the grid. Long-pressing a song opens its lyrics, and returning true
   * consumes the press so no normal click follows. Positions below 2 and non-song entries return
   * false.
   */
  private AdapterView.OnItemLongClickListener mFeedOnItemLongClickListener = new AdapterView.OnItemLongClickListener()
  {
    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id)
    {
      if (position < 2) return false;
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

  /**
   * Runs when the busy dialog closes, whether it timed out, was cancelled or was hidden. It clears
   * the row highlight and redraws the adapters; the basic layouts have no lists, so they only get
   * the progress bar reset.
   */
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

  /**
   * Factory that attaches the arguments the load methods read: type, title, station, layout,
   * colours, auto_start and the rest.
   */
  public static FeedFragment create(Bundle args)
  {
    try {General.Log.v();} catch (Exception e) {}
    FeedFragment fragment = new FeedFragment();
    fragment.setArguments(args);
    return fragment;
  }

  /**
   * loadFeedConfiguration has to run before anything calls isArtistFeed. configureHeader, reached
   * through initializeControls, picks the artist or the plain header from that flag.
   */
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

  /**
   * Enabling starts from here on the first display; later enables come through the base class
   * calling onEnable.
   */
  @Override
  public void onViewCreated(View view, Bundle savedInstanceState)
  {
    super.onViewCreated(view, savedInstanceState);
    try {General.Log.v();} catch (Exception e) {}

    onEnable();
  }

  /**
   * The progress bar is null until the themed controls exist, so it is checked before it is
   * hidden. The busy view is hidden too, which makes a materialize result arriving later skip its
   * work.
   */
  @Override
  public boolean onBackPressed(boolean systemCall)
  {
    try {General.Log.v();} catch (Exception e) {}

    BusyView.Hide();
    if (mNowPlayingProgressBar != null)
      mNowPlayingProgressBar.setVisibility(View.INVISIBLE);

    return super.onBackPressed(systemCall);
  }

  /**
   * Restores the player bar, re-reads the payload and clears any leftover row selection. The first
   * call then loads the sponsored splash, which leads to onEnabled; later calls only run
   * configure.
   */
  @Override
  public void onEnable()
  {
    try {General.Log.v();} catch (Exception e) {}

    restoreAudioPlayerBar();
    loadPayload();
    // The adapters exist only after initializeThemedControls, and the basic layouts have none, so
    // selection is cleared only in that case.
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
      // This branch runs only while the flag is false, so the toggle sets it to true.
      mAlreadyEnabled = !mAlreadyEnabled;
      loadSponsoredSplash();
    }
  }

  /**
   * Starts the feed load. If the theme is not yet initialized, onThemeInitialized is not called
   * here; it runs only when initializeThemedControls posts it after reading the station JSON.
   */
  public void onEnabled()
  {
    try {General.Log.v();} catch (Exception e) {}

    refreshFeed();
    if (mThemeInitialized)
    {
      onThemeInitialized();
    }
  }

  /**
   * Second stage of enabling, run once the themed views exist. It sets the radio and streaming
   * buttons, starts the connectivity and preference monitors, reports the feed start, schedules
   * any shared clip and tells the activity the feed is enabled.
   */
  public void onThemeInitialized()
  {
    try {General.Log.v();} catch (Exception e) {}

		// Only station feeds get the radio button; artist feeds also skip the streaming button.
		if (!isArtistFeed() && !isPersonalityFeed())
			configureRadioButton();

		if (!isArtistFeed())
			configureStreamingButton();

    setStreamSwitchState();
    startMonitoringNetworkConnectivity();
    startMonitoringAppPreferences();

    // The start event is reported only when a source came in the arguments. The station code
    // argument wins over the current feed station code.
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

  /**
   * Waits 1500 ms and then asks the activity to open the shared clip, at most once per instance.
   */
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

  /**
   * Undoes onEnable. It stops polling and the monitors and the featured auto-scroll, and reports
   * the feed stop. It then saves the current LocalModel station codes into fields so refreshFeed
   * can restore them on the next enable.
   */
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
      // Called for its side effect of clearing mAudioBarAutomaticallyHidden; the returned value is
      // ignored.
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

      // When mPlaylistCode was set, refreshFeed stored it as the feed station code, so
      // mStationCode takes that value here.
      mStationCode = LocalModel.getFeedStationCode();
      mPrimaryStreamingStationCode = LocalModel.getPrimaryStreamingStationCode();
      mSecondaryStreamingStationCode = LocalModel.getSecondaryStreamingStationCode();
      // Station feeds record their code as the artist station code; artist and DJ feeds leave it
      // unchanged.
      if (!isArtistFeed() && !isPersonalityFeed())
        LocalModel.setArtistStationCode(mStationCode);
      // The grid's more menu is closed without animation so the next enable starts with the grid
      // showing.
      if (isGridViewEnabled()) closeMoreToggle(false);
      mAlreadyEnabled = false;
    }
  }

  /**
   * Only the basic featured layout reacts. Its cover flow is pinned to the bottom and lifted by 50
   * density units while the player bar is visible; at density 2.0 that is a 100-pixel bottom
   * margin.
   */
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

  /**
   * Clears the auto-hidden flag so the scroll listener and the redisplay timer stop treating the
   * bar as hidden, and always returns true.
   */
  @Override
  public boolean canShowAudioPlayerBar()
  {
    try {General.Log.v();} catch (Exception e) {}
    mAudioBarAutomaticallyHidden = false;
    return true;
  }

  /**
   * Shows a sponsored splash when the app enables sponsored pages and the arguments carry a
   * "sponsoredURL". The image download reports to onShouldImageBeShown, which calls onEnabled
   * itself, so this method returns without calling it. In every other case onEnabled runs right
   * away.
   */
  private void loadSponsoredSplash()
  {
    try {General.Log.v();} catch (Exception e1) {}

    // The setting is read as text, with "false" as the default, and then parsed.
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
            // "sponsoredTime" is in seconds; 750 ms is added for the fade. For example, "2.5"
            // gives 2500 + 750 = 3250 ms, and text that cannot be parsed gives 1750 ms.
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

  /**
   * Reads only the feed type and title. It runs from onCreateView, before any view is configured,
   * because the header choice depends on the type.
   */
  private void loadFeedConfiguration()
  {
    try {General.Log.v();} catch (Exception e) {}

    Bundle bundle = getArguments();
    if (bundle != null)
    {
      String type = bundle.getString("type");
      if (type != null && !type.isEmpty())
      {
        // Upper-casing makes "artist" and "dj" match too. A type other than these two clears both
        // flags.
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

  /**
   * Copies each payload argument into its field only when it is present and not empty, so values
   * set earlier survive a later enable without them. The theme arguments are read only until the
   * theme is initialized.
   */
  private void loadPayload() {
    try { General.Log.v(); }
    catch (Exception ex) { }

    Bundle extras = getArguments();
    if (extras != null) {
      StationFeedStartSource source = (StationFeedStartSource)(extras.getSerializable("source"));
      if (source != null) {
        mSource = source;
      }
      String station = extras.getString("station");
      if (station != null) {
        mStationCode = station;
      }
      String playlistShared = extras.getString("clip_share_id");
      if (playlistShared != null) {
        mClipShareId = playlistShared;
      }
      String streamAutoStart = extras.getString("auto_start");
      if (streamAutoStart != null && !streamAutoStart.isEmpty()) {
        mStreamAutoStart = Boolean.valueOf(streamAutoStart);
      }
      String onlyNowPlaying = extras.getString("only_now_playing");
      if (onlyNowPlaying != null && !onlyNowPlaying.isEmpty()) {
        mOnlyNowPlaying = Boolean.valueOf(onlyNowPlaying);
      }
      String streaming = extras.getString("streaming");
      if (streaming != null && !streaming.isEmpty()) {
        mStreaming = Boolean.valueOf(streaming);
      }

      String playlistCode = extras.getString("playlist_feed_code");
      if (playlistCode != null && !playlistCode.isEmpty()) {
        mPlaylistCode    = playlistCode;
      }

      // With a "layout" argument the themed controls are built right away from the argument
      // colours. Without one, initializeThemedControls runs later from refreshView, getClipStream
      // or onFeedResult and reads the layout from the station JSON.
      if (!mThemeInitialized) {
        mThemeLayout = extras.getString("layout");
        if (mThemeLayout != null) {
          try { mThemeTiledLayout = Boolean.valueOf(mThemeLayout.equals("tiled")); } catch (Exception ex) { mThemeTiledLayout = false; }
          try { mThemeBasicLayout = Boolean.valueOf(mThemeLayout.equals("basic")); } catch (Exception ex) { mThemeBasicLayout = false; }
          try { mThemeBasicFeaturedLayout = Boolean.valueOf(mThemeLayout.equals("basic_featured")); } catch (Exception ex) { mThemeBasicFeaturedLayout = false; }
          String themeColor = extras.getString("themeColor");
          if (themeColor != null && !themeColor.isEmpty()) {
            mThemeColor = themeColor;
          }
          String themeBGColor = extras.getString("themeBackgroundColor");
          if (themeBGColor != null && !themeBGColor.isEmpty()) {
            mThemeBGColor = themeBGColor;
          }

          initializeThemedControls();
        }
      }
    }

    if (mSource != null) {
      // The menu station code is updated for web-launch apps, and for any start source other than
      // the feed itself.
      if (LocalModel.getMAMSIsWebLaunchApp() || mSource != StationFeedStartSource.START_SOURCE_FEED) {
        if (mStationCode == null) {
          LocalModel.setFeedMenuStationCode(LocalModel.getFeedStationCode());
        }
        else {
          LocalModel.setFeedMenuStationCode(mStationCode);
        }
      }
    }

    // A feed with no station code clears all three streaming codes before configure runs.
    if (mStationCode == null) {
      // Clear streaming station codes
      LocalModel.setPrimaryStreamingStationCode(null);
      LocalModel.setSecondaryStreamingStationCode(null);
      LocalModel.setAdHocStreamingStationCode(null);

      configure();
    }
  }

  private void initializeControls(LayoutInflater inflater) {
    try { General.Log.v(); }
    catch (Exception ex) { }

    configureHeader(inflater);
  }

  /**
   * Builds the layout-specific views once. When no layout came in the arguments, the layout and
   * colours come from the current station JSON, with "classic" as the default; that matches none
   * of the three flags, so the list layout is used. If the station JSON is null, every flag stays
   * false and the list is used too.
   */
  private void initializeThemedControls() {
    try { General.Log.v(); }
    catch (Exception ex) { }

    if (!mThemeInitialized) {
      if (mThemeLayout == null) {
        JSONObject jsonCurrentStation = resolveCurrentStationJSON();
        if (jsonCurrentStation != null) {
          mThemeLayout = General.getText(jsonCurrentStation, "layout", "classic");
          mThemeTiledLayout = Boolean.valueOf(mThemeLayout.equals("tiled"));
          mThemeBasicLayout = Boolean.valueOf(mThemeLayout.equals("basic"));
          mThemeBasicFeaturedLayout = Boolean.valueOf(mThemeLayout.equals("basic_featured"));
          mThemeColor = General.getText(jsonCurrentStation, "theme_color", mThemeColor);
          mThemeBGColor = General.getText(jsonCurrentStation, "theme_background_color", mThemeBGColor);

          // Posted so onThemeInitialized runs after this method and the configure call below have
          // finished.
          new Handler().post(new Runnable() {
            public void run() {
              onThemeInitialized();
            }
          });
        }
      }

      // configureNowPlaying must run before the layout views. It picks mNowPlayingSectionView and
      // the thumbnail, which the builders below and initializeNowPlayingView use.
      configureNowPlaying();

      if(isBasicViewEnabled() || isBasicFeaturedViewEnabled()){
        initializeNowPlayingView();
        if(isBasicFeaturedViewEnabled()) {
          configureFeaturedCoverFlow(getMainActivity().getLayoutInflater());
        }
      }else{
        if (mThemeTiledLayout) {
          configureFeaturedCoverFlow(getMainActivity().getLayoutInflater());
          configurePlayGrid(getMainActivity().getLayoutInflater());
        } else {
          configureFeatured(getMainActivity().getLayoutInflater());
          configurePlaylist(getMainActivity().getLayoutInflater());
        }
      }

      // The flag flips before configure so that configure's checks of mThemeInitialized see the
      // views as built.
      mThemeInitialized = !mThemeInitialized;

      configure();
    }
  }

  // --------------------------------------------------//
  // Configuration

  @SuppressLint("InflateParams")
  private void configureHeader(LayoutInflater inflater) {
    // Inflated without a parent because configurePlaylist or configurePlayGrid adds it as the
    // first row.
    try { General.Log.v(); }
    catch (Exception ex) { }

    if (isArtistFeed()) {
      mPlaylistHeaderView = inflater.inflate(R.layout.feed_header_artist, null);
    } else {
      mPlaylistHeaderView = inflater.inflate(R.layout.feed_header, null);
    }
  }

    // Sets up the now-playing section: song info, the more menu, lyrics, favorite, radio and streaming buttons.
    private void configureNowPlaying()
    {
        try {General.Log.v();} catch (Exception e) {}

        configureNowPlayingStreams();

        // Shown by the thumbnail, radio and streaming clicks, and hidden again when the busy
        // dialog closes or a result arrives.
        mNowPlayingProgressBar = (ProgressBar) mNowPlayingSectionView.findViewById(R.id.progress_bar);

        // The grid layout shows the song and the artist in their own text fields. Other layouts
        // leave mNowPlayingAlbum and mNowPlayingArtist null; only grid-only handlers read them.
        if (isGridViewEnabled())
        {
            mNowPlayingAlbum = (TextView) mNowPlayingSectionView.findViewById(R.id.album);
            mNowPlayingAlbum.setTypeface(LocalModel.getArtistTypefaceBold());
            mNowPlayingAlbum.setTextSize(20.f);
            mNowPlayingAlbum.setTextColor(getResources().getColor(R.color.color_black));
            mNowPlayingAlbum.setText("");
            mNowPlayingAlbum.setSelected(true);

            mNowPlayingArtist = (TextView) mNowPlayingSectionView.findViewById(R.id.artist);
            mNowPlayingArtist.setTypeface(LocalModel.getArtistTypeface());
            mNowPlayingArtist.setTextSize(18.f);
            mNowPlayingArtist.setTextColor(getResources().getColor(R.color.color_black));
            mNowPlayingArtist.setText("");
            mNowPlayingArtist.setSelected(true);

            mFeedFragmentView.setBackgroundResource(R.color.color_black);
        }

        // Builds the grid's more menu. Each entry starts GONE; openMoreToggle reveals them 300 ms
        // after opening and closeMoreToggle hides them again.
        if (isGridViewEnabled())
        {
            TextView moreStub = (TextView) mNowPlayingSectionView.findViewById(R.id.more_stub);
            moreStub.setTypeface(LocalModel.getClipAppTypeface());
            moreStub.setText(getMainActivity().getResources().getString(R.string.icon_more));
            moreStub.setTextSize(45.f);
            moreStub.setTextColor(getResources().getColor(R.color.color_black));
            moreStub.setVisibility(View.INVISIBLE);

            mMoreToggleView = mFeedFragmentView.findViewById(R.id.more);
            mMoreToggleView.setVisibility(View.VISIBLE);

            ImageView moreBackground = (ImageView) mMoreToggleView.findViewById(R.id.more_background);
            moreBackground.setColorFilter(getResources().getColor(R.color.color_white));
            moreBackground.setAlpha(0.5f);

            mMoreToggle = (TextView) mMoreToggleView.findViewById(R.id.more_toggle);
            mMoreToggle.setTypeface(LocalModel.getClipAppTypeface());
            mMoreToggle.setText(getMainActivity().getResources().getString(R.string.icon_more));
            mMoreToggle.setTextSize(45.f);
            mMoreToggle.setTextColor(getResources().getColor(R.color.color_black));
            mMoreToggle.setOnClickListener(new View.OnClickListener()
            {
                public void onClick(View view)
                {
                    try {General.Log.v();} catch (Exception e) {}

                    try
                    {
                        if (view.isHapticFeedbackEnabled())
                            view.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
                    }
                    catch (Exception e)
                    {
                        try {General.Log.w(e.getMessage());} catch (Exception e2) {}
                    }

                    // Tag 1 on the toggle means open, so each tap switches between the two states.
                    if (moreToggleOpen())
                        closeMoreToggle(true);
                    else
                        openMoreToggle();
                }
            });

            View artistLayout = (View) mMoreToggleView.findViewById(R.id.artist_layout);
            artistLayout.setVisibility(View.GONE);

            TextView artistText = (TextView) artistLayout.findViewById(R.id.artist_text);
            artistText.setTypeface(LocalModel.getTypeface());
            artistText.setTextSize(20.f);
            artistText.setTextColor(getResources().getColor(R.color.color_white));

            mNowPlayingArtistList = (TextView) artistLayout.findViewById(R.id.artist);
            mNowPlayingArtistList.setTypeface(LocalModel.getClipAppTypeface());
            mNowPlayingArtistList.setText(getMainActivity().getResources().getString(R.string.icon_artist_feed));
            mNowPlayingArtistList.setTextSize(45.f);
            mNowPlayingArtistList.setTextColor(getResources().getColor(R.color.color_white));
            artistLayout.setOnClickListener(new View.OnClickListener()
            {
                public void onClick(View view)
                {
                    try {General.Log.v();} catch (Exception e) {}

                    try
                    {
                        if (view.isHapticFeedbackEnabled())
                            view.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
                    }
                    catch (Exception e)
                    {
                        try {General.Log.w(e.getMessage());} catch (Exception e2) {}
                    }

                    // Acts only while the icon is visible, which means the artist entry is
                    // showing.
                    if (mNowPlayingArtistList.getVisibility() == View.VISIBLE)
                        getMainActivity().displayArtistListFragment(new Bundle());
                }
            });

            View onAirLayout = (View) mMoreToggleView.findViewById(R.id.on_air_layout);
            onAirLayout.setVisibility(View.GONE);

            TextView onAirText = (TextView) onAirLayout.findViewById(R.id.on_air_text);
            onAirText.setTypeface(LocalModel.getTypeface());
            onAirText.setTextSize(20.f);
            onAirText.setTextColor(getResources().getColor(R.color.color_white));

            mNowPlayingOnAir = (TextView) onAirLayout.findViewById(R.id.on_air);
            mNowPlayingOnAir.setTypeface(LocalModel.getClipAppTypeface());
            mNowPlayingOnAir.setText(getMainActivity().getResources().getString(R.string.icon_dj_feed_3));
            mNowPlayingOnAir.setTextSize(45.f);
            mNowPlayingOnAir.setTextColor(getResources().getColor(R.color.color_white));
            onAirLayout.setOnClickListener(new View.OnClickListener()
            {
                public void onClick(View view)
                {
                    try {General.Log.v();} catch (Exception e) {}

                    try
                    {
                        if (view.isHapticFeedbackEnabled())
                            view.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
                    }
                    catch (Exception e)
                    {
                        try {General.Log.w(e.getMessage());} catch (Exception e2) {}
                    }

                    // Opens the schedule and then closes the menu without animation.
                    if (mNowPlayingOnAir.getVisibility() == View.VISIBLE)
                    {
                        getMainActivity().displayOnAirSchedule();

                        closeMoreToggle(false);
                    }
                }
            });

            View myStationsLayout = (View) mMoreToggleView.findViewById(R.id.my_stations_layout);
            myStationsLayout.setVisibility(View.GONE);

            TextView myStationsText = (TextView) myStationsLayout.findViewById(R.id.my_stations_text);
            myStationsText.setTypeface(LocalModel.getTypeface());
            myStationsText.setTextSize(20.f);
            myStationsText.setTextColor(getResources().getColor(R.color.color_white));

            TextView myStations = (TextView) myStationsLayout.findViewById(R.id.my_stations);
            myStations.setTypeface(LocalModel.getClipAppTypeface());
            myStations.setText(getMainActivity().getResources().getString(R.string.icon_browse_stations));
            myStations.setTextSize(45.f);
            myStations.setTextColor(getResources().getColor(R.color.color_white));
            myStationsLayout.setOnClickListener(new View.OnClickListener()
            {
                public void onClick(View view)
                {
                    try {General.Log.v();} catch (Exception e) {}

                    try
                    {
                        if (view.isHapticFeedbackEnabled())
                            view.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
                    }
                    catch (Exception e)
                    {
                        try {General.Log.w(e.getMessage());} catch (Exception e2) {}
                    }

                    // The "my stations" entry sends a back press to the activity instead of
                    // opening a screen.
                    getMainActivity().onBackPressed();
                }
            });

            View myBookmarksLayout = (View) mMoreToggleView.findViewById(R.id.my_bookmarks_layout);
            myBookmarksLayout.setVisibility(View.GONE);

            TextView myBookmarksText = (TextView) myBookmarksLayout.findViewById(R.id.my_bookmarks_text);
            myBookmarksText.setTypeface(LocalModel.getTypeface());
            myBookmarksText.setTextSize(20.f);
            myBookmarksText.setTextColor(getResources().getColor(R.color.color_white));

            TextView myBookmarks = (TextView) myBookmarksLayout.findViewById(R.id.my_bookmarks);
            myBookmarks.setTypeface(LocalModel.getClipAppTypeface());
            myBookmarks.setText(getMainActivity().getResources().getString(R.string.icon_bookmark));
            myBookmarks.setTextSize(45.f);
            myBookmarks.setTextColor(getResources().getColor(R.color.color_white));
            myBookmarksLayout.setOnClickListener(new View.OnClickListener()
            {
                public void onClick(View view)
                {
                    try {General.Log.v();} catch (Exception e) {}

                    try
                    {
                        if (view.isHapticFeedbackEnabled())
                            view.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
                    }
                    catch (Exception e)
                    {
                        try {General.Log.w(e.getMessage());} catch (Exception e2) {}
                    }

                    getMainActivity().displayClipFragment();
                }
            });
        }

        if (isGridViewEnabled())
        {
            mNowPlayingLyrics = (TextView) mNowPlayingSectionView.findViewById(R.id.lyrics);
            mNowPlayingLyrics.setTypeface(LocalModel.getClipAppTypeface());
            mNowPlayingLyrics.setText(getMainActivity().getResources().getString(R.string.icon_lyrics));
            mNowPlayingLyrics.setTextSize(45.f);
            mNowPlayingLyrics.setTextColor(getResources().getColor(R.color.color_black));
            // This block runs only in the grid layout, so the icon starts GONE.
            // refreshNowPlayingLyricsState shows it while the menu is open.
            mNowPlayingLyrics.setVisibility(isGridViewEnabled() ? View.GONE : View.INVISIBLE);
            mNowPlayingLyrics.setOnClickListener(new View.OnClickListener()
            {
                public void onClick(View view)
                {
                    try {General.Log.v();} catch (Exception e) {}

                    try
                    {
                        if (view.isHapticFeedbackEnabled())
                            view.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
                    }
                    catch (Exception e)
                    {
                        try {General.Log.w(e.getMessage());} catch (Exception e2) {}
                    }

                    // The bundle carries the now-playing clip and the song and artist text from
                    // the grid's album and artist fields.
                    if (mNowPlayingLyrics.getVisibility() == View.VISIBLE)
                    {
                        Bundle bundle = new Bundle();
                        bundle.putBoolean("available", mNowPlayingLyricsAvailable);
                        bundle.putString("clipID", mNowPlayingStuntClipID);
                        bundle.putString("station", LocalModel.getFeedStationCode());
                        bundle.putString("song", (String) mNowPlayingAlbum.getText());
                        bundle.putString("artist", (String) mNowPlayingArtist.getText());

                        getMainActivity().displayLyricsFragment(bundle);
                    }
                }
            });
        }

        // The plain list layout puts the artist-list icon in the now-playing section, hidden until
        // configureArtistList decides from the station JSON.
        if (!isArtistFeed() && !isGridViewEnabled() && !isBasicViewEnabled() && !isBasicFeaturedViewEnabled())
        {
            mNowPlayingArtistList = (TextView) mNowPlayingSectionView.findViewById(R.id.artist);
            mNowPlayingArtistList.setTypeface(LocalModel.getClipAppTypeface());
            mNowPlayingArtistList.setText(getMainActivity().getResources().getString(R.string.icon_artist_feed));
            mNowPlayingArtistList.setTextSize(45.f);
            mNowPlayingArtistList.setTextColor(Color.parseColor(getMainActivity().getResources().getString(getMainActivity().isRadioSupported() ? R.color.color_gray : R.color.color_light_gray)));
            mNowPlayingArtistList.setVisibility(View.INVISIBLE);
            mNowPlayingArtistList.setOnClickListener(new View.OnClickListener()
            {
                public void onClick(View view)
                {
                    try {General.Log.v();} catch (Exception e) {}

                    // Disabled on the first tap so repeated taps do not open the list twice;
                    // configureArtistList enables it again.
                    mNowPlayingArtistList.setEnabled(false);

                    try
                    {
                        if (view.isHapticFeedbackEnabled())
                            view.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
                    }
                    catch (Exception e)
                    {
                        try {General.Log.w(e.getMessage());} catch (Exception e2) {}
                    }

                    if (mNowPlayingArtistList.getVisibility() == View.VISIBLE)
                        getMainActivity().displayArtistListFragment(new Bundle());
                }
            });
        }

        // The favorite control exists in every non-artist, non-basic layout. Its tag holds the
        // thumb state set by setNowPlayingThumbState: 1 for thumbs up, 0 for down.
        if (!isArtistFeed() && !isBasicViewEnabled() && !isBasicFeaturedViewEnabled())
        {
            TextView nowPlayingFavoriteStub = (TextView) mNowPlayingSectionView.findViewById(R.id.stub);
            if (nowPlayingFavoriteStub != null)
            {
                nowPlayingFavoriteStub.setTypeface(LocalModel.getClipAppTypeface());
                nowPlayingFavoriteStub.setText(getMainActivity().getResources().getString(R.string.icon_favorite_off));
                nowPlayingFavoriteStub.setTextSize(40.f);
            }

            mNowPlayingFavorite = (TextView) mNowPlayingSectionView.findViewById(R.id.favorite);
            mNowPlayingFavorite.setTypeface(LocalModel.getClipAppTypeface());
            mNowPlayingFavorite.setText(getMainActivity().getResources().getString(R.string.icon_favorite_off));
            mNowPlayingFavorite.setTextSize(40.f);
            mNowPlayingFavorite.setTextColor(getResources().getColor(R.color.color_black));
            // Hidden until refreshNowPlayingThumbState finds a song playing. The grid uses GONE so
            // the hidden icon takes no room.
            mNowPlayingFavorite.setVisibility(isGridViewEnabled() ? View.GONE : View.INVISIBLE);
            mNowPlayingFavorite.setOnClickListener(new View.OnClickListener()
            {
                public void onClick(View view)
                {
                    try {General.Log.v();} catch (Exception e) {}

                    try
                    {
                        if (view.isHapticFeedbackEnabled())
                            view.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
                    }
                    catch (Exception e)
                    {
                        try {General.Log.w(e.getMessage());} catch (Exception e2) {}
                    }

                    // A non-zero tag marks the song as a favorite, so a click toggles it off.
                    if (mNowPlayingFavorite.getVisibility() == View.VISIBLE  && mNowPlayingStuntClipID != null)
                    {
                        // The post goes through nowPlayingThumbs; the new state comes back in
                        // onNowPlayingThumbsPostResult, which updates the icon.
                        if (mNowPlayingFavorite.getTag() == null || ((Integer) mNowPlayingFavorite.getTag()) == 0)
                            nowPlayingThumbs(FeedFragment.this, mNowPlayingStuntClipID, getClipStreamStationCode(), "thumbs_up");
                        else
                            nowPlayingThumbs(FeedFragment.this, mNowPlayingStuntClipID, getClipStreamStationCode(), "thumbs_down");
                    }
                }
            });
        }

        if (!isArtistFeed())
        {
            // Tapping the now-playing thumbnail materializes the current now-playing clip together
            // with its entourage IDs, always with clip lookup, in the "NOW PLAYING" section at
            // position "1".
            mNowPlayingThumbnail.setOnClickListener(new View.OnClickListener()
            {
                public void onClick(View view)
                {
                    try {General.Log.v();} catch (Exception e) {}

                    BusyView.Show(getMainActivity(), mBusyViewOnDismissListener);

                    mNowPlayingProgressBar.setVisibility(View.VISIBLE);

                    try
                    {
                        if (view.isHapticFeedbackEnabled())
                        {
                            // A longer haptic pulse marks a clip that carries entourage clips.
                            if ((mNowPlayingEntourageStuntClipIDs != null) && (mNowPlayingEntourageStuntClipIDs.size() > 0))
                                view.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
                            else
                                view.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
                        }
                    }
                    catch (Exception e)
                    {
                        try {General.Log.w(e.getMessage());} catch (Exception e2) {}
                    }

                    // Comma-separated list of the entourage clip IDs
                    StringBuilder entourageStuntClipIDs = new StringBuilder();
                    if (mNowPlayingEntourageStuntClipIDs != null)
                    {
                        // For example, IDs "a" and "b" join to "a,b"; with no IDs the argument is
                        // empty text.
                        for (String entourageStuntClipID : mNowPlayingEntourageStuntClipIDs)
                        {
                            if (entourageStuntClipIDs.length() > 0)
                                entourageStuntClipIDs.append(",");

                            entourageStuntClipIDs.append(entourageStuntClipID);
                        }
                    }

                    clipMaterialize(FeedFragment.this, true, mNowPlayingStuntClipID, entourageStuntClipIDs.toString(), isPINStarted() ? LocalModel.getFeedStationCode() : getClipStreamStationCode(), String.valueOf(""), "Now Playing".toUpperCase(), String.valueOf(1));
                }
            });

            if (isGridViewEnabled())
            {
                // On the grid a long press opens lyrics for songs; it returns false for other
                // clips so the press is not consumed.
                mNowPlayingThumbnail.setOnLongClickListener(new View.OnLongClickListener()
                {
                    public boolean onLongClick(View view)
                    {
                        boolean result = false;

                        try {General.Log.v();} catch (Exception e) {}

                        try
                        {
                            if (view.isHapticFeedbackEnabled())
                            {
                                if ((mNowPlayingEntourageStuntClipIDs != null) && (mNowPlayingEntourageStuntClipIDs.size() > 0))
                                    view.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
                                else
                                    view.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
                            }
                        }
                        catch (Exception e)
                        {
                            try {General.Log.w(e.getMessage());} catch (Exception e2) {}
                        }

                        // Only songs open the lyrics screen on a long click
                        if (mNowPlayingSongType)
                        {
                            Bundle bundle = new Bundle();
                            bundle.putBoolean("available", mNowPlayingLyricsAvailable);
                            bundle.putString("clipID", mNowPlayingStuntClipID);
                            bundle.putString("station", LocalModel.getFeedStationCode());
                            bundle.putString("song", (String) mNowPlayingAlbum.getText());
                            bundle.putString("artist", (String) mNowPlayingArtist.getText());

                            getMainActivity().displayLyricsFragment(bundle);

                            result = true;
                        }

                        return result;
                    }
                });
            }

            // The free banner and promotion star exist only outside the basic layouts.
            // refreshNowPlayingView shows them per chit.
            if (!isBasicViewEnabled() && !isBasicFeaturedViewEnabled())
            {
                mNowPlayingFreeBanner = (ImageView) mNowPlayingSectionView.findViewById(R.id.free_banner);
                mNowPlayingFreeBanner.setVisibility(View.INVISIBLE);

                mNowPlayingPromotion = (ImageView) mNowPlayingSectionView.findViewById(R.id.promo_star);
                mNowPlayingPromotion.setVisibility(View.INVISIBLE);
            }
        }

        // The radio control starts GONE even where it exists; configureRadio makes it visible when
        // the station's market lies near the device.
        mNowPlayingRadio = (TextView) mNowPlayingSectionView.findViewById(R.id.radio);
        if (mNowPlayingRadio != null)
            mNowPlayingRadio.setVisibility(View.GONE);

        // Only station feeds on radio-capable devices set up the radio control. Any exception
        // inside, including a layout without a radio view, skips the rest of the setup.
        if (!isArtistFeed() && !isPersonalityFeed() && getMainActivity().isRadioSupported())
        {
            try
            {
                mNowPlayingRadio.setTypeface(LocalModel.getClipAppTypeface());
                configureRadioButton();

                if (isGridViewEnabled())
                {
                    mNowPlayingRadio.setTextSize(50.f);

                    ((ViewGroup.MarginLayoutParams) mNowPlayingRadio.getLayoutParams()).setMargins(-20,0,0,0);
                }
                else
                    mNowPlayingRadio.setTextSize(55.f);

                mNowPlayingRadio.setOnClickListener(new View.OnClickListener()
                {
                    public void onClick(View view)
                    {
                        try {General.Log.v();} catch (Exception e) {}

                        BusyView.Show(getMainActivity(), true, mBusyViewOnDismissListener);

                        // The progress bar shows only when the tap is going to start this
                        // station's radio.
                        if (!isStationRadioPlaying())
                            mNowPlayingProgressBar.setVisibility(View.VISIBLE);

                        if (view.isHapticFeedbackEnabled())
                            view.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);

                        // Switch the radio to this station first, then press the button once it has settled
                        if (getMainActivity().isRadioPoweredOn() && !isStationRadioPlaying())
                        {
                            getMainActivity().onRadioButtonPressed(0);

                            // Waits 1000 ms after switching before pressRadioButton runs, then
                            // hides the busy view and the progress bar.
                            new Handler().postDelayed(new Runnable()
                            {
                                public void run()
                                {
                                    pressRadioButton();
                                    BusyView.Hide();
                                    mNowPlayingProgressBar.setVisibility(View.INVISIBLE);
                                }
                            }, 1000);
                        }
                        else
                        {
                            pressRadioButton();
                            BusyView.Hide();
                            mNowPlayingProgressBar.setVisibility(View.INVISIBLE);
                        }
                    }
                });
            }
            catch (Exception e)
            {
            }
        }

        // The streaming control starts INVISIBLE. configureStreamingPlayer shows it once the
        // streaming station has a "stream_url".
        if (!isArtistFeed())
        {
            mNowPlayingStreaming = (TextView) mNowPlayingSectionView.findViewById(R.id.stream);
            mNowPlayingStreaming.setTypeface(LocalModel.getClipAppTypeface());
            configureStreamingButton();
            setStreamSwitchState();

            if (getMainActivity().isRadioSupported())
            {
                // On the grid with radio support the favorite and lyrics margins change too; both
                // views exist only in this layout.
                if (isGridViewEnabled())
                {
                    mNowPlayingStreaming.setTextSize(50.f);
                    ((ViewGroup.MarginLayoutParams) mNowPlayingStreaming.getLayoutParams()).setMargins(-20,0,0,0);

                    ((ViewGroup.MarginLayoutParams) mNowPlayingFavorite.getLayoutParams()).setMargins(-5, 14, 0, 0);
                    ((ViewGroup.MarginLayoutParams) mNowPlayingLyrics.getLayoutParams()).setMargins(-5, 5, 0, 0);
                }
                else
                {
                    mNowPlayingStreaming.setTextSize(55.f);
                    ((ViewGroup.MarginLayoutParams) mNowPlayingStreaming.getLayoutParams()).setMargins(-2,0,0,0);
                }
            }
            else
            {
                if (!isBasicViewEnabled() && !isBasicFeaturedViewEnabled())
                    mNowPlayingStreaming.setTextSize(50.f);
                else
                    mNowPlayingStreaming.setTextSize(75.f);
                
                ((ViewGroup.MarginLayoutParams) mNowPlayingStreaming.getLayoutParams()).setMargins(0,0,0,0);
            }

            mNowPlayingStreaming.setVisibility(View.INVISIBLE);
            // Toggles the station stream. It shows the busy view, checks the network, and starts
            // or stops through the activity.
            mNowPlayingStreaming.setOnClickListener(new View.OnClickListener()
            {
                public void onClick(View view)
                {
                    try {General.Log.v();} catch (Exception e) {}

                    BusyView.Show(getMainActivity(), true, mBusyViewOnDismissListener);

                    if (!isFragmentStreaming())
                        mNowPlayingProgressBar.setVisibility(View.VISIBLE);

                    if (view.isHapticFeedbackEnabled())
                        view.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);

                    // Offline, the handler falls through and just hides the busy view and the
                    // progress bar.
                    if (getMainActivity().isNetworkConnected())
                    {
                        // Another station is streaming: stop it, then start this one
                        if (isFragmentStreaming() && !isStationStreaming())
                        {
                            if (isGridViewEnabled())
                                mNowPlayingStreaming.setTextColor(getResources().getColor(R.color.color_black));
                            else
                                mNowPlayingStreaming.setTextColor(Color.parseColor(getMainActivity().getResources().getString(getMainActivity().isRadioSupported() ?  R.color.color_gray :  R.color.color_light_gray)));

                            getMainActivity().hideAudioPlayerBarFragment();

                            new Handler().postDelayed(new Runnable()
                            {
                                public void run()
                                {
                                    // The first press stops the other stream. If the activity
                                    // reports success, a second press 250 ms later starts this
                                    // station with the busy view shown again. The outer code then
                                    // falls through and hides the first busy view.
                                    if (getMainActivity().onStreamingButtonPressed(true))
                                    {
                                        new Handler().postDelayed(new Runnable()
                                        {
                                            public void run()
                                            {
                                                BusyView.Show(getMainActivity(), true, mBusyViewOnDismissListener);
                                                mNowPlayingProgressBar.setVisibility(View.VISIBLE);

                                                getMainActivity().onStreamingButtonPressed(true);
                                            }
                                        }, 250);
                                    }
                                }
                            }, 250);
                        }
                        else if (getMainActivity().onStreamingButtonPressed(true))
                        {
                            if (isGridViewEnabled())
                                mNowPlayingStreaming.setTextColor(Color.parseColor(mThemeColor));
                            else
                                mNowPlayingStreaming.setTextColor(Color.parseColor(getMainActivity().getResources().getString(R.color.color_teal)));

                            return;
                        }
                    }

                    BusyView.Hide();
                    mNowPlayingProgressBar.setVisibility(View.INVISIBLE);
                }
            });
        }
    }

    /**
     * Tag 1 means open; a missing tag means the toggle was never opened.
     */
    private boolean moreToggleOpen()
    {
    	try { General.Log.v(); } catch (Exception exception) {}
    	if ((mMoreToggle.getTag() != null) && ((Integer)mMoreToggle.getTag() == 1))
        	return true;
    	return false;
    }

    /**
     * Opens the grid's more menu: it scrolls the grid to the top, hides the cover flow (when it
     * has cells) and the grid, and hides the stream icon. It then refreshes the radio, favorite
     * and lyrics icons, which show while the menu is open, and reveals the menu entries 300 ms
     * later.
     */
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
    		// GONE when the radio icon will show, so it takes the stream icon's place; otherwise
    		// INVISIBLE.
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
    
    /**
     * Closes the more menu: it shows the cover flow and grid again, hides all menu entries,
     * refreshes the radio, streaming, favorite and lyrics icons for the closed state, and rotates
     * the toggle icon only when animate is true.
     */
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

    /**
     * When the radio is on, it calls onRadioButtonPressed(0) and shows the play icon on success.
     * When it is off, it needs a wired headset and tunes to the station's "frequency". Any
     * exception ends the method silently.
     */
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
    		    // Without a wired headset it tunes nothing and shows the antenna-required warning.
    		    if (audioManager.isWiredHeadsetOn())
	    		{
	    			String stationFrequencyText = General.getText(resolveCurrentStationJSON(), "frequency");
	    			if ((stationFrequencyText != null) && !stationFrequencyText.isEmpty())
	    			{
			    		// "frequency" is in MHz and is converted to Hz; for example, "98.5"
			    		// becomes 98500000.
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
    
    /**
     * Chooses one now-playing layout in this order: grid, basic, basic featured, artist, multiple
     * streams, then single stream. Each variant hides the other layouts and sets
     * mNowPlayingSectionView and mNowPlayingThumbnail.
     */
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

    /**
     * Artist feed: only the artist now-playing layout is shown.
     */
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
    
    /**
     * Basic layout: only the basic now-playing section is shown.
     */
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

    /**
     * Basic featured layout: only its own now-playing section is shown; its cover flow is built
     * separately.
     */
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

    /**
     * Grid layout: uses the "nowPlaying" section, which holds the grid-only album, artist, lyrics
     * and more views.
     */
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

    /**
     * Single stream: the radio or non-radio variant is chosen by device radio support. The switch
     * is cleared because this layout has none.
     */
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
    
    /**
     * Two streams: the radio or non-radio double layout, plus a switch that picks the primary or
     * the secondary stream.
     */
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
		// Checked means secondary. For example, if the last stream used for this feed equals the
		// primary code, the switch starts unchecked.
		mSwitchStream.setChecked(!LocalModel.getPrimaryStreamingStationCode().equals(LocalModel.getLastStreamingStationCode(LocalModel.getFeedStationCode())));

    	// When streaming, the stream is stopped and, if that succeeds, pressed again 2500 ms later
    	// so the other stream starts. The label and the per-feed last-stream choice are updated
    	// after 1000 ms in that case, or on the next message otherwise.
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
    
    /**
     * Builds the featured list used by the non-grid list layout. In artist feeds the section is
     * pushed down by a margin chosen from screen height and density.
     */
    private void configureFeatured(LayoutInflater inflater)
    {
    	try { General.Log.v(); } catch (Exception exception) {}
    	
    	mFeedFeaturedViewAdapter = new FeedFeaturedViewAdapter(getActivity(), R.id.featured, this);
		mFeaturedSectionView = (View)mFeedFragmentView.findViewById(R.id.featured_layout);
		mFeaturedSectionView.setVisibility(View.VISIBLE);
		mFeaturedListView = (ListView)mFeedFragmentView.findViewById(R.id.featured);
		if (isArtistFeed())
		{
	    	// Screen-height tiers choose the top margin; for example, a height of 1280 gives 418
	    	// and a height of 2000 gives 627.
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

	            // The featured list has no header, so the adapter index is the click position, and
	            // the reported position is one-based.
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

    /**
     * Builds the horizontal cover flow for the grid and basic featured layouts. The cover flow and
     * both arrows start hidden; onShouldImageBeShown fades the strip in once the first cell's
     * image arrives, and featuredCoverFlowScrollTo shows the arrows.
     */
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
    
    
    /**
     * Each touch restarts the 10-second auto-scroll timer. When the finger lifts or the gesture is
     * cancelled, the strip snaps to the cell under its centre. Returning true on those two events
     * means the scroll view's own handling of the release is skipped.
     */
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
    
    /**
     * Finds the cell whose left-to-right span contains the horizontal centre of the visible area.
     * For example, scrollX 390 and width 720 give centre 750, which matches a cell spanning 600 to
     * 900. It returns -1 when no cell contains the centre.
     */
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
       
    /**
     * Scrolls so the cell is centred: for a cell with left 600 and width 300 in a 720-wide view,
     * scrollX is 600 - (720-300)/2 = 390. It then arms the arrows: the right arrow goes back a
     * cell when index > 0, and the left arrow goes forward when more cells follow.
     */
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

    /**
     * Builds the list for the plain layout: an invisible footer for bottom padding, the header as
     * the first row, then the listeners and the adapter. The header and footer are added before
     * setAdapter, which ListView requires on older platform versions.
     */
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

    /**
     * Grid equivalent of configurePlaylist: a header row, the same scroll and click listeners plus
     * the lyrics long-press, and the theme background colour.
     */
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
    
	/**
	 * Opens a page inside the app. It takes "url" and "title" from the custom URL and appends
	 * app_key, device_id, auth_token (left out for a missing or "guest" token) and api_version.
	 * For example, a url without "?" gets "?app_key=..." and the following parameters joined with
	 * "&". Any exception, such as a missing url, opens nothing.
	 */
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

    /**
     * "browser=yes" (any case) opens the site in the browser without a title; any other value
     * opens it with the "title" argument in the other mode.
     */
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
    
    /**
     * Starts PIN playback for a feed row. Any running stream is stopped first. After 500 ms the
     * activity prepares the PIN; on success the cell flips to audio mode and the row's clip is
     * streamed, and on failure the busy view is hidden.
     */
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
                        // position is one-based here, so position - 1 is the adapter index, unlike
                        // the header-shifted click positions.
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
    
    /**
     * Starts audio when startAudio is true and reports success at once. Otherwise it asks the
     * activity to stop the PIN and shows the busy view only if that stop succeeded.
     */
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
    
    /**
     * Plays the song that comes before lastUniqueID in feed order. The loop remembers the latest
     * song and stops when it reaches lastUniqueID. For example, with songs A, B, C and last C it
     * picks B. With last A nothing is picked and the station stream is started instead; with no
     * match it picks the last song in the feed.
     */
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
			// Now-playing, featured and "now-playing-somewhere" chits are skipped, and only "song"
			// clips count.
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
				// The segment file name identifies a song when present; otherwise its clip ID
				// does.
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
            // A visible cell with the same unique ID is used so its audio view animates. On the
            // grid the cell is found but null is passed; if no cell is visible, playback starts
            // with no cell.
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

    /**
     * Sends playback progress to the visible list cell whose unique ID matches. The grid and lists
     * with one row or fewer are skipped, and child 0 (the header) is never checked.
     */
    @Override
    public void setAudioProgress(String uniqueID, String start, int duration, int progress, String end) {
        try {General.Log.v();} catch (Exception ignore) {}
        try {
            if (isGridViewEnabled()) {
                return;
            }
            if (mFeedListViewAdapter.getCount() <= 1) {
                return;
            }

            int firstItem = 1;
            // A first row partly scrolled above the top is skipped.
            if (mPlaylistListView.getChildAt(firstItem).getTop() < 0) {
                firstItem += 1;
            }
            int lastItem = mPlaylistListView.getChildCount() - 1;
            // When the last child runs past the bottom, the trailing featured padding rows and one
            // more are dropped from the range. For example, with 8 children and 2 featured rows,
            // lastItem goes from 7 to 4.
            if (mPlaylistListView.getChildAt(lastItem).getBottom() + 1  > mPlaylistListView.getHeight()) {
                lastItem = lastItem - mFeedFeaturedViewAdapter.getCount() - 1;
            }

            for (int i = firstItem; i <= lastItem; i += 1) {
                View feedStreamCell = mPlaylistListView.getChildAt(i);
                try {
                    String cellUniqueID;
                    if (feedStreamCell instanceof FeedStreamAudioListViewCell) {
                        cellUniqueID = ((FeedStreamAudioListViewCell)feedStreamCell).getUniqueID();
                    } else {
                        cellUniqueID = ((FeedStreamListViewCell)feedStreamCell).getUniqueID();
                    }
                    if (uniqueID.equals(cellUniqueID)) {
                        ((BaseCell)feedStreamCell).setAudioProgress(start, duration, progress, end);
                        break;
                    }
                } catch (Exception e) {
                    try {General.Log.w(e.getMessage());} catch (Exception ignore) {}
                }
            }
        } catch (Exception e) {
            try {General.Log.w(e.getMessage());} catch (Exception ignore) {}
        }
    }

    /**
     * Moves to the previous cell. Nothing happens at the first cell or when no cell is centred.
     */
    private void scrollFeaturedRight() {
        try {General.Log.v();} catch (Exception ignore) {}
        int featuredCoverFlowCurrentPosition = featureCoverFlowCurrentPosition() - 1;
        if (featuredCoverFlowCurrentPosition >= 0) {
            featuredCoverFlowScrollTo(featuredCoverFlowCurrentPosition);
        }
    }


    /**
     * Moves to the next cell. At the last cell it wraps to the first only when rollover is true,
     * which the auto-scroll uses; arrow taps stop at the end.
     */
    private void scrollFeaturedLeft(boolean rollover) {
        try {General.Log.v();} catch (Exception ignore) {}
        int featuredCoverFlowCurrentPosition = featureCoverFlowCurrentPosition();
        if (featuredCoverFlowCurrentPosition >= 0) {
            if (featuredCoverFlowCurrentPosition +1 >= mFeaturedCoverFlowHorizontalView.getChildCount()) {
                if (rollover) {
                    featuredCoverFlowScrollTo(0);
                }
            } else {
                featuredCoverFlowScrollTo(featuredCoverFlowCurrentPosition + 1);
            }
        }
    }

    /**
     * Creates a new handler and posts one step 10 seconds later. Each step reschedules itself, so
     * the strip keeps advancing until the handler field is cleared.
     */
    private void automaticallyScrollFeaturedLeft() {
        try {General.Log.v();} catch (Exception ignore) {}
        mAutomaticScrollFeaturedHandler = new Handler();
        mAutomaticScrollFeaturedHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                try {General.Log.v();} catch (Exception ignore) {}
                if (mAutomaticScrollFeaturedHandler != null) {
                    scrollFeaturedLeft(true);
                    rescheduleAutomaticallyScrollFeaturedLeft();
                }
            }
        }, 10000);
    }

    /**
     * Clearing the field makes a pending step do nothing when it runs.
     */
    private void cancelAutomaticallScrollFeaturedLeft() {
        try {General.Log.v();} catch (Exception ignore) {}
        if (mAutomaticScrollFeaturedHandler != null) {
            mAutomaticScrollFeaturedHandler.removeMessages(0);
            mAutomaticScrollFeaturedHandler = null;
        }
    }

    private void rescheduleAutomaticallyScrollFeaturedLeft() {
        try {General.Log.v();} catch (Exception ignore) {}
        cancelAutomaticallScrollFeaturedLeft();
        automaticallyScrollFeaturedLeft();
    }

    /**
     * Restores the bar 2.5 seconds later if it is still marked auto-hidden and the handler was not
     * cancelled.
     */
    private void automaticallyRedisplayPlayerBar() {
        try {General.Log.v();} catch (Exception ignore) {}
        mAutomaticPlayBarHandler = new Handler();
        mAutomaticPlayBarHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                try {General.Log.v();} catch (Exception ignore) {}
                if (mAutomaticPlayBarHandler != null) {
                    if (mAudioBarAutomaticallyHidden) {
                        restoreAudioPlayerBar();
                        mAudioBarAutomaticallyHidden = false;
                    }
                }
            }
        }, 2500);
    }

    private void cancelRedisplayPlayerBar() {
        try {General.Log.v();} catch (Exception ignore) {}
        if (mAutomaticPlayBarHandler != null) {
            mAutomaticPlayBarHandler.removeMessages(0);
            mAutomaticPlayBarHandler = null;
        }
    }

    /**
     * Resets the now-playing area to station branding. It picks the station JSON (the
     * switch-selected stream when there are two, the DJ's own station for DJ feeds, else the
     * current station) and shows its "tile_url", or "big_logo_url" in the basic layouts, with a
     * plain colour when there is none. It then hides the song overlays.
     */
    private void initializeNowPlayingView() {
        try {General.Log.v();} catch (Exception ignore) {}
        JSONObject stationJSON = null;
        if (resolveFeedHasMultipleStreams()) {
            if (mSwitchStream != null && mSwitchStream.isChecked()) {
                stationJSON = resolveSecondaryStreamingStationJSON();
            } else {
                stationJSON = resolvePrimaryStreamingStationJSON();
            }
        } else {
            if (isPersonalityFeed()) {
                stationJSON = resolveCurrentStationJSON(mStationCode);
            }
            if (stationJSON == null) {
                stationJSON = resolveCurrentStationJSON();
            }
        }
        String imageURL;
        if (!isBasicViewEnabled() && !isBasicFeaturedViewEnabled()) {
            imageURL = General.getText(stationJSON, "tile_url");
        } else {
            imageURL = General.getText(stationJSON, "big_logo_url");
        }
        if (!TextUtils.isEmpty(imageURL)) {
            LocalModel.getPrivateImageManager().download(imageURL, -1, -1, mNowPlayingThumbnail, null, null);
        } else {
            mNowPlayingThumbnail.setImageResource(isArtistFeed() ? R.color.color_black : R.color.color_white);
        }
        mNowPlayingThumbnail.clearAnimation();
        if (!isArtistFeed() && !isBasicViewEnabled() && !isBasicFeaturedViewEnabled()) {
            mNowPlayingFavorite.setVisibility(isGridViewEnabled() ? View.GONE : View.INVISIBLE);
            mNowPlayingFavorite.clearAnimation();
            mNowPlayingFreeBanner.setVisibility(View.INVISIBLE);
            mNowPlayingFreeBanner.clearAnimation();
            mNowPlayingPromotion.setVisibility(View.INVISIBLE);
            mNowPlayingPromotion.clearAnimation();
            mNowPlayingSubtitle.setText("");
            mNowPlayingSubtitle.setVisibility(View.GONE);
        }
    }

    /**
     * Rebuilds the feed from a clip stream response. It clears the adapters (and the featured
     * views when includeFeatured), sorts each chit into now playing, default now playing, featured
     * or feed, refreshes the now-playing area, then offsets the feed below the featured section by
     * screen-height tiers.
     */
    private void refreshView(String text, boolean includeFeatured) {
        try {General.Log.v();} catch (Exception ignore) {}

        if (!mThemeInitialized) {
            initializeThemedControls();                                                             // @See {FeedFragment}-initializeThemedControls
        }

        if (isGridViewEnabled()) {
            mFeedFragmentView.findViewById(R.id.divider).setVisibility(View.VISIBLE);
            if (includeFeatured) {
                cancelAutomaticallScrollFeaturedLeft();
                mScrollFeaturedCoverFlowRightArrow.setVisibility(View.INVISIBLE);
                mScrollFeaturedCoverFlowLeftArrow.setVisibility(View.INVISIBLE);
                mFeaturedCoverFlowHorizontalView.setVisibility(View.INVISIBLE);
                mFeaturedCoverFlowHorizontalView.removeAllViews();
                mFeaturedCoverFlowScrollView.scrollTo(0, 0);
            }
            mFeedGridViewAdapter.clear();
        } else if (isBasicFeaturedViewEnabled()) {
            if (includeFeatured) {
                cancelAutomaticallScrollFeaturedLeft();
                mScrollFeaturedCoverFlowRightArrow.setVisibility(View.INVISIBLE);
                mScrollFeaturedCoverFlowLeftArrow.setVisibility(View.INVISIBLE);
                mFeaturedCoverFlowHorizontalView.setVisibility(View.INVISIBLE);
                mFeaturedCoverFlowHorizontalView.removeAllViews();
                mFeaturedCoverFlowScrollView.scrollTo(0, 0);
            }
        } else {
            if (includeFeatured){
                mFeedFeaturedViewAdapter.clear();
            }
            mFeedListViewAdapter.clear();
        }

        if (!isBasicFeaturedViewEnabled()) {
            // The entourage list is reused, or created on first use, and emptied for this
            // response; the basic featured layout never uses it.
            mNowPlayingEntourageStuntClipIDs = (mNowPlayingEntourageStuntClipIDs == null ? new ArrayList<String>() : mNowPlayingEntourageStuntClipIDs);
            mNowPlayingEntourageStuntClipIDs.clear();
        }

        int numFeatured = 0;
        if (text != null) {
            try {
                JSONObject songNowPlayingJSON = null;
                JSONObject defaultNowPlayingJSON = null;
                JSONObject promotionNowPlayingJSON = null;
                JSONArray chits = new JSONObject(text).getJSONArray("chits");
                for (int i = 0; i < chits.length(); i += 1) {
                    JSONObject chit = chits.getJSONObject(i);
                    if (chit != null) {
                        boolean isNowPlaying = Boolean.valueOf(General.getText(chit, "now_playing", "false"));
                        boolean isDefaultNowPlaying = Boolean.valueOf(General.getText(chit, "default_now_playing", "false"));
                        boolean isFeatured = Boolean.valueOf(General.getText(chit, "featured", "false"));
                        // Checks run in order: now_playing first, then default_now_playing,
                        // featured, then plain feed. A chit flagged as both now_playing and
                        // featured counts only as now playing.
                        if (isNowPlaying && !isBasicFeaturedViewEnabled()) {
                            // The last song chit wins. The first non-song chit becomes the
                            // promotion, and every non-song ID, including its own, joins the
                            // entourage.
                            if (isSongType(chit)) {
                                songNowPlayingJSON = chit;
                            } else {
                                if (promotionNowPlayingJSON == null) {
                                    promotionNowPlayingJSON = chit;
                                }
                                mNowPlayingEntourageStuntClipIDs.add(General.getText(chit, "clip-id", null));
                            }
                        } else if (isDefaultNowPlaying && !isBasicFeaturedViewEnabled()) {
                            defaultNowPlayingJSON = chit;
                        } else
                        if (isFeatured) {
                            if (includeFeatured) {
                                appendFeaturedView(chit);                                           // @See {FeedFragment}-appendFeaturedView
                            }
                            numFeatured += 1;
                        } else if (!isBasicFeaturedViewEnabled()) {
                            appendFeedView(i, chit);                                                // @See {FeedFragment}-appendFeedView
                        }
                    }
                }
                // The list layout adds one empty row per featured clip; setAudioProgress and
                // collectFeedListImpressions subtract these rows again at the bottom.
                if (!isGridViewEnabled() && !isBasicFeaturedViewEnabled()) {
                    // one empty row per featured clip at the end of the list
                    for (int i = 0; i < numFeatured; i += 1) {
                        appendFeedView(-1, new JSONObject());
                    }
                }
                if (!isBasicFeaturedViewEnabled()) {
                    // Preference order is song, then default, then promotion. The promotion's own
                    // ID is the first entourage entry, so it is removed before display. With none
                    // of them, the view goes back to station branding.
                    if (songNowPlayingJSON != null) {
                        refreshNowPlayingView(songNowPlayingJSON);                                   // @See {FeedFragment}-refreshNowPlayingView
                    } else if (defaultNowPlayingJSON != null) {
                        refreshNowPlayingView(defaultNowPlayingJSON);                                // @See {FeedFragment}-refreshNowPlayingView
                    } else if (promotionNowPlayingJSON != null) {
                        mNowPlayingEntourageStuntClipIDs.remove(0);
                        refreshNowPlayingView(promotionNowPlayingJSON);                              // @See {FeedFragment}-refreshNowPlayingView
                    } else {
                        refreshNowPlayingView(null);                                                // @See {FeedFragment}-refreshNowPlayingView
                    }
                }
            } catch (JSONException e) {
                try {General.Log.w(e.getMessage());} catch (Exception ignore) {}
            }
        }
        // Adapters are not redrawn while the busy dialog shows; the dialog's dismiss listener
        // redraws them.
        if (!isBasicFeaturedViewEnabled() && !BusyView.isShowing()) {
            if (isGridViewEnabled()) {
                mFeedGridViewAdapter.notifyDataSetChanged();
            } else {
                if (includeFeatured) {
                    mFeedFeaturedViewAdapter.notifyDataSetChanged();
                }
                mFeedListViewAdapter.notifyDataSetChanged();
            }
        }
        if (numFeatured > 0) {
            if (isGridViewEnabled()) {
                // The grid tag marks the offset as applied, so the translation and padding are set
                // only once per grid.
                if (mPlaylistGridView.getTag() == null) {
                    mFeaturedSectionCoverFlowView.setVisibility(View.VISIBLE);
                    int Y;
                    // Height tiers choose the offset; for example, a height of 1280 gives Y 260
                    // and bottom padding 270.
                    if (LocalModel.getHeight() <= 888) {
                        Y = 190;
                    } else if (LocalModel.getHeight() <= 1280) {
                        Y = 260;
                    } else if (LocalModel.getHeight() < 2392) {
                        Y = 380;
                    } else if (LocalModel.getDensity() < 4) {
                        Y = 455;
                    } else {
                        Y = 525;
                    }
                    mPlaylistGridView.setTranslationY(mFeaturedSectionCoverFlowView.getTranslationY() + Y);
                    if (LocalModel.getHeight() <= 888) {
                        mPlaylistGridView.setPadding(5, 0, 5, 195);
                    } else if (LocalModel.getHeight() <= 1280) {
                        mPlaylistGridView.setPadding(10, 0, 10, 270);
                    } else if (LocalModel.getHeight() < 2392) {
                        mPlaylistGridView.setPadding(10, 0, 10, 405);
                    } else if (LocalModel.getDensity() < 4) {
                        mPlaylistGridView.setPadding(15, 0, 15, 470);
                    } else {
                        mPlaylistGridView.setPadding(20, 0, 20, 540);
                    }
                    mPlaylistGridView.setTag(1);
                }
                rescheduleAutomaticallyScrollFeaturedLeft();
            } else if (isBasicFeaturedViewEnabled()) {
                audioPlayerBarVisibilityChanged();
                mFeaturedSectionCoverFlowView.setVisibility(View.VISIBLE);
                rescheduleAutomaticallyScrollFeaturedLeft();
            } else {
                float YOffset;
                if (LocalModel.getHeight() <= 888) {
                    YOffset = 100f;
                } else if (LocalModel.getHeight() <= 1280) {
                    YOffset = 130f;
                } else if (LocalModel.getHeight() < 2392) {
                    YOffset = 184f;
                } else if (LocalModel.getDensity() < 4) {
                    YOffset = 235f;
                } else {
                    YOffset = 245f;
                }
                float extraYOffset;
                if (LocalModel.getHeight() <= 888) {
                    extraYOffset = 13f;
                } else if (LocalModel.getHeight() <= 1280) {
                    extraYOffset = 21f;
                } else if (LocalModel.getHeight() < 2392) {
                    extraYOffset = 53f;
                } else if (LocalModel.getDensity() < 4) {
                    extraYOffset = 25f;
                } else {
                    extraYOffset = 72f;
                }
                // For example, at height 1280 with 2 featured clips the list moves 2 × 130 + 21 =
                // 281 below the featured list.
                mPlaylistListView.setTranslationY((mFeaturedListView.getTranslationY() + (numFeatured * YOffset) + extraYOffset));
            }
        } else {
            if (isGridViewEnabled()) {
                mFeaturedSectionCoverFlowView.setVisibility(View.INVISIBLE);
                mPlaylistGridView.setTranslationY(mFeaturedCoverFlowScrollView.getTranslationY());
            } else if (isBasicFeaturedViewEnabled()) {
                mFeaturedSectionCoverFlowView.setVisibility(View.INVISIBLE);
            } else {
                float extraYOffset;
                if (LocalModel.getHeight() <= 888) {
                    extraYOffset = 16f;
                } else if (LocalModel.getHeight() <= 1280) {
                    extraYOffset = 20f;
                } else if (LocalModel.getHeight() < 2392) {
                    extraYOffset = 30f;
                } else {
                    extraYOffset = 36f;
                }
                mPlaylistListView.setTranslationY(mFeaturedListView.getTranslationY() + extraYOffset);
            }
        }
    }

    /**
     * Sets the action-bar title. Artist feeds show the station title or an artist icon. Other
     * feeds show the title argument, or else the current station's name, unless the service is
     * streaming a different station than the feed, in which case the streaming station's name is
     * shown.
     */
    private void resolveNowPlayingTitle() {
        try {General.Log.v();} catch (Exception ignore) {}
        if (mNowPlayingTitle != null && mThemeInitialized) {
            if (isArtistFeed()) {
                if (mStationTitle != null) {
                    mNowPlayingTitle.setTypeface(LocalModel.getArtistTypeface());
                    mNowPlayingTitle.setText(mStationTitle);
                    mNowPlayingTitle.setTextSize(40);
                } else {
                    mNowPlayingTitle.setTypeface(LocalModel.getClipAppTypeface());
                    mNowPlayingTitle.setText(getMainActivity().getResources().getString(R.string.icon_artist_feed));
                    mNowPlayingTitle.setTextSize(35);
                }
            } else {
                if (mThemeTiledLayout) {
                    mNowPlayingTitle.setTypeface(LocalModel.getArtistTypefaceBold());
                    mNowPlayingTitle.setTextColor(Color.parseColor(mThemeColor));
                } else {
                    mNowPlayingTitle.setTypeface(LocalModel.getTypeface());
                }
                if (mStationTitle != null && !mStationTitle.isEmpty()) {
                    mNowPlayingTitle.setText(mStationTitle);
                } else {
                    String stationName;
                    if (!getMainActivity().isServiceStreaming() || (isBasicViewEnabled() || isBasicFeaturedViewEnabled())) {
                        stationName = resolveCurrentStationName();
                    } else {
                        String feedStreamingStationCode = LocalModel.getFeedStationCode();
                        String clipStreamStationCode = getClipStreamStationCode();                  // @See {FeedFragment}-getClipStreamStationCode
                        if (feedStreamingStationCode != null && clipStreamStationCode != null && feedStreamingStationCode.equals(clipStreamStationCode)) {
                            stationName = resolveCurrentStationName();
                        } else {
                            stationName = resolveCurrentStreamingStationName();
                        }
                    }
                    mNowPlayingTitle.setText(stationName);
                }
            }
        }
    }

    /**
     * Applies mNowPlayingFavoriteState: "thumbs_up" sets tag 1 and the on icon (teal outside the
     * grid), "thumbs_down" sets tag 0 and the off icon, and any other value leaves the icon as it
     * was. Exceptions are ignored.
     */
    private void setNowPlayingThumbState() {
        try {General.Log.v();} catch (Exception ignore) {}
        try {
            if (!isGridViewEnabled()) {
                mNowPlayingFavorite.setTextColor(Color.parseColor(getMainActivity().getResources().getString(getMainActivity().isRadioSupported() ? R.color.color_gray : R.color.color_light_gray)));
            }

            if (mNowPlayingFavoriteState != null && !mNowPlayingFavoriteState.isEmpty()) {
                if (mNowPlayingFavoriteState.equalsIgnoreCase("thumbs_up")) {
                    mNowPlayingFavorite.setTag(1);
                    mNowPlayingFavorite.setText(getMainActivity().getResources().getString(R.string.icon_favorite_on));
                    if (!isGridViewEnabled()) {
                        mNowPlayingFavorite.setTextColor(Color.parseColor(getMainActivity().getResources().getString(R.color.color_teal)));
                    }
                } else if (mNowPlayingFavoriteState.equalsIgnoreCase("thumbs_down")) {
                    mNowPlayingFavorite.setTag(0);
                    mNowPlayingFavorite.setText(getMainActivity().getResources().getString(R.string.icon_favorite_off));
                }
            }
        } catch (Exception ignore) {
        }
    }

    /**
     * The favorite shows only for songs, and on the grid only while the more menu is closed.
     */
    private void refreshNowPlayingThumbState() {
        try {General.Log.v();} catch (Exception ignore) {}
        try {
            mNowPlayingFavorite.clearAnimation();
            if (!mNowPlayingSongType || (isGridViewEnabled() && moreToggleOpen())) {
                mNowPlayingFavorite.setVisibility(isGridViewEnabled() ? View.GONE : View.INVISIBLE);
            } else {
                setNowPlayingThumbState();                                                      // @See {FeedFragment}-setNowPlayingThumbState
                mNowPlayingFavorite.setVisibility(View.VISIBLE);
            }
        } catch (Exception ignore) {
        }
    }

    /**
     * On the grid, lyrics show only for a song with lyrics available and only while the more menu
     * is open; other layouts do not change the icon.
     */
    private void refreshNowPlayingLyricsState() {
        try {
            General.Log.v();
        } catch (Exception e) {
        }

        if (isGridViewEnabled()) {
            if (mNowPlayingSongType && mNowPlayingLyricsAvailable && moreToggleOpen()) {
                mNowPlayingLyrics.setVisibility(View.VISIBLE);
            } else {
                mNowPlayingLyrics.setVisibility(isGridViewEnabled() ? View.GONE : View.INVISIBLE);
            }
        }
    }

    /**
     * Fills the now-playing area from one chit: it stores the song, lyrics, thumb and ID state,
     * loads "detail-image-url" into the thumbnail and sets the banner, star and text. It then
     * records the impression and starts the expiry monitor. A null chit resets the area through
     * initializeNowPlayingView.
     */
    private void refreshNowPlayingView(JSONObject clipJSON) {
        try {
            General.Log.v();
        } catch (Exception e) {
        }

        if (clipJSON != null) {
            mNowPlayingSongType = isSongType(clipJSON);
            mNowPlayingLyricsAvailable = Boolean.valueOf(General.getText(clipJSON, "lyrics_available", "false"));
            mNowPlayingFavoriteState = General.getText(clipJSON, "thumb_state", null);
            mNowPlayingStuntClipID = General.getText(clipJSON, "clip-id", null);

            refreshNowPlayingThumbState();
            refreshNowPlayingLyricsState();

            LocalModel.getSharedImageManager().download(General.getText(clipJSON, "detail-image-url"), -1, -1, mNowPlayingThumbnail, null, null);
            mNowPlayingThumbnail.clearAnimation();

            if (!isArtistFeed() && !isBasicViewEnabled() && !isBasicFeaturedViewEnabled()) {
                boolean freeMusic = Boolean.valueOf(General.getText(clipJSON, "free-music-type", String.valueOf(false)));
                mNowPlayingFreeBanner.setVisibility(freeMusic ? View.VISIBLE : View.INVISIBLE);

                mNowPlayingPromotion.setVisibility(((mNowPlayingEntourageStuntClipIDs != null) && (mNowPlayingEntourageStuntClipIDs.size() > 0) && !isGridViewEnabled()) ? View.VISIBLE : View.INVISIBLE);
                mNowPlayingPromotion.clearAnimation();
            }

            String nowPlayingSong = General.getText(clipJSON, "clip-title");
            String nowPlayingArtist = General.getText(clipJSON, "clip-subtitle");
            String nowPlayingArtistSong = resolveArtistSong(nowPlayingSong, nowPlayingArtist);

            // The grid shows song and artist separately. When an associated artist ID exists, the
            // artist text takes the theme colour and opens that artist's feed when tapped;
            // otherwise its listener is removed.
            if (isGridViewEnabled()) {

                mNowPlayingAlbum.setText(nowPlayingSong);
                mNowPlayingArtist.setText(nowPlayingArtist);

                String associatedArtist = General.getText(clipJSON, "associated_artist_id");
                if (associatedArtist != null && associatedArtist.length() > 0) {
                    mNowPlayingArtist.setTextColor(Color.parseColor(mThemeColor));

                    final String valueAssociatedArtist = associatedArtist;

                    mNowPlayingArtist.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            try {
                                General.Log.v();
                            } catch (Exception e) {
                            }

                            try {
                                if (view.isHapticFeedbackEnabled())
                                    view.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
                            } catch (Exception e) {
                                try {
                                    General.Log.w(e.getMessage());
                                } catch (Exception e2) {
                                }
                            }

                            Bundle bundle = new Bundle();

                            bundle.putSerializable("source", StationFeedStartSource.START_SOURCE_FEED);
                            bundle.putString("station", valueAssociatedArtist);
                            bundle.putString("type", "ARTIST");
                            getMainActivity().displayFeedFragment(bundle, true);
                        }
                    });


                } else {
                    mNowPlayingArtist.setTextColor(getResources().getColor(R.color.color_black));
                    mNowPlayingArtist.setOnClickListener(null);
                }
                mNowPlayingSubtitle.setText("");
                mNowPlayingSubtitle.setVisibility(View.GONE);


            } else {
                mNowPlayingSubtitle.setText(nowPlayingArtistSong);
                mNowPlayingSubtitle.setSelected(true);
                mNowPlayingSubtitle.setVisibility(View.VISIBLE);
            }

            collectNowPlayingImpressions(mNowPlayingStuntClipID, clipJSON, 1);

            startMonitoringExpiringSoon(resolveCurrentStationJSON(), clipJSON);

        } else {
            initializeNowPlayingView();
        }
    }

    /**
     * Joins song and artist with " | ": ("Song", "Artist") gives "Song | Artist", while ("Song",
     * "") gives just "Song".
     */
    public static String resolveArtistSong(String song, String artist) {
        try {
            General.Log.v();
        } catch (Exception e) {
        }

        return String.format("%s%s", song, !(artist.isEmpty()) ? String.format(" | %s", artist) : artist);
    }

    /**
     * Builds one cover-flow cell. A "featured_banner_image_url" selects the wide layout and a
     * 640x240 download; otherwise the square layout with a 320x320 "detail-image-url". The cell's
     * position and JSON are stored in tags for the click handler and for impressions.
     */
    private View featuredAsCell(int position, FeedFeaturedJSONObject feedFeaturedJSONObject) {
        try {
            General.Log.v();
        } catch (Exception e) {
        }

        RelativeLayout feedCellFeaturedCoverFlowView = null;

        String featuredBannerURL = General.getText(feedFeaturedJSONObject, "featured_banner_image_url");

        if ((featuredBannerURL != null) && (featuredBannerURL.length() > 0)) {
            feedCellFeaturedCoverFlowView = (RelativeLayout) LayoutInflater.from(getMainActivity()).inflate(R.layout.feed_cell_featured_wide_cover_flow, null);
        } else {
            feedCellFeaturedCoverFlowView = (RelativeLayout) LayoutInflater.from(getMainActivity()).inflate(R.layout.feed_cell_featured_cover_flow, null);
        }

        ImageView thumbnail = (ImageView) feedCellFeaturedCoverFlowView.findViewById(R.id.thumbnail);
        // The thumbnail tag is the cell index; onShouldImageBeShown uses index 0 to fade in the
        // strip after the first image arrives.
        thumbnail.setTag(position);

        if ((featuredBannerURL != null) && (featuredBannerURL.length() > 0)) {
            LocalModel.getSharedImageManager().download(featuredBannerURL, 640, 240, thumbnail, null, this);
        } else {
            LocalModel.getSharedImageManager().download(General.getText(feedFeaturedJSONObject, "detail-image-url"), 320, 320, thumbnail, null, this);
        }

        TextView title = (TextView) feedCellFeaturedCoverFlowView.findViewById(R.id.title);
        title.setTypeface(LocalModel.getArtistTypefaceBold());
        title.setSelected(true);
        title.setText(General.getText(feedFeaturedJSONObject, "clip-title"));

        TextView subTitle = (TextView) feedCellFeaturedCoverFlowView.findViewById(R.id.sub_title);
        subTitle.setTypeface(LocalModel.getArtistTypeface());
        subTitle.setSelected(true);
        subTitle.setText(General.getText(feedFeaturedJSONObject, "clip-subtitle"));

        feedCellFeaturedCoverFlowView.setTag(R.id.TAG_FEATURE_POSITION, position);
        feedCellFeaturedCoverFlowView.setTag(R.id.TAG_FEATURE_JSON, feedFeaturedJSONObject);

        feedCellFeaturedCoverFlowView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View feedCellFeaturedCoverFlowView) {
                try {
                    General.Log.v();
                } catch (Exception e) {
                }

                // The cell click shows the busy view and the cell's spinner, then runs the same
                // custom URL and materialize steps as the featured list, with a one-based
                // position.
                BusyView.Show(getMainActivity(), FeedFragment.this.mBusyViewOnDismissListener);

                try {
                    if (feedCellFeaturedCoverFlowView.isHapticFeedbackEnabled())
                        feedCellFeaturedCoverFlowView.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
                } catch (Exception e) {
                    try {
                        General.Log.w(e.getMessage());
                    } catch (Exception e2) {
                    }
                }


                ProgressBar spinner = (ProgressBar) feedCellFeaturedCoverFlowView.findViewById(R.id.progress_bar);

                spinner.setVisibility(View.VISIBLE);

                int position = ((Integer) feedCellFeaturedCoverFlowView.getTag(R.id.TAG_FEATURE_POSITION)).intValue();
                FeedFeaturedJSONObject feedFeaturedJSONObject = (FeedFeaturedJSONObject) feedCellFeaturedCoverFlowView.getTag(R.id.TAG_FEATURE_JSON);

                String customURL = General.getText(feedFeaturedJSONObject, "on-click-custom-url");
                String customURLCommand = Network.parseURLCommand(customURL);

                if (customURLCommand != null && customURLCommand.contains("open-internal-site")) {
                    customURLOpenInternalSite(customURL);
                } else if (customURLCommand != null && customURLCommand.contains("open-external-site")) {
                    customURLOpenExternalSite(customURL);
                }

                boolean skipMaterialize = Boolean.valueOf(General.getText(feedFeaturedJSONObject, "skip-materialize", String.valueOf(false)));

                if (!skipMaterialize) {
                    clipMaterialize(FeedFragment.this, true, General.getText(feedFeaturedJSONObject, "clip-id"), String.valueOf(""), isPINStarted() ? LocalModel.getFeedStationCode() : getClipStreamStationCode(), String.valueOf(""), "Featured".toUpperCase(), String.valueOf(position + 1));
                }
            }
        });

        return feedCellFeaturedCoverFlowView;
    }

    /**
     * Copies the display and click keys of a featured chit into a FeedFeaturedJSONObject. On the
     * grid and basic featured layouts it becomes a cover-flow cell, whose impression is recorded
     * when it is centred; in the list layout it is added to the adapter and recorded at once with
     * its one-based position.
     */
    private void appendFeaturedView(JSONObject clipJSON) {
        try {
            General.Log.v();
        } catch (Exception e) {
        }


        try {
            String clipID = General.getText(clipJSON, "clip-id");

            FeedFeaturedJSONObject feedFeaturedJSONObject = (FeedFeaturedJSONObject)
                    new FeedFeaturedJSONObject().put("clip-id", clipID).
                            put("detail-image-url", General.getText(clipJSON, "detail-image-url")).
                            put("thumbnail-image", General.getText(clipJSON, "thumbnail-image")).
                            put("featured_banner_image_url", General.getText(clipJSON, "featured_banner_image_url")).
                            put("clip-title", General.getText(clipJSON, "clip-title")).
                            put("clip-subtitle", General.getText(clipJSON, "clip-subtitle")).
                            put("skip-materialize", General.getText(clipJSON, "skip-materialize")).
                            put("clip-background-color", General.getText(clipJSON, "clip-background-color")).
                            put("clip-text-color", General.getText(clipJSON, "clip-text-color")).
                            put("on-impression-call-urls", General.getText(clipJSON, "on-impression-call-urls"));

            if (isGridViewEnabled() || isBasicFeaturedViewEnabled()) {
                mFeaturedCoverFlowHorizontalView.addView(featuredAsCell(mFeaturedCoverFlowHorizontalView.getChildCount(), feedFeaturedJSONObject));
            } else {
                mFeedFeaturedViewAdapter.add(feedFeaturedJSONObject);

                collectFeaturedImpressions(clipID, feedFeaturedJSONObject, mFeedFeaturedViewAdapter.getCount());
            }
        } catch (JSONException e) {
            try {
                General.Log.w(e.getMessage());
            } catch (Exception e2) {
            }
        }
    }

    /**
     * Chits flagged "on-display-external-behavior" are handed to the activity instead of the
     * adapter. resolveExternalClip sets the flag to false on every chit it does not replace.
     */
    private void appendFeedView(int index, JSONObject clipJSON) {
        try {
            General.Log.v();
        } catch (Exception e) {
        }

        Boolean onDisplayExternalBehavior = Boolean.valueOf(General.getText(clipJSON, "on-display-external-behavior", String.valueOf(false)));

        if (onDisplayExternalBehavior) {
            getMainActivity().appendExternalClip(clipJSON);
        } else if (isGridViewEnabled()) {
            mFeedGridViewAdapter.add(feedStreamJSONObject(clipJSON));
        } else {
            mFeedListViewAdapter.add(feedStreamJSONObject(clipJSON));
        }
    }

    /**
     * Copies the chit through its JSON text; if parsing fails the row gets an empty object.
     */
    private FeedStreamJSONObject feedStreamJSONObject(JSONObject clipJSON) {


        try {
            General.Log.v();
        } catch (Exception e) {
        }

        FeedStreamJSONObject feedStreamJSONObject = null;
        try {
            feedStreamJSONObject = new FeedStreamJSONObject(clipJSON.toString());
        } catch (Exception e) {
            feedStreamJSONObject = new FeedStreamJSONObject();
        }

        return feedStreamJSONObject;
    }


    /**
     * Only runs while enabled. With a station code, it restores the saved streaming codes, makes
     * the playlist code (or else the station code) the feed and ad-hoc streaming code, and
     * requests the feed family, whose result starts the clip stream. Without one it goes straight
     * to getClipStream.
     */
    private void refreshFeed() {
        try {
            General.Log.v();
        } catch (Exception e) {
        }

        if (mAlreadyEnabled) {
            if (mStationCode != null) {

                LocalModel.setPrimaryStreamingStationCode(mPrimaryStreamingStationCode);
                LocalModel.setSecondaryStreamingStationCode(mSecondaryStreamingStationCode);

                if (mPlaylistCode != null) {
                    LocalModel.setFeedStationCode(mPlaylistCode);
                    LocalModel.setAdHocStreamingStationCode(mPlaylistCode);
                } else {
                    LocalModel.setFeedStationCode(mStationCode);
                    LocalModel.setAdHocStreamingStationCode(mStationCode);
                }

                getFeedFamily(this, true);
            } else {
                getClipStream();
            }
        }
    }

    /**
     * Records the now-playing impression on a background task, with the chit's impression URLs
     * under "NOW PLAYING".
     */
    private void collectNowPlayingImpressions(String clipID, JSONObject clipJSON, int position) {
        try {
            General.Log.v();
        } catch (Exception e) {
        }

        new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... params) {
                try {
                    General.Log.v();
                } catch (Exception e) {
                }

                String onImpressionCallURLString = General.getText(clipJSON, "on-impression-call-urls");

                LibraryFragment.recordFeedImpression(clipID, onImpressionCallURLString, "Now Playing".toUpperCase(), position);

                return null;
            }
        }.execute((Void) null);
    }

    private void collectFeaturedImpressions(String clipID, FeedFeaturedJSONObject feedFeaturedJSONObject, int position) {
        try {
            General.Log.v();
        } catch (Exception e) {
        }

        new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... params) {
                try {
                    General.Log.v();
                } catch (Exception e) {
                }

                String onImpressionCallURLString = General.getText(feedFeaturedJSONObject, "on-impression-call-urls");

                LibraryFragment.recordFeedImpression(clipID, onImpressionCallURLString, "Featured".toUpperCase(), position);

                return null;
            }
        }.execute((Void) null);
    }

    /**
     * Records an impression for each fully visible list row. It trims the range the same way as
     * setAudioProgress, then finds each cell's clip ID in the adapter to get its one-based adapter
     * position. A failure while finding the range ends the method; a failure on one row skips only
     * that row.
     */
    private void collectFeedListImpressions() {
        try {
            General.Log.v();
        } catch (Exception e) {
        }

        int fromPosition = 1;				// the first row is skipped

        int toPosition = 0;

        try {
            if (mFeedListViewAdapter.getCount() <= fromPosition) {
                return;
            }

            if (mPlaylistListView.getChildAt(fromPosition).getTop() < 0) {
                fromPosition++;
            }

            toPosition = mPlaylistListView.getChildCount() - 1;

            if ((mPlaylistListView.getChildAt(toPosition).getBottom() + 1) > mPlaylistListView.getHeight()) {
                toPosition = (toPosition - mFeedFeaturedViewAdapter.getCount()) - 1;
            }
        } catch (Exception e) {
            try {
                General.Log.w(e.getMessage());
            } catch (Exception e2) {
            }

            return;
        }

        for (int position = fromPosition; position <= toPosition; position++) {
            String clipID = null;

            try {
                View view = mPlaylistListView.getChildAt(position);

                if (view instanceof FeedStreamAudioListViewCell) {
                    clipID = ((FeedStreamAudioListViewCell) view).getClipID();
                } else {
                    clipID = ((FeedStreamListViewCell) view).getClipID();
                }

                for (int itemPosition = 0, count = mFeedListViewAdapter.getCount(); itemPosition < count; itemPosition++) {
                    JSONObject clipJSON = mFeedListViewAdapter.getItem(itemPosition);

                    if (clipJSON == null)
                        continue;

                    String existingClipID = General.getText(clipJSON, "clip-id");

                    if ((existingClipID == null) || !existingClipID.equals(clipID))
                        continue;

                    String onImpressionCallURLString = General.getText(clipJSON, "on-impression-call-urls");

                    recordFeedImpression(clipID, onImpressionCallURLString, "General Feed".toUpperCase(), itemPosition + 1);

                    break;
                }
            } catch (Exception e) {
                try {
                    General.Log.w(e.getMessage());
                } catch (Exception e2) {
                }
            }
        }
    }

    /**
     * Grid rows report their impressions through this method, with the position they pass in.
     */
    public void collectFeedGridImpression(String clipID, FeedStreamJSONObject feedStreamJSONObject, int position) {
        try {
            General.Log.v();
        } catch (Exception e) {
        }

        String onImpressionCallURLString = General.getText(feedStreamJSONObject, "on-impression-call-urls");

        recordFeedImpression(clipID, onImpressionCallURLString, "General Feed".toUpperCase(), position);
    }

    /**
     * With two streams, the switch label shows the name of the selected station (empty if it
     * cannot be resolved). When the feed has one stream, an existing switch and its label are
     * hidden.
     */
    private void setStreamSwitchState() {
        try {
            General.Log.v();
        } catch (Exception e) {
        }

        if (resolveFeedHasMultipleStreams() && mSwitchStream != null) {
            JSONObject streamingStationJSONObject = mSwitchStream.isChecked() ? resolveSecondaryStreamingStationJSON() : resolvePrimaryStreamingStationJSON();
            if (streamingStationJSONObject != null) {
                mSwitchText.setText(General.getText(streamingStationJSONObject, "name"));
            } else {
                mSwitchText.setText("");
            }
        } else if (mSwitchStream != null) {
            mSwitchText.setVisibility(View.GONE);
            mSwitchStream.setVisibility(View.GONE);
        }
    }

	// @formatter:off
	private void onScrollChanged() {
	    try { General.Log.v(); } catch (Exception e) { }
		int MOVE_MAX = -170;
		if (LocalModel.getHeight() > 888.0f)
			MOVE_MAX = -225;
		if (LocalModel.getHeight() > 1280.0f)
			MOVE_MAX = -340;
		if (LocalModel.getHeight() >= 2392.0f) {
			if (LocalModel.getDensity() < 4.0)
				MOVE_MAX = -390;
			else
				MOVE_MAX = -445;
		}
		int firstPosition = 0;
		if (isGridViewEnabled()) {
			firstPosition = mPlaylistGridView.getFirstVisiblePosition();
		} else {
			firstPosition = mPlaylistListView.getFirstVisiblePosition();
		}
		// Impression of the centred cover-flow cell is recorded while the header is visible and
		// the menu is closed.
		if (firstPosition == 0) {
			if (isGridViewEnabled() && !moreToggleOpen()) {
				int position = featureCoverFlowCurrentPosition();
				if (position >= 0) {
					try {
						RelativeLayout view = (RelativeLayout) mFeaturedCoverFlowHorizontalView.getChildAt(position);
						FeedFeaturedJSONObject json = (FeedFeaturedJSONObject) view.getTag(R.id.TAG_FEATURE_JSON);
						String clipID = General.getText(json, "clip-id");
						collectFeaturedImpressions(clipID, json, position + 1);
					} catch (Exception e) { }
				}
			}
			if (mNowPlayingSectionView.getVisibility() == View.INVISIBLE)
				mNowPlayingSectionView.setVisibility(View.VISIBLE);
			View v;
			if (isGridViewEnabled()) {
				v = mPlaylistGridView.getChildAt(0);
			} else {
				v = mPlaylistListView.getChildAt(0);
			}
	        // yValue is the header's top, 0 or negative while it scrolls up, and all sections move
	        // by it.
	        int yValue = (v == null) ? 0 : v.getTop();
	        float artistOffset = 0;
	        if (isArtistFeed()) {
	        	artistOffset -= 105.0f;
	        	if (LocalModel.getHeight() > 888.0f)
	        		artistOffset = 0;
	        }
			if (isGridViewEnabled()) {
				float scrollVelocity = 1.0f;
				if (mFeaturedCoverFlowHorizontalView.getChildCount() > 0)
					scrollVelocity = 1.5f;
				// With cover-flow cells the grid's now-playing section moves at two-thirds speed.
				// For example, yValue -300 gives -200; at a height of 1000, MOVE_MAX is -225, so
				// the toggle moves to -200, while yValue -450 gives -300 and the toggle stops at
				// -225.
				float yValueScrolling = (float)((float) yValue / (double)scrollVelocity);
				mNowPlayingSectionView.setTranslationY(yValueScrolling);
				mFeaturedSectionCoverFlowView.setTranslationY(yValue + artistOffset);
				if (yValueScrolling > MOVE_MAX)
					mMoreToggleView.setTranslationY(yValueScrolling);
				else
					mMoreToggleView.setTranslationY(MOVE_MAX);
			} else {
				mFeaturedSectionView.setTranslationY(yValue + artistOffset);
				mNowPlayingSectionView.setTranslationY(yValue);
			}
		} else {
			// Scrolling;
			if (isGridViewEnabled()) {
				mNowPlayingSectionView.setVisibility(View.INVISIBLE);
				float y = -270.0f;
				if (LocalModel.getHeight() > 888.0f)
					y = -360.0f;
				if (LocalModel.getHeight() > 1280.0f)
					y = -540.0f;
				if (LocalModel.getHeight() >= 2392.0f) {
					if (LocalModel.getDensity() < 4.0)
						y = -630.0f;
					else
						y = -720.0f;
				}
				mFeaturedSectionCoverFlowView.setTranslationY(y);
				mMoreToggleView.setTranslationY(MOVE_MAX);
			} else {
				mNowPlayingSectionView.setVisibility(View.INVISIBLE);
				float y = -270.0f;
				if (LocalModel.getHeight() > 888.0f)
					y = -360.0f;
				if (LocalModel.getHeight() > 1280.0f)
					y = -540.0f;
				if (LocalModel.getHeight() >= 2392.0f) {
					if (LocalModel.getDensity() < 4.0)
						y = -630.0f;
					else
						y = -720.0f;
				}
		        float artistOffset = 0;
		        if (isArtistFeed()) {
		        	artistOffset -= 150.0f;
		        	if (LocalModel.getHeight() > 782.0f)
		        		artistOffset = -150;
		        	if (LocalModel.getHeight() > 888.0f)
		        		artistOffset = -60;
		        	if (LocalModel.getHeight() > 1280.0f)
		        		artistOffset = -90;
		        	if (LocalModel.getHeight() >= 2392.0f) {
		        		if (LocalModel.getDensity() < 4.0)
		        			artistOffset = -108.0f;
		        		else
		        			artistOffset = -120.0f;
		        	}
		        }
				mFeaturedSectionView.setTranslationY(y + artistOffset);
			}
		}
	}
	
	/**
	 * Reacts to preference keys. A player-mode change resets the progress bar and the radio icon
	 * and refreshes the streaming button, switch, title and adapters. A streaming-station change
	 * reloads the feed, favorite stations reconfigure, a radio-station change updates the action
	 * bar and radio icon, and dynamic clips are merged into the list.
	 */
	@Override
	protected void onAppPreferencesChanged(String key, String value) {
	    try { General.Log.v(String.format("key: %s", (key == null ? "null" : key))); } catch (Exception e) { }
	    try { General.Log.v(String.format("value: %s", (value == null ? "null" : value))); } catch (Exception e) { }
		if (key.equals("com.miravo.audio.library.service.AudioPlayerService.ACTION_PLAYER_MODE")) {
			if (getMainActivity().isServiceStreaming()) {
				mNowPlayingProgressBar.setVisibility(View.INVISIBLE);
				if (isArtistFeed()) {
			    } else if (isPersonalityFeed()) {
			    } else {
					try {
						mNowPlayingRadio.setText(getMainActivity().getResources().getString(R.string.icon_play_broadcast));
						if (isGridViewEnabled()) {
							mNowPlayingRadio.setTextColor(getResources().getColor(R.color.color_black));
						} else {
							mNowPlayingRadio.setTextColor(Color.parseColor((getMainActivity().getResources().getString((getMainActivity().isRadioSupported() ? R.color.color_gray : R.color.color_light_gray)))));
						}
					} catch (Exception e) { }
			    }
	        }
			if (!isArtistFeed()) {
				// The streaming button is refreshed 500 ms later and the busy view hidden, which
				// ends the busy state left by a successful streaming click.
				new Handler().postDelayed(new Runnable() {
					public void run() {
						configureStreamingButton();
						BusyView.Hide();
					}
				}, 500);
			}
		    setStreamSwitchState();
	    	resolveNowPlayingTitle();			
			// When playback stops or finishes, the rows are redrawn so they can show their stopped
			// state.
			if (value != null && (value.equals("com.miravo.audio.library.service.AudioPlayerService.PLAYER_MODE_STOPPED") || value.equals("com.miravo.audio.library.service.AudioPlayerService.PLAYER_MODE_DONE"))) {
				if (!isBasicViewEnabled() && !isBasicFeaturedViewEnabled()) {
					if (isGridViewEnabled()) {
						mFeedGridViewAdapter.notifyDataSetChanged();
					} else {
						mFeedListViewAdapter.notifyDataSetChanged();
					}
				}
			}
		}
		if (key.equals("LibraryActivity.CURRENT_STREAMING_STATION_CODE")) {
			refreshFeed();
		}
		if (key.equals("LibraryActivity.FAVORITE_STATIONS")) {
			configure();
		}
		if (key.equals("LibraryActivity.RADIO_STATION_CODE")) {
			configureActionBar();
			configureRadioButton();
		}
		if (key.equals("LibraryActivity.DYNAMIC_CLIPS")) {
			resolveExternalClips(value);
		}
	}

	/**
	 * Does nothing until a clip list has arrived. Each replacement clip is merged into mClipList,
	 * then the feed is redrawn without touching the featured section.
	 */
	private void resolveExternalClips(String value) {
    	try { General.Log.v(); } catch (Exception e) { }
		if (TextUtils.isEmpty(mClipList) == false) {
			try {
				JSONArray clips = new JSONArray(value);
				for (int c = 0; c < clips.length(); ++c) {
					final JSONObject feed = clips.getJSONObject(c);
					resolveExternalClip(feed);
				}
	            refreshView(mClipList, false);
			} catch (Exception e) { }
		}
	}
	
	/**
	 * Rebuilds the "chits" array: a chit with the same clip-id is replaced by the external clip,
	 * and every other chit gets "on-display-external-behavior" set to false. For example, with
	 * chits X and Y and an external X, the result is the external X plus Y with the flag off.
	 */
	private void resolveExternalClip(JSONObject feed) {
    	try { General.Log.v(); } catch (Exception e) { }
		try {
			String externalClipID = General.getText(feed, "clip-id");
			JSONArray newClips = new JSONArray();
			JSONArray originalClips = new JSONObject(mClipList).getJSONArray("chits");
			for (int c = 0; c < originalClips.length(); ++c)  {
				JSONObject originalFeed = originalClips.getJSONObject(c);
				if (originalFeed != null) {
					String originalClipID = General.getText(originalFeed, "clip-id");
					if (originalClipID.equals(externalClipID)) {
						newClips.put(feed);
					} else {
						originalFeed.put("on-display-external-behavior", false);
						newClips.put(originalFeed);
					}
				}
			}
			mClipList = (new JSONObject()
				.put("chits", newClips)).toString();			
		} catch (Exception e) { }
	}

	/**
	 * Fades the favorite, thumbnail and promotion star out over the time left. Only the thumbnail
	 * fade calls back here, and onFadeViewOutEnd then reloads the feed. On the grid the favorite
	 * is not faded while the more menu is open.
	 */
	@Override
	protected void onFeedExpiringSoon(int expire, final Long msLeft) {
    	try { General.Log.v(); } catch (Exception e) { }
		if (!isGridViewEnabled() || (isGridViewEnabled() && !moreToggleOpen()))
			General.fadeViewOut(null, mNowPlayingFavorite, 0.0f, msLeft, true);
		General.fadeViewOut(this, mNowPlayingThumbnail, 0.0f, msLeft, true);
		if (!isArtistFeed() && !isBasicViewEnabled() && !isBasicFeaturedViewEnabled() && mNowPlayingPromotion.getVisibility() == View.VISIBLE)
			General.fadeViewOut(null, mNowPlayingPromotion, 0.0f, msLeft, true);
	}
	
	@Override
	protected void onFeedExpired(String[] stationCodes) {
    	try { General.Log.v(); } catch (Exception e) { }
		refreshFeed();
	}
	
	/**
	 * True when the device lies within the station market's radius. The market JSON holds
	 * latitude, longitude and a radius in miles, converted to meters; for example, a radius of
	 * "10" gives 16093.44 m. Missing or bad values give false.
	 */
	private boolean isRadioLocationSupported() {
    	try { General.Log.v(); } catch (Exception e) { }
		boolean isLocationSet = false;
		if (getMainActivity().isRadioSupported()) {
			JSONObject station = resolveCurrentStationJSON();
			if (station != null) {
				try {
					JSONObject market = new JSONObject(General.getText(station, "market"));
					if (market != null) {
						double latitude = Double.valueOf(General.getText(market, "latitude"));
						double longitude = Double.valueOf(General.getText(market, "longitude"));
				    	String radius = General.getText(market, "radius");
						double meters = Double.valueOf(radius) * 1609.344;
						isLocationSet = LocationFragment.distanceWithin(meters, latitude, longitude);
					}
				} catch (Exception e) { }
			}
		} 
		return isLocationSet;
	}
	
	/**
	 * True only when the feed station and the tuned radio station are both known and equal.
	 */
	private boolean isCurrentRadioStation() {
    	try { General.Log.v(); } catch (Exception e) { }
		boolean isRadioCurrent = false;
		String feedStationCode = LocalModel.getFeedStationCode();
		String currentRadioStationCode = LocalModel.getRadioStationCode();
		if (feedStationCode != null && currentRadioStationCode != null) {
			return feedStationCode.equals(currentRadioStationCode);
		}
		return isRadioCurrent;
	}
	
	private boolean isStationRadioPlaying() {
    	try { General.Log.v(); } catch (Exception e) { }
		if (getMainActivity().isRadioPoweredOn()) {
			return isCurrentRadioStation();
		}
		return false;
	}
	
	/**
	 * Compares the current streaming station code with the one resolved from the feed; either
	 * being null gives false.
	 */
	private boolean isCurrentStation() {
    	try { General.Log.v(); } catch (Exception e) { }
		boolean isCurrent = false;
		String feedStationCode = LibraryFragment.getCurrentStreamingStationCode();
		String currentStationCode = LibraryFragment.resolveCurrentStreamingStationCode();
		if (feedStationCode != null && currentStationCode != null) {
			return feedStationCode.equals(currentStationCode);
		}
		return isCurrent;
	}
	
	private boolean isStationStreaming() {
    	try { General.Log.v(); } catch (Exception e) { }
		if (isFragmentStreaming()) {
			return isCurrentStation();
		}
		return false;
	}
	
	/**
	 * Shows the stop icon in the accent colour while this station's radio plays, and the play icon
	 * in grey or black otherwise.
	 */
	private void configureRadioButton() {
    	try { General.Log.v(); } catch (Exception e) { }
		if (mNowPlayingRadio != null) {
			mNowPlayingRadio.setText(isStationRadioPlaying() ? getMainActivity().getResources().getString(R.string.icon_stop_broadcast) : getMainActivity().getResources().getString(R.string.icon_play_broadcast));
			if (isGridViewEnabled()) {
				mNowPlayingRadio.setTextColor(isStationRadioPlaying() ? Color.parseColor(mThemeColor) : getResources().getColor(R.color.color_black));
			} else {
				mNowPlayingRadio.setTextColor(isStationRadioPlaying() ? Color.parseColor(getMainActivity().getResources().getString(R.color.color_teal)) : Color.parseColor((getMainActivity().getResources().getString((getMainActivity().isRadioSupported() ? R.color.color_gray : R.color.color_light_gray)))));
			}
		}
	}

	/**
	 * Updates the streaming icon only while the network is connected; onNetworkUnvailable sets the
	 * offline state. The accent colour is used only while this station streams and no PIN is
	 * playing.
	 */
	private void configureStreamingButton() {
    	try { General.Log.v(); } catch (Exception e) { }
    	if (LocalModel.isNetworkConnected()) {
    		if (getMainActivity().isRadioSupported()) {
				mNowPlayingStreaming.setText(isStationStreaming() ? getMainActivity().getResources().getString(R.string.icon_stop_stream) : getMainActivity().getResources().getString(R.string.icon_play_stream));
			} else {
				mNowPlayingStreaming.setText(isStationStreaming() ? getMainActivity().getResources().getString(R.string.icon_stop_big) : getMainActivity().getResources().getString(R.string.icon_play_big));
			}
    		if (isGridViewEnabled()) {
				mNowPlayingStreaming.setTextColor((isStationStreaming() && !isPINStarted()) ? Color.parseColor(mThemeColor) : getResources().getColor(R.color.color_black));
			} else {
				mNowPlayingStreaming.setTextColor((isStationStreaming() && !isPINStarted()) ? Color.parseColor(getMainActivity().getResources().getString(R.color.color_teal)) : Color.parseColor((getMainActivity().getResources().getString((getMainActivity().isRadioSupported() ? R.color.color_gray : R.color.color_light_gray)))));
			}
		}
	}
	
	/**
	 * Returns the resolved streaming station when this fragment streams with no PIN and the
	 * current streaming code matches it. In every other case it returns the feed station code.
	 */
	private String getClipStreamStationCode() {
    	try { General.Log.v(); } catch (Exception e) { }
		if (isFragmentStreaming()) {
		    if (!isPINStarted()) {
				String station_code = LocalModel.getFeedStationCode();
				String currentStreamingStationCode = LibraryFragment.getCurrentStreamingStationCode();
				if (station_code != null && currentStreamingStationCode != null) {
					String currentStationCode = LibraryFragment.resolveCurrentStreamingStationCode();
					if (currentStationCode != null)
						if (currentStreamingStationCode.equals(currentStationCode))
							return currentStationCode;
				}
		    }
		}
		return LocalModel.getFeedStationCode();
	}
	
	/**
	 * Fetches the clip stream and starts polling with a feed URI. With both a station and a
	 * playlist code, the URI is "station,playlist", or "station,streaming station" while this
	 * station streams. Basic views only hide the busy view and fetch nothing.
	 */
	private void getClipStream() {
    	try { General.Log.v(); } catch (Exception e) { }
		if (!mThemeInitialized) {
			initializeThemedControls();
		}
		if (isBasicViewEnabled()) {
			BusyView.Hide();
		} else {
			if (mStationCode != null) {
				if (mPlaylistCode != null) {
					if (isStationStreaming()) { 
						String clipStreamStationCode = getClipStreamStationCode();
						getClipStream(this, mStationCode, clipStreamStationCode, String.valueOf(mOnlyNowPlaying), String.valueOf(mStreaming));
						String feedURI = String.format("%s,%s", mStationCode, clipStreamStationCode);
						startPollingClipStream(this, feedURI);
					} else {
						getClipStream(this, mStationCode, mPlaylistCode, String.valueOf(mOnlyNowPlaying), String.valueOf(mStreaming));
						String feedURI = String.format("%s,%s", mStationCode, mPlaylistCode);
						startPollingClipStream(this, feedURI);
					}
				} else {
					String clipStreamStationCode = getClipStreamStationCode();
					getClipStream(this, clipStreamStationCode, "", String.valueOf(mOnlyNowPlaying), String.valueOf(mStreaming));
					startPollingClipStream(this, clipStreamStationCode);
				}
			} else {
				if (mPlaylistCode != null) {
					if (isStationStreaming()) { 
						String clipStreamStationCode = getClipStreamStationCode();
						getClipStream(this, mPlaylistCode, clipStreamStationCode, String.valueOf(mOnlyNowPlaying), String.valueOf(mStreaming));
						String feedURI = String.format("%s,%s", mPlaylistCode, clipStreamStationCode);
						startPollingClipStream(this, feedURI);
					} else {
						getClipStream(this, mPlaylistCode, "", String.valueOf(mOnlyNowPlaying), String.valueOf(mStreaming));
						String feedURI = String.format("%s", mPlaylistCode);
						startPollingClipStream(this, feedURI);
					}
				} else {
					String clipStreamStationCode = getClipStreamStationCode();
					getClipStream(this, clipStreamStationCode, "", String.valueOf(mOnlyNowPlaying), String.valueOf(mStreaming));
					startPollingClipStream(this, clipStreamStationCode);
				}
			}
		}
	}
	
    /**
     * A null response resets the now-playing view. The response is kept in mClipList for
     * external-clip merges, rendered with featured items, and external clips are requested at
     * 320x320 for the grid or 160x160 otherwise. Auto-start then clicks the stream button once,
     * 1000 ms later, if it is visible and this station is not streaming yet.
     */
    @Override
    public void onClipStreamResult(String what, String requestCache, boolean cached) {
    	try { General.Log.v(); } catch (Exception e) { }
    	if (requestCache == null) {
			if (!mThemeInitialized) {
				initializeThemedControls();
			}
    		initializeNowPlayingView();
    	}
    	mClipList = requestCache;
    	refreshView(requestCache, true);
		getMainActivity().processExternalClips(mThemeTiledLayout ? "320x320" : "160x160");
        if (requestCache != null && mStreamAutoStart && mNowPlayingStreaming.getVisibility() == View.VISIBLE) {
            if (!mStreamAlreadyAutoStarted) {
                mStreamAlreadyAutoStarted = !mStreamAlreadyAutoStarted;
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        if (!isStationStreaming()) {
                            mNowPlayingStreaming.setHapticFeedbackEnabled(false);
                            mNowPlayingStreaming.performClick();
                            mNowPlayingStreaming.setHapticFeedbackEnabled(true);
                        }
                    }
                }, 1000);
            }
        }
    }

    @Override
    public void onClipStreamException(Exception e) {
    	try { General.Log.v(); } catch (Exception ex) { }
    	onGeneralFeedException(e);
    }
    
    /**
     * Lets the materialize model skip clips the activity already has.
     */
    @Override
    public boolean onClipMaterializedExists(String clipID) {
    	try { General.Log.v(); } catch (Exception e) { }
    	return getMainActivity().doesClipExist(clipID);
    }
    
    /**
     * Handled only while the busy view is still showing, so results that arrive after back or
     * dismissal are dropped. A non-empty array is handed to the activity under its first clip-id
     * and cached; an empty array shows the clip-unavailable dialog.
     */
    @Override
    public void onClipMaterializePostResult(String clipID, String id, JSONArray requestCache, String section, String position) {
    	try { General.Log.v(); } catch (Exception e) { }
        if (BusyView.isShowing()) {
            BusyView.Hide();
            mNowPlayingProgressBar.setVisibility(View.INVISIBLE);
            if (requestCache != null) {
            	if (requestCache.length() > 0) {
            		try {
						getMainActivity().processClips(General.getText(requestCache.getJSONObject(0), "clip-id"), requestCache, section, position);
					} catch (JSONException e) {
						try { General.Log.w(e.getMessage()); } catch (Exception e1) { }
					}
            		cacheMaterializedClips(clipID, id, requestCache);
                } else {
                    getMainActivity().onGeneralErrorDialog(getResources().getString(R.string.clip_unavailable_error_title), getResources().getString(R.string.clip_unavailable_error_message));
                }
            }
        }
    }

    @Override
    public void onClipMaterializePostException(Exception e) {
    	try { General.Log.v(); } catch (Exception ex) { }
        onGeneralFeedException(e);
    }

	/**
	 * Stores the feed family and initializes the theme if needed. It reconfigures when enabled,
	 * resets the basic now-playing views, and then starts the clip stream, so the family always
	 * loads before the stream.
	 */
	@Override
	public void onFeedResult(String what) {
    	try { General.Log.v(); } catch (Exception e) { }
    	LocalModel.setFavoriteStationsFeedFamily(what);
		if (!mThemeInitialized) {
			initializeThemedControls();
		}
		resolveFeedHasMultipleStreams();
		if (mAlreadyEnabled) {
			configure();
		}
		if (isBasicViewEnabled() || isBasicFeaturedViewEnabled())
			initializeNowPlayingView();
		getClipStream();
	}
	
	// @formatter:on

	@Override 
	public void onFeedException(Exception exception) {
		try {General.Log.v();} catch(Exception e) {}
		
		onGeneralFeedException(exception);
	}
	
	/**
	 * Stores the new thumb state, updates the favorite icon and tags the rating event.
	 */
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
	
	/**
	 * Shared error handling: it hides the busy state and clears selections, then shows the general
	 * error with a retry button that calls refreshFeed.
	 */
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

	/**
	 * Makes the cover flow visible at the end of its fade-in, which onShouldImageBeShown starts.
	 */
	@Override
	public void onFadeViewInEnd( View view) {
		try {General.Log.v();} catch(Exception e) {}

		if( view.equals( mFeaturedCoverFlowHorizontalView))
			mFeaturedCoverFlowHorizontalView.setVisibility(View.VISIBLE);
	}

	/**
	 * The splash fading out is cleared to a transparent image. Any other view reaching here is the
	 * now-playing thumbnail from onFeedExpiringSoon, so the overlays are hidden and the feed
	 * reloads.
	 */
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
	
	/**
	 * For the splash, a stored per-station flag decides. If the flag is set, the splash is shown,
	 * faded after mSponsoredSplashDelay and onEnabled follows. If it is not set, the flag is
	 * saved, the splash is not shown and onEnabled runs at once, so the splash appears from the
	 * second load of a station on.
	 */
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

    /**
     * Any bitmap delivered here becomes the action-bar icon; configureActionBar requests the
     * station tile with this fragment as callback.
     */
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
    
    /**
     * Waits 5 seconds and reloads only if the network is still available.
     */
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
    
    /**
     * Shows the play icon in the idle colour, since nothing can stream without a network.
     */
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

	/**
	 * index is one-based; for example, index 1 reads adapter item 0. Missing
	 * "track_access_enabled" counts as false.
	 */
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

	/**
	 * Grid and both basic views are never used for artist or DJ feeds, whatever the theme layout
	 * says.
	 */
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
	
	/**
	 * Shows the list layout's artist-list icon when the station enables the artist feed button. DJ
	 * feeds need the station and the DJ both to enable it. When the needed JSON is missing the
	 * icon is hidden, except in the grid and basic layouts.
	 */
	private void configureArtistList() {
		try {General.Log.v();} catch(Exception e) {}

		if( mThemeInitialized && !isArtistFeed()) { // never show in artist view
			if( isPersonalityFeed()) {
				JSONObject stationJSONObject = resolveCurrentStationJSON();
				
				String feedStationCodeEx = LocalModel.getFeedStationCode();
				// resolveCurrentStationJSON reads the feed station code, so the DJ's code is set
				// just long enough to resolve the DJ's JSON and then restored.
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

	/**
	 * Same rule as configureArtistList, applied to the grid's more-menu artist entry. Missing JSON
	 * leaves the entry as it was.
	 */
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

	/**
	 * The on-air entry shows when the station has a calendar; without station JSON it is left
	 * alone.
	 */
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
		// "My stations" shows only in portal apps that are not web launched.
		layout.setVisibility(LocalModel.getIsPortalApp() && !LocalModel.getMAMSIsWebLaunchApp() ? View.VISIBLE : View.GONE);
	}

	/**
	 * Radio shows only near the station's market. On the grid it shows only while the more menu is
	 * open, where it takes the streaming icon's place.
	 */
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

	/**
	 * Shows the streaming icon and sets the activity's station thumbnail when the streaming
	 * station has a "stream_url"; otherwise the icon is hidden. On the grid it stays hidden while
	 * the more menu is open.
	 */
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

    /**
     * Builds the action bar: display options, background, custom view, station icon, title and
     * subtitle, and the activity's action items. On the grid the home icon is dropped and tapping
     * the custom view toggles the drawer. The bar is shown 500 ms later.
     */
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
		
		// Artist feeds in web-launch apps use the radio icon only on the default portal feed;
		// other apps use it always. Station feeds download their tile, which onImageCached sets as
		// the icon.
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
		
		// The subtitle text is read from the previous custom view before it is replaced, so the
		// song line stays across rebuilds.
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
			
			// While this station's radio plays, only the output-switch action for the other output
			// is enabled.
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
    
    /**
     * Builds the drawer from the station's "feed_menu" JSON, or the app-level feed menu when the
     * station has none, then adds the ratings opt-out items. A JSON error keeps only the opt-out
     * items.
     */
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
