/*
 * Robolectric tests that drive the app through MainActivity against App's local server, covering
 * station identification from a portal tile and talk-back recording and upload. The Recorder
 * shadow stands in for MediaRecorder: prepare() creates the output file, and stop() registers
 * media info whose duration is the time spent recording, so ShadowMediaPlayer can play the clip
 * back for that long. Each test builds a fresh App, grants RECORD_AUDIO and pauses the
 * choreographer in setUp, and stops the App in tearDown. listenAt and recordTalkBack walk the UI
 * to the screen under test, and identifyRequests counts identify POSTs in the server's request
 * log.
 */
package com.miravo.clip.library.fragment;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.media.MediaRecorder;
import android.support.v4.app.Fragment;
import android.text.Spannable;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.miravo.clip.library.Ifragment.IMenuDrawerFragment;
import com.miravo.clip.library.R;
import com.miravo.clip.library.activity.App;
import com.miravo.clip.library.activity.MainActivity;
import com.miravo.clip.library.view.PortalClipCell;
import com.miravo.library.LocalModel;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.List;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = IdentifyTalkBackTest.Recorder.class)
public class IdentifyTalkBackTest
{
    /** MediaRecorder as on a device but for the sound: prepare() opens the output file as the framework's prepare() does,
     *  and stop() leaves a recording as long as the time recorded, which MediaPlayer can then play. */
    @Implements(MediaRecorder.class)
    public static class Recorder extends ShadowMediaRecorder
    {
        /**
         * Wall-clock time at start(); stop() subtracts it to get the recording's length in
         * milliseconds.
         */
        private long started;

        @Implementation
        protected void prepare()
        {
            super.prepare();
            // Opening in "rw" mode creates the file if it is absent, so it exists from prepare()
            // on. The IOException is wrapped because this prepare() declares no checked exception.
            try { new RandomAccessFile(getOutputPath(), "rw").close(); } catch (IOException ex) { throw new IllegalStateException(ex); }
        }

        @Implementation
        protected void start()
        {
            super.start();
            started = System.currentTimeMillis();
        }

        @Implementation
        protected void stop()
        {
            super.stop();
            // Keyed by the output path, so a MediaPlayer later given the same file gets this info.
            // For example, start at t=1000 and stop at t=3000 gives a 2000 ms clip with no
            // preparation delay.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(getOutputPath()), new ShadowMediaPlayer.MediaInfo((int)(System.currentTimeMillis() - started), 0));
        }
    }

    App app;
    MainActivity main;

    @Before
    public void setUp() throws Exception
    {
        app = new App();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        ShadowChoreographer.setPaused(true);   // frames at the pace of the clock, as a display draws them: the "identifying" animation loops for as long as it waits
    }

    @After
    public void tearDown()
    {
        app.stop();
    }

    private Fragment screen()
    {
        // The fragment shown in the main content container, or null if none has been added yet.
        return main.getSupportFragmentManager().findFragmentById(R.id.frame_container);
    }

    /**
     * Depth-first, pre-order search that returns the first view of the type, the root included. It
     * returns null if there is no match or the view is null, because both instance checks fail on
     * null.
     */
    private static <T extends View> T find(View view, Class<T> type)
    {
        if (type.isInstance(view)) return type.cast(view);
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup)view).getChildCount(); i++)
        {
            T found = find(((ViewGroup)view).getChildAt(i), type);
            if (found != null) return found;
        }
        return null;
    }

    private List<String> dialogTexts()
    {
        // Reads the texts of the most recently shown dialog; this fails with a
        // NullPointerException if no dialog has been shown yet.
        return App.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView());
    }

    private File recording(String name)
    {
        // The tests expect recordings here under the names clip.mp4 (identify) and talkback.mp4
        // (talk back).
        return new File(LocalModel.getPrivateAudioCacheDirectory(RuntimeEnvironment.getApplication()), name);
    }

    /** A portal app on a device that reports the given place (none if null): back from the first station's feed to the portal, tap the identify tile. */
    private void listenAt(double[] place)
    {
        // Sets the server's app config to PORTAL, which makes the launched app show the portal
        // once the user backs out of the first feed.
        app.server.app.put("app_type", "PORTAL");
        if (place != null)
        {
            // The fix is stamped with the current time so it is fresh when the app reads the last
            // known location.
            Location here = new Location(LocationManager.GPS_PROVIDER);
            here.setLatitude(place[0]);
            here.setLongitude(place[1]);
            here.setTime(System.currentTimeMillis());
            shadowOf((LocationManager)RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);
        }
        main = app.launch();
        assertTrue(App.await(() -> screen() instanceof FeedFragment && App.texts(screen().getView()).contains("Eagle Summer Concert Series"), 10000));
        main.onBackPressed();
        assertTrue(App.await(() -> find(screen().getView(), PortalClipCell.class) != null, 5000));
        // Taps the clipping button of the first PortalClipCell found, which is the identify tile.
        find(screen().getView(), PortalClipCell.class).findViewById(R.id.clipping_button).performClick();
        App.settle(200);
        assertTrue(screen() instanceof RadioactiveFragment);
    }

    private int identifyRequests()
    {
        int count = 0;
        // Matches on the request-line prefix only, so the query parameters do not matter.
        for (String request : app.server.requests) if (request.startsWith("POST /mobile/stations/identify?")) count++;
        return count;
    }

    @Test
    public void listeningIdentifiesTheStationAndOpensItsFeed()
    {
        long start = System.currentTimeMillis();
        // In the server's data these coordinates resolve to KLOS; the 40.71,-74.0 used in the next
        // test resolves to no station.
        listenAt(new double[] { 34.05, -118.24 });
        assertTrue(App.await(() -> screen() instanceof FeedFragment, 20000));

        // The app listens for more than 8 s before it opens the feed, so it does not finish early.
        assertTrue(System.currentTimeMillis() - start > 8000);
        assertTrue(recording("clip.mp4").isFile());
        assertTrue(app.server.requests.toString(), app.server.requests.toString().contains("POST /mobile/stations/identify?app_key=kseg-fm-android&device_id="));
        // The reported place is sent as query parameters, formatted exactly as it was simulated.
        assertTrue(app.server.requests.toString().contains("&latitude=34.05&longitude=-118.24"));
        assertEquals("KLOS", screen().getArguments().getString("station"));
        assertTrue(App.await(() -> App.texts(main.getWindow().getDecorView()).contains("95.5 KLOS"), 5000));
    }

    @Test
    public void noStationFoundOffersRetrySearchAndMailToSupport()
    {
        listenAt(new double[] { 40.71, -74.0 });
        assertTrue(App.await(() -> screen() instanceof NotDetectedFragment, 20000));
        assertTrue(screen().getView().findViewById(R.id.view_stations).isShown());

        screen().getView().findViewById(R.id.try_again).performClick();
        App.settle(200);
        assertTrue(screen() instanceof RadioactiveFragment);
        assertTrue(App.await(() -> screen() instanceof NotDetectedFragment, 20000));
        // One request from the first listen and one from the retry.
        assertEquals(2, identifyRequests());

        TextView message = (TextView)screen().getView().findViewById(R.id.message);
        ((Spannable)message.getText()).getSpans(0, message.length(), ClickableSpan.class)[0].onClick(message);
        App.settle(500);
        Intent mail = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("contact@kseg.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        // The mail subject starts with the message text shown on screen.
        assertTrue(mail.getStringExtra(Intent.EXTRA_SUBJECT).startsWith(message.getText().toString()));
        assertTrue(String.valueOf(screen()), screen() instanceof PortalFragment);
    }

    @Test
    public void withoutLocationNothingIsSentAndCancelReturns()
    {
        listenAt(null);
        View record = screen().getView().findViewById(R.id.clipping_foreground);
        // Waits until the foreground view's tag shows that recording has ended and identification
        // has begun, then gives it 1 s more, so any request would already have been sent.
        assertTrue(App.await(() -> Integer.valueOf(RadioactiveFragment.STATE_IDENTIFYING).equals(record.getTag()), 12000));
        App.settle(1000);

        assertEquals(0, identifyRequests());
        assertTrue(screen() instanceof RadioactiveFragment);
        screen().getView().findViewById(R.id.cancel).performClick();
        App.settle(500);
        assertTrue(screen() instanceof PortalFragment);
    }

    /** Talk back from the station's menu: tap record, and after the count-down and the given time of recording, tap stop. */
    private View recordTalkBack(long millis)
    {
        main = app.launch();
        IMenuDrawerFragment menu = (IMenuDrawerFragment)main.getSupportFragmentManager().findFragmentById(R.id.frame_menu_drawer_container);
        // Linear scan of the drawer for the talk-back page by its resource path.
        int item = 0;
        while (!"page:talkback".equals(menu.getMenuDrawerItem(item).getResourcePath())) item++;
        main.onMenuItemSelected(item);
        App.settle(500);
        View talkBack = screen().getView();
        assertTrue(screen() instanceof TalkBackFragment);

        talkBack.findViewById(R.id.main_action_icon).performClick();
        assertTrue(App.await(() -> App.texts(talkBack).contains(main.getString(R.string.talk_back_recording)), 5000));
        // The screen shows the max_duration argument as the recording limit.
        assertTrue(App.texts(talkBack).contains(screen().getArguments().getString("max_duration")));
        // The recording lasts about this long before stop is tapped, and the Recorder shadow gives
        // the clip that duration.
        App.settle(millis);
        talkBack.findViewById(R.id.main_action_icon).performClick();
        App.settle(500);
        assertTrue(App.texts(talkBack).contains(main.getString(R.string.talk_back_playback_bubble)));
        return talkBack;
    }

    @Test
    public void talkBackRecordsPlaysBackAndSendsTheMessage()
    {
        View talkBack = recordTalkBack(2000);
        assertEquals(app.server.url() + "/upload/talkback", screen().getArguments().getString("url"));
        assertEquals("30", screen().getArguments().getString("max_duration"));
        assertTrue(recording("talkback.mp4").isFile());

        // In the playback-ready state the main action plays the clip; the bubble text returns once
        // the 2 s clip has ended.
        talkBack.findViewById(R.id.main_action_icon).performClick();
        App.settle(100);
        assertTrue(App.texts(talkBack).contains(main.getString(R.string.talk_back_playback)));
        assertTrue(App.await(() -> App.texts(talkBack).contains(main.getString(R.string.talk_back_playback_bubble)), 5000));

        talkBack.findViewById(R.id.upload_action_icon).performClick();
        App.settle(200);
        assertTrue(dialogTexts().contains(main.getString(R.string.general_warning_audio_submit_warning_message)));
        // action_title is the dialog's confirm action, which starts the upload.
        ShadowDialog.getLatestDialog().findViewById(R.id.action_title).performClick();
        assertTrue(App.await(() -> dialogTexts().contains(main.getString(R.string.general_warning_audio_submitted_warning_message)), 5000));
        assertTrue(app.server.requests.toString().contains("POST /upload/talkback?station_code=KSEG&app_key=kseg-fm-android&device_id="));
    }

    @Test
    public void failedUploadShowsTheError()
    {
        View talkBack = recordTalkBack(500);
        // Makes the server fail requests whose path contains this string, so the upload gets an
        // error response.
        app.server.failing.add("upload/talkback");
        talkBack.findViewById(R.id.upload_action_icon).performClick();
        App.settle(200);
        ShadowDialog.getLatestDialog().findViewById(R.id.action_title).performClick();

        assertTrue(App.await(() -> dialogTexts().contains(main.getString(R.string.general_warning_audio_uploaded_error_message)), 10000));
        assertTrue(dialogTexts().contains(main.getString(R.string.general_warning_audio_uploaded_error_title)));
    }
}
