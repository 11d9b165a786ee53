/*
 * Stand-in for the Nielsen App SDK's IAppNotifier (com.nielsen.app.sdk): the optional listener that can be
 * given to the AppSdk constructor (LocalModel passes null). The stand-in raises no SDK events.
 */
package com.nielsen.app.sdk;

public interface IAppNotifier {

    void onAppSdkEvent(long timestamp, int code, String description);
}
