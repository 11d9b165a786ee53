package com.miravo.clip.library.json.model;

import org.json.JSONObject;

/**
 * PortalSearchJSONObject is a JSONObject for Portal Search data.
 */
public class PortalSearchJSONObject extends JSONObject {}
