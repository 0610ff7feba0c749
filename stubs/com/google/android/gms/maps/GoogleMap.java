// Stand-in for Google Play services: only the members Parktrack calls.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;

/** Keeps what it is given (camera, markers, polylines) so that tests can read what would show. */
public class GoogleMap
{
    private final UiSettings mUiSettings = new UiSettings();
    private CameraPosition mCamera = new CameraPosition(new LatLng(0, 0), 2);
    public final List<MarkerOptions> markers = new ArrayList<MarkerOptions>();
    public final List<PolylineOptions> polylines = new ArrayList<PolylineOptions>();

    public void setMyLocationEnabled(boolean enabled) {}

    public void setBuildingsEnabled(boolean enabled) {}

    public void setIndoorEnabled(boolean enabled) {}

    public UiSettings getUiSettings()
    {
        return mUiSettings;
    }

    public void animateCamera(CameraUpdate update)
    {
        // Takes the new position at once; Google's map moves there over an animation.
        mCamera = update.position;
    }

    public CameraPosition getCameraPosition()
    {
        return mCamera;
    }

    public void clear()
    {
        markers.clear();
        polylines.clear();
    }

    /**
     * Returns nothing, where Google's addMarker returns a Marker.
     */
    public void addMarker(MarkerOptions options)
    {
        markers.add(options);
    }

    public void addPolyline(PolylineOptions options)
    {
        polylines.add(options);
    }
}
