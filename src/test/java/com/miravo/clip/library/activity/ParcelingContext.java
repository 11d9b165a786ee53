package com.miravo.clip.library.activity;

import android.content.ComponentName;
import android.content.Intent;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;

/**
 * startService hands the service a copy of the intent, as Android does (it parcels it): MainActivity reuses its
 * service intent and removes the extras right after the call. Registered for every test in robolectric.properties.
 */
@Implements(className = ShadowContextImpl.CLASS_NAME)
public class ParcelingContext extends ShadowContextImpl
{
    @Implementation
    protected ComponentName startService(Intent service)
    {
        // Android parcels the intent, and the copy does the same here. Changes the caller makes
        // after this call do not reach the intent the service got.
        return super.startService(new Intent(service));
    }
}
