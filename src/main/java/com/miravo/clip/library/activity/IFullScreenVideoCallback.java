package com.miravo.clip.library.activity;

/**
 * Single callback that asks an implementer to restore its content view.
 */
public interface IFullScreenVideoCallback {
    public void restoreContentView();
}
