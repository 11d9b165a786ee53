/*
 * Shows one clip's detail page in the inherited web view, with a horizontal thumbnail gallery of
 * clips along the bottom that picks which clip is shown. Clips arrive from the fragment arguments
 * or from SummaryModelAdapter through onSummary. They pass through processClipList and append or
 * prependReverse, and each becomes a cell from cliplistItemAsGridCell. Taps, flings and drags on
 * the gallery all end in onClipClicked, which loads the clip's URL or a javascript call and then
 * re-centres the gallery through galleryScrollTo. mClipList and the gallery's children are kept in
 * step around three blank filler cells at each end, so the child index is always the clip index
 * plus three, and mSavedLastGalleryIndex holds the child index of the selected cell. onCreateView
 * must look up the controls before the touch handling is wired, and onViewCreated enables the
 * fragment before loading its payload.
 */
package com.miravo.clip.library.fragment;

import android.app.ActionBar;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.miravo.clip.library.Ifragment.IClipDetailFragment;
import com.miravo.clip.library.R;
import com.miravo.clip.library.activity.MainActivity;
import com.miravo.clip.library.view.BusyView;
import com.miravo.clip.library.view.ClipCell;
import com.miravo.clip.library.view.MenuDrawerItem;
import com.miravo.library.Iadapter.ISummaryModelCallback;
import com.miravo.library.LocalModel;
import com.miravo.library.adapter.SummaryModelAdapter;
import com.miravo.library.utility.General;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The three interfaces are why the callbacks further down are public overrides: summary results,
 * the ends of slide animations, and host requests such as viewSharedClip and automaticallyExit.
 */
public class ClipDetailWebFragment extends BaseWebViewFragment implements IClipDetailFragment, ISummaryModelCallback, General.ISlideViewCallback {

    /**
     * Root view returned by the base class; controls are looked up inside it, and it is hidden
     * after an automatic exit.
     */
    private View mDetailFragmentView;
    /**
     * Set only by automaticallyExit and not reset anywhere here. While set, onEnable presses back
     * instead of configuring the screen, and onDisable hides the root view.
     */
    private boolean mAutomaticallyExit;
    /**** Slide View Clip List Gallery Features Start ****/
    private static final int GALLERY_PADDING_OFFSET = 3;
    /**
     * Gallery container that slides up and down. Its bottom margin is changed in the slide
     * callbacks, and it is hidden entirely for shared clips.
     */
    private View mClipListGalleryView;
    private HorizontalScrollView mScrollGallery;
    /**
     * Children are laid out as three filler cells, then one cell per clip in mClipList order, then
     * three filler cells, so clip i sits at child i + 3.
     */
    private ViewGroup mClipListGallery;
    /**
     * Pointer glyph whose tag records its slide state: 1 after sliding up, 0 after sliding down,
     * null before the first slide.
     */
    private TextView mGalleryPointer;
    /**
     * Non-null only while a delayed selection is pending; the touch and click handlers set it to
     * null to cancel, and the posted runnable acts only while it is non-null.
     */
    private Handler mScrollGalleryHandler = null;
    /**
     * Page index under the gallery centre, rounded to the nearest page. A fling moves it by one
     * page, and the result is used to scroll by whole gallery widths.
     */
    private int mActiveGalleryPage = 0;
    /**
     * Child index, not clip index, of the selected cell, or -1 when nothing is selected.
     * onClipClicked compares against it to tell a new selection from a repeat tap.
     */
    private int mSavedLastGalleryIndex = -1;
    /**
     * clip-id values already in the gallery; clear() sets it to null and notDuplicateID recreates
     * it on the next add.
     */
    private Set<String> mGalleryIDs = null;
    private GestureDetector mGalleryGestureDetector;
    /**
     * Set by viewMaterializedClips and never cleared here. Once set, later summary results are
     * added without re-centring the gallery on the saved selection.
     */
    private boolean mViewMaterializedClipsRequest = false;
    /**
     * Clip objects in gallery order, parallel to the non-filler cells.
     */
    ArrayList<JSONObject> mClipList;
    /**** Slide View Clip List Gallery Features End ****/
    /**** Fill Clip List Gallery Features Start ****/
    private SummaryModelAdapter mSummaryModelAdapter = null;
    /**** Fill Clip List Gallery Features End ****/

    public static ClipDetailWebFragment create(final Bundle context) {
        try {
            // Logging is wrapped throughout so a failing logger can never interrupt the
            // surrounding work.
            General.Log.v();
        } catch (Exception ignored) {
        }
        // Factory: the bundle becomes the fragment arguments that loadPayload() later reads for
        // "list" and "position".
        final ClipDetailWebFragment Fragment = new ClipDetailWebFragment();
        Fragment.setArguments(context);
        return Fragment;
    }

    /**** Fragment Workflow States Start ****/
    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        try {
            General.Log.v();
        } catch (Exception ignored) {
        }
        // The base class builds the root view. Controls must be looked up first, because
        // initializeState attaches listeners to mScrollGallery.
        mDetailFragmentView = super.onCreateView(inflater, container, savedInstanceState);
        initializeControls();
        initializeState();
        return mDetailFragmentView;
    }

    /**
     * Supplies the clip_detail_fragment layout to the base class.
     */
    @Override
    protected int onOverrideLayoutResource() {
        try {
            General.Log.v();
        } catch (Exception ignored) {
        }
        return R.layout.clip_detail_fragment;
    }

    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        try {
            General.Log.v();
        } catch (Exception ignored) {
        }
        // Enabling first configures the action bar and menu before any clip is loaded into the web
        // view.
        onEnable();
        // Reads the arguments bundle given to create().
        loadPayload();
    }

    /**
     * Called when the fragment becomes active. An earlier automatic exit turns this into a back
     * press.
     */
    @Override
    public void onEnable() {
        try {
            General.Log.v();
        } catch (Exception ignored) {
        }
        if (mAutomaticallyExit) {
            getMainActivity().onBackPressed();
        } else {
            hideAudioPlayerBar();
            configureActionBar();
            configureNavigationMenu();
        }
	    /**** Preference Logic Start *****/
        startMonitoringAppPreferences();
	    /**** Preference Logic End *****/
    }

    @Override
    public void onDisable() {
        try {
            General.Log.v();
        } catch (Exception ignored) {
        }
        // The view is hidden 2.5 s later rather than at once, so it stays on screen while the exit
        // proceeds.
        if (mAutomaticallyExit) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    mDetailFragmentView.setVisibility(View.GONE);
                }
            }, 2500);
        }
	    /**** Preference Logic Start *****/
        stopMonitoringAppPreferences();
	    /**** Preference Logic End *****/
    }
    /**** Fragment Workflow States End ****/

    @Override
    public void loadPayload(final Bundle args) {
        try {
            General.Log.v();
        } catch (Exception ignored) {
        }
        // Starts from an empty gallery, list and selection, whichever path fills it afterwards.
        clear();
        if (args != null) {
            try {
                // "list" holds a JSON array of clips as text; a parse failure is logged and falls
                // through to a network refresh.
                final String list = args.getString("list");
                if (list != null) {
                    JSONArray clipList = new JSONArray(list);
                    if (clipList != null) {
                        processClipList(clipList, false);
                        // "position" is a clip index in text form. When it is present, that clip
                        // is selected and the method returns without fetching clips from the
                        // network.
                        String position = args.getString("position");
                        if (position != null) {
                            // scrolledTo is true, so selecting a clip that is already selected
                            // only re-centres the gallery and never triggers an exit.
                            onClipClicked(null, Integer.valueOf(position), true);
                            return;
                        }
                    }
                }
            } catch (JSONException e) {
                try {
                    General.Log.w(e.getMessage());
                } catch (Exception ignored) {
                }
            }
        }
        // Reached when there is no bundle, no list, a parse failure, or no position.
        refreshClips();
    }
    private void loadPayload() {
        try {
            General.Log.v();
        } catch (Exception ignored) {
        }
        loadPayload(getArguments());
    }

    /**** Main View Control Initialization Start ****/
    private void initializeControls() {
        try {
            General.Log.v();
        } catch (Exception ignored) {
        }
        initializeClipListGallery();
    }

    /**
     * Looks up the gallery parts and shows the pointer as an icon glyph drawn in the app's icon
     * typeface.
     */
    private void initializeClipListGallery() {
        try {
            General.Log.v();
        } catch (Exception ignored) {
        }
        /**** Fill Clip List Gallery Slide View Up/Down Support Start ****/
        mClipListGalleryView = mDetailFragmentView.findViewById(R.id.clip_list_gallery);
        mScrollGallery = (HorizontalScrollView) mClipListGalleryView.findViewById(R.id.gallery_scroll);
        mClipListGallery = (ViewGroup) mClipListGalleryView.findViewById(R.id.gallery);
        mGalleryPointer = (TextView) mClipListGalleryView.findViewById(R.id.pointer);
        mGalleryPointer.setTypeface(LocalModel.getClipAppTypeface());
        mGalleryPointer.setText(getResources().getString(R.string.icon_browse_pointer));
        /**** Fill Clip List Gallery Slide View Up/Down Support End ****/
    }
    /**** Main View Control Initialization End ****/

    /**** Main View State Initialization Start ****/
    private void initializeState() {
        try {
            General.Log.v();
        } catch (Exception ignored) {
        }
        initializeClipListGalleryState();
    }

    /**
     * Drags and flings on the gallery end in a delayed selection of whichever cell lies under the
     * centre.
     */
    private void initializeClipListGalleryState() {
        try {
            General.Log.v();
        } catch (Exception ignored) {
        }
        // Each touch event first cancels any pending selection, so only the last gesture decides
        // which clip is selected.
        mScrollGallery.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                try {
                    General.Log.v(String.valueOf(event.getAction()));
                } catch (Exception ignored) {
                }
                if (mScrollGalleryHandler != null) {
                    mScrollGalleryHandler.removeMessages(0);
                    mScrollGalleryHandler = null;
                }
                // A recognised fling is consumed here and selected after 1500 ms, which leaves
                // time for the smooth scroll it started to settle.
                if (mGalleryGestureDetector.onTouchEvent(event)) {
                    pendingGallarySelectionMade(1500);
                    return true;
                }
                // When the finger lifts or the gesture is cancelled, the nearest page is recorded
                // and the cell under the centre is chosen after 750 ms.
                if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                    // Rounds to the nearest page. Example: scrollX 1400 and width 1000 give (1400
                    // + 500) / 1000 = 1.
                    mActiveGalleryPage = (v.getScrollX() + (v.getMeasuredWidth() / 2)) / v.getMeasuredWidth();
                    pendingGallarySelectionMade(750);
                    return true;
                } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
                    // The pointer slides up only on the first move while it is down; tag 1 stops
                    // the animation from repeating on later move events.
                    if (mGalleryPointer.getTag() == null || (Integer) mGalleryPointer.getTag() == 0) {
                        /*** Auto slide up pointer on scroll ****/
                        mGalleryPointer.setTag(1);
                        General.slideViewUp(null, mGalleryPointer, 500, 6.0F, true);
                        return true;
                    }
                }
                return false;
            }
        });
        // Created after the listener is registered. This is enough because the listener only reads
        // it when a touch event arrives.
        mGalleryGestureDetector = new GestureDetector(new ScrollGalleryGestureDetector());
    }
    /**
     * Handles flings only. A fling steps mActiveGalleryPage by one and scrolls by whole gallery
     * widths.
     */
    class ScrollGalleryGestureDetector extends GestureDetector.SimpleOnGestureListener {
        /**
         * Thresholds are in pixels and pixels per second. A fling needs more than 5 px of travel
         * and a horizontal speed above 300.
         */
        private static final int SWIPE_MIN_DISTANCE = 5;
        private static final int SWIPE_THRESHOLD_VELOCITY = 300;

        @Override
        public boolean onFling(final MotionEvent event1, final MotionEvent event2, final float velocityX, final float velocityY) {
            try {
                // event1 is the down event and event2 the up event. A finger moving left means the
                // next page.
                if (event1.getX() - event2.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
                    // Capped at one less than the child count (filler cells included); at the cap
                    // it stays put.
                    mActiveGalleryPage = (mActiveGalleryPage < mClipListGallery.getChildCount() - 1) ? mActiveGalleryPage + 1 : mClipListGallery.getChildCount() - 1 ;
                    mScrollGallery.smoothScrollTo(mActiveGalleryPage * mScrollGallery.getMeasuredWidth(), 0);
                    return true;
                } else if (event2.getX() - event1.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
                    mActiveGalleryPage = (mActiveGalleryPage > 0) ? mActiveGalleryPage - 1 : 0 ;
                    mScrollGallery.smoothScrollTo(mActiveGalleryPage * mScrollGallery.getMeasuredWidth(), 0);
                    return true;
                }
            } catch (Exception ignored) {
                return false;
            }
            return false;
        }
    }

    /**** Fill Clip List Gallery Select From Touch|Scroll Position Start ****/
    private void pendingGallarySelectionMade(long delay) {
        try {
            General.Log.v();
        } catch (Exception ignored) {
        }
        // The handler is kept in a field so that touches and taps can cancel the pending selection
        // by setting the field to null.
        mScrollGalleryHandler = new Handler();
        mScrollGalleryHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    General.Log.v();
                } catch (Exception ignored) {
                }
                if (mScrollGalleryHandler != null) {
                    mScrollGalleryHandler.removeMessages(0);
                    mScrollGalleryHandler = null;
                    int thumbRightX = 0;

                    // Example: scrollX 200 and width 1000 give a centre of 700, which falls inside
                    // a cell spanning 600 to 800.
                    int scrollCenterX = mScrollGallery.getScrollX() + (mScrollGallery.getWidth() / 2);
                    // Starts after the leading fillers. Trailing filler cells can still match;
                    // that gives a clip index past the list.
                    for (int i = GALLERY_PADDING_OFFSET; i < mClipListGallery.getChildCount(); i++) {
                        RelativeLayout relativeLayout = (RelativeLayout) mClipListGallery.getChildAt(i);
                        int cellLeftX = relativeLayout.getLeft();
                        thumbRightX = relativeLayout.getRight();
                        if (scrollCenterX >= cellLeftX && scrollCenterX <= thumbRightX) {
                            // Converts the child index back to a clip index. scrolledTo is true,
                            // so landing on the current selection just re-centres it.
                            onClipClicked(null, i - GALLERY_PADDING_OFFSET, true);
                            break;
                        }
                    }
                }
            }
        }, delay);
    }
    /**** Fill Clip List Gallery Select From Touch|Scroll Position End ****/

    /**** Help function to build URLs for detail view navigation Start ****/
    private String initializeDetailURL(String url, String nav, String clipIndex) {
        try {
            General.Log.v();
        } catch (Exception ignored) {
        }

		// Example: nav "CLIP LIST" and index "4" give ?section=CLIP+LIST&position=4 followed by
		// the encoded app key and device id. URLEncoder turns the space into "+".
		try {
			url = String.format("%s?section=%s&position=%s&app_key=%s&device_id=%s&" +
                    "api_version=3.6", url, URLEncoder.encode(nav, "UTF-8"), clipIndex, URLEncoder.encode(LocalModel.getAppKey(), "UTF-8"), URLEncoder.encode(LocalModel.getDeviceId_2(), "UTF-8"));
            // On any exception the unchanged url or the unauthenticated formatted one is returned,
            // depending on which step failed.
            url = MainActivity.authenticateURL(url);
        } catch (Exception ex) {
            try {
                General.Log.w(ex.getMessage());
            } catch (Exception ignored) {}
        }
        return url;
    }
    /**** Help function to build URLs for detail view navigation End ****/

    /**** Clip Cell Clicked Converted To Detail View Page Snap Start ****/
    private void onClipClicked(final ClipCell selected, final int selectedIndex, final boolean scrolledTo) {
        try {
            General.Log.v();
        } catch (Exception ignored) {
        }
        onClipClicked(selected, selectedIndex, null, null, scrolledTo);
    }
    /**
     * nav and clipIndex, when both are given, replace the default section and position in the
     * detail URL. Only viewClip passes them.
     */
    private void onClipClicked(final ClipCell selected, final int selectedIndex, String nav, String clipIndex, final boolean scrolledTo) {
        try {
            General.Log.v();
        } catch (Exception ignored) {
        }
        // Any PIN screen in progress is unregistered before the clip changes.
        if (getMainActivity().isPINStarted())
            getMainActivity().unRegisterPINFragment();
        // Compares child indexes. Example: clip 2 is child 5, so a saved index of 5 means the same
        // clip was chosen again.
        if ((selectedIndex + GALLERY_PADDING_OFFSET) != mSavedLastGalleryIndex) {
            // Web history is cleared only in URL mode; in container mode the page stays and
            // receives a javascript call.
            if (!LocalModel.webContainerEnabled()) {
                clearHistory();
            }
            // The new index is saved inside the posted runnable, not here.
            galleryScrollTo(selectedIndex + GALLERY_PADDING_OFFSET);
            final JSONObject clip = mClipList.get(selectedIndex);
            if (!LocalModel.webContainerEnabled()) {
                String url;
                if (nav != null && clipIndex != null) {
                    url = initializeDetailURL(General.getText(clip, "clip-detail-url"),nav,clipIndex);
                } else {
                    // Default section "CLIP LIST" with a one-based position: clip index 0 is sent
                    // as "1".
                    url = initializeDetailURL(General.getText(clip, "clip-detail-url"),"Clip List".toUpperCase(),String.valueOf((selectedIndex + 1)));
                }
                load(url, clip);
            } else {
                load(clip);
            }
        } else if (scrolledTo) {
            // Repeat selection from scrolling only re-centres the gallery.
            galleryScrollTo(selectedIndex + GALLERY_PADDING_OFFSET);
        } else {
            // A second tap on the selected cell leaves this screen for the clip fragment.
            automaticallyExit();
            getMainActivity().displayClipFragment();
        }
        // Runs for all three branches. The pointer slides down whenever it is up or has never
        // moved, and tag 0 prevents a repeat.
        if (mGalleryPointer.getTag() == null || (Integer) mGalleryPointer.getTag() == 1) { /*** Auto slide down pointer on click on gallery ****/
            mGalleryPointer.setTag(0);
            General.slideViewDown(null, mGalleryPointer, 250, 6.0F, false);
        }
    }
    /**** Clip Cell Clicked Converted To Detail View Page Snap End ****/

    /**** Fill Clip List Gallery Adjust Background & Scroll Position Start ****/
    private void galleryScrollTo(final int selectedIndex) {
        // Posting the work means cell positions are read after the current call returns, not while
        // cells may still be being added.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    General.Log.v();
                } catch (Exception ignored) {
                }
                // The new selection is saved when the runnable runs, so a compare made in
                // onClipClicked before then still sees the old value.
                mSavedLastGalleryIndex = selectedIndex;
                int scrollX = 0;
                for (int i = GALLERY_PADDING_OFFSET; i < mClipListGallery.getChildCount(); i++) {
                    RelativeLayout relativeLayout = (RelativeLayout) mClipListGallery.getChildAt(i);
                    // The selected cell's images lose their inset padding and its new banner is
                    // hidden; every other cell gets inset padding.
                    if (i == selectedIndex) {
                        ImageView thumb = (ImageView) relativeLayout.getChildAt(0);
                        thumb.setPadding(0, 0, 0, 0);
                        ImageView song  = (ImageView) relativeLayout.getChildAt(1);
                        // The null checks skip children that a cell does not have.
                        if (song != null) {
                            song.setPadding(0, 0, 0, 0);
                        }
                        ImageView viewed  = (ImageView) relativeLayout.getChildAt(2);
                        if (viewed != null) {
                            viewed.setPadding(0, 0, 0, 0);
                            viewed.setVisibility(View.INVISIBLE);
                        }
                        // Centres the cell. Example: left 600, gallery width 1000 and cell width
                        // 200 give 600 - (800 / 2) = 200.
                        scrollX = relativeLayout.getLeft() - ((mScrollGallery.getWidth() - relativeLayout.getWidth()) / 2);
                    } else {
                        ImageView thumb = (ImageView) relativeLayout.getChildAt(0);
                        thumb.setPadding(0, 10, 0, 10);
                        ImageView song  = (ImageView) relativeLayout.getChildAt(1);
                        if (song != null) {
                            song.setPadding(5, 5, 5, 5);
                        }
                        ImageView viewed  = (ImageView) relativeLayout.getChildAt(2);
                        if (viewed != null) {
                            viewed.setPadding(10, 10, 0, 0);
                        }
                    }
                }
                // If no cell matched, for example with index -1, scrollX stays 0 and the gallery
                // scrolls back to its start.
                mScrollGallery.smoothScrollTo(scrollX, 0);
            }
        }, 10);
    }
    /**** Fill Clip List Gallery Adjust Background & Scroll Position End ****/

    /**** Fill Clip List Gallery Summary Query Request Start ****/
    @Override
    public void refreshClips() {
        try {
            General.Log.v();
        } catch (Exception ignored) {
        }
        // The adapter is created once and reused; results come back through onSummary.
        mSummaryModelAdapter = (mSummaryModelAdapter == null) ? new SummaryModelAdapter(this) : mSummaryModelAdapter;
        // Always asks for the first page, offset "0", so repeated refreshes re-send the same clips
        // and notDuplicateID drops them.
        mSummaryModelAdapter.fetchClips(MainActivity.resolveMAMSAppContentHost(getMainActivity().getResources().getString(R.string.mobileClipsNextPageQuery)), String.valueOf(0), false);
    }
    /**** Fill Clip List Gallery Summary Query Request End ****/

    /**** Custom Load HTML Procedure and Setup Bridge Content With Javascript Methods Start ****/
    private void load(final String url, final JSONObject clip) {
        try {
            General.Log.v();
        } catch (Exception ignored) {
        }
        // A blank page shows no loading message; any other URL shows the loading text.
        if (url.equals("about:blank")) {
            super.setProgressMessage("");
        } else {
            super.setProgressMessage(getResources().getString(R.string.loading_your_clip));
        }
        super.setClip(clip);
        super.setInitialURL(url);
    }
    /**
     * Container mode: the clip JSON is passed inline to a javascript loader instead of navigating
     * to a URL.
     */
    private void load(final JSONObject clip) {
        try {
            General.Log.v();
        } catch (Exception ignored) {
        }
        // A "guest" token is treated as no token. String.format then writes it as the text null
        // inside the quotes.
        String AuthenticationToken = LocalModel.getSharedPreference("authentication_token", null);
        if (AuthenticationToken != null && AuthenticationToken.equals("guest")) {
            AuthenticationToken = null;
        }
        final String javascript = String.format("javascript:Clip.html5.loadClip(%s, '%s', '%s', '%s', '%s');", clip.toString(), LocalModel.getAppKey(), LocalModel.getDeviceId_2(), AuthenticationToken, "3.6");
        super.setClip(clip);
        super.registerClip();
        super.setJavascript(javascript);
    }
    /**
     * Loads a clip known only by its share code. No clip object is set, and the busy view is
     * hidden after 1.5 s.
     */
    private void loadShared(final JSONObject sharedClip) {
        try {
            General.Log.v();
        } catch (Exception ignored) {
        }
        String AuthenticationToken = LocalModel.getSharedPreference("authentication_token", null);
        if (AuthenticationToken != null && AuthenticationToken.equals("guest")) {
            AuthenticationToken = null;
        }
        final String javascript = String.format("javascript:Clip.html5.loadClip(%s, '%s', '%s', '%s', '%s');", sharedClip.toString(), LocalModel.getAppKey(), LocalModel.getDeviceId_2(), AuthenticationToken, "3.6");
        super.setClip(null);
        super.setJavascript(javascript);
        new Handler().postDelayed(new Runnable() {

            @Override
            public void run() {
                BusyView.Hide();
            }
        }, 1500);
    }
    /**** Custom Load HTML Procedure and Setup Bridge Content With Javascript Methods End ****/

    /**** Custom Stop Webview's Resources and Javascript With Forced Fragment Exit Flag Start ****/
    @Override
    public void automaticallyExit() {
        try {
            General.Log.v();
        } catch (Exception ignored) {
        }
        // The flag takes effect on the next onEnable and onDisable calls.
        mAutomaticallyExit = true;
        // Container mode clears the loaded clip in the page; URL mode clears the web history
        // instead.
        if (LocalModel.webContainerEnabled()) {
            super.setJavascript("javascript:Clip.html5.clearClip();");
        } else {
            clearHistory();
        }
    }
    /**** Custom Stop Webview's Resources and Javascript With Forced Fragment Exit Flag End ****/

    @Override
    public boolean clearHistory() {
        try {
            General.Log.v();
        } catch (Exception ignored) {
        }
        return super.clearHistory();
    }

    /**** WEBVIEW INTERFACE CallbackBridge Events Start ****/
    @Override
    public boolean onBackPressed(boolean closeWebView) {
        try {
            General.Log.v();
        } catch (Exception ignored) {
        }
        // With closeWebView, history is cleared and its result passed to the base handler.
        // Otherwise this returns the negation of goBack(), so it returns true when goBack()
        // returns false.
        return (closeWebView) ? super.onBackPressed(clearHistory()) : !goBack();
    }

    @Override
    protected void onWebviewScrolledVerticle(final boolean top) {
        try {
            General.Log.v();
        } catch (Exception ignored) {
        }
    }

    @Override
    protected void onCustomSignIn() {
        try {
            General.Log.v();
        } catch (Exception ignored) {
        }
        // Signing in clears the web history so earlier pages can't be returned to.
        clearHistory();
    }

    @Override
    protected void onCustomSignOut() {
    }

    @Override
    protected void onCustomCloseModal() {
    }

    @Override
    protected boolean onCustomRefreshClipList() {
        try {
            General.Log.v();
        } catch (Exception ignored) {
        }
        // Returns true after starting a refresh of the first page of clips.
        refreshClips();
        return true;
    }
    /**** WEBVIEW INTERFACE CallbackBridge Events End ****/

    /**** Public Interfaces To Be Implemented|Overwritten Non-Static Start ****/
    @Override
    public void onIdentify(JSONArray cliplist) {
    }

    @Override
    public void onIdentifyStations(JSONObject stationList) {
    }

    @Override
    public void onDelete(Boolean status, String response) {
    }

    @Override
    public void onCommitDelete(Boolean status) {
    }

    @Override
    public void onSummary(JSONArray cliplist, boolean fromCachedFeed) {
        try {
            General.Log.v();
        } catch (Exception ignored) {
        }
        // Cached feeds and empty or null lists are ignored; only fresh results from the web
        // service reach the gallery.
        if (!fromCachedFeed && cliplist != null && cliplist.length() > 0) {/*****WEB SERVICES CLIPS RECEIVED CALLBACK EVENT*****/
            processClipList(cliplist, fromCachedFeed);
        }
    }

    private void processClipList(JSONArray cliplist, boolean fromCachedFeed) {
        try {
            General.Log.v();
        } catch (Exception ignored) {
        }
        // Both branches append. Only a non-materialized gallery re-centres on the saved selection,
        // which after clear() is -1 and scrolls to the start.
        if (mViewMaterializedClipsRequest) {
            append(cliplist, fromCachedFeed);
        } else {
            append(cliplist, fromCachedFeed);
            galleryScrollTo(mSavedLastGalleryIndex);
        }
    }

    @Override
    public void onSessionExpired() {

    }

    @Override
    public void onException(Exception ex) {
    }
    /**** Public Interfaces To Be Implemented|Overwritten Non-Static End ****/

    /**** Fill Clip List Gallery Cell Creation Start ****/
    private View cliplistItemAsGridCell(JSONObject cliplistItem) {
        try {
            General.Log.v();
        } catch (Exception ignored) {
        }
        View view;
        // A null item makes a filler cell with a hidden thumbnail and no click handler; these pad
        // both ends so the end clips can sit in the centre.
        if (cliplistItem == null) {
            view = LayoutInflater.from(getMainActivity()).inflate(R.layout.clip_list_gallery_filler, null);
            ImageView thumb = (ImageView) view.findViewById(R.id.thumbnail);
            thumb.setVisibility(View.INVISIBLE);
        } else {
            view = LayoutInflater.from(getMainActivity()).inflate(R.layout.clip_list_gallery_cell, null);
            ImageView thumb = (ImageView) view.findViewById(R.id.thumbnail);
            ImageView song = (ImageView) view.findViewById(R.id.song_mask);
            ImageView viewed = (ImageView) view.findViewById(R.id.new_banner);
            // The thumbnail is downloaded into the image view.
            LocalModel.getSharedImageManager().download(General.getText(cliplistItem, "thumbnail-image"), -1, -1, thumb, null, null);
            // Boolean.valueOf is true only for the text "true" in any case; any other value,
            // including null, shows the new banner.
            boolean isViewed = Boolean.valueOf(General.getText(cliplistItem, "viewed", String.valueOf(true)));
            viewed.setVisibility((isViewed) ? View.INVISIBLE : View.VISIBLE);
            String clipTypeText = General.getText(cliplistItem, "clip-type-text", null);
            // The song mask shows only when clip-type-text is exactly "song".
            boolean isSong = (clipTypeText != null && clipTypeText.equals("song"));
            song.setVisibility((isSong) ? View.VISIBLE : View.INVISIBLE);
            // Tapping a cell cancels any pending scroll selection, finds the cell's child index
            // and selects it with scrolledTo false, so a second tap on the selected cell exits.
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mScrollGalleryHandler != null) {
                        mScrollGalleryHandler.removeMessages(0);
                        mScrollGalleryHandler = null;
                    }
                    // Same nearest-page rounding as in the touch handler.
                    mActiveGalleryPage = (mScrollGallery.getScrollX() + (mScrollGallery.getMeasuredWidth() / 2)) / mScrollGallery.getMeasuredWidth();
                    for (int i = GALLERY_PADDING_OFFSET; i < mClipListGallery.getChildCount(); i++) {
                        RelativeLayout relativeLayout = (RelativeLayout) mClipListGallery.getChildAt(i);
                        if (relativeLayout == v) {
                            clearHistory();
                            ImageView thumb = (ImageView) relativeLayout.getChildAt(0);
                            thumb.setPadding(0, 0, 0, 0);
                            ImageView song  = (ImageView) relativeLayout.getChildAt(1);
                            song.setPadding(0, 0, 0, 0);
                            ImageView viewed  = (ImageView) relativeLayout.getChildAt(2);
                            viewed.setPadding(0, 0, 0, 0);
                            // Child index minus the filler offset gives the clip index.
                            onClipClicked(null, i - GALLERY_PADDING_OFFSET, false);
                            return;
                        }
                    }
                }
            });
        }
        return view;
    }
    /**** Fill Clip List Gallery Cell Creation End ****/

    /**** Fill Clip List Gallery Protect Gallery From Duplicate IDS Start ****/
    private boolean notDuplicateID(final String ID) {
        try {
            General.Log.v();
        } catch (Exception ignored) {
        }
        // Creates the ID set and the clip list lazily, because clear() nulls both and add/insert
        // use the list right after this check.
        mGalleryIDs = (mGalleryIDs == null) ? new HashSet<String>() : mGalleryIDs;
        mClipList = (mClipList == null) ? new ArrayList<JSONObject>() : mClipList;
        // HashSet.add returns false for an ID already present, which is how duplicates are
        // rejected.
        return mGalleryIDs.add(ID);
    }
    /**** Fill Clip List Gallery Protect Gallery From Duplicate IDS End ****/

    /**** View Materialized Clip List Menu Action Event Start ****/
    private void viewClip(String clipID, String nav, String clipIndex) {
        try {
            General.Log.v();
        } catch (Exception ignored) {
        }
        // Linear search; only the first clip with a matching clip-id is selected, and exceptions
        // from the selection are swallowed.
        for (int i = 0; i < mClipList.size(); i++) {
            if (General.getText(mClipList.get(i), "clip-id").equals(clipID)) {
                try {
                    onClipClicked(null, i, nav, clipIndex, true);
                } catch (Exception ignored) {
                }
                break;
            }
        }
    }
    /**
     * Places the given clips at the front of the gallery, then selects clipID with the given
     * section and position.
     */
    @Override
    public void viewMaterializedClips(JSONArray clipList, String clipID, String nav, String clipIndex) {
        try {
            General.Log.v();
        } catch (Exception ignored) {
        }
        // Set before the prepend so later summary results no longer re-centre the gallery.
        mViewMaterializedClipsRequest = true;
        prependReverse(clipList, false);
        viewClip(clipID, nav, clipIndex);
    }
    /**** View Materialized Clip List Menu Action Event End ****/

    @Override // LOAD SHARED DETAIL CLIP WEBPAGE
    public void viewSharedClip(String shareCode) {
        try {
            General.Log.v();
        } catch (Exception ignored) {
        }
        // Shared clips have no gallery, so the strip is hidden.
        mClipListGalleryView.setVisibility(View.GONE);
        try {
            final JSONObject sharedClip = new JSONObject().put("share-code", shareCode);
            loadShared(sharedClip);
        } catch (Exception ignored) {
        }
    }

    /**** Fill Clip List Controller Routing Start ****/
    private void add(final JSONObject object) {
        try {
            General.Log.v();
        } catch (Exception ignored) {
        }
        // Rejected duplicates are only logged; the list and the cells stay unchanged.
        final String ID = General.getText(object, "clip-id");
        if (notDuplicateID(ID)) {
            mClipList.add(object);
            mClipListGallery.addView(cliplistItemAsGridCell(object));
        } else {
            try {
                General.Log.i(String.format("ignoring duplicate: %s", ID));
            } catch (Exception ignored) {
            }
        }
    }
    private void insert(final JSONObject object, int index) {
        try {
            General.Log.v();
        } catch (Exception ignored) {
        }
        final String ID = General.getText(object, "clip-id");
        if (notDuplicateID(ID)) {
            mClipList.add(index, object);
            // The filler offset keeps the new cell after the leading fillers and at the same
            // position as its clip in mClipList.
            mClipListGallery.addView(cliplistItemAsGridCell(object), index + GALLERY_PADDING_OFFSET);
            // Every existing cell shifts right by one, so the saved selection moves too. Example:
            // a saved 3 becomes 4 after an insert at 0.
            mSavedLastGalleryIndex++;
        } else {
            try {
                General.Log.i(String.format("ignoring duplicate: %s", ID));
            } catch (Exception ignored) {
            }
        }
    }
    private void clear() {
        try {
            General.Log.v();
        } catch (Exception ignored) {
        }
        mClipListGallery.removeAllViews();
        mActiveGalleryPage = 0;
        // With the ID set gone, clips seen before can be added again after a reload.
        mGalleryIDs = null;
        mSavedLastGalleryIndex = -1;
        mClipList = null;
        // Web history is cleared along with the gallery.
        clearHistory();
    }
    /**
     * Each call ends with exactly three trailing fillers. Example: empty gallery plus two clips
     * gives 3 + 2 + 3 = 8 children; appending one more removes three, adds one and adds three,
     * giving 9.
     */
    private void append(final JSONArray list, boolean fromCachedFeed) {
        try {
            General.Log.v();
        } catch (Exception ignored) {
        }
        try {
            // More than three children means fillers were already added at the end; they are
            // removed so new clips go before them.
            if (mClipListGallery.getChildCount() > 3) {
                for (int i = 0; i < GALLERY_PADDING_OFFSET; ++i)
                    mClipListGallery.removeViewAt(mClipListGallery.getChildCount() - 1);
            }
            /**** ADD OFFSET PADDING NULL CELLS TO THE BEGINNING OF THE CELL LIST TO MAKE THE FIRST CHOICE THE CENTERED CHOICE ****/
            if (mClipListGallery.getChildCount() == 0) {
                for (int i = 0; i < GALLERY_PADDING_OFFSET; ++i)
                    mClipListGallery.addView(cliplistItemAsGridCell(null));
            }

            for (int i = 0; i < list.length(); ++i) {
                JSONObject clip = list.getJSONObject(i);
                // Clips from a cached feed are marked viewed, which hides their new banner.
                if (fromCachedFeed)
                    clip.put("viewed", true);
                add(clip);
            }
            /**** APPEND OFFSET PADDING NULL CELLS TO THE END OF THE CELL LIST TO MAKE THE LAST CHOICE THE CENTERED CHOICE ****/
            for (int i = 0; i < GALLERY_PADDING_OFFSET; i++)
                mClipListGallery.addView(cliplistItemAsGridCell(null));
        } catch (Exception ex) {
            getMainActivity().onExceptionDialog(ex);
        }
    }
    /**
     * Inserts each clip at index 0, so the array order is reversed in front of the existing clips.
     * Example: [A, B, C] becomes C, B, A, followed by the old clips.
     */
    private void prependReverse(final JSONArray list, final boolean fromCachedFeed) {
        try {
            General.Log.v();
        } catch (Exception ignored) {
        }
        try {
            if (mClipListGallery.getChildCount() > 3) {
                for (int i = 0; i < GALLERY_PADDING_OFFSET; i++)
                    mClipListGallery.removeViewAt(mClipListGallery.getChildCount() - 1);
            }
            /**** ADD OFFSET PADDING NULL CELLS TO THE BEGINNING OF THE CELL LIST TO MAKE THE FIRST CHOICE THE CENTERED CHOICE ****/
            if (mClipListGallery.getChildCount() == 0) {
                for (int i = 0; i < GALLERY_PADDING_OFFSET; i++)
                    mClipListGallery.addView(cliplistItemAsGridCell(null));
            }

            for (int i = 0; i < list.length(); i++) {
                JSONObject clip = list.getJSONObject(i);
                if (fromCachedFeed)
                    clip.put("viewed", true);
                // insert() also shifts mSavedLastGalleryIndex once for each clip added.
                insert(clip, 0);
            }
            /**** APPEND OFFSET PADDING NULL CELLS TO THE END OF THE CELL LIST TO MAKE THE LAST CHOICE THE CENTERED CHOICE ****/
            for (int i = 0; i < GALLERY_PADDING_OFFSET; ++i)
                mClipListGallery.addView(cliplistItemAsGridCell(null));
        } catch (Exception ex) {
            getMainActivity().onExceptionDialog(ex);
        }
    }
    /**** Fill Clip List Controller Routing End ****/

    /**** Fill Clip List Gallery Slide View Up/Down Support Start ****/
    @Override
    public void onSlideViewUpEnd(View slideView) {
        try {
            General.Log.v();
        } catch (Exception ignored) {
        }
        slideView.clearAnimation();
        // Zero margins bring the gallery fully back on screen after the pointer slides up.
        final ViewGroup.MarginLayoutParams margins = (ViewGroup.MarginLayoutParams) mClipListGalleryView.getLayoutParams();
        margins.setMargins(0, 0, 0, 0);
        mClipListGalleryView.requestLayout();
        mClipListGalleryView.setVisibility(View.VISIBLE);
    }

    @Override
    public void onSlideViewDownEnd(View slideView) {
        try {
            General.Log.v();
        } catch (Exception ignored) {
        }
        slideView.clearAnimation();
        final ViewGroup.MarginLayoutParams margins = (ViewGroup.MarginLayoutParams) mClipListGalleryView.getLayoutParams();
        // A bottom margin of -165 px pushes the gallery below the screen edge after the pointer
        // slides down.
        margins.setMargins(0, 0, 0, -165);
        mClipListGalleryView.requestLayout();
        mClipListGalleryView.setVisibility(View.INVISIBLE);
    }
    /**** Fill Clip List Gallery Slide View Up/Down Support End ****/

    @Override
    public boolean canShowAudioPlayerBar() {
        try {
            General.Log.v();
        } catch (Exception ignored) {
        }
        // Reports true, although onEnable and configureActionBar hide the audio bar while this
        // screen is set up.
        return true;
    }

    /**** Clip List Action Bar|Menu Configuration Start ****/
    @Override
    protected void configureActionBar() {
        super.configureActionBar();
        try {
            General.Log.v();
        } catch (Exception ignored) {
        }
        // A white custom action bar with home and up shown. The subtitle is emptied and hidden,
        // and the search glyph is drawn in the icon typeface.
        getActionbar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM | ActionBar.DISPLAY_SHOW_HOME | ActionBar.DISPLAY_HOME_AS_UP);
        getActionbar().setBackgroundDrawable(new ColorDrawable(Color.parseColor(getMainActivity().getResources().getString(R.color.color_white))));
        getActionbar().setCustomView(R.layout.clip_list_action_bar);
        View subTitle = getActionbar().getCustomView().findViewById(R.id.sub_title);
        TextView title = (TextView) getActionbar().getCustomView().findViewById(R.id.title);
        title.setTypeface(LocalModel.getTypeface());
        TextView searchIcon = (TextView) getActionbar().getCustomView().findViewById(R.id.search_icon);
        searchIcon.setTypeface(LocalModel.getClipAppTypeface());
        searchIcon.setText(getResources().getString(R.string.icon_search));
        searchIcon.setTextSize(12);
        TextView subTitleText = (TextView) getActionbar().getCustomView().findViewById(R.id.sub_title_text);
        subTitleText.setTypeface(LocalModel.getTypeface());
        subTitleText.setText("");
        subTitle.setVisibility(View.GONE);
        hideAudioPlayerBar();
        // Among the activity's actions only the clip-list action is turned on here.
        getMainActivity().setSearchActionEnabled(false);
        getMainActivity().setClipListActionEnabled(true, false);
        getMainActivity().setOpenExternalActionEnabled(false);
        getMainActivity().setUpActionEnabled(false);
        getMainActivity().setOutputRadioToHeadphonesActionEnabled(false);
        getMainActivity().setOutputRadioToSpeakerActionEnabled(false);
    }

    @Override
    protected void configureNavigationMenu() {
        try {
            General.Log.v();
        } catch (Exception ignored) {
        }
        ArrayList<MenuDrawerItem> items = new ArrayList<>();
        // An empty item list gives this screen no extra navigation entries.
        getMainActivity().configureNavigationMenu(items, true);
    }
    /**** Clip List Action Bar|Menu Configuration End ****/
}
