/*
 * Bundles an API method name, its parameters and the callback; ApiCallTask reads these from its
 * first argument.
 */
package com.cyvonix.android.api;

import java.util.List;

 //  API request container
 class ApiRequest {
     public ApiRequest(Rdio rdio, String method, List params, RdioApiCallback callback) {
         this.method = method;
         this.params = params;
         this.callback = callback;
     }

     public String method;
     public List params;
     public RdioApiCallback callback;
 }
