package com.miravo.clip.library.fragment;

import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.miravo.clip.library.R;
import com.miravo.clip.library.activity.App;
import com.miravo.clip.library.activity.LibraryActivity;
import com.miravo.clip.library.activity.MainActivity;
import com.miravo.clip.library.activity.NotificationActivity;
import com.miravo.library.LocalModel;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AccountPushTest
{
    /** A device whose Play services are unusable: the check answers SERVICE_INVALID (9), which the user cannot resolve. */
    @Implements(GooglePlayServicesUtil.class)
    public static class NoPlayServices
    {
        @Implementation
        public static int isGooglePlayServicesAvailable(Context context)
        {
            return 9;
        }
    }

    /**
     * Built before each test and stopped after it, so no test reuses another's harness.
     */
    App app;
    /**
     * Set by each test from app.launch(); every helper below reads it, so they work only after
     * launch.
     */
    MainActivity main;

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

    private Fragment screen()
    {
        // The fragment in the main frame container is the screen the tests check; the drawer has
        // its own container.
        return main.getSupportFragmentManager().findFragmentById(R.id.frame_container);
    }

    private WebView webView()
    {
        // Valid only when the current screen's view has R.id.webview, as the account, sign-in,
        // welcome and shared pages do here.
        return (WebView)screen().getView().findViewById(R.id.webview);
    }

    /** The page in the current screen's web view navigates to a URL, as its script does. */
    private void page(String url)
    {
        // The return value is ignored; the tests observe the client's handling of the URL through
        // the screen and the stored preferences instead.
        shadowOf(webView()).getWebViewClient().shouldOverrideUrlLoading(webView(), url);
        App.settle(500);
    }

    /** Clicks a view of the navigation drawer. */
    private void drawer(int id)
    {
        // Drawer items live in frame_menu_drawer_container's view, not in the main screen's, so
        // they are looked up there.
        main.getSupportFragmentManager().findFragmentById(R.id.frame_menu_drawer_container).getView().findViewById(id).performClick();
        App.settle(500);
    }

    private String token()
    {
        // Null when no token is stored, which is what the test expects after signOut; "guest"
        // marks a guest session.
        return LocalModel.getSharedPreference("authentication_token", null);
    }

    private String ids()
    {
        // Tests match request lines and loaded URLs against this as a literal prefix, so the order
        // app_key then device_id matters.
        return "app_key=" + LocalModel.getAppKey() + "&device_id=" + LocalModel.getDeviceId_2();
    }

    /** The system delivers a push message; NotificationActivity posts it; the listener opens it and MainActivity gets its intent. */
    private void push(Intent message)
    {
        // GCM delivers messages with this action, so setting it routes the intent to the app's
        // push receiver.
        main.sendBroadcast(message.setAction("com.google.android.c2dm.intent.RECEIVE"));
        App.settle(200);
        Intent received = shadowOf(main.getApplication()).getNextStartedActivity();
        assertEquals(NotificationActivity.class.getName(), received.getComponent().getClassName());
        // NotificationActivity is expected to post the notification and finish itself in the same
        // launch.
        assertTrue(Robolectric.buildActivity(NotificationActivity.class, received).setup().get().isFinishing());
        List<Notification> posted = shadowOf((NotificationManager)main.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
        assertEquals(1, posted.size());
        assertEquals(LocalModel.getAppName(), shadowOf(posted.get(0)).getContentTitle().toString());
        assertEquals(message.getStringExtra("message"), shadowOf(posted.get(0)).getContentText().toString());
        // The saved intent of the notification's PendingIntent is what a tap would start; building
        // NotificationActivity from it plays the tap.
        Intent view = shadowOf(posted.get(0).contentIntent).getSavedIntent();
        Robolectric.buildActivity(NotificationActivity.class, view).setup();
        Intent launch = shadowOf(main.getApplication()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
        assertEquals(Intent.ACTION_MAIN, launch.getAction());
        // The relaunch intent must be ACTION_MAIN for MainActivity; it is passed to the running
        // activity through newIntent rather than starting a new one.
        app.main.newIntent(launch);
        App.settle(1000);
    }

    @Test
    public void firstStartRegistersTheDeviceForPush() throws Exception
    {
        main = app.launch();
        // Registration happens in the background, so the test waits up to 5 seconds for the id to
        // be stored.
        App.await(() -> !LocalModel.getSharedPreference(LibraryActivity.PLAY_SERVICES_REGISTRATION_ID, "").isEmpty(), 5000);
        // Registering again with the same project number is expected to give back the id the app
        // stored.
        String id = GoogleCloudMessaging.getInstance(main).register(main.getString(R.string.playServicesProjectNumber));
        assertEquals("guest", token());
        assertEquals(id, LocalModel.getSharedPreference(LibraryActivity.PLAY_SERVICES_REGISTRATION_ID, null));
        String requests = app.server.requests.toString();
        assertTrue(requests, requests.contains("POST /devices/configure?" + ids()));
        assertTrue(requests, requests.contains("POST /devices/push?" + ids() + "&registration_id=" + id));
        // Both device requests are sent as a guest, so no auth_token appears anywhere.
        assertFalse(requests, requests.contains("auth_token"));
    }

    /** Signs in on the account page the drawer's "Sign in" opens, as the page does once the listener has entered a name and password. */
    private void signIn()
    {
        drawer(R.id.sign_in_text);
        assertTrue(screen() instanceof AccountWebFragment);
        // The sign-in page is loaded with the device ids and api_version 3.6 but no token.
        assertEquals(app.server.url() + "/account/sign_in?" + ids() + "&api_version=3.6", shadowOf(webView()).getLastLoadedUrl());
        // The token arrives URL-encoded: t0k3n%3D%3D is expected to be stored decoded as t0k3n==.
        page("clip-api://login?username=ann&authentication_token=t0k3n%3D%3D&app_key=" + LocalModel.getAppKey());
        main.onBackPressed();
        App.settle(1000);
    }

    @Test
    public void signInIsCarriedByLaterRequests()
    {
        main = app.launch();
        // Requests are counted first so only those made after signing in are searched.
        int before = app.server.requests.size();
        signIn();
        assertEquals("t0k3n==", token());
        assertEquals("ann", LocalModel.getSharedPreference("username", null));
        assertTrue(screen() instanceof FeedFragment);
        List<String> later = app.server.requests.subList(before, app.server.requests.size());
        // Later stream requests carry the token encoded again, as the last query parameter.
        assertTrue(later.toString(), later.stream().anyMatch(r -> r.startsWith("GET /mobile/stream?") && r.endsWith("&auth_token=t0k3n%3D%3D")));
        View drawer = main.getSupportFragmentManager().findFragmentById(R.id.frame_menu_drawer_container).getView();
        // The drawer greets the signed-in user with the name upper-cased: "ann" becomes "ANN".
        assertTrue(App.texts(drawer).toString(), App.texts(drawer).contains("Welcome back, ANN!"));
    }

    @Test
    public void logoutOnTheAccountPageAndSigningOutReturnToGuest()
    {
        main = app.launch();
        signIn();
        drawer(R.id.sign_out_text);
        // The sign-out page is loaded with the current token appended in its encoded form.
        assertEquals(app.server.url() + "/account/sign_out?" + ids() + "&api_version=3.6&auth_token=t0k3n%3D%3D", shadowOf(webView()).getLastLoadedUrl());
        // The page's logout leaves a guest session, not none: token "guest" and name "Guest".
        page("clip-api://logout");
        assertTrue(screen() instanceof FeedFragment);
        assertEquals("guest", token());
        assertEquals("Guest", LocalModel.getSharedPreference("username", null));

        // Unlike the page's logout, signOut removes the token entirely, shows the session-expired
        // dialog and opens the welcome page.
        main.signOut();
        App.settle(1000);
        assertTrue(screen() instanceof SignInWebFragment);
        assertNull(token());
        assertEquals(app.server.url() + "/account/welcome?" + ids(), shadowOf(webView()).getLastLoadedUrl());
        assertEquals(main.getString(R.string.general_warning_session_expired_message), ((TextView)ShadowDialog.getLatestDialog().findViewById(R.id.message)).getText().toString());
        // Continuing as a guest from the welcome page restores the guest token and returns to the
        // feed.
        page("clip-api://guest");
        assertTrue(screen() instanceof FeedFragment);
        assertEquals("guest", token());
    }

    @Test
    @Config(shadows = NoPlayServices.class)
    public void withoutPlayServicesTheAppSaysSoAndCloses()
    {
        main = app.launch();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(main.getString(R.string.google_play_services_message), ((TextView)dialog.findViewById(R.id.message)).getText().toString());
        // With Play services unusable, no push registration request may be sent.
        assertFalse(app.server.requests.toString().contains("/devices/push"));
        // The cancel button sits inside the footer_cancel view; clicking it is expected to finish
        // MainActivity.
        dialog.findViewById(R.id.footer_cancel).findViewById(R.id.cancel).performClick();
        App.settle(100);
        assertTrue(main.isFinishing());
    }

    @Test
    public void pushMessageOpensTheSharedPage()
    {
        main = app.launch();
        // The share extra is a JSON string whose url is loaded in a WebViewFragment once the
        // notification is opened.
        push(new Intent().putExtra("message", "Win tickets tonight!").putExtra("share", "{\"url\":\"" + app.server.url() + "/share/tickets\"}"));
        assertTrue(screen() instanceof WebViewFragment);
        assertEquals(app.server.url() + "/share/tickets", shadowOf(webView()).getLastLoadedUrl());
    }

    @Test
    public void pushWithoutShareOpensTheApp()
    {
        main = app.launch();
        // Without a share extra, opening the notification only brings back the feed.
        push(new Intent().putExtra("message", "Good morning"));
        assertTrue(screen() instanceof FeedFragment);
    }
}
