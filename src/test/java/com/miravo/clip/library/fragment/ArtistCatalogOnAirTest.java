/*
 * Robolectric tests for station KSEG's artist list, artist catalog and on-air schedule, each
 * launching MainActivity from a fresh App and checking screens, views and the request lines
 * app.server records. Station settings on app.server, such as artist feeds being off or the market
 * time zone, are changed before launch to steer what the app shows. The app works asynchronously,
 * so most checks poll with App.await for up to 10 seconds, either for a screen to appear or for a
 * request prefix to be recorded. The JVM's default time zone is changed per test and restored in
 * tearDown, because the on-air tests compare show times with the local clock.
 */
package com.miravo.clip.library.fragment;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.miravo.audio.library.service.AudioPlayerService;
import com.miravo.clip.library.R;
import com.miravo.clip.library.activity.App;
import com.miravo.clip.library.activity.MainActivity;
import com.miravo.clip.library.utility.StationFeedStartSource;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.DayOfWeek;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ArtistCatalogOnAirTest
{
    /**
     * Built before each test and stopped after it.
     */
    App app;
    MainActivity main;
    /**
     * JUnit creates a new test object for each test, so this runs before setUp changes the
     * default, and tearDown can restore the original zone.
     */
    TimeZone zone = TimeZone.getDefault();

    @Before
    public void setUp() throws Exception
    {
        app = new App();
        // The on-air tests then replace this with a fixed GMT offset through stationTimeAt.
        TimeZone.setDefault(TimeZone.getTimeZone("America/Los_Angeles"));   // the listener lives in the station's market
    }

    @After
    public void tearDown()
    {
        // Restored before stopping so later tests in the same JVM see the zone they started with.
        TimeZone.setDefault(zone);
        app.stop();
    }

    private Fragment screen()
    {
        return main.getSupportFragmentManager().findFragmentById(R.id.frame_container);
    }

    private boolean requested(String request)
    {
        // Matches by prefix, so a request with extra parameters after the given ones still counts;
        // polls for up to 10 seconds and gives the result back for assertTrue.
        return App.await(() -> app.server.requests.stream().anyMatch(r -> r.startsWith(request)), 10000);
    }

    /** Opens the navigation drawer's tile with the title. */
    private void menu(String title)
    {
        AdapterView<?> drawer = (AdapterView<?>)main.findViewById(R.id.drawer_grid_tiled_section);
        // Only tiles currently laid out are children, so a tile scrolled out of view is not found
        // and nothing is clicked.
        for (int i = 0; i < drawer.getChildCount(); i++)
        {
            TextView text = (TextView)drawer.getChildAt(i).findViewById(R.id.title);
            // The click position is the child index plus the first visible position: child 1 with
            // first visible 4 is item 5. There is no break, so every tile with the title is
            // clicked.
            if (text != null && text.getText().toString().equals(title)) drawer.performItemClick(drawer.getChildAt(i), drawer.getFirstVisiblePosition() + i, 0);
        }
    }

    /** Opens the artist list with the now playing section's artist button and waits for the artists. */
    private ListView artists()
    {
        main.findViewById(R.id.nowPlayingSingle).findViewById(R.id.artist).performClick();
        // Waits for the list screen and at least one artist row, since the list loads after the
        // screen appears.
        assertTrue(App.await(() -> screen() instanceof ArtistListFragment && ((ListView)main.findViewById(R.id.artistlist)).getCount() > 0, 10000));
        App.settle(300);
        return (ListView)main.findViewById(R.id.artistlist);
    }

    private static View cell(ListView list, int position)
    {
        // Scrolling the row into view gives it a child view. Its index is position minus the first
        // visible position, so position 2 with first visible 0 is child 2.
        list.setSelection(position);
        App.settle(300);
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    @Test
    public void artistListMarksNowPlayingAndFavouritesAndOpensAnArtistsFeed() throws Exception
    {
        main = app.launch();
        ListView list = artists();
        assertTrue(requested("POST /events/artist_list_start?feed_code=KSEG"));
        assertEquals("true", ((JSONObject)list.getItemAtPosition(0)).getString("now_playing"));
        // The now playing artist is row 0, and its favourite icon is coloured pale yellow.
        assertEquals(Color.parseColor(main.getString(R.color.color_pale_yellow)), ((TextView)cell(list, 0).findViewById(R.id.favorite)).getCurrentTextColor());

        String last = ((JSONObject)list.getItemAtPosition(2)).getString("feed_code");
        // Marking the artist in row 2 as a favourite is expected to send a PUT with its feed code.
        cell(list, 2).findViewById(R.id.favorite).performClick();
        assertTrue(requested("PUT /mobile/artists/favorites?artist_code=" + last));

        main.onBackPressed();
        App.settle(1000);
        list = artists();
        // After reopening, the artist favourited from row 2 is in row 1 and shows the "on" icon;
        // clicking it again removes the favourite with a DELETE.
        assertEquals(last, ((JSONObject)list.getItemAtPosition(1)).getString("feed_code"));   // favourites follow the now playing artist
        TextView favorite = (TextView)cell(list, 1).findViewById(R.id.favorite);
        assertEquals(main.getString(R.string.icon_favorite_on), favorite.getText().toString());
        favorite.performClick();
        assertTrue(requested("DELETE /mobile/artists/favorites?artist_code=" + last));

        JSONObject artist = (JSONObject)list.getItemAtPosition(0);
        // Choosing an artist closes the list, which sends artist_list_stop, and opens a
        // FeedFragment in artist-feed mode that streams that artist's feed code.
        list.performItemClick(cell(list, 0), 0, 0);
        assertTrue(requested("POST /events/artist_list_stop?feed_code=KSEG"));
        assertTrue(App.await(() -> screen() instanceof FeedFragment && ((FeedFragment)screen()).isArtistFeed(), 10000));
        assertTrue(requested("GET /mobile/stream?station_code=" + artist.getString("feed_code")));
        App.settle(1000);
        assertTrue(App.texts(main.getWindow().getDecorView()).contains(artist.getString("name")));
    }

    @Test
    public void artistListOfAStationWithoutArtistFeedsIsEmpty()
    {
        // Changed before launch so the station settings the app loads at start already have artist
        // feeds off.
        app.server.station("KSEG").put("artist_feed_button_enabled", "false");
        main = app.launch();
        // assertNotEquals accepts both INVISIBLE and GONE.
        assertNotEquals(View.VISIBLE, main.findViewById(R.id.nowPlayingSingle).findViewById(R.id.artist).getVisibility());

        menu("ARTISTS");
        // Waiting for the progress bar to go away shows that loading has ended, so the empty list
        // is the result and not a list still loading.
        assertTrue(App.await(() -> screen() instanceof ArtistListFragment && main.findViewById(R.id.progress_bar).getVisibility() != View.VISIBLE, 10000));
        assertTrue(requested("GET /mobile/artists?station_code=KSEG"));
        ListView list = (ListView)main.findViewById(R.id.artistlist);
        assertEquals(0, list.getCount());
        // An empty artist list is hidden entirely (GONE), not shown empty.
        assertEquals(View.GONE, list.getVisibility());
    }

    @Test
    public void catalogShowsAlbumsPlaysASongOpensLyricsAndTheBuyLink() throws Exception
    {
        main = app.launch();
        ComponentName browser = new ComponentName("com.android.browser", "com.android.browser.BrowserActivity");
        IntentFilter view = new IntentFilter(Intent.ACTION_VIEW);
        view.addDataScheme("https");
        view.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(main.getPackageManager()).addActivityIfNotPresent(browser);
        // Registers an activity for https VIEW intents, so the intent the buy button starts has an
        // activity to resolve to.
        shadowOf(main.getPackageManager()).addIntentFilterForActivity(browser, view);

        // Opens the catalog through the app's own URL scheme, the way a link would, with KSEG as
        // the artist code.
        main.openCustomURL(StationFeedStartSource.START_SOURCE_URL, "clip-api://open-artist-music-screen/KSEG", true);
        // Waits for more than one song row so the list has loaded and not just begun.
        assertTrue(App.await(() -> screen() instanceof CatalogFragment && ((ListView)main.findViewById(R.id.songs)).getCount() > 1, 10000));
        App.settle(300);
        assertTrue(requested("GET /mobile/catalog?station_code=KSEG"));
        assertEquals("River Town", ((TextView)main.findViewById(R.id.name)).getText().toString());
        assertEquals("1974", ((TextView)main.findViewById(R.id.released)).getText().toString());
        View song = ((ListView)main.findViewById(R.id.songs)).getChildAt(0);
        // Texts 1 and 2 of the row are the song title and the artist.
        assertEquals(List.of("Harbor Lights", "The Delta Kings"), App.texts(song).subList(1, 3));

        // Drains the services started during launch, so the next started service can only come
        // from the song click.
        while (shadowOf(main).getNextStartedService() != null) {}
        // Clicking the row's R.id.stop view starts playback: a stream request for clip 101,
        // AudioPlayerService started, and the clip id kept as the PIN unique id.
        song.findViewById(R.id.stop).performClick();
        assertTrue(requested("POST /mobile/clips/101/stream?clip_id=101&station_code=KSEG"));
        assertTrue(App.await(() -> shadowOf(main).peekNextStartedService() != null, 5000));   // the audio player
        assertEquals(AudioPlayerService.class.getName(), shadowOf(main).getNextStartedService().getComponent().getClassName());
        assertEquals("101", main.getPINUniqueID());
        assertEquals(View.VISIBLE, song.findViewById(R.id.progress_bar).getVisibility());

        song.findViewById(R.id.buy).performClick();
        Intent buy = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, buy.getAction());
        // The link joins the artist and the title in lower case with hyphens: "The Delta Kings"
        // and "Harbor Lights" give the-delta-kings-harbor-lights.
        assertEquals("https://store.example/music/the-delta-kings-harbor-lights", buy.getDataString());

        // Tapping the row's content opens the lyrics screen, filled from the clip's lyrics
        // request.
        song.findViewById(R.id.content).performClick();
        assertTrue(App.await(() -> screen() instanceof LyricsFragment && App.texts(screen().getView()).toString().contains("Harbor lights are burning low"), 10000));
        assertTrue(requested("GET /mobile/clips/101/lyrics"));
    }

    @Test
    public void unauthorizedCatalogSignsOut()
    {
        main = app.launch();
        // Added only after launch, so the launch runs before mobile/catalog is listed.
        app.server.unauthorized.add("mobile/catalog");
        main.openCustomURL(StationFeedStartSource.START_SOURCE_URL, "clip-api://open-artist-music-screen/KSEG", true);
        assertTrue(App.await(() -> screen() instanceof SignInWebFragment, 10000));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(App.texts(dialog.getWindow().getDecorView()).contains(main.getString(R.string.general_warning_session_expired_message)));
    }

    /** Puts the station and the listener in a time zone where it is now hour:xx; returns the station's date and time. */
    private LocalDateTime stationTimeAt(int hour)
    {
        // Offset = floorMod(hour − UTC hour + 11, 24) − 11, which falls in −11..+12. For hour 12
        // at 22:00 UTC: 12−22+11 = 1, floorMod gives 1, minus 11 is −10, so the id is "GMT-10:00"
        // and the local time is 12:xx. %+03d writes the sign and two digits, for example +05.
        String id = String.format("GMT%+03d:00", Math.floorMod(hour - ZonedDateTime.now(ZoneOffset.UTC).getHour() + 11, 24) - 11);
        ((Map<String, Object>)app.server.station("KSEG").get("market")).put("time_zone", id);
        TimeZone.setDefault(TimeZone.getTimeZone(id));
        // The station's current date and time; callers use it for the weekday and to decide which
        // shows are over.
        return LocalDateTime.now(ZoneId.of(id));
    }

    /** Opens the on-air schedule from the drawer, pages to the day and returns its shows as the list shows them. */
    private List<JSONObject> onAir(int page) throws Exception
    {
        // The drawer is opened only the first time; later calls only page the existing pager.
        if (!(screen() instanceof OnAirPagingFragment))
        {
            menu("ON AIR");
            assertTrue(App.await(() -> screen() instanceof OnAirPagingFragment, 10000));
            App.settle(1000);
        }
        ((android.support.v4.view.ViewPager)main.findViewById(R.id.pager)).setCurrentItem(page);
        App.settle(500);
        List<JSONObject> shows = new ArrayList<JSONObject>();
        for (Fragment day : screen().getChildFragmentManager().getFragments())
        {
            // The pager holds several day fragments; each one's "item" argument names its page, so
            // only the requested page's shows are read.
            if (new JSONObject(day.getArguments().getString("item")).getInt("page") != page) continue;
            ListView list = (ListView)day.getView().findViewById(R.id.onAirList);
            // Footer rows are excluded, and each remaining row item is a JSON string parsed into
            // an object.
            for (int i = 0; i < list.getCount() - list.getFooterViewsCount(); i++) shows.add(new JSONObject((String)list.getItemAtPosition(i)));
        }
        return shows;
    }

    @Test
    public void onAirSchedulePagesByWeekdayAndMarksTheCurrentShow() throws Exception
    {
        LocalDateTime now = stationTimeAt(12);
        // getValue returns 6 and 7 for Saturday and Sunday.
        boolean weekend = now.getDayOfWeek().getValue() >= 6;
        main = app.launch();

        List<JSONObject> today = onAir(0);
        assertTrue(requested("GET /mobile/onair?feed_code=KSEG"));
        // At noon the current show differs between the weekday and weekend schedules, and so does
        // its start time.
        assertEquals(weekend ? "Eagle Rock Block" : "Midday Classics", today.get(0).getString("name"));
        assertEquals("On Air Now!", today.get(0).getString("category"));
        assertTrue(today.get(0).getBoolean("on_the_air"));
        assertEquals("Night Flight", today.get(1).getString("name"));
        assertEquals("Later Today", today.get(1).getString("category"));
        assertEquals(weekend ? "9a - 3p" : "10a - 3p", today.get(0).getString("local_formatted_time"));

        List<JSONObject> tomorrow = onAir(1);
        assertEquals("Tomorrow", tomorrow.get(0).getString("category"));
        // Page 2 is two days ahead. Its shows are headed by that weekday's name in lower case:
        // MONDAY gives "monday".
        DayOfWeek after = now.getDayOfWeek().plus(2);
        List<JSONObject> third = onAir(2);
        assertEquals(after.toString().toLowerCase(), third.get(0).getString("category"));
        for (JSONObject show : third) assertEquals(after.toString().toLowerCase(), show.getString("day_of_week"));
        // The count expected for that day is 2 on Saturday or Sunday and 3 otherwise.
        assertEquals(after.getValue() >= 6 ? 2 : 3, third.size());
    }

    @Test
    public void showThatIsOverIsLeftOut() throws Exception
    {
        // At 16:00 the midday show, which ends at 3p on both weekdays and weekends, is over, so
        // only Night Flight is left today.
        LocalDateTime now = stationTimeAt(16);
        main = app.launch();

        List<JSONObject> today = onAir(0);
        assertEquals(1, today.size());
        assertEquals("Night Flight", today.get(0).getString("name"));
        assertEquals("Later Today", today.get(0).getString("category"));
        // The pager's "calendar" argument holds the full schedule, so the test can show that at
        // least one of today's shows was left out for having ended.
        JSONArray calendar = new JSONArray(screen().getArguments().getString("calendar"));
        int over = 0;
        for (int i = 0; i < calendar.length(); i++)
        {
            JSONObject show = calendar.getJSONObject(i);
            JSONObject first = show.getJSONArray("station_content_calendar_times").getJSONObject(0);
            // start_time_utc has no zone, so it is taken as UTC and converted to the default zone,
            // which stationTimeAt set to the station's.
            LocalDateTime start = LocalDateTime.parse(first.getString("start_time_utc")).atOffset(ZoneOffset.UTC).atZoneSameInstant(TimeZone.getDefault().toZoneId()).toLocalDateTime();
            // A show counts as over if it started today and its start plus duration minutes is
            // before the station's current time.
            if (start.toLocalDate().equals(now.toLocalDate()) && start.plusMinutes(first.getInt("duration")).isBefore(now)) over++;
        }
        assertTrue(over > 0);
    }
}
