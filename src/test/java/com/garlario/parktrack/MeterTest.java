package com.garlario.parktrack;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.DialogFragment;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.garlario.parktrack.activity.ParkMapActivity;
import com.garlario.parktrack.service.ParkingReminderService;
import com.garlario.parktrack.utility.SharedPrefs;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.TimeZone;

public class MeterTest extends AppHarness
{
    /** Picks the minute that is `minutes` from now in the meter dialog, at local noon so it stays today. */
    static void setMeter(ParkMapActivity activity, int minutes)
    {
        int utcHour = Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY);
        TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%+d", 12 - utcHour)));
        Calendar end = Calendar.getInstance();
        end.add(Calendar.MINUTE, minutes);
        DialogFragment meter = (DialogFragment) activity.getFragmentManager().findFragmentByTag("Meter");
        TimePickerDialog dialog = (TimePickerDialog) meter.getDialog();
        dialog.updateTime(end.get(Calendar.HOUR_OF_DAY), end.get(Calendar.MINUTE));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The scheduled alarms, earliest first. */
    static List<ScheduledAlarm> alarms(Context context)
    {
        List<ScheduledAlarm> alarms = new ArrayList<ScheduledAlarm>(
                shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms());
        Collections.sort(alarms);
        return alarms;
    }

    /** Starts the alarm's service intent as Android would; returns the notification it posted. */
    static Notification fire(ScheduledAlarm alarm)
    {
        Intent intent = shadowOf(alarm.operation).getSavedIntent();
        ParkingReminderService service = Robolectric.buildService(ParkingReminderService.class, intent).create().get();
        service.onStartCommand(intent, 0, 1);
        NotificationManager notifications = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(notifications).getAllNotifications().get(0);
    }

    private ParkMapActivity parkAndSetMeter(int minutes)
    {
        ParkMapActivity activity = openMap(fix(40.7128, -74.006));
        click(activity, R.id.park_button);
        setMeter(activity, minutes);
        return activity;
    }

    private static void assertAlarm(ScheduledAlarm alarm, int type, long at)
    {
        assertEquals(type, shadowOf(alarm.operation).getSavedIntent().getIntExtra("alarmType", 0));
        assertEquals(type, shadowOf(alarm.operation).getRequestCode());
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
        assertEquals(at, alarm.triggerAtTime, 1000);
    }

    @Test
    public void twentyMinutesAheadSetsThreeAlarmsAndCountsDown()
    {
        ParkMapActivity activity = parkAndSetMeter(20);

        long end = SharedPrefs.getAlarmTimeMillis(mApp);
        long minute = 60 * 1000;
        assertTrue(end - System.currentTimeMillis() > 19 * minute);
        List<ScheduledAlarm> alarms = alarms(mApp);
        assertEquals(3, alarms.size());
        assertAlarm(alarms.get(0), ParkMapActivity.REQUEST_CODE_15_ALARM, end - 15 * minute);
        assertAlarm(alarms.get(1), ParkMapActivity.REQUEST_CODE_5_ALARM, end - 5 * minute);
        assertAlarm(alarms.get(2), ParkMapActivity.REQUEST_CODE_0_ALARM, end);

        TextView clock = (TextView) activity.findViewById(R.id.clock);
        ProgressBar timer = (ProgressBar) activity.findViewById(R.id.timer);
        String before = clock.getText().toString();
        int progress = timer.getProgress();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(before.startsWith("00:19:"));
        assertEquals(LocalTime.parse(before).minusSeconds(1), LocalTime.parse(clock.getText()));
        assertEquals(progress - 1, timer.getProgress());
    }

    @Test
    public void tenMinutesAheadSetsOnlyTheFiveAndZeroMinuteAlarms()
    {
        parkAndSetMeter(10);

        List<ScheduledAlarm> alarms = alarms(mApp);
        assertEquals(2, alarms.size());
        long end = SharedPrefs.getAlarmTimeMillis(mApp);
        assertAlarm(alarms.get(0), ParkMapActivity.REQUEST_CODE_5_ALARM, end - 5 * 60 * 1000);
        assertAlarm(alarms.get(1), ParkMapActivity.REQUEST_CODE_0_ALARM, end);
    }

    @Test
    public void aTimeAlreadyPastIsRejected()
    {
        parkAndSetMeter(-2);

        assertEquals("Parking meter set to time that has already expired", ShadowToast.getTextOfLatestToast());
        assertTrue(alarms(mApp).isEmpty());
        assertEquals(0, SharedPrefs.getAlarmTimeMillis(mApp));
    }

    @Test
    public void eachAlarmPostsItsReminderWithTheAddress()
    {
        SharedPrefs.saveParkAddress(mApp, "\nNear 1 Main St, Springfield");
        parkAndSetMeter(20);

        String[] texts = { "Parking meter runs out in 15 minutes", "Parking meter runs out in 5 minutes", "Parking meter has run out" };
        List<ScheduledAlarm> alarms = alarms(mApp);
        for (int i = 0; i < 3; i++)
        {
            Notification notification = fire(alarms.get(i));
            assertEquals(texts[i] + "\nNear 1 Main St, Springfield", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        }
    }
}
