/*
 * Hosts a web page whose title, action bar visibility, open-external option and starting URL come
 * from the fragment's argument Bundle. onViewCreated calls onEnable, which reads those arguments
 * once per instance through loadPayload and then sets up the action bar and navigation drawer from
 * the resulting fields, so loading has to come before both. When the action bar is hidden, the
 * drawer is filled from a JSON feed of menu items. Sign-in clears the history, and back presses
 * either clear the history or call goBack(), depending on the caller's flag.
 */
package com.miravo.clip.library.fragment;

import android.app.ActionBar;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.miravo.clip.library.R;
import com.miravo.clip.library.view.MenuDrawerItem;
import com.miravo.library.LocalModel;
import com.miravo.library.utility.General;

import java.util.ArrayList;
import java.util.Collection;

import org.json.JSONException;
import org.json.JSONObject;

public class WebViewFragment extends BaseWebViewFragment {

    /**
     * Guards loadPayload so it runs on the first onEnable only, even though onEnable also runs on
     * each later re-enable.
     */
    private boolean mInitialized = false;

    /**
     * Both flags default to true and keep that value unless the arguments hold a non-empty string
     * for them.
     */
    private boolean mShowActionBar = true;
    private boolean mOpenExternal = true;

    private TextView mActionBarTitle;
    private String mTitle;


    public static WebViewFragment create(Bundle params) {
        try {
            General.Log.v();
        } catch (Exception ex) {
        }

        WebViewFragment fragment = new WebViewFragment();
        fragment.setArguments(params);

        return (fragment);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        try {
            General.Log.v();
        } catch (Exception ex) {
        }

        // Calling onEnable here makes the first display go through the same setup as every later
        // re-enable.
        onEnable();
    }

    @Override
    public void onEnable() {
        try {
            General.Log.v();
        } catch (Exception ex) {
        }

        if (!LocalModel.getMAMSIsWebLaunchApp()) {
            hideAudioPlayerBar();
        }

        if (!mInitialized) {
            // Flipping false to true means later onEnable calls skip loadPayload but still
            // reconfigure the bars.
            mInitialized = !mInitialized;
            loadPayload();
        }

        // Both steps read mTitle, mShowActionBar and mOpenExternal, so they follow loadPayload.
        configureActionBar();
        configureNavigationMenu();
    }

    @Override
    protected void onCustomSignIn() {
        try {
            General.Log.v();
        } catch (Exception ex) {
        }

        clearHistory();
    }

    @Override
    protected void onCustomSignOut() {

    }

    @Override
    protected void onCustomCloseModal() {

    }

    private void loadPayload () {
        try {
            General.Log.v();
        } catch (Exception ex) {
        }

        String title;
        String show_action_bar;
        String url;
        String open_external;

        Bundle args = getArguments();
        if (args != null){
            title = args.getString("title");
            if (title != null){
                // A missing title keeps the previous value; if none was ever set, mTitle stays
                // null and configureActionBar leaves the title view untouched.
                mTitle = title;
            }

            show_action_bar = args.getString("show_action_bar");
            // Boolean.valueOf is true only for "true" in any case: "TRUE" gives true, while "yes"
            // or "1" give false and hide the action bar.
            if (show_action_bar != null && !show_action_bar.isEmpty())
                mShowActionBar = Boolean.valueOf(show_action_bar);

            open_external = args.getString("open_external");
            if (open_external != null && !open_external.isEmpty())
                mOpenExternal = Boolean.valueOf(open_external);

            url = args.getString("url");
            if (url != null) {
                // The same URL is both loaded as the start page and registered with the activity
                // for its open-external action.
                setInitialURL(url);
                getMainActivity().setOpenExternalURL(url);
            }
        }
    }

    @Override
    protected void configureActionBar() {
        // Base setup runs first, so the options set below override anything it applied.
        super.configureActionBar();
        try {
            General.Log.v();
        } catch (Exception ex) {
        }

        getActionbar().setDisplayOptions(ActionBar.DISPLAY_SHOW_HOME | ActionBar.DISPLAY_HOME_AS_UP | ActionBar.DISPLAY_SHOW_CUSTOM);
        // The background colour string is read from a colour resource and parsed by
        // Color.parseColor.
        getActionbar().setBackgroundDrawable(new ColorDrawable(Color.parseColor(getMainActivity().getResources().getString(R.color.color_white))));
        getActionbar().setCustomView(R.layout.clip_web_fragment_action_bar);

        if (mTitle != null) {
            mActionBarTitle = (TextView) getActionbar().getCustomView().findViewById(R.id.title);
            mActionBarTitle.setTypeface(LocalModel.getTypeface());
            // Uppercased for display only; mTitle keeps its original case.
            mActionBarTitle.setText(mTitle.toUpperCase());
            mActionBarTitle.setSelected(true);
        }

        // These activity actions are switched off while this page is shown; only open-external
        // follows the argument flag.
        getMainActivity().setClipListActionEnabled(false);
        getMainActivity().setSearchActionEnabled(false);
        getMainActivity().setOpenExternalActionEnabled(mOpenExternal);
        getMainActivity().setUpActionEnabled(false);

        getMainActivity().setOutputRadioToHeadphonesActionEnabled(false);
        getMainActivity().setOutputRadioToSpeakerActionEnabled(false);


        if (mShowActionBar) {
            getActionbar().show();
        } else {
            getActionbar().hide();
            // The icon is still set on the hidden bar, so it is in place if the bar is shown
            // again.
            getActionbar().setIcon(R.drawable.radio_icon);
        }

    }

    @Override
    protected void configureNavigationMenu() {
        try {
            General.Log.v();
        } catch (Exception ex) {
        }

        ArrayList<MenuDrawerItem> menuDrawerItemList = new ArrayList<MenuDrawerItem>();

        if (mShowActionBar) {
            // With the action bar visible, the drawer gets an empty list plus the true flag.
            getMainActivity().configureNavigationMenu(menuDrawerItemList, true);
        } else {


            try {
                // The feed's menu JSON is read; a null or empty string leaves the list empty.
                String feedItems = LocalModel.getMAMSFeedMenuItems(null);

                if ((feedItems != null) && (feedItems.length() > 0)) {
                    final JSONObject menuItems = new JSONObject(feedItems);

                    if (menuItems != null) {
                        // The activity turns the JSON object into drawer items; null or an empty
                        // result adds nothing.
                        Collection<MenuDrawerItem> menuDrawerFeedItems = getMainActivity().menuDrawerFeedItemsAt(menuItems);

                        if ((menuDrawerFeedItems != null) && (menuDrawerFeedItems.size() > 0)) {
                            menuDrawerItemList.addAll(menuDrawerFeedItems);
                        }
                    }
                }
            } catch (JSONException ex) {
                try {
                    // A malformed feed is only logged as a warning. addAll only runs after a
                    // successful parse, so the drawer is still configured, with an empty list.
                    General.Log.w(ex.getMessage());
                } catch (Exception ex1) {
                }
            }

            // A web-launch app on the root screen, where the back stack is empty, gets the drawer
            // with the app name as its title. Any other case uses the plain list-only variant.
            if (LocalModel.getMAMSIsWebLaunchApp() &&
                    getMainActivity().getSupportFragmentManager().getBackStackEntryCount() == 0) {
                getMainActivity().configureNavigationMenu(menuDrawerItemList, getResources().getString(R.string.app_name), false, true);
            } else{
                getMainActivity().configureNavigationMenu(menuDrawerItemList);
            }
        }
    }

    @Override
    public boolean onBackPressed(boolean clip) {

        try{
            General.Log.v();
        } catch(Exception ex) {}

        // With clip true, the history is cleared and the result of clearHistory() is passed to the
        // base handler. With clip false, the method returns the negation of goBack().
        return clip ? super.onBackPressed(clearHistory()) : !goBack();
    }
}
