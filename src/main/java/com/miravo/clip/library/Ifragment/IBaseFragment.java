/*
 * Common contract for hosted fragments: back-press handling with an edit-mode flag, enable and
 * disable hooks, two audio progress setters, and hide, restore and query calls for the audio
 * player bar.
 */
package com.miravo.clip.library.Ifragment;

public interface IBaseFragment {
    public boolean onBackPressed(boolean editMode);

    public void onEnable();

    public void onDisable();

    public void audioPlayerBarVisibilityChanged();

    public void setAudioProgress(String url, int progress, int duration);

    public void setAudioProgress(String title, String artist, int progress, int duration, String url);

    public void hideAudioPlayerBar();

    public void restoreAudioPlayerBar();

    public boolean canShowAudioPlayerBar();

}
