package com.miravo.clip.library.json.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * PortalStationJSONObject is a JSONObject for Portal Station data.
 */
public class PortalStationJSONObject extends JSONObject {

    /**
     * Creates a new {@code PortalStationJSONObject} from a source JSON text.
     *
     * @param source source JSON text.
     * @throws JSONException on a syntax error.
     */
    public PortalStationJSONObject(String source) throws JSONException {
        // This is the only constructor, so every instance comes from text that parsed as a JSON
        // object.
        super(source);
    }
}
