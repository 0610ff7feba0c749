/*
 * Static helpers over one private preferences file that holds the launch count, the parked spot,
 * its address, the note and the meter's end. Each call fetches the preferences through the given
 * Context, and every write is committed synchronously before the call returns. The presence of the
 * spot doubles as the parked flag, so save and clear always handle both coordinates in one edit.
 */
package com.garlario.parktrack.utility;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;

/**
 * The app's one SharedPreferences store. Coordinates are kept as strings so that they come back at
 * full double precision.
 */
public class SharedPrefs
{
    private static final String PREFS = "parktrack";
    private static final String LAUNCH_COUNT = "launchCount";
    private static final String PARK_LAT = "parkLat";
    private static final String PARK_LNG = "parkLng";
    private static final String PARK_ADDRESS = "parkAddress";
    private static final String NOTE = "note";
    private static final String ALARM_TIME = "alarmTimeMillis";

    private static SharedPreferences prefs(Context context)
    {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public static int getLaunchCount(Context context)
    {
        return prefs(context).getInt(LAUNCH_COUNT, 0);
    }

    public static void incrementLaunchCount(Context context)
    {
        prefs(context).edit().putInt(LAUNCH_COUNT, getLaunchCount(context) + 1).commit();
    }

    public static boolean isCarParked(Context context)
    {
        // Only the latitude is checked; saveParkLocation and clearParkLocation always write or
        // remove both keys together, so it stands for both.
        return prefs(context).contains(PARK_LAT);
    }

    public static void saveParkLocation(Context context, Location location)
    {
        // String.valueOf(40.7128) gives "40.7128", and Double.parseDouble turns that back into the
        // same double exactly.
        prefs(context).edit()
            .putString(PARK_LAT, String.valueOf(location.getLatitude()))
            .putString(PARK_LNG, String.valueOf(location.getLongitude()))
            .commit();
    }

    public static Location getParkLocation(Context context)
    {
        Location location = new Location("Car");
        // Valid only while parked: a missing key yields null, and Double.parseDouble(null) throws
        // NullPointerException.
        location.setLatitude(Double.parseDouble(prefs(context).getString(PARK_LAT, null)));
        location.setLongitude(Double.parseDouble(prefs(context).getString(PARK_LNG, null)));
        return location;
    }

    public static void clearParkLocation(Context context)
    {
        prefs(context).edit().remove(PARK_LAT).remove(PARK_LNG).commit();
    }

    public static void saveParkAddress(Context context, String address)
    {
        prefs(context).edit().putString(PARK_ADDRESS, address).commit();
    }

    public static String getParkAddress(Context context)
    {
        // The empty default lets the reminder service append the address without checking for it
        // first.
        return prefs(context).getString(PARK_ADDRESS, "");
    }

    public static void saveNote(Context context, String note)
    {
        prefs(context).edit().putString(NOTE, note).commit();
    }

    public static String getNote(Context context)
    {
        return prefs(context).getString(NOTE, "");
    }

    public static void saveAlarmTimeMillis(Context context, long alarmMillis)
    {
        prefs(context).edit().putLong(ALARM_TIME, alarmMillis).commit();
    }

    public static long getAlarmTimeMillis(Context context)
    {
        // 0 means no meter has been accepted; a rejected past time leaves it at 0.
        return prefs(context).getLong(ALARM_TIME, 0);
    }
}
