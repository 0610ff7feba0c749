/*
 * Shows the parking map. The user centres the map on their spot and taps park; the camera centre
 * is then saved through SharedPrefs, marked with a reverse-geocoded address, and followed by a
 * meter dialog. Location updates from the best enabled provider start RouteMapperTask, which is
 * handed this activity as its RouteListener; onRouteCalculated draws the points it receives as a
 * route to the car. onTimeSet turns a meter expiry into up to three AlarmManager reminders for
 * ParkingReminderService, plus a countdown in the progress bar and clock. The parked state, saved
 * location and alarm time live in SharedPrefs, so onCreate can rebuild the parked view after a
 * restart, and unparkCar undoes it all.
 */
package com.garlario.parktrack.activity;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Criteria;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.garlario.parktrack.R;
import com.garlario.parktrack.fragment.MeterTimeFragment;
import com.garlario.parktrack.fragment.NotesFragment;
import com.garlario.parktrack.interfaces.MeterTimeFragmentListener;
import com.garlario.parktrack.interfaces.RouteListener;
import com.garlario.parktrack.service.ParkingReminderService;
import com.garlario.parktrack.utility.RouteMapperTask;
import com.garlario.parktrack.utility.SharedPrefs;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.parse.ParseAnalytics;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

/**
 * Implements RouteListener to receive route points and MeterTimeFragmentListener to receive the
 * meter expiry time.
 */
public class ParkMapActivity extends Activity implements RouteListener, MeterTimeFragmentListener
{
    /**
     * Request codes for the 15-minute, 5-minute and expiry reminders. Each code is used both as
     * the PendingIntent request code and as the "alarmType" extra, which keeps the three alarms
     * distinct and lets cancelAlarms rebuild matching PendingIntents.
     */
    public static final int REQUEST_CODE_15_ALARM = 1;
    public static final int REQUEST_CODE_5_ALARM = 2;
    public static final int REQUEST_CODE_0_ALARM = 3;
    
    private static final String TAG = "ParkMapActivity";
    
    private GoogleMap			mMap;
    private LocationManager 	mLocationManager;
    /**
     * An empty Criteria sets no requirements, so getBestProvider simply chooses among the enabled
     * providers.
     */
    private Criteria 			mCriteria;
    private String 				mProvider;
    /**
     * The latest known user position. It stays null when no provider is enabled or none has a fix
     * yet, and is passed to RouteMapperTask as it is.
     */
    private Location 			mLocation;
    private Context				mContext;
    private LocationListener 	mLocationListener;
    /**
     * Kept so that onRouteCalculated can re-add the car marker after clearing the map. It is null
     * until drawMarker runs in this activity instance, and route drawing is skipped while it is
     * null.
     */
    private MarkerOptions		mParkMarker;
    private ImageView			mCarMarker;
    private ImageView			mParkButton;
    private ImageView			mNavigateButton;
    private ImageView			mUnparkCarButton;
    private ImageView			mNoteButton;
    private ImageView			mPhotosButton;
    private TextView			mClock;
    private ProgressBar			mTimer;
    /**
     * Holds the single active countdown, whether the fill animation or the meter countdown. It is
     * cancelled on unpark and in onDestroy.
     */
    private CountDownTimer		mCountDownTimer;
    
    
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
        // Stored so the anonymous listeners below can reach this activity, since "this" inside
        // them refers to the listener.
        mContext = this;
        
        // Track app opens.
        ParseAnalytics.trackAppOpened(getIntent());

        setContentView(R.layout.activity_park_map);

        MapFragment fragment = (MapFragment) getFragmentManager().findFragmentById(R.id.map_fragment);
        mMap = fragment.getMap();
        mMap.setMyLocationEnabled(true); 
        
        mCarMarker = (ImageView) findViewById(R.id.car_overlay);
        mClock = (TextView) findViewById(R.id.clock);
        mTimer = (ProgressBar) findViewById(R.id.timer);
        // With the ProgressBar default maximum of 100, this shows a full bar until one of the
        // timer methods sets its own maximum.
        mTimer.setProgress(100);
        
        int status = GooglePlayServicesUtil.isGooglePlayServicesAvailable(getBaseContext());  // Get Google Play service APK availability
        // When Play Services are unavailable, mLocationManager and mLocationListener stay null.
        // onResume and onPause check for exactly that before touching location updates.
        if (status !=  ConnectionResult.SUCCESS) // Skip location setup when Google Play services are unavailable
        {
        	Toast.makeText(this, "Google Play Services are not available at this time", Toast.LENGTH_SHORT).show();
        }
        else
        {
	        // Get LocationManager object from System Service LOCATION_SERVICE
	        mLocationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE); 

	        // Create a criteria object to retrieve provider
	        mCriteria = new Criteria();

	        // Get the name of the best provider
	        mProvider = mLocationManager.getBestProvider(mCriteria, true);

	        // Get Current Location
	        if (mProvider != null)
	        {
	            // The last fix may be null if the provider has none yet. In that case the camera
	            // move below is skipped.
	            mLocation = mLocationManager.getLastKnownLocation(mProvider);
	        }
	        
	        mLocationListener = new LocationListener()
	        {
	            @Override
	            public void onLocationChanged(Location location)
	            {
	                mLocation = location;
	                // The route is only recomputed while a car is saved, because otherwise there
	                // is nothing to route to.
	                if (SharedPrefs.isCarParked(mContext))
	                {
	                    new RouteMapperTask(mContext, mLocation, ParkMapActivity.this).execute();
	                }
	            }
	            @Override
                public void onStatusChanged(String provider, int status, Bundle extras) {}
	            @Override
                public void onProviderEnabled(String provider) {}
	            @Override
                public void onProviderDisabled(String provider) {}
	        };
	        
	        // Request locations every 20 seconds
	        if (mProvider != null)
	        {
	            // The minimum time is 20000 ms and the minimum distance is 0 m, so updates are
	            // limited by time only.
	            mLocationManager.requestLocationUpdates(mProvider, 20000, 0, mLocationListener);
	        }
	        
	        mMap.getUiSettings().setZoomControlsEnabled(true);
	        mMap.getUiSettings().setCompassEnabled(false);
	        mMap.setBuildingsEnabled(true);
	        mMap.setIndoorEnabled(true);
	        
	        if (mLocation != null)
	        {
		        // Get latitude of the current location
		        double latitude = mLocation.getLatitude();
	
		        // Get longitude of the current location
		        double longitude = mLocation.getLongitude();
	
		        // Create a LatLng object for the current location
		        LatLng latLng = new LatLng(latitude, longitude);
	
		        // Show the current location in Google Map
		        mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(latLng, 16));
	        }
        }
        
        // This must run before showParkUI or showTimerUI, because it looks up mParkButton,
        // mNavigateButton and mUnparkCarButton, which those methods show and hide.
        setImageViewListeners();
        
        // The saved parked flag decides which UI to build, so a recreated activity returns to the
        // same state.
        if (!SharedPrefs.isCarParked(mContext))
        {
            showParkUI();
            fillUiTimer();
        }
        else // Car is parked
        {
            showTimerUI();
            
            // Remaining meter time, taken from the saved expiry. For example, an expiry 90000 ms
            // from now gives 90 s for startUiTimer. A value of zero or below means the meter
            // already ran out, so no countdown starts and the bar keeps its initial progress.
            long msToAlarm = SharedPrefs.getAlarmTimeMillis(mContext) - System.currentTimeMillis();
            
            if (msToAlarm > 0)
            {
                long secondsToAlarm = msToAlarm / 1000;
                startUiTimer(secondsToAlarm);
            }
            
            // Redrawing the marker from the saved location also sets mParkMarker, which lets route
            // results be drawn.
            Location parkLocation = SharedPrefs.getParkLocation(mContext);
            LatLng latlng = new LatLng(parkLocation.getLatitude(), parkLocation.getLongitude());
            
            drawMarker(latlng, "My Car");
            
            new RouteMapperTask(mContext, mLocation, this).execute();
        }
    }
    
    /**
     * Not-parked layout: the car overlay and park button are visible, and the clock, unpark and
     * navigate buttons are hidden. showTimerUI is the exact inverse.
     */
    private void showParkUI()
    {
        mCarMarker.setVisibility(View.VISIBLE);
        mParkButton.setVisibility(View.VISIBLE);
        
        mClock.setVisibility(View.GONE);
        mUnparkCarButton.setVisibility(View.GONE);
        mNavigateButton.setVisibility(View.GONE);
    }
    
    private void showTimerUI()
    {
        mCarMarker.setVisibility(View.GONE);
        mParkButton.setVisibility(View.GONE);
        
        mClock.setVisibility(View.VISIBLE);
        mUnparkCarButton.setVisibility(View.VISIBLE);
        mNavigateButton.setVisibility(View.VISIBLE);
    }

    @Override
    public void onResume()
    {
        super.onResume();
        if(mLocationManager != null && mLocationListener != null)
        {
            // The provider is chosen again because the set of enabled providers may have changed
            // while paused. Updates removed in onPause are registered again here.
            mProvider = mLocationManager.getBestProvider(mCriteria, true);
            if (mProvider != null)
            {
                // Get Current Location
                mLocation = mLocationManager.getLastKnownLocation(mProvider);

                // Request locations every 20 seconds
                mLocationManager.requestLocationUpdates(mProvider, 20000, 0, mLocationListener);
            }
            // The route is refreshed on every resume, even when no provider is enabled and
            // mLocation keeps its earlier value.
            new RouteMapperTask(mContext, mLocation, this).execute();
        }
    }
    
    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // The countdown holds this activity and its views; onCreate restarts it from the saved
        // meter time.
        if (mCountDownTimer != null)
        {
            mCountDownTimer.cancel();
        }
    }
    
    @Override
    public void onPause()
    {
        super.onPause();
        if (mLocationManager != null)
        {
            // Stops updates while the activity is not in front. Both fields are set together in
            // onCreate, so the listener is non-null whenever the manager is.
            mLocationManager.removeUpdates(mLocationListener);
        }
    }
    
    /**
     * Looks up the five action views and attaches their click handlers. The fields set here are
     * also used by showParkUI and showTimerUI.
     */
    private void setImageViewListeners()
    {
        mParkButton = (ImageView) findViewById(R.id.park_button);
        mNavigateButton = (ImageView) findViewById(R.id.navigate_button);
        mUnparkCarButton = (ImageView) findViewById(R.id.unpark_car_button);
        mNoteButton = (ImageView) findViewById(R.id.sticky_note);
        mPhotosButton = (ImageView) findViewById(R.id.polaroid);
        
        mNoteButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                showNoteDialog();
            }
        });
        
        mPhotosButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Intent i = new Intent(mContext, PhotoActivity.class);
                startActivityForResult(i, 0);
            }
        });
        
        mParkButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                ParseAnalytics.trackEvent("Park - Android");
                
                // Clear the markers on the map
                mMap.clear();
                
                // Show the navigate button
                showTimerUI();
                // Plays the bar-filling animation until a meter time arrives through onTimeSet.
                fillUiTimer();
                
                // The camera target is the map point under the screen centre. That point, not the
                // GPS fix, becomes the saved park location.
                LatLng parkPosition = mMap.getCameraPosition().target;
                Location parkLocation = new Location("Car");
                parkLocation.setLatitude(parkPosition.latitude);
                parkLocation.setLongitude(parkPosition.longitude);
                SharedPrefs.saveParkLocation(mContext, parkLocation);
                
                // Create the parking marker for address lookup
                drawMarker(parkPosition, "My Car");
                
                // Show parking meter selection dialog
                showMeterDialog();
                
                // Lookup the route to the car
                new RouteMapperTask(mContext, mLocation, ParkMapActivity.this).execute();
            }
        });
        
        mNavigateButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The button does nothing unless a car is saved. Otherwise it opens a directions
                // URI whose destination is the saved car coordinates, in any app that handles
                // ACTION_VIEW for it.
                if (SharedPrefs.isCarParked(mContext))
                {
                    Location car = SharedPrefs.getParkLocation(mContext);
                    Intent intent = new Intent(android.content.Intent.ACTION_VIEW, 
                            Uri.parse("http://maps.google.com/maps?daddr=" + String.valueOf(car.getLatitude()) +","+ String.valueOf(car.getLongitude())));
                    startActivity(intent);
                }
            }
        });
        
        mUnparkCarButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                unparkCar();
            }
        });
    }
    
    /**
     * Records the park time, tries to save a nearby street address, then replaces everything on
     * the map with a single car marker. A geocoding failure is only logged and does not stop the
     * marker from being drawn.
     */
    private void drawMarker(LatLng location, String markerName) 
    {
        Log.d(TAG, "drawMarker");
        Calendar c = Calendar.getInstance();
        // Locale.US fixes the AM/PM text. For example, 15:07:09 becomes the snippet "Parked at
        // 3:07:09 PM".
        SimpleDateFormat sdf = new SimpleDateFormat("h:mm:ss a", Locale.US);
        String time = sdf.format(c.getTime());
        
        Geocoder geocoder = new Geocoder(getApplicationContext(), Locale.getDefault());
        try
        {
            // Asks for at most one result. A null or empty list leaves the previously saved
            // address unchanged.
            List<Address> myList = geocoder.getFromLocation(location.latitude, location.longitude, 1);
            
            if (myList != null && myList.size() > 0)
            {
                Address nearestAddress = myList.get(0);
                
                // The address is the first two address lines joined by a comma, after a leading
                // newline and "Near".
                String address = "\nNear " + nearestAddress.getAddressLine(0) + ", " + nearestAddress.getAddressLine(1);
                SharedPrefs.saveParkAddress(mContext, address);
                
            }
        }
        catch (Exception e)
        {
            Log.e(TAG, "Exception finding nearest address to park location");
        }
        
        // Clearing removes any old route and marker, so only the new car marker remains.
        mMap.clear();

        mParkMarker = new MarkerOptions()
        .position(location)
        .icon(BitmapDescriptorFactory.fromResource(R.drawable.park_marker))
        .snippet("Parked at " + time)
        .title(markerName);

        mMap.addMarker(mParkMarker);
    }
    
    /**
     * Reverses parking by resetting the prefs, note, map, UI, countdown, alarms and notifications,
     * so the activity shows the park UI again.
     */
    private void unparkCar()
    {
        // Clear all our park prefs and clear the map
        SharedPrefs.clearParkLocation(mContext);
        // The note is emptied so the next parking starts without the old one.
        SharedPrefs.saveNote(mContext, "");
        mMap.clear();
        
        // Show the park UI
        showParkUI();
        
        // Clean up stuff from the timer
        if (mCountDownTimer != null)
        {
            mCountDownTimer.cancel();
        }
        fillUiTimer();
        
        // Kill any alarms
        cancelAlarms();
        
        // Kill any notifications
        NotificationManager notifMgr = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // cancelAll removes every notification this app has posted, including reminders that were
        // already shown.
        notifMgr.cancelAll();
    }
    
    /**
     * Each call creates a new dialog fragment and shows it under a tag. The same pattern is used
     * for notes below.
     */
    private void showMeterDialog()
    {
        MeterTimeFragment meterFragment = new MeterTimeFragment();
        meterFragment.show(getFragmentManager(), "Meter");
    }
    
    private void showNoteDialog()
    {
        NotesFragment notesFragment = new NotesFragment();
        notesFragment.show(getFragmentManager(), "Notes");
    }
    
    /**
     * Schedules one wakeup alarm secondsToAlarm from now that starts ParkingReminderService.
     * Reusing a request code with flags 0 returns the existing PendingIntent, so the new set call
     * replaces the earlier alarm with that code.
     */
    private void scheduleAlarm(long secondsToAlarm, int requestCode) 
    {
        Intent myIntent = new Intent(this, ParkingReminderService.class);
        myIntent.putExtra("alarmType", requestCode);
        PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, myIntent, 0);
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(System.currentTimeMillis());
        calendar.add(Calendar.SECOND, (int) secondsToAlarm);
        AlarmManager alarmManager = (AlarmManager)getSystemService(Context.ALARM_SERVICE);
        alarmManager.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pendingIntent);
    }
    
    /**
     * PendingIntents are matched on component and request code, not on extras. That is why these
     * plain intents without alarmType still cancel the alarms set by scheduleAlarm.
     */
    private void cancelAlarms()
    {
        Intent i = new Intent(this, ParkingReminderService.class);
        AlarmManager alarmManager = (AlarmManager)getSystemService(Context.ALARM_SERVICE);
      
        PendingIntent pi = PendingIntent.getService(this, 
                REQUEST_CODE_15_ALARM, 
                i,
                0);
        alarmManager.cancel(pi);
        
        PendingIntent pi2 = PendingIntent.getService(this, 
                REQUEST_CODE_5_ALARM, 
                i,
                0);
        alarmManager.cancel(pi2);
        
        PendingIntent pi3 = PendingIntent.getService(this, 
                REQUEST_CODE_0_ALARM, 
                i,
                0);
        alarmManager.cancel(pi3);
    }

    /**
     * Animates the bar from empty toward full while no meter time is running. The maximum is 50
     * and progress rises by one every 10 ms for one second, which is up to about 100 ticks, more
     * than enough to reach 50. onFinish then pins the bar full and zeroes the clock.
     */
    private void fillUiTimer()
    {
        final int millisInFuture = 50;
        
        mTimer.setMax(millisInFuture);
        mTimer.setProgress(0);
        
        mCountDownTimer = new CountDownTimer(1000, 10) 
        {
            @Override
            public void onTick(long millisUntilFinished) 
            {
                int current = mTimer.getProgress();
                
                current++;
                mTimer.setProgress(current);
            }
            
            @Override
            public void onFinish() 
            {
                mTimer.setProgress(mTimer.getMax());
                mClock.setText("00:00:00");
            }
        }.start();
    }
    
    /**
     * Counts down the real meter time. The bar maximum is the starting seconds and each tick sets
     * progress to the seconds left, so the bar empties as time runs out. Any earlier countdown is
     * cancelled first so that only one timer updates the views.
     */
    private void startUiTimer(long seconds)
    {
        mTimer.setMax((int) seconds);
        mTimer.setProgress((int) seconds);
        
        if (mCountDownTimer != null)
        {
            mCountDownTimer.cancel();
        }
        
        mCountDownTimer = new CountDownTimer(seconds * 1000, 1000) 
        {
            @Override
            public void onTick(long millisUntilFinished) 
            {
                // Checked on every tick because unparking clears the flag. When the flag is gone,
                // the timer shows a full bar and stops itself.
                if (SharedPrefs.isCarParked(mContext))
                {
                    mTimer.setProgress((int) (millisUntilFinished / 1000));
                    
                    // Splits the remaining time into parts. For example, 3725000 ms gives 1 h,
                    // leaving 125000 ms; that gives 2 min, leaving 5000 ms, which is 5 s, shown as
                    // "01:02:05".
                    long hours = TimeUnit.MILLISECONDS.toHours(millisUntilFinished);
                    long remainsAfterHours = millisUntilFinished - TimeUnit.HOURS.toMillis(hours);
                    long minutes = TimeUnit.MILLISECONDS.toMinutes(remainsAfterHours);
                    long remainsAfterMinutes = remainsAfterHours - TimeUnit.MINUTES.toMillis(minutes);
                    
                    long seconds = TimeUnit.MILLISECONDS.toSeconds(remainsAfterMinutes);
                    
                    String timeLeft = String.format("%02d:%02d:%02d", 
                            hours,
                            minutes, 
                            seconds);
                    
                    mClock.setText(timeLeft);
                }
                else
                {
                    mTimer.setMax(1);
                    mTimer.setProgress(1);
                    
                    mCountDownTimer.cancel();
                }
            }
            
            @Override
            public void onFinish() 
            {
                // At expiry the bar is empty and the clock reads zero.
                mTimer.setProgress(0);
                mClock.setText("00:00:00");
            }
        }.start();
    }

    /**
     * Redraws the map as the car marker plus the route. With no marker there is no car to route
     * to, so it returns; clearing first removes the previous route.
     */
    @Override
    public void onRouteCalculated(List<LatLng> points)
    {
        if (mMap == null || mParkMarker == null || points == null)
        {
            return;
        }
        else
        {
            mMap.clear();
            mMap.addMarker(mParkMarker);
            
            // Draws one segment per consecutive pair, so n points give n-1 segments, and 0 or 1
            // points draw nothing.
            for (int i = 0; i < points.size() - 1; i++)
            {
                LatLng src=points.get(i);
                LatLng dest=points.get(i+1);
                
                // Converts 5 dp to pixels for the screen density, for example 10 px at density
                // 2.0.
                float widthPx = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, mContext.getResources().getDisplayMetrics());
                
                mMap.addPolyline(new PolylineOptions()
                                                .add(src, dest)
                                                .width(widthPx)
                                                .color(getResources().getColor(R.color.parktrack_lightblue))
                                                .geodesic(true));
            }
        }
    }

    @Override
    public void onTimeSet(long alarmMillis)
    {
        // Remaining time until the chosen expiry. Zero or below is rejected with a toast, and
        // nothing is scheduled or saved.
        long msToAlarm = alarmMillis - System.currentTimeMillis();
        
        if (msToAlarm <= 0)
        {
            Toast.makeText(mContext, "Parking meter set to time that has already expired", Toast.LENGTH_SHORT).show();
        }
        else
        {
            long secondsToAlarm = msToAlarm / 1000;
            
            // The expiry alarm is always set; the two earlier reminders are only set when there is
            // room for them.
            scheduleAlarm(secondsToAlarm, REQUEST_CODE_0_ALARM);
            
            startUiTimer(secondsToAlarm);
            
            // For example, with 1200 s left the expiry alarm fires at 1200 s, the 15-minute
            // reminder at 300 s and the 5-minute reminder at 900 s. With exactly 900 s left, the
            // strict comparison skips the 15-minute reminder.
            if (secondsToAlarm > 60 * 15)
            {
                Log.d(TAG, "Scheduling 15 minute alarm");
                scheduleAlarm(secondsToAlarm - (60 * 15), REQUEST_CODE_15_ALARM);
            }
            
            if (secondsToAlarm > 60 * 5)
            {
                Log.d(TAG, "Scheduling 5 minute alarm");
                scheduleAlarm(secondsToAlarm - (60 * 5), REQUEST_CODE_5_ALARM);
            }
            
            // Saving the expiry lets onCreate rebuild the countdown after the activity is
            // recreated.
            SharedPrefs.saveAlarmTimeMillis(mContext, alarmMillis);
        }
    }
}
