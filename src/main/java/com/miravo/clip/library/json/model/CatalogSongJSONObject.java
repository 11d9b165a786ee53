package com.miravo.clip.library.json.model;

import org.json.JSONObject;

/**
 * CatalogSongJSONObject is a JSONObject for Catalog Song data.
 */
public class CatalogSongJSONObject extends JSONObject {}
