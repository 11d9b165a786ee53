/*
 * Runs location lookups through LocationTask in two modes: supportedLocations sends a URL with
 * null coordinate slots, and resolveLocation sends coordinates with a null URL. Each constructor
 * sets one of the two callbacks and leaves the other null, so which method gets a non-null
 * listener depends on how the instance was built.
 */
package com.miravo.library.adapter;

import com.miravo.library.Iadapter.ILocationModel;
import com.miravo.library.Iadapter.ILocationModelResolveLocationCallback;
import com.miravo.library.Iadapter.ILocationModelSupportedLocationsCallback;
import com.miravo.library.task.LocationTask;
import com.miravo.library.utility.General;

public class LocationModelAdapter implements ILocationModel {

	private ILocationModelSupportedLocationsCallback mSupportedLocationsListener = null;
    private ILocationModelResolveLocationCallback mResolveLocationListener = null;

	public LocationModelAdapter(ILocationModelResolveLocationCallback listener) {
		try {General.Log.v();} catch (Exception e) {}
        mResolveLocationListener = listener;
	}

    public LocationModelAdapter(ILocationModelSupportedLocationsCallback listener) {
        try {
            General.Log.v();
        } catch (Exception e) {
        }
        mSupportedLocationsListener = listener;
    }
	
	@Override
	public void supportedLocations(String url) {
		try {General.Log.v(String.format("URL: %s", url));} catch (Exception e) {}
		// Slots: "0", URL, null latitude, null longitude.
		new LocationTask(mSupportedLocationsListener).execute(String.valueOf(0), url, null, null);
	}

    @Override
    public void resolveLocation(String latitude, String longitude) {
        try {General.Log.v(String.format("Latitude: %s Longitude: %s", latitude, longitude));} catch (Exception e) {}
        // Slots: "0", null URL, latitude, longitude, with coordinates kept as strings.
        new LocationTask(mResolveLocationListener).execute(String.valueOf(0), null, latitude, longitude);
    }
}
