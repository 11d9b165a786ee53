package com.miravo.clip.library.json.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * FeedStreamJSONObject is a JSONObject for Feed Stream data.
 */
public class FeedStreamJSONObject extends JSONObject {

    /**
     * Creates a new, empty {@code FeedStreamJSONObject}.
     *
     */
    public FeedStreamJSONObject () {
        // Starts with no keys; values must be put before the object is read or serialized.
        super();
    }

    /**
     * Creates a new {@code FeedStreamJSONObject} from a source JSON text.
     *
     * @param source source JSON text.
     * @throws JSONException on a syntax error.
     */
    public FeedStreamJSONObject(String source) throws JSONException {
        // Parses the whole text here, so malformed JSON fails at construction rather than on a
        // later read.
        super(source);
    }
}
