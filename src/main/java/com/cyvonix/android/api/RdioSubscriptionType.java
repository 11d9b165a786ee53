package com.cyvonix.android.api;

/**
 * Rdio User subscription type
 */
public enum RdioSubscriptionType {
    /**
     * anonymous user
     */
    ANONYMOUS,

    /**
     * not a subscriber
     */
    NONE,

    /**
     * signed up for free trial
     */
    IN_TRIAL,

    /**
     * has web-only subscription
     */
    WEB_ONLY,

    /**
     * full unlimited subscription
     */
    UNLIMITED
}
