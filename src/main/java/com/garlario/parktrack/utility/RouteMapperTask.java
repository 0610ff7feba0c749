/*
 * Fetches a walking route in the background and decodes it. doInBackground checks that a car is
 * parked and that a fix exists, builds a directions request from the fix to the saved spot, reads
 * the whole JSON reply and decodes the first route's overview polyline; onPostExecute then hands
 * the list, or null, to the listener on the main thread. decodePolyline is static, and the tests
 * call it directly.
 */
package com.garlario.parktrack.utility;

import android.content.Context;
import android.location.Location;
import android.os.AsyncTask;
import android.util.Log;

import com.garlario.parktrack.interfaces.RouteListener;
import com.google.android.gms.maps.model.LatLng;

import org.json.JSONObject;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

/**
 * Asks the directions service for a walking route from the given fix to the parked car and hands
 * its points to the listener, or null when not parked, with no fix, or when the request fails.
 */
public class RouteMapperTask extends AsyncTask<Void, Void, List<LatLng>>
{
    private static final String TAG = "RouteMapperTask";

    // The system property points the app at another directions service, e.g. a local stand-in.
    private static final String DIRECTIONS_URL = "https://maps.googleapis.com/maps/api/directions/json";

    private Context         mContext;
    private Location        mFrom;
    private RouteListener   mListener;

    public RouteMapperTask(Context context, Location from, RouteListener listener)
    {
        mContext = context;
        mFrom = from;
        mListener = listener;
    }

    @Override
    protected List<LatLng> doInBackground(Void... params)
    {
        // Checked before getParkLocation, which cannot parse coordinates that were never saved.
        if (!SharedPrefs.isCarParked(mContext) || mFrom == null)
        {
            return null;
        }
        Location car = SharedPrefs.getParkLocation(mContext);
        try
        {
            // Coordinates go in as Double.toString text, e.g. origin=40.7128,-74.006.
            URL url = new URL(System.getProperty("parktrack.directions.url", DIRECTIONS_URL) + "?mode=walking&origin=" + mFrom.getLatitude() + "," + mFrom.getLongitude()
                    + "&destination=" + car.getLatitude() + "," + car.getLongitude());
            try (Scanner scanner = new Scanner(url.openStream(), "UTF-8"))
            {
                // The \A delimiter matches only at the start of input, so next() returns the whole
                // reply as one token; an empty reply throws and ends up in the catch.
                JSONObject json = new JSONObject(scanner.useDelimiter("\\A").next());
                // A reply with an empty routes array makes getJSONObject(0) throw, which the catch
                // turns into null.
                return decodePolyline(json.getJSONArray("routes").getJSONObject(0)
                        .getJSONObject("overview_polyline").getString("points"));
            }
        }
        catch (Exception e)
        {
            Log.e(TAG, "Exception fetching the route to the car", e);
            return null;
        }
    }

    @Override
    protected void onPostExecute(List<LatLng> points)
    {
        mListener.onRouteCalculated(points);
    }

    /** Encoded polyline: each value less the last, in 1e-5 degrees, zig-zag signed, in 5-bit groups plus 63. */
    public static List<LatLng> decodePolyline(String encoded)
    {
        List<LatLng> points = new ArrayList<LatLng>();
        int index = 0;
        int lat = 0;
        int lng = 0;
        // Each pass reads one point, a latitude delta and then a longitude delta, and adds them to
        // the running totals; an empty string gives an empty list.
        while (index < encoded.length())
        {
            int[] deltas = new int[2];
            for (int d = 0; d < 2; d++)
            {
                int result = 0;
                int shift = 0;
                int b;
                do
                {
                    b = encoded.charAt(index++) - 63;
                    result |= (b & 0x1f) << shift;
                    shift += 5;
                }
                while (b >= 0x20);
                // Example: groups 0x21 and then 0x01 give result 1 | 1<<5 = 33; the low bit is
                // set, so the value is ~16 = -17, which is -0.00017 degrees once divided by 1e5.
                deltas[d] = (result & 1) != 0 ? ~(result >> 1) : (result >> 1);
            }
            lat += deltas[0];
            lng += deltas[1];
            points.add(new LatLng(lat / 1e5, lng / 1e5));
        }
        return points;
    }
}
