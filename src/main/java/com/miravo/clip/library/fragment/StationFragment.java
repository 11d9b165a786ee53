/*
 * Shows a grid of available stations and, based on the boolean "add" argument, either switches the
 * feed to the tapped station or asks the library to add it as a favorite. onCreateView inflates
 * the layout, wires the grid, then onEnable registers a local "Preferences" receiver, sets up the
 * action bar and menu, reads "add" and fills the grid from LocalModel. initializeControls must run
 * before onEnable because initializeState writes into the adapter it creates. A favorite request
 * reports back through onFavoritesPostResult, which appends the returned station object to the
 * stored favorites JSON array.
 */
package com.miravo.clip.library.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.HapticFeedbackConstants;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;

import com.miravo.clip.library.R;
import com.miravo.clip.library.adapter.StationGridViewAdapter;
import com.miravo.clip.library.utility.StationFeedStartSource;
import com.miravo.clip.library.view.MenuDrawerItem;
import com.miravo.library.Iadapter.IFavoritesModelPostCallback;
import com.miravo.library.LocalModel;
import com.miravo.library.utility.General;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * StationFragment allows the user to select a station to view its programs
 * @category Fragments
 *
 */
public class StationFragment extends BaseFragment implements IFavoritesModelPostCallback {

    /**
     * Created in initializeControls and shared by the click handler, which reads items by
     * position, and by initializeState, which replaces its contents.
     */
    private StationGridViewAdapter mStationViewAdapter;
    /**
     * Stays false when no arguments bundle is supplied or it lacks "add", so the tap then switches
     * stations instead of adding a favorite.
     */
    private boolean mAdd; // Flag to determine if we add a favorite station
    private View mStationFragmentView;

    // Create a new instance of "StationFragment"
    public static StationFragment create(Bundle params) {

        // Logging is wrapped so that a logging failure can never stop the fragment's work; the
        // same pattern recurs throughout.
        try {General.Log.v();} catch (Exception e) {}

        StationFragment fragment = new StationFragment();
        // The arguments bundle is read later by loadPayload each time the fragment is enabled.
        fragment.setArguments(params);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        super.onCreateView(inflater, container, savedInstanceState);

        try {General.Log.v();} catch (Exception e) {}

        // Inflate the view
        mStationFragmentView = inflater.inflate(R.layout.station_fragment, container, false);

        // Initialize controls
        initializeControls();

        // Enable the fragment
        onEnable();

        // Return the view
        return mStationFragmentView;
    }

    @Override
    public void onEnable() {

        try {General.Log.v();} catch (Exception e) {}

        // Hide the audio player bar immediately
        hideAudioPlayerBar();

        // Register for preference events
        this.registerBroadcastRecievers();

        // Configure the action bar
        this.configureActionBar();

        // Configure the navigation menu
        this.configureNavigationMenu();

        // Load the payload
        this.loadPayload();

        // Initialize state
        this.initializeState();
    }

    /**
     * Only the receiver is released; the action bar and menu are reconfigured by whichever
     * fragment is enabled next.
     */
    @Override
    public void onDisable() {

        try {General.Log.v();} catch (Exception e) {}

        // Unregister broadcasts
        this.unregisterBroadcastRecievers();
    }

    @Override
    protected void onNetworkAvailable() {}

    @Override
    protected void onNetworkUnvailable() {}

    /**
     * Runs before initializeState inside onEnable, and mAdd is only consulted when a grid item is
     * tapped.
     */
    private void loadPayload() {

        try {General.Log.v();} catch (Exception e) {}

        // Load the payload
        Bundle parameters = getArguments();
        if (parameters != null) {

            // Get add
            mAdd = parameters.getBoolean("add");
        }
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
        // The custom view must be set before getCustomView() is searched for the title label
        // below.
        getActionbar().setCustomView(R.layout.station_action_bar);

        // Setup the title label
        TextView titleLabel = (TextView) (getActionbar().getCustomView().findViewById(R.id.title));
        titleLabel.setTypeface(LocalModel.getTypeface());

        // Remove search
        getMainActivity().setClipListActionEnabled(false);
        // Search, clip list and external-open actions are hidden so that only the up action can
        // leave this screen.
        getMainActivity().setSearchActionEnabled(false);
        getMainActivity().setOpenExternalActionEnabled(false);

        // Add a done button to dismiss the fragment
        getMainActivity().setUpActionEnabled(true);
        getMainActivity().setOutputRadioToHeadphonesActionEnabled(false);
        getMainActivity().setOutputRadioToSpeakerActionEnabled(false);
    }

    /**
     * The drawer is rebuilt with the location item alone, replacing whatever the previous fragment
     * installed.
     */
    @Override
    protected void configureNavigationMenu() {

        try {General.Log.v();} catch (Exception e) {}

        // Create items for the menu
        ArrayList<MenuDrawerItem> menuDrawerItems = new ArrayList<MenuDrawerItem>();

        // Location
        menuDrawerItems.add(this.getMainActivity().menuDrawerLocationItem());

        // Configure the menu with items
        this.getMainActivity().configureNavigationMenu(menuDrawerItems);
    }

    private void initializeControls() {

        try {General.Log.v();} catch (Exception e) {}

        // Get the grid
        GridView gridview = (GridView) mStationFragmentView.findViewById(R.id.station_grid);
        // The field is assigned in the same expression so the listener and initializeState use
        // this exact adapter instance.
        gridview.setAdapter(mStationViewAdapter = new StationGridViewAdapter(getMainActivity()));

        // On selection handler
        gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {

                try {General.Log.v();} catch (Exception e) {}

                // Do haptic feedback
                try {
                    // Haptic errors are only logged, so the selection below still proceeds.
                    if (v.isHapticFeedbackEnabled()) {
                        v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
                    }
                } catch (Exception e) {
                    try {General.Log.w(e.getMessage());}
                    catch (Exception ee) {}
                }

                // Get the selected item
                try {

                    // The adapter item is rendered to text and parsed again; a JSONException here
                    // is ignored and control falls through to the back press below.
                    JSONObject item = new JSONObject(mStationViewAdapter.getItem(position).toString());

                    // Get the station code
                    String stationCode = General.getText(item, "station_code");
                    // Single mode switches the feed; otherwise the station code is sent to the
                    // library with this fragment as the callback, and the answer arrives in
                    // onFavoritesPostResult.
                    if (mAdd==false) {

                        // In single mode, start the feeds based on the selected station
                        LocalModel.setFeedStationCode(stationCode);

                        // Display the new station feed
                        Bundle newParams = new Bundle();
                        newParams.putSerializable("source", StationFeedStartSource.START_SOURCE_MORE_STATIONS);
                        newParams.putString("station", stationCode);
                        // This fragment is popped first, then the feed fragment is shown; the
                        // return skips the second back press at the end.
                        getMainActivity().onBackPressed();
                        getMainActivity().displayFeedFragment(newParams, true);
                        return;
                    } else {

                        // Add as favorite
                        LibraryFragment.addFavoriteStation(getResources(), StationFragment.this, stationCode);
                    }
                } catch (JSONException je) {
                } catch (Exception e) {try {General.Log.w(e.getMessage());}
                catch (Exception ee) {}
                }
                // Reached only in add mode or after an exception, so the fragment closes as soon
                // as the favorite request is issued, without waiting for its result.
                getMainActivity().onBackPressed();
            }
        });
    }

    /**
     * Called from onEnable and again whenever the available-stations preference changes, so it may
     * show the location dialog more than once.
     */
    private void initializeState() {

        try {General.Log.v();} catch (Exception e) {}

        // Set defaults
        getMainActivity().onDismissDialog();

        // See if we have available stations
        String stations = LocalModel.getAvailableStations();
        // With no stored stations the user is prompted for a location, but the adapter is still
        // given the same lookup result below.
        if (stations==null) {
            // Ask the user to choose a location
            String selectedLocation = LocalModel.getSharedPreference("SettingsActivity.SELECTED_LOCATION", "Automatic");
            // "Automatic" is also the default when nothing is stored, so the dialog title becomes
            // the detected location, or the unknown-location text if none was detected.
            if (selectedLocation.equals("Automatic") == true) {
                selectedLocation = LocalModel.getSharedPreference("SettingsActivity.AUTOMATIC_LOCATION_KEY", getResources().getString(R.string.location_unknown));
            } else {
                // The stored key here already holds a chosen location, so its own value is used as
                // the title.
                selectedLocation = LocalModel.getSharedPreference("SettingsActivity.SELECTED_LOCATION", getResources().getString(R.string.location_unknown));
            }
            // The confirm button opens the location picker; cancel backs out of this screen.
            getMainActivity().onGeneralDialog(
                    false,
                    getResources().getString(R.string.icon_location),
                    selectedLocation,
                    getResources().getString(R.string.location_choose_message),
                    null,
                    getResources().getString(R.string.action_location_choose),
                    true,
                    true,
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            try {General.Log.v();} catch (Exception e) {}

                            // Display location fragment
                            getMainActivity().displayLocationFragment(new Bundle(), false);
                        }
                    },
                    getResources().getString(R.string.action_cancel),
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            try {General.Log.v();} catch (Exception e) {}

                            // Dismiss on back pressed
                            getMainActivity().onBackPressed();
                        }
                    }
            );
        }

        // Set the list
        mStationViewAdapter.setStations(LocalModel.getAvailableStations());
    }

    /**
     * Unregistering first keeps repeated onEnable calls from leaving the receiver registered
     * twice.
     */
    private void registerBroadcastRecievers() {

        try {General.Log.v();} catch (Exception e) {}

        // Unregister
        this.unregisterBroadcastRecievers();

        // Setup the intent filter
        IntentFilter broadcastFilter = new IntentFilter();
        broadcastFilter.addAction("Preferences");

        // Now add the intent filter
        LocalBroadcastManager.getInstance(getMainActivity()).registerReceiver(mBroadcastReceiver, broadcastFilter);
    }

    private void unregisterBroadcastRecievers() {

        try {General.Log.v();} catch (Exception e) {}

        // Any exception from unregistering is ignored, so this can run whether or not the receiver
        // is currently registered.
        try {
            LocalBroadcastManager.getInstance(getMainActivity()).unregisterReceiver(mBroadcastReceiver);
        } catch (Exception ee) {
        }
    }

    // Handle a preferences changed event
    @Override
    protected void onAppPreferencesChanged(String key, String value) {}

    // Broadcast receiver for preference change events
    private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            // Log
            try {General.Log.v();} catch (Exception e) {}

            // Dispatch based on event type
            Bundle extras = intent.getExtras();
            // Broadcasts without extras are ignored.
            if (intent.getAction().equals("Preferences") && extras != null) {

                // If the available stations flag changed, then repopulate list
                String key = extras.getString("key");
                if (key.equals("LibraryActivity.AVAILABLE_STATIONS")) {
                    String value =  extras.getString("value");
                    // Any non-null value, whatever it contains, triggers a full reinitialization.
                    if (value != null) {

                        // Reinitialize
                        initializeState();
                    }
                }
            }
        }
    };

    // Add the station to the list of favorite stations
    private void favoriteStationAdded(String stationFavorite) {

        // Called only with a non-null result from the favorites post.
        try {General.Log.v();} catch (Exception e) {}

        // Add if valid
        if (stationFavorite != null && stationFavorite.isEmpty()==false) {


            // Starts empty, so a missing or unparseable stored list is replaced by a list holding
            // only the new station; for example, a stored array of two stations becomes three, but
            // a malformed string becomes one.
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
                // No duplicate check is made, so adding the same station twice stores it twice; if
                // the data is not a JSON object, the array is saved unchanged.
                addon.put(new JSONObject(stationFavorite));
            } catch (JSONException e1) {
                try {General.Log.w(e1.getMessage());}
                catch (Exception e) {}
            }

            // Now add
            LocalModel.setFavoriteStations(addon.toString());
        }
    }

    @Override
    public void onFavoritesPostResult(String data) {

        try {General.Log.v();} catch (Exception e) {}

        // Process the item
        if (data == null) {

            // A null result leaves the stored favorites untouched and shows a generic error
            // dialog.
            getMainActivity().onGeneralErrorDialog(getResources().getString(R.string.general_oops_message));
        } else {

            this.favoriteStationAdded(data);
        }
    }

    @Override
    public void onFavoritesPostException(Exception e) {

        // Post failures are shown through the activity's exception dialog.
        try {General.Log.v();} catch (Exception ee) {}

        // Handle the exception
        getMainActivity().onExceptionDialog(e);
    }
}
