/*
 * Robolectric tests drive the main activity through its menu drawer, its in-app web pages, a deep
 * link and search. Each step checks which fragment fills the main frame or which intent was
 * started. Each test gets a fresh App in setUp, which launches the MainActivity, and stops it in
 * tearDown. The helpers build on each other: menu opens the drawer with the home button, waits for
 * the tile, taps it and runs slide, while page feeds a URL to the current web view's client.
 * Almost every step is followed by App.settle or App.await before anything is asserted.
 */
package com.miravo.clip.library.activity;

import android.app.SearchManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.SearchView;
import android.widget.TextView;

import com.miravo.clip.library.R;
import com.miravo.clip.library.fragment.CatalogFragment;
import com.miravo.clip.library.fragment.ClipListFragment;
import com.miravo.clip.library.fragment.FeedFragment;
import com.miravo.clip.library.fragment.WebViewFragment;
import com.miravo.clip.library.view.MenuDrawerItem;
import com.miravo.library.LocalModel;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class NavigationTest
{
    /**
     * A fresh App per test; its server field gives the base URL and the request log that the tests
     * check.
     */
    App app;
    MainActivity main;

    @Before
    public void setUp() throws Exception
    {
        app = new App();
        main = app.launch();
    }

    @After
    public void tearDown()
    {
        app.stop();
    }

    /**
     * The fragment now in the main content frame; findFragmentById gives null when the frame holds
     * none.
     */
    private Fragment screen()
    {
        return main.getSupportFragmentManager().findFragmentById(R.id.frame_container);
    }

    /**
     * The first AdapterView in the drawer fragment's view, which is the tile grid; it throws a
     * NullPointerException if the drawer fragment is absent.
     */
    private AdapterView<?> grid()
    {
        return App.find(main.getSupportFragmentManager().findFragmentById(R.id.frame_menu_drawer_container).getView(), AdapterView.class);
    }


    /** Runs the looper while the drawer slides: Robolectric does not draw, so the drawer's scroller moves only when asked. */
    private void slide()
    {
        // computeScroll is called by hand after each pause because nothing draws the layout, and
        // ten rounds let the slide finish before isDrawerOpen is read.
        for (int i = 0; i < 10; i++)
        {
            App.settle(60);
            ((DrawerLayout)main.findViewById(R.id.menu_drawer_layout)).computeScroll();
        }
    }

    /** The screen covers what lies beneath it: the root of its layout (in the fragment's wrapper) is opaque. */
    private static void covers(Fragment fragment)
    {
        // A fragment's getView is the wrapper, so child 0 is the root of the layout; the
        // fragment's toString names the screen that failed.
        assertTrue(fragment.toString(), ((ViewGroup)fragment.getView()).getChildAt(0).isOpaque());
    }

    /** Opens the drawer with the action bar's home button. */
    private void openDrawer()
    {
        // The home id goes through the options-menu path, as a tap on the home button would; the
        // drawer reports open only after slide.
        shadowOf(main).clickMenuItem(android.R.id.home);
        slide();
        assertTrue(main.isDrawerOpen());
    }

    /** The position of the tile titled so, or -1. */
    private static int position(AdapterView<?> grid, String title)
    {
        // Rows whose item is not a MenuDrawerItem are skipped, not cast; if two titles repeat, the
        // first match wins.
        for (int position = 0; position < grid.getCount(); position++)
        {
            if (grid.getItemAtPosition(position) instanceof MenuDrawerItem && title.equals(((MenuDrawerItem)grid.getItemAtPosition(position)).getTitle())) return position;
        }
        return -1;
    }

    /** Opens the drawer and taps the tile titled so. */
    private void menu(String title)
    {
        openDrawer();
        // The tiles may fill in after the drawer opens, so this waits up to 5 s; the title is the
        // failure message.
        assertTrue(title, App.await(() -> position(grid(), title) >= 0, 5000));
        AdapterView<?> grid = grid();
        int position = position(grid, title);
        // setSelection brings the tile into view so it has a child view; AdapterView children
        // cover only visible rows, so tile 12 with first visible 8 is child 4.
        grid.setSelection(position);
        App.settle(200);
        grid.performItemClick(grid.getChildAt(position - grid.getFirstVisiblePosition()), position, grid.getItemIdAtPosition(position));
        // The pause and slide let the drawer close after the tap, before the caller reads
        // screen().
        App.settle(700);
        slide();
    }

    private WebView webView()
    {
        // Only valid while the current screen's layout has R.id.webview; otherwise findViewById
        // gives null.
        return (WebView)screen().getView().findViewById(R.id.webview);
    }

    /** The page in the current screen's web view follows a link. */
    private void page(String url)
    {
        shadowOf(webView()).getWebViewClient().shouldOverrideUrlLoading(webView(), url);
        App.settle(500);
    }

    private void back()
    {
        // Goes through onBackPressed so the activity's own back handling runs: closing the drawer,
        // popping screens, or finishing.
        main.onBackPressed();
        App.settle(500);
    }

    /** Installs an app taking the intents of the filter (the app starts some intents only when an app takes them). */
    private void install(String name, IntentFilter filter)
    {
        // Implicit startActivity intents match only filters with CATEGORY_DEFAULT, so it is added
        // to every filter.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // The names are built from name; "browser" gives package com.example.browser and class
        // com.example.browser.Main.
        ComponentName activity = new ComponentName("com.example." + name, "com.example." + name + ".Main");
        // addActivityIfNotPresent keeps a second install under the same name from adding the
        // activity twice.
        shadowOf(main.getPackageManager()).addActivityIfNotPresent(activity);
        shadowOf(main.getPackageManager()).addIntentFilterForActivity(activity, filter);
    }

    private void installBrowser()
    {
        IntentFilter browser = new IntentFilter(Intent.ACTION_VIEW);
        // Only VIEW intents with https data resolve to this browser.
        browser.addDataScheme("https");
        install("browser", browser);
    }

    @Test
    public void drawerListsTheStationMenuOpensAPageAndBackWalksOut()
    {
        openDrawer();
        List<String> titles = new ArrayList<String>(), icons = new ArrayList<String>(), expected = new ArrayList<String>();
        for (int i = 0; i < grid().getCount(); i++)
        {
            MenuDrawerItem item = (MenuDrawerItem)grid().getItemAtPosition(i);
            // Null rows and rows with empty titles are dropped, so only titled tiles are compared.
            if (item != null && item.getTitle().length() > 0) { titles.add(item.getTitle()); icons.add(item.getIcon()); }
        }
        assertEquals(Arrays.asList("On Air", "Podcasts", "Artists", "Talk Back", "Alarm Clock", "My Bookmarks", "Eagle News", "Email the Studio",
            "Website", "Privacy Policy", "Call the Studio", "Text the Studio", "Concerts"), titles);
        // Icons are compared as resolved strings in title order, so these thirteen ids pair one to
        // one with the thirteen titles.
        for (int icon : new int[] { R.string.icon_calendar, R.string.icon_shows, R.string.icon_artist_feed, R.string.icon_microphone, R.string.icon_alarm,
            R.string.icon_bookmark_2, R.string.icon_rss, R.string.icon_email, R.string.icon_world, R.string.icon_privacy, R.string.icon_phone,
            R.string.icon_text, R.string.icon_contest }) expected.add(main.getString(icon));
        assertEquals(expected, icons);
        // The drawer panel must be opaque so the feed beneath does not show through it.
        covers(main.getSupportFragmentManager().findFragmentById(R.id.frame_menu_drawer_container));
        TextView facebook = (TextView)main.findViewById(R.id.facebook_icon);
        assertEquals(View.VISIBLE, facebook.getVisibility());
        assertEquals(main.getString(R.string.icon_facebook), facebook.getText().toString());
        // This first back only closes the drawer; the feed stays as the screen.
        back();
        slide();
        assertFalse(main.isDrawerOpen());
        assertTrue(screen() instanceof FeedFragment);

        menu("Privacy Policy");
        assertFalse(main.isDrawerOpen());
        assertTrue(screen() instanceof WebViewFragment);
        covers(screen());
        assertEquals(app.server.url() + "/privacy_policy.html", shadowOf(webView()).getLastLoadedUrl());
        // An open-feed link for another station must switch to the feed and request that station's
        // stream.
        page("clip-api://open-feed/KNCI");
        assertTrue(App.await(() -> screen() instanceof FeedFragment && app.server.requests.toString().contains("GET /mobile/stream?station_code=KNCI&"), 10000));

        back();
        assertTrue(screen() instanceof WebViewFragment);
        back();
        assertTrue(screen() instanceof FeedFragment);
        // Walking back out of the KNCI feed restores the initial station code.
        assertEquals("KSEG", LocalModel.getFeedStationCode());
        assertFalse(main.isFinishing());
        // Back finishes the activity only from the root feed.
        back();
        assertTrue(main.isFinishing());
    }

    @Test
    public void eachItemTypeDoesWhatItSays() throws Exception
    {
        openDrawer();
        // The drawer's icon opens its page inside the app, not in an outside browser.
        main.findViewById(R.id.facebook_icon).performClick();
        slide();
        assertTrue(screen() instanceof WebViewFragment);
        assertEquals("https://www.facebook.example/ksegfm", shadowOf(webView()).getLastLoadedUrl());
        List<Boolean> allowed = new ArrayList<Boolean>();
        // The callback records each allow value it gets, so the list shows whether and how the
        // prompt was answered.
        shadowOf(webView()).getWebChromeClient().onGeolocationPermissionsShowPrompt("https://www.facebook.example", (origin, allow, retain) -> allowed.add(allow));
        App.settle(200);
        assertTrue(allowed.isEmpty());   // the site gets the location only once the user allows it
        // Tapping the dialog's action_title grants the request, so exactly one true is recorded.
        ShadowDialog.getLatestDialog().findViewById(R.id.action_title).performClick();
        assertEquals(Arrays.asList(true), allowed);
        back();
        menu("Concerts");
        assertTrue(screen() instanceof WebViewFragment);
        assertEquals("https://www.kseg.example/concerts", shadowOf(webView()).getLastLoadedUrl());
        back();

        // Mail and dial intents are checked with no handler installed; the SMS and website intents
        // get an installed app first, per install.
        menu("Email the Studio");
        Intent mail = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals(Arrays.asList("studio@kseg.example"), Arrays.asList(mail.getStringArrayExtra(Intent.EXTRA_EMAIL)));
        menu("Call the Studio");
        Intent dial = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:9165550969", dial.getDataString());
        IntentFilter messages = new IntentFilter(Intent.ACTION_VIEW);
        messages.addDataType("vnd.android-dir/mms-sms");
        install("messages", messages);
        menu("Text the Studio");
        Intent sms = shadowOf(main).getNextStartedActivity();
        assertEquals("vnd.android-dir/mms-sms", sms.getType());
        assertEquals("96969", sms.getStringExtra("address"));
        // Website opens outside the app, so the feed stays the screen.
        installBrowser();
        menu("Website");
        assertEquals("https://www.kseg.example", shadowOf(main).getNextStartedActivity().getDataString());
        assertTrue(screen() instanceof FeedFragment);
    }

    @Test
    public void deepLinkOpensTheClipListWhichTheSearchFilters() throws Exception
    {
        // Saves clip 101 with entourage ids 102 and 103 on the test server before the link is
        // opened; the server must answer 200.
        HttpURLConnection save = (HttpURLConnection)new URL(app.server.url() + "/mobile/clips/101/materialize?entourage_ids=102,103&device_id=" + LocalModel.getDeviceId_2()).openConnection();
        save.setRequestMethod("POST");
        assertEquals(200, save.getResponseCode());

        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.kseg.example/clip_list"));
        // The manifest must route this web link to MainActivity; the intent is then delivered with
        // app.main.newIntent.
        assertEquals(MainActivity.class.getName(), main.getPackageManager().resolveActivity(link, 0).activityInfo.name);
        app.main.newIntent(link);
        // Waits up to 10 s for the clip list to show nine texts.
        assertTrue(App.await(() -> screen() instanceof ClipListFragment && App.texts(screen().getView()).size() == 9, 10000));
        ((SearchView)main.findViewById(R.id.action_search)).setQuery("delta", false);
        App.settle(500);
        assertEquals(Arrays.asList("Copper Sky", "The Delta Kings", "96.9 The Eagle", "Harbor Lights", "The Delta Kings", "96.9 The Eagle"), App.texts(screen().getView()));
        // A SEARCH intent with a QUERY extra filters the same list, and the result no longer
        // follows the earlier query.
        app.main.newIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "highway"));
        App.settle(500);
        assertEquals(Arrays.asList("Highway Ghost", "Sundown Avenue", "96.9 The Eagle"), App.texts(screen().getView()));
        back();
        assertTrue(screen() instanceof FeedFragment);
    }

    @Test
    public void pageLinksOpenArtistMusicAndOutsideSites()
    {
        menu("Privacy Policy");
        // An artist link opens the catalog and requests it with the artist code as station_code.
        page("clip-api://open-artist-music-screen/ARTIST-THE-DELTA-KINGS");
        assertTrue(App.await(() -> screen() instanceof CatalogFragment, 5000));
        assertTrue(app.server.requests.toString().contains("GET /mobile/catalog?station_code=ARTIST-THE-DELTA-KINGS&"));
        back();
        installBrowser();
        // Uri.encode keeps the inner URL's colon and slashes in one query value; with browser=yes
        // the decoded URL goes to the installed browser and the web view stays the screen.
        page("clip-api://open-external-site?browser=yes&url=" + Uri.encode("https://www.kseg.example/tickets"));
        assertEquals("https://www.kseg.example/tickets", shadowOf(main).getNextStartedActivity().getDataString());
        assertTrue(screen() instanceof WebViewFragment);
    }
}
