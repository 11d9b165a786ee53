/*
 * Inflates the web polling layout and passes the base class's feed-expiry callbacks unchanged to
 * the main activity. Preference and network changes and the navigation menu need no handling here.
 */
package com.miravo.clip.library.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.miravo.clip.library.R;
import com.miravo.library.utility.General;

public class WebPollingFragment extends BaseWebPollingFragment {

    public WebPollingFragment() {

    }

    @Override
    public View onCreateView(LayoutInflater factory, ViewGroup parent, Bundle savedInstanceState) {
        View view = null;

        super.onCreateView(factory, parent, savedInstanceState);

        try {
            General.Log.v();
        }
        catch(Exception ex) {}

        // The view is inflated without attaching it to parent; the fragment framework attaches the
        // returned view.
        view = factory.inflate(R.layout.web_polling_fragment, parent, false);

        return(view);
    }

    @Override
    protected void onAppPreferencesChanged(String key, String value) {

    }

    @Override
    protected void onNetworkAvailable() {

    }

    @Override
    protected void onNetworkUnvailable() {

    }

    @Override
    protected void configureNavigationMenu() {

    }

    @Override
    protected void onFeedExpiringSoon(int when,
                                      Long expiration) {
        try {
            General.Log.v();
        }
        catch(Exception ex) {}

        // when and expiration are passed to the activity as received, with no checks or conversion
        // here.
        getMainActivity().onFeedExpiringSoon(when, expiration);
    }

    @Override
    protected void onFeedExpired(String[] stationCodes) {
        try {
            General.Log.v();
        }
        catch(Exception ex) {}

        // The array of station codes is handed over as is, so the activity receives exactly the
        // codes the base class reported.
        getMainActivity().onFeedExpired(stationCodes);
    }
}
