/*
 * Either fetches the list of supported locations, from a web service or a bundled JSON file, or
 * turns latitude and longitude into a place name with Android's Geocoder. The choice depends on
 * whether a URL is given. Each constructor sets one of two listeners, and onPostExecute uses the
 * same URL test to pick which one hears the result. Failures are published and leave the result
 * null. retry re-runs the request with the same URL and coordinates.
 */
package com.miravo.library.task;

import android.location.Address;
import android.location.Geocoder;

import com.miravo.library.Iadapter.ILocationModelResolveLocationCallback;
import com.miravo.library.Iadapter.ILocationModelSupportedLocationsCallback;
import com.miravo.library.LocalModel;
import com.miravo.library.utility.General;

import java.net.URLEncoder;
import java.util.List;

public class LocationTask extends ClipTask< String > {
    /**
     * Set only by the ILocationModelSupportedLocationsCallback constructor, and called only when a
     * URL was given.
     */
    protected ILocationModelSupportedLocationsCallback mSupportedLocationsListener = null;
    /**
     * Set only by the ILocationModelResolveLocationCallback constructor, and called only when the
     * URL argument was null.
     */
    protected ILocationModelResolveLocationCallback mResolveLocationListener = null;
    public static final String ARRAY_NAME = "supported_locations";
    public static final String CITY = "city";
    public static final String STATE = "state";
    public static final String LATITUDE = "latitude";
    public static final String LONGITUDE = "longitude";
    private String mLatitude;
    private String mLongitude;
    private String mLocationsURL;

    public LocationTask(ILocationModelResolveLocationCallback listener) {
        mResolveLocationListener = listener;
    }

    public LocationTask(ILocationModelSupportedLocationsCallback listener) {
        mSupportedLocationsListener = listener;
    }

    @Override
    protected String doInBackground(String... params) {
        String result = null;
        super.doInBackground(params);
        try {
            General.Log.v();
        } catch (Exception exception) {
            ;
        }
        // execute must supply four arguments: retry count, URL or null, latitude and longitude.
        // Indexing happens before the try, so a shorter array throws.
        mLocationsURL = params[1];
        mLatitude = params[2];
        mLongitude = params[3];
        try {
            if (mLocationsURL != null) {
                // The checks trim and lowercase the URL, so "https" also matches. A value that
                // neither starts with "http" nor ends in ".json" leaves result null.
                if (mLocationsURL.trim().toLowerCase().startsWith("http"))
                    result = loadHttpResponse();
                else if (mLocationsURL.trim().toLowerCase().endsWith(".json"))
                    result = LocalModel.loadCannedResponse(mLocationsURL); // Load a canned response.
            } else {
                // No URL: resolve the coordinates to a place name.
                Geocoder geocoder = new Geocoder(LocalModel.getContext());
                // Asks for at most one address. A null or non-numeric coordinate makes
                // Double.valueOf throw, and the catch below publishes it.
                List<Address> addresses = geocoder.getFromLocation(Double.valueOf(mLatitude).doubleValue(), Double.valueOf(mLongitude).doubleValue(), 1);
                if (addresses.size() > 0) {
                    Address address = addresses.get(0);
                    String city = address.getAddressLine(1);
                    if (city != null)
                        try {
                            city = String.format("%s %s", city.split(" ")[0], city.split(" ")[1]);
                        } catch (Exception exception) {
                            // Reached when the line has no space, so index 1 does not exist. The
                            // text before the first comma is kept; for example, "Springfield"
                            // stays "Springfield".
                            city = city.split(",")[0];
                        }
                    // Falls back from the trimmed line to the sub-admin area, then the locality,
                    // then "Unknown". An empty address list leaves result null.
                    if (city != null)
                        result = city;
                    else if (address.getSubAdminArea() != null)
                        result = address.getSubAdminArea();
                    else if (address.getLocality() != null)
                        result = address.getLocality();
                    else
                        result = "Unknown"; //$NON-NLS-1$
                }
            }
        } catch (Exception exception) {
            // Covers both paths, including Geocoder I/O errors and parse failures.
            publishProgress(exception);
        }
        return result;
    }

    private String loadHttpResponse() throws Exception {
        String result = null;
        try {
            General.Log.v();
        } catch (Exception exception) {
            ;
        }
        try {
            if (prepareHttpURLConnection() && super.getRequest())
                result = super.getResponse();
        } finally {
            super.closeConnection();
        }
        return result;
    }

    private boolean prepareHttpURLConnection() throws Exception {
        try {
            General.Log.v();
        } catch (Exception exception) {
            ;
        }
        // Only the UTF-8 URL-encoded app key and device ID are inserted, in that order; latitude
        // and longitude are not part of the URL.
        return super.prepareHttpURLConnection(String.format(mLocationsURL, URLEncoder.encode(LocalModel.getAppKey(), "UTF-8"), URLEncoder.encode(LocalModel.getDeviceId_2(), "UTF-8")), true); // The task URL with the data inserted into it.
    }

    @Override
    protected void retry() throws Exception {
        try {
            General.Log.w();
        } catch (Exception exception) {
            ;
        }
        // The follow-up task is built with the supported-locations listener and the same URL and
        // coordinates.
        if (isAuthorized() && isRetryable())
            new LocationTask(mSupportedLocationsListener).execute(String.valueOf(super.getRetryCount()), mLocationsURL, mLatitude, mLongitude);
    }

    @Override
    protected void onProgressUpdate(Object... values) {
        try {
            General.Log.e();
        } catch (Exception exception) {
            ;
        }
    }

    @Override
    protected void onPostExecute(String result) {
        super.onPostExecute(result);
        try {
            General.Log.v();
        } catch (Exception exception) {
            ;
        }
        // Routing repeats the null-URL test from doInBackground, so a coordinate lookup always
        // goes to the resolve listener if it is set.
        if (mLocationsURL != null) {
            if (mSupportedLocationsListener != null)
                mSupportedLocationsListener.onSupportedLocations(result);
        } else if (mResolveLocationListener != null)
            mResolveLocationListener.onResolveLocation(result);
    }

}
