package com.miravo.clip.library.utility;

/**
 * ArtistListStopReason is an Enum that defines constants that provide
 * the reason the Artist List Fragment stopped.
 */
public enum ArtistListStopReason {
    /**
     * Distinguishes leaving to open a feed from exiting altogether.
     */
    STOP_REASON_OPEN_FEED,
    STOP_REASON_EXIT
}
