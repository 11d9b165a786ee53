/*
 * Lists podcast categories as name/URL pairs sorted by name, and opens a feed fragment when one is
 * tapped. The categories come either from the "podcasts" field of the selected station's JSON or,
 * when the arguments carry a url, from a single entry built from the title (or "Podcasts") and
 * that url. The arguments may also set a title and background and text colours; these are applied
 * to the views, the list adapter and the action bar, and forwarded to the feed fragment. When
 * exactly one category is loaded, the fragment clicks it at once, and when enabled again it goes
 * back instead of showing the list.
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
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.miravo.clip.library.R;
import com.miravo.clip.library.adapter.PodcastCategoryViewAdapter;
import com.miravo.clip.library.view.MenuDrawerItem;
import com.miravo.clip.library.view.PodcastCategoryCell;
import com.miravo.library.LocalModel;
import com.miravo.library.utility.General;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class PodcastCategoryFragment extends BaseFragment {

	/**
	 * Null unless the arguments hold a non-blank title; the action bar, the single-URL entry and
	 * the feed payload all fall back to "Podcasts".
	 */
	private String							mCustomTitle = null;
	/**
	 * Both colours are stored with a "#" already added, ready for Color.parseColor.
	 */
	private String							mBackgroundColor = null;
	private String							mTextColor = null;
	/**
	 * When set, this replaces the station's podcast list with a single category.
	 */
	private String							mURL = null;
	
	private PodcastCategoryViewAdapter		mPodcastCategoryListViewAdapter;
    private View  		 	     			mPodcastFragmentView;
    private ListView						mPodcastList;
	private View  		 	     			mPodcastListView;
	private TextView						mTitle;
	private TextView						mActionBarTitle;
	//-----------------------------------------------------------
	//--- Factory
	//-----------------------------------------------------------
		public static PodcastCategoryFragment create(Bundle payload){
	        try { General.Log.v();} catch(Exception e){}

	        PodcastCategoryFragment fragment = new PodcastCategoryFragment();
	        fragment.setArguments(payload);
	        return fragment;
		}

	//-----------------------------------------------------------------------
	//--- BaseFragment overrides
	//-----------------------------------------------------------------------
		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
	        super.onCreateView(inflater, container, savedInstanceState);
	        try { General.Log.v();} catch(Exception e){}

	        // Inflated before initializeControls and initializeState, which look up their views
	        // inside it; loadPayload later colours this same view.
	        mPodcastFragmentView = inflater.inflate(R.layout.podcast_category_fragment, container, false);
	        this.initializeControls();
	        this.initializeState();
	        return mPodcastFragmentView;
		}
		@Override
		public void onViewCreated(View view, Bundle savedInstanceState) {
	        super.onViewCreated(view, savedInstanceState);
	        try { General.Log.v();} catch(Exception e){}

	        // loadPayload must run first, because loadPodcasts picks its source from mURL and
	        // names the single entry from mCustomTitle.
	        this.loadPayload();
	        this.loadPodcasts();
	        if(this.mPodcastCategoryListViewAdapter.getCount() == 1){
		        // The click listener reads the title and URL from this freshly built row view, so
		        // this opens the only category's feed directly; if the view is not a
		        // PodcastCategoryCell, the listener catches the error and only logs it.
		        mPodcastList.performItemClick(
	        	    mPodcastList.getAdapter().getView(0, null, null),  
	        	    0,
	        	    mPodcastList.getItemIdAtPosition(0)); 	        	
	        } else{
		        // Runs when there are zero or several categories; with none, the list stays empty
		        // and the action bar is still configured.
		        this.onEnable();
	        }
		}
		
		@Override
		protected void onNetworkAvailable() {
		}
		@Override
		protected void onNetworkUnvailable() {
		}	

		protected void configureNavigationMenu() {
	        try { General.Log.v();} catch(Exception e){}

	        // An empty list is passed, so this screen shows no drawer items.
	        ArrayList<MenuDrawerItem> navigationDrawerItems = new ArrayList<MenuDrawerItem>();
		    this.getMainActivity().configureNavigationMenu(navigationDrawerItems);
		}
		@Override
		protected void configureActionBar() {
			super.configureActionBar();
	        try { General.Log.v();} catch(Exception e){}
			
			this.getActionbar().setDisplayOptions(
				ActionBar.DISPLAY_SHOW_HOME | 
				ActionBar.DISPLAY_HOME_AS_UP |
				ActionBar.DISPLAY_SHOW_CUSTOM);
			// Starts white from the colour resource; a custom background colour below replaces it.
			this.getActionbar().setBackgroundDrawable(
				new ColorDrawable(
					Color.parseColor(
						this.getMainActivity().getResources().getString(R.color.color_white))));			
			this.getActionbar().setCustomView(R.layout.podcast_action_bar);
			this.mActionBarTitle = (TextView)this.getActionbar().getCustomView().findViewById(R.id.title);
			this.mActionBarTitle.setTypeface(LocalModel.getTypeface());
			if(this.mCustomTitle != null){
				this.mActionBarTitle.setText(this.mCustomTitle);
			} else{
				this.mActionBarTitle.setText("Podcasts");
			}
			// Selecting the title TextView lets a marquee ellipsize scroll it, if the layout uses
			// one.
			this.mActionBarTitle.setSelected(true);
			if(this.mBackgroundColor != null){
				this.getActionbar().setBackgroundDrawable(new ColorDrawable(Color.parseColor(this.mBackgroundColor)));
				this.mActionBarTitle.setBackground(new ColorDrawable(Color.parseColor(this.mBackgroundColor)));		        			        	
			}
			if(this.mTextColor != null){
				this.mActionBarTitle.setTextColor(Color.parseColor(this.mTextColor));
			}
			// These calls switch off all the player and list actions that the main activity
			// exposes, so none show while categories are listed.
			this.getMainActivity().setClipListActionEnabled(false);
			this.getMainActivity().setSearchActionEnabled(false);
			this.getMainActivity().setOpenExternalActionEnabled(false);
			this.getMainActivity().setUpActionEnabled(false);
			this.getMainActivity().setOutputRadioToHeadphonesActionEnabled(false);
			this.getMainActivity().setOutputRadioToSpeakerActionEnabled(false);
			
			this.getActionbar().show();			
		}		
		@Override
		protected void onAppPreferencesChanged(String key, String value) {
		}

		@Override
		public void onEnable() {
	        try { General.Log.v();} catch(Exception e){}
	        this.hideAudioPlayerBar();
	        
	        if(this.mPodcastCategoryListViewAdapter.getCount() == 1){
	        	// A single category opens its feed directly, so coming back here goes back further
				this.getMainActivity().onBackPressed();
			} else{				
				this.configureActionBar();
				this.configureNavigationMenu();
	
				// Redraws the rows, for example after the colours were handed to the adapter.
				this.mPodcastCategoryListViewAdapter.notifyDataSetChanged();
			}
		}
		@Override
		public void onDisable() {
	        try { General.Log.v();} catch(Exception e){}
			
		}
		
		
	//-----------------------------------------------------------
	//--- PRIVATE
	//-----------------------------------------------------------
		private void loadPayload(){
	        try { General.Log.v();} catch(Exception e){}

			Bundle payload = this.getArguments();
			if(payload != null){
				String title = payload.getString("title");
				// Blank or whitespace-only titles are ignored, so the defaults stay in use.
				if(title != null && title.trim().length() > 0){
					this.mCustomTitle = title;
				}
				String backgroundColor = payload.getString("background_color");
				if(backgroundColor != null && backgroundColor.trim().length() > 0){
					// Example: "1A2B3C" becomes "#1A2B3C"; a value containing "#" anywhere is kept
					// unchanged.
					if(!backgroundColor.contains("#")){
						backgroundColor =String.format("#%s", backgroundColor);
					}
					this.mBackgroundColor = backgroundColor; 
					// mTitle and the adapter already exist here, because onCreateView ran
					// initializeControls before onViewCreated calls this.
					mPodcastFragmentView.setBackground(new ColorDrawable(Color.parseColor(this.mBackgroundColor)));		        			        	
					this.mTitle.setBackground(new ColorDrawable(Color.parseColor(this.mBackgroundColor)));		        			        	
					this.mPodcastCategoryListViewAdapter.setBackgroundColor(this.mBackgroundColor);
				}
				String textColor = payload.getString("text_color");
				if(textColor != null && textColor.trim().length() > 0){
					if(!textColor.contains("#")){
						textColor =String.format("#%s", textColor);
					}
					this.mTextColor = textColor; 
					this.mTitle.setTextColor(Color.parseColor(this.mTextColor));						        			        	
					this.mPodcastCategoryListViewAdapter.setTextColor(this.mTextColor);
				}
				// A non-blank url switches loadPodcasts to building a single entry instead of
				// reading the station's list.
				String URL = payload.getString("url");
				if(URL != null && URL.trim().length() > 0){
					this.mURL = URL; 
				}
			}
		}
		private void loadPodcasts(){
	        try { General.Log.v();} catch(Exception e){}

	        String jsonFeeds = null;
	        if(this.mURL == null){
		        // Without a url, the feed text is the "podcasts" field of the JSON returned by
		        // LibraryFragment.resolveStationMenuJSON, when that JSON exists.
		        JSONObject jsonSelectedStation = LibraryFragment.resolveStationMenuJSON();
		        if(jsonSelectedStation != null){
		        	jsonFeeds = General.getText(jsonSelectedStation, "podcasts", null);
		        }		        
	        } else{
	        	if(this.mCustomTitle != null){
	        		// Example: title "News" with url U gives {"News":"U"}, which is one category
	        		// named after the title.
	        		jsonFeeds = String.format("{\"%s\":\"%s\"}", this.mCustomTitle, this.mURL);
	        	} else{
	        		jsonFeeds = String.format("{\"%s\":\"%s\"}", "Podcasts", this.mURL);
	        	}
	        }
	        
	        // With no feed text the list stays empty, so onViewCreated takes its onEnable branch.
	        if(jsonFeeds == null || jsonFeeds.isEmpty()){
	        	return;
	        } else{
	        	try{
		        	JSONObject jsonPodcasts = new JSONObject(jsonFeeds);
		        	if(jsonPodcasts != null){
		        		List<String> feeds = new ArrayList<String>();
		        		Map<String, String> podcasts = new HashMap<String, String>();
		        		
		        		@SuppressWarnings("unchecked")
		        		Iterator<String> feedKeys = jsonPodcasts.keys();
		        		while(feedKeys.hasNext()){
		        			String feedKey = feedKeys.next();
		        			String feed = jsonPodcasts.getString(feedKey);
		        			
		        			feeds.add(feedKey);
		        			podcasts.put(feedKey, feed);
			        	}
		        		// Example: keys "Sports", "News" and "Arts" give rows Arts, News, Sports;
		        		// String order is case-sensitive, so names starting with a capital letter
		        		// come before lowercase ones.
		        		Collections.sort(feeds);
		        		for(String feed : feeds){
		        			this.mPodcastCategoryListViewAdapter.add(new BasicNameValuePair(feed, podcasts.get(feed)));
		        		}
		        	}
	        	} catch(Exception e){
			        try { General.Log.w(e.getMessage());} catch(Exception ignore){}
	        	}
	        }
		}
		
	//------------------------------------------------------------
	//--- PRIVATE
	//------------------------------------------------------------
	    private void initializeControls(){
	        try { General.Log.v();} catch(Exception e){}

	        this.mPodcastListView = mPodcastFragmentView.findViewById(R.id.podcast_list);
	        // The adapter is created here so that loadPayload and loadPodcasts can fill and colour
	        // it later.
	        this.mPodcastCategoryListViewAdapter = new PodcastCategoryViewAdapter(this.getMainActivity(), R.id.podcastlist);
	        ImageView footer = new ImageView(this.getMainActivity());
	        footer.setBackgroundDrawable(this.getResources().getDrawable(R.drawable.empty_footer));	        
	        // The transparent, invisible footer still takes up its drawable's size at the end of
	        // the list.
	        footer.setAlpha(0);
	        footer.setVisibility(View.INVISIBLE);
	        this.mPodcastList = (ListView)mPodcastListView.findViewById(R.id.podcastlist);
	        this.mPodcastList.setFooterDividersEnabled(false);
	        // The footer is added before setAdapter; Android versions before 4.4 reject footers
	        // added after the adapter is set.
	        this.mPodcastList.addFooterView(footer);	        
	        this.mPodcastList.setDivider(new ColorDrawable(Color.parseColor(this.getMainActivity().getResources().getString(R.color.color_light_gray))));
	        this.mPodcastList.setDividerHeight(1);
	        this.mPodcastList.setAdapter(this.mPodcastCategoryListViewAdapter);
			this.mTitle = (TextView)this.mPodcastFragmentView.findViewById(R.id.title);
			this.mTitle.setText(this.resolveCurrentStationName());
			this.mTitle.setTypeface(LocalModel.getTypeface());
			this.mTitle.setSelected(true);
	    }

	    private void initializeState(){
	        try { General.Log.v();} catch(Exception e1){}

	    	this.mPodcastList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> adapterView, View podcastCell, int position, long id) {
					try { General.Log.v();} catch(Exception e){}

					try{
						// A view that is not a PodcastCategoryCell throws a ClassCastException
						// here, which the catch below logs, and no feed opens.
						PodcastCategoryCell podcast = (PodcastCategoryCell)podcastCell;
						
						podcast.setSelected();
						if(podcast.isHapticFeedbackEnabled()){
							podcast.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
						}
						
				    	Bundle payload = new Bundle();
				    	// The title falls back to "Podcasts", the same default the action bar
				    	// uses.
				    	if(PodcastCategoryFragment.this.mCustomTitle != null){
				    		payload.putString("title", PodcastCategoryFragment.this.mCustomTitle);
				    	} else{
				    		payload.putString("title", "Podcasts");
				    	}
				    	payload.putString("category", podcast.getTitle());
				    	payload.putString("url", podcast.getURL());
						// The colour keys are put only when a colour was given, so otherwise the
						// feed fragment gets no colour keys.
						if(PodcastCategoryFragment.this.mBackgroundColor != null){
					    	payload.putString("background_color", PodcastCategoryFragment.this.mBackgroundColor);
						}
						if(PodcastCategoryFragment.this.mTextColor != null){
					    	payload.putString("text_color", PodcastCategoryFragment.this.mTextColor);
						}
						PodcastCategoryFragment.this.getMainActivity().displayPodcastFeedFragment(payload);
					} catch(Exception e){
				        try { General.Log.w(e.getMessage());} catch(Exception ignore){}
					}
				}
			});
	    }
}
