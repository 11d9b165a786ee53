package com.cyvonix.android.api;

import android.net.Uri;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Watches navigation in the authorization WebView and catches the redirect to the callback URL.
 */
final class OAuthWebViewClient extends WebViewClient {

    //-----------------------------------------------------------------------------------
    // Class Members
    //-----------------------------------------------------------------------------------

    private OAuth1WebViewActivity activity;

    //-----------------------------------------------------------------------------------
    // Constructor(s)
    //-----------------------------------------------------------------------------------

    OAuthWebViewClient(OAuth1WebViewActivity activity) {
        super();

        this.activity = activity;
    }

    //-----------------------------------------------------------------------------------
    // WebViewClient overrides
    //-----------------------------------------------------------------------------------

    @Override
    public final boolean shouldOverrideUrlLoading(WebView view, String url) {
        Uri callbackUri = Uri.parse(activity.callbackUrl);
        Uri responseUri = Uri.parse(url);

        // If this is a custom-scheme redirect to the callback URL, it's not an actual URI
        // the webview can load, so we additionally check that the scheme of the url matches
        // the scheme of the callback URL.
        if (responseUri.getScheme().equals(callbackUri.getScheme())) {
            // The redirect carries oauth_token and oauth_verifier as query parameters.
            String oauthToken = responseUri.getQueryParameter("oauth_token");
            String oauthVerifier = responseUri.getQueryParameter("oauth_verifier");

            if (oauthToken == null) {
                activity.finishWithError(OAuth1WebViewActivity.ErrorCode.MISSING_VALUE, "Rdio authorization didn't return oauth_token");
            }
    
            // A missing verifier is reported as the user cancelling authorization.
            if (oauthVerifier == null) {
                activity.finishWithError(OAuth1WebViewActivity.ErrorCode.USER_CANCELED, "Rdio authorization didn't return oauth_verifier");
            }

            // finishWithError marks the activity as finishing, so the exchange starts only when
            // both values were found.
            if (!activity.isFinishing()) new AccessTokenTask(activity).execute(oauthVerifier);

            // Cleanup browser session so they can log in again without magically logging in
            // using cookies already in the global browser session.
            view.loadUrl("about:blank");

            CookieManager.getInstance().removeAllCookie();
        } else {
            // Other URLs load in this same WebView rather than in an external browser.
            view.loadUrl(url);
        }

        return false;
    }
}
