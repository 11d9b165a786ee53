/*
 * Robolectric tests for the podcast and RSS screens, reached through the navigation drawer or a
 * custom URL and served by App's local server. setUp makes every media source a 60 s episode that
 * reports buffering progress once a second, and it stores each new MediaPlayer in player so the
 * tests can inspect playback. The local await wraps App.await and passes the service intents the
 * app starts and stops to a ServiceController for AudioPlayerService, because Robolectric does not
 * run services by itself. The tests use tap, menu and touch to select rows by their text, open
 * drawer items and send gestures to the seek bar.
 */
package com.miravo.clip.library.fragment;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.miravo.audio.library.service.AudioPlayerService;
import com.miravo.clip.library.R;
import com.miravo.clip.library.activity.App;
import com.miravo.clip.library.activity.MainActivity;
import com.miravo.clip.library.utility.StationFeedStartSource;
import com.miravo.clip.library.view.MenuDrawerItem;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.util.ReflectionHelpers;

import java.io.InputStream;
import java.net.URL;
import java.util.Scanner;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PodcastRssTest
{
    App app;
    MainActivity main;
    ServiceController<AudioPlayerService> service;
    MediaPlayer player;

    @Before
    public void setUp() throws Exception
    {
        app = new App();
        // The stand-in's episodes are 60 s of MPEG audio; while it plays, the player reports its buffering every second.
        MediaInfo episode = new MediaInfo(60000, 300);
        for (int at = 0; at < 60000; at += 1000)
        {
            // The buffered percentage rises from 10 at 0 s to 69 at 59 s.
            final int percent = 10 + at / 1000;
            // Reads the player's private listener field by reflection and calls it directly with
            // the percentage captured for that offset.
            episode.scheduleEventAtOffset(at, (mp, shadow) -> ((MediaPlayer.OnBufferingUpdateListener)ReflectionHelpers.getField(mp, "mOnBufferingUpdateListener")).onBufferingUpdate(mp, percent));
        }
        // Every data source gets this same episode, so any stream URL plays.
        ShadowMediaPlayer.setMediaInfoProvider(source -> episode);
        // Always holds the most recently created player, which is why a later test compares
        // against a saved reference.
        ShadowMediaPlayer.setCreateListener((mp, shadow) -> player = mp);
    }

    @After
    public void tearDown()
    {
        app.stop();
    }

    /** App.await, handing the services the app starts and stops to AudioPlayerService as the system would. */
    private boolean await(BooleanSupplier condition, long millis)
    {
        return App.await(() -> {
            ShadowApplication system = shadowOf(RuntimeEnvironment.getApplication());
            // Each stopped-service intent destroys the current controller; the loop's update step
            // then clears service so the next start builds a new one.
            for (Intent intent; (intent = system.getNextStoppedService()) != null; service = null)
                if (service != null) service.destroy();
            for (Intent intent; (intent = system.getNextStartedService()) != null; )
                (service = service != null ? service.withIntent(intent) : Robolectric.buildService(AudioPlayerService.class, intent).create()).startCommand(0, 1);
            return condition.getAsBoolean();
        }, millis);
    }

    private Fragment screen()
    {
        return main.getSupportFragmentManager().findFragmentById(R.id.frame_container);
    }

    /** The rows of the current screen's list (without its footer). */
    private ListView list()
    {
        return App.find(screen().getView(), ListView.class);
    }

    private int rows()
    {
        // Adapter count minus the footer, so a list holding only a footer has 0 rows.
        return list().getCount() - list().getFooterViewsCount();
    }

    /** Taps the list row showing the text (in any case). */
    private static View tap(AdapterView<?> list, String text)
    {
        // Only rows that are currently laid out are searched; adding the first visible position
        // turns a child index into an adapter position.
        for (int position = 0; position < list.getChildCount(); position++)
        {
            View row = list.getChildAt(position);
            if (App.texts(row).stream().anyMatch(text::equalsIgnoreCase))
            {
                list.performItemClick(row, list.getFirstVisiblePosition() + position, list.getItemIdAtPosition(list.getFirstVisiblePosition() + position));
                return row;
            }
        }
        // The failure lists every text in the list so the missing row is easy to see.
        throw new AssertionError(text + " not in " + App.texts(list));
    }

    /** Opens the navigation drawer's item with the title. */
    private void menu(String title)
    {
        AdapterView<?> drawer = App.find(main.getSupportFragmentManager().findFragmentById(R.id.frame_menu_drawer_container).getView(), AdapterView.class);
        for (int position = 0; position < drawer.getCount(); position++)
        {
            Object item = drawer.getItemAtPosition(position);
            // Selecting scrolls the matching item into view so that tap can find its row among the
            // laid-out children; if several items match, the last one wins.
            if (item instanceof MenuDrawerItem && title.equals(((MenuDrawerItem)item).getTitle())) drawer.setSelection(position);
        }
        App.settle(200);
        tap(drawer, title);
    }

    private static void touch(View view, int action, float x, long down)
    {
        // The touch lands at the view's vertical centre; each event in a gesture shares the same
        // down time, as a real gesture would.
        view.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x, view.getHeight() / 2f, 0));
    }

    /** From the station's podcasts menu to the detail of the show's latest episode; returns its title. */
    private String openLatestEpisode(String show)
    {
        menu("Podcasts");
        assertTrue(await(() -> screen() instanceof PodcastCategoryFragment, 5000));
        tap(list(), show);
        // Waits until the feed shows its five episodes before reading a row.
        assertTrue(await(() -> screen() instanceof PodcastFeedFragment && rows() == 5, 10000));
        App.settle(300);
        // The second text of the first row is the episode title, for example "Morning Drive - …".
        String episode = App.texts(list().getChildAt(0)).get(1);
        tap(list(), episode);
        assertTrue(await(() -> screen() instanceof PodcastDetailFragment, 5000));
        return episode;
    }

    @Test
    public void podcastEpisodePlaysWithProgressPauseResumeAndSeek()
    {
        main = app.launch();
        String episode = openLatestEpisode("Morning Drive");
        assertTrue(episode.startsWith("Morning Drive - "));
        TextView play = (TextView)screen().getView().findViewById(R.id.stream);
        play.performClick();
        View bar = main.findViewById(R.id.podcast_fragment);
        TextView position = (TextView)bar.findViewById(R.id.podcast_position_text);
        // Waits until the player bar is visible and playing and shows between 0:02 and 0:09, which
        // proves that progress is updating.
        assertTrue(await(() -> bar.getVisibility() == View.VISIBLE && player.isPlaying() && position.getText().toString().matches("0:0[2-9]"), 10000));
        assertTrue(app.server.requests.toString(), app.server.requests.toString().contains("GET /stream/kseg-morning-drive-"));
        assertEquals(main.getString(R.string.icon_pause), play.getText().toString());

        SeekBar seek = (SeekBar)bar.findViewById(R.id.podcast_seek_bar);
        long down = SystemClock.uptimeMillis();
        // A tap on the seek bar without a drag toggles pause, as the assertions that follow check.
        touch(seek, MotionEvent.ACTION_DOWN, 10, down);
        touch(seek, MotionEvent.ACTION_UP, 10, down);
        assertTrue(await(() -> !player.isPlaying() && main.getString(R.string.icon_play).equals(play.getText().toString()), 5000));
        int paused = player.getCurrentPosition();
        App.settle(1000);
        // An unchanged position after 1 s confirms that the player is really paused and not just
        // showing the icon.
        assertEquals(paused, player.getCurrentPosition());
        touch(seek, MotionEvent.ACTION_DOWN, 10, down = SystemClock.uptimeMillis());
        touch(seek, MotionEvent.ACTION_UP, 10, down);
        assertTrue(await(() -> player.isPlaying() && main.getString(R.string.icon_pause).equals(play.getText().toString()), 5000));

        // A drag from a quarter to three quarters of the width seeks to about 45 s of the 60 s
        // episode, which is why the check expects at least 40000 ms and a "0:4" display.
        touch(seek, MotionEvent.ACTION_DOWN, seek.getWidth() / 4f, down = SystemClock.uptimeMillis());
        touch(seek, MotionEvent.ACTION_MOVE, seek.getWidth() * 3 / 4f, down);
        touch(seek, MotionEvent.ACTION_UP, seek.getWidth() * 3 / 4f, down);
        assertTrue(await(() -> player.getCurrentPosition() >= 40000 && position.getText().toString().startsWith("0:4"), 5000));
    }

    @Test
    public void stoppedEpisodeResumesWhereItStopped()
    {
        main = app.launch();
        String episode = openLatestEpisode("Eagle Rock Block");
        screen().getView().findViewById(R.id.stream).performClick();
        TextView position = (TextView)main.findViewById(R.id.podcast_position_text);
        // Plays until at least 0:12, so the stop point tested below is past 12 s.
        assertTrue(await(() -> position.getText().toString().matches("0:1[2-9]"), 15000));
        main.onBackPressed();
        assertTrue(await(() -> screen() instanceof PodcastFeedFragment && !player.isPlaying(), 5000));
        View row = list().getChildAt(0);
        // Only the stopped episode's row gets the resume icon; the next row must not show it.
        assertTrue(await(() -> App.texts(row).contains(main.getString(R.string.icon_podcast_resume)), 10000));
        assertFalse(App.texts(list().getChildAt(1)).contains(main.getString(R.string.icon_podcast_resume)));

        MediaPlayer before = player;
        tap(list(), episode);
        assertTrue(await(() -> screen() instanceof PodcastDetailFragment, 5000));
        screen().getView().findViewById(R.id.stream).performClick();
        // A new player instance must start at or after the stored 12 s position, not from zero.
        assertTrue(await(() -> player != before && player.isPlaying(), 10000));
        assertTrue(String.valueOf(player.getCurrentPosition()), player.getCurrentPosition() >= 12000);
    }

    @Test
    public void emptyFeedListsNoEpisodes()
    {
        main = app.launch();
        // Opens a podcast feed directly through the custom URL; the test checks that it yields no
        // rows and that the app requested the given feed URL.
        main.openCustomURL(StationFeedStartSource.START_SOURCE_FEED, "clip-api://open-podcasts?title=Specials&url=" + app.server.url() + "/podcast/kseg/specials.xml", true);
        // Hidden progress means loading has finished, so an empty list is the real result and not
        // a list still loading.
        assertTrue(await(() -> screen() instanceof PodcastFeedFragment && screen().getView().findViewById(R.id.progress_bar).getVisibility() != View.VISIBLE, 10000));
        assertEquals(0, rows());
        assertTrue(app.server.requests.contains("GET /podcast/kseg/specials.xml"));
    }

    @Test
    public void rssFeedListsItemsAndOpensTheArticle() throws Exception
    {
        main = app.launch();
        // Registers an activity that handles http VIEW intents, so the article link has a browser
        // to resolve to.
        IntentFilter browser = new IntentFilter(Intent.ACTION_VIEW);
        browser.addDataScheme("http");
        browser.addCategory(Intent.CATEGORY_DEFAULT);
        ComponentName browserActivity = new ComponentName("com.android.browser", "com.android.browser.BrowserActivity");
        shadowOf(main.getPackageManager()).addActivityIfNotPresent(browserActivity);
        shadowOf(main.getPackageManager()).addIntentFilterForActivity(browserActivity, browser);

        menu("Eagle News");
        assertTrue(await(() -> screen() instanceof RSSFeedFragment && rows() == 10, 10000));
        App.settle(300);
        String title = App.texts(list().getChildAt(0)).get(0);
        tap(list(), title);
        InputStream in = new URL(app.server.url() + "/rss/kseg.xml").openStream();
        // Reads the whole feed, since "\A" as the delimiter makes next() return everything, and
        // finds the link that directly follows the tapped title.
        Matcher link = Pattern.compile("<title>" + Pattern.quote(title) + "</title><link>([^<]*)</link>").matcher(new Scanner(in, "UTF-8").useDelimiter("\\A").next());
        assertTrue(title, link.find());
        Intent article = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, article.getAction());
        assertEquals(link.group(1), article.getDataString());
    }
}
