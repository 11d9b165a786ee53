/*
 * Shows the user's favorite stations as a list of tiles: an optional search tile at position 0,
 * one tile per favorite, add tiles filling the remaining slots up to a configured maximum, and
 * sometimes a clip tile at the end. onEnable asks the base class for favorites;
 * onFavoritesGetResult stores them and requests the feed family, and onFeedResult rebuilds the
 * list and starts clip-stream polling. A swiped-away station is replaced by an add tile and
 * counted as a pending delete, and favorites refreshes are held back until that count returns to
 * zero. Expiry monitoring, keyed by list position, fades tiles out and then refetches favorites.
 */
package com.miravo.clip.library.fragment;

import android.app.ActionBar;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.HapticFeedbackConstants;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.miravo.clip.library.Ifragment.IPortalFragment;
import com.miravo.clip.library.R;
import com.miravo.clip.library.adapter.PortalViewAdapter;
import com.miravo.clip.library.json.model.PortalClipJSONObject;
import com.miravo.clip.library.json.model.PortalSearchJSONObject;
import com.miravo.clip.library.json.model.PortalStationAddJSONObject;
import com.miravo.clip.library.json.model.PortalStationJSONObject;
import com.miravo.clip.library.utility.StationFeedStartSource;
import com.miravo.clip.library.view.BusyView;
import com.miravo.clip.library.view.EnhancedListView;
import com.miravo.clip.library.view.MenuDrawerItem;
import com.miravo.clip.library.view.PortalStationAddCell;
import com.miravo.clip.library.view.PortalStationCell;
import com.miravo.library.Iadapter.IClipStreamModelCallback;
import com.miravo.library.Iadapter.IFavoritesModelDeleteCallback;
import com.miravo.library.Iadapter.IFavoritesModelGetCallback;
import com.miravo.library.Iadapter.IFeedModelCallback;
import com.miravo.library.LocalModel;
import com.miravo.library.utility.General;

import java.util.ArrayList;
import java.util.Collection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the callbacks for favorites get and delete, feed family, clip stream and view fades,
 * so every async result in this screen comes back to this one instance.
 */
public class PortalFragment extends BaseWebPollingFragment implements IPortalFragment, General.IFadeViewCallback, IFeedModelCallback, IFavoritesModelGetCallback, IFavoritesModelDeleteCallback, IClipStreamModelCallback {

    private View mPortalView;
    private EnhancedListView mPortallist;
    private PortalViewAdapter mPortalViewAdapter;
    /**
     * Number of dismissed stations whose removal is still pending, either inside the undo window
     * or waiting for the server delete. It goes up in onDismiss and down in undo and in both
     * delete callbacks. While it is above zero, onFavoritesGetResult drops its results and
     * refreshFavoriteStationsPostDelete skips fetching, so a refresh cannot bring back a station
     * the user has just removed.
     */
    private int mUndoableDeleteCount;
    private TextView mTitle;
    /**
     * True between the first onEnable after a disable and the next onDisable. It guards the
     * one-time setup in onEnable and gates hiding the busy view in onFeedResult and the delayed
     * refresh in onNetworkAvailable.
     */
    private boolean mAlreadyEnabled;
    /**
     * Set by the first getFavoriteStations call, which then passes true to the base fetch; later
     * calls pass false. It is cleared when favorites arrive, when a feed expires and when an error
     * is handled.
     */
    private boolean mAlreadyRefreshing;
    /**
     * Set on the first onDisable of an initial-station launch. From then on onEnable configures
     * the action bar and menu even though the initial-station flag stays set.
     */
    private boolean mAlreadyInitiallyHidden;

    public PortalFragment() {
        super();
        mUndoableDeleteCount = 0;
    }

    /**
     * Android recreates fragments through the no-argument constructor, so arguments are passed
     * with setArguments rather than through a constructor.
     */
    public static PortalFragment create(Bundle args) {
        try {
            General.Log.v();
        } catch (Exception ignore) {
        }
        PortalFragment portalFragment = new PortalFragment();
        portalFragment.setArguments(args);
        return portalFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        try {
            General.Log.v();
        } catch (Exception ignore) {
        }
        // attachToRoot is false because the fragment host adds the returned view to the container
        // itself.
        mPortalView = inflater.inflate(R.layout.portal_fragment, container, false);
        // On an initial-station launch the portal starts invisible; the first onDisable makes it
        // visible again after a 250 ms delay.
        if (LocalModel.getIsInitialStation()) {
            mPortalView.setVisibility(View.INVISIBLE);
        }
        // initializeControls must run first, because initializeState registers listeners on the
        // list it creates.
        initializeControls();
        initializeState();
        return mPortalView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        try {
            General.Log.v();
        } catch (Exception ignore) {
        }
        // The first display goes through the same onEnable path that later re-enables use.
        onEnable();
    }

    @Override
    public void onEnable() {
        try {
            General.Log.v();
        } catch (Exception ignore) {
        }
        restoreAudioPlayerBar();
        // A stored initial station code also becomes the feed menu station code.
        final String lastStationCode = LocalModel.getInitialStationCode();
        if (lastStationCode != null) {
            LocalModel.setFeedMenuStationCode(lastStationCode);
        }
        // The action bar and menu are skipped only while an initial-station launch still has the
        // portal hidden.
        if ((LocalModel.getIsInitialStation() == false) || (mAlreadyInitiallyHidden == true)) {
            configureActionBar();
            configureNavigationMenu();
        }
        // Each enable resets pending deletes and list selection. onDisable has already discarded
        // any open undo, so its delete has been sent.
        mUndoableDeleteCount = 0;
        mPortallist.clearChoices();
        mPortalViewAdapter.notifyDataSetChanged();
        // The setup below runs once per enable cycle. Inside this branch the flag is false, so the
        // ternary on the next line always yields true.
        if (mAlreadyEnabled == false) {
            mAlreadyEnabled = ((mAlreadyEnabled == true) ? false : true);
            LocalModel.setPrimaryStreamingStationCode(null);
            LocalModel.setSecondaryStreamingStationCode(null);
            LocalModel.setAdHocStreamingStationCode(null);
            // A null result hides the busy view at once. refreshView still builds the search and
            // add tiles, because includeFavoriteStations returns early and padWithAdd counts zero
            // favorites.
            String favoriteStations = getFavoriteStations();
            if (favoriteStations == null) {
                BusyView.Hide();
            }
            refreshView(favoriteStations);
            expireClipStreamCach();
            startMonitoringNetworkConnectivity();
            getMainActivity().eventStationGuideStart();
        }
    }

    @Override
    public void onDisable() {
        try {
            General.Log.v();
        } catch (Exception ignore) {
        }
        // Only the first disable of an initial-station launch reveals the view; the flag stops
        // later disables from scheduling it again.
        if ((LocalModel.getIsInitialStation() == true) && (mAlreadyInitiallyHidden == false)) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    mPortalView.setVisibility(View.VISIBLE);
                }
            }, 250);
            mAlreadyInitiallyHidden = true;
        }
        try {
            // Exceptions here are swallowed so the rest of the teardown still runs.
            mPortallist.discardUndo();
        } catch (Exception ignore) {
        }
        stopPollingClipStream(this);
        stopMonitoringExpiringSoon();
        stopMonitoringNetworkConnectivity();
        getMainActivity().eventStationGuideStop();
        // Clearing the flag makes the next onEnable repeat the one-time setup and a fresh fetch.
        mAlreadyEnabled = false;
    }

    @Override
    public boolean canShowAudioPlayerBar() {
        try {
            General.Log.v();
        } catch (Exception ignore) {
        }
        return true;
    }

    private void initializeControls() {
        try {
            General.Log.v();
        } catch (Exception ignore) {
        }
        // The adapter is built before the list is looked up and is then attached to it.
        mPortalViewAdapter = new PortalViewAdapter(getMainActivity(), this, R.id.portallist);
        mPortallist = (EnhancedListView) mPortalView.findViewById(R.id.portallist);
        mPortallist.setDivider(new ColorDrawable(Color.parseColor("#e7e7e7")));
        mPortallist.setDividerHeight(1);
        mPortallist.setSmoothScrollbarEnabled(true);
        mPortallist.setAdapter(mPortalViewAdapter);
    }

    private void initializeState() {
        try {
            General.Log.v();
        } catch (Exception ignore) {
        }
        mPortallist.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> adapterView, View cellView, int position, long id) {
                try {
                    General.Log.v();
                } catch (Exception ignore) {
                }
                // Only station and add cells react to clicks. Clicks on any other cell type fall
                // through with no action.
                if (cellView instanceof PortalStationCell) {
                    onFavoriteStationClicked((PortalStationCell) cellView, position);
                } else if (cellView instanceof PortalStationAddCell) {
                    onAddFavoriteStationClicked((PortalStationAddCell) cellView, position);
                }
            }

        });
        mPortallist.setDismissCallback(new EnhancedListView.OnDismissCallback() {

            @Override
            public EnhancedListView.Undoable onDismiss(final EnhancedListView listView, final int position) {
                try {
                    General.Log.v();
                } catch (Exception ignore) {
                }
                // Commits any earlier pending dismissal before this one, so no more than one
                // removal can be undone at a time.
                mPortallist.discardUndo();
                // Position of the last station slot. For example, with a maximum of 4 and search
                // on, stations sit at 1..4 and index is 4; with search off they sit at 0..3 and
                // index is 3. Dismissing B in [search, A, B, C, D, clip] gives [search, A, C, D,
                // clip], and the add tile then goes to 4, before the clip tile.
                final int index = Integer.parseInt(LocalModel.getMAMSAppFavoriteStationsMax(String.valueOf(4))) - (Boolean.parseBoolean(LocalModel.getMAMSAppSearchEnabled(String.valueOf(true))) ? 0 : 1);
                final JSONObject station = (JSONObject) mPortalViewAdapter.getItem(position);
                mPortalViewAdapter.remove(station);
                mPortalViewAdapter.insert(new PortalStationAddJSONObject(), index);
                mUndoableDeleteCount++;
                return new EnhancedListView.Undoable() {

                    @Override
                    public void undo() {
                        try {
                            General.Log.v();
                        } catch (Exception ignore) {
                        }
                        // Removes the add tile placed at index and puts the station back at its
                        // old position. The count then falls, and favorites are refetched only if
                        // no other delete is pending.
                        mPortalViewAdapter.remove(mPortalViewAdapter.getItem(index));
                        mPortalViewAdapter.insert(station, position);
                        mUndoableDeleteCount--;
                        refreshFavoriteStationsPostDelete(mUndoableDeleteCount);
                    }

                    @Override
                    public void discard() {
                        try {
                            General.Log.v();
                        } catch (Exception ignore) {
                        }

                        // Runs when the undo window closes or another dismissal commits this one.
                        // The server delete is sent with this fragment as its callback, which
                        // later decrements the pending count.
                        LibraryFragment.deleteFavoriteStation(getResources(), PortalFragment.this, position, General.getText(station,"station_code"));
                    }
                };
            }
        });
        mPortallist.setShouldSwipeCallback(new EnhancedListView.OnShouldSwipeCallback() {
            @Override
            public boolean onShouldSwipe(EnhancedListView listView, final int position) {
                try {
                    General.Log.v();
                } catch (Exception ignore) {
                }
                // A tile can be swiped unless its "locked" text parses as true; a missing field
                // defaults to "false". Boolean.valueOf matches "true" case-insensitively.
                return !(Boolean.valueOf(General.getText((JSONObject) mPortalViewAdapter.getItem(position), "locked", "false")));
            }
        });
        mPortallist.setSwipeDirection(EnhancedListView.SwipeDirection.START);
        mPortallist.setUndoStyle(EnhancedListView.UndoStyle.SINGLE_POPUP);
        mPortallist.setUndoHideDelay(2000);
        mPortallist.setRequireTouchBeforeDismiss(false);
        // Swiping starts disabled and is turned on or off through enableSwipeToDismiss and
        // disableSwipeToDismiss.
        mPortallist.disableSwipeToDismiss();
    }

    private void onFavoriteStationClicked(PortalStationCell cellView, final int position) {
        try {
            General.Log.v();
        } catch (Exception ignore) {
        }
        // Haptic failures are only logged, so the click still opens the feed.
        try {
            if (cellView.isHapticFeedbackEnabled()) {
                cellView.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
            }
        } catch (Exception innerException) {
            try {
                General.Log.w(innerException.getMessage());
            } catch (Exception ignore) {
            }
        }
        cellView.showProgress(true);
        // allow time for progress to display
        final PortalStationCell newCellView = cellView;
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                // The station is read by position when the posted task runs, after the progress
                // indicator has been shown.
                final JSONObject station = (JSONObject) mPortalViewAdapter.getItem(position);
                final String stationCode = General.getText(station, "station_code");
                LocalModel.setFeedStationCode(stationCode);
                LocalModel.setFeedMenuStationCode(stationCode);
                Bundle bundle = new Bundle();
                // Passes the favorite start source, the station's layout and theme colors, which
                // may be null, and the cell's sponsored page URL and time to the feed screen.
                bundle.putSerializable("source", StationFeedStartSource.START_SOURCE_FAVORITE);
                bundle.putString("layout", General.getText(station, "layout", null));
                bundle.putString("themeColor", General.getText(station, "theme_color", null));
                bundle.putString("themeBackgroundColor", General.getText(station, "theme_background_color", null));
                bundle.putString("sponsoredURL", newCellView.getSponsoredPageURL());
                bundle.putString("sponsoredTime", newCellView.getSponsoredPageTime());
                getMainActivity().displayFeedFragment(bundle, true);
            }
        });
    }

    private void onAddFavoriteStationClicked(PortalStationAddCell cellView, final int position) {
        try {
            General.Log.v();
        } catch (Exception ignore) {
        }
        // With search enabled the add tile opens station search; otherwise it opens the station
        // list.
        if (Boolean.parseBoolean(LocalModel.getMAMSAppSearchEnabled(String.valueOf(true)))) {
            getMainActivity().displayStationSearchFragment(true);
        } else {
            getMainActivity().displayStationFragment(true);
        }
    }

    @Override
    public void enableSwipeToDismiss() {
        try {
            General.Log.v();
        } catch (Exception ignore) {
        }
        mPortallist.enableSwipeToDismiss();
    }

    @Override
    public void disableSwipeToDismiss() {
        try {
            General.Log.v();
        } catch (Exception ignore) {
        }
        mPortallist.disableSwipeToDismiss();
    }

    private void refreshView(String favoriteStations) {
        try {
            General.Log.v();
        } catch (Exception ignore) {
        }
        // The order matters: the search tile must be at 0 before stations are placed from index 1,
        // and padding has to finish before the clip tile checks the item count. Polling starts
        // last, using the station codes.
        includeSearch();
        includeFavoriteStations(favoriteStations);
        padWithAdd(favoriteStations);
        makeItRadioactive();
        refreshFeed(delimitidStationCodesFromFavoriteStations(favoriteStations));
    }

    private void includeSearch() {
        try {
            General.Log.v();
        } catch (Exception ignore) {
        }
        if (Boolean.parseBoolean(LocalModel.getMAMSAppSearchEnabled(String.valueOf(true))) == true) {
            // The search tile is added only to an empty adapter, so later refreshes keep the
            // single tile at 0.
            if (mPortalViewAdapter.getCount() == 0) {
                mPortalViewAdapter.add(new PortalSearchJSONObject());
            }
        }
    }

    private void includeFavoriteStations(String favoriteStations) {
        try {
            General.Log.v();
        } catch (Exception ignore) {
        }
        if ((favoriteStations == null) || (favoriteStations.isEmpty() == true)) {
            return;
        }
        try {
            int startIndex = Boolean.parseBoolean(LocalModel.getMAMSAppSearchEnabled(String.valueOf(true))) ? 1 : 0;
            JSONArray favoriteStationJSONArray = new JSONArray(favoriteStations);
            for (int i=0; i < favoriteStationJSONArray.length(); i++) {
                int pos = startIndex+i;
                final JSONObject station = favoriteStationJSONArray.getJSONObject(i);
                final PortalStationJSONObject portalStationJSONObject = new PortalStationJSONObject(station.toString());
                // Records the tile's list position, the same position given to expiry monitoring
                // below.
                portalStationJSONObject.put("fade_out_tag", pos);
                try {
                    // An unchanged tile is left alone, since it is replaced only when its JSON
                    // text differs. If the slot holds an add or clip tile the cast fails, and a
                    // slot past the end makes getItem throw; either way the catch path puts the
                    // station in that slot.
                    PortalStationJSONObject currentPortalStationJSONObject = (PortalStationJSONObject) mPortalViewAdapter.getItem(pos);
                    if (!currentPortalStationJSONObject.toString().equals(portalStationJSONObject.toString())) {
                        mPortalViewAdapter.remove(currentPortalStationJSONObject);
                        mPortalViewAdapter.insert(portalStationJSONObject, pos);
                    }
                } catch (Exception innerException) {
                    try {
                        mPortalViewAdapter.remove(mPortalViewAdapter.getItem(pos));
                    } catch (Exception ignore) {
                    }
                    mPortalViewAdapter.insert(portalStationJSONObject, pos);
                }
                // setup tile to fade from cached now playing while it is being updated
                try {
                    // A station without a now_playing object throws here; the error is logged and
                    // that tile gets no expiry monitoring.
                    startMonitoringExpiringSoon(pos, station, station.getJSONObject("now_playing"));
                } catch (Exception ignore) {
                    try {
                        General.Log.w(ignore.getMessage());
                    } catch (Exception alsoIgnore) {
                    }
                }
            }
        } catch (Exception innerException) {
            // Invalid favorites JSON is logged, and tiles placed before the error stay.
            try {
                General.Log.w(innerException.getMessage());
            } catch (Exception ignore) {
            }
        }
    }

    private void padWithAdd(String favoriteStations) {
        try {
            General.Log.v();
        } catch (Exception ignore) {
        }
        // Station slots start at 1 when the search tile is present.
        final int startIndex = Boolean.parseBoolean(LocalModel.getMAMSAppSearchEnabled(String.valueOf(true))) ? 1 : 0;
        final int favoriteStationsCount;
        if (favoriteStations == null) {
            favoriteStationsCount = 0;
        } else {
            try {
                favoriteStationsCount = new JSONArray(favoriteStations).length();
            } catch (JSONException e) {
                try {
                    General.Log.w(e.getMessage());
                } catch (Exception ignore) {
                }
                // Unparsable favorites leave the padding as it is.
                return;
            }
        }
        // Fills slots from the favorites count up to the maximum, replacing whatever is there. For
        // example, with a maximum of 4, search on and 2 favorites, positions 3 and 4 get add
        // tiles. With as many favorites as the maximum, or more, no tile is added.
        for (int i=favoriteStationsCount; i < Integer.parseInt(LocalModel.getMAMSAppFavoriteStationsMax(String.valueOf(4))); i++ ) {
            int pos = startIndex+i;
            try {
                mPortalViewAdapter.remove(mPortalViewAdapter.getItem(pos));
            } catch (Exception ignore) {
            }
            mPortalViewAdapter.insert(new PortalStationAddJSONObject(), pos);
        }
    }

    private void makeItRadioactive() {
        try {
            General.Log.v();
        } catch (Exception ignore) {
        }
        // once the list holds exactly the max number of station tiles, append the clip tile
        if (Boolean.parseBoolean(LocalModel.getMAMSAppStationDetectEnabled(String.valueOf(false)))) {
            // With a maximum of 4 and search on, the clip tile is appended only at exactly 5
            // items. After it is added the count is 6, so later refreshes do not append a second
            // one.
            if (mPortalViewAdapter.getCount() == (Integer.parseInt(LocalModel.getMAMSAppFavoriteStationsMax(String.valueOf(4))) + (Boolean.parseBoolean(LocalModel.getMAMSAppSearchEnabled(String.valueOf(true))) ? 1 : 0))) {
                mPortalViewAdapter.add(new PortalClipJSONObject());
            }
        }
    }

    private void refreshFeed(String delimitedStationCodes) {
        try {
            General.Log.v();
        } catch (Exception ignore) {
        }
        // This fragment is the polling callback. Results are ignored and exceptions go to the
        // general error handler.
        startPollingClipStream(this, delimitedStationCodes);
    }

    @Override
    protected void onFeedExpiringSoon(int tag, Long millisecondsLeft) {
        try {
            General.Log.v();
        } catch (Exception ignore) {
        }
        // fade out live tile over the remaining time
        try {
            // Removing and reinserting the tile with fade_out_duration makes the adapter redraw
            // it. A tag that is out of range or points to a non-station tile is silently ignored.
            PortalStationJSONObject portalStationJSONObject = (PortalStationJSONObject) mPortalViewAdapter.getItem(tag);
            mPortalViewAdapter.remove(portalStationJSONObject);
            portalStationJSONObject.put("fade_out_duration", millisecondsLeft);
            mPortalViewAdapter.insert(portalStationJSONObject, tag);
        } catch (Exception ignore) {
        }
    }

    @Override
    protected void onFeedExpired(String[] expiringStationCodes) {
        try {
            General.Log.v();
        } catch (Exception ignore) {
        }
        // Clearing the flag makes the next fetch pass true again. The refetch is skipped while
        // deletes are pending.
        mAlreadyRefreshing = false;
        refreshFavoriteStationsPostDelete(mUndoableDeleteCount);
    }

    @Override
    public void onFeedResult(String favoriteStationFeedFamily) {
        try {
            General.Log.v();
        } catch (Exception ignore) {
        }
        // The list is rebuilt from the stored favorites, not from the feed family string.
        LocalModel.setFavoriteStationsFeedFamily(favoriteStationFeedFamily);
        refreshView(LocalModel.getFavoriteStations());
        // The busy view is hidden on a later loop pass, and only while the fragment is enabled.
        if (mAlreadyEnabled == true) {
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    BusyView.Hide();
                }
            });
        }
    }

    @Override
    public void onFeedException(Exception exception) {
        try {
            General.Log.v();
        } catch (Exception ignore) {
        }
        onGeneralPortalException(exception);
    }

    protected String getFavoriteStations() {
        try {
            General.Log.v();
        } catch (Exception ignore) {
        }
        String favoriteStations;
        // Only the first call since the flag was cleared passes true to the base fetch; calls made
        // while it is set pass false.
        if (mAlreadyRefreshing == false) {
            mAlreadyRefreshing = true;
            favoriteStations = BaseWebPollingFragment.getFavoriteStations(getResources(), this, true);
        } else {
            favoriteStations = BaseWebPollingFragment.getFavoriteStations(getResources(), this, false);
        }
        return favoriteStations;
    }

    @Override
    public void onFavoritesGetResult(String favoriteStations) {
        try {
            General.Log.v();
        } catch (Exception ignore) {
        }
        // Results that arrive while deletes are pending are dropped. Otherwise the favorites are
        // trimmed to the maximum and stored, and the feed family request that follows ends in
        // onFeedResult.
        if (mUndoableDeleteCount == 0) {
            mAlreadyRefreshing = false;
            LocalModel.setFavoriteStations(trimToMaxFavoriteStations(favoriteStations));
            getFeedFamily(this, true);
        }
    }

    @Override
    public void onFavoritesGetException(Exception exception) {
        try {
            General.Log.v();
        } catch (Exception ignore) {
        }
        onGeneralPortalException(exception);
    }

    private void refreshFavoriteStationsPostDelete(int undoableDeleteCount) {
        try {
            General.Log.v();
        } catch (Exception ignore) {
        }
        // Refetches only when no dismissal is pending, so removed stations are not shown again
        // from stale server data.
        if (undoableDeleteCount < 1) {
            try {
                getFavoriteStations();
            } catch (Exception ignore) {
            }
        }
    }

    @Override
    public void onFavoritesDeleteResult(Boolean success) {
        try {
            General.Log.v();
        } catch (Exception ignore) {
        }
        // Both outcomes decrement the pending count and refetch when it reaches zero; a failure
        // also shows a general error dialog.
        if ((success != null) && (success == true)) {
            mUndoableDeleteCount--;
            refreshFavoriteStationsPostDelete(mUndoableDeleteCount);
        } else {
            mUndoableDeleteCount--;
            refreshFavoriteStationsPostDelete(mUndoableDeleteCount);
            getMainActivity().onGeneralErrorDialog(getResources().getString(R.string.general_oops_message));
        }
    }

    @Override
    public void onFavoritesDeleteException(Exception exception) {
        try {
            General.Log.v();
        } catch (Exception ignore) {
        }
        // Unlike the other paths, this one fetches favorites without checking whether other
        // deletes are still pending.
        mUndoableDeleteCount--;
        getFavoriteStations();
        getMainActivity().onExceptionDialog(exception);
    }

    @Override
    public void onClipStreamResult(String stationCode, String clipStreamFeedFamily, boolean alreadyCached) {
        try {
            General.Log.v();
        } catch (Exception ignore) {
        }
    }

    @Override
    public void onClipStreamException(Exception exception) {
        try {
            General.Log.v();
        } catch (Exception ignore) {
        }
        onGeneralPortalException(exception);
    }

    private void onGeneralPortalException(Exception exception) {
        try {
            General.Log.w();
        } catch (Exception ignore) {
        }
        // Hides the busy view and clears the refresh flag, so the retry button's fetch starts a
        // fresh refresh.
        BusyView.Hide();
        mAlreadyRefreshing = false;
        onGeneralException(exception, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    General.Log.v();
                } catch (Exception ignore) {
                }
                refreshView(getFavoriteStations());
            }
        });
    }

    @Override
    public void onFadeViewInEnd(View view) {
    }

    @Override
    public void onFadeViewOutEnd(View view) {
        try {
            General.Log.v();
        } catch (Exception ignore) {
        }
        try {
            // The view tag is read as a String holding the list position. Any other tag type
            // throws, and the error is caught and logged.
            final int pos = Integer.valueOf((String)view.getTag());
            PortalStationJSONObject currentPortalStationJSONObject = (PortalStationJSONObject) mPortalViewAdapter.getItem(pos);
            // Replaces the expired now-playing data with the station's own tile image and name and
            // drops fade_out_duration, so the redrawn tile does not fade again. Favorites are then
            // refetched to get fresh data.
            final JSONObject nowPlaying = currentPortalStationJSONObject.getJSONObject("now_playing");
            currentPortalStationJSONObject.remove("fade_out_duration");
            final String stationTileURL = General.getText(currentPortalStationJSONObject,"tile_url");
            nowPlaying.put("thumbnail-image",stationTileURL);
            nowPlaying.put("clip-title",General.getText(nowPlaying,"radio-station"));
            nowPlaying.put("clip-subtitle","");
            currentPortalStationJSONObject.put("now_playing",nowPlaying);
            mPortalViewAdapter.remove(mPortalViewAdapter.getItem(pos));
            mPortalViewAdapter.insert(currentPortalStationJSONObject, pos);
            getFavoriteStations();
        } catch (Exception innerException) {
            try {
                General.Log.w(innerException.getMessage());
            } catch (Exception ignore) {
            }
        }
    }

    @Override protected void onAppPreferencesChanged(String prefsKey, String prefsValue) { }

    @Override
    protected void onNetworkAvailable() {
        try {
            General.Log.v();
        } catch (Exception ignore) {
        }
        // Waits 5 s before refreshing, then checks again that the fragment is still enabled and
        // the network is still up.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    General.Log.v();
                } catch (Exception ignore) {
                }
                if (mAlreadyEnabled && LocalModel.isNetworkAvailable()) {
                    refreshView(getFavoriteStations());
                }
            }
        }, 5000);
    }

    @Override
    protected void onNetworkUnvailable() {
    }

    @Override
    protected void configureActionBar() {
        super.configureActionBar();
        try {
            General.Log.v();
        } catch (Exception ignore) {
        }
        getActionbar().setDisplayOptions(ActionBar.DISPLAY_SHOW_HOME | ActionBar.DISPLAY_SHOW_CUSTOM | ActionBar.DISPLAY_HOME_AS_UP);
        // The white color resource is read as a string and parsed, so it must be in a format
        // Color.parseColor accepts.
        getActionbar().setBackgroundDrawable(new ColorDrawable(Color.parseColor(getMainActivity().getResources().getString(R.color.color_white))));
        getActionbar().setCustomView(R.layout.portal_action_bar);
        getActionbar().setIcon(R.drawable.radio_icon);
        // The title view comes from the custom action bar layout set just above it.
        mTitle = (TextView)getActionbar().getCustomView().findViewById(R.id.title);
        mTitle.setTypeface(LocalModel.getTypeface());
        // Turns off every per-screen action on the main activity for this screen.
        getMainActivity().setClipListActionEnabled(false,false);
        getMainActivity().setSearchActionEnabled(false);
        getMainActivity().setOpenExternalActionEnabled(false);
        getMainActivity().setUpActionEnabled(false);
        getMainActivity().setOutputRadioToHeadphonesActionEnabled(false);
        getMainActivity().setOutputRadioToSpeakerActionEnabled(false);
    }

    @Override
    protected void configureNavigationMenu() {
        try {
            General.Log.v();
        } catch (Exception ignore) {
        }
        ArrayList<MenuDrawerItem> menuDrawerItems = new ArrayList<MenuDrawerItem>();
        try {
            // Menu items come from a JSON config string. Invalid JSON is logged, and the menu is
            // still built with any optional items.
            String mamsClipMenuItems = LocalModel.getMAMSClipMenuItems(null);
            if ((mamsClipMenuItems != null) && (mamsClipMenuItems.length() > 0)) {
                JSONObject clipMenuItems = new JSONObject(mamsClipMenuItems);
                if (clipMenuItems != null) {
                    Collection<MenuDrawerItem> menuDrawerFeedItemsCollection = getMainActivity().menuDrawerFeedItemsAt(clipMenuItems);
                    if ((menuDrawerFeedItemsCollection != null) && (menuDrawerFeedItemsCollection.size() > 0)) {
                        menuDrawerItems.addAll(menuDrawerFeedItemsCollection);
                    }
                }
            }
        } catch (JSONException e) {
            try {
                General.Log.w(e.getMessage());
            } catch (Exception ignore) {
            }
        }
        // Two optional items are appended, each only when its LocalModel flag is on.
        if (LocalModel.nielsenRatingsEnabled()) {
            menuDrawerItems.add(getMainActivity().menuDrawerNielsonOptOutItem());
        }
        if (LocalModel.quantcastEnabled()) {
            menuDrawerItems.add(getMainActivity().menuDrawerQuantcastItem());
        }
        getMainActivity().configureNavigationMenu(menuDrawerItems,getResources().getString(R.string.app_name),false, true);
    }

}
