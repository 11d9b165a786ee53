/*
 * Gives the app's fragments shared station lookups, network requests and small local caches, all
 * built on LocalModel. Station lookups parse LocalModel's feed family JSON on every call and match
 * a code against a station's "feed_code" or "station_code", searching its "streams" as well.
 * Resolving multiple streams also writes the primary and secondary stream codes back into
 * LocalModel. Each request builds a URI from a string resource through LibraryActivity and hands
 * it to a model adapter, whose callback receives the result later. Materialized clips, podcast
 * positions and feed impressions are stored as JSON strings in LocalModel. Once monitoring is
 * started, preference and connectivity broadcasts are relayed to the three abstract hooks.
 */
package com.miravo.clip.library.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;

import com.miravo.clip.library.R;
import com.miravo.clip.library.activity.LibraryActivity;
import com.miravo.library.Iadapter.IClipLyricsCallback;
import com.miravo.library.Iadapter.IClipMaterializeModelPostCallback;
import com.miravo.library.Iadapter.IClipStreamModelCallback;
import com.miravo.library.Iadapter.IClipStreamModelPostCallback;
import com.miravo.library.Iadapter.IFavoritesModelDeleteCallback;
import com.miravo.library.Iadapter.IFavoritesModelGetCallback;
import com.miravo.library.Iadapter.IFavoritesModelPostCallback;
import com.miravo.library.Iadapter.IFeedModelCallback;
import com.miravo.library.Iadapter.INowPlayingThumbsModelPostCallback;
import com.miravo.library.LocalModel;
import com.miravo.library.adapter.ClipLyricsAdapter;
import com.miravo.library.adapter.ClipMaterializeModelPostAdapter;
import com.miravo.library.adapter.ClipStreamModelAdapter;
import com.miravo.library.adapter.ClipStreamPostModelAdapter;
import com.miravo.library.adapter.FavoritesModelDeleteAdapter;
import com.miravo.library.adapter.FavoritesModelGetAdapter;
import com.miravo.library.adapter.FavoritesModelPostAdapter;
import com.miravo.library.adapter.FeedModelAdapter;
import com.miravo.library.adapter.NowPlayingThumbsModelPostAdapter;
import com.miravo.library.utility.General;

import java.util.Iterator;
import java.util.LinkedHashSet;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * @brief The LibraryFragment class is the base of every fragment (BaseFragment extends it). It holds
 *        the station state resolved from LocalModel (feed family, favorite stations and the feed,
 *        feed menu, streaming and radio station codes), starts the requests the fragments and the
 *        main activity share, keeps the materialized clip, feed impression and podcast caches, and
 *        tells its subclasses about preference and network connectivity changes.
 *
 *        The feed family (LocalModel.setFavoriteStationsFeedFamily, the feedFamilyDetailQuery response)
 *        is a JSON array of station objects; a station with more than one stream lists them, as station
 *        objects of their own, under "streams" (the first is the primary, the second the secondary stream).
 */
public abstract class LibraryFragment extends Fragment
{
	/**
	 * Shared preference key for a JSON object keyed by clip ID; each value holds "entourage_ids",
	 * "cached_time" in milliseconds and the clip array under "chits".
	 */
	private static final String MATERIALIZED_CLIPS = "LibraryFragment.MATERIALIZED_CLIPS";
	/**
	 * Prefix of the per-episode podcast keys, which take the form prefix.title.pubDate.
	 */
	private static final String PODCAST_PROGRESS = "LibraryFragment.PODCAST_PROGRESS";
	/**
	 * 24 × 60 × 60 × 1000 = 86,400,000 ms.
	 */
	private static final long MATERIALIZED_CLIPS_EXPIRATION_MILLISECONDS = 24L * 60L * 60L * 1000L; // 1 day

	/**
	 * Last known connection state, captured when monitoring starts and flipped by the receiver on
	 * each change.
	 */
	private boolean mNetworkConnectivity = false;


	/**************************** Preferences ****************************/
	
	protected void startMonitoringAppPreferences() {
		
		try { General.Log.v(); } catch (Exception e) { }
		
		// Unregistering first means that calling start twice still leaves only one registration.
		stopMonitoringAppPreferences();
		
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("Preferences");
		// Goes through LocalBroadcastManager, so only broadcasts sent inside this app under the
		// action "Preferences" reach the receiver.
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mAppPreferencesReceiver, intentFilter);
	}
	
	
	protected void stopMonitoringAppPreferences() {
		
		try { General.Log.v(); } catch (Exception e) { }
		
		try {
			LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mAppPreferencesReceiver);
		} catch (Exception e) { }
	}
	
	
	private BroadcastReceiver mAppPreferencesReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			
			try { General.Log.v(); } catch (Exception e) { }
			
			Bundle extras = intent.getExtras();
			// Expects "key" and "value" string extras; an intent without extras is dropped.
			if ("Preferences".equals(intent.getAction()) && extras != null)
				onAppPreferencesChanged(extras.getString("key"), extras.getString("value"));
		}
	};
	
	
	/**************************** Network Connectivity ****************************/
	
	protected void startMonitoringNetworkConnectivity() {
		
		try { General.Log.v(); } catch (Exception e) { }
		
		stopMonitoringNetworkConnectivity();
		
		// The baseline is read before registering, so the sticky broadcast delivered on
		// registration finds no change and triggers no hook.
		mNetworkConnectivity = LocalModel.isNetworkConnected();
		getActivity().registerReceiver(mNetworkConnectivityReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
	}
	
	
	protected void stopMonitoringNetworkConnectivity() {
		
		try { General.Log.v(); } catch (Exception e) { }
		
		try {
			// Unregistering a receiver that is not registered throws IllegalArgumentException,
			// which is swallowed here, so stop is harmless before any start.
			getActivity().unregisterReceiver(mNetworkConnectivityReceiver);
		} catch (Exception e) { }
	}
	
	
	private BroadcastReceiver mNetworkConnectivityReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			
			try { General.Log.v(); } catch (Exception e) { }
			
			// Only a change of the connection state is passed on (the broadcast is sticky).
			if (mNetworkConnectivity != LocalModel.isNetworkConnected()) {
				// Flipping is enough because this branch runs only when the stored state differs
				// from the current one.
				mNetworkConnectivity = !mNetworkConnectivity;
				if (mNetworkConnectivity)
					onNetworkAvailable();
				else
					onNetworkUnvailable();
			}
		}
	};
	
	
	/**************************** Stations ****************************/
	
	public static JSONObject resolveCurrentStationJSON() {
		
		try { General.Log.v(); } catch (Exception e) { }
		
		// Uses the feed station code; null when no code is stored or no feed family entry matches
		// it.
		return resolveStationJSON(LocalModel.getFeedStationCode());
	}
	
	
	public static JSONObject resolveCurrentStationJSON(String stationCode) {
		
		try { General.Log.v(stationCode); } catch (Exception e) { }
		
		return resolveStationJSON(stationCode);
	}
	
	
	public static JSONObject resolveStationMenuJSON() {
		
		try { General.Log.v(); } catch (Exception e) { }
		
		return resolveStationJSON(LocalModel.getFeedMenuStationCode());
	}
	
	
	public static JSONObject resolveCurrentStreamingStationJSON() {
		
		try { General.Log.v(); } catch (Exception e) { }
		
		// Resolves whichever station getCurrentStreamingStationCode picks: the one actually
		// streaming or, failing that, the one the feed would stream.
		return resolveStationJSON(getCurrentStreamingStationCode());
	}
	
	
	public static JSONObject resolvePrimaryStreamingStationJSON() {
		
		try { General.Log.v(); } catch (Exception e) { }
		
		return resolveStationJSON(LocalModel.getPrimaryStreamingStationCode());
	}
	
	
	public static JSONObject resolveSecondaryStreamingStationJSON() {
		
		try { General.Log.v(); } catch (Exception e) { }
		
		return resolveStationJSON(LocalModel.getSecondaryStreamingStationCode());
	}
	
	
	/**
	 * The current station has multiple streams when its feed family entry lists more than one; the
	 * first two become the primary and secondary streaming stations.
	 */
	public static boolean resolveFeedHasMultipleStreams() {
		
		try { General.Log.v(); } catch (Exception e) { }
		
		// Besides answering, a true result stores the first two streams' "feed_code" values in
		// LocalModel as the primary and secondary streaming codes; a third or later stream is
		// ignored.
		JSONObject stationJSON = resolveCurrentStationJSON();
		JSONArray streams = (stationJSON != null) ? stationJSON.optJSONArray("streams") : null;
		if (streams != null && streams.length() > 1) {
			LocalModel.setPrimaryStreamingStationCode(General.getText(streams.optJSONObject(0), "feed_code", null));
			LocalModel.setSecondaryStreamingStationCode(General.getText(streams.optJSONObject(1), "feed_code", null));
			return true;
		}
		return false;
	}
	
	
	public static String resolveCurrentStationName() {
		
		try { General.Log.v(); } catch (Exception e) { }
		
		return General.getText(resolveCurrentStationJSON(), "name");
	}
	
	
	public static String resolveCurrentStreamingStationName() {
		
		try { General.Log.v(); } catch (Exception e) { }
		
		return General.getText(resolveCurrentStreamingStationJSON(), "name");
	}
	
	
	/**
	 * The station being streamed, or when nothing streams, the one the current feed would stream.
	 */
	public static String getCurrentStreamingStationCode() {
		
		try { General.Log.v(); } catch (Exception e) { }
		
		// An explicitly stored streaming code always wins over anything derived from the feed.
		String currentStreamingStationCode = LocalModel.getCurrentStreamingStationCode();
		if (currentStreamingStationCode != null)
			return currentStreamingStationCode;
		return resolveCurrentStreamingStationCode();
	}
	
	
	/**
	 * The station the current feed streams: the stream last chosen for it (primary by default) when
	 * it has multiple streams, else the feed station itself (the initial station before any feed).
	 */
	public static String resolveCurrentStreamingStationCode() {
		
		try { General.Log.v(); } catch (Exception e) { }
		
		String feedStationCode = LocalModel.getFeedStationCode();
		// For a feed whose streams are [A, B], a last choice of B returns B; a last choice of A,
		// of anything else, or no choice at all returns A.
		if (resolveFeedHasMultipleStreams()) {
			String lastStreamingStationCode = LocalModel.getLastStreamingStationCode(feedStationCode);
			if (lastStreamingStationCode != null && lastStreamingStationCode.equals(LocalModel.getSecondaryStreamingStationCode()))
				return lastStreamingStationCode;
			return LocalModel.getPrimaryStreamingStationCode();
		}
		// With no multiple streams, the feed station streams itself, and the initial station is
		// used when there is no feed station yet.
		if (feedStationCode != null)
			return feedStationCode;
		return LocalModel.getInitialStationCode();
	}
	
	
	public static boolean resolveCurrentStreamingStationPrerollEnabled() {
		
		try { General.Log.v(); } catch (Exception e) { }
		
		// A missing "preroll_enabled" reads as "false", and Boolean.valueOf gives true only for
		// "true" in any case, so "yes" or "1" count as disabled.
		return Boolean.valueOf(General.getText(resolveCurrentStreamingStationJSON(), "preroll_enabled", "false"));
	}
	
	
	/**
	 * @param frequency the tuned frequency in Hz; a station's "frequency" is in MHz (e.g. "101.1").
	 */
	public static String resolveStationCodeForFrequency(int frequency) {
		
		try { General.Log.v(String.valueOf(frequency)); } catch (Exception e) { }
		
		try {
			// Only top-level feed family stations are compared, in array order, and the first
			// whose MHz text scaled by 1,000,000 and truncated to an int equals the Hz value wins.
			// Stations with an empty "frequency" are skipped, and a parse failure anywhere ends
			// the search with null.
			JSONArray stations = new JSONArray(LocalModel.getFavoriteStationsFeedFamily());
			for (int index = 0; index < stations.length(); index++) {
				JSONObject station = stations.getJSONObject(index);
				String stationFrequencyText = General.getText(station, "frequency");
				if (!stationFrequencyText.isEmpty() && ((int)(Float.valueOf(stationFrequencyText) * 1000000.0f)) == frequency)
					return General.getText(station, "feed_code", null);
			}
		} catch (Exception e) {
			try { General.Log.w(e.getMessage()); } catch (Exception e2) { }
		}
		return null;
	}
	
	
	/**
	 * @return the comma separated codes of the initial, feed, feed menu, streaming and radio stations
	 *         and, if includeFavoriteStations, of the favorite stations (the feed family to request).
	 */
	public static String getCurrentStationCodes(boolean includeFavoriteStations) {
		
		try { General.Log.v(String.valueOf(includeFavoriteStations)); } catch (Exception e) { }
		
		// LinkedHashSet drops duplicates but keeps the first position, so initial "A", feed "A"
		// and favorites "B,C" give "A,B,C".
		LinkedHashSet<String> stationCodes = new LinkedHashSet<String>();
		stationCodes.add(LocalModel.getInitialStationCode());
		stationCodes.add(LocalModel.getFeedStationCode());
		stationCodes.add(LocalModel.getFeedMenuStationCode());
		stationCodes.add(LocalModel.getCurrentStreamingStationCode());
		stationCodes.add(LocalModel.getRadioStationCode());
		if (includeFavoriteStations) {
			// With no favorites the split yields a single empty string, which the loop below skips
			// along with any null codes.
			for (String stationCode : delimitidStationCodesFromFavoriteStations(LocalModel.getFavoriteStations()).split(","))
				stationCodes.add(stationCode);
		}
		
		StringBuilder delimitedStationCodes = new StringBuilder();
		for (String stationCode : stationCodes) {
			if (stationCode == null || stationCode.isEmpty())
				continue;
			if (delimitedStationCodes.length() > 0)
				delimitedStationCodes.append(",");
			delimitedStationCodes.append(stationCode);
		}
		return delimitedStationCodes.toString();
	}
	
	
	public static boolean isSongType(JSONObject clipJSON) {
		
		try { General.Log.v(); } catch (Exception e) { }
		
		// Only the exact lowercase text "song" counts.
		return "song".equals(General.getText(clipJSON, "clip-type-text"));
	}
	
	
	private static JSONObject resolveStationJSON(String stationCode) {
		
		try { General.Log.v(stationCode); } catch (Exception e) { }
		
		// A null code returns at once, without parsing the feed family.
		if (stationCode == null)
			return null;
		
		try {
			JSONArray stations = new JSONArray(LocalModel.getFavoriteStationsFeedFamily());
			// Each station is checked before its own streams, so a code found on a parent station
			// returns the parent, not one of its streams.
			for (int index = 0; index < stations.length(); index++) {
				JSONObject station = stations.getJSONObject(index);
				if (isStation(station, stationCode))
					return station;
				JSONArray streams = station.optJSONArray("streams");
				for (int stream = 0; streams != null && stream < streams.length(); stream++) {
					if (isStation(streams.getJSONObject(stream), stationCode))
						return streams.getJSONObject(stream);
				}
			}
		} catch (Exception e) {
			try { General.Log.w(e.getMessage()); } catch (Exception e2) { }
		}
		return null;
	}
	
	
	private static boolean isStation(JSONObject station, String stationCode) {
		
		return stationCode.equals(General.getText(station, "feed_code", null)) || stationCode.equals(General.getText(station, "station_code", null));
	}
	
	
	/**************************** Feed family and clip stream ****************************/
	
	protected void getFeedFamily(IFeedModelCallback feedModelCallback, boolean includeFavoriteStations) {
		
		try { General.Log.v(); } catch (Exception e) { }
		
		String stationCodes = getCurrentStationCodes(includeFavoriteStations);
		// When there are no codes at all, no request is sent and the callback is never called.
		if (stationCodes.length() > 0) {
			String uri = LibraryActivity.resolveMAMSURL(LocalModel.getContext(), getResources().getString(R.string.feedFamilyDetailQuery));
			new FeedModelAdapter(feedModelCallback).get(uri, stationCodes);
		}
	}
	
	
	protected void getClipStream(IClipStreamModelCallback clipStreamModelCallback, String stationCode, String playlistCode, String onlyNowPlaying, String streaming) {
		
		try { General.Log.v(String.format("Station: %s Playlist: %s", stationCode, playlistCode)); } catch (Exception e) { }
		
		String uri = LibraryActivity.resolveMAMSAppContentHost(getResources().getString(R.string.mobileStreamQuery));
		new ClipStreamModelAdapter(clipStreamModelCallback).get(uri, stationCode, playlistCode, onlyNowPlaying, streaming);
	}
	
	
	/**
	 * The clip stream of the (comma separated) station codes is polled by the fragment's polling web
	 * page (BaseWebPollingFragment.poll), which reports an expired clip stream through onFeedExpired.
	 */
	protected void startPollingClipStream(IClipStreamModelCallback clipStreamModelCallback, String stationCodes) {
		
		try { General.Log.v(stationCodes); } catch (Exception e) { }
		
		// Polling applies only to callbacks that are BaseWebPollingFragment instances; any other
		// callback is left alone without an error.
		if (clipStreamModelCallback instanceof BaseWebPollingFragment)
			((BaseWebPollingFragment) clipStreamModelCallback).poll(stationCodes);
	}
	
	
	protected void stopPollingClipStream(IClipStreamModelCallback clipStreamModelCallback) {
		
		try { General.Log.v(); } catch (Exception e) { }
		
		// Passing null station codes to poll is how polling is stopped.
		if (clipStreamModelCallback instanceof BaseWebPollingFragment)
			((BaseWebPollingFragment) clipStreamModelCallback).poll(null);
	}
	
	
	protected void expireClipStreamCach() {
		
		try { General.Log.v(); } catch (Exception e) { }
		
		// Clears the clip stream held in LocalModel.
		LocalModel.setClipStream(null);
	}
	
	
	/**************************** Clips ****************************/
	
	/**
	 * @param lookupClipID when true, clips already materialized for clipID (and still in the clip
	 *        list, as the callback tells) are handed back without a new request.
	 */
	protected void clipMaterialize(IClipMaterializeModelPostCallback clipMaterializeModelPostCallback, boolean lookupClipID, String clipID, String entourageIDs, String stationCode, String customURL, String section, String position) {
		
		try { General.Log.v(String.format("Clip ID: %s Lookup: %b", clipID, lookupClipID)); } catch (Exception e) { }
		
		if (lookupClipID) {
			// This lookup also drops every cached entry older than a day before reading clipID's
			// entry.
			JSONArray materializedClips = getMaterializedClips(clipID);
			if (materializedClips != null && materializedClips.length() > 0) {
				boolean exists = true;
				// The loop stops at the first clip the callback reports as gone, and that single
				// miss sends the full request below instead of using the cache.
				for (int index = 0; exists && index < materializedClips.length(); index++)
					exists = clipMaterializeModelPostCallback.onClipMaterializedExists(General.getText(materializedClips.optJSONObject(index), "clip-id"));
				if (exists) {
					clipMaterializeModelPostCallback.onClipMaterializePostResult(clipID, entourageIDs, materializedClips, section, position);
					return;
				}
			}
		}
		
		String uri = LibraryActivity.resolveMAMSAppContentHost(getResources().getString(R.string.mobileClipsMaterializeQuery));
		new ClipMaterializeModelPostAdapter(clipMaterializeModelPostCallback).post(uri, clipID, entourageIDs, stationCode, customURL, section, position);
	}
	
	
	/**
	 * Static synchronized, like the other cache methods here, so their load, modify and store of
	 * the preference do not interleave; a later call for the same clipID replaces the earlier
	 * entry.
	 */
	public static synchronized void cacheMaterializedClips(String clipID, String entourageIDs, JSONArray clips) {
		
		try { General.Log.v(clipID); } catch (Exception e) { }
		
		try {
			JSONObject materializedClips = loadMaterializedClips();
			JSONObject materializedClip = new JSONObject();
			materializedClip.put("entourage_ids", entourageIDs);
			materializedClip.put("cached_time", System.currentTimeMillis());
			materializedClip.put("chits", clips);
			materializedClips.put(clipID, materializedClip);
			LocalModel.setSharedPreference(MATERIALIZED_CLIPS, materializedClips.toString());
		} catch (Exception e) {
			try { General.Log.w(e.getMessage()); } catch (Exception e2) { }
		}
	}
	
	
	/**
	 * @return the IDs of the clips whose materialized clips are cached (null when none are).
	 */
	public static synchronized JSONArray getCachedMaterializedClipsListArray() {
		
		try { General.Log.v(); } catch (Exception e) { }
		
		return loadMaterializedClips().names();
	}
	
	
	/**
	 * Drops the cached materialized clips older than a day, then returns those cached for clipID
	 * (null when there are none, or when clipID is null: that only expires the cache).
	 */
	public static synchronized JSONArray getMaterializedClips(String clipID) {
		
		try { General.Log.v(clipID); } catch (Exception e) { }
		
		JSONObject materializedClips = loadMaterializedClips();
		long now = System.currentTimeMillis();
		boolean expired = false;
		Iterator<String> clipIDs = materializedClips.keys();
		while (clipIDs.hasNext()) {
			JSONObject materializedClip = materializedClips.optJSONObject(clipIDs.next());
			// An entry with no "cached_time" reads as 0 and so always expires; one cached at time
			// t is dropped once now exceeds t + 86,400,000.
			if (materializedClip == null || (now - materializedClip.optLong("cached_time", 0)) > MATERIALIZED_CLIPS_EXPIRATION_MILLISECONDS) {
				clipIDs.remove();
				expired = true;
			}
		}
		if (expired)
			LocalModel.setSharedPreference(MATERIALIZED_CLIPS, (materializedClips.length() > 0) ? materializedClips.toString() : null);
		
		JSONObject materializedClip = (clipID != null) ? materializedClips.optJSONObject(clipID) : null;
		return (materializedClip != null) ? materializedClip.optJSONArray("chits") : null;
	}
	
	
	private static JSONObject loadMaterializedClips() {
		
		try {
			// An unset preference reads as "{}", and unparseable text falls back to an empty
			// object, so callers never get null.
			return new JSONObject(LocalModel.getSharedPreference(MATERIALIZED_CLIPS, "{}"));
		} catch (Exception e) {
			try { General.Log.w(e.getMessage()); } catch (Exception e2) { }
		}
		return new JSONObject();
	}
	
	
	protected void nowPlayingThumbs(INowPlayingThumbsModelPostCallback nowPlayingThumbsModelPostCallback, String clipID, String stationCode, String thumb) {
		
		try { General.Log.v(String.format("Clip ID: %s Thumb: %s", clipID, thumb)); } catch (Exception e) { }
		
		String uri = LibraryActivity.resolveMAMSAppContentHost(getResources().getString(R.string.mobileNowPlayingThumbsQuery));
		new NowPlayingThumbsModelPostAdapter(nowPlayingThumbsModelPostCallback).post(uri, clipID, stationCode, thumb);
	}
	
	
	protected void lyrics(IClipLyricsCallback clipLyricsCallback, String clipID, String stationCode) {
		
		try { General.Log.v(String.format("Clip ID: %s Station: %s", clipID, stationCode)); } catch (Exception e) { }
		
		String uri = LibraryActivity.resolveMAMSAppContentHost(getResources().getString(R.string.mobileClipsLyricsQuery));
		// The last two query values are sent as empty strings.
		new ClipLyricsAdapter(clipLyricsCallback).get(uri, clipID, stationCode, "", "");
	}
	
	
	/**
	 * Plays a clip now: the stream URL comes back to clipStreamModelPostCallback.onClipStreamPostResult
	 * together with clipJSON.
	 */
	public static void clipStream(Resources resources, IClipStreamModelPostCallback clipStreamModelPostCallback, String clipJSON, String clipID, String stationCode, String section, String position) {
		
		try { General.Log.v(String.format("Clip ID: %s Station: %s", clipID, stationCode)); } catch (Exception e) { }
		
		String uri = LibraryActivity.resolveMAMSAppContentHost(resources.getString(R.string.mobileClipsStreamQuery));
		new ClipStreamPostModelAdapter(clipStreamModelPostCallback).post(uri, clipJSON, clipID, stationCode, section, position);
	}
	
	
	/**************************** Favorite stations ****************************/
	
	/**
	 * Requests the favorite stations (for favoritesModelGetCallback) and returns those stored so far.
	 */
	public static String getFavoriteStations(Resources resources, IFavoritesModelGetCallback favoritesModelGetCallback, boolean requireLocationUpdate) {
		
		try { General.Log.v(); } catch (Exception e) { }
		
		String uri = LibraryActivity.resolveMAMSAppContentHost(resources.getString(R.string.mobileFavoritesGetQuery));
		new FavoritesModelGetAdapter(favoritesModelGetCallback).get(uri, requireLocationUpdate);
		// The value returned is what LocalModel holds now; the response to the request just sent
		// arrives later through the callback.
		return LocalModel.getFavoriteStations();
	}
	
	
	public static void addFavoriteStation(Resources resources, IFavoritesModelPostCallback favoritesModelPostCallback, String stationCode) {
		
		try { General.Log.v(stationCode); } catch (Exception e) { }
		
		String uri = LibraryActivity.resolveMAMSAppContentHost(resources.getString(R.string.mobileFavoritesAddQuery));
		new FavoritesModelPostAdapter(favoritesModelPostCallback).post(uri, stationCode);
	}
	
	
	public static void deleteFavoriteStation(Resources resources, IFavoritesModelDeleteCallback favoritesModelDeleteCallback, int position, String stationCode) {
		
		// position appears only in the log; the delete request sends the station code alone.
		try { General.Log.v(String.format("Position: %d Station: %s", position, stationCode)); } catch (Exception e) { }
		
		String uri = LibraryActivity.resolveMAMSAppContentHost(resources.getString(R.string.mobileFavoritesDeleteQuery));
		new FavoritesModelDeleteAdapter(favoritesModelDeleteCallback).delete(uri, stationCode);
	}
	
	
	public static String delimitidStationCodesFromFavoriteStations(String favoriteStations) {
		
		try { General.Log.v(); } catch (Exception e) { }
		
		StringBuilder delimitedStationCodes = new StringBuilder();
		try {
			JSONArray stations = new JSONArray(favoriteStations);
			for (int index = 0; index < stations.length(); index++) {
				// Favorite entries without "station_code" are skipped, and a parse failure returns
				// the codes gathered up to that point.
				String stationCode = General.getText(stations.getJSONObject(index), "station_code", null);
				if (stationCode == null)
					continue;
				if (delimitedStationCodes.length() > 0)
					delimitedStationCodes.append(",");
				delimitedStationCodes.append(stationCode);
			}
		} catch (Exception e) {
			try { General.Log.w(e.getMessage()); } catch (Exception e2) { }
		}
		return delimitedStationCodes.toString();
	}
	
	
	public static String trimToMaxFavoriteStations(String favoriteStations) {
		
		try { General.Log.v(); } catch (Exception e) { }
		
		try {
			// The limit comes from LocalModel with "4" as the default; for example, six stations
			// with a limit of 4 keep the first four. A non-numeric limit or unparseable input
			// returns favoriteStations unchanged.
			int favoriteStationsMax = Integer.parseInt(LocalModel.getMAMSAppFavoriteStationsMax(String.valueOf(4)));
			JSONArray stations = new JSONArray(favoriteStations);
			if (stations.length() > favoriteStationsMax) {
				JSONArray trimmedStations = new JSONArray();
				for (int index = 0; index < favoriteStationsMax; index++)
					trimmedStations.put(stations.get(index));
				return trimmedStations.toString();
			}
		} catch (Exception e) {
			try { General.Log.w(e.getMessage()); } catch (Exception e2) { }
		}
		return favoriteStations;
	}
	
	
	/**************************** Feed impressions and podcasts ****************************/
	
	/**
	 * Appends the impression to LocalModel's feed impressions, which LibraryActivity flushes.
	 */
	public static synchronized void recordFeedImpression(String clipID, String onImpressionCallURLs, String section, int position) {
		
		try { General.Log.v(String.format("Clip ID: %s Section: %s Position: %d", clipID, section, position)); } catch (Exception e) { }
		
		try {
			String feedImpressions = LocalModel.getFeedImpressions();
			// Null or empty stored text starts a new array, so the first impression becomes a
			// one-element array.
			JSONArray feedImpressionsArray = (feedImpressions != null && !feedImpressions.isEmpty()) ? new JSONArray(feedImpressions) : new JSONArray();
			JSONObject feedImpressionObject = new JSONObject();
			feedImpressionObject.put("clip_id", clipID);
			feedImpressionObject.put("section", section);
			// position is stored as text, so 3 is stored as "3".
			feedImpressionObject.put("position", String.valueOf(position));
			feedImpressionObject.put("on_impression_call_urls", onImpressionCallURLs);
			feedImpressionsArray.put(feedImpressionObject);
			LocalModel.setFeedImpressions(feedImpressionsArray.toString());
		} catch (Exception e) {
			try { General.Log.w(e.getMessage()); } catch (Exception e2) { }
		}
	}
	
	
	/**
	 * @return the play position cached for the podcast episode, null when there is none.
	 */
	public static String getCachedPodcastProgress(String title, String pubDate) {
		
		try { General.Log.v(String.format("Title: %s Date: %s", title, pubDate)); } catch (Exception e) { }
		
		// Title "T" and date "D" give the key "LibraryFragment.PODCAST_PROGRESS.T.D".
		return LocalModel.getSharedPreference(String.format("%s.%s.%s", PODCAST_PROGRESS, title, pubDate), null);
	}
	
	
	/**
	 * Keeps the play position of the podcast episode; a null or 0 position (played to the end) drops it.
	 */
	public static void cachePodcastState(String title, String pubDate, String progress) {
		
		try { General.Log.v(String.format("Title: %s Date: %s Progress: %s", title, pubDate, progress)); } catch (Exception e) { }
		
		// Only the exact text "0" clears the entry, so a value such as "0.0" is stored.
		LocalModel.setSharedPreference(String.format("%s.%s.%s", PODCAST_PROGRESS, title, pubDate), String.valueOf(0).equals(progress) ? null : progress);
	}
	
	
	/**************************** Abstract Methods ****************************/
	protected abstract void onAppPreferencesChanged(String key, String value);
	/**
	 * Called from the connectivity receiver only when the connection comes back after the last
	 * known state was disconnected.
	 */
	protected abstract void onNetworkAvailable();
	/**
	 * Called from the connectivity receiver only when the connection drops after the last known
	 * state was connected.
	 */
	protected abstract void onNetworkUnvailable();

}  // Class Close
