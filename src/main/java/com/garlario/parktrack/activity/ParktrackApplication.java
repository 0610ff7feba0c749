/*
 * Initializes the Parse SDK with an application id and client key when the app process starts.
 */
package com.garlario.parktrack.activity;

import android.app.Application;

import com.parse.Parse;

public class ParktrackApplication extends Application
{
    @Override
    public void onCreate() 
    {
        super.onCreate();

        Parse.initialize(this, "YOUR_PARSE_APPLICATION_ID", "YOUR_PARSE_CLIENT_KEY");

    }
}
