package com.miravo.clip.library.utility;

/**
 * AudioStartReason is an Enum that defines constants that provide
 * the reason audio is started.
 */
public enum AudioStartReason {
    /**
     * Separates playback started by an alarm from playback the user requested.
     */
    START_REASON_USER,
    START_REASON_ALARM
}
