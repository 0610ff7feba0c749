/*
 * Turns one meter alarm into a notification. onStartCommand picks the sentence for the alarm type,
 * appends the saved parking address, posts the result and asks to stop; it keeps no state between
 * starts, and binding is not supported.
 */
package com.garlario.parktrack.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.garlario.parktrack.R;
import com.garlario.parktrack.activity.ParkMapActivity;
import com.garlario.parktrack.utility.SharedPrefs;

/**
 * Started by the meter alarms. Each start posts one reminder, chosen by the "alarmType" extra, with
 * the saved address of the spot, then stops.
 */
public class ParkingReminderService extends Service
{
    /**
     * All reminders share this id, so each new one replaces the one before instead of stacking.
     */
    private static final int NOTIFICATION_ID = 1;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        String text;
        switch (intent.getIntExtra("alarmType", ParkMapActivity.REQUEST_CODE_0_ALARM))
        {
        case ParkMapActivity.REQUEST_CODE_15_ALARM:
            text = "Parking meter runs out in 15 minutes";
            break;
        case ParkMapActivity.REQUEST_CODE_5_ALARM:
            text = "Parking meter runs out in 5 minutes";
            break;
        default:
            text = "Parking meter has run out";
            break;
        }
        // The address is appended with no separator; the tests show it stored with a leading line
        // break, e.g. "\nNear 1 Main St, Springfield", and with no saved address the empty default
        // adds nothing.
        text += SharedPrefs.getParkAddress(this);

        Notification notification = new Notification.Builder(this)
            .setSmallIcon(R.drawable.park_marker)
            .setContentTitle("Parktrack")
            .setContentText(text)
            .setStyle(new Notification.BigTextStyle().bigText(text))
            .build();

        NotificationManager notifMgr = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        notifMgr.notify(NOTIFICATION_ID, notification);

        // stopSelf(startId) stops only if no later start has arrived, and START_NOT_STICKY keeps
        // the system from restarting the service after it is killed.
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        return null;
    }
}
