/*
 * Declares a two-step RSS contract in which fetch returns a raw stream for a call sign and parse
 * turns that stream into JSON objects.
 */
package com.miravo.clip.library.adapter;

import android.content.Context;

import java.io.InputStream;
import java.util.Vector;

import org.json.JSONObject;

public interface IRSSAdapter
{
	public InputStream fetchRSS(Context context, String callSign);
	public Vector<JSONObject> parseRSS(InputStream pRSS);
}
