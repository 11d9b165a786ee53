/*
 * Shows a clip's detail page in the web view provided by BaseWebViewFragment. onCreateView builds
 * the URL from the clip's clip-detail-url field, appends the app key, device id and API version
 * 3.6, authenticates it and hands it to setInitialURL. configureActionBar turns off six action-bar
 * actions, configureNavigationMenu passes an empty item list, and the scroll, sign-in, sign-out
 * and close-modal hooks do nothing.
 */
package com.miravo.clip.library.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.miravo.clip.library.activity.MainActivity;
import com.miravo.clip.library.view.MenuDrawerItem;
import com.miravo.library.LocalModel;
import com.miravo.library.utility.General;

import java.net.URLEncoder;
import java.util.ArrayList;

public class ClipDetailPagingWebFragment extends BaseWebViewFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        try { General.Log.v(); }                            catch(Exception e){}
        View view = super.onCreateView(inflater, container, savedInstanceState);
        // The URL is set after the base view has been created. It is null when the fragment has no
        // clip.
        super.setInitialURL(initializeURL());
        return view;
    }

    @Override public void onEnable(){
        super.onEnable();
        try { General.Log.v(); }                            catch(Exception e){}
    }

    @Override public void onDisable(){
        super.onDisable();
        try { General.Log.v(); }                            catch(Exception e){}
    }

    /*
    **  INITIALIZE URL
     */
    private String initializeURL(){
        String URL = null;
        if (super.getClip() != null) {
            URL = General.getText(getClip(), "clip-detail-url");
            try {
                // A "?" is always appended, so the stored URL is expected to carry no query of its
                // own: a path /c/1 becomes /c/1?app_key=K&device_id=D&api_version=3.6. If encoding
                // throws, the raw field value is kept.
                URL = String.format("%s?app_key=%s&device_id=%s&api_version=3.6", URL, URLEncoder.encode(LocalModel.getAppKey(), "UTF-8"), URLEncoder.encode(LocalModel.getDeviceId_2(), "UTF-8"));
            } catch (Exception ignore) {}
            // Authentication runs even when the formatting step failed.
            URL = MainActivity.authenticateURL(URL);
        }
        return URL;
    }

    /*
    ** UI
     */
    @Override protected void onWebviewScrolledVerticle(boolean scrolledUp){
    }

    @Override protected void onCustomSignIn(){
    }

    @Override protected void onCustomSignOut(){
    }

    @Override protected void onCustomCloseModal(){
    }

    /*
    ** ACTION BAR
     */
    @Override protected void configureActionBar(){
        super.configureActionBar();
        try { General.Log.v(); }                            catch(Exception e){}
        if (getMainActivity() != null) {
            getMainActivity().setClipListActionEnabled(false);
            getMainActivity().setSearchActionEnabled(false);
            getMainActivity().setOpenExternalActionEnabled(false);
            getMainActivity().setUpActionEnabled(false);
            getMainActivity().setOutputRadioToHeadphonesActionEnabled(false);
            getMainActivity().setOutputRadioToSpeakerActionEnabled(false);
        }
    }

	/*
    ** NAVIGATION
	 */
    @Override protected void configureNavigationMenu(){
        try { General.Log.v(); }                            catch(Exception e){}
        // The list is handed over empty; this fragment adds no menu items of its own.
        ArrayList<MenuDrawerItem> navigationMenuItems = new ArrayList<>();
        if (getMainActivity() != null) {
            getMainActivity().configureNavigationMenu(navigationMenuItems);
        }
    }
}
