/*
 * Declares a fetch-then-parse contract for podcast data: category text is fetched and parsed into
 * JSON objects, and podcast streams are fetched and parsed into JSON objects.
 */
package com.miravo.clip.library.adapter;

import android.content.Context;

import java.io.InputStream;
import java.util.Vector;

import org.json.JSONObject;

public interface IPodcastAdapter
{
	public String fetchCategories(Context context, String callSign);
	public Vector<JSONObject> parseCategories(String pPodcasts);
	public InputStream fetchPodcasts(Context context, String callSign);
	public Vector<JSONObject> parsePodcasts(InputStream pPodcasts);
}
