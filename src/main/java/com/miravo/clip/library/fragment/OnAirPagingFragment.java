/*
 * Builds a seven-page pager in which every page shows the same viewer fragment. Each page gets a
 * JSON item holding its page index and the calendar string read from the fragment arguments.
 * onViewCreated reads the arguments first, so the calendar value is set before the items are
 * built. Page setup runs in a posted runnable. Enabling the current page runs in a second posted
 * runnable, and 500 ms after that the busy indicator and the audio player bar are hidden.
 */
package com.miravo.clip.library.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.view.View;

import com.miravo.clip.library.view.BusyView;
import com.miravo.library.utility.General;

import org.json.JSONArray;
import org.json.JSONObject;

public class OnAirPagingFragment extends PagingFragment {

	/**
	 * Used both as the page count and as the offscreen limit, so once pages are created none of
	 * them is dropped for being too far from the current one.
	 */
	private static final int TOTAL_PAGES = 7;
	//-----------------------------------------------------------
	//--- Calendar
	//-----------------------------------------------------------
	private String						mCalendar;
	//-----------------------------------------------------------
	//--- Factory
	//-----------------------------------------------------------
		public static OnAirPagingFragment create(Bundle payload){
	        try { General.Log.v();} catch(Exception e){}

	        OnAirPagingFragment fragment = new OnAirPagingFragment();
	        fragment.setArguments(payload);
	        return fragment;
		}

	//-----------------------------------------------------------------------
	//--- BaseFragment overrides
	//-----------------------------------------------------------------------
		@Override
		public void onViewCreated(View view, Bundle savedInstanceState) {
	        super.onViewCreated(view, savedInstanceState);
	        try { General.Log.v();} catch(Exception e){}

			loadPayload();
			loadPages();              
		}

	//-----------------------------------------------------------
	//--- PRIVATE
	//-----------------------------------------------------------
		private void loadPayload(){
	        try { General.Log.v();} catch(Exception e){}

			Bundle payload = getArguments();
			if(payload != null){
				// Stays null when the key is absent; JSONObject.put with a null value removes the
				// key, so the page items would then carry no "calendar" entry.
				mCalendar = payload.getString("calendar");
			}
		}
		
	    private void loadPages(){
	        try { General.Log.v();} catch(Exception e){}

	    	// Posting to a Handler created on this thread defers the pager setup until the current
	    	// view-creation call has returned.
	    	final Handler loadingHandler = new Handler();
	    	loadingHandler.post(new Runnable(){public void run() {
				// The viewer must be set before setItems, because setViewer creates and attaches
				// the adapter that setItems then refreshes.
				setViewer("com.miravo.clip.library.fragment.OnAirFragment");
				JSONArray onaircalendar = new JSONArray();
				for(int i = 0; i < OnAirPagingFragment.TOTAL_PAGES; i++){
					JSONObject item = new JSONObject();
					try{
						// Example: page 3 gets {"page":3,"calendar":<mCalendar>}, and the paging
						// adapter passes this object's text under "item" to page 3's fragment.
						item.put("page", i);
						item.put("calendar", mCalendar);
						onaircalendar.put(item);
					} catch(Exception ignore){
					}
				}
				setItems(onaircalendar);
				setOffscreenPageLimit(OnAirPagingFragment.TOTAL_PAGES);
				
				final Handler recursiveHandler = new Handler();
				// A second post makes enabling run after the pager has taken the new adapter and
				// items.
				recursiveHandler.post(new Runnable(){public void run() {
			    	onEnable();

			    	Handler handler = new Handler();
			    	handler.postDelayed(new Runnable() {
				           public void run(){
				        	   BusyView.Hide();
				        	   hideAudioPlayerBar();
				           }
				    }, 500);
				}});
	    	}});		
		}
	}
