/*
 * Stand-in for Google Play services' ConnectionResult (com.google.android.gms.common): the result code that
 * LibraryActivity checks. The stand-in for Play services is always available.
 */
package com.google.android.gms.common;

public class ConnectionResult {

    /**
     * Play services define many more result codes.
     */
    public static final int SUCCESS = 0;
}
