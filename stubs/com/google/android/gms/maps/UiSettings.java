// Stand-in for Google Play services: only the members Parktrack calls.
package com.google.android.gms.maps;

public class UiSettings
{
    /**
     * Does nothing; Google's version shows or hides the map's zoom buttons.
     */
    public void setZoomControlsEnabled(boolean enabled) {}

    public void setCompassEnabled(boolean enabled) {}
}
