/*
 * Robolectric tests of start-up: sign-in and the first feed, retry after a failed download, a
 * splash whose background work is held back, and a redirect to a replacement app. A fresh App is
 * made per test, but only the first test launches through it. The others build MainActivity or
 * SplashActivity directly with Robolectric. The server's failing list and app map are changed
 * before the activity is built, so the first requests already see them.
 */
package com.miravo.clip.library.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.support.v4.app.Fragment;
import android.widget.TextView;

import com.miravo.clip.library.R;
import com.miravo.clip.library.fragment.FeedFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StartUpTest
{
    App app;

    @Before
    public void setUp() throws Exception
    {
        app = new App();
    }

    @After
    public void tearDown()
    {
        app.stop();
    }

    private String nowPlayingTitle() throws Exception
    {
        // The \A delimiter makes Scanner return the whole body as one token; the regex takes the
        // first clip-title value and stops at the next quote.
        InputStream in = new URL(app.server.url() + "/mobile/stream?station_code=KSEG&only_now_playing=true&app_key=a&device_id=d").openStream();
        Matcher matcher = Pattern.compile("\"clip-title\":\"([^\"]*)\"").matcher(new Scanner(in, "UTF-8").useDelimiter("\\A").next());
        assertTrue(matcher.find());
        return matcher.group(1);
    }

    private static boolean contains(List<String> texts, String text)
    {
        // Matches substrings, so a title inside a longer label still counts.
        for (String t : texts) if (t.contains(text)) return true;
        return false;
    }

    @Test
    public void startSignsInAndShowsTheInitialStationFeed() throws Exception
    {
        // The now-playing title is read before and after launch because it may change meanwhile;
        // the feed may show either one.
        String before = nowPlayingTitle();
        MainActivity main = app.launch();
        String after = nowPlayingTitle();

        assertTrue(app.server.requests.toString().contains("POST /devices/configure"));
        Fragment fragment = main.getSupportFragmentManager().findFragmentById(R.id.frame_container);
        assertTrue(fragment instanceof FeedFragment);
        List<String> texts = App.texts(main.getWindow().getDecorView());
        assertTrue(texts.toString(), contains(texts, "96.9 The Eagle"));
        assertTrue(texts + " " + before, contains(texts, before) || contains(texts, after));
    }

    @Test
    public void failedDownloadOffersRetry()
    {
        // The download stays failing until the list is cleared, so the first start must end in the
        // error dialog.
        app.server.failing.add("mams/application");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        App.await(() -> ShadowDialog.getLatestDialog() != null, 20000);
        App.settle(1000);

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(main.getString(R.string.general_clip_services_error_message), ((TextView)dialog.findViewById(R.id.message)).getText().toString());
        // The ternary turns a wrongly shown feed into the failure message "feed".
        assertNull(main.getSupportFragmentManager().findFragmentById(R.id.frame_container) instanceof FeedFragment ? "feed" : null);

        // Cleared before the retry tap, so the retried download can succeed.
        app.server.failing.clear();
        dialog.findViewById(R.id.action_title).performClick();
        assertTrue(App.await(() -> main.getSupportFragmentManager().findFragmentById(R.id.frame_container) instanceof FeedFragment, 30000));
    }

    @Test
    public void slowDownloadKeepsTheSplashAnswering()
    {
        List<Runnable> held = new ArrayList<Runnable>();
        // Swapping AsyncTask's default executor for a collecting lambda holds every task run
        // through the default executor.
        ReflectionHelpers.setStaticField(AsyncTask.class, "sDefaultExecutor", (Executor)held::add);
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        ShadowLooper.idleMainLooper(4000, TimeUnit.MILLISECONDS);   // the splash's 3 seconds are up, the download is not
        assertFalse(splash.isFinishing());

        // Runs a copy of the list, so tasks queued while these run are not run here.
        for (Runnable task : new ArrayList<Runnable>(held)) task.run();
        assertTrue(App.await(splash::isFinishing, 5000));
    }

    @Test
    public void replacementAppRedirectsInsteadOfStarting()
    {
        // A replacement_app_url in the app config must stop the normal start.
        app.server.app.put("replacement_app_url", "https://play.example/store/apps/details?id=com.calteto.station.KSEG.FM2");
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        App.await(() -> ShadowDialog.getLatestDialog() != null, 10000);

        AlertDialog dialog = (AlertDialog)ShadowDialog.getLatestDialog();
        assertEquals(splash.getString(R.string.app_replace), shadowOf(dialog).getMessage().toString());
        // The neutral button finishes the splash, and no further activity is started.
        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        App.settle(100);
        assertTrue(splash.isFinishing());
        assertNull(shadowOf(splash).getNextStartedActivity());
    }
}
