package com.miravo.clip.library.json.model;

import org.json.JSONObject;

/**
 * PortalClipJSONObject is a JSONObject for Portal Clip data.
 */
public class PortalClipJSONObject extends JSONObject {}
