// Stand-in for Google Play services: only the members Parktrack calls.
package com.google.android.gms.maps;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/** A blank view in place of the rendered map; the map state lives in a plain GoogleMap. */
public class MapFragment extends Fragment
{
    private final GoogleMap mMap = new GoogleMap();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        return new View(getActivity());
    }

    /**
     * Never null here; Google's getMap returns null until the map is ready.
     */
    public GoogleMap getMap()
    {
        return mMap;
    }
}
