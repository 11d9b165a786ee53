/*
 * Completes the OAuth 1.0a flow by exchanging the verifier from the callback redirect for an
 * access token, off the UI thread. It uses the provider and consumer held by
 * OAuth1WebViewActivity. On success it returns the token and secret to the caller as that
 * activity's RESULT_OK extras. Each failure is reported through finishWithError, which closes the
 * activity with RESULT_CANCELED.
 */
package com.cyvonix.android.api;

import android.content.Intent;
import android.os.AsyncTask;

import oauth.signpost.exception.OAuthCommunicationException;
import oauth.signpost.exception.OAuthExpectationFailedException;
import oauth.signpost.exception.OAuthMessageSignerException;
import oauth.signpost.exception.OAuthNotAuthorizedException;

final class AccessTokenTask extends AsyncTask<String, Void, Boolean> {

    //-----------------------------------------------------------------------------------
    // Class members
    //-----------------------------------------------------------------------------------

    private OAuth1WebViewActivity activity;

    //-----------------------------------------------------------------------------------
    // Constructor(s)
    //-----------------------------------------------------------------------------------

    AccessTokenTask(OAuth1WebViewActivity activity) {
        super();

        this.activity = activity;
    }

    //-----------------------------------------------------------------------------------
    // Utility methods
    //-----------------------------------------------------------------------------------

    private Boolean requestAccessToken(String... params) {
        // Exactly one argument, the oauth_verifier, is expected; zero or several end the flow with
        // MISSING_VALUE.
        if (params.length != 1) {
            activity.finishWithError(OAuth1WebViewActivity.ErrorCode.MISSING_VALUE, "OAuth verifier wasn't provided");
            return false;
        }
        try {
            // On success the library stores the new token and secret on the shared consumer, which
            // onPostExecute then reads.
            activity.provider.retrieveAccessToken(activity.consumer, params[0]);
        } catch (OAuthMessageSignerException e) {
            activity.finishWithError(OAuth1WebViewActivity.ErrorCode.OAUTH_MESSAGE_SIGNING_EXCEPTION, e.getMessage());
            return false;
        } catch (OAuthNotAuthorizedException e) {
            activity.finishWithError(OAuth1WebViewActivity.ErrorCode.UNAUTHORIZED_RESPONSE, e.getMessage());
            return false;
        } catch (OAuthExpectationFailedException e) {
            activity.finishWithError(OAuth1WebViewActivity.ErrorCode.MISSING_VALUE, e.getMessage());
            return false;
        } catch (OAuthCommunicationException e) {
            activity.finishWithError(OAuth1WebViewActivity.ErrorCode.NETWORK_EXCEPTION, e.getMessage());
            return false;
        }
        return true;
    }

    //-----------------------------------------------------------------------------------
    // AsyncTask overrides
    //-----------------------------------------------------------------------------------

    @Override
    protected final Boolean doInBackground(String... params) {
        // Runs on the background thread; the catch blocks in requestAccessToken turn each signpost
        // exception into an ErrorCode before returning false.
        return requestAccessToken(params);
    }

    @Override
    protected final void onPostExecute(Boolean result) {
        // A false result means an error was already reported and the activity is finishing, so
        // nothing more is done here.
        if (result == null || !result) {
            return;
        }

        // A call that returned without throwing is still rejected if either value is missing, so
        // the caller never gets a partial token pair.
        if (activity.consumer.getToken() == null) {
            activity.finishWithError(OAuth1WebViewActivity.ErrorCode.MISSING_VALUE, "OAuth token wasn't generated");
            return;
        }

        if (activity.consumer.getTokenSecret() == null) {
            activity.finishWithError(OAuth1WebViewActivity.ErrorCode.MISSING_VALUE, "OAuth token secret wasn't generated");
            return;
        }

        Intent data = new Intent();
        data.putExtra(OAuth1WebViewActivity.EXTRA_TOKEN, activity.consumer.getToken());
        data.putExtra(OAuth1WebViewActivity.EXTRA_TOKEN_SECRET, activity.consumer.getTokenSecret());
        // The result is set before finish so the calling activity receives the token pair in its
        // result Intent.
        activity.setResult(OAuth1WebViewActivity.RESULT_OK, data);
        activity.finish();
    }
}
