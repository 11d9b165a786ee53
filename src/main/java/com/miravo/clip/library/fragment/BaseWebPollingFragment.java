/*
 * Runs a script-enabled WebView that loads a station poll page and turns the page's navigations to
 * clip-api: links into actions through the main activity: feed-expired callbacks, in-app message
 * dialogs, opening a feed or external site, and audio capture. onViewCreated builds the WebView
 * and loads about:blank. poll(stationCode) then builds an authenticated poll URL and loads it,
 * skipping a reload of the same URL. Separately, subclasses can arm timers keyed by an integer tag
 * that call onFeedExpiringSoon when a now-playing clip's end time arrives. All the timers share
 * one lazily created Handler and a tag-to-Runnable map, so each tag has at most one pending timer.
 */
package com.miravo.clip.library.fragment;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.miravo.clip.library.R;
import com.miravo.clip.library.activity.LibraryActivity;
import com.miravo.clip.library.activity.MainActivity;
import com.miravo.clip.library.utility.StationFeedStartSource;
import com.miravo.library.LocalModel;
import com.miravo.library.utility.General;
import com.miravo.library.utility.Network;

import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONObject;

/**
 * Subclasses supply the two abstract callbacks. mWebView exists only after onViewCreated has run;
 * a poll made before that fails inside loadURL's try block and is only logged.
 */
public abstract class BaseWebPollingFragment extends BaseFragment {

    /**
     * Both constants are compared by loadCustomURL against the command that
     * Network.parseURLCommand extracts from a clip-api: URL.
     */
    public static final String CUSTOM_URL_CLIPSTREAM_EXPIRED            = "clipstream-expired";
    public static final String CUSTOM_URL_DISPLAY_IN_APP_MESSAGE        = "display-in-app-message";

    private WebView mWebView;
    /**
     * Holds the id of the in-app message that is currently shown. inAppMessage uses it to skip the
     * same id twice in a row, and it is cleared when that message is selected or cancelled.
     */
    private String mLastInAppMessageId = null;

    /**
     * Both are created on first use by their getters. The map keeps the pending runnable for each
     * tag so that re-arming or stopping can pull it back off the handler.
     */
    private Handler mFeedExpiringSoonHandler;
    private HashMap<Integer, Runnable> mFeedExpiringSoonRunnables;

    /**
     * Holds the last URL given to loadURL. It is compared against to skip reloading the same URL,
     * and it is what onPageFinished reloads when mSSLErrorReceived is set.
     */
    private String mInitialURL = null;
    /**
     * When true, onPageFinished reloads mInitialURL once and turns the flag back off.
     */
    private boolean mSSLErrorReceived = false;

    /*
    ** LIFECYCLE
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState){
        super.onViewCreated(view, savedInstanceState);
        try { General.Log.v(); }                catch(Exception e){}
        // initialize needs getMainActivity as the WebView context, so it runs here rather than at
        // construction.
        initialize();
    }

    /*
    ** INITIALIZE AND CONFIGURE
     */
    private void initialize(){
        try { General.Log.v(); }                catch(Exception e){}
        mWebView = new WebView(getMainActivity());
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.getSettings().setPluginState(WebSettings.PluginState.ON);
        // Caps the application cache at 1024 * 1024 * 8 = 8,388,608 bytes (8 MB), stored in the
        // shared web cache directory from LocalModel.
        mWebView.getSettings().setAppCacheMaxSize(1024 * 1024 * 8);
        mWebView.getSettings().setAppCachePath(LocalModel.getSharedWebCacheDirectory(LocalModel.getContext()).getAbsolutePath());
        mWebView.getSettings().setAppCacheEnabled(true);
        mWebView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
        mWebView.getSettings().setDomStorageEnabled(true);
        // Routes navigation through BaseWebViewClient, which is where clip-api: links are
        // intercepted.
        mWebView.setWebViewClient(new BaseWebViewClient());
        // Passing null loads about:blank and sets mInitialURL to null, so the first poll always
        // passes loadURL's same-URL check.
        loadURL(null);
    }

    /*
    ** OVERRIDE URL
     */
    @SuppressLint("DefaultLocale")
    private boolean isCustomURL(String url){
        try { General.Log.v(url); }             catch(Exception e){}
        // The match ignores case and surrounding whitespace, so "
        // CLIP-API:display-in-app-message?..." counts as custom.
        return url.toLowerCase().trim().startsWith("clip-api:");
    }

    /*
    ** FEED EXPIRATION
     */
    public void startMonitoringExpiringSoon(JSONObject station, JSONObject nowPlaying){
        try { General.Log.v(); }                catch(Exception e){}
        // Tag 0 is the default feed slot; it appears in the logs as "[Feed 1]".
        startMonitoringExpiringSoon(0, station, nowPlaying);
    }

    /**
     * Arms a one-shot timer for one tag. If the station has no fallback time, it returns without
     * touching that tag's existing timer. Otherwise the old timer is always cancelled first, and a
     * new one is posted only when the clip's end time is still ahead. The delay is the number of
     * milliseconds until audio_end_time. When the timer fires, the fallback is converted from
     * seconds to milliseconds, so "30" reaches the subclass as 30000.
     */
    protected void startMonitoringExpiringSoon(final int tag, JSONObject station, JSONObject nowPlaying){
        try { General.Log.v(); }                catch(Exception e){}
        final String stationName = General.getText(station, "name");
        final String stationFallbackTime = General.getText(station, "now_playing_fallback_time");
        if (stationFallbackTime == null || stationFallbackTime.isEmpty()){ return; }
        try {
            // get the amount of time the current now playing clip has left until expiring
            long nowPlayingTimeLeftMillis = getSecondsLeftUntilExpiration(nowPlaying);
            // reset the monitor and feed expiring soon runnable
            removeExpiringSoonItem(tag);
            // make sure time left is valid
            if (nowPlayingTimeLeftMillis <= 0){
                // This branch is reached when the end time has passed, is missing or did not parse
                // (-1). The old timer was already removed, so monitoring for this tag simply
                // stops.
                try {General.Log.e(String.format("[Feed %d] Monitor expiration is disabled for \"%s\"", tag + 1, stationName));}catch(Exception e){}
                return;
            }
            // create a new runnable and add it to the handler
            Runnable feedExpiringSoonRunnable = new Runnable() {
                @Override public void run() {
                    try { General.Log.w(String.format("[Feed %d] Monitor expired with a fallback time of %s seconds for \"%s\"]", tag + 1, stationFallbackTime, stationName)); }catch(Exception e){}
                    // Long.parseLong runs only when the timer fires, so the fallback text is not
                    // checked as a number when the timer is armed.
                    onFeedExpiringSoon(tag, Long.parseLong(stationFallbackTime) * 1000L);
                }
            };
            // save off the feed expiring soon runnable so we can cancel it later
            getExpiringSoonRunnables().put(tag, feedExpiringSoonRunnable);
            // finally, start the handler with the expiring soon runnable for the expiring clip and its time left
            getExpiringSoonHandler().postDelayed(feedExpiringSoonRunnable, nowPlayingTimeLeftMillis);
            // The log uses integer division, so a delay of 90500 ms is shown as "90 seconds".
            try{General.Log.i(String.format("[Feed %d] Monitor expiration in %s seconds is enabled for \"%s\"",tag + 1,String.valueOf(nowPlayingTimeLeftMillis / 1000),stationName));}catch(Exception e){}

        } catch (Exception e) { try { General.Log.w(e.getMessage()); }catch(Exception e3){} }
    }

    /**
     * Cancels every armed tag. The keys are copied into a new list first, because
     * removeExpiringSoonItem removes entries from the same map during the loop.
     */
    public void stopMonitoringExpiringSoon(){
        try { General.Log.v(); }                catch(Exception e){}
        try {
            for (Integer expiringSoonTag : new ArrayList<>(getExpiringSoonRunnables().keySet())) {
                removeExpiringSoonItem(expiringSoonTag);
            }
        } catch (Exception e) { }
    }

    /**
     * Removes the tag's runnable from the map and cancels it on the handler in one step, so the
     * map and the handler queue stay in step.
     */
    private void removeExpiringSoonItem(int tag){
        try { General.Log.v(); }                catch(Exception e){}
        try {
            getExpiringSoonHandler().removeCallbacks(getExpiringSoonRunnables().remove(tag));
        } catch (Exception e) { try { General.Log.w(e.getMessage()); }catch(Exception e2){} }
    }

    private Handler getExpiringSoonHandler(){
        try { General.Log.v(); }                catch(Exception e){}
        // The no-argument Handler binds to the Looper of the thread that first calls this, and
        // every expiring-soon runnable runs on that thread.
        mFeedExpiringSoonHandler =  (mFeedExpiringSoonHandler == null ? new Handler() : mFeedExpiringSoonHandler);
        return mFeedExpiringSoonHandler;
    }

    private HashMap<Integer, Runnable> getExpiringSoonRunnables(){
        try { General.Log.v(); }                catch(Exception e){}
        mFeedExpiringSoonRunnables =  (mFeedExpiringSoonRunnables == null ? new HashMap<Integer, Runnable>() : mFeedExpiringSoonRunnables);
        return mFeedExpiringSoonRunnables;
    }

    /**
     * Despite the name, it returns milliseconds: the parsed audio_end_time minus the current time.
     * For example, an end 90 seconds from now gives 90000. It returns -1 when nowPlaying is null,
     * when the field is missing, empty or the text "null", or when parsing fails.
     */
    private static long getSecondsLeftUntilExpiration(JSONObject nowPlaying){
        try { General.Log.v(); }                catch(Exception e){}
        long rVal = -1L;
        try {
            if (nowPlaying != null) {
                // The pattern requires whole seconds followed by a literal Z. A value with
                // fractional seconds fails to parse and ends up as -1.
                SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
                // The quoted 'Z' is matched as plain text and not read as a zone, so UTC has to be
                // set on the format explicitly.
                format.setTimeZone(TimeZone.getTimeZone("UTC"));
                String endDate = General.getText(nowPlaying, "audio_end_time");
                if (endDate != null && !endDate.equals("null") && !endDate.isEmpty()) {
                    Date date1 = format.parse(endDate);
                    Date date2 = new Date(System.currentTimeMillis());
                    rVal = date1.getTime() - date2.getTime();
                }
            }
        } catch (Exception e) {
            try { General.Log.w(e.getMessage()); }catch(Exception e2){}
        }
        return rVal;
    }

    /*
    ** PROCESS OVERRIDE URL
     */
    @SuppressLint("DefaultLocale")
    private boolean loadCustomURL(String url){
        // Always returns true, so the WebView never navigates to a clip-api: URL, even when the
        // command matches none of the branches.
        try { General.Log.v(url); }             catch(Exception e){}
        String command = Network.parseURLCommand(url);
        if (command.equals(CUSTOM_URL_CLIPSTREAM_EXPIRED)){
            customURLClipStreamExpired(url);

        } else if (command.equals(CUSTOM_URL_DISPLAY_IN_APP_MESSAGE)){
            customURLDisplayInAppMessage(url);

        } else if (command.contains("open-feed")){
            // This is a substring match, tested only after the two exact matches, so any command
            // containing "open-feed" lands here with the full command and URL.
            getMainActivity().openCustomURLCommandCustomFeed(StationFeedStartSource.START_SOURCE_URL, command, url, true);

        } else if (command.equals("open-external-site")){
            customURLOpenExternalSite(url);

        } else if (command.equals("media/audio")){
            captureAudio(url);
        }
        // An unrecognised command is consumed silently.
        return true;
    }

    private void customURLOpenExternalSite(String url){
        try { General.Log.v(); }                catch(Exception e){}
        Map<String, String> paramList = Network.parseAndDecodeURLArguments(url);
        String externalSiteURL = paramList.get("url");
        String openBrowser =  paramList.get("browser");
        // browser=yes, in any case, opens the site with no title and the two boolean flags set the
        // other way round. Otherwise the title argument is passed along.
        if (openBrowser != null && openBrowser.toLowerCase().equals("yes")) {
            getMainActivity().openCustomURLCommandOpenSite(externalSiteURL, null, true, false);
        } else {
            String titleText =  paramList.get("title");
            getMainActivity().openCustomURLCommandOpenSite(externalSiteURL, titleText, false, true);
        }
    }

    private void captureAudio(String url){
        try { General.Log.v(); }                catch(Exception e){}
        try {
            Bundle args = new Bundle();
            // Only the url and max_duration arguments are copied into the bundle; every other
            // argument is dropped.
            for (Map.Entry<String, String> paramList : Network.parseAndDecodeURLArguments(url).entrySet()){
                if (paramList.getKey().equals("url")){
                    args.putString("url", String.valueOf(paramList.getValue()));

                } else if (paramList.getKey().equals("max_duration")){
                    args.putString("max_duration", String.valueOf(paramList.getValue()));
                }
            }
            // auto_start is always stored as the string "true", not as a boolean.
            args.putString("auto_start", String.valueOf(true));
            getMainActivity().displayTalkBackFragment(args);
        } catch (Exception e) { try { General.Log.w(e.getMessage()); }catch(Exception e2){} }
    }

    private void loadExternalActivity(String url){
        try { General.Log.v(); }                catch(Exception e){}
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            // Checks for a handling app first, because startActivity with no matching activity
            // would throw.
            if (intent.resolveActivity(LocalModel.getContext().getPackageManager()) != null) {
                startActivity(intent);
            }
        }
        catch (Exception ignore) {}
    }

    private void customURLClipStreamExpired(String url){
        try { General.Log.v(); }                catch(Exception e){}
        // Takes everything after the first "station_code=" and splits it on commas. For example,
        // "...station_code=AB,CD" gives ["AB", "CD"]. The URL must contain station_code=.
        String[] stationCodes = url.split("station_code=")[1].split(",");
        this.onFeedExpired(stationCodes);
        for (String stationCode : stationCodes){
            try { General.Log.d(String.format("Feed Expired: %s", stationCode)); }catch(Exception e){}
        }
        // Impressions are flushed only after the subclass has handled the expired codes.
        getMainActivity().flushFeedImpressions();
    }

    private void customURLDisplayInAppMessage(String url){
        try { General.Log.v(); }                catch(Exception e){}
        // The link and cancel labels default to the OK and Cancel strings and are overridden only
        // when the URL supplies link_text or cancel_text.
        String messageId = null, linkURL = null, linkText = getResources().getString(R.string.action_ok), cancelText = getResources().getString(R.string.action_cancel), messageContent = null;
        for (Map.Entry<String, String> parameters : Network.parseDecodeAndSeperateURLArguments(url).entrySet()){
            if (parameters.getKey().equals("message_id")) {
                messageId = parameters.getValue();

            } else if (parameters.getKey().equals("link_url")) {
                linkURL = parameters.getValue();

            } else if (parameters.getKey().equals("link_text")) {
                linkText = parameters.getValue();

            } else if (parameters.getKey().equals("cancel_text")) {
                cancelText = parameters.getValue();

            } else if (parameters.getKey().equals("message_content")) {
                messageContent = parameters.getValue();
            }
        }
        // When there is no link URL, the label is forced back to OK, whatever link_text said.
        inAppMessage(messageId, linkURL, (TextUtils.isEmpty(linkURL) ? getResources().getString(R.string.action_ok) : linkText), cancelText, messageContent);
    }

    /**
     * Shows a dialog only when messageId is non-empty and differs from the last one shown, and
     * linkText, cancelText and messageContent are all non-empty; otherwise nothing happens. With
     * no link URL, the first button text and listener are null, and the second button shows
     * linkText and reports a selection. With a link URL, the first button shows linkText and
     * reports a selection, and the second shows cancelText and reports a cancellation.
     */
    private void inAppMessage(final String messageId, final String linkURL, String linkText, String cancelText, String messageContent){
        try { General.Log.d(); }                catch(Exception e){}
        if (!TextUtils.isEmpty(messageId) && !messageId.equals(mLastInAppMessageId)) {
            if (!TextUtils.isEmpty(linkText)) {
                if (!TextUtils.isEmpty(cancelText)) {
                    if (!TextUtils.isEmpty(messageContent)) {
                        // The id is recorded before the dialog opens, so a repeat of the same
                        // message is ignored while this one is pending.
                        mLastInAppMessageId = messageId;
                        getMainActivity().onGeneralDialog(false, null, null, messageContent, null, (TextUtils.isEmpty(linkURL) ? null : linkText), true, true,
                                (TextUtils.isEmpty(linkURL) ? null : new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        try {
                                            General.Log.v();
                                        } catch (Exception e) {
                                        }
                                        onInAppMessageSelected(messageId, linkURL);
                                    }
                                }),
                                (TextUtils.isEmpty(linkURL) ? linkText : cancelText),
                                (TextUtils.isEmpty(linkURL) ? new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        try {
                                            General.Log.v();
                                        } catch (Exception e) {
                                        }
                                        onInAppMessageSelected(messageId, linkURL);
                                    }
                                } : new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        try {
                                            General.Log.v();
                                        } catch (Exception e) {
                                        }
                                        onInAppMessageCancelled(messageId);
                                    }
                                }));
                    }
                }
            }
        }
    }

    /**
     * Reports the selection, then follows the link. A clip-api: link goes back through
     * loadCustomURL, so a message can trigger any custom command; any other link opens through an
     * ACTION_VIEW intent. Clearing the id lets the same message be shown again later.
     */
    private void onInAppMessageSelected(final String messageId, final String linkURL){
        try { General.Log.v(); }                catch(Exception e){}
        getMainActivity().eventInAppMessageSelected(messageId);
        if (TextUtils.isEmpty(linkURL)) {
            // no link to open
        } else if (isCustomURL(linkURL)) {
            loadCustomURL(linkURL);
        } else {
            loadExternalActivity(linkURL);
        }
        mLastInAppMessageId = null;
    }

    private void onInAppMessageCancelled(final String messageId){
        try { General.Log.v(); }                catch(Exception e){}
        // A cancellation is reported only while a message is recorded as showing, so a cancel
        // after the id has been cleared reports nothing.
        if (!TextUtils.isEmpty(mLastInAppMessageId)) {
            getMainActivity().eventInAppMessageCancelled(messageId);
            mLastInAppMessageId = null;
        }
    }

    /*
    ** INITIALIZE URL
     */
    private String initializePollURL(String stationCode){
        // Returns null for a null or empty station code, or when anything below throws; loadURL
        // then loads about:blank. The query resource is filled with four URL-encoded values: the
        // station code, "0", the app key and the device id.
        try { General.Log.v(); }                catch(Exception e){}
        String URL = null;
        if (stationCode != null && !stationCode.isEmpty()) {
            try {
                URL = MainActivity.resolveMAMSAppContentHost(getResources().getString(R.string.mobileStreamPollQuery));
                URL = String.format(URL, URLEncoder.encode(stationCode, "UTF-8"), URLEncoder.encode("0", "UTF-8"), URLEncoder.encode(LocalModel.getAppKey(), "UTF-8"), URLEncoder.encode(LocalModel.getDeviceId_2(), "UTF-8"));
                URL = LibraryActivity.authenticateURL(URL);
            } catch (Exception ignore) {}
        }
        return URL;
    }

    /*
    ** POLLING
     */
    public void poll(String stationCode){
        try { General.Log.v(); }                catch(Exception e){}
        // poll(null) clears the page and resets mInitialURL, so the next poll of any station
        // reloads.
        this.loadURL(initializePollURL(stationCode));
    }

    /*
    ** UI
     */
    private void loadURL(String URL){
        try { General.Log.v(); }                catch(Exception e){}
        try {
            // The page reloads only when the URL changes, and a null always passes. For example,
            // poll("AB") twice loads once, while poll(null) followed by poll("AB") loads twice.
            if (mInitialURL == null || URL == null || !mInitialURL.equals(URL)) {
                mWebView.stopLoading();
                // Clearing history together with stopping the load leaves the WebView with no back
                // stack of earlier poll pages.
                mWebView.clearHistory();
                mInitialURL = URL;
                if (URL != null) {
                    try { General.Log.d(String.format("URL: %s", mInitialURL)); }catch(Exception e){}
                    mWebView.loadUrl(mInitialURL);
                } else {
                    mWebView.loadUrl("about:blank");
                }
            }
        } catch (Exception e) { try { General.Log.w(e.getMessage()); }catch(Exception e2){} }
    }

    /*
    ** Abstract Functions
     */
    protected abstract void onFeedExpired(String[] stationCodes);
    /**
     * The tag is the one given to startMonitoringExpiringSoon, and the fallback is already
     * converted to milliseconds.
     */
    protected abstract void onFeedExpiringSoon(int tag, Long fallBackTimeInMilliSeconds);

    /*
    ** Base Web View
    ** THIS CLASS IS NOT MEANT TO BE EXTENDED BY CHILDREN.
     */
    private class BaseWebViewClient extends WebViewClient {

        @Override public void onReceivedError(WebView webview, int errorCode, String description, String failingUrl) {
            super.onReceivedError(webview, errorCode, description, failingUrl);
            try { General.Log.e(); }            catch(Exception e){}
        }

        @Override public void onReceivedSslError(WebView webview, SslErrorHandler handler, SslError error) {

            try { General.Log.w(); }            catch(Exception e){}
        }

        @Override public boolean shouldOverrideUrlLoading(WebView webview, String url) {
            try { General.Log.v(url); }         catch(Exception e){}
            // Returning true keeps the WebView from loading clip-api: URLs; false lets it load
            // ordinary URLs itself.
            return (isCustomURL(url) ? loadCustomURL(url) : false);
        }

        @Override public void onPageStarted(WebView webview, String url, Bitmap favicon) {
            super.onPageStarted(webview, url, favicon);
            try { General.Log.v(url); }         catch(Exception e){}
        }

        @Override public void onPageFinished(WebView webview, String url) {
            super.onPageFinished(webview, url);
            try { General.Log.v(url); }         catch(Exception e){}

            // Negating the flag sets it back to false before the one reload, so that reload's own
            // onPageFinished does not reload again.
            if (mSSLErrorReceived) {
                mSSLErrorReceived = !mSSLErrorReceived;
                mWebView.loadUrl(mInitialURL);
            }
        }
    }
}
