package com.miravo.clip.library.utility;

import java.util.Vector;

import org.json.JSONObject;

/**
 * IPodcastCallback is an interface that defines methods used to
 * call back on podcast retrieval.
 */
public interface IPodcastCallback {
    /**
     * Method that defines the contract to receive podcast categories.
     *
     * @param categoryVector contains an ordered list of categories as JSONObjects.
     */
    public abstract void onCategories(Vector<JSONObject> categoryVector);

    /**
     * Method that defines the contract to receive podcasts.
     *
     * @param podcastVector contains an ordered list of podcasts as JSONObjects.
     */
    public abstract void onPodcasts(Vector<JSONObject> podcastVector);
}
