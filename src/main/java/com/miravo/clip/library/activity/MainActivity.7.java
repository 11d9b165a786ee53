package com.miravo.clip.library.activity;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.view.HapticFeedbackConstants;
import android.view.View;

import com.miravo.audio.library.service.AudioPlayerService;
import com.miravo.clip.library.fragment.AudioPlayerBarFragment;
import com.miravo.clip.library.fragment.BaseFragment;
import com.miravo.clip.library.fragment.PodcastPlayerFragment;
import com.miravo.clip.library.fragment.StreamingPlayerFragment;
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
import com.miravo.library.utility.General;
import com.miravo.radioadapters.IFMRadioEventListener;
import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.TimeZone;
import org.json.JSONObject;

public class MainActivity extends BaseActivity implements
    AudioManager.OnAudioFocusChangeListener, IClipStreamModelCallback,
    IClipStreamModelPostCallback, General.IFadeViewCallback, IFavoritesModelDeleteCallback, IFavoritesModelGetCallback,
    IFavoritesModelPostCallback, IFMRadioEventListener, LibraryActivity.IGeneralEditTextDialogCallback,
    IOnAirScheduleModelCallback, IPrerollModelCallback, General.ISlideViewCallback,
    ISummaryModelCallback {
  //region Member Variables
  private View mMainFragmentView;
  private boolean mStreamingPlayerVisible = false;
  private StreamingPlayerFragment mStreamingFragment = null;
  private PodcastPlayerFragment mPodcastFragment = null;
  private AudioPlayerBarFragment mAudioPlayerBarFragment = null;
  private boolean mStreamingButtonWasPressed = false;
  private Handler mStreamingPanelAutoCloseHandler = null;
  private Intent mAudioPlayerServiceIntent = null;
  private int mVolumeBeforeDuck = 0;
  private AudioStopReason mAudioStopReason = null;
  // PIN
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
  private int mPINDuration = 0;
  // Podcast
  private String mPodcastURL = null;
  private String mPodcastCategory = null;
  private String mPodcastFeedTitle = null;
  private String mPodcastFeedTitlePubDate = null;
  private String mPodcastFeedPubDate = null;
  private String mPodcastSeconds = null;
  private String mPodcastPlayedSeconds = null;
  private String mPodcastProgress = null;
  //endregion

  //region Pin Management

  /**
   * Start PIN service
   */
  private void startPINService() {
    try { General.Log.d(); } catch (Exception ignore) {}

    mAudioStopReason = AudioStopReason.STOP_REASON_ENDED;
    if (isServiceStreaming() || !requestAudioFocus(AudioManager.AUDIOFOCUS_GAIN)) return;

    try {
      startService(mAudioPlayerServiceIntent);
    } finally {
      mAudioPlayerServiceIntent.removeExtra("com.miravo.audio.library.service.AudioPlayerService.AUDIO_PLAYER_TITLE");
      mAudioPlayerServiceIntent.removeExtra("com.miravo.audio.library.service.AudioPlayerService.AUDIO_PLAYER_APP_NAME");
      mAudioPlayerServiceIntent.removeExtra("com.miravo.audio.library.service.AudioPlayerService.AUDIO_PLAYER_URL");
      mAudioPlayerServiceIntent.removeExtra("com.miravo.audio.library.service.AudioPlayerService.AUDIO_PLAYER_IMAGE");
    }
  }

  /**
   * Return whether PIN has been started)
   *
   * @return True if PIN has been started; False otherwise
   */
  public boolean isPINStarted() {
    try { General.Log.d(); } catch (Exception ignore) {}

    return isServiceStreaming() && mPINURL != null;
  }

  /**
   * PIN has started
   *
   * @param thumbnail Thumbnail to show in the audio player bar
   * @param bundle Bundle associated with PIN
   */
  public void PINStarted(String thumbnail, Bundle bundle) {
    try { General.Log.d(); } catch (Exception ignore) {}

    mAudioPlayerBarFragment.initializeStationThumbnail(thumbnail);
    mPINBundle = bundle;
  }

  /**
   * Check whether PIN can be started and register the cell if so
   *
   * @return True if PIN can be started; False otherwise
   */
  public boolean prepareToStartPIN(final BaseFragment baseFragment, final BaseCell baseCell, final String uniqueID,
                                   final String clipID, final String playlistID, final String audioType) {
    try { General.Log.d(); } catch (Exception ignore) {}

    if (isFragmentStreaming()) {
      return false;
    } else {
      registerPINCell(baseFragment, baseCell, uniqueID, clipID, playlistID, audioType);
      return true;
    }
  }

  /**
   * Start PIN
   *
   * @param playItNow Play-it-now JSON object
   * @param audioPlayerTitle Title shown by the audio player
   * @param song Song name
   * @param artist Artist name
   * @param feedTitle Feed title
   * @param feedImage Feed image
   */
  public void startPIN(JSONObject playItNow, String audioPlayerTitle, String song, String artist, String feedTitle,
                       String feedImage) {
    try { General.Log.d(); } catch (Exception ignore) {}

    mPINURL = General.getText(playItNow, "url", null);
    mPINSampleOnly = Boolean.valueOf(General.getText(playItNow, "track_access_sample_only", "true"));
    mPINDuration = Integer.valueOf(General.getText(playItNow, "duration", "0"));
    mAudioPlayerServiceIntent.putExtra("com.miravo.audio.library.service.AudioPlayerService.AUDIO_PLAYER_TITLE", audioPlayerTitle);
    mAudioPlayerServiceIntent.putExtra("com.miravo.audio.library.service.AudioPlayerService.AUDIO_PLAYER_URL", mPINURL);
    mAudioPlayerServiceIntent.putExtra("com.miravo.audio.library.service.AudioPlayerService.AUDIO_PLAYER_APP_NAME", feedTitle);
    mAudioPlayerServiceIntent.putExtra("com.miravo.audio.library.service.AudioPlayerService.AUDIO_PLAYER_IMAGE", feedImage);

    if (isServiceStreaming()) {
      mAudioStopReason = AudioStopReason.STOP_REASON_PREEMPT;
      stopAudioService();
    } else {
      startPINService();
    }
    mPINAudio = song;
    mPINArtist = artist;
  }

  /**
   * Start PIN after prepare to start PIN has been granted
   *
   * @param clip Clip JSON object
   * @param baseFragment Fragment containing cell
   * @param baseCell Cell radio button was clicked on
   * @param uniqueID UniqueID of cell
   * @param clipID ClipID of cell
   * @param artistURL Image URL shown by the audio player
   * @param audioType Audio type of cell
   */
  public void startAudioSegmentPIN(final JSONObject clip, final BaseFragment baseFragment, final BaseCell baseCell,
                                   final String uniqueID, final String clipID, final String song, final String artist,
                                   final String artistURL, final String audioType) {
    try { General.Log.d(); } catch (Exception ignore) {}

    // Is streaming panel up?
    if (isFragmentStreaming()) {
      hideAudioPlayerBarFragment();
      onStreamingButtonPressed(true);
    }

    new Handler().postDelayed(new Runnable() {
      @Override
      public void run() {
        registerPINCell(baseFragment, baseCell, uniqueID, clipID, null, audioType);

        if (mPINCell != null) {
          mPINCell.showAudioProgress(true);
          mPINCell.flipAudio(true, true);
        }

        mPINURL = General.getText(clip, "inline-play-url", null);
        mPINSampleOnly = false;
        mPINDuration = 0;
        mAudioPlayerServiceIntent.putExtra("com.miravo.audio.library.service.AudioPlayerService.AUDIO_PLAYER_TITLE", song);
        mAudioPlayerServiceIntent.putExtra("com.miravo.audio.library.service.AudioPlayerService.AUDIO_PLAYER_URL", mPINURL);
        mAudioPlayerServiceIntent.putExtra("com.miravo.audio.library.service.AudioPlayerService.AUDIO_PLAYER_APP_NAME", artist);
        mAudioPlayerServiceIntent.putExtra("com.miravo.audio.library.service.AudioPlayerService.AUDIO_PLAYER_IMAGE", artistURL);
        startPINService();
        mPINAudio = song;
        mPINArtist = artist;

        if (mPINBaseFragment != null) {
          mPINBaseFragment.onEnable();
        }
      }
    }, 500);
  }

  /**
   * Check whether streaming can be stopped before stopping
   */
  public boolean prepareToStopPIN() {
    try { General.Log.d(); } catch (Exception ignore) {}

    mAudioStopReason = AudioStopReason.STOP_REASON_USER;
    if (!isPINStarted() && isFragmentStreaming()) {
      return false;
    } else {
      stopPIN();
      return true;
    }
  }

  /**
   * Stop PIN play locally
   */
  public void stopPIN() {
    try { General.Log.d(); } catch (Exception ignore) {}

    stopAudioService();
  }

  /**
   * Register cell for PIN service
   * @param baseFragment Fragment containing cell
   * @param baseCell Cell radio button was clicked on
   * @param uniqueID UniqueID of cell
   * @param clipID ClipID of cell
   */
  public void registerPINCell(final BaseFragment baseFragment, final BaseCell baseCell, final String uniqueID,
                              final String clipID, final String playlistID, final String audioType) {
    try { General.Log.d(); } catch (Exception ignore) {}

    mPINBaseFragment = baseFragment;
    mPINCell = baseCell;
    mPINUniqueID = uniqueID;
    mPINClipID = clipID;
    mPINPlaylistID = playlistID;
    mPINAudioType = audioType;
  }

  /**
   * Unregister PIN cell
   */
  public void unRegisterPINCell() {
    try { General.Log.d(); } catch (Exception ignore) {}

    mPINCell = null;
  }

  /**
   * Unregister PIN Fragment
   */
  public void unRegisterPINFragment() {
    try { General.Log.d(); } catch (Exception ignore) {}

    mPINBaseFragment = null;
  }

  /**
   * Return PIN Unique ID
   * @return Unique ID associated with PIN
   */
  public String getPINUniqueID() {
    try { General.Log.d(); } catch (Exception ignore) {}

    return mPINUniqueID;
  }

  //endregion

  //region Podcast Management

  /**
   * Start podcast service
   */
  private void startPodcastService() {
    try { General.Log.d(); } catch (Exception ignore) {}

    mAudioStopReason = AudioStopReason.STOP_REASON_USER;
    if (isServiceStreaming()) return;

    audioServiceResumed();
    if (requestAudioFocus(AudioManager.AUDIOFOCUS_GAIN)) {
      try {
        new Handler().postDelayed(new Runnable() {
          @Override
          public void run() {
            // Hide Audio Player Bar Fragment
            hideAudioPlayerBarFragment();
          }
        }, 750);
        startService(mAudioPlayerServiceIntent);
      }
      finally {
        mAudioPlayerServiceIntent.removeExtra("com.miravo.audio.library.service.AudioPlayerService.AUDIO_PLAYER_TITLE");
        mAudioPlayerServiceIntent.removeExtra("com.miravo.audio.library.service.AudioPlayerService.AUDIO_PLAYER_APP_NAME");
        mAudioPlayerServiceIntent.removeExtra("com.miravo.audio.library.service.AudioPlayerService.AUDIO_PLAYER_URL");
        mAudioPlayerServiceIntent.removeExtra("com.miravo.audio.library.service.AudioPlayerService.AUDIO_PLAYER_IMAGE");
      }
    }
  }

  /**
   * Return whether podcast has been started)
   *
   * @return True if podcast has been started; False otherwise
   */
  public boolean isPodcastStarted() {
    try { General.Log.d(); } catch (Exception ignore) {}

    return isServiceStreaming() && mPodcastURL != null;
  }

  /**
   * Start podcast
   *
   * @param podcastURL Podcast URL
   * @param podcastCategory Podcast Category
   * @param feedTitle Feed Title
   * @param feedTitlePubDate Feed Title Publication Date
   * @param feedPubDate Feed Publication Date
   * @param feedImage Feed Image URL
   */
  public void startPodcast(String podcastURL, String podcastCategory, String feedTitle, String feedTitlePubDate, String feedPubDate, String feedImage) {
    try { General.Log.d(); } catch (Exception ignore) {}

    String podcastTitle = String.format("%s%s", feedTitlePubDate, feedTitlePubDate.isEmpty()?feedTitle:(feedTitle.isEmpty()?feedTitle:String.format(" | %s", feedTitle)));
    mAudioPlayerServiceIntent.putExtra("com.miravo.audio.library.service.AudioPlayerService.AUDIO_PLAYER_TITLE", podcastCategory);
    mAudioPlayerServiceIntent.putExtra("com.miravo.audio.library.service.AudioPlayerService.AUDIO_PLAYER_URL", podcastURL);
    mAudioPlayerServiceIntent.putExtra("com.miravo.audio.library.service.AudioPlayerService.AUDIO_PLAYER_APP_NAME", podcastTitle);
    mAudioPlayerServiceIntent.putExtra("com.miravo.audio.library.service.AudioPlayerService.AUDIO_PLAYER_IMAGE", feedImage == null?"":feedImage);
    mPodcastCategory = podcastCategory;
    mPodcastFeedTitle = feedTitle;
    mPodcastFeedTitlePubDate = feedTitlePubDate;
    mPodcastFeedPubDate = feedPubDate;
    mPodcastURL = podcastURL;

    if (isServiceStreaming()) {
      mAudioStopReason = AudioStopReason.STOP_REASON_PREEMPT;
      // Hide Audio Player Fragment
      hidePodcastPlayerFragment();
      stopAudioService();
    } else {
      startPodcastService();
    }
  }

  /**
   * Stop podcast service
   */
  public void stopPodcast() {
    try { General.Log.d(); } catch (Exception ignore) {}

    if (isPodcastStarted()) {
      // Hide Audio Player Fragment
      hidePodcastPlayerFragment();
      mPodcastURL = null;
      stopAudioService();
    }
  }

  //endregion

  //region Audio Management


  /**
   * Audio focus has changed
   * @param focusChange Integer representation of change in audio focus
   */
  @Override
  public void onAudioFocusChange(int focusChange) {
    try { General.Log.v(String.valueOf(focusChange)); } catch (Exception ignore) {}

    if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
      try {
        General.Log.i("Audio Focus Gained");
      } catch (Exception ignore) {}
      duckVolume(false);
    } else if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK) {
      try {
        General.Log.i("Audio Focus Lost (Can Duck)");
      } catch (Exception ignore) {}
    } else if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT || focusChange == AudioManager.AUDIOFOCUS_LOSS) {
      // No longer have audio focus
      if (!isFragmentStreaming()) return;

      try {
        General.Log.i("Audio Focus Lost");
      } catch (Exception ignore) {}
      mAudioStopReason = AudioStopReason.STOP_REASON_PREEMPT;
      shutdownAudioService();
    }
  }

  /**
   * Duck streaming volume
   *
   * @param duck True to duck the volume; False to restore it
   */
  private void duckVolume(boolean duck) {
    try { General.Log.v(String.format("%b", duck)); } catch (Exception ignore) {}

    AudioManager audioManager = (AudioManager)getSystemService(Context.AUDIO_SERVICE);

    int duckVolume = 1;

    if (duck) {
      mVolumeBeforeDuck = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);

      if (mVolumeBeforeDuck > 0) {
        // Duck volume, we don't mute completely
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, duckVolume, 0);
      }

    } else if (mVolumeBeforeDuck > 0) {
      // Restore volume
      if (audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) == duckVolume) {
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, mVolumeBeforeDuck, 0);
      }
      mVolumeBeforeDuck = 0;
    }
  }

  /**
   * Convert seek time
   * @param milliseconds Seek time in milliseconds
   * @return Converted time
   */
  private static String convertSeekTime(int milliseconds) {
    try { General.Log.v(String.valueOf(milliseconds)); } catch (Exception ignore) {}

    String strTime = new String();

    try {
      SimpleDateFormat formatter = new SimpleDateFormat("m:ss");
      formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
      strTime = formatter.format(new Date(milliseconds));
    } catch (Exception ex ) {
      ex.printStackTrace();
    }

    return strTime;
  }

  /**
   * Restore audio player service state
   */
  private void restoreAudioPlayerServiceState() {
    try { General.Log.v(); } catch (Exception ignore) {}

    mAudioPlayerServiceIntent = new Intent(this, AudioPlayerService.class);
    mAudioPlayerServiceIntent.putExtra("com.miravo.audio.library.service.AudioPlayerService.AUDIO_PLAYER_PACKAGE", getBaseContext().getPackageName());
    mAudioPlayerServiceIntent.putExtra("com.miravo.audio.library.service.AudioPlayerService.AUDIO_PLAYER_ACTIVITY", this.getClass().getName());
    startService(mAudioPlayerServiceIntent);
  }

  //endregion
  
  //region Audio Service Actions

  /**
   * Update streaming status
   *
   * @param enable Enable streaming
   * @param progress Set streaming progress
   * @param stopStreamingAfterDelay Close streaming panel after delay
   */
  private void updateStreamingStatus(final boolean enable, final boolean progress, final boolean stopStreamingAfterDelay) {
    try {
      General.Log.v(String.format("Streaming: %s Progress: %s Close Menu: %s",
          String.valueOf(enable), String.valueOf(progress), String.valueOf(stopStreamingAfterDelay)));
    } catch (Exception ignore) {}
    if (!enable && mStreamingFragment != null) mStreamingFragment.setStreamingTitle(null);
    if (mStreamingFragment != null) {
      mStreamingFragment.setStreaming(enable);
      mStreamingFragment.setProgress(progress);
    }
    if (stopStreamingAfterDelay && mStreamingButtonWasPressed) {
      mStreamingPanelAutoCloseHandler = new Handler();
      mStreamingPanelAutoCloseHandler.postDelayed(new Runnable() {
        public void run() {
          // Auto close if streaming panel is visible
          try { General.Log.v(); } catch (Exception ignore) {}
          if (mStreamingPlayerVisible) {
            hideStreamingPlayerFragment();
          }
        }
      }, enable ? 3000 : 1000);
    }
  }

  /**
   * Audio Service Progress
   * @param intent Intent of progress data
   */
  private void audioServiceProgress(Intent intent) {
    try { General.Log.v(); } catch (Exception ignore) {}

    if (mPodcastURL != null || mPINURL != null) {
      // Extract progress data
      int streamDuration = intent.getExtras().getString("com.miravo.audio.library.service.AudioPlayerService.PROGRESS_DURATION") != null ? Integer.parseInt(intent.getExtras().getString("com.miravo.audio.library.service.AudioPlayerService.PROGRESS_DURATION")) : 0;
      if (streamDuration > 0) {
        String totalSeconds = new String();
        try {
          totalSeconds = String.valueOf(streamDuration / 1000);
        } catch (Exception ignore) { totalSeconds = new String("0"); }
        mPodcastSeconds = totalSeconds;
        int streamPosition = intent.getExtras().getString("com.miravo.audio.library.service.AudioPlayerService.PROGRESS_POSITION") != null ? Integer.parseInt(intent.getExtras().getString("com.miravo.audio.library.service.AudioPlayerService.PROGRESS_POSITION")) : 0;
        String elapsedSeconds = String.valueOf(streamPosition / 1000);
        mPodcastPlayedSeconds = elapsedSeconds;
        String strElapsedTime = convertSeekTime(streamPosition);
        String strRemainingTime = String.format("-%s", convertSeekTime(streamDuration - streamPosition));
        int percentComplete = intent.getExtras().getString("com.miravo.audio.library.service.AudioPlayerService.PROGRESS_PERCENT") != null ? Integer.parseInt(intent.getExtras().getString("com.miravo.audio.library.service.AudioPlayerService.PROGRESS_PERCENT")) : 0;
        mPodcastProgress = String.valueOf(percentComplete);
        int bufferPercentComplete = intent.getExtras().getString("com.miravo.audio.library.service.AudioPlayerService.PROGRESS_BUFFER_PERCENT") != null ? Integer.parseInt(intent.getExtras().getString("com.miravo.audio.library.service.AudioPlayerService.PROGRESS_BUFFER_PERCENT")) : 0;
        if (mPodcastURL != null) {
          mPodcastFragment.audioServiceProgress(strElapsedTime, String.valueOf(percentComplete), String.valueOf(bufferPercentComplete), strRemainingTime);
        } else if (mPINURL != null) {
          mAudioPlayerBarFragment.setAudioProgress(strElapsedTime, percentComplete, bufferPercentComplete, strRemainingTime);
          if (mPINBaseFragment != null) {
            mPINBaseFragment.setAudioProgress(mPINUniqueID, strElapsedTime, streamDuration, streamPosition, strRemainingTime);
          }
          if (mPINCell != null) {
            mPINCell.setAudioProgress(streamDuration, streamPosition);
          }
          if (mPINSampleOnly && Integer.valueOf(mPodcastPlayedSeconds) > mPINDuration) {
            stopAudioService();
          }
        }
      }
    } else {
      if (mPINURL == null) stopPodcast();
    }
  }

  /**
   * Audio Service Mode Changed
   * @param intent Intent of progress data
   */
  private void audioServiceModeChanged(Intent intent) {
    try { General.Log.v(); } catch (Exception ignore) {}

    // Update streaming fragment
    if (intent.getExtras().getString("com.miravo.audio.library.service.AudioPlayerService.PLAYER_MODE_STARTED") != null) {
      // Streaming has started
      audioServiceStarted();
    } else if (intent.getExtras().getString("com.miravo.audio.library.service.AudioPlayerService.PLAYER_MODE_PAUSED") != null) {
      // Streaming has been paused
      audioServicePaused();
    } else if (intent.getExtras().getString("com.miravo.audio.library.service.AudioPlayerService.PLAYER_MODE_RESUMED") != null) {
      // Streaming has been resumed
      audioServiceResumed();
    } else if (intent.getExtras().getString("com.miravo.audio.library.service.AudioPlayerService.PLAYER_MODE_STOP_REQUEST") != null) {
      // Streaming stop request
      mStreamingFragment.setStreaming(true);

      // Fire haptic feedback
      try {
        if (mMainFragmentView.isHapticFeedbackEnabled()) {
          mMainFragmentView.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
        }
      } catch (Exception e) {
        try { General.Log.w(e.getMessage()); } catch (Exception ignore) {}
      }
      onStreamingButtonPressed(false);
    } else if (intent.getExtras().getString("com.miravo.audio.library.service.AudioPlayerService.PLAYER_MODE_STOPPED") != null) {
      // Streaming has stopped
      audioServiceStopped(false);
    } else if (intent.getExtras().getString("com.miravo.audio.library.service.AudioPlayerService.PLAYER_MODE_DONE") != null) {
      // Streaming is done playing
      mAudioStopReason = AudioStopReason.STOP_REASON_ENDED;
      audioServiceStopped(true);
    } else if (intent.getExtras().getString("com.miravo.audio.library.service.AudioPlayerService.PLAYER_MODE_RETRYING") != null) {
      // Streaming is retrying
      audioServiceRetrying();
    }
  }

  //endregion
}
