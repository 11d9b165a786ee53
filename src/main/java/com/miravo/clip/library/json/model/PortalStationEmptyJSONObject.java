package com.miravo.clip.library.json.model;

import org.json.JSONObject;

/**
 * PortalStationEmptyJSONObject is a JSONObject for Portal Station Empty data.
 */
public class PortalStationEmptyJSONObject extends JSONObject {}
