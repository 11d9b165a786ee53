package com.miravo.library.adapter;

import android.webkit.CookieManager;

import com.miravo.library.Iadapter.ISessionModel;
import com.miravo.library.Iadapter.ISessionModelCallback;
import com.miravo.library.LocalModel;
import com.miravo.library.task.ClipTask;
import com.miravo.library.task.SignInTask;
import com.miravo.library.utility.General;

/**
 * Provides an adapter for manipulating the session, to Sign-In and out, along with the {@link android.webkit.CookieManager} class.
 */
public class SessionModelAdapter implements ISessionModel {

    /**
     * The Event Listener which is called when the session login task completes.
     */
    private ISessionModelCallback mListener = null;

    /**
     * Creates a new instance of a SessionModelAdapter bound to the {@link ISessionModelCallback} listener.
     *
     * @param listener
     *     The listener waiting to handle the session callback
     */
    public SessionModelAdapter(ISessionModelCallback listener) {

        try { General.Log.v(); } catch(Exception e) {};
        this.mListener = listener;
    }

    /**
     * Creates a new user login {@link android.os.AsyncTask} with the required parameters to sign in.
     *
     * @param loginURL
     *     The URL address to make the login request
     */
    public void signIn(String loginURL) {

        // Logging failures are swallowed so a bad URL string cannot stop the sign-in.
        try { General.Log.v(String.format("URL: %s", loginURL)); } catch(Exception e) {};
        // Slot 0 is the retry count, starting at 0. Each call starts its own task, and nothing
        // here stops two sign-ins from running at once.
        new SignInTask(this.mListener).execute(String.valueOf(0), loginURL);
    }

    /**
     * Clears the stored session credentials, favorite stations, feed station, clip stream and the cached clip list.
     *
     * @param removeCookies
     *     Should the session cookies be removed.
     */
    public void signOut(boolean removeCookies) {

        try { General.Log.v(String.format("Remove Cookies: %s", String.valueOf(removeCookies))); } catch(Exception e) {};
        // Each stored value is set to null: first the three credential preferences, then
        // favorites, feed station and clip stream.
        LocalModel.setSharedPreference("username", null);
        LocalModel.setSharedPreference("app_key", null);
        LocalModel.setSharedPreference("authentication_token", null);
        LocalModel.setFavoriteStations(null);
        LocalModel.setFeedStationCode(null);
        LocalModel.setClipStream(null);
        // Drops the cached clip list response kept under this key, so it is not served again after
        // sign-out.
        ClipTask.clearCachedResponse("SummaryTask.CLIP_LIST");
        // Without the flag, cookies held by CookieManager survive sign-out.
        if (removeCookies) CookieManager.getInstance().removeAllCookie();
    }
}
