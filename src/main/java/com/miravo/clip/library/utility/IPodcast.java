package com.miravo.clip.library.utility;

import android.content.Context;

/**
 * IPodcast is an interface used by components that need to fetch podcasts.
 * <p>
 * <b>Note:</b> the general contract of the method
 * <code>fetchPodcasts(Context, String, String)</code> is to fetch the specified 
 * podcasts from the specified source and call back as defined by the specific
 * implementation.
 */
public interface IPodcast {
    /**
     * Method that defines the contract to fetch podcast categories from the specified source.
     *
     * @param context application context.
     * @param podcastClassName class that define the required methods to process podcast items.
     * @param podcastURL String URL of the podcasts.
     */
    public abstract void fetchCategories(Context context, String podcastClassName, String podcastURL);

    /**
     * Method that defines the contract to fetch podcasts from the specified source.
     *
     * @param context application context.
     * @param podcastClassName class that define the required methods to process podcast items.
     * @param podcastURL String URL of the podcasts.
     */
    public abstract void fetchPodcasts(Context context, String podcastClassName, String podcastURL);
}
