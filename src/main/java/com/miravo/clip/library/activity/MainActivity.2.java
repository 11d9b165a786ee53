package com.miravo.clip.library.activity;

import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.webkit.WebView;
import com.miravo.clip.library.Ifragment.IBaseFragment;
import com.miravo.clip.library.R;
import com.miravo.clip.library.fragment.ClipDetailWebFragment;
import com.miravo.clip.library.fragment.ClipListFragment;
import com.miravo.clip.library.fragment.FeedFragment;
import com.miravo.clip.library.fragment.LibraryFragment;
import com.miravo.clip.library.fragment.LoadingFragment;
import com.miravo.clip.library.fragment.SignInWebFragment;
import com.miravo.clip.library.fragment.StreamingPlayerFragment;
import com.miravo.clip.library.utility.AudioStopReason;
import com.miravo.clip.library.utility.StationFeedStartSource;
import com.miravo.library.Iadapter.IClipStreamModelCallback;
import com.miravo.library.Iadapter.IClipStreamModelPostCallback;
import com.miravo.library.Iadapter.IFavoritesModelDeleteCallback;
import com.miravo.library.Iadapter.IFavoritesModelGetCallback;
import com.miravo.library.Iadapter.IFavoritesModelPostCallback;
import com.miravo.library.Iadapter.IOnAirScheduleModelCallback;
import com.miravo.library.Iadapter.IPrerollModelCallback;
import com.miravo.library.Iadapter.ISummaryModelCallback;
import com.miravo.library.LocalModel;
import com.miravo.library.adapter.SessionModelAdapter;
import com.miravo.library.utility.General;
import com.miravo.library.utility.Network;
import com.miravo.radioadapters.IFMRadioEventListener;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends BaseActivity implements AudioManager.OnAudioFocusChangeListener, IClipStreamModelCallback, IClipStreamModelPostCallback, General.IFadeViewCallback, IFavoritesModelDeleteCallback, IFavoritesModelGetCallback, IFavoritesModelPostCallback, IFMRadioEventListener, LibraryActivity.IGeneralEditTextDialogCallback, IOnAirScheduleModelCallback, IPrerollModelCallback, General.ISlideViewCallback, ISummaryModelCallback
{

    private View mClipDetailCachedWebView;

    private boolean mCanAutoDismissDialog = false;

    private boolean mAnnouncementsShown = false;


    private boolean mFullStateInitialized = false;


    private boolean mStreamingPlayerVisible = false;
    private StreamingPlayerFragment mStreamingFragment = null;
    private AudioStopReason mAudioStopReason = null;
    ArrayList<JSONObject> mClipList = null;
    private boolean mDefaultAlarm = false;

    private boolean mNetworkConnectivity = true;
    private boolean mForceBackButton = false;

    private class FlushFeedImpressionsManager {
        private Timer timer;

        public FlushFeedImpressionsManager() {
            try {General.Log.v();} catch (Exception ex) {}
            timer = new Timer();
            timer.schedule(new FlushFeedImpressionsTask(), 600000);  // 10 minutes
        }

        class FlushFeedImpressionsTask extends TimerTask {
            @Override
            public void run() {
                try {General.Log.v();} catch (Exception ex) {}
                stopFlushFeedImpressionsManager();
                if (!isFinishing()) {
                    flushFeedImpressions();
                    startFlushFeedImpressionsManager();
                }
            }
        }
    }


    private FlushFeedImpressionsManager flushFeedImpressionsManager = null;

    private void initializeState(boolean full)
    {
        try {General.Log.v(String.valueOf(full));} catch (Exception ex) {}


        {
            if (full) {

                LocalModel.setFeedStationCode(null);
                LocalModel.setFeedMenuStationCode(null);
                LocalModel.setCurrentStreamingStationCode(null);
                LocalModel.setPrimaryStreamingStationCode(null);
                LocalModel.setSecondaryStreamingStationCode(null);
                LocalModel.setAdHocStreamingStationCode(null);

                eventAppStart();
                eventAppStartFocus();

                if (LocalModel.webContainerEnabled())
                {
                    ((WebView) mClipDetailCachedWebView).getSettings().setJavaScriptEnabled(true);	// enable JavaScript
                    ((WebView) mClipDetailCachedWebView).loadUrl(LocalModel.getMAMSWebContainerURL());
                }

                initializeWebExternalBehavior(this);

                mFullStateInitialized = true;
            }

            if (LocalModel.getSharedPreference("authentication_token", null) == null)
            {
                SignInWebFragment.saveSigninState(this, null, "guest");
                tagLocalyticsEvent(getResources().getString(R.string.localyticsEventRegisterGuest));
            }

            displayInitialFragment(true);
        }
    }


    public void displayInitialFragment(boolean initialize)
    {
        try {General.Log.v();} catch (Exception ex) {}

        refreshClipCache(false);

        if (LocalModel.getIsPortalApp() && !LocalModel.getMAMSIsWebLaunchApp())
        {
            if (initialize)
            {
                IBaseFragment fragment = getCurrentFragment();
                if (fragment == null || fragment.getClass().getName().equals(LoadingFragment.class.getName()))
                {
                    displayPortalFragment(new Bundle());
                    if (LocalModel.getIsInitialStation())
                    {
                        LocalModel.setFeedStationCode(LocalModel.getInitialStationCode());
                        String action = getIntent().getAction();
                        if (!"com.miravo.radio.library.fragment.AlarmFragment.ACTION_ALARM".equals(action))
                        {
                            new Handler().postDelayed(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    Bundle bundle = new Bundle();
                                    bundle.putSerializable("source", StationFeedStartSource.START_SOURCE_FAVORITE);
                                    bundle.putString("station", LocalModel.getInitialStationCode());
                                    displayFeedFragment(bundle, false);
                                }
                            }, 250);
                        }
                    }
                }
            }
            else
            {
                displayPortalFragment(new Bundle());
                if (LocalModel.getIsInitialStation())
                {
                    LocalModel.setFeedStationCode(LocalModel.getInitialStationCode());

                    new Handler().postDelayed(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            Bundle bundle = new Bundle();
                            bundle.putSerializable("source", StationFeedStartSource.START_SOURCE_FAVORITE);
                            bundle.putString("station", LocalModel.getInitialStationCode());
                            displayFeedFragment(bundle, false);
                        }
                    }, 250);
                }
            }
        }
        else if (LocalModel.getMAMSIsWebLaunchApp())
        {
            if (getCurrentFragment() == null)
            {
                LocalModel.setFeedStationCode(LibraryFragment.getCurrentStreamingStationCode());

                Bundle bundle = new Bundle();
                bundle.putString("show_action_bar", String.valueOf(false));
                bundle.putString("open_external", String.valueOf(false));

                String url = LocalModel.getMAMSWebLaunchURL(null);
                if (url != null && url.length() > 0)
                {
                    try {url = String.format("%s?device_id=%s", url, URLEncoder.encode(LocalModel.getDeviceId_2(), "UTF-8"));} catch (UnsupportedEncodingException ex) {}
                    bundle.putString("url", url);
                }

                displayWebViewFragment(bundle, false, false);
            }
        }
        else
        {
            LocalModel.setFeedStationCode(LibraryFragment.getCurrentStreamingStationCode());

            Bundle bundle = new Bundle();
            bundle.putSerializable("source", StationFeedStartSource.START_SOURCE_FAVORITE);

            displayFeedFragment(bundle, true);
        }


        // delay the display of the announcements.
        new Handler().postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                displayAnnouncements();
            }
        }, LocalModel.getIsInitialStation() ? 500 : 0);
    }

    private void startFlushFeedImpressionsManager() {
        try {General.Log.v();} catch (Exception ex) {}
        if (flushFeedImpressionsManager == null) {
            flushFeedImpressionsManager = new FlushFeedImpressionsManager();
        }
    }

    private void stopFlushFeedImpressionsManager() {
        try {General.Log.v();} catch (Exception ex) {}
        if (flushFeedImpressionsManager != null) {
            flushFeedImpressionsManager.timer.cancel();
            flushFeedImpressionsManager = null;
        }
    }

    @Override
    public void onDismissDialog()
    {
        try {General.Log.v();} catch (Exception ex) {}

        if (mCanAutoDismissDialog)
        {
            super.onDismissDialog();
        }
    }

    private void displayAnnouncements()
    {
        try {General.Log.v();} catch (Exception ex) {}

        if (!mAnnouncementsShown)
        {
            mCanAutoDismissDialog = true;

            String announcements = LocalModel.getMAMSAnnouncements(null);
            if (announcements != null && !announcements.isEmpty())
            {
                try
                {
                    JSONArray announcementsArray = new JSONArray(announcements);
                    for (int i = 0; i < announcementsArray.length(); i++)
                    {
                        JSONObject announcement = announcementsArray.getJSONObject(i);

                        String messageType = General.getText(announcement, "message_type", null);
                        if (messageType != null)
                        {
                            String id = General.getText(announcement, "id", null);

                            if (messageType.equals("TEXT"))
                            {
                                String text = General.getText(announcement, "text", null);
                                if (text != null && !text.isEmpty())
                                {
                                    mCanAutoDismissDialog = false; // keep the announcement dialog until it is acknowledged.

                                    onGeneralDialog(false, null, "Announcement", text, null, null, false, false, null, getResources().getString(R.string.action_ok), new View.OnClickListener()
                                    {
                                        @Override
                                        public void onClick(View v)
                                        {
                                            try {General.Log.v();} catch (Exception ex) {}
                                            mCanAutoDismissDialog = true;
                                        }
                                    });

                                    LocalModel.setAnnouncementsLastTextId(id);
                                }
                            }
                            else if (messageType.equals("IMAGE"))
                            {
                                String url = General.getText(announcement, "url", null);
                                if (url != null && !url.isEmpty())
                                {
                                    Bundle bundle = new Bundle();
                                    bundle.putString("url", url);
                                    displayAnnouncementFragment(bundle);

                                    LocalModel.setAnnouncementsLastImageId(id);
                                }
                            }
                        }
                    }
                }
                catch (JSONException ex)
                {
                    try {General.Log.w(ex.getMessage());} catch (Exception ex2) {}
                }
            }

            mAnnouncementsShown = !mAnnouncementsShown;
        }
    }

    @Override
    public void onBackPressed()
    {
        try {General.Log.v();} catch (Exception ex) {}

        // first check to see if the drawer is open.
        if (isDrawerOpen())
        {
            closeDrawer(true);
            if (!mForceBackButton)
            {
                return;
            }
        }

        if (mStreamingPlayerVisible)
        {
            hideStreamingPlayerFragment();
        }
        else
        {
            {
                IBaseFragment fragment = getCurrentFragment();
                if (fragment != null)
                {
                    if (fragment.onBackPressed(false) == false) return; // the fragment handled the back press itself

                    disableFragment(fragment);

                    String className = fragment.getClass().getName();
                    if (className.equals(FeedFragment.class.getName()) || className.equals(ClipDetailWebFragment.class.getName()))
                    {
                        unRegisterPINFragment();
                    }
                }

                try {super.onBackPressed();} catch (Exception ex) {};

                if (isFinishing())
                {
                    mAudioStopReason = AudioStopReason.STOP_REASON_EXIT;
                    shutdownAudioService();
                    stopRadioService();
                }
                else
                {
                    if (LocalModel.getSharedPreference("authentication_token", null) == null)
                    {
                        SignInWebFragment.saveSigninState(this, null, "guest");
                        tagLocalyticsEvent(getResources().getString(R.string.localyticsEventRegisterGuest));
                    }

                    enableFragment(getCurrentFragment());
                }
            }
        }
    }

    private void registerBroadcastRecievers()
    {
        try {General.Log.v();} catch (Exception ex) {}

        IntentFilter filter = new IntentFilter();
        filter.addAction("com.miravo.audio.library.service.AudioPlayerService.ACTION_PROGRESS");
        filter.addAction("com.miravo.audio.library.service.AudioPlayerService.ACTION_PLAYER_MODE");
        filter.addAction("com.miravo.audio.library.service.AudioPlayerService.ACTION_ARTIST_SONG");
        filter.addAction("com.miravo.audio.library.service.AudioPlayerService.ACTION_ERROR");
        filter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
        registerReceiver(mBroadcastReceiver, filter);
    }

    private void unregisterBroadcastRecievers()
    {
        try {General.Log.v();} catch (Exception ex) {}

        try {unregisterReceiver(mBroadcastReceiver);} catch (Exception ex) {}
    }

    private void networkConnectivityChanged()
    {
        try {General.Log.v();} catch (Exception ex) {}

        if (mNetworkConnectivity != LocalModel.isNetworkConnected())
        {
            mNetworkConnectivity = !mNetworkConnectivity;

            if (mNetworkConnectivity)
            {
                getMAMSApplication(this);

                if (mStreamingFragment != null)
                {
                    mStreamingFragment.setEnabled(true);
                }
            }
            else
            {
                if (mStreamingFragment != null)
                {
                    mStreamingFragment.setEnabled(false);
                }

                if (LocalModel.isAirplaneModeOn() && !mDefaultAlarm)
                {
                    stopAudioService();
                }

                eventAppError("ERROR_CODE_NETWORK", "ERROR_REASON_UNAVAILABLE");
            }
        }
    }

    public boolean isNetworkConnected()
    {
        try {General.Log.v();} catch (Exception ex) {}

        if (LocalModel.isNetworkConnected()) return true;

        updateStreamingStatus(false, false, false);

        onGeneralConnectionErrorDialog();
        return false;
    }

    public void signOut()
    {
        try {General.Log.v();} catch (Exception ex) {}

        stopRadioService();
        stopAudioService();

        new SessionModelAdapter(null).signOut(false);

        signedOut();

        displaySignInWebFragment(new Bundle(), false, true);

        generalWarning(getResources().getString(R.string.general_warning_session_expired_title), getResources().getString(R.string.general_warning_session_expired_message));
    }

    public void signedOut()
    {
        try {General.Log.v();} catch (Exception ex) {}

        mClipList = null;
    }

    public boolean doesClipExist(String clipId)
    {
        try {General.Log.v();} catch (Exception ex) {}

        if (mClipList != null)
        {
            for (int i = 0; i < mClipList.size(); i++)
            {
                if (General.getText(mClipList.get(i), "clip-id").equals(clipId)) return true;
            }
        }
        return false;
    }

    public void webviewScrolledVerticle(boolean up)
    {
        try {General.Log.v();} catch (Exception ex) {}

        IBaseFragment fragment = getCurrentFragment();
        if (fragment != null && fragment.getClass().getName().equals(ClipListFragment.class.getName()))
        {
            ((ClipListFragment) fragment).webviewScrolledVerticle(up);
        }
    }

    // the primary materialized clip is the last one in the list.
    private JSONObject getPrimaryMaterializedClip(JSONArray clips)
    {
        try {General.Log.v();} catch (Exception ex) {}

        JSONObject clip = null;

        try
        {
            clip = clips.getJSONObject(clips.length() - 1);
        }
        catch (JSONException ex) {}

        return clip;
    }

    // process the materialized clip.
    private boolean processCustomClip(JSONObject clip)
    {
        try {General.Log.v();} catch (Exception ex) {}

        boolean status = false;
        if (clip != null)
        {
            String onClickCustomUrl = General.getText(clip, "on-click-custom-url");
            status = openCustomURL(StationFeedStartSource.START_SOURCE_FEED, onClickCustomUrl, true);
        }
        return status;
    }

    public boolean openCustomURL(StationFeedStartSource source, String path, boolean animate)
    {
        try {General.Log.v();} catch (Exception ex) {}

        if (path != null && path.length() > 0)
        {
            path = URLDecoder.decode(path);

            String command = Network.parseURLCommand(path);

            if (command != null)
            {
                if (command.contains("open-feed"))   // custom feed
                {
                    openCustomURLCommandCustomFeed(source, command, path, animate);
                    return true;

                }
                else if (command.contains("open-artist-music-screen"))   // artist music
                {
                    openCustomURLCommandArtistMusic(source, command, path, animate);
                    return true;

                }
                else if (command.contains("open-podcasts"))   // podcasts
                {
                    openCustomURLCommandPodcasts(path);
                    return true;
                }
            }
        }
        return false;
    }

    public void openCustomURLCommandCustomFeed(StationFeedStartSource source, String command, String path, boolean animate)
    {
        try {General.Log.v();} catch (Exception ex) {}

        try
        {
            String stationCode = command.split("/")[1];

            Map<String, String> arguments = Network.parseAndDecodeURLArguments(path);

            String launchSource = arguments.get("launch_source");   // entry point to feed
            String displayType = arguments.get("feed_type");
            String title = arguments.get("title");
            String autoPlay = arguments.get("autoplay"); // autoplay feed
            String onlyNowPlaying = arguments.get("only_now_playing");
            String streaming = arguments.get("streaming");

            String feedPlaylistCode = arguments.get("playlist_feed_code");

            String themeLayout = arguments.get("layout");
            String themeColor = arguments.get("theme_color");
            String themeBackgroundColor = arguments.get("theme_background_color");


            if (launchSource != null && !launchSource.isEmpty())
            {
                if (launchSource.equals("LOOK"))
                {
                    source = StationFeedStartSource.START_SOURCE_URL_LOOK;
                }
                else if (launchSource.equals("LISTEN_NOW_PLAYING"))
                {
                    source = StationFeedStartSource.START_SOURCE_URL_LISTEN_NOW_PLAYING;
                }
                else if (launchSource.equals("LISTEN_LOCAL"))
                {
                    source = StationFeedStartSource.START_SOURCE_URL_LISTEN_LOCAL;
                }
                else if (launchSource.equals("LISTEN_TOP_STATIONS"))
                {
                    source = StationFeedStartSource.START_SOURCE_URL_LISTEN_TOP_STATIONS;
                }
                else if (launchSource.equals("SIMILAR_ARTISTS"))
                {
                    source = StationFeedStartSource.START_SOURCE_URL_SIMILAR_ARTISTS;
                }
            }

            Bundle bundle = new Bundle();
            bundle.putSerializable("source", source);
            bundle.putString("station", stationCode);
            if (displayType != null) bundle.putString("type", displayType);
            if (title != null) bundle.putString("title", title);
            if (autoPlay != null) bundle.putString("auto_start", autoPlay);  // autoplay feed

            if (onlyNowPlaying != null) bundle.putString("only_now_playing", onlyNowPlaying);
            if (streaming != null) bundle.putString("streaming", streaming);
            if (feedPlaylistCode != null) bundle.putString("playlist_feed_code", feedPlaylistCode);

            if (themeLayout != null) bundle.putString("layout", themeLayout);
            if (themeColor != null) bundle.putString("themeColor", themeColor);
            if (themeBackgroundColor != null) bundle.putString("themeBackgroundColor", themeBackgroundColor);

            displayFeedFragment(bundle, true, animate);

        }
        catch (Exception ex) {}
    }

    public void openCustomURLCommandArtistMusic(StationFeedStartSource source, String command, String path, boolean animate)
    {
        try {General.Log.v();} catch (Exception ex) {}

        try
        {
            String stationCode = command.split("/")[1];

            Bundle bundle = new Bundle();
            bundle.putString("station", stationCode);

            displayCatalogFragment(bundle);

        }
        catch (Exception ex) {}
    }

    public void openCustomURLCommandOpenSite(String path, String title, boolean isExternalBrowser, boolean allowOpenExternal)
    {
        try {General.Log.v();} catch (Exception ex) {}

        if (isExternalBrowser)
        {
            openExternalURL(path, false);
        }
        else
        {
            Bundle bundle = new Bundle();
            bundle.putString("open_external", String.valueOf(allowOpenExternal));
            bundle.putString("url", path);
            if (title != null) bundle.putString("title", title);
            displayWebViewFragment(bundle);

        }
    }

    public void openCustomURLCommandPodcasts(String path)
    {
        try {General.Log.v();} catch (Exception ex) {}

        Map<String, String> arguments = Network.parseAndDecodeURLArguments(path);
        String title = arguments.get("title");
        String url = arguments.get("url");
        if (url != null) url = URLDecoder.decode(url);

        String backgroundColor = arguments.get("background_color");
        String textColor = arguments.get("text_color");

        Bundle bundle = new Bundle();
        if (title != null) bundle.putString("title", title);
        if (url != null) bundle.putString("url", url);
        if (backgroundColor != null) bundle.putString("background_color", backgroundColor);
        if (textColor != null) bundle.putString("text_color", textColor);


        displayPodcastCategoryFragment(bundle);
    }
}
