// Stand-in for Google Play services: only the members Parktrack calls.
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class PolylineOptions
{
    public final List<LatLng> points = new ArrayList<LatLng>();

    public PolylineOptions add(LatLng... added)
    {
        points.addAll(Arrays.asList(added));
        return this;
    }

    /**
     * Width, color and geodesic are dropped here, unlike Google's class, which keeps them for
     * drawing.
     */
    public PolylineOptions width(float width)
    {
        return this;
    }

    public PolylineOptions color(int color)
    {
        return this;
    }

    public PolylineOptions geodesic(boolean geodesic)
    {
        return this;
    }
}
