/*
 * Lists the shows for one day of a station calendar that arrives as JSON in the "item" argument,
 * with the day chosen by a page offset from today. onCreateView builds the list and a UTC date
 * parser. onViewCreated then loads the payload. Each onEnable rebuilds the rows: getShows filters
 * calendar times to the page's local day and to shows that have not ended, then keys each show by
 * its zero-padded local start time. sortShowsAscendingIntoCategories orders those keys and labels
 * the first row of each group. onDisable stops the per-row countdowns and empties the adapter.
 */
package com.miravo.clip.library.fragment;

import android.app.ActionBar;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.miravo.clip.library.R;
import com.miravo.clip.library.adapter.OnAirListViewAdapter;
import com.miravo.clip.library.view.MenuDrawerItem;
import com.miravo.clip.library.view.OnAirCell;
import com.miravo.library.LocalModel;
import com.miravo.library.utility.General;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OnAirFragment extends BaseFragment {

	private View mOnAirFragmentView;
	private OnAirListViewAdapter mOnAirListViewAdapter = null;	
	/**
	 * Day offset from today read from the payload: 0 is today, 1 is tomorrow, and larger values
	 * are later days. It stays 0 if the payload fails to parse.
	 */
	private int mPage;
	/**
	 * Array of calendar entries, each holding a "station_content_calendar_times" array. It stays
	 * null when the payload is missing or malformed, and getShows then returns no shows.
	 */
	private JSONArray mCalendar;
	private ListView mOnAirList;
	/**
	 * Parses calendar times as UTC. Calendars built from the parsed Date use the device zone, so
	 * every derived day name and hour is local.
	 */
	private SimpleDateFormat mNativeSimpleDateFormat;
	
	public static OnAirFragment create(Bundle args) {
		try { General.Log.v(); } catch(Exception e) {}		
		OnAirFragment onAirFragment = new OnAirFragment();
		onAirFragment.setArguments(args);
		return onAirFragment;	
	}
	
	@Override
	public View onCreateView(LayoutInflater layoutInflater, ViewGroup parent, Bundle savedInstanceState) {
		super.onCreateView(layoutInflater, parent, savedInstanceState);
		

		try { General.Log.v(); } catch(Exception e) {}
		mOnAirFragmentView = layoutInflater.inflate(R.layout.on_air_fragment, parent, false);
		
		// Must run before initializeState and loadPayload only in the sense that refreshView later
		// needs both the list and the adapter created here.
		initializeControls();
		initializeState();
		
		return mOnAirFragmentView;
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		try { General.Log.v(); } catch(Exception e) {}
		// Loading happens after the view is created, so mCalendar and mPage are set before the
		// next onEnable calls refreshView.
		loadPayload();
	}

	@Override
	public void onEnable() {
		try { General.Log.v(); } catch(Exception e) {}
		refreshView();
		configureActionBar();
		configureNavigationMenu();
	}
	
	@Override
	public void onDisable() {
		try { General.Log.v(); } catch(Exception e) {}
		if (mOnAirListViewAdapter != null) {
			// Only rows currently attached as children are visited, so countdowns are cancelled
			// for the visible OnAirCell views.
			for (int i = 0; i < mOnAirList.getChildCount(); i++) {
				View child = mOnAirList.getChildAt(i);
				if (child instanceof OnAirCell) {
					((OnAirCell)child).cancelProgressCountDown();
				}
			}
			// Emptying the adapter leaves no stale rows; onEnable refills it from mCalendar
			// through refreshView.
			mOnAirListViewAdapter.clear();
		}
		
	}	
	
	private void initializeControls() {		
		try { General.Log.v(); } catch(Exception e) {}
				
	    // Setup ListView
		mOnAirListViewAdapter = new OnAirListViewAdapter(getMainActivity(), R.id.onAirList, this);
		
		// A black TextView is created here and registered as the list's empty view.
		TextView textView = new TextView(getMainActivity());
		textView.setBackgroundColor(Color.BLACK);
                                
		mOnAirList = (ListView)mOnAirFragmentView.findViewById(R.id.onAirList);
		mOnAirList.setFooterDividersEnabled(false);
		mOnAirList.setEmptyView(textView);        
		mOnAirList.setSmoothScrollbarEnabled(true);
		mOnAirList.setAdapter(mOnAirListViewAdapter);

		RelativeLayout footer = new RelativeLayout(getMainActivity());
		// Adds 80 pixels of empty space below the last row through a footer view.
		footer.setPadding(0, 0, 0, 80);
		mOnAirList.addFooterView(footer);
		
		mOnAirList.setVisibility(View.VISIBLE);
		
	}
	
	private void initializeState() {
		
		try { General.Log.v(); } catch(Exception e) {}
		
		// The pattern takes no zone or fraction, so a start time must be exactly
		// "yyyy-MM-ddTHH:mm:ss"; anything else makes the callers catch a ParseException and skip
		// that time.
		mNativeSimpleDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", java.util.Locale.US);
		mNativeSimpleDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
		
	}	

	private void loadPayload() {
		
		try { General.Log.v(); } catch(Exception e) {}
		
		Bundle intentExtras = getArguments();		
		if (intentExtras != null) {			
			try {								
				// A missing "item" string, invalid JSON, or a missing "calendar" or "page" key is
				// only logged. mCalendar and mPage then keep whatever was set before the failure.
				JSONObject json = new JSONObject(intentExtras.getString("item"));				
				mCalendar = new JSONArray(json.getString("calendar"));
				mPage = json.getInt("page");
			} catch (Exception e) {
				try { General.Log.v(e.toString()); } catch(Exception ee) {}				
		   	}
		}
	}

	public void refreshView() {
		
		try { General.Log.v(); } catch(Exception e) {}
		
		// Choices are cleared and the old rows notified before new shows are set, then the list
		// scrolls back to the first row.
		mOnAirList.clearChoices();
		notifyDataSetChanged();
		
		JSONObject shows = getShows();
		mOnAirListViewAdapter.setShows(sortShowsAscendingIntoCategories(shows));
					
		mOnAirList.setSelection(0);
	}
	
	private JSONObject getShows() {
		
		try { General.Log.v(); } catch(Exception e) {}
		
		JSONObject shows = new JSONObject();
		
		if (mCalendar != null) {
			String dayName = getPageDayName();
			
			try {
	
				// Any JSONException, for example an entry without "station_content_calendar_times"
				// or without "name", ends the whole scan in the empty catch. The shows collected
				// so far are still returned.
				for (int i = 0; i < mCalendar.length(); i++) {
	
					JSONObject station_content_calendar = mCalendar.getJSONObject(i);
					if (station_content_calendar != null) {
	
						JSONArray station_content_calendar_times = station_content_calendar.getJSONArray("station_content_calendar_times");
						if (station_content_calendar_times != null) {
	
							for (int j = 0; j < station_content_calendar_times.length(); j++) {
	
								JSONObject station_content_calendar_time = station_content_calendar_times.getJSONObject(j);
								if (station_content_calendar_time != null) {
									
									String startTimeUTC = General.getText(station_content_calendar_time, "start_time_utc", null);						
									if (startTimeUTC != null) {
	
										String showDayName = getShowDayName(startTimeUTC);
										if (showDayName != null) {
											// Day names from getPageDayName and getShowDayName are
											// both lowercase long names in the default locale, so
											// the comparison is by local weekday, not by date.
											if (dayName.equals(showDayName)) {
													
												String duration = General.getText(station_content_calendar_time, "duration", null);
												if (duration != null) {
													// For page 0 this drops shows that have already
													// ended; for later pages every time on the matching
													// weekday is kept.
													if (isScheduledInTheFuture(startTimeUTC, duration)) {
														
														JSONObject item = new JSONObject();														
														
														String name = station_content_calendar.getString("name");													
														item.put("name", name);
														item.put("description", station_content_calendar.optString("description"));
														String imageURL = station_content_calendar.optString("image_url");														
														// The URL is lowercased and trimmed. A value not
														// starting with "http", such as one that begins with
														// two slashes, is prefixed with "http:". An empty or
														// absent value is stored unchanged.
														if (imageURL != null && !imageURL.isEmpty()) {
															imageURL = imageURL.toLowerCase().trim();
															if (!imageURL.startsWith("http")) {
																imageURL = String.format("http:%s", imageURL);
															}															
														}
														item.put("image_url", imageURL);
														item.put("day_of_week", showDayName);														
														item.put("start_time_utc", startTimeUTC);																												
														item.put("duration", duration);

														String formattedTime = formatLocalTimeRange(startTimeUTC, duration);
														item.put("local_formatted_time", formattedTime);
														
														String hourMinute = "";														
														hourMinute = getlocalHourMinute(startTimeUTC);
														// The key is "HHmm name", for example "0905 Morning
														// Show". Two entries with the same start time and
														// name overwrite each other.
														hourMinute = String.format("%s %s", hourMinute, name);

														shows.put(hourMinute, item);
														// Only the first matching time of each calendar
														// entry is used; the rest of that entry's times are
														// skipped.
														break;
													}
												}
												
											}
										}
	
									}
								
								}
	
							}
						}
					}
	
				}
			} catch (Exception e) {}
			
		}
		
		return shows;
	}

	/**
	 * Returns the shows in key order and puts a "category" only on the first row of each group.
	 * For page 0, if the first show is airing now, it becomes "On Air Now!" with on_the_air true,
	 * and the next show becomes "Later Today". Otherwise the first show is "Later Today". Page 1
	 * labels its first show "Tomorrow", and later pages use the first show's day_of_week.
	 */
	private JSONArray sortShowsAscendingIntoCategories(JSONObject shows) {
		
		try { General.Log.v(); } catch(Exception e) {}
		
		boolean beenSet = false;

		JSONArray categories = new JSONArray();
		
		try {
		
			List<String> sortedKeys=getShowKeysSortedByHourMinute(shows);
			for (String key : sortedKeys) {
								
				JSONObject show = shows.getJSONObject(key);
				if (show != null && show.length() > 0) {

					// Once beenSet is true, no later show receives a category.
					if (!beenSet) {

						if (mPage == 0) {

							if (categories.length() == 0) {
							
								// Only the very first row can be marked on air. A second
								// overlapping show is still labelled "Later Today".
								if (isScheduledNow(show.getString("start_time_utc"), show.getString("duration"))) {
									
									show.put("category", "On Air Now!");
									show.put("on_the_air", true);
								
								} else {							
								
									show.put("category", "Later Today");
									beenSet = true;
							
								}
							
							} else {							
							
								show.put("category", "Later Today");
								beenSet = true;
							
							}

						} else {

							if (mPage == 1) {
								show.put("category", "Tomorrow");
							} else {
								show.put("category", show.get("day_of_week"));
							}
							beenSet = true;
							
						}

					}
	
					categories.put(show);
					
				}
				
			}
		
		} catch (Exception e) {}
		
		return categories;
	}
	
    private List<String> getShowKeysSortedByHourMinute(JSONObject shows) {
		
    	try { General.Log.v(); } catch(Exception e) {}
    	
        List<String> sortedKeys=new ArrayList<String>();
        if (shows != null && shows.length() > 0) {
        
	        Iterator<?> keys = shows.keys();
	        while( keys.hasNext() ) {
	
	        	String key = (String)keys.next();
	        	sortedKeys.add(key);
	
	        }
	        // Plain string sorting orders the keys by time because the hour and minute are
	        // zero-padded: "0905" sorts before "1330", which sorts before "1330 B" only when the
	        // names differ.
	        Collections.sort(sortedKeys);
        
        }

        return sortedKeys;
    
    }
	
	/**
	 * Returns the local start time as four digits, for example a 9:05 start gives "0905". On a
	 * parse failure it returns null, and the caller then builds the key "null name".
	 */
	private String getlocalHourMinute(String startTimeUTC) {
		
		try { General.Log.v(); } catch(Exception e) {}
		
		String hourMinute = null;
	
		Calendar localCalendar = Calendar.getInstance();
		
    	try {
    		
			localCalendar.setTime(mNativeSimpleDateFormat.parse(startTimeUTC));
			
			String hour = String.valueOf(localCalendar.get(Calendar.HOUR_OF_DAY));
			if (hour.length() == 1) {
				hour = String.format("0%s", hour);
			}
			String minute = String.valueOf(localCalendar.get(Calendar.MINUTE));
			if (minute.length() == 1) {
				minute = String.format("0%s", minute);
			}
			
			hourMinute = String.format("%s%s", hour, minute);
    	
    	} catch (Exception e) {}
		
		return hourMinute;
	}
	
	private String getPageDayName() {
		
		try { General.Log.v(); } catch(Exception e) {}
		
		Calendar localCalendar = Calendar.getInstance();
		// Adding to DAY_OF_WEEK moves the date forward by mPage days, rolling into later weeks as
		// needed.
		localCalendar.add(Calendar.DAY_OF_WEEK, mPage);
		String dayName = localCalendar.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.LONG, Locale.getDefault()).toLowerCase();
		
    	return dayName;
    }
	
	private String getShowDayName(String startTimeUTC) {
		
		try { General.Log.v(); } catch(Exception e) {}
		
		String dayName = null;
		
		try {
		
			Calendar localCalendar = Calendar.getInstance();
			// A parse failure returns null, which getShows treats as no match.
			localCalendar.setTime(mNativeSimpleDateFormat.parse(startTimeUTC));
			dayName = localCalendar.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.LONG, Locale.getDefault()).toLowerCase();
		
		} catch (Exception e) {}
		
		return dayName;
	}
	
	private String formatLocalTimeRange(String startTimeUTC, String duration) {
		
		try { General.Log.v(); } catch(Exception e) {}
		
		String formattedTime = "";
		
		Calendar localCalendar = Calendar.getInstance();
		
    	try {
    		
    		localCalendar.setTime(mNativeSimpleDateFormat.parse(startTimeUTC));
    		String from = formatLocalTimeHourMinutePeriod(localCalendar);    		
    		
    		// The duration is parsed as whole minutes. A start of 9:00 local with "90" yields "9a
    		// - 10:30a". A non-numeric duration throws, and the method returns the empty string.
    		localCalendar.add(Calendar.MINUTE, Integer.valueOf(duration));
    		String to = formatLocalTimeHourMinutePeriod(localCalendar);

        	formattedTime = String.format("%s - %s", from, to);
    		
    	} catch (Exception e) {}
    	
    	return formattedTime;
	}
	
	private String formatLocalTimeHourMinutePeriod(Calendar localCalendar) {
		
		try { General.Log.v(); } catch(Exception e) {}
		
		String formattedTime = "";
		
		// HOUR runs from 0 to 11, so midnight and noon read as 12.
		String hour = String.valueOf(localCalendar.get(Calendar.HOUR));
		if (hour.equals("0")) {
			hour = "12";
		}
		formattedTime += hour;
						
		String minute = String.valueOf(localCalendar.get(Calendar.MINUTE));
		// A zero minute is omitted, so 13:00 gives "1p", 13:05 gives "1:05p" and 0:30 gives
		// "12:30a".
		if (!minute.equals("0")) {
			if (minute.length() == 1) {
				minute = String.format("0%s", minute);
			}
			formattedTime += String.format(":%s", minute);
		}
		
		int mode = localCalendar.get(Calendar.AM_PM);			
		if (mode == 0) {
			formattedTime += "a";
		} else {
			formattedTime += "p";
		}
				
    	return formattedTime;
	}
	
	private boolean isScheduledNow(String startTimeUTC, String duration) {

		try { General.Log.v(); } catch(Exception e) {}
		
		boolean scheduledNow = false;
		
		Calendar localCalendarNow = Calendar.getInstance(Locale.US);
		
    	try {
    		
    		Calendar localCalendar = Calendar.getInstance();    		    		    			    		    			    		
    		localCalendar.setTime(mNativeSimpleDateFormat.parse(startTimeUTC));
    		
    		// Both bounds are inclusive: a show counts as now from its exact start through its
    		// exact end minute. A parse or duration failure returns false.
    		if (!localCalendarNow.before(localCalendar)) {    			    			    			    			    			
    			
    			localCalendar.add(Calendar.MINUTE, Integer.valueOf(duration));     			    		      		    		    			    		    			    		
    			if (!localCalendarNow.after(localCalendar)) {    			
        			scheduledNow = true;
        		} else {
        			scheduledNow = false;
        		}
    			
    		}
    		
    	} catch (Exception e) {}
    	
		return scheduledNow;
	}
	
	private boolean isScheduledInTheFuture(String startTimeUTC, String duration) {
		
		try { General.Log.v(); } catch(Exception e) {}
		
		boolean scheduledInTheFuture = false;
		
		// Pages after today keep every show, so no clock comparison is made.
		if (mPage > 0) {
			scheduledInTheFuture = true;
		} else {

			Calendar localCalendarNow = Calendar.getInstance(Locale.US);			
			
	    	try {
	    		
	    		Calendar localCalendar = Calendar.getInstance();    		    		    			    		    			    		
	    		localCalendar.setTime(mNativeSimpleDateFormat.parse(startTimeUTC));
	    		
	    		// A show that has not started counts. If it has started, it still counts until its
	    		// end, using a strict comparison, so a show ending exactly now is excluded.
	    		scheduledInTheFuture = localCalendarNow.before(localCalendar);			
	    		if (!scheduledInTheFuture) {
					
					localCalendar.add(Calendar.MINUTE, Integer.valueOf(duration));     			    		      		    		    			    		    			    		
	        		scheduledInTheFuture = localCalendarNow.before(localCalendar);
					
				}
	    		
	    	} catch (Exception e) {}
			
		}
		
		return scheduledInTheFuture;
	}
	
	private void notifyDataSetChanged() {
		
		try { General.Log.v(); } catch(Exception e) {}
		
		mOnAirListViewAdapter.notifyDataSetChanged();
	}
	
	@Override
	protected void onAppPreferencesChanged(String name, String value) {}
		
	@Override
	protected void onNetworkAvailable() {}
	
	@Override
	protected void onNetworkUnvailable() {}				
	
	@Override
	protected void configureActionBar() {
		super.configureActionBar();
		
        try { General.Log.v(); } catch(Exception e) {}	
        
        getActionbar().setDisplayOptions(ActionBar.DISPLAY_HOME_AS_UP | ActionBar.DISPLAY_SHOW_CUSTOM | ActionBar.DISPLAY_SHOW_HOME);
        getActionbar().setBackgroundDrawable(new ColorDrawable(Color.parseColor(getMainActivity().getResources().getString(R.color.color_black))));
        getActionbar().setCustomView(R.layout.on_air_action_bar);        
        
		TextView actionBarTitle = (TextView)getActionbar().getCustomView().findViewById(R.id.title);      
		actionBarTitle.setTypeface(LocalModel.getClipAppTypeface());
		// The title is a glyph string drawn with the clip app typeface at size 35.
		actionBarTitle.setText(getMainActivity().getResources().getString(R.string.icon_dj_feed_2));
		actionBarTitle.setTextSize(35);
		
		// Of the toggled activity actions, only the artist list stays enabled on this screen.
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
		try { General.Log.v(); } catch(Exception e) {}
		
		ArrayList<MenuDrawerItem> menuDrawerItems = new ArrayList<MenuDrawerItem>();
		
		String menuStringAtPath = null;		
		
		try {
			
			JSONObject currentStation = resolveCurrentStationJSON(); 
			
			if (currentStation != null) {
				// The station's "feed_menu" value is a JSON string that the activity turns into
				// drawer items. An empty or missing value adds none.
				menuStringAtPath = General.getText(currentStation, "feed_menu", null);
			}
			
			if(menuStringAtPath != null && menuStringAtPath.length() > 0) {
				// Add menu items to collection
				JSONObject menuJSONAtPath = new JSONObject(menuStringAtPath);
				if (menuJSONAtPath != null) {										
					Collection<MenuDrawerItem> menuDrawerFeedItems = getMainActivity().menuDrawerFeedItemsAt(menuJSONAtPath);
					if (menuDrawerFeedItems != null && menuDrawerFeedItems.size() > 0) {
						menuDrawerItems.addAll(menuDrawerFeedItems);
					}
				}				
			}
		} catch (JSONException e) {							
			// A malformed feed menu is only logged; the two optional LocalModel-gated items below
			// are still added.
			try { General.Log.w(e.getMessage()); } catch(Exception ee) {}
		}	
		
		if (LocalModel.nielsenRatingsEnabled()) {
			menuDrawerItems.add(getMainActivity().menuDrawerNielsonOptOutItem());
		}
		
		if (LocalModel.quantcastEnabled()) {
			menuDrawerItems.add(getMainActivity().menuDrawerQuantcastItem());
		}		

		// Pass collection to configuration
		getMainActivity().configureNavigationMenu(menuDrawerItems, resolveCurrentStationName(), true, true);
	}	
   	
}
