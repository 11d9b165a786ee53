package com.cyvonix.android.api;

/**
 * General callback class for playback events and events that need user intervention
 */
public interface RdioListener {

    /**
     * Handle notification that playback cannot occur because the user is playing on another device.
     */
    void onRdioUserPlayingElsewhere();

    /**
     * Handle notification that the user has authorized via oauth; the an access token is available
     *
     * @param accessToken the oauth1 access token
     * @param accessTokenSecret the oauth1 access token secret
     */
    void onRdioAuthorised(String accessToken, String accessTokenSecret);

    /**
     * Handle notification that the Rdio instance is prepared for playback
     */
    void onRdioReadyForPlayback();
}
