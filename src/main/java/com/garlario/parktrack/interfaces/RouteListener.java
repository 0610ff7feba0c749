/*
 * Callback that RouteMapperTask calls on the main thread with the decoded route points, or null.
 */
package com.garlario.parktrack.interfaces;

import com.google.android.gms.maps.model.LatLng;

import java.util.List;

/** Receives the walking route to the car, or null when there is none. */
public interface RouteListener
{
    void onRouteCalculated(List<LatLng> points);
}
