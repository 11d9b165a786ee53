/*
 * Robolectric tests that launch the app, press the stream button and check what follows. They
 * check the now-playing text, the notification and the events the backend server records, plus the
 * preroll, playlist, ICY metadata and unplayable-stream paths. run() drives everything: it pumps
 * the main looper and hands the service intents the app sends to a single ServiceController, which
 * it keeps in the shared field service. It also collects the stream URLs in urls. Each test starts
 * from a new App, and tearDown destroys the service before stopping the app.
 */
package com.miravo.audio.library.service;

import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.VideoView;

import com.miravo.clip.library.R;
import com.miravo.clip.library.activity.App;
import com.miravo.clip.library.activity.MainActivity;
import com.miravo.clip.library.activity.PrerollActivity;
import com.miravo.clip.library.fragment.WebViewFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ListenLiveTest
{
    /**
     * Created new in setUp for every test; its server holds the station data the tests change
     * before launch() and the request log they count.
     */
    App app;
    MainActivity main;
    /**
     * Null while no service runs: run() sets it on a start intent and clears it on a stop intent,
     * so the tests read "service == null" as "the service has stopped".
     */
    ServiceController<AudioPlayerService> service;
    /**
     * Filled in start order, restarts included, and never cleared within a test.
     */
    List<String> urls = new ArrayList<String>();   // the stream URLs the service was started with
    /**
     * Pre-incremented for each startCommand, so the starts get ids 1, 2, 3 and so on.
     */
    int startId;

    @Before
    public void setUp() throws Exception
    {
        app = new App();
    }

    @After
    public void tearDown()
    {
        // App.stop does not touch this controller, so it is destroyed here; it is skipped when
        // run() already handled a stop.
        if (service != null) service.destroy();
        app.stop();
    }

    /** Launches the app and lets AudioPlayerService come up with it; registers the stand-in's MPEG stream as a device decodes it (60 s of audio). */
    void launch()
    {
        main = app.launch();
        // The condition is never true, so this simply runs the looper and service intents for the
        // full 1000 ms.
        run(() -> false, 1000);
        // ShadowMediaPlayer can only prepare a data source it has info for; this one gets a
        // duration of 60000 ms and a preparation delay of 100 ms.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app.server.url() + "/stream/kseg.mp3"), new ShadowMediaPlayer.MediaInfo(60000, 100));
    }

    /** Runs the main looper, handing AudioPlayerService the intents it is stopped and started with, as Android does, until the condition holds. */
    boolean run(BooleanSupplier condition, long millis)
    {
        // Each poll first hands over the stop requests, then the start requests, and only then
        // checks the condition, so the condition sees the state those intents produce.
        return App.await(() -> {
            ShadowApplication system = shadowOf(RuntimeEnvironment.getApplication());
            // Every stopped-service intent destroys the current controller; the loop's update
            // clause then nulls service. A stop that arrives while nothing runs just leaves it
            // null.
            for (Intent intent; (intent = system.getNextStoppedService()) != null; service = null) if (service != null) service.destroy();
            // The first start builds and creates the service; later starts reuse the same
            // controller through withIntent, so onCreate runs once per service lifetime.
            for (Intent intent; (intent = system.getNextStartedService()) != null; )
            {
                // Only intents that carry AUDIO_PLAYER_URL are recorded.
                if (intent.hasExtra(AudioPlayerService.AUDIO_PLAYER_URL)) urls.add(intent.getStringExtra(AudioPlayerService.AUDIO_PLAYER_URL));
                (service = service != null ? service.withIntent(intent) : Robolectric.buildService(AudioPlayerService.class, intent).create()).startCommand(0, ++startId);
            }
            return condition.getAsBoolean();
        }, millis);
    }

    /** The shown view of an id in a view tree. */
    static View shown(View view, int id)
    {
        // Depth-first and pre-order, so the first shown match wins. isShown also needs every
        // ancestor visible, so hidden copies of the id are passed over; the method returns null
        // when nothing matches.
        if (view.getId() == id && view.isShown()) return view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup)view).getChildCount(); i++)
        {
            View found = shown(((ViewGroup)view).getChildAt(i), id);
            if (found != null) return found;
        }
        return null;
    }

    void pressFeedStream()
    {
        // Presses the stream button of whichever page fills frame_container, which is the feed
        // after launch().
        shown(main.getSupportFragmentManager().findFragmentById(R.id.frame_container).getView(), R.id.stream).performClick();
    }

    Notification notification()
    {
        List<Notification> all = shadowOf((NotificationManager)main.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
        // The most recently posted notification, or null when there is none.
        return all.isEmpty() ? null : all.get(all.size() - 1);
    }

    /** The text of the notification shown ("null" for none); the service notifies from threads of its own. */
    String notificationText()
    {
        Notification notification = notification();
        // String.valueOf turns a notification without text into "null" as well.
        return notification == null ? "null" : String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TEXT));
    }

    /** "title | artist" of the station's songs. */
    List<String> songs(String station, String format)
    {
        List<String> songs = new ArrayList<String>();
        // Each song is a map with title and artist, passed to the format in that order: title "A"
        // and artist "B" with "%s | %s" give "A | B".
        for (Object song : (List<?>)app.server.station(station).get("songs")) songs.add(String.format(format, ((Map<?, ?>)song).get("title"), ((Map<?, ?>)song).get("artist")));
        return songs;
    }

    int count(String request)
    {
        int count = 0;
        // Server threads append to this list, so it is read under its lock; matching is by prefix,
        // so query strings don't matter.
        synchronized (app.server.requests) { for (String r : app.server.requests) if (r.startsWith(request)) count++; }
        return count;
    }

    @Test
    public void listensLiveFromTheFeedAndStopsFromTheBarAndTheNotification() throws Exception
    {
        launch();
        pressFeedStream();
        // Streaming alone is not enough here: the wait goes on until the notification holds a
        // "title | artist" text.
        assertTrue(run(() -> main.isServiceStreaming() && notificationText().contains(" | "), 10000));
        assertEquals(app.server.url() + "/stream/kseg.mp3", urls.get(0));

        View bar = main.findViewById(R.id.audio_player_bar_fragment);
        // Joined the same way as songs() and the notification text, so the three can be compared
        // directly.
        String song = ((TextView)bar.findViewById(R.id.song)).getText() + " | " + ((TextView)bar.findViewById(R.id.artist)).getText();
        assertTrue(song, songs("KSEG", "%s | %s").contains(song));
        // The streaming page's title is the station name, then CRLF, then the song.
        assertEquals("96.9 The Eagle\r\n" + song, ((TextView)main.findViewById(R.id.streaming_fragment).findViewById(R.id.title)).getText().toString());
        assertEquals("96.9 The Eagle", notification().extras.getString(Notification.EXTRA_TITLE));
        assertEquals(song, notificationText());
        assertTrue(run(() -> count("POST /events/stream_start") == 1, 5000));

        // The player bar's stream button now stops the service.
        shown(bar, R.id.stream).performClick();
        // service == null shows that a stop intent actually reached run().
        assertTrue(run(() -> service == null && !main.isServiceStreaming(), 5000));
        assertTrue(run(() -> count("POST /events/stream_stop") == 1, 5000));

        // Starting again from the bar is the second start.
        shown(bar, R.id.stream).performClick();
        assertTrue(run(() -> main.isServiceStreaming() && notificationText().contains(" | "), 10000));
        // The notification's first action must be Stop; sending its PendingIntent has to stop the
        // service too.
        Notification.Action stop = notification().actions[0];
        assertEquals("Stop", stop.title);
        stop.actionIntent.send();
        assertTrue(run(() -> service == null && !main.isServiceStreaming(), 5000));
        // A count of 2 means one stream_stop event for each way of stopping.
        assertTrue(run(() -> count("POST /events/stream_stop") == 2, 5000));
    }

    @Test
    public void prerollIsShownFirstAndItsResultLeadsOn() throws Exception
    {
        app.server.station("KSEG").put("preroll_enabled", "true");
        launch();
        // Two rounds: the first presses back on the preroll, the second touches the video.
        for (int touch = 0; touch < 2; touch++)
        {
            pressFeedStream();
            List<Intent> started = new ArrayList<Intent>();
            // Calls App.await directly, so service intents stay queued for the next run(); started
            // activities other than PrerollActivity are drained and dropped.
            assertTrue(App.await(() -> {
                Intent intent = shadowOf(main).getNextStartedActivity();
                if (intent != null && intent.getComponent().getClassName().equals(PrerollActivity.class.getName())) started.add(intent);
                return !started.isEmpty();
            }, 10000));
            // Built from the captured intent, so the preroll gets the extras the app passed.
            PrerollActivity preroll = Robolectric.buildActivity(PrerollActivity.class, started.get(0)).setup().get();
            VideoView video = (VideoView)preroll.findViewById(R.id.video_view);
            assertEquals(app.server.url() + "/preroll/kseg.mp4", shadowOf(video).getVideoPath());
            // Robolectric's VideoView never prepares by itself, so the prepared callback is
            // invoked by hand.
            shadowOf(video).getOnPreparedListener().onPrepared(null);
            if (touch == 0) preroll.onBackPressed();   // skipped before the minimum time
            else video.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
            assertTrue(preroll.isFinishing());
            // Hands the preroll's result code and data back to MainActivity, as onActivityResult
            // would receive them.
            shadowOf(main).receiveResult(started.get(0), shadowOf(preroll).getResultCode(), shadowOf(preroll).getResultIntent());
            // Gives MainActivity 1500 ms to act on the result, including starting the service
            // through run().
            run(() -> false, 1500);
        }
        assertEquals(1, count("POST /events/preroll_played"));
        assertEquals(1, count("POST /events/preroll_click_through"));
        assertEquals(List.of(app.server.url() + "/stream/kseg.mp3"), urls);   // the stream starts after the click-through only
        assertTrue(run(() -> main.isServiceStreaming(), 5000));
        Fragment page = main.getSupportFragmentManager().findFragmentById(R.id.frame_container);
        // The click-through also opens the station's site in a WebViewFragment.
        assertTrue(String.valueOf(page), page instanceof WebViewFragment);
        assertEquals("https://www.kseg.example", page.getArguments().getString("url"));
    }

    @Test
    public void playlistIsResolvedToItsStream() throws Exception
    {
        // Makes the server answer the station's stream with a playlist.
        app.server.station("KSEG").put("stream", "pls");
        launch();
        pressFeedStream();
        assertTrue(run(() -> main.isServiceStreaming(), 10000));
        int playlist = app.server.requests.indexOf("GET /stream/kseg.pls");
        // If either request is missing, indexOf gives -1 and the check fails; otherwise the
        // playlist must be fetched before the stream it names.
        assertTrue(playlist >= 0 && playlist < app.server.requests.indexOf("GET /stream/kseg.mp3"));
    }

    @Test
    public void icyMetadataIsShownAsNowPlaying() throws Exception
    {
        app.server.station("KSEG").put("stream", "aac");
        launch();
        pressFeedStream();
        String[] text = new String[1];
        // text keeps the latest notification text in a one-element array, because a lambda cannot
        // assign a local. Once that text starts with "Song: ", the first test short-circuits and
        // keeps it. String.valueOf covers the null of the first poll.
        assertTrue(run(() -> String.valueOf(text[0]).startsWith("Song: ") || (text[0] = notificationText()).startsWith("Song: "), 10000));
        // The text has to be "Song: title\r\nArtist: artist" for one of the station's songs.
        assertTrue(text[0], songs("KSEG", "Song: %s\r\nArtist: %s").contains(text[0]));
        run(() -> false, 2000);
        assertTrue(main.isServiceStreaming());   // a live stream goes on
    }

    @Test
    public void unplayableStreamEndsInTheAudioWarning() throws Exception
    {
        // Makes the stream URL answer with an HTML page that cannot be played.
        app.server.station("KSEG").put("stream", "html");
        launch();
        pressFeedStream();
        // Waits for a dialog that has a message view, not just any dialog.
        assertTrue(run(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.message) != null, 10000));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(main.getString(R.string.error_audio), ((TextView)dialog.findViewById(R.id.title)).getText().toString());
        assertEquals(main.getString(R.string.network_warning_audio_error_message), ((TextView)dialog.findViewById(R.id.message)).getText().toString());
        // After the error the service has also stopped and streaming has ended.
        assertTrue(run(() -> service == null && !main.isServiceStreaming(), 5000));
    }
}
