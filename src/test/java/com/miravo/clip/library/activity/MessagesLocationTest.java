package com.miravo.clip.library.activity;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.miravo.audio.library.service.AudioPlayerService;
import com.miravo.clip.library.R;
import com.miravo.clip.library.fragment.AnnouncementFragment;
import com.miravo.clip.library.fragment.FeedFragment;
import com.miravo.clip.library.fragment.LocationFragment;
import com.miravo.clip.library.fragment.PortalFragment;
import com.miravo.clip.library.fragment.TalkBackFragment;
import com.miravo.clip.library.fragment.WebViewFragment;
import com.miravo.clip.library.view.MenuDrawerItem;
import com.miravo.library.LocalModel;
import com.miravo.stub.BackendServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Announcements, the poll page's in-app messages and commands, location, network loss, the developer MAMS URL and the external-behaviour page. */
@RunWith(RobolectricTestRunner.class)
public class MessagesLocationTest
{
    /** The device's geocoding service, which knows one place (Robolectric's ShadowGeocoder answers per Geocoder object, and LocationTask makes its own). */
    @Implements(Geocoder.class)
    public static class Places
    {
        /**
         * Static, because the shadow is a separate object for every Geocoder; null means no place
         * is known.
         */
        static Address place;

        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults)
        {
            // Near means within 0.1 degrees in both latitude and longitude: 38.58, -121.49 against
            // 38.5816, -121.4944 differ by 0.0016 and 0.0044, so the place is returned.
            boolean near = place != null && Math.abs(place.getLatitude() - latitude) < 0.1 && Math.abs(place.getLongitude() - longitude) < 0.1;
            // At most one result, whatever maxResults asks for.
            return near ? List.of(place) : List.of();
        }
    }

    App app;
    MainActivity main;
    /**
     * Null while no service runs; run() sets and clears it.
     */
    ServiceController<AudioPlayerService> service;
    /**
     * The application context, used for system services and broadcasts.
     */
    Context context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception
    {
        app = new App();
    }

    @After
    public void tearDown()
    {
        if (service != null) service.destroy();
        app.stop();
    }

    private Fragment screen()
    {
        // The page shown in frame_container; the tests use its type to tell which screen is up.
        return main.getSupportFragmentManager().findFragmentById(R.id.frame_container);
    }

    private int count(String request)
    {
        // Server threads append to the request log, so it is read under its lock; requests match
        // by prefix.
        synchronized (app.server.requests) { return (int)app.server.requests.stream().filter(r -> r.startsWith(request)).count(); }
    }

    private String last(String request)
    {
        // The reduce keeps the last matching request: for "a" over [a1, b, a2] it gives a2, and
        // null when none match.
        synchronized (app.server.requests) { return app.server.requests.stream().filter(r -> r.startsWith(request)).reduce(null, (a, b) -> b); }
    }

    private static <T> T find(View view, Class<T> type)
    {
        if (type.isInstance(view)) return type.cast(view);
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup)view).getChildCount(); i++)
        {
            T found = find(((ViewGroup)view).getChildAt(i), type);
            if (found != null) return found;
        }
        return null;
    }

    /** The shown view with the id or text, in a view tree. */
    private static View shown(View view, Object idOrText)
    {
        // An Integer id matches through getId's boxing and a String matches a TextView's exact
        // text; neither can equal the other type. The first shown match in pre-order wins.
        if (view.isShown() && (idOrText.equals(view.getId()) || view instanceof TextView && idOrText.equals(((TextView)view).getText().toString()))) return view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup)view).getChildCount(); i++)
        {
            View found = shown(((ViewGroup)view).getChildAt(i), idOrText);
            if (found != null) return found;
        }
        return null;
    }

    /** The texts of the dialog on screen (none if it is gone). */
    private List<String> dialog()
    {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Visible texts in tree order; a dismissed dialog counts as none, so the list is empty.
        return dialog != null && dialog.isShowing() ? App.texts(dialog.getWindow().getDecorView()) : List.of();
    }

    /** Taps the button of the dialog on screen. */
    private void answer(String button)
    {
        // Taps the shown view whose text is the label, then lets the app react for 300 ms.
        shown(ShadowDialog.getLatestDialog().getWindow().getDecorView(), button).performClick();
        App.settle(300);
    }

    /** Runs the looper while the drawer slides: Robolectric does not draw, so the drawer's scroller moves only when asked. */
    private void slide()
    {
        // Ten rounds of 60 ms of looper time, each followed by one scroll step of the drawer.
        for (int i = 0; i < 10; i++) { App.settle(60); ((DrawerLayout)main.findViewById(R.id.menu_drawer_layout)).computeScroll(); }
    }

    /** Opens the drawer with the action bar's home button and taps the item titled so. */
    private void menu(String title)
    {
        // The home button opens the drawer.
        shadowOf(main).clickMenuItem(android.R.id.home);
        slide();
        AdapterView<?> grid = find(main.getSupportFragmentManager().findFragmentById(R.id.frame_menu_drawer_container).getView(), AdapterView.class);
        int position = 0;
        while (!(grid.getItemAtPosition(position) instanceof MenuDrawerItem && title.equals(((MenuDrawerItem)grid.getItemAtPosition(position)).getTitle()))) position++;
        // The selection brings the row on screen so it has a child view. Children are counted from
        // the first visible row: position 12 with first visible 8 is child 4.
        grid.setSelection(position);
        App.settle(200);
        grid.performItemClick(grid.getChildAt(position - grid.getFirstVisiblePosition()), position, grid.getItemIdAtPosition(position));
        App.settle(700);
        // The item closes the drawer, which again moves only while slid.
        slide();
    }

    /** App.await, handing the services the app starts and stops to AudioPlayerService as the system would. */
    private boolean run(BooleanSupplier condition, long millis)
    {
        return App.await(() -> {
            ShadowApplication system = shadowOf(RuntimeEnvironment.getApplication());
            for (Intent intent; (intent = system.getNextStoppedService()) != null; service = null)
                if (service != null) service.destroy();
            for (Intent intent; (intent = system.getNextStartedService()) != null; )
                (service = service != null ? service.withIntent(intent) : Robolectric.buildService(AudioPlayerService.class, intent).create()).startCommand(0, 1);
            return condition.getAsBoolean();
        }, millis);
    }

    /** Launches the app and listens to the station from its feed: the poll page is loaded while it streams. */
    private WebView listen()
    {
        main = app.launch();
        // Every data source gets 60 s of media, so any stream URL prepares.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 100));
        run(() -> false, 1000);
        shown(screen().getView(), R.id.stream).performClick();
        assertTrue(run(() -> main.isServiceStreaming(), 10000));
        // The poll page's WebView is read from the fragment's field by reflection.
        WebView poll = ReflectionHelpers.getField(main.getSupportFragmentManager().findFragmentById(R.id.web_polling_fragment), "mWebView");
        // The poll URL must carry the station code, clip_id=0 and an app_key; String.valueOf
        // covers a web view that has not loaded yet.
        assertTrue(App.await(() -> String.valueOf(shadowOf(poll).getLastLoadedUrl()).startsWith(app.server.url() + "/mobile/stream/poll?station_code=KSEG&clip_id=0&app_key="), 5000));
        return poll;
    }

    /** The page in the web view follows a link. */
    private static boolean page(WebView web, String url)
    {
        // Calls the client's override directly, as a link followed by the page would; true means
        // the app took the link itself.
        boolean handled = shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, url);
        App.settle(500);
        return handled;
    }

    @Test
    public void announcementsShowOnceAndTheirIdsGoBack() throws Exception
    {
        // A mutable list: the second half adds to it before relaunching, and the server answers
        // from it.
        List<Object> announcements = new ArrayList<Object>(List.of(
            Map.of("message_type", "TEXT", "id", "7", "text", "The Eagle turns 40 this weekend!"),
            Map.of("message_type", "IMAGE", "id", "3", "url", app.server.url() + "/img/banner/birthday.png")));
        app.server.app.put("announcements", announcements);
        main = app.launch();
        // The text announcement comes as a dialog, the image announcement as AnnouncementFragment.
        assertTrue(App.await(() -> dialog().contains("The Eagle turns 40 this weekend!"), 5000));
        assertTrue(dialog().contains("Announcement"));
        assertTrue(screen() instanceof AnnouncementFragment);
        ImageView image = (ImageView)screen().getView().findViewById(R.id.splash_image);
        // Waits for the banner image to load from the server.
        assertTrue(App.await(() -> image.getDrawable() != null, 5000));
        answer(main.getString(R.string.action_ok));
        assertTrue(dialog().isEmpty());
        image.performClick();
        // Tapping the image leads on to the feed.
        assertTrue(App.await(() -> screen() instanceof FeedFragment, 3000));

        announcements.add(Map.of("message_type", "TEXT", "id", "8", "text", "Tickets on sale now"));
        // Destroying MainActivity and launching again stands for a later return to the app.
        app.main.pause().stop().destroy();   // the listener comes back later: the ids go back, only the newer one comes
        main = app.launch();
        // The ids of the text and image already shown (7 and 3) go back on the settings request.
        assertTrue(last("GET /mams/application?").contains("&last_message_id=7&last_image_id=3"));
        assertTrue(App.await(() -> dialog().contains("Tickets on sale now"), 5000));
        assertTrue(screen() instanceof FeedFragment);   // the image is not sent again
    }

    @Test
    public void pollPageShowsInAppMessages() throws Exception
    {
        WebView poll = listen();
        String message = "clip-api://display-in-app-message?message_id=m1&message_content=" + Uri.encode("Win tickets to the show")
            + "&link_url=" + Uri.encode("clip-api://open-feed/KNCI") + "&link_text=Enter&cancel_text=Later";
        assertTrue(page(poll, message));
        // The dialog reads the message, then the cancel label, then the link label.
        assertEquals(List.of("Win tickets to the show", "Later", "Enter"), dialog());
        Dialog shown = ShadowDialog.getLatestDialog();
        page(poll, message);   // the page repeats it while it is on screen
        // The repeated link shows no second dialog.
        assertSame(shown, ShadowDialog.getLatestDialog());
        answer("Enter");
        assertTrue(App.await(() -> count("POST /events/in_app_message_selected?") == 1, 5000));
        // Following the link opens the feed of station KNCI.
        assertTrue(App.await(() -> screen() instanceof FeedFragment && "KNCI".equals(LocalModel.getFeedStationCode()), 5000));

        page(poll, "clip-api://display-in-app-message?message_id=m2&message_content=Thanks&link_url=" + Uri.encode("https://www.kseg.example/win") + "&cancel_text=Later");
        // Without link_text, the link button reads OK.
        assertEquals(List.of("Thanks", "Later", main.getString(R.string.action_ok)), dialog());
        answer("Later");
        // Cancelling posts the cancelled event once.
        assertTrue(App.await(() -> count("POST /events/in_app_message_cancelled?") == 1, 5000));
        page(poll, "clip-api://display-in-app-message?message_id=m3&message_content=" + Uri.encode("Just so you know"));
        // Without a link, only the message and OK are shown.
        assertEquals(List.of("Just so you know", main.getString(R.string.action_ok)), dialog());
        page(poll, "clip-api://display-in-app-message?message_id=m4");   // nothing to say
        // A message with no content shows nothing, so the unanswered dialog of m3 is still the one
        // on screen.
        assertEquals(List.of("Just so you know", main.getString(R.string.action_ok)), dialog());
    }

    @Test
    public void pollPageCommandsExpireTheFeedOpenSitesAndRecord() throws Exception
    {
        WebView poll = listen();
        // The feed requests so far, so that a new one can be seen.
        int streams = count("GET /mobile/stream?station_code=KSEG&");
        page(poll, "clip-api://clipstream-expired?station_code=KSEG");
        assertTrue(App.await(() -> count("GET /mobile/stream?station_code=KSEG&") > streams, 5000));
        // The expiry also posts the impressions once.
        assertTrue(App.await(() -> count("POST /events/clip_stream_impressions?") == 1, 5000));   // the impressions so far go with it

        page(poll, "clip-api://open-external-site?title=Tickets&url=" + Uri.encode("https://www.kseg.example/tickets"));
        // The site opens in a WebViewFragment, whose arguments carry the URL and title.
        assertTrue(screen() instanceof WebViewFragment);
        assertEquals("https://www.kseg.example/tickets", screen().getArguments().getString("url"));
        assertEquals("Tickets", screen().getArguments().getString("title"));

        // The audio command opens TalkBackFragment; its arguments come as strings, with auto_start
        // set to "true".
        page(poll, "clip-api://media/audio?max_duration=20&url=" + Uri.encode(app.server.url() + "/upload/talkback"));
        assertTrue(App.await(() -> screen() instanceof TalkBackFragment, 3000));
        assertEquals(app.server.url() + "/upload/talkback", screen().getArguments().getString("url"));
        assertEquals("20", screen().getArguments().getString("max_duration"));
        assertEquals("true", screen().getArguments().getString("auto_start"));
    }

    /** The network comes and goes, and the system says so. */
    private void network(NetworkInfo network)
    {
        // A null network means offline.
        shadowOf((ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(network);
        // The same broadcast the system sends; EXTRA_NO_CONNECTIVITY is true only for a null
        // network.
        context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NETWORK_TYPE, ConnectivityManager.TYPE_WIFI)
            .putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, network == null));
        App.settle(500);
    }

    @Test
    public void networkLossWarnsAndItsReturnRetries() throws Exception
    {
        listen();
        // The online network is kept so it can be restored later.
        NetworkInfo online = ((ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        TextView play = (TextView)shown(screen().getView(), R.id.stream);
        // While streaming, the stream button shows the stop icon.
        assertTrue(run(() -> main.getString(R.string.icon_stop_big).equals(play.getText().toString()), 5000));
        network(null);
        assertEquals(main.getString(R.string.icon_play_big), play.getText().toString());   // the feed knows
        // The loss posts one app_error event, while the service keeps streaming.
        assertTrue(App.await(() -> count("POST /events/app_error?") == 1, 5000));
        assertTrue(main.isServiceStreaming());
        play.performClick();
        App.settle(300);
        // Pressing play while offline shows the connection-required dialog with Cancel and Network
        // Settings.
        assertEquals(List.of(main.getString(R.string.general_connection_required_title), main.getString(R.string.general_connection_error_network_message),
            main.getString(R.string.action_cancel), main.getString(R.string.action_network_settings)), dialog());
        answer(main.getString(R.string.action_network_settings));
        // Network Settings opens the system settings.
        assertEquals(Settings.ACTION_SETTINGS, shadowOf(main).getNextStartedActivity().getAction());

        // Counts taken before the network returns, so new requests can be seen.
        int settings = count("GET /mams/application?"), streams = count("GET /mobile/stream?station_code=KSEG&");
        network(online);
        // The network's return reloads both the settings and the feed.
        assertTrue(App.await(() -> count("GET /mams/application?") > settings && count("GET /mobile/stream?station_code=KSEG&") > streams, 8000));

        // With airplane mode on, losing the network is treated as airplane mode.
        Settings.Global.putInt(context.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 1);
        network(null);
        assertTrue(run(() -> !main.isServiceStreaming(), 5000));   // airplane mode ends the stream
        shown(screen().getView(), R.id.stream).performClick();
        App.settle(300);
        // The dialog now gives the airplane message and leads to the airplane settings.
        assertTrue(dialog().contains(main.getString(R.string.general_connection_error_airplane_message)));
        answer(main.getString(R.string.action_airplane_settings));
        assertEquals(Settings.ACTION_AIRPLANE_MODE_SETTINGS, shadowOf(main).getNextStartedActivity().getAction());
    }

    @Test
    public void externalBehaviourPageLoadsAndSetsDynamicClips() throws Exception
    {
        // The server's settings name the external-behaviour page, so launch() loads it.
        app.server.app.put("web_external_behavior_url", app.server.url() + "/external/behavior.html");
        main = app.launch();
        // This page lives in MainActivity's own WebView field.
        WebView page = ReflectionHelpers.getField(main, "mWebView");
        // The page URL carries the app key, the device id, a latitude and longitude of 0 here, and
        // the API version.
        assertEquals(app.server.url() + "/external/behavior.html?app_key=kseg-fm-android&device_id=" + LocalModel.getDeviceId_2()
            + "&latitude=0&longitude=0&api_version=3.6", shadowOf(page).getLastLoadedUrl());

        ListView playlist = (ListView)screen().getView().findViewById(R.id.playlist);
        // A playlist item's toString is the clip's JSON; the third row is used.
        JSONObject clip = new JSONObject(playlist.getItemAtPosition(2).toString());   // the page makes the feed's third song its own
        String title = clip.getString("clip-title");
        clip.put("clip-title", "Tonight: " + title + " live");
        // The page sends a JSON array of one clip as the chits parameter, and the app takes the
        // link itself.
        assertTrue(page(page, "clip-api://set-dynamic-clips?chits=" + Uri.encode("[" + clip + "]")));
        // The array is stored as exactly the JSON string that was sent.
        assertEquals("[" + clip + "]", LocalModel.getSharedPreference("LibraryActivity.DYNAMIC_CLIPS", null));
        // Looked up again, so the assertion reads the list now on screen.
        playlist = (ListView)screen().getView().findViewById(R.id.playlist);
        assertEquals("Tonight: " + title + " live", new JSONObject(playlist.getItemAtPosition(2).toString()).getString("clip-title"));
    }

    /** The rows of the location page. */
    private List<String> locations()
    {
        ListView list = (ListView)screen().getView().findViewById(R.id.locationlist);
        List<String> rows = new ArrayList<String>();
        // Only String rows are location rows; rows of other types are skipped.
        for (int i = 0; i < list.getCount(); i++) if (list.getItemAtPosition(i) instanceof String) rows.add((String)list.getItemAtPosition(i));
        return rows;
    }

    @Test
    @Config(shadows = Places.class)
    @SuppressWarnings("unchecked")
    public void automaticLocationIsResolvedToACityAndChoosingItReloadsTheSettings() throws Exception
    {
        // The one place the geocoder knows.
        Places.place = new Address(Locale.US);
        Places.place.setLatitude(38.5816);
        Places.place.setLongitude(-121.4944);
        Places.place.setAddressLine(0, "1315 10th St");
        Places.place.setAddressLine(1, "Sacramento, CA 95814");
        // A PORTAL app whose menu gains a Location page.
        app.server.app.put("app_type", "PORTAL");
        ((Map<String, Object>)app.server.app.get("clip_menu")).put("location",
            Map.of("name", "Location", "order", "4", "icon", "U+e62c", "type", "application_page", "resource_path", "page:location"));
        main = app.launch();
        // Back from the first screen leads to the portal.
        main.onBackPressed();
        assertTrue(App.await(() -> screen() instanceof PortalFragment, 5000));
        menu("Location");
        assertTrue(screen() instanceof LocationFragment);   // no position known yet
        // With no position yet, the only row is the disabled-services message formatted with
        // "Automatic".
        assertEquals(List.of(String.format(main.getString(R.string.location_services_disabled), "Automatic")), locations());
        assertTrue(dialog().contains(main.getString(R.string.location_unknown_title)));

        Location here = new Location(LocationManager.GPS_PROVIDER);   // the phone finds where it is
        // 38.58, -121.49 lies within 0.1 degrees of the place, so the geocoder answers it.
        here.setLatitude(38.58);
        here.setLongitude(-121.49);
        here.setTime(System.currentTimeMillis());
        shadowOf((LocationManager)context.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);
        assertTrue(App.await(() -> locations().equals(List.of("Automatic (Sacramento, CA)")), 5000));
        // Once the city is known, the unknown-location dialog is gone.
        assertTrue(dialog().isEmpty());

        int settings = count("GET /mams/application?");
        ListView list = (ListView)screen().getView().findViewById(R.id.locationlist);
        // Choosing the automatic row reloads the settings with the position.
        list.performItemClick(list.getChildAt(0), 0, list.getItemIdAtPosition(0));
        assertTrue(App.await(() -> count("GET /mams/application?") > settings, 5000));
        assertTrue(last("GET /mams/application?").contains("&latitude=38.58&longitude=-121.49"));
        App.settle(2000);
        assertTrue(screen() instanceof PortalFragment);
        // After the reload the app stays on the portal and keeps running.
        assertFalse(main.isFinishing());
    }

    /** The developer dialog of the drawer's "Developer Options" item, with the URL typed in and OK pressed. */
    private void enterMAMSURL(String url)
    {
        menu("Developer Options");
        AlertDialog edit = (AlertDialog)ShadowDialog.getLatestDialog();
        // The latest dialog is the MAMS URL editor, filled in with the URL now in use.
        assertEquals("MAMS URL", shadowOf(edit).getTitle().toString());
        EditText text = find(edit.getWindow().getDecorView(), EditText.class);
        assertEquals(app.server.url(), text.getText().toString());
        text.setText(url);
        // OK applies the URL.
        edit.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        App.settle(300);
    }

    @Test
    @SuppressWarnings({ "unchecked", "removal" })
    public void developerMAMSURLIsStoredAndTheAppRestartsThroughTheSplash() throws Exception
    {
        ((Map<String, Object>)app.server.station("KSEG").get("feed_menu")).put("debug",
            Map.of("name", "Developer Options", "order", "15", "icon", "U+e616", "type", "application_page", "resource_path", "page:debug"));
        main = app.launch();
        ShadowAlarmManager alarms = shadowOf((AlarmManager)context.getSystemService(Context.ALARM_SERVICE));
        // The same URL, so nothing is stored and no restart is scheduled.
        enterMAMSURL(app.server.url());   // unchanged: nothing happens
        App.settle(3000);
        assertFalse(main.isFinishing());
        assertNull(alarms.getNextScheduledAlarm());

        BackendServer staging = new BackendServer();
        // A second server on a free port; it is stopped in the finally block, while the app's own
        // server is stopped in tearDown.
        staging.start(0);
        try
        {
            // The trailing space is not kept: the stored URL checked below has none.
            enterMAMSURL(staging.url() + " ");
            assertTrue(main.isFinishing());
            // restart() ends the process with System.exit: refuse the exit (JDK 17 still lets a test set a SecurityManager) and look at what it left
            int[] exit = { -1 };
            System.setSecurityManager(new SecurityManager()
            {
                // Every other permission is allowed, so only the exit is refused.
                @Override public void checkPermission(java.security.Permission permission) {}
                // Records the status and throws, so the JVM keeps running.
                @Override public void checkExit(int status) { exit[0] = status; throw new SecurityException("exit " + status); }
            });
            // The SecurityException leaves settle early; the manager is removed in every case.
            try { App.settle(3000); } catch (SecurityException ex) {} finally { System.setSecurityManager(null); }
            assertEquals(0, exit[0]);
            assertEquals(staging.url(), LocalModel.getSharedPreference("LibraryActivity.MAMS_CUSTOM_URL", null));
            // Changing the server also clears the authentication token.
            assertNull(LocalModel.getSharedPreference("authentication_token", null));
            ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
            assertEquals(AlarmManager.RTC, alarm.type);
            // An RTC alarm set to go off within 5 s of now.
            assertTrue(Math.abs(alarm.triggerAtTime - System.currentTimeMillis()) < 5000);
            Intent splash = shadowOf(alarm.operation).getSavedIntent();
            assertTrue(shadowOf(alarm.operation).isActivityIntent());
            // The alarm's PendingIntent opens SplashActivity.
            assertEquals(SplashActivity.class.getName(), splash.getComponent().getClassName());

            // Starting the splash with that intent stands for the alarm going off.
            Robolectric.buildActivity(SplashActivity.class, splash).setup();   // the alarm goes off: the app starts on the new server
            // The restarted app asks the new server for its settings.
            assertTrue(App.await(() -> staging.requests.toString().contains("GET /mams/application?"), 10000));
        }
        finally
        {
            staging.stop();
        }
    }
}
