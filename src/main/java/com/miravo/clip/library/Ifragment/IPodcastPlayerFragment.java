/*
 * Receives audio service state for a podcast player: initialization, pause, resume, and progress
 * passed as four strings.
 */
package com.miravo.clip.library.Ifragment;

public interface IPodcastPlayerFragment {
    void audioServiceInitialized();

    void audioServicePaused();

    void audioServiceProgress(String progress, String duration, String elapsed, String remaining);

    void audioServiceResumed();
}
