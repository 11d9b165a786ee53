/*
 * Callback that receives a parsed list of RSS entries as JSON objects.
 */
package com.miravo.clip.library.adapter;

import java.util.Vector;

import org.json.JSONObject;

public interface IRSSCallback
{
	public void onRSS(Vector<JSONObject> pRSS);
}
