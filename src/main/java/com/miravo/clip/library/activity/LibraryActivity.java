/*
 * Drives startup, location, push registration and analytics for the activities that extend this
 * abstract class. onCreate reuses or fetches the MAMS application settings, then the
 * favorite-station feed, and then calls initializeState. On its first run, initializeState either
 * signs in through the configuration query or calls onConfig directly, and it ends by handing off
 * to the subclass through onInitializeState. The static flags mGetConfig, mInitializeState,
 * mInitialized and mAppHasFocus are shared by every instance in the process, so resetState or an
 * earlier activity changes what the next startup does. Location code reads cached fixes or listens
 * for a fresh one, stores coordinates in shared preferences, broadcasts them and asks a service
 * for the city. Most event methods build a small JSON body and post it to a path on the events
 * host, and every logging call sits in an empty catch so a logging exception does not stop the
 * caller.
 */
package com.miravo.clip.library.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.res.Resources;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.AudioManager;
import android.net.http.SslError;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Base64;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.TextView;

import com.miravo.clip.library.R;
import com.miravo.clip.library.fragment.LibraryFragment;
import com.miravo.clip.library.receiver.AutoStartNotifyReceiver;
import com.miravo.clip.library.utility.ArtistListStopReason;
import com.miravo.clip.library.utility.AudioStartReason;
import com.miravo.clip.library.utility.AudioStopReason;
import com.miravo.clip.library.utility.StationFeedStartSource;
import com.miravo.library.Iadapter.IFavoritesModelGetFindableCallback;
import com.miravo.library.Iadapter.IFeedModelCallback;
import com.miravo.library.Iadapter.ILocationModelResolveLocationCallback;
import com.miravo.library.Iadapter.IMAMSModelCallback;
import com.miravo.library.Iadapter.IPlayServicesModelCallback;
import com.miravo.library.Iadapter.ISessionModelCallback;
import com.miravo.library.LocalModel;
import com.miravo.library.adapter.EventModelAdapter;
import com.miravo.library.adapter.FavoritesModelGetAdapter;
import com.miravo.library.adapter.FeedModelAdapter;
import com.miravo.library.adapter.LocationModelAdapter;
import com.miravo.library.adapter.MAMSModelAdapter;
import com.miravo.library.adapter.PlayServiceModelAdapter;
import com.miravo.library.adapter.SessionModelAdapter;
import com.miravo.library.adapter.SharingEventModelAdapter;
import com.miravo.library.utility.General;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.localytics.android.Localytics;
import com.newrelic.agent.android.NewRelic;

import java.net.URLEncoder;
import java.security.MessageDigest;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the callback interfaces of the model adapters it creates, and passes this activity as
 * the callback when it builds them, so network results come back to the on... methods below.
 */
public abstract class LibraryActivity extends DialogActivity
	implements AudioManager.OnAudioFocusChangeListener, IMAMSModelCallback, IFavoritesModelGetFindableCallback, IFeedModelCallback, ILocationModelResolveLocationCallback, IPlayServicesModelCallback, ISessionModelCallback
{
	/**
	 * Values sent in the reason field of stream, radio, song and podcast events; the switches in
	 * those methods map AudioStartReason and AudioStopReason cases onto these strings.
	 */
	public static final String START_REASON_USER = "USER START";
	public static final String START_REASON_ALARM = "ALARM";
	public static final String STOP_REASON_USER = "USER STOP";
	public static final String STOP_REASON_EXIT = "EXIT";
	public static final String STOP_REASON_PREEMPT = "PRE-EMPTED";
	public static final String STOP_REASON_ENDED = "ENDED";
	public static final String STOP_REASON_FAILURE = "FAILURE";
	/**
	 * Values sent in the source field of the station feed start event, chosen by the switch in
	 * eventStationFeedStart.
	 */
	public static final String STATION_FEED_START_SOURCE_FAVORITE = "FAVORITE";
	public static final String STATION_FEED_START_SOURCE_FEED = "FEED";
	public static final String STATION_FEED_START_SOURCE_ARTIST_BAR = "ARTIST BAR";
	public static final String STATION_FEED_START_SOURCE_MORE_STATIONS = "MORE STATIONS";
	public static final String STATION_FEED_START_SOURCE_URL = "URL";
	public static final String STATION_FEED_START_SOURCE_URL_LOOK = "LOOK";
	public static final String STATION_FEED_START_SOURCE_URL_LISTEN_NOW_PLAYING= "LISTEN_NOW_PLAYING";
	public static final String STATION_FEED_START_SOURCE_URL_LISTEN_LOCAL = "LISTEN_LOCAL";
	public static final String STATION_FEED_START_SOURCE_URL_LISTEN_TOP_STATIONS = "LISTEN_TOP_STATIONS";
	public static final String STATION_FEED_START_SOURCE_URL_SIMILAR_ARTISTS = "SIMILAR_ARTISTS";
	public static final String STATION_FEED_START_SOURCE_IDENTIFY_STATION = "IDENTIFY STATION";
	/**
	 * Reason values for the artist list stop event; the EXIT value equals STOP_REASON_EXIT, which
	 * eventArtistListStop uses as its default.
	 */
	public static final String ARTIST_LIST_STOP_REASON_OPEN_FEED = "OPEN FEED";
	public static final String ARTIST_LIST_STOP_REASON_EXIT = "EXIT";
    /**
     * Set from onCreate's argument, cleared by getConfig and set again by resetState; being
     * static, it carries over to the next activity created in the process.
     */
    private static boolean mGetConfig = false;  //On "first call": Should the configuration API be called. Otherwise, assume settings are already present.
    private static boolean mInitializeState = false; //On "first call": Should this application initialize its state? This flag defaults to False to prevent all applications from initializing their states.
	/**
	 * Set true by the first initializeState call and by onMAMSApplicationException and
	 * onFeedException; once true, initializeState skips configuration and only runs
	 * onInitializeState. Only resetState clears it.
	 */
	private static boolean mInitialized = false; //Can (or has) this application be initialized?
    /**
     * Set by eventAppStartFocus and cleared by eventAppStopFocus, so at most one focus stop event
     * is posted per focus start.
     */
    private static boolean mAppHasFocus = false; //Does this application have focus?
    private static TextView mLocationCoordinates = null;
    /**
     * Position found by the last getSelectedLocationPosition call, recorded before its wrap to
     * zero, so it can equal the list size; -1 until that method first runs.
     */
    private static int lastLocationListPosition = -1;
    /**
     * Callback for onGeneralEditTextDialog: onEditText receives the field's trimmed text when OK
     * is tapped, and onCancelEditText runs when Cancel is tapped.
     */
    public interface IGeneralEditTextDialogCallback
    {
        public void onEditText(String text);
        public void onCancelEditText();
    }
	/**
	 * Created once in onCreate; if creation failed it stays null, and the acquire and release
	 * methods then catch the resulting NullPointerException and only log it.
	 */
	private PowerManager.WakeLock mWakeLock;
	/**
	 * Holds the one edit-text dialog this activity shows; a new request dismisses a showing one
	 * before building its own.
	 */
	private AlertDialog mGeneralEditTextDialog;

    /**
     * Subclasses call this instead of the one-argument onCreate; getConfig decides whether the
     * first initializeState signs in through the configuration query or treats the settings as
     * already present.
     */
    protected void onCreate(Bundle savedInstanceState, boolean getConfig)
    {
        super.onCreate(savedInstanceState);
        try
        {
            General.Log.v();
        }
        catch (Exception exception)
        {
        }
        LocalModel.initializeNielsenAppSdk();
        // Location is only requested for portal apps or when the FM radio feature is on;
        // onWindowFocusChanged applies the same test.
        if((LocalModel.getIsPortalApp() == true) || (LocalModel.getMAMSIsFMRadioSupportedFeature() == true))
        {
            requestLocationUpdate();
        }
        try
        {
            // The agent starts only when this string resource is non-empty; a missing resource
            // throws NotFoundException, which is logged as a warning, and startup continues.
            String newRelicAppKey = LocalModel.getContext().getResources().getString(R.string.newRelicAppKey);
            if((newRelicAppKey != null) && (newRelicAppKey.length() > 0))
            {
                NewRelic.withApplicationToken(newRelicAppKey).start(getApplication());
            }
        }
        catch (Resources.NotFoundException resourceNotFound)
        {
            try
            {
                General.Log.w(resourceNotFound.getMessage());
            }
            catch (Exception exception)
            {
            }
        }
		try
		{
			// SCREEN_DIM_WAKE_LOCK with ACQUIRE_CAUSES_WAKEUP turns the screen on, dimmed, when
			// the lock is acquired; the tag is the concrete subclass's class name.
			PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
			mWakeLock = powerManager.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, this.getClass().getName());
		}
		catch(Exception exception)
		{
			try
			{
				General.Log.w(exception.getMessage());
			}
			catch (Exception e2)
			{
			}
		}
        // The flag must be stored before processMAMSApplication, because that call can reach
        // initializeState, which reads it.
        mGetConfig = getConfig;
        processMAMSApplication();
        // Syncs the auto-start receiver's enabled state with the saved alarm setting every time an
        // activity is created.
        registerAutoStartReceiver();
    }

    /**
     * Runs the one-time configuration step on the first call and onInitializeState on later calls.
     * Example: a first call with mGetConfig true sets mInitialized and calls getConfig to sign in;
     * a later call with true goes straight to onInitializeState; a later call with false does
     * nothing.
     */
    private void initializeState(boolean initializeState)
    {
        try
        {
            General.Log.v();
        }
        catch (Exception exception)
        {
        }
        // Kept in the static flag because onConfig, which may run later when a network result
        // arrives, reads it to decide whether to call onInitializeState.
        mInitializeState = initializeState;
        if(mInitialized == false) //If this application can be initialized...
        {
            mInitialized = (mInitialized == false)?true:false; //... mark that it has been initialized...
            if(mGetConfig == true) //... Should the configuration API be called?
            {
                getConfig();
            }
            else  //... the configuration is known, no need to call the configuration API...
            {
                onConfig(null);
            }
        }
        else //If this application is already initialized... should its state be initialized?
        {
            if(mInitializeState == true)
            {
                onInitializeState();
            }
        }
    }

    /**
     * Makes the next initializeState call treat the app as new and call the configuration API
     * again; it does not start initialization itself.
     */
    public void resetState()
    {
        try
        {
            General.Log.v();
        }
        catch (Exception exception)
        {
        }
        mGetConfig = true; //..., the configuration API should be called.
        mInitialized = false; //.., mark that this application needs to be initialized.
    }

    /**
     * Signs in against the configuration query on the devices host. It is only reached when
     * mGetConfig is true, so the toggle below sets the flag to false.
     */
    private void getConfig()
    {
        try
        {
            General.Log.v();
        }
        catch (Exception exception)
        {
        }
        mGetConfig = (mGetConfig == false)?true:false; //... the configuration API will not be called on the next call of onCreate().
        // Marks the app as unconfigured, so the next onConfig that carries a result runs
        // checkPlayServices.
        LocalModel.setConfigured(false);
        // With no network nothing is sent and configuration stays false, and onConfig is not
        // reached from here, so on this path onInitializeState does not run.
        if(LocalModel.isNetworkAvailable() == true)
        {
            SessionModelAdapter sessionModelAdapter = new SessionModelAdapter(this);
            String uri = resolveMAMSAppDevicesHost(getBaseContext().getResources().getString(R.string.mobileDevicesConfigureQuery));
            sessionModelAdapter.signIn(uri);
        }
    }

    /**
     * Receives the configuration result, or null when configuration is skipped. A non-empty
     * server_url is saved as a preference, and the first result after getConfig also sets the
     * configured flag and checks Play Services, which starts push registration. Screen size and
     * density are recorded on every call, and then onInitializeState runs if it was requested.
     */
    public void onConfig(JSONObject result)
    {
        try
        {
            General.Log.v();
        }
        catch (Exception exception)
        {
        }
        if(result != null)
        {
            String text = General.getText(result, "server_url", null);
            if((text != null) && (text.length() > 0))
            {
                LocalModel.setSharedPreference("SettingsActivity.SERVER_URL", text);
            }
            // Guards checkPlayServices so it runs once per configuration cycle rather than on
            // every result.
            if(LocalModel.getConfigured() == false)
            {
                LocalModel.setConfigured(true);
                checkPlayServices();
            }
        }
        // Display.getWidth and getHeight report the default display's size in pixels.
        Display display = getWindowManager().getDefaultDisplay();
        LocalModel.setWidth(display.getWidth());
        LocalModel.setHeight(display.getHeight());
        LocalModel.setDensity(getResources().getDisplayMetrics().density);
        if(mInitializeState == true)
        {
            onInitializeState();
        }
    }

    /**
     * Subclass hook that runs once startup data is ready; it can run again after onSessionExpired,
     * after a failed fetch, or on a later initializeState call.
     */
    protected abstract void onInitializeState();

    /**
     * On session expiry the subclass state is rebuilt only when startup asked for it; the session
     * itself is not renewed here.
     */
    public void onSessionExpired()
    {
        try
        {
            General.Log.v();
        }
        catch (Exception exception)
        {
        }
        if(mInitializeState == true)
        {
            onInitializeState();
        }
    }

    /**
     * Session errors are only logged, and initialization does not continue from here.
     */
    public void onException(Exception exception)
    {
        try
        {
            General.Log.v();
        }
        catch (Exception e2)
        {
        }
    }

    /**
     * Logs the Base64 of a SHA digest for each signing certificate of the fixed package name; it
     * changes no state.
     */
    protected void dumpKeyHash()
    {
        try
        {
            General.Log.v();
        }
        catch (Exception exception)
        {
        }
        try
        {
            // A missing package throws NameNotFoundException, which the outer catch logs as a
            // warning.
            PackageInfo packageInfo = getPackageManager().getPackageInfo("com.miravo.clip", PackageManager.GET_SIGNATURES);
            for(Signature signature:packageInfo.signatures)
            {
                // The digest name SHA resolves to SHA-1, and a fresh digest for each signature
                // keeps the hashes independent.
                MessageDigest messageDigest = MessageDigest.getInstance("SHA");
                messageDigest.update(signature.toByteArray());
                try
                {
                    General.Log.v(String.format("Key Hash %s", (String) Base64.encodeToString(messageDigest.digest(), Base64.DEFAULT)));
                }
                catch (Exception e2)
                {
                }
            }
        }
        catch(Exception exception)
        {
            try
            {
                General.Log.w(exception.getMessage());
            }
            catch (Exception e2)
            {
            }
        }
    }

    /**
     * Each time the window gains focus, portal and FM radio apps request a location update again,
     * which can register locationListener once more.
     */
    @Override
    public void onWindowFocusChanged(boolean focus)
    {
        super.onWindowFocusChanged(focus);
        try
        {
            General.Log.v();
        }
        catch (Exception exception)
        {
        }
        if((focus == true) && ((LocalModel.getIsPortalApp() == true) || (LocalModel.getMAMSIsFMRadioSupportedFeature() == true)))
        {
            requestLocationUpdate();
        }
    }

    @Override
    protected void onDestroy()
    {
        // Removes the listener before the activity is destroyed; locationListener is an inner
        // object that holds a reference to this activity.
        stopListeningForLocationUpdatesNOW();
        super.onDestroy();
    }

    private class SessionWebViewClient extends WebViewClient
    {
        @Override
        public void onReceivedSslError(WebView webView, SslErrorHandler handler, SslError error)
        {
            try
            {
                General.Log.v();
            }
            catch (Exception exception)
            {
            }
        }
    }

    /**
     * Builds a new WebView that is never added to a layout; it exists only so loadWebViewURL can
     * load a URL.
     */
    private WebView webView()
    {
        try
        {
            General.Log.v();
        }
        catch (Exception exception)
        {
        }
        WebView webView = new WebView(this);
        webView.setWebViewClient(new SessionWebViewClient());
        return webView;
    }

    /**
     * Loads the URL in a new detached WebView; null or empty URLs are ignored, and any exception
     * is logged.
     */
    protected void loadWebViewURL(String URL)
    {
        try
        {
            General.Log.v(URL);
        }
        catch (Exception exception)
        {
        }
        try
        {
            if((URL != null) && (URL.length() > 0))
            {
                WebView webView = webView();
                webView.loadUrl(URL);
            }
        }
        catch (Exception exception)
        {
            try
            {
                General.Log.w(exception.getMessage());
            }
            catch (Exception e2)
            {
            }
        }
    }

    /**
     * Appends the URL-encoded advertising ID as an extra query parameter joined with an ampersand,
     * so the input should already carry a query string. Example: feed?x=1 with the ID a b becomes
     * feed?x=1&advertiser_id=a+b. An empty or null ID returns the URI unchanged.
     */
    public static final String advertiserIdURL(String uri)
    {
        try
        {
            General.Log.v();
        }
        catch (Exception exception)
        {
        }
        String advertiserId = LocalModel.getAdvertisingId();
        if(TextUtils.isEmpty(advertiserId) == false)
        {
            try
            {
                String encodedAdvertiserId = URLEncoder.encode(advertiserId, "UTF-8");
                uri = String.format("%s&advertiser_id=%s", uri, encodedAdvertiserId);
            }
            catch (Exception exception)
            {
                try
                {
                    General.Log.w(exception.getMessage());
                }
                catch (Exception e2)
                {
                }
            }
        }
        return uri;
    }

    /**
     * Appends the stored token as auth_token unless no token is stored or the token is the literal
     * guest. Example: the token t/1 turns q?x=1 into q?x=1&auth_token=t%2F1.
     */
    public static final String authenticateURL(String uri)
    {
        try
        {
            General.Log.v();
        }
        catch (Exception exception)
        {
        }
        String authentication_token = LocalModel.getSharedPreference("authentication_token", null);
        if((authentication_token != null) && (authentication_token.equals("guest") == false))
        {
            try
            {
                // Reads the preference again with an empty default; the null check above already
                // ensured that a token exists.
                String encodedAuthenticationToken = URLEncoder.encode(LocalModel.getSharedPreference("authentication_token", ""), "UTF-8");
                uri = String.format("%s&auth_token=%s", uri, encodedAuthenticationToken);
            }
            catch (Exception exception)
            {
                try
                {
                    General.Log.w(exception.getMessage());
                }
                catch (Exception e2)
                {
                }
            }
        }
        return uri;
    }

    /**
     * Enables or disables the manifest receiver component, a state the system keeps across
     * restarts; DONT_KILL_APP keeps the running process alive while the state changes.
     */
    public static void configureAutoStartReceiver(boolean enabled)
    {
        try
        {
            General.Log.v();
        }
        catch (Exception exception)
        {
        }
        ComponentName compenentName = new ComponentName(LocalModel.getContext(), AutoStartNotifyReceiver.class);
        PackageManager packageManager = LocalModel.getContext().getPackageManager();
        if(enabled == true)
        {
            packageManager.setComponentEnabledSetting(compenentName, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
        }
        else
        {
            packageManager.setComponentEnabledSetting(compenentName, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
        }
    }

    //Register the AutoStart Notify receiver with the OS if audio station's
    //daily alarm is enabled or disabled, accordingly.
    protected void registerAutoStartReceiver()
    {
        try
        {
            General.Log.v();
        }
        catch (Exception exception)
        {
        }
        // The alarm flag lives in a separate private preferences file named after the player
        // activity, not in the LocalModel preferences; false is assumed when the key is absent.
        SharedPreferences sharedPreferences = getSharedPreferences("com.miravo.radio.station.activity.AudioPlayerActivity", Context.MODE_PRIVATE);
        boolean alarmOnOff = sharedPreferences.getBoolean("AlarmFragment.ALARM_ON_OFF_PREFERENCE", false);
        configureAutoStartReceiver(alarmOnOff);
    }

    /**
     * Preference keys that pair the push registration ID with the app version code it was obtained
     * under.
     */
    public static final String PLAY_SERVICES_REGISTRATION_ID = "PLAY_SERVICES_REGISTRATION_ID";

    public static final String PLAY_SERVICES_APP_VERSION = "PLAY_SERVICES_APP_VERSION";

    /**
     * Request code passed to the Play Services error dialog.
     */
    public static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;

    //Gets the application version.
    private static String getAppVersion()
    {
        try
        {
            General.Log.v();
        }
        catch (Exception exception)
        {
        }
        try
        {
            // Returns the versionCode as text, so 42 becomes "42"; on any failure the method falls
            // through and returns an empty string.
            PackageInfo packageInfo = LocalModel.getContext().getPackageManager().getPackageInfo(LocalModel.getContext().getPackageName(), 0);
            return String.valueOf(packageInfo.versionCode);
        }
        catch (Exception exception)
        {
            try
            {
                General.Log.w(exception.getMessage());
            }
            catch (Exception e2)
            {
            }
        }
        return "";
    }

    /**
     * Returns the stored push ID only while the stored version matches the running versionCode, so
     * an app update forces re-registration. Example: a stored "41" with a current "42" gives an
     * empty string. If both versions are empty, the stored ID, which may also be empty, is
     * returned.
     */
    protected String getRegistrationId()
    {
        try
        {
            General.Log.v();
        }
        catch (Exception exception)
        {
        }
        String registrationId = "";
        String sharedPreferencesAppVersion = LocalModel.getSharedPreference(PLAY_SERVICES_APP_VERSION, "");
        String applicationVersion = getAppVersion();
        if(sharedPreferencesAppVersion.equals(applicationVersion))
        {
            registrationId = LocalModel.getSharedPreference(PLAY_SERVICES_REGISTRATION_ID, "");
        }
        return registrationId;
    }

    /**
     * Obtains a push ID off the main thread, because GoogleCloudMessaging.register blocks on
     * network I/O; nothing happens when a valid ID for this version is already stored.
     */
    private void registerInBackground()
    {
        new AsyncTask<Void, Void, Void>()
        {
            @Override
            protected Void doInBackground(Void... parameters)
            {
                String registrationId = getRegistrationId();
                if((registrationId == null) || (registrationId.length() == 0))
                {
                    try
                    {
                        // An empty project number resource means no registration attempt and no
                        // unregister call.
                        String playServicesProjectNumber = getBaseContext().getResources().getString(R.string.playServicesProjectNumber);
                        if(((playServicesProjectNumber != null) && (playServicesProjectNumber.length() > 0)))
                        {
                            GoogleCloudMessaging googleCloudMessaging = GoogleCloudMessaging.getInstance(LibraryActivity.this);
                            registrationId = googleCloudMessaging.register(playServicesProjectNumber);
                            if((registrationId != null) && (registrationId.length() > 0))
                            {
                                // A non-empty ID is sent to the devices host; the ID and version
                                // are only stored when onRegistered runs.
                                register(registrationId);
                            }
                            else
                            {
                                // An empty result, or any exception below, leads to unregister,
                                // which posts to the push disable query.
                                unregister();
                            }
                        }
                    }
                    catch (Exception exception)
                    {
                        try
                        {
                            General.Log.w(exception.getMessage());
                        }
                        catch (Exception e2)
                        {
                        }
                        unregister();
                    }
                }
                return null;
            }
        }.execute(null, null, null);
    }

    /**
     * Called from the background task, so the adapter is created and called off the main thread;
     * exceptions are only logged.
     */
    private void register(String registrationId)
    {
        try
        {
            General.Log.v();
        }
        catch (Exception exception)
        {
        }
        try
        {
            PlayServiceModelAdapter playServiceModelAdapter = new PlayServiceModelAdapter(this);
            String uri = resolveMAMSAppDevicesHost(getBaseContext().getResources().getString(R.string.mobilePushEnableQuery));
            playServiceModelAdapter.register(uri, registrationId);
        }
        catch (Exception exception)
        {
            try
            {
                General.Log.v(exception.getMessage());
            }
            catch (Exception e2)
            {
            }
        }
    }

    /**
     * Stores the ID together with the current versionCode, which getRegistrationId compares on the
     * next launch.
     */
    public void onRegistered(String registrationId)
    {
        try
        {
            General.Log.v();
        }
        catch (Exception exception)
        {
        }
        LocalModel.setSharedPreference(PLAY_SERVICES_REGISTRATION_ID, registrationId);
        LocalModel.setSharedPreference(PLAY_SERVICES_APP_VERSION, String.valueOf(getAppVersion()));
    }

    /**
     * Posts to the push disable query on the devices host; nothing is sent when the preference it
     * checks is absent, and exceptions are only logged.
     */
    private void unregister()
    {
        try
        {
            General.Log.v();
        }
        catch (Exception exception)
        {
        }
        String registrationId = LocalModel.getSharedPreference(PLAY_SERVICES_APP_VERSION, null);
        if(registrationId != null)
        {
            try
            {
                PlayServiceModelAdapter playServiceModelAdapter = new PlayServiceModelAdapter(this);
                String uri = resolveMAMSAppDevicesHost(getBaseContext().getResources().getString(R.string.mobilePushDisableQuery));
                playServiceModelAdapter.unregister(uri);
            }
            catch (Exception exception)
            {
                try
                {
                    General.Log.v(exception.getMessage());
                }
                catch (Exception e2)
                {
                }
            }
        }
   }

    //Validate device for Google Play Services
    private boolean checkPlayServices()
    {
        try
        {
            General.Log.v();
        }
        catch (Exception exception1)
        {
        }
        // Any result other than SUCCESS ends the activity. A user-recoverable error shows the
        // library's dialog, and cancelling it shows a toast and finishes; any other error shows a
        // plain dialog whose OK finishes.
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(getBaseContext());
        if (resultCode != ConnectionResult.SUCCESS)
        {
            if (GooglePlayServicesUtil.isUserRecoverableError(resultCode))
            {
                Dialog dialog = GooglePlayServicesUtil.getErrorDialog(resultCode, this, PLAY_SERVICES_RESOLUTION_REQUEST);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        showToast(getResources().getString(R.string.google_play_services_cancel_message), true);
                        finish();
                    }
                });
                dialog.show();
            }
            else
            {
                onGeneralDialog(false, null, getResources().getString(R.string.google_play_services_title), getResources().getString(R.string.google_play_services_message), null, null, false, true, null, getResources().getString(R.string.action_ok), new View.OnClickListener()
                {
                    @Override
                    public void onClick(View view)
                    {
                        try
                        {
                            General.Log.v();
                        }
                        catch (Exception exception)
                        {
                        }
                        finish();
                    }
                });
            }
            // Returning false leaves push unregistered; onConfig ignores the return value.
            return false;
        }
        // Push registration only starts once Play Services is confirmed available.
        registerInBackground();
        return true;
    }

    /**
     * Joins a host and a relative path with one slash and no trimming. Examples: (h, a/b) gives
     * h/a/b; (h/, /a) gives h//a; (h, "") or (h, null) gives h; a null host gives null whatever
     * the path.
     */
    private static String resolveServerURL(String serverURL, String url)
    {
        try
        {
            General.Log.v();
        }
        catch (Exception exception)
        {
        }
        if(serverURL != null)
        {
            if((url != null) && (url.length() > 0))
            {
                return String.format("%s/%s", serverURL, url);
            }
        }
        else
        {
            serverURL = null;
        }
        return serverURL;
    }

    /**
     * The resolveMAMSApp...Host methods differ only in which host LocalModel returns, each with
     * null as the default, so an unknown host yields null.
     */
    public static String resolveMAMSAppAuthHost(String url)
    {
        try
        {
            General.Log.v();
        }
        catch (Exception exception)
        {
        }
        return resolveServerURL(LocalModel.getMAMSAppAuthHost(null), url);
    }

    public static String resolveMAMSAppContentHost(String url)
    {
        try
        {
            General.Log.v();
        }
        catch (Exception exception)
        {
        }
        return resolveServerURL(LocalModel.getMAMSAppContentHost(null), url);
    }

    public static String resolveMAMSAppConfigHost(String url)
    {
        try
        {
            General.Log.v();
        }
        catch (Exception exception)
        {
        }
        return resolveServerURL(LocalModel.getMAMSAppConfigHost(null), url);
    }

    public static String resolveMAMSAppDevicesHost(String url)
    {
        try
        {
            General.Log.v();
        }
        catch (Exception exception)
        {
        }
        return resolveServerURL(LocalModel.getMAMSAppDevicesHost(null), url);
    }

    public static String resolveMAMSAppEventsHost(String url)
    {
        try
        {
            General.Log.v();
        }
        catch (Exception exception)
        {
        }
        return resolveServerURL(LocalModel.getMAMSAppEventsHost(null), url);
    }

    /**
     * Returns the MAMS base URL on its own, with the productionURL resource passed to LocalModel
     * as the default.
     */
    public static String resolveMAMSURL(Context context)
    {
        try
        {
            General.Log.v();
        }
        catch (Exception exception)
        {
        }
        return resolveMAMSURL(context, null);
    }

    public static String resolveMAMSURL(Context context, String url)
    {
        try
        {
            General.Log.v();
        }
        catch (Exception exception)
        {
        }
        return resolveServerURL(LocalModel.getMAMSURL(context.getResources().getString(R.string.productionURL)), url);
    }

    /**
     * Chooses between cached and freshly fetched application settings. With cached settings, the
     * initialize_state intent extra decides whether subclass state is built; portal apps
     * initialize at once, and every app also fetches the feed. Without cached settings the
     * settings are fetched, and onMAMSApplicationResult continues the sequence.
     */
    private void processMAMSApplication()
    {
        try
        {
            General.Log.v();
        }
        catch (Exception exception)
        {
        }
        if(LocalModel.hasMAMSApplication() == true)
        {
            Intent intent = this.getIntent();
            Bundle bundle = intent.getExtras();
            if(bundle != null)
            {
                // Without extras the flag keeps its previous static value, which may come from an
                // earlier activity.
                mInitializeState = intent.getBooleanExtra("initialize_state", false);
            }
            if(LocalModel.getIsPortalApp() == true)
            {
                initializeState(mInitializeState);
            }
            // Because every app with cached settings fetches the feed, a portal app can pass
            // through initializeState twice: once here, and once from onFeedResult, which then
            // calls onInitializeState directly.
            getFeed();
        }
        else
        {
            getMAMSApplication(this);
        }
    }

    public void getMAMSApplication(IMAMSModelCallback mamsModelCallback)
    {
        try
        {
            General.Log.v();
        }
        catch (Exception exception)
        {
        }
        // With cached settings in a portal app, initialization runs first without building
        // subclass state, before the settings request is sent.
        if((LocalModel.hasMAMSApplication() == true) && (LocalModel.getIsPortalApp() == true))
        {
            initializeState(false);
        }
        MAMSModelAdapter mamsModelAdapter = new MAMSModelAdapter(mamsModelCallback);
        // The settings query resolves against the MAMS URL, and the result goes to the callback
        // passed in, which is this activity for both of its callers in this class.
        String uri = resolveMAMSURL(getBaseContext(), getBaseContext().getResources().getString(R.string.applicationSettingsQuery));
        mamsModelAdapter.get(uri);
    }

    /**
     * Stores the fetched settings, and setMAMSApplication's return value becomes the
     * state-building flag. Portal apps initialize at once; other apps fetch the feed first and
     * initialize from onFeedResult. A null result offers a retry dialog whose action fetches the
     * settings again.
     */
    public void onMAMSApplicationResult(String result)
    {
        try
        {
            General.Log.v(result);
        }
        catch (Exception exception)
        {
        }
        if(result != null)
        {
            mInitializeState = LocalModel.setMAMSApplication(result);
            if(LocalModel.getIsPortalApp() == true)
            {
                initializeState(mInitializeState);
            }
            else
            {
                getFeed();
            }
        }
        else
        {
            onServicesUnavailableRetryDialog(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    try
                    {
                        General.Log.v();
                    }
                    catch (Exception exception)
                    {
                    }
                    getMAMSApplication(LibraryActivity.this);
                }
            });
        }
    }

    /**
     * On failure the app is marked initialized, so initializeState skips configuration and goes
     * straight to onInitializeState, and then the error dialog is shown.
     */
    public void onMAMSApplicationException(Exception exception)
    {
        try
        {
            General.Log.v();
        }
        catch (Exception e2)
        {
        }
        mInitialized = true;
        initializeState(true);
        onExceptionDialog(exception);
    }

    /**
     * Requests feed details for the current favorite station codes; when the codes are empty or
     * blank nothing is requested, and startup does not continue through onFeedResult.
     */
    public void getFeed()
    {
        try
        {
            General.Log.v();
        }
        catch (Exception exception)
        {
        }
        String stationCodes = LibraryFragment.getCurrentStationCodes(false);
        if((stationCodes != null) && (stationCodes.trim().length() > 0))
        {
            FeedModelAdapter feedModelAdapter = new FeedModelAdapter(this);
            String uri = resolveMAMSURL(LocalModel.getContext(), getResources().getString(R.string.feedFamilyDetailQuery));
            feedModelAdapter.get(uri, stationCodes);
        }
    }

    /**
     * Stores the feed for the favorite stations, then initializes with state building requested; a
     * null result offers a retry that calls getFeed again.
     */
    public void onFeedResult(String result)
    {
        try
        {
            General.Log.v();
        }
        catch (Exception exception)
        {
        }
        if(result != null)
        {
            LocalModel.setFavoriteStationsFeedFamily(result);
            //... initialize this application.
            initializeState(true);
        }
        else
        {
            onServicesUnavailableRetryDialog(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    try
                    {
                        General.Log.v();
                    }
                    catch (Exception exception)
                    {
                    }
                    getFeed();
                }
            });
        }
    }

    /**
     * A feed failure still lets the app start: marking it initialized makes initializeState call
     * onInitializeState directly, with no error dialog.
     */
    public void onFeedException(Exception exception)
    {
        try
        {
            General.Log.v();
        }
        catch (Exception e2)
        {
        }
        mInitialized = true;
        initializeState(true);
    }

    /**
     * When the network is up, shows a service error dialog whose Try again runs the given listener
     * and whose Cancel finishes the activity. Without network, the generic connection error dialog
     * is shown instead and the retry action is not offered.
     */
    protected void onServicesUnavailableRetryDialog(final View.OnClickListener actionClickListener)
    {
        try
        {
            General.Log.v();
        }
        catch (Exception exception)
        {
        }
        if(LocalModel.isNetworkAvailable() == true)
        {
            onGeneralDialog(false, null, getResources().getString(R.string.clip_services_error_title), getResources().getString(R.string.general_clip_services_error_message), null, getResources().getString(R.string.action_try_again), true, true, actionClickListener, getResources().getString(R.string.action_cancel), new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    try
                    {
                        General.Log.v();
                    }
                    catch (Exception exception)
                    {
                    }
                    finish();
                }
            });
        }
        else
        {
            onGeneralConnectionErrorDialog();
        }
    }

    /**
     * Logs each non-empty clip ID in the cached materialized clips list. A non-string element
     * throws ClassCastException at the cast, and the outer catch then ends the listing.
     */
    protected static void dumpFeedMaterializedClips()
    {
        try
        {
            General.Log.v();
        }
        catch (Exception exception)
        {
        }
        try
        {
            JSONArray materializedClipsListArray = LibraryFragment.getCachedMaterializedClipsListArray();
            if(materializedClipsListArray != null)
            {
                for(int index = 0; index < materializedClipsListArray.length(); index++)
                {
                    String clipID = (String) materializedClipsListArray.get(index);
                    if((clipID != null) && (clipID.isEmpty() == false))
                    {
                        try
                        {
                            General.Log.v(String.format("Clip ID: %s", clipID));
                        }
                        catch (Exception exception)
                        {
                        }
                    }
                }
            }
        }
        catch (Exception exception)
        {
            try
            {
                General.Log.w(exception.getMessage());
            }
            catch (Exception e2)
            {
            }
        }
    }

    /**
     * Logs the current list, then calls getMaterializedClips with null on a background thread; the
     * task is created in a static method, so it holds no activity reference.
     */
    protected static void expireMaterializedClipCache()
    {
        try
        {
            General.Log.v();
        }
        catch (Exception exception)
        {
        }
        dumpFeedMaterializedClips();
        new AsyncTask<Void, Void, Void>()
        {
            @Override
            protected Void doInBackground(Void... parameters)
            {
                try
                {
                    General.Log.v();
                }
                catch (Exception exception)
                {
                }
                LibraryFragment.getMaterializedClips(null);
                return null;
            }
        }.execute(null, null, null);
    }

    /**
     * Logs clip_id, section and position for each stored impression; the stored value must be a
     * JSON array of objects, and a non-object element fails the cast and ends the listing through
     * the outer catch.
     */
    protected static void dumpFeedImpressions()
    {
        try
        {
            General.Log.v();
        }
        catch (Exception exception)
        {
        }
        try
        {
            String feedImpressions = LocalModel.getFeedImpressions();
            if((feedImpressions != null) && (feedImpressions.isEmpty() == false))
            {
                JSONArray feedImpressionsArray = new JSONArray(feedImpressions);
                if(feedImpressionsArray != null)
                {
                    for(int index = 0; index < feedImpressionsArray.length(); index++)
                    {
                        JSONObject feedImpressionObject = (JSONObject) feedImpressionsArray.get(index);
                        if(feedImpressionObject != null)
                        {
                            String clipId = General.getText(feedImpressionObject, "clip_id");
                            String section = General.getText(feedImpressionObject, "section");
                            String position = General.getText(feedImpressionObject, "position");
                            try
                            {
                                General.Log.v(String.format("Clip ID: %s Section %s Position %s", clipId, section, position));
                            }
                            catch (Exception exception)
                            {
                            }
                        }
                    }
                }
            }
        }
        catch (Exception exception)
        {
            try
            {
                General.Log.w(exception.getMessage());
            }
            catch (Exception e2)
            {
            }
        }
    }

    /**
     * Sends all stored impressions in one post, as an object whose impressions key holds the
     * array, then clears the store.
     */
    public void flushFeedImpressions()
    {
        try
        {
            General.Log.v();
        }
        catch (Exception exception)
        {
        }
        dumpFeedImpressions();
        try
        {
            // Reading, posting and clearing happen under this activity's monitor, so two
            // concurrent flushes on the same instance do not interleave between the read and the
            // clear.
            synchronized(this)
            {
                String feedImpressions = LocalModel.getFeedImpressions();
                if((feedImpressions != null) && (feedImpressions.isEmpty() == false))
                {
                    JSONArray feedImpressionsArray = new JSONArray(feedImpressions);
                    if(feedImpressionsArray != null)
                    {
                        try
                        {
                            JSONObject feedImpressionsObject = new JSONObject();
                            feedImpressionsObject.put("impressions", feedImpressionsArray);
                            EventModelAdapter eventModelAdapter = new EventModelAdapter(this);
                            String uri = resolveMAMSAppEventsHost(getResources().getString(R.string.mobileEventsClipStreamImpressions));
                            eventModelAdapter.post(uri, feedImpressionsObject.toString());
                            // Cleared only after post returns without throwing; if building the
                            // body or posting throws, the impressions stay stored for the next
                            // flush.
                            LocalModel.setFeedImpressions(null);
                        }
                        catch (Exception exception)
                        {
                        }
                    }
                }
            }
        }
        catch(Exception exception)
        {
            try
            {
                General.Log.w(exception.getMessage());
            }
            catch (Exception e2)
            {
            }
        }
    }

    /**
     * Shows a single-field prompt with OK and Cancel, and null text starts the field empty. A
     * dialog that is already showing is dismissed first, so only one is visible at a time.
     */
    public void onGeneralEditTextDialog(final IGeneralEditTextDialogCallback callback, String title, String message, String text)
    {
        try
        {
            General.Log.v();
        }
        catch (Exception e2)
        {
        }
        final EditText editText = new EditText(this);
        editText.setText((text == null)?"":text);
        try
        {
            if((mGeneralEditTextDialog != null) && (mGeneralEditTextDialog.isShowing() == true))
            {
                mGeneralEditTextDialog.dismiss();
            }
            mGeneralEditTextDialog = new AlertDialog.Builder(this).
                setTitle(title).setMessage(message).setView(editText).
                setPositiveButton(getResources().getString(R.string.action_ok), new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int whichButton)
                    {
                        try
                        {
                            General.Log.v();
                        }
                        catch (Exception e2)
                        {
                        }
                        if(callback != null)
                        {
                            // The text is trimmed, so "  abc " arrives as "abc", and input of only
                            // whitespace arrives as an empty string.
                            callback.onEditText(editText.getText().toString().trim());
                        }
                    }
                }).
                setNegativeButton(getResources().getString(R.string.action_cancel), new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int whichButton)
                    {
                        try
                        {
                            General.Log.v();
                        }
                        catch (Exception e2)
                        {
                        }
                        if(callback != null)
                        {
                            callback.onCancelEditText();
                        }
                    }
                }).
                create();
            // The dialog is shown 10 milliseconds later through a Handler on the calling thread's
            // looper, after the soft input mode is set so the window resizes for the keyboard. The
            // runnable reads the field when it runs, not when it was posted.
            new Handler().postDelayed(new Runnable()
            {
                public void run()
                {
                    try
                    {
                        General.Log.v();
                    }
                    catch (Exception e2)
                    {
                    }
                    mGeneralEditTextDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
                    mGeneralEditTextDialog.show();
                }
            }, 10);
        }
        catch(Exception exception)
        {
            try
            {
                General.Log.v(exception.getMessage());
            }
            catch (Exception e2)
            {
            }
        }
    }

    /**
     * Acquires the wake lock with no timeout; each hold lasts until a matching release.
     */
    protected void aquireWakeLock()
    {
        try
        {
            General.Log.v();
        }
        catch (Exception exception)
        {
        }
        try
        {
			mWakeLock.acquire();
        }
        catch (Exception exception)
        {
            try
            {
                General.Log.v(exception.getMessage());
            }
            catch (Exception e2)
            {
            }
        }
    }

    /**
     * Acquires with a timeout in milliseconds, after which the system drops that hold on its own.
     */
    protected void aquireWakeLock(long timeout)
    {
        try
        {
            General.Log.v(String.valueOf(timeout));
        }
        catch (Exception exception)
        {
        }
        try
        {
			mWakeLock.acquire(timeout);
        }
        catch (Exception exception)
        {
            try
            {
                General.Log.v(exception.getMessage());
            }
            catch (Exception e2)
            {
            }
        }
    }

    /**
     * Releases one hold if any is held; the isHeld check avoids the runtime exception that release
     * throws on a lock that is not held.
     */
    protected void releaseWakeLock()
    {
        try
        {
            General.Log.v();
        }
        catch (Exception exception)
        {
        }
        try
        {
			if(mWakeLock.isHeld() == true)
			{
				mWakeLock.release();
			}
		}
        catch (Exception exception)
        {
			try
			{
				General.Log.v(exception.getMessage());
			}
			catch (Exception e2)
			{
			}
        }
    }

    /**
     * Wake locks are reference counted by default, so after three acquire calls isHeld stays true
     * until three releases; the loop keeps releasing until no hold remains.
     */
    protected void releaseWakeLocks()
    {
        try
        {
            General.Log.v();
        }
        catch (Exception exception)
        {
        }
        try
        {
            while(mWakeLock.isHeld() == true)
            {
                releaseWakeLock();
            }
        }
        catch (Exception exception)
        {
			try
			{
				General.Log.v(exception.getMessage());
			}
			catch (Exception e2)
			{
			}
        }
    }

    /**
     * Focus changes are ignored here; subclasses can override this method to react to them.
     */
    public void onAudioFocusChange(int focusChange)
    {
    }

    /**
     * Requests focus for the music stream with the given duration hint, registering this activity
     * as the focus listener, and returns true only when the request is granted.
     */
    public boolean requestAudioFocus(int durationHint)
    {
        try
        {
            General.Log.v();
        }
        catch (Exception exception)
        {
        }
        AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        boolean result = audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, durationHint) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        if(result == true)
        {
            try
            {
                General.Log.d("Request for Audio Focus: GRANTED");
            }
            catch (Exception exception)
            {
            }
        }
        else
        {
            try
            {
                General.Log.w("Request for Audio Focus: DENIED");
            }
            catch (Exception exception)
            {
            }
        }
        return result;
    }

    /**
     * Returns true when the system reports the abandon request as granted.
     */
    public boolean abandonAudioFocus()
    {
        try
        {
            General.Log.v();
        }
        catch (Exception exception)
        {
        }
        AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        boolean result = audioManager.abandonAudioFocus(this) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        if(result == true)
        {
            try
            {
                General.Log.d("Request to Abandon Audio Focus: GRANTED");
            }
            catch (Exception exception)
            {
            }
        }
        else
        {
            try
            {
                General.Log.w("Request to Abandon Audio Focus: DENIED");
            }
            catch (Exception exception)
            {
            }
        }
        return result;
    }

    /**
     * Unregisters locationListener from the location service; it is called when a usable fix
     * arrives, when a manual location is selected, and from onDestroy.
     */
    private final void stopListeningForLocationUpdatesNOW()
    {
    	try
		{
    		General.Log.v();
    	}
    	catch (Exception e)
		{}
        LocationManager locationManager = (LocationManager) LocalModel.getContext().getSystemService(Context.LOCATION_SERVICE);
        locationManager.removeUpdates(locationListener);
    }

    /**
     * Broadcasts the coordinates within the app using the action Automatic, with latitude and
     * longitude string extras.
     */
    protected void onRefreshLocation(String latitude, String longitude)
    {
        try
        {
            General.Log.v();
        }
        catch (Exception exception)
        {
        }
        Intent intent = new Intent("Automatic");
        intent.putExtra("latitude", latitude);
        intent.putExtra("longitude", longitude);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * Turns a fix into stored automatic coordinates, refreshes the findable stations, broadcasts
     * the position and asks for its city, returning true. For a null fix it rebroadcasts the
     * stored automatic coordinates, still asks for the city and returns false, so the listener
     * keeps listening.
     */
    private boolean updateWithNewAutomaticLocation(Location loc)
    {
    	try
		{
    		// A null fix makes getProvider throw here, and the surrounding catch absorbs it before
    		// the null check below.
    		General.Log.v(String.format("provider: %s", loc.getProvider()));
    	}
    	catch (Exception e)
		{}
    	if (loc != null)
    	{
	        String latitude = Double.toString(loc.getLatitude()).replaceAll(",", ".");
	        String longitude = Double.toString(loc.getLongitude()).replaceAll(",", ".");
	        // String.equals(null) returns false, so any non-null fix passes this test and the
	        // method returns true.
	        if (!latitude.equals(null) && !longitude.equals(null))
	        {
	            updateAutomaticLocationCoordinates(latitude, longitude);
	            refreshAvailableStations();
	            onRefreshLocation(latitude, longitude);
	            resolveAutomaticLocation(this, true);  /* position known, city resolution should be attempted */
	            return true;
	        }
    	}
    	else
    	{
	        onRefreshLocation(getAutomaticLatitude(), getAutomaticLongitude());
	        resolveAutomaticLocation(this, true);
    	}
        return false; /* position unknown, city resolution should NOT be attempted */

    }
    /**
     * Registered by requestLocationUpdate only when the newest cached fix is missing or older than
     * fifteen minutes; it unregisters itself after the first usable fix.
     */
    private final LocationListener locationListener = new LocationListener()
    {
        public void onLocationChanged(Location location)
        {
        	try
    		{
	            General.Log.v();
	        }
            catch (Exception e)
    		{
    		}
            // When a location other than Automatic is selected, the fix is not stored and
            // listening stops.
            if(LocalModel.getSharedPreference("SettingsActivity.SELECTED_LOCATION", "Automatic").equals("Automatic"))
            {
                if(updateWithNewAutomaticLocation(location) == true)
                {
                    stopListeningForLocationUpdatesNOW();
                }
            }
            else
            {
                stopListeningForLocationUpdatesNOW();
            }
        }

        public void onProviderDisabled(String provider)
        {
        	try
    		{
	            General.Log.v();
    		}
    		catch (Exception e)
    		{
    		}
        }

        public void onProviderEnabled(String provider)
        {
        	try
    		{
	            General.Log.v();
    		}
    		catch (Exception e)
    		{
    		}
        }

        public void onStatusChanged(String provider, int status, Bundle extras)
        {
        	try
    		{
	            General.Log.v();
    		}
    		catch (Exception e)
    		{
    		}
        }
    };  //END locationListener

    //Starts resolving the city of the automatic coordinates, if requested and the network is available.
    private static String resolveAutomaticLocation(Object listener, boolean automaticLocation)
    {
        try
        {
            General.Log.v();
        }
        catch (Exception exception)
        {
        }
        // The listener is cast to ILocationModelResolveLocationCallback, so callers that pass true
        // must pass an object implementing it. The stored automatic coordinates, not a newer fix,
        // are sent, so they must be saved before this call.
        if((automaticLocation == true) && (LocalModel.isNetworkAvailable() == true))
        {
            LocationModelAdapter locationModelAdapter = new LocationModelAdapter((ILocationModelResolveLocationCallback) listener);
            locationModelAdapter.resolveLocation(getAutomaticLatitude(), getAutomaticLongitude());
        }
        // Returned whether or not a lookup started; it becomes the label of the first entry in the
        // locations list.
        return "Automatic";
    }

    /**
     * Callback method from asyncronous invocation of web service.
     *
     * @param city - The name of the city resolved from lat/long
     */
    public void onResolveLocation(String city)
    {
        try
        {
            General.Log.v();
        }
        catch (Exception exception)
        {
        }
        // Stores the resolved city; updateLocationCoordinates clears this key whenever it updates
        // the manual coordinates.
        LocalModel.setSharedPreference("SettingsActivity.AUTOMATIC_LOCATION_KEY", city);
    }

    /**
     * Builds the location choices, Automatic first and then any saved supported locations; the
     * boolean also decides whether a city lookup starts for the automatic coordinates.
     */
    public static ArrayList<String> loadSupportedLocationsList(Object listener, boolean initializeAutomaticLocation)
    {
        try
        {
            General.Log.v();
        }
        catch (Exception exception)
        {
        }
        ArrayList<String> supportedLocationsList = new ArrayList<String>();
        supportedLocationsList.add(resolveAutomaticLocation(listener, initializeAutomaticLocation));
        supportedLocationsList = resolveSupportedLocations(supportedLocationsList);

        return supportedLocationsList;
    }

    /**
     * Finds the saved location's index in the list, or 0. Example: for [Automatic, Austin, TX]
     * with Austin, TX saved, the result is 1; if the saved name is absent, the loop ends at 2, the
     * list size, which wraps to 0. With additional locations unsupported, the selection is reset
     * to Automatic and 0 is returned.
     */
    public static int getSelectedLocationPosition(ArrayList<String> supportedLocationsList)
    {
        try
        {
            General.Log.v();
        }
        catch (Exception exception)
        {
        }
        int position = 0;
        if(additionalLocationsSupported() == true)
        {
            //Saved location setting
        	String savedLocation = LocalModel.getSharedPreference("SettingsActivity.SELECTED_LOCATION", "Automatic");

            for(String listItem: supportedLocationsList)
            {
                if(savedLocation.equals(listItem) == true)
                {
                    break;
                }
                position++;
            }
        }
        else
        {
            //No additional locations, fall back to the Automatic location.
            LocalModel.setSharedPreference("SettingsActivity.SELECTED_LOCATION", "Automatic");
        }
        // Recorded before the wrap, so it holds the list size when nothing matched.
        lastLocationListPosition = position;
        displayLocationCoordinates(position);
        position = (position == supportedLocationsList.size())?0:position;
        return position;
    }

    private static void displayLocationCoordinates(int position)
    {
        try
        {
            General.Log.v();
        }
        catch (Exception exception)
        {
        }
    }

    /**
     * Appends one label per saved supported location: "City, ST" when state is non-empty, and the
     * city alone otherwise. The saved value is an object whose supported_locations array holds
     * objects with city and state. A JSON error is logged, and the labels added so far are
     * returned.
     */
    public static ArrayList<String> resolveSupportedLocations(ArrayList<String> supportedLocationsList)
    {
        if(additionalLocationsSupported() == true)
        {
            //Saved supported locations setting
            String supportedLocations = LocalModel.getSharedPreference("SettingsActivity.SUPPORTED_LOCATIONS", null);
            if(supportedLocations != null)
            {
                try
                {
                    JSONObject predefinedLocationsObject = new JSONObject(supportedLocations);
                    JSONArray predefinedLocationsArray = predefinedLocationsObject.getJSONArray("supported_locations");
                    String state;
                    for(int i = 0; i < predefinedLocationsArray.length(); i++)
                    {
                        state = General.getText(predefinedLocationsArray.getJSONObject(i), "state");
                        if(state.isEmpty() == true)
                        {
                            supportedLocationsList.add(General.getText(predefinedLocationsArray.getJSONObject(i), "city"));
                        }
                        else
                        {
                            supportedLocationsList.add(String.format("%s, %s", General.getText(predefinedLocationsArray.getJSONObject(i), "city"), state));
                        }
                    }
                }
                catch (JSONException jse)
                {
                    try
                    {
                        General.Log.w(jse.getMessage());
                    }
                    catch (Exception exception)
                    {
                    }
                }
            }
        }
        return supportedLocationsList;
    }

    /**
     * Same as the two-argument form, with no new supported-locations JSON to save.
     */
    public static void updateLocationCoordinates(Object listener)
    {
        updateLocationCoordinates(listener, null);
    }

    /**
     * Saves new supported-locations JSON if one is given, then sets the manual coordinates from
     * the selection: Automatic resets them to "0","0", and a named location copies its latitude
     * and longitude. In both cases the resolved city key is cleared.
     */
    protected static void updateLocationCoordinates(Object listener, String supportedLocations)
    {
        try
        {
            General.Log.v();
        }
        catch (Exception exception)
        {
        }
        if(supportedLocations != null)
        {
            LocalModel.setSharedPreference("SettingsActivity.SUPPORTED_LOCATIONS", supportedLocations);
        }
        String selectedLocation = LocalModel.getSharedPreference("SettingsActivity.SELECTED_LOCATION", "Automatic");
        if(selectedLocation.equals("Automatic") == true)
        {
            updateManualLocationCoordinates("0", "0");
            lastLocationListPosition = (lastLocationListPosition == 0)?(lastLocationListPosition - 1):0;
            LocalModel.setSharedPreference("SettingsActivity.AUTOMATIC_LOCATION_KEY", null);
        }
        else
        {
            if(supportedLocations == null)
            {
                supportedLocations = LocalModel.getSharedPreference("SettingsActivity.SUPPORTED_LOCATIONS", null);
            }
            if(supportedLocations != null)
            {
                // List index 0 is Automatic, so subtracting one maps the list position to the JSON
                // array index; list position 2, for example, reads array element 1. A wrapped
                // position of 0 gives -1, for which getJSONObject throws JSONException, and that
                // exception is logged.
                int position = getSelectedLocationPosition(loadSupportedLocationsList(listener, false)) - 1;
                try
                {
                    JSONObject predefinedLocationsObject = new JSONObject(supportedLocations);
                    JSONArray predefinedLocationsArray = predefinedLocationsObject.getJSONArray("supported_locations");
                    updateManualLocationCoordinates(General.getText(predefinedLocationsArray.getJSONObject(position), "latitude"), General.getText(predefinedLocationsArray.getJSONObject(position), "longitude"));
                    LocalModel.setSharedPreference("SettingsActivity.AUTOMATIC_LOCATION_KEY", null);
                }
                catch (JSONException jse)
                {
                    try
                    {
                        General.Log.w(jse.getMessage());
                    }
                    catch (Exception exception)
                    {
                    }
                }
            }
        }
    }

    /**
     * Saved as strings; getAutomaticLatitude and getAutomaticLongitude return "0" until these are
     * set.
     */
    public static void updateAutomaticLocationCoordinates(String latitude, String longitude)
    {
        try
        {
            General.Log.v(String.format("latitude: %s longitude %s", latitude, longitude));
        }
        catch (Exception exception)
        {
        }
        LocalModel.setSharedPreference("automatic.latitude", latitude);
        LocalModel.setSharedPreference("automatic.longitude", longitude);
    }

    /**
     * Manual coordinates, copied from a chosen supported location or reset to "0","0" when
     * Automatic is selected.
     */
    public static void updateManualLocationCoordinates(String latitude, String longitude)
    {
        try
        {
            General.Log.v(String.format("latitude: %s longitude %s", latitude, longitude));
        }
        catch (Exception exception)
        {
        }
        LocalModel.setSharedPreference("manual.latitude", latitude);
        LocalModel.setSharedPreference("manual.longitude", longitude);
    }

    /**
     * Uses the newest cached fix from any provider, and listens for a new fix when that one is
     * missing or older than fifteen minutes, then applies the result through
     * updateWithNewAutomaticLocation. Returns true whenever a cached fix was found, even a stale
     * one.
     */
    @SuppressLint("InlinedApi")
    private boolean requestLocationUpdate()
    {
        try
        {
            General.Log.v();
        }
        catch (Exception exception)
        {
        }
        // additionalLocationsSupported returns false, so the selection is forced back to Automatic
        // and the branch below always runs.
        if(additionalLocationsSupported() != true)
        {
            LocalModel.setSharedPreference("SettingsActivity.SELECTED_LOCATION", "Automatic");
        }

        //Check with platform for last known location.
        Location freshestLoc = null;
        if(LocalModel.getSharedPreference("SettingsActivity.SELECTED_LOCATION", "Automatic").equals("Automatic") == true)
        {
            // Starts below any real timestamp, so the first cached fix always replaces it.
            long freshestLocTime = Long.MIN_VALUE;
            // Fifteen minutes is 15 × 60000 = 900000 ms; a fix whose timestamp is at or before now
            // minus that counts as stale.
            long minTime = System.currentTimeMillis() - (15 * 60000); //try for position as recent as 15 minutes
            LocationManager locationManager = (LocationManager) LocalModel.getContext().getSystemService(Context.LOCATION_SERVICE);
            // getAllProviders lists every provider, enabled or not, and providers with no cached
            // fix are skipped.
            for(String provider: locationManager.getAllProviders())
            {
                Location newRequest = locationManager.getLastKnownLocation(provider);
                if(newRequest != null)
                {
                    long newRequestTime = newRequest.getTime();
                    //Skip readings that are not newer than the freshest one so far.
                    if(newRequestTime <= freshestLocTime)
                    {
                        if((newRequestTime <= minTime) || (newRequestTime <= freshestLocTime))
                        {
                            continue;
                        }
                    }
                    freshestLoc = newRequest;
                    freshestLocTime = newRequestTime;
                }
            }
            // No provider had a cached fix, so the automatic coordinates are reset to "0","0".
            if(freshestLocTime == Long.MIN_VALUE)
            {
                updateAutomaticLocationCoordinates("0", "0");
            }
            // A stale or missing fix starts live updates from the best enabled provider,
            // preferring fine accuracy at low power; a zero interval and zero distance ask for
            // every update. If no provider is enabled, no listener is registered.
            if(freshestLocTime < minTime)
            {
                Criteria criteria = new Criteria();
                criteria.setAccuracy(Criteria.ACCURACY_FINE);
                criteria.setPowerRequirement(Criteria.POWER_LOW);
                criteria.setBearingRequired(false);
                criteria.setAltitudeRequired(false);
                String bestProvider = locationManager.getBestProvider(criteria, true);
                if(bestProvider != null)
                {
                    locationManager.requestLocationUpdates(bestProvider, 0, 0f, locationListener);
                }
            }
        }
        // Runs even when the cached fix is stale, so the old position is used until the listener
        // delivers a newer one.
        return updateWithNewAutomaticLocation(freshestLoc);
    }

    /**
     * Returns false, so getSelectedLocationPosition and requestLocationUpdate reset the selection
     * to Automatic, and resolveSupportedLocations adds no entries.
     */
    protected static boolean additionalLocationsSupported()
    {
        try
        {
            General.Log.v();
        }
        catch (Exception exception)
        {
        }
        return false; //Ignore additional locations for now...
    }

    /**
     * The coordinate getters return "0" when no value has been stored.
     */
    public static String getAutomaticLatitude()
    {
        try
        {
            General.Log.v();
        }
        catch (Exception exception)
        {
        }
        return LocalModel.getSharedPreference("automatic.latitude", "0");
    }

    public static String getAutomaticLongitude()
    {
        try
        {
            General.Log.v();
        }
        catch (Exception exception)
        {
        }
        return LocalModel.getSharedPreference("automatic.longitude", "0");
    }

    protected static String getManualLatitude()
    {
        try
        {
            General.Log.v();
        }
        catch (Exception exception)
        {
        }
        return LocalModel.getSharedPreference("manual.latitude", "0");
    }

    protected static String getManualLongitude()
    {
        try
        {
            General.Log.v();
        }
        catch (Exception exception)
        {
        }
        return LocalModel.getSharedPreference("manual.longitude", "0");
    }

    /**
     * Requests the findable favorites from the content host when the network is up; the adapter
     * reports back to this activity's findable callbacks.
     */
    public void refreshAvailableStations()
    {
        try
        {
            General.Log.v();
        }
        catch (Exception exception)
        {
        }
        if(LocalModel.isNetworkAvailable() == true)
        {
            FavoritesModelGetAdapter favoritesModelGetAdapter = new FavoritesModelGetAdapter(this);
            String uri = resolveMAMSAppContentHost(getResources().getString(R.string.mobileFavoritesFindableQuery));
            favoritesModelGetAdapter.getFindable(uri, true);
        }
    }

    public void onFavoritesGetFindableResult(String availableStations)
    {
        try
        {
            General.Log.v();
        }
        catch (Exception e2)
        {
        }
        // The parse only validates the value: a string that parses as a JSON array is stored as
        // is, and anything that fails to parse stores null.
        try
        {
            new JSONArray(availableStations);
            LocalModel.setAvailableStations(availableStations);
        }
        catch (Exception exception)
        {
            LocalModel.setAvailableStations(null);
        }
    }

    /**
     * A failure is only logged and leaves the stored stations unchanged.
     */
    public void onFavoritesGetFindableException(Exception exception)
    {
        try
        {
            General.Log.v();
        }
        catch (Exception e2)
        {
        }
    }

    /**
     * Tags the event only when both the name and the analytics application key resource are
     * non-empty, returning true in that case; a missing resource or a library error is logged and
     * gives false.
     */
    public boolean tagLocalyticsEvent(String eventName)
    {
        try
        {
            General.Log.d();
        }
        catch (Exception exception)
        {
        }
        if(TextUtils.isEmpty(eventName) == false)
        {
            try
            {
                String applicationKey = LocalModel.getContext().getResources().getString(R.string.localyticsApplicationKey);
                if(TextUtils.isEmpty(applicationKey) == false)
                {
                	Localytics.tagEvent(eventName);
                    return true;
                }
            }
            catch (Exception exception)
            {
                try
                {
                    General.Log.w(exception.getMessage());
                }
                catch (Exception e2)
                {
                }
            }
        }
        return false;
    }

	/**
	 * Posts an impressions event whose clip_id, section and position all carry the literal TBD.
	 */
	protected void eventClipStreamImpressions()
	{
		try
		{
			General.Log.v();
		}
		catch (Exception exception)
		{
		}
        JSONObject clipStartObject = new JSONObject();
		// Like the other event methods, it sets the request time, builds the body, drops the event
		// if a JSONException occurs while building, and then posts; any other exception is logged.
		try
		{
	        LocalModel.setRequestTime();
			try
			{
				clipStartObject.put("clip_id", "TBD");
				clipStartObject.put("section", "TBD");
				clipStartObject.put("position", "TBD");
			}
			catch (JSONException jsonException)
			{
				try
				{
					General.Log.w(jsonException.getMessage());
				}
				catch (Exception exception)
				{
				}
				return;
			}
			EventModelAdapter eventModelAdapter = new EventModelAdapter(this);
			String uri = resolveMAMSAppEventsHost(getBaseContext().getResources().getString(R.string.mobileEventsClipStreamImpressions));
			eventModelAdapter.post(uri, clipStartObject.toString());
		}
        catch (Exception exception)
		{
			try
			{
				General.Log.w(exception.getMessage());
			}
			catch (Exception e1)
			{
			}
		}
	}

    /**
     * Records a new app start time in LocalModel and sends it with the current streaming state;
     * eventAppStop later reads that stored start time.
     */
    protected void eventAppStart()
    {
        try
        {
            General.Log.v();
        }
        catch (Exception exception)
        {
        }
        JSONObject appStartObject = new JSONObject();
        try
        {
	        LocalModel.setRequestTime();
	        try
	        {
		        appStartObject.put("start_time", LocalModel.setStartTimeSeconds());
		        appStartObject.put("is_streaming", isStreaming());
	        }
	        catch (JSONException jsonException)
	        {
	            try
	            {
	                General.Log.w(jsonException.getMessage());
	            }
	            catch (Exception exception)
	            {
	            }
	            return;
	        }
	        EventModelAdapter eventModelAdapter = new EventModelAdapter(this);
	        String uri = resolveMAMSAppEventsHost(getBaseContext().getResources().getString(R.string.mobileEventsAppStart));
	        eventModelAdapter.post(uri, appStartObject.toString());
        }
        catch (Exception exception)
        {
        	try {
        		General.Log.w(exception.getMessage());
        	} catch (Exception e1) {}
        }
    }

    /**
     * Sent only when a start time was recorded; it reports the open duration measured from that
     * start and the total focused time.
     */
    protected void eventAppStop()
    {
        try
        {
            General.Log.v();
        }
        catch (Exception exception)
        {
        }
        JSONObject appStopObject = new JSONObject();
        try
        {
        	LocalModel.setRequestTime();
	        String startTimeSeconds = LocalModel.getStartTimeSeconds();
	        if(startTimeSeconds != null)
	        {
	            try
	            {
			        appStopObject.put("start_time", startTimeSeconds);
			        appStopObject.put("is_streaming", isStreaming());
			        appStopObject.put("app_open_duration", LocalModel.getOpenDurationSeconds(startTimeSeconds));
			        appStopObject.put("app_usage_duration", LocalModel.getFocusTotalTimeSeconds());
	            }
	            catch (JSONException jsonException)
	            {
	                try
	                {
	                    General.Log.w(jsonException.getMessage());
	                }
	                catch (Exception exception)
	                {
	                }
	                return;
	            }
				EventModelAdapter eventModelAdapter = new EventModelAdapter(this);
				String uri = resolveMAMSAppEventsHost(getBaseContext().getResources().getString(R.string.mobileEventsAppStop));
				eventModelAdapter.post(uri, appStopObject.toString());
	        }
        }
        catch (Exception exception)
        {
        	try {
        		General.Log.w(exception.getMessage());
        	} catch (Exception e1) {}
        }
    }

	/**
	 * Sends the failure code and reason as given; JSONObject.put with a null value removes the
	 * key, so a null argument is left out of the body.
	 */
	protected void eventAppError(String errorCode, String errorReason)
    {
        try
        {
            General.Log.v();
        }
        catch (Exception exception)
        {
        }
        JSONObject appErrorObject = new JSONObject();
        try
        {
            LocalModel.setRequestTime();
            try
            {
                appErrorObject.put("failure_code", errorCode);
                appErrorObject.put("failure_reason", errorReason);
            }
            catch (JSONException jsonException)
            {
                try
                {
                    General.Log.w(jsonException.getMessage());
                }
                catch (Exception exception)
                {
                }
                return;
            }
            EventModelAdapter eventModelAdapter = new EventModelAdapter(this);
            String uri = resolveMAMSAppEventsHost(getBaseContext().getResources().getString(R.string.mobileEventsAppError));
            eventModelAdapter.post(uri, appErrorObject.toString());
        }
        catch (Exception exception)
        {
        	try {
        		General.Log.w(exception.getMessage());
        	} catch (Exception e1) {}
        }
    }

    /**
     * mAppHasFocus is set before the body is built, so even a body that fails to build leaves the
     * flag set, and the next eventAppStopFocus can still post.
     */
    protected void eventAppStartFocus()
    {
        try
        {
            General.Log.v();
        }
        catch (Exception exception)
        {
        }
        JSONObject appStartFocusObject = new JSONObject();
        try
        {
            LocalModel.setRequestTime();
	        mAppHasFocus = true;
	        try
	        {
		        appStartFocusObject.put("start_time", LocalModel.setFocusStartTimeSeconds());
		        appStartFocusObject.put("is_streaming", isStreaming());
	        }
	        catch (JSONException jsonException)
	        {
	            try
	            {
	                General.Log.w(jsonException.getMessage());
	            }
	            catch (Exception exception)
	            {
	            }
	            return;
	        }
	        EventModelAdapter eventModelAdapter = new EventModelAdapter(this);
	        String uri = resolveMAMSAppEventsHost(getBaseContext().getResources().getString(R.string.mobileEventsAppFocus));
	        eventModelAdapter.post(uri, appStartFocusObject.toString());
		}
        catch (Exception exception)
        {
        	try {
        		General.Log.w(exception.getMessage());
        	} catch (Exception e1) {}
        }
    }

    /**
     * Posts only when focus was recorded and a focus start time exists; the flag is cleared before
     * posting, so a second stop without a new start sends nothing.
     */
    protected void eventAppStopFocus()
    {
        try
        {
            General.Log.v();
        }
        catch (Exception exception)
        {
        }
        JSONObject appStopFocusObject = new JSONObject();
        try
        {
            LocalModel.setRequestTime();
	        if(mAppHasFocus == true)
	        {
		        String focusStartTimeSeconds = LocalModel.getFocusStartTimeSeconds();
		        if(focusStartTimeSeconds != null)
		        {
			        mAppHasFocus = false;
			        try
			        {
			            appStopFocusObject.put("start_time", focusStartTimeSeconds);
			            appStopFocusObject.put("is_streaming", isStreaming());
			            appStopFocusObject.put("app_focus_duration", LocalModel.getFocusDurationSeconds());
			            LocalModel.getFocusTotalTimeSeconds();
			        }
			        catch (JSONException jsonException)
			        {
			            try
			            {
			                General.Log.w(jsonException.getMessage());
			            }
			            catch (Exception exception)
			            {
			            }
			            return;
			        }
			        EventModelAdapter eventModelAdapter = new EventModelAdapter(this);
			        String uri = resolveMAMSAppEventsHost(getBaseContext().getResources().getString(R.string.mobileEventsAppUnfocus));
			        eventModelAdapter.post(uri, appStopFocusObject.toString());
		        }
		    }
		}
        catch (Exception exception)
        {
        	try {
        		General.Log.w(exception.getMessage());
        	} catch (Exception e1) {}
        }
    }

    /**
     * Records a separate station guide start time, which eventStationGuideStop reads to compute
     * the duration.
     */
    public void eventStationGuideStart()
    {
        try
        {
            General.Log.v();
        }
        catch (Exception exception)
        {
        }
        JSONObject dialStartObject = new JSONObject();
        try
        {
            LocalModel.setRequestTime();
	        try
	        {
		        dialStartObject.put("start_time", LocalModel.setStationGuideStartTimeSeconds());
		        dialStartObject.put("is_streaming", isStreaming());
	        }
	        catch (JSONException jsonException)
	        {
	            try
	            {
	                General.Log.w(jsonException.getMessage());
	            }
	            catch (Exception exception)
	            {
	            }
	            return;
	        }
	        EventModelAdapter eventModelAdapter = new EventModelAdapter(this);
	        String uri = resolveMAMSAppEventsHost(getBaseContext().getResources().getString(R.string.mobileEventsStationGuideStart));
	        eventModelAdapter.post(uri, dialStartObject.toString());
		}
        catch (Exception exception)
        {
        	try {
        		General.Log.w(exception.getMessage());
        	} catch (Exception e1) {}
        }
    }

    /**
     * Skipped when no station guide start time is stored.
     */
    public void eventStationGuideStop()
    {
        try
        {
            General.Log.v();
        }
        catch (Exception exception)
        {
        }
        JSONObject dialStopObject = new JSONObject();
        try
        {
            LocalModel.setRequestTime();
	        String startTimeSeconds = LocalModel.getStationGuideStartTimeSeconds();
	        if(startTimeSeconds != null)
	        {
	            try
	            {
			        dialStopObject.put("start_time", startTimeSeconds);
			        dialStopObject.put("is_streaming", isStreaming());
			        dialStopObject.put("duration", LocalModel.getStationGuideDurationSeconds(startTimeSeconds));
	            }
	            catch (JSONException jsonException)
	            {
	                try
	                {
	                    General.Log.w(jsonException.getMessage());
	                }
	                catch (Exception exception)
	                {
	                }
	                return;
	            }
	        	EventModelAdapter eventModelAdapter = new EventModelAdapter(this);
	        	String uri = resolveMAMSAppEventsHost(getBaseContext().getResources().getString(R.string.mobileEventsStationGuideStop));
	            eventModelAdapter.post(uri, dialStopObject.toString());
	        }
		}
        catch (Exception exception)
        {
        	try {
        		General.Log.w(exception.getMessage());
        	} catch (Exception e1) {}
        }
    }

    /**
     * Maps the start source enum to its event string; START_SOURCE_IDENTIFY_STATION and any
     * unlisted value both map to IDENTIFY STATION. A null source throws in the switch inside the
     * outer try, so nothing is posted.
     */
    public void eventStationFeedStart(StationFeedStartSource startSource, String stationCode)
    {
        try
        {
            General.Log.v();
        }
        catch (Exception exception)
        {
        }
        JSONObject feedStartObject = new JSONObject();
        try
        {
        	String source = null;
		    switch(startSource)
		    {
				case START_SOURCE_FAVORITE:
					source = STATION_FEED_START_SOURCE_FAVORITE;
		    	    break;
				case START_SOURCE_FEED:
					source = STATION_FEED_START_SOURCE_FEED;
		    	    break;
				case START_SOURCE_ARTIST_BAR:
					source = STATION_FEED_START_SOURCE_ARTIST_BAR;
		    	    break;
				case START_SOURCE_MORE_STATIONS:
					source = STATION_FEED_START_SOURCE_MORE_STATIONS;
		    	    break;
				case START_SOURCE_URL:
					source = STATION_FEED_START_SOURCE_URL;
		    	    break;
				case START_SOURCE_URL_LOOK:
					source = STATION_FEED_START_SOURCE_URL_LOOK;
		    	    break;
				case START_SOURCE_URL_LISTEN_NOW_PLAYING:
					source = STATION_FEED_START_SOURCE_URL_LISTEN_NOW_PLAYING;
		    	    break;
				case START_SOURCE_URL_LISTEN_LOCAL:
					source = STATION_FEED_START_SOURCE_URL_LISTEN_LOCAL;
		    	    break;
				case START_SOURCE_URL_LISTEN_TOP_STATIONS:
					source = STATION_FEED_START_SOURCE_URL_LISTEN_TOP_STATIONS;
		    	    break;
				case START_SOURCE_URL_SIMILAR_ARTISTS:
					source = STATION_FEED_START_SOURCE_URL_SIMILAR_ARTISTS;
		    	    break;
				case START_SOURCE_IDENTIFY_STATION:
				default:
					source = STATION_FEED_START_SOURCE_IDENTIFY_STATION;
					break;
		    }
		    LocalModel.setRequestTime();
			try
	        {
		        feedStartObject.put("start_time", LocalModel.setStationFeedStartTimeSeconds());
		        feedStartObject.put("is_streaming", isStreaming());
		        feedStartObject.put("station_server_code", stationCode);
		        feedStartObject.put("source", source);
	        }
	        catch (JSONException jsonException)
	        {
	            try
	            {
	                General.Log.w(jsonException.getMessage());
	            }
	            catch (Exception exception)
	            {
	            }
	            return;
	        }
	        EventModelAdapter eventModelAdapter = new EventModelAdapter(this);
	        String uri = resolveMAMSAppEventsHost(getBaseContext().getResources().getString(R.string.mobileEventsStationFeedStart));
	        eventModelAdapter.post(uri, feedStartObject.toString());
		}
        catch (Exception exception)
        {
        	try {
        		General.Log.w(exception.getMessage());
        	} catch (Exception e1) {}
        }
    }

    /**
     * Skipped when no station feed start was recorded; the duration comes from the stored start
     * time.
     */
    public void eventStationFeedStop(String stationCode)
    {
        try
        {
            General.Log.v();
        }
        catch (Exception exception)
        {
        }
        JSONObject feedStopObject = new JSONObject();
        try
        {
            LocalModel.setRequestTime();
	        String startTimeSeconds = LocalModel.getStationFeedStartTimeSeconds();
	        if(startTimeSeconds != null)
	        {
	            try
	            {
			        feedStopObject.put("start_time", startTimeSeconds);
			        feedStopObject.put("is_streaming", isStreaming());
			        feedStopObject.put("station_server_code", stationCode);
			        feedStopObject.put("duration", LocalModel.getStationFeedDurationSeconds(startTimeSeconds));
	            }
	            catch (JSONException jsonException)
	            {
	                try
	                {
	                    General.Log.w(jsonException.getMessage());
	                }
	                catch (Exception exception)
	                {
	                }
	                return;
	            }
	        	EventModelAdapter eventModelAdapter = new EventModelAdapter(this);
	        	String uri = resolveMAMSAppEventsHost(getBaseContext().getResources().getString(R.string.mobileEventsStationFeedStop));
	            eventModelAdapter.post(uri, feedStopObject.toString());
	        }
		}
        catch (Exception exception)
        {
        	try {
        		General.Log.w(exception.getMessage());
        	} catch (Exception e1) {}
        }
    }

    /**
     * The path template is formatted with the station code in its first placeholder, and %s is
     * written back into the next two so they stay available for a later format. Example: the
     * template a/%s/b?x=%s&y=%s with code K1 becomes a/K1/b?x=%s&y=%s.
     */
    public void eventArtistListStart(String stationCode)
    {
        try
        {
            General.Log.v();
        }
        catch (Exception exception)
        {
        }
        JSONObject artistListStartObject = new JSONObject();
        try
        {
            LocalModel.setRequestTime();
	        try
	        {
		        artistListStartObject.put("start_time", LocalModel.setArtistListStartTimeSeconds());
		        artistListStartObject.put("is_streaming", isStreaming());
		        artistListStartObject.put("feed_code", stationCode);
	        }
	        catch (JSONException jsonException)
	        {
	            try
	            {
	                General.Log.w(jsonException.getMessage());
	            }
	            catch (Exception exception)
	            {
	            }
	            return;
	        }
	        EventModelAdapter eventModelAdapter = new EventModelAdapter(this);
	        String formattedURI = getBaseContext().getResources().getString(R.string.mobileEventsArtistListStart);
	        String uri = resolveMAMSAppEventsHost(String.format(formattedURI, stationCode, "%s", "%s"));
	        eventModelAdapter.post(uri, artistListStartObject.toString());
		}
        catch (Exception exception)
        {
        	try {
        		General.Log.w(exception.getMessage());
        	} catch (Exception e1) {}
        }
    }

    /**
     * Maps the stop reason to its string; a null reason throws in the switch, the empty catch
     * absorbs the exception, and EXIT is sent.
     */
    public void eventArtistListStop(ArtistListStopReason stopReason, String stationCode)
    {
        try
        {
            General.Log.v();
        }
        catch (Exception exception)
        {
        }
        JSONObject artistListStopObject = new JSONObject();
        String stopReasonString = STOP_REASON_EXIT;  //Default to exit
        try
        {
			switch(stopReason)
	    	{
				case STOP_REASON_OPEN_FEED:
					stopReasonString = ARTIST_LIST_STOP_REASON_OPEN_FEED;
	    	        break;
				case STOP_REASON_EXIT:
					stopReasonString = ARTIST_LIST_STOP_REASON_EXIT;
	    	        break;
	    		default: break; //Use default EXIT string
	    	}
        }
		catch (Exception e1)
        { }

        try
        {
        	LocalModel.setRequestTime();
	        String startTimeSeconds = LocalModel.getArtistListStartTimeSeconds();
	        if(startTimeSeconds != null)
	        {
	            try
	            {
			        artistListStopObject.put("start_time", startTimeSeconds);
			        artistListStopObject.put("is_streaming", isStreaming());
			        artistListStopObject.put("feed_code", stationCode);
			        artistListStopObject.put("reason", stopReasonString);
		        }
	            catch (JSONException jsonException)
	            {
	                try
	                {
	                    General.Log.w(jsonException.getMessage());
	                }
	                catch (Exception exception)
	                {
	                }
	                return;
	            }
	            EventModelAdapter eventModelAdapter = new EventModelAdapter(this);
	            String formattedURI = getBaseContext().getResources().getString(R.string.mobileEventsArtistListStop);
	            String uri = resolveMAMSAppEventsHost(String.format(formattedURI, stationCode, "%s", "%s"));
	            eventModelAdapter.post(uri, artistListStopObject.toString());
	        }
		}
		catch (Exception e)
        {
        	try {
        		General.Log.w(e.getMessage());
        	} catch (Exception e1) {}
        }
    }

    /**
     * Sends the message ID without touching the request time, as do the cancelled and preroll
     * events.
     */
    public void eventInAppMessageSelected(String messageId)
    {
        try
        {
            General.Log.v();
        }
        catch (Exception exception)
        {
        }
        JSONObject inAppMessageSelectObject = new JSONObject();
        try
        {
	        try
	        {
		        inAppMessageSelectObject.put("message_id", messageId);
	        }
	        catch (JSONException jsonException)
	        {
	            try
	            {
	                General.Log.w(jsonException.getMessage());
	            }
	            catch (Exception exception)
	            {
	            }
	            return;
	        }
	        EventModelAdapter eventModelAdapter = new EventModelAdapter(this);
	        String uri = resolveMAMSAppEventsHost(getBaseContext().getResources().getString(R.string.mobileEventsInAppMessageSelected));
	        eventModelAdapter.post(uri, inAppMessageSelectObject.toString());
		}
        catch (Exception exception)
        {
        	try {
        		General.Log.w(exception.getMessage());
        	} catch (Exception e1) {}
        }
    }

    /**
     * Same body as the selected event, posted to the cancelled path.
     */
    public void eventInAppMessageCancelled(String messageId)
    {
        try
        {
            General.Log.v();
        }
        catch (Exception exception)
        {
        }
        JSONObject inAppMessageCancelObject = new JSONObject();
        try
        {
	        try
	        {
		        inAppMessageCancelObject.put("message_id", messageId);
	        }
	        catch (JSONException jsonException)
	        {
	            try
	            {
	                General.Log.w(jsonException.getMessage());
	            }
	            catch (Exception exception)
	            {
	            }
	            return;
	        }
	        EventModelAdapter eventModelAdapter = new EventModelAdapter(this);
	        String uri = resolveMAMSAppEventsHost(getBaseContext().getResources().getString(R.string.mobileEventsInAppMessageCancelled));
	        eventModelAdapter.post(uri, inAppMessageCancelObject.toString());
		}
        catch (Exception exception)
        {
        	try {
        		General.Log.w(exception.getMessage());
        	} catch (Exception e1) {}
        }
    }

    /**
     * Only ALARM is mapped; every other reason, including a null one whose exception the empty
     * catch absorbs, sends USER START. The finally block tags the analytics stream-start event
     * even when building the body fails and the method returns early.
     */
    protected void eventStreamStart(AudioStartReason startReason, String station_server_code)
    {
        try
        {
	        try
	        {
	            General.Log.v();
	        }
	        catch (Exception exception)
	        {
	        }
	        JSONObject streamStartObject = new JSONObject();
	        String startReasonString = START_REASON_USER;  //Default to user start Audio Start Reason
	        try
	        {
				switch (startReason)
		    	{
					case START_REASON_ALARM:
						startReasonString = START_REASON_ALARM;
		    	        break;
		    	    default: break;  //Use default Audio Start Reason string
		    	}
	        }
			catch (Exception e1)
	        { }

	        try
	        {
		        LocalModel.setRequestTime();
		        try
		        {
			        // eventSongStart writes the same stored stream start time, so a song start
			        // overwrites the one set here, and stream and song stop events both read that
			        // shared value.
			        streamStartObject.put("start_time", LocalModel.setStreamStartTimeSeconds());
			        streamStartObject.put("is_streaming", isStreaming());
			        streamStartObject.put("station_server_code", station_server_code);
			        streamStartObject.put("reason", startReasonString);
		        }
		        catch (JSONException jsonException)
		        {
		            try
		            {
		                General.Log.w(jsonException.getMessage());
		            }
		            catch (Exception exception)
		            {
		            }
		            return;
		        }
		        EventModelAdapter eventModelAdapter = new EventModelAdapter(this);
		        String uri = resolveMAMSAppEventsHost(getBaseContext().getResources().getString(R.string.mobileEventsStreamStart));
		        eventModelAdapter.post(uri, streamStartObject.toString());
			}
	        catch (Exception exception)
	        {
	        	try {
	        		General.Log.w(exception.getMessage());
	        	} catch (Exception e1) {}
	        }
        }
        finally
        {
            tagLocalyticsEvent(getBaseContext().getResources().getString(R.string.localyticsEventStreamStart));
        }
    }

    /**
     * USER, EXIT and PREEMPT keep their strings; ENDED, a null reason and anything else are sent
     * as FAILURE. Nothing is posted without a stored stream start time, but the finally block
     * still tags the analytics stop event.
     */
    protected void eventStreamStop(AudioStopReason stopReason, String station_server_code, String failure_code, String failure_reason)
    {
        try
        {
	        try
	        {
	            General.Log.v();
	        }
	        catch (Exception exception)
	        {
	        }
	        JSONObject streamStopObject = new JSONObject();
	        String stopReasonString = STOP_REASON_FAILURE;  //Default to failure stop reason
	        try
	        {
				switch(stopReason)
		    	{
					case STOP_REASON_USER:
						stopReasonString = STOP_REASON_USER;
		    	        break;
					case STOP_REASON_EXIT:
						stopReasonString = STOP_REASON_EXIT;
			    	    break;
					case STOP_REASON_PREEMPT:
                        stopReasonString = STOP_REASON_PREEMPT;
                        break;
		    	    default: break; //Use default Failure string
		    	}
	        }
			catch (Exception e1)
	        { }

	        try
	        {
		        LocalModel.setRequestTime();
		        String startTimeSeconds = LocalModel.getStreamStartTimeSeconds();
		        if(startTimeSeconds != null)
		        {
		            try
		            {
				        streamStopObject.put("start_time", startTimeSeconds);
				        streamStopObject.put("is_streaming", isStreaming());
				        streamStopObject.put("station_server_code", station_server_code);
				        streamStopObject.put("duration", LocalModel.getStreamDurationSeconds());
				        streamStopObject.put("reason", stopReasonString);
				        // JSONObject.put with a null value removes the key, so a null failure code
				        // or reason is left out of the body.
				        streamStopObject.put("failure_code", failure_code);
				        streamStopObject.put("failure_reason", failure_reason);
			        }
		            catch (JSONException jsonException)
		            {
		                try
		                {
		                    General.Log.w(jsonException.getMessage());
		                }
		                catch (Exception exception)
		                {
		                }
		                return;
		            }
					EventModelAdapter eventModelAdapter = new EventModelAdapter(this);
					String uri = resolveMAMSAppEventsHost(getBaseContext().getResources().getString(R.string.mobileEventsStreamStop));
					eventModelAdapter.post(uri, streamStopObject.toString());
		        }
			}
	        catch (Exception exception)
	        {
	        	try {
	        		General.Log.w(exception.getMessage());
	        	} catch (Exception e1) {}
	        }
        }
        finally
        {
            tagLocalyticsEvent(getBaseContext().getResources().getString(R.string.localyticsEventStreamStop));
        }
    }

    /**
     * Radio events omit is_streaming and keep their own start time, separate from the stream start
     * time.
     */
    protected void eventRadioStart(AudioStartReason startReason, String station_server_code)
    {
        try
        {
            General.Log.v();
        }
        catch (Exception exception)
        {
        }
        JSONObject radioStartObject = new JSONObject();
        String startReasonString = START_REASON_USER;  //Default to user start Audio Start Reason
        try
        {
			switch (startReason)
	    	{
				case START_REASON_ALARM:
					startReasonString = START_REASON_ALARM;
	    	        break;
	    	    default: break;  //Use default Audio Start Reason string
	    	}
        }
		catch (Exception e1)
        { }

        try
        {
	        LocalModel.setRequestTime();
	        try
	        {
		        radioStartObject.put("start_time", LocalModel.setRadioStartTimeSeconds());
		        radioStartObject.put("station_server_code", station_server_code);
		        radioStartObject.put("reason", startReasonString);
	        }
	        catch (JSONException jsonException)
	        {
	            try
	            {
	                General.Log.w(jsonException.getMessage());
	            }
	            catch (Exception exception)
	            {
	            }
	            return;
	        }
	        EventModelAdapter eventModelAdapter = new EventModelAdapter(this);
	        String uri = resolveMAMSAppEventsHost(getBaseContext().getResources().getString(R.string.mobileEventsRadioStart));
	        eventModelAdapter.post(uri, radioStartObject.toString());
		}
        catch (Exception exception)
        {
        	try {
        		General.Log.w(exception.getMessage());
        	} catch (Exception e1) {}
        }
    }

    /**
     * Uses the same reason mapping as eventStreamStop and is skipped when no radio start time is
     * stored.
     */
    protected void eventRadioStop(AudioStopReason stopReason, String station_server_code, String failure_code, String failure_reason)
    {
        try
        {
            General.Log.v();
        }
        catch (Exception exception)
        {
        }
        JSONObject radioStopObject = new JSONObject();
        String stopReasonString = STOP_REASON_FAILURE;  //Default to failure stop reason
        try
        {
			switch(stopReason)
	    	{
				case STOP_REASON_USER:
					stopReasonString = STOP_REASON_USER;
	    	        break;
				case STOP_REASON_EXIT:
					stopReasonString = STOP_REASON_EXIT;
		    	    break;
				case STOP_REASON_PREEMPT:
                    stopReasonString = STOP_REASON_PREEMPT;
                    break;
	    		default: break; //Use default Failure string
	    	}
        }
		catch (Exception e1)
        { }

        try
        {
        	LocalModel.setRequestTime();
	        String startTimeSeconds = LocalModel.getRadioStartTimeSeconds();
	        if(startTimeSeconds != null)
	        {
	            try
	            {
			        radioStopObject.put("start_time", startTimeSeconds);
			        radioStopObject.put("station_server_code", station_server_code);
			        radioStopObject.put("duration", LocalModel.getRadioDurationSeconds());
			        radioStopObject.put("reason", stopReasonString);
			        radioStopObject.put("failure_code", failure_code);
			        radioStopObject.put("failure_reason", failure_reason);
		        }
	            catch (JSONException jsonException)
	            {
	                try
	                {
	                    General.Log.w(jsonException.getMessage());
	                }
	                catch (Exception exception)
	                {
	                }
	                return;
	            }
				EventModelAdapter eventModelAdapter = new EventModelAdapter(this);
				String uri = resolveMAMSAppEventsHost(getBaseContext().getResources().getString(R.string.mobileEventsRadioStop));
				eventModelAdapter.post(uri, radioStopObject.toString());
	        }
		}
        catch (Exception exception)
        {
        	try {
        		General.Log.w(exception.getMessage());
        	} catch (Exception e1) {}
        }
    }

    /**
     * Records the song with its clip and playlist IDs and writes the shared stream start time;
     * is_sample is sent as given. The finally block tags the analytics stream-start event.
     */
    protected void eventSongStart(String clipID, String playlistID, AudioStartReason startReason, String station_server_code, String is_sample)
    {
        try
        {
	        try
	        {
	            General.Log.v();
	        }
	        catch (Exception exception)
	        {
	        }
	        JSONObject songStartObject = new JSONObject();
	        String startReasonString = START_REASON_USER;  //Default to user start Audio Start Reason
	        try
	        {
				switch (startReason)
		    	{
					case START_REASON_USER:
						startReasonString = START_REASON_USER;
		    	        break;
		    	    default: break;  //Use default Audio Start Reason string
		    	}
	        }
			catch (Exception e1)
	        { }

	        try
	        {
		        LocalModel.setRequestTime();
		        try
		        {
                    songStartObject.put("clip_id", clipID);
                    songStartObject.put("playlist_id", playlistID);
			        songStartObject.put("start_time", LocalModel.setStreamStartTimeSeconds());
			        songStartObject.put("is_streaming", isStreaming());
                    songStartObject.put("is_sample", is_sample);
			        songStartObject.put("station_server_code", station_server_code);
			        songStartObject.put("reason", startReasonString);
		        }
		        catch (JSONException jsonException)
		        {
		            try
		            {
		                General.Log.w(jsonException.getMessage());
		            }
		            catch (Exception exception)
		            {
		            }
		            return;
		        }
		        EventModelAdapter eventModelAdapter = new EventModelAdapter(this);
		        String uri = resolveMAMSAppEventsHost(getBaseContext().getResources().getString(R.string.mobileEventsSongStart));
		        eventModelAdapter.post(uri, songStartObject.toString());
			}
	        catch (Exception exception)
	        {
	        	try {
	        		General.Log.w(exception.getMessage());
	        	} catch (Exception e1) {}
	        }
        }
        finally
        {
            tagLocalyticsEvent(getBaseContext().getResources().getString(R.string.localyticsEventStreamStart));
        }
    }

    /**
     * Adds ENDED to the reason mapping used by the stream and radio stop events, and FAILURE
     * covers null and unlisted reasons. Posted only when a stream start time is stored.
     */
    protected void eventSongStop(String clipID, String playlistID, AudioStopReason stopReason, String station_server_code, String failure_code, String failure_reason)
    {
        try
        {
	        try
	        {
	            General.Log.v();
	        }
	        catch (Exception exception)
	        {
	        }
	        JSONObject songStopObject = new JSONObject();
	        String stopReasonString = STOP_REASON_FAILURE;  //Default to failure stop reason
	        try
	        {
				switch(stopReason)
		    	{
					case STOP_REASON_USER:
						stopReasonString = STOP_REASON_USER;
		    	        break;
					case STOP_REASON_EXIT:
						stopReasonString = STOP_REASON_EXIT;
			    	    break;
					case STOP_REASON_PREEMPT:
                        stopReasonString = STOP_REASON_PREEMPT;
                        break;
                    case STOP_REASON_ENDED:
                        stopReasonString = STOP_REASON_ENDED;
                        break;
		    		default: break; //Use default Failure string
		    	}
	        }
			catch (Exception e1)
	        { }

	        try
	        {
		        LocalModel.setRequestTime();
		        String startTimeSeconds = LocalModel.getStreamStartTimeSeconds();
		        if(startTimeSeconds != null)
		        {
		            try
		            {
                        songStopObject.put("clip_id", clipID);
                        songStopObject.put("playlist_id", playlistID);
                        songStopObject.put("start_time", startTimeSeconds);
				        songStopObject.put("is_streaming", isStreaming());
				        songStopObject.put("station_server_code", station_server_code);
				        songStopObject.put("duration", LocalModel.getStreamDurationSeconds());
				        songStopObject.put("reason", stopReasonString);
				        songStopObject.put("failure_code", failure_code);
				        songStopObject.put("failure_reason", failure_reason);
			        }
		            catch (JSONException jsonException)
		            {
		                try
		                {
		                    General.Log.w(jsonException.getMessage());
		                }
		                catch (Exception exception)
		                {
		                }
		                return;
		            }
					EventModelAdapter eventModelAdapter = new EventModelAdapter(this);
					String uri = resolveMAMSAppEventsHost(getBaseContext().getResources().getString(R.string.mobileEventsSongStop));
					eventModelAdapter.post(uri, songStopObject.toString());
		        }
			}
	        catch (Exception exception)
	        {
	        	try {
	        		General.Log.w(exception.getMessage());
	        	} catch (Exception e1) {}
	        }
        }
        finally
        {
            tagLocalyticsEvent(getBaseContext().getResources().getString(R.string.localyticsEventStreamStop));
        }
    }

	/**
	 * Sends only the streaming state; a view records no start time.
	 */
	protected void eventPodcastView()
    {
        try
        {
            General.Log.v();
        }
        catch (Exception exception)
        {
        }
        JSONObject podcastObject = new JSONObject();
		try
		{
	        LocalModel.setRequestTime();
			try
			{
		        podcastObject.put("is_streaming", isStreaming());
			}
			catch (JSONException jsonException)
			{
				try
				{
					General.Log.w(jsonException.getMessage());
				}
				catch (Exception exception)
				{
				}
				return;
			}
			EventModelAdapter eventModelAdapter = new EventModelAdapter(this);
			String uri = resolveMAMSAppEventsHost(getBaseContext().getResources().getString(R.string.mobileEventsPodcastView));
			eventModelAdapter.post(uri, podcastObject.toString());
		}
        catch (Exception exception)
		{
			try
			{
				General.Log.w(exception.getMessage());
			}
			catch (Exception e1)
			{
			}
		}
	}

	/**
	 * is_streaming is sent as the literal string false for podcasts, and the podcast start time
	 * recorded here is the one eventPodcastStop reads back.
	 */
	protected void eventPodcastStart(String category, String feedTitle, String feedTitlePubDate, String feedPubDate, String feedSeconds)
    {
        try
        {
            General.Log.v();
        }
        catch (Exception exception)
        {
        }
        JSONObject podcastStartObject = new JSONObject();
		try
		{
	        LocalModel.setRequestTime();
			try
			{
		        podcastStartObject.put("start_time", LocalModel.setPodcastStartTimeSeconds());
		        podcastStartObject.put("is_streaming", String.valueOf(false));
                podcastStartObject.put("channel", category);
                podcastStartObject.put("title", feedTitle);
                podcastStartObject.put("title_date", feedTitlePubDate);
                podcastStartObject.put("pub_date", feedPubDate);
                podcastStartObject.put("podcast_length", feedSeconds);
			}
			catch (JSONException jsonException)
			{
				try
				{
					General.Log.w(jsonException.getMessage());
				}
				catch (Exception exception)
				{
				}
				return;
			}
			EventModelAdapter eventModelAdapter = new EventModelAdapter(this);
			String uri = resolveMAMSAppEventsHost(getBaseContext().getResources().getString(R.string.mobileEventsPodcastStart));
			eventModelAdapter.post(uri, podcastStartObject.toString());
		}
        catch (Exception exception)
		{
			try
			{
				General.Log.w(exception.getMessage());
			}
			catch (Exception e1)
			{
			}
		}
	}

    /**
     * Uses the same reason mapping as eventSongStop, adds the podcast details and the played
     * seconds, and is skipped when no podcast start time is stored.
     */
    protected void eventPodcastStop(String category, String feedTitle, String feedTitlePubDate, String feedPubDate, String feedSeconds, String playedSeconds, AudioStopReason stopReason, String failure_code, String failure_reason)
    {
        try
        {
            General.Log.v();
        }
        catch (Exception exception)
        {
        }
        JSONObject podcastStopObject = new JSONObject();
        String stopReasonString = STOP_REASON_FAILURE;  //Default to failure stop reason
        try
        {
			switch(stopReason)
	    	{
				case STOP_REASON_USER:
					stopReasonString = STOP_REASON_USER;
	    	        break;
				case STOP_REASON_EXIT:
					stopReasonString = STOP_REASON_EXIT;
		    	    break;
				case STOP_REASON_PREEMPT:
                    stopReasonString = STOP_REASON_PREEMPT;
                    break;
                case STOP_REASON_ENDED:
                    stopReasonString = STOP_REASON_ENDED;
                    break;
	    		default: break; //Use default Failure string
	    	}
        }
		catch (Exception e1)
        { }

        try
        {
        	LocalModel.setRequestTime();
	        String startTimeSeconds = LocalModel.getPodcastStartTimeSeconds();
	        if(startTimeSeconds != null)
	        {
	            try
	            {
			        podcastStopObject.put("start_time", startTimeSeconds);
			        podcastStopObject.put("is_streaming", String.valueOf(false));
                    podcastStopObject.put("channel", category);
                    podcastStopObject.put("title", feedTitle);
                    podcastStopObject.put("title_date", feedTitlePubDate);
                    podcastStopObject.put("pub_date", feedPubDate);
                    podcastStopObject.put("podcast_length", feedSeconds);
                    podcastStopObject.put("played", playedSeconds);
			        podcastStopObject.put("reason", stopReasonString);
			        podcastStopObject.put("failure_code", failure_code);
			        podcastStopObject.put("failure_reason", failure_reason);
		        }
	            catch (JSONException jsonException)
	            {
	                try
	                {
	                    General.Log.w(jsonException.getMessage());
	                }
	                catch (Exception exception)
	                {
	                }
	                return;
	            }
				EventModelAdapter eventModelAdapter = new EventModelAdapter(this);
				String uri = resolveMAMSAppEventsHost(getBaseContext().getResources().getString(R.string.mobileEventsPodcastStop));
				eventModelAdapter.post(uri, podcastStopObject.toString());
	        }
		}
        catch (Exception exception)
        {
        	try {
        		General.Log.w(exception.getMessage());
        	} catch (Exception e1) {}
        }
    }	

    /**
     * completed is sent as the text true or false, matching the other boolean fields such as
     * is_streaming.
     */
    protected void eventPrerollPlayed(String station_server_code, String stream_provider, String ad_id, boolean completed)
    {
        try
        {
            General.Log.v();
        }
        catch (Exception exception)
        {
        }
        JSONObject prerollPlayedObject = new JSONObject();
		try
		{
			try
			{
				prerollPlayedObject.put("station_server_code", station_server_code);
				prerollPlayedObject.put("stream_provider", stream_provider);
				prerollPlayedObject.put("ad_id", ad_id);
				prerollPlayedObject.put("completed", String.valueOf(completed));
			}
			catch (JSONException jsonException)
			{
				try
				{
					General.Log.w(jsonException.getMessage());
				}
				catch (Exception exception)
				{
				}
				return;
			}
			EventModelAdapter eventModelAdapter = new EventModelAdapter(this);
			String uri = resolveMAMSAppEventsHost(getBaseContext().getResources().getString(R.string.mobileEventsPrerollPlayed));
			eventModelAdapter.post(uri, prerollPlayedObject.toString());
		}
        catch (Exception exception)
		{
			try
			{
				General.Log.w(exception.getMessage());
			}
			catch (Exception e1)
			{
			}
		}
    }

    /**
     * Reports the ad and its click-through URL; like the preroll played event, it leaves the
     * request time unchanged.
     */
    protected void eventPrerollClickThrough(String station_server_code, String stream_provider, String ad_id, String click_through_url)
    {
        try
        {
            General.Log.v();
        }
        catch (Exception exception)
        {
        }
        JSONObject prerollClickThroughObject = new JSONObject();
		try
		{
			try
			{
				prerollClickThroughObject.put("station_server_code", station_server_code);
				prerollClickThroughObject.put("stream_provider", stream_provider);
				prerollClickThroughObject.put("ad_id", ad_id);
				prerollClickThroughObject.put("click_through_url", click_through_url);
			}
			catch (JSONException jsonException)
			{
				try
				{
					General.Log.w(jsonException.getMessage());
				}
				catch (Exception exception)
				{
				}
				return;
			}
			EventModelAdapter eventModelAdapter = new EventModelAdapter(this);
			String uri = resolveMAMSAppEventsHost(getBaseContext().getResources().getString(R.string.mobileEventsPrerollClickThrough));
			eventModelAdapter.post(uri, prerollClickThroughObject.toString());
		}
        catch (Exception exception)
		{
			try
			{
				General.Log.w(exception.getMessage());
			}
			catch (Exception e1)
			{
			}
		}
    }

    /**
     * Sends only the streaming state for the alarm view event.
     */
    public void eventAlarmView()
    {
        try
        {
            General.Log.v();
        }
        catch (Exception exception)
        {
        }
        JSONObject alarmViewObject = new JSONObject();
        try
        {

            LocalModel.setRequestTime();
	        try
	        {
		        alarmViewObject.put("is_streaming", isStreaming());
	        }
	        catch (JSONException jsonException)
	        {
	            try
	            {
	                General.Log.w(jsonException.getMessage());
	            }
	            catch (Exception exception)
	            {
	            }
	            return;
	        }
	        EventModelAdapter eventModelAdapter = new EventModelAdapter(this);
	        String uri = resolveMAMSAppEventsHost(getBaseContext().getResources().getString(R.string.mobileEventsAlarmView));
	        eventModelAdapter.post(uri, alarmViewObject.toString());
		}
        catch (Exception exception)
        {
        	try {
        		General.Log.w(exception.getMessage());
        	} catch (Exception e1) {}
        }
    }

    /**
     * Posts set_time as given, and the finally block tags the analytics alarm-set event even if
     * posting fails.
     */
    public void eventAlarmSet(String setTime)
    {
        try
        {
	        try
	        {
	            General.Log.v();
	        }
	        catch (Exception exception)
	        {
	        }
	        JSONObject alarmSetObject = new JSONObject();
	        try
	        {
				LocalModel.setRequestTime();
				try
		        {
			        alarmSetObject.put("set_time", setTime);
			        alarmSetObject.put("is_streaming", isStreaming());
		        }
		        catch (JSONException jsonException)
		        {
		            try
		            {
		                General.Log.w(jsonException.getMessage());
		            }
		            catch (Exception exception)
		            {
		            }
		            return;
		        }
		        EventModelAdapter eventModelAdapter = new EventModelAdapter(this);
		        String uri = resolveMAMSAppEventsHost(getBaseContext().getResources().getString(R.string.mobileEventsAlarmSet));
		        eventModelAdapter.post(uri, alarmSetObject.toString());
			}
	        catch (Exception exception)
	        {
	        	try {
	        		General.Log.w(exception.getMessage());
	        	} catch (Exception e1) {}
	        }
        }
		finally
		{
            tagLocalyticsEvent(getBaseContext().getResources().getString(R.string.localyticsEventAlarmSet));
		}
    }

    /**
     * Same body as eventAlarmSet, posted to the unset path with no analytics tag.
     */
    public void eventAlarmUnset(String setTime)
    {
        try
        {
            General.Log.v();
        }
        catch (Exception exception)
        {
        }
        JSONObject alarmUnsetObject = new JSONObject();
        try
        {
            LocalModel.setRequestTime();
	        try
	        {
		        alarmUnsetObject.put("set_time", setTime);
		        alarmUnsetObject.put("is_streaming", isStreaming());
	        }
	        catch (JSONException jsonException)
	        {
	            try
	            {
	                General.Log.w(jsonException.getMessage());
	            }
	            catch (Exception exception)
	            {
	            }
	            return;
	        }
	        EventModelAdapter eventModelAdapter = new EventModelAdapter(this);
	        String uri = resolveMAMSAppEventsHost(getBaseContext().getResources().getString(R.string.mobileEventsAlarmUnset));
	        eventModelAdapter.post(uri, alarmUnsetObject.toString());
		}
        catch (Exception exception)
        {
        	try {
        		General.Log.w(exception.getMessage());
        	} catch (Exception e1) {}
        }
    }

    /**
     * Same body as eventAlarmSet, posted to the alarm sound path.
     */
    protected void eventAlarmSound(String setTime)
    {
        try
        {
            General.Log.v();
        }
        catch (Exception exception)
        {
        }
        JSONObject alarmSoundObject = new JSONObject();
		try
		{
	        LocalModel.setRequestTime();
			try
			{
		        alarmSoundObject.put("set_time", setTime);
		        alarmSoundObject.put("is_streaming", isStreaming());
			}
			catch (JSONException jsonException)
			{
				try
				{
					General.Log.w(jsonException.getMessage());
				}
				catch (Exception exception)
				{
				}
				return;
			}
			EventModelAdapter eventModelAdapter = new EventModelAdapter(this);
			String uri = resolveMAMSAppEventsHost(getBaseContext().getResources().getString(R.string.mobileEventsAlarmSound));
			eventModelAdapter.post(uri, alarmSoundObject.toString());
		}
        catch (Exception exception)
		{
			try
			{
				General.Log.w(exception.getMessage());
			}
			catch (Exception exception1)
			{
			}
		}
    }

	/**
	 * Spaces in the button name become underscores, so "Play Now" is sent as "Play_Now"; the name
	 * travels as a separate argument to post rather than inside the body, and a null name is
	 * passed through unchanged.
	 */
	public void eventButtonClick(String buttonName)
	{
	    try
	    {
	        General.Log.v();
	    }
	    catch (Exception exception)
	    {
	    }
	    if(buttonName != null)
	    {
	        if(buttonName.length() > 0)
	        {
	            buttonName = buttonName.replaceAll(" ", "_");
	        }
	    }
	    JSONObject buttonClickObject = new JSONObject();
	    try
	    {
	        LocalModel.setRequestTime();
	        try
	        {
	            buttonClickObject.put("is_streaming", isStreaming());
	        }
	        catch (JSONException jsonException)
	        {
	            try
	            {
	                General.Log.w(jsonException.getMessage());
	            }
	            catch (Exception exception)
	            {
	            }
	            return;
	        }
	        EventModelAdapter eventModelAdapter = new EventModelAdapter(this);
	        String uri = resolveMAMSAppEventsHost(getBaseContext().getResources().getString(R.string.mobileEventsButtonClick));
	        eventModelAdapter.post(uri, buttonClickObject.toString(), buttonName);
	    }
	    catch (Exception exception)
	    {
	        try {
	            General.Log.w(exception.getMessage());
	        } catch (Exception e1) {}
	    }
	}

	/**
	 * The three sharing methods differ only in the resource path they pass to sharingEvent.
	 */
	public void sharingEventEmail(String recipient, boolean user, String contentId)
	{
		sharingEvent(getBaseContext().getResources().getString(R.string.mobileSharingEventsEmail), recipient, user, contentId);
	}

	public void sharingEventSMS(String recipient, boolean user, String contentId)
	{
		sharingEvent(getBaseContext().getResources().getString(R.string.mobileSharingEventsSMS), recipient, user, contentId);
	}

	public void sharingEventTwitter(String recipient, boolean user, String contentId)
	{
		sharingEvent(getBaseContext().getResources().getString(R.string.mobileSharingEventsTwitter), recipient, user, contentId);
	}

	/**
	 * Posts through SharingEventModelAdapter, which takes the recipient, the user flag and the
	 * content ID directly instead of a JSON body; exceptions are logged.
	 */
	private void sharingEvent(String eventURI, String recipient, boolean user, String contentId)
	{
		try
		{
			General.Log.v();
		}
		catch (Exception exception)
		{
		}
		try
		{
	        LocalModel.setRequestTime();
			SharingEventModelAdapter sharingEventModelAdapter = new SharingEventModelAdapter(this);
			String uri = resolveMAMSAppEventsHost(eventURI);
			sharingEventModelAdapter.post(uri, recipient, user, contentId);
		}
		catch (Exception exception)
		{
			try
			{
				General.Log.w(exception.getMessage());
			}
			catch (Exception e2)
			{
			}
		}
	}	

	/**
	 * Reads the player mode saved in preferences, defaulting to stopped, and returns the text
	 * "true" for started, paused or resumed and "false" otherwise; the event bodies store this
	 * string, not a boolean.
	 */
	protected String isStreaming()
	{
	    try
	    {
	        General.Log.v();
	    }
	    catch (Exception exception)
	    {
	    }
	    String action = LocalModel.getSharedPreference("com.miravo.audio.library.service.AudioPlayerService.ACTION_PLAYER_MODE", "com.miravo.audio.library.service.AudioPlayerService.PLAYER_MODE_STOPPED");
		boolean isStreaming = (action.equals("com.miravo.audio.library.service.AudioPlayerService.PLAYER_MODE_STARTED") || action.equals("com.miravo.audio.library.service.AudioPlayerService.PLAYER_MODE_PAUSED") || action.equals("com.miravo.audio.library.service.AudioPlayerService.PLAYER_MODE_RESUMED"));
		return String.valueOf(isStreaming);
	}
}
