/*
 * Fetches the findable-favorites list from a web service in the background and gives the raw
 * response string to an IFavoritesModelGetFindableCallback. doInBackground reads a URL template
 * and a location flag from its arguments. loadHttpResponse prepares, sends and closes the
 * connection, and onPostExecute passes the result to the listener, or null if anything failed.
 * Exceptions are published through publishProgress rather than thrown. retry starts a new task
 * with the same arguments and the current retry count.
 */
package com.miravo.library.task;

import com.miravo.library.Iadapter.IFavoritesModelGetFindableCallback;
import com.miravo.library.LocalModel;
import com.miravo.library.utility.General;

import java.net.URLEncoder;

public class FavoritesGetFindableTask extends ClipTask< String > 
{	
	/**
	 * May be null, in which case onPostExecute discards the result.
	 */
	protected IFavoritesModelGetFindableCallback mFavoritesListener = null;

	private String mGetFavoritesURL;
	private boolean locationCoordinatesRequired;


	public FavoritesGetFindableTask(IFavoritesModelGetFindableCallback listener)
    {
		super();

		mFavoritesListener = listener;
    }


	@Override
	protected String doInBackground(String... params)
	{
		String result = null;

		super.doInBackground(params);
		
        try {General.Log.v();} catch (Exception exception) {;}
        
        //  Favorites URL.
		mGetFavoritesURL = params[1];
		
		// Boolean.valueOf yields true only for "true" in any letter case, and false for null or
		// any other text. execute must get at least three arguments, and this indexing sits
		// outside the try, so a shorter array throws instead of being published.
		locationCoordinatesRequired = Boolean.valueOf(params[2]);
		
		try
		{
            // With a null template, no request is made and the listener later receives null.
            if (mGetFavoritesURL != null)
                result = loadHttpResponse();
		}
		catch (Exception exception)
		{
			publishProgress(exception);
		}

		return result;
	}
	
	
    private String loadHttpResponse() throws Exception
    {
        String result = null;

        try {General.Log.v();} catch (Exception exception) {;}
        
        try
        {
            // The checks short-circuit: getRequest runs only if preparation succeeded, and
            // getResponse only if both did. The finally closes the connection even when
            // preparation fails or an exception escapes to doInBackground's catch.
            if (prepareHttpURLConnection() && super.getRequest()) // The favorites request to the web-service.
                result = super.getResponse();
        }
        finally
        {
            super.closeConnection();
        }

        return result;
    }
    
    
    private boolean prepareHttpURLConnection() throws Exception
    {
        try {General.Log.v();} catch (Exception exception) {;}
        
        // In the template, the first %s takes the app key and the second takes the device ID. Both
        // are URL-encoded as UTF-8, so a space becomes "+"; the location flag is passed through
        // unchanged.
        return super.prepareHttpURLConnection(String.format(mGetFavoritesURL, URLEncoder.encode(LocalModel.getAppKey(), "UTF-8"), URLEncoder.encode(LocalModel.getDeviceId_2(), "UTF-8")), true, locationCoordinatesRequired); // The task URL with the data inserted into it.
    }
    
    
    @Override
    protected void retry() throws Exception
    {
        try {General.Log.w();} catch (Exception exception) {;}
        
        // Nothing happens unless both checks pass. The new task gets the retry count in the first
        // argument slot, which doInBackground hands to the superclass and never reads itself.
        if (isAuthorized() && isRetryable())
            new FavoritesGetFindableTask(mFavoritesListener).execute(String.valueOf(super.getRetryCount()), mGetFavoritesURL, String.valueOf(locationCoordinatesRequired));
    }


    @Override
    protected void onProgressUpdate(Object... values)
    {
        // values holds the exception passed to publishProgress in doInBackground, but the body
        // reads nothing from it.
        try {General.Log.e();} catch (Exception exception) {;}
    }

    
    @Override
    protected void onPostExecute(String result)
    {
        super.onPostExecute(result);

        try {General.Log.v();} catch (Exception exception) {;}
        
        if (mFavoritesListener != null)
        	mFavoritesListener.onFavoritesGetFindableResult(result);
    }

}
