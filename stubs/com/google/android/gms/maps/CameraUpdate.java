// Stand-in for Google Play services: only the members Parktrack calls.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

public class CameraUpdate
{
    final CameraPosition position;

    CameraUpdate(CameraPosition position)
    {
        this.position = position;
    }
}
