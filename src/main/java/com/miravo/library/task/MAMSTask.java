/*
 * Requests application data from a service in the background, or loads it from a bundled JSON
 * file, and reports the string to an IMAMSModelCallback. For the web path, the URL is built from a
 * template with the encoded app key. Supported features from app resources and the last stored
 * announcement text and image IDs are appended to it. loadHttpResponse sends the request and
 * always closes the connection. Errors are published and give a null result, and retry re-runs the
 * request with the same URL.
 */
package com.miravo.library.task;

import android.content.res.Resources;

import com.miravo.library.Iadapter.IMAMSModelCallback;
import com.miravo.library.LocalModel;
import com.miravo.library.R;
import com.miravo.library.utility.General;

import java.net.URLEncoder;

public class MAMSTask extends ClipTask<String> {
    protected IMAMSModelCallback mMAMSListener = null;
    private String mMAMSURL;

    public MAMSTask(IMAMSModelCallback listener) {
        mMAMSListener = listener;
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
        // MAMS URL.
        mMAMSURL = params[1];
        try {
            // The else-if binds to the inner if. A URL that is neither "http…" nor "….json", after
            // trimming and lowercasing, leaves result null, as does a null URL.
            if (mMAMSURL != null)
                if (mMAMSURL.trim().toLowerCase().startsWith("http")) //$NON-NLS-1$
                    result = loadHttpResponse();
                else if (mMAMSURL.trim().toLowerCase().endsWith(".json")) //$NON-NLS-1$
                    result = LocalModel.loadCannedResponse(mMAMSURL); // Load a canned response.
        } catch (Exception exception) {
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
            // The response is read only after preparation and the request both return true. The
            // finally closes the connection on every path.
            if (prepareHttpURLConnection() && super.getRequest())
                result = super.getResponse(); // The MAMS request to the web-service.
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
        Resources resources = LocalModel.getContext().getResources();
        String[] supportedFeaturesArray = resources.getStringArray(R.array.supported_feature_array);
        StringBuilder supportedFeatures = new StringBuilder();
        // A comma goes before every feature after the first, so ["a","b"] becomes "a,b", and an
        // empty array gives an empty value.
        for (String supportedFeature : supportedFeaturesArray) {
            if (supportedFeatures.length() > 0)
                supportedFeatures.append(','); //$NON-NLS-1$
            supportedFeatures.append(supportedFeature);
        }
        // Either ID may be null; the format below substitutes an empty string for null.
        String lastMessageID = LocalModel.getAnnouncementsLastTextId();
        String lastImageID = LocalModel.getAnnouncementsLastImageId();
        // The template's only %s takes the UTF-8 URL-encoded app key. Unlike the other tasks, no
        // device ID is inserted.
        String url = String.format(mMAMSURL, URLEncoder.encode(LocalModel.getAppKey(), "UTF-8")); // The MAMS URL with the app key inserted into it.
        // With features "a,b" and both IDs null, the URL ends
        // "&supported_features=a,b&last_message_id=&last_image_id=". The leading "&" means the
        // template must already have a query string.
        url = String.format("%s&supported_features=%s&last_message_id=%s&last_image_id=%s", url, supportedFeatures.toString(), lastMessageID != null ? lastMessageID : "", lastImageID != null ? lastImageID : "");
        return super.prepareHttpURLConnection(url, true, false); 
    }

    @Override
    protected void retry() throws Exception {
        try {
            General.Log.w();
        } catch (Exception exception) {
            ;
        }
        // Only the retry count and the template are passed on. The features and last IDs are read
        // again when the new task prepares its URL.
        if (isAuthorized() && isRetryable())
            new MAMSTask(mMAMSListener).execute(String.valueOf(super.getRetryCount()), mMAMSURL);
    }

    @Override
    protected void onProgressUpdate(Object... values) {
        try {
            // The published exception is in values but is not read.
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
        // result is null for an unmatched or null URL, a failed step or an exception.
        if (mMAMSListener != null)
            mMAMSListener.onMAMSApplicationResult(result);
    }

}
