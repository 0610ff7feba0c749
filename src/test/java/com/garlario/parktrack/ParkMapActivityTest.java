package com.garlario.parktrack;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.Looper;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.garlario.parktrack.activity.ParkMapActivity;
import com.garlario.parktrack.utility.SharedPrefs;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.MarkerOptions;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.IOException;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

@Config(shadows = ParkMapActivityTest.GeocoderShadow.class)
public class ParkMapActivityTest extends AppHarness
{
    /** The activity makes its own Geocoder: this one answers with the address set here, or fails. */
    @Implements(Geocoder.class)
    public static class GeocoderShadow
    {
        static List<Address> sAddresses;

        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int max) throws IOException
        {
            if (sAddresses == null)
            {
                throw new IOException("no service");
            }
            return sAddresses;
        }
    }

    private static boolean shown(ParkMapActivity activity, int id)
    {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private static void assertParkUi(ParkMapActivity activity, boolean park)
    {
        assertEquals(park, shown(activity, R.id.car_overlay) && shown(activity, R.id.park_button));
        assertEquals(!park, shown(activity, R.id.clock) && shown(activity, R.id.navigate_button) && shown(activity, R.id.unpark_car_button));
    }

    private static void setAddress(String line0, String line1)
    {
        Address address = new Address(Locale.US);
        address.setAddressLine(0, line0);
        address.setAddressLine(1, line1);
        GeocoderShadow.sAddresses = Arrays.asList(address);
    }

    @Test
    public void openMovesTheCameraToTheFixAndShowsTheParkUi()
    {
        ParkMapActivity activity = openMap(fix(40.7128, -74.006));

        CameraPosition camera = map(activity).getCameraPosition();
        assertEquals(40.7128, camera.target.latitude, 0);
        assertEquals(-74.006, camera.target.longitude, 0);
        assertEquals(16, camera.zoom, 0);
        assertParkUi(activity, true);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        ProgressBar timer = (ProgressBar) activity.findViewById(R.id.timer);
        assertEquals(timer.getMax(), timer.getProgress());
    }

    @Test
    public void parkKeepsTheSpotTheMarkerAndTheAddress()
    {
        setAddress("1 Main St", "Springfield");
        ParkMapActivity activity = openMap(fix(40.7128, -74.006));
        click(activity, R.id.park_button);

        Location car = SharedPrefs.getParkLocation(mApp);
        assertEquals(40.7128, car.getLatitude(), 0);
        assertEquals(-74.006, car.getLongitude(), 0);
        MarkerOptions marker = map(activity).markers.get(0);
        assertEquals("My Car", marker.title);
        assertTrue(marker.snippet.matches("Parked at \\d+:\\d\\d:\\d\\d [AP]M"));
        assertEquals("\nNear 1 Main St, Springfield", SharedPrefs.getParkAddress(mApp));
        assertParkUi(activity, false);
        assertNotNull(activity.getFragmentManager().findFragmentByTag("Meter"));
    }

    @Test
    public void navigateOpensTheMapsUrlOfTheCar()
    {
        ParkMapActivity activity = openMap(fix(51.5007, -0.1246));
        click(activity, R.id.park_button);
        click(activity, R.id.navigate_button);

        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("http://maps.google.com/maps?daddr=51.5007,-0.1246", intent.getDataString());
    }

    @Test
    public void unparkForgetsTheSpotNoteAlarmsAndNotifications()
    {
        ParkMapActivity activity = openMap(fix(40.7128, -74.006));
        click(activity, R.id.park_button);
        MeterTest.setMeter(activity, 20);
        SharedPrefs.saveNote(mApp, "Level 3");
        NotificationManager notifications = (NotificationManager) mApp.getSystemService(Context.NOTIFICATION_SERVICE);
        MeterTest.fire(MeterTest.alarms(mApp).get(0));
        assertEquals(1, shadowOf(notifications).size());

        click(activity, R.id.unpark_car_button);

        assertFalse(SharedPrefs.isCarParked(mApp));
        assertEquals("", SharedPrefs.getNote(mApp));
        assertTrue(map(activity).markers.isEmpty() && map(activity).polylines.isEmpty());
        assertParkUi(activity, true);
        assertTrue(MeterTest.alarms(mApp).isEmpty());
        assertEquals(0, shadowOf(notifications).size());
    }

    @Test
    public void reopenWhileParkedResumesTheTimerAndMarker()
    {
        setAddress("1 Main St", "Springfield");
        ParkMapActivity first = openMap(fix(40.7128, -74.006));
        click(first, R.id.park_button);
        MeterTest.setMeter(first, 20);

        GeocoderShadow.sAddresses = null; // a failed lookup keeps the saved address
        ParkMapActivity reopened = openMap(fix(40.7128, -74.006));

        assertParkUi(reopened, false);
        assertEquals(40.7128, map(reopened).markers.get(0).position.latitude, 0);
        assertEquals("\nNear 1 Main St, Springfield", SharedPrefs.getParkAddress(mApp));
        assertTrue(((TextView) reopened.findViewById(R.id.clock)).getText().toString().startsWith("00:19:"));

        // An expired meter: no countdown
        SharedPrefs.saveAlarmTimeMillis(mApp, System.currentTimeMillis() - 1000);
        ParkMapActivity expired = openMap(fix(40.7128, -74.006));
        assertParkUi(expired, false);
        assertEquals("", ((TextView) expired.findViewById(R.id.clock)).getText().toString());
    }
}
