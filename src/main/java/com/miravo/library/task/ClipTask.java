/*
 * Base for background HTTP tasks that build a request URL, open one HttpURLConnection, send a GET
 * or a JSON, multipart audio or raw media POST, and read the reply. A subclass's doInBackground
 * calls super first so the retry count arrives in aParams[0], then calls a
 * prepareHttpURLConnection overload, one request method, getResponse, and finally closeConnection.
 * Before the connection opens, mRequestURL is rewritten with the locale, optional coordinates and
 * the auth token. A failed status or an IOException calls the subclass's retry(), where it can
 * check isAuthorized and isRetryable and start a fresh task carrying the bumped count.
 */
package com.miravo.library.task;

import android.os.AsyncTask;

import com.miravo.library.LocalModel;
import com.miravo.library.utility.General.Log;
import com.miravo.library.utility.Network;

import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Result is what a subclass's doInBackground returns to onPostExecute; progress values are plain
 * Objects, so a subclass can publish an exception.
 */
public abstract class ClipTask<Result> extends AsyncTask<String, Object, Result> {

	/**
	 * Used both as a query parameter name by localizeURL and as a request header name on POSTs.
	 */
	private static final String HTTP_ACCEPT_LANGUAGE = "http_accept_language";

	/**
	 * Separator between multipart parts; it appears in the Content-Type header and in every
	 * boundary line, so both must use this same constant.
	 */
	private static final String MULTIPART_FORM_BOUNDARY = "0xClIpInTeRaCtIvE";
	private static final String MULTIPART_TWO_HYPHENS = "--";
	private static final String MULTIPART_END = "\r\n";

	/**
	 * With RETRY_COUNT 1 a request runs at most twice: the original with count 0 and one retry
	 * with count 1, the retry preceded by a RETRY_DELAY sleep in milliseconds.
	 */
	private static final int RETRY_COUNT = 1;
	private static final int RETRY_DELAY = 5000;

	private String mRequestURL = null;
	/**
	 * Cached body of the last response; each request method resets it to null so getResponse reads
	 * the new stream.
	 */
	private String mResponse = null;
	/**
	 * Replaced whenever a connection is prepared, redirects included; every request method assumes
	 * it was prepared and is non-null.
	 */
	private HttpURLConnection mHttpURLConnection = null;
	/**
	 * Set from aParams[0] so that a retried task continues the count of the task that spawned it.
	 */
	private int mCurrentRetryCount = 0;
	/**
	 * Status that getPostResult treats as final: the headers are logged, nothing is retried and
	 * the result is false.
	 */
	protected static final int HTTP_NOT_FOUND = 422;

	/**
	 * Subclasses call this first; aParams[0] must be a decimal string such as "0", or
	 * Integer.valueOf throws NumberFormatException. Always returns null, leaving the real work and
	 * the later parameters to the subclass.
	 */
	@Override
	protected Result doInBackground(String... aParams) {
		// Log calls are wrapped so an exception thrown while logging never interrupts the request;
		// the same pattern repeats throughout.
		try {
			Log.v(Arrays.toString(aParams));
		} catch (Exception e) {}

		mCurrentRetryCount = Integer.valueOf(aParams[0]);

		return null;
	} // doInBackground(String...)


	/**
	 * Uses the default method and keeps the station flag true, so the coordinate check in the
	 * four-argument overload applies whenever aRequireLatLon is true.
	 */
	protected boolean prepareHttpURLConnection(String aRequestURL, boolean aRequireLatLon) throws Exception {
		try {
			Log.v();
		} catch (Exception e) {}

		return prepareHttpURLConnection(aRequestURL, null, aRequireLatLon);
	} // prepareHttpURLConnection(String, boolean)


	protected boolean prepareHttpURLConnection(String aRequestURL, boolean aRequireLatLon, boolean aRequireStation) throws Exception {
		try {
			Log.v();
		} catch (Exception e) {}

		return prepareHttpURLConnection(aRequestURL, null, aRequireLatLon, aRequireStation);
	} // prepareHttpURLConnection(String, boolean, boolean)


	/**
	 * aRequireStation defaults to true here.
	 */
	protected boolean prepareHttpURLConnection(String aRequestURL, String aRequestMethod, boolean aRequireLatLon) throws Exception {
		return prepareHttpURLConnection(aRequestURL, aRequestMethod, aRequireLatLon, true);
	} // prepareHttpURLConnection(String, String, boolean)


	/**
	 * Returns false without touching the connection when both flags are set and both coordinates
	 * read as the default "0"; otherwise it returns false only if Network.getURLConnection gives
	 * null. Example: both flags true and no coordinates saved, so getLatitued("0") and
	 * getLongitued("0") both give "0" and the result is false.
	 */
	protected boolean prepareHttpURLConnection(String aRequestURL, String aRequestMethod, boolean aRequireLatLon, boolean aRequireStation) throws Exception {
		boolean fresult = true;

		try {
			Log.v(String.format("%s: %s", aRequestMethod, aRequestURL));
		} catch (Exception e) {}

		//If lat/lon is required for the request, but not yet available,
		//then abort instead of allowing the request to go through with 0,0
		if (aRequireLatLon && aRequireStation && getLatitued("0").equals("0") && getLongitued("0").equals("0")) {
			fresult = false;
		}
		else {
			// mRequestURL must be set before authenticateURL, which appends to it in place.
			mRequestURL = aRequestURL;

			// A null method lets Network.getURLConnection apply its own default.
			if (aRequestMethod == null) {
				mHttpURLConnection = Network.getURLConnection(authenticateURL(aRequireLatLon));

				if (mHttpURLConnection == null) {
					fresult = false;
				}
			}
			else {
				mHttpURLConnection = Network.getURLConnection(authenticateURL(aRequireLatLon), aRequestMethod);

				if (mHttpURLConnection == null) {
					fresult = false;
				}
			}
		}

		return fresult;
	} // prepareHttpURLConnection(String, String, boolean, boolean)


	private final String authenticateURL(boolean aRequireLatLon) {
		try {
			Log.v();
		} catch (Exception e) {}

		String smethod = null;

		localizeURL();

		if (aRequireLatLon) {
			locationCoordinizeURL();
		}

		// A missing token, or the value "guest", leaves the URL without auth_token.
		smethod = LocalModel.getSharedPreference("authentication_token", null);

		if (smethod != null && !smethod.equals("guest")) {
			try {
				// Joined with "&" without checking for "?", since localizeURL ran first and
				// appends with "?" when the URL had none; the token is read again with "" as the
				// default. An encoding failure only logs and leaves the URL as it was.
				mRequestURL = String.format("%s&auth_token=%s", mRequestURL, URLEncoder.encode(LocalModel.getSharedPreference("authentication_token", ""), "UTF-8"));
			} catch (Exception e1) {
				try {
					Log.w(e1.getMessage());
				} catch (Exception e) {}
			}
		}

		try {
			//Keep the auth token out of the log
			Log.v(mRequestURL.replaceAll("auth_token=[^&]*", "auth_token=***"));
		} catch (Exception e) {}

		return mRequestURL;
	} // authenticateURL(boolean)


	private final void localizeURL() {
		try {
			Log.v();
		} catch (Exception e) {}

		// Appends the locale only if the URL does not already contain the text
		// http_accept_language, so a URL that already carries it gets no second copy.
		if (mRequestURL.contains(HTTP_ACCEPT_LANGUAGE) == false) {
			String sdelimeter = "&";

			// "?" starts the query when the URL has none; otherwise "&" joins one more parameter.
			if (mRequestURL.contains("?") == false) {
				sdelimeter = "?";
			}

			try {
				mRequestURL = String.format("%s%s%s=%s", mRequestURL, sdelimeter, HTTP_ACCEPT_LANGUAGE, URLEncoder.encode(LocalModel.getLocale(), "UTF-8"));
			} catch (Exception e1) {
				try {
					Log.w(e1.getMessage());
				} catch (Exception e) {}
			}

			try {
				Log.v(mRequestURL);
			} catch (Exception e1) {}
		}
	} // localizeURL()


	private final void locationCoordinizeURL() {
		try {
			Log.v();
		} catch (Exception e) {};

		String slatitude = getLatitued("0");
		String slongitude = getLongitued("0");

		// Both parameters are skipped if either coordinate is "0", so a half-known location is not
		// sent.
		if (!slatitude.equals("0") && !slongitude.equals("0")) {
			try {
				String sdelimeter = "&";

				if (mRequestURL.contains("?") == false) {
					sdelimeter = "?";
				}

				mRequestURL = String.format("%s%slatitude=%s&longitude=%s", mRequestURL, sdelimeter, URLEncoder.encode(slatitude, "UTF-8"), URLEncoder.encode(slongitude, "UTF-8"));
			} catch (Exception e) {
				try {
					Log.w(e.getMessage());
				} catch (Exception e1) {}
			}
		}

		try {
			Log.v(mRequestURL);
		} catch (Exception e) {};
	} // locationCoordinizeURL()


	/**
	 * Picks the automatic or manual key from the SettingsActivity.SELECTED_LOCATION preference,
	 * which counts as "Automatic" when unset, and returns aDefault when the chosen key has no
	 * value. Coordinates are strings, and "0" stands for no location throughout this class.
	 */
	public static String getLatitued(String aDefault) {
		try {
			Log.v();
		} catch (Exception e) {}

		String sKey = "manual.latitude";

		if (LocalModel.getSharedPreference("SettingsActivity.SELECTED_LOCATION", "Automatic").equals("Automatic")) {
			sKey = "automatic.latitude";
		}

		return LocalModel.getSharedPreference(sKey, aDefault);
	} // getLatitued(String)


	/**
	 * Same key choice as getLatitued, applied to longitude.
	 */
	public static String getLongitued(String aDefault) {
		try {
			Log.v();
		} catch (Exception e) {}

		String sKey = "manual.longitude";

		if (LocalModel.getSharedPreference("SettingsActivity.SELECTED_LOCATION", "Automatic").equals("Automatic")) {
			sKey = "automatic.longitude";
		}

		return LocalModel.getSharedPreference(sKey, aDefault);
	} // getLongitued(String)


	/**
	 * Returns null instead of throwing when the connection is missing or the lookup fails.
	 */
	protected String getHeaderField(String aKey) {
		try {
			Log.v();
		} catch (Exception e2) {}

		String sfield = null;

		try {
			sfield = mHttpURLConnection.getHeaderField(aKey);
		} catch (Exception e1) {}

		return sfield;
	} // getHeaderField(String)


	/**
	 * Returns true only for 200 or 204 while LocalModel reports the network as available.
	 * Redirects are followed by recursion; any other status or an IOException hands control to
	 * retry() and yields false. Exceptions thrown by retry(), such as the one from isRetryable,
	 * propagate to the caller.
	 */
	protected boolean getRequest() throws Exception {
		try {
			Log.v();
		} catch (Exception e1) {}

		boolean fresult = false;

		try {
			mResponse = null;

			// getResponseCode sends the request if it has not been sent yet, so connect errors
			// arrive here as IOException and reach the catch below.
			int irepsonseCode = mHttpURLConnection.getResponseCode();

			if (irepsonseCode == HttpURLConnection.HTTP_OK || irepsonseCode == HttpURLConnection.HTTP_NO_CONTENT) {
				try {
					Log.d(String.format("GET Response Code: %s", String.valueOf(mHttpURLConnection.getResponseCode())));
				} catch (Exception e1) {}

				try {
					Log.v("[GET Response Headers:");
				} catch (Exception e) {}

				try {
					// Walks headers by index until both the key and the value are null, so an
					// entry with only one of them does not end the loop.
					for (int i = 0; true; i++) {
						String sname = mHttpURLConnection.getHeaderFieldKey(i);
						String svalue = mHttpURLConnection.getHeaderField(i);

						if (sname == null && svalue == null) {
							break;
						}

						try {
							Log.v(sname);
						} catch (Exception e) {}

						try {
							Log.v(svalue);
						} catch (Exception e) {}
					}
				} catch (Exception e1) {}

				try {
					Log.v("]");
				} catch (Exception e1) {}

				try {
					Log.v();
				} catch (Exception e1) {}


				// A success marks the session authorized before the network check decides the
				// result.
				LocalModel.setAuthorized(true);

				fresult = LocalModel.isNetworkAvailable();
			}
			else if ((irepsonseCode == HttpURLConnection.HTTP_MOVED_TEMP) || (irepsonseCode == HttpURLConnection.HTTP_MOVED_PERM) || (irepsonseCode == HttpURLConnection.HTTP_SEE_OTHER)) {
				// The redirect target is prepared with no coordinates and the default method,
				// replacing mHttpURLConnection, and is then read by a recursive getRequest.
				String sredirect = mHttpURLConnection.getHeaderField("Location");

				try {
					Log.d(String.format("GET Response Redirect URL: %s", sredirect));
				} catch (Exception e) {}

				prepareHttpURLConnection(sredirect, false);
				fresult = getRequest();
			}
			else {
				try {
					Log.w(String.format("GET Response Code: %s", String.valueOf(mHttpURLConnection.getResponseCode())));
				} catch (Exception e) {}

				// retry() runs on this background thread; even if it starts a new task, this call
				// still returns false.
				retry();
			}
		}
		catch (IOException e) {
			retry();
		}

		return fresult;
	} // getRequest()


	protected boolean getPostRequest() throws Exception {
		return getPostRequest(null);
	} // getPostRequest()


	/**
	 * aKey is parsed as JSON object text and becomes the base of the body, not a field name; the
	 * device and version fields are then added, replacing same-named keys. Example:
	 * "{\"event\":\"tap\"}" gives
	 * {"event":"tap","app_version":...,"clip_radio_version":...,"device":{...}}.
	 */
	protected boolean getPostRequest(String aKey) throws Exception {
		try {
			Log.v();
		} catch (Exception e) {}

		return getJSONPostRequest(getJSONPostBody(aKey));
	} // getPostRequest(String)


	/**
	 * Here aKey is a field name: aPayload must be JSON array text and is stored under it, or
	 * JSONArray throws JSONException. If either is null, only the base body is sent.
	 */
	protected boolean getPostRequest(String aKey, String aPayload) throws Exception {
		try {
			Log.v();
		} catch (Exception e) {}

		//Initial post request, without key
		JSONObject jobject = getJSONPostBody(null);

		if (aKey != null && aPayload != null) {
			jobject.put(aKey, new JSONArray(aPayload));
		}

		return getJSONPostRequest(jobject);
	} // getPostRequest(String, String)


	private JSONObject getJSONPostBody(String aKey) throws JSONException {
		try {
			Log.v();
		} catch (Exception e) {}

		//Device info
		JSONObject jdevice = new JSONObject().put("operating_system", "Android")
											 .put("brand", LocalModel.getHardwareBrand())
											 .put("carrier", LocalModel.getCarrier())
											 .put("device_model", LocalModel.getHardwareDevice())
											 .put("model", LocalModel.getHardwareModel())
											 .put("os_version", LocalModel.getOSVersion());

		JSONObject jbody = null;

		if (aKey == null) {
			jbody = new JSONObject();
		}
		else {
			jbody = new JSONObject(aKey);
		}

		jbody.put("app_version", LocalModel.getAppVersion())
			 .put("clip_radio_version", LocalModel.getRadioVersion())
			 .put("device", jdevice);

		return jbody;
	} // getJSONPostBody(String)


	/**
	 * Request properties are set before getOutputStream, because HttpURLConnection rejects them
	 * once it is connected.
	 */
	private boolean getJSONPostRequest(JSONObject aBody) throws Exception {
		try {
			Log.v(aBody.toString());
		} catch (Exception e) {}

		mResponse = null;

		mHttpURLConnection.setDoOutput(true);
		mHttpURLConnection.setRequestProperty("Date", LocalModel.getRequestTime());
		mHttpURLConnection.setRequestProperty(HTTP_ACCEPT_LANGUAGE, LocalModel.getLocale());
		mHttpURLConnection.setRequestProperty("Content-Type", "application/json");

		DataOutputStream doutputStream = new DataOutputStream (mHttpURLConnection.getOutputStream());
		// Drops every non-ASCII character and collapses each whitespace run to one space, inside
		// string values too, so writeBytes, which writes one byte per char, sends pure ASCII.
		// Example: "Café  bar" becomes "Caf bar".
		String sbody = aBody.toString().replaceAll("[^\\x00-\\x7F]", "").replaceAll("\\s+", " ");

		doutputStream.writeBytes(sbody);
		doutputStream.flush();
		doutputStream.close();

		return getPostResult();
	} // getJSONPostRequest(JSONObject)


	/**
	 * Sends one multipart part named "audio" with filename sound.caf; a null or empty aFileName
	 * leaves only the closing boundary line in the body.
	 */
	protected boolean getAudioPostRequest(String aFileName) throws Exception {
		try {
			Log.v();
		} catch (Exception e1) {}

		mResponse = null;

		mHttpURLConnection.setDoOutput(true);
		mHttpURLConnection.setRequestProperty("Date", LocalModel.getRequestTime());
		mHttpURLConnection.setRequestProperty(HTTP_ACCEPT_LANGUAGE, LocalModel.getLocale());
	    mHttpURLConnection.setRequestProperty("Connection", "Keep-Alive");

		mHttpURLConnection.setRequestProperty("Charset", "UTF-8");
		mHttpURLConnection.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + MULTIPART_FORM_BOUNDARY);

		DataOutputStream doutputStream = new DataOutputStream (mHttpURLConnection.getOutputStream());

		if (aFileName != null && aFileName.length() > 0) {
			// Part layout: boundary line, two header lines, a blank line, the raw file bytes, then
			// CRLF before the closing "--boundary--" line.
			doutputStream.writeBytes(MULTIPART_TWO_HYPHENS + MULTIPART_FORM_BOUNDARY + MULTIPART_END);
	        doutputStream.writeBytes("Content-Disposition: form-data; name=\"audio\"; filename=\"sound.caf\"" + MULTIPART_END);
	        doutputStream.writeBytes("Content-Type: application/octet-stream" + MULTIPART_END);
	        doutputStream.writeBytes(MULTIPART_END);

	        FileInputStream fileInputStream = new FileInputStream(aFileName);

			int ibufferSize = 1024;
			int ibytesRead;
			byte [] abytearray = new byte[ibufferSize];

			// Copies the file in 1024-byte blocks until read returns -1 at end of file.
			while ((ibytesRead = fileInputStream.read(abytearray)) != -1) {
				doutputStream.write(abytearray, 0, ibytesRead);
			}

			fileInputStream.close();

			doutputStream.writeBytes(MULTIPART_END);
		}

		doutputStream.writeBytes(MULTIPART_TWO_HYPHENS + MULTIPART_FORM_BOUNDARY + MULTIPART_TWO_HYPHENS + MULTIPART_END);
		doutputStream.flush();
		doutputStream.close();

		return getPostResult();
	} // getAudioPostRequest(String)


	/**
	 * The file bytes form the whole body, with aMimeType as Content-Type; a null or empty
	 * aFileName sends an empty body.
	 */
	protected boolean getMediaPostRequest(String aFileName, String aMimeType) throws Exception {
		try {
			Log.v();
		} catch (Exception e1) {}

		mResponse = null;

		mHttpURLConnection.setDoOutput(true);
		// A chunk length of 0 selects the default chunk size, so the body streams without a known
		// length.
		mHttpURLConnection.setChunkedStreamingMode(0);
		mHttpURLConnection.setRequestProperty("Date", LocalModel.getRequestTime());
		mHttpURLConnection.setRequestProperty(HTTP_ACCEPT_LANGUAGE, LocalModel.getLocale());
		mHttpURLConnection.setRequestProperty("Content-Type", aMimeType);

		DataOutputStream doutputStream = new DataOutputStream (mHttpURLConnection.getOutputStream());

		if (aFileName != null && aFileName.length() > 0) {
	        FileInputStream fileInputStream = new FileInputStream(aFileName);

			int ibufferSize = 1024;
			int ibytesRead;
			byte [] abytearray = new byte[ibufferSize];

			while ((ibytesRead = fileInputStream.read(abytearray)) != -1) {
				doutputStream.write(abytearray, 0, ibytesRead);
			}

			fileInputStream.close();
		}

		doutputStream.flush();
		doutputStream.close();

		return getPostResult();
	} // getMediaPostRequest(String, String)


	/**
	 * 200, 201 and 202 count as success, giving true only while the network is available.
	 * HTTP_NOT_FOUND returns false with the headers logged and no retry; any other status or an
	 * IOException calls retry() and returns false.
	 */
	private boolean getPostResult() throws Exception {
		try {
			Log.v();
		} catch (Exception e1) {}

		boolean fresult = false;

		// Responses from the server (code and message)
		try {
			int irepsonseCode = mHttpURLConnection.getResponseCode();

			if (irepsonseCode == HttpURLConnection.HTTP_OK || irepsonseCode == HttpURLConnection.HTTP_CREATED || irepsonseCode == HttpURLConnection.HTTP_ACCEPTED) {
				try {
					Log.d(String.format("POST Response Code: %s", String.valueOf(mHttpURLConnection.getResponseCode())));
				} catch (Exception e1) {}

				LocalModel.setAuthorized(true);

				fresult = LocalModel.isNetworkAvailable();
			}
			else if (mHttpURLConnection.getResponseCode() == HTTP_NOT_FOUND) {
				try {
					Log.w(String.format("POST Response Code: %s", String.valueOf(mHttpURLConnection.getResponseCode())));
				} catch (Exception e) {}

				try {
					Log.v("[POST Response Headers:");
				} catch (Exception e) {}

				try {
					for (int i = 0; true; i++) {
						String sname = mHttpURLConnection.getHeaderFieldKey(i);
						String svalue = mHttpURLConnection.getHeaderField(i);

						if (sname == null && svalue == null) {
							break;
						}

						try {
							Log.v(sname);
						} catch (Exception e) {}

						try {
							Log.v(svalue);
						} catch (Exception e) {}
					}
				} catch (Exception e1) {}

				try {
					Log.v("]");
				} catch (Exception e1) {}

				try {
					Log.v();
				} catch (Exception e1) {}
	        }
			else {
				try {
					Log.w(String.format("POST Response Code: %s", String.valueOf(mHttpURLConnection.getResponseCode())));
				} catch (Exception e) {}

				retry();
			}
		}
		catch (IOException e) {
			retry();
		}

		return fresult;
	} // getPostResult()


	/**
	 * Reads the body once and caches it in mResponse, so later calls return the same string
	 * without touching the consumed stream; the request methods clear the cache.
	 */
	protected String getResponse() throws Exception {
		try {
			Log.v();
		} catch (Exception e) {}

		String sresponse = mResponse == null ? Network.fetch(mHttpURLConnection.getInputStream()) : mResponse;

		mResponse = sresponse;

		return sresponse;
	} // getResponse()


	/**
	 * Any status other than 401 counts as authorized; a 401 also clears LocalModel's authorized
	 * flag, which is never set to true here.
	 */
	protected boolean isAuthorized() throws Exception  {
		try {
			Log.v();
		} catch (Exception e1) {}

		boolean fauthorized = false;

		if (mHttpURLConnection.getResponseCode() != HttpURLConnection.HTTP_UNAUTHORIZED) {
			fauthorized = true;
		}
		else {
	    	fauthorized = false;
		}

		if (!fauthorized) {
			LocalModel.setAuthorized(false);
		}

		return fauthorized;
	} // isAuthorized()


	protected String getURL() {
		try {
			Log.v();
		} catch (Exception e) {}

		return mRequestURL;
	} // getURL()


	protected int getRetryCount() {
		try {
			Log.v();
		} catch (Exception e) {}

		return mCurrentRetryCount;
	} // getRetryCount()


	/**
	 * Either returns true after bumping the count and sleeping RETRY_DELAY ms, or throws; it never
	 * returns false. Airplane mode throws at once without counting. Example: count 0 becomes 1, 1
	 * <= 1, sleep, true; the spawned task starts at 1, which becomes 2 > 1, so it throws.
	 */
	protected final boolean isRetryable() throws Exception {
		try {
			Log.v();
		} catch (Exception e) {}

		boolean fretryable = true;

		if (LocalModel.isAirplaneModeOn())  {
			fretryable = false;
		}
		else {
			mCurrentRetryCount++;

			if (mCurrentRetryCount <= RETRY_COUNT) {
				try {
					Log.w(String.format("Retrying %s Of %s", mCurrentRetryCount, RETRY_COUNT));
				} catch (Exception e) {}

				Thread.sleep(RETRY_DELAY);
			}
			else {
				fretryable = false;
			}
		}

		if (!fretryable) {
			// The message is the URL alone when the network is down, or "code - message", a blank
			// line and the URL when it is up, using the current connection's status.
			String smessage = mRequestURL.toString();

			if (LocalModel.isNetworkAvailable()) {
				smessage = String.format("%d - %s\n\n%s", mHttpURLConnection.getResponseCode(), mHttpURLConnection.getResponseMessage(), mRequestURL.toString());
			}

			throw new Exception(smessage);
		}

		return fretryable;
	} // isRetryable()


	/**
	 * Called on the background thread after a failed status or an IOException; it may start a
	 * replacement task or throw to abort.
	 */
	protected abstract void retry() throws Exception;


	/**
	 * Swallows every error, including a connection that was never prepared, so it can sit in a
	 * finally block.
	 */
	protected void closeConnection() {
		try {
			Log.v();
		} catch (Exception e) {}

		try {
			mHttpURLConnection.disconnect();
		} catch (Exception e) {}
	} // closeConnection()


	protected static void cacheResponse(String aPreferenceKey, String aResponse) {
		LocalModel.setSharedPreference(aPreferenceKey, aResponse);
 	} // cacheResponse(String, String)


	/**
	 * Stores null under the key.
	 */
	public static void clearCachedResponse(String aPreferenceKey) {
		LocalModel.setSharedPreference(aPreferenceKey, null);
	}


} // ClipTask
