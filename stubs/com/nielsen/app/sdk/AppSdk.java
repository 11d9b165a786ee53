/*
 * Stand-in for the Nielsen App SDK (com.nielsen.app.sdk.AppSdk), used for radio audience ratings.
 * LocalModel creates it. AudioPlayerService reports a stream with play, loadMetadata, setPlayheadPosition and
 * stop. BaseWebViewFragment shows the opt-out page (userOptOutURLString) and passes the page's "nielsenappsdk:"
 * answer to userOptOut. Nothing is measured or sent. The reports are logged, but not once the user has opted out.
 */
package com.nielsen.app.sdk;

import android.content.Context;
import android.util.Log;

import org.json.JSONObject;

public class AppSdk {

    private static final String TAG = "NielsenAppSdk";

    private static final String USER_OPT_OUT_URL = "https://priv-policy.imrworldwide.com/priv/mobile/us/en/optout.html";

    private boolean optOut;

    /**
     * @param context  the application context
     * @param appInfo  the app's "appid", "appname", "appversion", "sfcode"
     * @param notifier receives SDK events, may be null
     */
    public AppSdk(Context context, JSONObject appInfo, IAppNotifier notifier) {
    }

    public void play(JSONObject channelInfo) {
        report("play " + channelInfo);
    }

    public void loadMetadata(JSONObject metadata) {
        report("loadMetadata " + metadata);
    }

    public void setPlayheadPosition(long position) {
        report("setPlayheadPosition " + position);
    }

    public void stop() {
        report("stop");
    }

    /**
     * The page on which the user opts out of Nielsen measurement, or back in.
     */
    public String userOptOutURLString() {
        return USER_OPT_OUT_URL;
    }

    /**
     * Takes the opt-out page's answer: "nielsenappsdk://1" (opt out) or "nielsenappsdk://0" (opt in).
     *
     * @return whether the answer was understood
     */
    public boolean userOptOut(String optOutUrl) {
        String answer = optOutUrl.substring(optOutUrl.indexOf(':') + 1).replaceAll("^/+|[/?].*$", "");
        if ("1".equals(answer) || "0".equals(answer)) {
            optOut = "1".equals(answer);
            return true;
        }
        return false;
    }

    /**
     * This only logs, where the real SDK sends measurement data; the constructor here also ignores
     * appInfo and notifier.
     */
    private void report(String event) {
        if (!optOut) {
            Log.d(TAG, event);
        }
    }
}
