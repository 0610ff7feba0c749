// Stand-in for Google Play services: only the members Parktrack calls.
package com.google.android.gms.common;

import android.content.Context;

public class GooglePlayServicesUtil
{
    /** The stand-in device has Play services. */
    public static int isGooglePlayServicesAvailable(Context context)
    {
        // The context is ignored; Google's version inspects the device and can return an error
        // code instead.
        return ConnectionResult.SUCCESS;
    }
}
