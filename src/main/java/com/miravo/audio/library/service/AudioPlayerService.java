/*
 * Runs audio playback as an Android service that is driven entirely by start intents.
 * onStartCommand reads string extras to start a URL, playlist, asset or file, or to refresh, seek,
 * pause, resume or stop the current player. URLs are resolved on an AsyncTask, which fills in
 * <$tag:type$> placeholders, follows PLS and M3U playlists and uses the response content type to
 * choose between the platform MediaPlayer and the aacdecoder MultiPlayer. Mode changes, metadata,
 * progress and errors go out as broadcasts to registered receivers, and the current mode is also
 * kept in a shared preference so that only changes are announced. Dropped streams go through
 * RetryTask with growing delays, while Timer-driven managers poll buffering, check that decoded
 * audio keeps flowing and report playhead time to the ratings AppSdk.
 */
package com.miravo.audio.library.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.media.RemoteControlClient;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.text.Html;

import com.miravo.audio.library.R;
import com.miravo.library.LocalModel;
import com.miravo.library.utility.General;
import com.miravo.library.utility.SmartImageDownloader;
import com.nielsen.app.sdk.AppSdk;
import com.spoledge.aacdecoder.IcyURLStreamHandler;
import com.spoledge.aacdecoder.MultiPlayer;
import com.spoledge.aacdecoder.PlayerCallback;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.URL;
import java.net.URLStreamHandler;
import java.net.URLStreamHandlerFactory;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Runs as an unbound service, since onBind returns null. Callers control it only through
 * startService intents, and the string extras keyed by the constants below select the action.
 */
public class AudioPlayerService extends Service {

    /**
     * URL scheme for ICY streams. onCreate registers a stream handler for it. When a URL's HTTP
     * status cannot be read, the URL is rewritten to this scheme for the AAC player, while
     * MediaPlayer is given the http form back.
     */
    public static final String SHOUTCAST_ICY_PROTOCOL = "icy";

    /**
     * Stream metadata is shown only when its key equals this value and also equals the
     * radioStreamMetaDataKey resource. Every other key reported by the AAC player is ignored.
     */
    private static final String AACP_METADATA_TITLE = "StreamTitle";

    /**
     * Fallback type passed to startAudioPlayer when a 200 response has no Content-Type. It does
     * not end with an AAC suffix, so MediaPlayer is chosen.
     */
    private static final String MPEG_AUDIO_TYPE = "mpeg";
    /**
     * M3U content type. On a response it marks the body as a playlist. Because it ends with
     * x-mpegurl, it also sends a stream to the AAC player when it is forced as the type after a
     * ProtocolException.
     */
    private static final String MPEG_AUDIO_URL_TYPE = "audio/x-mpegurl";

    public static final int AUDIO_BUFFER_CAPACITY_OVERRIDE_MS = 3500;

    /**
     * Number of retries allowed per failure run. Once it is used up, RetryTask resets the count to
     * 0 and reports "Retry failed".
     */
    private static final int RETRY_COUNT = 3;
    /**
     * Delay multiplier in ms: retry n sleeps n times this value, so three retries wait 5, 10 and
     * 15 seconds.
     */
    private static final int RETRY_DELAY_FACTOR = 5000;

    /**
     * Every outgoing broadcast sets FLAG_RECEIVER_REGISTERED_ONLY and carries
     * AUDIO_PLAYER_PACKAGE, so receivers can tell which app's player sent it.
     */
    public static final String ACTION_PROGRESS = "com.miravo.audio.library.service.AudioPlayerService.ACTION_PROGRESS";
    public static final String ACTION_ARTIST_SONG = "com.miravo.audio.library.service.AudioPlayerService.ACTION_ARTIST_SONG";
    public static final String ACTION_ERROR = "com.miravo.audio.library.service.AudioPlayerService.ACTION_ERROR";
    /**
     * Extra keys of ACTION_PROGRESS. Every value is sent as a decimal string, not an int.
     */
    public static final String PROGRESS_POSITION = "com.miravo.audio.library.service.AudioPlayerService.PROGRESS_POSITION";
    public static final String PROGRESS_DURATION = "com.miravo.audio.library.service.AudioPlayerService.PROGRESS_DURATION";
    public static final String PROGRESS_PERCENT = "com.miravo.audio.library.service.AudioPlayerService.PROGRESS_PERCENT";
    public static final String PROGRESS_BUFFER_PERCENT = "com.miravo.audio.library.service.AudioPlayerService.PROGRESS_BUFFER_PERCENT";
    public static final String ARTIST_SONG = "com.miravo.audio.library.service.AudioPlayerService.ARTIST_SONG";
    public static final String ERROR_MESSAGE = "com.miravo.audio.library.service.AudioPlayerService.ERROR_MESSAGE";

    /**
     * Extra keys read by onStartCommand. Each is fetched with getString, so callers must put
     * strings. For flags such as NO_PAUSE, STOP or BACKGROUND, only the presence of the key
     * counts.
     */
    public static final String AUDIO_PLAYER_FILE = "com.miravo.audio.library.service.AudioPlayerService.AUDIO_PLAYER_FILE";
    public static final String AUDIO_PLAYER_ASSET = "com.miravo.audio.library.service.AudioPlayerService.AUDIO_PLAYER_ASSET";
    public static final String AUDIO_PLAYER_URL = "com.miravo.audio.library.service.AudioPlayerService.AUDIO_PLAYER_URL";
    public static final String AUDIO_PLAYER_PLAYLIST = "com.miravo.audio.library.service.AudioPlayerService.AUDIO_PLAYER_PLAYLIST";
    public static final String AUDIO_PLAYER_BAND_CODE = "com.miravo.audio.library.service.AudioPlayerService.AUDIO_PLAYER_BAND_CODE";
    public static final String AUDIO_PLAYER_STATION_CODE = "com.miravo.audio.library.service.AudioPlayerService.AUDIO_PLAYER_STATION_CODE";
    public static final String AUDIO_PLAYER_TITLE = "com.miravo.audio.library.service.AudioPlayerService.AUDIO_PLAYER_TITLE";
    public static final String AUDIO_PLAYER_OWNER = "com.miravo.audio.library.service.AudioPlayerService.AUDIO_PLAYER_OWNER";
    public static final String AUDIO_PLAYER_FREQUENCY_BAND = "com.miravo.audio.library.service.AudioPlayerService.AUDIO_PLAYER_FREQUENCY_BAND";
    public static final String AUDIO_PLAYER_PACKAGE = "com.miravo.audio.library.service.AudioPlayerService.AUDIO_PLAYER_PACKAGE";
    public static final String AUDIO_PLAYER_ACTIVITY = "com.miravo.audio.library.service.AudioPlayerService.AUDIO_PLAYER_ACTIVITY";
    public static final String AUDIO_PLAYER_APP_NAME = "com.miravo.audio.library.service.AudioPlayerService.AUDIO_PLAYER_APP_NAME";
    public static final String AUDIO_PLAYER_IMAGE = "com.miravo.audio.library.service.AudioPlayerService.AUDIO_PLAYER_IMAGE";
    /**
     * REFRESH with non-empty text reshows the notification with that text. With empty text it only
     * rebroadcasts the stored metadata.
     */
    public static final String AUDIO_PLAYER_REFRESH = "com.miravo.audio.library.service.AudioPlayerService.AUDIO_PLAYER_REFRESH";
    public static final String AUDIO_PLAYER_SHOW_TOAST = "com.miravo.audio.library.service.AudioPlayerService.AUDIO_PLAYER_SHOW_TOAST";
    /**
     * When this key is absent, audioPlayerCanPause is true. When it is present, the player cannot
     * be paused.
     */
    public static final String AUDIO_PLAYER_NO_PAUSE = "com.miravo.audio.library.service.AudioPlayerService.AUDIO_PLAYER_NO_PAUSE";
    /**
     * PAUSE, RESUME and STOP are also the actions of the notification buttons, which send them
     * back to this service as start intents.
     */
    public static final String AUDIO_PLAYER_PAUSE = "com.miravo.audio.library.service.AudioPlayerService.AUDIO_PLAYER_PAUSE";
    public static final String AUDIO_PLAYER_RESUME = "com.miravo.audio.library.service.AudioPlayerService.AUDIO_PLAYER_RESUME";
    public static final String AUDIO_PLAYER_SEEK = "com.miravo.audio.library.service.AudioPlayerService.AUDIO_PLAYER_SEEK";
    public static final String AUDIO_PLAYER_STOP = "com.miravo.audio.library.service.AudioPlayerService.AUDIO_PLAYER_STOP";
    /**
     * Any value marks the start as a background notice. onStartCommand then only stores the
     * background mode and ignores every other extra.
     */
    public static final String AUDIO_PLAYER_BACKGROUND = "com.miravo.audio.library.service.AudioPlayerService.AUDIO_PLAYER_BACKGROUND";

//------------------------------------------------------------------------------

    private boolean audioPlayerBackground = false;
    /**
     * True while a deliberate stop is in progress. RetryTask and the checkpoint watchdog refuse to
     * restart playback while it is set, and playAudioUrl clears it.
     */
    private boolean audioPlayerStopping = false;
    /**
     * True unless NO_PAUSE was given. When true, a prepared MediaPlayer is started and paused at
     * once, and the notification may offer a Pause action.
     */
    private boolean audioPlayerCanPause = false;

    /**
     * Station details from the last URL start, kept so RetryTask can call playAudioUrl again with
     * the same values.
     */
    private String audioPlayerBandCode = null;
    private String audioPlayerStationCode = null;
    private String audioPlayerTitle = null;
    private String audioPlayerOwner = null;
    private String audioPlayerFrequencyBand = null;
    private String audioPlayerPackage = null;
    private String audioPlayerActivity = null;
    private String audioPlayerAppName = null;
    private String audioPlayerImage = null;

    /**
     * URL currently played or attempted. It is null for assets and files, and that null keeps
     * RetryTask from retrying them.
     */
    private String audioPlayerURL = null;
    /**
     * Entries of the last parsed playlist, used to move on to the next entry when one answers with
     * a non-OK status.
     */
    private String[] audioPlayerURLs = null;

    /**
     * Last text and image sent out. Both setArtistSongMetadata and showNotification write them
     * back, and pause, resume and prepare reuse them to redraw the notification.
     */
    private String currentMetadata = null;
    private String currentImage = null;
    /**
     * Loaded from the radioStreamMetaDataKey resource by initializeMetadata. It stays null until
     * then, and while null all stream metadata is dropped.
     */
    private String metadataKey = null;

    /**
     * isPlayerStarted treats the service as started when either player object is non-null.
     */
    private MediaPlayer mMediaPlayer;
    private MultiPlayer mAACPlayer;

    private AudioManager mAudioManager = null;
    private RemoteControlClient mRemoteControlClient = null;

    /**
     * Failures since the last reset. stopAudioPlayers zeroes this through initializeRetryURLTask,
     * so the AAC callbacks save it and restore it around that call to keep counting across
     * attempts.
     */
    private int currentRetryCount = 0;

    /**
     * Main-looper handlers created on first use. initializePlayURLTask and initializeRetryURLTask
     * clear their pending posts.
     */
    private Handler playHandler = null;
    private Handler retryHandler = null;

    /**
     * Watchdog flag. AudioPlayingCheckpointManager clears it at the start of each 30-second
     * window, and every PCM feed callback from the AAC player sets it.
     */
    private boolean audioPlayingCheckpointed = false;

    /**
     * Latest tasks, held so they can be cancelled when a new start or a stop comes in.
     */
    private AsyncTask<?, ?, ?> playAudioURLTask = null;
    private AsyncTask<?, ?, ?> retryTask = null;

//------------------------------------------------------------------------------

    private MediaPlayer.OnErrorListener mMediaPlayerOnerrorListener = new MediaPlayer.OnErrorListener() {
        @Override
        public boolean onError(MediaPlayer mp, int what, int extra) {
            try {
                General.Log.w();
            } catch (Exception e) {
            }
            // Releases the player before reporting. Returning true marks the error as handled, so
            // MediaPlayer does not also call the completion listener.
            stopMediaPlayer();
            // With a null message, the error broadcast carries an empty string.
            setError(null);
            return true;
        }
    };

//------------------------------------------------------------------------------

    private MediaPlayer.OnPreparedListener mMediaPlayerOnPreparedListener = new MediaPlayer.OnPreparedListener() {
        public void onPrepared(MediaPlayer mediaPlayer) {
            try {
                General.Log.v();
            } catch (Exception e) {
            }
            // Buffering updates are attached only at this point. startMediaPlayer() set the
            // listener to null, so no progress is sent while the player prepares.
            mediaPlayer.setOnBufferingUpdateListener(mMediaPlayerOnBufferingUpdateListener);
            mediaPlayer.start();
            // When pausing is allowed, the player is started and paused straight away, leaving it
            // ready but silent until a RESUME intent arrives.
            if (audioPlayerCanPause) {
                mediaPlayer.pause();
            }
            setPlayerStarted();
            // Only when pausing is not allowed is the notification redrawn here, using the stored
            // text and image.
            if (!audioPlayerCanPause) {
                showNotificationAsync(currentMetadata, currentImage, true, false);
            }
        }
    };

//------------------------------------------------------------------------------

    private MediaPlayer.OnCompletionListener mMediaPlayerOnCompletionListener = new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer mediaPlayer) {
            try {
                General.Log.v();
            } catch (Exception e) {
            }
            // A missing player gives -1. A duration of exactly 0 goes to a silent retry instead of
            // ending. Any other value, -1 included, releases the player, sets the DONE mode and
            // stops the service.
            int duration = mMediaPlayer != null ?
                    mMediaPlayer.getDuration() : -1;
            if (duration == 0) {
                retry(new String());
            } else {
                stopMediaPlayer();
                setPlayerEnded();
                stopSelf();
            }
        }
    };

//------------------------------------------------------------------------------

    private MediaPlayer.OnBufferingUpdateListener mMediaPlayerOnBufferingUpdateListener = new MediaPlayer.OnBufferingUpdateListener() {
        @Override
        public void onBufferingUpdate(MediaPlayer mp, int percent) {
            try {
                General.Log.v();
            } catch (Exception e) {
            }
            // At 100 percent this listener is removed, and a one-second timer takes over. The
            // timer rebroadcasts progress with the buffer at 100 until the player is released.
            if (percent >= 100) {
                mMediaPlayer.setOnBufferingUpdateListener(null);
                //-- self terminates after schedule
                new MediaPlayerBufferingUpdateManager();
            } else {
                onMediaPlayerBufferingUpdate(mp, percent);
            }
        }
    };

//------------------------------------------------------------------------------

    private MediaPlayer.OnInfoListener mMediaPlayerOnInfoListener = new MediaPlayer.OnInfoListener() {
        @Override
        public boolean onInfo(MediaPlayer mp, int what, int extra) {
            // Returning false leaves every info event unhandled.
            return false;
        }
    };

//------------------------------------------------------------------------------

    private PlayerCallback mAACPlayerCallback = new PlayerCallback() {

        @Override
        public void playerStarted() {
            try {
                General.Log.v();
            } catch (Exception e) {
            }
            // Announces the started mode, starts ratings reporting and starts the 30-second
            // watchdog, which restarts the stream if no PCM feed marks audio as flowing.
            setPlayerStarted();
            startPlayingNielsenSdk();
            //-- self terminates after schedule
            new AudioPlayingCheckpointManager();
        }

        @Override
        public void playerAudioTrackCreated(AudioTrack audioTrack) {
            try {
                General.Log.v();
            } catch (Exception e) {
            }
        }

        @Override
        public void playerPCMFeedBuffer(boolean isPlaying, int bufSizeMs, int bufCapacityMs) {
            try {
                General.Log.v(String.format("Playing: [%b] BuffSizeMs: [%d] BuffCapacityMS: [%d]",
                        isPlaying,
                        bufSizeMs,
                        bufCapacityMs));
            } catch (Exception e) {
            }
            // Each feed callback stores isPlaying, so the watchdog can tell whether audio actually
            // flowed during the last window.
            setAudioPlayingCheckpoint(isPlaying);
        }

        @Override
        public void playerStopped(int perf) {
            try {
                General.Log.v(String.format("Perf: %d", perf));
            } catch (Exception e) {
            }
            // stopAudioPlayers resets currentRetryCount. Saving and restoring it makes repeated
            // drops count toward RETRY_COUNT instead of starting again at zero.
            int retryCount = currentRetryCount;
            // Passing the current stopping flag keeps a deliberate stop deliberate. The retry that
            // follows then returns false and, because its message is empty, reports nothing.
            stopAudioPlayers(audioPlayerStopping);
            currentRetryCount = retryCount;
            stopPlayingNielsenSdk();
            retry(new String());
        }

        @Override
        public void playerException(Throwable t) {
            try {
                General.Log.w(t.getLocalizedMessage());
            } catch (Exception e) {
            }
            // Same teardown as playerStopped, but the exception message goes into RetryTask. When
            // retrying ends without success, that message reaches setError and the error
            // broadcast.
            int retryCount = currentRetryCount;
            stopAudioPlayers(audioPlayerStopping);
            currentRetryCount = retryCount;
            stopPlayingNielsenSdk();
            retry(t.getMessage());
        }

        @Override
        public void playerMetadata(String key, String value) {
            try {
                General.Log.v(String.format("Key: [%s] Value: [%s]", key, value));
            } catch (Exception e) {
            }
            // Acts only when the incoming key equals both metadataKey and "StreamTitle". Before
            // initializeMetadata has run, metadataKey is null and every value is dropped.
            if (key != null &&
                    metadataKey != null &&
                    metadataKey.length() > 0 &&
                    metadataKey.equals(key) &&
                    metadataKey.equals(AACP_METADATA_TITLE)) {
                if (value != null) {
                    // Html.fromHtml turns entities and tags in the stream title into plain text.
                    value = Html.fromHtml(value).toString();
                }
                // A non-empty title is shown reversed, so "Name - Track" becomes "Track - Name".
                // An empty title keeps the current text, and the image is cleared.
                setArtistSongMetadata(value != null && value.length() != 0 ?
                                reverseMetadata(value) :
                                currentMetadata == null ?
                                        new String() :
                                        currentMetadata,
                        new String(),
                        true,
                        false);
            }
        }

    };

//------------------------------------------------------------------------------

    public void onCreate() {
        super.onCreate();
        try {
            General.Log.v();
        } catch (Exception e) {
        }
        // Resets the stored mode and removes notifications left from an earlier run, before any
        // player exists.
        setPlayerMode("com.miravo.audio.library.service.AudioPlayerService.PLAYER_MODE_STOPPED");
        ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
        try {
            // The factory can be installed only once per process. A later creation of the service
            // makes setURLStreamHandlerFactory throw an Error, which is why Throwable is caught.
            // Returning null for other protocols leaves the default handlers in place.
            URL.setURLStreamHandlerFactory(new URLStreamHandlerFactory() {
                @Override
                public URLStreamHandler createURLStreamHandler(String protocol) {
                    if (SHOUTCAST_ICY_PROTOCOL.equals(protocol)) {
                        return new IcyURLStreamHandler();
                    }
                    return null;
                }
            });
        } catch (Throwable ignored) {
        }
        try {
            if (mAudioManager == null) {
                mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            }
            if (mRemoteControlClient == null) {
                // The client is built on a broadcast PendingIntent for ACTION_MEDIA_BUTTON. It
                // starts with cleared metadata and, because no MediaPlayer exists yet, in the
                // stopped state.
                mRemoteControlClient = new RemoteControlClient(
                        PendingIntent.getBroadcast(
                                this, 0,
                                new Intent(Intent.ACTION_MEDIA_BUTTON),
                                0));
                mAudioManager.registerRemoteControlClient(mRemoteControlClient);
                clearRemoteNotification();
            }
        } catch (Exception ignored) {
        }
    }

//------------------------------------------------------------------------------

    @Override
    public IBinder onBind(Intent arg0) {
        try {
            General.Log.v();
        } catch (Exception e) {
        }
        // Binding is not supported; callers use start intents only.
        return null;
    }

//------------------------------------------------------------------------------

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        try {
            General.Log.v();
        } catch (Exception e) {
        }
        // The background check comes first. When the extra is set, only the mode preference is
        // written and no playback action runs.
        audioPlayerBackground = intent != null &&
                intent.getExtras() != null &&
                intent.getExtras().getString(AUDIO_PLAYER_BACKGROUND) != null;
        if (!audioPlayerBackground) {
            // With a player present, the extras are checked in the order REFRESH, SEEK, PAUSE,
            // RESUME, STOP, and only the first one found takes effect. An intent with none of them
            // rebroadcasts the started mode and metadata.
            if (isPlayerStarted()) {
                if (intent != null &&
                        intent.getExtras() != null &&
                        intent.getExtras().getString(AUDIO_PLAYER_REFRESH) != null) {
                    // SHOW_TOAST is parsed with Boolean.valueOf, so any value other than "true"
                    // (case ignored) means false. When the key is absent, the default is true. The
                    // result becomes forceNotifications.
                    if (intent.getExtras().getString(AUDIO_PLAYER_REFRESH).length() > 0) {
                        showNotificationAsync(
                                intent.getExtras().getString(AUDIO_PLAYER_REFRESH),
                                intent.getExtras().getString(AUDIO_PLAYER_IMAGE),
                                true,
                                intent.getExtras().getString(AUDIO_PLAYER_SHOW_TOAST) != null ?
                                        Boolean.valueOf(intent.getExtras().getString(AUDIO_PLAYER_SHOW_TOAST)) :
                                        true);
                    } else {
                        // Empty REFRESH text rebroadcasts the stored metadata. When forced, this
                        // also redraws the notification with that text.
                        broadcastMetadata(intent.getExtras().getString(AUDIO_PLAYER_SHOW_TOAST) != null ?
                                Boolean.valueOf(intent.getExtras().getString(AUDIO_PLAYER_SHOW_TOAST)) :
                                true);
                    }
                } else if (intent != null &&
                        intent.getExtras() != null &&
                        intent.getExtras().getString(AUDIO_PLAYER_SEEK) != null) {
                    seekMediaPlayer(intent.getExtras().getString(AUDIO_PLAYER_SEEK));
                } else if (intent != null &&
                        intent.getExtras() != null &&
                        intent.getExtras().getString(AUDIO_PLAYER_PAUSE) != null) {
                    pauseMediaPlayer();
                } else if (intent != null &&
                        intent.getExtras() != null &&
                        intent.getExtras().getString(AUDIO_PLAYER_RESUME) != null) {
                    resumeMediaPlayer();
                } else if (intent != null &&
                        intent.getExtras() != null &&
                        intent.getExtras().getString(AUDIO_PLAYER_STOP) != null) {
                    // Closing system dialogs collapses the notification shade after the Stop
                    // button. This branch then only records and broadcasts the stop request. It
                    // does not release the players; onDestroy's stopAudioPlayers(true) does that.
                    getBaseContext().sendBroadcast(
                            new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
                    setPlayerStopRequest();
                } else {
                    // A repeated start to a running service only rebroadcasts. setPlayerMode stays
                    // quiet when STARTED is already stored, but the metadata broadcast still goes
                    // out.
                    setPlayerStarted();
                }
            } else if (intent != null &&
                    intent.getExtras() != null &&
                    intent.getExtras().getString(AUDIO_PLAYER_ASSET) != null) {
                playAudioAsset(intent.getExtras().getString(AUDIO_PLAYER_ASSET));
            } else if (intent != null &&
                    intent.getExtras() != null &&
                    intent.getExtras().getString(AUDIO_PLAYER_FILE) != null) {
                playAudioFile(intent.getExtras().getString(AUDIO_PLAYER_FILE));
            } else if (intent != null &&
                    intent.getExtras() != null &&
                    (intent.getExtras().getString(AUDIO_PLAYER_URL) != null ||
                            intent.getExtras().getString(AUDIO_PLAYER_PLAYLIST) != null)) {
                // URL wins over PLAYLIST when both are present. Both go through the same
                // content-type resolution, so a plain URL can still turn out to be a playlist.
                playAudioUrl(
                        intent.getExtras().getString(AUDIO_PLAYER_URL) != null ?
                                intent.getExtras().getString(AUDIO_PLAYER_URL) :
                                intent.getExtras().getString(AUDIO_PLAYER_PLAYLIST),
                        intent.getExtras().getString(AUDIO_PLAYER_BAND_CODE),
                        intent.getExtras().getString(AUDIO_PLAYER_STATION_CODE),
                        intent.getExtras().getString(AUDIO_PLAYER_TITLE),
                        intent.getExtras().getString(AUDIO_PLAYER_OWNER),
                        intent.getExtras().getString(AUDIO_PLAYER_FREQUENCY_BAND),
                        intent.getExtras().getString(AUDIO_PLAYER_PACKAGE),
                        intent.getExtras().getString(AUDIO_PLAYER_ACTIVITY),
                        intent.getExtras().getString(AUDIO_PLAYER_APP_NAME),
                        intent.getExtras().getString(AUDIO_PLAYER_IMAGE),
                        intent.getExtras().getString(AUDIO_PLAYER_NO_PAUSE) == null);
            }
        } else {
            // Written straight to the preference without a broadcast. The next setPlayerMode call
            // therefore always finds a different stored value and announces its mode.
            LocalModel.setSharedPreference(
                    "com.miravo.audio.library.service.AudioPlayerService.ACTION_PLAYER_MODE",
                    "com.miravo.audio.library.service.AudioPlayerService.PLAYER_MODE_BACKGROUND");
        }
        return super.onStartCommand(intent, flags, startId);
    }

//------------------------------------------------------------------------------

    @Override
    public void onDestroy()
    {
        try {
            General.Log.v();
        } catch (Exception e) {
        }
        // Passing true marks the stop as deliberate, so a late player callback cannot start a
        // retry.
        stopAudioPlayers(true);
        // stopAudioPlayers has already set STOPPED, so setPlayerMode finds the same value stored
        // and sends no second broadcast.
        setPlayerMode("com.miravo.audio.library.service.AudioPlayerService.PLAYER_MODE_STOPPED");
        ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
        try {
            if (mAudioManager != null) {
                // Metadata is cleared before unregistering, so the lock screen does not keep the
                // last track.
                clearRemoteNotification();
                mAudioManager.unregisterRemoteControlClient(mRemoteControlClient);
            }
        } catch (Exception ignored) {
        }
        super.onDestroy();
    }

//------------------------------------------------------------------------------

    private void playAudioUrl(final String audioUrl,
                              String bandCode,
                              String stationCode,
                              String audioTitle,
                              String audioOwner,
                              String audioFrequencyBand,
                              String audioPackage,
                              String audioActivity,
                              String audioAppName,
                              String audioImage,
                              boolean canPause) {
        try {
            General.Log.d(String.format("URL: %s Package: %s Activity: %s App: %s",
                    audioUrl,
                    audioPackage,
                    audioActivity,
                    audioAppName));
        } catch (Exception ignored) {
        }
        // Every station detail is stored before posting, because RetryTask replays them from these
        // fields.
        audioPlayerBandCode = bandCode;
        audioPlayerStationCode = stationCode;
        // A null or empty title falls back to "Now Playing", which the notification and the
        // lock-screen album field then show.
        audioPlayerTitle = audioTitle != null && audioTitle.length() > 0 ?
                audioTitle : "Now Playing";
        audioPlayerOwner = audioOwner;
        audioPlayerFrequencyBand = audioFrequencyBand;
        audioPlayerPackage = audioPackage;
        audioPlayerActivity = audioActivity;
        audioPlayerAppName = audioAppName;
        audioPlayerImage = audioImage;
        audioPlayerCanPause = canPause;
        // A fresh start clears any deliberate-stop flag left by an earlier stop or error.
        audioPlayerStopping = false;
        playHandler = playHandler == null ?
                new Handler(getBaseContext().getMainLooper()) : playHandler;
        // Posted to the main looper because AsyncTask must be created and executed on the UI
        // thread. initializePlayURLTask first drops any queued start and cancels the running
        // resolution, so only the newest request goes on.
        playHandler.post(new Runnable() {
            public void run() {
                initializePlayURLTask();
                playAudioURLTask = new PlayAudioURLTask().execute(audioUrl);
            }
        });
    }

//------------------------------------------------------------------------------

    private String substituteURLParameters(String audioUrl) {
        try {
            General.Log.v();
        } catch (Exception e) {
        }
        String url = new String();
        String delimiters = "(?=(<\\$))|(?<=(\\$>))";
        String[] tokens = audioUrl.split(delimiters);
        for (String token : tokens) {
            // Every token is trimmed, so whitespace around literal parts of the URL is dropped as
            // well.
            String parameter = token.trim();
            if (parameter.startsWith("<$") &&
                    parameter.contains(":") &&
                    parameter.endsWith("$>")) {
                // ":TS" splits into an empty tag name and "TS", because String.split keeps a
                // leading empty string.
                String subStr = parameter.substring(2, parameter.length() - 2).trim();
                String[] parts = subStr.split(":");
                parameter = resolveURLParameterValue(parts[0], parts[1]);
            }
            url += parameter;
        }
        return url;
    }

//------------------------------------------------------------------------------

    private String resolveURLParameterValue(String tagName, String dataType) {
        try {
            General.Log.v();
        } catch (Exception e) {
        }
        // Any unrecognised tag and type pair resolves to an empty string, so the tag simply
        // disappears from the URL.
        String value = "";
        if (tagName.equals("")) {
            // An empty tag with type TS yields the current Unix time in whole seconds, with the
            // milliseconds truncated.
            if (dataType.equals("TS")) {
                value = String.valueOf(
                        TimeUnit.MILLISECONDS.toSeconds(
                                System.currentTimeMillis()));
            }
        } else if (tagName.equals("listenerid") && dataType.equals("ID")) {
            // The listener id is created once from a random UUID and stored under the tag name, so
            // every later URL from this install carries the same value.
            String listener_id = LocalModel.getSharedPreference(tagName, null);
            if (listener_id == null) {
                listener_id = UUID.randomUUID().toString();
                LocalModel.setSharedPreference(tagName, listener_id);
            }
            value = listener_id;
        }
        return value;
    }

//------------------------------------------------------------------------------

    private String[] parsePlaylist(HttpURLConnection httpURLConnection, String contentType) {
        try {
            General.Log.v();
        } catch (Exception e) {
        }
        // Collects entries in file order without duplicates. On a read error it reports through
        // setError and still returns whatever was gathered before the failure.
        ArrayList<String> urls = new ArrayList<String>();
        try {
            BufferedReader in =
                    new BufferedReader(
                            new InputStreamReader(
                                    httpURLConnection.getInputStream()));
            String line;
            while ((line = in.readLine()) != null) {
                if (contentType.contains("audio/x-scpls") ||
                        contentType.contains("application/pls+xml") ||
                        contentType.contains("application/octet-stream")) {
                    if (!line.trim().equals("[playlist]") &&
                            !line.trim().equals("") &&
                            line.split("=", 2).length == 2 &&
                            line.split("=", 2)[0].trim().toLowerCase().startsWith("file")) {
                        String file = line.split("=", 2)[1].trim();
                        if (!urls.contains(file)) {
                            try {
                                General.Log.v(String.format("file: %s", file));
                            } catch (Exception e) {
                            }
                            urls.add(file);
                        }
                    }
                } else if (contentType.contains("audio/x-mpegurl") &&
                        !line.trim().startsWith("#") &&
                        !line.trim().equals("")) {
                    String file = line;
                    if (!urls.contains(file)) {
                        try {
                            General.Log.v(String.format("file: %s", file));
                        } catch (Exception e) {
                        }
                        urls.add(file);
                    }
                }
            }
        } catch (Exception e) {
            setError(e.getMessage());
        }
        return urls.toArray(new String[urls.size()]);
    }

//------------------------------------------------------------------------------

    private void startAudioPlayer(final String audioUrl, String contentType) {
        try {
            General.Log.v(contentType);
        } catch (Exception e) {
        }
        // Any text type, such as an HTML page, ends playback with an "unavailable" error instead
        // of starting a player.
        if (contentType.startsWith("text")) {
            setPlayerEnded();
            setError("The audio is currently unavailable");
        } else {
            // The end of the type string picks the decoder: AAC types and x-mpegurl go to the
            // MultiPlayer, and everything else goes to MediaPlayer. "audio/aacp" matches, but a
            // type with trailing parameters does not.
            if (contentType.endsWith("aac") ||
                    contentType.endsWith("aacp") ||
                    contentType.endsWith("x-aac") ||
                    contentType.endsWith("x-mpegurl")) {
                startAACPlayer(audioUrl);
            } else {
                startMediaPlayer(audioUrl);
            }
            // The app name becomes the first notification text until stream metadata replaces it.
            // Because the text equals the app name, the ticker then shows only the title.
            initializeMetadata(
                    audioPlayerAppName == null ?
                            new String() : audioPlayerAppName,
                    audioPlayerImage == null ?
                            new String() : audioPlayerImage);
        }
    }

//------------------------------------------------------------------------------

    private void playAudioAsset(String audioAsset) {
        try {
            General.Log.v(audioAsset);
        } catch (Exception e) {
        }
        // Clearing the URL fields keeps RetryTask from retrying a local source and disables
        // playlist fallback.
        audioPlayerURLs = null;
        audioPlayerURL = null;
        try {
            startMediaPlayer(getAssets().openFd(audioAsset));
        } catch (Exception e) {
            setError(e.getMessage());
        }
    }

//------------------------------------------------------------------------------

    private void playAudioFile(String audioFile) {
        try {
            General.Log.v(audioFile);
        } catch (Exception e) {
        }
        audioPlayerURLs = null;
        audioPlayerURL = null;
        try {
            File file = new File(audioFile);
            FileInputStream fileInputStream = new FileInputStream(file);
            // MediaPlayer does not need the descriptor once setDataSource returns, so the stream
            // is closed before preparation finishes.
            startMediaPlayer(fileInputStream.getFD());
            fileInputStream.close();
        } catch (Exception e) {
            setError(e.getMessage());
        }
    }

//------------------------------------------------------------------------------

    private void startMediaPlayer() {
        try {
            General.Log.v();
        } catch (Exception e) {
        }
        // Builds a new MediaPlayer on the music stream with every listener except buffering, which
        // onPrepared attaches.
        mMediaPlayer = new MediaPlayer();
        mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        mMediaPlayer.setOnErrorListener(mMediaPlayerOnerrorListener);
        mMediaPlayer.setOnPreparedListener(mMediaPlayerOnPreparedListener);
        mMediaPlayer.setOnCompletionListener(mMediaPlayerOnCompletionListener);
        mMediaPlayer.setOnInfoListener(mMediaPlayerOnInfoListener);
        mMediaPlayer.setOnBufferingUpdateListener(null);
    }

//------------------------------------------------------------------------------

    private void startMediaPlayer(String audioUrl) {
        try {
            General.Log.v(audioUrl);
        } catch (Exception e) {
        }
        // An icy: URL is turned back into http: for MediaPlayer and stored as the current URL, so
        // a retry uses the http form.
        if (audioUrl.startsWith(SHOUTCAST_ICY_PROTOCOL)) {
            audioUrl = audioUrl.replaceFirst(SHOUTCAST_ICY_PROTOCOL, "http");
            audioPlayerURL = audioUrl;
        }
        initializePlayURLTask();
        try {
            startMediaPlayer();
            mMediaPlayer.setDataSource(audioUrl);
            // prepareAsync returns at once. Playback begins in the prepared listener, and failures
            // arrive through the error listener.
            mMediaPlayer.prepareAsync();
        } catch (Exception e) {
            setError(e.getMessage());
        }
    }

//------------------------------------------------------------------------------

    private void startMediaPlayer(AssetFileDescriptor assetFileDescriptor) {
        try {
            General.Log.v("File");
        } catch (Exception e) {
        }
        try {
            startMediaPlayer();
            mMediaPlayer.setDataSource(assetFileDescriptor.getFileDescriptor(),
                    assetFileDescriptor.getStartOffset(), assetFileDescriptor.getLength());
            mMediaPlayer.prepareAsync();
        } catch (Exception e) {
            setError(e.getMessage());
        }
    }

//------------------------------------------------------------------------------

    private void startMediaPlayer(FileDescriptor fileDescriptor) {
        try {
            General.Log.v("File");
        } catch (Exception e) {
        }
        try {
            startMediaPlayer();
            mMediaPlayer.setDataSource(fileDescriptor);
            mMediaPlayer.prepareAsync();
        } catch (Exception e) {
            setError(e.getMessage());
        }
    }

//------------------------------------------------------------------------------

    private void seekMediaPlayer(String progress) {
        if (mMediaPlayer != null) {
            // Progress is a percentage string. The duration is divided by 100 first in integer
            // arithmetic, so a 245,000 ms track and "40" give 2,450 × 40 = 98,000 ms.
            mMediaPlayer.seekTo(
                    mMediaPlayer.getDuration() / 100 *
                            Integer.parseInt(progress));
        }
    }

//------------------------------------------------------------------------------

    private void pauseMediaPlayer() {
        if (mMediaPlayer != null) {
            // Only MediaPlayer is paused here; with only the AAC player present, nothing happens.
            // After 100 ms the notification is rebuilt, and it reads isPlaying to decide between
            // the Pause and Resume buttons.
            mMediaPlayer.pause();
            setPlayerPaused();
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        General.Log.v();
                    } catch (Exception e) {
                    }
                    showNotificationAsync(currentMetadata, currentImage, true, false);
                }
            }, 100);
        }
    }

//------------------------------------------------------------------------------

    private void resumeMediaPlayer() {
        if (mMediaPlayer != null) {
            // Mirror of pause: the mode becomes RESUMED, and after 100 ms the notification is
            // rebuilt from the stored text and image.
            mMediaPlayer.start();
            setPlayerResumed();
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        General.Log.v();
                    } catch (Exception e) {
                    }
                    showNotificationAsync(currentMetadata, currentImage, true, false);
                }
            }, 100);
        }
    }

//------------------------------------------------------------------------------

    private void startAACPlayer(String audioUrl) {
        try {
            General.Log.v(audioUrl);
        } catch (Exception e) {
        }
        initializePlayURLTask();
        try {
            // The two numbers are passed as the library's buffer capacities. The callbacks above
            // handle start, PCM feed, metadata, stop and exceptions for this player.
            mAACPlayer = new MultiPlayer(
                    mAACPlayerCallback,
                    1500,
                    700);
            // playAsync returns immediately. Connecting and decoding run on the library's own
            // thread, and results come back through the callbacks.
            mAACPlayer.playAsync(audioUrl);
        } catch (Exception e) {
            setError(e.getMessage());
        }
    }

//------------------------------------------------------------------------------

    private void stopAudioPlayers(boolean stopping) {
        try {
            General.Log.v(String.format("%b", stopping));
        } catch (Exception e) {
        }
        // The order of steps matters. The flag is set first, so callbacks triggered by stopping
        // see it. Queued retries and URL starts are cancelled next, which also zeroes
        // currentRetryCount. Then both players are released, and the mode becomes STOPPED with
        // cleared metadata.
        audioPlayerStopping = stopping;
        initializeRetryURLTask();
        initializePlayURLTask();
        stopMediaPlayer();
        stopAACPlayer();
        setPlayerStopped();
    }

//------------------------------------------------------------------------------

    private void stopMediaPlayer() {
        try {
            General.Log.v();
        } catch (Exception e) {
        }
        if (mMediaPlayer != null) {
            // stop, reset and release run in that order. The field is then nulled so that
            // isPlayerStarted and the buffering timer see the player as gone.
            mMediaPlayer.stop();
            mMediaPlayer.reset();
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
    }

//------------------------------------------------------------------------------

    private void stopAACPlayer() {
        try {
            General.Log.v();
        } catch (Exception e) {
        }
        if (mAACPlayer != null) {
            // Nulling the field also ends the AppSdk playhead timer, which reschedules only while
            // this player exists.
            mAACPlayer.stop();
            mAACPlayer = null;
        }
    }

//------------------------------------------------------------------------------

    private boolean isPlayerStarted() {
        try {
            General.Log.v(String.format("%b",
                    mMediaPlayer != null || mAACPlayer != null));
        } catch (Exception e) {
        }
        // True as soon as a player object exists, even while it is preparing or paused.
        return mMediaPlayer != null || mAACPlayer != null;
    }

//------------------------------------------------------------------------------

    private void setPlayerStarted() {
        try {
            General.Log.v();
        } catch (Exception e) {
        }
        // Broadcasts the mode, then rebroadcasts the stored metadata without forcing the
        // notification.
        setPlayerMode("com.miravo.audio.library.service.AudioPlayerService.PLAYER_MODE_STARTED");
        broadcastMetadata(false);

    }

//------------------------------------------------------------------------------

    private void setPlayerPaused() {
        try {
            General.Log.v();
        } catch (Exception e) {
        }
        setPlayerMode("com.miravo.audio.library.service.AudioPlayerService.PLAYER_MODE_PAUSED");

    }

//------------------------------------------------------------------------------

    private void setPlayerResumed() {
        try {
            General.Log.v();
        } catch (Exception e) {
        }
        setPlayerMode("com.miravo.audio.library.service.AudioPlayerService.PLAYER_MODE_RESUMED");

    }

//------------------------------------------------------------------------------

    private void setPlayerStopRequest() {
        try {
            General.Log.v();
        } catch (Exception e) {
        }
        setPlayerMode("com.miravo.audio.library.service.AudioPlayerService.PLAYER_MODE_STOP_REQUEST");
    }

//------------------------------------------------------------------------------

    private void setPlayerStopped() {
        try {
            General.Log.v();
        } catch (Exception e) {
        }
        // Clearing metadata broadcasts an empty ARTIST_SONG. showNotification ignores empty text,
        // so the existing notification stays posted.
        initializeMetadata(new String(), new String());
        setPlayerMode("com.miravo.audio.library.service.AudioPlayerService.PLAYER_MODE_STOPPED");
    }

//------------------------------------------------------------------------------

    private void setPlayerEnded() {
        try {
            General.Log.v();
        } catch (Exception e) {
        }
        initializeMetadata(new String(), new String());
        // Used for natural completion and for text responses, so listeners can tell a finished
        // stream from a stop.
        setPlayerMode("com.miravo.audio.library.service.AudioPlayerService.PLAYER_MODE_DONE");
    }

    private void initializeRetryURLTask() {
        try {
            General.Log.v();
        } catch (Exception e) {
        }
        try {
            // Removes queued retry posts and interrupts a sleeping RetryTask with cancel(true).
            if (retryHandler != null) {
                retryHandler.removeCallbacksAndMessages(null);
                if (retryTask != null) {
                    boolean isCancelled = retryTask.cancel(true);
                    try {
                        General.Log.d(String.format("Retry Cancelled: %b",
                                isCancelled));
                    } catch (Exception ignored) {
                    }
                }
            }
            // The count is zeroed even when no retry handler exists yet.
            currentRetryCount = 0;
        } catch (Exception e) {
            try {
                General.Log.w(e.getMessage());
            } catch (Exception ignored) {
            }
        }
    }

//------------------------------------------------------------------------------

    private void initializePlayURLTask() {
        try {
            General.Log.v();
        } catch (Exception e) {
        }
        try {
            // Same clean-up for URL resolution. A cancelled AsyncTask gets onCancelled instead of
            // onPostExecute, so it starts no player.
            if (playHandler != null) {
                playHandler.removeCallbacksAndMessages(null);
                if (playAudioURLTask != null) {
                    boolean isCancelled = playAudioURLTask.cancel(true);
                    try {
                        General.Log.d(String.format("Play Cancelled: %b",
                                isCancelled));
                    } catch (Exception ignored) {
                    }
                }
            }
        } catch (Exception e) {
            try {
                General.Log.w(e.getMessage());
            } catch (Exception ignored) {
            }
        }
    }

//------------------------------------------------------------------------------

    private void setPlayerMode(String mode) {
        try {
            General.Log.v(String.format("Action: %s Mode: %s Package: %s",
                    "com.miravo.audio.library.service.AudioPlayerService.ACTION_PLAYER_MODE",
                    mode,
                    audioPlayerPackage));
        } catch (Exception ignored) {
        }
        // The default passed here is the key itself, which is never a mode. Later calls broadcast
        // only when the mode differs from the stored one, so repeated STOPPED calls send a single
        // broadcast.
        if (!LocalModel.getSharedPreference(
                "com.miravo.audio.library.service.AudioPlayerService.ACTION_PLAYER_MODE",
                "com.miravo.audio.library.service.AudioPlayerService.ACTION_PLAYER_MODE").equals(mode)) {
            LocalModel.setSharedPreference(
                    "com.miravo.audio.library.service.AudioPlayerService.ACTION_PLAYER_MODE", mode);
            // The mode travels as the name of an extra with an empty value, so receivers test for
            // each mode's key rather than reading a value.
            sendBroadcast(new Intent()
                    .setAction("com.miravo.audio.library.service.AudioPlayerService.ACTION_PLAYER_MODE")
                    .putExtra(mode, new String())
                    .putExtra(AUDIO_PLAYER_PACKAGE, audioPlayerPackage)
                    .setFlags(Intent.FLAG_RECEIVER_REGISTERED_ONLY));
        }
    }

//------------------------------------------------------------------------------

    private void initializeMetadata(String text, String image) {
        try {
            General.Log.v(String.format("[%s]", text));
        } catch (Exception e) {
        }
        // Reloads the metadata key from resources on each call; playerMetadata compares incoming
        // keys against it.
        metadataKey = getBaseContext().getResources().getString(R.string.radioStreamMetaDataKey);
        setArtistSongMetadata(
                text,
                image,
                true,
                false);
    }

//------------------------------------------------------------------------------

    private void broadcastMetadata(boolean forceNotifications) {
        try {
            General.Log.v(String.format("Force Notifications: %b", forceNotifications));
        } catch (Exception e) {
        }
        setArtistSongMetadata(
                currentMetadata,
                currentImage,
                true,
                forceNotifications);
    }

//------------------------------------------------------------------------------

    private String reverseMetadata(String metadata) {
        try {
            General.Log.v(String.format("[%s]", metadata));
        } catch (Exception e) {
        }
        // Swaps the sides only when " - " splits the text into exactly two parts. "Name - Track"
        // gives "Track - Name", while "A - B - C" or text without the separator comes back
        // unchanged.
        String[] parts = metadata.split(" - ");
        return parts.length == 2 ?
                String.format("%s - %s", parts[1], parts[0]) : metadata;
    }

//------------------------------------------------------------------------------

    private void setArtistSongMetadata(String currentMetaData,
                                       String currentImage,
                                       boolean showActions,
                                       boolean forceNotifications) {
        try {
            General.Log.v(String.format("[%s] Force Notifications: %b",
                    currentMetaData,
                    forceNotifications));
        } catch (Exception e) {
        }
        // Null text and image become empty strings before anything is sent.
        currentMetaData = currentMetaData == null ?
                new String() : currentMetaData;
        currentImage = currentImage == null ?
                new String() : currentImage;
        try {
            // ARTIST_SONG goes out on every call, even when nothing changed.
            sendBroadcast(new Intent()
                    .setAction(ACTION_ARTIST_SONG)
                    .putExtra(ARTIST_SONG, currentMetaData)
                    .putExtra(AUDIO_PLAYER_PACKAGE, audioPlayerPackage)
                    .setFlags(Intent.FLAG_RECEIVER_REGISTERED_ONLY));
            // The field currentMetadata and the parameter currentMetaData differ only in case. The
            // notification is redrawn when the incoming text is not the same String object as the
            // stored one, when it is empty, or when forced.
            if (currentMetadata != currentMetaData ||
                    currentMetaData.length() == 0 ||
                    forceNotifications) {
                showNotificationAsync(currentMetaData, currentImage, showActions, forceNotifications);
            }
        } finally {
            // Stored in finally, so the fields update even if the broadcast throws.
            currentMetadata = currentMetaData;
            this.currentImage = currentImage;
        }
    }

//------------------------------------------------------------------------------

    private void showNotificationAsync(final String currentMetaData,
                                       final String currentImage,
                                       final boolean showActions,
                                       final boolean forceNotifications) {
        // A new thread is started for each call, because showNotification may download the large
        // icon over the network. Any exception on that thread is swallowed.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    showNotification(currentMetaData, currentImage, showActions, forceNotifications);
                } catch (Exception ignored) {
                }
            }
        }).start();
    }

//------------------------------------------------------------------------------

    private void showNotification(String currentMetaData,
                                  String currentImage,
                                  boolean showActions,
                                  boolean forceNotifications) {
        try {
            General.Log.v(String.format("[%s] Force: %b", currentMetaData, forceNotifications));
        } catch (Exception e) {
        }

//------------------------------------------------------------------------------

        try {
            currentMetaData = currentMetaData == null ?
                    new String() : currentMetaData;
            // Empty text shows nothing and leaves existing notifications in place.
            if (currentMetaData.length() > 0) {
                currentImage = currentImage == null ?
                        new String() : currentImage;
                ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
                PendingIntent contentIntent;
                int notificationID = new Random().nextInt();
                Intent notificationIntent = new Intent()
                        .setClassName(audioPlayerPackage, audioPlayerActivity)
                        .setAction(Intent.ACTION_VIEW)
                        .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                                Intent.FLAG_ACTIVITY_SINGLE_TOP |
                                Intent.FLAG_FROM_BACKGROUND);
                // A remote image is decoded near the system large-icon size and then scaled
                // exactly to it. On an IOException, or when there is no image, the bundled large
                // icon is decoded instead.
                int width = (int) getResources().getDimension(android.R.dimen.notification_large_icon_width);
                int height = (int) getResources().getDimension(android.R.dimen.notification_large_icon_height);
                Bitmap bitmap = null;
                if (currentImage.length() > 0) {
                    try {
                        URL url = new URL(currentImage);
                        bitmap = SmartImageDownloader.decodeSampledBitmapFromStream(url, width, height);
                        bitmap = bitmap != null ?
                                Bitmap.createScaledBitmap(bitmap, width, height, false) : null;
                    } catch (IOException e) {
                        try {
                            General.Log.e(e.getMessage());
                        } catch (Exception ignored) {
                        }
                    }
                }
                NotificationCompat.Builder notificationBuilder
                        = new NotificationCompat.Builder(getBaseContext())
                        .setSmallIcon(R.drawable.notification_icon)
                        .setLargeIcon(bitmap == null ?
                                SmartImageDownloader.decodeSampledBitmapFromResource(
                                        getResources(),
                                        R.drawable.notification_icon_large,
                                        width,
                                        height) : bitmap)
                        .setContentTitle(audioPlayerTitle)
                        .setTicker(showActions ?
                                audioPlayerAppName.equals(currentMetaData) ?
                                        audioPlayerTitle :
                                        String.format("%s\r\n%s", audioPlayerTitle, currentMetaData) :
                                currentMetaData)
                        .setUsesChronometer(false)
                        .setAutoCancel(true);
                try {
                    // "Track - Name" becomes "Song: Track" and "Artist: Name" on two lines. If the
                    // split fails, the raw text is used.
                    notificationBuilder.setContentText(currentMetaData.contains(" - ") ?
                            String.format("Song: %s\r\nArtist: %s",
                                    currentMetaData.split(" - ")[0],
                                    currentMetaData.split(" - ")[1]) :
                            currentMetaData);
                } catch (Exception ignored) {
                    notificationBuilder.setContentText(currentMetaData);
                }
                contentIntent = PendingIntent.getActivity(
                        getBaseContext(),
                        notificationID,
                        notificationIntent,
                        PendingIntent.FLAG_UPDATE_CURRENT);
                notificationBuilder.setContentIntent(contentIntent);
                // The big-text style and the control buttons need API 16, and they are left out
                // when showActions is false.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN /*API 16*/ && showActions) {
                    notificationBuilder.setStyle(
                            new NotificationCompat.BigTextStyle().bigText(currentMetaData));
                    // Buttons target this service, so Stop, Pause and Resume arrive as start
                    // intents handled in onStartCommand. They share the request code but differ by
                    // action, so each gets its own PendingIntent.
                    Intent audioControlStopIntent = new Intent(getBaseContext(), AudioPlayerService.class)
                            .setAction(AUDIO_PLAYER_STOP)
                            .putExtra("id", notificationID)
                            .putExtra(AUDIO_PLAYER_STOP, new String());
                    PendingIntent audioControlStopPendingIntent = PendingIntent.getService(
                            this,
                            notificationID,
                            audioControlStopIntent,
                            PendingIntent.FLAG_UPDATE_CURRENT);
                    notificationBuilder.addAction(
                            R.drawable.ic_media_stop,
                            "Stop",
                            audioControlStopPendingIntent);
                    // Swiping the notification away sends the same stop request as the Stop
                    // button.
                    notificationBuilder.setDeleteIntent(audioControlStopPendingIntent);
                    // Pause is offered only for a playing MediaPlayer that may pause. Resume is
                    // offered for any MediaPlayer that is not playing. The AAC player gets Stop
                    // only.
                    if (mMediaPlayer != null &&
                            mMediaPlayer.isPlaying() &&
                            audioPlayerCanPause) {
                        Intent audioControlPauseIntent = new Intent(getBaseContext(), AudioPlayerService.class)
                                .setAction(AUDIO_PLAYER_PAUSE)
                                .putExtra("id", notificationID)
                                .putExtra(AUDIO_PLAYER_PAUSE, new String());
                        notificationBuilder.addAction(
                                R.drawable.ic_media_pause,
                                "Pause",
                                PendingIntent.getService(
                                        this,
                                        notificationID,
                                        audioControlPauseIntent,
                                        PendingIntent.FLAG_UPDATE_CURRENT));
                    }
                    if (mMediaPlayer != null &&
                            !mMediaPlayer.isPlaying()) {
                        Intent audioControlResumeIntent = new Intent(getBaseContext(), AudioPlayerService.class)
                                .setAction(AUDIO_PLAYER_RESUME)
                                .putExtra("id", notificationID)
                                .putExtra(AUDIO_PLAYER_RESUME, new String());
                        notificationBuilder.addAction(
                                R.drawable.ic_media_play,
                                "Resume",
                                PendingIntent.getService(
                                        this,
                                        notificationID,
                                        audioControlResumeIntent,
                                        PendingIntent.FLAG_UPDATE_CURRENT));
                    }
                }
                Notification notification = notificationBuilder.build();
                ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE))
                        .notify(notificationID, notification);
                if (!audioPlayerBackground && forceNotifications) {
                }
                // Mirrors the title and text to the lock-screen client; the album field receives
                // the title.
                showRemoteNotification(audioPlayerTitle, currentMetaData, bitmap);
            }
        } catch (Exception e) {
            try {
                General.Log.e(e.getMessage());
            } catch (Exception ignored) {
            }
        } finally {
            // Stores the text and image, even when building the notification failed, so pause and
            // resume can redraw it later.
            currentMetadata = currentMetaData;
            this.currentImage = currentImage;
        }
    }

//------------------------------------------------------------------------------

    private void clearRemoteNotification() {
        // Null text sets the playback state to STOPPED unless a MediaPlayer still exists.
        showRemoteNotification(null, null, null);
    }

//------------------------------------------------------------------------------

    private void showRemoteNotification(String album,
                                         String songTitleArtistName,
                                         Bitmap albumArt) {
        try {
            General.Log.v();
        } catch (Exception e) {
        }
        try {
            if(mRemoteControlClient != null) {
                // editMetadata(true) starts from empty metadata, so any field not put here is
                // cleared.
                RemoteControlClient.MetadataEditor metadataEditor = mRemoteControlClient.editMetadata(true);
                metadataEditor.putString(MediaMetadataRetriever.METADATA_KEY_ALBUM, album);
                // Title and artist are set only for text of the form "Title | Artist", split on "
                // | ". Any other text sets only the album.
                if (songTitleArtistName != null && songTitleArtistName.contains(" | ")) {
                    String songTitle = songTitleArtistName.split(" \\| ")[0];
                    String artistName = songTitleArtistName.split(" \\| ")[1];
                    metadataEditor.putString(MediaMetadataRetriever.METADATA_KEY_TITLE, songTitle);
                    metadataEditor.putString(MediaMetadataRetriever.METADATA_KEY_ARTIST, artistName);
                }
                metadataEditor.apply();
                // With a MediaPlayer, the state follows isPlaying. Otherwise, as with the AAC
                // player, non-null text counts as playing and null as stopped.
                if (mMediaPlayer != null) {
                    mRemoteControlClient.setPlaybackState(mMediaPlayer.isPlaying() ?
                            RemoteControlClient.PLAYSTATE_PLAYING :
                            RemoteControlClient.PLAYSTATE_PAUSED);
                } else {
                    mRemoteControlClient.setPlaybackState(songTitleArtistName != null ?
                            RemoteControlClient.PLAYSTATE_PLAYING :
                            RemoteControlClient.PLAYSTATE_STOPPED);
                }
            }
        } catch(Exception ignored) {
        }
    }

//------------------------------------------------------------------------------

    private void setError(String message) {
        try {
            General.Log.w(message);
        } catch (Exception e) {
        }
        try {
            // The mode goes to STOP_REQUEST, and then stopAudioPlayers sets STOPPED, so listeners
            // see both. The error broadcast sits in finally, so it is sent even if stopping
            // throws.
            setPlayerStopRequest();
            stopAudioPlayers(true);
        } finally {
            sendBroadcast(new Intent()
                    .setAction(ACTION_ERROR)
                    .putExtra(ERROR_MESSAGE,
                            message == null ?
                                    new String() : message)
                    .putExtra(AUDIO_PLAYER_PACKAGE, audioPlayerPackage)
                    .setFlags(Intent.FLAG_RECEIVER_REGISTERED_ONLY));
        }
    }

//------------------------------------------------------------------------------

    private boolean isAudioPlayingCheckpointed() {
        try {
            General.Log.v();
        } catch (Exception e) {
        }
        return audioPlayingCheckpointed;
    }

//------------------------------------------------------------------------------

    private void setAudioPlayingCheckpoint(boolean audioPlayingCheckpoint) {
        try {
            General.Log.v(String.valueOf(audioPlayingCheckpoint));
        } catch (Exception e) {
        }
        this.audioPlayingCheckpointed = audioPlayingCheckpoint;
    }

//------------------------------------------------------------------------------

    public void retry(final String errorMessage) {
        try {
            General.Log.w(errorMessage);
        } catch (Exception e) {
        }
        // The task is created on the main looper because AsyncTask must start from the UI thread.
        // A queued post is dropped if stopAudioPlayers runs first.
        retryHandler = retryHandler == null ?
                new Handler(getBaseContext().getMainLooper()) : retryHandler;
        retryHandler.post(new Runnable() {
            public void run() {
                retryTask = new RetryTask().execute(errorMessage);
            }
        });
    }

//------------------------------------------------------------------------------

    public class RetryTask extends AsyncTask<String, String, Boolean> {

        /**
         * Message reported if no retry follows. It is replaced by "Retry failed" when retries run
         * out, and by "Retry cancelled" on cancellation.
         */
        protected String errorMessage;

        @Override
        protected Boolean doInBackground(String... error) {
            try {
                General.Log.w(error[0]);
            } catch (Exception ignored) {
            }
            errorMessage = error[0];
            // With RETRY_COUNT 3, counts 0, 1 and 2 pass and become 1, 2 and 3, sleeping 5, 10 and
            // 15 s. The fourth call sees 3, fails the test, and resets the count to 0 with "Retry
            // failed".
            if (currentRetryCount++ < RETRY_COUNT && !isCancelled()) {
                // After a deliberate stop, or with no URL (asset or file), nothing is retried and
                // the original message is reported. An empty message reports nothing.
                if (!audioPlayerStopping && audioPlayerURL != null) {
                    try {
                        General.Log.w(String.format("(Retry: %d Of: %d)",
                                currentRetryCount,
                                RETRY_COUNT));
                    } catch (Exception ignored) {
                    }
                    try {
                        publishProgress(
                                String.valueOf(currentRetryCount),
                                String.valueOf(RETRY_COUNT));
                        // cancel(true) interrupts this sleep. The exception is swallowed and false
                        // is returned, but a cancelled task gets onCancelled instead of
                        // onPostExecute.
                        Thread.sleep(currentRetryCount * RETRY_DELAY_FACTOR);
                        // Re-checked after sleeping, because a stop or a cancel may have arrived
                        // during the wait.
                        return !isCancelled() &&
                                (!audioPlayerStopping &&
                                        audioPlayerURL != null &&
                                        currentRetryCount > 0);
                    } catch (Exception ignored) {
                    }
                }
            } else {
                currentRetryCount = 0;
                errorMessage = "Retry failed";
            }
            return false;
        }

        @Override
        protected void onProgressUpdate(String... retryNofN) {
            try {
                General.Log.w(String.format("Retrying %s Of %s", retryNofN[0], retryNofN[1]));
            } catch (Exception ignored) {
            }
            try {
                setPlayerMode("com.miravo.audio.library.service.AudioPlayerService.PLAYER_MODE_RETRYING");
                // Progress replaces the notification text with showActions false, so the ticker
                // shows only "Retrying n Of m" and no buttons appear.
                setArtistSongMetadata(String.format("Retrying %s Of %s", retryNofN[0], retryNofN[1]), new String(), false, false);
            } catch (Exception e) {
                try {
                    General.Log.e(e.getMessage());
                } catch (Exception ignored) {
                }
            }
        }

        @Override
        protected void onCancelled(Boolean retry) {
            try {
                General.Log.v();
            } catch (Exception e) {
            }
            // Cancellation comes from initializeRetryURLTask, which has already zeroed the count;
            // this keeps the count at zero as well.
            currentRetryCount = 0;
            errorMessage = "Retry cancelled";
        }

        @Override
        protected void onPostExecute(Boolean retry) {
            try {
                General.Log.w(String.format("Retry: %b", retry));
            } catch (Exception e) {
            }
            // Restarts from audioPlayerURL. After playlist resolution, that is the chosen entry,
            // not the playlist URL, and it is resolved again from scratch.
            if (retry) {
                try {
                    General.Log.d("Retrying...");
                } catch (Exception ignored) {
                }
                playAudioUrl(
                        audioPlayerURL,
                        audioPlayerBandCode,
                        audioPlayerStationCode,
                        audioPlayerTitle,
                        audioPlayerOwner,
                        audioPlayerFrequencyBand,
                        audioPlayerPackage,
                        audioPlayerActivity,
                        audioPlayerAppName,
                        audioPlayerImage,
                        audioPlayerCanPause);
            } else {
                // An empty message, as from stream drops, ends silently. Any other message
                // triggers setError, which stops the players and broadcasts the error.
                if (errorMessage != null && errorMessage.length() > 0) {
                    try {
                        General.Log.w(String.format("Retry failed: %s", errorMessage));
                    } catch (Exception ignored) {
                    }
                    setError(errorMessage);
                }
            }
        }
    }

//------------------------------------------------------------------------------

    public class PlayAudioURLTask extends AsyncTask<String, Void, HttpURLConnection> {

        /**
         * URL after placeholder substitution. The ProtocolException path rewrites this value and
         * plays it.
         */
        protected String audioURL = null;
        /**
         * Filled in the background only for playlist types with a 200 response.
         */
        protected String[] playlistURLs = null;

        @Override
        protected HttpURLConnection doInBackground(String... args) {
            try {
                General.Log.v();
            } catch (Exception e) {
            }
            HttpURLConnection httpURLConnection = null;
            audioURL = args[0];
            // Null, empty or cancelled input returns null, and onPostExecute does nothing for a
            // null connection.
            if (audioURL != null && audioURL.length() > 0 && !isCancelled()) {
                try {
                    audioURL = substituteURLParameters(audioURL);
                    httpURLConnection =
                            (HttpURLConnection) new URL(audioURL).openConnection();
                    // Connect timeout is 15 s and read timeout is 30 s.
                    httpURLConnection.setConnectTimeout(15000);
                    httpURLConnection.setReadTimeout(30000);
                    // connect and read a playlist here, as the network may not be used on the main thread
                    String contentType = String.valueOf(httpURLConnection.getContentType());
                    if ((contentType.contains("audio/x-scpls")
                            || contentType.contains("application/pls+xml")
                            || contentType.contains("application/octet-stream")
                            || contentType.contains(MPEG_AUDIO_URL_TYPE))
                            && httpURLConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                        // parsePlaylist reads the body here. Any read error calls setError from
                        // this worker thread.
                        playlistURLs = parsePlaylist(httpURLConnection, contentType);
                    }
                } catch (Exception e) {
                    // Failures are reported from the worker thread through setError, which stops
                    // the players and broadcasts the error.
                    setError(e.getMessage());
                }
            }
            return httpURLConnection;
        }

        @Override
        protected void onCancelled(HttpURLConnection httpURLConnection) {
            try {
                General.Log.v();
            } catch (Exception e) {
            }
        }

        @Override
        protected void onPostExecute(HttpURLConnection httpURLConnection) {
            try {
                General.Log.v();
            } catch (Exception e) {
            }
            String contentType;
            try {
                if (httpURLConnection != null) {
                    int responseCode = httpURLConnection.getResponseCode();
                    try {
                        General.Log.v(String.valueOf(responseCode));
                    } catch (Exception e) {
                    }
                    if (responseCode == HttpURLConnection.HTTP_OK) {
                        contentType = httpURLConnection.getContentType();
                        // PLS and generic binary types play their first entry. That entry gets its
                        // own task, so it may itself be a playlist.
                        if (contentType.contains("audio/x-scpls")
                                || contentType.contains("application/pls+xml")
                                || contentType.contains("application/octet-stream")) {
                            audioPlayerURLs = playlistURLs;
                            if (audioPlayerURLs != null && audioPlayerURLs.length > 0) {
                                audioPlayerURL = audioPlayerURLs[0];
                                playAudioURLTask = new PlayAudioURLTask().execute(audioPlayerURL);
                            } else {
                                setError("playlist is empty");
                            }
                        } else if (contentType.contains(MPEG_AUDIO_URL_TYPE)) {
                            // M3U is handled the same way: the first entry is resolved in a new
                            // task, and an empty list is an error.
                            audioPlayerURLs = playlistURLs;
                            if (audioPlayerURLs != null && audioPlayerURLs.length > 0) {
                                audioPlayerURL = audioPlayerURLs[0];
                                playAudioURLTask = new PlayAudioURLTask().execute(audioPlayerURL);
                            } else {
                                setError("playlist is empty");
                            }
                        } else {
                            // Any other type is treated as the stream itself. A missing type
                            // defaults to "mpeg", which sends the stream to MediaPlayer.
                            audioPlayerURL = audioURL;
                            startAudioPlayer(audioPlayerURL,
                                    (httpURLConnection.getContentType() != null ?
                                            httpURLConnection.getContentType() : MPEG_AUDIO_TYPE));
                        }
                    } else {
                        // -1 means the response was not valid HTTP, which is how ICY servers
                        // answer. Throwing here reuses the ProtocolException path below.
                        if (responseCode == -1) {
                            throw new ProtocolException();
                        } else {
                            // Other failures move to the playlist entry after the current one:
                            // with [a, b, c] and b answering 404, c is tried. After the last
                            // entry, or with no playlist, the status code goes to retry.
                            if (audioPlayerURLs != null) {
                                for (int i = 0; i < audioPlayerURLs.length; i++) {
                                    if (audioPlayerURLs[i].equals(audioPlayerURL)) {
                                        i++;
                                        if (i < audioPlayerURLs.length) {
                                            audioPlayerURL = audioPlayerURLs[i];
                                            playAudioURLTask = new PlayAudioURLTask().execute(audioPlayerURL);
                                            return;
                                        }
                                    }
                                }
                            }
                            retry(String.valueOf(responseCode));
                        }
                    }
                }
            } catch (java.net.ProtocolException protocolError) {
                // The URL is switched to the icy scheme so the registered handler opens it. The
                // forced type x-mpegurl routes it to the AAC player.
                if (audioURL.startsWith("http:")) {
                    audioURL = audioURL.replaceFirst("http", SHOUTCAST_ICY_PROTOCOL);
                }
                audioPlayerURL = audioURL;
                startAudioPlayer(audioPlayerURL, MPEG_AUDIO_URL_TYPE);
            } catch (Exception e) {
                // Any other failure, such as a network error while reading the status, goes to
                // retry with its message.
                retry(e.getMessage());
            }
        }
    }

//------------------------------------------------------------------------------

    private void onMediaPlayerBufferingUpdate(MediaPlayer mediaPlayer, int percent) {
        try {
            int position = mediaPlayer.getCurrentPosition();
            int duration = mediaPlayer.getDuration();
            // Progress is position over duration as a whole percent, so 30,000 of 120,000 ms gives
            // 25.
            int progress =
                    (int) (((float) position /
                            (float) duration) * 100f);
            position = position > duration ? duration : position;
            try {
                General.Log.v(String.format("progress: %d percent: %d",
                        progress,
                        percent));
            } catch (Exception e) {
            }
            // Every value is sent as a string. Any exception, such as one from a released player,
            // drops this update silently.
            sendBroadcast(new Intent()
                    .setAction(ACTION_PROGRESS)
                    .putExtra(PROGRESS_POSITION, String.valueOf(position))
                    .putExtra(PROGRESS_DURATION, String.valueOf(duration))
                    .putExtra(PROGRESS_PERCENT, String.valueOf(progress))
                    .putExtra(PROGRESS_BUFFER_PERCENT, String.valueOf(percent))
                    .putExtra(AUDIO_PLAYER_PACKAGE, audioPlayerPackage)
                    .setFlags(Intent.FLAG_RECEIVER_REGISTERED_ONLY));
        } catch (Exception e) {
        }
    }

//------------------------------------------------------------------------------

    private class MediaPlayerBufferingUpdateManager {

        /**
         * Each manager owns a one-shot Timer. Its task cancels that timer and creates a new
         * manager to repeat, so each chain has a single pending timer.
         */
        private Timer timer;

        public MediaPlayerBufferingUpdateManager() {
            try {
                General.Log.v();
            } catch (Exception e) {
            }
            timer = new Timer();
            timer.schedule(
                    new MediaPlayerBufferingUpdateTask(),
                    1000);
        }

        class MediaPlayerBufferingUpdateTask extends TimerTask {

            @Override
            public void run() {
                try {
                    General.Log.v();
                } catch (Exception e) {
                }
                timer.cancel();
                // Rebroadcasts every second with the buffer at 100 until the MediaPlayer field
                // becomes null.
                if (mMediaPlayer != null) {
                    onMediaPlayerBufferingUpdate(mMediaPlayer, 100);
                    new MediaPlayerBufferingUpdateManager();
                }
            }
        }
    }

//------------------------------------------------------------------------------

    private class AudioPlayingCheckpointManager {

        private Timer timer;

        public AudioPlayingCheckpointManager() {
            try {
                General.Log.v();
            } catch (Exception e) {
            }
            // Clears the flag at the start of each 30-second window; a PCM feed callback must set
            // it again before the window ends.
            setAudioPlayingCheckpoint(false);
            timer = new Timer();
            timer.schedule(
                    new AudioPlayerCheckpointTask(),
                    30000);
        }

        class AudioPlayerCheckpointTask extends TimerTask {

            @Override
            public void run() {
                try {
                    General.Log.v();
                } catch (Exception e) {
                }
                timer.cancel();
                // If audio flowed, the watch continues. Otherwise, unless a deliberate stop or a
                // retry run is in progress, the players are torn down and a silent retry starts.
                // Once no player exists, the watch ends.
                if (isPlayerStarted()) {
                    if (isAudioPlayingCheckpointed()) {
                        new AudioPlayingCheckpointManager();
                    } else if (!audioPlayerStopping && currentRetryCount == 0) {
                        stopAudioPlayers(audioPlayerStopping);
                        retry(new String());
                    }
                }
            }
        }
    }

//------------------------------------------------------------------------------

    private void startPlayingNielsenSdk() {
        try {
            General.Log.v();
        } catch (Exception e) {
        }
        // Reports only when ratings are enabled and a band code exists; stopPlayingNielsenSdk uses
        // the same test.
        if (LocalModel.nielsenRatingsEnabled() &&
                audioPlayerBandCode != null && !audioPlayerBandCode.isEmpty()) {
            AppSdk app = LocalModel.getNielsenAppSdk();
            if (app != null) {
                try {
                    JSONObject playObject = new JSONObject();
                    playObject.put(
                            "channelName",
                            audioPlayerTitle);
                    app.play(playObject);
                    JSONObject metadataObject = new JSONObject();
                    metadataObject.put(
                            "type",
                            "radio");
                    metadataObject.put(
                            "assetid",
                            audioPlayerBandCode);
                    // The band "IR" maps to type value "3", and any other band to "1". Both are
                    // passed to AppSdk as they stand.
                    metadataObject.put(
                            "stationType",
                            audioPlayerFrequencyBand.equals("IR") ? "3" : "1");
                    metadataObject.put(
                            "dataSrc",
                            "cms");
                    metadataObject.put(
                            "provider",
                            audioPlayerOwner);
                    // Periodic playhead updates start only after the metadata has been loaded.
                    app.loadMetadata(metadataObject);
                    //-- self terminates after schedule
                    new MonitorNielsenPlayheadManager();
                } catch (JSONException ignored) {
                }
            }
        }
    }

//------------------------------------------------------------------------------

    private void stopPlayingNielsenSdk() {
        try {
            General.Log.v();
        } catch (Exception e) {
        }
        if (LocalModel.nielsenRatingsEnabled() &&
                audioPlayerBandCode != null && !audioPlayerBandCode.isEmpty()) {
            AppSdk app = LocalModel.getNielsenAppSdk();
            if (app != null) {
                app.stop();
            }
        }
    }

//------------------------------------------------------------------------------

    private class MonitorNielsenPlayheadManager {

        private Timer timer;

        public MonitorNielsenPlayheadManager() {
            try {
                General.Log.v();
            } catch (Exception e) {
            }
            // When ratings are disabled, no timer is created and the chain ends.
            if (LocalModel.nielsenRatingsEnabled()) {
                timer = new Timer();
                timer.schedule(
                        new MonitorNielsenPlayheadTask(),
                        2000);
            }
        }

        class MonitorNielsenPlayheadTask extends TimerTask {

            @Override
            public void run() {
                try {
                    General.Log.v();
                } catch (Exception e) {
                }
                timer.cancel();
                AppSdk app = LocalModel.getNielsenAppSdk();
                // Runs every 2 s while an AppSdk instance and the AAC player exist, sending the
                // current time in whole seconds as the playhead. Streams on MediaPlayer never
                // start this chain.
                if (app != null && mAACPlayer != null) {
                    long utcTime = 0;
                    Calendar calendar = Calendar.getInstance();
                    if (calendar != null) {
                        utcTime = calendar.getTimeInMillis() / 1000;
                    }
                    app.setPlayheadPosition(utcTime);
                    new MonitorNielsenPlayheadManager();
                }
            }
        }
    }
}
