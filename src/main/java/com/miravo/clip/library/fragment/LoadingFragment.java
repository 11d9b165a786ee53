/*
 * Shows a placeholder loading screen. create wraps the given arguments in a new instance, and
 * onCreateView swaps the action bar to a custom loading layout before inflating the loading
 * layout. The network, preference and navigation hooks are empty.
 */
package com.miravo.clip.library.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.miravo.clip.library.R;
import com.miravo.library.utility.General;

public class LoadingFragment extends BaseFragment{

    public static LoadingFragment create(Bundle arguments){
        try { General.Log.v(); }                            catch(Exception e){}
        LoadingFragment frag = new LoadingFragment();
        frag.setArguments(arguments);
        return frag;
    }

    /*
    **  LIFECYCLE
     */
    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view returned by the base class is discarded; only its side effects matter here.
        super.onCreateView(inflater, container, savedInstanceState);
        try { General.Log.v(); }                            catch(Exception e){}
        // show only the custom action bar view
        getActionbar().setDisplayOptions(16);
        getActionbar().setCustomView(R.layout.loading_action_bar);
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.loading_fragment, container, false);
    }

    /*
    ** NETWORKING
     */
    @Override protected void onNetworkAvailable(){

    }

    @Override protected void onNetworkUnvailable(){

    }

    /*
    ** APP PREFERENCES
     */
    @Override protected void onAppPreferencesChanged(String key, String value) {
    }

    /*
    ** NAVIGATION
     */
    @Override protected void configureNavigationMenu() {
        //disabled
    }
}
