/*
 * Tests the Rdio client and its OAuth web view with Robolectric. The first test starts a local
 * HTTP server that echoes a call's form fields only when the OAuth 1.0a HMAC-SHA1 signature in the
 * Authorization header matches one recomputed from the shared secrets. It then checks a correctly
 * signed search call and one whose consumer secret differs. The second test runs the
 * OAuth1WebViewActivity with background work done inline, and checks the canceled results for a
 * missing secret, a callback without a verifier and a failed token exchange.
 */
package com.cyvonix.android.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.webkit.WebViewClient;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.Executor;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class RdioTest {

    /**
     * The client and the server's signature check share these credentials; the check always keys
     * its HMAC with CONSUMER_SECRET and TOKEN_SECRET, so a client built with any other secret is
     * refused.
     */
    private static final String CONSUMER_KEY = "ck";
    private static final String CONSUMER_SECRET = "cs";
    private static final String TOKEN = "at";
    private static final String TOKEN_SECRET = "ats";

    @Test
    public void apiCallIsSignedPostedAndAnswered() throws Exception {
        // Port 0 takes any free port; the real port is read back from getAddress() both for the
        // API URL property and for the URL the signature is checked against.
        final HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // The Rdio web service: answers {"status":"ok","result":<the form fields>} to a correctly signed call, else 401
        server.createContext("/1/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                Map<String, String> form = new HashMap<String, String>();
                // The body is read as an URL-encoded form; split("=", 2) keeps any '=' inside a
                // value.
                for (String pair : new String(exchange.getRequestBody().readAllBytes(), "UTF-8").split("&")) {
                    String[] nameValue = pair.split("=", 2);
                    form.put(URLDecoder.decode(nameValue[0], "UTF-8"), URLDecoder.decode(nameValue[1], "UTF-8"));
                }
                byte[] answer;
                int status;
                try {
                    boolean signed = "POST".equals(exchange.getRequestMethod()) && signatureIsValid(
                            "http://127.0.0.1:" + server.getAddress().getPort() + exchange.getRequestURI().getPath(),
                            exchange.getRequestHeaders().getFirst("Authorization"), form);
                    status = signed ? 200 : 401;
                    // The result echoes the decoded form, so the assertions see each field as the
                    // server received it, including the method name.
                    answer = (signed ? new JSONObject().put("status", "ok").put("result", new JSONObject(form))
                            : new JSONObject().put("status", "error")).toString().getBytes("UTF-8");
                } catch (Exception e) {
                    // handle may only throw IOException, so JSON errors are wrapped.
                    throw new IOException(e);
                }
                // The length is given up front, so the response is sent with a fixed length rather
                // than chunked.
                exchange.sendResponseHeaders(status, answer.length);
                OutputStream out = exchange.getResponseBody();
                out.write(answer);
                out.close();
            }
        });
        server.start();
        System.setProperty("rdio.api.url", "http://127.0.0.1:" + server.getAddress().getPort() + "/1/");
        try {
            List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
            // Spaces, '&', '*' and '~' are each encoded differently by the signature rules, so any
            // encoding mismatch between client and server changes the signature and yields 401.
            params.add(new BasicNameValuePair("query", "Ode to Joy & more*~"));
            params.add(new BasicNameValuePair("types", "Track"));

            Object[] answer = call(new Rdio(CONSUMER_KEY, CONSUMER_SECRET, TOKEN, TOKEN_SECRET, null, null), params);
            JSONObject result = ((JSONObject) answer[0]).getJSONObject("result");
            assertEquals("search", result.getString("method"));
            assertEquals("Ode to Joy & more*~", result.getString("query"));
            assertEquals("Track", result.getString("types"));

            // A wrong consumer secret gives a signature the server refuses: onApiFailure with the method
            answer = call(new Rdio(CONSUMER_KEY, "wrong", TOKEN, TOKEN_SECRET, null, null), params);
            assertEquals("search", answer[0]);
            // The failure reaches onApiFailure as an IOException whose message contains the 401
            // status.
            assertTrue(String.valueOf(answer[1]), answer[1] instanceof IOException
                    && ((IOException) answer[1]).getMessage().contains(" 401 "));
        } finally {
            // Runs even when an assertion fails, so no later test sees the property or the open
            // port.
            System.clearProperty("rdio.api.url");
            server.stop(0);
        }
    }

    @Test
    public void oauthErrorsAndCallbackGiveTheResult() {
        // AsyncTasks run on the calling thread, their onPostExecute when the main looper idles
        ShadowPausedAsyncTask.overrideExecutor(new Executor() {
            @Override
            public void execute(Runnable runnable) {
                runnable.run();
            }
        });

        // Without EXTRA_CONSUMER_SECRET the activity finishes at once, canceled with
        // MISSING_VALUE.
        OAuth1WebViewActivity activity = start(new Intent().putExtra(OAuth1WebViewActivity.EXTRA_CONSUMER_KEY, CONSUMER_KEY));
        assertCanceled(activity, "MISSING_VALUE", "Intent is missing EXTRA_CONSUMER_SECRET");

        activity = start(credentials());
        assertEquals("rdiock://oauth_callback/", activity.callbackUrl);
        WebViewClient client = shadowOf(activity.webView).getWebViewClient();
        // A page that is not the callback is loaded in the WebView
        assertFalse(client.shouldOverrideUrlLoading(activity.webView, "http://127.0.0.1/oauth/authorize/?oauth_token=rt"));
        assertEquals("http://127.0.0.1/oauth/authorize/?oauth_token=rt", shadowOf(activity.webView).getLastLoadedUrl());
        assertFalse(activity.isFinishing());
        // The user denied access: the callback has no verifier
        client.shouldOverrideUrlLoading(activity.webView, "rdiock://oauth_callback/?oauth_token=rt");
        // Idling the main looper runs the posted result handling before the assertions.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("about:blank", shadowOf(activity.webView).getLastLoadedUrl());
        assertCanceled(activity, "USER_CANCELED", "Rdio authorization didn't return oauth_verifier");

        // The access token exchange fails (here no request token was kept): the error stands, no success follows
        activity = start(credentials());
        // With a verifier the callback moves on to the token exchange, whose failure must leave
        // the MISSING_VALUE error and RESULT_CANCELED.
        shadowOf(activity.webView).getWebViewClient().shouldOverrideUrlLoading(activity.webView, "rdiock://oauth_callback/?oauth_token=rt&oauth_verifier=v");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("MISSING_VALUE", shadowOf(activity).getResultIntent().getStringExtra(OAuth1WebViewActivity.EXTRA_ERROR_CODE));
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
    }

    //-----------------------------------------------------------------------------------
    // Utility methods
    //-----------------------------------------------------------------------------------

    /**
     * apiCall("search", params) through rdio; answers {result} on success, {method, exception} on failure
     */
    private static Object[] call(Rdio rdio, List params) throws InterruptedException {
        // A one-element holder lets the anonymous callback hand its answer back, since it can only
        // capture final variables.
        final Object[][] answer = new Object[1][];
        rdio.apiCall("search", params, new RdioApiCallback() {
            @Override
            public void onApiSuccess(JSONObject result) {
                answer[0] = new Object[] {result};
            }

            @Override
            public void onApiFailure(String method, Exception e) {
                answer[0] = new Object[] {method, e};
            }
        });
        // Polls for up to 10 seconds, idling the main looper so callbacks posted there run; after
        // the deadline it returns null.
        long deadline = System.currentTimeMillis() + 10000;
        while (answer[0] == null && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        return answer[0];
    }

    /**
     * OAuth 1.0a check: oauth_signature is the HMAC-SHA1 of the signature base string (method, URL, form fields and
     * oauth parameters), keyed with the consumer secret and token secret
     */
    private static boolean signatureIsValid(String url, String authorization, Map<String, String> form) throws Exception {
        // The TreeMap sorts by encoded key, giving the sorted parameter order the base string
        // needs.
        Map<String, String> params = new TreeMap<String, String>();
        for (Map.Entry<String, String> field : form.entrySet()) {
            params.put(encode(field.getKey()), encode(field.getValue()));
        }
        String signature = null;
        // Pulls each oauth_*="..." pair from the header; values stay encoded as sent, but the
        // signature is decoded to plain Base64 for the comparison.
        Matcher oauth = Pattern.compile("(oauth_\\w+)=\"([^\"]*)\"").matcher(authorization);
        while (oauth.find()) {
            if (oauth.group(1).equals("oauth_signature")) {
                signature = URLDecoder.decode(oauth.group(2), "UTF-8");
            } else {
                params.put(oauth.group(1), oauth.group(2));
            }
        }
        StringBuilder normalized = new StringBuilder();
        for (Map.Entry<String, String> param : params.entrySet()) {
            // For the search call this yields
            // method=search&oauth_...&query=Ode%20to%20Joy%20%26%20more%2A~&types=Track, with the
            // oauth parameters sorted between method and query.
            normalized.append(normalized.length() == 0 ? "" : "&").append(param.getKey()).append('=').append(param.getValue());
        }
        Mac mac = Mac.getInstance("HmacSHA1");
        // The key is the encoded consumer secret and encoded token secret joined by '&'.
        mac.init(new SecretKeySpec((encode(CONSUMER_SECRET) + "&" + encode(TOKEN_SECRET)).getBytes("UTF-8"), "HmacSHA1"));
        // The normalized string is encoded a second time inside the base string, after the method
        // and the encoded URL.
        byte[] expected = mac.doFinal(("POST&" + encode(url) + "&" + encode(normalized.toString())).getBytes("UTF-8"));
        // A header without oauth_signature leaves signature null, so the check fails.
        return Base64.getEncoder().encodeToString(expected).equals(signature);
    }

    /**
     * RFC 3986 percent-encoding, as OAuth 1.0a requires
     */
    private static String encode(String s) throws IOException {
        // URLEncoder does form encoding; the replacements turn it into RFC 3986 form: "more*~"
        // becomes "more%2A~" and a space becomes "%20" instead of "+".
        return URLEncoder.encode(s, "UTF-8").replace("+", "%20").replace("*", "%2A").replace("%7E", "~");
    }

    private static Intent credentials() {
        return new Intent().putExtra(OAuth1WebViewActivity.EXTRA_CONSUMER_KEY, CONSUMER_KEY)
                .putExtra(OAuth1WebViewActivity.EXTRA_CONSUMER_SECRET, CONSUMER_SECRET);
    }

    /**
     * Creates the activity as restarted with the auth flow begun, so that it does not ask the provider's host
     * for a request token
     */
    private static OAuth1WebViewActivity start(Intent intent) {
        Bundle state = new Bundle();
        // A true authFlowStarted in the saved state makes create() act as a restart.
        state.putBoolean("authFlowStarted", true);
        return Robolectric.buildActivity(OAuth1WebViewActivity.class, intent).create(state).get();
    }

    private static void assertCanceled(OAuth1WebViewActivity activity, String errorCode, String errorDescription) {
        // Every cancellation must also finish the activity and carry no token.
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
        Intent result = shadowOf(activity).getResultIntent();
        assertEquals(errorCode, result.getStringExtra(OAuth1WebViewActivity.EXTRA_ERROR_CODE));
        assertEquals(errorDescription, result.getStringExtra(OAuth1WebViewActivity.EXTRA_ERROR_DESCRIPTION));
        assertNull(result.getStringExtra(OAuth1WebViewActivity.EXTRA_TOKEN));
    }
}
