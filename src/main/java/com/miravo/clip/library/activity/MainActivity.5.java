package com.miravo.clip.library.activity;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import com.miravo.clip.library.Ifragment.IBaseFragment;
import com.miravo.clip.library.R;
import com.miravo.clip.library.fragment.AudioPlayerBarFragment;
import com.miravo.clip.library.fragment.LibraryFragment;
import com.miravo.clip.library.fragment.PodcastPlayerFragment;
import com.miravo.clip.library.fragment.RadioactiveFragment;
import com.miravo.clip.library.fragment.SignInWebFragment;
import com.miravo.clip.library.fragment.StationFragment;
import com.miravo.clip.library.fragment.StationSearchFragment;
import com.miravo.clip.library.fragment.TalkBackFragment;
import com.miravo.clip.library.fragment.WebViewFragment;
import com.miravo.library.Iadapter.IClipStreamModelCallback;
import com.miravo.library.Iadapter.IClipStreamModelPostCallback;
import com.miravo.library.Iadapter.IFavoritesModelDeleteCallback;
import com.miravo.library.Iadapter.IFavoritesModelGetCallback;
import com.miravo.library.Iadapter.IFavoritesModelPostCallback;
import com.miravo.library.Iadapter.IOnAirScheduleModelCallback;
import com.miravo.library.Iadapter.IPrerollModelCallback;
import com.miravo.library.Iadapter.ISummaryModelCallback;
import com.miravo.library.LocalModel;
import com.miravo.library.utility.General;
import com.miravo.radioadapters.IFMRadioEventListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends BaseActivity implements
        AudioManager.OnAudioFocusChangeListener,
        IClipStreamModelCallback,
        IClipStreamModelPostCallback,
        General.IFadeViewCallback,
        IFavoritesModelDeleteCallback,
        IFavoritesModelGetCallback,
        IFavoritesModelPostCallback,
        IFMRadioEventListener,
        LibraryActivity.IGeneralEditTextDialogCallback,
        IOnAirScheduleModelCallback,
        IPrerollModelCallback,
        General.ISlideViewCallback,
        ISummaryModelCallback
{
    // Set to true while the streaming player should be visible, or false otherwise.
    private boolean mStreamingPlayerVisible = false;

    // Set to a reference to the podcast player fragment.
    private PodcastPlayerFragment mPodcastFragment = null;

    // Set to a reference to the audio player bar fragment.
    private AudioPlayerBarFragment mAudioPlayerBarFragment = null;

    // Set to the view containing the podcast player fragment.
    private View mPodcastFragmentView;

    // Set to the view containing the audio player fragment.
    private View mAudioPlayerBarFragmentView;

    // Set to the view containing the streaming player fragment.
    private View mStreamingFragmentView;

    // Set to true when the streaming player button has been pressed.
    private boolean mStreamingButtonWasPressed = false;

    // Set to the handler that auto-closes the streaming panel, or null if no handler has been created.
    private Handler mStreamingPanelAutoCloseHandler = null;

    // Hide the podcast player fragment.
    private void hidePodcastPlayerFragment() {
        try { General.Log.v(); } catch (Exception ignore) {}

        if (mPodcastFragmentView.getVisibility() == View.VISIBLE) {
            mPodcastFragment.audioServiceInitialized();
            General.fadeViewOut(this, mPodcastFragmentView, 0.0f, 500, false);
        }
    } // hidePodcastPlayerFragment

    // Display the podcast player fragment.
    public void displayPodcastPlayerFragment() {
        try { General.Log.v(); } catch (Exception ignore) {}

        if (mPodcastFragmentView.getVisibility() != View.VISIBLE)
            General.fadeViewIn(this, mPodcastFragmentView, 500, false);
    } // displayPodcastPlayerFragment

    // Hide the audio player bar fragment.
    public void hideAudioPlayerBarFragment() {
        try { General.Log.v(); } catch (Exception ignore) {}

        if (mAudioPlayerBarFragmentView.getVisibility() == View.VISIBLE)
            General.slideViewDown(this, mAudioPlayerBarFragmentView, 250, 90.0f, false);
    } // hideAudioPlayerBarFragment

    // Display the audio player bar.
    public void displayAudioPlayerBarFragment() {
        try { General.Log.v(); } catch (Exception ignore) {}

        // Only try to display the bar if not already visible.
        if (mAudioPlayerBarFragmentView.getVisibility() != View.VISIBLE) {
            // Query the current fragment to see if it wants the player displayed.
            IBaseFragment fragment = getCurrentFragment();
            if (fragment == null || fragment.canShowAudioPlayerBar())
                General.slideViewUp(this, mAudioPlayerBarFragmentView, 500, 90.0f, 0.0f, false);
        }
    } // displayAudioPlayerBarFragment

    // Returns true if the audio play bar is active/current, or false if not.
    public boolean isAudioPlayBarActive() {
        try { General.Log.v(); } catch (Exception ignore) {}

        return mAudioPlayerBarFragment.isCurrentlyActive();
    } // isAudioPlayBarActive

    // Returns true if the audio play bar is visible, or false otherwise.
    public boolean isAudioPlayBarVisible() {
        try { General.Log.v(); } catch (Exception ignore) {}

        return mAudioPlayerBarFragmentView.getVisibility() == View.VISIBLE;
    } // isAudioPlayBarVisible

    public void displayRadioactiveFragment(Bundle args) {
        try { General.Log.v(); } catch (Exception ignore) {}

        displayFragment(RadioactiveFragment.create(args), true);
    } // displayRadioactiveFragment

    public void displaySignInWebFragment(Bundle args) {
        try { General.Log.v(); } catch (Exception ignore) {}

        displaySignInWebFragment(args, false, true);
    } // displaySignInWebFragment

    public void displaySignInWebFragment(Bundle args, boolean addToBackStack, boolean animate) {
        try { General.Log.v(); } catch (Exception ignore) {}

        displayFragment(SignInWebFragment.create(args), addToBackStack, animate);
    } // displaySignInWebFragment

    public void displayStationFragment(boolean insertViewIntoBackStack) {
        try { General.Log.v(); } catch (Exception ignore) {}

        Bundle args = new Bundle();
        args.putBoolean("add", insertViewIntoBackStack);

        displayFragment(StationFragment.create(args), true);
    } // displayStationFragment

    public void displayStationSearchFragment(boolean insertViewIntoBackStack) {
        try { General.Log.v(); } catch (Exception ignore) {}

        Bundle args = new Bundle();
        args.putBoolean("add", insertViewIntoBackStack);

        displayFragment(StationSearchFragment.create(args), true);
    } // displayStationSearchFragment

    // Hide the streaming player fragment.
    private void hideStreamingPlayerFragment() {
        try { General.Log.v(); } catch (Exception ignore) {}

        mStreamingPlayerVisible = !mStreamingPlayerVisible;

        if (mStreamingFragmentView.getVisibility() == View.VISIBLE)
            General.slideViewUp(this, mStreamingFragmentView, 250, 350.0f, false);
    } // hideStreamingPlayerFragment

    // Display the streaming player fragment.
    public void displayStreamingPlayerFragment() {
        try { General.Log.v(); } catch (Exception ignore) {}

        if (mStreamingFragmentView.getVisibility() != View.VISIBLE)
            General.slideViewDown(this, mStreamingFragmentView, 250, 350.0f, false);
    } // displayStreamingPlayerFragment

    public void displayTalkBackFragment(Bundle args) {
        try { General.Log.v(); } catch (Exception ignore) {}

        displayFragment(TalkBackFragment.create(args), true);
    } // displayTalkBackFragment

    public void displayWebViewFragment(Bundle args) {
        try { General.Log.v(); } catch (Exception ignore) {}

        displayWebViewFragment(args, true);
    } // displayWebViewFragment

    public void displayWebViewFragment(Bundle args, boolean addViewIntoBackStack) {
        try { General.Log.v(); } catch (Exception ignore) {}

        displayFragment(WebViewFragment.create(args), addViewIntoBackStack, true);
    } // displayWebViewFragment

    // The animation flag is not passed on; the fragment is always displayed with animation.
    public void displayWebViewFragment(Bundle args, boolean addViewIntoBackStack, boolean enableAnimation) {
        try { General.Log.v(); } catch (Exception ignore) {}

        displayFragment(WebViewFragment.create(args), addViewIntoBackStack);
    } // displayWebViewFragment

    // Display the fragment with animation.
    public void displayFragment(Fragment fragment, boolean addViewIntoBackStack) {
        displayFragment(fragment, addViewIntoBackStack, true);
    } // displayFragment

    // Display the fragment and close the navigation drawer if it is open.
    public void displayFragment(Fragment fragment, boolean addViewIntoBackStack, boolean enableAnimation) {
        try { General.Log.v(); } catch (Exception ignore) {}

        // Disable the current view, if any.
        disableFragment(getCurrentFragment());

        // Configure the action bar for this fragment.
        configureActionBar(fragment);

        if (fragment != null) {
            if (!addViewIntoBackStack)
                // Clear the contents of the back stack.
                clearFragmentBackStack();

            if (addViewIntoBackStack) {
                // Add this view to the back stack and jump to it.
                addToFragmentBackStack(fragment, enableAnimation);
            }
            else {
                // Replace the current view in the back stack and jump back to it.
                replaceFragmentInBackStack(R.id.frame_container, fragment);
            }
        }

        // Close the drawer after 100 milliseconds.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (isDrawerOpen())
                    closeDrawer(true);
            }
        }, 100);
    } // displayFragment

    // Enable the specified fragment if it exists.
    private void enableFragment(IBaseFragment fragment) {
        try { General.Log.v(); } catch (Exception ignore) {}

        if (fragment != null)
            fragment.onEnable();
    } // enableFragment

    // Disable the specified fragment if it exists.
    private void disableFragment(IBaseFragment fragment) {
        try { General.Log.v(); } catch (Exception ignore) {}

        if (fragment != null)
            fragment.onDisable();
    } // disableFragment

    // Called when the specified view animation for FadeInView has ended.
    @Override
    public void onFadeViewInEnd(View animatedView) {
        try { General.Log.v(); } catch (Exception ignore) {}

        // Reset the animation and show the view.
        animatedView.clearAnimation();
        animatedView.setVisibility(View.VISIBLE);
    } // onFadeViewInEnd

    // Called when the specified view animation for FadeOutView has ended.
    @Override
    public void onFadeViewOutEnd(View animatedView) {
        try { General.Log.v(); } catch (Exception ignore) {}

        // Reset the animation and hide the view.
        animatedView.clearAnimation();
        animatedView.setVisibility(View.INVISIBLE);
    } // onFadeViewOutEnd

    // Called when the specified view animation for SlideViewUp has ended.
    @Override
    public void onSlideViewUpEnd(View animatedView) {
        try { General.Log.v(); } catch (Exception ignore) {}

        // Reset the animation.
        animatedView.clearAnimation();

        // Manage the end of the sliding up animation for the player.
        if (animatedView == mStreamingFragmentView) {
            // Hide the view.
            mStreamingFragmentView.setVisibility(View.INVISIBLE);

            // Compute the position of the player at the start position and reset the view in layout.
            int playerMarginTop = -350;
            ((ViewGroup.MarginLayoutParams) mStreamingFragmentView.getLayoutParams()).setMargins(0, playerMarginTop, 0, 0);
            mStreamingFragmentView.requestLayout();
        }
        else if (animatedView == mAudioPlayerBarFragmentView) {
            // Compute the position of the player when it's completely visible and reset the view in layout.
            int playerMarginTop = 0;
            ((ViewGroup.MarginLayoutParams) mAudioPlayerBarFragmentView.getLayoutParams()).setMargins(0, playerMarginTop, 0, 0);
            mAudioPlayerBarFragmentView.requestLayout();

            // Show the player at its completely visible position.
            mAudioPlayerBarFragmentView.setVisibility(View.VISIBLE);

            // Notify the foreground fragment that the player is completely displayed.
            IBaseFragment fragment = getCurrentFragment();
            if (fragment != null)
                fragment.audioPlayerBarVisibilityChanged();
        }
    } // onSlideViewUpEnd

    // Called when the specified view animation for SlideViewDown has ended.
    @Override
    public void onSlideViewDownEnd(View animatedView) {
        try { General.Log.v(); } catch (Exception ignore) {}

        // Reset the animation.
        animatedView.clearAnimation();

        // Manage the end of the sliding down animation for the player.
        if (animatedView == mStreamingFragmentView) {
            // Mark the streaming player as visible.
            mStreamingPlayerVisible = true;

            // Compute the position of the player when it's completely visible and reset the view in layout.
            int playerTopMargin = 0;
            ((ViewGroup.MarginLayoutParams) mStreamingFragmentView.getLayoutParams()).setMargins(0, playerTopMargin, 0, 0);
            mStreamingFragmentView.requestLayout();

            // Show the player at its completely visible position.
            mStreamingFragmentView.setVisibility(View.VISIBLE);
        }
        else if (animatedView == mAudioPlayerBarFragmentView) {
            // Hide the player.
            mAudioPlayerBarFragmentView.setVisibility(View.INVISIBLE);

            // Compute the position of the player when it's completely hidden and reset the view in layout.
            int playerMarginTop = -90;
            ((ViewGroup.MarginLayoutParams) mAudioPlayerBarFragmentView.getLayoutParams()).setMargins(0, playerMarginTop, 0, 0);
            mAudioPlayerBarFragmentView.requestLayout();

            // Notify the foreground fragment that the player is completely hidden.
            IBaseFragment fragment = getCurrentFragment();
            if (fragment != null)
                fragment.audioPlayerBarVisibilityChanged();
        }
    } // onSlideViewDownEnd

    private void configureActionBar(Fragment fragment) {
        try { General.Log.v(); } catch (Exception ignore) {}

        if (fragment == null) {
            // Prepare the action bar for this fragment.
            getActionBar().setBackgroundDrawable(new ColorDrawable(Color.parseColor(getResources().getString(R.color.color_white))));
            getActionBar().setCustomView(R.layout.main_action_bar);
            TextView actionBarTitle = (TextView) getActionBar().getCustomView().findViewById(R.id.title);
            actionBarTitle.setTypeface(LocalModel.getTypeface());
            TextView actionBarSubTitle = (TextView) getActionBar().getCustomView().findViewById(R.id.sub_title);
            actionBarSubTitle.setTypeface(LocalModel.getTypeface());

            // Disable all action bar actions.
            setClipListActionEnabled(false);
            setSearchActionEnabled(false);
            setOpenExternalActionEnabled(false);
            setUpActionEnabled(false);
        }
    } // configureActionBar

    // Called when the drawer has been fully closed.
    @Override
    protected void onMenuDrawerClosed() {
        try { General.Log.v(); } catch (Exception ignore) {}

        // Clear the streaming panel auto-close handler.
        mStreamingButtonWasPressed = false;
        if (mStreamingPanelAutoCloseHandler != null) {
            mStreamingPanelAutoCloseHandler.removeMessages(0);
            mStreamingPanelAutoCloseHandler = null;
        }
    } // onMenuDrawerClosed

    // Called when the drawer has been fully opened.
    @Override
    protected void onMenuDrawerOpened() {
        try { General.Log.v(); } catch (Exception ignore) {}

        // Clear the streaming panel auto-close handler.
        mStreamingButtonWasPressed = false;
        if (mStreamingPanelAutoCloseHandler != null) {
            mStreamingPanelAutoCloseHandler.removeMessages(0);
            mStreamingPanelAutoCloseHandler = null;
        }
    } // onMenuDrawerOpened

    private String getMenuIcon(String unicodeValue) {
        // Returns the icon string resource for the specified unicode value, or an empty string if unknown.
        String icon;

        try { General.Log.v(); } catch (Exception ignore) {}

        // Find the icon hex value for the unicode value.
        if      (unicodeValue.equals("U+e600")) { icon = getResources().getString(R.string.icon_opened); }
        else if (unicodeValue.equals("U+e601")) { icon = getResources().getString(R.string.icon_twitter); }
        else if (unicodeValue.equals("U+e602")) { icon = getResources().getString(R.string.icon_text); }
        else if (unicodeValue.equals("U+e603")) { icon = getResources().getString(R.string.icon_share); }
        else if (unicodeValue.equals("U+e604")) { icon = getResources().getString(R.string.icon_settings); }
        else if (unicodeValue.equals("U+e605")) { icon = getResources().getString(R.string.icon_search); }
        else if (unicodeValue.equals("U+e606")) { icon = getResources().getString(R.string.icon_privacy); }
        else if (unicodeValue.equals("U+e607")) { icon = getResources().getString(R.string.icon_phone); }
        else if (unicodeValue.equals("U+e608")) { icon = getResources().getString(R.string.icon_options); }
        else if (unicodeValue.equals("U+e609")) { icon = getResources().getString(R.string.icon_location); }
        else if (unicodeValue.equals("U+e60a")) { icon = getResources().getString(R.string.icon_like); }
        else if (unicodeValue.equals("U+e60b")) { icon = getResources().getString(R.string.icon_help); }
        else if (unicodeValue.equals("U+e60c")) { icon = getResources().getString(R.string.icon_hamburger); }
        else if (unicodeValue.equals("U+e60d")) { icon = getResources().getString(R.string.icon_facebook); }
        else if (unicodeValue.equals("U+e60e")) { icon = getResources().getString(R.string.icon_email); }
        else if (unicodeValue.equals("U+e60f")) { icon = getResources().getString(R.string.icon_dropbox); }
        else if (unicodeValue.equals("U+e610")) { icon = getResources().getString(R.string.icon_dislike); }
        else if (unicodeValue.equals("U+e611")) { icon = getResources().getString(R.string.icon_consumed); }
        else if (unicodeValue.equals("U+e612")) { icon = getResources().getString(R.string.icon_cliplogo); }
        else if (unicodeValue.equals("U+e613")) { icon = getResources().getString(R.string.icon_cliplist); }
        else if (unicodeValue.equals("U+e614")) { icon = getResources().getString(R.string.icon_chevron_right); }
        else if (unicodeValue.equals("U+e615")) { icon = getResources().getString(R.string.icon_alarm); }
        else if (unicodeValue.equals("U+e616")) { icon = getResources().getString(R.string.icon_account); }
        else if (unicodeValue.equals("U+e617")) { icon = getResources().getString(R.string.icon_plus_sign); }
        else if (unicodeValue.equals("U+e618")) { icon = getResources().getString(R.string.icon_down_arrow); }
        else if (unicodeValue.equals("U+e619")) { icon = getResources().getString(R.string.icon_browse_stations); }
        else if (unicodeValue.equals("U+e61a")) { icon = getResources().getString(R.string.icon_browse_pointer); }
        else if (unicodeValue.equals("U+e61b")) { icon = getResources().getString(R.string.icon_right_arrow); }
        else if (unicodeValue.equals("U+e61c")) { icon = getResources().getString(R.string.icon_stop); }
        else if (unicodeValue.equals("U+e61d")) { icon = getResources().getString(R.string.icon_play); }
        else if (unicodeValue.equals("U+e61e")) { icon = getResources().getString(R.string.icon_pause); }
        else if (unicodeValue.equals("U+e61f")) { icon = getResources().getString(R.string.icon_microphone); }
        else if (unicodeValue.equals("U+e620")) { icon = getResources().getString(R.string.icon_world); }
        else if (unicodeValue.equals("U+e621")) { icon = getResources().getString(R.string.icon_text_duplicate); }
        else if (unicodeValue.equals("U+e622")) { icon = getResources().getString(R.string.icon_calendar); }
        else if (unicodeValue.equals("U+e623")) { icon = getResources().getString(R.string.icon_videos); }
        else if (unicodeValue.equals("U+e624")) { icon = getResources().getString(R.string.icon_perks); }
        else if (unicodeValue.equals("U+e625")) { icon = getResources().getString(R.string.icon_rss); }
        else if (unicodeValue.equals("U+e626")) { icon = getResources().getString(R.string.icon_dislike_new); }
        else if (unicodeValue.equals("U+e627")) { icon = getResources().getString(R.string.icon_like_new); }
        else if (unicodeValue.equals("U+e628")) { icon = getResources().getString(R.string.icon_play_big); }
        else if (unicodeValue.equals("U+e629")) { icon = getResources().getString(R.string.icon_play_small); }
        else if (unicodeValue.equals("U+e62a")) { icon = getResources().getString(R.string.icon_stop_big); }
        else if (unicodeValue.equals("U+e62b")) { icon = getResources().getString(R.string.icon_stop_small); }
        else if (unicodeValue.equals("U+e62c")) { icon = getResources().getString(R.string.icon_chevron_left); }
        else if (unicodeValue.equals("U+e62d")) { icon = getResources().getString(R.string.icon_artist_feed); }
        else if (unicodeValue.equals("U+e62e")) { icon = getResources().getString(R.string.icon_alert); }
        else if (unicodeValue.equals("U+e62f")) { icon = getResources().getString(R.string.icon_favorite_off); }
        else if (unicodeValue.equals("U+e630")) { icon = getResources().getString(R.string.icon_favorite_on); }
        else if (unicodeValue.equals("U+e631")) { icon = getResources().getString(R.string.icon_play_broadcast); }
        else if (unicodeValue.equals("U+e632")) { icon = getResources().getString(R.string.icon_play_stream); }
        else if (unicodeValue.equals("U+e633")) { icon = getResources().getString(R.string.icon_stop_broadcast); }
        else if (unicodeValue.equals("U+e634")) { icon = getResources().getString(R.string.icon_stop_stream); }
        else if (unicodeValue.equals("U+e635")) { icon = getResources().getString(R.string.icon_contest); }
        else if (unicodeValue.equals("U+e636")) { icon = getResources().getString(R.string.icon_close); }
        else if (unicodeValue.equals("U+e637")) { icon = getResources().getString(R.string.icon_dj_feed); }
        else if (unicodeValue.equals("U+e63d")) { icon = getResources().getString(R.string.icon_podcast_resume); }
        else if (unicodeValue.equals("U+e63e")) { icon = getResources().getString(R.string.icon_checkbox_checked); }
        else if (unicodeValue.equals("U+e63f")) { icon = getResources().getString(R.string.icon_checkbox_unchecked); }
        else if (unicodeValue.equals("U+e640")) { icon = getResources().getString(R.string.icon_buy_now); }
        else if (unicodeValue.equals("U+e641")) { icon = getResources().getString(R.string.icon_speaker_on); }
        else if (unicodeValue.equals("U+e642")) { icon = getResources().getString(R.string.icon_speaker_off); }
        else if (unicodeValue.equals("U+e643")) { icon = getResources().getString(R.string.icon_list); }
        else if (unicodeValue.equals("U+e644")) { icon = getResources().getString(R.string.icon_star_full); }
        else if (unicodeValue.equals("U+e645")) { icon = getResources().getString(R.string.icon_filter); }
        else if (unicodeValue.equals("U+e646")) { icon = getResources().getString(R.string.icon_cliplist_2); }
        else if (unicodeValue.equals("U+e647")) { icon = getResources().getString(R.string.icon_hamburger_2); }
        else if (unicodeValue.equals("U+e648")) { icon = getResources().getString(R.string.icon_carrot_up); }
        else if (unicodeValue.equals("U+e649")) { icon = getResources().getString(R.string.icon_carrot_down); }
        else if (unicodeValue.equals("U+e64a")) { icon = getResources().getString(R.string.icon_music); }
        else if (unicodeValue.equals("U+e64b")) { icon = getResources().getString(R.string.icon_camera); }
        else if (unicodeValue.equals("U+e64c")) { icon = getResources().getString(R.string.icon_profile); }
        else if (unicodeValue.equals("U+e64d")) { icon = getResources().getString(R.string.icon_file_text); }
        else if (unicodeValue.equals("U+e64e")) { icon = getResources().getString(R.string.icon_folder_download); }
        else if (unicodeValue.equals("U+e64f")) { icon = getResources().getString(R.string.icon_cart); }
        else if (unicodeValue.equals("U+e650")) { icon = getResources().getString(R.string.icon_cancel_circle); }
        else if (unicodeValue.equals("U+e651")) { icon = getResources().getString(R.string.icon_play_2); }
        else if (unicodeValue.equals("U+e652")) { icon = getResources().getString(R.string.icon_stop_2); }
        else if (unicodeValue.equals("U+e653")) { icon = getResources().getString(R.string.icon_info); }
        else if (unicodeValue.equals("U+e654")) { icon = getResources().getString(R.string.icon_share_2); }
        else if (unicodeValue.equals("U+e655")) { icon = getResources().getString(R.string.icon_artist_feed_2); }
        else if (unicodeValue.equals("U+e656")) { icon = getResources().getString(R.string.icon_bookmark); }
        else if (unicodeValue.equals("U+e657")) { icon = getResources().getString(R.string.icon_close_2); }
        else if (unicodeValue.equals("U+e658")) { icon = getResources().getString(R.string.icon_dj_feed_2); }
        else if (unicodeValue.equals("U+e659")) { icon = getResources().getString(R.string.icon_heart); }
        else if (unicodeValue.equals("U+e65a")) { icon = getResources().getString(R.string.icon_more); }
        else if (unicodeValue.equals("U+e65b")) { icon = getResources().getString(R.string.icon_play_3); }
        else if (unicodeValue.equals("U+e65c")) { icon = getResources().getString(R.string.icon_stop_3); }
        else if (unicodeValue.equals("U+e65d")) { icon = getResources().getString(R.string.icon_calendar_2); }
        else if (unicodeValue.equals("U+e65e")) { icon = getResources().getString(R.string.icon_lyrics_2); }
        else if (unicodeValue.equals("U+e65f")) { icon = getResources().getString(R.string.icon_shows); }
        else if (unicodeValue.equals("U+e660")) { icon = getResources().getString(R.string.icon_lyrics); }
        else if (unicodeValue.equals("U+e661")) { icon = getResources().getString(R.string.icon_stop_4); }
        else if (unicodeValue.equals("U+e662")) { icon = getResources().getString(R.string.icon_bookmark_2); }
        else if (unicodeValue.equals("U+e663")) { icon = getResources().getString(R.string.icon_dj_feed_3); }
        else                                    { icon = ""; }

        return icon;
    } // getMenuIcon

    private List<String> getMenuItemKeysSorted(JSONObject menuItems) {
        // Returns a list of menu item keys sorted by the menu item's "order" property.
        JSONObject menuItem;
        List<String> menuItemKeys = new ArrayList<String>();
        String key;
        String keyOrder;

        try { General.Log.v(); } catch (Exception ignore) {}

        if (menuItems != null && menuItems.length() > 0) {
            try {
                Iterator<?> keys = menuItems.keys();

                // Iterate through the keys and add them to a list.  Use "order" property prepended with zeroes as a sort key for the original list item key.
                while (keys.hasNext()) {
                    key = (String) keys.next();

                    menuItem = menuItems.getJSONObject(key);
                    if (menuItem != null && menuItem.length() > 0) {
                        keyOrder = General.getText(menuItem, "order");
                        if (keyOrder.length() < 10) {
                            char[] zeros = new char[10 - keyOrder.length()];
                            Arrays.fill(zeros, '0');
                            menuItemKeys.add(String.format("%s%s:%s", String.valueOf(zeros), keyOrder, key));
                        }
                    }
                }

                // Sort the resultant list in ascending order.
                Collections.sort(menuItemKeys);
            }
            catch (JSONException e) {
                // Unable to parse response.
                try { General.Log.w(e.getMessage()); } catch (Exception ignore) {}
            }
        }

        return menuItemKeys;
    } // getMenuItemKeysSorted

    private boolean getApplicationResourceAvailable(String key) {
        // For a given application resource key from the station menu, return true if the key has a value other than an empty object, false otherwise.
        JSONObject menuJSON;
        boolean keyExists;
        String menuContents;

        try { General.Log.v(); } catch (Exception ignore) {}

        menuJSON = LibraryFragment.resolveStationMenuJSON();
        menuContents = General.getText(menuJSON, key, null);
        keyExists = ((menuContents != null) && (!menuContents.equals("{}")));

        return keyExists;
    } // getApplicationResourceAvailable
}
