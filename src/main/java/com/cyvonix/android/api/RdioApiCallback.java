package com.cyvonix.android.api;

import org.json.JSONObject;

/**
 * ApiCallTask calls exactly one of these, on the main thread; on failure e can be null when the
 * call returned null without throwing.
 */
public interface RdioApiCallback {

     //-------------------------------------------------------------------------------------------
     // Methods
     //-------------------------------------------------------------------------------------------

     /**
      * Handle a success response from Rdio
      *
      * @param result the server's JSON response
      */
     void onApiSuccess(JSONObject result);

     /**
      * Handle a failure response from the Rdio service
      *
      * @param method the Rdio method for which the failure occurred
      * @param e the error that was reported
      */
     void onApiFailure(String method, Exception e);
 }
