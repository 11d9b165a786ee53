/*
 * Shows the list of supported locations and saves the tapped row as the selected location, then
 * closes itself 250 ms later. onCreateView builds the list and click handler, then calls onEnable,
 * which registers a local broadcast receiver, fills the list and sets up the action bar; onDisable
 * unregisters it. "Automatic" broadcasts with new coordinates start a reverse lookup through
 * LocationModelAdapter, whose onResolveLocation callback rewrites the automatic entry. After a row
 * is tapped, "Preferences" broadcasts for the available stations key can also close the screen.
 * Two static flags, shared by every instance, track the selection and the location-disabled
 * dialog, and onBackPressed clears both.
 */
package com.miravo.clip.library.fragment;

import android.app.ActionBar;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.view.HapticFeedbackConstants;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.miravo.clip.library.R;
import com.miravo.clip.library.activity.MainActivity;
import com.miravo.clip.library.adapter.LocationViewAdapter;
import com.miravo.clip.library.view.MenuDrawerItem;
import com.miravo.library.Iadapter.ILocationModelResolveLocationCallback;
import com.miravo.library.LocalModel;
import com.miravo.library.adapter.LocationModelAdapter;
import com.miravo.library.task.ClipTask;
import com.miravo.library.utility.General;

import java.util.ArrayList;
import java.util.Iterator;

public class LocationFragment extends BaseFragment implements ILocationModelResolveLocationCallback { 

	private View										mLocationFragmentView;

	private TextView									mActionBarTitle;
	private View										mLocationListView;
	private LocationViewAdapter							mLocationListViewAdapter;
	private ListView									mLocationList;

	/**
	 * Coordinates last sent for lookup, compared against each "Automatic" broadcast so the same
	 * position is not resolved again; null at first, so the first broadcast with both values set
	 * always triggers a lookup.
	 */
	private String										mCurrentAutomaticLatitude = null;
	private String										mCurrentAutomaticLongitude = null;
	/**
	 * Static, so shared by all instances; set by a row tap, cleared in onBackPressed, and required
	 * before a "Preferences" broadcast may close the screen.
	 */
	private static boolean 								mSelected = false;
	/**
	 * Static guard so the location-disabled dialog shows once; reset by a row tap, a back press or
	 * a successful lookup.
	 */
	private static boolean								mAutomaticLocationDialogShown = false; 
	/**
	 * Registered only through LocalBroadcastManager, for the "Automatic" action and, after a row
	 * tap, "Preferences".
	 */
	private BroadcastReceiver 							mBroadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			try { General.Log.v(); } catch (Exception e) { }
			
			Bundle key_values = intent.getExtras();

			// Automatic Location
			if (intent.getAction().equals("Automatic")) {
				if (key_values != null) {
					String latitudeString = key_values.getString("latitude");
					String longitudeString = key_values.getString("longitude");
					// Both values must be non-null and both must differ from the stored ones; with
					// stored "1"/"2" and incoming "1"/"3" the latitude matches, so no lookup runs.
					if ((latitudeString != null && !latitudeString.equals(mCurrentAutomaticLatitude)) && (longitudeString != null && !longitudeString.equals(mCurrentAutomaticLongitude))) {					
						resolveAutomaticLocation();
					}
				}
			}
			// Preferences
			else if (intent.getAction().equals("Preferences")) {
				if (key_values != null) {
					String key = key_values.getString("key");
					// "Preferences" is only in the filter after a row tap, since
					// registerBroadcastRecievers(true) is called only from the click handler.
					if (key.equals("LibraryActivity.AVAILABLE_STATIONS")) {
						// Closes only after the user picked a row, and only if a named location is
						// selected or an automatic location key has been stored.
						if (mSelected && ((!LocalModel.getSharedPreference("SettingsActivity.SELECTED_LOCATION", "Automatic").equals("Automatic")) || LocalModel.getSharedPreference("SettingsActivity.AUTOMATIC_LOCATION_KEY", null) != null)) {
								getMainActivity().onBackPressed();	
						}
					}					
				}
			}
		}
	};
	
	/**
	 * The payload becomes the fragment arguments, from which loadPayload reads "title".
	 */
	static public LocationFragment create(Bundle payload) {
		try { General.Log.v(); } catch (Exception e) { }
		
		LocationFragment fragment = new LocationFragment();
		fragment.setArguments(payload);

		return(fragment);
	}
	
	/**
	 * Returns true when the current coordinates from ClipTask are within distance meters of the
	 * given point, and false when ClipTask reports "0" for either current coordinate.
	 */
	static public boolean distanceWithin(double distance, double latitude, double longitude) {
		try { General.Log.v(); } catch (Exception e) { }
		
		boolean rv = false;
		
		String currentLatitude = ClipTask.getLatitued("0");
		String currentLongitude = ClipTask.getLongitued("0");
		if (!currentLatitude.equals("0") && !currentLongitude.equals("0") && !String.valueOf(latitude).equals("0") && !String.valueOf(longitude).equals("0")) {
			double meters =  distanceBetween(Double.valueOf(currentLatitude), Double.valueOf(currentLongitude), latitude, longitude);
			// Inclusive bound: a distance of 500 and a measured 500.0 m gives true.
			rv =  ((double)meters <= distance);
		}
		
		return(rv);
	}
	
	/**
	 * Location.distanceBetween writes the distance in meters into results[0]; a one-element array
	 * is enough because the bearings are not needed.
	 */
	static private float distanceBetween(double inFromLatitude, double inFromLongitude, double intoLatitude, double intoLongitude) {
		try { General.Log.v(); } catch (Exception e) { }
		
		float rv = 0.0f;
		
		float[] results = new float[1];
		Location.distanceBetween(inFromLatitude, inFromLongitude, intoLatitude, intoLongitude, results);
		rv = results[0];
		
		return(rv);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		try { General.Log.v(); } catch (Exception e) { }
		
		// Controls must exist before initializeState attaches the click listener to mLocationList
		// and before onEnable fills mLocationListViewAdapter.
		mLocationFragmentView = inflater.inflate(R.layout.location_fragment, container, false);
		
		// Initialize Controls.
		initializeControls();
		
		// Initialize State.
		initializeState();
		
		// Enable.
		this.onEnable();
		
		return(mLocationFragmentView);
	}
	
	/**
	 * Load the payload.  Sets the action bar title.
	 */
	private void loadPayload() {
		try { General.Log.v(); } catch (Exception e) { }
		
		Bundle payload = this.getArguments();
		if (payload != null) {
			String title = payload.getString("title");
			if (title != null) {
				// setSelected(true) lets a marquee-ellipsized TextView scroll a long title.
				mActionBarTitle.setText(title.toUpperCase());
				mActionBarTitle.setSelected(true);
			}	
		}
	}
	
	@Override
	public boolean onBackPressed(boolean killProcess) {
		try { General.Log.v(); } catch (Exception e) { }
		// Clearing both static flags makes the next opening start with no selection and lets the
		// dialog show again.
		mSelected = false;
		mAutomaticLocationDialogShown = false;
		return(super.onBackPressed(killProcess));
	}	
	
	@Override
	public void onEnable() {
		try { General.Log.v(); } catch (Exception e) { }

		this.hideAudioPlayerBar();
		// false: only "Automatic" is listened for until a row is tapped.
		this.registerBroadcastRecievers(false);
		// Builds the list in automatic mode when the stored selection is "Automatic", which is
		// also the default when nothing is stored.
		this.refreshLocations(MainActivity.loadSupportedLocationsList(this, LocalModel.getSharedPreference("SettingsActivity.SELECTED_LOCATION", "Automatic").equals("Automatic")));
		this.configureActionBar();
		this.configureNavigationMenu();
		// Must follow configureActionBar, which assigns mActionBarTitle.
		this.loadPayload();
	}

	@Override
	public void onDisable() {
		try { General.Log.v(); } catch (Exception e) { }
		
		// Stops both broadcast actions while the fragment is disabled.
		this.unregisterBroadcastRecievers();
	}
	
	private void initializeControls() {
		try { General.Log.v(); } catch (Exception e) { }
		
		// Portal Title
		TextView title = (TextView)mLocationFragmentView.findViewById(R.id.title);
		title.setTypeface(LocalModel.getTypeface());
		
		// List.
		mLocationListView = mLocationFragmentView.findViewById(R.id.location_list);
		mLocationListViewAdapter = new LocationViewAdapter(getMainActivity(), R.id.locationlist);
		
		// An INVISIBLE view still takes layout space, so this transparent footer pads the end of
		// the list without drawing anything.
		ImageView imageView = new ImageView(getMainActivity());
		imageView.setBackgroundDrawable(getResources().getDrawable(R.drawable.empty_footer));
		imageView.setAlpha(0);
		imageView.setVisibility(View.INVISIBLE);
		
		mLocationList = (ListView)mLocationListView.findViewById(R.id.locationlist);
		mLocationList.setFooterDividersEnabled(false);
		mLocationList.addFooterView(imageView);
		// One-pixel light grey divider between rows; footer dividers are turned off above.
		mLocationList.setDivider(new ColorDrawable(Color.parseColor("#e7e7e7")));
		mLocationList.setDividerHeight(1);			
		mLocationList.setAdapter(mLocationListViewAdapter);
	}
		
	private void initializeState() {
		try { General.Log.v(); } catch (Exception e) { }
		
		mLocationList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
				try { General.Log.v(); } catch (Exception e) { }
				
				try {
					if (view.isHapticFeedbackEnabled()) {
						view.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
					}
				}
				catch (Exception e) {
					try { General.Log.w(e.getMessage()); } catch (Exception ee) { }
				}
								
				// Clears the cached available stations before the location changes.
				LocalModel.setAvailableStations(null);
				mSelected = true;
				// Re-registers with "Preferences" added so the station update for the new location
				// can close the screen.
				registerBroadcastRecievers(true);
				mLocationListViewAdapter.setSelectedPosition(position);  
				mLocationListViewAdapter.notifyDataSetChanged();  
				
				mAutomaticLocationDialogShown = false;
				// Row 0 is the automatic entry; any other row stores the name at that position in
				// the non-automatic list, so tapping row 2 saves list.get(2).
				if (position == 0) {
					LocalModel.setSharedPreference("SettingsActivity.SELECTED_LOCATION", "Automatic");
					refreshLocations(MainActivity.loadSupportedLocationsList(LocationFragment.this, true));
				} else {
					LocalModel.setSharedPreference("SettingsActivity.SELECTED_LOCATION", MainActivity.loadSupportedLocationsList(LocationFragment.this, false).get(position));
					refreshLocations(MainActivity.loadSupportedLocationsList(LocationFragment.this, false));
				}
				
				// Runs after the preference is written, so it sees the new selection.
				MainActivity.updateLocationCoordinates(LocationFragment.this);
				getMainActivity().getMAMSApplication(getMainActivity());
				
				Handler handler = new Handler();
				Runnable runnable = new Runnable() {
					@Override
					public void run() {
						getMainActivity().onBackPressed();		
					}
				};
				// Back navigation is delayed 250 ms, leaving the highlighted row on screen
				// briefly.
				handler.postDelayed(runnable, 250);
			}			
		});
	}
	
	/**
	 * Unregistering first keeps the receiver from being registered twice when this is called again
	 * after a row tap.
	 */
	private void registerBroadcastRecievers(boolean includePreferenceChanges) {
		try { General.Log.v(); } catch (Exception e) { }
		
		this.unregisterBroadcastRecievers();

		IntentFilter intentFilter = new IntentFilter();
		if (includePreferenceChanges) {
			intentFilter.addAction("Preferences");
		}
		intentFilter.addAction("Automatic");
		LocalBroadcastManager.getInstance(getMainActivity()).registerReceiver(mBroadcastReceiver, intentFilter);			
	
	}
	
	/**
	 * Exceptions are swallowed, so unregistering a receiver that was never registered does no
	 * harm.
	 */
	private void unregisterBroadcastRecievers() {
		try { General.Log.v(); } catch (Exception e) { }
		
		try {
			LocalBroadcastManager.getInstance(getMainActivity()).unregisterReceiver(mBroadcastReceiver);
		} catch (Exception e) {
			
		}
	}	
	
	/**
	 * Does nothing without a network; the coordinates are stored before the request so later
	 * broadcasts compare against them.
	 */
	private void resolveAutomaticLocation() {
		try { General.Log.v(); } catch (Exception e) { }
		
		if(LocalModel.isNetworkAvailable()) {
			mCurrentAutomaticLatitude = MainActivity.getAutomaticLatitude();
			mCurrentAutomaticLongitude = MainActivity.getAutomaticLongitude();
			new LocationModelAdapter(this).resolveLocation(mCurrentAutomaticLatitude, mCurrentAutomaticLongitude);
		}
	}
	
	/**
	 * Stores the resolved name, which may be null, then rebuilds the list as a single automatic
	 * entry when the current first entry differs from that name. A null name gives "Automatic" if
	 * any enabled provider has a last known fix, and otherwise a disabled label plus a one-time
	 * settings dialog; a non-null name gives "Automatic (name)".
	 */
	@Override
	public void onResolveLocation(String locationName) {
		try { General.Log.v(); } catch (Exception e) { }
		
		LocalModel.setSharedPreference("SettingsActivity.AUTOMATIC_LOCATION_KEY", locationName);
		
		ArrayList<String> availableLocations = MainActivity.loadSupportedLocationsList(LocationFragment.this, false);
		if (availableLocations != null && availableLocations.size() > 0) {
			String automaticLocation = availableLocations.get(0);
			// If the first entry already equals the name, the list is left as it is.
			if (automaticLocation != null && !automaticLocation.equals(locationName)) {
				availableLocations.clear();
				if (locationName == null) {
					boolean current = false;
					LocationManager locationManager = (LocationManager)LocalModel.getContext().getSystemService(Context.LOCATION_SERVICE);
					// Stops at the first enabled provider that has a last known location.
					for (String locationProvider : locationManager.getAllProviders()) {
						Location location = locationManager.getLastKnownLocation(locationProvider);
						if (location != null && locationManager.isProviderEnabled(locationProvider)) {
							availableLocations.add("Automatic");
							current = true;
							break;
						}
					}
					
					if (!current) {
						availableLocations.add(String.format(getResources().getString(R.string.location_services_disabled), "Automatic"));
						// The dialog shows only while the automatic location is selected and has
						// not been shown since the last reset.
						if (LocalModel.getSharedPreference("SettingsActivity.SELECTED_LOCATION", "Automatic").equals("Automatic") && !mAutomaticLocationDialogShown) {
							mAutomaticLocationDialogShown = true;
							getMainActivity().onGeneralDialog(
									false,
									null,
									getResources().getString(R.string.location_unknown_title), 
									getResources().getString(R.string.location_unknown_message),
									null,
									getResources().getString(R.string.action_location_settings), 
									true,
									true,										
									new View.OnClickListener() { 
										@Override
										public void onClick(View view) {
											try { General.Log.v(); } catch (Exception e) { }
											
											// Opens the system location settings screen.
											startActivity(new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS));	
										}										
									},
									getResources().getString(R.string.action_cancel),
									null
							);
						}
					}						
				} else {
					// A name "Berlin" gives the entry "Automatic (Berlin)"; any open dialog is
					// dismissed.
					availableLocations.add(String.format("%s (%s)", "Automatic", locationName));
					mAutomaticLocationDialogShown = false;
					getMainActivity().onDismissDialog();
				}
				this.refreshLocations(MainActivity.resolveSupportedLocations(availableLocations));
			}
		}
		
		
	}
	
	@Override
	public void onException(Exception exception) {
		// Lookup failures are only logged; the list stays as it was.
		try { General.Log.w(); } catch (Exception e) { }
		
		
	}
		
	/**
	 * Clears the adapter, adds each location in order (a null list leaves it empty), then
	 * highlights the position MainActivity reports for that list.
	 */
	private void refreshLocations(ArrayList<String> locations) {
		try { General.Log.v(); } catch (Exception e) { }
		
		mLocationListViewAdapter.clear();
		if (locations != null) {
			Iterator<String> i = locations.iterator();
			while (i.hasNext()) {
				String location = i.next();
				mLocationListViewAdapter.add(location);
			}
		}
		
		mLocationListViewAdapter.setSelectedPosition(MainActivity.getSelectedLocationPosition(locations));
		mLocationListViewAdapter.notifyDataSetChanged();
	}	
	
	/********************/
	/* Inherited */
	/********************/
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
	// Extend to provide specific configuration.
	protected void configureActionBar() {
		super.configureActionBar();
		try { General.Log.v(); } catch (Exception e) { }
		
		// Shows the home icon as an up button together with the custom header view.
		this.getActionbar().setDisplayOptions(
				// Home Button
				ActionBar.DISPLAY_SHOW_HOME |
				// Display Header
				ActionBar.DISPLAY_SHOW_CUSTOM |
				// Enable Action Bar Home Button
				ActionBar.DISPLAY_HOME_AS_UP			
		);
		
		// The white color resource is read as a string and parsed into a color.
		this.getActionbar().setBackgroundDrawable(new ColorDrawable(Color.parseColor(getMainActivity().getResources().getString(R.color.color_white))));
		
		this.getActionbar().setCustomView(R.layout.location_action_bar);

		// Depends on setCustomView above; loadPayload later writes the title into this view.
		mActionBarTitle = (TextView)this.getActionbar().getCustomView().findViewById(R.id.title);
		mActionBarTitle.setTypeface(LocalModel.getTypeface());
	}	
	
	@Override
	protected void configureNavigationMenu() {
		try { General.Log.v(); } catch (Exception e) { }
		
		// An empty item list is passed, so this screen adds no menu entries.
		ArrayList<MenuDrawerItem> menu = new ArrayList<MenuDrawerItem>();
		getMainActivity().configureNavigationMenu(menu);
	}
	
}
