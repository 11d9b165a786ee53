/*
 * Base for summary tasks that keep one clip list as JSON text under a single shared-preference
 * key, with its items in the chits array. Static helpers read that cache, merge a new response
 * into it at the front or the end, drop items by clip ID, and replace it outright. All writes go
 * through replaceCachedResponse, which clears the entry instead of storing an empty or missing
 * list. The constructor stores the listener that subclasses report to.
 */
package com.miravo.library.task;

import com.miravo.library.Iadapter.ISummaryModelCallback;
import com.miravo.library.LocalModel;
import com.miravo.library.utility.General;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class SummaryTask<Result> extends ClipTask<Result> {
	public	static final String ID                      = "clip-id";
	public    static final String CLIP_LIST_KEY         = "SummaryTask.CLIP_LIST";
	public    static final String CLIP_LIST_ARRAY_NAME  = "chits";
	public    static final String STATION_LIST_ARRAY_NAME  = "stations";
		
	/**
	 * May be null, so callers such as SummaryRefreshTask check it before each call.
	 */
	protected ISummaryModelCallback mListener = null;

	protected SummaryTask(ISummaryModelCallback listener) {
		mListener = listener;
	}
	
	//
	// 	(non-Javadoc)
	// 	Methods
	//
	
	protected static String restoreCachedResponse() {
		try { General.Log.v(); } catch (Exception error) { }
		
		return LocalModel.getSharedPreference(CLIP_LIST_KEY, null);
	}
	
	/**
	 * Returns null when nothing is cached or the stored text has no chits array.
	 */
	protected static JSONArray restoreCachedResponseJSON() {
		try { General.Log.v(); } catch (Exception error) { }
		
		JSONArray Chits = null;
		
		try {
			Chits = new JSONObject(restoreCachedResponse()).getJSONArray(CLIP_LIST_ARRAY_NAME);
		}
		catch (Exception error) { }
		
		return Chits;
	}

	protected static void saveCachedResponse(String response, boolean atEnd) throws Exception {
		try { General.Log.v(); } catch (Exception error) { }

		String     cachedResponse     = restoreCachedResponse();
		// Both texts are parsed before the try, so malformed JSON in either one throws to the
		// caller instead of being logged.
		JSONObject responseJSON       = (response == null) ? null : new JSONObject(response);
		JSONObject cachedResponseJSON = (cachedResponse == null) ? null : new JSONObject(cachedResponse);
		
		try {
			// A null response, or one with an empty chits list, leaves the cache as it is.
			if ((responseJSON != null) && (responseJSON.getJSONArray(CLIP_LIST_ARRAY_NAME).length() != 0)) {
				JSONObject newResponseJSON = null;
				
				if (!atEnd) {
					List<String> Chits = new ArrayList<String>();
					JSONArray    Chit  = responseJSON.getJSONArray(CLIP_LIST_ARRAY_NAME);
					
					// Walks the new items from last to first, so [x, y, z] becomes [z, y, x]
					// before it is placed in front of the cache.
					for (int i = (Chit.length() - 1); i >= 0; i-=1)
						Chits.add(Chit.getString(i));
					
					newResponseJSON = new JSONObject().put(CLIP_LIST_ARRAY_NAME, new JSONArray(Chits.toString()));
					response        = newResponseJSON.getJSONArray(CLIP_LIST_ARRAY_NAME).toString();
				}
				
				if ((cachedResponseJSON != null) && (cachedResponseJSON.getJSONArray(CLIP_LIST_ARRAY_NAME).length() != 0)) {
					JSONObject arrayResponseJSON = null;

					// The arrays are joined as text. Cached [a,b] loses its first ] and becomes
					// [a,b. New [c,d] has its first [ turned into a comma and becomes ,c,d].
					// Together they read [a,b,c,d]. The other branch does the same with the
					// reversed new items first.
					if (atEnd)
						arrayResponseJSON = new JSONObject().put(CLIP_LIST_ARRAY_NAME, new JSONArray(String.format("%s%s", cachedResponseJSON.getJSONArray(CLIP_LIST_ARRAY_NAME).toString().replaceFirst("]", ""), responseJSON.getJSONArray(CLIP_LIST_ARRAY_NAME).toString().replaceFirst("\\[", ","))));
					else	
						arrayResponseJSON = new JSONObject().put(CLIP_LIST_ARRAY_NAME, new JSONArray(String.format("%s%s", newResponseJSON.getJSONArray(CLIP_LIST_ARRAY_NAME).toString().replaceFirst("]", ""), cachedResponseJSON.getJSONArray(CLIP_LIST_ARRAY_NAME).toString().replaceFirst("\\[", ","))));

					replaceCachedResponse(arrayResponseJSON.toString());
				}
				else {
					// With nothing cached, the new response simply becomes the cache.
					replaceCachedResponse(response);
				}
			}
		}
		catch (JSONException error) {
			try { General.Log.w(error.getMessage()); } catch (Exception exception) { }

		}
	}
	
	protected static void updateCachedResponse(String clipIdsToExclude) {
		try { General.Log.v(); } catch (Exception error) { }

		try {
			// A null argument, or nothing cached, throws inside the try and is only logged,
			// leaving the cache unchanged.
			HashSet<String> excludeHashSet = new HashSet<String>(Arrays.asList(clipIdsToExclude.split(",")));
			
			if (excludeHashSet.size() > 0) {
				JSONArray newResponseJSONArray            = new JSONArray();
				JSONArray cachedResponseJSONArray          = restoreCachedResponseJSON();
				
				for (int i = 0; i < cachedResponseJSONArray.length(); i+=1) {
					JSONObject cachedResponseJSONObject = cachedResponseJSONArray.getJSONObject(i);
					
					// Items are matched by the text of their clip-id. For example, excluding "3,7"
					// from items 3, 5 and 7 keeps only 5.
					if (!excludeHashSet.contains(General.getText(cachedResponseJSONObject, ID)))
						newResponseJSONArray.put(cachedResponseJSONObject);
				}
				
				// Removing every item clears the stored entry.
				replaceCachedResponse((newResponseJSONArray.length() > 0) ? new JSONObject().put(CLIP_LIST_ARRAY_NAME, newResponseJSONArray).toString() : null);
			}
		}
		catch (Exception error) {
			try { General.Log.w(error.getMessage()); } catch (Exception exception) { }
		}
	}
	
	protected static void replaceCachedResponse(String response) {
		try { General.Log.v(); } catch (Exception error) { }
		
		try {
			JSONObject responseJSON = (response == null) ? null : new JSONObject(response);
			
			// Stores the text only if it parses to an object with a non-empty chits array; null or
			// an empty list clears the entry. Text that fails to parse or lacks the array is
			// logged, and the cache stays as it was.
			if ((responseJSON != null) && (responseJSON.getJSONArray(CLIP_LIST_ARRAY_NAME).length() != 0)) {
				cacheResponse(CLIP_LIST_KEY, response);
			}	
			else {
				clearCachedResponse(CLIP_LIST_KEY);
			}
		}
		catch (Exception error) {
			try { General.Log.w(error.getMessage()); } catch (Exception exception) { }
		}
	}
}
