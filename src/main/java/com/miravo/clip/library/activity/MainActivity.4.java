package com.miravo.clip.library.activity;
import android.content.Intent;
import android.content.res.Resources;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import com.miravo.clip.library.Ifragment.IBaseFragment;
import com.miravo.clip.library.R;
import com.miravo.clip.library.fragment.AccountWebFragment;
import com.miravo.clip.library.fragment.AlarmFragment;
import com.miravo.clip.library.fragment.AnnouncementFragment;
import com.miravo.clip.library.fragment.ArtistListFragment;
import com.miravo.clip.library.fragment.CatalogFragment;
import com.miravo.clip.library.fragment.ClipDetailWebFragment;
import com.miravo.clip.library.fragment.ClipListFragment;
import com.miravo.clip.library.fragment.FeedFragment;
import com.miravo.clip.library.fragment.LibraryFragment;
import com.miravo.clip.library.fragment.LoadingFragment;
import com.miravo.clip.library.fragment.LocationFragment;
import com.miravo.clip.library.fragment.LyricsFragment;
import com.miravo.clip.library.fragment.NotDetectedFragment;
import com.miravo.clip.library.fragment.OnAirPagingFragment;
import com.miravo.clip.library.fragment.PodcastCategoryFragment;
import com.miravo.clip.library.fragment.PodcastDetailFragment;
import com.miravo.clip.library.fragment.PodcastFeedFragment;
import com.miravo.clip.library.fragment.PortalFragment;
import com.miravo.clip.library.fragment.RSSFeedFragment;
import com.miravo.clip.library.view.BusyView;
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
import com.quantcast.measurement.service.QuantcastClient;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainActivity extends BaseActivity implements AudioManager.OnAudioFocusChangeListener, IClipStreamModelCallback, IClipStreamModelPostCallback,
                                                          General.IFadeViewCallback, IFavoritesModelDeleteCallback, IFavoritesModelGetCallback,
                                                          IFavoritesModelPostCallback, IFMRadioEventListener, LibraryActivity.IGeneralEditTextDialogCallback, IOnAirScheduleModelCallback,
                                                          IPrerollModelCallback, General.ISlideViewCallback, ISummaryModelCallback {

    private String                 mCurentMAMSURL                  = null;
    private boolean                mForceBackButton                = false;

    private void onApplicationPageMenuItemSelected(final int position) {
        try { General.Log.v(); } catch (Exception e) { }

        final Bundle local_bundle = new Bundle();

        local_bundle.putString("title", this.getTitle(position));

        if (this.getIsResourceDebugPage(position)) {

            mCurentMAMSURL = this.resolveMAMSURL(this);

            this.onGeneralEditTextDialog(this, "MAMS URL", "", this.resolveMAMSURL(this));

            if (this.isDrawerOpen()) {
                this.closeDrawer(true);
            }
        }
        else if (this.getIsResourceAccountSettingsPage(position)) {
            this.displayAccountFragment(local_bundle);
        }
        else if (this.getIsResourceAlarmClockPage(position)) {
            this.displayAlarmFragment(local_bundle);
        }
        else if (this.getIsResourceArtistFeedPage(position)) {
            this.displayArtistListFragment(local_bundle);
        }
        else if (this.getIsResourceClipListPage(position)) {
            this.displayClipFragment();
        }
        else if (this.getIsResourceLocationPage(position)) {
            this.displayLocationFragment(local_bundle, true);
        }
        else if (this.getIsResourceOnAirSchedule(position)) {

            final IBaseFragment base_fragment = this.getCurrentFragment();

            if (base_fragment == null || base_fragment.getClass().getName().equals(OnAirPagingFragment.class.getName()) == false)
                this.displayOnAirSchedule();

            this.closeDrawer(true);
        }
        else if (this.getIsResourceFavoriteOnPage(position)) {

            final String    feed_code     = LocalModel.getFeedMenuStationCode();
            final Resources resources     = this.getResources();
            final int       favorite_item = this.getFavoriteStationPosition(feed_code);

            LibraryFragment.deleteFavoriteStation(resources, this, favorite_item, feed_code);

            this.closeDrawer(true);
        }
        else if (this.getIsResourceFavoriteOffPage(position)) {

            LibraryFragment.addFavoriteStation(this.getResources(), this, LocalModel.getFeedMenuStationCode());

            this.closeDrawer(true);
        }
        else if (this.getIsResourcePodcastsPage(position)) {
            this.displayPodcastCategoryFragment(local_bundle);
        }
        else if (this.getIsResourcePortalPage(position)) {
            try {

                mForceBackButton = true;

                while (true) {

                    final IBaseFragment base_fragment = this.getCurrentFragment();

                    if (base_fragment == null)
                        break;

                    if (base_fragment.getClass().getName().equals(PortalFragment.class.getName()))
                        break;

                    this.onBackPressed();

                }
            }
            finally
            {
                mForceBackButton = false;
            }
        }
        else if (this.getIsResourceTalkBackPage(position)) {

            local_bundle.putString("url", LocalModel.getMAMSSTalkBackURL(""));
            local_bundle.putString("station_code", LocalModel.getFeedMenuStationCode());
            local_bundle.putString("max_duration", General.getText(LibraryFragment.resolveStationMenuJSON(), "talkback_max_duration"));
            local_bundle.putString("auto_start", String.valueOf(false));

            this.displayTalkBackFragment(local_bundle);
        }
        else if (this.getIsResourcePrivacyPage(position)) {
            local_bundle.putString("url", String.format("%s/privacy_policy.html", LocalModel.getMAMSAppPrivacyPolicyHost("")));
            this.displayWebViewFragment(local_bundle);
        }
        else if (this.getIsResourceNielsenMeasurementPage(position)) {

            final String nielsen_url = LocalModel.getNielsenAppSdkUserOptOutURL();

            if (nielsen_url != null && nielsen_url.length() > 0) {

                local_bundle.putString("open_external", String.valueOf(false));
                local_bundle.putString("url", nielsen_url);

                this.displayWebViewFragment(local_bundle);
            }
        }
        else if (this.getIsResourceQuantcastPage(position)) {
            QuantcastClient.showAboutQuantcastScreen(MainActivity.this);
        }

    }

    private void onInAppSiteMenuItemSelected(final int position) {
        try { General.Log.v(); } catch (Exception e) { }

        final Bundle bundle = new Bundle();

        bundle.putString("title", this.getTitle(position));

        final String resource_url = this.getResourceValue(position);

        if (resource_url == null || resource_url.length() == 0) {

            if (this.getIsResourceApplicationFacebook(position)) {
                bundle.putString("url", LocalModel.getMAMSAppFacebookURL("about:blank"));
                this.displayWebViewFragment(bundle);
            }
            else if (this.getIsResourceFeedFacebook(position)) {
                bundle.putString("url", General.getText(LibraryFragment.resolveStationMenuJSON(), "facebook_url"));
                this.displayWebViewFragment(bundle);
            }
            else if (this.getIsResourceApplicationTwitter(position)) {
                bundle.putString("url", LocalModel.getMAMSAppTwitterURL("about:blank"));
                this.displayWebViewFragment(bundle);
            }
            else if (this.getIsResourceFeedTwitter(position)) {
                bundle.putString("url", General.getText(LibraryFragment.resolveStationMenuJSON(), "twitter_url"));
                this.displayWebViewFragment(bundle);
            }
        }
        else {
            bundle.putString("url", resource_url);
            this.displayWebViewFragment(bundle);
        }
    }

    private void onEmailMenuItemSelected(final int position) {
        try { General.Log.v(); } catch (Exception e) { }

        if (this.isDrawerOpen())
            this.closeDrawer(false);

        final Handler handler = new Handler();

        handler.postDelayed(new Runnable() {
            @Override
            public void run() {

                String resource_email = MainActivity.this.getResourceValue(position);

                if (MainActivity.this.getIsResourceApplicationContactEmail(position)) {

                    if (resource_email == null || resource_email.length() == 0)
                        resource_email = LocalModel.getMAMSAppContactEmail("contact@radioapp.example");

                    MainActivity.this.onEmail(resource_email, String.format("%s (Android v%s)", LocalModel.getAppName(), MainActivity.this.getBaseContext().getResources().getString(R.string.app_version)));
                }
                else if (MainActivity.this.getIsResourceFeedContactEmail(position)) {

                    if (resource_email == null || resource_email.length() == 0)
                        resource_email = General.getText(LibraryFragment.resolveStationMenuJSON(), "contact_email");

                    String subject = MainActivity.this.getBaseContext().getResources().getString(R.string.feed_contact_email_subject);

                    if (subject == null || subject.isEmpty())
                        subject = String.format("%s (Android v%s)", LocalModel.getAppName(), MainActivity.this.getBaseContext().getResources().getString(R.string.app_version));

                    MainActivity.this.onEmail(resource_email, subject);
                }
                else if (MainActivity.this.getIsResourceApplicationSupportEmail(position)) {

                    if (resource_email == null || resource_email.length() == 0)
                        resource_email = LocalModel.getMAMSAppSupportEmail("support@radioapp.example");

                    MainActivity.this.onEmail(resource_email, String.format("Support for %s\r\n(Android v%s)", LocalModel.getAppName(), MainActivity.this.getBaseContext().getResources().getString(R.string.app_version)));
                }
                else if (MainActivity.this.getIsResourceFeedSupportEmail(position)) {

                    if (resource_email == null || resource_email.length() == 0)
                        resource_email = General.getText(LibraryFragment.resolveStationMenuJSON(), "support_email");

                    MainActivity.this.onEmail(resource_email, String.format("Support for %s\r\n(Android v%s)", LocalModel.getAppName(), MainActivity.this.getBaseContext().getResources().getString(R.string.app_version)));
                }
            }
        }, 500);
    }

    private String getExternalSiteURL() {
        try { General.Log.v(); } catch (Exception e) { }

        final JSONObject station_info = LibraryFragment.resolveStationMenuJSON();

        return General.getText(station_info, "website_url");
    }

    private int getFavoriteStationCount() {
        try { General.Log.v(); } catch (Exception e) { }

        int count = 0;

        JSONArray favorites = null;

        try { favorites = new JSONArray(LocalModel.getFavoriteStations()); } catch (Exception e) { }

        if (favorites != null)
            count = favorites.length();

        return count;
    }

    private boolean getIsFavoriteStation() {
        try { General.Log.v(); } catch (Exception e) { }

        final String feed_code = LocalModel.getFeedMenuStationCode();

        return this.getIsFavoriteStation(feed_code);
    }

    public boolean getIsFavoriteStation(final String feed_code) {
        try { General.Log.v(); } catch (Exception e) { }

        boolean is_favorite_station = false;

        try {
            final JSONArray favorites = new JSONArray(LocalModel.getFavoriteStations());

            for (int index = 0; index < favorites.length(); index++) {

                final JSONObject favorite      = new JSONObject(favorites.getJSONObject(index).toString());
                final String     favorite_code = General.getText(favorite, "feed_code");

                if (feed_code.equals(favorite_code)) {
                    is_favorite_station = true;
                    break;
                }
            }
        }
        catch (Exception e1) {
            try { General.Log.w(e1.getMessage()); } catch (Exception e2) { }
        }

        return is_favorite_station;
    }

    private boolean getIsFavoriteStationLocked() {
        try { General.Log.v(); } catch (Exception e) { }

        return this.getIsFavoriteStationLocked(LocalModel.getFeedMenuStationCode());
    }

    public boolean getIsFavoriteStationLocked(final String feed_code) {
        try { General.Log.v(); } catch (Exception e) { }

        boolean is_locked = false;

        try {
            final JSONArray favorites = new JSONArray(LocalModel.getFavoriteStations());

            for (int index = 0; index < favorites.length(); index++) {

                final JSONObject favorite      = new JSONObject(favorites.getJSONObject(index).toString());
                final String     favorite_code = General.getText(favorite, "feed_code");

                if (feed_code.equals(favorite_code)) {
                    is_locked = Boolean.valueOf(General.getText(favorite, "locked", "false"));
                    break;
                }
            }
        }
        catch (Exception e1) {
            try { General.Log.w(e1.getMessage()); } catch (Exception e2) { }
        }

        return is_locked;
    }

    private int getFavoriteStationPosition(final String feed_code) {
        try { General.Log.v(); } catch (Exception e) { }

        int favorite_index = 0;

        try {
            final JSONArray favorites = new JSONArray(LocalModel.getFavoriteStations());

            for (int index = 0; index < favorites.length(); index++) {

                final JSONObject favorite      = new JSONObject(favorites.getJSONObject(index).toString());
                final String     favorite_code = General.getText(favorite, "feed_code");

                if (feed_code.equals(favorite_code)) {
                    favorite_index = index;
                    break;
                }
            }
        }
        catch (Exception e1) {
            try { General.Log.w(e1.getMessage()); } catch (Exception e2) { }
        }

        return favorite_index;
    }

    private void onExternalSiteMenuItemSelected(final int position) {
        try { General.Log.v(); } catch (Exception e) { }

        if (this.isDrawerOpen())
            this.closeDrawer(false);

        final Handler handler = new Handler();

        handler.postDelayed(new Runnable() {
            @Override
            public void run() {

                final String resource_url = MainActivity.this.getResourceValue(position);

                if (resource_url != null && resource_url.length() != 0) {
                    MainActivity.this.openExternalURL(resource_url);
                }
                else if (MainActivity.this.getIsResourceFeedWebsite(position)) {
                    MainActivity.this.openExternalURL(General.getText(LibraryFragment.resolveStationMenuJSON(), "website_url"));
                }
            }
        }, 500);
    }

    private void onInternalSiteMenuItemSelected(final int position) {
        try { General.Log.v(); } catch (Exception e) { }

        final Bundle bundle = new Bundle();

        bundle.putString("title", this.getTitle(position));
        bundle.putString("url", this.getResourceValue(position));

        this.displayWebViewFragment(bundle);
    }

    private void onPhoneMenuItemSelected(final int position) {
        try { General.Log.v(); } catch (Exception e) { }

        if (this.isDrawerOpen())
            this.closeDrawer(false);

        final Handler handler = new Handler();

        handler.postDelayed(new Runnable() {
            @Override
            public void run() {

                String resource_phone = MainActivity.this.getResourceValue(position);

                if (resource_phone == null || resource_phone.length() == 0)
                    resource_phone = General.getText(LibraryFragment.resolveStationMenuJSON(), "contact_phone");

                    final String   phone_uri   = String.format("tel:%s", resource_phone);
                    final Intent   dial_intent = General.getDialIntent(phone_uri);

                MainActivity.this.startActivity(dial_intent);
            }
        }, 500);
    }

    private void onRSSMenuItemSelected(final int position) {
        try { General.Log.v(); } catch (Exception e) { }

        final Bundle bundle = new Bundle();

        bundle.putString("title", this.getTitle(position));
        bundle.putString("url", this.getResourceValue(position));

        this.displayRSSFeedFragment(bundle);
    }

    private void onSMSMenuItemSelected(final int position) {
        try { General.Log.v(); } catch (Exception e) { }

        if (this.isDrawerOpen())
            this.closeDrawer(false);

        final Handler handler = new Handler();

        handler.postDelayed(new Runnable() {
            @Override
            public void run() {

                String resource_url = MainActivity.this.getResourceValue(position);

                if (resource_url == null || resource_url.length() == 0)
                    resource_url = General.getText(LibraryFragment.resolveStationMenuJSON(), "contact_sms");

                    final Intent sms_intent = General.getSMSIntent(resource_url, "");

                if (sms_intent.resolveActivity(LocalModel.getContext().getPackageManager()) != null) {
                    MainActivity.this.startActivity(sms_intent);
                }
            }
        }, 500);
    }

    @Override
    public void onMenuItemSelected(final int position) {
        try { General.Log.v(); } catch (Exception e) { }

        try {
            if (this.getIsTypeApplicationPage(position)) {
                this.onApplicationPageMenuItemSelected(position);
            }
            else if (this.getIsTypeInAppSite(position)) {
                this.onInAppSiteMenuItemSelected(position);
            }
            else if (this.getIsTypeEmail(position)) {
                this.onEmailMenuItemSelected(position);
            }
            else if (this.getIsTypeExternalSite(position)) {
                this.onExternalSiteMenuItemSelected(position);
            }
            else if (this.getIsTypeInternalSite(position)) {
                this.onInternalSiteMenuItemSelected(position);
            }
            else if (this.getIsTypePhone(position)) {
                this.onPhoneMenuItemSelected(position);
            }
            else if (this.getIsTypeRSS(position)) {
                this.onRSSMenuItemSelected(position);
            }
            else if (this.getIsTypeSMS(position)) {
                this.onSMSMenuItemSelected(position);
            }

            this.tagLocalyticsEvent(this.getLocalyticsEvent(position));
        }
        catch (Exception e1) {
            try { General.Log.w(e1.getMessage()); } catch (Exception e2) { }
        }
    }

    public void displayClipFragment() {
        try { General.Log.v(); } catch (Exception e) { }

        this.displayClipFragment(new Bundle(), true);
    }

    public void displayClipFragment(final Bundle args, final boolean forward) {
        try { General.Log.v(); } catch (Exception e) { }

        this.displayFragment(ClipListFragment.create(args), true, forward);

        super.eventButtonClick("Clip List Show");
    }

    public void displayClipDetailWebFragment() {
        try { General.Log.v(); } catch (Exception e) { }

        this.displayClipDetailWebFragment(new Bundle());
    }

    public void displayClipDetailWebFragment(final Bundle args) {
        try { General.Log.v(); } catch (Exception e) { }

        this.displayFragment(ClipDetailWebFragment.create(args), true);
    }

    public void displayAccountFragment(final Bundle args) {
        try { General.Log.v(); } catch (Exception e) { }

        this.displayFragment(AccountWebFragment.create(args), true);
    }

    public void displayAlarmFragment(final Bundle args) {
        try { General.Log.v(); } catch (Exception e) { }

        this.displayFragment(AlarmFragment.create(args), true);
    }

    public void displayAnnouncementFragment(final Bundle args) {
        try { General.Log.v(); } catch (Exception e) { }

        this.displayFragment(AnnouncementFragment.create(args), true);
    }

    public void displayArtistListFragment(final Bundle args) {
        try { General.Log.v(); } catch (Exception e) { }

        this.displayFragment(ArtistListFragment.create(args), true);
    }

    public void displayCatalogFragment(final Bundle args) {
        try { General.Log.v(); } catch (Exception e) { }

        this.displayFragment(CatalogFragment.create(args), true);
    }

    public void displayRSSFeedFragment(final Bundle args) {
        try { General.Log.v(); } catch (Exception e) { }

        this.displayFragment(RSSFeedFragment.create(args), true);
    }

    public void displayFeedFragment(final Bundle args, final boolean forward) {
        try { General.Log.v(); } catch (Exception e) { }

        this.displayFeedFragment(args, LocalModel.getIsPortalApp(), forward);
    }

    public void displayFeedFragment(final Bundle args, final boolean replace_fragment, final boolean forward) {
        try { General.Log.v(); } catch (Exception e) { }

        BusyView.Show(this, true, null);

        this.displayFragment(FeedFragment.create(args), replace_fragment, false);
    }

    public void displayLoadingFragment(final Bundle args, final boolean forward) {
        try { General.Log.v(); } catch (Exception e) { }

        this.displayFragment(LoadingFragment.create(args), false, forward);
    }

    public void displayLocationFragment(final Bundle args, final boolean forward) {
        try { General.Log.v(); } catch (Exception e) { }

        this.displayFragment(LocationFragment.create(args), true, forward);
    }

    public void displayLyricsFragment(final Bundle args) {
        try { General.Log.v(); } catch (Exception e) { }

        this.displayFragment(LyricsFragment.create(args), true);
    }

    public void displayNotDetectedFragment(final Bundle args) {
        try { General.Log.v(); } catch (Exception e) { }

        this.displayFragment(NotDetectedFragment.create(args), true);
    }

    public void displayOnAirPagingFragment(final Bundle args) {
        try { General.Log.v(); } catch (Exception e) { }

        this.displayFragment(OnAirPagingFragment.create(args), true);
    }

    public void displayPortalFragment(final Bundle args) {
        try { General.Log.v(); } catch (Exception e) { }

        BusyView.Show(this, true, null);

        this.displayFragment(PortalFragment.create(args), false);
    }

    public void displayPodcastCategoryFragment(final Bundle args) {
        try { General.Log.v(); } catch (Exception e) { }

        this.eventPodcastView();
        this.displayFragment(PodcastCategoryFragment.create(args), true);
    }

    public void displayPodcastFeedFragment(final Bundle args) {
        try { General.Log.v(); } catch (Exception e) { }

        this.displayFragment(PodcastFeedFragment.create(args), true);
    }

    public void displayPodcastDetailFragment(final Bundle args) {
        try { General.Log.v(); } catch (Exception e) { }

        this.displayFragment(PodcastDetailFragment.create(args), true);
    }
}
