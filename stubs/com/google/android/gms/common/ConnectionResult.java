// Stand-in for Google Play services: only the members Parktrack calls.
package com.google.android.gms.common;

public class ConnectionResult
{
    public static final int SUCCESS = 0;
}
