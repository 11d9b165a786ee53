package com.miravo.clip.library.activity;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import com.miravo.clip.library.R;
import com.miravo.clip.library.fragment.AudioPlayerBarFragment;
import com.miravo.clip.library.fragment.BaseFragment;
import com.miravo.clip.library.fragment.LibraryFragment;
import com.miravo.clip.library.fragment.PodcastPlayerFragment;
import com.miravo.clip.library.fragment.StreamingPlayerFragment;
import com.miravo.clip.library.fragment.WebPollingFragment;
import com.miravo.clip.library.utility.AudioStartReason;
import com.miravo.clip.library.utility.AudioStopReason;
import com.miravo.clip.library.view.BaseCell;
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
import com.miravo.radioadapters.IFmRadioAdapter;
import org.json.JSONException;
import org.json.JSONObject;

//--------------------------------------------------------------------------------------------
public class MainActivity extends BaseActivity implements AudioManager.OnAudioFocusChangeListener, IClipStreamModelCallback, IClipStreamModelPostCallback, General.IFadeViewCallback, IFavoritesModelDeleteCallback, IFavoritesModelGetCallback, IFavoritesModelPostCallback, IFMRadioEventListener, LibraryActivity.IGeneralEditTextDialogCallback, IOnAirScheduleModelCallback, IPrerollModelCallback, General.ISlideViewCallback, ISummaryModelCallback {

    //--------------------------------------------------------------------------------------------
    //fragments
    private WebPollingFragment mWebPollingFragment = null;
    private StreamingPlayerFragment mStreamingFragment = null;
    private PodcastPlayerFragment mPodcastFragment = null;
    private AudioPlayerBarFragment mAudioPlayerBarFragment = null;
    //audio
    private Intent mAudioPlayerServiceIntent = null;
    private boolean mBasicFeed = false; // basic feeds
    private boolean mBasicFeaturedFeed = false; // basic featured feeds
    private AudioStopReason mAudioStopReason = null;
    private String mStreamingStationCode = null;
    //pin
    private BaseFragment mPINBaseFragment = null;
    private Bundle mPINBundle = null;
    private BaseCell mPINCell = null;
    private String mPINUniqueID = null;
    private String mPINClipID = null;
    private String mPINPlaylistID = null;
    private String mPINAudioType = null;
    private String mPINAudio = null;
    private String mPINArtist = null;
    private String mPINURL = null;
    private boolean mPINSampleOnly = true;
    //podcast
    private String mPodcastURL = null;
    private String mPodcastCategory = null;
    private String mPodcastFeedTitle = null;
    private String mPodcastFeedTitlePubDate = null;
    private String mPodcastFeedPubDate = null;
    private String mPodcastSeconds = null;
    private String mPodcastPlayedSeconds = null;
    private String mPodcastProgress = null;
    //alarm
    private boolean mAlarmIntent = false;
    private boolean mDefaultAlarm = false;
    //--------------------------------------------------------------------------------------------
    ///////////////////////////////////////////////////////////////////////////////////////////////
    //audio player service callbacks
    ///////////////////////////////////////////////////////////////////////////////////////////////

    //--------------------------------------------------------------------------------------------
    private void audioServiceStarted() {
        try {
            General.Log.v();
        } catch (Exception ex){}

         updateStreamingStatus(true, true, true);

        if((mAlarmIntent) || (mPodcastURL == null)){

            new Handler().postDelayed(new Runnable() { public void run() {
                displayAudioPlayerBarFragment();
            } }, 500);

            if(mAlarmIntent){
                try {
                    mAlarmIntent = false;
                    getClipStream();
                    eventStreamStart(AudioStartReason.START_REASON_ALARM, mStreamingStationCode = LibraryFragment.resolveCurrentStreamingStationCode());
                } finally {
                    super.releaseWakeLocks();
                }
            } else if(mPINURL != null){
                resumeAudioService();
                eventSongStart(mPINClipID, mPINPlaylistID, AudioStartReason.START_REASON_USER, LocalModel.getFeedStationCode(), String.valueOf(mPINSampleOnly));
                mAudioPlayerBarFragment.setArtistSong(mPINArtist, mPINAudio);
            } else {

                if(!mBasicFeed && !mBasicFeaturedFeed){
                    getClipStream();
                    mWebPollingFragment.poll(LibraryFragment.resolveCurrentStreamingStationCode());
                }
                eventStreamStart(AudioStartReason.START_REASON_USER, mStreamingStationCode = LibraryFragment.resolveCurrentStreamingStationCode());
            }

        } else {

            String progress = LibraryFragment.getCachedPodcastProgress(mPodcastFeedTitle, mPodcastFeedTitlePubDate);
            if(progress != null){
                seekAudioService(Integer.valueOf(progress));
            }

            displayPodcastPlayerFragment();
            eventPodcastStart(mPodcastCategory, mPodcastFeedTitle, mPodcastFeedTitlePubDate, mPodcastFeedPubDate, mPodcastSeconds);

            new Handler().postDelayed(new Runnable() { public void run() {
                resumeAudioService();
            } }, 500);
        }
    }
    //--------------------------------------------------------------------------------------------
    private void audioServiceStopped(boolean done) {
        try {
            General.Log.d(String.format("Done: %b", done));
        } catch (Exception ex){}

        updateStreamingStatus(false, false, true);

        mWebPollingFragment.poll(null); // stop polling
        mWebPollingFragment.stopMonitoringExpiringSoon();

        if(mDefaultAlarm){
            mDefaultAlarm = false;
        } else if (mPodcastURL == null){
            if(mPodcastCategory != null){

                LibraryFragment.cachePodcastState(mPodcastFeedTitle, mPodcastFeedTitlePubDate, mPodcastProgress);
                eventPodcastStop(mPodcastCategory, mPodcastFeedTitle, mPodcastFeedTitlePubDate, mPodcastFeedPubDate, mPodcastSeconds, mPodcastPlayedSeconds, mAudioStopReason, null, null);
                mStreamingStationCode = null;

                mPodcastCategory = null;
                mPodcastFeedTitle = null;
                mPodcastFeedTitlePubDate = null;
                mPodcastFeedPubDate = null;
                mPodcastSeconds = null;
                mPodcastPlayedSeconds = null;

            } else if((mPINURL == null) && (mStreamingStationCode != null)) {
                eventStreamStop(mAudioStopReason, mStreamingStationCode, null, null);
            }
        }

        abandonAudioFocus();

        if(mPINURL != null){

            eventSongStop(mPINClipID, mPINPlaylistID, mAudioStopReason, LocalModel.getFeedStationCode(), null, null);

            if(done) {

                final BaseFragment baseFragment = mPINBaseFragment;
                final String lastPINUniqueID = mPINUniqueID;
                final String lastPINAudioType = mPINAudioType;

                stopAudioService();

                if((!mPINSampleOnly) && (lastPINAudioType.equals("song"))){
                    if((baseFragment != null) && (lastPINUniqueID != null)) {
                        new Handler().postDelayed(new Runnable() { public void run() {
                            try {
                                General.Log.d();
                            } catch (Exception ex){}

                            baseFragment.autoPlayPreviousFeedPIN(lastPINUniqueID);
                        } }, 500);
                    } else {
                        new Handler().postDelayed(new Runnable() { public void run() {

                            try {
                                General.Log.d();
                            } catch (Exception ex){}

                            if(isAudioPlayBarActive()){
                                mAudioPlayerBarFragment.startPlaying();
                            }
                        } }, 500);
                    }
                }
            } else if (mPodcastURL != null){
                startPINService();
            }

            mStreamingStationCode = null;
            mPINBaseFragment = null;
            mPINURL = null;
            mPINUniqueID = null;
            mPINClipID = null;
            mPINPlaylistID = null;
            mPINAudioType = null;

        } else if (mPodcastURL != null){
            if(done){

                stopAudioService();

                if(mPodcastCategory != null){

                    LibraryFragment.cachePodcastState(mPodcastFeedTitle, mPodcastFeedTitlePubDate, String.valueOf(0));
                    eventPodcastStop(mPodcastCategory, mPodcastFeedTitle, mPodcastFeedTitlePubDate, mPodcastFeedPubDate, mPodcastSeconds, mPodcastPlayedSeconds, mAudioStopReason, null, null);
                    mStreamingStationCode = null;

                    mPodcastCategory = null;
                    mPodcastFeedTitle = null;
                    mPodcastFeedTitlePubDate = null;
                    mPodcastFeedPubDate = null;
                    mPodcastSeconds = null;
                    mPodcastPlayedSeconds = null;
                }

                hidePodcastPlayerFragment();
                onBackPressed();
                mPodcastURL = null;
            } else {

                if(mStreamingStationCode != null){
                    eventStreamStop(mAudioStopReason, mStreamingStationCode, null, null);
                }

                startPodcastService();
            }
        }
    }
    //--------------------------------------------------------------------------------------------
    private void audioServicePaused() {
        try {
            General.Log.v();
        } catch (Exception ex){}

        if(mPodcastURL != null){
            mPodcastFragment.audioServicePaused();
        }

        mAudioPlayerBarFragment.audioServicePaused();
    }
    //--------------------------------------------------------------------------------------------
    private void audioServiceResumed() {
        try {
            General.Log.v();
        } catch (Exception ex){}

        if(mPodcastURL != null){
            mPodcastFragment.audioServiceResumed();
        }

        mAudioPlayerBarFragment.audioServiceResumed();
    }
    //--------------------------------------------------------------------------------------------
    private void audioServiceRetrying() {
        try {
            General.Log.v();
        } catch (Exception ex){}

        updateStreamingStatus(false, false, false);
    }
    //--------------------------------------------------------------------------------------------
    private void audioServiceError() {
        try {
            General.Log.v();
        } catch (Exception ex){}

        String message;

        if(mPodcastURL != null){
            message = getResources().getString(R.string.network_warning_podcast_error_message);

            if(mPodcastCategory != null){
                LibraryFragment.cachePodcastState(mPodcastFeedTitle, mPodcastFeedTitlePubDate, mPodcastProgress);
                eventPodcastStop(mPodcastCategory, mPodcastFeedTitle, mPodcastFeedTitlePubDate, mPodcastFeedPubDate, mPodcastSeconds, mPodcastPlayedSeconds, mAudioStopReason, "ERROR_CODE_AUDIO", message);
                mPodcastCategory = null;
                mPodcastFeedTitle = null;
                mPodcastFeedTitlePubDate = null;
                mPodcastFeedPubDate = null;
                mPodcastSeconds = null;
                mPodcastPlayedSeconds = null;
            }

            stopAudioService();

            networkWarning(getResources().getString(R.string.error_audio), message, false);
        } else {
            mAudioPlayerBarFragment.audioServiceError();

            message = getResources().getString(R.string.network_warning_audio_error_message);

            eventAppError("ERROR_CODE_AUDIO", message);

            stopAudioService();

            networkWarning(getResources().getString(R.string.error_audio), message, false);
        }

        if(mAlarmIntent){
            playDefaultAlarm(); // play default alarm if alarm could not start
        }
    }
    //--------------------------------------------------------------------------------------------
    private void artistSongChanged(String artistSong) {
        try {
            General.Log.v();
        } catch (Exception ex){}

        if(mStreamingFragment != null){
            updateStreamingStatus(mStreamingFragment.isStreaming(), mStreamingFragment.isProgress(), true);
        }
    }
    //--------------------------------------------------------------------------------------------
    ///////////////////////////////////////////////////////////////////////////////////////////////
    //general callbacks
    ///////////////////////////////////////////////////////////////////////////////////////////////

    //--------------------------------------------------------------------------------------------
    private void setArtistSong(String artist, String song, String image){
        try {
            General.Log.v();
        } catch (Exception ex){}

        IFmRadioAdapter radioServiceAdapter = getRadioServiceAdapter();

        try {
            if(isFragmentStreaming() || ((radioServiceAdapter != null) && radioServiceAdapter.getIsStarted())) {
                String streamingTitle = mStreamingFragment.getStreamingTitle();
                String artistSong = String.format("%s%s", song, song.isEmpty() ? artist : String.format(" | %s", artist));
                String streamingPanelTitle;

                String stationName = LibraryFragment.resolveCurrentStationName();
                if((stationName != null) && (!stationName.isEmpty())){
                    streamingPanelTitle = String.format("%s\r\n%s", stationName, artistSong);
                } else {
                    streamingPanelTitle = String.format("Now Playing\r\n%s", artistSong);
                }

                if((streamingTitle == null) || (!streamingTitle.equals(streamingPanelTitle))) {
                    mStreamingFragment.setStreamingTitle(streamingPanelTitle);
                    mAudioPlayerBarFragment.setArtistSong(artist, song);
                    refreshAudioService(artistSong, image);
                    updateStreamingStatus(mStreamingFragment.isStreaming(), mStreamingFragment.isProgress(), false);
                }
            }
        } catch (Exception ex){}
    }

    //--------------------------------------------------------------------------------------------
    private boolean prepareToStartAudioService(JSONObject feedJSON) {
        try {
            General.Log.v();
        } catch (Exception ex){}

         updateStreamingStatus(true, true, true);

        boolean result;

        if (!isNetworkConnected()) {

            if(mAlarmIntent)
                playDefaultAlarm(); // play default alarm if alarm could not start
            updateStreamingStatus(false, false, false);
            onGeneralConnectionErrorDialog();
            result = false;
        } else {

            if(feedJSON == null)
                feedJSON = LibraryFragment.resolveCurrentStreamingStationJSON();

            if (feedJSON != null) {
                String bandCode = General.getText(feedJSON, "band_code", null);
                String stationCode = General.getText(feedJSON, "parent_feed", null);
                if(stationCode == null){
                    stationCode = General.getText(feedJSON, "feed_code", null);
                }

                String title = General.getText(feedJSON, "name");
                String owner = null;
                try {
                    JSONObject feedOwner = new JSONObject(General.getText(feedJSON, "feed_owner"));
                    if (feedOwner != null) owner = General.getText(feedOwner, "name");
                } catch (JSONException ex){}

                String frequencyBand = "";
                JSONObject stationJSON = LibraryFragment.resolveCurrentStationJSON();
                if(stationJSON != null)
                    frequencyBand = General.getText(stationJSON, "frequency_band");

                mAudioPlayerServiceIntent.putExtra("com.miravo.audio.library.service.AudioPlayerService.AUDIO_PLAYER_BAND_CODE", bandCode);
                mAudioPlayerServiceIntent.putExtra("com.miravo.audio.library.service.AudioPlayerService.AUDIO_PLAYER_STATION_CODE", stationCode);
                mAudioPlayerServiceIntent.putExtra("com.miravo.audio.library.service.AudioPlayerService.AUDIO_PLAYER_TITLE", title);
                mAudioPlayerServiceIntent.putExtra("com.miravo.audio.library.service.AudioPlayerService.AUDIO_PLAYER_OWNER", owner);
                mAudioPlayerServiceIntent.putExtra("com.miravo.audio.library.service.AudioPlayerService.AUDIO_PLAYER_FREQUENCY_BAND", frequencyBand);
                mAudioPlayerServiceIntent.putExtra("com.miravo.audio.library.service.AudioPlayerService.AUDIO_PLAYER_APP_NAME", "Now Playing");

                String url = General.getText(feedJSON, "stream_url", null);
                if((url != null) && (!url.isEmpty())) {

                    if(url.endsWith(".pls")){
                        mAudioPlayerServiceIntent.putExtra("com.miravo.audio.library.service.AudioPlayerService.AUDIO_PLAYER_PLAYLIST", url);
                    } else {
                        mAudioPlayerServiceIntent.putExtra("com.miravo.audio.library.service.AudioPlayerService.AUDIO_PLAYER_URL", url);
                    }

                    String feedCode = General.getText(feedJSON, "feed_code", null);
                    if (feedCode != null)
                        LocalModel.setCurrentStreamingStationCode(feedCode);

                    String layout = General.getText(feedJSON, "layout", "classic");
                    mBasicFeed = Boolean.valueOf(layout.equals("basic"));
                    mBasicFeaturedFeed = Boolean.valueOf(layout.equals("basic_featured"));

                    result = true;
                } else {
                    updateStreamingStatus(false, false, false);
                    audioServiceError();
                    result = false;
                }
            } else {
                updateStreamingStatus(false, false, false);
                audioServiceError();
                result = false;
            }
        }
        return result;
    }
    //--------------------------------------------------------------------------------------------
    //audio service
    //--------------------------------------------------------------------------------------------
    private void startAudioService() {
        try {
            General.Log.v();
        } catch (Exception ex){}

        mAudioStopReason = AudioStopReason.STOP_REASON_FAILURE;

        if(requestAudioFocus(1)){
            try {
                mAudioPlayerServiceIntent.putExtra("com.miravo.audio.library.service.AudioPlayerService.AUDIO_PLAYER_NO_PAUSE", "");
                startService(mAudioPlayerServiceIntent);
            } finally {
                mAudioPlayerServiceIntent.removeExtra("com.miravo.audio.library.service.AudioPlayerService.AUDIO_PLAYER_STATION_CODE");
                mAudioPlayerServiceIntent.removeExtra("com.miravo.audio.library.service.AudioPlayerService.AUDIO_PLAYER_TITLE");
                mAudioPlayerServiceIntent.removeExtra("com.miravo.audio.library.service.AudioPlayerService.AUDIO_PLAYER_OWNER");
                mAudioPlayerServiceIntent.removeExtra("com.miravo.audio.library.service.AudioPlayerService.AUDIO_PLAYER_FREQUENCY_BAND");
                mAudioPlayerServiceIntent.removeExtra("com.miravo.audio.library.service.AudioPlayerService.AUDIO_PLAYER_APP_NAME");
                mAudioPlayerServiceIntent.removeExtra("com.miravo.audio.library.service.AudioPlayerService.AUDIO_PLAYER_NO_PAUSE");
                mAudioPlayerServiceIntent.removeExtra("com.miravo.audio.library.service.AudioPlayerService.AUDIO_PLAYER_URL");
                mAudioPlayerServiceIntent.removeExtra("com.miravo.audio.library.service.AudioPlayerService.AUDIO_PLAYER_PLAYLIST");
            }
        } else {
            updateStreamingStatus(false, false, false);
            generalWarning(getResources().getString(R.string.error_audio), getResources().getString(R.string.general_warning_audio_error_message));
        }
    }
    //--------------------------------------------------------------------------------------------
    private void stopAudioService() {
        try {
            General.Log.d();
        } catch (Exception ex){}

        stopService(mAudioPlayerServiceIntent);

        if(mPINCell != null){
            mPINCell.flipAudio(false, true);
            mPINCell = null;
        }
        mPINBundle = null;
    }
    //--------------------------------------------------------------------------------------------
    private void backgroundAudioService() {
        try {
            General.Log.v();
        } catch (Exception ex){}

        if(isFragmentStreaming()){
            try {
                mAudioPlayerServiceIntent.putExtra("com.miravo.audio.library.service.AudioPlayerService.AUDIO_PLAYER_BACKGROUND", "");
                startService(mAudioPlayerServiceIntent);
            } finally {
                mAudioPlayerServiceIntent.removeExtra("com.miravo.audio.library.service.AudioPlayerService.AUDIO_PLAYER_BACKGROUND");
            }
        }
    }
    //--------------------------------------------------------------------------------------------
    private void refreshAudioService(String artistSong, String image) {
        try {
            General.Log.v();
        } catch (Exception ex){}

        if(isFragmentStreaming()){
            try {
                mAudioPlayerServiceIntent.putExtra("com.miravo.audio.library.service.AudioPlayerService.AUDIO_PLAYER_REFRESH", artistSong);
                mAudioPlayerServiceIntent.putExtra("com.miravo.audio.library.service.AudioPlayerService.AUDIO_PLAYER_SHOW_TOAST", String.valueOf(false));
                mAudioPlayerServiceIntent.putExtra("com.miravo.audio.library.service.AudioPlayerService.AUDIO_PLAYER_IMAGE", ((image == null) ? "" : image));
                startService(mAudioPlayerServiceIntent);
            } finally {
                mAudioPlayerServiceIntent.removeExtra("com.miravo.audio.library.service.AudioPlayerService.AUDIO_PLAYER_REFRESH");
                mAudioPlayerServiceIntent.removeExtra("com.miravo.audio.library.service.AudioPlayerService.AUDIO_PLAYER_SHOW_TOAST");
                mAudioPlayerServiceIntent.removeExtra("com.miravo.audio.library.service.AudioPlayerService.AUDIO_PLAYER_IMAGE");
            }
        }
    }
    //--------------------------------------------------------------------------------------------
    public void seekAudioService(int seconds) {
        try {
            General.Log.d();
        } catch (Exception ex){}

        try {
            mAudioPlayerServiceIntent.putExtra("com.miravo.audio.library.service.AudioPlayerService.AUDIO_PLAYER_SEEK", String.valueOf(seconds));
            startService(mAudioPlayerServiceIntent);
        } finally {
            mAudioPlayerServiceIntent.removeExtra("com.miravo.audio.library.service.AudioPlayerService.AUDIO_PLAYER_SEEK");
        }
    }
    //--------------------------------------------------------------------------------------------
}
//--------------------------------------------------------------------------------------------
