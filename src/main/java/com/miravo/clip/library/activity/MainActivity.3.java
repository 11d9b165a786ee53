package com.miravo.clip.library.activity;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.HapticFeedbackConstants;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import com.miravo.clip.library.Ifragment.IBaseFragment;
import com.miravo.clip.library.R;
import com.miravo.clip.library.fragment.BaseWebViewFragment;
import com.miravo.clip.library.fragment.ClipDetailWebFragment;
import com.miravo.clip.library.fragment.ClipListFragment;
import com.miravo.clip.library.fragment.FeedFragment;
import com.miravo.clip.library.fragment.LibraryFragment;
import com.miravo.clip.library.fragment.LoadingFragment;
import com.miravo.clip.library.fragment.StationSearchFragment;
import com.miravo.clip.library.fragment.StreamingPlayerFragment;
import com.miravo.clip.library.utility.Alarm;
import com.miravo.clip.library.utility.StationFeedStartSource;
import com.miravo.clip.library.view.BusyView;
import com.miravo.library.Iadapter.IClipStreamModelCallback;
import com.miravo.library.Iadapter.IClipStreamModelPostCallback;
import com.miravo.library.Iadapter.IFavoritesModelDeleteCallback;
import com.miravo.library.Iadapter.IFavoritesModelGetCallback;
import com.miravo.library.Iadapter.IFavoritesModelPostCallback;
import com.miravo.library.Iadapter.IOnAirScheduleModelCallback;
import com.miravo.library.Iadapter.IPrerollModelCallback;
import com.miravo.library.Iadapter.ISummaryModelCallback;
import com.miravo.library.LocalModel;
import com.miravo.library.utility.General;
import com.miravo.radioadapters.IFMRadioEventListener;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends BaseActivity implements
    AudioManager.OnAudioFocusChangeListener,
    IClipStreamModelCallback,
    IClipStreamModelPostCallback,
    General.IFadeViewCallback,
    IFavoritesModelDeleteCallback,
    IFavoritesModelGetCallback,
    IFavoritesModelPostCallback,
    IFMRadioEventListener,
    LibraryActivity.IGeneralEditTextDialogCallback,
    IOnAirScheduleModelCallback,
    IPrerollModelCallback,
    General.ISlideViewCallback,
    ISummaryModelCallback {

    private View mMainFragmentView;

    public void processClips(String clipId, JSONArray clipList, String section, String position) {
        try { General.Log.v(); } catch (Exception e) { }

        boolean customClipProcessed = processCustomClip(getPrimaryMaterializedClip(clipList));
        if (!customClipProcessed) {
            // Show the materialized clips in the ClipDetailWebFragment
            displayClipDetailWebFragment(new Bundle());
            executePendingTransactions();

            IBaseFragment fragment = getCurrentFragment();
            if (fragment != null && fragment.getClass().getName().equals(ClipDetailWebFragment.class.getName())) {
                ClipDetailWebFragment f = (ClipDetailWebFragment)fragment;
                f.viewMaterializedClips(clipList, clipId, section, position);
            }
        }
    }

    public void processSharedClip(String clipShareId) {
        try { General.Log.v(); } catch (Exception e) { }

        // Load the ClipDetailWebFragment and pass in the sharedClipID
        displayClipDetailWebFragment(new Bundle());
        executePendingTransactions();

        IBaseFragment fragment = getCurrentFragment();
        if (fragment != null && fragment.getClass().getName().equals(ClipDetailWebFragment.class.getName())) {
            ((ClipDetailWebFragment)fragment).viewSharedClip(clipShareId);
        }
    }

    //
    // Action Bar
    //

    private boolean mClipListArtistActionEnabled    = false;
    private boolean mArtistListActionEnabled        = false;
    private boolean mClipListActionEnabled          = false;
    private boolean mClipListActionOverflow         = false;
    private boolean mSearchActionEnabled            = false;
    private boolean mOpenExternalActionEnabled      = false;
    private boolean mUpActionEnabled                = false;
    private boolean mOutputRadioToHeadphonesActionEnabled = false;
    private boolean mOutputRadioToSpeakerActionEnabled = false;

    private String mOpenExternalURL = null;

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        try { General.Log.v(); } catch (Exception e) { }

        boolean isDrawerOpen = isDrawerOpen();
        menu.findItem(R.id.action_clip_list_artist).setVisible(isClipListArtistActionEnabled() && !isDrawerOpen);
        menu.findItem(R.id.action_clip_list).setVisible(isClipListActionEnabled() && !mClipListActionOverflow && !isDrawerOpen);
        menu.findItem(R.id.action_clip_list_overflow).setVisible(isClipListActionEnabled() && mClipListActionOverflow && !isDrawerOpen);
        menu.findItem(R.id.action_search).setVisible(isSearchActionEnabled() && !isDrawerOpen);
        menu.findItem(R.id.action_open_external).setVisible(isOpenExternalActionEnabled() && !isDrawerOpen);
        menu.findItem(R.id.action_up_artist).setVisible(isUpActionEnabled() && isArtistListActionEnabled() && !isDrawerOpen);
        menu.findItem(R.id.action_up).setVisible(isUpActionEnabled() && !isArtistListActionEnabled() && !isDrawerOpen);
        menu.findItem(R.id.action_output_radio_to_headphones).setVisible(isOutputRadioToHeadphonesActionEnabled() && !isDrawerOpen);
        menu.findItem(R.id.action_output_radio_to_speaker).setVisible(isOutputRadioToSpeakerActionEnabled() && !isDrawerOpen);

        return super.onPrepareOptionsMenu(menu);
    }

    public boolean isClipListArtistActionEnabled() {
        try { General.Log.v(); } catch (Exception e) { }

        return mClipListArtistActionEnabled;
    }

    public boolean isClipListActionEnabled() {
        try { General.Log.v(); } catch (Exception e) { }

        return mClipListActionEnabled;
    }

    public void setClipListArtistActionEnabled(boolean enabled) {
        try { General.Log.v(); } catch (Exception e) { }

        mClipListArtistActionEnabled = enabled;
        invalidateOptionsMenu();
    }

    public void setClipListActionEnabled(boolean enabled) {
        try { General.Log.v(); } catch (Exception e) { }

        // Enable the artist action too, then delegate to the overloaded method
        setClipListArtistActionEnabled(enabled);
        setClipListActionEnabled(enabled, true);
    }

    public void setClipListActionEnabled(boolean enabled, boolean overflow) {
        try { General.Log.v(); } catch (Exception e) { }

        mClipListActionEnabled = enabled;
        mClipListActionOverflow = overflow;
        invalidateOptionsMenu();
    }

    public boolean isArtistListActionEnabled() {
        try { General.Log.v(); } catch (Exception e) { }

        return mArtistListActionEnabled;
    }

    public void setArtistListActionEnabled(boolean enabled) {
        try { General.Log.v(); } catch (Exception e) { }

        mArtistListActionEnabled = enabled;
        invalidateOptionsMenu();
    }

    public boolean isSearchActionEnabled() {
        try { General.Log.v(); } catch (Exception e) { }

        return mSearchActionEnabled;
    }

    public void setSearchActionEnabled(boolean enabled) {
        try { General.Log.v(); } catch (Exception e) { }

        mSearchActionEnabled = enabled;

        setSearchSupported(enabled);
        invalidateOptionsMenu();
    }

    private void onActionSearch(String query) {
        try { General.Log.v(query); } catch (Exception e) { }

        IBaseFragment fragment = getCurrentFragment();
        if (fragment != null) {
            if (fragment.getClass().getName().equals(ClipListFragment.class.getName())) {
                ((ClipListFragment)fragment).searchClips(query);
            } else if (fragment.getClass().getName().equals(StationSearchFragment.class.getName())) {
                ((StationSearchFragment)fragment).searchStations(query);
            }
        }
    }

    @Override
    public void setSearchHint(String searchHint) {
        try { General.Log.v(searchHint); } catch (Exception e) { }

        super.setSearchHint(searchHint);
    }

    @Override
    public boolean onQueryTextChange(String query) {
        try { General.Log.v(query); } catch (Exception e) { }

        onActionSearch(query);
        return false;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        try { General.Log.v(query); } catch (Exception e) { }

        return false;
    }


    public boolean isOpenExternalActionEnabled() {
        try { General.Log.v(); } catch (Exception e) { }

        return mOpenExternalActionEnabled;
    }

    public void setOpenExternalActionEnabled(boolean enabled) {
        try { General.Log.v(); } catch (Exception e) { }

        mOpenExternalActionEnabled = enabled;
        invalidateOptionsMenu();
    }

    public void setOpenExternalURL(String url) {
        try { General.Log.v(); } catch (Exception e) { }

        mOpenExternalURL = url;
    }

    public boolean isUpActionEnabled() {
        try { General.Log.v(); } catch (Exception e) { }

        return mUpActionEnabled;
    }

    public void setUpActionEnabled(boolean enabled) {
        try { General.Log.v(); } catch (Exception e) { }

        mUpActionEnabled = enabled;
        invalidateOptionsMenu();
    }

    public boolean isOutputRadioToHeadphonesActionEnabled() {
        try { General.Log.v(); } catch (Exception e) { }

        return mOutputRadioToHeadphonesActionEnabled;
    }

    public void setOutputRadioToHeadphonesActionEnabled(boolean enabled) {
        try { General.Log.v(); } catch (Exception e) { }

        mOutputRadioToHeadphonesActionEnabled = enabled;
        invalidateOptionsMenu();
    }

    public boolean isOutputRadioToSpeakerActionEnabled() {
        try { General.Log.v(); } catch (Exception e) { }

        return mOutputRadioToSpeakerActionEnabled;
    }

    public void setOutputRadioToSpeakerActionEnabled(boolean enabled) {
        try { General.Log.v(); } catch (Exception e) { }

        mOutputRadioToSpeakerActionEnabled = enabled;
        invalidateOptionsMenu();
    }

    //
    // onAction[START] : Called to initiate a primary action of the app
    //   onActionView  : Station Feed
    //   onActionAlarm : Alarm Response
    //

    public void onActionView(StationFeedStartSource source, String type, String code) {
        try { General.Log.v(); } catch (Exception e) { }

        onActionView(source, type, code, null, null, null, null);
    }

    public void onActionView(StationFeedStartSource source, String type, String code, String shareId) {
        try { General.Log.v(); } catch (Exception e) { }

        onActionView(source, type, code, shareId, null, null, null);
    }

    public void onActionView(StationFeedStartSource source, String type, String code, String stationTheme, String stationThemeColor, String stationThemeBackgroundColor) {
        try { General.Log.v(); } catch (Exception e) { }

        onActionView(source, type, code, null, stationTheme, stationThemeColor, stationThemeBackgroundColor);
    }

    public void onActionView(StationFeedStartSource source, String type, String code, String shareId, String stationTheme, String stationThemeColor, String stationThemeBackgroundColor) {
        try { General.Log.v(); } catch (Exception e) { }

        // Initiate a vibration (if enabled by the user)
        try {
            if (mMainFragmentView.isHapticFeedbackEnabled()) {
                mMainFragmentView.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
            }
        } catch (Exception e) {
            try { General.Log.w(e.getMessage()); } catch (Exception e2) { }
        }

        if (mPodcastURL != null) {
            return;
        }

        try {
            String fragmentClassName = getCurrentFragment().getClass().getName();

            if (fragmentClassName.equals(FeedFragment.class.getName()) ||
                    fragmentClassName.equals(LoadingFragment.class.getName())) {
                // Only clear the entire stack of fragments if the application is a portal
                if (LocalModel.getIsPortalApp()) {
                    clearFragmentBackStack();
                } else {
                    return; // Nothing to do
                }
            } else {
                clearFragmentBackStack();
            }

            if (mPINBundle != null) {
                displayCatalogFragment(mPINBundle);
            } else {
                // Set parameters for the Feed Fragment and Display the Station Feed
                Bundle data = new Bundle();
                data.putSerializable("source", source);

                String stationType = type;
                String playlistFeedCode = null;
                String stationFeedCode = code;
                String stationName = null;
                if (stationFeedCode != null) {
                    LocalModel.setFeedStationCode(stationFeedCode);
                } else {
                    String currentStreamingStationCode = LocalModel.getCurrentStreamingStationCode();
                    LocalModel.setFeedStationCode(currentStreamingStationCode);
                }

                JSONObject currentStationJSON = LibraryFragment.resolveCurrentStationJSON();
                if (currentStationJSON != null) {
                    if (LocalModel.getMAMSAppType("STATION").equals("DJ")) {
                        stationType = "DJ";
                        stationFeedCode = LocalModel.getMAMSDefaultPortalFeedCode(null);
                        playlistFeedCode = General.getText(currentStationJSON, "feed_code", null);
                        stationName = General.getText(LibraryFragment.resolveStationMenuJSON(), "name");
                        data.putString("streaming", String.valueOf(true));
                    }

                    if (stationType == null) {
                        stationType = General.getText(currentStationJSON, "feed_type", null);
                    }
                    if (stationFeedCode == null) {
                        stationFeedCode = General.getText(currentStationJSON, "feed_code", null);
                    }
                }

                if (playlistFeedCode != null) {
                    data.putString("playlist_feed_code", playlistFeedCode);
                }
                if (stationName != null) {
                    data.putString("title", stationName);
                }
                if (stationType != null) {
                    data.putString("type", stationType);
                }
                if (shareId != null) {
                    data.putString("clip_share_id", shareId);
                }
                if (stationTheme != null) {
                    data.putString("layout", stationTheme);
                }
                if (stationThemeColor != null) {
                    data.putString("themeColor", stationThemeColor);
                }
                if (stationThemeBackgroundColor != null) {
                    data.putString("themeBackgroundColor", stationThemeBackgroundColor);
                }
                if (stationFeedCode != null) {
                    data.putString("station", stationFeedCode);
                    displayFeedFragment(data, false);
                }
            }

            // Hide the main view and fade it back in
            mMainFragmentView.setVisibility(View.INVISIBLE);
            General.fadeViewIn(this, mMainFragmentView, 2000L, false);

        } catch (Exception e) {
            try { General.Log.w(e.getMessage()); } catch (Exception e2) { }
        }
    }

    private void onActionAlarm(final Intent alarmIntent) {
        try { General.Log.d(); } catch (Exception e) { }

        if (mStreamingFragment != null && mStreamingFragment.isEnabled()) {
            mAlarmIntent = true;

            // Aquire a wake lock for the device to ensure that alarm sound plays fully
            super.aquireWakeLock(60000L);
            super.eventAlarmSound(Alarm.get24HourSetTime(this));

            // Reset the action type of the alarm intent
            alarmIntent.setAction(Intent.ACTION_MAIN); // android.intent.action.MAIN

            // Start streaming after a delay unless something is already streaming
            Handler delayHandler = new Handler();
            delayHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    showToast(getResources().getString(R.string.alarm_triggered), true);

                    try {
                        String fragmentClassName = getCurrentFragment().getClass().getName();

                        if (fragmentClassName.equals(FeedFragment.class.getName()) ||
                                fragmentClassName.equals(LoadingFragment.class.getName())) {
                            if (isFragmentStreaming() || isServiceStreaming()) {
                                // Nothing to do!
                                return;
                            }

                            BusyView.Show(MainActivity.this, true, null);
                            LibraryFragment.resolveStationMenuJSON();

                            // Begin streaming
                            onStreamingButtonPressed(false);
                        }

                    } catch (Exception e) { try { General.Log.w(e.getMessage()); } catch (Exception e1) { } }
                }
            }, 5000L); // 5 Seconds
        }
    }

    private void playDefaultAlarm() {
        try { General.Log.d(); } catch (Exception e) { }

        mAlarmIntent = false;
        mDefaultAlarm = true;

        Intent audioPlayerServiceIntent = new Intent(mAudioPlayerServiceIntent);
        audioPlayerServiceIntent.removeExtra("com.miravo.audio.library.service.AudioPlayerService.AUDIO_PLAYER_TITLE");
        audioPlayerServiceIntent.removeExtra("com.miravo.audio.library.service.AudioPlayerService.AUDIO_PLAYER_APP_NAME");

        JSONObject currentStreamingStationJSON = LibraryFragment.resolveCurrentStreamingStationJSON();
        if (currentStreamingStationJSON != null) {
            String url = General.getText(currentStreamingStationJSON, "default_audio_alarm_url", null);
            if (url != null && !url.isEmpty()) {
                audioPlayerServiceIntent.putExtra("com.miravo.audio.library.service.AudioPlayerService.AUDIO_PLAYER_URL", url);
                startService(audioPlayerServiceIntent);
            }
        }
    }

    //
    // Option Menu Actions
    //

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        try { General.Log.v(); } catch (Exception e) { }

        // Let the base activity try to handle the click first
        if (super.onOptionsItemSelected(item)) {
            return true;
        }

        // Initiate a vibration (if enabled by the user)
        try {
            if (mMainFragmentView.isHapticFeedbackEnabled()) {
                mMainFragmentView.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
            }
        } catch (Exception e) {
            try { General.Log.w(e.getMessage()); } catch (Exception e2) { }
        }

        // Determine which menu item was selected
        final int itemID = item.getItemId();

        if (itemID == R.id.action_clip_list_artist ||
                itemID == R.id.action_clip_list ||
                itemID == R.id.action_clip_list_overflow) {
            // Browse for clips
            IBaseFragment currentFragment = getCurrentFragment();
            if (currentFragment != null && currentFragment instanceof ClipDetailWebFragment) {
                ((ClipDetailWebFragment) currentFragment).automaticallyExit();
            }

            displayClipFragment();

        }
        else if (itemID == R.id.action_open_external) {
            openExternalURL(mOpenExternalURL);
        }
        else if (itemID == android.R.id.home || itemID == R.id.action_up_artist || itemID == R.id.action_up) {
            // Go back to the previous view
            upAction();
        }
        else if (itemID == R.id.action_output_radio_to_headphones) {
            getRadioServiceAdapter().toggleSpeaker(true);
            LocalModel.setRadioStationCode(LocalModel.getRadioStationCode());
            showToast(getResources().getString(R.string.action_output_radio_to_speaker), false);
        }
        else if (itemID == R.id.action_output_radio_to_speaker) {
            getRadioServiceAdapter().toggleSpeaker(false);
            LocalModel.setRadioStationCode(LocalModel.getRadioStationCode());
            showToast(getResources().getString(R.string.action_output_radio_to_headphones), false);
        } else {
            return super.onOptionsItemSelected(item);
        }

        return true;
    }

    //
    // User Interface
    //

    private StreamingPlayerFragment mStreamingFragment = null;
    private Intent mAudioPlayerServiceIntent = null;
    private Bundle mPINBundle = null;
    private String mPodcastURL = null;
    private boolean mAlarmIntent = false;
    private boolean mDefaultAlarm = false;

    public void openExternalURL(String url) {
        openExternalURL(url, true);
    }

    public void openExternalURL(String url, boolean popFragment) {
        try { General.Log.i(); } catch (Exception e) { }

        if (url == null || url.isEmpty()) {
            return;
        }

        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));

        // Verify it resolves
        if (i.resolveActivity(getPackageManager()) != null) {
            startActivity(i);

            if (popFragment && getSupportFragmentManager().getBackStackEntryCount() > 0) {
                IBaseFragment fragment = getCurrentFragment();
                if (fragment != null && fragment instanceof BaseWebViewFragment) {
                    if (fragment.onBackPressed(true)) {
                        onBackPressed();
                    }
                }
            } else if (isDrawerOpen()) {
                closeDrawer(true);
            }
        }
    }

    public void upAction() {
        try { General.Log.i(); } catch (Exception e) { }

        IBaseFragment fragment = getCurrentFragment();
        if (fragment != null) {
            if (fragment instanceof BaseWebViewFragment) {
                if (fragment.onBackPressed(true)) {
                    onBackPressed();
                }
            } else {
                onBackPressed();
            }
        }
    }

    public void testMessage() {
        try { General.Log.i(); } catch (Exception e) { }

        showToast("Test Message in 5 seconds", true);

        Handler delayHandler = new Handler();
        delayHandler.postDelayed(new Runnable() { public void run() {

            String registrationId = getRegistrationId();

            String messageText = "";
            if (registrationId == null || registrationId.length() == 0) {
                messageText = "Registration ID: NOT REGISTERED";
            }
            else {
                messageText = String.format("Registration ID:\r\n\r\n%s", registrationId);
            }

            JSONObject messageJSON = new JSONObject();
            try {
                messageJSON.put("feed", "null");
                messageJSON.put("id", "null");
                messageJSON.put("url", "http://www.radioapp.example/");
            }
            catch (JSONException e) { }

            Intent intent = new Intent("com.google.android.c2dm.intent.RECEIVE");
            intent.putExtra("message", messageText);
            intent.putExtra("share", messageJSON.toString());
            sendBroadcast(intent);

        }}, 5000L); // 5 Seconds
    }
}
