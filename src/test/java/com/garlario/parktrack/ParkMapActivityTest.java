/*
 * Exercises the map screen end to end: the camera on opening, parking with its marker, saved
 * address and meter dialog, the meter's alarms, countdown and reminders, unparking, the walking
 * route, notes and the photo. GeocoderShadow supplies addresses, park() drives a full park with an
 * optional meter time, and helpers read alarms from the AlarmManager shadow and fire them into
 * ParkingReminderService by hand. Routes come from the directions server that AppHarness started,
 * reached through RouteMapperTask.
 */
package com.garlario.parktrack;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.garlario.parktrack.activity.ParkMapActivity;
import com.garlario.parktrack.activity.PhotoActivity;
import com.garlario.parktrack.service.ParkingReminderService;
import com.garlario.parktrack.utility.RouteMapperTask;
import com.garlario.parktrack.utility.SharedPrefs;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.time.Duration;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * The shadow applies to every test in this class, so each Geocoder the activity creates uses it.
 */
@Config(shadows = ParkMapActivityTest.GeocoderShadow.class)
public class ParkMapActivityTest extends AppHarness
{
    /** The activity makes its own Geocoder: this one answers with the address set here, or fails. */
    @Implements(Geocoder.class)
    public static class GeocoderShadow
    {
        /**
         * Static, so its value carries over from test to test until one sets it again; park() sets
         * it, and null makes the next lookup fail.
         */
        static List<Address> sAddresses;

        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int max) throws IOException
        {
            if (sAddresses == null)
            {
                // The reopen test relies on this failure to show that a saved address is kept.
                throw new IOException("no service");
            }
            return sAddresses;
        }
    }

    /**
     * The address the activity saves for the two lines set in park(), with a leading line break so
     * it can follow the reminder's sentence directly.
     */
    private static final String NEAR = "\nNear 1 Main St, Springfield";
    private static final long MINUTE = 60 * 1000;
    private static final double LAT = 40.7128;
    private static final double LNG = -74.006;

    /** Opens the map at a fix and parks there; a meter of 0 minutes is left unset. */
    private ParkMapActivity park(int meterMinutes)
    {
        Address address = new Address(Locale.US);
        address.setAddressLine(0, "1 Main St");
        address.setAddressLine(1, "Springfield");
        GeocoderShadow.sAddresses = Arrays.asList(address);
        ParkMapActivity activity = openMap(fix(LAT, LNG));
        // As the route test shows, parking takes the spot under the camera, here the fix the map
        // opened at.
        click(activity, R.id.park_button);
        if (meterMinutes != 0)
        {
            // Local noon, so that the picked minute stays today.
            int utcHour = Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY);
            // Example: at 15:20 UTC the zone becomes GMT-3, so local time is 12:20, and a meter
            // some minutes either side stays on today's date, which onTimeSet assumes.
            TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%+d", 12 - utcHour)));
            // The picker drops the seconds: rounding keeps the meter within 30 s of the minutes asked.
            Calendar end = Calendar.getInstance();
            // Calendar.getInstance above runs after the zone change, so end is in local time.
            // Example: at 12:05:40, 20 minutes plus 30 s gives 12:26:10 and the picker keeps
            // 12:26, 20 min 20 s ahead; from 12:05:10 it keeps 12:25, 19 min 50 s ahead.
            end.add(Calendar.SECOND, meterMinutes * 60 + 30);
            TimePickerDialog dialog = (TimePickerDialog) dialog(activity, "Meter");
            dialog.updateTime(end.get(Calendar.HOUR_OF_DAY), end.get(Calendar.MINUTE));
            // The positive button runs onTimeSet, which passes the minute-exact time to the
            // activity; idling lets the activity set its alarms and countdown.
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
        }
        return activity;
    }

    private static android.app.Dialog dialog(Activity activity, String tag)
    {
        // Looks the dialog up by the tag the activity gave its DialogFragment, "Meter" or "Notes".
        return ((DialogFragment) activity.getFragmentManager().findFragmentByTag(tag)).getDialog();
    }

    private static void assertParkUi(Activity activity, boolean park)
    {
        // With park true, only car_overlay and park_button are visible; with false, only the
        // clock, navigate and unpark controls are.
        for (int id : new int[] { R.id.car_overlay, R.id.park_button, R.id.clock, R.id.navigate_button, R.id.unpark_car_button })
        {
            assertEquals(park == (id == R.id.car_overlay || id == R.id.park_button), activity.findViewById(id).getVisibility() == View.VISIBLE);
        }
    }

    private static String clock(Activity activity)
    {
        return ((TextView) activity.findViewById(R.id.clock)).getText().toString();
    }

    private List<ScheduledAlarm> alarms()
    {
        List<ScheduledAlarm> alarms = new ArrayList<ScheduledAlarm>(
                shadowOf((AlarmManager) mApp.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms());
        // Sorted so that index 0 is the earliest alarm, the 15-minute one when all three exist.
        Collections.sort(alarms);
        return alarms;
    }

    private static void assertAlarm(ScheduledAlarm alarm, int type, long at)
    {
        // The alarm's PendingIntent carries the type in "alarmType"; the 1000 ms of slack covers
        // the time between the activity scheduling the alarm and this check.
        assertEquals(type, shadowOf(alarm.operation).getSavedIntent().getIntExtra("alarmType", 0));
        assertEquals(at, alarm.triggerAtTime, 1000);
    }

    /** Starts the alarm's service intent as Android would. */
    private Notification fire(ScheduledAlarm alarm)
    {
        Intent intent = shadowOf(alarm.operation).getSavedIntent();
        Robolectric.buildService(ParkingReminderService.class, intent).create().get().onStartCommand(intent, 0, 1);
        // The service always posts under one fixed id, so the list holds a single notification and
        // get(0) is the one just posted.
        return shadowOf((NotificationManager) mApp.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().get(0);
    }

    private static void assertAt(LatLng point, double latitude, double longitude)
    {
        assertEquals(latitude, point.latitude, 1e-5);
        assertEquals(longitude, point.longitude, 1e-5);
    }

    private static void assertRoute(GoogleMap map, double fromLat, double fromLng, double toLat, double toLng)
    {
        assertEquals(1, map.markers.size());
        assertEquals(2, map.polylines.size());
        assertAt(map.polylines.get(0).points.get(0), fromLat, fromLng);
        assertAt(map.polylines.get(1).points.get(1), toLat, toLng);
    }

    @Test
    public void openMovesTheCameraToTheFixAndShowsTheParkUi()
    {
        ParkMapActivity activity = openMap(fix(LAT, LNG));

        CameraPosition camera = map(activity).getCameraPosition();
        assertAt(camera.target, LAT, LNG);
        assertEquals(16, camera.zoom, 0);
        assertParkUi(activity, true);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        ProgressBar timer = (ProgressBar) activity.findViewById(R.id.timer);
        assertEquals(timer.getMax(), timer.getProgress());
    }

    @Test
    public void parkKeepsTheSpotTheMarkerAndTheAddress()
    {
        ParkMapActivity activity = park(0);

        Location car = SharedPrefs.getParkLocation(mApp);
        assertEquals(LAT, car.getLatitude(), 0);
        assertEquals(LNG, car.getLongitude(), 0);
        MarkerOptions marker = map(activity).markers.get(0);
        assertEquals("My Car", marker.title);
        // The snippet uses a 12-hour clock with seconds, e.g. "Parked at 9:05:07 PM".
        assertTrue(marker.snippet.matches("Parked at \\d+:\\d\\d:\\d\\d [AP]M"));
        assertEquals(NEAR, SharedPrefs.getParkAddress(mApp));
        assertParkUi(activity, false);
        // Parking opens the meter dialog at once; park(0) leaves it open without a time.
        assertTrue(dialog(activity, "Meter").isShowing());
    }

    @Test
    public void navigateOpensTheMapsUrlOfTheCar()
    {
        ParkMapActivity activity = park(0);
        click(activity, R.id.navigate_button);

        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        // The destination is the parked coordinates as Double.toString prints them.
        assertEquals("http://maps.google.com/maps?daddr=40.7128,-74.006", intent.getDataString());
    }

    @Test
    public void unparkForgetsTheSpotNoteAlarmsAndNotifications()
    {
        ParkMapActivity activity = park(20);
        SharedPrefs.saveNote(mApp, "Level 3");
        // Firing the earliest alarm posts a reminder, so the last check shows that unparking
        // removes it.
        fire(alarms().get(0));

        click(activity, R.id.unpark_car_button);

        assertFalse(SharedPrefs.isCarParked(mApp));
        assertEquals("", SharedPrefs.getNote(mApp));
        assertTrue(map(activity).markers.isEmpty() && map(activity).polylines.isEmpty());
        assertParkUi(activity, true);
        assertTrue(alarms().isEmpty());
        assertEquals(0, shadowOf((NotificationManager) mApp.getSystemService(Context.NOTIFICATION_SERVICE)).size());
    }

    @Test
    public void reopenWhileParkedResumesTheCountdownAndTheMarker()
    {
        park(20);
        // The saved address checked below can therefore only be the one from park(20).
        GeocoderShadow.sAddresses = null; // a failed lookup keeps the saved address
        ParkMapActivity reopened = openMap(fix(LAT, LNG));

        assertParkUi(reopened, false);
        assertAt(map(reopened).markers.get(0).position, LAT, LNG);
        assertEquals(NEAR, SharedPrefs.getParkAddress(mApp));
        // About 20 minutes remain, so the clock reads 00:19 or 00:20 depending on how the picker
        // truncated the seconds.
        assertTrue(clock(reopened).matches("00:(19|20):\\d\\d"));

        // A meter end already past leaves the clock empty on the next opening.
        SharedPrefs.saveAlarmTimeMillis(mApp, System.currentTimeMillis() - 1000);
        assertEquals("", clock(openMap(fix(LAT, LNG))));
    }

    @Test
    public void aMeterTwentyMinutesAheadSetsThreeAlarmsAndCountsDown()
    {
        ParkMapActivity activity = park(20);

        long end = SharedPrefs.getAlarmTimeMillis(mApp);
        // Truncation leaves at least 19 min 50 s, so more than 19 minutes must remain.
        assertTrue(end - System.currentTimeMillis() > 19 * MINUTE);
        List<ScheduledAlarm> alarms = alarms();
        assertEquals(3, alarms.size());
        assertAlarm(alarms.get(0), ParkMapActivity.REQUEST_CODE_15_ALARM, end - 15 * MINUTE);
        assertAlarm(alarms.get(1), ParkMapActivity.REQUEST_CODE_5_ALARM, end - 5 * MINUTE);
        assertAlarm(alarms.get(2), ParkMapActivity.REQUEST_CODE_0_ALARM, end);

        ProgressBar timer = (ProgressBar) activity.findViewById(R.id.timer);
        String before = clock(activity);
        int progress = timer.getProgress();
        // One second of looper time is one tick: the clock drops by a second and the bar by one
        // unit.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(before.matches("00:(19|20):\\d\\d"));
        // LocalTime parses the HH:mm:ss clock, so the one-second drop is checked exactly.
        assertEquals(LocalTime.parse(before).minusSeconds(1), LocalTime.parse(clock(activity)));
        assertEquals(progress - 1, timer.getProgress());
    }

    @Test
    public void aDestroyedMapStopsItsCountdown()
    {
        park(20);
        // Built without an intent while the car is still parked, so it picks up the saved
        // countdown by itself.
        ActivityController<ParkMapActivity> reopened = Robolectric.buildActivity(ParkMapActivity.class).setup();
        String left = clock(reopened.get());
        reopened.pause().stop().destroy();
        // After destroy, two seconds pass and the clock does not change, so no tick outlives the
        // activity.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(left, clock(reopened.get()));
    }

    @Test
    public void aMeterTenMinutesAheadSetsOnlyTheFiveAndZeroMinuteAlarms()
    {
        // With the end 10 minutes away, end minus 15 minutes lies in the past, so that alarm is
        // never set.
        park(10);

        List<ScheduledAlarm> alarms = alarms();
        long end = SharedPrefs.getAlarmTimeMillis(mApp);
        assertEquals(2, alarms.size());
        assertAlarm(alarms.get(0), ParkMapActivity.REQUEST_CODE_5_ALARM, end - 5 * MINUTE);
        assertAlarm(alarms.get(1), ParkMapActivity.REQUEST_CODE_0_ALARM, end);
    }

    @Test
    public void aMeterTimeAlreadyPastIsRejected()
    {
        // -2 minutes gives an end 90 s ago before truncation, e.g. 12:05:40 becomes 12:04:10,
        // picked as 12:04, which is 100 s in the past.
        park(-2);

        assertEquals("Parking meter set to time that has already expired", ShadowToast.getTextOfLatestToast());
        assertTrue(alarms().isEmpty());
        // The rejected time is never saved, so the stored end keeps its 0 default.
        assertEquals(0, SharedPrefs.getAlarmTimeMillis(mApp));
    }

    @Test
    public void eachAlarmPostsItsReminderWithTheAddress()
    {
        park(20);

        String[] texts = { "Parking meter runs out in 15 minutes", "Parking meter runs out in 5 minutes", "Parking meter has run out" };
        for (int i = 0; i < 3; i++)
        {
            // Each reminder is its own sentence followed directly by the address, which starts on
            // a new line.
            assertEquals(texts[i] + NEAR, fire(alarms().get(i)).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        }
    }

    @Test
    public void theRouteRunsFromTheFixToTheCarAndFollowsNewFixes()
    {
        ParkMapActivity activity = openMap(fix(LAT, LNG));
        // Moving the camera before parking puts the car's spot away from the fix, so the two ends
        // of the route can be told apart.
        map(activity).animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(40.7158, -74.002), 16)); // dragged to the car
        click(activity, R.id.park_button);
        assertRoute(map(activity), LAT, LNG, 40.7158, -74.002);

        // A new fix from the location manager recomputes the route from that fix; idling delivers
        // the task's result.
        shadowOf((LocationManager) mApp.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix(40.71, -74.01));
        shadowOf(Looper.getMainLooper()).idle();
        assertRoute(map(activity), 40.71, -74.01, 40.7158, -74.002);
    }

    @Test
    public void noFixOrNoServiceDrawsNoRoute()
    {
        // A null fix makes RouteMapperTask return null before any request, so only the marker
        // appears.
        ParkMapActivity activity = openMap(null);
        click(activity, R.id.park_button);
        assertEquals(1, map(activity).markers.size());
        assertTrue(map(activity).polylines.isEmpty());

        String url = System.getProperty("parktrack.directions.url");
        // A request to this address fails and the task's catch returns null; the finally restores
        // the JVM-wide property for later tests.
        System.setProperty("parktrack.directions.url", "http://127.0.0.1:9/none");
        try
        {
            shadowOf((LocationManager) mApp.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix(40.71, -74.01));
            shadowOf(Looper.getMainLooper()).idle();
        }
        finally
        {
            System.setProperty("parktrack.directions.url", url);
        }
        assertEquals(1, map(activity).markers.size());
        assertTrue(map(activity).polylines.isEmpty());
    }

    @Test
    public void withEveryProviderOffTheMapStillOpensAndParks()
    {
        LocationManager manager = (LocationManager) mApp.getSystemService(Context.LOCATION_SERVICE);
        for (String provider : manager.getAllProviders())
        {
            // With every provider disabled the activity gets no fixes, yet parking still adds the
            // car marker.
            shadowOf(manager).setProviderEnabled(provider, false);
        }
        ParkMapActivity activity = openMap(null);
        click(activity, R.id.park_button);
        assertEquals(1, map(activity).markers.size());
    }

    @Test
    public void decodesTheEncodedPolylineFormat()
    {
        // A fixed three-point string; each expected point is the running sum of the decoded deltas
        // divided by 1e5.
        List<LatLng> points = RouteMapperTask.decodePolyline("_p~iF~ps|U_ulLnnqC_mqNvxq`@");
        assertEquals(3, points.size());
        assertAt(points.get(0), 38.5, -120.2);
        assertAt(points.get(1), 40.7, -120.95);
        assertAt(points.get(2), 43.252, -126.453);
    }

    @Test
    public void aSavedNoteShowsAgainAndCancelKeepsIt()
    {
        ParkMapActivity activity = openMap(null);
        for (String typed : new String[] { "Level 3, row C", "changed" })
        {
            // The first pass saves a note with the positive button; the second opens the dialog on
            // that note, changes the text and cancels, so the stored note stays the same.
            click(activity, R.id.sticky_note);
            AlertDialog dialog = (AlertDialog) dialog(activity, "Notes");
            // AlertDialog places the view given to setView inside android.R.id.custom, with the
            // EditText as its only child.
            EditText note = (EditText) ((ViewGroup) dialog.findViewById(android.R.id.custom)).getChildAt(0);
            assertEquals(SharedPrefs.getNote(mApp), note.getText().toString());
            note.setText(typed);
            dialog.getButton(typed.equals("changed") ? DialogInterface.BUTTON_NEGATIVE : DialogInterface.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals("Level 3, row C", SharedPrefs.getNote(mApp));
        }
    }

    @Test
    public void aPhotoShowsAndIsKeptWhileACancelChangesNothing()
    {
        ParkMapActivity activity = openMap(null);
        click(activity, R.id.polaroid);
        Intent open = shadowOf(activity).getNextStartedActivity();
        PhotoActivity photo = Robolectric.buildActivity(PhotoActivity.class, open).setup().get();
        click(photo, R.id.take_photo);
        Intent capture = shadowOf(photo).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());

        // A RESULT_CANCELED result with null data returns early, before any bitmap is read.
        shadowOf(photo).receiveResult(capture, Activity.RESULT_CANCELED, null);
        assertNull(((ImageView) photo.findViewById(R.id.photo)).getDrawable());
        // An 8 by 6 bitmap is passed in the "data" extra, the way the camera returns its picture.
        Bitmap picture = Bitmap.createBitmap(8, 6, Bitmap.Config.ARGB_8888);
        shadowOf(photo).receiveResult(capture, Activity.RESULT_OK, new Intent().putExtra("data", picture));
        assertNotNull(((ImageView) photo.findViewById(R.id.photo)).getDrawable());

        PhotoActivity reopened = Robolectric.buildActivity(PhotoActivity.class, open).setup().get();
        // A new PhotoActivity can only load from the saved file, so a width of 8 shows that the
        // PNG was written and read back.
        assertEquals(8, ((ImageView) reopened.findViewById(R.id.photo)).getDrawable().getIntrinsicWidth());
    }
}
