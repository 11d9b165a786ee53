/*
 * Posts a station code to a favorites web service in the background and reports the response
 * string to an IFavoritesModelPostCallback. doInBackground takes the URL template and station code
 * from its arguments and sends only when both are present. loadHttpResponse opens a POST
 * connection, sends it and always closes it. Any exception is published, and the listener then
 * gets null. retry reissues the same post as a new task.
 */
package com.miravo.library.task;

import com.miravo.library.Iadapter.IFavoritesModelPostCallback;
import com.miravo.library.LocalModel;
import com.miravo.library.utility.General;

import java.net.URLEncoder;

public class FavoritesPostTask extends ClipTask< String > 
{	
	protected IFavoritesModelPostCallback mFavoritesListener = null;

	private String mPostFavoritesURL;
	private String mStationCode;

	
	public FavoritesPostTask(IFavoritesModelPostCallback listener)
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
		mPostFavoritesURL = params[1];
		
		//  Station code.
		mStationCode = params[2];

		
		try
		{
            // Both values are needed; if either is null, no request is made and the listener gets
            // null. execute must supply at least three arguments.
            if (mPostFavoritesURL != null && mStationCode != null)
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
            // getPostRequest is called with no body here, so all the data travels in the URL.
            // getResponse runs only after both earlier steps return true.
            if (prepareHttpURLConnection() && super.getPostRequest()) // The favorites post request to the web-service.
                result = super.getResponse();
        }
        finally
        {
            // Runs even when preparation returns false or an exception is thrown, so the
            // connection is released on every path.
            super.closeConnection();
        }

        return result;
    }
    
    
    private boolean prepareHttpURLConnection() throws Exception
    {
        try {General.Log.v();} catch (Exception exception) {;}
        
        // The template fills in this order: station code as given and not encoded, then the UTF-8
        // URL-encoded app key, then the encoded device ID. For example, station "K1" with key "k
        // y" gives "K1" and "k+y".
        return super.prepareHttpURLConnection(String.format(mPostFavoritesURL, mStationCode, URLEncoder.encode(LocalModel.getAppKey(), "UTF-8"), URLEncoder.encode(LocalModel.getDeviceId_2(), "UTF-8")), "POST", false); // The task URL with the data inserted into it.
    }
    
   
    @Override
    protected void retry() throws Exception
    {
        try {General.Log.w();} catch (Exception exception) {;}
        
        // Both checks must pass. The new task gets the retry count first, followed by the same
        // template and station code.
        if (isAuthorized() && isRetryable())
            new FavoritesPostTask(mFavoritesListener).execute(String.valueOf(super.getRetryCount()), mPostFavoritesURL, mStationCode);
    }


    @Override
    protected void onProgressUpdate(Object... values)
    {
        // Receives the exception published from doInBackground; values is not inspected.
        try {General.Log.e();} catch (Exception exception) {;}
    }

    
    @Override
    protected void onPostExecute(String result)
    {
        super.onPostExecute(result);

        try {General.Log.v();} catch (Exception exception) {;}
        
        if (mFavoritesListener != null)
        	mFavoritesListener.onFavoritesPostResult(result);
    }

}
