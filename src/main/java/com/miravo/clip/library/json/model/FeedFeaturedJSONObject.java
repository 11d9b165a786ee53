package com.miravo.clip.library.json.model;

import org.json.JSONObject;

/**
 * FeedFeaturedJSONObject is a JSONObject for Feed Featured data.
 */
public class FeedFeaturedJSONObject extends JSONObject {}
