package com.miravo.clip.library.utility;

/**
 * AudioStopReason is an Enum that defines constants that provide
 * the reason audio is stopped.
 */
public enum AudioStopReason {
    /**
     * Five distinct stop causes; code switching over this enum should handle each one.
     */
    STOP_REASON_USER,
    STOP_REASON_ENDED,
    STOP_REASON_EXIT,
    STOP_REASON_PREEMPT,
    STOP_REASON_FAILURE
}
