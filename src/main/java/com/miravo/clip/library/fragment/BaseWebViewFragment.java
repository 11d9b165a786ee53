/*
 * Hosts a WebView that shows clip pages and acts as the bridge between those pages and the native
 * app, leaving sign-in, sign-out and modal closing to subclasses. onCreateView inflates the
 * layout, picks the WebView (possibly a shared cached one), applies settings and clients, then
 * parses the clip JSON from the "item" argument. Page navigations pass through
 * ClipWebViewClient.shouldOverrideUrlLoading, which sends "clip-api:" and mailto URLs to the
 * command dispatch in loadCustomURL and other schemes to intents. Native events return to the page
 * as "javascript:" URLs loaded through setInitialURL, which also resets location tracking and the
 * history tag each time. Capture URLs and mClipID are set before a media chooser opens and read in
 * onActivityResult, while email fields set in loadEmailActivity are finished in onImageCached as
 * attachments arrive.
 */
package com.miravo.clip.library.fragment;

import android.annotation.SuppressLint;
import android.app.ActivityOptions;
import android.content.Context;
import android.content.CursorLoader;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ImageSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.CookieManager;
import android.webkit.GeolocationPermissions;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import com.miravo.clip.library.R;
import com.miravo.clip.library.activity.MainActivity;
import com.miravo.clip.library.utility.StationFeedStartSource;
import com.miravo.library.Iadapter.ICaptureMediaCallback;
import com.miravo.library.LocalModel;
import com.miravo.library.adapter.CaptureMediaAdapter;
import com.miravo.library.utility.General;
import com.miravo.library.utility.IImageDownloaderCallback;
import com.miravo.library.utility.Network;
import com.nielsen.app.sdk.AppSdk;

import java.io.File;
import java.lang.reflect.Field;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Map.Entry;

import org.json.JSONObject;

public abstract class BaseWebViewFragment extends BaseFragment implements General.IFadeViewCallback, IImageDownloaderCallback, ICaptureMediaCallback 
{
	/**
	 * Values stored as the WebView's tag; "0" means the next non-blank page to finish should wipe
	 * the back history, after which onPageFinished switches the tag to "1".
	 */
	private static final String		WEBVIEW_HISTORY_INITIALIZED = "1";
	private static final String		INITIALIZE_WEBVIEW_HISTORY = "0";

	/**
	 * Command names compared with the result of Network.parseURLCommand in loadCustomURL;
	 * open-feed, open-artist-music-screen and open-podcasts are matched with contains, every other
	 * command with equals.
	 */
	public static final String		CUSTOM_URL_COMMAND_LOGIN = "login";
	public static final String		CUSTOM_URL_COMMAND_LOGOUT = "logout";
	public static final String		CUSTOM_URL_COMMAND_GUEST = "guest";
	public static final String		CUSTOM_URL_COMMAND_DELETE = "delete_clip";
	public static final String		CUSTOM_URL_COMMAND_OPEN_APP_FEED_MENU = "open-app-feed-menu";
	public static final String		CUSTOM_URL_COMMAND_OPEN_PODCASTS = "open-podcasts";
	public static final String		CUSTOM_URL_COMMAND_OPEN_FEED = "open-feed";
	public static final String		CUSTOM_URL_COMMAND_OPEN_INTERNAL_SITE = "open-internal-site";
	public static final String		CUSTOM_URL_COMMAND_OPEN_ARTIST_MUSIC = "open-artist-music-screen";
	public static final String		CUSTOM_URL_COMMAND_OPEN_EXTERNAL_SITE = "open-external-site";
	public static final String		CUSTOM_URL_COMMAND_CLOSE_MODAL = "close-modal";
	public static final String		CUSTOM_URL_COMMAND_REFRESH_CLIP_LIST = "refresh_cliplist";
	public static final String		CUSTOM_URL_COMMAND_SHARING_EMAIL = "sharing/email";
	public static final String		CUSTOM_URL_COMMAND_SHARING_SMS = "sharing/sms";
	public static final String		CUSTOM_URL_COMMAND_MAILTO = "mailto";
	public static final String		CUSTOM_URL_COMMAND_MEDIA_PHOTO = "media/photo";
	public static final String		CUSTOM_URL_COMMAND_MEDIA_VIDEO = "media/video";
	public static final String		CUSTOM_URL_COMMAND_MEDIA_AUDIO = "media/audio";
	public static final String		CUSTOM_URL_COMMAND_GEO_START = "geo/start";
	public static final String		CUSTOM_URL_COMMAND_GEO_STOP = "geo/stop";
	public static final String		CUSTOM_URL_COMMAND_VIDEO_STARTED = "video_started";
	public static final String		CUSTOM_URL_COMMAND_CANCEL = "account_cancel";
	public static final String		CUSTOM_URL_COMMAND_AUDIO_SEEK = "seek";
	public static final String		CUSTOM_URL_COMMAND_AUDIO_START = "start-audio";
	public static final String		CUSTOM_URL_COMMAND_AUDIO_STOP = "stop-audio";

	/**
	 * Matched case-insensitively after trimming in isCustomURL, so " CLIP-API:login" is routed to
	 * the command dispatch too.
	 */
	public static final String		CUSTOM_URL = "clip-api:";
	/**
	 * Name of the one cookie that trimSessionCookies keeps in preferences and restores after
	 * wiping all cookies.
	 */
	public static final String		USERNAME_COOKIE = "mobile_user_email";

	/**
	 * Shared by the photo and the video chooser; onActivityResult tells them apart by which of
	 * mCapturePhotoURL or mCaptureVideoURL is non-null.
	 */
	private static final int		FILE_CHOOSER_RESULT_CODE = 1;

	/**
	 * Vertical finger travel in pixels that must be exceeded before onWebviewScrolledVerticle
	 * fires; a move of exactly 100 does not count.
	 */
	private static final int		MIN_DISTANCE = 100;

	private View					mBaseView;
	private WebView					mWebView;
	private FrameLayout				mVideoViewContainer;
	private VideoView				mVideoView;
	private WebChromeClient.CustomViewCallback	mCustomViewCallback;
	private TextView				mProgressMessage;
	private ProgressBar				mProgressBar;
    /**
     * Created only by a delayed EnableProgressIndicator call; DisableProgressIndicator sets it
     * back to null, which the delayed runnable checks before revealing the bar.
     */
    private Handler					mProgressBarHandler = null;
	private JSONObject				mClip = null;
	private String					mClipID = null;
	private String					mInitialURL = null;
	/**
	 * Script held until the shared container page has fully loaded; loadPendingJavascript runs it
	 * from onPageFinished, and only the latest queued script survives.
	 */
	private String					mPendingJavascript = null;
	private String					mEmailTo;
	private String					mEmailSubject;
	private String					mEmailText;
	private String					mEmailClipId;
	/**
	 * Number of inline images found in the email body; onImageCached sends the email once
	 * mAttachementUri holds this many URIs.
	 */
	private int						mAttachementCount;
	private ArrayList<Uri>			mAttachementUri;
	/**
	 * Upload targets set by capturePhoto and captureVideo; loadCustomURL nulls both before every
	 * command so a result can only be posted to the target of the latest capture request.
	 */
	private String					mCapturePhotoURL = null;
	private String					mCaptureVideoURL = null;
	/**
	 * Set by page script through VideoInterface.onVideoSource and used as an external-player
	 * fallback when the full-screen VideoView reports an error.
	 */
	private String					mVideoSource = null;
	private boolean					mSSLErrorReceived = false;
	/**
	 * When true, goBack skips history navigation and leaves the page; set by clearHistory and
	 * reset by each setInitialURL call.
	 */
	private boolean					mClearHistory = false;
	private float					mDownY;
	private float					mUpY;
	/**
	 * Seconds passed to the camera as its duration limit; captureVideo resets it to 30 before
	 * reading the URL arguments.
	 */
	private int						mMaxDurationSeconds;

	/**
	 * Gates the 15-second retry loop; stopListeningForLocationUpdates clears it so any retry
	 * runnable still queued does nothing when it fires.
	 */
	private boolean					mLocationUpdatesEnabled = false;
	/**
	 * Set to true the first time the network provider is chosen and not cleared in this class, so
	 * later requestLocationUpdates calls take getBestProvider instead.
	 */
	private boolean					mLocationNetwork = false;

	/**
	 * Pushes each location fix and provider loss into the page as calls on Clip.html5.
	 */
	private final LocationListener	locationListener = new LocationListener() 
	{
		@Override
		public void onLocationChanged(Location location)
		{
			try { General.Log.v(); } catch (Exception e) {};
			double latitude = Double.valueOf(String.valueOf(location.getLatitude()).replaceAll(",", "."));
			double longitude = Double.valueOf(String.valueOf(location.getLongitude()).replaceAll(",", "."));
			// Locale.US keeps '.' as the decimal mark and %f prints six decimals, so a fix at
			// 51.5, -0.12 with 20 m accuracy becomes setLocation(51.500000, -0.120000, 20.000000).
			mWebView.loadUrl(String.format(Locale.US, "javascript:Clip.html5.setLocation(%f, %f, %f)", latitude, longitude, location.getAccuracy()));
		}

		@Override
		public void onProviderDisabled(String location)
		{
			try { General.Log.v(); } catch (Exception e) {};
			// Also called directly by requestLocationUpdates, with a possibly null provider name,
			// when no usable provider is found.
			mWebView.loadUrl("javascript:Clip.html5.locationUnavailable()");
		}

		@Override
		public void onProviderEnabled(String location)
		{
			try { General.Log.v(); } catch (Exception e) {};
		}

		@Override
		public void onStatusChanged(String location, int status, Bundle extras)
		{
			try { General.Log.v(); } catch (Exception e) {};
		}
	};	

	/**
	 * Whole seconds taken from the player's total duration in setAudioProgress and used by
	 * seekAudio as the denominator for a percentage.
	 */
	private int						mAudioSegmentDurationSeconds;
	public static final String		JAVASCRIPT_LOAD_CLIP = "javascript:Clip.html5.loadClip(%s, '%s', '%s', '%s', '%s');";
	public static final String		JAVASCRIPT_CLEAR_CLIP = "javascript:Clip.html5.clearClip();";
	/**
	 * Filled in setAudioProgress, for example audioProgress('seg1', 61, 183) for 61 s played of
	 * 183 s.
	 */
	public static final String		JAVASCRIPT_AUDIO_PROGRESS = "javascript:Clip.html5.audioProgress('%s', %s, %s);";
	public static final String		JAVASCRIPT_AUDIO_END = "javascript:Clip.html5.audioEnd('%s');";

	@Override
	public View onCreateView(LayoutInflater layoutInflater, ViewGroup container, Bundle savedInstanceState)
	{
		super.onCreateView(layoutInflater, container, savedInstanceState);
		try { General.Log.v(); } catch (Exception e) {};
		// The layout must contain views with ids webview, progress_message and progress_bar,
		// because initializeControls looks them up without null checks.
		mBaseView = layoutInflater.inflate(onOverrideLayoutResource(), container, false);
		// Controls must exist first: initializeState configures mWebView and loadPayload needs
		// nothing else, but the settings would be applied to a null view if the order were
		// swapped.
		initializeControls();
		initializeState();
		return mBaseView;
	}

	protected int onOverrideLayoutResource()
	{
		try { General.Log.v(); } catch (Exception e) {};
		return R.layout.clip_web_fragment;
	}

	@Override
	public void onEnable()
	{
		try { General.Log.v(); } catch (Exception e) {};
		hideAudioPlayerBar();
		configureActionBar();
		configureNavigationMenu();
		startMonitoringNetworkConnectivity();
	}

	@Override
	public void onDisable()
	{
		try { General.Log.v(); } catch (Exception e) {};
		stopMonitoringNetworkConnectivity();
	}

	/**
	 * Empty hook; the touch listener calls it with true when the finger moves up more than
	 * MIN_DISTANCE and false when it moves down.
	 */
	protected void onWebviewScrolledVerticle(boolean up)
	{

	}

	@SuppressLint("SetJavaScriptEnabled")
	private void initializeControls()
	{
		try { General.Log.v(); } catch (Exception e) {};
		if (LocalModel.getMAMSIsWebLaunchApp() == true)
		{
			mBaseView.setBackgroundResource(R.color.color_black);
		}
		else
		{
			mBaseView.setBackgroundResource(R.color.color_white);
		}
		// The WebView is resolved before the progress views because initializeWebView may replace
		// it with the shared instance.
		initializeWebView();
		mProgressMessage = (TextView) mBaseView.findViewById(R.id.progress_message);
		mProgressMessage.setTypeface(LocalModel.getTypeface());
		mProgressMessage.setVisibility(View.INVISIBLE);
		mProgressBar = (ProgressBar) mBaseView.findViewById(R.id.progress_bar);
		// Passing INVISIBLE also makes setProgressBarVisibility call removeMessages(0) on
		// mProgressBarHandler when that handler exists.
		setProgressBarVisibility(View.INVISIBLE);
	}

	private void initializeWebView()
	{
		try { General.Log.v(); } catch (Exception e) {};
		mWebView = (WebView) mBaseView.findViewById(R.id.webview);
		// For a ClipDetailWebFragment with the web container enabled, the activity's cached
		// WebView replaces the inflated one, so a page already loaded in it is reused across
		// fragment instances.
		if (LocalModel.webContainerEnabled() == true && this instanceof ClipDetailWebFragment)
		{
			WebView sharedWebView = (WebView) getMainActivity().getClipDetailCachedWebView();
			if (sharedWebView != null)
			{
				ViewGroup layout = (ViewGroup) mWebView.getParent();
				if (layout != null)
				{
					// Assumes the inflated WebView is child 0 of its parent; the shared view is
					// put back at that same index.
					layout.removeViewAt(0);
					ViewGroup sharedLayout = (ViewGroup) sharedWebView.getParent();
					if (sharedLayout != null)
					{
						// A view can have only one parent, so the shared WebView is detached from
						// its previous parent, also assumed to hold it at index 0, before being
						// added here.
						sharedLayout.removeViewAt(0);
					}
					else
					{
						// A shared view with no parent has no layout params yet, so it borrows
						// those of the inflated WebView.
						sharedWebView.setLayoutParams(mWebView.getLayoutParams());
					}
					layout.addView(sharedWebView, 0);
				}
				// From here on every method works on the shared instance, and
				// initializeWebViewState replaces any clients and tag left on it by an earlier
				// owner.
				mWebView = sharedWebView;
			}
		}
	}

	private void initializeState()
	{
		try { General.Log.v(); } catch (Exception e) {};
		initializeWebViewState();
		loadPayload();
	}

	private void initializeWebViewState()
	{
		try { General.Log.v(); } catch (Exception e) {};
		if (LocalModel.getMAMSIsWebLaunchApp() == true)
		{
			// Opaque ARGB colors matching the background chosen for the base view in
			// initializeControls.
			mWebView.setBackgroundColor(0xff000000);
		}
		else
		{
			mWebView.setBackgroundColor(0xffffffff);
		}
		mWebView.getSettings().setBuiltInZoomControls(false);
		mWebView.getSettings().setLoadWithOverviewMode(true);
		mWebView.getSettings().setUseWideViewPort(true);
		mWebView.getSettings().setJavaScriptEnabled(true);
		mWebView.getSettings().setPluginState(WebSettings.PluginState.ON);
		// 1024 * 1024 * 8 = 8,388,608 bytes of application cache, stored in the shared web cache
		// directory that trimSharedCache deletes.
		mWebView.getSettings().setAppCacheMaxSize(1024 * 1024 * 8);
		mWebView.getSettings().setAppCachePath(LocalModel.getSharedWebCacheDirectory(LocalModel.getContext()).getAbsolutePath());
		mWebView.getSettings().setAppCacheEnabled(true);
		mWebView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
		mWebView.getSettings().setDomStorageEnabled(true);
		mWebView.getSettings().setAllowFileAccess(true);
		mWebView.setWebChromeClient(new ClipWebChromeViewClient());
		mWebView.setWebViewClient(new ClipWebViewClient());
		// Marks history for clearing so the first real page to finish becomes the bottom of the
		// back stack.
		mWebView.setTag(INITIALIZE_WEBVIEW_HISTORY);
		mWebView.setOnTouchListener(new View.OnTouchListener()
		{
			@Override
			public boolean onTouch(View view, MotionEvent event)
			{
				try { General.Log.v(); } catch (Exception e) {};
				// ACTION_DOWN has no break and falls into the ACTION_MOVE case with mUpY equal to
				// mDownY, so the delta is 0 and no scroll is reported on the down event itself.
				switch (event.getAction())
				{
					case MotionEvent.ACTION_DOWN:
					{
						mDownY = event.getY();
					}
					case MotionEvent.ACTION_MOVE:
					{
						mUpY = event.getY();
						// Positive when the finger moved up: down at 500 and now at 380 gives 120,
						// which exceeds 100 and reports true. Returning false below lets the
						// WebView still scroll normally.
						float deltaY = mDownY - mUpY;
						if (Math.abs(deltaY) > MIN_DISTANCE)
						{
							if (deltaY < 0) 
							{
								onWebviewScrolledVerticle(false);
							}
							if (deltaY > 0) 
							{
								onWebviewScrolledVerticle(true);
							}
						}
					}
					default:
					{
						break;
					}
				}
				return false;
			}
		});
		try
		{
			// Exposed to page scripts as window.VideoInterface; on API 17 and later only the
			// methods annotated with @JavascriptInterface are callable from the page.
			mWebView.addJavascriptInterface(new Object() 
			{
				@JavascriptInterface
				public void onEmbeddedVideo(boolean auto) 
				{
					try { General.Log.v(); } catch (Exception e) {};
					if (auto == true)
					{
						// On API 19 and later an autoplay request starts the first video element
						// in the page by running a script.
						if (Build.VERSION.SDK_INT >= 19)
						{
							mWebView.loadUrl("javascript:(function() { document.getElementsByTagName('video')[0].play(); })()");
						}
					}
				}

				@JavascriptInterface
				public void onVideoSource(String source) 
				{
					try { General.Log.v(source); } catch (Exception e) {};
					mVideoSource = source;
				}
			}, "VideoInterface");	
		}
		catch (Exception e)
		{
			try { General.Log.w(e.getMessage()); } catch (Exception ex) {};
		}
	}

	/**
	 * Resets facebook_user to "false" first so a login URL without that argument does not keep an
	 * older value. Login copies up to four known arguments into preferences; guest writes fixed
	 * values. Returns true only for login or guest, so any other action just resets facebook_user.
	 */
	public static boolean saveSigninState(MainActivity activity, String url, String action)
	{
		try { General.Log.v(url); } catch (Exception e) {};
		LocalModel.setSharedPreference("facebook_user", "false");
		boolean result = false;
		if (action.equals(CUSTOM_URL_COMMAND_LOGIN) == true)
		{
			Map<String,String> map = Network.parseAndDecodeURLArguments(url);
			Iterator <Entry<String, String>> nameValuePairs = map.entrySet().iterator();
			Entry<String,String> nameValuePair;
			while (nameValuePairs.hasNext()) 
			{
				nameValuePair = nameValuePairs.next();
				if (nameValuePair.getKey().equals("username") == true)
				{
					LocalModel.setSharedPreference("username", (nameValuePair.getValue()));
				}
				if (nameValuePair.getKey().equals("app_key") == true)
				{
					LocalModel.setSharedPreference("app_key", (nameValuePair.getValue()));
				}
				if (nameValuePair.getKey().equals("facebook_user") == true)
				{
					LocalModel.setSharedPreference("facebook_user", (nameValuePair.getValue()));
				}
				if (nameValuePair.getKey().equals("authentication_token") == true)
				{
					LocalModel.setSharedPreference("authentication_token", (nameValuePair.getValue()));
				}
			}
			activity.initializeWebExternalBehavior(activity);
			result = true;
		}
		else
		{
			if (action.equals(CUSTOM_URL_COMMAND_GUEST) == true)
			{
				LocalModel.setSharedPreference("username", "Guest");
				LocalModel.setSharedPreference("app_key", null);
				// The token is set to the action string itself, that is "guest".
				LocalModel.setSharedPreference("authentication_token", action);
				activity.initializeWebExternalBehavior(activity);
				result = true;
			}
		}
		return result;
	}

	/**
	 * Each trim method deletes its whole cache directory, the directory itself included, through
	 * deleteDir; a null path or a plain file is ignored.
	 */
	public static void trimSharedCache(Context context)
	{
		try { General.Log.v(); } catch (Exception e) {};
		File directory = LocalModel.getSharedWebCacheDirectory(context);
		if ((directory != null) && directory.isDirectory())
		{
			deleteDir(directory);
		}	
	}

	public static void trimPrivatePhotoCache(Context context)
	{
		try { General.Log.v(); } catch (Exception e) {};
		File directory = LocalModel.getPrivatePhotoCacheDirectory(context);
		if ((directory != null) && directory.isDirectory())
		{
			deleteDir(directory);
		}	
	}

	public static void trimPrivateVideoCache(Context context)
	{
		try { General.Log.v(); } catch (Exception e) {};
		File directory = LocalModel.getPrivateVideoCacheDirectory(context);
		if ((directory != null) && directory.isDirectory())
		{
			deleteDir(directory);
		}	
	}

	public static void trimPrivateAudioCache(Context context)
	{
		try { General.Log.v(); } catch (Exception e) {};
		File directory = LocalModel.getPrivateAudioCacheDirectory(context);
		if ((directory != null) && directory.isDirectory())
		{
			deleteDir(directory);
		}	
	}

	public static void trimPrivateCache(Context context)
	{
		try { General.Log.v(); } catch (Exception e) {};
		File directory = LocalModel.getPrivateWebCacheDirectory(context);
		if ((directory != null) && directory.isDirectory())
		{
			deleteDir(directory);
		}	
	}

	/**
	 * Deletes depth first and returns false at the first child that cannot be deleted, leaving the
	 * rest in place; a plain file is simply deleted.
	 */
	private static boolean deleteDir(File dir) 
	{
		try { General.Log.v(); } catch (Exception e) {};
		if ((dir != null) && dir.isDirectory()) 
		{
			String[] children = dir.list();
			for (int i = 0; i < children.length; i++) 
			{
				boolean success = deleteDir(new File(dir, children[i]));
				if (!success) 
				{
					return false;
				}
			}
		}
		return dir.delete();
	}

	@SuppressLint("DefaultLocale")
	private boolean isCustomURL(String url)
	{
		try { General.Log.v(url); } catch (Exception e) {};
		if (url.toLowerCase().trim().startsWith(CUSTOM_URL) == true)
		{
			return true;
		}
		if (url.toLowerCase().trim().startsWith(CUSTOM_URL_COMMAND_MAILTO) == true)
		{
			return true;
		}
		return false;
	}

	protected abstract void onCustomSignIn();

	protected abstract void onCustomSignOut();

	protected abstract void onCustomCloseModal();

	/**
	 * Default returns true, which tells shouldOverrideUrlLoading the URL was handled; an override
	 * returning false lets the WebView load the clip-api URL itself.
	 */
	protected boolean onCustomRefreshClipList()
	{
		try { General.Log.v(); } catch (Exception e) {};
		return true;
	}

	@Override
	public boolean onBackPressed(boolean active)
	{
		try { General.Log.v(); } catch (Exception e) {};
		mWebView.clearHistory();
		mWebView.setTag(WEBVIEW_HISTORY_INITIALIZED);
		return true;
	}

	@SuppressLint("DefaultLocale")
	private boolean loadCustomURL(String url, JSONObject clip)
	{
		try { General.Log.d(url); } catch (Exception e) {};
		boolean result = true;
		mCapturePhotoURL = null;
		mCaptureVideoURL = null;
		if (url.toLowerCase().trim().startsWith(CUSTOM_URL_COMMAND_MAILTO) == true)
		{
			getMainActivity().startActivity(General.getMailToEmailIntent(url));
		}
		else
		{
			// Commands that match no branch below fall through with result still true, so the URL
			// is swallowed without any action.
			String command = Network.parseURLCommand(url);
			if (command.equals(CUSTOM_URL_COMMAND_OPEN_EXTERNAL_SITE) == true ) 
			{
				result = loadCustomURLOpenExternalActivity(url);
			}
			else
			{
				if (command.equals(CUSTOM_URL_COMMAND_OPEN_APP_FEED_MENU) == true)
				{
					getMainActivity().openDrawer();
				}
				else
				{
					if (command.equals(CUSTOM_URL_COMMAND_REFRESH_CLIP_LIST) == true)
					{
						result = onCustomRefreshClipList();
					}
					else
					{
						if (command.equals(CUSTOM_URL_COMMAND_SHARING_EMAIL) == true)
						{
							result = loadEmailActivity(url, clip);
						}
						else
						{
							if (command.equals(CUSTOM_URL_COMMAND_SHARING_SMS) == true)
							{
								result = loadSMSActivity(url, clip);
							}
							else
							{
								if (command.equals(CUSTOM_URL_COMMAND_MEDIA_PHOTO) == true)
								{
									result = capturePhoto(url, clip);
								}
								else
								{
									if (command.equals(CUSTOM_URL_COMMAND_MEDIA_VIDEO) == true)
									{
										result = captureVideo(url, clip);
									}
									else
									{
										if (command.equals(CUSTOM_URL_COMMAND_MEDIA_AUDIO) == true)
										{
											result = captureAudio(url, clip);
										}
										else
										{
											if (command.equals(CUSTOM_URL_COMMAND_GEO_START) == true)
											{
												requestLocationUpdates();
											}
											else
											{
												if (command.equals(CUSTOM_URL_COMMAND_GEO_STOP) == true)
												{
													stopListeningForLocationUpdates();
												}
												else
												{
													if (command.equals(CUSTOM_URL_COMMAND_AUDIO_START) == true)
													{
														startAudio(clip);
													}
													else
													{
														if (command.equals(CUSTOM_URL_COMMAND_AUDIO_STOP) == true)
														{
															stopAudio();
														}
														else
														{
															if (command.equals(CUSTOM_URL_COMMAND_AUDIO_SEEK) == true)
															{
																seekAudio(url);
															}
															else
															{
																if (command.equals(CUSTOM_URL_COMMAND_LOGIN) == true)
																{
																	// saveSigninState always returns true for login; a
																	// redirect argument, passed through
																	// URLDecoder.decode, is loaded and onCustomSignIn
																	// runs before an early return, otherwise
																	// onCustomSignIn runs alone.
																	if (saveSigninState(getMainActivity(), url, command) == true)
																	{
																		Map<String,String> map = Network.parseAndDecodeURLArguments(url);
																		Iterator <Entry<String, String>> nameValuePairs = map.entrySet().iterator();
																		Entry<String,String> nameValuePair;
																		while (nameValuePairs.hasNext()) 
																		{
																			nameValuePair = nameValuePairs.next();
																			if (nameValuePair.getKey().equals("redirect") == true)
																			{
																				mWebView.loadUrl(URLDecoder.decode(nameValuePair.getValue()));
																				onCustomSignIn();
																				return true;
																			}
																		}
																		onCustomSignIn();
																		result = true;
																	}
																}
																else
																{
																	if (command.equals(CUSTOM_URL_COMMAND_GUEST) == true)
																	{
																		// A guest sign-in closes the modal and records a
																		// guest-registration analytics event through the
																		// main activity.
																		if (saveSigninState(getMainActivity(), url, command) == true)
																		{
																			onCustomCloseModal();
																			getMainActivity().tagLocalyticsEvent(getResources().getString(R.string.localyticsEventRegisterGuest));
																			result = true;
																		}
																	}
																	else
																	{
																		if (command.equals(CUSTOM_URL_COMMAND_LOGOUT) == true)
																		{
																			onCustomSignOut();
																		}
																		else
																		{
																			if(command.equals(CUSTOM_URL_COMMAND_CLOSE_MODAL) == true)
																			{
																				onCustomCloseModal();
																			}
																			else
																			{
																				if (command.equals(CUSTOM_URL_COMMAND_VIDEO_STARTED) == true)
																				{
																					// When the main activity reports a streaming
																					// fragment, it receives
																					// onStreamingButtonPressed(false) as soon as the
																					// page says a video started.
																					if (getMainActivity().isFragmentStreaming() == true)
																					{
																						getMainActivity().onStreamingButtonPressed(false);
																					}
																				}
																				else
																				{
																					if (command.equals(CUSTOM_URL_COMMAND_CANCEL) == true)
																					{
																						// Loading about:blank first stops location tracking
																						// and resets the history state before the activity's
																						// back handling runs.
																						setInitialURL("about:blank");
																						getMainActivity().onBackPressed(); 
																					}
																					else
																					{
																						// These three use contains, so a command carrying
																						// extra text is still matched; open-feed is tested
																						// first and wins if a command contains more than one
																						// of the names.
																						if (command.contains(CUSTOM_URL_COMMAND_OPEN_FEED) == true)
																						{
																							getMainActivity().openCustomURLCommandCustomFeed(StationFeedStartSource.START_SOURCE_URL, command, url, true);
																						}
																						else
																						{
																							if (command.contains(CUSTOM_URL_COMMAND_OPEN_ARTIST_MUSIC) == true)
																							{
																								getMainActivity().openCustomURL(StationFeedStartSource.START_SOURCE_URL, url, true);
																							}
																							else
																							{
																								if (command.contains(CUSTOM_URL_COMMAND_OPEN_PODCASTS) == true)
																								{
																									getMainActivity().openCustomURL(StationFeedStartSource.START_SOURCE_URL, url, true);
																								}
																							}
																						}
																					}
																				}
																			}
																		}
																	}
																}
															}
														}
													}
												}
											}
										}
									}
								}
							}
						}
					}
				}
			}
		}
		return result;
	}

	/**
	 * browser=yes, in any case, opens the URL outside the app; anything else opens a new web view
	 * fragment titled after the current clip. A missing url argument is passed on as null. Always
	 * returns true.
	 */
	private boolean loadCustomURLOpenExternalActivity(String url)
	{
		try { General.Log.v(url); } catch (Exception e) {};
		Map<String,String> map = Network.parseAndDecodeURLArguments(url);
		String externalURL = map.get("url");
		String openChrome = map.get("browser");
		if ((openChrome != null) && (openChrome.toLowerCase().equals("yes") == true))
		{
			getMainActivity().openExternalURL(externalURL, false);
		}
		else
		{
			Bundle bundle = new Bundle();
			if (mClip != null)
			{
				bundle.putString("title", General.getText(mClip, "clip-title")); 
			}
			bundle.putString("open_external", String.valueOf(false)); 
			bundle.putString("url", externalURL); 
			getMainActivity().displayWebViewFragment(bundle);
		}
		return true;
	}

	private boolean loadEmailActivity(String url, JSONObject clip)
	{
		try { General.Log.v(url); } catch (Exception e) {};
		// Whitespace runs in to, subject and body are collapsed to one space, so "Hi\n\n there"
		// becomes "Hi there"; an exception for one entry is ignored so the other arguments are
		// still read.
		mEmailClipId = General.getText(clip, "clip-id");
		mEmailTo = "";
		mEmailSubject = "";
		mEmailText = "";
		Map<String,String> map = Network.parseAndDecodeURLArguments(url);
		Iterator <Entry<String, String>> nameValuePairs = map.entrySet().iterator();
		Entry<String,String> nameValuePair;
		while (nameValuePairs.hasNext()) 
		{
			try
			{
				nameValuePair = nameValuePairs.next();
				if (nameValuePair.getKey().equals("to") == true)
				{
					mEmailTo = URLDecoder.decode(nameValuePair.getValue(), "UTF-8").replaceAll("\\s+", " ");
					continue;
				}
				if (nameValuePair.getKey().equals("subject") == true)
				{
					mEmailSubject = URLDecoder.decode(nameValuePair.getValue(), "UTF-8").replaceAll("\\s+", " ");
					continue;
				}
				if (nameValuePair.getKey().equals("body") == true)
				{
					mEmailText = URLDecoder.decode(nameValuePair.getValue(), "UTF-8").replaceAll("\\s+", " ");
					continue;
				}
			}
			catch (Exception e)
			{

			}
		}
		try
		{
			mAttachementCount = 0;
			mAttachementUri = new ArrayList<Uri>();

			// Inline images in the HTML body decide the path: none sends the email at once,
			// otherwise each image is downloaded and the email is sent from onImageCached when the
			// last one arrives.
			SpannableStringBuilder htmlAsSpanned = (SpannableStringBuilder) Html.fromHtml(mEmailText); 
			ImageSpan[] images = htmlAsSpanned.getSpans(0, htmlAsSpanned.length(), ImageSpan.class);
			mAttachementCount = images.length;
			if (mAttachementCount == 0)
			{
				Intent intent = General.getEmailIntent(mEmailSubject, mEmailText, mEmailTo);
				if (intent.resolveActivity(LocalModel.getContext().getPackageManager()) != null) 
				{
					getMainActivity().startActivity(intent);
				}
				else
				{
					throw new Exception(getResources().getString(R.string.error_app_not_available));
				}
			}
			else
			{
				// The image tags and then any empty opening/closing tag pairs are removed from the
				// text that becomes the email body, since the images travel as attachments
				// instead.
				mEmailText = mEmailText.replaceAll("<img.+/(img)*>", "");
				mEmailText = mEmailText.replaceAll("(<(?!\\/)[^>]+>)+(<\\/[^>]+>)+", "");
				String image;
				for (ImageSpan span: images)
				{
					image = span.getSource();
					// An image with no source is replaced by the clip's thumbnail only when it is
					// the single image; with several images its source is passed to the downloader
					// as it is.
					if (((image == null) || image.isEmpty()) && (mAttachementCount <= 1))
					{
						if (mAttachementCount == 1)
						{
							image = General.getText(clip, "thumbnail-image");
							LocalModel.getSharedImageManager().download(image, this);
						}
					}
					else
					{
						LocalModel.getSharedImageManager().download(image, this);
					}
				}
			}
			// Logged as a success even when attachments are still downloading, because the
			// attachment email is started later from onImageCached.
			getMainActivity().sharingEventEmail(mEmailClipId, true, String.format("%s : %s", mEmailSubject, mEmailText));
		}
		catch (Exception e)
		{
			// A missing email app or any other failure shows an error dialog and logs a failed
			// sharing event; the method still returns true so the WebView never loads the URL.
			getMainActivity().onGeneralErrorDialog(getResources().getString(R.string.error_email), e.getMessage()); 
			getMainActivity().sharingEventEmail(mEmailClipId, false, String.format("%s : %s - %s", mEmailSubject, mEmailText, e.getMessage()));
		}
		return true;
	}

	private boolean loadSMSActivity(String url, JSONObject clip)
	{
		try { General.Log.v(url); } catch (Exception e) {};
		String smsTo = null;
		String smsText = null;
		Map<String,String> map = Network.parseAndDecodeURLArguments(url);
		Iterator <Entry<String, String>> nameValuePairs = map.entrySet().iterator();
		Entry<String,String> nameValuePair;
		while (nameValuePairs.hasNext()) 
		{
			try
			{
				nameValuePair = nameValuePairs.next();
				if (nameValuePair.getKey().equals("to") == true)
				{
					// The recipient is decoded but keeps its whitespace, while the body has
					// whitespace runs collapsed; with no "to" argument the recipient-less SMS
					// intent is used.
					smsTo = URLDecoder.decode(nameValuePair.getValue(), "UTF-8");
				}
				if (nameValuePair.getKey().equals("body") == true)
				{
					smsText = URLDecoder.decode(nameValuePair.getValue(), "UTF-8").replaceAll("\\s+", " ");
				}
			}
			catch (Exception e)
			{
				try { General.Log.w(e.getMessage()); } catch (Exception ex) {};
			}
		}
		try
		{
			Intent intent = ((smsTo != null) ? General.getSMSIntent(smsTo, smsText) : General.getSMSIntent(smsText)); 
			if (intent.resolveActivity(LocalModel.getContext().getPackageManager()) != null) 
			{
				getMainActivity().startActivity(intent);
			}
			else
			{
				throw new Exception(getResources().getString(R.string.error_app_not_available));
			}
			getMainActivity().sharingEventSMS(General.getText(clip, "clip-id"), true, smsText);
		}
		catch (Exception e)
		{
			getMainActivity().onGeneralErrorDialog(getResources().getString(R.string.error_sms), e.getMessage()); 
			getMainActivity().sharingEventSMS(General.getText(clip, "clip-id"), false, String.format("%s - %s", smsText, e.getMessage()));
		}
		return true;
	}
	
	/**
	 * Null or empty text shows nothing; the inflated layout must contain a TextView with id text.
	 */
	public void showToast(String text, boolean long_duration)
	{
		showToast(R.layout.toast, text, Gravity.CENTER_VERTICAL, long_duration); 
	}

	private void showToast(int layoutID, String text, int gravity, boolean long_duration)
	{
		try { General.Log.v(text); } catch (Exception e) {};
		if ((text != null) && (text.length() > 0))
		{
			LayoutInflater inflater = (LayoutInflater) LocalModel.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View layout = inflater.inflate(layoutID, null);
			TextView textView = (TextView) layout.findViewById(R.id.text);
			textView.setTypeface(LocalModel.getTypeface());
			textView.setText(text);
			Toast toast = new Toast(LocalModel.getContext());
			toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
			toast.setDuration(long_duration ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT);
			toast.setView(layout);
			toast.show();
		}
	}

	@SuppressLint("InlinedApi")
	public void requestLocationUpdates() 
	{
		try { General.Log.v(); } catch (Exception e) {};
		mLocationUpdatesEnabled = true;
		LocationManager loactionManager = (LocationManager) LocalModel.getContext().getSystemService(Context.LOCATION_SERVICE);
		Criteria criteria = new Criteria();
		criteria.setAccuracy(Criteria.ACCURACY_FINE);
		criteria.setPowerRequirement(Criteria.POWER_HIGH);
		criteria.setBearingRequired(false);
		criteria.setAltitudeRequired(false);
		String provider = null;
		if ((mLocationNetwork == false) && loactionManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER))
		{
			mLocationNetwork = ! mLocationNetwork;
			provider = LocationManager.NETWORK_PROVIDER;
			// The retry fires 15 s later and restarts with getBestProvider, since mLocationNetwork
			// is now true.
			retryListeningForLocationUpdates();
		}
		else
		{
			provider = loactionManager.getBestProvider(criteria, true);
		}
		if ((provider == null) || (loactionManager.isProviderEnabled(provider) == false) || provider.equals("passive"))
		{
			locationListener.onProviderDisabled(provider);
			retryListeningForLocationUpdates();
		}
		else
		{
			loactionManager.requestLocationUpdates(provider, 15000, 1, locationListener);
		}
	}

	/**
	 * The Handler binds to the calling thread's looper; the run-time check means a stop issued
	 * during the 15 s wait cancels the restart.
	 */
	private final void retryListeningForLocationUpdates()
	{
		try { General.Log.v(); } catch (Exception e) {};
		if (mLocationUpdatesEnabled == true)
		{
			Handler handler = new Handler();
			handler.postDelayed(new Runnable()
			{
				@Override
				public void run()
				{
					try { General.Log.v(); } catch (Exception e) {};
					if (mLocationUpdatesEnabled == true)
					{
						stopListeningForLocationUpdates();
						requestLocationUpdates();
					}
				}
			}, 15000);
		}
	}

	/**
	 * setInitialURL calls this on every load, including javascript: injections, so any later page
	 * load or script push ends location tracking.
	 */
	private final void stopListeningForLocationUpdates()
	{
		try { General.Log.v(); } catch (Exception e) {};
		mLocationUpdatesEnabled = false;
		LocationManager loactionManager = (LocationManager) LocalModel.getContext().getSystemService(Context.LOCATION_SERVICE);
		loactionManager.removeUpdates(locationListener);
	}      

	/**
	 * Needs a clip-id, which also names the camera output file <photo cache>/<clip-id>.jpeg. The
	 * chooser offers the gallery with the camera as an extra choice, and the result returns
	 * through onActivityResult with FILE_CHOOSER_RESULT_CODE. Returns false when clip-id is
	 * missing or anything throws.
	 */
	private boolean capturePhoto(String url, JSONObject clip)
	{
		try { General.Log.v(); } catch (Exception e) {};
		boolean result = false;
		try
		{
			String title = getResources().getString(R.string.chooser_image_title);
			mClipID = General.getText(clip, "clip-id");
			if (mClipID != null)
			{
				Map<String,String> map = Network.parseAndDecodeURLArguments(url);
				Iterator <Entry<String, String>> nameValuePairs = map.entrySet().iterator();
				Entry<String,String> nameValuePair;
				while (nameValuePairs.hasNext())
				{
					nameValuePair = nameValuePairs.next();
					if(nameValuePair.getKey().equals("title") == true)
					{
						title = nameValuePair.getValue();
						continue;
					}
					if(nameValuePair.getKey().equals("url") == true)
					{
						mCapturePhotoURL = nameValuePair.getValue();
						continue;
					}
				}
				File photo = new File(LocalModel.getPrivatePhotoCacheDirectory(LocalModel.getContext()), String.format("%s.jpeg", mClipID));
				Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
				cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photo));
				Intent galleryIntent = new Intent(Intent.ACTION_GET_CONTENT);
				galleryIntent.addCategory(Intent.CATEGORY_OPENABLE);
				galleryIntent.setType("image/*");
				Intent chooser = Intent.createChooser(galleryIntent, title);
				chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Parcelable[] { cameraIntent });
				startActivityForResult(chooser, FILE_CHOOSER_RESULT_CODE);
				result = true;
			}
		}
		catch (Exception e)
		{
			try { General.Log.w(e.getMessage()); } catch (Exception ex) {};
		}
		return result;
	}

	private boolean captureVideo(String url, JSONObject clip)
	{
		try { General.Log.v(); } catch (Exception e) {};
		boolean result = false;
		try
		{
			mClipID = General.getText(clip, "clip-id");
			if (mClipID != null)
			{
				String title = getResources().getString(R.string.chooser_video_title);
				mMaxDurationSeconds = 30;
				Map<String,String> map = Network.parseAndDecodeURLArguments(url);
				Iterator <Entry<String, String>> nameValuePairs = map.entrySet().iterator();
				Entry<String,String> nameValuePair;
				while (nameValuePairs.hasNext())
				{
					nameValuePair = nameValuePairs.next();
					if(nameValuePair.getKey().equals("title") == true)
					{
						title = nameValuePair.getValue();
						continue;
					}
					if(nameValuePair.getKey().equals("url") == true)
					{
						mCaptureVideoURL = nameValuePair.getValue();
						continue;
					}
					if (nameValuePair.getKey().equals("max_duration") == true)
					{
						// A non-numeric max_duration throws NumberFormatException, caught below,
						// so no chooser opens and the method returns false.
						mMaxDurationSeconds = Integer.valueOf(nameValuePair.getValue());
						continue;
					}
				}
				getMainActivity().requestAudioFocus(AudioManager.AUDIOFOCUS_GAIN);
				File video = new File(LocalModel.getPrivateVideoCacheDirectory(LocalModel.getContext()), String.format("%s.mp4", mClipID));
				Intent cameraIntent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
				cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(video));
				// A quality value of 0 asks the camera app for low-quality video, and the duration
				// limit comes from max_duration or the default of 30 s.
				cameraIntent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 0);
				cameraIntent.putExtra(MediaStore.EXTRA_DURATION_LIMIT, mMaxDurationSeconds);
				Intent galleryIntent = new Intent(Intent.ACTION_GET_CONTENT);
				galleryIntent.addCategory(Intent.CATEGORY_OPENABLE);
				galleryIntent.setType("video/*");
				Intent chooser = Intent.createChooser(galleryIntent, title);
				chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Parcelable[] { cameraIntent });
				startActivityForResult(chooser, FILE_CHOOSER_RESULT_CODE);
				result = true;
			}
		}
		catch (Exception e)
		{
			try { General.Log.w(e.getMessage()); } catch (Exception ex) {};
		}
		return result;
	}

	/**
	 * Only forwards url and max_duration as strings, plus auto_start "true", to the talk-back
	 * fragment; it needs no clip and returns false only on an exception.
	 */
	private boolean captureAudio(String url, JSONObject clip)
	{
		try { General.Log.v(); } catch (Exception e) {};
		boolean result = false;
		try
		{
			Bundle bundle = new Bundle();
			Map<String,String> map = Network.parseAndDecodeURLArguments(url);
			Iterator <Entry<String, String>> nameValuePairs = map.entrySet().iterator();
			Entry<String,String> nameValuePair;
			while (nameValuePairs.hasNext())
			{
				nameValuePair = nameValuePairs.next();
				if(nameValuePair.getKey().equals("url") == true)
				{
					bundle.putString("url", String.valueOf(nameValuePair.getValue()));
					continue;
				}
				if (nameValuePair.getKey().equals("max_duration") == true)
				{
					bundle.putString("max_duration", String.valueOf(nameValuePair.getValue())); 
					continue;
				}
			}
			bundle.putString("auto_start", String.valueOf(true)); 
			getMainActivity().displayTalkBackFragment(bundle);
			result = true;
		}
		catch (Exception e)
		{
			try { General.Log.w(e.getMessage()); } catch (Exception ex) {};
		}
		return result;
	}

	/**
	 * Stops current playback, then for an audio segment while the app is streaming hides the
	 * player bar and presses the streaming button. After 500 ms all three station codes are set to
	 * the clip's feed code, and podcasts start with fixed "Song" and "Artist" labels while other
	 * types start only if prepareToStartPIN succeeds.
	 */
	private void startAudio(JSONObject clip)
	{
		try { General.Log.v(); } catch (Exception e) {};
		final String feedCode = General.getText(clip, "feed-code");
		final String uniqueID = General.getText(clip, "audio-segment-filename"); 
		final String clipID = General.getText(clip, "clip-id");
		final String audioTypeText = General.getText(clip, "clip-type-text");
		final String image = General.getText(clip, "thumbnail-image");

		stopAudio();

		if (audioTypeText.equals("audio_segment") == true)
		{
			if (getMainActivity().isFragmentStreaming() == true)
			{
				getMainActivity().hideAudioPlayerBarFragment();
				getMainActivity().onStreamingButtonPressed(true);
			}
		}

		// Captured because this inside the Runnable refers to the Runnable, not the fragment.
		final BaseWebViewFragment fragment = this;

		Handler handler = new Handler();
		handler.postDelayed(new Runnable()
		{
			@Override
			public void run()
			{
				LocalModel.setPrimaryStreamingStationCode(feedCode);
				LocalModel.setFeedStationCode(feedCode);
				LocalModel.setFeedMenuStationCode(feedCode);
				if (audioTypeText.equals("podcast") == true)
				{
					getMainActivity().startAudioSegmentPIN(clip,  fragment, null, uniqueID, clipID, "Song", "Artist", image, audioTypeText);
				}
				else
				{
					if (getMainActivity().prepareToStartPIN(fragment, null, uniqueID, clipID, null, audioTypeText) == true)
					{
						LibraryFragment.clipStream(getResources(), getMainActivity(), clip.toString(), clipID, LocalModel.getFeedStationCode(), "", "");
					}
				}
			}
		}, 500);
	}

	private void stopAudio()
	{
		try { General.Log.v(); } catch (Exception e) {};
		if (getMainActivity().isPINStarted())
		{
			getMainActivity().prepareToStopPIN();
		}
	}

	private void seekAudio(String url)
	{
		try { General.Log.v(); } catch (Exception e) {};
		try
		{
			Map<String,String> map = Network.parseAndDecodeURLArguments(url);
			Iterator <Entry<String, String>> nameValuePairs = map.entrySet().iterator();
			Entry<String,String> nameValuePair;
			while (nameValuePairs.hasNext())
			{
				nameValuePair = nameValuePairs.next();
				if(nameValuePair.getKey().equals("duration") == true)
				{
					int duration = Integer.valueOf(nameValuePair.getValue());
					// The duration argument is in seconds: 45 of a 180 s segment gives 25 percent.
					// While the segment length is still 0, 45 / 0f is Infinity and casts to
					// Integer.MAX_VALUE, and 0 / 0f is NaN and casts to 0.
					float percents = ((float) duration / (float) mAudioSegmentDurationSeconds) * 100f;
					getMainActivity().seekAudioService((int) percents);
					break;
				}
			}
		}
		catch (Exception e)
		{
			try { General.Log.w(e.getMessage()); } catch (Exception ex) {};
		}
	}

	@SuppressLint("DefaultLocale")
	private boolean isCustomGooglePlay(String url)
	{
		try { General.Log.v(url); } catch (Exception e) {};
		// Uses contains, so any URL with play.google.com anywhere, even inside a query string,
		// takes this path.
		if (url.toLowerCase().trim().contains("play.google.com") == true)
		{
			return true;
		}
		return false;
	}

	/**
	 * Always returns true so the WebView never loads the store page itself; a missing handler app
	 * shows an error dialog.
	 */
	private boolean loadGooglePlayURL(String url)
	{
		try { General.Log.v(url); } catch (Exception e) {};
		try
		{
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url)); 
			if (intent.resolveActivity(LocalModel.getContext().getPackageManager()) != null) 
			{
				getMainActivity().startActivity(intent);
			}
			else
			{
				throw new Exception(getResources().getString(R.string.error_app_not_available));
			}
		}
		catch (Exception e)
		{
			getMainActivity().onGeneralErrorDialog(getResources().getString(R.string.error_google_play), e.getMessage()); 
		}
		return true;
	}

	@SuppressLint("DefaultLocale")
	private boolean isCustomTwitter(String url)
	{
		try { General.Log.v(url); } catch (Exception e) {};
		if (url.toLowerCase().trim().startsWith("twitter:") == true)
		{
			return true;
		}
		return false;
	}

	private boolean loadTwitterURL(String url, String clipID)
	{
		try { General.Log.v(url); } catch (Exception e) {};
		String twitterURL = null;
		String twitterText = null;
		Map<String,String> map = Network.parseAndDecodeURLArguments(url);
		Iterator <Entry<String, String>> nameValuePairs = map.entrySet().iterator();
		Entry<String,String> nameValuePair;
		while (nameValuePairs.hasNext()) 
		{
			try
			{
				nameValuePair = nameValuePairs.next();
				if (nameValuePair.getKey().equals("message") == true)
				{
					// Only the message argument is used; the intent comes from
					// General.getTwitterIntent, and failures show a dialog and log a failed
					// sharing event.
					twitterText = URLDecoder.decode(nameValuePair.getValue(), "UTF-8").replaceAll("\\s+", " ");
				}
			}
			catch (Exception e)
			{
				try { General.Log.w(e.getMessage()); } catch (Exception ex) {};
			}
		}
		try
		{
			Intent intent = General.getTwitterIntent(twitterText); 
			if (intent.resolveActivity(LocalModel.getContext().getPackageManager()) != null) 
			{
				getMainActivity().startActivity(intent);
			}
			else
			{
				throw new Exception(getResources().getString(R.string.error_app_not_available));
			}
			getMainActivity().sharingEventTwitter(clipID, true, twitterText);
		}
		catch (Exception e)
		{
			getMainActivity().onGeneralErrorDialog(getResources().getString(R.string.error_twitter), e.getMessage()); 
			getMainActivity().sharingEventTwitter(clipID, false, String.format("%s - %s", twitterURL, e.getMessage()));
		}
		return true;
	}

	@SuppressLint("DefaultLocale")
	private boolean isCustomDial(String url)
	{
		try { General.Log.v(url); } catch (Exception e) {};
		if (url.toLowerCase().trim().startsWith("tel:") == true)
		{
			return true;
		}
		return false;
	}

	private boolean loadDialActivity(String url)
	{
		try { General.Log.v(url); } catch (Exception e) {};
		// The whole tel: URL is passed to General.getDialIntent.
		getMainActivity().startActivity(General.getDialIntent(url));
		return true;
	}

	private boolean isCustomNielsenAppSdk(String url)
	{
		try { General.Log.v(url); } catch (Exception e) {};
		if (url.toLowerCase().trim().startsWith("nielsenappsdk:") == true)
		{
			return true;
		}
		return false;
	}

	/**
	 * Does nothing but return true when no AppSdk instance exists. Otherwise it passes the full
	 * URL to userOptOut, closes the page, and shows an opt-in toast for command "0" or an opt-out
	 * toast for "1".
	 */
	private boolean handleNielsenAppSdkURL(String url)
	{
		try { General.Log.v(url); } catch (Exception e) {};
		AppSdk appSdk = LocalModel.getNielsenAppSdk();
		if(appSdk != null)
		{
			appSdk.userOptOut(url);
			String message = Network.parseURLCommand(url);
			if(message != null)
			{
				clearHistory();
				getMainActivity().onBackPressed();
				if (message.equals("0") == true)
				{
					getMainActivity().showToast(getResources().getString(R.string.nielsen_opt_in), true);
				}
				else
				{
					if (message.equals("1") == true)
					{
						getMainActivity().showToast(getResources().getString(R.string.nielsen_opt_out), true);
					}
				}
			}
		}
		return true;
	}

	private boolean isCustomNielsen(String url)
	{
		try { General.Log.v(url); } catch (Exception e) {};
		if (url.toLowerCase().trim().startsWith("nielsen:") == true)
		{
			return true;
		}
		return false;
	}

	private boolean handleNielsenURL(String url)
	{
		try { General.Log.v(url); } catch (Exception e) {};
		String message = Network.parseURLCommand(url);
		// "close" is matched after lowercasing and trimming; any other command is swallowed with
		// no action.
		if((message != null) && (message.toLowerCase().trim().equals("close") == true))
		{
			clearHistory();
			getMainActivity().onBackPressed();
		}
		return true;
	}

	protected boolean loadAudioActivity(String url)
	{
		try { General.Log.v(); } catch (Exception e) {};
		boolean result = false;
		try
		{
			Intent intent = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.parse(url), "audio/*").setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			getMainActivity().startActivity(intent);
			result = true;
		}
		catch (Exception e)
		{
			
		}
		return result;
	}

	protected boolean loadVideoActivity(String url)
	{
		try { General.Log.v(); } catch (Exception e) {};
		boolean result = false;
		try
		{
			Intent intent = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.parse(url), "video/*").setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			getMainActivity().startActivity(intent);
			result = true;
		}
		catch (Exception e)
		{
			
		}
		return result;
	}

	@SuppressLint("NewApi")
	protected boolean loadYouTubeActivity(String url)
	{
		try { General.Log.v(); } catch (Exception e) {};
		boolean result = true;
		try
		{
			// The video id is everything after the first "v=", so .../watch?v=abc&t=5 becomes
			// vnd.youtube:abc&t=5; a URL without "v=" throws, and the false result lets the
			// WebView open it.
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("vnd.youtube:" + url.split("v=")[1])).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1)
			{
				Bundle bundle = ActivityOptions.makeCustomAnimation(getMainActivity(), R.anim.fade_in_anim, R.anim.fade_out_anim).toBundle();
				getMainActivity().startActivity(intent, bundle);
			}
			else
			{
				getMainActivity().startActivity(intent);
			}
		}
		catch (Exception e)
		{
			result = false;
		}
		return result;
	}

	/**
	 * Used for non-http schemes; when an app resolves the intent it starts, and a WebViewFragment
	 * also closes itself. Returns false when nothing resolves, so the WebView tries to load the
	 * URL.
	 */
	private boolean loadExternalActivity(String url)
	{
		try { General.Log.v(); } catch (Exception e) {};
		try
		{
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			if (intent.resolveActivity(LocalModel.getContext().getPackageManager()) != null) 
			{
				startActivity(intent);
				if (this instanceof com.miravo.clip.library.fragment.WebViewFragment)
				{
					getMainActivity().onBackPressed();
				}
				return true;
			}
		}
		catch (Exception e)
		{

		}
		return false;
	}

	@Override
	public boolean onShouldImageBeShown(ImageView imageView)
	{
		try { General.Log.v(); } catch (Exception e) {};
		// Returning false keeps downloaded images out of any ImageView; they are only cached for
		// email attachments.
		return false;
	}

	@Override
	public void onImageCached(Uri uri, Bitmap bitmap)
	{
		try { General.Log.v(); } catch (Exception e) {};
		try
		{
			// Downloads can finish in any order; the email is sent once the URI count reaches
			// mAttachementCount, with the body turned back into styled text and the URI list as
			// EXTRA_STREAM.
			mAttachementUri.add(uri);
			if (mAttachementUri.size() == mAttachementCount)
			{
				Intent intent = General.getEmailIntent(mEmailSubject, null, mEmailTo);
				intent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(mEmailText, null, null)); 
				if (intent.resolveActivity(LocalModel.getContext().getPackageManager()) != null) 
				{
					getMainActivity().startActivity(intent.putExtra(Intent.EXTRA_STREAM, mAttachementUri));
				}
				else
				{
					throw new Exception(getResources().getString(R.string.error_app_not_available));
				}
			}
		}
		catch (Exception e)
		{
			// Any failure falls back to a plain email without attachments; the error dialog
			// appears only when even that cannot be resolved.
			Intent intent = General.getEmailIntent(mEmailSubject, mEmailText, mEmailTo);
			if (intent.resolveActivity(LocalModel.getContext().getPackageManager()) != null) 
			{
				getMainActivity().startActivity(intent);
			}
			else
			{
				getMainActivity().onGeneralErrorDialog(getResources().getString(R.string.error_email), e.getMessage()); 
				getMainActivity().sharingEventEmail(mEmailClipId, false, String.format("%s : %s - %s", mEmailSubject, mEmailText, e.getMessage()));
			}
		}
	}

	private void loadPayload()
	{
		try { General.Log.v(); } catch (Exception e) {};
		// The clip JSON comes from the "item" argument; a parse error leaves mClip null and every
		// clip lookup then works on null.
		Bundle bundle = getArguments();
		String payload = null;
		if (bundle != null)
		{
			payload = bundle.getString("item");
			if (payload != null)
			{
				try
				{
					setClip(new JSONObject(payload));
				}
				catch (Exception e)
				{

				}
			}
		}
	}

	protected JSONObject getClip()
	{
		return mClip;
	}

	protected void setClip(JSONObject clip)
	{
		mClip = clip;
	}

	/**
	 * Runs only while a player is active and this clip's audio-segment-filename equals the
	 * player's unique id; the cell is registered 250 ms later on the calling thread's looper.
	 */
	protected void registerClip()
	{
		try { General.Log.v(); } catch (Exception e) {};
		if (mClip != null)
		{
			if (getMainActivity().isPINStarted() == true)
			{
				final String clipID = General.getText(mClip, "clip-id");
				final String playlistID = General.getText(mClip, "playlist_id");
				final String audioType = General.getText(mClip, "clip-type-text");
				final String uniqueID = General.getText(mClip, "audio-segment-filename");
				final String pinUniqueID = getMainActivity().getPINUniqueID();
				if (!TextUtils.isEmpty(uniqueID) && (!TextUtils.isEmpty(pinUniqueID) && uniqueID.equals(pinUniqueID)))
				{
					final BaseWebViewFragment fragment = this;
					Handler handler = new Handler();
					handler.postDelayed(new Runnable()
					{
						@Override
						public void run()
						{
							getMainActivity().registerPINCell(fragment, null, uniqueID, clipID, playlistID, audioType); 
						}
					}, 250);
				}
			}
		}
	}

	protected String getInitialURL()
	{
		return mInitialURL;
	}

	protected void setInitialURL(String initialURL)
	{
		try { General.Log.v(); } catch (Exception e) {};
		setInitialURL(initialURL, false);
	}

	/**
	 * Central load path also used for javascript: URLs: each call stops location updates, marks
	 * history for clearing on the next real page and resets mClearHistory. trim rewrites cookies
	 * first; a null URL only resets that state.
	 */
	protected void setInitialURL(String initialURL, boolean trim)
	{
		try { General.Log.v(initialURL); } catch (Exception e) {};
		stopListeningForLocationUpdates();
		mWebView.setTag(INITIALIZE_WEBVIEW_HISTORY);
		mClearHistory = false;
		mInitialURL = initialURL;
		if (mInitialURL != null)
		{
			if (trim == true)
			{
				try { General.Log.d(String.format("URL: %s", mInitialURL)); } catch (Exception e) {};
				trimSessionCookies(mInitialURL);
			}
			mWebView.loadUrl(mInitialURL);
		}
	}

	/**
	 * For a shared container: if the WebView is not on the container URL or has not reached
	 * progress 100, the script is queued, and the container URL is loaded when it is not already
	 * showing. Otherwise the script runs at once through setInitialURL.
	 */
	protected void setJavascript(String javascript)
	{
		try { General.Log.v(); } catch (Exception e) {};
		if (LocalModel.webContainerEnabled() == true && this instanceof ClipDetailWebFragment)
		{
			String url = mWebView.getUrl();
			int progress = mWebView.getProgress();
			if ((url.startsWith(LocalModel.getMAMSWebContainerURL()) == false) || (progress < 100))
			{
				setPendingJavascript(javascript);
				if (url.startsWith(LocalModel.getMAMSWebContainerURL()) == false)
				{
					setInitialURL(LocalModel.getMAMSWebContainerURL());
				}
				return;
			}
		}
		setInitialURL(javascript);
	}

	protected void setPendingJavascript(String javascript)
	{
		try { General.Log.v(); } catch (Exception e) {};
		mPendingJavascript = javascript;
	}

	/**
	 * Cleared right after it is sent so a later page finish does not run the same script twice.
	 */
	private void loadPendingJavascript()
	{
		try { General.Log.v(); } catch (Exception e) {};
		if (LocalModel.webContainerEnabled() == true && this instanceof ClipDetailWebFragment)
		{
			if (mPendingJavascript != null)
			{
				setInitialURL(mPendingJavascript);
				setPendingJavascript(null);
			}
		}
	}

	/**
	 * Returns true when the back press was absorbed here, by leaving full-screen video or stepping
	 * back in history, and false when the caller should handle it. In a shared container, backing
	 * out of the container page clears the clip by script, and an empty history reloads the
	 * container instead of loading about:blank.
	 */
	protected boolean goBack()
	{
		try { General.Log.v(); } catch (Exception e) {};
		boolean result = true;
		if (mVideoViewContainer != null)
		{
			if (mVideoView != null)
			{
				stopFullScreenVideoPlayback();
				return result;
			}
			else
			{
				mVideoViewContainer.setVisibility(View.GONE);
			}
		}
		mWebView.stopLoading();
		if ((mClearHistory == false) && (mWebView.canGoBack() == true))
		{
			if (LocalModel.webContainerEnabled() == true && this instanceof ClipDetailWebFragment && mWebView.getUrl().startsWith(LocalModel.getMAMSWebContainerURL()))
			{
				setInitialURL(JAVASCRIPT_CLEAR_CLIP);
				result = false;
				return result;
			}
			else
			{
				mWebView.goBack();
			}
		}
		else
		{
			if (LocalModel.webContainerEnabled() == true && this instanceof ClipDetailWebFragment)
			{
				setInitialURL(LocalModel.getMAMSWebContainerURL());
				result = false;
				return result;
			}
			else
			{
				mWebView.loadUrl("about:blank");
				result = false;
			}
		}
		return result;
	}

	/**
	 * Only raises the flag read by goBack; returns true so handlers can return it directly.
	 */
	protected boolean clearHistory()
	{
		try { General.Log.v(); } catch (Exception e) {};
		mClearHistory = true;
		return true;
	}

	/**
	 * Saves the mobile_user_email pair from the URL's cookies, exactly as split, including any
	 * space after the semicolon. Then, if a saved pair exists, all cookies are removed and only
	 * that pair is set for the URL: "a=1; mobile_user_email=x" leaves just " mobile_user_email=x".
	 * The URL is returned unchanged.
	 */
	private String trimSessionCookies(String url)
	{
		try { General.Log.v(); } catch (Exception e) {};
		CookieManager cookieManager = CookieManager.getInstance();
		try
		{
			if (cookieManager.getCookie(url) != null)
			{
				String[] cookies = cookieManager.getCookie(url).split(";");
				for (String cookie: cookies)
				{
					if (cookie.split("=")[0].trim().equals(USERNAME_COOKIE) == true)
					{
						LocalModel.setSharedPreference(USERNAME_COOKIE, cookie);
						break;
					}
				}
			}
		}
		catch (Exception e)
		{

		}
		String session = LocalModel.getSharedPreference(USERNAME_COOKIE, null);
		if (session != null)
		{
			cookieManager.removeAllCookie();
			cookieManager.setCookie(url, session);
		}
		return url;
	}

	/**
	 * Restores the activity's content, stops and drops the VideoView and container, and tells the
	 * WebChromeClient callback the view is hidden; the action bar and portrait lock are restored
	 * even if those steps throw.
	 */
	private void stopFullScreenVideoPlayback() 
	{
		try { General.Log.v(); } catch (Exception e) {};
		try 
		{
			getMainActivity().restoreContentView();
			if (mVideoViewContainer != null)
			{
				if (mVideoView != null)
				{
					mVideoViewContainer.removeView(mVideoView);
					mVideoView.stopPlayback();
					mVideoView = null;
				}
				mVideoViewContainer.setVisibility(View.GONE);
				mVideoViewContainer = null;
			}
			if (mCustomViewCallback != null)
			{
				mCustomViewCallback.onCustomViewHidden();
				mCustomViewCallback = null;
			}
		} 
		catch (Exception e) 
		{
			try { General.Log.w(e.getMessage()); } catch (Exception ex) {};
		}
		getActionbar().show();
		getMainActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	}

	/**
	 * Replaces the activity's content with the custom view container. The chrome client serves as
	 * the completion listener; on an error with a known source the video goes to an external
	 * player, and returning false lets the MediaPlayer call the completion listener, which leaves
	 * full screen.
	 */
	@SuppressLint("InlinedApi")
	private void startFullScreenVideoPlayback(final WebChromeClient client) 
	{
		try { General.Log.v(); } catch (Exception e) {};
		try
		{
			if (mVideoViewContainer != null)
			{
				getMainActivity().setContentView(mVideoViewContainer);
				mVideoViewContainer.setVisibility(View.VISIBLE);
				if (mVideoView != null)
				{ 
					mVideoView.setOnCompletionListener((MediaPlayer.OnCompletionListener) client);
					mVideoView.setOnErrorListener(new MediaPlayer.OnErrorListener()
					{
						@Override
						public boolean onError(MediaPlayer mp, int what, int extra)
						{
							if ((mVideoSource != null) && (mVideoSource.length() > 0))
							{
								return loadVideoActivity(mVideoSource);
							}
							return false;
						}
					});
					mVideoView.requestFocus();
					mVideoView.start(); 
				}
			}
		}
		catch (Exception e)
		{
			try { General.Log.w(e.getMessage()); } catch (Exception ex) {};
		}
		getActionbar().hide();
		getMainActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
	}

	protected void setProgressMessage(String message)
	{
		try { General.Log.v(); } catch (Exception e) {};
		mProgressMessage.setText(message);
	}

	/**
	 * Hiding also calls removeMessages(0) on mProgressBarHandler when it exists; the bar itself is
	 * untouched if the layout lacked one.
	 */
	protected void setProgressBarVisibility(int visibility)
	{
		try { General.Log.v(); } catch (Exception e) {};
		if (mProgressBar != null) 
		{
			if ((mProgressBarHandler != null) && (visibility != View.VISIBLE))
			{
				mProgressBarHandler.removeMessages(0);
			}
			mProgressBar.setVisibility(visibility);
		}	
	}

	protected void EnableProgressIndicator()
	{
		try { General.Log.v(); } catch (Exception e) {};
		if (mProgressBar != null)
		{
			EnableProgressIndicator(0);
		}
	}

	/**
	 * A delay of 0 shows the bar at once. A non-zero delay posts one reveal only when no handler
	 * exists yet, and the reveal is skipped if DisableProgressIndicator nulls the handler first.
	 * The message label appears only when it has text.
	 */
	protected void EnableProgressIndicator(long delay)
	{
		try { General.Log.v(); } catch (Exception e) {};
		if (mProgressBar != null) 
		{
			if (delay == 0)
			{
				mProgressBar.setVisibility(View.VISIBLE);
			}	
			else
			{
				if (mProgressBarHandler == null)
				{
					mProgressBarHandler = new Handler();
					mProgressBarHandler.postDelayed(new Runnable()
					{
						@Override
						public void run()
						{
							try { General.Log.v(); } catch (Exception e) {};
							if (mProgressBarHandler != null)
							{
								mProgressBar.setVisibility(View.VISIBLE);
							}
						}
					}, delay); 
				}
			}	
		}
		if (mProgressMessage != null)
		{
			if ((mProgressMessage.getText() != null) && (mProgressMessage.getText().length() > 0))
			{
				mProgressMessage.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * Nulling mProgressBarHandler here lets the next delayed EnableProgressIndicator call create a
	 * new one.
	 */
	protected void DisableProgressIndicator()
	{
		try { General.Log.v(); } catch (Exception e) {};
		if (mProgressBar != null) 
		{
			if (mProgressBarHandler != null)
			{
				mProgressBarHandler.removeMessages(0);
				mProgressBarHandler = null;
			}
			mProgressBar.setVisibility(View.INVISIBLE);
		}	
		if (mProgressMessage != null)
		{
			mProgressMessage.setVisibility(View.INVISIBLE);
		}
	}

	@Override
	public void onFadeViewInEnd(View view)
	{
		try { General.Log.v(); } catch (Exception e) {};
		// Also called directly from onPageFinished after the first real page loads.
		mWebView.setVisibility(View.VISIBLE);
	}

	@Override
	public void onFadeViewOutEnd(View view)
	{
		try { General.Log.v(); } catch (Exception e) {};
	}

	/**
	 * Acts only for the clip whose audio-segment-filename matches. Milliseconds are cut to whole
	 * seconds, so 183500 total and 61900 elapsed push audioProgress(id, 61, 183), and a total of 0
	 * keeps the last known duration.
	 */
	@Override
	public void setAudioProgress(String uniqueID, String elapsedTime, int totalDurationMilliseconds, int elapsedDurationMilliseconds, String remainingTime)
	{
		try { General.Log.v(); } catch (Exception e) {};		
		if (!TextUtils.isEmpty(uniqueID) && mClip != null)
		{
			String clipUiqueID = General.getText(mClip, "audio-segment-filename");
			if (!TextUtils.isEmpty(clipUiqueID) && clipUiqueID.equals(uniqueID))
			{
				if (totalDurationMilliseconds > 0)
				{
					try
					{
						mAudioSegmentDurationSeconds = totalDurationMilliseconds / 1000;
					}
					catch (Exception e)
					{
						mAudioSegmentDurationSeconds = 0;
					}
				}
				int elapsedSeconds = (elapsedDurationMilliseconds / 1000);
				String javascript = String.format(JAVASCRIPT_AUDIO_PROGRESS, uniqueID, elapsedSeconds, mAudioSegmentDurationSeconds);
				setInitialURL(javascript);
			}
		}
	}

	/**
	 * When the player reports stopped or done for the same unique id as this clip, the page is
	 * told through audioEnd.
	 */
	@Override
	protected void onAppPreferencesChanged(String key, String value)
	{
		try { General.Log.v(); } catch (Exception e) {};
		if (key.equals("com.miravo.audio.library.service.AudioPlayerService.ACTION_PLAYER_MODE") == true)
		{
			if ((value != null) && (value.equals("com.miravo.audio.library.service.AudioPlayerService.PLAYER_MODE_STOPPED") || 
					value.equals("com.miravo.audio.library.service.AudioPlayerService.PLAYER_MODE_DONE")))
			{
				String uniqueID = General.getText(mClip, "audio-segment-filename");
				String pinUniqueID = getMainActivity().getPINUniqueID();
				if (!TextUtils.isEmpty(uniqueID) && (!TextUtils.isEmpty(pinUniqueID) && uniqueID.equals(pinUniqueID)))
				{
					String javascript = String.format(JAVASCRIPT_AUDIO_END, uniqueID);
					setInitialURL(javascript);
				}
			}
		}
	}

	/**
	 * On success, with a clip id, a loading message appears and the photo target is checked before
	 * the video target. A true result from postPhoto or postVideo means an upload has started and
	 * the progress indicator stays until onCapture. Cancel, failure or an unsupported file makes
	 * the page run mediaCancel and hides the indicator; exceptions are ignored.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent resultData) 
	{
		try { General.Log.v(); } catch (Exception e) {};
		try
		{
			if (requestCode == FILE_CHOOSER_RESULT_CODE)
			{
				if (resultCode == getMainActivity().RESULT_OK) 
				{
					setProgressMessage(getResources().getString(R.string.loading_media)); 
					EnableProgressIndicator(0);
					if (mClipID != null)
					{
						if (mCapturePhotoURL != null)
						{
							if (postPhoto(resultData) == true)
							{
								return;
							}
						}
						else
						{
							if (mCaptureVideoURL != null)
							{
								if (postVideo(resultData) == true)
								{
									return;
								}
							}
						}
					}
				}
				mWebView.loadUrl("javascript:Clip.html5.mediaCancel();"); 
				DisableProgressIndicator();
			}
		}
		catch (Exception e)
		{

		}
	}

	/**
	 * Result data without a URI is taken as a camera capture at <photo cache>/<clip-id>.jpeg, the
	 * file set as EXTRA_OUTPUT. A gallery pick is resolved to a file path by API level, and only
	 * image/jpeg or image/png is uploaded; image/gif, for example, shows a warning and returns
	 * false.
	 */
	private boolean postPhoto(Intent resultData)
	{
		try { General.Log.v(); } catch (Exception e) {};
		boolean result = true;
		Uri uri = null;
		try
		{
			uri = resultData.getData();
			if (uri == null)
			{
				resultData = null;
			}
		}
		catch (Exception e)
		{
			resultData = null;
		}
		String attachement;
		String mime;
		if (resultData == null) 
		{
			attachement = String.format("%s/%s.jpeg", LocalModel.getPrivatePhotoCacheDirectory(LocalModel.getContext()).getAbsolutePath(), mClipID);
			mime = "image/jpeg";
		}
		else
		{
			if (Build.VERSION.SDK_INT < 19)
			{
				attachement = getRealPathFromURIOlder(getMainActivity(), uri);
			}
			else
			{
				attachement = getRealPathFromURINewer(getMainActivity(), uri);
			}
			mime = getMainActivity().getContentResolver().getType(uri);
		}
		if ((attachement != null) && (mime != null) && (mime.startsWith("image/") && (mime.endsWith("/jpeg") || mime.endsWith("/png"))))
		{
			(new CaptureMediaAdapter(this)).postPhoto(mCapturePhotoURL, attachement, mime, mClipID);
		}
		else
		{
			getMainActivity().generalWarning(getResources().getString(R.string.general_warning_media_uploaded_image_unsupported_error_title), getResources().getString(R.string.general_warning_media_uploaded_image_unsupported_error_message)); 
			result = false;
		}
		return result;
	}

	private boolean postVideo(Intent resultData)
	{
		try { General.Log.v(); } catch (Exception e) {};
		boolean result = true;
		Uri uri = null;
		try
		{
			uri = resultData.getData();
			if (uri == null)
			{
				resultData = null;
			}
		}
		catch (Exception e)
		{
			resultData = null;
		}
		String attachement;
		String mime;
		if (resultData == null) 
		{
			// With no URI, as after a camera capture, the file is assumed to be <video
			// cache>/<clip-id>.mp4, the EXTRA_OUTPUT path set in captureVideo.
			attachement = String.format("%s/%s.mp4", LocalModel.getPrivateVideoCacheDirectory(LocalModel.getContext()).getAbsolutePath(), mClipID);
			mime = "video/mp4";
		}
		else
		{
			if (Build.VERSION.SDK_INT < 19)
			{
				attachement = getRealPathFromURIOlder(getMainActivity(), uri);
			}
			else
			{
				attachement = getRealPathFromURINewer(getMainActivity(), uri);
			}
			mime = getMainActivity().getContentResolver().getType(uri);
		}
		// Only video/mpeg and video/mp4 are uploaded; video/3gpp, for example, gets the
		// unsupported warning and returns false.
		if ((attachement != null) && (mime != null) && (mime.startsWith("video/") && (mime.endsWith("/mpeg") || mime.endsWith("/mp4"))))
		{

			(new CaptureMediaAdapter(this)).postVideo(mCaptureVideoURL, attachement, mime, mClipID);
		}
		else
		{
			getMainActivity().generalWarning(getResources().getString(R.string.general_warning_media_uploaded_video_unsupported_error_title), getResources().getString(R.string.general_warning_media_uploaded_video_unsupported_error_message)); 
			result = false;
		}
		return result;
	}

	/**
	 * CursorLoader.loadInBackground runs the query on the calling thread; the _data column of the
	 * first row is returned, and any failure returns null.
	 */
	public static String getRealPathFromURIOlder(Context context, Uri contentUri) 
	{
		try { General.Log.v(); } catch (Exception e) {};
		String result = null;
		try
		{
			String[] proj = { MediaStore.Images.Media.DATA };
			CursorLoader loader = new CursorLoader(context, contentUri, proj, null, null, null);
			Cursor cursor = loader.loadInBackground();
			int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
			if (cursor.moveToFirst()) 
			{
				result = cursor.getString(column_index);
			}
		}
		catch (Exception e)
		{

		}
		return result;
	}
	
	@SuppressLint("NewApi")
	public static String getRealPathFromURINewer(Context context, Uri contentUri)
	{ 
		try { General.Log.v(); } catch (Exception e) {};
		String result = null;
		try
		{
			// Document ids look like "type:id", so "image:1234" becomes "1234", which is looked up
			// by _ID in external images; a URI that is not a document throws and falls back to
			// getRealPathFromURIOlder.
			String wholeID = DocumentsContract.getDocumentId(contentUri);
			String id = wholeID.split(":")[1];
			String[] column = { MediaStore.Images.Media.DATA };     
			String sel = MediaStore.Images.Media._ID + "=?";
			Cursor cursor = context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, column, sel, new String[]{ id }, null);
			String filePath = null;
			int columnIndex = cursor.getColumnIndex(column[0]);
			if (cursor.moveToFirst())
			{
				filePath = cursor.getString(columnIndex);
			}
			cursor.close();
			result = filePath;
		}
		catch (Exception e)
		{
			result = getRealPathFromURIOlder(context, contentUri);
		}
		return result;
	}	

	/**
	 * Upload callback: a null clip id or a failed result tells the page mediaUploadError ('-1' for
	 * a null id) and shows an error warning; success tells it mediaUpload and shows a success
	 * warning. The finally block hides the progress indicator on every path, the early return
	 * included.
	 */
	@Override
	public void onCapture(String clipID, String message, Boolean result)
	{
		try { General.Log.v(); } catch (Exception e) {};
		try
		{
			if (clipID == null)
			{
				mWebView.loadUrl("javascript:Clip.html5.mediaUploadError('-1');"); 
			}
			else
			{
				if (result == true)
				{
					mWebView.loadUrl(String.format("javascript:Clip.html5.mediaUpload('%s');", clipID)); 
					getMainActivity().generalWarning(getResources().getString(R.string.general_warning_media_uploaded_title), getResources().getString(R.string.general_warning_media_uploaded_message));
					return; 
				}
				mWebView.loadUrl(String.format("javascript:Clip.html5.mediaUploadError('%s');", clipID)); 
			}
			getMainActivity().generalWarning(getResources().getString(R.string.general_warning_media_uploaded_error_title), getResources().getString(R.string.general_warning_media_uploaded_error_message)); 
		}
		finally
		{
			DisableProgressIndicator();
		}
	}

	@Override
	public void onException(Exception e)
	{
		try { General.Log.v(); } catch (Exception ex) {};
	}

	/**
	 * Rechecks connectivity after 5000 ms and reloads mInitialURL directly with loadUrl, so the
	 * history tag and location state stay untouched.
	 */
	@Override
	protected void onNetworkAvailable()
	{
		try { General.Log.v(); } catch (Exception e) {};
		Handler handler = new Handler();
		handler.postDelayed(new Runnable()
		{
			@Override
			public void run()
			{
				try { General.Log.v(); } catch (Exception e) {};
				if (LocalModel.isNetworkAvailable() == true)
				{
					getMainActivity().onDismissDialog();
					mWebView.loadUrl(mInitialURL);
				}
			}
		}, 5000);
	}

	@Override
	protected void onNetworkUnvailable()
	{

	}

	private class ClipWebViewClient extends WebViewClient 
	{
		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
		{
			// Stops loading, marks history cleared so goBack will not step back into the failed
			// page, blanks the view and offers retry, which reloads mInitialURL, or cancel, which
			// goes back.
			super.onReceivedError(view, errorCode, description, failingUrl);
			try { General.Log.e(); } catch (Exception e) {};
			mWebView.stopLoading();
			clearHistory();
			mWebView.loadUrl("about:blank");
			getMainActivity().onGeneralDialog(false, null, getResources().getString(R.string.general_error_title), getResources().getString(R.string.general_service_error_message), null, getResources().getString(R.string.action_try_again), true, true, new View.OnClickListener()
			{
				@Override
				public void onClick(View view)
				{
					try { General.Log.v(); } catch (Exception e) {};
					mWebView.loadUrl(mInitialURL);
				}
			}, getResources().getString(R.string.action_cancel), new View.OnClickListener()
			{
				@Override
				public void onClick(View view)
				{
					try { General.Log.v(); } catch (Exception e) {};
					getMainActivity().onBackPressed();
				}
			});
		}

		@Override
		public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) 
		{
			try { General.Log.w(); } catch (Exception e) {};
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url)
		{
			try { General.Log.v(url); } catch (Exception e) {};
			String clipId = General.getText(mClip, "clip-id"); 
			if (isCustomURL(url) == true)
			{
				return loadCustomURL(url, mClip);
			}
			else
			{
				if (isCustomGooglePlay(url) == true)
				{
					return loadGooglePlayURL(url);
				}
				else
				{
					if (isCustomTwitter(url) == true)
					{
						return loadTwitterURL(url, clipId);
					}
					else
					{
						if (isCustomDial(url) == true)
						{
							return loadDialActivity(url);
						}
						else
						{
							if (isCustomNielsenAppSdk(url) == true)
							{
								return handleNielsenAppSdkURL(url);
							}
							else
							{
								if (isCustomNielsen(url) == true)
								{
									return handleNielsenURL(url);
								}
								else
								{
									if (url.endsWith(".mp3") == true)
									{
										return loadAudioActivity(url);
									}
									else
									{
										if ((url.endsWith(".mp4") == true) || (url.endsWith(".3gp") == true))
										{
											return loadVideoActivity(url);
										}
										else
										{
											if (url.contains(".youtube.com/watch") == true)
											{
												return loadYouTubeActivity(url);
											}
											else
											{
												if (!url.startsWith("http"))
												{
													return loadExternalActivity(url);
												}
												else
												{
													return super.shouldOverrideUrlLoading(view, url);
												}
											}
										}	
									}	
								}
							}
						}
					}
				}
			}
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) 
		{
			super.onPageStarted(view, url, favicon);
			try { General.Log.v(url); } catch (Exception e) {};
			// Shows the progress bar without delay for every page start; onPageFinished hides it.
			EnableProgressIndicator(0);
		}

		@Override
		public void onPageFinished(WebView view, String url) 
		{
			super.onPageFinished(view, url);
			try { General.Log.v(url); } catch (Exception e) {};
			// When mSSLErrorReceived is set, the flag is cleared and the initial URL is reloaded
			// in place of the normal finish handling.
			if (mSSLErrorReceived == true)
			{
				mSSLErrorReceived = ! mSSLErrorReceived;
				mWebView.loadUrl(mInitialURL);
			}
			else
			{
				if (mWebView.getTag().equals(INITIALIZE_WEBVIEW_HISTORY) == true)
				{
					// A blank page only makes the WebView visible and keeps the tag, so the next
					// real page still clears history. A real page clears history so back cannot
					// reach pages from before it, marks history initialized and clears the
					// progress message.
					if (url.equals("about:blank") == true)
					{
						mWebView.setVisibility(View.VISIBLE);
					}
					else
					{
						mWebView.clearHistory();
						mWebView.setTag(WEBVIEW_HISTORY_INITIALIZED);
						setProgressMessage(""); 
						onFadeViewInEnd(mWebView);
					}
				}
				// Runs any script queued by setJavascript now that the container page has
				// finished.
				loadPendingJavascript();
				DisableProgressIndicator();
			}
		}
	}

	/**
	 * Also the completion listener for the full-screen VideoView, so it can leave full screen when
	 * playback ends.
	 */
	private class ClipWebChromeViewClient extends WebChromeClient implements MediaPlayer.OnCompletionListener 
	{
		@Override
		public boolean onConsoleMessage(ConsoleMessage message)
		{
			try { General.Log.v(message.message()); } catch (Exception e) {};
			return super.onConsoleMessage(message);
		}

		@Override
		public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback)
		{
			try { General.Log.v(); } catch (Exception e) {};
			// ask the user before the page gets the location
			getMainActivity().onGeneralDialog(false, getResources().getString(R.string.icon_location), getResources().getString(R.string.action_menu_location), String.format("%s would like to use your location.", origin), null, getResources().getString(R.string.action_ok), true, true, new View.OnClickListener()
			{
				@Override
				public void onClick(View view)
				{
					// Grants with retain set to false, so the permission is not remembered and the
					// prompt can return for the same origin.
					callback.invoke(origin, true, false);
				}
			}, getResources().getString(R.string.action_cancel), new View.OnClickListener()
			{
				@Override
				public void onClick(View view)
				{
					callback.invoke(origin, false, false);
				}
			});
		}

		@Override
		public void onShowCustomView(View view, CustomViewCallback callback)
		{
			try { General.Log.v(); } catch (Exception e) {};
			try 
			{    
				// Only FrameLayout custom views are handled. A focused VideoView child is used
				// directly; otherwise a new VideoView is built from the URI found by reflection,
				// and when none is found the container is still shown without video.
				if (view instanceof FrameLayout)
				{
					mCustomViewCallback = callback; 
					mVideoViewContainer = (FrameLayout) view;
					if (mVideoViewContainer.getFocusedChild() instanceof VideoView) 
					{ 
						mVideoView = (VideoView) mVideoViewContainer.getFocusedChild(); 
					} 
					else
					{
						Uri videoUri = fetchURIFromHTML5VideoFullScreen(view);
						if (videoUri != null)
						{
							mVideoView = new VideoView(getMainActivity());
							mVideoView.setVideoURI(videoUri);
						}
					}
					startFullScreenVideoPlayback(this);
				}
			} 
			catch (Exception e) 
			{
				try { General.Log.v(e.getMessage()); } catch (Exception ex) {};
			}
		}

		@Override
		public void onHideCustomView()
		{
			try { General.Log.v(); } catch (Exception e) {};
			stopFullScreenVideoPlayback();
		}

		@Override
		public void onCompletion(MediaPlayer mp)
		{
			try { General.Log.v(); } catch (Exception e) {};
			if (mp != null)
			{
				try
				{
					// Stop can throw on a player in the wrong state; that is ignored so leaving
					// full screen still happens.
					mp.stop();
				}
				catch (Exception e)
				{

				}
			}
			stopFullScreenVideoPlayback();
		}

		// Reads the video URI out of the platform's internal full-screen video view by reflection
		private Uri fetchURIFromHTML5VideoFullScreen(View view)
		{
			try { General.Log.v(); } catch (Exception e) {};
			Uri videoUri = null;
			try
			{
				Class<?> clazz = Class.forName("android.webkit.HTML5VideoFullScreen$VideoSurfaceView"); 
				Field outer = clazz.getDeclaredField("this$0");
				outer.setAccessible(true);
				Object outerInstance = outer.get(((FrameLayout) view).getFocusedChild()); 
				// The mUri field is read from the superclass of the outer object's type; if the
				// class or either field is absent, the lookup throws and null is returned.
				Field uri = outer.getType().getSuperclass().getDeclaredField("mUri");
				uri.setAccessible(true);
				videoUri = (Uri) uri.get(outerInstance);
			}
			catch (Exception e)
			{
				try { General.Log.w(e.getMessage()); } catch (Exception ex) {};
			}
			return videoUri;
		}
	}
}
