/*
 * Stand-in for the aacdecoder library's MultiPlayer (com.spoledge.aacdecoder): plays an AAC/AAC+ or MP3
 * stream from an http: or icy: (SHOUTcast, see IcyURLStreamHandler) URL and reports to a PlayerCallback.
 * <p>
 * The network side is real. playAsync() starts a thread that opens the URL and asks for ICY metadata
 * (request header "Icy-MetaData: 1"). It reads the stream and reports:
 * <ul>
 * <li>playerStarted once the stream is open;</li>
 * <li>playerPCMFeedBuffer as audio data arrives;</li>
 * <li>playerMetadata(key, value) for each key='value'; item of the ICY metadata blocks, which the
 * server puts after every "icy-metaint" bytes of audio (e.g. "StreamTitle");</li>
 * <li>at the end, either playerStopped (stop() was called or the stream ended) or playerException (a failure).</li>
 * </ul>
 * The sound itself is a device and is not rebuilt: nothing is decoded or played, and no AudioTrack is created.
 * But the stream is read as fast as it would play, at the server's bitrate ("icy-br"): at most the audio
 * buffer's capacity ahead.
 */
package com.spoledge.aacdecoder;

import java.io.DataInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MultiPlayer {

    private static final Pattern METADATA_ITEM = Pattern.compile("(\\w+)='(.*?)'(?:;|$)", Pattern.DOTALL);

    private final PlayerCallback playerCallback;
    private final int audioBufferCapacityMs;

    private volatile boolean stopped;
    private volatile URLConnection connection;

    /**
     * @param playerCallback         receives the player's events
     * @param audioBufferCapacityMs  the capacity of the audio buffer, in milliseconds
     * @param decodeBufferCapacityMs the capacity of the decoder's buffer, in milliseconds (nothing is decoded here)
     */
    public MultiPlayer(PlayerCallback playerCallback, int audioBufferCapacityMs, int decodeBufferCapacityMs) {
        // decodeBufferCapacityMs is ignored in this stub, while the library sizes its decoder's
        // buffer with it.
        this.playerCallback = playerCallback;
        this.audioBufferCapacityMs = audioBufferCapacityMs;
    }

    /**
     * Plays the stream at the URL on a new thread.
     */
    public void playAsync(final String url) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                play(url);
            }
        }, "MultiPlayer").start();
    }

    /**
     * Stops playing; the player's thread then reports playerStopped. Calling it again does nothing more.
     */
    public void stop() {
        stopped = true;
        URLConnection openConnection = connection;
        if (openConnection instanceof HttpURLConnection) {
            // closes the socket, which ends a read that is waiting for data
            ((HttpURLConnection) openConnection).disconnect();
        }
    }

    private void play(String url) {
        Throwable failure = null;
        try {
            URLConnection urlConnection = new URL(url).openConnection();
            urlConnection.setRequestProperty("Icy-MetaData", "1");
            connection = urlConnection;
            if (!stopped) {
                DataInputStream in = new DataInputStream(urlConnection.getInputStream());
                int metaInt = urlConnection.getHeaderFieldInt("icy-metaint", 0);
                int kbps = urlConnection.getHeaderFieldInt("icy-br", 0);
                playerCallback.playerStarted();
                byte[] buffer = new byte[8192];
                long audioBytes = 0;
                int audioBytesToMetadata = metaInt;
                long startTime = System.currentTimeMillis();
                while (!stopped) {
                    int count = in.read(buffer, 0, metaInt > 0 ? Math.min(buffer.length, audioBytesToMetadata) : buffer.length);
                    if (count < 0) {
                        break;
                    }
                    // This stub always reports isPlaying as true and counts the buffered time from
                    // the bytes read and icy-br. The library reports false while the data is still
                    // being buffered, before the audio plays.
                    audioBytes += count;
                    // kbps = bits per millisecond
                    playerCallback.playerPCMFeedBuffer(true,
                            kbps > 0 ? (int) Math.min(audioBufferCapacityMs, audioBytes * 8 / kbps) : 0,
                            audioBufferCapacityMs);
                    while (!stopped && kbps > 0
                            && audioBytes * 8 / kbps - (System.currentTimeMillis() - startTime) > audioBufferCapacityMs) {
                        Thread.sleep(50);
                    }
                    if (metaInt > 0) {
                        audioBytesToMetadata -= count;
                        if (audioBytesToMetadata == 0) {
                            int length = in.read();
                            if (length < 0) {
                                break;
                            }
                            byte[] metadata = new byte[length * 16];
                            in.readFully(metadata);
                            reportMetadata(metadata);
                            audioBytesToMetadata = metaInt;
                        }
                    }
                }
            }
        } catch (Throwable t) {
            if (!stopped) {
                failure = t;
            }
        } finally {
            stop();
        }
        if (failure != null) {
            playerCallback.playerException(failure);
        } else {
            playerCallback.playerStopped(0);
        }
    }

    private void reportMetadata(byte[] metadata) {
        int length = 0;
        while (length < metadata.length && metadata[length] != 0) {
            length++;
        }
        Matcher item = METADATA_ITEM.matcher(new String(metadata, 0, length, StandardCharsets.UTF_8));
        while (item.find()) {
            playerCallback.playerMetadata(item.group(1), item.group(2));
        }
    }
}
