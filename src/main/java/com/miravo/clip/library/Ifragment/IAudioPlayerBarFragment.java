/*
 * Contract for a player bar fragment that receives now-playing text, progress values, and audio
 * service pause, resume and error notices.
 */
package com.miravo.clip.library.Ifragment;

public interface IAudioPlayerBarFragment {
    boolean isCurrentlyActive();

    void setArtistSong(String artist, String song);

    void setAudioProgress(String title, int progress, int duration, String url);

    void startPlaying();


    void audioServiceError();

    void audioServicePaused();

    void audioServiceResumed();

}
