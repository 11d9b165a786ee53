/*
 * Requests a feed for one or more stations from a web service in the background and hands the
 * response string to an IFeedModelCallback. The URL is built from a template, the given station
 * codes, the encoded app key and device ID, and a comma-joined list of supported features read
 * from app resources. loadHttpResponse sends the request and always closes the connection.
 * Failures are published and produce a null result, and retry re-runs the feed with the same
 * inputs.
 */
package com.miravo.library.task;

import android.content.res.Resources;

import com.miravo.library.Iadapter.IFeedModelCallback;
import com.miravo.library.LocalModel;
import com.miravo.library.R;
import com.miravo.library.utility.General;

import java.net.URLEncoder;

public class FeedTask extends ClipTask< String > 
{	
	protected IFeedModelCallback mFeedListener = null;

	private String mFeedURL;
	private String mStationCodes;
	
	
	public FeedTask(IFeedModelCallback listener)
    {
		super();

		mFeedListener = listener;
    }
	
	
	@Override
	protected String doInBackground(String... params)
	{
		String results = null;

		super.doInBackground(params);
		
        try {General.Log.v();} catch (Exception exception) {;}
        
        //  Feed URL.
		mFeedURL = params[1];
		
		//  Station codes.
		mStationCodes = params[2];
		
		try
		{
            // Needs both the URL template and the station codes; if either is null, result stays
            // null and no request is made.
            if (mFeedURL != null && mStationCodes != null)
            	results = loadHttpResponse();
		}
		catch (Exception exception)
		{
			publishProgress(exception);
		}

		return results;
	}
	
	
    private String loadHttpResponse() throws Exception
    {
        String results = null;

        try {General.Log.v();} catch (Exception exception) {;}
        
        try
        {
            // The request and response steps run only after preparation returns true. The finally
            // guarantees closeConnection on every path.
            if (prepareHttpURLConnection() && super.getRequest()) // The feed request to the web-service.
            	results = super.getResponse();
        }
        finally
        {
            super.closeConnection();
        }

        return results;
    }
    

    private boolean prepareHttpURLConnection() throws Exception
    {
        try {General.Log.v();} catch (Exception exception) {;}
        
        Resources		resources 				= LocalModel.getContext().getResources();
        String[]		supportedFeaturesArray 	= resources.getStringArray(R.array.supported_feature_array);
        StringBuilder	supportedFeatures 		= new StringBuilder();
        
        // The separator comes before every item except the first, so ["a","b","c"] becomes
        // "a,b,c", and an empty array gives an empty string.
        for (String supportedFeature : supportedFeaturesArray)
        {
        	if (supportedFeatures.length() > 0)
        		supportedFeatures.append(",");
        	supportedFeatures.append(supportedFeature);
        }
        
        // The station codes fill the first %s without encoding, followed by the UTF-8 URL-encoded
        // app key and device ID.
        String url = String.format(mFeedURL, mStationCodes, URLEncoder.encode(LocalModel.getAppKey(), "UTF-8"), URLEncoder.encode(LocalModel.getDeviceId_2(), "UTF-8")); // The base feed URL with the station codes inserted into it.
        
        // The parameter is appended with "&", so the formatted template must already carry a query
        // string. With features "a,b", the URL ends "&supported_features=a,b".
        url = String.format("%s&supported_features=%s", url, supportedFeatures.toString());

        return super.prepareHttpURLConnection(url, false); // Configure the HttpURLConnection for this task.
    }


    @Override
    protected void retry() throws Exception
    {
        try {General.Log.w();} catch (Exception exception) {;}
        
        // The new task gets the retry count first and the unchanged template and station codes
        // after it; nothing happens unless both checks pass.
        if (isAuthorized() && isRetryable())
            new FeedTask(mFeedListener).execute(String.valueOf(super.getRetryCount()), mFeedURL, mStationCodes);
    }


    @Override
    protected void onProgressUpdate(Object... values)
    {
        // The exception from doInBackground arrives in values and is not read.
        try {General.Log.e();} catch (Exception exception) {;}
    }

    
    @Override
    protected void onPostExecute(String result)
    {
        super.onPostExecute(result);

        try {General.Log.v();} catch (Exception exception) {;}
        
        // result is null after a skipped request, a failed step or an exception.
        if (mFeedListener != null)
        	mFeedListener.onFeedResult(result);
    }

}
