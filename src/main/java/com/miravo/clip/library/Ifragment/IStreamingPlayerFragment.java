/*
 * Paired getters and setters for a streaming player's title and its enabled, progress and
 * streaming flags, plus a setter for the station thumbnail URL.
 */
package com.miravo.clip.library.Ifragment;

public interface IStreamingPlayerFragment {

    String getStreamingTitle();

    boolean isEnabled();

    boolean isProgress();

    boolean isStreaming();

    void setEnabled(boolean enable);

    void setProgress(boolean progress);

    void setStationThumbnail(String imageUrl);

    void setStreaming(boolean playing);

    void setStreamingTitle(String title);
}
