/*
 * Hosts a WebView that walks the user through Rdio's OAuth 1.0a authorisation and returns the
 * resulting access token to the activity that started it. onCreate builds the signpost consumer
 * and provider from the Intent's key and secret, then starts RequestTokenTask, which loads the
 * authorise page. OAuthWebViewClient catches the redirect to callbackUrl and starts
 * AccessTokenTask. These helpers share the package-private consumer, provider, callbackUrl and
 * webView fields. Results come back as RESULT_OK with EXTRA_TOKEN and EXTRA_TOKEN_SECRET, or as
 * RESULT_CANCELED with EXTRA_ERROR_CODE and EXTRA_ERROR_DESCRIPTION through finishWithError.
 */
package com.cyvonix.android.api;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.webkit.WebView;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import oauth.signpost.OAuthConsumer;
import oauth.signpost.OAuthProvider;
import oauth.signpost.commonshttp.CommonsHttpOAuthConsumer;
import oauth.signpost.commonshttp.CommonsHttpOAuthProvider;

/**
 * (for internal use) WebView activity used by Rdio base APIs to handle user authorisation for
 * OAuth 1.0a-based authentication. Internal to the SDK.
 */
public class OAuth1WebViewActivity extends Activity {

    //-----------------------------------------------------------------------------------
    // Defines
    //-----------------------------------------------------------------------------------

    /**
     * Enum for internal error codes
     *
     */
    public enum ErrorCode {
        USER_CANCELED("USER_CANCELED"),
        MISSING_VALUE("MISSING_VALUE"),
        /**
         * The reported string differs from the constant name: this code is sent as
         * OAUTH_MESSAGE_SIGNING_ERROR.
         */
        OAUTH_MESSAGE_SIGNING_EXCEPTION("OAUTH_MESSAGE_SIGNING_ERROR"),
        UNAUTHORIZED_RESPONSE("UNAUTHORIZED_RESPONSE"),
        NETWORK_EXCEPTION("NETWORK_EXCEPTION");

        private String code;

        private ErrorCode(String value) {
            this.code = value;
        }

        /**
         * toString yields the code string, which finishWithError puts in EXTRA_ERROR_CODE.
         */
        @Override
        public final String toString() {
            return code;
        }
    }

    public static final String EXTRA_CONSUMER_KEY = "consumerKey";

    public static final String EXTRA_CONSUMER_SECRET = "consumerSecret";

    public static final String EXTRA_ERROR_CODE = "errorCode";

    public static final String EXTRA_ERROR_DESCRIPTION = "errorDescription";

    public static final String EXTRA_TOKEN = "token";

    public static final String EXTRA_TOKEN_SECRET = "tokenSecret";

    //-----------------------------------------------------------------------------------
    // Class members
    //-----------------------------------------------------------------------------------

    OAuthConsumer consumer;

    OAuthProvider provider;

    String callbackUrl;

    WebView webView;

    /**
     * Set once the request-token step has been launched, and saved with the instance state so a
     * recreated activity does not start a second flow.
     */
    private boolean authFlowStarted;

    //-----------------------------------------------------------------------------------
    // Activity lifecycle methods
    //-----------------------------------------------------------------------------------

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();

        String consumerKey = intent.getStringExtra(EXTRA_CONSUMER_KEY);
        String consumerSecret = intent.getStringExtra(EXTRA_CONSUMER_SECRET);

        if (consumerKey == null) {
            finishWithError(ErrorCode.MISSING_VALUE, "Intent is missing EXTRA_CONSUMER_KEY");
        }

        if (consumerSecret == null) {
            finishWithError(ErrorCode.MISSING_VALUE, "Intent is missing EXTRA_CONSUMER_SECRET");
        }

        callbackUrl =  "rdio" + consumerKey + "://oauth_callback/";

        consumer = new CommonsHttpOAuthConsumer(consumerKey, consumerSecret);

        provider = new CommonsHttpOAuthProvider(
                "https://api.cyvonix.com/oauth/request_token",
                "https://api.cyvonix.com/oauth/access_token",
                "https://www.cyvonix.com/oauth/authorize/?mode=redirect");

        // In 1.0a mode the callback is sent with the request token, and the verifier is required
        // when exchanging it for the access token.
        provider.setOAuth10a(true);

        webView = new WebView(this);
        this.setContentView(webView);
        //Allow webview to be debugged in chrome inspector
        boolean enabled = false;
        try {
            Properties properties = new Properties();
            InputStream inputStream = getClass().getResourceAsStream("/resources/config.properties");
            properties.load(inputStream);
            // An absent property gives Boolean.valueOf(null), which is false, so debugging stays
            // off.
            enabled = Boolean.valueOf(properties.getProperty("webview.debug.enabled"));
        } catch (IOException e) {
            Log.i("RdioAPI", "Missing property 'webview.debug.enabled'");
        }
        // setWebContentsDebuggingEnabled exists only from API 19 (KitKat), hence the version
        // check.
        if (enabled && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            WebView.setWebContentsDebuggingEnabled(true);
        }
        webView.setWebViewClient(new OAuthWebViewClient(this));
        // JavaScript is enabled for the authorisation page.
        webView.getSettings().setJavaScriptEnabled(true);

        if (savedInstanceState == null) {
            authFlowStarted = false;
        } else {
            authFlowStarted = savedInstanceState.getBoolean("authFlowStarted", false);
        }
        if (!authFlowStarted) {
            // The task runs off the UI thread. The flag is set right after so that
            // onSaveInstanceState records that the flow has begun.
            new RequestTokenTask(this).execute(callbackUrl);
            authFlowStarted = true;
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        // webView is created in onCreate, which runs before this callback, so it exists here and
        // can restore the page.
        webView.restoreState(savedInstanceState);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        webView.saveState(outState);
        outState.putBoolean("authFlowStarted", authFlowStarted);
    }

    //-----------------------------------------------------------------------------------
    // Utility methods
    //-----------------------------------------------------------------------------------

    final void finishWithError(ErrorCode errorCode, String description) {
        Intent intent = new Intent();
        intent.putExtra(EXTRA_ERROR_CODE, errorCode.toString());
        intent.putExtra(EXTRA_ERROR_DESCRIPTION, description);
        // The result must be set before finish so the caller sees the error extras.
        this.setResult(RESULT_CANCELED, intent);
        this.finish();
    }
}
