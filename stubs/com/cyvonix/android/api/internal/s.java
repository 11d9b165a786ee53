/*
 * Stand-in for the core of the Rdio Android SDK (com.cyvonix.android.api.internal.s, an obfuscated class missing
 * from the tree): what Rdio and ApiCallTask call. One instance (a()) keeps the consumer key and secret, the access
 * token and secret and the RdioListener.
 * <p>
 * It signs requests with signpost's DefaultOAuthConsumer (OAuth 1.0a, HMAC-SHA1, in the Authorization header), so
 * the requests it signs are HttpURLConnections. An API call is a signed POST to the API address with the form
 * (application/x-www-form-urlencoded) "method=&lt;name&gt;&amp;&lt;params&gt;". The params are
 * org.apache.http.NameValuePairs, and the form fields are part of the signature. The call answers the JSON the
 * server sends back, e.g. {"status":"ok","result":...}; a failure (network, HTTP error, not JSON) is thrown,
 * and ApiCallTask turns it into onApiFailure.
 * <p>
 * The API address is the system property "rdio.api.url". It defaults to Rdio's web service address,
 * http://api.rdio.com/1/; runs point it at a server of their own.
 * <p>
 * The other members go through the same API:
 * <ul>
 * <li>signUp(username[, password]) sends "signUp" with "username" (and "password") in the background;</li>
 * <li>prepareForPlayback sends "getPlaybackToken". Once it has the token ("result"), the core is ready (isReady)
 * and it calls RdioListener.onRdioReadyForPlayback;</li>
 * <li>getPlayerForTrack sends "getPlaybackInfo" with "key", "playbackToken", "application" and "trialPlay". It
 * answers a MediaPlayer prepared with the stream URL that the answer holds in "result"."surl".</li>
 * </ul>
 */
package com.cyvonix.android.api.internal;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.util.Log;

import com.cyvonix.android.api.RdioListener;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import oauth.signpost.OAuthConsumer;
import oauth.signpost.basic.DefaultOAuthConsumer;
import oauth.signpost.exception.OAuthCommunicationException;
import oauth.signpost.exception.OAuthException;
import oauth.signpost.exception.OAuthExpectationFailedException;
import oauth.signpost.exception.OAuthMessageSignerException;
import oauth.signpost.http.HttpParameters;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class s {

    //-----------------------------------------------------------------------------------
    // Defines
    //-----------------------------------------------------------------------------------

    private static final String TAG = "RdioAPI";

    private static final String API_URL_PROPERTY = "rdio.api.url";

    private static final String DEFAULT_API_URL = "http://api.rdio.com/1/";

    //-----------------------------------------------------------------------------------
    // Class members
    //-----------------------------------------------------------------------------------

    private static s instance;

    private OAuthConsumer consumer;

    private RdioListener listener;

    private String playbackToken;

    //-----------------------------------------------------------------------------------
    // Constructor(s)
    //-----------------------------------------------------------------------------------

    private s() {
    }

    /**
     * The one core instance
     */
    public static synchronized s a() {
        if (instance == null) {
            instance = new s();
        }
        return instance;
    }

    //-----------------------------------------------------------------------------------
    // Members called by Rdio and ApiCallTask
    //-----------------------------------------------------------------------------------

    /**
     * Initialise: keep the consumer key and secret, the access token and secret (may be null) and the listener.
     */
    public void a(String consumerKey, String consumerSecret, String accessToken, String accessTokenSecret,
                  Context context, RdioListener listener) {
        consumer = new DefaultOAuthConsumer(consumerKey, consumerSecret);
        consumer.setTokenWithSecret(accessToken, accessTokenSecret);
        this.listener = listener;
        if (listener != null && accessToken != null && accessTokenSecret != null) {
            listener.onRdioAuthorised(accessToken, accessTokenSecret);
        }
    }

    /**
     * setTokenAndSecret
     */
    public void a(String token, String secret) {
        consumer.setTokenWithSecret(token, secret);
    }

    /**
     * signUp(username)
     */
    public void a(String username) {
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("username", username));
        new ApiTask("signUp", params).execute();
    }

    /**
     * signUp(username, password)
     */
    public void b(String username, String password) {
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("username", username));
        params.add(new BasicNameValuePair("password", password));
        new ApiTask("signUp", params).execute();
    }

    /**
     * signRequest: signs an HttpURLConnection that is not connected yet
     */
    public void a(Object request) throws OAuthCommunicationException, OAuthExpectationFailedException,
            OAuthMessageSignerException {
        consumer.sign(request);
    }

    /**
     * API call: posts the method and params, answers the JSON answer
     */
    public JSONObject a(String method, List params) throws IOException {
        HttpParameters form = new HttpParameters();
        StringBuilder body = new StringBuilder("method=").append(URLEncoder.encode(method, "UTF-8"));
        form.put("method", method, true);
        if (params != null) {
            for (Object param : params) {
                NameValuePair pair = (NameValuePair) param;
                body.append('&').append(URLEncoder.encode(pair.getName(), "UTF-8"))
                        .append('=').append(URLEncoder.encode(pair.getValue(), "UTF-8"));
                form.put(pair.getName(), pair.getValue(), true);
            }
        }

        HttpURLConnection connection =
                (HttpURLConnection) new URL(System.getProperty(API_URL_PROPERTY, DEFAULT_API_URL)).openConnection();
        try {
            connection.setRequestMethod("POST");
            // the form fields are signed as additional parameters: signpost cannot read an HttpURLConnection's body,
            // so the Content-Type is set after signing
            synchronized (consumer) {
                consumer.setAdditionalParameters(form);
                try {
                    consumer.sign(connection);
                } finally {
                    consumer.setAdditionalParameters(null);
                }
            }
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            connection.setDoOutput(true);
            OutputStream out = connection.getOutputStream();
            out.write(body.toString().getBytes("UTF-8"));
            out.close();

            InputStream in = connection.getInputStream();
            ByteArrayOutputStream answer = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int count; (count = in.read(buffer)) != -1; ) {
                answer.write(buffer, 0, count);
            }
            in.close();
            return new JSONObject(answer.toString("UTF-8"));
        } catch (OAuthException e) {
            throw new IOException(e.getMessage(), e);
        } catch (JSONException e) {
            throw new IOException(e.getMessage(), e);
        } finally {
            connection.disconnect();
        }
    }

    /**
     * getPlayerForTrack: a prepared MediaPlayer for the track's stream
     */
    public MediaPlayer a(String trackKey, String application, boolean trialPlay) throws IOException {
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("key", trackKey));
        if (playbackToken != null) {
            params.add(new BasicNameValuePair("playbackToken", playbackToken));
        }
        params.add(new BasicNameValuePair("application", application));
        params.add(new BasicNameValuePair("trialPlay", String.valueOf(trialPlay)));
        String streamUrl;
        try {
            streamUrl = a("getPlaybackInfo", params).getJSONObject("result").getString("surl");
        } catch (JSONException e) {
            throw new IOException(e.getMessage(), e);
        }

        MediaPlayer player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setDataSource(streamUrl);
        player.prepare();
        return player;
    }

    /**
     * cleanup: forgets the playback token and the listener
     */
    public void b() {
        playbackToken = null;
        listener = null;
    }

    /**
     * isReady: has a playback token
     */
    public static boolean c() {
        return instance != null && instance.playbackToken != null;
    }

    /**
     * prepareForPlayback: gets a playback token, then tells the listener
     */
    public void d() {
        new ApiTask("getPlaybackToken", null) {
            @Override
            protected void onPostExecute(JSONObject answer) {
                if (answer != null && answer.optString("result").length() > 0) {
                    playbackToken = answer.optString("result");
                    if (listener != null) {
                        listener.onRdioReadyForPlayback();
                    }
                }
            }
        }.execute();
    }

    //-----------------------------------------------------------------------------------
    // Utility classes
    //-----------------------------------------------------------------------------------

    /**
     * An API call in the background; a failure is logged and answers null
     */
    private class ApiTask extends AsyncTask<Void, Void, JSONObject> {

        private final String method;
        private final List<NameValuePair> params;

        ApiTask(String method, List<NameValuePair> params) {
            this.method = method;
            this.params = params;
        }

        @Override
        protected JSONObject doInBackground(Void... nothing) {
            try {
                return a(method, params);
            } catch (IOException e) {
                Log.w(TAG, method + ": " + e.getMessage());
                return null;
            }
        }
    }
}
