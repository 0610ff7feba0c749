// Stand-in for Google Play services (not served here): only the members Parktrack calls.
package com.google.android.gms.maps.model;

public class BitmapDescriptor
{
    public final int resourceId;

    BitmapDescriptor(int resourceId)
    {
        this.resourceId = resourceId;
    }
}
