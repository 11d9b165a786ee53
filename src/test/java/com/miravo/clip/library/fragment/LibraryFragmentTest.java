package com.miravo.clip.library.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.app.FragmentActivity;

import com.miravo.library.Iadapter.IClipMaterializeModelPostCallback;
import com.miravo.library.Iadapter.IFavoritesModelPostCallback;
import com.miravo.library.LocalModel;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The rules of LibraryFragment that the jobs rest on: the current, streaming and menu stations resolved
 * from the feed family and LocalModel's station codes; favourites trimmed to the MAMS maximum and their
 * codes joined; materialized clips, feed impressions and podcast positions kept and read back; a
 * preference change reaching a monitoring fragment; and a favourite added through the content host
 * (an HTTP server on 127.0.0.1) with the answer reaching the callback.
 */
@RunWith(RobolectricTestRunner.class)
public class LibraryFragmentTest {

    // KSEG has two streams (KSEG1 primary, KSEG2 secondary), KNCI one.
    private static final String FEED_FAMILY = "["
            + "{\"feed_code\":\"KSEG\",\"station_code\":\"KSEG\",\"name\":\"96.9 The Eagle\",\"frequency\":\"96.9\","
            + "\"streams\":[{\"feed_code\":\"KSEG1\",\"parent_feed\":\"KSEG\",\"name\":\"Eagle One\",\"preroll_enabled\":\"true\"},"
            + "{\"feed_code\":\"KSEG2\",\"parent_feed\":\"KSEG\",\"name\":\"Eagle Two\"}]},"
            + "{\"feed_code\":\"KNCI\",\"station_code\":\"KNCI\",\"name\":\"New Country 105.1\",\"frequency\":\"105.1\"}]";

    private static final String FAVORITES = "["
            + "{\"feed_code\":\"KSEG\",\"station_code\":\"KSEG\"},"
            + "{\"feed_code\":\"KZZO\",\"station_code\":\"KZZO\"},"
            + "{\"feed_code\":\"KNCI\",\"station_code\":\"KNCI\"}]";

    /** A fragment with the three hooks recorded. */
    public static class TestFragment extends LibraryFragment {
        final List<String> mPreferenceChanges = new ArrayList<String>();
        @Override protected void onAppPreferencesChanged(String key, String value) { mPreferenceChanges.add(key + "=" + value); }
        @Override protected void onNetworkAvailable() { }
        @Override protected void onNetworkUnvailable() { }
    }

    @Before
    public void setUp() {
        // LocalModel keeps these in static fields, which outlive a test
        LocalModel.setFavoriteStationsFeedFamily(null);
        LocalModel.setFeedStationCode(null);
        LocalModel.setFeedMenuStationCode(null);
        LocalModel.setPrimaryStreamingStationCode(null);
        LocalModel.setSecondaryStreamingStationCode(null);
        LocalModel.setFeedImpressions(null);
    }

    @Test
    public void stationsAreResolvedFromTheFeedFamilyAndTheCodes() throws Exception {
        LocalModel.setFavoriteStationsFeedFamily(FEED_FAMILY);
        LocalModel.setFeedStationCode("KNCI");
        LocalModel.setFeedMenuStationCode("KSEG");

        // single-stream feed: it streams itself
        assertEquals("New Country 105.1", LibraryFragment.resolveCurrentStationName());
        assertEquals("96.9 The Eagle", LibraryFragment.resolveStationMenuJSON().getString("name"));
        assertFalse(LibraryFragment.resolveFeedHasMultipleStreams());
        assertEquals("KNCI", LibraryFragment.resolveCurrentStreamingStationCode());
        assertEquals("KNCI", LibraryFragment.getCurrentStreamingStationCode());
        assertEquals("Eagle Two", LibraryFragment.resolveCurrentStationJSON("KSEG2").getString("name"));
        assertNull(LibraryFragment.resolveCurrentStationJSON("KXXX"));

        // multi-stream feed: primary by default, then the stream last chosen
        LocalModel.setFeedStationCode("KSEG");
        assertTrue(LibraryFragment.resolveFeedHasMultipleStreams());
        assertEquals("KSEG1", LocalModel.getPrimaryStreamingStationCode());
        assertEquals("KSEG2", LocalModel.getSecondaryStreamingStationCode());
        assertEquals("Eagle Two", LibraryFragment.resolveSecondaryStreamingStationJSON().getString("name"));
        assertEquals("KSEG1", LibraryFragment.resolveCurrentStreamingStationCode());
        LocalModel.setLastStreamingStationCode("KSEG", "KSEG2");
        assertEquals("KSEG2", LibraryFragment.resolveCurrentStreamingStationCode());
        assertEquals("Eagle Two", LibraryFragment.resolveCurrentStreamingStationName());
        assertFalse(LibraryFragment.resolveCurrentStreamingStationPrerollEnabled());

        // what is actually streaming wins over what the feed would stream
        LocalModel.setCurrentStreamingStationCode("KSEG1");
        assertEquals("KSEG1", LibraryFragment.getCurrentStreamingStationCode());
        assertEquals("Eagle One", LibraryFragment.resolveCurrentStreamingStationJSON().getString("name"));
        assertTrue(LibraryFragment.resolveCurrentStreamingStationPrerollEnabled());

        // the radio frequency (Hz) maps to its station
        assertEquals("KNCI", LibraryFragment.resolveStationCodeForFrequency((int)(Float.valueOf("105.1") * 1000000.0f)));
        assertNull(LibraryFragment.resolveStationCodeForFrequency(88500000));

        // the codes of the feed family to request (initial station KSEG is the app's own)
        assertEquals("KSEG,KSEG1", LibraryFragment.getCurrentStationCodes(false));
        LocalModel.setFavoriteStations(FAVORITES);
        assertEquals("KSEG,KSEG1,KZZO,KNCI", LibraryFragment.getCurrentStationCodes(true));

        assertTrue(LibraryFragment.isSongType(new JSONObject("{\"clip-type-text\":\"song\"}")));
        assertFalse(LibraryFragment.isSongType(new JSONObject("{\"clip-type-text\":\"promo\"}")));
    }

    @Test
    public void favouritesAreTrimmedToTheMAMSMaximumAndTheirCodesJoined() throws Exception {
        assertEquals(3, new JSONArray(LibraryFragment.trimToMaxFavoriteStations(FAVORITES)).length()); // default 4

        LocalModel.setMAMSApplication("{\"favorite_stations_max\":\"2\"}");
        String trimmed = LibraryFragment.trimToMaxFavoriteStations(FAVORITES);
        assertEquals(2, new JSONArray(trimmed).length());
        assertEquals("KSEG,KZZO", LibraryFragment.delimitidStationCodesFromFavoriteStations(trimmed));
        assertEquals("KSEG,KZZO,KNCI", LibraryFragment.delimitidStationCodesFromFavoriteStations(FAVORITES));
        assertEquals("", LibraryFragment.delimitidStationCodesFromFavoriteStations(null));
    }

    @Test
    public void materializedClipsAreCachedAndHandedBackWhileTheyExist() throws Exception {
        JSONArray chits = new JSONArray("[{\"clip-id\":\"9001\",\"clip-title\":\"Hotel California\"}]");
        LibraryFragment.cacheMaterializedClips("501", "", chits);

        assertEquals("501", LibraryFragment.getCachedMaterializedClipsListArray().getString(0));
        assertEquals("Hotel California", LibraryFragment.getMaterializedClips("501").getJSONObject(0).getString("clip-title"));
        assertNull(LibraryFragment.getMaterializedClips("502"));
        assertNull(LibraryFragment.getMaterializedClips(null)); // only expires: a fresh entry stays
        assertEquals(1, LibraryFragment.getCachedMaterializedClipsListArray().length());

        // a lookup of a clip whose materialized clip still exists needs no request
        final List<String> results = new ArrayList<String>();
        new TestFragment().clipMaterialize(new IClipMaterializeModelPostCallback() {
            @Override public void onClipMaterializePostResult(String clipID, String entourageIDs, JSONArray clips, String section, String position) {
                results.add(clipID + ":" + clips.optJSONObject(0).optString("clip-id") + ":" + section + ":" + position);
            }
            @Override public void onClipMaterializePostException(Exception e) { }
            @Override public boolean onClipMaterializedExists(String clipID) { return "9001".equals(clipID); }
        }, true, "501", "", "KSEG", "", "GENERAL FEED", "3");
        assertEquals("[501:9001:GENERAL FEED:3]", results.toString());
    }

    @Test
    public void feedImpressionsAndPodcastPositionsAreKept() throws Exception {
        LibraryFragment.recordFeedImpression("11", null, "NOW PLAYING", 1);
        LibraryFragment.recordFeedImpression("12", null, "GENERAL FEED", 4);
        JSONArray impressions = new JSONArray(LocalModel.getFeedImpressions());
        assertEquals(2, impressions.length());
        assertEquals("12", impressions.getJSONObject(1).getString("clip_id"));
        assertEquals("GENERAL FEED", impressions.getJSONObject(1).getString("section"));
        assertEquals("4", impressions.getJSONObject(1).getString("position"));

        assertNull(LibraryFragment.getCachedPodcastProgress("Morning Show", "Mon, 02 Jun 2014"));
        LibraryFragment.cachePodcastState("Morning Show", "Mon, 02 Jun 2014", "73000");
        assertEquals("73000", LibraryFragment.getCachedPodcastProgress("Morning Show", "Mon, 02 Jun 2014"));
        assertNull(LibraryFragment.getCachedPodcastProgress("Morning Show", "Tue, 03 Jun 2014"));
        LibraryFragment.cachePodcastState("Morning Show", "Mon, 02 Jun 2014", "0"); // played to the end
        assertNull(LibraryFragment.getCachedPodcastProgress("Morning Show", "Mon, 02 Jun 2014"));
    }

    @Test
    public void aPreferenceChangeReachesAMonitoringFragment() {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        TestFragment fragment = new TestFragment();
        activity.getSupportFragmentManager().beginTransaction().add(fragment, "test").commit();
        activity.getSupportFragmentManager().executePendingTransactions();

        fragment.startMonitoringAppPreferences();
        LocalModel.setSharedPreference("LibraryActivity.FAVORITE_STATIONS", "[]");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("[LibraryActivity.FAVORITE_STATIONS=[]]", fragment.mPreferenceChanges.toString());

        fragment.stopMonitoringAppPreferences();
        LocalModel.setSharedPreference("LibraryActivity.FAVORITE_STATIONS", null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, fragment.mPreferenceChanges.size());
    }

    @Test
    public void anAddedFavouriteIsPostedToTheContentHostAndTheAnswerReachesTheCallback() throws Exception {
        final List<String> requests = new ArrayList<String>();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) {
                try {
                    InputStream in = exchange.getRequestBody();
                    ByteArrayOutputStream body = new ByteArrayOutputStream();
                    byte[] buffer = new byte[4096];
                    for (int n; (n = in.read(buffer)) > 0; ) body.write(buffer, 0, n);
                    synchronized (requests) {
                        requests.add(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " " + body.toString("UTF-8"));
                    }
                    byte[] answer = "{\"feed_code\":\"KNCI\",\"station_code\":\"KNCI\",\"name\":\"New Country 105.1\"}".getBytes("UTF-8");
                    exchange.getResponseHeaders().set("Content-Type", "application/json");
                    exchange.sendResponseHeaders(200, answer.length);
                    OutputStream out = exchange.getResponseBody();
                    out.write(answer);
                    out.close();
                } catch (Exception e) {
                    exchange.close();
                }
            }
        });
        server.start();
        try {
            LocalModel.setMAMSApplication(String.format("{\"app_content_host\":\"http://127.0.0.1:%d\"}", server.getAddress().getPort()));

            final List<String> results = new ArrayList<String>();
            LibraryFragment.addFavoriteStation(RuntimeEnvironment.getApplication().getResources(), new IFavoritesModelPostCallback() {
                @Override public void onFavoritesPostResult(String favorite) { results.add(favorite); }
                @Override public void onFavoritesPostException(Exception e) { results.add("exception"); }
            }, "KNCI");

            for (long deadline = System.currentTimeMillis() + 10000; results.isEmpty() && System.currentTimeMillis() < deadline; ) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(20);
            }

            assertEquals(1, results.size());
            assertEquals("New Country 105.1", new JSONObject(results.get(0)).getString("name"));
            synchronized (requests) {
                assertEquals(1, requests.size());
                String request = requests.get(0);
                assertTrue(request, request.startsWith("POST /mobile/favorites?station_code=KNCI&app_key="));
                assertNotNull(new JSONObject(request.substring(request.indexOf(' ', 5) + 1)).getJSONObject("device"));
            }
        } finally {
            server.stop(0);
        }
    }
}
