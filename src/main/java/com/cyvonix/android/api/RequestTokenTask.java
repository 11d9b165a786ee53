/*
 * Fetches an OAuth request token off the UI thread and loads the resulting authorisation page into
 * the activity's WebView. Signpost failures are reported through finishWithError. onPostExecute
 * reports a null result only when no exception explains it.
 */
package com.cyvonix.android.api;

import android.os.AsyncTask;

import oauth.signpost.exception.OAuthCommunicationException;
import oauth.signpost.exception.OAuthExpectationFailedException;
import oauth.signpost.exception.OAuthMessageSignerException;
import oauth.signpost.exception.OAuthNotAuthorizedException;

final class RequestTokenTask extends AsyncTask<String, Void, String> {

    //-----------------------------------------------------------------------------------
    // Class members
    //-----------------------------------------------------------------------------------

    private OAuth1WebViewActivity activity;

    /**
     * True once retrieveRequestToken returned without throwing, so a later null means no URL was
     * produced rather than an error already reported.
     */
    private boolean tokenRetrieved;

    //-----------------------------------------------------------------------------------
    // Constructor(s)
    //-----------------------------------------------------------------------------------

    RequestTokenTask(OAuth1WebViewActivity activity) {
        super();

        this.activity = activity;
    }

    //-----------------------------------------------------------------------------------
    // Utility methods
    //-----------------------------------------------------------------------------------

    private String fetchRequestToken() {
        String requestToken = null;

        try {
            // signpost returns the authorisation URL with the request token attached, not the bare
            // token, and stores the token on the shared consumer for the access-token step.
            requestToken = activity.provider.retrieveRequestToken(activity.consumer, activity.callbackUrl);
            tokenRetrieved = true;
        } catch (OAuthMessageSignerException e) {
            activity.finishWithError(OAuth1WebViewActivity.ErrorCode.OAUTH_MESSAGE_SIGNING_EXCEPTION, e.getMessage());
        } catch (OAuthNotAuthorizedException e) {
            activity.finishWithError(OAuth1WebViewActivity.ErrorCode.UNAUTHORIZED_RESPONSE, e.getMessage());
        } catch (OAuthExpectationFailedException e) {
            activity.finishWithError(OAuth1WebViewActivity.ErrorCode.MISSING_VALUE, e.getMessage());
        } catch (OAuthCommunicationException e) {
            activity.finishWithError(OAuth1WebViewActivity.ErrorCode.NETWORK_EXCEPTION, e.getMessage());
        }

        // Null whenever one of the exceptions above was caught.
        return requestToken;
    }

    //-----------------------------------------------------------------------------------
    // AsyncTask overrides
    //-----------------------------------------------------------------------------------

    @Override
    protected final String doInBackground(String... params) {
        return fetchRequestToken();
    }

    @Override
    protected final void onPostExecute(String url) {
        if (url == null) {
            // When an exception was caught, finishWithError already ran, so it is not reported a
            // second time.
            if (tokenRetrieved) {
                activity.finishWithError(OAuth1WebViewActivity.ErrorCode.MISSING_VALUE, "Unable to generate authorization URL");
            }
            return;
        }

        // Loading the authorise page hands control to OAuthWebViewClient, which waits for the
        // callback redirect.
        activity.webView.loadUrl(url);
    }
}
