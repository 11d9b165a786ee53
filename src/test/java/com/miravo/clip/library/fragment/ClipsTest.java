package com.miravo.clip.library.fragment;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.DataSetObserver;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.SearchView;

import com.miravo.clip.library.R;
import com.miravo.clip.library.activity.App;
import com.miravo.clip.library.activity.MainActivity;
import com.miravo.library.LocalModel;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowPackageManager;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Saved clips (ClipListFragment, ClipDetailWebFragment) against the stand-in, which keeps each device's saved clips (newest first, 10 a page). */
@RunWith(RobolectricTestRunner.class)
public class ClipsTest
{
    App app;
    MainActivity main;
    ListView list;

    @Before
    public void setUp() throws Exception
    {
        app = new App();
        // a phone's screen is touched, so it is in touch mode: lists keep no selected row to scroll to
        ShadowInstrumentation.getInstrumentation().setInTouchMode(true);
    }

    @After
    public void tearDown()
    {
        app.stop();
    }

    /** Saves the clips first..last on the stand-in for this device (the last one newest), as opening them from a feed does. */
    private void save(int first, int last) throws Exception
    {
        String ids = "";
        // Lists the ids after first, comma-separated: save(101, 105) sends "102,103,104,105", and
        // save(106, 106) sends an empty list.
        for (int id = first + 1; id <= last; id++) ids += (id > first + 1 ? "," : "") + id;
        HttpURLConnection connection = (HttpURLConnection)new URL(app.server.url() + "/mobile/clips/" + first + "/materialize?entourage_ids=" + ids + "&device_id=" + LocalModel.getDeviceId_2()).openConnection();
        connection.setRequestMethod("POST");
        assertEquals(200, connection.getResponseCode());
    }

    /** The clip list action of the action bar. */
    private void openClipList()
    {
        main.onOptionsItemSelected(new RoboMenuItem(R.id.action_clip_list));
        // Commits the fragment transaction before its view is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        list = (ListView)main.getSupportFragmentManager().findFragmentById(R.id.frame_container).getView().findViewById(R.id.cliplist);
    }

    private String id(int position)
    {
        return ((JSONObject)list.getAdapter().getItem(position)).optString("clip-id");
    }

    /** The clips shown (the list's last row is its footer). */
    private int clips()
    {
        // The footer is always counted, so an empty list gives 0.
        return list.getAdapter().getCount() - 1;
    }

    private String cache()
    {
        return LocalModel.getSharedPreference("SummaryTask.CLIP_LIST", "");
    }

    /** Swipes the row of the clip at the position towards the start, as a finger would, and lets the row slide out. */
    private void swipe(int position)
    {
        View row = list.getChildAt(position - list.getFirstVisiblePosition());
        float x = list.getWidth() * 0.9f, y = row.getTop() + row.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        // Event 0 is the down, events 1 to 10 each move 8% of the width further left, and event 11
        // lifts at the last spot. On a 1000 px list the finger goes from 900 to 100.
        for (int i = 0; i <= 11; i++)
        {
            MotionEvent event = MotionEvent.obtain(down, SystemClock.uptimeMillis(), i == 0 ? MotionEvent.ACTION_DOWN : i == 11 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE, x - list.getWidth() * 0.08f * Math.min(i, 10), y, 0);
            list.dispatchTouchEvent(event);
            // obtain takes events from a pool, so each is returned after dispatch.
            event.recycle();
            // 20 ms between events gives the gesture a real speed.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
        // Leaves time for the row to slide out.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
    }

    private PopupWindow undoPopup()
    {
        // The application's latest popup; an earlier one is returned if no new one was shown.
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
    }

    /** Opens the clip at the position and returns the detail page's web view. */
    private WebView openClip(int position)
    {
        list.performItemClick(list.getChildAt(position - list.getFirstVisiblePosition()), position, 0);
        App.settle(500);
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.frame_container) instanceof ClipDetailWebFragment);
        return (WebView)main.getSupportFragmentManager().findFragmentById(R.id.frame_container).getView().findViewById(R.id.webview);
    }

    /** The page asks for something, as its script does, by loading a URL. */
    private static boolean page(WebView web, String url)
    {
        return shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, url);
    }

    /**
     * Runs the page's media command with an upload URL on the stand-in; the camera answers with the file it was given.
     * (The command's result is not checked: Robolectric records the chooser, then fails in MediaStore.scanFile of the camera's file: output.)
     */
    private void upload(WebView web, String command, String path, File camera) throws Exception
    {
        // The upload URL is encoded because it travels as a query value.
        page(web, "clip-api://media/" + command + "?url=" + URLEncoder.encode(app.server.url() + path, "UTF-8") + "&title=Add");
        ShadowActivity.IntentForResult chooser = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CHOOSER, chooser.intent.getAction());
        // Writes the file the camera would have written, before the result arrives.
        Files.write(camera.toPath(), new byte[] { 1, 2, 3, 4 });
        // The result carries no data, so the app uses the camera's file.
        shadowOf(main).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent());
        App.await(() -> shadowOf(web).getLastLoadedUrl().contains("mediaUpload"), 5000);
    }

    private static <T> T find(View view, Class<T> kind)
    {
        // Depth-first; the first match in child order wins.
        if (kind.isInstance(view)) return kind.cast(view);
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup)view).getChildCount(); i++)
        {
            T found = find(((ViewGroup)view).getChildAt(i), kind);
            if (found != null) return found;
        }
        return null;
    }

    @Test
    public void savedClipsAreListedSearchedDeletedOpenedSharedAndGetAPhoto() throws Exception
    {
        save(101, 105);
        main = app.launch();   // start-up caches page 1
        // Saved after launch, so the server has clip 106 while the cache lacks it.
        save(106, 106);

        // the cached clips first, then page 1 (the stand-in answers nothing while the test holds it)
        final List<String> firstShown = new ArrayList<String>();
        // While the server's lock is held, the observer is registered before page 1 can arrive, so
        // the first change shows the cached list.
        synchronized (app.server)
        {
            openClipList();
            list.getAdapter().registerDataSetObserver(new DataSetObserver()
            {
                @Override
                public void onChanged()
                {
                    if (clips() > 0) firstShown.add(id(0));
                }
            });
        }
        assertTrue(App.await(() -> firstShown.contains("106"), 5000));
        assertEquals("105", firstShown.get(0));
        // Clips 101 to 106.
        assertEquals(6, clips());
        assertTrue(App.texts(list).toString(), App.texts(list).contains("Paper Thunder"));

        // the action bar's search filters by title, artist or station
        SearchView search = find(main.getWindow().getDecorView(), SearchView.class);
        search.setQuery("sundown avenue", false);
        App.settle(100);
        assertEquals(2, clips());
        assertEquals("105", id(0));
        search.setQuery("", false);
        App.settle(100);
        assertEquals(6, clips());

        // swiped away, and not undone: the delete reaches the stand-in and the cache
        swipe(1);
        assertEquals(5, clips());
        assertTrue(undoPopup().isShowing());
        // Waits out the undo popup, after which the delete is sent and the cache updated.
        App.await(() -> !cache().contains("\"105\""), 5000);
        assertFalse(undoPopup().isShowing());
        assertTrue(app.server.requests.toString().contains("DELETE /mobile/clips?app_key=kseg-fm-android&device_id=" + LocalModel.getDeviceId_2() + "&clip_ids=105"));
        assertTrue(cache().contains("\"104\""));

        // the detail page of a clip, shared by e-mail, SMS and Twitter
        WebView web = openClip(1);
        // position is 1-based: list position 1 is sent as 2. After the delete, that row is clip
        // 104. "CLIP+LIST" is the form-encoded space.
        assertTrue(shadowOf(web).getLastLoadedUrl(), shadowOf(web).getLastLoadedUrl().startsWith(app.server.url() + "/clips/104.html?section=CLIP+LIST&position=2&"));
        ShadowPackageManager apps = shadowOf(main.getPackageManager());
        ComponentName share = new ComponentName("com.example.share", "com.example.share.Send");
        apps.addActivityIfNotPresent(share);
        // One filter for each way of sharing (e-mail, SMS, https view), so every share intent
        // resolves to the one added activity.
        for (String[] handles : new String[][] { { Intent.ACTION_SEND_MULTIPLE, "message/rfc822" }, { Intent.ACTION_VIEW, "vnd.android-dir/mms-sms" }, { Intent.ACTION_VIEW, null } })
        {
            IntentFilter filter = new IntentFilter(handles[0]);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            if (handles[1] != null) filter.addDataType(handles[1]); else filter.addDataScheme("https");
            apps.addIntentFilterForActivity(share, filter);
        }
        for (String command : new String[] { "clip-api://sharing/email?subject=Listen&body=Midnight%20Carousel", "clip-api://sharing/sms?body=Midnight%20Carousel", "twitter://post?message=Midnight%20Carousel" })
        {
            // true means the app handles the URL itself rather than loading it.
            assertTrue(page(web, command));
            assertNotNull(command, shadowOf(main).getNextStartedActivity());
        }
        // Sharing events are sent in the background; the last one is waited for before all three
        // are checked.
        App.await(() -> app.server.requests.toString().contains("/events/sharing/twitter"), 5000);
        for (String way : new String[] { "email", "sms", "twitter" })
            assertTrue(way, app.server.requests.toString().contains("POST /events/sharing/" + way + "?clip_id=104&"));

        // a photo for the clip: taken, uploaded, and its media id handed to the page
        upload(web, "photo", "/upload/media", new File(LocalModel.getPrivatePhotoCacheDirectory(main), "104.jpeg"));
        // '1' is the media id the upload's answer carried.
        assertEquals("javascript:Clip.html5.mediaUpload('1');", shadowOf(web).getLastLoadedUrl());
        assertTrue(app.server.requests.toString().contains("POST /upload/media?clip_id=104&"));
    }

    @Test
    public void scrollingToTheEndFetchesTheNextPageUntilAnEmptyOne() throws Exception
    {
        save(101, 112);
        main = app.launch();
        openClipList();
        assertTrue(App.await(() -> clips() == 10, 5000));

        // Selecting the footer reaches the end of the list, which fetches the next page.
        list.setSelection(clips());
        assertTrue(App.await(() -> clips() == 12, 5000));
        // The next page is asked for after the oldest clip shown: 112 down to 103 is 10 clips.
        assertTrue(app.server.requests.toString().contains("&clip_id=103&"));
        assertEquals("101", id(11));

        // the last page: the stand-in has nothing older, the list and the cache keep the 12 clips and paging stops
        list.setSelection(clips());
        assertTrue(App.await(() -> app.server.requests.toString().contains("&clip_id=101&"), 5000));
        App.settle(500);
        // Scrolling to the end again must not repeat the request that got the empty page (checked
        // below).
        list.setSelection(clips());
        App.settle(500);
        assertEquals(12, clips());
        // The cache also holds all 12 clips, under "chits".
        assertEquals(12, new JSONObject(cache()).getJSONArray("chits").length());
        assertEquals(1, app.server.requests.stream().filter(request -> request.contains("&clip_id=101&")).count());
    }

    @Test
    public void aSwipeTakenBackLeavesPagingOn() throws Exception
    {
        save(101, 112);
        main = app.launch();
        openClipList();
        assertTrue(App.await(() -> clips() == 10, 5000));
        swipe(0);
        undoPopup().getContentView().findViewById(R.id.undo).performClick();
        assertTrue(App.await(() -> clips() == 12, 5000));   // the undo refreshes, which fetches the next page
        App.settle(1000);

        // Paging still works after the undo.
        list.setSelection(clips());
        assertTrue(App.await(() -> app.server.requests.toString().contains("&clip_id=101&"), 5000));
    }

    @Test
    public void undoPutsTheSwipedClipBackAndDeletesNothing() throws Exception
    {
        save(101, 103);
        main = app.launch();
        openClipList();
        assertTrue(App.await(() -> clips() == 3, 5000));

        swipe(1);
        assertEquals(2, clips());
        undoPopup().getContentView().findViewById(R.id.undo).performClick();
        App.settle(1000);   // past the popup's hide delay
        assertEquals(3, clips());
        assertEquals("102", id(1));
        assertFalse(undoPopup().isShowing());
        // No DELETE of any kind was sent.
        assertFalse(app.server.requests.toString().contains("DELETE"));
        assertTrue(cache().contains("\"102\""));
    }

    @Test
    public void uploadAnsweredWithoutAMediaIdReportsAnError() throws Exception
    {
        save(101, 101);
        main = app.launch();
        openClipList();
        assertTrue(App.await(() -> clips() == 1, 5000));
        WebView web = openClip(0);

        // the URL the page gives answers 200, but without X-Clip-Media-Id
        upload(web, "video", "/media/none", new File(LocalModel.getPrivateVideoCacheDirectory(main), "101.mp4"));
        assertEquals("javascript:Clip.html5.mediaUploadError('-1');", shadowOf(web).getLastLoadedUrl());
        assertTrue(app.server.requests.toString().contains("POST /media/none?clip_id=101&"));
    }
}
