/*
 * Time picker for the meter's end. It opens at the current time in 12-hour form, and onTimeSet
 * turns the chosen hour and minute into a timestamp on today's date, with seconds and millis
 * zeroed, before passing it to the host activity, which must implement MeterTimeFragmentListener
 * or the cast fails.
 */
package com.garlario.parktrack.fragment;

import android.app.Dialog;
import android.app.DialogFragment;
import android.app.TimePickerDialog;
import android.os.Bundle;
import android.widget.TimePicker;

import com.garlario.parktrack.interfaces.MeterTimeFragmentListener;

import java.util.Calendar;

/**
 * Asks for the time of day the meter runs out and hands it to the activity as epoch millis for
 * today. A time already past is passed on as is; the activity rejects it.
 */
public class MeterTimeFragment extends DialogFragment implements TimePickerDialog.OnTimeSetListener
{
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        Calendar c = Calendar.getInstance();
        return new TimePickerDialog(getActivity(), this, c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE), false);
    }

    @Override
    public void onTimeSet(TimePicker view, int hourOfDay, int minute)
    {
        Calendar c = Calendar.getInstance();
        // Picking 00:10 at 23:50 gives today's 00:10, almost a day in the past, never tomorrow's.
        c.set(Calendar.HOUR_OF_DAY, hourOfDay);
        c.set(Calendar.MINUTE, minute);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        ((MeterTimeFragmentListener) getActivity()).onTimeSet(c.getTimeInMillis());
    }
}
