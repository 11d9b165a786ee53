/*
 * Shows a list of artists fetched over the network, ordered with the now-playing artist first,
 * then favorites, then the rest, and lets the user open an artist's feed or change a favorite.
 * onCreateView inflates the layout and wires the list and its click listener, and onViewCreated
 * then calls onEnable, which on its first run starts the fetch through refreshArtists. The model
 * returns a JSON array string to onArtistListResult, which makes three passes of appendArtist and
 * then notifies the adapter. favoriteClicked sends PUT or DELETE requests whose results are only
 * logged. Each enable and disable reports artist-list start or stop events to the main activity
 * with the current feed station code.
 */
package com.miravo.clip.library.fragment;

import android.app.ActionBar;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.HapticFeedbackConstants;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.miravo.clip.library.R;
import com.miravo.clip.library.activity.LibraryActivity;
import com.miravo.clip.library.adapter.ArtistListViewAdapter;
import com.miravo.clip.library.utility.ArtistListStopReason;
import com.miravo.clip.library.utility.StationFeedStartSource;
import com.miravo.clip.library.view.MenuDrawerItem;
import com.miravo.library.Iadapter.IArtistFavoritesModelDeleteCallback;
import com.miravo.library.Iadapter.IArtistFavoritesModelPutCallback;
import com.miravo.library.Iadapter.IArtistListModelCallback;
import com.miravo.library.LocalModel;
import com.miravo.library.adapter.ArtistFavoritesModelDeleteAdapter;
import com.miravo.library.adapter.ArtistFavoritesModelPutAdapter;
import com.miravo.library.adapter.ArtistListModelAdapter;
import com.miravo.library.utility.General;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class ArtistListFragment extends BaseFragment implements IArtistListModelCallback, IArtistFavoritesModelPutCallback, IArtistFavoritesModelDeleteCallback {

	
	private ListView mArtistList;
	/**
	 * Starts false and becomes true after the first onEnable, so the selection reset and network
	 * fetch happen once per fragment instance while later onEnable calls only redo events, the
	 * action bar and the navigation menu.
	 */
	private boolean mAlreadyEnabled;
	private View mArtistListFragmentView;
	private TextView mTitle;
	private ProgressBar mProgress;
	
    /**
     * Created in initializeControls and shared by the list view, the click listener, appendArtist
     * and favoriteClicked, so it is null until onCreateView has run.
     */
    private ArtistListViewAdapter mArtistListViewAdapter = null;


	/**
	 * Factory that attaches the caller's bundle as the fragment arguments before returning the new
	 * instance.
	 */
	public static ArtistListFragment create(Bundle args) {
		
		try { 
    		General.Log.v(); 
    	}
    	catch (Exception ex) {};
    	
	    ArtistListFragment fragment = new ArtistListFragment();
	    fragment.setArguments(args);
		    
    	return fragment;
	}

	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		
		try { 
    		General.Log.v(); 
    	}
    	catch (Exception ex) {};
    	
		// attachToRoot is false because the returned view is attached by the fragment machinery,
		// not by this call.
		mArtistListFragmentView = inflater.inflate(R.layout.artist_list_fragment, container, false);

		// initializeControls must run first, because initializeState installs the click listener
		// on mArtistList, which is only looked up in initializeControls.
		initializeControls();
		initializeState();    

	    return mArtistListFragmentView;
	}

	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
    	
		try { 
    		General.Log.v(); 
    	}
    	catch (Exception ex) {};
		
		// onEnable runs here rather than in onCreateView so that the list view and adapter already
		// exist when it refreshes them.
		onEnable();
	}
	
	
	@Override
    public void onEnable() {
		
		try { 
    		General.Log.v(); 
    	}
    	catch (Exception ex) {};
    	
    	hideAudioPlayerBar();
    	
		// Guard for the one-time setup; the negation below only ever turns false into true,
		// because this branch is entered only while the flag is false.
		if (!mAlreadyEnabled) {
			mArtistList.clearChoices();
			notifyDataSetChanged();
			refreshArtists();
			mAlreadyEnabled = !mAlreadyEnabled;
		}
		
		// Reported on every enable, paired with the stop event sent from onDisable or from an item
		// click.
		getMainActivity().eventArtistListStart(LocalModel.getFeedStationCode());

		configureActionBar();
	    configureNavigationMenu();
    }
	

    @Override
	public void onDisable() {
    	
		try { 
    		General.Log.v(); 
    	}
    	catch (Exception ex) {};
	        	                
        // Leaving the screen reports the exit reason, whereas opening a feed from a row reports
        // the open-feed reason from the click listener.
        getMainActivity().eventArtistListStop(ArtistListStopReason.STOP_REASON_EXIT, LocalModel.getFeedStationCode());
    }
	
	
	/**************************** Private Helpers ****************************/
	private void initializeControls() {
		
		try { 
    		General.Log.v(); 
    	}
    	catch (Exception ex) {};
    	
		// Create the ArtistListViewAdapter which displays the artists and wires favorite events.
		mArtistListViewAdapter = new ArtistListViewAdapter(getMainActivity(), R.id.artistlist, ArtistListFragment.this);

		// Retrieve the UI controls.
		mProgress = (ProgressBar)mArtistListFragmentView.findViewById(R.id.progress_bar);

        TextView textView = (TextView)mArtistListFragmentView.findViewById(R.id.sub_title);
        textView.setTypeface(LocalModel.getClipAppTypeface());

		TextView emptyTextView = new TextView(getMainActivity());
		emptyTextView.setBackgroundColor(getResources().getColor(R.color.color_black_80_percent_opaque));
        mArtistList = (ListView)mArtistListFragmentView.findViewById(R.id.artistlist);

		mArtistList.setFooterDividersEnabled(false);
        mArtistList.setEmptyView(emptyTextView);
        mArtistList.setSmoothScrollbarEnabled(true);
		mArtistList.setAdapter(mArtistListViewAdapter);
		mArtistList.setVisibility(View.VISIBLE);
	}
	
	
	private void initializeState() {
		
		try { 
    		General.Log.v(); 
    	}
    	catch (Exception ex) {};
		
        // A click opens the clicked artist's feed; the row index is used directly as the adapter
        // index here.
        mArtistList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        		
        		try { 
            		General.Log.v(); 
            	}
            	catch (Exception ex) {};

            	// Vibrate on click if haptic feedback enabled.
            	try { if (view.isHapticFeedbackEnabled()) { view.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY); } } catch (Exception ex) {try { General.Log.w(ex.getMessage()); } catch (Exception ex1) {}};
                
            	// Open the feed of the clicked artist.
            	JSONObject jsArtist = (JSONObject)mArtistListViewAdapter.getItem(position);
            	// A null item, such as a position with no artist object, sends the user back
            	// instead of opening a feed.
            	if (jsArtist != null) {
        	    	// Opens the URL stored under on-click-custom-url in the artist JSON, then
        	    	// reports the list as stopped because a feed was opened.
        	    	getMainActivity().openCustomURL(StationFeedStartSource.START_SOURCE_ARTIST_BAR, General.getText(jsArtist, "on-click-custom-url"), false);
        	    	getMainActivity().eventArtistListStop(ArtistListStopReason.STOP_REASON_OPEN_FEED, LocalModel.getFeedStationCode());
            	}
            	else
            		getMainActivity().onBackPressed();
            }
		});
	}


	public void refreshArtists() {
		
		try { 
    		General.Log.v(); 
    	}
    	catch (Exception ex) {};
    	
    	// Without a network the request is never made and onArtistListException only logs, so the
    	// progress bar stays visible and the list stays empty.
    	if (LocalModel.isNetworkAvailable()) {
    		ArtistListModelAdapter adapter = new ArtistListModelAdapter(this);
    		// The query URL comes from a string resource resolved against the content host, and is
    		// sent with the current feed station code.
    		adapter.get(LibraryActivity.resolveMAMSAppContentHost(getResources().getString(R.string.mobileArtistListQuery)), LocalModel.getFeedStationCode());
    	}
    	else
    		onArtistListException(new Exception());
	}
	
	
	/**
	 * Adds the artists of one category to the adapter in array order. In now-playing mode it adds
	 * only the first item flagged now_playing and stops. In favorite mode it adds favorites that
	 * are not now playing, and otherwise it adds items with neither flag. Example: for
	 * [A{now_playing:true, favorite:true}, B{favorite:true}, C{}], the three passes add A, B, then
	 * C, and A is not repeated. A second now_playing item matches none of the three passes.
	 */
	private void appendArtist(JSONArray jsArtistList, boolean nowPlaying, boolean favorite) {
		
		if (jsArtistList != null) {
			for(int i = 0; i < jsArtistList.length(); i++) {
				// Each element has its own try, so a malformed entry is skipped and the loop
				// continues with the next one.
				try { 
					JSONObject jsArtist = jsArtistList.getJSONObject(i);

                    // The following checks are needed as during initial population some values are null.
					boolean testNowPlaying = Boolean.valueOf(General.getText(jsArtist, "now_playing", "false"));
					// Missing flags default to "false", and Boolean.valueOf yields true only for
					// the text "true", ignoring case.
					boolean testFavorite = Boolean.valueOf(General.getText(jsArtist, "favorite", "false"));

					if (nowPlaying) {
						if (testNowPlaying) {
                            mArtistListViewAdapter.add(jsArtist);
							break;
						}
					}
					else if (favorite) {
						if (!testNowPlaying && testFavorite) {
                            mArtistListViewAdapter.add(jsArtist);
						}
					}
					else {
						if (!testNowPlaying && !testFavorite) {
                            mArtistListViewAdapter.add(jsArtist);
						};
					}
				}
				catch (Exception ex) {
                }
			}
		}
	}

	
	@Override
	public void onArtistListResult(String jArtistList) {
		
		try { 
    		General.Log.v(); 
    	}
    	catch (Exception ex) {};

    	// Hidden for every result, including null.
    	mProgress.setVisibility(View.INVISIBLE);

    	// Results are added to whatever the adapter already holds; nothing clears it first. A null
    	// string leaves the list unchanged, and a parse failure is swallowed.
    	if (jArtistList != null) {
    		try {
        		// Extract the list of artists from the JSON string. 
	        	JSONArray jsArtistList = new JSONArray(jArtistList);
	        	
	        	// Append Now Playing artists first, then favorites.
	        	appendArtist(jsArtistList, true, false);
	        	// Later passes only add to the adapter, so the call order fixes the display order.
	        	appendArtist(jsArtistList, false, true);
	        	appendArtist(jsArtistList, false, false);
               
                mArtistListViewAdapter.notifyDataSetChanged();
        	}
        	catch (Exception ex) {};
    	}
	}

	
	/**
	 * Only logs, so the progress bar and the list are left as they were.
	 */
	@Override
	public void onArtistListException(Exception e) {
		
		try { 
    		General.Log.v(); 
    	}
    	catch (Exception ex) {};
	}
    
    
	/**
	 * Looks up the artist at position - 1 in the adapter (for example, position 3 reads item 2)
	 * and sends its feed_code to the favorites service. true adds it with a PUT and false removes
	 * it with a DELETE. An item without feed_code sends nothing. With no network, both cases go to
	 * the PUT exception handler, which only logs.
	 */
	public void favoriteClicked(int position, boolean isFavorite) {
		
		try { 
    		General.Log.v(); 
    	}
    	catch (Exception ex) {};
		
    	if (LocalModel.isNetworkAvailable()) {
    		String artistCode = General.getText((JSONObject)mArtistListViewAdapter.getItem(position - 1), "feed_code", null);
    		if (artistCode != null) {
    			if (isFavorite) {
		    		ArtistFavoritesModelPutAdapter adapter = new ArtistFavoritesModelPutAdapter(this);
		    		adapter.put(LibraryActivity.resolveMAMSAppContentHost(getResources().getString(R.string.mobileArtistFavoritesAddQuery)), artistCode);
    			}
    			else {
		    		ArtistFavoritesModelDeleteAdapter adapter = new ArtistFavoritesModelDeleteAdapter(this);
		    		adapter.delete(LibraryActivity.resolveMAMSAppContentHost(getResources().getString(R.string.mobileArtistFavoritesDeleteQuery)), artistCode);
    			}
    		}
    	}
    	else
    		onArtistFavoritesPutException(new Exception());
	}
	

	/********************************  IArtistFavoritesModelPutCallback Methods ********************************/
   
    @Override
	public void onArtistFavoritesPutResult(Boolean success) {
		
    	try { 
    		General.Log.v(); 
    	}
    	catch (Exception ex) {};
    	    	
		// This method is invoked by the model upon completion of a favorites PUT event. No action is taken.
	}

	
    @Override
	public void onArtistFavoritesPutException(Exception e) {
    	
    	try { 
    		General.Log.v(); 
    	}
    	catch (Exception ex) {};
	}
	
    
    
	/********************************  IArtistFavoritesModelDeleteCallback Methods ********************************/
   
    @Override
	public void onArtistFavoritesDeleteResult(Boolean success) {
		
    	try { 
    		General.Log.v(); 
    	}
    	catch (Exception ex) {};
    	    	
		// This method is invoked by the model upon completion of a favorites DELETE event. No action is taken.
	}
	
	
    @Override
	public void onArtistFavoritesDeleteException(Exception e) {
    	
    	try { 
    		General.Log.v(); 
    	}
    	catch (Exception ex) {};
	}

    
    /**
     * Refreshes the list from the adapter's current contents.
     */
    private void notifyDataSetChanged() {
		
		try { 
    		General.Log.v(); 
    	}
    	catch (Exception ex) {}

    	mArtistListViewAdapter.notifyDataSetChanged();
	}
    
    	
	/**************************** Override BaseFragment Helpers ****************************/
	@Override
	protected void onAppPreferencesChanged(String key, String value) {}
	
	
	@Override
	protected void onNetworkAvailable() {}
	
	
	@Override
	protected void onNetworkUnvailable() {}
	

	/**
	 * super runs first to turn off the shared actions. Then this shows the home, up and custom
	 * views on a black background, and sets a title from the icon string at text size 35. Of the
	 * actions set below, only the artist-list one is enabled. mTitle is looked up again on each
	 * call because the custom view is replaced each time.
	 */
	@Override	
	protected void configureActionBar() {
		
		super.configureActionBar();    	
		
		try { 
    		General.Log.v(); 
    	}
    	catch (Exception ex) {};
	    
	    getActionbar().setDisplayOptions(ActionBar.DISPLAY_SHOW_HOME |
	    		ActionBar.DISPLAY_HOME_AS_UP |
	    		ActionBar.DISPLAY_SHOW_CUSTOM);
		
		//  Set the background to black.
		getActionbar().setBackgroundDrawable(new ColorDrawable(Color.parseColor(getMainActivity().getResources().getString(R.color.color_black))));

		getActionbar().setCustomView(R.layout.artist_list_action_bar);
		mTitle = (TextView)getActionbar().getCustomView().findViewById(R.id.title);
	    mTitle.setTypeface(LocalModel.getClipAppTypeface());
	    mTitle.setText(getMainActivity().getResources().getString(R.string.icon_artist_feed));
	    mTitle.setTextSize(35);
	    
		getMainActivity().setSearchActionEnabled(false);
		getMainActivity().setClipListActionEnabled(false);
		getMainActivity().setOpenExternalActionEnabled(false);
		getMainActivity().setArtistListActionEnabled(true);
		getMainActivity().setUpActionEnabled(false);
		getMainActivity().setOutputRadioToHeadphonesActionEnabled(false);
		getMainActivity().setOutputRadioToSpeakerActionEnabled(false);
	}
	

	@Override
	protected void configureNavigationMenu() {

		try { 
    		General.Log.v(); 
    	}
    	catch (Exception ex) {};

    	// The drawer is configured with an empty item list.
    	ArrayList<MenuDrawerItem> drawerMenuItems = new ArrayList<MenuDrawerItem>();
	    
	    // Set up the Nav Menu for all fragments in this parent fragment.
    	getMainActivity().configureNavigationMenu(drawerMenuItems, true);
	}
}
