package com.miravo.clip.library.fragment;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.HapticFeedbackConstants;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.miravo.clip.library.R;
import com.miravo.clip.library.adapter.StationListViewAdapter;
import com.miravo.clip.library.utility.StationFeedStartSource;
import com.miravo.clip.library.view.BusyView;
import com.miravo.clip.library.view.MenuDrawerItem;
import com.miravo.clip.library.view.StationCell;
import com.miravo.library.Iadapter.IFavoritesModelPostCallback;
import com.miravo.library.LocalModel;
import com.miravo.library.utility.General;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * StationSearchFragment allows the user to search the findable stations
 * and select one to play or add as a favorite
 * @category Fragments
 *
 */
public class StationSearchFragment extends BaseFragment implements IFavoritesModelPostCallback {

    private TextView mTitle;
    private TextView mSubtitle;
    private StationListViewAdapter mStationListViewAdapter;
    private ListView mStationList;
    /**
     * Set when a station is chosen for playback. The next onEnable then pops this fragment instead
     * of showing it again.
     */
    private boolean mAutomaticallyExit;
    private View mStationSearchFragmentView;
    /**
     * Stays false until deactivateSearch runs. While false, searchStations only stores the
     * criteria.
     */
    private boolean mSearchInitialized = false;
    /**
     * Snapshot of the unfiltered adapter rows. Every filter runs against it; null means the next
     * filter takes a fresh snapshot.
     */
    private JSONArray mSearchMasterList = null;
    /**
     * The last criteria applied, kept raw (untrimmed). It is used to skip repeating the same
     * filter.
     */
    private String mCurrentSearchCrieria = null;
    /**
     * A query that arrived before search was initialized; deactivateSearch puts it back into the
     * search view.
     */
    private String mSavedSearchCriteria = null;
    private boolean mAdd;

    public static StationSearchFragment create(Bundle params) {

        try {General.Log.v();} catch (Exception e) {}

        // Create a new instance of "StationSearchFragment"
        StationSearchFragment fragment = new StationSearchFragment();
        fragment.setArguments(params);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        super.onCreateView(inflater, container, savedInstanceState);

        try {General.Log.v();} catch (Exception e) {}

        // Inflate the view
        mStationSearchFragmentView = inflater.inflate(R.layout.station_search_fragment, container, false);

        // Initialize
        this.initializeControls();
        // Must run after initializeControls because it attaches the listener to mStationList.
        this.initializeState();

        // Return the view
        return mStationSearchFragmentView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        super.onViewCreated(view, savedInstanceState);

        try {General.Log.v();} catch (Exception e) {}

        // onEnable runs here rather than in onCreateView, once the view exists.
        this.onEnable();
    }

    @Override
    public void onEnable() {

        try {General.Log.v();} catch (Exception e) {}

        // If we need to automatically exit, then return immediately
        if (mAutomaticallyExit==true) {
            // Returning here after starting playback pops this fragment at once.
            getMainActivity().onBackPressed();
            return;
        }

        // Hide the audio player bar immediately
        hideAudioPlayerBar();

        // Clear prior selection
        mStationList.clearChoices();
        // Redraws the rows so a progress indicator shown on an earlier tap is cleared.
        this.notifyDataSetChanged();

        // Get master stations list
        if (mSearchInitialized == false) {
            // The full list is loaded only while search is not initialized, so an active filter is
            // not overwritten.
            this.refreshStations();
        }

        // Configure the action bar
        this.configureActionBar();

        // Configure the navigation menu
        this.configureNavigationMenu();

        // Load the payload
        this.loadPayload();

        // Reset search criteria
        mCurrentSearchCrieria = null;

        // Set the placeholder hint for the searchview
        getMainActivity().setSearchHint(getResources().getString(R.string.action_search_stations_hint));
    }

    @Override
    public void onDisable() {

        try {General.Log.v();} catch (Exception e) {}

        // After playback starts, the view is hidden 2500 ms later.
        if (mAutomaticallyExit==true) {
            // Hide the fragment view after a delay
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    mStationSearchFragmentView.setVisibility(View.GONE);
                }
            }, 2500);
        }
    }

    private void loadPayload() {

        try {General.Log.v();} catch (Exception e) {}

        // Load the payload
        Bundle parameters = getArguments();
        if (parameters != null) {

            // Get add
            mAdd = parameters.getBoolean("add");
        }
    }

    /**
     * Resets search state so the next visit reloads the full list. Returns true.
     */
    @Override
    public boolean onBackPressed(boolean inactivityBack) {

        try {General.Log.v();} catch (Exception e) {}

        // Clear variables associated with search
        mSearchInitialized = false;
        mSavedSearchCriteria=null;
        return true;
    }

    private void initializeControls() {

        try {General.Log.v();} catch (Exception e) {}

        // Create the station list adapter
        mStationListViewAdapter = new StationListViewAdapter(getMainActivity(), R.id.stationlist);

        // Create the empty view
        TextView emptyView = new TextView(getMainActivity());
        emptyView.setBackgroundColor(Color.BLACK);

        // Setup the station list
        mStationList = ((ListView) mStationSearchFragmentView.findViewById(R.id.stationlist));
        mStationList.setFooterDividersEnabled(false);
        mStationList.setDivider(new ColorDrawable(Color.parseColor("#e7e7e7")));
        // 1-pixel divider between rows.
        mStationList.setDividerHeight(1);
        mStationList.setEmptyView(emptyView);
        mStationList.setSmoothScrollbarEnabled(true);
        mStationList.setAdapter(mStationListViewAdapter);
        mStationList.setVisibility(View.VISIBLE);
    }

    private void initializeState() {

        try {General.Log.v();} catch (Exception e) {}

        mStationList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, final int position, long id) {

                try {General.Log.v();} catch (Exception e) {}

                // Do haptic feedback
                try {
                    if (v.isHapticFeedbackEnabled()) {
                        v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
                    }
                } catch (Exception e) {
                    try {General.Log.w(e.getMessage());}
                    catch (Exception ee) {}
                }

                // Show progress for the row
                ((StationCell)v).showProgress(true);

                // Post to handler to enable execution to resume
                Handler action = new Handler();
                // Posting lets the row's progress indicator draw before the selection work runs on
                // a later pass of the message loop.
                action.post(new Runnable(){
                    @Override
                    public void run() {

                        // Handle station selection
                        try {

                            // Get the station
                            JSONObject items = new JSONObject(mStationListViewAdapter.getItem(position).toString());

                            // Get the feed code
                            String stationCode = General.getText(items, "feed_code");
                            // Play mode. The return skips the onBackPressed at the end; instead
                            // mAutomaticallyExit pops this fragment when it is shown again.
                            if (mAdd==false) {

                                // In single mode, start the feeds based on the selected station
                                LocalModel.setFeedStationCode(stationCode);

                                // Display the new station feed
                                Bundle newParams = new Bundle();
                                newParams.putSerializable("source", StationFeedStartSource.START_SOURCE_MORE_STATIONS);
                                // Missing fields are passed as null.
                                newParams.putString("layout", General.getText(items, "layout", null));
                                newParams.putString("themeColor", General.getText(items, "theme_color", null));
                                newParams.putString("themeBackgroundColor", General.getText(items, "theme_background_color", null));
                                newParams.putString("sponsoredURL", General.getText(items, "sponsored_page_url", null));
                                newParams.putString("sponsoredTime", General.getText(items, "sponsored_page_time", null));
                                newParams.putString("station", stationCode);
                                // Set before the feed is displayed, so that returning to this
                                // fragment exits it.
                                mAutomaticallyExit=true;
                                getMainActivity().displayFeedFragment(newParams, false);
                                return;
                            }
                            // A station already in favorites is not posted again; in both cases
                            // the fragment is dismissed below.
                            if (getMainActivity().getIsFavoriteStation(stationCode)==false) {

                                // Add as favorite
                                BusyView.Show(getMainActivity(), true, null);
                                LibraryFragment.addFavoriteStation(getResources(), StationSearchFragment.this, stationCode);
                            }
                        } catch (JSONException je) {
                        }

                        // Reached in add mode and after a JSONException.
                        getMainActivity().onBackPressed();
                    }
                });
            }
        });
    }

    /**
     * Null or empty feeds leave the adapter's current rows unchanged.
     */
    public void refreshStations() {

        try {General.Log.v();} catch (Exception e) {}

        // Get items from the inventory
        String stationList = LocalModel.getMAMSFindableFeeds(null);

        if (stationList != null && stationList.length() > 0) {

            // Set station list
            mStationListViewAdapter.setStations(stationList, false);
        }
    }

    /**
     * Null or blank criteria restore the full list. Before initialization, the query is saved and
     * cleared; deactivateSearch restores it later.
     */
    public void searchStations(String criteria) {

        try {General.Log.v(criteria);} catch (Exception e) {}

        if (criteria==null || criteria.trim().isEmpty()==true) {

            // Restore contents
            this.deactivateSearch();
            return;
        }
        if (mSearchInitialized==false) {

            // Save the criteria
            mSavedSearchCriteria = criteria;

            // Clear the search criteria and reset it so that we
            // can perform the search in the context of the new view
            getMainActivity().clearSearchQuery(false);
            return;
        } else {

            // Remove existing scroll listener
            mStationList.setOnScrollListener(null);

            // Invoke search filter
            this.applySearchFilter(criteria);
        }
    }

    /**
     * Sets initialized first, then filters with "". That snapshots the current rows, and since
     * contains("") is always true every row is kept. The snapshot is then dropped so the next
     * search takes a fresh one.
     */
    public void deactivateSearch() {

        try {General.Log.v();} catch (Exception e) {}

        // Mark as initialized
        mSearchInitialized = true;

        // Clear filter
        this.applySearchFilter("");

        // Clear existing list and search criteria
        mSearchMasterList = null;
        mCurrentSearchCrieria = null;

        // Now see if we need to restore the query
        if (mSavedSearchCriteria != null) {

            // Restore the query
            getMainActivity().setSearchQuery(mSavedSearchCriteria, false);
            mSearchMasterList = null;
            mSavedSearchCriteria = null;
        }
    }

    /**
     * criteria must be non-null, because it is lowercased before any check. The repeat check is
     * case-insensitive but not trimmed: "KQED" after "kqed" is skipped, while " kqed" refilters
     * with the same result.
     */
    public void applySearchFilter(String criteria) {

        try {General.Log.v();} catch (Exception e) {}

        // If the criteria is the same as the current criteria, then simply return now
        if (mCurrentSearchCrieria !=null && mCurrentSearchCrieria.toLowerCase().equals(criteria.toLowerCase())==true) {
            return;
        }

        // Save the criteria for the current search
        mCurrentSearchCrieria = criteria;

        // Normalize
        criteria = criteria.trim().toLowerCase();

        // Set the search query
        if (criteria != null & criteria.isEmpty() == false) {
            // Only non-empty criteria are echoed back to the search view, in their raw form.
            getMainActivity().setSearchQuery(mCurrentSearchCrieria, true);
        }

        // Now use the search criteria to perform the search and filter our list
        // based upon the entire contents of the list we are about to filter
        if (mSearchMasterList == null) {
            // Filtering always starts from the snapshot, not from the last result. Example: going
            // from "kq" back to "k" widens the list again.
            mSearchMasterList = mStationListViewAdapter.getAllItems();
        }

        // Now query based on any search criteria
        JSONArray results = new JSONArray();
        // Iterate through the master list to identify appropriate item
        for (int i=0; i < mSearchMasterList.length(); i++) {
            // A row that fails to read is logged and left out of the results.
            try {

                // Get the station from the master list
                JSONObject station = mSearchMasterList.getJSONObject(i);

                // Get field for easy reference
                String nameNormalized = General.getText(station, "call_sign").trim().toLowerCase();
                // A row matches when the criteria is a substring of any of the seven fields below.
                // Example: "fm" matches a frequency_band of "FM".
                String descriptionNormalized = General.getText(station, "category").trim().toLowerCase();
                String startInfoNormalized = General.getText(station, "format").trim().toLowerCase();
                String genreNormalized = General.getText(station, "frequency").trim().toLowerCase();
                String frequencyBandNormalized = General.getText(station, "frequency_band").trim().toLowerCase();
                String cityNormalized = General.getText(station, "market").trim().toLowerCase();
                String channelNormalized = General.getText(station, "name").trim().toLowerCase();

                // Check to see if we have a match
                if (channelNormalized.contains(criteria) || nameNormalized.contains(criteria)
                        || startInfoNormalized.contains(criteria) || descriptionNormalized.contains(criteria)
                        || cityNormalized.contains(criteria) || genreNormalized.contains(criteria)
                        || frequencyBandNormalized.contains(criteria) ) {

                    // Add to the list
                    results.put(station);
                }
            } catch (JSONException e) {
                try {General.Log.w(e.getMessage());}
                catch (Exception ee) {}
            }
        }

        // Now set as new list of stations
        mStationListViewAdapter.setStations(results.toString(), false);
    }

    private void notifyDataSetChanged() {

        try {General.Log.v();} catch (Exception e) {}

        mStationListViewAdapter.notifyDataSetChanged();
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
    protected void configureActionBar() {

        // Invoke super
        super.configureActionBar();

        try {General.Log.v();} catch (Exception e) {}

        // Change actionbar style: show custom view, home as up and home
        getActionbar().setDisplayOptions(22);
        getActionbar().setBackgroundDrawable(
                new ColorDrawable(Color.parseColor(getMainActivity().getResources().getString(R.color.color_white))));
        getActionbar().setCustomView(R.layout.station_search_action_bar);

        // Setup the title label and sublabel
        View title = (View) (getActionbar().getCustomView().findViewById(R.id.sub_title));
        mTitle = (TextView) (getActionbar().getCustomView().findViewById(R.id.title));
        mTitle.setTypeface(LocalModel.getTypeface());

        // Setup the subtitle and search icon
        mSubtitle = (TextView) (getActionbar().getCustomView().findViewById(R.id.sub_title_text));
        mSubtitle.setTypeface(LocalModel.getTypeface());
        // A marquee ellipsize on a TextView scrolls only while the view is selected.
        mSubtitle.setSelected(true);
        TextView icon = (TextView)getActionbar().getCustomView().findViewById(R.id.search_icon);
        icon.setTypeface(LocalModel.getClipAppTypeface());
        icon.setText(getResources().getString(R.string.icon_search));
        icon.setTextSize(12.f);
        mSubtitle.setText("");
        // Hides the sub_title container, so only the title row shows.
        title.setVisibility(View.GONE);

        // Show search
        getMainActivity().setSearchActionEnabled(true);

        // Disable the other actions
        getMainActivity().setClipListActionEnabled(false);
        getMainActivity().setOpenExternalActionEnabled(false);
        // Unlike StationFragment, no up action is offered here.
        getMainActivity().setUpActionEnabled(false);
        getMainActivity().setOutputRadioToHeadphonesActionEnabled(false);
        getMainActivity().setOutputRadioToSpeakerActionEnabled(false);
    }

    @Override
    protected void configureNavigationMenu() {

        // Passes an empty item list with the extra flag set.
        try {General.Log.v();} catch (Exception e) {}

        // Create items for the menu
        ArrayList<MenuDrawerItem> menuDrawerItems = new ArrayList<MenuDrawerItem>();

        // Configure the menu with items
        this.getMainActivity().configureNavigationMenu(menuDrawerItems, true);
    }

    // Add the station to the list of favorite stations
    private void favoriteStationAdded(String stationFavorite) {

        try {General.Log.v();} catch (Exception e) {}

        // Add if valid
        if (stationFavorite != null && stationFavorite.isEmpty()==false) {

            // Starts empty, so a null stored list produces a one-element array. If the stored text
            // fails to parse, only the new entry is saved.
            JSONArray addon = new JSONArray();

            // Get items from the inventory
            String favoriteStations = LocalModel.getFavoriteStations();
            if (favoriteStations != null) {
                // Create the array and parse
                try {
                    addon = new JSONArray(favoriteStations);
                } catch (JSONException e1) {
                    try {General.Log.w(e1.getMessage());}
                    catch (Exception e) {}
                }
            }

            try {
                // If data is not a JSON object, nothing is appended, but the array is still
                // written back.
                addon.put(new JSONObject(stationFavorite));
            } catch (JSONException e1) {
                try {General.Log.w(e1.getMessage());}
                catch (Exception e) {}
            }

            // Now add
            LocalModel.setFavoriteStations(addon.toString());
        }
    }

    /**
     * A null result means the post failed; any other value is the added station's JSON.
     */
    @Override
    public void onFavoritesPostResult(String data) {

        try {General.Log.v();} catch (Exception e) {}

        // Process the item
        if (data == null) {

            getMainActivity().onGeneralErrorDialog(getResources().getString(R.string.general_oops_message));
        } else {

            this.favoriteStationAdded(data);
        }
    }

    @Override
    public void onFavoritesPostException(Exception e) {

        try {General.Log.v();} catch (Exception ee) {}

        // Handle the exception
        getMainActivity().onExceptionDialog(e);
    }
}
