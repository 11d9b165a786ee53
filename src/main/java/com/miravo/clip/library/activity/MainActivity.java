/*
 * Hosts the app's single screen. It swaps content fragments in one container and overlays a
 * streaming panel, a podcast player panel and a bottom audio bar. It drives AudioPlayerService by
 * adding one-shot extras to one shared Intent, calling startService and removing the extras again.
 * The service reports back through broadcasts, which mBroadcastReceiver routes into the
 * audioService* handlers; these update the panels and the PIN and podcast fields that the start
 * and stop methods share. Deep links, alarm intents, share payloads and drawer taps all end in the
 * display* methods and displayFragment. Preroll results decide when a stream starts, and radio
 * adapter callbacks feed station codes back in.
 */
package com.miravo.clip.library.activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.SearchManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.HapticFeedbackConstants;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.TextView;
import com.miravo.audio.library.service.AudioPlayerService;
import com.miravo.clip.library.Ifragment.IBaseFragment;
import com.miravo.clip.library.R;
import com.miravo.clip.library.adapter.RadioAdapter;
import com.miravo.clip.library.adapter.RadioHTCAdapter;
import com.miravo.clip.library.adapter.RadioMotorolaAdapter;
import com.miravo.clip.library.fragment.AccountWebFragment;
import com.miravo.clip.library.fragment.AlarmFragment;
import com.miravo.clip.library.fragment.AnnouncementFragment;
import com.miravo.clip.library.fragment.ArtistListFragment;
import com.miravo.clip.library.fragment.AudioPlayerBarFragment;
import com.miravo.clip.library.fragment.BaseFragment;
import com.miravo.clip.library.fragment.BaseWebViewFragment;
import com.miravo.clip.library.fragment.CatalogFragment;
import com.miravo.clip.library.fragment.ClipDetailWebFragment;
import com.miravo.clip.library.fragment.ClipListFragment;
import com.miravo.clip.library.fragment.FeedFragment;
import com.miravo.clip.library.fragment.LibraryFragment;
import com.miravo.clip.library.fragment.LoadingFragment;
import com.miravo.clip.library.fragment.LocationFragment;
import com.miravo.clip.library.fragment.LyricsFragment;
import com.miravo.clip.library.fragment.NotDetectedFragment;
import com.miravo.clip.library.fragment.OnAirPagingFragment;
import com.miravo.clip.library.fragment.PodcastCategoryFragment;
import com.miravo.clip.library.fragment.PodcastDetailFragment;
import com.miravo.clip.library.fragment.PodcastFeedFragment;
import com.miravo.clip.library.fragment.PodcastPlayerFragment;
import com.miravo.clip.library.fragment.PortalFragment;
import com.miravo.clip.library.fragment.RSSFeedFragment;
import com.miravo.clip.library.fragment.RadioactiveFragment;
import com.miravo.clip.library.fragment.SignInWebFragment;
import com.miravo.clip.library.fragment.StationFragment;
import com.miravo.clip.library.fragment.StationSearchFragment;
import com.miravo.clip.library.fragment.StreamingPlayerFragment;
import com.miravo.clip.library.fragment.TalkBackFragment;
import com.miravo.clip.library.fragment.WebPollingFragment;
import com.miravo.clip.library.fragment.WebViewFragment;
import com.miravo.clip.library.utility.Alarm;
import com.miravo.clip.library.utility.AudioStartReason;
import com.miravo.clip.library.utility.AudioStopReason;
import com.miravo.clip.library.utility.StationFeedStartSource;
import com.miravo.clip.library.view.BaseCell;
import com.miravo.clip.library.view.BusyView;
import com.miravo.clip.library.view.MenuDrawerItem;
import com.miravo.library.Iadapter.IClipStreamModelCallback;
import com.miravo.library.Iadapter.IClipStreamModelPostCallback;
import com.miravo.library.Iadapter.IFavoritesModelDeleteCallback;
import com.miravo.library.Iadapter.IFavoritesModelGetCallback;
import com.miravo.library.Iadapter.IFavoritesModelPostCallback;
import com.miravo.library.Iadapter.IOnAirScheduleModelCallback;
import com.miravo.library.Iadapter.IPrerollModelCallback;
import com.miravo.library.Iadapter.ISummaryModelCallback;
import com.miravo.library.LocalModel;
import com.miravo.library.adapter.ClipStreamModelAdapter;
import com.miravo.library.adapter.OnAirScheduleModelAdapter;
import com.miravo.library.adapter.PrerollModelAdapter;
import com.miravo.library.adapter.SessionModelAdapter;
import com.miravo.library.adapter.SummaryModelAdapter;
import com.miravo.library.utility.AudioRecorder;
import com.miravo.library.utility.General;
import com.miravo.library.utility.SmartImageDownloader;
import com.miravo.library.utility.Network;
import com.miravo.radioadapters.IFMRadioEventListener;
import com.miravo.radioadapters.IFmRadioAdapter;
import com.quantcast.measurement.service.QuantcastClient;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the model callbacks (summary, clip stream, preroll, on-air schedule, favorites), the
 * animation-end callbacks from General, the radio event listener and the edit-text dialog
 * callback. As a result, most asynchronous results in the app land back on this activity.
 */
public class MainActivity extends BaseActivity implements AudioManager.OnAudioFocusChangeListener, IClipStreamModelCallback, IClipStreamModelPostCallback, General.IFadeViewCallback, IFavoritesModelDeleteCallback, IFavoritesModelGetCallback, IFavoritesModelPostCallback, IFMRadioEventListener, LibraryActivity.IGeneralEditTextDialogCallback, IOnAirScheduleModelCallback, IPrerollModelCallback, General.ISlideViewCallback, ISummaryModelCallback
{
	/**
	 * Each instance runs one delayed flush. The task cancels its own manager and then creates a
	 * new one, so the periodic schedule is a chain of one-shot timers rather than a single
	 * repeating Timer.
	 */
	private class FlushFeedImpressionsManager
	{
		private Timer timer = null;

		public FlushFeedImpressionsManager()
		{
			try { General.Log.v(); } catch (Exception e) { }

			// Each java.util.Timer owns its own background thread, so FlushFeedImpressionsTask.run
			// does not execute on the UI thread.
			timer = new Timer();
			// 10 minutes × 60 × 1000 gives 600000 ms until the only run of this timer.
			timer.schedule(new FlushFeedImpressionsTask(), FLUSH_FEED_IMPRESSIONS_INTERVAL_MINUTES * 60 * 1000);
		}

		class FlushFeedImpressionsTask extends TimerTask
		{
			@Override
			public void run()
			{
				try { General.Log.v(); } catch (Exception e) { }

				// Cancelling first sets flushFeedImpressionsManager to null. Without that,
				// startFlushFeedImpressionsManager below would keep this spent instance instead of
				// creating a fresh one.
				stopFlushFeedImpressionsManager();

				// Once the activity is finishing the chain ends here and no further timer is
				// created.
				if (!isFinishing())
				{
					flushFeedImpressions();
					startFlushFeedImpressionsManager();
				}
			}
		}
	}

	private static final int DUCK_VOLUME = 1;

	/**
	 * Error code and reason strings passed to eventAppError. networkConnectivityChanged sends the
	 * network and unavailable pair, and audioServiceError sends the audio code together with its
	 * message.
	 */
	public static final String ERROR_CODE_AUDIO = "ERROR_CODE_AUDIO";
	public static final String ERROR_CODE_NETWORK = "ERROR_CODE_NETWORK";
	public static final String ERROR_REASON_UNAVAILABLE = "ERROR_REASON_UNAVAILABLE";

	/**
	 * Delay between impression flushes; the manager constructor converts it to milliseconds.
	 */
	private static final long FLUSH_FEED_IMPRESSIONS_INTERVAL_MINUTES = 10; // 10 minutes

	// Set to the view containing the audio player fragment.
	private View mAudioPlayerBarFragmentView;
	/**
	 * A WebView that initializeState preloads with the web container URL, handed out through
	 * getClipDetailCachedWebView. It stays null when the web container is disabled.
	 */
	private View mClipDetailCachedWebView;
	/**
	 * The fragment container. It is also the view that performs haptic feedback, and onActionView
	 * hides it and fades it back in.
	 */
	private View mMainFragmentView;
	// Set to the view containing the podcast player fragment.
	private View mPodcastFragmentView;
	// Set to the view containing the streaming player fragment.
	private View mStreamingFragmentView;
	/**
	 * Action bar flags read by onPrepareOptionsMenu. Each setter stores one flag and calls
	 * invalidateOptionsMenu so the menu is prepared again with the new value.
	 */
	private boolean mClipListArtistActionEnabled = false;
	private boolean mArtistListActionEnabled = false;
	private boolean mClipListActionEnabled = false;
	/**
	 * When true the clip list action appears as the overflow item instead of the regular one. The
	 * one-argument setClipListActionEnabled always sets it to true.
	 */
	private boolean mClipListActionOverflow = false;
	private boolean mSearchActionEnabled = false;
	private boolean mOpenExternalActionEnabled = false;
	private boolean mUpActionEnabled = false;
	private boolean mOutputRadioToHeadphonesActionEnabled = false;
	private boolean mOutputRadioToSpeakerActionEnabled = false;
	/**
	 * Gate for onDismissDialog. It is false while a TEXT announcement waits for its OK button, so
	 * automatic dismissal cannot close that dialog.
	 */
	private boolean mCanAutoDismissDialog = false;
	/**
	 * Set once displayAnnouncements has run, so announcements appear at most once per activity
	 * instance.
	 */
	private boolean mAnnouncementsShown = false;
	/**
	 * True after initializeState(true) has run, so onInitializeState asks for the full setup only
	 * the first time.
	 */
	private boolean mFullStateInitialized = false;
	/**
	 * Target of the open-external menu action. Fragments set it through setOpenExternalURL.
	 */
	private String mOpenExternalURL = null;
	// Set to true while the streaming player should be visible, or false otherwise.
	private boolean mStreamingPlayerVisible = false;
	/**
	 * Fragment references resolved from the layout in initializeControls. A reference that is
	 * already set is kept.
	 */
	private WebPollingFragment mWebPollingFragment = null;
	private StreamingPlayerFragment mStreamingFragment = null;
	// Set to a reference to the podcast player fragment.
	private PodcastPlayerFragment mPodcastFragment = null;
	// Set to a reference to the audio player bar fragment.
	private AudioPlayerBarFragment mAudioPlayerBarFragment = null;
	// Set to true when the streaming player button has been pressed.
	private boolean mStreamingButtonWasPressed = false;
	// Set to the handler that auto-closes the streaming panel, or null if no handler has been created.
	private Handler mStreamingPanelAutoCloseHandler = null;
	/**
	 * Intent addressed to AudioPlayerService, rebuilt on each resume. A command is sent by adding
	 * extras, calling startService and removing those extras in a finally block, so one command's
	 * extras are not carried into the next.
	 */
	private Intent mAudioPlayerServiceIntent = null;
	/**
	 * Registered in onCreate for both the service actions and the connectivity change. It runs on
	 * the main thread, so it may touch views and fragments directly.
	 */
	private final BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context contex, Intent intent)
		{
			final String action = intent.getAction();

			try { General.Log.v(action); } catch (Exception e) { }

			// Only broadcasts whose package extra equals this app's package are handled.
			// restoreAudioPlayerServiceState puts the same package name on the service intent.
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
					// An error first resets the streaming panel to stopped without auto close,
					// then shows the warning and stops the service.
					updateStreamingStatus(false, false, false);
					audioServiceError();
				}
			}

			// Connectivity is checked outside the package test, so it is handled whatever the
			// package extra holds.
			if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION))
				networkConnectivityChanged();
		}
	};
	/**
	 * Station logo URL last set through setCurrentStationThumbnail; it is also pushed to the
	 * streaming fragment.
	 */
	private String mCurrentStationThumbnail = null;
	/**
	 * The MAMS URL in effect when the debug dialog opened. onEditText restarts the app only when
	 * the entered text differs from it.
	 */
	private String mCurentMAMSURL = null;
	/**
	 * True while the preroll activity is in front. onPause, onStop and onResume skip their audio
	 * and fragment work so that the ad screen covering this activity does not stop or reset the
	 * stream; onPrerollActivityResult clears it.
	 */
	private boolean mInterstitialPlaying = false;
	/**
	 * Set from the station's layout in prepareToStartAudioService. For the basic and
	 * basic_featured layouts audioServiceStarted skips the clip stream fetch and polling.
	 */
	private boolean mBasicFeed = false;
	private boolean mBasicFeaturedFeed = false;
	/**
	 * Music stream volume saved by duckVolume before lowering it. A value of 0 means there is
	 * nothing to restore.
	 */
	private int mVolumeBeforeDuck = 0;
	/**
	 * Why the current playback stopped or was replaced. It is set just before each stop or start
	 * and passed to the stop events in audioServiceStopped and audioServiceError.
	 */
	private AudioStopReason mAudioStopReason = null;
	/**
	 * Station code recorded when a stream start event is sent. The matching stop event uses it,
	 * and it is cleared afterwards.
	 */
	private String mStreamingStationCode = null;
	/**
	 * Created lazily by getRadioServiceAdapter. It stays null on devices that match none of the
	 * adapter lists.
	 */
	private IFmRadioAdapter mRadioServiceAdapter = null;
	/**
	 * PIN state: the fragment and cell that started playback, their ids, the URL being played, the
	 * sample-only flag and the allowed length in seconds. A non-null mPINURL is what the service
	 * callbacks use to recognise PIN playback.
	 */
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
	/**
	 * Defaults to true, and startPIN also treats a missing track_access_sample_only value as true,
	 * so unknown tracks are limited to the sample.
	 */
	private boolean mPINSampleOnly = true;
	private int mPINDuration = 0;
	/**
	 * Clip summaries from the last onSummary, searched by doesClipExist. It is null when no clips
	 * were returned and after signedOut.
	 */
	ArrayList<JSONObject> mClipList = null;
	/**
	 * Podcast state. A non-null mPodcastURL marks podcast playback. The other fields hold metadata
	 * and the last progress values, which feed the podcast events and the cached resume position.
	 */
	private String mPodcastURL = null;
	private String mPodcastCategory = null;
	private String mPodcastFeedTitle = null;
	private String mPodcastFeedTitlePubDate = null;
	private String mPodcastFeedPubDate = null;
	private String mPodcastSeconds = null;
	private String mPodcastPlayedSeconds = null;
	private String mPodcastProgress = null;
	/**
	 * Set when an alarm intent is handled. It suppresses haptic feedback, starts streaming after a
	 * delay, selects alarm reporting in audioServiceStarted and triggers the fallback sound on
	 * errors.
	 */
	private boolean mAlarmIntent = false;
	/**
	 * True while the fallback alarm sound plays. It keeps airplane mode from stopping that sound,
	 * and audioServiceStopped clears it.
	 */
	private boolean mDefaultAlarm = false;
	/**
	 * Last known connectivity state, so networkConnectivityChanged acts only on transitions.
	 */
	private boolean mNetworkConnectivity = true;
	/**
	 * Set in onStop and cleared at the end of onResume, so onResume can tell it is returning from
	 * a stop with no fragment left.
	 */
	private boolean mStopped = false;
	/**
	 * Lets onBackPressed go on past closing the drawer. The portal menu item sets it while it pops
	 * fragments in a loop.
	 */
	private boolean mForceBackButton = false;
	/**
	 * Current flush timer holder, or null while flushing is stopped.
	 */
	private FlushFeedImpressionsManager flushFeedImpressionsManager = null;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState, true);
	
		try { General.Log.d(); } catch (Exception e) { }

		// A non-null saved state means the system recreated the activity. restart() schedules
		// SplashActivity and ends the process instead of restoring the old state.
		if (savedInstanceState != null)
			MainActivity.restart();

		setContentView(saveContentView(getLayoutInflater().inflate(R.layout.main_activity, null)));

		initializeControls();

		// A loading fragment with no back stack entry fills the container first.
		// displayInitialFragment replaces it, and in portal apps it replaces only a loading or
		// empty container.
		displayLoadingFragment(new Bundle(), false);

		// Only portal apps whose MAMS application is already available do the full setup here.
		// Other launches wait for onInitializeState.
		if (LocalModel.hasMAMSApplication() && LocalModel.getIsPortalApp())
		{
			initializeState(true); // Full state for Portal applications only
		}

		// Receivers stay registered for the activity's whole life and are removed in onDestroy.
		registerBroadcastRecievers();
	}

	@Override
	protected void onInitializeState()
	{
		try { General.Log.v(); } catch (Exception e) { }

		// Requests the full setup only if it has not run yet. Later calls repeat only the guest
		// check and the initial fragment display.
		initializeState(!mFullStateInitialized);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent)
	{
		try { General.Log.v(); } catch (Exception e) { }
		
		// Request code 1 is the preroll activity started by onPrerollResult.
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
	
		// Alarm intent: open the feed of the station code stored in the alarm preferences, then
		// start the alarm playback flow.
		if ("com.miravo.radio.library.fragment.AlarmFragment.ACTION_ALARM".equals(intent.getAction()))
		{
			eventAppStartFocus();

			onActionView(StationFeedStartSource.START_SOURCE_MORE_STATIONS, "STATION", getSharedPreferences("com.miravo.radio.station.activity.AudioPlayerActivity", Context.MODE_PRIVATE).getString("AlarmFragment.ALARM_STATION_CODE_PREFERENCE", null));

			// onActionAlarm rewrites this intent's action to MAIN. Because onResume calls
			// onNewIntent(getIntent()) on every resume, this keeps the alarm from firing again.
			onActionAlarm(intent);
		}
		else if (Intent.ACTION_SEARCH.equals(intent.getAction()))
		{
			// The query goes to whichever list fragment is current; see onActionSearch.
			String query = intent.getStringExtra(SearchManager.QUERY);

			onActionSearch(query);
		}
		else if (Intent.ACTION_VIEW.equals(intent.getAction()))
		{
			String dataString = intent.getDataString();

			if (dataString != null)
			{	
				// parseURLCommand extracts the command part of the link. clip_list links open the
				// clip list, share links open a shared clip, and any other link opens a station or
				// artist feed.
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

						// The feed code and share id are path segments 3 and 4. A link whose path
						// does not parse gives a null path and is ignored.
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

					// Only portal apps read a station or artist from the link's arguments, and the
					// first matching key wins. Otherwise type and code stay null and onActionView
					// falls back to the current streaming station.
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
				// A VIEW intent with no data. If the audio bar has no current item, the current
				// station's feed opens with its theme; otherwise the bar's station thumbnail is
				// pressed instead.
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

				// Passing null while streaming makes the streaming panel refresh all of its
				// labels.
				if (isFragmentStreaming())
					mStreamingFragment.setStreamingTitle(null); // update all labels
			}
		}
		else if (Intent.ACTION_MAIN.equals(intent.getAction()))
		{
			// MAIN intents may carry a share JSON payload. A feed plus an id opens a shared clip;
			// otherwise a url opens an in-app web view. The literal text null counts as missing
			// for feed, id and url.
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

									// Returns even when the web container is disabled, so a valid
									// feed and id never fall through to the url branch.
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

		// The analytics session and impression flushing start when the activity becomes visible
		// and stop in onStop.
		startQuantcast();

		startFlushFeedImpressionsManager();
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		
		try { General.Log.v(); } catch (Exception e) { }
		
		// While the preroll activity is in front, resuming skips all state work and only clears
		// mStopped.
		if (!mInterstitialPlaying)
		{
			// Rebuilds the service intent and sends it, so the later commands in this file have a
			// target.
			restoreAudioPlayerServiceState();

			// Remove the Clip caches after some amount of time
			expireMaterializedClipCache();
			
			enableFragment(getCurrentFragment());

			// Replays the launch intent on every resume. The alarm path avoids repeats by changing
			// the intent's action, and share payloads are read again each time.
			onNewIntent(getIntent());

			// A resume after onStop with no fragment left resets state and requests the MAMS
			// application again.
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

		// After an alarm, playback starts 5 seconds after the feed is ready. onActionAlarm also
		// schedules a start, and this not-streaming check keeps the second start from toggling the
		// first one off.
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
		
		// The busy spinner shown by displayFeedFragment is hidden 750 ms after the feed is
		// enabled.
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

		// Switches the service to background mode while a stream plays; skipped while the preroll
		// covers the screen.
		if (!mInterstitialPlaying)
			backgroundAudioService();
	}

	@Override
	protected void onStop()
	{
		super.onStop();
		
		try { General.Log.v(); } catch (Exception e) { }

		mStopped = true;
		
		// Audio focus is kept past onStop only while the service is streaming.
		if (!isServiceStreaming())
			abandonAudioFocus();
		
		// Launching the preroll activity also triggers onStop. The cleanup below is skipped then,
		// so the fragment and stream survive the ad.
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

		// Full teardown runs only when the activity is finishing: radio and audio stop, every
		// station code is cleared, polling stops and the caches are trimmed.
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

		// 86400000 ms = 24 hours, the age limit passed for the private image cache.
		SmartImageDownloader.trimPrivateCache(LocalModel.getContext(), 86400000L); // 24 hours

		BaseWebViewFragment.trimPrivatePhotoCache(LocalModel.getContext());
		BaseWebViewFragment.trimPrivateVideoCache(LocalModel.getContext());
		BaseWebViewFragment.trimPrivateAudioCache(LocalModel.getContext());
		BaseWebViewFragment.trimPrivateCache(LocalModel.getContext());

		AudioRecorder.trimPrivateCache(LocalModel.getContext());
	}

	private void clearSharedCache()
	{
		try { General.Log.v(); } catch (Exception e) { }

		// 604800000 ms = 7 × 24 × 3600 × 1000, one week for the shared image cache.
		SmartImageDownloader.trimSharedCache(LocalModel.getContext(), 604800000L); // one week

		trimSharedPhotoCache(LocalModel.getContext());
		trimSharedVideoCache(LocalModel.getContext());
		trimSharedAudioCache(LocalModel.getContext());
		trimSharedCache(LocalModel.getContext());

		// WebView.clearCache is an instance method, so a throwaway WebView is created to clear the
		// app's WebView cache; true also removes disk files.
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
	
			// No network code and no hashed user identifiers are passed, only the configured key.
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
		// Requests the first page (index 0) of clips; the result arrives in onSummary.
		summaryModelAdapter.fetchClips(resolveMAMSAppContentHost(getBaseContext().getResources().getString(R.string.mobileClipsNextPageQuery)), String.valueOf(0), cacheOnly);
	}

	@Override
	public void onSummary(JSONArray data, boolean cached)
	{
		try { General.Log.v(); } catch (Exception e) { }

		// A null or empty result clears the list. A JSON error part way through keeps the items
		// read so far.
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

		// Null installs the default action bar and turns every action off.
		configureActionBar(null);

		// Show over the lock screen
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED, WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);

		mMainFragmentView = findViewById(R.id.frame_container);

		findViewById(R.id.web_polling_fragment).setVisibility(View.INVISIBLE);
		// The streaming panel starts 350 px above its shown position and invisible. This is the
		// same 350 used by the slide animations and by onSlideViewUpEnd.
		mStreamingFragmentView = findViewById(R.id.streaming_fragment);
		((ViewGroup.MarginLayoutParams) mStreamingFragmentView.getLayoutParams()).setMargins(0, -350, 0, 0);
		mStreamingFragmentView.setVisibility(View.INVISIBLE);
		mPodcastFragmentView = findViewById(R.id.podcast_fragment);
		mPodcastFragmentView.setVisibility(View.INVISIBLE);
		// The audio bar starts with a top margin of -90 and invisible, matching the 90 px used by
		// the bar's slides and the slide-end handlers.
		mAudioPlayerBarFragmentView = findViewById(R.id.audio_player_bar_fragment);
		((ViewGroup.MarginLayoutParams) mAudioPlayerBarFragmentView.getLayoutParams()).setMargins(0, -90, 0, 0);
		mAudioPlayerBarFragmentView.setVisibility(View.INVISIBLE);

		// Existing references are kept, so a repeated call does not rebind to other fragment
		// instances.
		mWebPollingFragment = (mWebPollingFragment == null) ? (WebPollingFragment) getFragmentById(R.id.web_polling_fragment) : mWebPollingFragment;
		mStreamingFragment = (mStreamingFragment == null) ? (StreamingPlayerFragment) getFragmentById(R.id.streaming_fragment) : mStreamingFragment;
		mPodcastFragment = (mPodcastFragment == null) ? (PodcastPlayerFragment) getFragmentById(R.id.podcast_fragment) : mPodcastFragment;
		mAudioPlayerBarFragment = (mAudioPlayerBarFragment == null) ? (AudioPlayerBarFragment) getFragmentById(R.id.audio_player_bar_fragment) : mAudioPlayerBarFragment;

		if (LocalModel.webContainerEnabled())
		{
			// Created only when the web container is enabled. The full initializeState enables
			// JavaScript on it and loads the container URL.
			mClipDetailCachedWebView = new WebView(this);
		}
	}

    private void initializeState(boolean full)
    {
        try {General.Log.v(String.valueOf(full));} catch (Exception ex) {}


        {
            // The full setup clears all station codes, sends the app start and focus events and
            // preloads the web container. It runs once per activity.
            if (full) {

                LocalModel.setFeedStationCode(null);
                LocalModel.setFeedMenuStationCode(null);
                LocalModel.setCurrentStreamingStationCode(null);
                LocalModel.setPrimaryStreamingStationCode(null);
                LocalModel.setSecondaryStreamingStationCode(null);
                LocalModel.setAdHocStreamingStationCode(null);

                eventAppStart();
                eventAppStartFocus();

                if (LocalModel.webContainerEnabled())
                {
                    ((WebView) mClipDetailCachedWebView).getSettings().setJavaScriptEnabled(true);	// enable JavaScript
                    ((WebView) mClipDetailCachedWebView).loadUrl(LocalModel.getMAMSWebContainerURL());
                }

                initializeWebExternalBehavior(this);

                mFullStateInitialized = true;
            }

            // Without an authentication token the user is saved as a guest and an analytics event
            // is sent; onBackPressed repeats this check.
            if (LocalModel.getSharedPreference("authentication_token", null) == null)
            {
                SignInWebFragment.saveSigninState(this, null, "guest");
                tagLocalyticsEvent(getResources().getString(R.string.localyticsEventRegisterGuest));
            }

            displayInitialFragment(true);
        }
    }


    public void displayInitialFragment(boolean initialize)
    {
        try {General.Log.v();} catch (Exception ex) {}

        // Fetches the clip summary from the network, not just from cache, each time the initial
        // screen is shown.
        refreshClipCache(false);

        // Three modes. Portal apps that are not web-launch show the portal. Web-launch apps show a
        // web view. All others open the current streaming station's feed directly over the loading
        // screen.
        if (LocalModel.getIsPortalApp() && !LocalModel.getMAMSIsWebLaunchApp())
        {
            // On first display the portal replaces only the loading screen or an empty container,
            // so navigation that already exists is left alone.
            if (initialize)
            {
                IBaseFragment fragment = getCurrentFragment();
                if (fragment == null || fragment.getClass().getName().equals(LoadingFragment.class.getName()))
                {
                    displayPortalFragment(new Bundle());
                    // For an initial station the feed is pushed 250 ms after the portal, so the
                    // portal stays beneath it. Alarm launches skip this because onNewIntent opens
                    // the alarm's station itself.
                    if (LocalModel.getIsInitialStation())
                    {
                        LocalModel.setFeedStationCode(LocalModel.getInitialStationCode());
                        String action = getIntent().getAction();
                        if (!"com.miravo.radio.library.fragment.AlarmFragment.ACTION_ALARM".equals(action))
                        {
                            new Handler().postDelayed(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    Bundle bundle = new Bundle();
                                    bundle.putSerializable("source", StationFeedStartSource.START_SOURCE_FAVORITE);
                                    bundle.putString("station", LocalModel.getInitialStationCode());
                                    displayFeedFragment(bundle, false);
                                }
                            }, 250);
                        }
                    }
                }
            }
            else
            {
                displayPortalFragment(new Bundle());
                if (LocalModel.getIsInitialStation())
                {
                    LocalModel.setFeedStationCode(LocalModel.getInitialStationCode());

                    new Handler().postDelayed(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            Bundle bundle = new Bundle();
                            bundle.putSerializable("source", StationFeedStartSource.START_SOURCE_FAVORITE);
                            bundle.putString("station", LocalModel.getInitialStationCode());
                            displayFeedFragment(bundle, false);
                        }
                    }, 250);
                }
            }
        }
        else if (LocalModel.getMAMSIsWebLaunchApp())
        {
            if (getCurrentFragment() == null)
            {
                LocalModel.setFeedStationCode(LibraryFragment.getCurrentStreamingStationCode());

                Bundle bundle = new Bundle();
                bundle.putString("show_action_bar", String.valueOf(false));
                bundle.putString("open_external", String.valueOf(false));

                // Example: a launch URL U becomes U?device_id= followed by the URL-encoded device
                // id. An encoding failure leaves U unchanged, and an empty URL leaves the bundle
                // without one.
                String url = LocalModel.getMAMSWebLaunchURL(null);
                if (url != null && url.length() > 0)
                {
                    try {url = String.format("%s?device_id=%s", url, URLEncoder.encode(LocalModel.getDeviceId_2(), "UTF-8"));} catch (UnsupportedEncodingException ex) {}
                    bundle.putString("url", url);
                }

                displayWebViewFragment(bundle, false, false);
            }
        }
        else
        {
            LocalModel.setFeedStationCode(LibraryFragment.getCurrentStreamingStationCode());

            Bundle bundle = new Bundle();
            bundle.putSerializable("source", StationFeedStartSource.START_SOURCE_FAVORITE);

            // displayFeedFragment back-stacks the feed only in portal apps; here it replaces the
            // loading screen.
            displayFeedFragment(bundle, true);
        }


        // delay the display of the announcements.
        new Handler().postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                // Runs 500 ms later when an initial station feed is pushed at 250 ms, so
                // announcements open over it; otherwise it runs on the next message loop turn.
                displayAnnouncements();
            }
        }, LocalModel.getIsInitialStation() ? 500 : 0);
    }

    /**
     * Idempotent: a running manager is kept, so repeated onStart calls do not stack timers.
     */
    private void startFlushFeedImpressionsManager() {
        try {General.Log.v();} catch (Exception ex) {}
        if (flushFeedImpressionsManager == null) {
            flushFeedImpressionsManager = new FlushFeedImpressionsManager();
        }
    }

    private void stopFlushFeedImpressionsManager() {
        try {General.Log.v();} catch (Exception ex) {}
        if (flushFeedImpressionsManager != null) {
            // Cancelling the Timer drops its pending flush. The field is cleared so a later start
            // creates a new manager.
            flushFeedImpressionsManager.timer.cancel();
            flushFeedImpressionsManager = null;
        }
    }

    @Override
    public void onDismissDialog()
    {
        try {General.Log.v();} catch (Exception ex) {}

        // Dismissal by the base class is blocked while a TEXT announcement is waiting to be
        // acknowledged.
        if (mCanAutoDismissDialog)
        {
            super.onDismissDialog();
        }
    }

    private void displayAnnouncements()
    {
        try {General.Log.v();} catch (Exception ex) {}

        if (!mAnnouncementsShown)
        {
            // Allowed by default. Each TEXT announcement turns it off until that dialog's OK
            // listener turns it back on.
            mCanAutoDismissDialog = true;

            String announcements = LocalModel.getMAMSAnnouncements(null);
            if (announcements != null && !announcements.isEmpty())
            {
                try
                {
                    JSONArray announcementsArray = new JSONArray(announcements);
                    // Every entry is processed in order. Each TEXT entry opens a dialog and each
                    // IMAGE entry pushes an announcement fragment, and the id of the last one
                    // shown is saved per kind.
                    for (int i = 0; i < announcementsArray.length(); i++)
                    {
                        JSONObject announcement = announcementsArray.getJSONObject(i);

                        String messageType = General.getText(announcement, "message_type", null);
                        if (messageType != null)
                        {
                            String id = General.getText(announcement, "id", null);

                            if (messageType.equals("TEXT"))
                            {
                                String text = General.getText(announcement, "text", null);
                                if (text != null && !text.isEmpty())
                                {
                                    mCanAutoDismissDialog = false; // keep the announcement dialog until it is acknowledged.

                                    onGeneralDialog(false, null, "Announcement", text, null, null, false, false, null, getResources().getString(R.string.action_ok), new View.OnClickListener()
                                    {
                                        @Override
                                        public void onClick(View v)
                                        {
                                            try {General.Log.v();} catch (Exception ex) {}
                                            mCanAutoDismissDialog = true;
                                        }
                                    });

                                    LocalModel.setAnnouncementsLastTextId(id);
                                }
                            }
                            else if (messageType.equals("IMAGE"))
                            {
                                String url = General.getText(announcement, "url", null);
                                if (url != null && !url.isEmpty())
                                {
                                    Bundle bundle = new Bundle();
                                    bundle.putString("url", url);
                                    displayAnnouncementFragment(bundle);

                                    LocalModel.setAnnouncementsLastImageId(id);
                                }
                            }
                        }
                    }
                }
                catch (JSONException ex)
                {
                    try {General.Log.w(ex.getMessage());} catch (Exception ex2) {}
                }
            }

            // Inside this branch the flag is false, so flipping it sets it to true.
            mAnnouncementsShown = !mAnnouncementsShown;
        }
    }

    @Override
    public void onBackPressed()
    {
        try {General.Log.v();} catch (Exception ex) {}

        // first check to see if the drawer is open.
        if (isDrawerOpen())
        {
            closeDrawer(true);
            // Normally a back press only closes the drawer. mForceBackButton lets the portal loop
            // in onApplicationPageMenuItemSelected keep popping.
            if (!mForceBackButton)
            {
                return;
            }
        }

        // The streaming panel takes the back press before any fragment does.
        if (mStreamingPlayerVisible)
        {
            hideStreamingPlayerFragment();
        }
        else
        {
            {
                IBaseFragment fragment = getCurrentFragment();
                if (fragment != null)
                {
                    if (fragment.onBackPressed(false) == false) return; // the fragment handled the back press itself

                    // The outgoing fragment is disabled before it is popped.
                    disableFragment(fragment);

                    String className = fragment.getClass().getName();
                    // Leaving a feed or a clip detail drops the PIN fragment reference, so
                    // progress is no longer forwarded to it.
                    if (className.equals(FeedFragment.class.getName()) || className.equals(ClipDetailWebFragment.class.getName()))
                    {
                        unRegisterPINFragment();
                    }
                }

                // Exceptions from popping are swallowed so the handling below still runs.
                try {super.onBackPressed();} catch (Exception ex) {};

                // Popping the last entry finishes the activity. Audio then shuts down with exit as
                // the stop reason and the radio stops.
                if (isFinishing())
                {
                    mAudioStopReason = AudioStopReason.STOP_REASON_EXIT;
                    shutdownAudioService();
                    stopRadioService();
                }
                else
                {
                    if (LocalModel.getSharedPreference("authentication_token", null) == null)
                    {
                        SignInWebFragment.saveSigninState(this, null, "guest");
                        tagLocalyticsEvent(getResources().getString(R.string.localyticsEventRegisterGuest));
                    }

                    // Re-checks the guest session, then enables the fragment now on top.
                    enableFragment(getCurrentFragment());
                }
            }
        }
    }

    private void registerBroadcastRecievers()
    {
        try {General.Log.v();} catch (Exception ex) {}

        IntentFilter filter = new IntentFilter();
        filter.addAction("com.miravo.audio.library.service.AudioPlayerService.ACTION_PROGRESS");
        filter.addAction("com.miravo.audio.library.service.AudioPlayerService.ACTION_PLAYER_MODE");
        filter.addAction("com.miravo.audio.library.service.AudioPlayerService.ACTION_ARTIST_SONG");
        filter.addAction("com.miravo.audio.library.service.AudioPlayerService.ACTION_ERROR");
        // Same value as ConnectivityManager.CONNECTIVITY_ACTION, which the receiver compares
        // against.
        filter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
        registerReceiver(mBroadcastReceiver, filter);
    }

    private void unregisterBroadcastRecievers()
    {
        try {General.Log.v();} catch (Exception ex) {}

        // Unregistering a receiver that is not registered throws; that is ignored.
        try {unregisterReceiver(mBroadcastReceiver);} catch (Exception ex) {}
    }

    private void networkConnectivityChanged()
    {
        try {General.Log.v();} catch (Exception ex) {}

        // Acts only when the stored state differs from the current one, then flips the stored flag
        // to match.
        if (mNetworkConnectivity != LocalModel.isNetworkConnected())
        {
            mNetworkConnectivity = !mNetworkConnectivity;

            if (mNetworkConnectivity)
            {
                // Reconnecting requests the MAMS application again and re-enables the streaming
                // control.
                getMAMSApplication(this);

                if (mStreamingFragment != null)
                {
                    mStreamingFragment.setEnabled(true);
                }
            }
            else
            {
                if (mStreamingFragment != null)
                {
                    mStreamingFragment.setEnabled(false);
                }

                // In airplane mode the service is stopped unless the fallback alarm is the thing
                // playing.
                if (LocalModel.isAirplaneModeOn() && !mDefaultAlarm)
                {
                    stopAudioService();
                }

                eventAppError("ERROR_CODE_NETWORK", "ERROR_REASON_UNAVAILABLE");
            }
        }
    }

    /**
     * Returns true when connected. Otherwise it also resets the streaming panel and shows the
     * connection dialog before returning false.
     */
    public boolean isNetworkConnected()
    {
        try {General.Log.v();} catch (Exception ex) {}

        if (LocalModel.isNetworkConnected()) return true;

        updateStreamingStatus(false, false, false);

        onGeneralConnectionErrorDialog();
        return false;
    }

    public void signOut()
    {
        try {General.Log.v();} catch (Exception ex) {}

        // Radio and audio stop before the session ends. Then the sign-in screen replaces
        // everything and an expired-session warning is shown.
        stopRadioService();
        stopAudioService();

        new SessionModelAdapter(null).signOut(false);

        signedOut();

        // Not added to the back stack, so displayFragment clears the stack and back cannot return
        // to signed-in screens.
        displaySignInWebFragment(new Bundle(), false, true);

        generalWarning(getResources().getString(R.string.general_warning_session_expired_title), getResources().getString(R.string.general_warning_session_expired_message));
    }

    public void signedOut()
    {
        try {General.Log.v();} catch (Exception ex) {}

        mClipList = null;
    }

    /**
     * Linear scan of the cached summaries by their clip-id; false when no list is cached.
     */
    public boolean doesClipExist(String clipId)
    {
        try {General.Log.v();} catch (Exception ex) {}

        if (mClipList != null)
        {
            for (int i = 0; i < mClipList.size(); i++)
            {
                if (General.getText(mClipList.get(i), "clip-id").equals(clipId)) return true;
            }
        }
        return false;
    }

    public void webviewScrolledVerticle(boolean up)
    {
        try {General.Log.v();} catch (Exception ex) {}

        IBaseFragment fragment = getCurrentFragment();
        if (fragment != null && fragment.getClass().getName().equals(ClipListFragment.class.getName()))
        {
            ((ClipListFragment) fragment).webviewScrolledVerticle(up);
        }
    }

    // the primary materialized clip is the last one in the list.
    private JSONObject getPrimaryMaterializedClip(JSONArray clips)
    {
        try {General.Log.v();} catch (Exception ex) {}

        JSONObject clip = null;

        try
        {
            // An empty array asks for index -1, which throws JSONException and leaves the result
            // null.
            clip = clips.getJSONObject(clips.length() - 1);
        }
        catch (JSONException ex) {}

        return clip;
    }

    // process the materialized clip.
    private boolean processCustomClip(JSONObject clip)
    {
        try {General.Log.v();} catch (Exception ex) {}

        boolean status = false;
        if (clip != null)
        {
            String onClickCustomUrl = General.getText(clip, "on-click-custom-url");
            status = openCustomURL(StationFeedStartSource.START_SOURCE_FEED, onClickCustomUrl, true);
        }
        return status;
    }

    public boolean openCustomURL(StationFeedStartSource source, String path, boolean animate)
    {
        try {General.Log.v();} catch (Exception ex) {}

        if (path != null && path.length() > 0)
        {
            // The path is URL-decoded once here before the command is parsed. The single-argument
            // decode uses the platform default charset.
            path = URLDecoder.decode(path);

            String command = Network.parseURLCommand(path);

            // Commands are matched by substring, checked in the order feed, artist music,
            // podcasts. A handled command returns true so callers skip their default display.
            if (command != null)
            {
                if (command.contains("open-feed"))   // custom feed
                {
                    openCustomURLCommandCustomFeed(source, command, path, animate);
                    return true;

                }
                else if (command.contains("open-artist-music-screen"))   // artist music
                {
                    openCustomURLCommandArtistMusic(source, command, path, animate);
                    return true;

                }
                else if (command.contains("open-podcasts"))   // podcasts
                {
                    openCustomURLCommandPodcasts(path);
                    return true;
                }
            }
        }
        return false;
    }

    public void openCustomURLCommandCustomFeed(StationFeedStartSource source, String command, String path, boolean animate)
    {
        try {General.Log.v();} catch (Exception ex) {}

        try
        {
            // The station code is the second slash-separated part of the command, so open-feed/ABC
            // gives ABC. With no slash the index throws, and the catch below drops the request
            // silently.
            String stationCode = command.split("/")[1];

            Map<String, String> arguments = Network.parseAndDecodeURLArguments(path);

            String launchSource = arguments.get("launch_source");   // entry point to feed
            String displayType = arguments.get("feed_type");
            String title = arguments.get("title");
            String autoPlay = arguments.get("autoplay"); // autoplay feed
            String onlyNowPlaying = arguments.get("only_now_playing");
            String streaming = arguments.get("streaming");

            String feedPlaylistCode = arguments.get("playlist_feed_code");

            String themeLayout = arguments.get("layout");
            String themeColor = arguments.get("theme_color");
            String themeBackgroundColor = arguments.get("theme_background_color");


            // A known launch_source overrides the caller's source; unknown or empty values keep
            // it.
            if (launchSource != null && !launchSource.isEmpty())
            {
                if (launchSource.equals("LOOK"))
                {
                    source = StationFeedStartSource.START_SOURCE_URL_LOOK;
                }
                else if (launchSource.equals("LISTEN_NOW_PLAYING"))
                {
                    source = StationFeedStartSource.START_SOURCE_URL_LISTEN_NOW_PLAYING;
                }
                else if (launchSource.equals("LISTEN_LOCAL"))
                {
                    source = StationFeedStartSource.START_SOURCE_URL_LISTEN_LOCAL;
                }
                else if (launchSource.equals("LISTEN_TOP_STATIONS"))
                {
                    source = StationFeedStartSource.START_SOURCE_URL_LISTEN_TOP_STATIONS;
                }
                else if (launchSource.equals("SIMILAR_ARTISTS"))
                {
                    source = StationFeedStartSource.START_SOURCE_URL_SIMILAR_ARTISTS;
                }
            }

            // Argument names are renamed to the bundle keys used here: autoplay becomes
            // auto_start, theme_color becomes themeColor and theme_background_color becomes
            // themeBackgroundColor. Absent arguments are left out.
            Bundle bundle = new Bundle();
            bundle.putSerializable("source", source);
            bundle.putString("station", stationCode);
            if (displayType != null) bundle.putString("type", displayType);
            if (title != null) bundle.putString("title", title);
            if (autoPlay != null) bundle.putString("auto_start", autoPlay);  // autoplay feed

            if (onlyNowPlaying != null) bundle.putString("only_now_playing", onlyNowPlaying);
            if (streaming != null) bundle.putString("streaming", streaming);
            if (feedPlaylistCode != null) bundle.putString("playlist_feed_code", feedPlaylistCode);

            if (themeLayout != null) bundle.putString("layout", themeLayout);
            if (themeColor != null) bundle.putString("themeColor", themeColor);
            if (themeBackgroundColor != null) bundle.putString("themeBackgroundColor", themeBackgroundColor);

            displayFeedFragment(bundle, true, animate);

        }
        catch (Exception ex) {}
    }

    public void openCustomURLCommandArtistMusic(StationFeedStartSource source, String command, String path, boolean animate)
    {
        try {General.Log.v();} catch (Exception ex) {}

        try
        {
            // Same station code extraction as the custom feed command. The catalog fragment
            // receives only that code.
            String stationCode = command.split("/")[1];

            Bundle bundle = new Bundle();
            bundle.putString("station", stationCode);

            displayCatalogFragment(bundle);

        }
        catch (Exception ex) {}
    }

    public void openCustomURLCommandOpenSite(String path, String title, boolean isExternalBrowser, boolean allowOpenExternal)
    {
        try {General.Log.v();} catch (Exception ex) {}

        // External sites open in another app without popping the current fragment. In-app sites
        // open a back-stacked web view.
        if (isExternalBrowser)
        {
            openExternalURL(path, false);
        }
        else
        {
            Bundle bundle = new Bundle();
            bundle.putString("open_external", String.valueOf(allowOpenExternal));
            bundle.putString("url", path);
            if (title != null) bundle.putString("title", title);
            displayWebViewFragment(bundle);

        }
    }

    public void openCustomURLCommandPodcasts(String path)
    {
        try {General.Log.v();} catch (Exception ex) {}

        Map<String, String> arguments = Network.parseAndDecodeURLArguments(path);
        String title = arguments.get("title");
        String url = arguments.get("url");
        // The url argument is decoded once more on top of parseAndDecodeURLArguments.
        if (url != null) url = URLDecoder.decode(url);

        String backgroundColor = arguments.get("background_color");
        String textColor = arguments.get("text_color");

        Bundle bundle = new Bundle();
        if (title != null) bundle.putString("title", title);
        if (url != null) bundle.putString("url", url);
        if (backgroundColor != null) bundle.putString("background_color", backgroundColor);
        if (textColor != null) bundle.putString("text_color", textColor);


        displayPodcastCategoryFragment(bundle);
    }

    public void processClips(String clipId, JSONArray clipList, String section, String position) {
        try { General.Log.v(); } catch (Exception e) { }

        // If the last materialized clip carries a supported custom URL, that URL handles it.
        // Otherwise the clips open in the clip detail view.
        boolean customClipProcessed = processCustomClip(getPrimaryMaterializedClip(clipList));
        if (!customClipProcessed) {
            // Show the materialized clips in the ClipDetailWebFragment
            displayClipDetailWebFragment(new Bundle());
            // Runs the pending transaction now so getCurrentFragment returns the fragment just
            // added.
            executePendingTransactions();

            IBaseFragment fragment = getCurrentFragment();
            if (fragment != null && fragment.getClass().getName().equals(ClipDetailWebFragment.class.getName())) {
                ClipDetailWebFragment f = (ClipDetailWebFragment)fragment;
                f.viewMaterializedClips(clipList, clipId, section, position);
            }
        }
    }

    public void processSharedClip(String clipShareId) {
        try { General.Log.v(); } catch (Exception e) { }

        // Load the ClipDetailWebFragment and pass in the sharedClipID
        displayClipDetailWebFragment(new Bundle());
        // Same pattern as processClips: the transaction runs immediately so the new fragment can
        // receive the share id.
        executePendingTransactions();

        IBaseFragment fragment = getCurrentFragment();
        if (fragment != null && fragment.getClass().getName().equals(ClipDetailWebFragment.class.getName())) {
            ((ClipDetailWebFragment)fragment).viewSharedClip(clipShareId);
        }
    }

    //
    // Action Bar
    //

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        try { General.Log.v(); } catch (Exception e) { }

        // Every action is hidden while the drawer is open.
        boolean isDrawerOpen = isDrawerOpen();
        menu.findItem(R.id.action_clip_list_artist).setVisible(isClipListArtistActionEnabled() && !isDrawerOpen);
        // The clip list action has a regular item and an overflow item, and
        // mClipListActionOverflow chooses which one shows.
        menu.findItem(R.id.action_clip_list).setVisible(isClipListActionEnabled() && !mClipListActionOverflow && !isDrawerOpen);
        menu.findItem(R.id.action_clip_list_overflow).setVisible(isClipListActionEnabled() && mClipListActionOverflow && !isDrawerOpen);
        menu.findItem(R.id.action_search).setVisible(isSearchActionEnabled() && !isDrawerOpen);
        menu.findItem(R.id.action_open_external).setVisible(isOpenExternalActionEnabled() && !isDrawerOpen);
        // The up action likewise has two items, chosen by the artist list flag.
        menu.findItem(R.id.action_up_artist).setVisible(isUpActionEnabled() && isArtistListActionEnabled() && !isDrawerOpen);
        menu.findItem(R.id.action_up).setVisible(isUpActionEnabled() && !isArtistListActionEnabled() && !isDrawerOpen);
        menu.findItem(R.id.action_output_radio_to_headphones).setVisible(isOutputRadioToHeadphonesActionEnabled() && !isDrawerOpen);
        menu.findItem(R.id.action_output_radio_to_speaker).setVisible(isOutputRadioToSpeakerActionEnabled() && !isDrawerOpen);

        return super.onPrepareOptionsMenu(menu);
    }

    public boolean isClipListArtistActionEnabled() {
        try { General.Log.v(); } catch (Exception e) { }

        return mClipListArtistActionEnabled;
    }

    public boolean isClipListActionEnabled() {
        try { General.Log.v(); } catch (Exception e) { }

        return mClipListActionEnabled;
    }

    /**
     * The setters below store one flag and call invalidateOptionsMenu, which makes the system call
     * onPrepareOptionsMenu again.
     */
    public void setClipListArtistActionEnabled(boolean enabled) {
        try { General.Log.v(); } catch (Exception e) { }

        mClipListArtistActionEnabled = enabled;
        invalidateOptionsMenu();
    }

    public void setClipListActionEnabled(boolean enabled) {
        try { General.Log.v(); } catch (Exception e) { }

        // Enable the artist action too, then delegate to the overloaded method
        setClipListArtistActionEnabled(enabled);
        // This overload always uses the overflow variant of the clip list action.
        setClipListActionEnabled(enabled, true);
    }

    public void setClipListActionEnabled(boolean enabled, boolean overflow) {
        try { General.Log.v(); } catch (Exception e) { }

        mClipListActionEnabled = enabled;
        mClipListActionOverflow = overflow;
        invalidateOptionsMenu();
    }

    public boolean isArtistListActionEnabled() {
        try { General.Log.v(); } catch (Exception e) { }

        return mArtistListActionEnabled;
    }

    public void setArtistListActionEnabled(boolean enabled) {
        try { General.Log.v(); } catch (Exception e) { }

        mArtistListActionEnabled = enabled;
        invalidateOptionsMenu();
    }

    public boolean isSearchActionEnabled() {
        try { General.Log.v(); } catch (Exception e) { }

        return mSearchActionEnabled;
    }

    public void setSearchActionEnabled(boolean enabled) {
        try { General.Log.v(); } catch (Exception e) { }

        mSearchActionEnabled = enabled;

        setSearchSupported(enabled);
        invalidateOptionsMenu();
    }

    private void onActionSearch(String query) {
        try { General.Log.v(query); } catch (Exception e) { }

        IBaseFragment fragment = getCurrentFragment();
        // Only clip lists and station searches react. Other fragments ignore the search text.
        if (fragment != null) {
            if (fragment.getClass().getName().equals(ClipListFragment.class.getName())) {
                ((ClipListFragment)fragment).searchClips(query);
            } else if (fragment.getClass().getName().equals(StationSearchFragment.class.getName())) {
                ((StationSearchFragment)fragment).searchStations(query);
            }
        }
    }

    @Override
    public void setSearchHint(String searchHint) {
        try { General.Log.v(searchHint); } catch (Exception e) { }

        super.setSearchHint(searchHint);
    }

    @Override
    public boolean onQueryTextChange(String query) {
        try { General.Log.v(query); } catch (Exception e) { }

        // Searches on every keystroke.
        onActionSearch(query);
        return false;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        try { General.Log.v(query); } catch (Exception e) { }

        // Returning false leaves submit handling to the search view; the text was already searched
        // while it was typed.
        return false;
    }


    public boolean isOpenExternalActionEnabled() {
        try { General.Log.v(); } catch (Exception e) { }

        return mOpenExternalActionEnabled;
    }

    public void setOpenExternalActionEnabled(boolean enabled) {
        try { General.Log.v(); } catch (Exception e) { }

        mOpenExternalActionEnabled = enabled;
        invalidateOptionsMenu();
    }

    public void setOpenExternalURL(String url) {
        try { General.Log.v(); } catch (Exception e) { }

        mOpenExternalURL = url;
    }

    public boolean isUpActionEnabled() {
        try { General.Log.v(); } catch (Exception e) { }

        return mUpActionEnabled;
    }

    public void setUpActionEnabled(boolean enabled) {
        try { General.Log.v(); } catch (Exception e) { }

        mUpActionEnabled = enabled;
        invalidateOptionsMenu();
    }

    public boolean isOutputRadioToHeadphonesActionEnabled() {
        try { General.Log.v(); } catch (Exception e) { }

        return mOutputRadioToHeadphonesActionEnabled;
    }

    public void setOutputRadioToHeadphonesActionEnabled(boolean enabled) {
        try { General.Log.v(); } catch (Exception e) { }

        mOutputRadioToHeadphonesActionEnabled = enabled;
        invalidateOptionsMenu();
    }

    public boolean isOutputRadioToSpeakerActionEnabled() {
        try { General.Log.v(); } catch (Exception e) { }

        return mOutputRadioToSpeakerActionEnabled;
    }

    public void setOutputRadioToSpeakerActionEnabled(boolean enabled) {
        try { General.Log.v(); } catch (Exception e) { }

        mOutputRadioToSpeakerActionEnabled = enabled;
        invalidateOptionsMenu();
    }

    //
    // onAction[START] : Called to initiate a primary action of the app
    //   onActionView  : Station Feed
    //   onActionAlarm : Alarm Response
    //

    public void onActionView(StationFeedStartSource source, String type, String code) {
        try { General.Log.v(); } catch (Exception e) { }

        // The shorter overloads pass null for the share id and theme values they lack.
        onActionView(source, type, code, null, null, null, null);
    }

    public void onActionView(StationFeedStartSource source, String type, String code, String shareId) {
        try { General.Log.v(); } catch (Exception e) { }

        onActionView(source, type, code, shareId, null, null, null);
    }

    public void onActionView(StationFeedStartSource source, String type, String code, String stationTheme, String stationThemeColor, String stationThemeBackgroundColor) {
        try { General.Log.v(); } catch (Exception e) { }

        onActionView(source, type, code, null, stationTheme, stationThemeColor, stationThemeBackgroundColor);
    }

    public void onActionView(StationFeedStartSource source, String type, String code, String shareId, String stationTheme, String stationThemeColor, String stationThemeBackgroundColor) {
        try { General.Log.v(); } catch (Exception e) { }

        // Initiate a vibration (if enabled by the user)
        try {
            if (mMainFragmentView.isHapticFeedbackEnabled()) {
                mMainFragmentView.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
            }
        } catch (Exception e) {
            try { General.Log.w(e.getMessage()); } catch (Exception e2) { }
        }

        // While a podcast URL is set, no station view opens.
        if (mPodcastURL != null) {
            return;
        }

        try {
            // With no current fragment getClass throws, and the catch at the end logs it; nothing
            // is shown.
            String fragmentClassName = getCurrentFragment().getClass().getName();

            // From a feed or loading screen only portal apps continue, after clearing the stack,
            // while other apps keep the current feed. From any other screen the stack is always
            // cleared.
            if (fragmentClassName.equals(FeedFragment.class.getName()) ||
                    fragmentClassName.equals(LoadingFragment.class.getName())) {
                // Only clear the entire stack of fragments if the application is a portal
                if (LocalModel.getIsPortalApp()) {
                    clearFragmentBackStack();
                } else {
                    return; // Nothing to do
                }
            } else {
                clearFragmentBackStack();
            }

            // A PIN bundle, set by PINStarted and cleared by stopAudioService, reopens the catalog
            // that started playback instead of the feed.
            if (mPINBundle != null) {
                displayCatalogFragment(mPINBundle);
            } else {
                // Set parameters for the Feed Fragment and Display the Station Feed
                Bundle data = new Bundle();
                data.putSerializable("source", source);

                String stationType = type;
                String playlistFeedCode = null;
                String stationFeedCode = code;
                String stationName = null;
                // An explicit code becomes the feed station; without one the current streaming
                // station is used.
                if (stationFeedCode != null) {
                    LocalModel.setFeedStationCode(stationFeedCode);
                } else {
                    String currentStreamingStationCode = LocalModel.getCurrentStreamingStationCode();
                    LocalModel.setFeedStationCode(currentStreamingStationCode);
                }

                JSONObject currentStationJSON = LibraryFragment.resolveCurrentStationJSON();
                if (currentStationJSON != null) {
                    // For DJ apps the feed becomes the default portal feed, and the current
                    // station's code becomes the playlist feed code. The title comes from the
                    // station menu and streaming is flagged.
                    if (LocalModel.getMAMSAppType("STATION").equals("DJ")) {
                        stationType = "DJ";
                        stationFeedCode = LocalModel.getMAMSDefaultPortalFeedCode(null);
                        playlistFeedCode = General.getText(currentStationJSON, "feed_code", null);
                        stationName = General.getText(LibraryFragment.resolveStationMenuJSON(), "name");
                        data.putString("streaming", String.valueOf(true));
                    }

                    // A type or code still missing is filled from the current station JSON.
                    if (stationType == null) {
                        stationType = General.getText(currentStationJSON, "feed_type", null);
                    }
                    if (stationFeedCode == null) {
                        stationFeedCode = General.getText(currentStationJSON, "feed_code", null);
                    }
                }

                if (playlistFeedCode != null) {
                    data.putString("playlist_feed_code", playlistFeedCode);
                }
                if (stationName != null) {
                    data.putString("title", stationName);
                }
                if (stationType != null) {
                    data.putString("type", stationType);
                }
                if (shareId != null) {
                    data.putString("clip_share_id", shareId);
                }
                if (stationTheme != null) {
                    data.putString("layout", stationTheme);
                }
                if (stationThemeColor != null) {
                    data.putString("themeColor", stationThemeColor);
                }
                if (stationThemeBackgroundColor != null) {
                    data.putString("themeBackgroundColor", stationThemeBackgroundColor);
                }
                // Without a station code no feed is shown, but the container is still faded in
                // below.
                if (stationFeedCode != null) {
                    data.putString("station", stationFeedCode);
                    displayFeedFragment(data, false);
                }
            }

            // Hide the main view and fade it back in
            mMainFragmentView.setVisibility(View.INVISIBLE);
            // The container is hidden, then faded in over 2000 ms; onFadeViewInEnd makes it
            // visible at the end.
            General.fadeViewIn(this, mMainFragmentView, 2000L, false);

        } catch (Exception e) {
            try { General.Log.w(e.getMessage()); } catch (Exception e2) { }
        }
    }

    private void onActionAlarm(final Intent alarmIntent) {
        try { General.Log.d(); } catch (Exception e) { }

        // The alarm is handled only when the streaming control is enabled; otherwise the intent is
        // ignored.
        if (mStreamingFragment != null && mStreamingFragment.isEnabled()) {
            mAlarmIntent = true;

            // Aquire a wake lock for the device to ensure that alarm sound plays fully
            super.aquireWakeLock(60000L);
            // 60000 ms = one minute of wake lock. audioServiceStarted releases the wake locks once
            // alarm playback begins.
            super.eventAlarmSound(Alarm.get24HourSetTime(this));

            // Reset the action type of the alarm intent
            alarmIntent.setAction(Intent.ACTION_MAIN); // android.intent.action.MAIN

            // Start streaming after a delay unless something is already streaming
            Handler delayHandler = new Handler();
            delayHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // After 5 seconds the toast appears. Playback starts only from a feed or
                    // loading screen and only when nothing is already playing.
                    showToast(getResources().getString(R.string.alarm_triggered), true);

                    try {
                        String fragmentClassName = getCurrentFragment().getClass().getName();

                        if (fragmentClassName.equals(FeedFragment.class.getName()) ||
                                fragmentClassName.equals(LoadingFragment.class.getName())) {
                            if (isFragmentStreaming() || isServiceStreaming()) {
                                // Nothing to do!
                                return;
                            }

                            BusyView.Show(MainActivity.this, true, null);
                            LibraryFragment.resolveStationMenuJSON();

                            // Begin streaming
                            onStreamingButtonPressed(false);
                        }

                    } catch (Exception e) { try { General.Log.w(e.getMessage()); } catch (Exception e1) { } }
                }
            }, 5000L); // 5 Seconds
        }
    }

    private void playDefaultAlarm() {
        try { General.Log.d(); } catch (Exception e) { }

        // Turns the alarm flag off, so audioServiceError does not call this again, and marks the
        // fallback sound as playing.
        mAlarmIntent = false;
        mDefaultAlarm = true;

        // A copy of the service intent is used without title and app name, so the shared intent
        // keeps its own extras.
        Intent audioPlayerServiceIntent = new Intent(mAudioPlayerServiceIntent);
        audioPlayerServiceIntent.removeExtra("com.miravo.audio.library.service.AudioPlayerService.AUDIO_PLAYER_TITLE");
        audioPlayerServiceIntent.removeExtra("com.miravo.audio.library.service.AudioPlayerService.AUDIO_PLAYER_APP_NAME");

        JSONObject currentStreamingStationJSON = LibraryFragment.resolveCurrentStreamingStationJSON();
        if (currentStreamingStationJSON != null) {
            String url = General.getText(currentStreamingStationJSON, "default_audio_alarm_url", null);
            // Nothing plays when the streaming station has no default alarm URL.
            if (url != null && !url.isEmpty()) {
                audioPlayerServiceIntent.putExtra("com.miravo.audio.library.service.AudioPlayerService.AUDIO_PLAYER_URL", url);
                startService(audioPlayerServiceIntent);
            }
        }
    }

    //
    // Option Menu Actions
    //

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        try { General.Log.v(); } catch (Exception e) { }

        // Let the base activity try to handle the click first
        if (super.onOptionsItemSelected(item)) {
            return true;
        }

        // Initiate a vibration (if enabled by the user)
        try {
            if (mMainFragmentView.isHapticFeedbackEnabled()) {
                mMainFragmentView.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
            }
        } catch (Exception e) {
            try { General.Log.w(e.getMessage()); } catch (Exception e2) { }
        }

        // Determine which menu item was selected
        final int itemID = item.getItemId();

        // Any clip list item first exits an open clip detail, then pushes the clip list onto the
        // back stack.
        if (itemID == R.id.action_clip_list_artist ||
                itemID == R.id.action_clip_list ||
                itemID == R.id.action_clip_list_overflow) {
            // Browse for clips
            IBaseFragment currentFragment = getCurrentFragment();
            if (currentFragment != null && currentFragment instanceof ClipDetailWebFragment) {
                ((ClipDetailWebFragment) currentFragment).automaticallyExit();
            }

            displayClipFragment();

        }
        else if (itemID == R.id.action_open_external) {
            // Opens the stored external URL. A web fragment on top may then be popped; see
            // openExternalURL.
            openExternalURL(mOpenExternalURL);
        }
        else if (itemID == android.R.id.home || itemID == R.id.action_up_artist || itemID == R.id.action_up) {
            // Go back to the previous view
            upAction();
        }
        else if (itemID == R.id.action_output_radio_to_headphones) {
            // The headphones item calls toggleSpeaker(true) and the speaker item calls
            // toggleSpeaker(false). Each then writes the current radio station code back and shows
            // a toast.
            getRadioServiceAdapter().toggleSpeaker(true);
            LocalModel.setRadioStationCode(LocalModel.getRadioStationCode());
            showToast(getResources().getString(R.string.action_output_radio_to_speaker), false);
        }
        else if (itemID == R.id.action_output_radio_to_speaker) {
            getRadioServiceAdapter().toggleSpeaker(false);
            LocalModel.setRadioStationCode(LocalModel.getRadioStationCode());
            showToast(getResources().getString(R.string.action_output_radio_to_headphones), false);
        } else {
            // Items neither branch recognises go to the base activity again.
            return super.onOptionsItemSelected(item);
        }

        return true;
    }

    //
    // User Interface
    //

    public void openExternalURL(String url) {
        openExternalURL(url, true);
    }

    public void openExternalURL(String url, boolean popFragment) {
        try { General.Log.i(); } catch (Exception e) { }

        if (url == null || url.isEmpty()) {
            return;
        }

        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));

        // Verify it resolves
        if (i.resolveActivity(getPackageManager()) != null) {
            // Started only when some app can handle the VIEW intent; otherwise nothing happens.
            startActivity(i);

            // When requested and the stack has entries, a web fragment on top is offered the back
            // press and popped if it returns true. Otherwise an open drawer is closed.
            if (popFragment && getSupportFragmentManager().getBackStackEntryCount() > 0) {
                IBaseFragment fragment = getCurrentFragment();
                if (fragment != null && fragment instanceof BaseWebViewFragment) {
                    if (fragment.onBackPressed(true)) {
                        onBackPressed();
                    }
                }
            } else if (isDrawerOpen()) {
                closeDrawer(true);
            }
        }
    }

    public void upAction() {
        try { General.Log.i(); } catch (Exception e) { }

        IBaseFragment fragment = getCurrentFragment();
        if (fragment != null) {
            // Web fragments decide first, as in openExternalURL; other fragments are popped
            // directly. With no fragment nothing happens.
            if (fragment instanceof BaseWebViewFragment) {
                if (fragment.onBackPressed(true)) {
                    onBackPressed();
                }
            } else {
                onBackPressed();
            }
        }
    }

    public void testMessage() {
        try { General.Log.i(); } catch (Exception e) { }

        // 5 seconds later sends a test broadcast carrying the registration id text and a share
        // payload.
        showToast("Test Message in 5 seconds", true);

        Handler delayHandler = new Handler();
        delayHandler.postDelayed(new Runnable() { public void run() {

            String registrationId = getRegistrationId();

            String messageText = "";
            if (registrationId == null || registrationId.length() == 0) {
                messageText = "Registration ID: NOT REGISTERED";
            }
            else {
                messageText = String.format("Registration ID:\r\n\r\n%s", registrationId);
            }

            JSONObject messageJSON = new JSONObject();
            try {
                // feed and id hold the text null, which the MAIN share handling in onNewIntent
                // treats as absent, so only its url branch applies.
                messageJSON.put("feed", "null");
                messageJSON.put("id", "null");
                messageJSON.put("url", "http://www.radioapp.example/");
            }
            catch (JSONException e) { }

            Intent intent = new Intent("com.google.android.c2dm.intent.RECEIVE");
            intent.putExtra("message", messageText);
            intent.putExtra("share", messageJSON.toString());
            sendBroadcast(intent);

        }}, 5000L); // 5 Seconds
    }

    private void onApplicationPageMenuItemSelected(final int position) {
        try { General.Log.v(); } catch (Exception e) { }

        final Bundle local_bundle = new Bundle();

        local_bundle.putString("title", this.getTitle(position));

        // Branches are tested in order and the first page kind that matches wins.
        if (this.getIsResourceDebugPage(position)) {

            // The URL shown in the dialog is remembered so onEditText can tell whether it changed.
            mCurentMAMSURL = this.resolveMAMSURL(this);

            this.onGeneralEditTextDialog(this, "MAMS URL", "", this.resolveMAMSURL(this));

            if (this.isDrawerOpen()) {
                this.closeDrawer(true);
            }
        }
        else if (this.getIsResourceAccountSettingsPage(position)) {
            this.displayAccountFragment(local_bundle);
        }
        else if (this.getIsResourceAlarmClockPage(position)) {
            this.displayAlarmFragment(local_bundle);
        }
        else if (this.getIsResourceArtistFeedPage(position)) {
            this.displayArtistListFragment(local_bundle);
        }
        else if (this.getIsResourceClipListPage(position)) {
            this.displayClipFragment();
        }
        else if (this.getIsResourceLocationPage(position)) {
            this.displayLocationFragment(local_bundle, true);
        }
        else if (this.getIsResourceOnAirSchedule(position)) {

            final IBaseFragment base_fragment = this.getCurrentFragment();

            // No new schedule request is made when the schedule pager is already showing; the
            // drawer closes either way.
            if (base_fragment == null || base_fragment.getClass().getName().equals(OnAirPagingFragment.class.getName()) == false)
                this.displayOnAirSchedule();

            this.closeDrawer(true);
        }
        else if (this.getIsResourceFavoriteOnPage(position)) {

            // favorite_on means the station is already a favorite, so this item removes it;
            // favorite_off below adds it.
            final String    feed_code     = LocalModel.getFeedMenuStationCode();
            final Resources resources     = this.getResources();
            final int       favorite_item = this.getFavoriteStationPosition(feed_code);

            LibraryFragment.deleteFavoriteStation(resources, this, favorite_item, feed_code);

            this.closeDrawer(true);
        }
        else if (this.getIsResourceFavoriteOffPage(position)) {

            LibraryFragment.addFavoriteStation(this.getResources(), this, LocalModel.getFeedMenuStationCode());

            this.closeDrawer(true);
        }
        else if (this.getIsResourcePodcastsPage(position)) {
            this.displayPodcastCategoryFragment(local_bundle);
        }
        else if (this.getIsResourcePortalPage(position)) {
            try {

                // Pops until a PortalFragment is on top or the stack is empty. The flag lets each
                // onBackPressed go past closing the drawer, and finally resets it even if a pop
                // throws.
                mForceBackButton = true;

                while (true) {

                    final IBaseFragment base_fragment = this.getCurrentFragment();

                    if (base_fragment == null)
                        break;

                    if (base_fragment.getClass().getName().equals(PortalFragment.class.getName()))
                        break;

                    this.onBackPressed();

                }
            }
            finally
            {
                mForceBackButton = false;
            }
        }
        else if (this.getIsResourceTalkBackPage(position)) {

            // Talkback gets its URL, the station code, the station menu's max duration and auto
            // start off.
            local_bundle.putString("url", LocalModel.getMAMSSTalkBackURL(""));
            local_bundle.putString("station_code", LocalModel.getFeedMenuStationCode());
            local_bundle.putString("max_duration", General.getText(LibraryFragment.resolveStationMenuJSON(), "talkback_max_duration"));
            local_bundle.putString("auto_start", String.valueOf(false));

            this.displayTalkBackFragment(local_bundle);
        }
        else if (this.getIsResourcePrivacyPage(position)) {
            // A host H gives H/privacy_policy.html; an unset host gives an empty host.
            local_bundle.putString("url", String.format("%s/privacy_policy.html", LocalModel.getMAMSAppPrivacyPolicyHost("")));
            this.displayWebViewFragment(local_bundle);
        }
        else if (this.getIsResourceNielsenMeasurementPage(position)) {

            final String nielsen_url = LocalModel.getNielsenAppSdkUserOptOutURL();

            // Without an opt-out URL nothing opens.
            if (nielsen_url != null && nielsen_url.length() > 0) {

                local_bundle.putString("open_external", String.valueOf(false));
                local_bundle.putString("url", nielsen_url);

                this.displayWebViewFragment(local_bundle);
            }
        }
        else if (this.getIsResourceQuantcastPage(position)) {
            QuantcastClient.showAboutQuantcastScreen(MainActivity.this);
        }

    }

    private void onInAppSiteMenuItemSelected(final int position) {
        try { General.Log.v(); } catch (Exception e) { }

        final Bundle bundle = new Bundle();

        bundle.putString("title", this.getTitle(position));

        final String resource_url = this.getResourceValue(position);

        // A configured resource value wins. Without one the page is chosen by resource kind: app
        // links use the app setting or about:blank, feed links use the station menu.
        if (resource_url == null || resource_url.length() == 0) {

            if (this.getIsResourceApplicationFacebook(position)) {
                bundle.putString("url", LocalModel.getMAMSAppFacebookURL("about:blank"));
                this.displayWebViewFragment(bundle);
            }
            else if (this.getIsResourceFeedFacebook(position)) {
                bundle.putString("url", General.getText(LibraryFragment.resolveStationMenuJSON(), "facebook_url"));
                this.displayWebViewFragment(bundle);
            }
            else if (this.getIsResourceApplicationTwitter(position)) {
                bundle.putString("url", LocalModel.getMAMSAppTwitterURL("about:blank"));
                this.displayWebViewFragment(bundle);
            }
            else if (this.getIsResourceFeedTwitter(position)) {
                bundle.putString("url", General.getText(LibraryFragment.resolveStationMenuJSON(), "twitter_url"));
                this.displayWebViewFragment(bundle);
            }
        }
        else {
            bundle.putString("url", resource_url);
            this.displayWebViewFragment(bundle);
        }
    }

    private void onEmailMenuItemSelected(final int position) {
        try { General.Log.v(); } catch (Exception e) { }

        // The drawer closes without animation and the mail screen opens 500 ms later.
        if (this.isDrawerOpen())
            this.closeDrawer(false);

        final Handler handler = new Handler();

        handler.postDelayed(new Runnable() {
            @Override
            public void run() {

                String resource_email = MainActivity.this.getResourceValue(position);

                if (MainActivity.this.getIsResourceApplicationContactEmail(position)) {

                    // Application addresses fall back to the MAMS setting, then to a built-in
                    // default. Feed addresses fall back to the station menu.
                    if (resource_email == null || resource_email.length() == 0)
                        resource_email = LocalModel.getMAMSAppContactEmail("contact@radioapp.example");

                    // The subject is the app name plus the app_version string resource.
                    MainActivity.this.onEmail(resource_email, String.format("%s (Android v%s)", LocalModel.getAppName(), MainActivity.this.getBaseContext().getResources().getString(R.string.app_version)));
                }
                else if (MainActivity.this.getIsResourceFeedContactEmail(position)) {

                    if (resource_email == null || resource_email.length() == 0)
                        resource_email = General.getText(LibraryFragment.resolveStationMenuJSON(), "contact_email");

                    String subject = MainActivity.this.getBaseContext().getResources().getString(R.string.feed_contact_email_subject);

                    // A blank feed subject resource is replaced by the same app-and-version
                    // subject.
                    if (subject == null || subject.isEmpty())
                        subject = String.format("%s (Android v%s)", LocalModel.getAppName(), MainActivity.this.getBaseContext().getResources().getString(R.string.app_version));

                    MainActivity.this.onEmail(resource_email, subject);
                }
                else if (MainActivity.this.getIsResourceApplicationSupportEmail(position)) {

                    if (resource_email == null || resource_email.length() == 0)
                        resource_email = LocalModel.getMAMSAppSupportEmail("support@radioapp.example");

                    MainActivity.this.onEmail(resource_email, String.format("Support for %s\r\n(Android v%s)", LocalModel.getAppName(), MainActivity.this.getBaseContext().getResources().getString(R.string.app_version)));
                }
                else if (MainActivity.this.getIsResourceFeedSupportEmail(position)) {

                    if (resource_email == null || resource_email.length() == 0)
                        resource_email = General.getText(LibraryFragment.resolveStationMenuJSON(), "support_email");

                    MainActivity.this.onEmail(resource_email, String.format("Support for %s\r\n(Android v%s)", LocalModel.getAppName(), MainActivity.this.getBaseContext().getResources().getString(R.string.app_version)));
                }
            }
        }, 500);
    }

    private String getExternalSiteURL() {
        try { General.Log.v(); } catch (Exception e) { }

        final JSONObject station_info = LibraryFragment.resolveStationMenuJSON();

        return General.getText(station_info, "website_url");
    }

    private int getFavoriteStationCount() {
        try { General.Log.v(); } catch (Exception e) { }

        int count = 0;

        JSONArray favorites = null;

        // Stored favorites that do not parse count as 0.
        try { favorites = new JSONArray(LocalModel.getFavoriteStations()); } catch (Exception e) { }

        if (favorites != null)
            count = favorites.length();

        return count;
    }

    private boolean getIsFavoriteStation() {
        try { General.Log.v(); } catch (Exception e) { }

        final String feed_code = LocalModel.getFeedMenuStationCode();

        return this.getIsFavoriteStation(feed_code);
    }

    public boolean getIsFavoriteStation(final String feed_code) {
        try { General.Log.v(); } catch (Exception e) { }

        boolean is_favorite_station = false;

        try {
            final JSONArray favorites = new JSONArray(LocalModel.getFavoriteStations());

            for (int index = 0; index < favorites.length(); index++) {

                // Each entry is copied through its text form before feed_code is read.
                final JSONObject favorite      = new JSONObject(favorites.getJSONObject(index).toString());
                final String     favorite_code = General.getText(favorite, "feed_code");

                // A null feed_code throws here and the catch leaves the result false.
                if (feed_code.equals(favorite_code)) {
                    is_favorite_station = true;
                    break;
                }
            }
        }
        catch (Exception e1) {
            try { General.Log.w(e1.getMessage()); } catch (Exception e2) { }
        }

        return is_favorite_station;
    }

    private boolean getIsFavoriteStationLocked() {
        try { General.Log.v(); } catch (Exception e) { }

        return this.getIsFavoriteStationLocked(LocalModel.getFeedMenuStationCode());
    }

    public boolean getIsFavoriteStationLocked(final String feed_code) {
        try { General.Log.v(); } catch (Exception e) { }

        boolean is_locked = false;

        try {
            final JSONArray favorites = new JSONArray(LocalModel.getFavoriteStations());

            for (int index = 0; index < favorites.length(); index++) {

                final JSONObject favorite      = new JSONObject(favorites.getJSONObject(index).toString());
                final String     favorite_code = General.getText(favorite, "feed_code");

                if (feed_code.equals(favorite_code)) {
                    // A missing locked value counts as false.
                    is_locked = Boolean.valueOf(General.getText(favorite, "locked", "false"));
                    break;
                }
            }
        }
        catch (Exception e1) {
            try { General.Log.w(e1.getMessage()); } catch (Exception e2) { }
        }

        return is_locked;
    }

    private int getFavoriteStationPosition(final String feed_code) {
        try { General.Log.v(); } catch (Exception e) { }

        // Returns 0 both for the first entry and when no entry matches.
        int favorite_index = 0;

        try {
            final JSONArray favorites = new JSONArray(LocalModel.getFavoriteStations());

            for (int index = 0; index < favorites.length(); index++) {

                final JSONObject favorite      = new JSONObject(favorites.getJSONObject(index).toString());
                final String     favorite_code = General.getText(favorite, "feed_code");

                if (feed_code.equals(favorite_code)) {
                    favorite_index = index;
                    break;
                }
            }
        }
        catch (Exception e1) {
            try { General.Log.w(e1.getMessage()); } catch (Exception e2) { }
        }

        return favorite_index;
    }

    private void onExternalSiteMenuItemSelected(final int position) {
        try { General.Log.v(); } catch (Exception e) { }

        if (this.isDrawerOpen())
            this.closeDrawer(false);

        final Handler handler = new Handler();

        handler.postDelayed(new Runnable() {
            @Override
            public void run() {

                final String resource_url = MainActivity.this.getResourceValue(position);

                // The configured value is used first. Otherwise a website entry falls back to the
                // station's website_url.
                if (resource_url != null && resource_url.length() != 0) {
                    MainActivity.this.openExternalURL(resource_url);
                }
                else if (MainActivity.this.getIsResourceFeedWebsite(position)) {
                    MainActivity.this.openExternalURL(General.getText(LibraryFragment.resolveStationMenuJSON(), "website_url"));
                }
            }
        }, 500);
    }

    private void onInternalSiteMenuItemSelected(final int position) {
        try { General.Log.v(); } catch (Exception e) { }

        final Bundle bundle = new Bundle();

        bundle.putString("title", this.getTitle(position));
        bundle.putString("url", this.getResourceValue(position));

        this.displayWebViewFragment(bundle);
    }

    private void onPhoneMenuItemSelected(final int position) {
        try { General.Log.v(); } catch (Exception e) { }

        if (this.isDrawerOpen())
            this.closeDrawer(false);

        final Handler handler = new Handler();

        handler.postDelayed(new Runnable() {
            @Override
            public void run() {

                String resource_phone = MainActivity.this.getResourceValue(position);

                // Falls back to the station's contact_phone, then wraps the number in a tel: URI
                // for the dial intent.
                if (resource_phone == null || resource_phone.length() == 0)
                    resource_phone = General.getText(LibraryFragment.resolveStationMenuJSON(), "contact_phone");

                    final String   phone_uri   = String.format("tel:%s", resource_phone);
                    final Intent   dial_intent = General.getDialIntent(phone_uri);

                MainActivity.this.startActivity(dial_intent);
            }
        }, 500);
    }

    private void onRSSMenuItemSelected(final int position) {
        try { General.Log.v(); } catch (Exception e) { }

        final Bundle bundle = new Bundle();

        bundle.putString("title", this.getTitle(position));
        bundle.putString("url", this.getResourceValue(position));

        this.displayRSSFeedFragment(bundle);
    }

    private void onSMSMenuItemSelected(final int position) {
        try { General.Log.v(); } catch (Exception e) { }

        if (this.isDrawerOpen())
            this.closeDrawer(false);

        final Handler handler = new Handler();

        handler.postDelayed(new Runnable() {
            @Override
            public void run() {

                String resource_url = MainActivity.this.getResourceValue(position);

                if (resource_url == null || resource_url.length() == 0)
                    resource_url = General.getText(LibraryFragment.resolveStationMenuJSON(), "contact_sms");

                    final Intent sms_intent = General.getSMSIntent(resource_url, "");

                // The SMS screen opens only if some app can handle the intent.
                if (sms_intent.resolveActivity(LocalModel.getContext().getPackageManager()) != null) {
                    MainActivity.this.startActivity(sms_intent);
                }
            }
        }, 500);
    }

    @Override
    public void onMenuItemSelected(final int position) {
        try { General.Log.v(); } catch (Exception e) { }

        try {
            // Each menu type has its own handler, and unlisted types do nothing. The analytics
            // event for the position is still sent, and any exception is logged.
            if (this.getIsTypeApplicationPage(position)) {
                this.onApplicationPageMenuItemSelected(position);
            }
            else if (this.getIsTypeInAppSite(position)) {
                this.onInAppSiteMenuItemSelected(position);
            }
            else if (this.getIsTypeEmail(position)) {
                this.onEmailMenuItemSelected(position);
            }
            else if (this.getIsTypeExternalSite(position)) {
                this.onExternalSiteMenuItemSelected(position);
            }
            else if (this.getIsTypeInternalSite(position)) {
                this.onInternalSiteMenuItemSelected(position);
            }
            else if (this.getIsTypePhone(position)) {
                this.onPhoneMenuItemSelected(position);
            }
            else if (this.getIsTypeRSS(position)) {
                this.onRSSMenuItemSelected(position);
            }
            else if (this.getIsTypeSMS(position)) {
                this.onSMSMenuItemSelected(position);
            }

            this.tagLocalyticsEvent(this.getLocalyticsEvent(position));
        }
        catch (Exception e1) {
            try { General.Log.w(e1.getMessage()); } catch (Exception e2) { }
        }
    }

    public void displayClipFragment() {
        try { General.Log.v(); } catch (Exception e) { }

        this.displayClipFragment(new Bundle(), true);
    }

    public void displayClipFragment(final Bundle args, final boolean forward) {
        try { General.Log.v(); } catch (Exception e) { }

        // The clip list is pushed onto the back stack and a button click event is sent.
        this.displayFragment(ClipListFragment.create(args), true, forward);

        super.eventButtonClick("Clip List Show");
    }

    public void displayClipDetailWebFragment() {
        try { General.Log.v(); } catch (Exception e) { }

        this.displayClipDetailWebFragment(new Bundle());
    }

    public void displayClipDetailWebFragment(final Bundle args) {
        try { General.Log.v(); } catch (Exception e) { }

        this.displayFragment(ClipDetailWebFragment.create(args), true);
    }

    public void displayAccountFragment(final Bundle args) {
        try { General.Log.v(); } catch (Exception e) { }

        this.displayFragment(AccountWebFragment.create(args), true);
    }

    public void displayAlarmFragment(final Bundle args) {
        try { General.Log.v(); } catch (Exception e) { }

        this.displayFragment(AlarmFragment.create(args), true);
    }

    public void displayAnnouncementFragment(final Bundle args) {
        try { General.Log.v(); } catch (Exception e) { }

        this.displayFragment(AnnouncementFragment.create(args), true);
    }

    public void displayArtistListFragment(final Bundle args) {
        try { General.Log.v(); } catch (Exception e) { }

        this.displayFragment(ArtistListFragment.create(args), true);
    }

    public void displayCatalogFragment(final Bundle args) {
        try { General.Log.v(); } catch (Exception e) { }

        this.displayFragment(CatalogFragment.create(args), true);
    }

    public void displayRSSFeedFragment(final Bundle args) {
        try { General.Log.v(); } catch (Exception e) { }

        this.displayFragment(RSSFeedFragment.create(args), true);
    }

    public void displayFeedFragment(final Bundle args, final boolean forward) {
        try { General.Log.v(); } catch (Exception e) { }

        // Portal apps push feeds onto the back stack; other apps replace, which clears it.
        this.displayFeedFragment(args, LocalModel.getIsPortalApp(), forward);
    }

    public void displayFeedFragment(final Bundle args, final boolean replace_fragment, final boolean forward) {
        try { General.Log.v(); } catch (Exception e) { }

        // The busy spinner shown here is hidden by onFeedFragmentEnabled.
        BusyView.Show(this, true, null);

        // Feeds are shown without animation.
        this.displayFragment(FeedFragment.create(args), replace_fragment, false);
    }

    public void displayLoadingFragment(final Bundle args, final boolean forward) {
        try { General.Log.v(); } catch (Exception e) { }

        // Clears the back stack and replaces, so the loading screen becomes the only entry.
        this.displayFragment(LoadingFragment.create(args), false, forward);
    }

    public void displayLocationFragment(final Bundle args, final boolean forward) {
        try { General.Log.v(); } catch (Exception e) { }

        this.displayFragment(LocationFragment.create(args), true, forward);
    }

    public void displayLyricsFragment(final Bundle args) {
        try { General.Log.v(); } catch (Exception e) { }

        this.displayFragment(LyricsFragment.create(args), true);
    }

    public void displayNotDetectedFragment(final Bundle args) {
        try { General.Log.v(); } catch (Exception e) { }

        this.displayFragment(NotDetectedFragment.create(args), true);
    }

    public void displayOnAirPagingFragment(final Bundle args) {
        try { General.Log.v(); } catch (Exception e) { }

        this.displayFragment(OnAirPagingFragment.create(args), true);
    }

    public void displayPortalFragment(final Bundle args) {
        try { General.Log.v(); } catch (Exception e) { }

        BusyView.Show(this, true, null);

        // Not back-stacked, so the portal becomes the root after the stack is cleared.
        this.displayFragment(PortalFragment.create(args), false);
    }

    public void displayPodcastCategoryFragment(final Bundle args) {
        try { General.Log.v(); } catch (Exception e) { }

        this.eventPodcastView();
        this.displayFragment(PodcastCategoryFragment.create(args), true);
    }

    public void displayPodcastFeedFragment(final Bundle args) {
        try { General.Log.v(); } catch (Exception e) { }

        this.displayFragment(PodcastFeedFragment.create(args), true);
    }

    public void displayPodcastDetailFragment(final Bundle args) {
        try { General.Log.v(); } catch (Exception e) { }

        this.displayFragment(PodcastDetailFragment.create(args), true);
    }

    // Hide the podcast player fragment.
    private void hidePodcastPlayerFragment() {
        try { General.Log.v(); } catch (Exception ignore) {}

        // Only a visible panel is hidden. The fragment is reset through audioServiceInitialized,
        // then faded out over 500 ms; onFadeViewOutEnd makes it invisible.
        if (mPodcastFragmentView.getVisibility() == View.VISIBLE) {
            mPodcastFragment.audioServiceInitialized();
            General.fadeViewOut(this, mPodcastFragmentView, 0.0f, 500, false);
        }
    } // hidePodcastPlayerFragment

    // Display the podcast player fragment.
    public void displayPodcastPlayerFragment() {
        try { General.Log.v(); } catch (Exception ignore) {}

        if (mPodcastFragmentView.getVisibility() != View.VISIBLE)
            General.fadeViewIn(this, mPodcastFragmentView, 500, false);
    } // displayPodcastPlayerFragment

    // Hide the audio player bar fragment.
    public void hideAudioPlayerBarFragment() {
        try { General.Log.v(); } catch (Exception ignore) {}

        // Slides 90 px down over 250 ms; onSlideViewDownEnd finishes the hide.
        if (mAudioPlayerBarFragmentView.getVisibility() == View.VISIBLE)
            General.slideViewDown(this, mAudioPlayerBarFragmentView, 250, 90.0f, false);
    } // hideAudioPlayerBarFragment

    // Display the audio player bar.
    public void displayAudioPlayerBarFragment() {
        try { General.Log.v(); } catch (Exception ignore) {}

        // Only try to display the bar if not already visible.
        if (mAudioPlayerBarFragmentView.getVisibility() != View.VISIBLE) {
            // Query the current fragment to see if it wants the player displayed.
            IBaseFragment fragment = getCurrentFragment();
            // The current fragment may refuse the bar; with no fragment it shows. It slides 90 px
            // up over 500 ms.
            if (fragment == null || fragment.canShowAudioPlayerBar())
                General.slideViewUp(this, mAudioPlayerBarFragmentView, 500, 90.0f, 0.0f, false);
        }
    } // displayAudioPlayerBarFragment

    // Returns true if the audio play bar is active/current, or false if not.
    public boolean isAudioPlayBarActive() {
        try { General.Log.v(); } catch (Exception ignore) {}

        // Asks the bar fragment whether it has a current item. This differs from
        // isAudioPlayBarVisible below, which only checks the view.
        return mAudioPlayerBarFragment.isCurrentlyActive();
    } // isAudioPlayBarActive

    // Returns true if the audio play bar is visible, or false otherwise.
    public boolean isAudioPlayBarVisible() {
        try { General.Log.v(); } catch (Exception ignore) {}

        return mAudioPlayerBarFragmentView.getVisibility() == View.VISIBLE;
    } // isAudioPlayBarVisible

    public void displayRadioactiveFragment(Bundle args) {
        try { General.Log.v(); } catch (Exception ignore) {}

        displayFragment(RadioactiveFragment.create(args), true);
    } // displayRadioactiveFragment

    public void displaySignInWebFragment(Bundle args) {
        try { General.Log.v(); } catch (Exception ignore) {}

        displaySignInWebFragment(args, false, true);
    } // displaySignInWebFragment

    public void displaySignInWebFragment(Bundle args, boolean addToBackStack, boolean animate) {
        try { General.Log.v(); } catch (Exception ignore) {}

        displayFragment(SignInWebFragment.create(args), addToBackStack, animate);
    } // displaySignInWebFragment

    public void displayStationFragment(boolean insertViewIntoBackStack) {
        try { General.Log.v(); } catch (Exception ignore) {}

        Bundle args = new Bundle();
        // The add flag reaches the fragment through its arguments; the fragment itself is always
        // pushed.
        args.putBoolean("add", insertViewIntoBackStack);

        displayFragment(StationFragment.create(args), true);
    } // displayStationFragment

    public void displayStationSearchFragment(boolean insertViewIntoBackStack) {
        try { General.Log.v(); } catch (Exception ignore) {}

        Bundle args = new Bundle();
        args.putBoolean("add", insertViewIntoBackStack);

        displayFragment(StationSearchFragment.create(args), true);
    } // displayStationSearchFragment

    // Hide the streaming player fragment.
    private void hideStreamingPlayerFragment() {
        try { General.Log.v(); } catch (Exception ignore) {}

        // Flips the visibility flag at once, before the slide ends.
        mStreamingPlayerVisible = !mStreamingPlayerVisible;

        // Slides 350 px up over 250 ms, back to the off-screen start position.
        if (mStreamingFragmentView.getVisibility() == View.VISIBLE)
            General.slideViewUp(this, mStreamingFragmentView, 250, 350.0f, false);
    } // hideStreamingPlayerFragment

    // Display the streaming player fragment.
    public void displayStreamingPlayerFragment() {
        try { General.Log.v(); } catch (Exception ignore) {}

        // onSlideViewDownEnd sets mStreamingPlayerVisible once the panel is fully shown.
        if (mStreamingFragmentView.getVisibility() != View.VISIBLE)
            General.slideViewDown(this, mStreamingFragmentView, 250, 350.0f, false);
    } // displayStreamingPlayerFragment

    public void displayTalkBackFragment(Bundle args) {
        try { General.Log.v(); } catch (Exception ignore) {}

        displayFragment(TalkBackFragment.create(args), true);
    } // displayTalkBackFragment

    public void displayWebViewFragment(Bundle args) {
        try { General.Log.v(); } catch (Exception ignore) {}

        displayWebViewFragment(args, true);
    } // displayWebViewFragment

    public void displayWebViewFragment(Bundle args, boolean addViewIntoBackStack) {
        try { General.Log.v(); } catch (Exception ignore) {}

        displayFragment(WebViewFragment.create(args), addViewIntoBackStack, true);
    } // displayWebViewFragment

    // The animation flag is not passed on; the fragment is always displayed with animation.
    public void displayWebViewFragment(Bundle args, boolean addViewIntoBackStack, boolean enableAnimation) {
        try { General.Log.v(); } catch (Exception ignore) {}

        displayFragment(WebViewFragment.create(args), addViewIntoBackStack);
    } // displayWebViewFragment

    // Display the fragment with animation.
    public void displayFragment(Fragment fragment, boolean addViewIntoBackStack) {
        displayFragment(fragment, addViewIntoBackStack, true);
    } // displayFragment

    // Display the fragment and close the navigation drawer if it is open.
    public void displayFragment(Fragment fragment, boolean addViewIntoBackStack, boolean enableAnimation) {
        try { General.Log.v(); } catch (Exception ignore) {}

        // Disable the current view, if any.
        disableFragment(getCurrentFragment());

        // Configure the action bar for this fragment.
        configureActionBar(fragment);

        // A null fragment skips the stack changes but still disables the current fragment and
        // configures the bar.
        if (fragment != null) {
            // Displaying without the back stack clears the whole stack first and then replaces, so
            // the new fragment becomes the root.
            if (!addViewIntoBackStack)
                // Clear the contents of the back stack.
                clearFragmentBackStack();

            if (addViewIntoBackStack) {
                // Add this view to the back stack and jump to it.
                addToFragmentBackStack(fragment, enableAnimation);
            }
            else {
                // Replace the current view in the back stack and jump back to it.
                replaceFragmentInBackStack(R.id.frame_container, fragment);
            }
        }

        // Close the drawer after 100 milliseconds.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (isDrawerOpen())
                    closeDrawer(true);
            }
        }, 100);
    } // displayFragment

    // Enable the specified fragment if it exists.
    private void enableFragment(IBaseFragment fragment) {
        try { General.Log.v(); } catch (Exception ignore) {}

        if (fragment != null)
            fragment.onEnable();
    } // enableFragment

    // Disable the specified fragment if it exists.
    private void disableFragment(IBaseFragment fragment) {
        try { General.Log.v(); } catch (Exception ignore) {}

        if (fragment != null)
            fragment.onDisable();
    } // disableFragment

    // Called when the specified view animation for FadeInView has ended.
    @Override
    public void onFadeViewInEnd(View animatedView) {
        // General calls these end handlers when its fade and slide animations finish. The final
        // visibility and margins are applied here after the animation is cleared.
        try { General.Log.v(); } catch (Exception ignore) {}

        // Reset the animation and show the view.
        animatedView.clearAnimation();
        animatedView.setVisibility(View.VISIBLE);
    } // onFadeViewInEnd

    // Called when the specified view animation for FadeOutView has ended.
    @Override
    public void onFadeViewOutEnd(View animatedView) {
        try { General.Log.v(); } catch (Exception ignore) {}

        // Reset the animation and hide the view.
        animatedView.clearAnimation();
        animatedView.setVisibility(View.INVISIBLE);
    } // onFadeViewOutEnd

    // Called when the specified view animation for SlideViewUp has ended.
    @Override
    public void onSlideViewUpEnd(View animatedView) {
        try { General.Log.v(); } catch (Exception ignore) {}

        // Reset the animation.
        animatedView.clearAnimation();

        // Manage the end of the sliding up animation for the player.
        if (animatedView == mStreamingFragmentView) {
            // Hide the view.
            mStreamingFragmentView.setVisibility(View.INVISIBLE);

            // Compute the position of the player at the start position and reset the view in layout.
            int playerMarginTop = -350;
            ((ViewGroup.MarginLayoutParams) mStreamingFragmentView.getLayoutParams()).setMargins(0, playerMarginTop, 0, 0);
            // A margin of -350 puts the panel back above the screen, so the next slide down starts
            // from there.
            mStreamingFragmentView.requestLayout();
        }
        else if (animatedView == mAudioPlayerBarFragmentView) {
            // Compute the position of the player when it's completely visible and reset the view in layout.
            int playerMarginTop = 0;
            ((ViewGroup.MarginLayoutParams) mAudioPlayerBarFragmentView.getLayoutParams()).setMargins(0, playerMarginTop, 0, 0);
            // A margin of 0 is the bar's shown position. The fragment is notified once the slide
            // ends.
            mAudioPlayerBarFragmentView.requestLayout();

            // Show the player at its completely visible position.
            mAudioPlayerBarFragmentView.setVisibility(View.VISIBLE);

            // Notify the foreground fragment that the player is completely displayed.
            IBaseFragment fragment = getCurrentFragment();
            if (fragment != null)
                fragment.audioPlayerBarVisibilityChanged();
        }
    } // onSlideViewUpEnd

    // Called when the specified view animation for SlideViewDown has ended.
    @Override
    public void onSlideViewDownEnd(View animatedView) {
        try { General.Log.v(); } catch (Exception ignore) {}

        // Reset the animation.
        animatedView.clearAnimation();

        // Manage the end of the sliding down animation for the player.
        if (animatedView == mStreamingFragmentView) {
            // Mark the streaming player as visible.
            mStreamingPlayerVisible = true;

            // Compute the position of the player when it's completely visible and reset the view in layout.
            int playerTopMargin = 0;
            ((ViewGroup.MarginLayoutParams) mStreamingFragmentView.getLayoutParams()).setMargins(0, playerTopMargin, 0, 0);
            mStreamingFragmentView.requestLayout();

            // Show the player at its completely visible position.
            mStreamingFragmentView.setVisibility(View.VISIBLE);
        }
        else if (animatedView == mAudioPlayerBarFragmentView) {
            // Hide the player.
            mAudioPlayerBarFragmentView.setVisibility(View.INVISIBLE);

            // Compute the position of the player when it's completely hidden and reset the view in layout.
            int playerMarginTop = -90;
            ((ViewGroup.MarginLayoutParams) mAudioPlayerBarFragmentView.getLayoutParams()).setMargins(0, playerMarginTop, 0, 0);
            // A margin of -90 is the hidden position that initializeControls also sets at startup.
            mAudioPlayerBarFragmentView.requestLayout();

            // Notify the foreground fragment that the player is completely hidden.
            IBaseFragment fragment = getCurrentFragment();
            if (fragment != null)
                fragment.audioPlayerBarVisibilityChanged();
        }
    } // onSlideViewDownEnd

    private void configureActionBar(Fragment fragment) {
        try { General.Log.v(); } catch (Exception ignore) {}

        // Only a null fragment changes the bar here: white background, custom layout, the app
        // typeface and all actions off.
        if (fragment == null) {
            // Prepare the action bar for this fragment.
            getActionBar().setBackgroundDrawable(new ColorDrawable(Color.parseColor(getResources().getString(R.color.color_white))));
            getActionBar().setCustomView(R.layout.main_action_bar);
            TextView actionBarTitle = (TextView) getActionBar().getCustomView().findViewById(R.id.title);
            actionBarTitle.setTypeface(LocalModel.getTypeface());
            TextView actionBarSubTitle = (TextView) getActionBar().getCustomView().findViewById(R.id.sub_title);
            actionBarSubTitle.setTypeface(LocalModel.getTypeface());

            // Disable all action bar actions.
            setClipListActionEnabled(false);
            setSearchActionEnabled(false);
            setOpenExternalActionEnabled(false);
            setUpActionEnabled(false);
        }
    } // configureActionBar

    // Called when the drawer has been fully closed.
    @Override
    protected void onMenuDrawerClosed() {
        try { General.Log.v(); } catch (Exception ignore) {}

        // Clear the streaming panel auto-close handler.
        mStreamingButtonWasPressed = false;
        // Either drawer transition forgets the button press and drops the auto-close handler along
        // with its pending messages.
        if (mStreamingPanelAutoCloseHandler != null) {
            mStreamingPanelAutoCloseHandler.removeMessages(0);
            mStreamingPanelAutoCloseHandler = null;
        }
    } // onMenuDrawerClosed

    // Called when the drawer has been fully opened.
    @Override
    protected void onMenuDrawerOpened() {
        try { General.Log.v(); } catch (Exception ignore) {}

        // Clear the streaming panel auto-close handler.
        mStreamingButtonWasPressed = false;
        if (mStreamingPanelAutoCloseHandler != null) {
            mStreamingPanelAutoCloseHandler.removeMessages(0);
            mStreamingPanelAutoCloseHandler = null;
        }
    } // onMenuDrawerOpened

    /**
     * Maps icon names like U+e600 to string resources by exact match. Unknown names, or names in
     * another letter case, give an empty string.
     */
    private String getMenuIcon(String unicodeValue) {
        // Returns the icon string resource for the specified unicode value, or an empty string if unknown.
        String icon;

        try { General.Log.v(); } catch (Exception ignore) {}

        // Find the icon hex value for the unicode value.
        if      (unicodeValue.equals("U+e600")) { icon = getResources().getString(R.string.icon_opened); }
        else if (unicodeValue.equals("U+e601")) { icon = getResources().getString(R.string.icon_twitter); }
        else if (unicodeValue.equals("U+e602")) { icon = getResources().getString(R.string.icon_text); }
        else if (unicodeValue.equals("U+e603")) { icon = getResources().getString(R.string.icon_share); }
        else if (unicodeValue.equals("U+e604")) { icon = getResources().getString(R.string.icon_settings); }
        else if (unicodeValue.equals("U+e605")) { icon = getResources().getString(R.string.icon_search); }
        else if (unicodeValue.equals("U+e606")) { icon = getResources().getString(R.string.icon_privacy); }
        else if (unicodeValue.equals("U+e607")) { icon = getResources().getString(R.string.icon_phone); }
        else if (unicodeValue.equals("U+e608")) { icon = getResources().getString(R.string.icon_options); }
        else if (unicodeValue.equals("U+e609")) { icon = getResources().getString(R.string.icon_location); }
        else if (unicodeValue.equals("U+e60a")) { icon = getResources().getString(R.string.icon_like); }
        else if (unicodeValue.equals("U+e60b")) { icon = getResources().getString(R.string.icon_help); }
        else if (unicodeValue.equals("U+e60c")) { icon = getResources().getString(R.string.icon_hamburger); }
        else if (unicodeValue.equals("U+e60d")) { icon = getResources().getString(R.string.icon_facebook); }
        else if (unicodeValue.equals("U+e60e")) { icon = getResources().getString(R.string.icon_email); }
        else if (unicodeValue.equals("U+e60f")) { icon = getResources().getString(R.string.icon_dropbox); }
        else if (unicodeValue.equals("U+e610")) { icon = getResources().getString(R.string.icon_dislike); }
        else if (unicodeValue.equals("U+e611")) { icon = getResources().getString(R.string.icon_consumed); }
        else if (unicodeValue.equals("U+e612")) { icon = getResources().getString(R.string.icon_cliplogo); }
        else if (unicodeValue.equals("U+e613")) { icon = getResources().getString(R.string.icon_cliplist); }
        else if (unicodeValue.equals("U+e614")) { icon = getResources().getString(R.string.icon_chevron_right); }
        else if (unicodeValue.equals("U+e615")) { icon = getResources().getString(R.string.icon_alarm); }
        else if (unicodeValue.equals("U+e616")) { icon = getResources().getString(R.string.icon_account); }
        else if (unicodeValue.equals("U+e617")) { icon = getResources().getString(R.string.icon_plus_sign); }
        else if (unicodeValue.equals("U+e618")) { icon = getResources().getString(R.string.icon_down_arrow); }
        else if (unicodeValue.equals("U+e619")) { icon = getResources().getString(R.string.icon_browse_stations); }
        else if (unicodeValue.equals("U+e61a")) { icon = getResources().getString(R.string.icon_browse_pointer); }
        else if (unicodeValue.equals("U+e61b")) { icon = getResources().getString(R.string.icon_right_arrow); }
        else if (unicodeValue.equals("U+e61c")) { icon = getResources().getString(R.string.icon_stop); }
        else if (unicodeValue.equals("U+e61d")) { icon = getResources().getString(R.string.icon_play); }
        else if (unicodeValue.equals("U+e61e")) { icon = getResources().getString(R.string.icon_pause); }
        else if (unicodeValue.equals("U+e61f")) { icon = getResources().getString(R.string.icon_microphone); }
        else if (unicodeValue.equals("U+e620")) { icon = getResources().getString(R.string.icon_world); }
        else if (unicodeValue.equals("U+e621")) { icon = getResources().getString(R.string.icon_text_duplicate); }
        else if (unicodeValue.equals("U+e622")) { icon = getResources().getString(R.string.icon_calendar); }
        else if (unicodeValue.equals("U+e623")) { icon = getResources().getString(R.string.icon_videos); }
        else if (unicodeValue.equals("U+e624")) { icon = getResources().getString(R.string.icon_perks); }
        else if (unicodeValue.equals("U+e625")) { icon = getResources().getString(R.string.icon_rss); }
        else if (unicodeValue.equals("U+e626")) { icon = getResources().getString(R.string.icon_dislike_new); }
        else if (unicodeValue.equals("U+e627")) { icon = getResources().getString(R.string.icon_like_new); }
        else if (unicodeValue.equals("U+e628")) { icon = getResources().getString(R.string.icon_play_big); }
        else if (unicodeValue.equals("U+e629")) { icon = getResources().getString(R.string.icon_play_small); }
        else if (unicodeValue.equals("U+e62a")) { icon = getResources().getString(R.string.icon_stop_big); }
        else if (unicodeValue.equals("U+e62b")) { icon = getResources().getString(R.string.icon_stop_small); }
        else if (unicodeValue.equals("U+e62c")) { icon = getResources().getString(R.string.icon_chevron_left); }
        else if (unicodeValue.equals("U+e62d")) { icon = getResources().getString(R.string.icon_artist_feed); }
        else if (unicodeValue.equals("U+e62e")) { icon = getResources().getString(R.string.icon_alert); }
        else if (unicodeValue.equals("U+e62f")) { icon = getResources().getString(R.string.icon_favorite_off); }
        else if (unicodeValue.equals("U+e630")) { icon = getResources().getString(R.string.icon_favorite_on); }
        else if (unicodeValue.equals("U+e631")) { icon = getResources().getString(R.string.icon_play_broadcast); }
        else if (unicodeValue.equals("U+e632")) { icon = getResources().getString(R.string.icon_play_stream); }
        else if (unicodeValue.equals("U+e633")) { icon = getResources().getString(R.string.icon_stop_broadcast); }
        else if (unicodeValue.equals("U+e634")) { icon = getResources().getString(R.string.icon_stop_stream); }
        else if (unicodeValue.equals("U+e635")) { icon = getResources().getString(R.string.icon_contest); }
        else if (unicodeValue.equals("U+e636")) { icon = getResources().getString(R.string.icon_close); }
        else if (unicodeValue.equals("U+e637")) { icon = getResources().getString(R.string.icon_dj_feed); }
        else if (unicodeValue.equals("U+e63d")) { icon = getResources().getString(R.string.icon_podcast_resume); }
        else if (unicodeValue.equals("U+e63e")) { icon = getResources().getString(R.string.icon_checkbox_checked); }
        else if (unicodeValue.equals("U+e63f")) { icon = getResources().getString(R.string.icon_checkbox_unchecked); }
        else if (unicodeValue.equals("U+e640")) { icon = getResources().getString(R.string.icon_buy_now); }
        else if (unicodeValue.equals("U+e641")) { icon = getResources().getString(R.string.icon_speaker_on); }
        else if (unicodeValue.equals("U+e642")) { icon = getResources().getString(R.string.icon_speaker_off); }
        else if (unicodeValue.equals("U+e643")) { icon = getResources().getString(R.string.icon_list); }
        else if (unicodeValue.equals("U+e644")) { icon = getResources().getString(R.string.icon_star_full); }
        else if (unicodeValue.equals("U+e645")) { icon = getResources().getString(R.string.icon_filter); }
        else if (unicodeValue.equals("U+e646")) { icon = getResources().getString(R.string.icon_cliplist_2); }
        else if (unicodeValue.equals("U+e647")) { icon = getResources().getString(R.string.icon_hamburger_2); }
        else if (unicodeValue.equals("U+e648")) { icon = getResources().getString(R.string.icon_carrot_up); }
        else if (unicodeValue.equals("U+e649")) { icon = getResources().getString(R.string.icon_carrot_down); }
        else if (unicodeValue.equals("U+e64a")) { icon = getResources().getString(R.string.icon_music); }
        else if (unicodeValue.equals("U+e64b")) { icon = getResources().getString(R.string.icon_camera); }
        else if (unicodeValue.equals("U+e64c")) { icon = getResources().getString(R.string.icon_profile); }
        else if (unicodeValue.equals("U+e64d")) { icon = getResources().getString(R.string.icon_file_text); }
        else if (unicodeValue.equals("U+e64e")) { icon = getResources().getString(R.string.icon_folder_download); }
        else if (unicodeValue.equals("U+e64f")) { icon = getResources().getString(R.string.icon_cart); }
        else if (unicodeValue.equals("U+e650")) { icon = getResources().getString(R.string.icon_cancel_circle); }
        else if (unicodeValue.equals("U+e651")) { icon = getResources().getString(R.string.icon_play_2); }
        else if (unicodeValue.equals("U+e652")) { icon = getResources().getString(R.string.icon_stop_2); }
        else if (unicodeValue.equals("U+e653")) { icon = getResources().getString(R.string.icon_info); }
        else if (unicodeValue.equals("U+e654")) { icon = getResources().getString(R.string.icon_share_2); }
        else if (unicodeValue.equals("U+e655")) { icon = getResources().getString(R.string.icon_artist_feed_2); }
        else if (unicodeValue.equals("U+e656")) { icon = getResources().getString(R.string.icon_bookmark); }
        else if (unicodeValue.equals("U+e657")) { icon = getResources().getString(R.string.icon_close_2); }
        else if (unicodeValue.equals("U+e658")) { icon = getResources().getString(R.string.icon_dj_feed_2); }
        else if (unicodeValue.equals("U+e659")) { icon = getResources().getString(R.string.icon_heart); }
        else if (unicodeValue.equals("U+e65a")) { icon = getResources().getString(R.string.icon_more); }
        else if (unicodeValue.equals("U+e65b")) { icon = getResources().getString(R.string.icon_play_3); }
        else if (unicodeValue.equals("U+e65c")) { icon = getResources().getString(R.string.icon_stop_3); }
        else if (unicodeValue.equals("U+e65d")) { icon = getResources().getString(R.string.icon_calendar_2); }
        else if (unicodeValue.equals("U+e65e")) { icon = getResources().getString(R.string.icon_lyrics_2); }
        else if (unicodeValue.equals("U+e65f")) { icon = getResources().getString(R.string.icon_shows); }
        else if (unicodeValue.equals("U+e660")) { icon = getResources().getString(R.string.icon_lyrics); }
        else if (unicodeValue.equals("U+e661")) { icon = getResources().getString(R.string.icon_stop_4); }
        else if (unicodeValue.equals("U+e662")) { icon = getResources().getString(R.string.icon_bookmark_2); }
        else if (unicodeValue.equals("U+e663")) { icon = getResources().getString(R.string.icon_dj_feed_3); }
        else                                    { icon = ""; }

        return icon;
    } // getMenuIcon

    private List<String> getMenuItemKeysSorted(JSONObject menuItems) {
        // Returns a list of menu item keys sorted by the menu item's "order" property.
        JSONObject menuItem;
        List<String> menuItemKeys = new ArrayList<String>();
        String key;
        String keyOrder;

        try { General.Log.v(); } catch (Exception ignore) {}

        if (menuItems != null && menuItems.length() > 0) {
            try {
                Iterator<?> keys = menuItems.keys();

                // Iterate through the keys and add them to a list.  Use "order" property prepended with zeroes as a sort key for the original list item key.
                while (keys.hasNext()) {
                    key = (String) keys.next();

                    menuItem = menuItems.getJSONObject(key);
                    if (menuItem != null && menuItem.length() > 0) {
                        // For example, order 3 and key about give 0000000003:about. Padding to ten
                        // digits makes the string sort match the numeric order. Orders of ten or
                        // more characters get no entry, so that item is dropped.
                        keyOrder = General.getText(menuItem, "order");
                        if (keyOrder.length() < 10) {
                            char[] zeros = new char[10 - keyOrder.length()];
                            Arrays.fill(zeros, '0');
                            menuItemKeys.add(String.format("%s%s:%s", String.valueOf(zeros), keyOrder, key));
                        }
                    }
                }

                // Sort the resultant list in ascending order.
                Collections.sort(menuItemKeys);
            }
            catch (JSONException e) {
                // Unable to parse response.
                try { General.Log.w(e.getMessage()); } catch (Exception ignore) {}
            }
        }

        return menuItemKeys;
    } // getMenuItemKeysSorted

    private boolean getApplicationResourceAvailable(String key) {
        // For a given application resource key from the station menu, return true if the key has a value other than an empty object, false otherwise.
        JSONObject menuJSON;
        boolean keyExists;
        String menuContents;

        try { General.Log.v(); } catch (Exception ignore) {}

        menuJSON = LibraryFragment.resolveStationMenuJSON();
        menuContents = General.getText(menuJSON, key, null);
        // A value counts only if it is present and not the literal {}.
        keyExists = ((menuContents != null) && (!menuContents.equals("{}")));

        return keyExists;
    } // getApplicationResourceAvailable

	private boolean getApplicationResourceAlarmClockSupported() {
    	try{General.Log.v();}catch(Exception ex){}

    	boolean isSupported = false;

    	IBaseFragment f = getCurrentFragment();
    	// The alarm page is offered only outside the portal and when the current station's
    	// feed_type is STATION, ignoring case.
    	if (f != null && !(f instanceof PortalFragment)) {
        	JSONObject currentStationJSON = LibraryFragment.resolveCurrentStationJSON();
        	if (currentStationJSON != null) {
	        	String feedType = General.getText(currentStationJSON,
	        			                          "feed_type",
	        			                          null);
 	 	        if (feedType != null && !feedType.isEmpty()) {
 	 	        	isSupported = feedType.toUpperCase().equals("STATION");
 	 	        }
        	}
    	}

        return isSupported;
    }

	private boolean getApplicationTypeResourceAvailable(String order,
			                                            String type,
					                                    String resourcePath,
					                                    String resourceValue) {
    	try{General.Log.v();}catch(Exception ex){}

    	boolean isAvailable = true;

    	// application_page items start unavailable and only the listed pages turn on. Other known
    	// types start available and only some of them check further. Unknown types are off.
    	if (type.equals("application_page")) {
    		isAvailable = false;
    		if (resourcePath.equals("page:debug")) {
    			isAvailable = true;
		    } else if (resourcePath.equals("page:account_settings")) {
    			isAvailable = true;
		    } else if (resourcePath.equals("page:alarm_clock")) {
		    	isAvailable = getApplicationResourceAlarmClockSupported();
		    } else if (resourcePath.equals("page:artist_feed")) {
			    isAvailable = true;
		    } else if (resourcePath.equals("page:clip_list")) {
			    isAvailable = true;
		    } else if (resourcePath.equals("page:favorite_on") && !LocalModel.getMAMSIsWebLaunchApp()) {
		    	isAvailable = !getIsFavoriteStationLocked() && getIsFavoriteStation();
            } else if (resourcePath.equals("page:favorite_off") && !LocalModel.getMAMSIsWebLaunchApp()) {
		    	isAvailable = !getIsFavoriteStationLocked() && !getIsFavoriteStation();
		    	if (isAvailable) {
			    	// Adding is offered only while the favorite count differs from the limit, 4
			    	// when not configured. With 4 favorites and the default limit the item is
			    	// hidden.
			    	int favoriteStationCount = getFavoriteStationCount();
			    	int maxFavoriteStations = Integer.parseInt(LocalModel.getMAMSAppFavoriteStationsMax(
			    			                                                 String.valueOf(4)));
			    	isAvailable = favoriteStationCount != maxFavoriteStations;
		    	}
		    } else if (resourcePath.equals("page:location")) {
    			isAvailable = true;
    		} else if (resourcePath.equals("page:on_air_schedule")) {
	        	isAvailable = true;
    		} else if (resourcePath.equals("page:podcasts")) {
		    	isAvailable = getApplicationResourceAvailable("podcasts");
		    } else if (resourcePath.equals("page:portal")) {
			    isAvailable = true;
		    } else if (resourcePath.equals("page:privacy_policy")) {
		    	isAvailable = true;
		    } else if (resourcePath.equals("page:nielsen_measurement")) {
        		isAvailable = true;
		    } else if (resourcePath.equals("page:quantcast")) {
			    isAvailable = true;
		    } else if (resourcePath.equals("page:talkback")) {
			    isAvailable = true;
    	    }
    	} else if (type.equals("in_app_site")) {
    		// A configured resource value keeps these items available; only empty ones depend on
    		// the station menu.
    		if (resourceValue == null || resourceValue.length() == 0) {
        		if (resourcePath.equals("feed:facebook_url")) {
        			isAvailable = getApplicationResourceAvailable("facebook_url");
        	    } else if (resourcePath.equals("feed:twitter_url")) {
           		    isAvailable = getApplicationResourceAvailable("twitter_url");
        	    }
    		}
    	} else if (type.equals("email")) {
    		if (resourceValue == null || resourceValue.length() == 0) {
        		if (resourcePath.equals("feed:contact_email")) {
        	    	isAvailable = getApplicationResourceAvailable("contact_email");
        		} else if (resourcePath.equals("feed:support_email")) {
            	    isAvailable = getApplicationResourceAvailable("support_email");
        		}
    		}
    	} else if (type.equals("external_site") || type.equals("os_app_site")) {
    		if (resourceValue == null || resourceValue.length() == 0) {
        		if (resourcePath.equals("feed:facebook_url")) {
        			isAvailable = getApplicationResourceAvailable("feed:website_url");
        	    } else if (resourcePath.equals("feed:website_url")) {
				    String url = getExternalSiteURL();
				    isAvailable = url != null && url.length() > 0;
			    }
    		}
	    } else if (type.equals("internal_site")) {
		    isAvailable = true;
    	} else if (type.equals("phone")) {
    		if (resourceValue == null || resourceValue.length() == 0) {
    	    	isAvailable = getApplicationResourceAvailable("contact_phone");
    		}
    	} else if (type.equals("rss_feed")) {
    		isAvailable = true;
    	} else if (type.equals("sms")) {
    		if (resourceValue == null || resourceValue.length() == 0) {
    	    	isAvailable = getApplicationResourceAvailable("contact_sms");
    		}
    	} else {
    		isAvailable = false;
    	}

 	    return isAvailable;
    }

	public Collection<MenuDrawerItem> menuDrawerFeedItemsAt(JSONObject menuItems) {
    	try{General.Log.v();}catch(Exception ex){}

		String name;
		String order;
    	String icon;
    	String type;
    	String resourcePath;
    	String resourceValue;
    	String backgroundColor;
    	String textColor;
    	String iconColor;
    	String localyticsEvent;

		Collection<MenuDrawerItem> menuDrawerItems = new ArrayList<MenuDrawerItem>();
        if (menuItems != null && menuItems.length() > 0) {
            try {
                List<String> sortedMenuItemKeys = getMenuItemKeysSorted(menuItems);
                for (String key : sortedMenuItemKeys) {
                	// The text after the colon in the sort key is the original menu key.
                	JSONObject menuItem = menuItems.getJSONObject(key.split(":")[1]);
                	if (menuItem != null && menuItem.length() > 0) {
	                	name = General.getText(menuItem, "name");
	                	order = General.getText(menuItem, "order");
	                	icon = getMenuIcon(General.getText(menuItem, "icon"));
	                	type = General.getText(menuItem, "type");
	                	resourcePath = General.getText(menuItem, "resource_path");
	                	resourceValue = General.getText(menuItem, "resource_value");
	                	backgroundColor = General.getText(menuItem, "background_color");
	                	textColor = General.getText(menuItem, "text_color");
	                	iconColor = General.getText(menuItem, "icon_color");
	                	localyticsEvent = General.getText(menuItem, "localytics_event");

	                	// verify that resource is supported
	                	if (getApplicationTypeResourceAvailable(order,
	                			                                type,
	                	    			                        resourcePath,
	                	    			                        resourceValue)) {
		                	// Items are added in sorted order, and the order text is parsed into
		                	// the item as an integer.
		                	MenuDrawerItem menuDrawerItem = new MenuDrawerItem(icon,
				                 	 	                                       25.0F,
				                 	 	                                       name,
	                                                                           Integer.valueOf(order));
		                	menuDrawerItem.setType(type);
		                	menuDrawerItem.setResourcePath(resourcePath);
		                	menuDrawerItem.setResourceValue(resourceValue);
		                	menuDrawerItem.setBackgroundColor(backgroundColor);
		                	menuDrawerItem.setTextColor(textColor);
		                	menuDrawerItem.setIconColor(iconColor);
		                	menuDrawerItem.setLocalyticsEvent(localyticsEvent);
		                	menuDrawerItems.add(menuDrawerItem);
	                	}
                	}
                }
            } catch (JSONException ex) {
            	try{General.Log.w(ex.getMessage());}catch(Exception ex2){}
            }
        }

        return menuDrawerItems;
    }

	public MenuDrawerItem menuDrawerDebugItem() {
    	try{General.Log.v();}catch(Exception ex){}
		// The fixed drawer items use icon size 22 and the orders -3, -2 and -1. Their colors come
		// from resources.
		MenuDrawerItem menuDrawerItem = new MenuDrawerItem(getResources().getString(R.string.icon_settings),
        				                                   22.0F,
        				                                   "Developer Options",
                                                           -3
                                                          );
		menuDrawerItem.setType("application_page");
		menuDrawerItem.setResourcePath("page:debug");
	    menuDrawerItem.setResourceValue("");
	    menuDrawerItem.setBackgroundColor(getResources().getString(R.color.color_black));
	    menuDrawerItem.setTextColor(getResources().getString(R.color.color_white));
	    menuDrawerItem.setIconColor(getResources().getString(R.color.color_white));

	    return menuDrawerItem;
	}

	public MenuDrawerItem menuDrawerLocationItem() {
    	try{General.Log.v();}catch(Exception ex){}
		MenuDrawerItem menuDrawerItem = new MenuDrawerItem(getResources().getString(R.string.icon_settings),
        				                                   22.0F,
        				                                   getResources().getString(R.string.action_menu_location),
				                                           -2
                                                          );
		menuDrawerItem.setType("application_page");
		menuDrawerItem.setResourcePath("page:location");
	    menuDrawerItem.setResourceValue("");
	    menuDrawerItem.setBackgroundColor(getResources().getString(R.color.color_dark_gray));
	    menuDrawerItem.setTextColor(getResources().getString(R.color.color_white));
	    menuDrawerItem.setIconColor(getResources().getString(R.color.color_white));

	    return menuDrawerItem;
	}

	public MenuDrawerItem menuDrawerNielsonOptOutItem() {
    	try{General.Log.v();}catch(Exception ex){}
		MenuDrawerItem menuDrawerItem = new MenuDrawerItem(getResources().getString(R.string.icon_world),
        				                                   22.0F,
        				                                   "Nielsen Measurement",
				                                           -1
                                                          );
		menuDrawerItem.setType("application_page");
		menuDrawerItem.setResourcePath("page:nielsen_measurement");
	    menuDrawerItem.setResourceValue("");
	    menuDrawerItem.setBackgroundColor(getResources().getString(R.color.color_white));
	    menuDrawerItem.setTextColor(getResources().getString(R.color.color_black));
	    menuDrawerItem.setIconColor(getResources().getString(R.color.color_strong_blue));

	    return menuDrawerItem;
	}

	public MenuDrawerItem menuDrawerQuantcastItem() {
    	try{General.Log.v();}catch(Exception ex){}
		MenuDrawerItem menuDrawerItem = new MenuDrawerItem(getResources().getString(R.string.icon_world),
        				                                   22.0F,
        				                                   "Quantcast Measurement",
				                                           -1
                                                          );
		menuDrawerItem.setType("application_page");
		menuDrawerItem.setResourcePath("page:quantcast");
	    menuDrawerItem.setResourceValue("");
	    menuDrawerItem.setBackgroundColor(getResources().getString(R.color.color_white));
	    menuDrawerItem.setTextColor(getResources().getString(R.color.color_black));
	    menuDrawerItem.setIconColor(getResources().getString(R.color.color_strong_blue));

	    return menuDrawerItem;
	}

	public MenuDrawerItem menuDrawerItemAt(int menuActionId)
	{
    	try{General.Log.v();}catch(Exception ex){}
		MenuDrawerItem menuDrawerItem = null;
		// Only the location id gets an icon and title; any other id gives a blank item carrying
		// that id.
		if (menuActionId == R.integer.menu_drawer_location) {
			menuDrawerItem = new MenuDrawerItem(getResources().getString(R.string.icon_location), 25.0F, getResources().getString(R.string.action_menu_location), menuActionId);
		} else {
			menuDrawerItem = new MenuDrawerItem(null, 0.0F, "", menuActionId);
		}

	    return menuDrawerItem;
	}

	@Override
    public ArrayList<MenuDrawerItem> configureNavigationMenu(boolean footerVersion) {
    	try{General.Log.v();}catch(Exception ex){}

        ArrayList<MenuDrawerItem> menuDrawerItems = new ArrayList<>();
        configureNavigationMenu(menuDrawerItems);

        return menuDrawerItems;
    }

    public void onEmail(String recipient, String subject) {
    	try{General.Log.v();}catch(Exception ex){}

      	Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
      	// One To address and a CC list holding a single empty entry.
      	String aEmailList[] = { recipient };
      	String aEmailCCList[] = {""};
      	emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, aEmailList);
      	emailIntent.putExtra(android.content.Intent.EXTRA_CC, aEmailCCList);
      	emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
      	// The message/rfc822 type asks for apps that handle mail messages.
      	emailIntent.setType("message/rfc822");
      	try {
      	    startActivity(emailIntent);
      	} catch (Exception ex) {
      	    // If the mail screen cannot start, the exception message is shown in a dialog.
      	    onGeneralErrorDialog("Email Error",
      	    		             ex.getMessage());
      	}
    }

    public String getCurrentStationThumbnail() {
    	return this.mCurrentStationThumbnail;
    }

    public void setCurrentStationThumbnail(String thumbnail) {
    	this.mCurrentStationThumbnail = thumbnail;
    	if (this.mStreamingFragment != null) {
    		this.mStreamingFragment.setStationThumbnail(thumbnail);
    	}
    }

    public boolean isRadioSupported() {
    	try{General.Log.v();}catch(Exception ex){}
    	boolean isSupported = false;

	    try {
   	    	// Needs both a device adapter and the MAMS feature flag. Adapter errors count as
   	    	// unsupported.
   	    	isSupported = this.getRadioServiceAdapter() != null &&
                          LocalModel.getMAMSIsFMRadioSupportedFeature();
   	    } catch (Exception ex) {
		   	try{General.Log.w(ex.getMessage());}catch(Exception ex2){}
	    }

    	return isSupported;
    }

    public boolean isRadioPoweredOn() {
    	try{General.Log.d();}catch(Exception ex){}

	    boolean isPoweredOn = false;
	    IFmRadioAdapter radioAdapter = getRadioServiceAdapter();
	    if (radioAdapter != null) {
	    	isPoweredOn = radioAdapter.getIsStarted();
	    }

    	return isPoweredOn;
    }

    public boolean isRadioSpeakerOn() {
    	try{General.Log.d();}catch(Exception ex){}

	    boolean isOn = false;
	    IFmRadioAdapter radioAdapter = getRadioServiceAdapter();
	    if (radioAdapter != null) {
	    	isOn = radioAdapter.getIsSpeakerOn();
	    }

    	return isOn;
    }

    private IFmRadioAdapter getRadioServiceAdapter() {
    	try{General.Log.d();}catch(Exception ex){}
        try {
    		// Resolved once. The lowercased Build.DEVICE selects one of three adapter classes from
    		// fixed device lists. Unmatched devices leave the field null, so the lookup repeats on
    		// every call.
    		if (this.mRadioServiceAdapter == null) {
	    		String device = Build.DEVICE.toLowerCase();
	    		if (device != null) {
		    		if (device.equals("htc_a3ul") ||
		    			device.equals("htc_himawhl") ||
		    			device.equals("htc_m8") ||
		    			device.equals("htc_m8whl")) {
		    			this.mRadioServiceAdapter = new RadioHTCAdapter();
			    	} else if (device.equals("surnia_cdma") ||
					           device.equals("falcon_cdma")) {
		    			this.mRadioServiceAdapter = new RadioMotorolaAdapter();
			    	} else if (device.equals("g3") ||
							   device.equals("sg306sh")) {
				        // FM radio not supported if this class is not found
					    try {
		     		        // The third adapter is used only if its FM library class can be
		     		        // loaded.
		     		        Class.forName("org.nablabs.libFmRadioImpl.FmRadio");
		     		        this.mRadioServiceAdapter = new RadioAdapter();
			            } catch (ClassNotFoundException ex) {
			            }
			    	}
			    	if (this.mRadioServiceAdapter != null) {
	                    // A new adapter is initialized, and its events are routed back to this
	                    // activity's listener methods.
	                    this.mRadioServiceAdapter.initialize(this);
	                    this.mRadioServiceAdapter.setRadioCallback(this);
			    	}
			    }
	    	}
        } catch (Exception ex) {
        	try{General.Log.w(ex.getMessage());}catch(Exception ex2){}
        }
        return this.mRadioServiceAdapter;
    }

    public boolean onRadioButtonPressed(final int frequency) {
    	try{General.Log.v();}catch(Exception ex){}
    	boolean isRading = true;

        try {
	    	// Toggles the radio. Any exception, including a missing adapter, returns false.
	    	if (this.getRadioServiceAdapter().getIsStarted()) {
	    		this.stopRadioService();
		    } else {
		    	this.startRadioService(frequency);
		    }
        } catch (Exception ex) {
        	isRading = false;
        }

    	return isRading;
    }

    private void startRadioService(final int frequency) {
    	try{General.Log.d();}catch(Exception ex){}

    	try {
	    	final boolean isStreaming = this.isServiceStreaming();
	    	// Captured before stopping, because stopPIN would change the answer used for the delay
	    	// below.
	    	final boolean isPINStarted = this.isPINStarted();
    		// Playing audio stops first: a PIN through stopPIN, a stream through the same toggle
    		// the stream button uses.
    		if (isStreaming) {
    			if (this.isPINStarted()) {
    				this.stopPIN();
    			} else {
    				this.onStreamingButtonPressed(false);
    			}
    		}

    		// start the radio later when a PIN was running
    		new Handler().postDelayed(new Runnable() {

				@Override
			    public void run() {
		        	try{General.Log.v();}catch(Exception ex){}
		        	// The radio starts 2000 ms later after a PIN, otherwise on the next loop turn.
		        	MainActivity.this.getRadioServiceAdapter().startRadio(frequency);
			    }

			},
			isPINStarted ? 2000 : 0);
	    } catch (Exception ex) {
	    	try{General.Log.w(ex.getMessage());}catch(Exception ex2){}
	    }

    }

    private void stopRadioService() {
    	try{General.Log.d();}catch(Exception ex){}
    	try {
    		// A null adapter throws here and the exception is logged.
    		getRadioServiceAdapter().stopRadio();
    	} catch (Exception ex) {
	    	try{General.Log.w(ex.getMessage());}catch(Exception ex2){}
	    }
    }

    public boolean isServiceStreaming() {
    	try{General.Log.d();}catch(Exception ex){}
    	// The base class reports streaming as text, parsed here; anything other than true,
    	// ignoring case, gives false.
    	return Boolean.parseBoolean(this.isStreaming());
    }

    public boolean isFragmentStreaming() {
    	try{General.Log.v();}catch(Exception ex){}
    	return this.mStreamingFragment != null ? this.mStreamingFragment.isStreaming() : false;
    }

	public void streamingButtonPressed() {
       	try{General.Log.v();}catch(Exception ex){}

       	if (this.mStreamingFragmentView.getVisibility() == View.VISIBLE) {
    		this.hideStreamingPlayerFragment();
        } else {
    		this.displayStreamingPlayerFragment();
        }
	}

	public boolean onStreamingButtonPressed(boolean closeStreamingPanel) {
		return onStreamingButtonPressed(closeStreamingPanel, null);
	}

	public boolean onStreamingButtonPressed(boolean closeStreamingPanel,
			                                JSONObject sourceStationJSON) {
    	try{General.Log.v();}catch(Exception ex){}

    	boolean isHandled = true;

    	if (closeStreamingPanel) {
    		// haptic feedback for a user press
	    	try {
	       		// Alarm-started playback does not vibrate.
	       		if (this.mMainFragmentView.isHapticFeedbackEnabled() && !this.mAlarmIntent) {
	       			this.mMainFragmentView.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
	       		}
	       	} catch (Exception ex) {
		    	try{General.Log.w(ex.getMessage());}catch(Exception ex2){}
	       	}
    	}

    	// With the control disabled nothing happens, and the method still returns true.
    	if (this.mStreamingFragment != null && this.mStreamingFragment.isEnabled()) {
			// Remembers whether this was a user press, which gates the panel auto close in
			// updateStreamingStatus.
			this.mStreamingButtonWasPressed = closeStreamingPanel;

	    	if (this.isFragmentStreaming()) {
			    this.updateStreamingStatus(false, false, true);
				this.mAudioStopReason = AudioStopReason.STOP_REASON_USER;
				// Stop branch. The code is read before it is cleared, so refreshStreamingStation
				// can compare it with the current station.
				String currentStreamingStationCode = LibraryFragment.getCurrentStreamingStationCode();
				this.stopAudioService();
				LocalModel.setCurrentStreamingStationCode(null);
				LocalModel.setPrimaryStreamingStationCode(null);
				LocalModel.setSecondaryStreamingStationCode(null);
				LocalModel.setAdHocStreamingStationCode(null);
				this.refreshStreamingStation(currentStreamingStationCode);
		    } else {
		    	// Start branch. When getPreroll sends a request, the start is left to the preroll
		    	// callbacks; when preparation fails the call returns false.
		    	if (this.prepareToStartAudioService(sourceStationJSON)) {
		    		// start audio right away only when no preroll is played
		    		if (!this.getPreroll()) {
		    			this.startAudioService();
		    		}
		    	} else {
		    		isHandled = false;
		    	}
		    }
    	}

	    return isHandled;
	}

	private void refreshStreamingStation(String currentStreamingStationCode) {
       	try{General.Log.v();}catch(Exception ex){}

    	JSONObject currentStationJSON = LibraryFragment.resolveCurrentStationJSON();
    	if (currentStationJSON != null) {
        	String newStreamingStationCode = General.getText(currentStationJSON, "feed_code");
        	// Acts only when the current station differs from the one just stopped. Stopped A with
        	// current B: if B has a stream URL, the press is forgotten and B's logo shown;
        	// otherwise the current fragment is re-enabled.
        	if (newStreamingStationCode != null &&
        		(currentStreamingStationCode == null ||
        		 !newStreamingStationCode.equals(currentStreamingStationCode))) {
            	JSONObject currentStreamingStationJSON = LibraryFragment.resolveCurrentStreamingStationJSON();
        		if (currentStreamingStationJSON == null) {
        			this.enableFragment(this.getCurrentFragment());
        		} else {
			        String streamURL = General.getText(currentStreamingStationJSON,
			                                           "stream_url",
			                                           null);
			        if (streamURL != null && !streamURL.isEmpty()) {
		                this.mStreamingButtonWasPressed = false;
		            	this.setCurrentStationThumbnail(General.getText(currentStationJSON, "small_logo_url"));
			        } else {
		    			this.enableFragment(this.getCurrentFragment());
					}
				}
			}
    	}
	}

  //region Member Variables
  // PIN
  // Podcast
  //endregion

  //region Pin Management

  /**
   * Start PIN service
   */
  private void startPINService() {
    try { General.Log.d(); } catch (Exception ignore) {}

    // The stop reason becomes ended first, so a later stop with no newer reason reports ended.
    mAudioStopReason = AudioStopReason.STOP_REASON_ENDED;
    // Does nothing if the service already streams or audio focus is refused.
    if (isServiceStreaming() || !requestAudioFocus(AudioManager.AUDIOFOCUS_GAIN)) return;

    try {
      startService(mAudioPlayerServiceIntent);
    } finally {
      // The per-track extras are removed even if startService throws, so they are not resent with
      // later commands.
      mAudioPlayerServiceIntent.removeExtra("com.miravo.audio.library.service.AudioPlayerService.AUDIO_PLAYER_TITLE");
      mAudioPlayerServiceIntent.removeExtra("com.miravo.audio.library.service.AudioPlayerService.AUDIO_PLAYER_APP_NAME");
      mAudioPlayerServiceIntent.removeExtra("com.miravo.audio.library.service.AudioPlayerService.AUDIO_PLAYER_URL");
      mAudioPlayerServiceIntent.removeExtra("com.miravo.audio.library.service.AudioPlayerService.AUDIO_PLAYER_IMAGE");
    }
  }

  /**
   * Return whether PIN has been started)
   *
   * @return True if PIN has been started; False otherwise
   */
  public boolean isPINStarted() {
    try { General.Log.d(); } catch (Exception ignore) {}

    // A PIN counts as started only while the service streams and a PIN URL is set.
    return isServiceStreaming() && mPINURL != null;
  }

  /**
   * PIN has started
   *
   * @param thumbnail Thumbnail to show in the audio player bar
   * @param bundle Bundle associated with PIN
   */
  public void PINStarted(String thumbnail, Bundle bundle) {
    try { General.Log.d(); } catch (Exception ignore) {}

    mAudioPlayerBarFragment.initializeStationThumbnail(thumbnail);
    // The bundle lets onActionView reopen the catalog; stopAudioService clears it.
    mPINBundle = bundle;
  }

  /**
   * Check whether PIN can be started and register the cell if so
   *
   * @return True if PIN can be started; False otherwise
   */
  public boolean prepareToStartPIN(final BaseFragment baseFragment, final BaseCell baseCell, final String uniqueID,
                                   final String clipID, final String playlistID, final String audioType) {
    try { General.Log.d(); } catch (Exception ignore) {}

    // Refused while the stream plays; otherwise the caller's cell is registered for progress
    // updates.
    if (isFragmentStreaming()) {
      return false;
    } else {
      registerPINCell(baseFragment, baseCell, uniqueID, clipID, playlistID, audioType);
      return true;
    }
  }

  /**
   * Start PIN
   *
   * @param playItNow Play-it-now JSON object
   * @param audioPlayerTitle Title shown by the audio player
   * @param song Song name
   * @param artist Artist name
   * @param feedTitle Feed title
   * @param feedImage Feed image
   */
  public void startPIN(JSONObject playItNow, String audioPlayerTitle, String song, String artist, String feedTitle,
                       String feedImage) {
    try { General.Log.d(); } catch (Exception ignore) {}

    mPINURL = General.getText(playItNow, "url", null);
    // A missing sample flag counts as sample-only and a missing duration as 0. With duration 30, a
    // sample stops once more than 30 seconds have played.
    mPINSampleOnly = Boolean.valueOf(General.getText(playItNow, "track_access_sample_only", "true"));
    mPINDuration = Integer.valueOf(General.getText(playItNow, "duration", "0"));
    mAudioPlayerServiceIntent.putExtra("com.miravo.audio.library.service.AudioPlayerService.AUDIO_PLAYER_TITLE", audioPlayerTitle);
    mAudioPlayerServiceIntent.putExtra("com.miravo.audio.library.service.AudioPlayerService.AUDIO_PLAYER_URL", mPINURL);
    mAudioPlayerServiceIntent.putExtra("com.miravo.audio.library.service.AudioPlayerService.AUDIO_PLAYER_APP_NAME", feedTitle);
    mAudioPlayerServiceIntent.putExtra("com.miravo.audio.library.service.AudioPlayerService.AUDIO_PLAYER_IMAGE", feedImage);

    // If something is playing it is stopped with preempt as the reason instead of starting;
    // otherwise the service starts now.
    if (isServiceStreaming()) {
      mAudioStopReason = AudioStopReason.STOP_REASON_PREEMPT;
      stopAudioService();
    } else {
      startPINService();
    }
    mPINAudio = song;
    mPINArtist = artist;
  }

  /**
   * Start PIN after prepare to start PIN has been granted
   *
   * @param clip Clip JSON object
   * @param baseFragment Fragment containing cell
   * @param baseCell Cell radio button was clicked on
   * @param uniqueID UniqueID of cell
   * @param clipID ClipID of cell
   * @param artistURL Image URL shown by the audio player
   * @param audioType Audio type of cell
   */
  public void startAudioSegmentPIN(final JSONObject clip, final BaseFragment baseFragment, final BaseCell baseCell,
                                   final String uniqueID, final String clipID, final String song, final String artist,
                                   final String artistURL, final String audioType) {
    try { General.Log.d(); } catch (Exception ignore) {}

    // Is streaming panel up?
    if (isFragmentStreaming()) {
      // A playing stream is stopped and the bar hidden first; the PIN starts 500 ms later.
      hideAudioPlayerBarFragment();
      onStreamingButtonPressed(true);
    }

    new Handler().postDelayed(new Runnable() {
      @Override
      public void run() {
        registerPINCell(baseFragment, baseCell, uniqueID, clipID, null, audioType);

        if (mPINCell != null) {
          mPINCell.showAudioProgress(true);
          mPINCell.flipAudio(true, true);
        }

        // Segments play in full: the sample flag is off and the duration 0.
        mPINURL = General.getText(clip, "inline-play-url", null);
        mPINSampleOnly = false;
        mPINDuration = 0;
        mAudioPlayerServiceIntent.putExtra("com.miravo.audio.library.service.AudioPlayerService.AUDIO_PLAYER_TITLE", song);
        mAudioPlayerServiceIntent.putExtra("com.miravo.audio.library.service.AudioPlayerService.AUDIO_PLAYER_URL", mPINURL);
        mAudioPlayerServiceIntent.putExtra("com.miravo.audio.library.service.AudioPlayerService.AUDIO_PLAYER_APP_NAME", artist);
        mAudioPlayerServiceIntent.putExtra("com.miravo.audio.library.service.AudioPlayerService.AUDIO_PLAYER_IMAGE", artistURL);
        startPINService();
        mPINAudio = song;
        mPINArtist = artist;

        if (mPINBaseFragment != null) {
          mPINBaseFragment.onEnable();
        }
      }
    }, 500);
  }

  /**
   * Check whether streaming can be stopped before stopping
   */
  public boolean prepareToStopPIN() {
    try { General.Log.d(); } catch (Exception ignore) {}

    mAudioStopReason = AudioStopReason.STOP_REASON_USER;
    // Returns false while a stream, not a PIN, is playing; otherwise it stops the PIN and returns
    // true.
    if (!isPINStarted() && isFragmentStreaming()) {
      return false;
    } else {
      stopPIN();
      return true;
    }
  }

  /**
   * Stop PIN play locally
   */
  public void stopPIN() {
    try { General.Log.d(); } catch (Exception ignore) {}

    stopAudioService();
  }

  /**
   * Register cell for PIN service
   * @param baseFragment Fragment containing cell
   * @param baseCell Cell radio button was clicked on
   * @param uniqueID UniqueID of cell
   * @param clipID ClipID of cell
   */
  public void registerPINCell(final BaseFragment baseFragment, final BaseCell baseCell, final String uniqueID,
                              final String clipID, final String playlistID, final String audioType) {
    try { General.Log.d(); } catch (Exception ignore) {}

    mPINBaseFragment = baseFragment;
    mPINCell = baseCell;
    mPINUniqueID = uniqueID;
    mPINClipID = clipID;
    mPINPlaylistID = playlistID;
    mPINAudioType = audioType;
  }

  /**
   * Unregister PIN cell
   */
  public void unRegisterPINCell() {
    try { General.Log.d(); } catch (Exception ignore) {}

    mPINCell = null;
  }

  /**
   * Unregister PIN Fragment
   */
  public void unRegisterPINFragment() {
    try { General.Log.d(); } catch (Exception ignore) {}

    mPINBaseFragment = null;
  }

  /**
   * Return PIN Unique ID
   * @return Unique ID associated with PIN
   */
  public String getPINUniqueID() {
    try { General.Log.d(); } catch (Exception ignore) {}

    return mPINUniqueID;
  }

  //endregion

  //region Podcast Management

  /**
   * Start podcast service
   */
  private void startPodcastService() {
    try { General.Log.d(); } catch (Exception ignore) {}

    mAudioStopReason = AudioStopReason.STOP_REASON_USER;
    // When the service already streams, nothing starts here; startPodcast stops the old audio
    // first and audioServiceStopped calls this again.
    if (isServiceStreaming()) return;

    // Puts the podcast and bar controls into the playing state before the service starts.
    audioServiceResumed();
    if (requestAudioFocus(AudioManager.AUDIOFOCUS_GAIN)) {
      try {
        // The bar hides 750 ms after the podcast start is sent.
        new Handler().postDelayed(new Runnable() {
          @Override
          public void run() {
            // Hide Audio Player Bar Fragment
            hideAudioPlayerBarFragment();
          }
        }, 750);
        startService(mAudioPlayerServiceIntent);
      }
      finally {
        mAudioPlayerServiceIntent.removeExtra("com.miravo.audio.library.service.AudioPlayerService.AUDIO_PLAYER_TITLE");
        mAudioPlayerServiceIntent.removeExtra("com.miravo.audio.library.service.AudioPlayerService.AUDIO_PLAYER_APP_NAME");
        mAudioPlayerServiceIntent.removeExtra("com.miravo.audio.library.service.AudioPlayerService.AUDIO_PLAYER_URL");
        mAudioPlayerServiceIntent.removeExtra("com.miravo.audio.library.service.AudioPlayerService.AUDIO_PLAYER_IMAGE");
      }
    }
  }

  /**
   * Return whether podcast has been started)
   *
   * @return True if podcast has been started; False otherwise
   */
  public boolean isPodcastStarted() {
    try { General.Log.d(); } catch (Exception ignore) {}

    return isServiceStreaming() && mPodcastURL != null;
  }

  /**
   * Start podcast
   *
   * @param podcastURL Podcast URL
   * @param podcastCategory Podcast Category
   * @param feedTitle Feed Title
   * @param feedTitlePubDate Feed Title Publication Date
   * @param feedPubDate Feed Publication Date
   * @param feedImage Feed Image URL
   */
  public void startPodcast(String podcastURL, String podcastCategory, String feedTitle, String feedTitlePubDate, String feedPubDate, String feedImage) {
    try { General.Log.d(); } catch (Exception ignore) {}

    // With pub-date title Part 2 and title Intro the result is Part 2 | Intro. An empty pub-date
    // title gives Intro, and an empty title gives Part 2.
    String podcastTitle = String.format("%s%s", feedTitlePubDate, feedTitlePubDate.isEmpty()?feedTitle:(feedTitle.isEmpty()?feedTitle:String.format(" | %s", feedTitle)));
    // The category goes in as the player title and the composed text as the app name.
    mAudioPlayerServiceIntent.putExtra("com.miravo.audio.library.service.AudioPlayerService.AUDIO_PLAYER_TITLE", podcastCategory);
    mAudioPlayerServiceIntent.putExtra("com.miravo.audio.library.service.AudioPlayerService.AUDIO_PLAYER_URL", podcastURL);
    mAudioPlayerServiceIntent.putExtra("com.miravo.audio.library.service.AudioPlayerService.AUDIO_PLAYER_APP_NAME", podcastTitle);
    mAudioPlayerServiceIntent.putExtra("com.miravo.audio.library.service.AudioPlayerService.AUDIO_PLAYER_IMAGE", feedImage == null?"":feedImage);
    mPodcastCategory = podcastCategory;
    mPodcastFeedTitle = feedTitle;
    mPodcastFeedTitlePubDate = feedTitlePubDate;
    mPodcastFeedPubDate = feedPubDate;
    mPodcastURL = podcastURL;

    // When something plays, it stops with preempt as the reason. audioServiceStopped then finds
    // mPodcastURL set and no PIN, and calls startPodcastService.
    if (isServiceStreaming()) {
      mAudioStopReason = AudioStopReason.STOP_REASON_PREEMPT;
      // Hide Audio Player Fragment
      hidePodcastPlayerFragment();
      stopAudioService();
    } else {
      startPodcastService();
    }
  }

  /**
   * Stop podcast service
   */
  public void stopPodcast() {
    try { General.Log.d(); } catch (Exception ignore) {}

    // The URL is cleared before stopping, so audioServiceStopped takes its no-podcast path, caches
    // the progress and sends the podcast stop event.
    if (isPodcastStarted()) {
      // Hide Audio Player Fragment
      hidePodcastPlayerFragment();
      mPodcastURL = null;
      stopAudioService();
    }
  }

  //endregion

  //region Audio Management


  /**
   * Audio focus has changed
   * @param focusChange Integer representation of change in audio focus
   */
  @Override
  public void onAudioFocusChange(int focusChange) {
    try { General.Log.v(String.valueOf(focusChange)); } catch (Exception ignore) {}

    // Gaining focus restores ducked volume. A transient duckable loss is only logged. Other losses
    // shut down a playing stream with preempt as the reason.
    if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
      try {
        General.Log.i("Audio Focus Gained");
      } catch (Exception ignore) {}
      duckVolume(false);
    } else if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK) {
      try {
        General.Log.i("Audio Focus Lost (Can Duck)");
      } catch (Exception ignore) {}
    } else if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT || focusChange == AudioManager.AUDIOFOCUS_LOSS) {
      // No longer have audio focus
      if (!isFragmentStreaming()) return;

      try {
        General.Log.i("Audio Focus Lost");
      } catch (Exception ignore) {}
      mAudioStopReason = AudioStopReason.STOP_REASON_PREEMPT;
      shutdownAudioService();
    }
  }

  /**
   * Duck streaming volume
   *
   * @param duck True to duck the volume; False to restore it
   */
  private void duckVolume(boolean duck) {
    try { General.Log.v(String.format("%b", duck)); } catch (Exception ignore) {}

    AudioManager audioManager = (AudioManager)getSystemService(Context.AUDIO_SERVICE);

    int duckVolume = 1;

    if (duck) {
      // Volume 9 is saved and lowered to 1. On restore it returns to 9 only if it is still 1, so a
      // change the user made in between is kept.
      mVolumeBeforeDuck = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);

      // At volume 0 nothing is lowered and 0 is saved, so no restore follows.
      if (mVolumeBeforeDuck > 0) {
        // Duck volume, we don't mute completely
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, duckVolume, 0);
      }

    } else if (mVolumeBeforeDuck > 0) {
      // Restore volume
      if (audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) == duckVolume) {
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, mVolumeBeforeDuck, 0);
      }
      mVolumeBeforeDuck = 0;
    }
  }

  /**
   * Convert seek time
   * @param milliseconds Seek time in milliseconds
   * @return Converted time
   */
  private static String convertSeekTime(int milliseconds) {
    try { General.Log.v(String.valueOf(milliseconds)); } catch (Exception ignore) {}

    String strTime = new String();

    try {
      // m:ss in UTC, so 125000 ms gives 2:05. The m field is minutes within the hour, so times of
      // an hour or more lose the hours.
      SimpleDateFormat formatter = new SimpleDateFormat("m:ss");
      formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
      strTime = formatter.format(new Date(milliseconds));
    } catch (Exception ex ) {
      ex.printStackTrace();
    }

    // A formatting failure returns the empty string.
    return strTime;
  }

  /**
   * Restore audio player service state
   */
  private void restoreAudioPlayerServiceState() {
    try { General.Log.v(); } catch (Exception ignore) {}

    // A fresh intent on each resume. The receiver accepts broadcasts whose package extra matches
    // the package set here.
    mAudioPlayerServiceIntent = new Intent(this, AudioPlayerService.class);
    mAudioPlayerServiceIntent.putExtra("com.miravo.audio.library.service.AudioPlayerService.AUDIO_PLAYER_PACKAGE", getBaseContext().getPackageName());
    mAudioPlayerServiceIntent.putExtra("com.miravo.audio.library.service.AudioPlayerService.AUDIO_PLAYER_ACTIVITY", this.getClass().getName());
    startService(mAudioPlayerServiceIntent);
  }

  //endregion
  
  //region Audio Service Actions

  /**
   * Update streaming status
   *
   * @param enable Enable streaming
   * @param progress Set streaming progress
   * @param stopStreamingAfterDelay Close streaming panel after delay
   */
  private void updateStreamingStatus(final boolean enable, final boolean progress, final boolean stopStreamingAfterDelay) {
    try {
      General.Log.v(String.format("Streaming: %s Progress: %s Close Menu: %s",
          String.valueOf(enable), String.valueOf(progress), String.valueOf(stopStreamingAfterDelay)));
    } catch (Exception ignore) {}
    // Stopping also clears the panel title.
    if (!enable && mStreamingFragment != null) mStreamingFragment.setStreamingTitle(null);
    if (mStreamingFragment != null) {
      mStreamingFragment.setStreaming(enable);
      mStreamingFragment.setProgress(progress);
    }
    // Auto close only after a user press: 3000 ms when streaming is on, 1000 ms when it is off.
    if (stopStreamingAfterDelay && mStreamingButtonWasPressed) {
      mStreamingPanelAutoCloseHandler = new Handler();
      mStreamingPanelAutoCloseHandler.postDelayed(new Runnable() {
        public void run() {
          // Auto close if streaming panel is visible
          try { General.Log.v(); } catch (Exception ignore) {}
          if (mStreamingPlayerVisible) {
            hideStreamingPlayerFragment();
          }
        }
      }, enable ? 3000 : 1000);
    }
  }

  /**
   * Audio Service Progress
   * @param intent Intent of progress data
   */
  private void audioServiceProgress(Intent intent) {
    try { General.Log.v(); } catch (Exception ignore) {}

    // Progress is used only for podcasts and PINs; stream progress is ignored.
    if (mPodcastURL != null || mPINURL != null) {
      // Extract progress data
      int streamDuration = intent.getExtras().getString("com.miravo.audio.library.service.AudioPlayerService.PROGRESS_DURATION") != null ? Integer.parseInt(intent.getExtras().getString("com.miravo.audio.library.service.AudioPlayerService.PROGRESS_DURATION")) : 0;
      // A zero or missing duration skips the update.
      if (streamDuration > 0) {
        String totalSeconds = new String();
        try {
          totalSeconds = String.valueOf(streamDuration / 1000);
        } catch (Exception ignore) { totalSeconds = new String("0"); }
        mPodcastSeconds = totalSeconds;
        int streamPosition = intent.getExtras().getString("com.miravo.audio.library.service.AudioPlayerService.PROGRESS_POSITION") != null ? Integer.parseInt(intent.getExtras().getString("com.miravo.audio.library.service.AudioPlayerService.PROGRESS_POSITION")) : 0;
        String elapsedSeconds = String.valueOf(streamPosition / 1000);
        mPodcastPlayedSeconds = elapsedSeconds;
        String strElapsedTime = convertSeekTime(streamPosition);
        String strRemainingTime = String.format("-%s", convertSeekTime(streamDuration - streamPosition));
        int percentComplete = intent.getExtras().getString("com.miravo.audio.library.service.AudioPlayerService.PROGRESS_PERCENT") != null ? Integer.parseInt(intent.getExtras().getString("com.miravo.audio.library.service.AudioPlayerService.PROGRESS_PERCENT")) : 0;
        mPodcastProgress = String.valueOf(percentComplete);
        int bufferPercentComplete = intent.getExtras().getString("com.miravo.audio.library.service.AudioPlayerService.PROGRESS_BUFFER_PERCENT") != null ? Integer.parseInt(intent.getExtras().getString("com.miravo.audio.library.service.AudioPlayerService.PROGRESS_BUFFER_PERCENT")) : 0;
        // Podcasts update the podcast panel. PINs update the bar, the registered fragment and the
        // registered cell.
        if (mPodcastURL != null) {
          mPodcastFragment.audioServiceProgress(strElapsedTime, String.valueOf(percentComplete), String.valueOf(bufferPercentComplete), strRemainingTime);
        } else if (mPINURL != null) {
          mAudioPlayerBarFragment.setAudioProgress(strElapsedTime, percentComplete, bufferPercentComplete, strRemainingTime);
          if (mPINBaseFragment != null) {
            mPINBaseFragment.setAudioProgress(mPINUniqueID, strElapsedTime, streamDuration, streamPosition, strRemainingTime);
          }
          if (mPINCell != null) {
            mPINCell.setAudioProgress(streamDuration, streamPosition);
          }
          // A sample stops once the played seconds exceed the allowed duration.
          if (mPINSampleOnly && Integer.valueOf(mPodcastPlayedSeconds) > mPINDuration) {
            stopAudioService();
          }
        }
      }
    } else {
      if (mPINURL == null) stopPodcast();
    }
  }

  /**
   * Audio Service Mode Changed
   * @param intent Intent of progress data
   */
  private void audioServiceModeChanged(Intent intent) {
    try { General.Log.v(); } catch (Exception ignore) {}

    // Update streaming fragment
    if (intent.getExtras().getString("com.miravo.audio.library.service.AudioPlayerService.PLAYER_MODE_STARTED") != null) {
      // Streaming has started
      audioServiceStarted();
    } else if (intent.getExtras().getString("com.miravo.audio.library.service.AudioPlayerService.PLAYER_MODE_PAUSED") != null) {
      // Streaming has been paused
      audioServicePaused();
    } else if (intent.getExtras().getString("com.miravo.audio.library.service.AudioPlayerService.PLAYER_MODE_RESUMED") != null) {
      // Streaming has been resumed
      audioServiceResumed();
    } else if (intent.getExtras().getString("com.miravo.audio.library.service.AudioPlayerService.PLAYER_MODE_STOP_REQUEST") != null) {
      // Streaming stop request
      mStreamingFragment.setStreaming(true);

      // Fire haptic feedback
      try {
        if (mMainFragmentView.isHapticFeedbackEnabled()) {
          mMainFragmentView.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
        }
      } catch (Exception e) {
        try { General.Log.w(e.getMessage()); } catch (Exception ignore) {}
      }
      // The fragment was marked as streaming just above, so this call takes the stop branch.
      onStreamingButtonPressed(false);
    } else if (intent.getExtras().getString("com.miravo.audio.library.service.AudioPlayerService.PLAYER_MODE_STOPPED") != null) {
      // Streaming has stopped
      audioServiceStopped(false);
    } else if (intent.getExtras().getString("com.miravo.audio.library.service.AudioPlayerService.PLAYER_MODE_DONE") != null) {
      // Streaming is done playing
      mAudioStopReason = AudioStopReason.STOP_REASON_ENDED;
      // Done means playback reached its end; the reason is set first so the stop events report
      // ended.
      audioServiceStopped(true);
    } else if (intent.getExtras().getString("com.miravo.audio.library.service.AudioPlayerService.PLAYER_MODE_RETRYING") != null) {
      // Streaming is retrying
      audioServiceRetrying();
    }
  }

  //endregion

    //--------------------------------------------------------------------------------------------
    //--------------------------------------------------------------------------------------------
    //fragments
    //audio
    //pin
    //podcast
    //alarm
    //--------------------------------------------------------------------------------------------
    ///////////////////////////////////////////////////////////////////////////////////////////////
    //audio player service callbacks
    ///////////////////////////////////////////////////////////////////////////////////////////////

    //--------------------------------------------------------------------------------------------
    private void audioServiceStarted() {
        try {
            General.Log.v();
        } catch (Exception ex){}

         // Marks streaming with progress and allows the panel auto close.
         updateStreamingStatus(true, true, true);

        // Streams, PINs and alarms show the bar. Podcasts without an alarm take the else branch.
        if((mAlarmIntent) || (mPodcastURL == null)){

            new Handler().postDelayed(new Runnable() { public void run() {
                displayAudioPlayerBarFragment();
            } }, 500);

            if(mAlarmIntent){
                try {
                    // The alarm flag is cleared first, and the wake locks are released even if the
                    // fetch or the event throws.
                    mAlarmIntent = false;
                    getClipStream();
                    // The assignment stores the station code for the later stop event.
                    eventStreamStart(AudioStartReason.START_REASON_ALARM, mStreamingStationCode = LibraryFragment.resolveCurrentStreamingStationCode());
                } finally {
                    super.releaseWakeLocks();
                }
            } else if(mPINURL != null){
                // PIN: a resume is sent, a song start event records the sample flag, and the bar
                // shows artist and song.
                resumeAudioService();
                eventSongStart(mPINClipID, mPINPlaylistID, AudioStartReason.START_REASON_USER, LocalModel.getFeedStationCode(), String.valueOf(mPINSampleOnly));
                mAudioPlayerBarFragment.setArtistSong(mPINArtist, mPINAudio);
            } else {

                // Basic layouts skip the clip stream fetch and polling.
                if(!mBasicFeed && !mBasicFeaturedFeed){
                    getClipStream();
                    mWebPollingFragment.poll(LibraryFragment.resolveCurrentStreamingStationCode());
                }
                eventStreamStart(AudioStartReason.START_REASON_USER, mStreamingStationCode = LibraryFragment.resolveCurrentStreamingStationCode());
            }

        } else {

            // A podcast seeks to its cached progress, shows its panel, sends the start event and
            // resumes 500 ms later.
            String progress = LibraryFragment.getCachedPodcastProgress(mPodcastFeedTitle, mPodcastFeedTitlePubDate);
            if(progress != null){
                seekAudioService(Integer.valueOf(progress));
            }

            displayPodcastPlayerFragment();
            eventPodcastStart(mPodcastCategory, mPodcastFeedTitle, mPodcastFeedTitlePubDate, mPodcastFeedPubDate, mPodcastSeconds);

            new Handler().postDelayed(new Runnable() { public void run() {
                resumeAudioService();
            } }, 500);
        }
    }
    //--------------------------------------------------------------------------------------------
    private void audioServiceStopped(boolean done) {
        try {
            General.Log.d(String.format("Done: %b", done));
        } catch (Exception ex){}

        updateStreamingStatus(false, false, true);

        mWebPollingFragment.poll(null); // stop polling
        mWebPollingFragment.stopMonitoringExpiringSoon();

        // After the fallback alarm only its flag is reset. Otherwise, when no podcast URL is set,
        // a podcast that just stopped is cached and reported, or a plain stream gets its stop
        // event.
        if(mDefaultAlarm){
            mDefaultAlarm = false;
        } else if (mPodcastURL == null){
            if(mPodcastCategory != null){

                LibraryFragment.cachePodcastState(mPodcastFeedTitle, mPodcastFeedTitlePubDate, mPodcastProgress);
                eventPodcastStop(mPodcastCategory, mPodcastFeedTitle, mPodcastFeedTitlePubDate, mPodcastFeedPubDate, mPodcastSeconds, mPodcastPlayedSeconds, mAudioStopReason, null, null);
                mStreamingStationCode = null;

                mPodcastCategory = null;
                mPodcastFeedTitle = null;
                mPodcastFeedTitlePubDate = null;
                mPodcastFeedPubDate = null;
                mPodcastSeconds = null;
                mPodcastPlayedSeconds = null;

            } else if((mPINURL == null) && (mStreamingStationCode != null)) {
                eventStreamStop(mAudioStopReason, mStreamingStationCode, null, null);
            }
        }

        abandonAudioFocus();

        // PIN stop: report the song stop. After a full song ends, play continues 500 ms later
        // through the fragment or the bar. Then all PIN state is cleared.
        if(mPINURL != null){

            eventSongStop(mPINClipID, mPINPlaylistID, mAudioStopReason, LocalModel.getFeedStationCode(), null, null);

            if(done) {

                // Copied before stopAudioService and before the fields are cleared below, for use
                // in the delayed callbacks.
                final BaseFragment baseFragment = mPINBaseFragment;
                final String lastPINUniqueID = mPINUniqueID;
                final String lastPINAudioType = mPINAudioType;

                stopAudioService();

                if((!mPINSampleOnly) && (lastPINAudioType.equals("song"))){
                    if((baseFragment != null) && (lastPINUniqueID != null)) {
                        new Handler().postDelayed(new Runnable() { public void run() {
                            try {
                                General.Log.d();
                            } catch (Exception ex){}

                            baseFragment.autoPlayPreviousFeedPIN(lastPINUniqueID);
                        } }, 500);
                    } else {
                        new Handler().postDelayed(new Runnable() { public void run() {

                            try {
                                General.Log.d();
                            } catch (Exception ex){}

                            if(isAudioPlayBarActive()){
                                mAudioPlayerBarFragment.startPlaying();
                            }
                        } }, 500);
                    }
                }
            } else if (mPodcastURL != null){
                // When a podcast URL is set, the service is started with the extras currently on
                // the shared intent.
                startPINService();
            }

            mStreamingStationCode = null;
            mPINBaseFragment = null;
            mPINURL = null;
            mPINUniqueID = null;
            mPINClipID = null;
            mPINPlaylistID = null;
            mPINAudioType = null;

        } else if (mPodcastURL != null){
            // Podcast finished: its cached progress resets to 0, it is reported, the panel hides,
            // its screen pops and the URL clears. Not finished means other audio was stopped for
            // the podcast, which starts now.
            if(done){

                stopAudioService();

                if(mPodcastCategory != null){

                    LibraryFragment.cachePodcastState(mPodcastFeedTitle, mPodcastFeedTitlePubDate, String.valueOf(0));
                    eventPodcastStop(mPodcastCategory, mPodcastFeedTitle, mPodcastFeedTitlePubDate, mPodcastFeedPubDate, mPodcastSeconds, mPodcastPlayedSeconds, mAudioStopReason, null, null);
                    mStreamingStationCode = null;

                    mPodcastCategory = null;
                    mPodcastFeedTitle = null;
                    mPodcastFeedTitlePubDate = null;
                    mPodcastFeedPubDate = null;
                    mPodcastSeconds = null;
                    mPodcastPlayedSeconds = null;
                }

                hidePodcastPlayerFragment();
                // onBackPressed runs while mPodcastURL is still set; the URL is cleared
                // afterwards.
                onBackPressed();
                mPodcastURL = null;
            } else {

                if(mStreamingStationCode != null){
                    eventStreamStop(mAudioStopReason, mStreamingStationCode, null, null);
                }

                startPodcastService();
            }
        }
    }
    //--------------------------------------------------------------------------------------------
    private void audioServicePaused() {
        try {
            General.Log.v();
        } catch (Exception ex){}

        if(mPodcastURL != null){
            mPodcastFragment.audioServicePaused();
        }

        mAudioPlayerBarFragment.audioServicePaused();
    }
    //--------------------------------------------------------------------------------------------
    private void audioServiceResumed() {
        try {
            General.Log.v();
        } catch (Exception ex){}

        if(mPodcastURL != null){
            mPodcastFragment.audioServiceResumed();
        }

        mAudioPlayerBarFragment.audioServiceResumed();
    }
    //--------------------------------------------------------------------------------------------
    private void audioServiceRetrying() {
        try {
            General.Log.v();
        } catch (Exception ex){}

        updateStreamingStatus(false, false, false);
    }
    //--------------------------------------------------------------------------------------------
    private void audioServiceError() {
        try {
            General.Log.v();
        } catch (Exception ex){}

        String message;

        // Podcast errors cache progress and send the podcast stop; stream errors update the bar
        // and send an app error. Both stop the service and warn without offering retry.
        if(mPodcastURL != null){
            message = getResources().getString(R.string.network_warning_podcast_error_message);

            if(mPodcastCategory != null){
                LibraryFragment.cachePodcastState(mPodcastFeedTitle, mPodcastFeedTitlePubDate, mPodcastProgress);
                eventPodcastStop(mPodcastCategory, mPodcastFeedTitle, mPodcastFeedTitlePubDate, mPodcastFeedPubDate, mPodcastSeconds, mPodcastPlayedSeconds, mAudioStopReason, "ERROR_CODE_AUDIO", message);
                mPodcastCategory = null;
                mPodcastFeedTitle = null;
                mPodcastFeedTitlePubDate = null;
                mPodcastFeedPubDate = null;
                mPodcastSeconds = null;
                mPodcastPlayedSeconds = null;
            }

            stopAudioService();

            networkWarning(getResources().getString(R.string.error_audio), message, false);
        } else {
            mAudioPlayerBarFragment.audioServiceError();

            message = getResources().getString(R.string.network_warning_audio_error_message);

            eventAppError("ERROR_CODE_AUDIO", message);

            stopAudioService();

            networkWarning(getResources().getString(R.string.error_audio), message, false);
        }

        // An alarm that fails to play falls back to the default alarm sound.
        if(mAlarmIntent){
            playDefaultAlarm(); // play default alarm if alarm could not start
        }
    }
    //--------------------------------------------------------------------------------------------
    private void artistSongChanged(String artistSong) {
        try {
            General.Log.v();
        } catch (Exception ex){}

        // Re-applies the current streaming state with auto close allowed.
        if(mStreamingFragment != null){
            updateStreamingStatus(mStreamingFragment.isStreaming(), mStreamingFragment.isProgress(), true);
        }
    }
    //--------------------------------------------------------------------------------------------
    ///////////////////////////////////////////////////////////////////////////////////////////////
    //general callbacks
    ///////////////////////////////////////////////////////////////////////////////////////////////

    //--------------------------------------------------------------------------------------------
    private void setArtistSong(String artist, String song, String image){
        try {
            General.Log.v();
        } catch (Exception ex){}

        IFmRadioAdapter radioServiceAdapter = getRadioServiceAdapter();

        try {
            // Updates only while a stream or the radio plays.
            if(isFragmentStreaming() || ((radioServiceAdapter != null) && radioServiceAdapter.getIsStarted())) {
                String streamingTitle = mStreamingFragment.getStreamingTitle();
                // Song S and artist A give S | A, and an empty song gives A. The panel title puts
                // the station name, or Now Playing, on the line above.
                String artistSong = String.format("%s%s", song, song.isEmpty() ? artist : String.format(" | %s", artist));
                String streamingPanelTitle;

                String stationName = LibraryFragment.resolveCurrentStationName();
                if((stationName != null) && (!stationName.isEmpty())){
                    streamingPanelTitle = String.format("%s\r\n%s", stationName, artistSong);
                } else {
                    streamingPanelTitle = String.format("Now Playing\r\n%s", artistSong);
                }

                // The panel, the bar, the service notification and the status change only when the
                // title differs, so a repeated song does not resend the refresh.
                if((streamingTitle == null) || (!streamingTitle.equals(streamingPanelTitle))) {
                    mStreamingFragment.setStreamingTitle(streamingPanelTitle);
                    mAudioPlayerBarFragment.setArtistSong(artist, song);
                    refreshAudioService(artistSong, image);
                    updateStreamingStatus(mStreamingFragment.isStreaming(), mStreamingFragment.isProgress(), false);
                }
            }
        } catch (Exception ex){}
    }

    //--------------------------------------------------------------------------------------------
    private boolean prepareToStartAudioService(JSONObject feedJSON) {
        try {
            General.Log.v();
        } catch (Exception ex){}

         // The panel shows progress at once; each failure path below resets it.
         updateStreamingStatus(true, true, true);

        boolean result;

        // Offline: the fallback alarm plays if this is an alarm, and the request fails.
        if (!isNetworkConnected()) {

            if(mAlarmIntent)
                playDefaultAlarm(); // play default alarm if alarm could not start
            updateStreamingStatus(false, false, false);
            onGeneralConnectionErrorDialog();
            result = false;
        } else {

            // Without an explicit feed the current streaming station is used.
            if(feedJSON == null)
                feedJSON = LibraryFragment.resolveCurrentStreamingStationJSON();

            if (feedJSON != null) {
                String bandCode = General.getText(feedJSON, "band_code", null);
                // parent_feed, when present, is sent as the station code instead of feed_code.
                String stationCode = General.getText(feedJSON, "parent_feed", null);
                if(stationCode == null){
                    stationCode = General.getText(feedJSON, "feed_code", null);
                }

                String title = General.getText(feedJSON, "name");
                String owner = null;
                try {
                    // feed_owner is parsed as nested JSON; if it does not parse the owner stays
                    // null.
                    JSONObject feedOwner = new JSONObject(General.getText(feedJSON, "feed_owner"));
                    if (feedOwner != null) owner = General.getText(feedOwner, "name");
                } catch (JSONException ex){}

                String frequencyBand = "";
                JSONObject stationJSON = LibraryFragment.resolveCurrentStationJSON();
                if(stationJSON != null)
                    frequencyBand = General.getText(stationJSON, "frequency_band");

                mAudioPlayerServiceIntent.putExtra("com.miravo.audio.library.service.AudioPlayerService.AUDIO_PLAYER_BAND_CODE", bandCode);
                mAudioPlayerServiceIntent.putExtra("com.miravo.audio.library.service.AudioPlayerService.AUDIO_PLAYER_STATION_CODE", stationCode);
                mAudioPlayerServiceIntent.putExtra("com.miravo.audio.library.service.AudioPlayerService.AUDIO_PLAYER_TITLE", title);
                mAudioPlayerServiceIntent.putExtra("com.miravo.audio.library.service.AudioPlayerService.AUDIO_PLAYER_OWNER", owner);
                mAudioPlayerServiceIntent.putExtra("com.miravo.audio.library.service.AudioPlayerService.AUDIO_PLAYER_FREQUENCY_BAND", frequencyBand);
                mAudioPlayerServiceIntent.putExtra("com.miravo.audio.library.service.AudioPlayerService.AUDIO_PLAYER_APP_NAME", "Now Playing");

                String url = General.getText(feedJSON, "stream_url", null);
                if((url != null) && (!url.isEmpty())) {

                    // URLs ending in .pls are sent as a playlist, others as a direct URL.
                    if(url.endsWith(".pls")){
                        mAudioPlayerServiceIntent.putExtra("com.miravo.audio.library.service.AudioPlayerService.AUDIO_PLAYER_PLAYLIST", url);
                    } else {
                        mAudioPlayerServiceIntent.putExtra("com.miravo.audio.library.service.AudioPlayerService.AUDIO_PLAYER_URL", url);
                    }

                    String feedCode = General.getText(feedJSON, "feed_code", null);
                    // Only a usable stream URL makes this the current streaming station.
                    if (feedCode != null)
                        LocalModel.setCurrentStreamingStationCode(feedCode);

                    String layout = General.getText(feedJSON, "layout", "classic");
                    // layout defaults to classic. basic and basic_featured set the flags checked
                    // in audioServiceStarted.
                    mBasicFeed = Boolean.valueOf(layout.equals("basic"));
                    mBasicFeaturedFeed = Boolean.valueOf(layout.equals("basic_featured"));

                    result = true;
                } else {
                    updateStreamingStatus(false, false, false);
                    audioServiceError();
                    result = false;
                }
            } else {
                updateStreamingStatus(false, false, false);
                audioServiceError();
                result = false;
            }
        }
        return result;
    }
    //--------------------------------------------------------------------------------------------
    //audio service
    //--------------------------------------------------------------------------------------------
    private void startAudioService() {
        try {
            General.Log.v();
        } catch (Exception ex){}

        // Failure is the default reason until a later start or stop sets a more specific one.
        mAudioStopReason = AudioStopReason.STOP_REASON_FAILURE;

        // If focus is refused, the panel resets and a warning shows instead of starting.
        if(requestAudioFocus(AudioManager.AUDIOFOCUS_GAIN)){
            try {
                mAudioPlayerServiceIntent.putExtra("com.miravo.audio.library.service.AudioPlayerService.AUDIO_PLAYER_NO_PAUSE", "");
                startService(mAudioPlayerServiceIntent);
            } finally {
                mAudioPlayerServiceIntent.removeExtra("com.miravo.audio.library.service.AudioPlayerService.AUDIO_PLAYER_STATION_CODE");
                mAudioPlayerServiceIntent.removeExtra("com.miravo.audio.library.service.AudioPlayerService.AUDIO_PLAYER_TITLE");
                mAudioPlayerServiceIntent.removeExtra("com.miravo.audio.library.service.AudioPlayerService.AUDIO_PLAYER_OWNER");
                mAudioPlayerServiceIntent.removeExtra("com.miravo.audio.library.service.AudioPlayerService.AUDIO_PLAYER_FREQUENCY_BAND");
                mAudioPlayerServiceIntent.removeExtra("com.miravo.audio.library.service.AudioPlayerService.AUDIO_PLAYER_APP_NAME");
                mAudioPlayerServiceIntent.removeExtra("com.miravo.audio.library.service.AudioPlayerService.AUDIO_PLAYER_NO_PAUSE");
                mAudioPlayerServiceIntent.removeExtra("com.miravo.audio.library.service.AudioPlayerService.AUDIO_PLAYER_URL");
                mAudioPlayerServiceIntent.removeExtra("com.miravo.audio.library.service.AudioPlayerService.AUDIO_PLAYER_PLAYLIST");
            }
        } else {
            updateStreamingStatus(false, false, false);
            generalWarning(getResources().getString(R.string.error_audio), getResources().getString(R.string.general_warning_audio_error_message));
        }
    }
    //--------------------------------------------------------------------------------------------
    private void stopAudioService() {
        try {
            General.Log.d();
        } catch (Exception ex){}

        // Stopping also flips the PIN cell back and forgets the cell and the PIN bundle.
        stopService(mAudioPlayerServiceIntent);

        if(mPINCell != null){
            mPINCell.flipAudio(false, true);
            mPINCell = null;
        }
        mPINBundle = null;
    }
    //--------------------------------------------------------------------------------------------
    private void backgroundAudioService() {
        try {
            General.Log.v();
        } catch (Exception ex){}

        if(isFragmentStreaming()){
            try {
                mAudioPlayerServiceIntent.putExtra("com.miravo.audio.library.service.AudioPlayerService.AUDIO_PLAYER_BACKGROUND", "");
                startService(mAudioPlayerServiceIntent);
            } finally {
                mAudioPlayerServiceIntent.removeExtra("com.miravo.audio.library.service.AudioPlayerService.AUDIO_PLAYER_BACKGROUND");
            }
        }
    }
    //--------------------------------------------------------------------------------------------
    private void refreshAudioService(String artistSong, String image) {
        try {
            General.Log.v();
        } catch (Exception ex){}

        // Only for a playing stream. It sends the new now-playing text and image without a toast.
        if(isFragmentStreaming()){
            try {
                mAudioPlayerServiceIntent.putExtra("com.miravo.audio.library.service.AudioPlayerService.AUDIO_PLAYER_REFRESH", artistSong);
                mAudioPlayerServiceIntent.putExtra("com.miravo.audio.library.service.AudioPlayerService.AUDIO_PLAYER_SHOW_TOAST", String.valueOf(false));
                mAudioPlayerServiceIntent.putExtra("com.miravo.audio.library.service.AudioPlayerService.AUDIO_PLAYER_IMAGE", ((image == null) ? "" : image));
                startService(mAudioPlayerServiceIntent);
            } finally {
                mAudioPlayerServiceIntent.removeExtra("com.miravo.audio.library.service.AudioPlayerService.AUDIO_PLAYER_REFRESH");
                mAudioPlayerServiceIntent.removeExtra("com.miravo.audio.library.service.AudioPlayerService.AUDIO_PLAYER_SHOW_TOAST");
                mAudioPlayerServiceIntent.removeExtra("com.miravo.audio.library.service.AudioPlayerService.AUDIO_PLAYER_IMAGE");
            }
        }
    }
    //--------------------------------------------------------------------------------------------
    public void seekAudioService(int seconds) {
        try {
            General.Log.d();
        } catch (Exception ex){}

        try {
            // The same one-shot extra pattern serves seek, pause and resume: set the extra, start
            // the service, remove the extra in finally.
            mAudioPlayerServiceIntent.putExtra("com.miravo.audio.library.service.AudioPlayerService.AUDIO_PLAYER_SEEK", String.valueOf(seconds));
            startService(mAudioPlayerServiceIntent);
        } finally {
            mAudioPlayerServiceIntent.removeExtra("com.miravo.audio.library.service.AudioPlayerService.AUDIO_PLAYER_SEEK");
        }
    }
    //--------------------------------------------------------------------------------------------
    //--------------------------------------------------------------------------------------------

    public void pauseAudioService() {
    	try {
    		General.Log.d();
    	}
    	catch (Exception ignore) {}
    	try {
			mAudioPlayerServiceIntent.putExtra("com.miravo.audio.library.service.AudioPlayerService.AUDIO_PLAYER_PAUSE", new String());
			startService(mAudioPlayerServiceIntent);	
        }
    	finally {
			mAudioPlayerServiceIntent.removeExtra("com.miravo.audio.library.service.AudioPlayerService.AUDIO_PLAYER_PAUSE");
		}
    }
    
    public void resumeAudioService() {
    	try {
    		General.Log.d();
    	}
    	catch (Exception ignore) {}
    	try {
			mAudioPlayerServiceIntent.putExtra("com.miravo.audio.library.service.AudioPlayerService.AUDIO_PLAYER_RESUME", new String());
			startService(mAudioPlayerServiceIntent);	
        }
    	finally {
			mAudioPlayerServiceIntent.removeExtra("com.miravo.audio.library.service.AudioPlayerService.AUDIO_PLAYER_RESUME");
		}
    }
    
    private void shutdownAudioService() {
    	try {
    		General.Log.v();
    	}
    	catch (Exception ignore) {}
		// Stops first, then asks for background mode, which acts only if the fragment still
		// reports streaming.
		stopAudioService();
		backgroundAudioService();
    }
    
    public void networkWarning(String title, String message, boolean networkRetryable) {
    	try {
    		General.Log.w();
    	}
    	catch (Exception ignore) {}
    	// Both warnings use the same dialog; only networkWarning can offer retry.
    	alertDialog(title, message, R.drawable.warning, networkRetryable, 0);
    }
    
	public void generalWarning(String title,String message) {
		try {
			General.Log.w();
		}
		catch (Exception ignore) {}
    	alertDialog(title, message, R.drawable.warning, false, 0);
	}
    
    public void onFeedExpiringSoon(int displayType, Long freeExpiringMilliseconds) {
    	try {
    		General.Log.v();
    	}
    	catch (Exception ignore) {}
        // Refetches the clip stream after freeExpiringMilliseconds. While the radio is on, the
        // radio's station is used.
        new Handler().postDelayed(new Runnable() {
            public void run() {
        		IFmRadioAdapter radioServiceAdapter=getRadioServiceAdapter();
        		if (radioServiceAdapter!=null && radioServiceAdapter.getIsStarted()) {	
        			getClipStream(LocalModel.getRadioStationCode());
        		}
        		else {
        			 // get the clip stream
                    getClipStream();
        		}
            }
       }, freeExpiringMilliseconds);
    }
    
    public void onFeedExpired(String[] expiredStationCodes) {
    	try {
    		General.Log.v();
    	}
    	catch (Exception ignore) {}
		
		// While the radio is on, the radio's station is refetched; otherwise the streaming station
		// is.
		IFmRadioAdapter radioServiceAdapter=getRadioServiceAdapter();
		if (radioServiceAdapter!=null && radioServiceAdapter.getIsStarted()) {
			// get the clip stream
			getClipStream(LocalModel.getRadioStationCode());
		}
		else {
			 // get the clip stream
           getClipStream();
		}
    }
    
    protected void getClipStream() {
    	try {
    	   General.Log.v();
    	}
    	catch (Exception ignore) {}
       
     	// get the station code
     	final String stationCode=LibraryFragment.resolveCurrentStreamingStationCode();
     	
     	// get the clip stream for the station
     	getClipStream(stationCode);
     }

	protected void getClipStream(String stationCode) {
    	try {
    	   General.Log.v();
    	}
    	catch (Exception ignore) {}
    	// No request is sent when the network is unavailable; the result arrives in
    	// onClipStreamResult.
    	if (LocalModel.isNetworkAvailable()) {
	    	// get the clip stream
	    	new ClipStreamModelAdapter(this).get(LibraryActivity.resolveMAMSAppContentHost(getResources().getString(R.string.mobileStreamQuery)), stationCode, "", String.valueOf(false), String.valueOf(false));
    	}
    }
    
    @Override
    public void onClipStreamResult(final String stationCode, final String streamingClips, final boolean fastCustomStream) {
    	try {
    		General.Log.v();
    	}
    	catch (Exception ignore) {}
    	// Fast custom streams are ignored here.
    	if (streamingClips != null && !fastCustomStream) {
			JSONArray chitsNode;
			try {
				// convert JSON
				chitsNode=new JSONObject(streamingClips).getJSONArray("chits");
				JSONObject currentSongNode = null;
				final int chitsNodeLength=chitsNode.length();
				JSONObject chitNode;
				// The first chit flagged now_playing or default_now_playing becomes the current
				// song.
				for (int i = 0; i < chitsNodeLength; i++) {
					chitNode=chitsNode.getJSONObject(i);
					if(chitNode != null) {
						boolean nowPlaying=Boolean.valueOf(General.getText(chitNode, "now_playing", "false"));
						boolean nowPlayingDefault=Boolean.valueOf(General.getText(chitNode, "default_now_playing", "false"));
						if (nowPlaying || nowPlayingDefault) {
							currentSongNode = chitNode;
							break;
						}
	    			}
	    		}
				// During a PIN the now-playing information is left alone.
				if (currentSongNode != null && mPINURL == null) {
					final String songTitle=General.getText(currentSongNode, "clip-title");
					final String artistName=General.getText(currentSongNode, "clip-subtitle");
					final String thumbnailURL=General.getText(currentSongNode, "thumbnail-image");
					setArtistSong(artistName, songTitle, thumbnailURL);
					mWebPollingFragment.startMonitoringExpiringSoon(LibraryFragment.resolveCurrentStationJSON(), currentSongNode);
					return;
				}
				// With no current song the service shows Now Playing with the station tile, and
				// the bar resets its artist and song.
				if (mPINURL == null) {
					refreshAudioService("Now Playing", General.getText(LibraryFragment.resolveCurrentStationJSON(), "tile_url"));
					mAudioPlayerBarFragment.initializeArtistSong(true);
				}
				return;
			} catch (JSONException e) {
				try {
					General.Log.w(e.getMessage());
				}
				catch (Exception ignore) {}
			}
		}
    }

	@Override
	public void onClipStreamException(Exception e) {
    	try {
    		General.Log.e();
    	}
    	catch (Exception ignore) {}
	}
    
	@Override
	public void onClipStreamPostResult(String clipPlayItNOW, JSONObject response) {
		try {
    		General.Log.e();
    	}
    	catch (Exception ignore) {}
		// A response with a url starts the PIN, titled with the station name and with a feed title
		// built from song and artist. Anything else clears the PIN state and shows an error.
		if (response != null && response.length() > 0 && General.getText(response, "url", null) != null) {
			try {
				JSONObject clipPlayItNowNode = new JSONObject(clipPlayItNOW);
				final String songTitle = General.getText(clipPlayItNowNode, "clip-title");
				final String artistName = General.getText(clipPlayItNowNode, "clip-subtitle");
				final String thumbnailURL = General.getText(clipPlayItNowNode, "thumbnail-image");
				startPIN(response, LibraryFragment.resolveCurrentStationName(), songTitle, artistName, FeedFragment.resolveArtistSong(songTitle, artistName), thumbnailURL);
			}
			catch(JSONException e) {
				try {
					General.Log.w(e.getMessage());
				}
				catch (Exception ignore) {}
				onGeneralErrorDialog(getResources().getString(R.string.general_oops_title), getResources().getString(R.string.general_oops_message));
				BusyView.Hide();
			}
		}
		else {
			mPINBaseFragment = null;
			mPINURL = null;
			mPINUniqueID = null;
			mPINClipID = null;
			mPINPlaylistID = null;
			mPINAudioType = null;
			onGeneralErrorDialog(getResources().getString(R.string.general_sorry_title), getResources().getString(R.string.general_warning_song_error_message));
			BusyView.Hide();
		}
	}

	@Override
	public void onClipStreamPostException(Exception e) {
		try {
    		General.Log.e();
    	}
    	catch (Exception ignore) {}
	}
    
    protected boolean getPreroll() {
    	try {
    		General.Log.v();
    	}
    	catch (Exception ignore) {}
    	boolean done=false;
    	// Requests a preroll only when online and the station has prerolls on. Returning true
    	// tells the caller not to start audio, since onPrerollResult or onPrerollException will.
    	if (LocalModel.isNetworkAvailable() && LibraryFragment.resolveCurrentStreamingStationPrerollEnabled()) {
    		done = true;
    		new PrerollModelAdapter(this).get(LibraryActivity.resolveMAMSAppContentHost(getResources().getString(R.string.mobilePrerollQuery)),LocalModel.getCurrentStreamingStationCode());
    	}
    	return done;
    }

	@Override
	public void onPrerollResult(String preroll) {
		try {
    		General.Log.e();
    	}
    	catch (Exception ignore) {}
		if (preroll==null) {
            startAudioService();
		}
		else {
			try {
				JSONObject prerollJSON=new JSONObject(preroll);
				// Uses the first MP4 preroll; when there is none, the stream starts directly.
				JSONObject mp4Preroll=fetchMP4Preroll(fetchPrerolls(prerollJSON));
				if (mp4Preroll==null) {
					startAudioService();
				}
				else {
					final Intent prerollActivityIntent = new Intent(this,PrerollActivity.class);
					// replace pre_rolls structure
					prerollJSON.remove("pre_rolls");
					// The pre_rolls array is replaced by the single chosen entry under pre_roll
					// before the JSON goes to PrerollActivity.
					prerollJSON.put("pre_roll",mp4Preroll);	
					prerollActivityIntent.putExtra("preroll", prerollJSON.toString());
					this.startActivityForResult(prerollActivityIntent,1);
					// Set after launching, so the onPause and onStop that follow skip audio work
					// until onPrerollActivityResult.
					mInterstitialPlaying = true;
				}
			} catch (JSONException ignore) {}
		}
	}
	
	private void onPrerollActivityResult(int resultCode, Intent data) {
		try {
    		General.Log.v();
    	}
    	catch (Exception ignore) {}
		mInterstitialPlaying = false;
        if (data != null && data.getExtras()!=null) {
        	final String id = data.getExtras().getString("ad_id");
        	final String streamProvider = data.getExtras().getString("stream_provider");
        	final String clickThrou = data.getExtras().getString("click_through_url");
        	final String stationCode=LocalModel.getCurrentStreamingStationCode();
			// Result codes: 1 played, 0 closed with the completed extra deciding, 3 start reported
			// as not played, 2 click-through. Every case except an uncompleted 0 starts the
			// stream.
			if (resultCode == 1) {
        		startAudioService();
        		eventPrerollPlayed(stationCode, streamProvider, id, true);
        	}
        	else if (resultCode == 0) {
        		boolean completed=false;
        		try {
        			completed=Boolean.valueOf(data.getExtras().getString("completed"));
        		}
        		catch (Exception ignore) {}
        		if (completed) {
        			startAudioService();	
        		}
        		else {
        			// Not completed is treated as a stop. After 1 second the station code is
        			// restored and the stored player mode is set to stopped.
        			audioServiceStopped(false);
        			// after 1 second, restore the station and mark the player as stopped
        			new Handler().postDelayed(new Runnable() {
        				public void run() {
        					LocalModel.setCurrentStreamingStationCode(stationCode);
        		        	LocalModel.setSharedPreference("com.miravo.audio.library.service.AudioPlayerService.ACTION_PLAYER_MODE", "com.miravo.audio.library.service.AudioPlayerService.PLAYER_MODE_STOPPED");
        		       }
        		    }, 1000);
        		}
        		eventPrerollPlayed(stationCode, streamProvider, id, completed);
        	}
        	else if (resultCode == 3) {
        		startAudioService();
        		eventPrerollPlayed(stationCode, streamProvider, id, false);
        	}
        	else if (resultCode == 2) {
        		// Click-through starts the stream, then opens the ad's URL in a web view on the
        		// next loop turn.
        		BusyView.Hide();
        		startAudioService();
        		eventPrerollClickThrough(stationCode, streamProvider, id, clickThrou);
        		final String clickThrouURL = clickThrou;
        		new Handler().postDelayed(new Runnable() {
        			public void run() {
        				Bundle arguments = new Bundle();
        				arguments.putString("url", clickThrouURL);  
        				displayWebViewFragment(arguments);
        			}
        		}, 0);
        	}
        }
        else {
        	// With no result data the stream still starts.
        	startAudioService();
        }
	}
	
	private JSONArray fetchPrerolls(JSONObject preroll) {
		try {
    		General.Log.e();
    	}
    	catch (Exception ignore) {}
		JSONArray result=null;
		if (preroll!=null) {
			try {
				result=preroll.getJSONArray("pre_rolls");
			}
			catch (JSONException ignore) {}
		}
		return result;
	}
	
	private JSONObject fetchMP4Preroll(JSONArray prerolls) {
		try {
    		General.Log.e();
    	}
    	catch (Exception ignore) {}
		JSONObject result=null;
		if (prerolls!=null) {
			try {
				for (int i=0; i<prerolls.length(); i++) {
					if (fetchPrerollFormat(prerolls.getJSONObject(i),"MP4")) {
						result=prerolls.getJSONObject(i);
						break;
					}
				}
			}
			catch (JSONException ignore) {}
		}
		return result;
	}
	
	private boolean fetchPrerollFormat(JSONObject preroll, String format) {
		try {
    		General.Log.e();
    	}
    	catch (Exception ignore) {}
		boolean result=false;
		if (preroll!=null) {
			String fm=General.getText(preroll,"format",null);
			// Compares in upper case, so mp4 and MP4 both match.
			if (fm!=null && fm.toUpperCase().equals(format)) {
				result=true;
			}
		}
		return result;
	}

	@Override
	public void onPrerollException(Exception e) {
		try {
    		General.Log.e();
    	}
    	catch (Exception ignore) {}
		// A preroll failure does not block playback.
		startAudioService();
	}

	 public void displayOnAirSchedule() {
		try {
    		General.Log.e();
    	}
    	catch (Exception ignore) {}
			final JSONObject currentStationNode=LibraryFragment.resolveCurrentStationJSON();
			// Needs a current station. The busy view shown here is hidden on an empty result or an
			// error.
			if (currentStationNode!=null) {
				BusyView.Show(this, true, null);
				final String feedCode=General.getText(currentStationNode, "feed_code", null);
				new OnAirScheduleModelAdapter(this).get(resolveMAMSAppContentHost(getBaseContext().getResources().getString(R.string.mobileOnAirScheduleQuery)), feedCode);
			}
	 }

	@Override
	public void onOnAirScheduleResult(String calendarStructure) {
		try {
    		General.Log.e();
    	}
    	catch (Exception ignore) {}
		if (calendarStructure != null) {
			final Bundle arguments = new Bundle();
        	arguments.putString("calendar",calendarStructure);  
        	displayOnAirPagingFragment(arguments);
		}
		else {
			BusyView.Hide();
		}
	}

	@Override
	public void onOnAirScheduleException(Exception e) {
		try {
    		General.Log.e();
    	}
    	catch (Exception ignore) {}
		BusyView.Hide();
	}
    
    /**
     * These callbacks are required by the implemented interfaces and are left empty here.
     */
    @Override
	public void onIdentify(JSONArray madeMeStructure) {
	}

	@Override
	public void onIdentifyStations(JSONObject responseJSON) {
	}

	@Override
	public void onDelete(Boolean status, String response) {
	}

	@Override
	public void onCommitDelete(Boolean status) {
	}

	@Override
	public void onSessionExpired() {
	}

	@Override
	public void onException(Exception e) {
	}

	@Override
	public void onCancelEditText() {
		try {
    		General.Log.e();
    	}
    	catch (Exception ignore) {}
	}
	
	@Override
	public void onEditText(final String text) {
		try {
    		General.Log.e();
    	}
    	catch (Exception ignore) {}
		// Only a changed, non-null URL restarts the app; the same URL does nothing.
		if (text!=null && mCurentMAMSURL!=null && !text.equals(mCurentMAMSURL)) {
    		clearFragmentBackStack();
    		onBackPressed();
			showToast("Restarting ...",true);
    		// 2500 ms later: sign out, wipe preferences, save the new URL, empty both image caches
    		// with age 0, then restart.
    		new Handler().postDelayed(new Runnable() {
        		public void run() {
					new SessionModelAdapter(null).signOut(true);
        			LocalModel.clearAllSharedPreferences();
     		        LocalModel.setSharedPreference("LibraryActivity.MAMS_CUSTOM_URL", text);
     		        SmartImageDownloader.trimPrivateCache(LocalModel.getContext(), 0L);
     		        SmartImageDownloader.trimSharedCache(LocalModel.getContext(), 0L);
     		        restart();
        		}
     		}, 2500);
    	}
	}
	
	public static void restart() {
		try {
    		General.Log.v();
    	}
    	catch (Exception ignore) {}
        final Intent i = new Intent(LocalModel.getContext(), SplashActivity.class);
        // Schedules SplashActivity 1000 ms ahead through AlarmManager, then ends the process, so
        // the app starts again from the splash screen.
        final PendingIntent intent = PendingIntent.getActivity(LocalModel.getContext(), 0, i, Intent.FLAG_ACTIVITY_NEW_TASK);
        final AlarmManager manager = (AlarmManager) LocalModel.getContext().getSystemService(Context.ALARM_SERVICE); 
        manager.set(AlarmManager.RTC, System.currentTimeMillis() + 1000, intent);
        System.exit(0);
    }

	@Override
	public void onFavoritesGetResult(String stations) {
		try {
    		General.Log.v();
    	}
    	catch (Exception ignore) {}
    	LocalModel.setFavoriteStations(stations);
	}

	@Override
	public void onFavoritesGetException(Exception e) {
		try {
    		General.Log.v();
    	}
    	catch (Exception ignore) {}
		onExceptionDialog(e);
	}

	@Override
	public void onFavoritesDeleteResult(Boolean deleted) {
		try {
    		General.Log.v();
    	}
    	catch (Exception ignore) {}
		// On success the favorites list is fetched again; the drawer closes either way.
		if (!deleted) {
			onGeneralErrorDialog(getResources().getString(R.string.general_oops_message));
		}
		else {
			LibraryFragment.getFavoriteStations(getResources(), this, true);
		}
		if (isDrawerOpen()) {
			closeDrawer(true);
		}
	}

	@Override
	public void onFavoritesDeleteException(Exception e) {
		try {
    		General.Log.v();
    	}
    	catch (Exception ignore) {}
		onExceptionDialog(e);
	}

	@Override
	public void onFavoritesPostResult(String response) {
		try {
    		General.Log.v();
    	}
    	catch (Exception ignore) {}
    	if (response == null) {
    		onGeneralErrorDialog(getResources().getString(R.string.general_oops_message));
    	}
    	else {
    		LibraryFragment.getFavoriteStations(getResources(), this, true);
    	}
    	if (isDrawerOpen()) {
    		closeDrawer(true);
    	}
	}

	@Override
	public void onFavoritesPostException(Exception e) {
		try {
    		General.Log.v();
    	}
    	catch (Exception ignore) {}
		onExceptionDialog(e);
	}
	
	@Override
    protected void onRetryable(int whatFor) {
    	try {
    		General.Log.d();
    	}
    	catch (Exception ignore) {}
    	// Counts as a user press so the panel may auto close, then starts audio again.
    	mStreamingButtonWasPressed = true;
    	startAudioService();
    }

	public View getClipDetailCachedWebView() {
		try {
			General.Log.v();
		}
		catch (Exception ignore) {}
		return mClipDetailCachedWebView;
	}
	

    @Override
    public void onRadioUpdated(int frequency) {

		 try {
	    		General.Log.d();
	    	}
	    	catch (Exception ignore) {}

		// Frequencies that map to no station are ignored.
		final String rsc = LibraryFragment.resolveStationCodeForFrequency(frequency);
		if(rsc != null){
			LocalModel.setRadioStationCode(rsc);

			// Reports the radio start, fetches the clip stream and polls for that station, then
			// shows the bar 500 ms later.
			eventRadioStart(AudioStartReason.START_REASON_USER, rsc);

			//get clip stream and poll.
			getClipStream(rsc);
			mWebPollingFragment.poll(rsc);
			// show the audio player bar after a short delay
			new Handler().postDelayed(new Runnable() {
                public void run() {
                    displayAudioPlayerBarFragment();
                }
            }, 500);
		}
    }

    @Override
    public void onRadioStopped() {
		 try {
	    		General.Log.d();
	    	}
	    	catch (Exception ignore) {}

		final String rsc = LocalModel.getRadioStationCode();
		try{
			// A stop is reported, and polling stopped, only if a radio station was recorded.
			if(rsc != null ) {
				eventRadioStop(AudioStopReason.STOP_REASON_USER, rsc, null,null);
				LocalModel.setRadioStationCode(null);
				mWebPollingFragment.poll(null);
			}
			//mute radio
			IFmRadioAdapter adapter = getRadioServiceAdapter();
			adapter.toggleSpeaker(false);


		}
		catch(Exception ie){
			try {
		    	General.Log.w(ie.getMessage());
		    }
		    catch (Exception ignore) {}
		}
    }

    @Override
    public void onRadioStarted(){
		 try {
	    		General.Log.d();
	    	}
	    	catch (Exception ignore) {}

		try{

			//unmute radio
			IFmRadioAdapter adapter = getRadioServiceAdapter();
			adapter.toggleSpeaker(true);


		}
		catch(Exception ie){
			try {
		    	General.Log.w(ie.getMessage());
		    }
		    catch (Exception ignore) {}
		}
	}

	@Override
	public void onRadioStrengthChanged(int strength, int rssi) {
		 try {
	    		General.Log.d();
	    	}
	    	catch (Exception ignore) {}
	}
}
