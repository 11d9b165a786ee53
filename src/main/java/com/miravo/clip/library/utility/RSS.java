/*
 * Fetches RSS items on a background thread through an adapter class loaded by name from the
 * adapter package, then passes them to an IRSSCallback. A fetch that yields null starts a
 * RetryTask, which waits five seconds and repeats the same request at most twice; after that the
 * listener gets an empty vector. The context, retry count and task handles belong to the instance,
 * so every fetch on one instance shares a single retry budget.
 */
package com.miravo.clip.library.utility;

import android.content.Context;
import android.os.AsyncTask;

import com.miravo.clip.library.adapter.IRSSAdapter;
import com.miravo.clip.library.adapter.IRSSCallback;
import com.miravo.library.utility.General;

import java.util.Vector;

import org.json.JSONObject;

/**
 * RSS provides an abstraction by which implementers can
 * fetch source content.
 */
public class RSS implements IRSS {

    /**
     * Private constants for RSS.
     */
    private static final int RETRY_COUNT = 2;
    /**
     * Milliseconds slept before each retry. With RETRY_COUNT of 2, a fetch runs at most three
     * times.
     */
    private static final int RETRY_DELAY = 5000;

    /**
     * RSS class members.
     */
    Context mContext = null;
    /**
     * May be null, so onRSS checks it before calling. mContext above is replaced by each fetchRSS
     * call.
     */
    IRSSCallback mRSSListener = null;

    /**
     * RSS implementers members.
     */
    private int currentRetryCount = 0;
    /**
     * Handles that onRSS cancels after delivery. currentRetryCount above counts failures since the
     * last delivered result.
     */
    private AsyncTask<?, ?, ?> refreshRSS = null;
    private AsyncTask<?, ?, ?> retryTask = null;

    /**
     * Creates a new RSS instance.
     */
    public RSS(IRSSCallback listener) {
        try {
            General.Log.d();
        } catch (Exception e) {}

        mRSSListener = listener;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void fetchRSS(Context context, String rssClassName, String rssURL) {
        try {
            General.Log.d(String.format("Source: %s URL: %s", rssClassName, rssURL));
        } catch (Exception e) {}

        mContext = context;
        // fetchRetry calls back into this method, so each attempt replaces this handle.
        refreshRSS = new RefreshRSSTask().execute(rssClassName, rssURL);
    }

    /**
     * Private member methods for RSS.
     */
    private void onRSS(Vector<JSONObject> itemVector) {
        try {
            General.Log.d();
        } catch (Exception e) {}

        try {
            if(mRSSListener != null) {
                mRSSListener.onRSS(itemVector);
            }
        }
        finally {
            // Runs even if the listener throws. The count is reset only when a retry task has been
            // started at some point.
            try {
                if(retryTask != null) {
                    retryTask.cancel(true);
                    currentRetryCount = 0;
                }

                if(refreshRSS != null) {
                    refreshRSS.cancel(true);
                }
            }
            catch (Exception e) {
                try {
                    General.Log.v(e.getMessage());
                } catch (Exception e1) {}
            }
        }
    }

    private void fetchRetry(RefreshRSSTask task) {
        try {
            General.Log.d();
        } catch (Exception e) {}

        // Repeats the request with the class name and URL that the failed task recorded.
        fetchRSS(mContext, task.mRSSClassName, task.mRSSURL);
    }

    private void fetchGiveUp(RefreshRSSTask task) {
        try {
            General.Log.d();
        } catch (Exception e) {}

        // On give-up the listener gets an empty vector, never null, and the retry count is reset
        // through onRSS.
        onRSS(new Vector<JSONObject>());
    }

    /**
     * Subclass definitions for RSS.
     */
    private class RefreshRSSTask extends AsyncTask<String, Void, Vector<JSONObject>> {

        /**
         * Class members.
         */
        public String mRSSClassName = null;
        public String mRSSURL = null;

        /**
         * Private members methods for RefreshRSSTask.
         */
        @Override
        protected Vector<JSONObject> doInBackground(String... params) {
            try {
                General.Log.d();
            } catch (Exception e) {}

            mRSSClassName = params[0];
            mRSSURL = params[1];
            Vector<JSONObject> itemVector = null;

            try {
                // The class must exist in the adapter package, have a public no-arg constructor
                // and implement IRSSAdapter. Any failure is logged and leaves itemVector null.
                Class<?> aClass = Class.forName(String.format("com.miravo.clip.library.adapter.%s", mRSSClassName));
                IRSSAdapter adapter = (IRSSAdapter) aClass.newInstance();
                itemVector = adapter.parseRSS(adapter.fetchRSS(mContext, mRSSURL));
            }
            catch (Exception e) {
                try {
                    General.Log.v(e.getMessage());
                } catch (Exception e1) {}
            }

            return itemVector;
        }

        @Override
        protected void onPostExecute(Vector<JSONObject> items) {
            try {
                General.Log.d();
            } catch (Exception e) {}

            // Only null triggers a retry. An empty vector from the adapter is delivered as it is.
            if(items != null) {
                onRSS(items);
            }
            else {
                retryTask = new RetryTask().execute(this);
            }
        }
    }

    public class RetryTask extends AsyncTask<RefreshRSSTask, Void, Boolean> {

        private RefreshRSSTask mRefreshRSSTask = null;

        @Override
        protected Boolean doInBackground(RefreshRSSTask... params) {
            try {
                General.Log.v();
            } catch (Exception e) {}

            mRefreshRSSTask = params[0];
            boolean retry = false;

            // The old value is compared: counts 0 and 1 lead to a retry, and the third failure
            // sees 2 and gives up.
            if(currentRetryCount++ < RETRY_COUNT) {
                try {
                    General.Log.d(String.format("(Retry: %d Of: %d)", currentRetryCount, RETRY_COUNT));
                } catch (Exception e) {}

                //  Put thread(task) to sleep for {@link #RETRY_DELAY} milliseconds.
                try {
                    // A sleep that throws leaves retry false, which ends in a give-up.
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
                fetchRetry(mRefreshRSSTask);
            }
            else {
                fetchGiveUp(mRefreshRSSTask);
            }
        }
    }
}
