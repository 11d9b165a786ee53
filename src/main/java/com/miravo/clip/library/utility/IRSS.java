package com.miravo.clip.library.utility;

import android.content.Context;

/**
 * IRSS is an interface used by components that need to fetch RSS items.
 * <p>
 * <b>Note:</b> the general contract of the method
 * <code>fetchRSS(Context, String, String)</code> is to fetch the specified 
 * rss from the specified source and call back as defined by the specific
 * implementation.
 */
public interface IRSS {
    /**
     * Method that defines the contract to fetch RSS items from the specified source.
     *
     * @param context application context.
     * @param rssClassName class that define the required methods to process source items.
     * @param rssURL String URL of the source stream.
     */
    public abstract void fetchRSS(Context context, String rssClassName, String rssURL);
}
