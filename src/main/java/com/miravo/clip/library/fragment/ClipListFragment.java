/*
 * Shows the user's clips in a swipe-to-dismiss list, filled page by page through a
 * SummaryModelAdapter whose callbacks (onSummary, onDelete, onCommitDelete) feed results back into
 * a ClipListViewAdapter. Reaching the end of the list while scrolling calls fetchClipsNextPage,
 * which uses the clip-id of the last row as its paging cursor. When mSavedLastVisibleIndex is -1,
 * the next result replaces the list instead of extending it. A swipe removes a clip locally at
 * once and returns an Undoable: undo puts the clip back, while discard sends the delete to the
 * server, and a successful delete is then committed and followed by a refresh. Search filters a
 * snapshot of all loaded clips, and local deletes and undos keep that snapshot in step.
 */
package com.miravo.clip.library.fragment;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.miravo.clip.library.Ifragment.IClipFragment;
import com.miravo.clip.library.R;
import com.miravo.clip.library.activity.MainActivity;
import com.miravo.clip.library.adapter.ClipListViewAdapter;
import com.miravo.clip.library.view.ClipCell;
import com.miravo.clip.library.view.EnhancedListView;
import com.miravo.clip.library.view.MenuDrawerItem;
import com.miravo.library.Iadapter.ISummaryModelCallback;
import com.miravo.library.LocalModel;
import com.miravo.library.adapter.SummaryModelAdapter;
import com.miravo.library.utility.General;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ClipListFragment extends BaseFragment implements IClipFragment, ISummaryModelCallback, AbsListView.OnScrollListener {
    public static final String SECTION_CLIP_LIST = "Clip List";
    private View mClipFragmentView;
    private boolean mEnabled;
    private boolean mAutomaticallyExit;
    private EnhancedListView mClipList;
    private ProgressBar mClipListProgressBar;
    private TextView mTitle;
    private TextView mSubtitle;
    /**
     * -1 means the next summary result clears the list first, and onScroll only checks for
     * reaching the end while offline. Any other value is the last visible index seen by onScroll,
     * which stops the same page being requested twice.
     */
    private int mSavedLastVisibleIndex = -1;
    /**
     * Counts swipes whose undo is still pending. Undo and commit both decrement it and refresh
     * only when it drops below 1, so several quick deletes lead to a single refresh.
     */
    private int mUndoableDeleteCount = 0;
    /**
     * While false, searchClips only saves the criteria, and onEnable does a full reload.
     * deactivateSearch sets it to true; onBackPressed and viewClip clear it again.
     */
    private boolean mSearchInitialized = false;
    /**
     * Snapshot of every loaded clip, taken the first time a filter runs. Each later filter runs
     * against this snapshot, not against the already filtered adapter rows.
     */
    private JSONArray mSearchMasterList = null;
    /**
     * Non-null while a filter is active. Undo and discard check it to decide whether to reattach
     * the scroll listener, so paging stays off during a search.
     */
    private String mCurrentSearchCrieria = null;
    /**
     * Criteria entered before search was initialized; deactivateSearch writes it back into the
     * search field and then clears it.
     */
    private String mSavedSearchCriteria = null;
    /**
     * Index in mSearchMasterList of the clip most recently removed during a search, used by undo
     * to reinsert it there; -1 when there is none.
     */
    private int mSearchDeletePosition = -1;
    private SummaryModelAdapter mSummaryModelAdapter = null;
    private ClipListViewAdapter mClipListViewAdapter = null;

    /**
     * Factory that attaches the caller's arguments through setArguments.
     */
    public static ClipListFragment create(Bundle arguments) {
        try {
            // Every logging call in this class sits in its own try/catch, so a logging failure is
            // swallowed and never interrupts the method around it.
            General.Log.v();
        } catch (Exception e) {
        }
        ClipListFragment fragment = new ClipListFragment();
        fragment.setArguments(arguments);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(layoutInflater, container, savedInstanceState);
        try {
            General.Log.v();
        } catch (Exception e) {
        }
        // attachToRoot is false because the fragment framework attaches the returned view itself.
        mClipFragmentView = layoutInflater.inflate(R.layout.clip_list_fragment, container, false);

        // initializeClipList creates mClipList here, and initializeState then installs listeners
        // on it, so this order is required.
        initializeControls();
        initializeState();

        return mClipFragmentView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        try {
            General.Log.v();
        } catch (Exception e) {
        }
        // First display goes through onEnable, so it runs the same setup as returning to this
        // fragment later.
        onEnable();
    }

    @Override
    public void onEnable() {
        try {
            General.Log.v();
        } catch (Exception e) {
        }
        // Once a clip has been opened, mAutomaticallyExit is true, so coming back here backs out
        // at once instead of showing the list again.
        if (mAutomaticallyExit) {
            getMainActivity().onBackPressed();
        } else {
            hideAudioPlayerBar();

            // A full reload happens only while mSearchInitialized is false, that is, before
            // deactivateSearch has run or after onBackPressed or viewClip reset it.
            if (!mSearchInitialized) {
                refreshClips(true);
            }
            // Zeroing the pending-undo count means leftovers from an earlier visit cannot block
            // the refresh that undo and commit trigger when the count drops below 1.
            mUndoableDeleteCount = 0;
            mClipList.clearChoices();
            notifyDataSetChanged();

            configureActionBar();
            configureNavigationMenu();

            // With the criteria null, the next applySearchFilter call always filters again, even
            // for the same text.
            mCurrentSearchCrieria = null;
            getMainActivity().setSearchHint(getResources().getString(R.string.action_search_clips_hint));
        }

        mEnabled = true;
    }

    @Override
    public void onDisable() {
        try {
            General.Log.v();
        } catch (Exception e) {
        }

        // Only after a clip was opened is the view hidden, and only 2500 ms later. The posted
        // Runnable keeps a reference to this fragment until it runs.
        if (mAutomaticallyExit) {
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    mClipFragmentView.setVisibility(View.GONE);
                }
            }, 2500L);
        }
        mEnabled = false;
    }

    @Override
    public boolean onBackPressed(boolean restackAction) {
        try {
            General.Log.v();
        } catch (Exception e) {
        }
        // Resetting both search fields makes the next onEnable do a full reload and stops any
        // saved criteria from being restored. The method always returns true.
        mSearchInitialized = false;
        mSavedSearchCriteria = null;

        return true;
    }

    private void initializeControls() {
        try {
            General.Log.v();
        } catch (Exception e) {
        }
        initializeClipList();
        
        mClipListProgressBar = (ProgressBar) mClipFragmentView.findViewById(R.id.progress_bar);
        // The progress bar starts hidden. It is shown only by fetchClipsNextPage when the list is
        // empty, or by onScroll when a new page is requested for a list longer than the screen.
        disableProgressBar();
    }

    private void initializeClipList() {
        try {
            General.Log.v();
        } catch (Exception e) {
        }
        mClipListViewAdapter = new ClipListViewAdapter(getMainActivity(), R.id.cliplist);

        // The empty view is a plain black TextView, and the footer is an invisible, fully
        // transparent image that only adds a trailing row.
        TextView emptyView = new TextView(getMainActivity());
        emptyView.setBackgroundColor(Color.BLACK);
        ImageView emptyFooterView = new ImageView(getMainActivity());
        emptyFooterView.setBackgroundDrawable(getResources().getDrawable(R.drawable.empty_footer));
        emptyFooterView.setAlpha(0);
        emptyFooterView.setVisibility(View.INVISIBLE);
        
        mClipList = (EnhancedListView) mClipFragmentView.findViewById(R.id.cliplist);
        mClipList.setFooterDividersEnabled(false);
        // A footer counts as a row in onScroll's totalItemCount, so the end of the list is the
        // footer coming into view. It is added before setAdapter, which older Android versions
        // require.
        mClipList.addFooterView(emptyFooterView);
        mClipList.setDivider(new ColorDrawable(Color.parseColor("#e7e7e7")));
        mClipList.setDividerHeight(1);
        mClipList.setEmptyView(emptyView);
        mClipList.setSmoothScrollbarEnabled(true);
        // This listener drives paging. Swipe-deletes and searches detach it and reattach it
        // afterwards.
        mClipList.setOnScrollListener(this);
        mClipList.setAdapter(mClipListViewAdapter);
        mClipList.setVisibility(View.VISIBLE);
    }

    private void initializeState() {
        try {
            General.Log.v();
        } catch (Exception e) {
        }
        initializeClipListState();
    }

    private void initializeClipListState() {
        try {
            General.Log.v();
        } catch (Exception e) {
        }
        mClipList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
                try {
                    General.Log.v();
                } catch (Exception e) {
                }
                onClipClicked((ClipCell) view, position, false);
            }
        });

        mClipList.setDismissCallback(new EnhancedListView.OnDismissCallback() {
            /**
             * Called when the user swiped out the list item with the given <var>position</var>.<br/>
             * <br/>
             * This is the place where you can delete the corresponding item from the adapter's data set.<br/>
             * Return an {@link EnhancedListView.Undoable} instance if you want to give the user the chance to undo his swipe action or null if you don't.
             */
            @SuppressLint("DefaultLocale")
            public EnhancedListView.Undoable onDismiss(EnhancedListView listView, final int position) {
                try {
                    General.Log.v();
                } catch (Exception e) {
                }
                EnhancedListView.Undoable undoable = null;
                try {
                    // The clip and its id are captured as finals, so the Undoable can reinsert or
                    // delete this exact clip later, even after the list has changed.
                    final JSONObject clip = (JSONObject) mClipListViewAdapter.getItem(position);
                    final String clipListID = General.getText(clip, "clip-id");
                    
                    // Turn off the onScroll callback so deleting a clip doesn't
                    // request another page of clips.
                    //
                    mClipList.setOnScrollListener(null);
                    // The row leaves the list at once, but the server delete only happens in
                    // discard.
                    deleteClipFromLocalListById(clipListID);
                    mUndoableDeleteCount++;
                    undoable = new EnhancedListView.Undoable() {

                        /*
                         * @see com.miravo.clip.library.view.EnhancedListView.Undoable#undo()
                         */
                        @Override
                        public void undo() {
                            try {
                                General.Log.v();
                            } catch (Exception e) {
                            }
                            // The clip goes back at its original adapter position. The scroll
                            // listener is reattached only outside a search, so a filtered list
                            // never pages.
                            undoDeleteClipFromLocalList(clip, position);
                            if (mCurrentSearchCrieria == null) {
                                mClipList.setOnScrollListener(ClipListFragment.this);
                            }
                        }

                        /*
                         * @see com.miravo.clip.library.view.EnhancedListView.Undoable#discard()
                         */
                        @Override
                        public void discard() {
                            try {
                                General.Log.v();
                            } catch (Exception e) {
                            }
                            // Once undo is no longer possible, the server delete is issued; its
                            // outcome arrives in onDelete.
                            permanentlyDeleteClip(clipListID);
                            if (mCurrentSearchCrieria == null) {
                                mClipList.setOnScrollListener(ClipListFragment.this);
                            }
                        }
                    };
                } catch (Exception e) {
                    try {
                        General.Log.w(e.getMessage());
                    } catch (Exception e1) {
                    }
                }
                // Null whenever the block above threw, which by the callback's contract gives the
                // user no undo.
                return undoable;
            }
        });

        mClipList.setSwipeDirection(EnhancedListView.SwipeDirection.START);
        mClipList.setUndoStyle(EnhancedListView.UndoStyle.SINGLE_POPUP);
        // The undo popup hides after 2000 ms.
        mClipList.setUndoHideDelay(2000);
        mClipList.setRequireTouchBeforeDismiss(false);
        mClipList.enableSwipeToDismiss();
    }

    private void onClipClicked(ClipCell clipCell, int clipPosition, boolean scrolledTo) {
        try {
            General.Log.v();
        } catch (Exception e) {
        }
        // Delegates with no section and no position.
        onClipClicked(clipCell, clipPosition, null, null, scrolledTo);
    }

    private void onClipClicked(ClipCell clipCell, int clipPosition, String section, String position, boolean scrolledTo) {
        try {
            General.Log.v();
        } catch (Exception e) {
        }
        // Makes the next onEnable back out and the next onDisable hide this view.
        mAutomaticallyExit = true;

        // Any pending swipe is resolved through discardUndo before the detail screen opens.
        mClipList.discardUndo();
        getMainActivity().eventButtonClick(ClipListFragment.SECTION_CLIP_LIST + " Hide");

        Bundle arguments = new Bundle();
        // The detail screen gets the whole adapter list as a JSON string plus the tapped index.
        // During a search this is the filtered list, so the index points into it.
        arguments.putString("list", mClipListViewAdapter.getAllItems().toString());
        arguments.putString("position", String.valueOf(clipPosition));
        getMainActivity().displayClipDetailWebFragment(arguments);
    }

    @Override
    public void onIdentifyStations(JSONObject stationsObject) {
        // Nothing to do here.
    }

    @Override
    public void onIdentify(JSONArray cliplist) {
        // Nothing to do here.
    }

    @Override
    public void onSummary(JSONArray cliplist, boolean cached) {
        try {
            General.Log.v();
        } catch (Exception e) {
        }
        // A non-empty page is appended. A null or empty page means the end of the list. The
        // progress bar is hidden either way.
        if (cliplist != null && cliplist.length() > 0) {
            processClipList(cliplist, true, cached);
        } else {
            processEndOfClipList();
        }
        disableProgressBar();
    }

    private void processClipList(JSONArray cliplist, boolean appendMode, boolean cached) {
        try {
            General.Log.v();
        } catch (Exception e) {
        }
        // -1 marks a full refresh, so the old rows are cleared first. A network result raises the
        // index to 0, which turns on paging in onScroll. A cached result leaves it at -1, so the
        // network result that follows replaces it: fetch(true) sets -1, the cached page clears the
        // list and shows rows marked viewed, then the network page clears them again and sets 0.
        if (mSavedLastVisibleIndex == -1) {
            clear();

            if (!cached) {
                mSavedLastVisibleIndex++;
            }
        }

        // onSummary always passes true here.
        if (appendMode) {
            append(cliplist, cached);
        } else {
            prependReverse(cliplist, cached);
        }
        // Toggle the visibility to force the list to be shown again.
        mClipList.setVisibility(View.INVISIBLE);
        mClipList.setVisibility(View.VISIBLE);
    }

    private void processEndOfClipList() {
        try {
            General.Log.v();
        } catch (Exception e) {
        }
        // The list is cleared only when online, so an empty reply while offline keeps whatever is
        // already shown.
        if (mSavedLastVisibleIndex == -1 || mClipListViewAdapter.isLogicallyEmpty()) {
            if (LocalModel.isNetworkAvailable()) {
                clear();
            }
        }
    }

    @Override
    public void refreshClips() {
        try {
            General.Log.v();
        } catch (Exception e) {
        }
        // A refresh only runs when an authentication token is stored.
        if (LocalModel.getSharedPreference("authentication_token", null) != null) {
            refreshClips(true);
        }
    }

    private void refreshClips(boolean full) {
        try {
            General.Log.v();
        } catch (Exception e) {
        }
        fetchClipsNextPage(full);
    }

    @SuppressLint("DefaultLocale")
    private void fetchClipsNextPage(boolean full) {
        try {
            General.Log.v();
        } catch (Exception e) {
        }
        int mostRecentClipID = 0;

        // A full refresh, or an empty list, restarts from cursor 0 and marks the next result as a
        // replacement. Otherwise the cursor is the clip-id of the last row: a last row with
        // clip-id "1234" requests the page after 1234.
        if (full || mClipListViewAdapter.isLogicallyEmpty()) {
            if (mClipListViewAdapter.isLogicallyEmpty()) {
               enableProgressBar();
            }
            mSavedLastVisibleIndex = -1;
        } else {
            mostRecentClipID = Integer.valueOf(General.getText(mClipListViewAdapter.getItem(mClipListViewAdapter.getCount() - 1), "clip-id"));
        }
        try {
            General.Log.v(String.format("oldest clip: %d", mostRecentClipID));
        } catch (Exception e) {
        }

        // One SummaryModelAdapter, created lazily here and in the delete paths, serves fetching,
        // deleting and committing, and calls this fragment back.
        if (mSummaryModelAdapter == null) {
            mSummaryModelAdapter = new SummaryModelAdapter(this);
        }
        mSummaryModelAdapter.fetchClips(MainActivity.resolveMAMSAppContentHost(getMainActivity().getResources().getString(R.string.mobileClipsNextPageQuery)), String.valueOf(mostRecentClipID), false);
    }

    @Override
    public void onCommitDelete(Boolean success) {
        try {
            General.Log.v();
        } catch (Exception e) {
        }
        // The commit counts as one resolved delete. With no undo still pending,
        // refreshClips(false) loads the page after the last row, or does a full load if the list
        // is empty.
        if (--mUndoableDeleteCount < 1) {
            refreshClips(false);
        }
    }

    @Override
    public void onDelete(Boolean success, String cliplistIDs) {
        try {
            General.Log.v();
        } catch (Exception e) {
        }
        // A null result is ignored. On success the delete is committed on the server, which later
        // calls onCommitDelete. On failure a full refresh brings the deleted rows back from the
        // server, and the error dialog appears only while this fragment is enabled.
        if (success != null) {
            if (success.booleanValue()) {
                if (mSummaryModelAdapter == null) {
                    mSummaryModelAdapter = new SummaryModelAdapter(this);
                }
                mSummaryModelAdapter.commitDeletedClips(cliplistIDs);
            } else {
                refreshClips(true);
                if (mEnabled) {
                    getMainActivity().onGeneralErrorDialog(getResources().getString(R.string.clip_delete_error_message));
                }
            }
        }
    }

    public void deleteClipsFromLocalList(String cliplistIDs) {
        try {
            General.Log.v();
        } catch (Exception e) {
        }
        // The ids arrive comma-separated and each one is trimmed, so "12, 15" removes clip 12 and
        // clip 15.
        String[] ids = cliplistIDs.split(",");
        for (String id : ids) {
            deletefromLocalList(String.valueOf(id.trim()));
        }
    }

    @Override
    public void deleteClipFromLocalListById(final String clipId) {
        try {
            General.Log.v();
        } catch (Exception e) {
        }
        // A single id goes through the list path as a list with one entry.
        deleteClipsFromLocalList(clipId);
    }

    @SuppressLint("DefaultLocale")
    private void undoDeleteClipFromLocalList(JSONObject clip, int position) {
        try {
            General.Log.v();
        } catch (Exception e) {
        }
        insert(clip, position);
        notifyDataSetChanged();
        // During a search, the clip is also put back into the snapshot at its recorded index. For
        // snapshot [A,C] with position 1, reinserting B gives [A,B,C]. With position 2, which
        // equals the length, the loop never reaches it, so the check after the loop appends the
        // clip.
        if (mSearchDeletePosition >= 0 && mCurrentSearchCrieria != null && mSearchMasterList != null) {
            try {
                JSONArray masterList = new JSONArray();
                for (int clipIndex = 0; clipIndex < mSearchMasterList.length(); clipIndex++) {
                    if (clipIndex == mSearchDeletePosition) {
                        masterList.put(clip);
                    }
                    masterList.put(mSearchMasterList.get(clipIndex));
                }
                if (mSearchDeletePosition >= mSearchMasterList.length()) {
                    masterList.put(clip);
                }
                mSearchMasterList = masterList;
            } catch (Exception e) {
                try {
                    General.Log.w(e.getMessage());
                } catch (Exception e1) {
                }
            } finally {
                // The position is cleared even when rebuilding fails, so a later undo never reuses
                // it.
                mSearchDeletePosition = -1;
            }
        }
        // Like a commit, an undo resolves one pending delete, and only the last one triggers the
        // refresh.
        if (--mUndoableDeleteCount < 1) {
            refreshClips(false);
        }
    }

    private void permanentlyDeleteClip(String clipListID) {
        try {
            General.Log.v();
        } catch (Exception e) {
        }
        // While offline no server call is made and a connection error is shown instead; the clip
        // stays removed from the local list.
        if (LocalModel.isNetworkAvailable()) {
            if (mSummaryModelAdapter == null) {
                mSummaryModelAdapter = new SummaryModelAdapter(this);
            }
            mSummaryModelAdapter.deleteClips(MainActivity.resolveMAMSAppContentHost(getMainActivity().getResources().getString(R.string.mobileClipsDeleteIDsQuery)), clipListID);
        } else {
            if (mEnabled) {
                getMainActivity().onGeneralConnectionErrorDialog();
            }
        }
    }

    @SuppressLint("DefaultLocale") @Override
    public void searchClips(String filterCriteria) {
        try {
            General.Log.v(filterCriteria);
        } catch (Exception e) {
        }
        // Blank or null criteria turn the search off.
        if (filterCriteria != null && !filterCriteria.trim().isEmpty()) {
            if (mSearchInitialized) {
                // Paging is switched off so that filtered results never trigger a page fetch.
                mClipList.setOnScrollListener(null);
                applySearchFilter(filterCriteria);
            } else {
                // Remember the criteria and clear the search field first.
                mSavedSearchCriteria = filterCriteria;
                // deactivateSearch later writes the saved text back into the search field through
                // setSearchQuery.
                getMainActivity().clearSearchQuery(false);
            }
        } else {
            // Empty criteria deactivates the search.
            deactivateSearch();
        }
    }

    public void deactivateSearch() {
        try {
            General.Log.v();
        } catch (Exception e) {
        }
        // From here on, searchClips filters directly. If a filter is active, applySearchFilter("")
        // puts every snapshot clip back, because contains("") is true for any text. The snapshot
        // is then dropped so the next search takes a fresh one.
        mSearchInitialized = true;

        if (mCurrentSearchCrieria != null) {
            mClipList.setOnScrollListener(this);
            applySearchFilter("");

            mSearchMasterList = null;
            mCurrentSearchCrieria = null;
        }

        // Restore any saved search criteria.
        //
        if (mSavedSearchCriteria != null) {
            getMainActivity().setSearchQuery(mSavedSearchCriteria, false);
            mSearchMasterList = null;
            mSavedSearchCriteria = null;
        }
    }

    @SuppressLint("DefaultLocale")
    public void applySearchFilter(String filterCriteria) {
        try {
            General.Log.v();
        } catch (Exception e) {
        }
        // The comparison ignores case, so changing "News" to "news" does not filter again.
        if (mCurrentSearchCrieria == null || !mCurrentSearchCrieria.toLowerCase().equals(filterCriteria.toLowerCase())) {
            mCurrentSearchCrieria = filterCriteria;

            String searchCriteria = mCurrentSearchCrieria.trim().toLowerCase();
            if (searchCriteria != null && !searchCriteria.isEmpty()) {
                // Only non-empty criteria are written back to the search field, so clearing
                // through deactivateSearch leaves it empty.
                getMainActivity().setSearchQuery(mCurrentSearchCrieria, true);
            }
            // The snapshot is taken only once per search session, while the adapter still holds
            // every loaded clip.
            mSearchMasterList = mSearchMasterList == null ? mClipListViewAdapter.getAllItems() : mSearchMasterList;
            JSONArray filteredClipList = new JSONArray();
            for (int clipIndex = 0; clipIndex < mSearchMasterList.length(); clipIndex++) {
                try {
                    JSONObject clip = mSearchMasterList.getJSONObject(clipIndex);
                    String clipTitle = General.getText(clip, "clip-title").trim().toLowerCase();
                    String clipSubtitle = General.getText(clip, "clip-subtitle").trim().toLowerCase();
                    String clipRadioStation = General.getText(clip, "radio-station").trim().toLowerCase();

                    // A clip matches if the lowercase criteria appears anywhere in its title,
                    // subtitle or radio station, so "jazz" matches the title "Late Jazz Hour".
                    if (clipTitle.contains(searchCriteria) || clipSubtitle.contains(searchCriteria) || clipRadioStation.contains(searchCriteria)) {
                        filteredClipList.put(clip);
                    }
                } catch (JSONException e) {
                    try {
                        General.Log.w(e.getMessage());
                    } catch (Exception e1) {
                    }
                }
            }

            clear();
            // Passing cached=true sets "viewed" on each matching clip object, and these objects
            // are shared with the snapshot.
            append(filteredClipList, true);
            mClipListViewAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void prependClips(JSONArray cliplist) {
        try {
            General.Log.v();
        } catch (Exception e) {
        }
        // Each clip is inserted at position 0 in turn, so the batch ends up reversed: [A,B,C]
        // shows as C, B, A at the top.
        prependReverse(cliplist, false);
    }

    @Override
    public void viewClip(String clipListID, String quizSectionID, String quizQuestionID) {
        try {
            General.Log.v();
        } catch (Exception e) {
        }
        // Rows are scanned in order and the first clip whose clip-id matches is opened. If no clip
        // matches, nothing opens.
        mSearchInitialized = false;
        for (int i = 0; i < mClipListViewAdapter.getCount(); i++) {
            JSONObject clip = (JSONObject) mClipListViewAdapter.getItem(i);
            if (General.getText(clip, "clip-id").equals(clipListID)) {
                try {  
                    onClipClicked(null, i, quizSectionID, quizQuestionID, true);
                } catch (Exception e) {
                }
                break;
            }
        }
    }

    @Override
    public void webviewScrolledVerticle(boolean isScrolledToTop) {
        // Nothing to do here.
    }

    @Override
    public void onSessionExpired() {
        // Nothing to do here.
    }

    @Override
    public void onException(Exception e) {
        // Nothing to do here.
    }

    @Override
    public boolean isEmpty() {
        return mClipListViewAdapter.isLogicallyEmpty();
    }

    private void add(JSONObject clip) {
        try {
            General.Log.v();
        } catch (Exception e) {
        }
        mClipListViewAdapter.add(clip);

        // A row is only refreshed here for an empty JSON object. Bulk callers notify once after
        // their loop.
        if (clip.length() == 0) {
            notifyDataSetChanged();
        }
    }

    private void insert(JSONObject clip, int position) {
        try {
            General.Log.v();
        } catch (Exception e) {
        }
        mClipListViewAdapter.insert(clip, position);

        if (clip.length() == 0) {
            notifyDataSetChanged();
        }
    }

    private void append(JSONArray cliplist, boolean cached) {
        try {
            General.Log.v();
        } catch (Exception e) {
        }
        try {
            for (int i = 0; i < cliplist.length(); i++) {
                JSONObject clip = (JSONObject) cliplist.getJSONObject(i);
                if (cached) {
                    // Cached clips are marked viewed by changing the JSON objects themselves. If
                    // an exception stops the loop, the rows added so far stay, and an exception
                    // dialog is shown.
                    clip.put("viewed", true);
                }
                add(clip);
            }
            notifyDataSetChanged();
        } catch (Exception e) {
            getMainActivity().onExceptionDialog(e);
        }
    }

    private void prependReverse(JSONArray cliplist, boolean cached) {
        try {
            General.Log.v();
        } catch (Exception e) {
        }
        try {
            for (int i = 0; i < cliplist.length(); i++) {
                JSONObject clip = (JSONObject) cliplist.getJSONObject(i);
                if (cached) {
                    clip.put("viewed", true);
                }
                // Inserting each clip at index 0 reverses the order of the batch.
                insert(clip, 0);
            }
            notifyDataSetChanged();
        } catch (Exception e) {
            getMainActivity().onExceptionDialog(e);
        }
    }

    private void deletefromLocalList(String cliplistID) {
        try {
            General.Log.v(cliplistID);
        } catch (Exception e) {
        }
        // Only the first row with a matching clip-id is removed.
        for (int i = 0; i < mClipListViewAdapter.getCount(); i++) {
            JSONObject clip = (JSONObject) mClipListViewAdapter.getItem(i);
            if (General.getText(clip, "clip-id").equals(cliplistID)) {
                mClipListViewAdapter.remove(clip);
                break;
            }
        }
        notifyDataSetChanged();
        
        // During a search, the snapshot is rebuilt without this id and its index is recorded:
        // deleting B from [A,B,C] leaves [A,C] with position 1. Only the last match's index is
        // kept.
        if (mCurrentSearchCrieria != null && mSearchMasterList != null) {
            JSONArray filteredClipList = new JSONArray();
            for (int clipIndex = 0; clipIndex < mSearchMasterList.length(); clipIndex++) {
                try {
                    JSONObject clip = mSearchMasterList.getJSONObject(clipIndex);
                    if (General.getText(clip, "clip-id").equals(cliplistID)) {
                        // Only the last deleted position is tracked.
                        mSearchDeletePosition = clipIndex;
                    } else {
                        filteredClipList.put(clip);
                    }
                } catch (Exception e) {
                    try {
                        General.Log.w(e.getMessage());
                    } catch (Exception e1) {
                    }
                }
            }

            mSearchMasterList = filteredClipList;
        }
    }

    private void clear() {
        try {
            General.Log.v();
        } catch (Exception e) {
        }
        mClipListViewAdapter.clear();
        notifyDataSetChanged();
    }

    private void notifyDataSetChanged() {
        try {
            General.Log.v();
        } catch (Exception e) {
        }
        mClipListViewAdapter.notifyDataSetChanged();
    }

    @Override
    @SuppressLint("DefaultLocale")
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // lastVisibleItemIndex is one past the last visible row. With first 10 and 5 visible, it
        // is 15, and a total of 15 means the end (the footer) is on screen.
        int lastVisibleItemIndex = firstVisibleItem + visibleItemCount;
        try {
            General.Log.v(String.format("First Visible: %d Last Visible: %d Visible: %d Total: %d", firstVisibleItem, lastVisibleItemIndex, visibleItemCount, totalItemCount));
        } catch (Exception e) {
        }
        if (mSavedLastVisibleIndex != -1) {
            
            // Fetch the next page once the end of the list becomes visible.
            if (LocalModel.isNetworkAvailable() && visibleItemCount > 0 && lastVisibleItemIndex == totalItemCount && !mClipListViewAdapter.isLogicallyEmpty() && lastVisibleItemIndex != mSavedLastVisibleIndex) {
                fetchClipsNextPage(false);
                // The spinner is shown only when the list is longer than the screen.
                if (totalItemCount > visibleItemCount) {
                    enableProgressBar();
                }
            }
            // Stored on every callback in paging mode, including ones that fetch nothing.
            mSavedLastVisibleIndex = lastVisibleItemIndex;
        } else {
            
            // End of the list reached while offline.
            if (visibleItemCount > 0 && lastVisibleItemIndex == totalItemCount && !LocalModel.isNetworkAvailable()) {
                // The dialog only appears while this fragment is enabled.
                if (mEnabled) {
                    getMainActivity().onGeneralConnectionErrorDialog();
                }
            }
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

    private void enableProgressBar() {
        try {
            General.Log.v();
        } catch (Exception e) {
        }
        mClipListProgressBar.setVisibility(ProgressBar.VISIBLE);
    }

    private void disableProgressBar() {
        try {
            General.Log.v();
        } catch (Exception e) {
        }
        mClipListProgressBar.setVisibility(ProgressBar.INVISIBLE);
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
        super.configureActionBar();
        try {
            General.Log.v();
        } catch (Exception e) {
        }
        // Show home, title and custom view.
        int displayFlags = 22;
            
        getActionbar().setDisplayOptions(displayFlags);
        // The white background is read as a color string resource and parsed.
        getActionbar().setBackgroundDrawable(new ColorDrawable(Color.parseColor(getMainActivity().getResources().getString(R.color.color_white))));
        getActionbar().setCustomView(R.layout.clip_list_action_bar);

        View subTitleView = getActionbar().getCustomView().findViewById(R.id.sub_title);

        mTitle = (TextView)getActionbar().getCustomView().findViewById(R.id.title);
        mTitle.setTypeface(LocalModel.getTypeface());
        
        mSubtitle = (TextView)getActionbar().getCustomView().findViewById(R.id.sub_title_text);
        mSubtitle.setTypeface(LocalModel.getTypeface());
        // The ellipsize="marquee" XML attribute must be set before calling
        // View.setSelected(true) since setSelected() is a toggle after that point.
        mSubtitle.setSelected(true);

        TextView searchIcon = (TextView)getActionbar().getCustomView().findViewById(R.id.search_icon);
        searchIcon.setTypeface(LocalModel.getClipAppTypeface());
        searchIcon.setText(getResources().getString(R.string.icon_search));
        searchIcon.setTextSize(12.0F);

        mSubtitle.setText("");
        // The subtitle is cleared and its container hidden, so only the title and search icon
        // remain.
        subTitleView.setVisibility(View.GONE);

        // Of these actions, only search is enabled for the clip list.
        getMainActivity().setSearchActionEnabled(true);
        getMainActivity().setClipListActionEnabled(false);
        getMainActivity().setOpenExternalActionEnabled(false);
        getMainActivity().setUpActionEnabled(false);
        getMainActivity().setOutputRadioToHeadphonesActionEnabled(false);
        getMainActivity().setOutputRadioToSpeakerActionEnabled(false);
            
        new Handler().postDelayed(new Runnable() {
            public void run() {
                // The action bar is shown 500 ms after it has been configured.
                getActionbar().show();
            }
        }, 500L);
    }
    
    @Override
    protected void configureNavigationMenu() {
        try {
            General.Log.v();
        } catch (Exception e) {
        }
        ArrayList<MenuDrawerItem> menuItems = new ArrayList<MenuDrawerItem>();
        // The navigation menu is given an empty item list.
        getMainActivity().configureNavigationMenu(menuItems, true);
    }
}
