/*
 * Robolectric tests that drive MainActivity in a PORTAL app through the favourite-station flows:
 * the "My stations" list, station search, the stations grid, swipe-to-remove with its undo popup,
 * and the drawer's favourite items. setUp builds a fresh App and a simulated GPS fix for each
 * test, and tearDown stops it. portal() or launch must run before the other helpers, because it
 * sets main, which current(), search() and drawer() read. The screen is read back through items(),
 * names() and drawer(). favourites() and favour() call app.server over HTTP with the app's device
 * id, so each test can compare what the list shows with what the server holds.
 */
package com.miravo.clip.library.fragment;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.PopupWindow;
import android.widget.SearchView;

import com.miravo.clip.library.Ifragment.IMenuDrawerFragment;
import com.miravo.clip.library.R;
import com.miravo.clip.library.activity.App;
import com.miravo.clip.library.activity.MainActivity;
import com.miravo.library.LocalModel;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Favourite stations in a portal app: "My stations", station search, the stations grid, swipe-remove with undo, the drawer's favourite items. */
@RunWith(RobolectricTestRunner.class)
public class FavoritesTest
{
    App app;
    /**
     * Assigned only in portal(), so current(), search() and drawer() throw NullPointerException if
     * a test calls them before portal().
     */
    MainActivity main;

    @Before
    public void setUp() throws Exception
    {
        app = new App();
        // Set before launch so that the launched app takes the portal form, where back from the
        // first station leads to "My stations".
        app.server.app.put("app_type", "PORTAL");
        Location location = new Location("gps");   // the phone knows where it is: Sacramento
        location.setLatitude(38.58);
        location.setLongitude(-121.49);
        location.setTime(System.currentTimeMillis());
        // The stations grid in stationsGridAddsWhenSearchIsOff is checked "nearest first", and
        // this fix is the position it is ordered against.
        shadowOf((LocationManager)RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
    }

    @After
    public void tearDown()
    {
        // Runs after every test, including failed ones, so no test's App is left running into the
        // next.
        app.stop();
    }

    @Test
    public void favouriteStationsJob() throws Exception
    {
        AbsListView portal = portal();
        // With one favourite there are three "Add" rows. Favourites and "Add" rows fill four slots
        // between the search row and the clip row here: 1 + 3 now, 2 + 2 after KNCI is added.
        assertEquals(List.of("Search", "KSEG", "Add", "Add", "Add", "Clip"), items(portal));
        JSONObject nowPlaying = ((JSONObject)portal.getItemAtPosition(1)).getJSONObject("now_playing");
        // The expected texts come from the row's own now_playing JSON, so the check holds
        // whichever song the server is playing.
        assertEquals(List.of(nowPlaying.getString("clip-title"), nowPlaying.getString("clip-subtitle")), App.texts(row(portal, 1)));

        // Position 2 is the first "Add" row: it comes after the search row at 0 and KSEG at 1.
        click(portal, 2);   // "Add a station"
        assertTrue(App.await(() -> current() instanceof StationSearchFragment, 5000));
        AbsListView found = search("country");
        assertEquals(List.of("New Country 105.1", "Country", "KNCI"), App.texts(row(found, 0)));
        click(found, 0);
        // Awaits both the fragment switch and KNCI in the list, because the portal can return
        // before the added favourite has reached it.
        assertTrue(App.await(() -> current() instanceof PortalFragment && items(portal).contains("KNCI"), 10000));
        assertEquals(List.of("Search", "KSEG", "KNCI", "Add", "Add", "Clip"), items(portal));
        // Read back from the server, so this proves the add was stored and not only drawn.
        assertEquals(List.of("KSEG", "KNCI"), favourites());

        // Swiping KNCI away takes it out of the list at once, before any request leaves.
        swipe(portal, 2);
        assertEquals(List.of("Search", "KSEG", "Add", "Add", "Add", "Clip"), items(portal));
        assertEquals(List.of("Item deleted", "Undo"), App.texts(undoPopup().getContentView()));
        // No undo is clicked, so the DELETE is sent only after the undo window runs out; the test
        // waits up to 5 s for it.
        assertTrue(App.await(() -> app.server.requests.toString().contains("DELETE /mobile/favorites?station_code=KNCI"), 5000));   // the undo timed out
        App.settle(2000);
        // Checked again after the DELETE has landed, so the row must not come back when the list
        // refreshes.
        assertEquals(List.of("Search", "KSEG", "Add", "Add", "Add", "Clip"), items(portal));
        assertEquals(List.of("KSEG"), favourites());
    }

    @Test
    public void lockedStationStaysAndUndoBringsBack() throws Exception
    {
        // Added on the server before launch, so the portal loads two favourites from the start.
        favour("KZZO");
        AbsListView portal = portal();
        assertEquals(List.of("Search", "KSEG", "KZZO", "Add", "Add", "Clip"), items(portal));

        swipe(portal, 1);   // KSEG is locked
        App.settle(3000);
        assertEquals(List.of("Search", "KSEG", "KZZO", "Add", "Add", "Clip"), items(portal));
        // Null means no popup at all was created in this test, so a locked row gets no undo offer.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow());

        swipe(portal, 2);
        assertEquals(List.of("Search", "KSEG", "Add", "Add", "Add", "Clip"), items(portal));
        // Clicked while the popup is still up, inside the window in which the removal is pending.
        undoPopup().getContentView().findViewById(R.id.undo).performClick();
        assertEquals(List.of("Search", "KSEG", "KZZO", "Add", "Add", "Clip"), items(portal));
        App.settle(4000);
        // No DELETE of any kind was recorded, so undo cancelled the pending removal rather than
        // deleting and re-adding.
        assertFalse(app.server.requests.toString().contains("DELETE"));
        assertEquals(List.of("KSEG", "KZZO"), favourites());
        assertEquals(List.of("Search", "KSEG", "KZZO", "Add", "Add", "Clip"), items(portal));
    }

    @Test
    public void maximumReached() throws Exception
    {
        // With the maximum at 2, the server holds three favourites (KSEG, KZZO, KNCI). The list
        // shows only the first two and no "Add" rows.
        app.server.app.put("favorite_stations_max", "2");
        favour("KZZO");
        favour("KNCI");
        AbsListView portal = portal();
        // trimmed to the maximum, no "Add a station" left
        assertEquals(List.of("Search", "KSEG", "KZZO", "Clip"), items(portal));

        // a station that is not a favourite cannot be added from the drawer either
        openFromSearch("klos");
        // KLOS is not a favourite and the maximum is full, so its drawer offers no favorite_off
        // item to add it.
        assertFalse(drawer().contains("page:favorite_off"));
    }

    @Test
    public void searchMatchesNameCallSignAndFrequency() throws Exception
    {
        AbsListView portal = portal();
        // This button sits in the search row (position 0) and is a different way in from the "Add"
        // rows. Its results open a station instead of adding one.
        row(portal, 0).findViewById(R.id.search_all_stations).performClick();
        assertTrue(App.await(() -> current() instanceof StationSearchFragment, 5000));
        // The queries match by station name ("now"), call sign ("klos") and frequency ("105.1").
        // "rock" finds two stations, and "" finds all four.
        assertEquals(List.of("Now 100.5"), names(search("now")));
        assertEquals(List.of("95.5 KLOS"), names(search("klos")));
        assertEquals(List.of("New Country 105.1"), names(search("105.1")));
        assertEquals(List.of("96.9 The Eagle", "95.5 KLOS"), names(search("rock")));
        assertEquals(List.of(), names(search("jazz")));
        assertEquals(4, names(search("")).size());

        // searching from "search all stations" opens the station instead of adding it
        click(search("105.1"), 0);
        assertTrue(App.await(() -> current() instanceof FeedFragment, 10000));
        assertEquals("KNCI", LocalModel.getFeedStationCode());
        // Opening the station from this search made no favourites POST, so nothing was added.
        assertFalse(app.server.requests.toString().contains("POST /mobile/favorites"));
    }

    @Test
    public void stationsGridAddsWhenSearchIsOff() throws Exception
    {
        // With search off, the search row disappears and every row moves up by one, so the first
        // "Add" row is now position 1.
        app.server.app.put("search_enabled", "false");
        AbsListView portal = portal();
        assertEquals(List.of("KSEG", "Add", "Add", "Add", "Clip"), items(portal));

        click(portal, 1);   // "Add a station"
        assertTrue(App.await(() -> current() instanceof StationFragment, 5000));
        AbsListView grid = (AbsListView)current().getView().findViewById(R.id.station_grid);
        // The grid fills asynchronously, so the test waits until all four stations are in.
        assertTrue(App.await(() -> grid.getCount() == 4, 5000));   // nearest first
        // The grid rows identify their station through the content description, not through a
        // text.
        assertEquals("Now 100.5", row(grid, 1).getContentDescription());
        click(grid, 1);
        assertTrue(App.await(() -> current() instanceof PortalFragment && items(portal).contains("KZZO"), 10000));
        assertEquals(List.of("KSEG", "KZZO", "Add", "Add", "Clip"), items(portal));
        assertEquals(List.of("KSEG", "KZZO"), favourites());
    }

    @Test
    public void drawerAddsAndRemovesTheCurrentStation() throws Exception
    {
        portal();
        openFromSearch("now");
        // Before anything is added, the current station's drawer shows only the "add" form of the
        // favourite item.
        assertTrue(drawer().contains("page:favorite_off"));
        assertFalse(drawer().contains("page:favorite_on"));
        main.onMenuItemSelected(drawer().indexOf("page:favorite_off"));
        // Success is polled on LocalModel's favourite list, which changes only after the server
        // answers.
        assertTrue(App.await(() -> String.valueOf(LocalModel.getFavoriteStations()).contains("KZZO"), 10000));
        assertEquals(List.of("KSEG", "KZZO"), favourites());

        // The drawer rebuilds asynchronously, so the test waits for the item to turn to its "on"
        // form before using its index.
        assertTrue(App.await(() -> drawer().contains("page:favorite_on") && !drawer().contains("page:favorite_off"), 5000));
        main.onMenuItemSelected(drawer().indexOf("page:favorite_on"));
        assertTrue(App.await(() -> !String.valueOf(LocalModel.getFavoriteStations()).contains("KZZO"), 10000));
        assertEquals(List.of("KSEG"), favourites());
    }

    // -- the listener's hands

    /** Launches the portal app; it opens the initial station, and back leads to "My stations". */
    private AbsListView portal()
    {
        main = app.launch();
        main.onBackPressed();
        // Launch opens the initial station's feed, and back goes to the portal. The 15 s allow for
        // KSEG's favourite to load.
        assertTrue(App.await(() -> current() instanceof PortalFragment && items(portalList()).contains("KSEG"), 15000));
        // Lets work still queued after the first appearance of KSEG run, so later row reads see a
        // settled list.
        App.settle(1000);
        return portalList();
    }

    private AbsListView portalList()
    {
        // Reads the list from whichever fragment is current, so it is meaningful only while the
        // portal is showing.
        return (AbsListView)current().getView().findViewById(R.id.portallist);
    }

    private Fragment current()
    {
        // frame_container holds the screen's fragment, and the drawer lives in its own container
        // (see drawer()).
        return main.getSupportFragmentManager().findFragmentById(R.id.frame_container);
    }

    /** The portal's rows: a favourite by its code, the others by kind. */
    private static List<String> items(AbsListView list)
    {
        List<String> items = new ArrayList<String>();
        for (int i = 0; i < list.getCount(); i++)
        {
            // optString returns "" when there is no station_code, so only favourite rows give a
            // code.
            String code = ((JSONObject)list.getItemAtPosition(i)).optString("station_code");
            // Rows without a code are named by their item's class, with "Portal", "Station" and
            // "JSONObject" removed from its simple name.
            items.add(!code.isEmpty() ? code : list.getItemAtPosition(i).getClass().getSimpleName().replaceAll("Portal|Station|JSONObject", ""));
        }
        return items;
    }

    private static View row(AbsListView list, int position)
    {
        // Measures and lays out the list at its current size, so the child views exist as they
        // would on screen. A position outside the visible range gives null.
        list.measure(View.MeasureSpec.makeMeasureSpec(list.getWidth(), View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(list.getHeight(), View.MeasureSpec.EXACTLY));
        list.layout(list.getLeft(), list.getTop(), list.getRight(), list.getBottom());   // the rows as the next frame would lay them out
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    private static void click(AbsListView list, int position)
    {
        // The position is also passed as the row id.
        list.performItemClick(row(list, position), position, position);
    }

    /** Swipes the row towards the start of the line, as a finger would, in 200 ms; returns once the row is gone or back. */
    private static void swipe(AbsListView list, int position)
    {
        View row = row(list, position);
        // The touch runs along the row's vertical middle and starts at 90% of the list's width.
        float y = row.getTop() + row.getHeight() / 2f, width = list.getWidth();
        long down = SystemClock.uptimeMillis();
        // Eleven events, 20 ms apart: DOWN at 0.9 w, then MOVEs 0.08 w further left each time,
        // reaching 0.1 w at i = 10 (0.9 − 0.8). That is 200 ms in all.
        for (int i = 0; i <= 10; i++)
        {
            list.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE, width * (0.9f - 0.08f * i), y, 0));
            // idleFor advances the clock and runs the main looper, so each move is handled before
            // the next one is sent.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
        // Lifts at 0.1 w, where the last move ended, so the gesture has no extra jump.
        list.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, width * 0.1f, y, 0));
        // Leaves 600 ms for the row to animate either out or back into place before the caller
        // looks.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
    }

    private static PopupWindow undoPopup()
    {
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        // Fails the test if the popup has already closed. If no popup was ever created, popup is
        // null and this throws instead.
        assertTrue(popup.isShowing());
        return popup;
    }

    /** Types into the action bar's search field; returns the station list. */
    private AbsListView search(String text)
    {
        // false only sets the text without submitting, so results come from filtering as the user
        // types. The settle gives the filter time to run.
        App.find(main.getWindow().getDecorView(), SearchView.class).setQuery(text, false);
        App.settle(300);
        return (AbsListView)current().getView().findViewById(R.id.stationlist);
    }

    private static List<String> names(AbsListView stations) throws Exception
    {
        List<String> names = new ArrayList<String>();
        // The items of this list are JSON strings rather than the JSONObjects the portal list
        // holds, so each one is parsed before its name is read.
        for (int i = 0; i < stations.getCount(); i++) names.add(new JSONObject((String)stations.getItemAtPosition(i)).getString("name"));
        return names;
    }

    /** From "My stations": search all stations and open the first found; returns once its drawer menu is set. */
    private void openFromSearch(String text)
    {
        row(portalList(), 0).findViewById(R.id.search_all_stations).performClick();
        assertTrue(App.await(() -> current() instanceof StationSearchFragment, 5000));
        click(search(text), 0);
        // on_air_schedule in the drawer shows that the station's own menu has replaced the
        // previous one. Drawer checks made after this see that menu.
        assertTrue(App.await(() -> current() instanceof FeedFragment && drawer().contains("page:on_air_schedule"), 15000));   // the station's menu
    }

    /** The resource paths of the drawer's items, in order. */
    private List<String> drawer()
    {
        IMenuDrawerFragment drawer = (IMenuDrawerFragment)main.getSupportFragmentManager().findFragmentById(R.id.frame_menu_drawer_container);
        List<String> paths = new ArrayList<String>();
        // Asks for item after item until getMenuDrawerItem throws past the end. Any
        // RuntimeException ends the list there.
        try { while (true) paths.add(drawer.getMenuDrawerItem(paths.size()).getResourcePath()); }
        catch (RuntimeException end) { }
        return paths;
    }


    // -- the stand-in, as another of the listener's devices would see it

    /** The codes of the device's favourites at the stand-in. */
    private List<String> favourites() throws Exception
    {
        // Uses the same device id the app sends, so the result is this device's favourites on the
        // server.
        try (InputStream in = new URL(app.server.url() + "/mobile/favorites?app_key=a&device_id=" + LocalModel.getDeviceId_2()).openStream())
        {
            // The "\\A" delimiter makes the whole body one token. An empty body would make next()
            // throw NoSuchElementException.
            JSONArray stations = new JSONArray(new Scanner(in, "UTF-8").useDelimiter("\\A").next());
            List<String> codes = new ArrayList<String>();
            for (int i = 0; i < stations.length(); i++) codes.add(stations.getJSONObject(i).getString("station_code"));
            return codes;
        }
    }

    private void favour(String code) throws Exception
    {
        HttpURLConnection connection = (HttpURLConnection)new URL(app.server.url() + "/mobile/favorites?station_code=" + code + "&app_key=a&device_id=" + LocalModel.getDeviceId_2()).openConnection();
        connection.setRequestMethod("POST");
        // getResponseCode is what sends the POST. The station code goes in the query, and there is
        // no body.
        assertEquals(200, connection.getResponseCode());
    }
}
