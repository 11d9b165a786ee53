package com.miravo.clip.library.activity;
import android.app.SearchManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import com.miravo.clip.library.R;
import com.miravo.clip.library.fragment.AudioPlayerBarFragment;
import com.miravo.clip.library.fragment.BaseFragment;
import com.miravo.clip.library.fragment.BaseWebViewFragment;
import com.miravo.clip.library.fragment.LibraryFragment;
import com.miravo.clip.library.fragment.PodcastPlayerFragment;
import com.miravo.clip.library.fragment.StreamingPlayerFragment;
import com.miravo.clip.library.fragment.WebPollingFragment;
import com.miravo.clip.library.utility.AudioStopReason;
import com.miravo.clip.library.utility.StationFeedStartSource;
import com.miravo.clip.library.view.BaseCell;
import com.miravo.clip.library.view.BusyView;
import com.miravo.library.Iadapter.IClipStreamModelCallback;
import com.miravo.library.Iadapter.IClipStreamModelPostCallback;
import com.miravo.library.Iadapter.IFavoritesModelDeleteCallback;
import com.miravo.library.Iadapter.IFavoritesModelGetCallback;
import com.miravo.library.Iadapter.IFavoritesModelPostCallback;
import com.miravo.library.Iadapter.IOnAirScheduleModelCallback;
import com.miravo.library.Iadapter.IPrerollModelCallback;
import com.miravo.library.Iadapter.ISummaryModelCallback;
import com.miravo.library.LocalModel;
import com.miravo.library.adapter.SummaryModelAdapter;
import com.miravo.library.utility.AudioRecorder;
import com.miravo.library.utility.General;
import com.miravo.library.utility.ImageDownloader;
import com.miravo.library.utility.Network;
import com.miravo.radioadapters.IFMRadioEventListener;
import com.miravo.radioadapters.IFmRadioAdapter;
import com.quantcast.measurement.service.QuantcastClient;
import java.util.ArrayList;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends BaseActivity implements AudioManager.OnAudioFocusChangeListener, IClipStreamModelCallback, IClipStreamModelPostCallback, General.IFadeViewCallback, IFavoritesModelDeleteCallback, IFavoritesModelGetCallback, IFavoritesModelPostCallback, IFMRadioEventListener, LibraryActivity.IGeneralEditTextDialogCallback, IOnAirScheduleModelCallback, IPrerollModelCallback, General.ISlideViewCallback, ISummaryModelCallback
{
	private class FlushFeedImpressionsManager
	{
		private Timer timer = null;

		public FlushFeedImpressionsManager()
		{
			try { General.Log.v(); } catch (Exception e) { }

			timer = new Timer();
			timer.schedule(new FlushFeedImpressionsTask(), FLUSH_FEED_IMPRESSIONS_INTERVAL_MINUTES * 60 * 1000);
		}

		class FlushFeedImpressionsTask extends TimerTask
		{
			@Override
			public void run()
			{
				try { General.Log.v(); } catch (Exception e) { }

				stopFlushFeedImpressionsManager();

				if (!isFinishing())
				{
					flushFeedImpressions();
					startFlushFeedImpressionsManager();
				}
			}
		}
	}

	private static final int DUCK_VOLUME = 1;

	public static final String ERROR_CODE_AUDIO = "ERROR_CODE_AUDIO";
	public static final String ERROR_CODE_NETWORK = "ERROR_CODE_NETWORK";
	public static final String ERROR_REASON_UNAVAILABLE = "ERROR_REASON_UNAVAILABLE";

	private static final long FLUSH_FEED_IMPRESSIONS_INTERVAL_MINUTES = 10; // 10 minutes

	private View mAudioPlayerBarFragmentView;
	private View mClipDetailCachedWebView;
	private View mMainFragmentView;
	private View mPodcastFragmentView;
	private View mStreamingFragmentView;
	private boolean mClipListArtistActionEnabled = false;
	private boolean mArtistListActionEnabled = false;
	private boolean mClipListActionEnabled = false;
	private boolean mClipListActionOverflow = false;
	private boolean mSearchActionEnabled = false;
	private boolean mOpenExternalActionEnabled = false;
	private boolean mUpActionEnabled = false;
	private boolean mOutputRadioToHeadphonesActionEnabled = false;
	private boolean mOutputRadioToSpeakerActionEnabled = false;
	private boolean mCanAutoDismissDialog = false;
	private boolean mAnnouncementsShown = false;
	private boolean mFullStateInitialized = false;
	private String mOpenExternalURL = null;
	private boolean mStreamingPlayerVisible = false;
	private WebPollingFragment mWebPollingFragment = null;
	private StreamingPlayerFragment mStreamingFragment = null;
	private PodcastPlayerFragment mPodcastFragment = null;
	private AudioPlayerBarFragment mAudioPlayerBarFragment = null;
	private boolean mStreamingButtonWasPressed = false;
	private Handler mStreamingPanelAutoCloseHandler = null;
	private Intent mAudioPlayerServiceIntent = null;
	private final BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context contex, Intent intent)
		{
			final String action = intent.getAction();

			try { General.Log.v(action); } catch (Exception e) { }

			final String packageName = intent.getExtras().getString("com.miravo.audio.library.service.AudioPlayerService.AUDIO_PLAYER_PACKAGE");

			if (packageName != null && packageName.equals(getBaseContext().getPackageName()))
			{
				if (action.equals("com.miravo.audio.library.service.AudioPlayerService.ACTION_PROGRESS"))
					audioServiceProgress(intent);
				else if (action.equals("com.miravo.audio.library.service.AudioPlayerService.ACTION_PLAYER_MODE"))
					audioServiceModeChanged(intent);
				else if (action.equals("com.miravo.audio.library.service.AudioPlayerService.ACTION_ARTIST_SONG"))
					artistSongChanged((intent.getExtras().getString("com.miravo.audio.library.service.AudioPlayerService.ARTIST_SONG") != null) ? intent.getExtras().getString("com.miravo.audio.library.service.AudioPlayerService.ARTIST_SONG") : "");
				else if (action.equals("com.miravo.audio.library.service.AudioPlayerService.ACTION_ERROR"))
				{
					updateStreamingStatus(false, false, false);
					audioServiceError();
				}
			}

			if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION))
				networkConnectivityChanged();
		}
	};
	private String mCurrentStationThumbnail = null;
	private String mCurentMAMSURL = null;
	private boolean mInterstitialPlaying = false;
	private boolean mBasicFeed = false;
	private boolean mBasicFeaturedFeed = false;
	private int mVolumeBeforeDuck = 0;
	private AudioStopReason mAudioStopReason = null;
	private String mStreamingStationCode = null;
	private IFmRadioAdapter mRadioServiceAdapter = null;
	private BaseFragment mPINBaseFragment = null;
	private Bundle mPINBundle = null;
	private BaseCell mPINCell = null;
	private String mPINUniqueID = null;
	private String mPINClipID = null;
	private String mPINPlaylistID = null;
	private String mPINAudioType = null;
	private String mPINAudio = null;
	private String mPINArtist = null;
	private String mPINURL = null;
	private boolean mPINSampleOnly = true;
	private int mPINDuration = 0;
	ArrayList<JSONObject> mClipList = null;
	private String mPodcastURL = null;
	private String mPodcastCategory = null;
	private String mPodcastFeedTitle = null;
	private String mPodcastFeedTitlePubDate = null;
	private String mPodcastFeedPubDate = null;
	private String mPodcastSeconds = null;
	private String mPodcastPlayedSeconds = null;
	private String mPodcastProgress = null;
	private boolean mAlarmIntent = false;
	private boolean mDefaultAlarm = false;
	private boolean mNetworkConnectivity = true;
	private boolean mStopped = false;
	private boolean mForceBackButton = false;
	private FlushFeedImpressionsManager flushFeedImpressionsManager = null;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState, true);
	
		try { General.Log.d(); } catch (Exception e) { }

		if (savedInstanceState != null)
			MainActivity.restart();

		setContentView(saveContentView(getLayoutInflater().inflate(R.layout.main_activity, null)));

		initializeControls();

		displayLoadingFragment(new Bundle(), false);

		if (LocalModel.hasMAMSApplication() && LocalModel.getIsPortalApp())
		{
			initializeState(true); // Full state for Portal applications only
		}

		registerBroadcastRecievers();
	}

	@Override
	protected void onInitializeState()
	{
		try { General.Log.v(); } catch (Exception e) { }

		initializeState(!mFullStateInitialized);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent)
	{
		try { General.Log.v(); } catch (Exception e) { }
		
		if (requestCode == 1)
		{
			onPrerollActivityResult(resultCode, intent);
		}
		else
			super.onActivityResult(requestCode, resultCode, intent);
	}

	@Override
	protected void onNewIntent(Intent intent)
	{
		super.onNewIntent(intent);

		try { General.Log.v(); } catch (Exception e) { }
	
		if ("com.miravo.radio.library.fragment.AlarmFragment.ACTION_ALARM".equals(intent.getAction()))
		{
			eventAppStartFocus();

			onActionView(StationFeedStartSource.START_SOURCE_MORE_STATIONS, "STATION", getSharedPreferences("com.miravo.radio.station.activity.AudioPlayerActivity", Context.MODE_PRIVATE).getString("AlarmFragment.ALARM_STATION_CODE_PREFERENCE", null));

			onActionAlarm(intent);
		}
		else if (Intent.ACTION_SEARCH.equals(intent.getAction()))
		{
			String query = intent.getStringExtra(SearchManager.QUERY);

			onActionSearch(query);
		}
		else if (Intent.ACTION_VIEW.equals(intent.getAction()))
		{
			String dataString = intent.getDataString();

			if (dataString != null)
			{	
				String parsedURL = Network.parseURLCommand(dataString);

				if (parsedURL != null && parsedURL.contains("/clip_list"))
				{
					eventAppStartFocus();
	
					displayClipFragment(new Bundle(), false);
				}
				else if (parsedURL != null && parsedURL.contains("/share/"))
				{
					if (LocalModel.webContainerEnabled())
					{
						eventAppStartFocus();

						final String[] path = Network.parseURLPath(parsedURL);

						if (path != null)
						{
							final String feedType = "STATION";
							final String feedCode = path[3];
							final String clipShareId = path[4];

							onActionView(StationFeedStartSource.START_SOURCE_URL, feedType, feedCode, clipShareId);
						}
					}
				}
				else
				{
					String feedType = null;
					String feedCode = null;

					if (LocalModel.getIsPortalApp())
					{
						final Map<String, String> urlArguments = Network.parseDecodeAndSeperateURLArguments(dataString);
	
						for (Map.Entry<String, String> entry : urlArguments.entrySet())
						{
							if (entry.getKey().equals("station"))
							{
								feedType = "STATION";
								feedCode = entry.getValue();
								break;
							}
							else if (entry.getKey().equals("artist"))
							{
								feedType = "ARTIST";
								feedCode = entry.getValue();
								break;
							}
						}
					}

					eventAppStartFocus();

					onActionView(StationFeedStartSource.START_SOURCE_URL, feedType, feedCode);
				}
			}
			else
			{
				eventAppStartFocus();
	
				if (!isAudioPlayBarActive())
				{
					String feedType = null;
					String feedCode = null;
					String theme = null;
					String themeColor = null;
					String themeBackgroundColor = null;

					final JSONObject jsonObject = LibraryFragment.resolveCurrentStationJSON();

					if (jsonObject != null)
					{
						feedType = General.getText(jsonObject, "feed_type", null);
						feedCode = General.getText(jsonObject, "feed_code", null);
						theme = General.getText(jsonObject, "layout", null);
						themeColor = General.getText(jsonObject, "theme_color", null);
						themeBackgroundColor = General.getText(jsonObject, "theme_background_color", null);

						onActionView(StationFeedStartSource.START_SOURCE_MORE_STATIONS, feedType, feedCode, theme, themeColor, themeBackgroundColor);
					}
					else
						onActionView(StationFeedStartSource.START_SOURCE_MORE_STATIONS, null, null);
				}
				else
					mAudioPlayerBarFragment.pressStationThumbnail();

				if (isFragmentStreaming())
					mStreamingFragment.setStreamingTitle(null); // update all labels
			}
		}
		else if (Intent.ACTION_MAIN.equals(intent.getAction()))
		{
			final String share = intent.getStringExtra("share");
			
			if (!TextUtils.isEmpty(share))
			{
				try
				{
					final JSONObject shareJSON = new JSONObject(share);
					
					if (shareJSON.has("feed"))
					{
						final String feedCode = shareJSON.getString("feed");
						
						if (!TextUtils.isEmpty(feedCode) && !feedCode.equals("null"))
						{
							if (shareJSON.has("id"))
							{
								final String clipShareId = shareJSON.getString("id");
								
								if (!TextUtils.isEmpty(clipShareId) && !clipShareId.equals("null"))
								{
									if (LocalModel.webContainerEnabled())
									{
										onActionView(StationFeedStartSource.START_SOURCE_URL, "STATION", feedCode, clipShareId);
									}

									return;
								}
							}
						}
					}
					
					if (shareJSON.has("url"))
					{
						final String url = shareJSON.getString("url");
						
						if (!TextUtils.isEmpty(url) && !url.equals("null"))
						{
							final Bundle args = new Bundle();
							args.putString("url", url);
							displayWebViewFragment(args);
						}						
					}
				}
				catch (JSONException e)
				{
					
				}				
			}
		}
	}

	@Override
	protected void onStart()
	{
		super.onStart();

		try { General.Log.v(); } catch (Exception e) { }

		startQuantcast();

		startFlushFeedImpressionsManager();
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		
		try { General.Log.v(); } catch (Exception e) { }
		
		if (!mInterstitialPlaying)
		{
			restoreAudioPlayerServiceState();

			// Remove the Clip caches after some amount of time
			expireMaterializedClipCache();
			
			enableFragment(getCurrentFragment());

			onNewIntent(getIntent());

			if (mStopped && getCurrentFragment() == null)
			{
				resetState();
				
				getMAMSApplication(this);
			}
		}

		mStopped = false;
	}

	public void onFeedFragmentEnabled()
	{
		try { General.Log.v(); } catch (Exception e) { }

		if (mAlarmIntent)
		{
			Handler handler = new Handler();

			handler.postDelayed(new Runnable()
			{
				@Override
				public void run()
				{
					if (!isFragmentStreaming() && !isServiceStreaming())
						onStreamingButtonPressed(false); // Play audio
				}

			}, 5000);
		}
		
		Handler handler = new Handler();

		handler.postDelayed(new Runnable()
		{
			@Override
			public void run()
			{
				BusyView.Hide();
			}

		}, 750);
	}

	@Override
	protected void onPause()
	{
		super.onPause();

		try { General.Log.v(); } catch (Exception e) { }

		if (!mInterstitialPlaying)
			backgroundAudioService();
	}

	@Override
	protected void onStop()
	{
		super.onStop();
		
		try { General.Log.v(); } catch (Exception e) { }

		mStopped = true;
		
		if (!isServiceStreaming())
			requestAudioFocus(AudioManager.AUDIOFOCUS_GAIN);
		
		if (!mInterstitialPlaying)
		{			
			if (!isFinishing())
				eventAppStopFocus();

			stopFlushFeedImpressionsManager();

			flushFeedImpressions(); // Force the flush of the impressions; do not wait for the next flush cycle

			disableFragment(getCurrentFragment());

			if (isDrawerOpen())
				closeDrawer(true);

			stopQuantcast();
		}
	}
	
	@Override
	protected void onDestroy()
	{
		super.onDestroy();

		try { General.Log.v(); } catch (Exception e) { }
		
		unregisterBroadcastRecievers();

		resetState();

		if (isFinishing())
		{
			stopRadioService();

			stopAudioService();

			eventAppStopFocus();
			
			eventAppStop();

			LocalModel.setFeedStationCode(null);
			LocalModel.setFeedMenuStationCode(null);
	
			LocalModel.setCurrentStreamingStationCode(null);
			LocalModel.setPrimaryStreamingStationCode(null);
			LocalModel.setSecondaryStreamingStationCode(null);
			LocalModel.setAdHocStreamingStationCode(null);

			if (mWebPollingFragment != null)
			{
				mWebPollingFragment.poll(null);
				mWebPollingFragment.stopMonitoringExpiringSoon();
			}

			clearPrivateCache();
			clearSharedCache();
		}
	}

	private void clearPrivateCache()
	{
		try { General.Log.v(); } catch (Exception e) { }

		ImageDownloader.trimPrivateCache(LocalModel.getContext(), 86400000L); // 24 hours

		BaseWebViewFragment.trimPrivatePhotoCache(LocalModel.getContext());
		BaseWebViewFragment.trimPrivateVideoCache(LocalModel.getContext());
		BaseWebViewFragment.trimPrivateAudioCache(LocalModel.getContext());
		BaseWebViewFragment.trimPrivateCache(LocalModel.getContext());

		AudioRecorder.trimPrivateCache(LocalModel.getContext());
	}

	private void clearSharedCache()
	{
		try { General.Log.v(); } catch (Exception e) { }

		ImageDownloader.trimSharedCache(LocalModel.getContext(), 604800000L); // one week

		trimSharedPhotoCache(LocalModel.getContext());
		trimSharedVideoCache(LocalModel.getContext());
		trimSharedAudioCache(LocalModel.getContext());
		trimSharedCache(LocalModel.getContext());

		final WebView tempWebView = new WebView(this);
		tempWebView.clearCache(true);

		AudioRecorder.trimSharedCache(LocalModel.getContext());
	}
	
	private void startQuantcast()
	{
		try { General.Log.v(); } catch (Exception e) { }

		if (LocalModel.quantcastEnabled())
		{
			String networkCode = null;
			String[] hashedUserIdentifiers = null;
	
			QuantcastClient.activityStart(this, LocalModel.getMAMSQuantcastKey(), networkCode, hashedUserIdentifiers);
	
			final String label = LocalModel.getMAMSQuantcastLabel();
	
			if (!TextUtils.isEmpty(label))
				QuantcastClient.setAppLabels(label);
		}
	}

	private void stopQuantcast()
	{
		try { General.Log.v(); } catch (Exception e) { }

		if (LocalModel.quantcastEnabled())
			QuantcastClient.activityStop(); // Stops the session
	}

	public void refreshClipCache()
	{
		refreshClipCache(true);
	}

	private void refreshClipCache(boolean cacheOnly)
	{
		try { General.Log.v(); } catch (Exception e) { }

		SummaryModelAdapter summaryModelAdapter = new SummaryModelAdapter(this);
		summaryModelAdapter.fetchClips(resolveMAMSAppContentHost(getBaseContext().getResources().getString(R.string.mobileClipsNextPageQuery)), String.valueOf(0), cacheOnly);
	}

	@Override
	public void onSummary(JSONArray data, boolean cached)
	{
		try { General.Log.v(); } catch (Exception e) { }

		if (data != null && data.length() != 0)
		{
			mClipList = new ArrayList<JSONObject>();

			try
			{
				for (int i = 0; i < data.length(); i++)
					mClipList.add(data.getJSONObject(i));
			}
			catch (JSONException e)
			{
				try { General.Log.w(e.getMessage()); } catch (Exception e1 ) { }
			}
		}
		else
		{
			mClipList = null;
		}
	}

	@Override
	protected void initializeControls()
	{
		super.initializeControls();
	
		try { General.Log.v(); } catch (Exception e) { }

		configureActionBar(null);

		// Show over the lock screen
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED, WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);

		mMainFragmentView = findViewById(R.id.frame_container);

		findViewById(R.id.web_polling_fragment).setVisibility(View.INVISIBLE);
		mStreamingFragmentView = findViewById(R.id.streaming_fragment);
		((ViewGroup.MarginLayoutParams) mStreamingFragmentView.getLayoutParams()).setMargins(0, -350, 0, 0);
		mStreamingFragmentView.setVisibility(View.INVISIBLE);
		mPodcastFragmentView = findViewById(R.id.podcast_fragment);
		mPodcastFragmentView.setVisibility(View.INVISIBLE);
		mAudioPlayerBarFragmentView = findViewById(R.id.audio_player_bar_fragment);
		((ViewGroup.MarginLayoutParams) mAudioPlayerBarFragmentView.getLayoutParams()).setMargins(0, -90, 0, 0);
		mAudioPlayerBarFragmentView.setVisibility(View.INVISIBLE);

		mWebPollingFragment = (mWebPollingFragment == null) ? (WebPollingFragment) getFragmentById(R.id.web_polling_fragment) : mWebPollingFragment;
		mStreamingFragment = (mStreamingFragment == null) ? (StreamingPlayerFragment) getFragmentById(R.id.streaming_fragment) : mStreamingFragment;
		mPodcastFragment = (mPodcastFragment == null) ? (PodcastPlayerFragment) getFragmentById(R.id.podcast_fragment) : mPodcastFragment;
		mAudioPlayerBarFragment = (mAudioPlayerBarFragment == null) ? (AudioPlayerBarFragment) getFragmentById(R.id.audio_player_bar_fragment) : mAudioPlayerBarFragment;

		if (LocalModel.webContainerEnabled())
		{
			mClipDetailCachedWebView = new WebView(this);
		}
	}
}
