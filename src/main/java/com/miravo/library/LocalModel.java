/*
 * Holds the app's process-wide state in static fields and in the default SharedPreferences, so
 * every caller shares one copy once initialize has stored the application context; most methods
 * reach preferences or resources through that context. Preference writes go through
 * setSharedPreference, which commits the change and then broadcasts it, so listeners always see
 * the value already stored. The MAMS document is parsed lazily from its stored text and cached in
 * a static field, and each getter reads one key from it with a default supplied by the caller. The
 * other groups are plain helpers: in-memory station codes and flags, session timers kept as
 * epoch-second strings, display values that fall back to resource metrics, cache folders, and
 * image downloaders created on first use.
 */
package com.miravo.library;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.miravo.library.utility.General;
import com.miravo.library.utility.IImageDownloader;
import com.miravo.library.utility.Network;
import com.miravo.library.utility.SmartImageDownloader;
import com.nielsen.app.sdk.AppSdk;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;

import org.json.JSONObject;

/**
 * The application's central model: the application context, the shared preferences (every change is
 * announced on the LocalBroadcastManager with action "Preferences" and the extras "key" and "value"),
 * the MAMS application document, the station codes and the other state shared by the activities,
 * fragments, tasks and services.
 *
 * MAMS application document: a flat JSON object (all values strings, or JSON text for the lists)
 * downloaded by MAMSTask and kept in the preferences across launches. The keys read here are:
 *   app_type ("STATION" (default), "PORTAL", "DJ", "WEB_LAUNCH"),
 *   app_auth_host, app_config_host, app_content_host, app_devices_host, app_events_host, app_privacy_policy_host,
 *   contact_email, support_email, facebook_url, twitter_url,
 *   favorite_stations_max, search_enabled, sponsored_pages_enabled, station_detect_enabled, default_portal_feed_code,
 *   talkback_url, splash_page_url, splash_page_display_time, replacement_app_url, replacement_app_scheme,
 *   web_launch_url, web_container_url, web_external_behavior_url, quantcast_key, quantcast_label,
 *   announcements (JSON array), clip_menu (JSON object), feed_menu (JSON object), findable_feeds (JSON array),
 *   account_sign_in_url, account_sign_in_facebook_url, account_sign_up_url, account_sign_out_url,
 *   account_update_profile_url, account_change_password_url,
 *   fm_radio_supported ("true"/"false"), nielsen_app_id (default R.string.nielsenAppKey).
 */
public class LocalModel {

	//region * Attributes *

	private static final String PREFERENCES_CHANGED = "Preferences";

	/**
	 * Preference keys written by this class. They share one prefix so they stay apart from other
	 * keys in the same default preferences file.
	 */
	private static final String MAMS_APPLICATION_PREFERENCE = "LibraryActivity.MAMS_APPLICATION";
	private static final String MAMS_CUSTOM_URL_PREFERENCE = "LibraryActivity.MAMS_CUSTOM_URL";
	private static final String CURRENT_STREAMING_STATION_CODE_PREFERENCE = "LibraryActivity.CURRENT_STREAMING_STATION_CODE";
	private static final String RADIO_STATION_CODE_PREFERENCE = "LibraryActivity.RADIO_STATION_CODE";
	private static final String FAVORITE_STATIONS_PREFERENCE = "LibraryActivity.FAVORITE_STATIONS";
	private static final String AVAILABLE_STATIONS_PREFERENCE = "LibraryActivity.AVAILABLE_STATIONS";
	private static final String DYNAMIC_CLIPS_PREFERENCE = "LibraryActivity.DYNAMIC_CLIPS";
	/**
	 * Used only as a prefix: each feed's value is stored under "<prefix>.<feedCode>", so feed
	 * "abc" uses "LibraryActivity.LAST_STREAMING_STATION_CODE.abc".
	 */
	private static final String LAST_STREAMING_STATION_CODE_PREFERENCE = "LibraryActivity.LAST_STREAMING_STATION_CODE";
	private static final String ANNOUNCEMENTS_LAST_TEXT_ID_PREFERENCE = "LibraryActivity.ANNOUNCEMENTS_LAST_TEXT_ID";
	private static final String ANNOUNCEMENTS_LAST_IMAGE_ID_PREFERENCE = "LibraryActivity.ANNOUNCEMENTS_LAST_IMAGE_ID";
	private static final String DEVICE_ID_PREFERENCE = "LibraryActivity.DEVICE_ID";

	/**
	 * Set by initialize to the application context, never to an activity. A static field outlives
	 * every activity, so holding one here would keep it alive.
	 */
	private static Context mContext = null;
	/**
	 * Cache of the parsed document. Null means either not read yet or nothing valid stored, and
	 * getMAMSApplication tries the preferences again on every call while it stays null.
	 */
	private static JSONObject mMAMSApplication = null;
	/**
	 * Stays null until initializeNielsenAppSdk succeeds; nielsenRatingsEnabled and the opt-out URL
	 * read that null as "off".
	 */
	private static AppSdk mNielsenAppSdk = null;
	/**
	 * Both downloaders are created on first request by their synchronized getters.
	 */
	private static IImageDownloader mSharedImageManager = null;
	private static IImageDownloader mPrivateImageManager = null;

	/**
	 * These codes live only in memory and are gone when the process ends. The current, radio and
	 * last-streaming codes are kept in preferences instead.
	 */
	private static String mFeedStationCode = null;
	private static String mFeedMenuStationCode = null;
	private static String mPrimaryStreamingStationCode = null;
	private static String mSecondaryStreamingStationCode = null;
	private static String mAdHocStreamingStationCode = null;
	private static String mArtistStationCode = null;
	private static String mFavoriteStationsFeedFamily = null;
	private static String mFeedImpressions = null;
	private static String mClipStream = null;
	private static boolean mClippingRequested = false;
	/**
	 * Starts true and mConfigured starts false, until callers change them through the setters.
	 */
	private static boolean mAuthorized = true;
	private static boolean mConfigured = false;

	/**
	 * Zero means "not set"; getHeight and getDensity then fall back to the resource display
	 * metrics.
	 */
	private static int mWidth = 0;
	private static int mHeight = 0;
	private static float mDensity = 0f;

	/**
	 * Wall-clock milliseconds of the last setRequestTime, with 0 meaning never set.
	 */
	private static long mRequestTime = 0L;
	/**
	 * Start times are epoch seconds held as decimal strings. Null means "not started", which
	 * durationSeconds turns into "0".
	 */
	private static String mStartTimeSeconds = null;
	private static String mFocusStartTimeSeconds = null;
	/**
	 * Sum of finished focus periods in seconds. setStartTimeSeconds resets it and
	 * getFocusTotalTimeSeconds adds to it.
	 */
	private static long mFocusTotalTimeSeconds = 0L;
	private static String mStationGuideStartTimeSeconds = null;
	private static String mStationFeedStartTimeSeconds = null;
	private static String mArtistListStartTimeSeconds = null;
	private static String mStreamStartTimeSeconds = null;
	private static String mRadioStartTimeSeconds = null;
	private static String mPodcastStartTimeSeconds = null;

	//endregion

	//region * Context *

	/**
	 * Hands the model the application context; called by the Application's onCreate.
	 * The MAMS application document is read again from that application's preferences.
	 */
	public static void initialize(Context context) {
		// Every log call in this class sits in its own try block, so a failure inside the log
		// helper can never stop the real work.
		try { General.Log.v(); } catch (Exception ex) {}

		mContext = context.getApplicationContext();
		// Dropping the cache makes the next read come from the preferences of the newly stored
		// context.
		mMAMSApplication = null;
	}

	public static Context getContext() {
		return mContext;
	}

	//endregion

	//region * Shared Preferences *

	private static SharedPreferences getSharedPreferences() {
		// The default preferences of the stored context, so initialize must have run first.
		return PreferenceManager.getDefaultSharedPreferences(getContext());
	}

	public static String getSharedPreference(String key, String defaultValue) {
		try { General.Log.v(key); } catch (Exception ex) {}

		return getSharedPreferences().getString(key, defaultValue);
	}

	/**
	 * Stores the value (null removes the key) and announces the change to the "Preferences" listeners.
	 */
	public static void setSharedPreference(String key, String value) {
		try { General.Log.v(key); } catch (Exception ex) {}

		// commit writes synchronously. The broadcast below therefore goes out only after the value
		// is stored, and a listener that reads the preference on receipt sees the new value.
		SharedPreferences.Editor editor = getSharedPreferences().edit();
		if (value == null) {
			editor.remove(key);
		} else {
			editor.putString(key, value);
		}
		editor.commit();

		// Sent on every call, even when the value is unchanged; for a removal the "value" extra is
		// null.
		Intent intent = new Intent(PREFERENCES_CHANGED);
		intent.putExtra("key", key);
		intent.putExtra("value", value);
		// The local broadcast manager delivers only inside this app's process.
		LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
	}

	public static void clearAllSharedPreferences() {
		try { General.Log.v(); } catch (Exception ex) {}

		// The cache must be dropped too, or getMAMSApplication would keep returning the document
		// whose stored copy was just erased. Clearing sends no "Preferences" broadcast.
		getSharedPreferences().edit().clear().commit();
		mMAMSApplication = null;
	}

	//endregion

	//region * Canned Responses *

	/**
	 * Reads a canned (".json") response from the application's assets; null on failure.
	 */
	public static String loadCannedResponse(String url) {
		try { General.Log.v(url); } catch (Exception ex) {}

		String response = null;
		try {
			// The trimmed url is used as an asset path, so " feeds/a.json " opens "feeds/a.json".
			// A missing asset or a read error is logged below and null is returned.
			response = Network.fetch(getContext().getAssets().open(url.trim()));
		} catch (Exception ex) {
			try { General.Log.w(ex.getMessage()); } catch (Exception e) {}
		}
		return response;
	}

	//endregion

	//region * MAMS Application *

	/**
	 * Stores the MAMS application document. Returns true when it is new or changed,
	 * false when it is unchanged or not a JSON object (the previous one is kept then).
	 */
	public static boolean setMAMSApplication(String json) {
		try { General.Log.v(); } catch (Exception ex) {}

		boolean changed = false;
		try {
			// Parsing comes first. Text that is not a JSON object throws here before anything
			// changes, so the old cache and stored copy stay and the method returns false.
			JSONObject application = new JSONObject(json);
			// Compared as raw text, so the same content with different key order or spacing counts
			// as changed. With no stored copy, equals(null) is false and the document counts as
			// new.
			changed = !json.equals(getSharedPreference(MAMS_APPLICATION_PREFERENCE, null));
			// The cache is refreshed even for unchanged text. Only changed text is written back,
			// which also avoids a needless broadcast to preference listeners.
			mMAMSApplication = application;
			if (changed) {
				setSharedPreference(MAMS_APPLICATION_PREFERENCE, json);
			}
		} catch (Exception ex) {
			try { General.Log.w(ex.getMessage()); } catch (Exception e) {}
		}
		return changed;
	}

	private static JSONObject getMAMSApplication() {
		if (mMAMSApplication == null) {
			// Stored text that no longer parses leaves the cache null. Every later call then
			// re-reads and re-parses it, and callers behave as if there were no document.
			String json = getSharedPreference(MAMS_APPLICATION_PREFERENCE, null);
			if (json != null) {
				try {
					mMAMSApplication = new JSONObject(json);
				} catch (Exception ex) {
					try { General.Log.w(ex.getMessage()); } catch (Exception e) {}
				}
			}
		}
		return mMAMSApplication;
	}

	public static boolean hasMAMSApplication() {
		return getMAMSApplication() != null;
	}

	private static String getMAMSValue(String key, String defaultValue) {
		JSONObject application = getMAMSApplication();
		// With no document every key yields the caller's default. With a document, General.getText
		// decides what a missing key returns.
		return application != null ? General.getText(application, key, defaultValue) : defaultValue;
	}

	/**
	 * The MAMS base URL: the custom one set on the debug page, or the given default.
	 */
	public static String getMAMSURL(String defaultValue) {
		// Kept in its own preference, separate from the MAMS document, so setMAMSApplication never
		// replaces it.
		return getSharedPreference(MAMS_CUSTOM_URL_PREFERENCE, defaultValue);
	}

	public static String getMAMSAppAuthHost(String defaultValue) {
		return getMAMSValue("app_auth_host", defaultValue);
	}

	public static String getMAMSAppConfigHost(String defaultValue) {
		return getMAMSValue("app_config_host", defaultValue);
	}

	public static String getMAMSAppContentHost(String defaultValue) {
		return getMAMSValue("app_content_host", defaultValue);
	}

	public static String getMAMSAppDevicesHost(String defaultValue) {
		return getMAMSValue("app_devices_host", defaultValue);
	}

	public static String getMAMSAppEventsHost(String defaultValue) {
		return getMAMSValue("app_events_host", defaultValue);
	}

	public static String getMAMSAppPrivacyPolicyHost(String defaultValue) {
		return getMAMSValue("app_privacy_policy_host", defaultValue);
	}

	public static String getMAMSAccountChangePasswordURL(String defaultValue) {
		return getMAMSValue("account_change_password_url", defaultValue);
	}

	public static String getMAMSAccountSignInFacebookURL(String defaultValue) {
		return getMAMSValue("account_sign_in_facebook_url", defaultValue);
	}

	public static String getMAMSAccountSignInURL(String defaultValue) {
		return getMAMSValue("account_sign_in_url", defaultValue);
	}

	public static String getMAMSAccountSignOutURL(String defaultValue) {
		return getMAMSValue("account_sign_out_url", defaultValue);
	}

	public static String getMAMSAccountSignUpURL(String defaultValue) {
		return getMAMSValue("account_sign_up_url", defaultValue);
	}

	public static String getMAMSAccountUpdateProfileURL(String defaultValue) {
		return getMAMSValue("account_update_profile_url", defaultValue);
	}

	public static String getMAMSAnnouncements(String defaultValue) {
		return getMAMSValue("announcements", defaultValue);
	}

	public static String getMAMSAppContactEmail(String defaultValue) {
		return getMAMSValue("contact_email", defaultValue);
	}

	public static String getMAMSAppSupportEmail(String defaultValue) {
		return getMAMSValue("support_email", defaultValue);
	}

	public static String getMAMSAppFacebookURL(String defaultValue) {
		return getMAMSValue("facebook_url", defaultValue);
	}

	public static String getMAMSAppTwitterURL(String defaultValue) {
		return getMAMSValue("twitter_url", defaultValue);
	}

	public static String getMAMSAppFavoriteStationsMax(String defaultValue) {
		return getMAMSValue("favorite_stations_max", defaultValue);
	}

	public static String getMAMSAppSearchEnabled(String defaultValue) {
		return getMAMSValue("search_enabled", defaultValue);
	}

	public static String getMAMSAppSponsoredPagesEnabled(String defaultValue) {
		return getMAMSValue("sponsored_pages_enabled", defaultValue);
	}

	public static String getMAMSAppStationDetectEnabled(String defaultValue) {
		return getMAMSValue("station_detect_enabled", defaultValue);
	}

	public static String getMAMSAppType(String defaultValue) {
		return getMAMSValue("app_type", defaultValue);
	}

	public static String getMAMSClipMenuItems(String defaultValue) {
		return getMAMSValue("clip_menu", defaultValue);
	}

	public static String getMAMSFeedMenuItems(String defaultValue) {
		return getMAMSValue("feed_menu", defaultValue);
	}

	public static String getMAMSFindableFeeds(String defaultValue) {
		return getMAMSValue("findable_feeds", defaultValue);
	}

	public static String getMAMSDefaultPortalFeedCode(String defaultValue) {
		return getMAMSValue("default_portal_feed_code", defaultValue);
	}

	public static String getMAMSReplacementAppScheme(String defaultValue) {
		return getMAMSValue("replacement_app_scheme", defaultValue);
	}

	public static String getMAMSReplacementAppURL(String defaultValue) {
		return getMAMSValue("replacement_app_url", defaultValue);
	}

	public static String getMAMSSTalkBackURL(String defaultValue) {
		return getMAMSValue("talkback_url", defaultValue);
	}

	public static String getMAMSSplashPageDisplayTime(String defaultValue) {
		return getMAMSValue("splash_page_display_time", defaultValue);
	}

	public static String getMAMSSplashPageURL(String defaultValue) {
		return getMAMSValue("splash_page_url", defaultValue);
	}

	public static String getMAMSWebLaunchURL(String defaultValue) {
		return getMAMSValue("web_launch_url", defaultValue);
	}

	public static String getMAMSWebContainerURL() {
		// These four pass null as the default, so a missing key gives null and the matching
		// Enabled check below reports false.
		return getMAMSValue("web_container_url", null);
	}

	public static String getMAMSWebExternalBehaviorURL() {
		return getMAMSValue("web_external_behavior_url", null);
	}

	public static String getMAMSQuantcastKey() {
		return getMAMSValue("quantcast_key", null);
	}

	public static String getMAMSQuantcastLabel() {
		return getMAMSValue("quantcast_label", null);
	}

	public static boolean getMAMSIsFMRadioSupportedFeature() {
		// Boolean.parseBoolean is true only for "true", in any case. Text such as "yes" or "1", or
		// a missing key, gives false.
		return Boolean.parseBoolean(getMAMSValue("fm_radio_supported", String.valueOf(false)));
	}

	public static boolean getMAMSIsWebLaunchApp() {
		// Either test is enough, so a STATION-type document that carries a non-empty
		// web_launch_url still counts as a web-launch app. With no document, both tests fail.
		return getMAMSAppType("STATION").equals("WEB_LAUNCH") || !TextUtils.isEmpty(getMAMSWebLaunchURL(null));
	}

	public static boolean getIsPortalApp() {
		// The comparison is case-sensitive, so "portal" does not match; with no document the
		// "STATION" default gives false.
		return getMAMSAppType("STATION").equals("PORTAL");
	}

	public static boolean webContainerEnabled() {
		return !TextUtils.isEmpty(getMAMSWebContainerURL());
	}

	public static boolean webExternalBehaviorEnabled() {
		return !TextUtils.isEmpty(getMAMSWebExternalBehaviorURL());
	}

	public static boolean quantcastEnabled() {
		return !TextUtils.isEmpty(getMAMSQuantcastKey());
	}

	//endregion

	//region * Nielsen *

	/**
	 * Creates the Nielsen App SDK once, when an app id is known (MAMS nielsen_app_id or R.string.nielsenAppKey).
	 */
	public static void initializeNielsenAppSdk() {
		try { General.Log.v(); } catch (Exception ex) {}

		// After one success later calls do nothing, even if a newer document brings a different
		// app id.
		if (mNielsenAppSdk == null) {
			try {
				// The document's nielsen_app_id takes precedence over the resource value. If the
				// resulting id is empty nothing is created, and a later call tries again.
				String appId = getMAMSValue("nielsen_app_id", getContext().getResources().getString(R.string.nielsenAppKey));
				if (!TextUtils.isEmpty(appId)) {
					// Each put returns the same object, so the chain builds one JSON object;
					// "sfcode" is always "us".
					JSONObject appInfo = new JSONObject()
							.put("appid", appId)
							.put("appname", getAppName())
							.put("appversion", getAppVersion())
							.put("sfcode", "us");
					mNielsenAppSdk = new AppSdk(getContext(), appInfo, null);
				}
			} catch (Exception ex) {
				// Any failure, including one thrown by the AppSdk constructor, is only logged. The
				// field stays null so a later call can retry.
				try { General.Log.w(ex.getMessage()); } catch (Exception e) {}
			}
		}
	}

	public static AppSdk getNielsenAppSdk() {
		return mNielsenAppSdk;
	}

	public static boolean nielsenRatingsEnabled() {
		return getNielsenAppSdk() != null;
	}

	public static String getNielsenAppSdkUserOptOutURL() {
		return mNielsenAppSdk != null ? mNielsenAppSdk.userOptOutURLString() : null;
	}

	//endregion

	//region * Station Codes *

	public static String getFeedStationCode() {
		return mFeedStationCode;
	}

	public static void setFeedStationCode(String stationCode) {
		try { General.Log.v(stationCode); } catch (Exception ex) {}
		mFeedStationCode = stationCode;
	}

	public static String getFeedMenuStationCode() {
		return mFeedMenuStationCode;
	}

	public static void setFeedMenuStationCode(String stationCode) {
		try { General.Log.v(stationCode); } catch (Exception ex) {}
		mFeedMenuStationCode = stationCode;
	}

	public static String getCurrentStreamingStationCode() {
		// Kept in preferences, so it survives restarts and every change is broadcast to preference
		// listeners.
		return getSharedPreference(CURRENT_STREAMING_STATION_CODE_PREFERENCE, null);
	}

	public static void setCurrentStreamingStationCode(String stationCode) {
		setSharedPreference(CURRENT_STREAMING_STATION_CODE_PREFERENCE, stationCode);
	}

	public static String getPrimaryStreamingStationCode() {
		return mPrimaryStreamingStationCode;
	}

	public static void setPrimaryStreamingStationCode(String stationCode) {
		try { General.Log.v(stationCode); } catch (Exception ex) {}
		mPrimaryStreamingStationCode = stationCode;
	}

	public static String getSecondaryStreamingStationCode() {
		return mSecondaryStreamingStationCode;
	}

	public static void setSecondaryStreamingStationCode(String stationCode) {
		try { General.Log.v(stationCode); } catch (Exception ex) {}
		mSecondaryStreamingStationCode = stationCode;
	}

	public static void setAdHocStreamingStationCode(String stationCode) {
		try { General.Log.v(stationCode); } catch (Exception ex) {}
		mAdHocStreamingStationCode = stationCode;
	}

	public static void setArtistStationCode(String stationCode) {
		try { General.Log.v(stationCode); } catch (Exception ex) {}
		mArtistStationCode = stationCode;
	}

	/**
	 * The stream (primary or secondary) last chosen for the feed; the primary stream when none was chosen.
	 */
	public static String getLastStreamingStationCode(String feedCode) {
		// If nothing is stored for feed "abc", the current primary code is returned, which may
		// itself be null.
		return getSharedPreference(String.format("%s.%s", LAST_STREAMING_STATION_CODE_PREFERENCE, feedCode), getPrimaryStreamingStationCode());
	}

	public static void setLastStreamingStationCode(String feedCode, String stationCode) {
		setSharedPreference(String.format("%s.%s", LAST_STREAMING_STATION_CODE_PREFERENCE, feedCode), stationCode);
	}

	public static String getRadioStationCode() {
		return getSharedPreference(RADIO_STATION_CODE_PREFERENCE, null);
	}

	public static void setRadioStationCode(String stationCode) {
		setSharedPreference(RADIO_STATION_CODE_PREFERENCE, stationCode);
	}

	/**
	 * The app's own station (R.string.initialStationCode), null when it has none.
	 */
	public static String getInitialStationCode() {
		String stationCode = getContext().getResources().getString(R.string.initialStationCode);
		// An empty resource string stands for "no initial station" and is turned into null, which
		// getIsInitialStation relies on.
		return TextUtils.isEmpty(stationCode) ? null : stationCode;
	}

	public static boolean getIsInitialStation() {
		return getInitialStationCode() != null;
	}

	//endregion

	//region * Stations, Clips, Impressions, Announcements *

	public static String getFavoriteStations() {
		// The stored text is returned exactly as set; no parsing happens here.
		return getSharedPreference(FAVORITE_STATIONS_PREFERENCE, null);
	}

	public static void setFavoriteStations(String stations) {
		setSharedPreference(FAVORITE_STATIONS_PREFERENCE, stations);
	}

	public static String getAvailableStations() {
		return getSharedPreference(AVAILABLE_STATIONS_PREFERENCE, null);
	}

	public static void setAvailableStations(String stations) {
		setSharedPreference(AVAILABLE_STATIONS_PREFERENCE, stations);
	}

	public static void setFavoriteStationsFeedFamily(String feedFamily) {
		try { General.Log.v(); } catch (Exception ex) {}
		mFavoriteStationsFeedFamily = feedFamily;
	}

	public static String getFavoriteStationsFeedFamily() {
		return mFavoriteStationsFeedFamily;
	}

	public static String getFeedImpressions() {
		return mFeedImpressions;
	}

	public static void setFeedImpressions(String impressions) {
		mFeedImpressions = impressions;
	}

	public static void setClipStream(String clipStream) {
		mClipStream = clipStream;
	}

	public static void setDynamicClips(String clips) {
		setSharedPreference(DYNAMIC_CLIPS_PREFERENCE, clips);
	}

	public static void setClippingRequested(boolean requested) {
		mClippingRequested = requested;
	}

	public static String getAnnouncementsLastTextId() {
		return getSharedPreference(ANNOUNCEMENTS_LAST_TEXT_ID_PREFERENCE, null);
	}

	public static void setAnnouncementsLastTextId(String id) {
		setSharedPreference(ANNOUNCEMENTS_LAST_TEXT_ID_PREFERENCE, id);
	}

	public static String getAnnouncementsLastImageId() {
		return getSharedPreference(ANNOUNCEMENTS_LAST_IMAGE_ID_PREFERENCE, null);
	}

	public static void setAnnouncementsLastImageId(String id) {
		setSharedPreference(ANNOUNCEMENTS_LAST_IMAGE_ID_PREFERENCE, id);
	}

	public static boolean getAuthorized() {
		return mAuthorized;
	}

	public static void setAuthorized(boolean authorized) {
		mAuthorized = authorized;
	}

	public static boolean getConfigured() {
		return mConfigured;
	}

	public static void setConfigured(boolean configured) {
		mConfigured = configured;
	}

	//endregion

	//region * Display *

	public static void setWidth(int width) {
		mWidth = width;
	}

	public static void setHeight(int height) {
		mHeight = height;
	}

	public static int getHeight() {
		// If setHeight was never called with a positive value, the device's current heightPixels
		// are returned.
		return mHeight > 0 ? mHeight : getContext().getResources().getDisplayMetrics().heightPixels;
	}

	public static void setDensity(float density) {
		mDensity = density;
	}

	public static float getDensity() {
		// Same fallback as getHeight: a density of 0 or less is replaced by the resource display
		// density.
		return mDensity > 0f ? mDensity : getContext().getResources().getDisplayMetrics().density;
	}

	//endregion

	//region * Application And Device *

	public static String getAppKey() {
		return getContext().getResources().getString(R.string.mobileAppKey);
	}

	public static String getAppName() {
		return getContext().getResources().getString(R.string.app_name);
	}

	public static String getAppVersion() {
		return getContext().getResources().getString(R.string.app_version);
	}

	public static String getRadioVersion() {
		return getContext().getResources().getString(R.string.clip_radio_version);
	}

	/**
	 * The device id: the MD5 of the ANDROID_ID, or a random UUID kept in the preferences when there is none.
	 */
	public static String getDeviceId_2() {
		String androidId = Settings.Secure.getString(getContext().getContentResolver(), Settings.Secure.ANDROID_ID);
		if (!TextUtils.isEmpty(androidId)) {
			return General.md5(androidId);
		}
		// Fallback when ANDROID_ID is empty: a UUID is created once and stored, so later calls
		// return the same id until clearAllSharedPreferences erases it and a new one is made.
		String deviceId = getSharedPreference(DEVICE_ID_PREFERENCE, null);
		if (deviceId == null) {
			deviceId = UUID.randomUUID().toString();
			setSharedPreference(DEVICE_ID_PREFERENCE, deviceId);
		}
		return deviceId;
	}

	/**
	 * The Google advertising id; Google Play services' AdvertisingIdClient is not part of this build, so there is none.
	 */
	public static String getAdvertisingId() {
		return null;
	}

	public static String getCarrier() {
		TelephonyManager telephonyManager = (TelephonyManager) getContext().getSystemService(Context.TELEPHONY_SERVICE);
		// Returns an empty string, not null, when the telephony service is missing.
		return telephonyManager != null ? telephonyManager.getNetworkOperatorName() : "";
	}

	public static String getHardwareBrand() {
		return Build.BRAND;
	}

	public static String getHardwareDevice() {
		return Build.DEVICE;
	}

	public static String getHardwareModel() {
		return Build.MODEL;
	}

	public static String getOSVersion() {
		return Build.VERSION.RELEASE;
	}

	public static String getLocale() {
		return Locale.getDefault().toString();
	}

	//endregion

	//region * Network *

	private static NetworkInfo getActiveNetworkInfo() {
		ConnectivityManager connectivityManager = (ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
		// Null when there is no connectivity service or no active network; both checks below then
		// report false.
		return connectivityManager != null ? connectivityManager.getActiveNetworkInfo() : null;
	}

	public static boolean isNetworkAvailable() {
		NetworkInfo networkInfo = getActiveNetworkInfo();
		// Also true while a connection is still being set up, unlike isNetworkConnected.
		return networkInfo != null && networkInfo.isConnectedOrConnecting();
	}

	public static boolean isNetworkConnected() {
		NetworkInfo networkInfo = getActiveNetworkInfo();
		return networkInfo != null && networkInfo.isConnected();
	}

	public static boolean isAirplaneModeOn() {
		// An absent setting reads as 0, and any non-zero value counts as on.
		return Settings.Global.getInt(getContext().getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 0) != 0;
	}

	//endregion

	//region * Timing *

	private static long nowSeconds() {
		// Integer division truncates toward zero, so 1999 ms gives 1 s.
		return System.currentTimeMillis() / 1000L;
	}

	private static String durationSeconds(String startTimeSeconds) {
		// With start "1000" and now 1060 this gives "60". The start string must be digits, as the
		// set...StartTimeSeconds methods produce; other text throws NumberFormatException.
		return startTimeSeconds != null ? String.valueOf(nowSeconds() - Long.parseLong(startTimeSeconds)) : "0";
	}

	public static void setRequestTime() {
		mRequestTime = System.currentTimeMillis();
	}

	/**
	 * The time of the last setRequestTime() (now when never set), as an HTTP date.
	 */
	public static String getRequestTime() {
		// An HTTP-style date in GMT. Locale.US keeps the day and month names in English whatever
		// the device language, and a new formatter per call means no instance is shared between
		// threads.
		SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
		format.setTimeZone(TimeZone.getTimeZone("GMT"));
		// A request time of 0 (never set) formats the current time instead.
		return format.format(new Date(mRequestTime > 0L ? mRequestTime : System.currentTimeMillis()));
	}

	public static String setStartTimeSeconds() {
		mStartTimeSeconds = String.valueOf(nowSeconds());
		// A new session also resets the accumulated focus time to zero.
		mFocusTotalTimeSeconds = 0L;
		return mStartTimeSeconds;
	}

	public static String getStartTimeSeconds() {
		return mStartTimeSeconds;
	}

	public static String getOpenDurationSeconds(String startTimeSeconds) {
		return durationSeconds(startTimeSeconds);
	}

	public static String setFocusStartTimeSeconds() {
		mFocusStartTimeSeconds = String.valueOf(nowSeconds());
		return mFocusStartTimeSeconds;
	}

	public static String getFocusStartTimeSeconds() {
		return mFocusStartTimeSeconds;
	}

	public static String getFocusDurationSeconds() {
		return durationSeconds(mFocusStartTimeSeconds);
	}

	/**
	 * Adds the running focus period (if any) to the total focus time, ends it and returns the total.
	 */
	public static String getFocusTotalTimeSeconds() {
		// With a total of 30 and a focus period started 20 s ago, this returns "50" and closes the
		// period. Calling again without setFocusStartTimeSeconds still returns "50".
		if (mFocusStartTimeSeconds != null) {
			mFocusTotalTimeSeconds += Long.parseLong(durationSeconds(mFocusStartTimeSeconds));
			mFocusStartTimeSeconds = null;
		}
		return String.valueOf(mFocusTotalTimeSeconds);
	}

	public static String setStationGuideStartTimeSeconds() {
		mStationGuideStartTimeSeconds = String.valueOf(nowSeconds());
		return mStationGuideStartTimeSeconds;
	}

	public static String getStationGuideStartTimeSeconds() {
		return mStationGuideStartTimeSeconds;
	}

	public static String getStationGuideDurationSeconds(String startTimeSeconds) {
		return durationSeconds(startTimeSeconds);
	}

	public static String setStationFeedStartTimeSeconds() {
		mStationFeedStartTimeSeconds = String.valueOf(nowSeconds());
		return mStationFeedStartTimeSeconds;
	}

	public static String getStationFeedStartTimeSeconds() {
		return mStationFeedStartTimeSeconds;
	}

	public static String getStationFeedDurationSeconds(String startTimeSeconds) {
		return durationSeconds(startTimeSeconds);
	}

	public static String setArtistListStartTimeSeconds() {
		mArtistListStartTimeSeconds = String.valueOf(nowSeconds());
		return mArtistListStartTimeSeconds;
	}

	public static String getArtistListStartTimeSeconds() {
		return mArtistListStartTimeSeconds;
	}

	public static String setStreamStartTimeSeconds() {
		mStreamStartTimeSeconds = String.valueOf(nowSeconds());
		return mStreamStartTimeSeconds;
	}

	public static String getStreamStartTimeSeconds() {
		return mStreamStartTimeSeconds;
	}

	public static String getStreamDurationSeconds() {
		return durationSeconds(mStreamStartTimeSeconds);
	}

	public static String setRadioStartTimeSeconds() {
		mRadioStartTimeSeconds = String.valueOf(nowSeconds());
		return mRadioStartTimeSeconds;
	}

	public static String getRadioStartTimeSeconds() {
		return mRadioStartTimeSeconds;
	}

	public static String getRadioDurationSeconds() {
		return durationSeconds(mRadioStartTimeSeconds);
	}

	public static String setPodcastStartTimeSeconds() {
		mPodcastStartTimeSeconds = String.valueOf(nowSeconds());
		return mPodcastStartTimeSeconds;
	}

	public static String getPodcastStartTimeSeconds() {
		return mPodcastStartTimeSeconds;
	}

	//endregion

	//region * Cache Directories *

	/**
	 * A folder of the app's private cache, created when missing.
	 */
	private static File getPrivateCacheDirectory(Context context, String name) {
		File directory = new File(context.getCacheDir(), name);
		// mkdirs leaves existing folders alone. The path is returned whether or not the folder
		// already existed.
		directory.mkdirs();
		return directory;
	}

	/**
	 * A folder of the shared (external) cache, created when missing; under the private cache when there is no external storage.
	 */
	private static File getSharedCacheDirectory(Context context, String name) {
		File root = context.getExternalCacheDir();
		// With no external cache folder this falls back to a "shared" folder in the private cache,
		// e.g. cacheDir/shared/image for "image".
		File directory = root != null ? new File(root, name) : new File(new File(context.getCacheDir(), "shared"), name);
		directory.mkdirs();
		return directory;
	}

	public static File getPrivateAudioCacheDirectory(Context context) {
		return getPrivateCacheDirectory(context, "audio");
	}

	public static File getPrivateImageCacheDirectory(Context context) {
		return getPrivateCacheDirectory(context, "image");
	}

	public static File getPrivatePhotoCacheDirectory(Context context) {
		return getPrivateCacheDirectory(context, "photo");
	}

	public static File getPrivateVideoCacheDirectory(Context context) {
		return getPrivateCacheDirectory(context, "video");
	}

	public static File getPrivateWebCacheDirectory(Context context) {
		return getPrivateCacheDirectory(context, "web");
	}

	public static File getSharedAudioCacheDirectory(Context context) {
		return getSharedCacheDirectory(context, "audio");
	}

	public static File getSharedImageCacheDirectory(Context context) {
		return getSharedCacheDirectory(context, "image");
	}

	public static File getSharedPhotoCacheDirectory(Context context) {
		return getSharedCacheDirectory(context, "photo");
	}

	public static File getSharedVideoCacheDirectory(Context context) {
		return getSharedCacheDirectory(context, "video");
	}

	public static File getSharedWebCacheDirectory(Context context) {
		return getSharedCacheDirectory(context, "web");
	}

	//endregion

	//region * Image Managers *

	public static synchronized IImageDownloader getSharedImageManager() {
		// The class-level lock makes sure two threads cannot both see null and each create an
		// instance.
		if (mSharedImageManager == null) {
			mSharedImageManager = new SmartImageDownloader();
		}
		return mSharedImageManager;
	}

	public static synchronized IImageDownloader getPrivateImageManager() {
		if (mPrivateImageManager == null) {
			mPrivateImageManager = new SmartImageDownloader();
			// The only difference from the shared manager: its cache is switched to private
			// storage before it is handed out.
			mPrivateImageManager.usePrivateCache(true);
		}
		return mPrivateImageManager;
	}

	//endregion

	//region * Typefaces *

	// No font files ship with the app: the system faces are used.

	public static Typeface getTypeface() {
		return Typeface.DEFAULT;
	}

	public static Typeface getTypefaceBold() {
		return Typeface.DEFAULT_BOLD;
	}

	public static Typeface getArtistTypeface() {
		return Typeface.DEFAULT;
	}

	public static Typeface getArtistTypefaceBold() {
		return Typeface.DEFAULT_BOLD;
	}

	public static Typeface getClipAppTypeface() {
		return Typeface.DEFAULT;
	}

	//endregion
}
