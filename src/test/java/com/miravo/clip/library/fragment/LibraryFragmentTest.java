/*
 * Tests LibraryFragment's static station, favourite and clip-cache rules by seeding LocalModel's
 * static fields with the JSON constants and reading back what the resolvers return. setUp clears
 * those fields first, because values set by one test would otherwise carry over into the next. The
 * first test changes the feed and streaming codes in steps and checks each resolver after every
 * step. TestFragment gives a concrete instance so that clipMaterialize, an instance method, can be
 * called with a callback that records what it receives.
 */
package com.miravo.clip.library.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.miravo.library.Iadapter.IClipMaterializeModelPostCallback;
import com.miravo.library.LocalModel;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The rules of LibraryFragment that the jobs rest on: the current, streaming and menu stations resolved
 * from the feed family and LocalModel's station codes; favourites trimmed to the MAMS maximum and their
 * codes joined; and materialized clips kept and read back.
 */
@RunWith(RobolectricTestRunner.class)
public class LibraryFragmentTest {

    // KSEG has two streams (KSEG1 primary, KSEG2 secondary), KNCI one.
    private static final String FEED_FAMILY = "["
            + "{\"feed_code\":\"KSEG\",\"station_code\":\"KSEG\",\"name\":\"96.9 The Eagle\",\"frequency\":\"96.9\","
            + "\"streams\":[{\"feed_code\":\"KSEG1\",\"parent_feed\":\"KSEG\",\"name\":\"Eagle One\",\"preroll_enabled\":\"true\"},"
            + "{\"feed_code\":\"KSEG2\",\"parent_feed\":\"KSEG\",\"name\":\"Eagle Two\"}]},"
            + "{\"feed_code\":\"KNCI\",\"station_code\":\"KNCI\",\"name\":\"New Country 105.1\",\"frequency\":\"105.1\"}]";

    /**
     * Three favourites in this order; KZZO is not in FEED_FAMILY, and KSEG repeats the initial
     * station.
     */
    private static final String FAVORITES = "["
            + "{\"feed_code\":\"KSEG\",\"station_code\":\"KSEG\"},"
            + "{\"feed_code\":\"KZZO\",\"station_code\":\"KZZO\"},"
            + "{\"feed_code\":\"KNCI\",\"station_code\":\"KNCI\"}]";

    /** A fragment with the three hooks left empty. */
    public static class TestFragment extends LibraryFragment {
        @Override protected void onAppPreferencesChanged(String key, String value) { }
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
    }

    @Test
    public void stationsAreResolvedFromTheFeedFamilyAndTheCodes() throws Exception {
        // KNCI becomes the current feed and KSEG the menu station, so the two resolvers read
        // different entries.
        LocalModel.setFavoriteStationsFeedFamily(FEED_FAMILY);
        LocalModel.setFeedStationCode("KNCI");
        LocalModel.setFeedMenuStationCode("KSEG");

        // single-stream feed: it streams itself
        assertEquals("New Country 105.1", LibraryFragment.resolveCurrentStationName());
        // The menu JSON comes from the menu station code, not from the current feed.
        assertEquals("96.9 The Eagle", LibraryFragment.resolveStationMenuJSON().getString("name"));
        assertFalse(LibraryFragment.resolveFeedHasMultipleStreams());
        assertEquals("KNCI", LibraryFragment.resolveCurrentStreamingStationCode());
        assertEquals("KNCI", LibraryFragment.getCurrentStreamingStationCode());
        assertEquals("Eagle Two", LibraryFragment.resolveCurrentStationJSON("KSEG2").getString("name"));
        // A code found in no feed or stream gives null.
        assertNull(LibraryFragment.resolveCurrentStationJSON("KXXX"));

        // multi-stream feed: primary by default, then the stream last chosen
        LocalModel.setFeedStationCode("KSEG");
        assertTrue(LibraryFragment.resolveFeedHasMultipleStreams());
        // setUp cleared these codes, so these assertions rely on the calls above filling them from
        // KSEG's two streams, in their listed order.
        assertEquals("KSEG1", LocalModel.getPrimaryStreamingStationCode());
        assertEquals("KSEG2", LocalModel.getSecondaryStreamingStationCode());
        assertEquals("Eagle Two", LibraryFragment.resolveSecondaryStreamingStationJSON().getString("name"));
        assertEquals("KSEG1", LibraryFragment.resolveCurrentStreamingStationCode());
        LocalModel.setLastStreamingStationCode("KSEG", "KSEG2");
        assertEquals("KSEG2", LibraryFragment.resolveCurrentStreamingStationCode());
        assertEquals("Eagle Two", LibraryFragment.resolveCurrentStreamingStationName());
        // KSEG2 has no preroll_enabled key, so the result is false.
        assertFalse(LibraryFragment.resolveCurrentStreamingStationPrerollEnabled());

        // what is actually streaming wins over what the feed would stream
        LocalModel.setCurrentStreamingStationCode("KSEG1");
        assertEquals("KSEG1", LibraryFragment.getCurrentStreamingStationCode());
        assertEquals("Eagle One", LibraryFragment.resolveCurrentStreamingStationJSON().getString("name"));
        // KSEG1's "preroll_enabled" is the string "true", which reads as true.
        assertTrue(LibraryFragment.resolveCurrentStreamingStationPrerollEnabled());

        // the radio frequency (Hz) maps to its station
        assertEquals("KNCI", LibraryFragment.resolveStationCodeForFrequency((int)(Float.valueOf("105.1") * 1000000.0f)));
        assertNull(LibraryFragment.resolveStationCodeForFrequency(88500000));

        // the codes of the feed family to request (initial station KSEG is the app's own)
        assertEquals("KSEG,KSEG1", LibraryFragment.getCurrentStationCodes(false));
        LocalModel.setFavoriteStations(FAVORITES);
        // With favourites included, their codes are appended in order, and KSEG appears only once.
        assertEquals("KSEG,KSEG1,KZZO,KNCI", LibraryFragment.getCurrentStationCodes(true));

        // The type is read from the "clip-type-text" key; "song" counts and "promo" does not.
        assertTrue(LibraryFragment.isSongType(new JSONObject("{\"clip-type-text\":\"song\"}")));
        assertFalse(LibraryFragment.isSongType(new JSONObject("{\"clip-type-text\":\"promo\"}")));
    }

    @Test
    public void favouritesAreTrimmedToTheMAMSMaximumAndTheirCodesJoined() throws Exception {
        assertEquals(3, new JSONArray(LibraryFragment.trimToMaxFavoriteStations(FAVORITES)).length()); // default 4

        // The MAMS maximum is given as a string; with it set to 2, the first two favourites are
        // kept in their original order.
        LocalModel.setMAMSApplication("{\"favorite_stations_max\":\"2\"}");
        String trimmed = LibraryFragment.trimToMaxFavoriteStations(FAVORITES);
        assertEquals(2, new JSONArray(trimmed).length());
        assertEquals("KSEG,KZZO", LibraryFragment.delimitidStationCodesFromFavoriteStations(trimmed));
        assertEquals("KSEG,KZZO,KNCI", LibraryFragment.delimitidStationCodesFromFavoriteStations(FAVORITES));
        // Null favourites give an empty string, not null.
        assertEquals("", LibraryFragment.delimitidStationCodesFromFavoriteStations(null));
    }

    @Test
    public void materializedClipsAreCachedAndHandedBackWhileTheyExist() throws Exception {
        JSONArray chits = new JSONArray("[{\"clip-id\":\"9001\",\"clip-title\":\"Hotel California\"}]");
        // Caches the clips under clip id 501 with an empty entourage.
        LibraryFragment.cacheMaterializedClips("501", "", chits);

        assertEquals("501", LibraryFragment.getCachedMaterializedClipsListArray().getString(0));
        assertEquals("Hotel California", LibraryFragment.getMaterializedClips("501").getJSONObject(0).getString("clip-title"));
        assertNull(LibraryFragment.getMaterializedClips("502"));
        assertNull(LibraryFragment.getMaterializedClips(null)); // only expires: a fresh entry stays
        assertEquals(1, LibraryFragment.getCachedMaterializedClipsListArray().length());

        // a lookup of a clip whose materialized clip still exists needs no request
        final List<String> results = new ArrayList<String>();
        // Because onClipMaterializedExists reports 9001 as present, clipMaterialize hands back the
        // cached clips without asking the server. The callback records clip id, first clip,
        // section and position.
        new TestFragment().clipMaterialize(new IClipMaterializeModelPostCallback() {
            @Override public void onClipMaterializePostResult(String clipID, String entourageIDs, JSONArray clips, String section, String position) {
                results.add(clipID + ":" + clips.optJSONObject(0).optString("clip-id") + ":" + section + ":" + position);
            }
            @Override public void onClipMaterializePostException(Exception e) { }
            @Override public boolean onClipMaterializedExists(String clipID) { return "9001".equals(clipID); }
        }, true, "501", "", "KSEG", "", "GENERAL FEED", "3");
        // The section and position passed in come back unchanged in the result.
        assertEquals("[501:9001:GENERAL FEED:3]", results.toString());
    }
}
