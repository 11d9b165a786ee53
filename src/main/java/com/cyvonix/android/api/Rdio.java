package com.cyvonix.android.api;

import android.content.Context;
import android.media.MediaPlayer;

import com.cyvonix.android.api.internal.s;

import java.io.IOException;
import java.util.List;

import oauth.signpost.exception.OAuthCommunicationException;
import oauth.signpost.exception.OAuthExpectationFailedException;
import oauth.signpost.exception.OAuthMessageSignerException;

/**
 * Implements player and Rdio Web Service access
 */
public class Rdio {

    //-----------------------------------------------------------------------------------------------
    // Defines
    //-----------------------------------------------------------------------------------------------

    /**
     * Version of this SDK library
     */
    public static final int LIBRARY_VERSION = 3;

    //-----------------------------------------------------------------------------------------------
    // Class Members
    //-----------------------------------------------------------------------------------------------

    // Core logic goes here
    s core = s.a();

    //-----------------------------------------------------------------------------------------------
    // Constructor(s)
    //-----------------------------------------------------------------------------------------------

    /**
     * Create an Rdio instance
     *
     * @param consumerKey       the Rdio consumer key for the API project
     * @param consumerSecret    the Rdio consumer secret for the API project
     * @param accessToken       (optional): an already-known Rdio oauth1 token
     * @param accessTokenSecret (optional): an already-known Rdio oauth1 secret
     * @param context           an android application Context
     * @param listener          a RdioListener that will recieve various state change messages
     */
    public Rdio(String consumerKey, String consumerSecret, String accessToken, String accessTokenSecret,
                Context context, RdioListener listener) {
        core.a(consumerKey, consumerSecret, accessToken, accessTokenSecret, context, listener);
    }

    //-----------------------------------------------------------------------------------------------
    // Public API Methods
    //-----------------------------------------------------------------------------------------------

    /**
     * Set a Rdio OAuth 1.0a token and secret.
     *
     * @param token  The OAuth 1.0a token previously received from an Rdio OAuth flow
     * @param secret The OAuth 1.0a token secret previously received from an Rdio OAuth flow
     */
    public void setTokenAndSecret(String token, String secret) {
        // Use to install a token and secret from an earlier OAuth flow, such as the EXTRA_TOKEN
        // and EXTRA_TOKEN_SECRET result of OAuth1WebViewActivity.
        core.a(token, secret);
    }

    /**
     * Tell the Rdio SDK a user has just signed up.
     *
     * @param username the username of the newly signed up user
     */
    public void signUp(String username) {
        core.a(username);
    }

    /**
     * Tell the Rdio SDK a user has just signed up.
     *
     * @param username the username of the newly signed up user
     * @param password password of the newly signed up user
     */
    public void signUp(String username, String password) {
        core.b(username, password);
    }

    /**
     * Make an API method call
     *
     * @param method    the Rdio API method to call
     * @param params    the parameters to pass to the API
     * @param delegate  a delegate which will receive a callback on success or failure
     */
    public void apiCall(String method, List params, RdioApiCallback delegate) {
        // Each call gets a new task because an AsyncTask instance runs only once; the delegate is
        // called on the main thread, and calls may finish in any order.
        new ApiCallTask(this).execute(new ApiRequest(this, method, params, delegate));
    }

    /**
     * Sign a request for authenticated access
     *
     * @param object  the request to be signed for auth
     */
    public void signRequest(Object object) throws OAuthCommunicationException, OAuthExpectationFailedException,
            OAuthMessageSignerException {
        // The declared signpost exceptions reach the caller unchanged.
        core.a(object);
    }

    /**
     * Get a playable object for the passed track
     *
     * @param trackKey    the key for the track to be played
     * @param application a String identifying the application within which the playback is taking place
     * @param trialPlay   true if playback is being used for a trial purpose
     * @return a MediaPlayer instance ready for playback
     */
    public MediaPlayer getPlayerForTrack(String trackKey, String application, boolean trialPlay)
            throws IOException {
        // An IOException reaches the caller unchanged.
        return core.a(trackKey, application, trialPlay);
    }

    /**
     * Cleanup any acquired resources. Call before releasing all references to the object.
     */
    public void cleanup() {
        // Call before dropping the last reference to this object.
        core.b();
    }

    /**
     * Determine if the object is ready to begin population of the player
     *
     * @return true if ready for playlist population; false otherwise
     */
    public boolean isReady() {
        // A static call on the core class rather than on this instance's core field, so the answer
        // does not depend on this Rdio object.
        return s.c();
    }

    /**
     * Prepares the object for playback
     */
    public void prepareForPlayback() {
        core.d();
    }
}
