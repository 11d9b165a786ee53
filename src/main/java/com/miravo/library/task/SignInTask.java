/*
 * Signs the device in by POSTing to a formatted config URL, or by reading a canned .json file, and
 * parses the reply as the configuration JSON. The request carries the app key, the device id, an
 * advertising id when one exists, the supported feature list, and the previous device id when it
 * differs from the current one. A non-null config stores the current device id as the last one
 * seen and goes to onConfig. Any null result, whether from a missing URL, a failed request or bad
 * JSON, goes to onSessionExpired.
 */
package com.miravo.library.task;

import android.text.TextUtils;

import com.miravo.library.Iadapter.ISessionModelCallback;
import com.miravo.library.LocalModel;
import com.miravo.library.R;
import com.miravo.library.utility.General;

import java.net.URLEncoder;
import java.util.Arrays;

import org.json.JSONObject;

public class SignInTask extends ClipTask<JSONObject> {
	
	private static final String LAST_DEVICE_ID_PREFERENCE = "last_device_id";
	protected ISessionModelCallback mSigninListener = null;
	private String mConfigURL;
	
	public SignInTask(final ISessionModelCallback listener) {
		mSigninListener = listener;
	}

	@Override
    protected JSONObject doInBackground(String... params) {
		super.doInBackground(params);

		try { General.Log.v(); } catch (Exception e) {}

        mConfigURL = params[1];

		String response = null;
		JSONObject configData = null;
		
		try {
			if (mConfigURL != null) {
				if (mConfigURL.trim().toLowerCase().startsWith("http"))
					response = loadHttpResponse();
				else if (mConfigURL.trim().toLowerCase().endsWith(".json"))
					response = LocalModel.loadCannedResponse(mConfigURL);
				// A body that is not valid JSON throws here, so the listener gets onException and
				// then, with a null result, onSessionExpired.
				if (response != null)
					configData = new JSONObject(response);
			}
		} catch (Exception ex) {
			publishProgress(ex);
		}
		
		return configData;
    }

	private String loadHttpResponse() throws Exception {
		try { General.Log.v(); } catch (Exception e) {}
		String response = null;
		try {
			if (prepareHttpURLConnection()) {
				// The feature array is sent as one value in Arrays.toString form, such as "[a,
				// b]".
				if (super.getPostRequest("supported_features", Arrays.toString(LocalModel.getContext().getResources().getStringArray(R.array.supported_feature_array)))) {
					response = super.getResponse();
				}
			}
		} finally {
			closeConnection();
		}
		
		return response;
	}
	
	private boolean prepareHttpURLConnection() throws Exception {
		try { General.Log.v(); } catch (Exception e) {}
		String deviceId = LocalModel.getDeviceId_2();
		// The preference defaults to the current id, so before any successful sign-in the two
		// match and no old_device_id is sent.
		String lastDeviceId = LocalModel.getSharedPreference(LAST_DEVICE_ID_PREFERENCE, deviceId);
		String configUrl = String.format(mConfigURL,
				URLEncoder.encode(LocalModel.getAppKey(), "UTF-8"),
				URLEncoder.encode(deviceId, "UTF-8"));

		String advertisingId = LocalModel.getAdvertisingId();
		if (!TextUtils.isEmpty(advertisingId)) {
			configUrl = String.format("%s&advertiser_id=%s", configUrl,
				URLEncoder.encode(advertisingId, "UTF-8"));
		}

		boolean httpsConnection;
		// When the ids differ, the old one is appended, as in "...&old_device_id=abc"; the
		// connection is prepared the same way in both branches.
		if (deviceId.equals(lastDeviceId)) {
			httpsConnection = super.prepareHttpURLConnection(configUrl, "POST", false);
		} else {
			configUrl = String.format("%s&old_device_id=%s", configUrl, URLEncoder.encode(lastDeviceId, "UTF-8"));
			httpsConnection = super.prepareHttpURLConnection(configUrl, "POST", false);
		}	
		return httpsConnection;
	}
	
	@Override
	protected void retry() throws Exception {
		try { General.Log.w(); } catch (Exception e) {}
		if (isAuthorized()) {
		if (isRetryable()) {
			final SignInTask task = new SignInTask(mSigninListener);
			task.execute(String.valueOf(super.getRetryCount()), mConfigURL);
		}
		} else {
			if (mSigninListener != null) 
				mSigninListener.onSessionExpired();
		}
	}

	@Override
	protected void onProgressUpdate(Object... progress) {
		try { General.Log.e(); } catch (Exception e) {}
		if (mSigninListener != null && progress[0] instanceof Exception) {
			mSigninListener.onException(new Exception((getURL() == null ? "" : String.format("\n\nURL: %s", getURL())), (Throwable) progress[0]));
		}
	}

	@Override
    protected void onPostExecute(JSONObject response) {
        super.onPostExecute(response);
        
		try { General.Log.v(); } catch (Exception e) {}

		if (mSigninListener != null) {
			if (response != null) {
				// The id is saved only after a config is received, so after a failed sign-in the
				// next attempt still sends the old id.
				LocalModel.setSharedPreference(LAST_DEVICE_ID_PREFERENCE, LocalModel.getDeviceId_2());
				mSigninListener.onConfig(response);
			} else {
				mSigninListener.onSessionExpired();
			}
		}
    }
}
