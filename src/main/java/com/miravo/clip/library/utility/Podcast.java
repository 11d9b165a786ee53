/*
 * Fetches podcast categories and podcast lists on background threads through an adapter class
 * picked by name at run time, then hands the results to an IPodcastCallback on the UI thread. A
 * category fetch runs once and reports whatever it gets, including null on failure. A podcast
 * fetch that yields null starts a RetryTask, which waits and then reissues the same fetch up to
 * two times; after that the listener receives an empty vector. The context, retry count and task
 * handles belong to the instance, so every fetch made on one instance shares them, including one
 * retry budget.
 */
package com.miravo.clip.library.utility;

import android.content.Context;
import android.os.AsyncTask;

import com.miravo.clip.library.adapter.IPodcastAdapter;
import com.miravo.library.utility.General;

import java.util.Vector;

import org.json.JSONObject;

/**
 * Podcast provides an abstraction by which implementers can
 * fetch podcast content.
 */
public class Podcast implements IPodcast {

    /**
     * Private constants for Podcast.
     */
    private static final int RETRY_COUNT = 2;
    /**
     * Milliseconds RetryTask sleeps before each retry. With RETRY_COUNT of 2, a podcast fetch is
     * tried at most three times, about 5 s apart.
     */
    private static final int RETRY_DELAY = 5000;
    /**
     * Podcast class members.
     */
    Context mContext = null;
    /**
     * Set by the constructor and may be null, so each callback site checks it first. mContext
     * above is overwritten by every fetch call and is then used by the adapters on the background
     * thread.
     */
    IPodcastCallback mPodcastListener = null;
    /**
     * Podcast implementers members.
     */
    private int currentRetryCount = 0;
    /**
     * Counts failed podcast fetches since the last delivered result. RetryTask increments it and
     * onPodcasts resets it.
     */
    private AsyncTask<?, ?, ?> refreshPodcasts = null;
    /**
     * Handles kept so onPodcasts can cancel them. A non-null retryTask also shows that a retry
     * sequence has run, and only then is the count reset.
     */
    private AsyncTask<?, ?, ?> retryTask = null;

    /**
     * Creates a new Podcast instance.
     */
    public Podcast(IPodcastCallback listener) {
        try {
            General.Log.d();
        } catch (Exception e) {}

        mPodcastListener = listener;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void fetchCategories(Context context, String podcastClassName, String podcastURL) {
        try {
            General.Log.d(String.format("Source: %s URL: %s", podcastClassName, podcastURL));
        } catch (Exception e) {}

        mContext = context;
        // No handle is kept and there is no retry, so a failed category fetch reaches onCategories
        // as null.
        new RefreshCategoriesTask().execute(podcastClassName, podcastURL);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void fetchPodcasts(Context context, String podcastClassName, String podcastURL) {
        try {
            General.Log.d(String.format("Source: %s URL: %s", podcastClassName, podcastURL));
        } catch (Exception e) {}

        mContext = context;
        // Retries call back into this method, so each attempt replaces this handle.
        refreshPodcasts = new RefreshPodcastsTask().execute(podcastClassName, podcastURL);
    }

    /**
     * Private member methods for Podcast.
     */
    private void onPodcasts(Vector<JSONObject> podcastVector) {
        try {
            General.Log.d();
        } catch (Exception e) {}

        try {
            if(mPodcastListener != null) {
                mPodcastListener.onPodcasts(podcastVector);
            }
        }
        finally {
            // The finally block runs even if the listener throws. It cancels leftover tasks and,
            // when a retry task exists, sets the count back to 0 so the next fetch gets a fresh
            // budget of two retries.
            try {
                if(retryTask != null) {
                    retryTask.cancel(true);
                    currentRetryCount = 0;
                }

                if(refreshPodcasts != null) {
                    refreshPodcasts.cancel(true);
                }
            }
            catch (Exception e) {
                try {
                    General.Log.v(e.getMessage());
                } catch (Exception e1) {}
            }
        }
    }

    private void fetchRetry(RefreshPodcastsTask task) {
        try {
            General.Log.d();
        } catch (Exception e) {}

        // Reissues the request with the class name and URL that the failed task recorded, using
        // the most recently stored context.
        fetchPodcasts(mContext, task.mPodcastClassName, task.mPodcastURL);
    }

    private void fetchGiveUp(RefreshPodcastsTask task) {
        try {
            General.Log.d();
        } catch (Exception e) {}

        // On give-up the listener gets an empty vector, not null. Going through onPodcasts also
        // resets the retry count.
        onPodcasts(new Vector<JSONObject>());
    }

    /**
     * Subclass definitions for Podcast.
     */
    private class RefreshCategoriesTask extends AsyncTask<String, Void, Vector<JSONObject>> {

        /**
         * Private members methods for RefreshCategoriesTask.
         */
        @Override
        protected Vector<JSONObject> doInBackground(String... params) {
            try {
                General.Log.d();
            } catch (Exception e) {}

            String podcastClassName = params[0];
            String podcastURL = params[1];
            Vector<JSONObject> podcastVector = null;

            try {
                // The name is resolved inside the adapter package. The class needs a public no-arg
                // constructor and must implement IPodcastAdapter; otherwise the exception is
                // logged and null is returned.
                Class<?> aClass = Class.forName(String.format("com.miravo.clip.library.adapter.%s", podcastClassName));
                IPodcastAdapter adapter = (IPodcastAdapter) aClass.newInstance();
                podcastVector = adapter.parseCategories(adapter.fetchCategories(mContext, podcastURL));
            }
            catch (Exception e) {
                try {
                    General.Log.v(e.getMessage());
                } catch (Exception e1) {}
            }

            return podcastVector;
        }

        @Override
        protected void onPostExecute(Vector<JSONObject> podcastVector) {
            try {
                General.Log.d();
            } catch (Exception e) {}

            if(mPodcastListener != null) {
                mPodcastListener.onCategories(podcastVector);
            }
        }
    }

    private class RefreshPodcastsTask extends AsyncTask<String, Void, Vector<JSONObject>> {

        /**
         * Class members.
         */
        public String mPodcastClassName = null;
        public String mPodcastURL = null;

        /**
         * Private members methods for RefreshPodcastsTask.
         */
        @Override
        protected Vector<JSONObject> doInBackground(String... params) {
            try {
                General.Log.d();
            } catch (Exception e) {}

            // Stored on the task so RetryTask can repeat the same request.
            mPodcastClassName = params[0];
            mPodcastURL = params[1];
            Vector<JSONObject> podcastVector = null;

            try {
                Class<?> aClass = Class.forName(String.format("com.miravo.clip.library.adapter.%s", mPodcastClassName));
                IPodcastAdapter adapter = (IPodcastAdapter) aClass.newInstance();
                podcastVector = adapter.parsePodcasts(adapter.fetchPodcasts(mContext, mPodcastURL));
            }
            catch (Exception e) {
                try {
                    General.Log.v(e.getMessage());
                } catch (Exception e1) {}
            }

            return podcastVector;
        }

        @Override
        protected void onPostExecute(Vector<JSONObject> podcastVector) {
            try {
                General.Log.d();
            } catch (Exception e) {}

            // Only null counts as failure. An empty vector from the adapter is delivered with no
            // retry.
            if(podcastVector != null) {
                onPodcasts(podcastVector);
            }
            else {
                retryTask = new RetryTask().execute(this);
            }
        }
    }

    public class RetryTask extends AsyncTask<RefreshPodcastsTask, Void, Boolean> {

        private RefreshPodcastsTask mRefreshPodcastsTask = null;

        @Override
        protected Boolean doInBackground(RefreshPodcastsTask... params) {
            try {
                General.Log.v();
            } catch (Exception e) {}

            mRefreshPodcastsTask = params[0];
            boolean retry = false;

            // The post-increment compares the old value. Failures seen at counts 0 and 1 retry,
            // while the third failure sees 2, gives up and leaves the count at 3 until onPodcasts
            // resets it.
            if(currentRetryCount++ < RETRY_COUNT) {
                try {
                    General.Log.d(String.format("(Retry: %d Of: %d)", currentRetryCount, RETRY_COUNT));
                } catch (Exception e) {}

                //  Put thread(task) to sleep for {@link #RETRY_DELAY} milliseconds.
                try {
                    // If the sleep throws, retry stays false, so the failure is handled as a
                    // give-up.
                    Thread.sleep(RETRY_DELAY);
                    retry = true;
                }
                catch (Exception e) {}
            }

            return retry;
        }

        @Override
        protected void onPostExecute(Boolean retry) {
            try {
                General.Log.v(String.format("Retry: %b", retry));
            } catch (Exception e) {}

            if(retry) {
                fetchRetry(mRefreshPodcastsTask);
            }
            else {
                fetchGiveUp(mRefreshPodcastsTask);
            }
        }
    }
}
