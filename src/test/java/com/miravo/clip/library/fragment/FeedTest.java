/*
 * Robolectric tests of MainActivity's station feed on KSEG, with app.server supplying the songs,
 * clips, featured items and layout. Each test builds an App, may set KSEG's layout, and launches.
 * It then clicks, long-clicks or taps play, and checks the screens, dialogs and requests
 * app.server has recorded. Robolectric only records service starts and stops, so run() hands those
 * intents to an AudioPlayerService built through a ServiceController. That controller is held in
 * the service field until a stop arrives or tearDown destroys it. Expected playlist contents are
 * worked out from the server's own song list through songs(), so the checks hold whichever song is
 * playing.
 */
package com.miravo.clip.library.fragment;

import android.app.Dialog;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.miravo.audio.library.service.AudioPlayerService;
import com.miravo.clip.library.R;
import com.miravo.clip.library.activity.App;
import com.miravo.clip.library.activity.MainActivity;
import com.miravo.clip.library.view.FeedStreamListViewCell;
import com.miravo.library.utility.General;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1000dp")   // room for the playlist below the now playing and featured items
public class FeedTest
{
    App app;
    MainActivity main;
    /**
     * Null until run() sees the first service start, and set back to null when the service is
     * stopped.
     */
    ServiceController<AudioPlayerService> service;

    @Before
    public void setUp() throws Exception
    {
        app = new App();
    }

    @After
    public void tearDown()
    {
        // Destroys a player service that is still alive before the App stops.
        if (service != null) service.destroy();
        app.stop();
    }

    /** Starts the app on KSEG's feed, in the layout given (null: the data file's, classic). */
    FeedFragment launch(String layout)
    {
        // Written into the server's station data before launch, so the first feed load already
        // uses that layout.
        if (layout != null) app.server.station("KSEG").put("layout", layout);
        main = app.launch();
        // The cast assumes the app opens straight on KSEG's feed.
        return (FeedFragment)screen();
    }

    Fragment screen()
    {
        return main.getSupportFragmentManager().findFragmentById(R.id.frame_container);
    }

    boolean requested(String request)
    {
        // Holds the list's monitor while scanning. A prefix match lets a caller leave off the rest
        // of the query; for example "POST /mobile/clips/X/stream" matches any request to that
        // path.
        synchronized (app.server.requests) { for (String r : app.server.requests) if (r.startsWith(request)) return true; }
        return false;
    }

    /** The texts of the dialog on show. */
    static List<String> dialog()
    {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // An empty list means no dialog is up, either because none was made or because the latest
        // one was dismissed.
        return dialog != null && dialog.isShowing() ? App.texts(dialog.getWindow().getDecorView()) : new ArrayList<String>();
    }

    /** "title | artist" of KSEG's songs, in play order. */
    List<String> songs()
    {
        List<String> songs = new ArrayList<String>();
        // Built in the same "title | artist" form the tests use for a clip's clip-title and
        // clip-subtitle, so the two can be compared directly.
        for (Object song : (List<?>)app.server.station("KSEG").get("songs")) songs.add(((Map<?, ?>)song).get("title") + " | " + ((Map<?, ?>)song).get("artist"));
        return songs;
    }

    /** The now playing song the feed shows in its title bar. */
    String nowPlaying()
    {
        // Returns the first on-screen text that equals one of KSEG's songs, or null while the feed
        // shows none.
        for (String text : App.texts(main.getWindow().getDecorView())) if (songs().contains(text)) return text;
        return null;
    }

    /** The listen-live button of the now-playing row is laid out inside the row, where a user sees and taps it. */
    static void listenLiveShows(View row)
    {
        View stream = row.findViewById(R.id.stream);
        // The message gives the width and right edge, so a failure shows whether the button was
        // zero-wide or pushed past the row's edge.
        assertTrue(stream.getWidth() + " wide, right " + stream.getRight(), stream.getWidth() > 0 && stream.getRight() <= row.getWidth());
    }

    String clipID(AdapterView<?> list, int position)
    {
        return General.getText((JSONObject)list.getItemAtPosition(position), "clip-id");
    }

    /** The first grid item (position 2 and on: the header row takes two) whose song has lyrics ("true") or not ("false"). */
    static int position(AdapterView<?> grid, String lyrics)
    {
        // Returns -1 when no item matches. Start at 2, because the grid's header spans its first
        // two cells.
        for (int position = 2; position < grid.getCount(); position++) if (lyrics.equals(General.getText((JSONObject)grid.getItemAtPosition(position), "lyrics_available"))) return position;
        return -1;
    }

    /** The face the playlist row of a clip shows (0: play, 1: stop); the feed may have made its rows anew. */
    static int face(AdapterView<?> list, String clipID)
    {
        for (int i = 0; i < list.getChildCount(); i++)
        {
            View row = list.getChildAt(i);
            // Rows are found by clip id rather than by position, because the feed may rebuild its
            // rows while a song plays.
            if (row instanceof FeedStreamListViewCell && clipID.equals(((FeedStreamListViewCell)row).getClipID())) return ((ViewFlipper)row.findViewById(R.id.song_view_flipper)).getDisplayedChild();
        }
        return -1;
    }

    /** Runs the main looper, handing AudioPlayerService the intents it is started and stopped with (Robolectric only records them), until the condition holds. */
    boolean run(java.util.function.BooleanSupplier condition, long millis)
    {
        return App.await(() -> {
            for (Intent intent; (intent = shadowOf(main).getNextStartedService()) != null; )
            {
                // The first start intent creates the service through onCreate. Later ones reuse
                // the same instance.
                if (service == null) service = Robolectric.buildService(AudioPlayerService.class, intent).create();
                // Each recorded start is delivered as onStartCommand with flags 0 and start id 1.
                service.withIntent(intent).startCommand(0, 1);
            }
            // A single recorded stop destroys the service, and the field is cleared so a later
            // start builds a fresh one.
            if (shadowOf(main).getNextStoppedService() != null && service != null)
            {
                service.destroy();
                service = null;
            }
            return condition.getAsBoolean();
        }, millis);
    }

    @Test
    public void feedShowsNowPlayingFeaturedAndPlaylistOpensAnItemThumbsUpAndPlaysASong() throws Exception
    {
        FeedFragment feed = launch(null);
        View view = feed.getView();
        String playing = nowPlaying();
        assertNotNull(App.texts(view).toString(), playing);
        List<String> texts = App.texts(view.findViewById(R.id.featured));
        assertTrue(texts.toString(), texts.containsAll(List.of("Eagle Summer Concert Series", "Talk back to the studio")));
        AdapterView<?> list = view.findViewById(R.id.playlist);
        List<String> songs = songs();
        // Positions 1–5 hold the five songs before the current one, wrapping around the six songs.
        // For example, if the song at index 1 is playing, position 3 is floorMod(1 − 3, 6) = 4.
        for (int position = 1; position <= 5; position++)   // the songs played before, latest first
        {
            JSONObject song = (JSONObject)list.getItemAtPosition(position);
            assertEquals(songs.get(Math.floorMod(songs.indexOf(playing) - position, 6)), song.getString("clip-title") + " | " + song.getString("clip-subtitle"));
        }

        String opened = clipID(list, 1);
        list.performItemClick(list.getChildAt(1), 1, 1);
        assertTrue(App.await(() -> screen() instanceof ClipDetailWebFragment, 10000));
        // Opening an item posts to materialize with the feed section and the position that was
        // tapped.
        assertTrue(requested("POST /mobile/clips/" + opened + "/materialize?entourage_ids=&station_code=KSEG&custom_url=&section=GENERAL+FEED&position=1"));
        main.onBackPressed();
        assertTrue(App.await(() -> screen() instanceof FeedFragment, 10000));
        // After back, the feed is looked up again, because the fragment on show is not the one
        // held before.
        feed = (FeedFragment)screen();
        view = feed.getView();

        TextView favorite = view.findViewById(R.id.nowPlayingSingle).findViewById(R.id.favorite);
        assertEquals(View.VISIBLE, favorite.getVisibility());
        favorite.performClick();
        // Tag 1 is set once the thumbs-up has gone through, and only then is the icon text
        // checked.
        assertTrue(App.await(() -> Integer.valueOf(1).equals(favorite.getTag()), 10000));
        assertEquals(main.getString(R.string.icon_favorite_on), favorite.getText().toString());
        // In this data a clip id is 101 plus the song's index, so the first song is "101".
        String id = String.valueOf(101 + songs.indexOf(playing));
        assertTrue(requested("POST /mobile/clips/" + id + "/thumbs?thumb_state=thumbs_up"));

        AdapterView<?> playlist = view.findViewById(R.id.playlist);
        String song = clipID(playlist, 1);
        // Clears the log, so the stream request checked next can only come from this tap.
        app.server.requests.clear();
        playlist.getChildAt(1).findViewById(R.id.thumbnail).performClick();
        // Every source is reported as 30000 ms long at position 0. The seconds=30 in the stream
        // request and the 30 s idle below rely on this.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(30000, 0));
        assertTrue(run(() -> requested("POST /mobile/clips/" + song + "/stream?clip_id=" + song + "&station_code=KSEG"), 10000));
        assertTrue(run(() -> main.isPINStarted() && face(playlist, song) == 1, 10000));
        assertTrue(requested("GET /stream/clip-" + song + ".mp3?seconds=30"));
        // Moves the clock past the 30 s clip, so playback ends and the row should show its play
        // face again.
        ShadowLooper.idleMainLooper(30, TimeUnit.SECONDS);
        assertTrue(run(() -> !main.isPINStarted() && face(playlist, song) == 0, 10000));
    }

    @Test
    public void gridFeedOpensTheLyricsOfItsSongs() throws Exception
    {
        FeedFragment feed = launch("tiled");
        AdapterView<?> grid = feed.getView().findViewById(R.id.playlistGrid);
        assertEquals(View.VISIBLE, grid.getVisibility());
        View row = feed.getView().findViewById(R.id.nowPlaying);
        listenLiveShows(row);
        assertTrue(feed.getView().findViewById(R.id.featured_layout_cover_flow).getTop() >= row.getBottom());   // the featured row does not cover it
        // 7 cells: the two-cell header plus the five songs played before.
        assertEquals(7, grid.getCount());   // a header row of two, then the five songs played before
        // Cell texts bind asynchronously, so the test waits until the first song's title is on
        // screen.
        assertTrue(App.texts(grid).toString(), App.await(() -> App.texts(grid).contains(General.getText((JSONObject)grid.getItemAtPosition(2), "clip-title")), 10000));
        assertTrue(App.texts(feed.getView()).containsAll(List.of("Eagle Summer Concert Series", "Talk back to the studio")));

        int withLyrics = position(grid, "true"), without = position(grid, "false");
        JSONObject song = (JSONObject)grid.getItemAtPosition(withLyrics);
        String id = song.getString("clip-id"), none = clipID(grid, without);
        // A long click, not a plain click, is what opens the lyrics in this grid.
        grid.getOnItemLongClickListener().onItemLongClick(grid, grid.getChildAt(withLyrics), withLyrics, withLyrics);
        assertTrue(App.await(() -> screen() instanceof LyricsFragment && requested("GET /mobile/clips/" + id + "/lyrics"), 10000));
        TextView lyrics = screen().getView().findViewById(R.id.lyrics);
        // The server stores lyrics as a list of lines, so the expected text is those lines joined
        // by newlines.
        String text = String.join("\n", (List<String>)app.server.clips.get(id).get("lyrics"));   // the lines, which the stand-in sends apart by a literal "\n"
        assertTrue(App.await(() -> lyrics.getText().toString().equals(text), 10000));
        assertTrue(App.texts(screen().getView()).containsAll(List.of(song.getString("clip-title"), song.getString("clip-subtitle"))));

        main.onBackPressed();
        assertTrue(App.await(() -> screen() instanceof FeedFragment, 10000));
        AdapterView<?> again = screen().getView().findViewById(R.id.playlistGrid);
        again.getOnItemLongClickListener().onItemLongClick(again, again.getChildAt(without), without, without);
        assertTrue(App.await(() -> screen() instanceof LyricsFragment && requested("GET /mobile/clips/" + none + "/lyrics"), 10000));
        TextView unavailable = screen().getView().findViewById(R.id.lyrics);
        // For a song without lyrics, the lyrics screen still opens and fetches, then shows a fixed
        // message.
        assertTrue(App.await(() -> unavailable.getText().toString().equals("Lyrics are unavailable"), 10000));
    }

    @Test
    public void basicLayoutsShowTheStationAndFeaturedFeedsItsPromotions() throws Exception
    {
        FeedFragment feed = launch("basic");
        assertEquals(View.VISIBLE, feed.getView().findViewById(R.id.nowPlayingBasic).getVisibility());
        listenLiveShows(feed.getView().findViewById(R.id.nowPlayingBasic));
        App.settle(1000);
        // The 1 s settle gives the feed time to ask. No stream request means a basic feed never
        // fetches a clip stream.
        assertFalse(requested("GET /mobile/stream"));   // a basic feed has no clip stream
        app.stop();

        // A new App for the second layout, because a layout takes effect only when set before
        // launch.
        app = new App();
        feed = launch("basic_featured");
        assertEquals(View.VISIBLE, feed.getView().findViewById(R.id.nowPlayingBasicFeatured).getVisibility());
        listenLiveShows(feed.getView().findViewById(R.id.nowPlayingBasicFeatured));
        List<String> texts = App.texts(feed.getView().findViewById(R.id.featured_layout_cover_flow));
        assertTrue(texts.toString(), texts.containsAll(List.of("Eagle Summer Concert Series", "Talk back to the studio")));
        // In basic_featured the playlist is hidden, and the featured items appear in the cover
        // flow.
        assertEquals(View.GONE, feed.getView().findViewById(R.id.playlist).getVisibility());
    }

    @Test
    public void nowPlayingIsReplacedWhenItEnds() throws Exception
    {
        launch(null);
        String playing = nowPlaying();
        // The server's songs now run 300 s ahead, so whatever plays has ended by the time the
        // clock moves.
        app.server.ahead = 300;   // past the end of any song
        app.server.requests.clear();
        // 300 s cover the current song's end and the fade-out of the now playing row that follows.
        ShadowLooper.idleMainLooper(300, TimeUnit.SECONDS);   // the song's end, then the now playing fades out
        // A new GET of the stream and a different song on screen together show that the feed
        // reloaded.
        assertTrue(App.await(() -> requested("GET /mobile/stream?station_code=KSEG") && nowPlaying() != null && !nowPlaying().equals(playing), 10000));
        JSONObject before = (JSONObject)((AdapterView<?>)screen().getView().findViewById(R.id.playlist)).getItemAtPosition(1);   // the playlist too
        List<String> songs = songs();
        // Position 1 must now be the song before the new one, so the playlist was refreshed along
        // with the now playing row.
        assertEquals(songs.get(Math.floorMod(songs.indexOf(nowPlaying()) - 1, 6)), before.getString("clip-title") + " | " + before.getString("clip-subtitle"));
    }

    @Test
    public void withdrawnClipIsUnavailableAndItsSongCannotBePlayed() throws Exception
    {
        AdapterView<?> list = launch(null).getView().findViewById(R.id.playlist);
        String withdrawn = clipID(list, 1);
        // Removing the clip on the server makes the later requests for it fail, while the feed
        // still lists it.
        app.server.clips.remove(withdrawn);
        list.performItemClick(list.getChildAt(1), 1, 1);
        assertTrue(App.await(() -> dialog().contains(main.getString(R.string.clip_unavailable_error_message)), 10000));
        // An unavailable clip leaves the feed on screen with a dialog, rather than opening the
        // detail screen.
        assertTrue(screen() instanceof FeedFragment);
        ShadowDialog.getLatestDialog().dismiss();

        list.getChildAt(1).findViewById(R.id.thumbnail).performClick();
        // run() delivers the service intents, so the play attempt reaches the server and its
        // failure brings up the song error dialog.
        assertTrue(run(() -> dialog().contains(main.getString(R.string.general_warning_song_error_message)), 10000));
        assertTrue(requested("POST /mobile/clips/" + withdrawn + "/stream"));
        assertFalse(main.isPINStarted());
        // The failed stream POST means no audio was fetched and the player never started.
        assertFalse(requested("GET /stream/clip-"));
    }
}
