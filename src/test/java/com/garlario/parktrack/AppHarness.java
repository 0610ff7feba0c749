/*
 * Base class for the Robolectric tests. A static block starts the local directions server once per
 * JVM and sets the property that RouteMapperTask reads; each test runs AsyncTasks inline and
 * resets Parse afterwards. launch builds the launcher activity, and openMap follows it on to
 * ParkMapActivity with a chosen last known fix.
 */
package com.garlario.parktrack;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.garlario.parktrack.activity.FTUEActivity;
import com.garlario.parktrack.activity.ParkMapActivity;
import com.garlario.parktrack.utility.SharedPrefs;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.parse.ParseTestHelper;

import directions.DirectionsServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * Starts the app as Android would: the Application from the manifest, then the launcher activity,
 * with the directions stand-in on 127.0.0.1 and the app pointed at it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppHarness
{
    static
    {
        try
        {
            // Runs when the class loads, before any test; a failed start becomes an
            // IllegalStateException, so class initialisation fails and no test can run.
            System.setProperty("parktrack.directions.url", DirectionsServer.start());
        }
        catch (Exception e)
        {
            throw new IllegalStateException(e);
        }
    }

    protected final Application mApp = RuntimeEnvironment.getApplication();

    @Before
    public void runBackgroundTasksInline()
    {
        // doInBackground then runs on the calling thread, while onPostExecute is still posted to
        // the main looper, so tests must idle the looper, as click does, before a route appears.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    @After
    public void resetParse()
    {
        ParseTestHelper.reset();
    }

    protected FTUEActivity launch()
    {
        Intent launcher = mApp.getPackageManager().getLaunchIntentForPackage(mApp.getPackageName());
        // Built as FTUEActivity from the manifest's launch intent, so it behaves like a normal app
        // start.
        return Robolectric.buildActivity(FTUEActivity.class, launcher).setup().get();
    }

    /** A later launch, which the tutorial hands on to the map; the fix is the last known one. */
    protected ParkMapActivity openMap(Location fix)
    {
        shadowOf((LocationManager) mApp.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
        // Raising the count before launch sends even a test's first launch down the later-launch
        // path.
        SharedPrefs.incrementLaunchCount(mApp);
        // ParkMapActivity is built from the very intent the tutorial started.
        Intent next = shadowOf(launch()).getNextStartedActivity();
        return Robolectric.buildActivity(ParkMapActivity.class, next).setup().get();
    }

    protected static void click(Activity activity, int id)
    {
        activity.findViewById(id).performClick();
        // Idling runs whatever the click posted, such as dialogs, fragment commits and task
        // results.
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static GoogleMap map(ParkMapActivity activity)
    {
        return ((MapFragment) activity.getFragmentManager().findFragmentById(R.id.map_fragment)).getMap();
    }

    protected static Location fix(double latitude, double longitude)
    {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        return location;
    }
}
