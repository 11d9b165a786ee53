/*
 * Stand-in for the aacdecoder library's PlayerCallback (com.spoledge.aacdecoder): the events a
 * MultiPlayer reports while it plays a stream. These are the six methods AudioPlayerService overrides.
 * The stand-in calls them from the player's own thread, as the library does.
 */
package com.spoledge.aacdecoder;

import android.media.AudioTrack;

public interface PlayerCallback {

    /**
     * The stream is open and data is coming.
     */
    void playerStarted();

    /**
     * Audio data has arrived.
     *
     * @param isPlaying             true while the stream is being played
     * @param audioBufferSizeMs     the audio buffered, in milliseconds
     * @param audioBufferCapacityMs the capacity of the audio buffer, in milliseconds
     */
    void playerPCMFeedBuffer(boolean isPlaying, int audioBufferSizeMs, int audioBufferCapacityMs);

    /**
     * The player has stopped: stop() was called or the stream ended.
     *
     * @param perf the decoding performance in percent (0 in the stand-in, which decodes nothing)
     */
    void playerStopped(int perf);

    /**
     * Playing failed.
     */
    void playerException(Throwable t);

    /**
     * A metadata item of the stream, e.g. key "StreamTitle" from the ICY metadata.
     */
    void playerMetadata(String key, String value);

    /**
     * An AudioTrack was created for the sound output. The stand-in has no sound output and never calls it.
     */
    void playerAudioTrackCreated(AudioTrack audioTrack);
}
