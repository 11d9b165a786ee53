/*
 * Runs a WebView that loads a remote page and trades clip data with it through javascript: calls
 * and custom clip-api: URLs. initializeWebExternalBehavior creates the WebView once and loads the
 * address built by initializeURL, and BaseWebViewClient sets mInitialized whenever a page
 * finishes. Clips collected by appendExternalClip are sent as one batch by processExternalClips.
 * If the page has not finished yet, the WebView's tag marks the batch as pending and
 * onPageFinished sends it again with the saved thumbnail size. Navigations to clip-api: URLs are
 * intercepted, and the set-dynamic-clips command stores its chits argument through LocalModel.
 */
package com.miravo.clip.library.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.webkit.SslErrorHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.miravo.library.LocalModel;
import com.miravo.library.task.ClipTask;
import com.miravo.library.utility.General;
import com.miravo.library.utility.Network;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public abstract class WebExternalBehaviorActivity extends LibraryActivity {
	
	/**
	 * Compared with the command that Network.parseURLCommand pulls out of a clip-api: URL in
	 * loadCustomURL.
	 */
	public static final String CUSTOM_URL_SET_DYNAMIC_CLIPS = "set-dynamic-clips";
	
	/**
	 * Tag values put on mWebView. onPageFinished acts only on PENDING_PROCESS_EXTERNAL_CLIPS, and
	 * a successful dispatch swaps it for WEBVIEW_INITIALIZED so later page loads do not resend.
	 */
	private static int WEBVIEW_INITIALIZED = 0;
	
	private static int PENDING_PROCESS_EXTERNAL_CLIPS = 1;
	
	private WebView mWebView = null;
	
	/**
	 * Reset to false on every initialize call and set to true on each onPageFinished. It decides
	 * whether JavaScript calls are posted now or deferred.
	 */
	private boolean mInitialized = false;
	
	/**
	 * Batch built up by appendExternalClip. It is set to null after every send attempt, whether
	 * the send worked or threw.
	 */
	private JSONArray mExternalClips = null;
	
	/**
	 * Kept so that a batch deferred until page load can be replayed from onPageFinished with the
	 * same size.
	 */
	private String mThumbnailSize = null;
	
	/*****************
	 * Lifecycle
	 *****************/
	@Override
	protected void onCreate(Bundle savedInstanceState, boolean shouldRefresh) {
		super.onCreate(savedInstanceState, shouldRefresh);
		try {General.Log.v();} catch (Exception e) {}
	}
	
	public void initializeWebExternalBehavior(Context context) {
		try {General.Log.v();} catch (Exception e) {}
		
		if (LocalModel.webExternalBehaviorEnabled()) {
			// Initialize flag
			mInitialized = false;
			// If the WebView doesn't exist, then create it
			if (mWebView ==  null) {
				// The WebView is created only once and reused. Later calls just reset the flag and
				// reload the page. JavaScript and DOM storage are on because the page is driven
				// through javascript: URLs. The app cache is capped at 8 MB (8 * 1024 * 1024
				// bytes) in the shared web cache directory.
				mWebView = new WebView(context);
				mWebView.getSettings().setJavaScriptEnabled(true);
				mWebView.getSettings().setPluginState(WebSettings.PluginState.ON);
				mWebView.getSettings().setAppCacheMaxSize(8 * 1024 * 1024);
				mWebView.getSettings().setAppCachePath(LocalModel.getSharedWebCacheDirectory(LocalModel.getContext()).getAbsolutePath());
				mWebView.getSettings().setAppCacheEnabled(true);
				mWebView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
				mWebView.getSettings().setDomStorageEnabled(true);
				mWebView.setWebViewClient(new BaseWebViewClient());
			}
			// Load the URL
			mWebView.loadUrl(initializeURL());
		}
	}
	
	public void appendExternalClip(JSONObject clipJSON) {
		try {General.Log.v();} catch (Exception e) {}
		
		if (mExternalClips == null) {
			mExternalClips = new JSONArray();
		}
		mExternalClips.put(clipJSON);
	}
	
	public void processExternalClips(String thumbnailSize) {
		try {General.Log.v();} catch (Exception e) {}
		
		// A null or empty batch does nothing at all, and the thumbnail size is not stored either.
		if (mExternalClips != null && mExternalClips.length() > 0) {
			// Set thumbnail size to member variable
			mThumbnailSize = thumbnailSize;
			// Check initialization
			if (mInitialized) {
				mWebView.setTag(WEBVIEW_INITIALIZED);
				// The runnable goes to a Handler on the calling thread's looper. mExternalClips is
				// read only when it runs, so clips appended before then join the same batch.
				new Handler().post(new Runnable() {
					@Override
					public void run() {
						try {
							JSONObject data = new JSONObject();
							if (!TextUtils.isEmpty(mThumbnailSize)) {
								data.put("thumbnail_size", mThumbnailSize);
							}
							// The payload takes the form {"thumbnail_size":..., "latitude":...,
							// "longitude":..., "chits":[...]}. It is pasted into the JavaScript
							// call as a JSON literal argument.
							data.put("latitude", ClipTask.getLatitued("0"));
							data.put("longitude", ClipTask.getLongitued("0"));
							data.put("chits", mExternalClips);
							mWebView.loadUrl(String.format("javascript:Clip.html5.processExternalBehavior(%s)", data.toString()));
						}
						catch (Exception e) {}
						finally {
							// Because this runs in finally, a batch whose send threw is dropped
							// rather than kept for a retry.
							mThumbnailSize = null;
							mExternalClips = null;
						}
					}
				});
			}
			else {
				// The page is not ready yet, so the batch stays queued, and onPageFinished calls
				// this method again with mThumbnailSize.
				mWebView.setTag(PENDING_PROCESS_EXTERNAL_CLIPS);
			}
		}
	}
	
	public void onClickExternalClip(final JSONObject clipJSON) {
		try {General.Log.v();} catch (Exception e) {}
		
		// A click that arrives before the page has finished is dropped, not queued.
		if (mInitialized) {
			new Handler().post(new Runnable() {
				@Override
				public void run() {
					try {
						mWebView.loadUrl(String.format("javascript:Clip.html5.onClickExternalBehavior(%s)", clipJSON.toString()));
					}
					catch (Exception e) {}
				}
			});
		}
	}

	private String initializeURL() {
		try {General.Log.v();} catch (Exception e) {}
		
		// Returns null if any step throws, for example when the base URL is null at url.contains.
		// A base without "?" gets "?app_key=K", and one that already has "?" gets "&app_key=K".
		// The device, location and version pairs follow, and then the advertiser and
		// authentication parameters.
		String url = null;
		// Catch exceptions
		try {
			// URL
			url = LocalModel.getMAMSWebExternalBehaviorURL();
			// App key
			url = String.format("%s%sapp_key=%s", url, (url.contains("?") ? "&" : "?"), LocalModel.getAppKey());
			// Device ID
			url = String.format("%s&device_id=%s", url, LocalModel.getDeviceId_2());
			// Latitude
			url = String.format("%s&%s=%s", url, "latitude", ClipTask.getLatitued("0"));
			// Longitude
			url = String.format("%s&%s=%s", url, "longitude", ClipTask.getLongitued("0"));
			// API version
			url = url + "&api_version=3.6";
			// Attribute the advertiser ID
			url = LibraryActivity.advertiserIdURL(url);
			// Add the authentication information
			url = LibraryActivity.authenticateURL(url);
		}
		catch (Exception e) {}
		
		return url;
	}
	
	@SuppressLint("DefaultLocale")
	private boolean loadCustomURL(String customURL) {
		try {General.Log.v(customURL);} catch (Exception e) {}
		
		// Catch exceptions
		try {
			// Parse the command
			String command = Network.parseURLCommand(customURL);
			// Check if is set-dynamic-clips
			if (command.equals(CUSTOM_URL_SET_DYNAMIC_CLIPS)) {
				// The arguments arrive decoded. A malformed chits value throws inside the try, and
				// the method returns false.
				Map<String, String> arguments = Network.parseAndDecodeURLArguments(customURL);
				// Set dynamic clips
				JSONArray dynamicClips = new JSONArray(arguments.get("chits"));
				if (dynamicClips != null) {
					LocalModel.setDynamicClips(dynamicClips.toString());
				}
				// Return handled
				return true;
			}
		}
		catch (Exception e) {}
		
		return false;
	}
	
	@SuppressLint("DefaultLocale")
	private boolean isCustomURL(String urlString) {
		try {General.Log.v(urlString);} catch (Exception e) {}
		
		// The prefix match ignores case and surrounding whitespace, so "
		// CLIP-API:set-dynamic-clips?chits=..." also matches.
		return urlString.toLowerCase().trim().startsWith("clip-api:");
	}
	
	/*******************************
	 * External behavior WebView client
	 *******************************/
	private class BaseWebViewClient extends WebViewClient {
		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			super.onReceivedError(view, errorCode, description, failingUrl);
			try {General.Log.e();} catch (Exception e) {}
		}

		@Override
		public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
			try {General.Log.w();} catch (Exception e) {}
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String urlString) {
			// Returning true keeps the WebView from loading the URL. A clip-api: URL whose command
			// is not handled returns false and goes on to normal loading.
			try {General.Log.v(urlString);} catch (Exception e) {}
			
			   // Check custom URL
			   return isCustomURL(urlString) ? loadCustomURL(urlString) : false;
		}

		@Override
		public void onPageStarted(WebView view, String urlString, Bitmap favicon) {
			super.onPageStarted(view, urlString, favicon);
			try {General.Log.v(urlString);} catch (Exception e) {}
		}

		@Override
		public void onPageFinished(WebView view, String urlString) {
			super.onPageFinished(view, urlString);
			try {General.Log.v(urlString);} catch (Exception e) {}
			
			// Set on every finished page, including reloads from later initialize calls.
			mInitialized = true;
			// Replays a batch deferred by processExternalClips, using the thumbnail size saved at
			// that time.
			if (mWebView.getTag() != null && (Integer) mWebView.getTag() == PENDING_PROCESS_EXTERNAL_CLIPS) {
				processExternalClips(mThumbnailSize);
			}
		}
	}
}
