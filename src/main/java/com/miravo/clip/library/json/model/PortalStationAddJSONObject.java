package com.miravo.clip.library.json.model;

import org.json.JSONObject;

/**
 * PortalStationAddJSONObject is a JSONObject for Portal Station Add data.
 */
public class PortalStationAddJSONObject extends JSONObject {}
