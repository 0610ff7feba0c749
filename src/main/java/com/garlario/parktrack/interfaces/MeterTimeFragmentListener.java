/*
 * Callback for the meter dialog's host; the time it receives may already be past.
 */
package com.garlario.parktrack.interfaces;

/** Receives the meter's end as an absolute epoch time in milliseconds. */
public interface MeterTimeFragmentListener
{
    void onTimeSet(long alarmMillis);
}
