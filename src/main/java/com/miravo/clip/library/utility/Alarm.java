package com.miravo.clip.library.utility;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.format.DateFormat;

import com.miravo.clip.library.activity.MainActivity;
import com.miravo.library.utility.General;

import java.util.Calendar;
import java.util.StringTokenizer;

/**
 * Alarm contains utility methods for setting alarms and managing alarm related
 * preferences.
 */
public class Alarm {

    /**
     * Constants for Alarm.
     */
    private static final int DAILY_ALARM_REQUEST_CODE = 1;
    /**
     * Periods are compared case-sensitively with these exact strings. Any other period text leaves
     * the hour unconverted in convert12HourTo24Hour.
     */
    public static final String PERIOD_AM = "AM";
    public static final String PERIOD_PM = "PM";
    public static final String DEFAULT_ALARM_HOUR = "06";
    public static final String DEFAULT_ALARM_MINUTE = "00";
    /**
     * These mark where the two clocks wrap: 12 AM is hour 0, and 12 PM stays 12.
     */
    public static final int HOUR_12 = 12;
    public static final int HOUR_24_MIDNIGHT = 0;

    /**
     * Sets or resets the local station alarm at a given hour and minute.
     *
     * @param activity calling activity.
     * @param string string time as selected from time picker.
     * @param hour hour to set alarm.
     * @param minute minute to set alarm.
     * @param activate whether to activate the alarm.
     */
    public static void setAlarm(Activity activity, String string, String hour, String minute, boolean activate) {
        try {
            General.Log.d(String.format("Alarm Time: %s Enabled: %s", string, activate));
        } catch (Exception e) {}

        Intent intent = new Intent(activity, MainActivity.class)
            .setAction("com.miravo.radio.library.fragment.AlarmFragment.ACTION_ALARM")
            .setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS | Intent.FLAG_FROM_BACKGROUND);

        intent.putExtra("com.miravo.radio.library.fragment.AlarmFragment.ALARM_TIME", string);

        // A fixed request code with FLAG_UPDATE_CURRENT makes every call target the same
        // PendingIntent. The cancel below therefore removes the previous daily alarm, and the new
        // time extra replaces the old one.
        PendingIntent sender = PendingIntent.getActivity(activity, DAILY_ALARM_REQUEST_CODE, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        AlarmManager am = (AlarmManager)activity.getSystemService(Context.ALARM_SERVICE);

        //  Always start off by canceling the old repeating alarm and resetting it.
        am.cancel(sender);

        //  If we are activating (or reactivating) the alarm, reset the alarm with the new hour and minute.
        if(activate) {
            Calendar alarm = Calendar.getInstance();
            // The hour must be a 24-hour value. Non-numeric hour or minute text throws
            // NumberFormatException out of this method, after the old alarm was already cancelled.
            alarm.set(Calendar.HOUR_OF_DAY, Integer.parseInt(hour));
            alarm.set(Calendar.MINUTE, Integer.parseInt(minute));
            // The second is set from General.random(1, 45) rather than zeroed, and milliseconds
            // keep their current value, so the trigger is not exactly on the minute.
            alarm.set(Calendar.SECOND, General.random(1, 45));

            //  Check if time (hour and minute) has passed for the current day. If it has
            //  add one day to the calendar to set the first repeating alarm.
            if(alarm.getTimeInMillis() <= Calendar.getInstance().getTimeInMillis()) {
                try {
                    General.Log.d("Add 1 day");
                } catch (Exception e) {}

                // A time equal to now also counts as passed, so the first trigger is in the
                // future. For example, choosing 06:00 at 07:30 first fires at 06:00 tomorrow.
                alarm.add(Calendar.DATE, 1);
            }

            try {
                General.Log.d(String.format("Hour: %s Min: %s Millis: %s", hour, minute, String.valueOf(alarm.getTimeInMillis())));
            } catch (Exception e) {}

            // RTC_WAKEUP wakes the device, and INTERVAL_DAY repeats every 24 hours from the first
            // trigger.
            am.setRepeating(AlarmManager.RTC_WAKEUP, alarm.getTimeInMillis(), AlarmManager.INTERVAL_DAY, sender);
        }
    }

    /**
     * Returns a String representing the local station alarm set time.
     *
     * @param activity calling activity.
     * @return alarm set time in the device's time format.
     */
    public static String getSetTime(Activity activity) {
        try {
            General.Log.v();
        } catch (Exception e) {}

        String time = null;
        boolean is24HourFormat = DateFormat.is24HourFormat(activity);

        // The preference file and key here must match wherever the alarm time is saved, or the
        // 06:00 default is always shown.
        SharedPreferences preferences = activity.getSharedPreferences(
            "com.miravo.radio.station.activity.AudioPlayerActivity",
            Context.MODE_PRIVATE);

        String string = preferences.getString(
            "AlarmFragment.ALARM_TIME_PREFERENCE",
            /*  Default alarm time of 6:00am (24-hour: 6:00). */
            String.format("%s:%s", DEFAULT_ALARM_HOUR, DEFAULT_ALARM_MINUTE));

        // This is null when the stored text cannot be parsed, because parseTime swallows its
        // errors.
        time = parseTime(is24HourFormat, string);

        return time;
    }

    /**
     * Returns a String representing the local station alarm set time.
     *
     * @param activity calling activity.
     * @return alarm set time in 24-hour format.
     */
    public static String get24HourSetTime(Activity activity) {
        try {
            General.Log.v();
        } catch (Exception e) {}

        String time = null;

        // Same file, key and default as getSetTime; only the output format differs.
        SharedPreferences preferences = activity.getSharedPreferences(
            "com.miravo.radio.station.activity.AudioPlayerActivity",
            Context.MODE_PRIVATE);

        String string = preferences.getString(
            "AlarmFragment.ALARM_TIME_PREFERENCE",
            /*  Default alarm time of 6:00am (24-hour: 6:00). */
            String.format("%s:%s", DEFAULT_ALARM_HOUR, DEFAULT_ALARM_MINUTE));

        /*  Format for 24-hour format. */
        time = parseTime(true, string);

        return time;
    }

    /**
     * Utility method for parsing a time string {  7:6 } into a TimePicker
     * friendly time { 7:06 }.
     *
     * @param is24HourFormat boolean 24-hour format flag.
     * @param string time string to parse.
     * @return TimePicker friendly time.
     */
    public static String parseTime(boolean is24HourFormat, String string) {
        try {
            General.Log.v();
        } catch (Exception e) {}

        // Accepts "H:M" as 24-hour or "h:M AM|PM" as 12-hour. For example, "7:6 PM" gives "19:06"
        // in 24-hour mode and "7:06 PM" otherwise, and "0:30" gives "00:30" or "12:30 AM". A null
        // string, a missing colon or a bad number returns null.
        String returnString = null;
        String hour12 = null;
        String hour24 = null;
        String minute = null;
        String period = null;

        try {
            //  Verify time string is not empty and contains a colon [:]
            //  and try to parse it as a hour and minute.
            if (string != null && string.contains(":")) {
                // The delimiter argument is a set of characters, not a pattern: '[', ':', ' ' and
                // ']' each split. So "07:30 AM" yields 07, 30 and AM.
                StringTokenizer tokens = new StringTokenizer(string, "[: ]");
                //  Get hour form string.
                String hour = tokens.nextToken();

                //  Get minute form string.
                minute = tokens.nextToken();
                //  Format minute to have single digit parses as two digit string {  0x }.
                if (minute.length() == 1) {
                    minute = String.format("0%s", minute);
                }
                //  If we have hour, minute and period (am/pm) assume we have a 12-hour string.
                //  If we do not have a period assume we have a 24-hour string.
                if (tokens.hasMoreTokens()) {
                    //  Get period (am/pm) from string.
                    hour12 = hour;
                    period = tokens.nextToken();
                    hour24 = convert12HourTo24Hour(period, hour);
                }
                else {
                    hour24 = hour;
                    // The result has the form "hour period", split at the space; for example, "18"
                    // becomes "6 PM".
                    String split = convert24HourTo12Hour(hour);
                    period = split.split(" ")[1];
                    hour12 = split.split(" ")[0];
                }
            }

            //  Check hour12, format to remove a single 0 digit.
            if (hour12.length() == 2 && hour12.substring(0, 1).equals("0")) {
                hour12 = hour12.substring(1);
            }

            //  Check hour24, format to have single digit parse as two digit string {  0x }.
            if (hour24.length() == 1) {
                hour24 = String.format("0%s", hour24);
            }

            //  Format and return a TimePicker friendly time.
            if (is24HourFormat) {
                returnString = String.format("%s:%s", String.valueOf(hour24), String.valueOf(minute));
            }
            else {
                returnString = String.format("%s:%s %s", String.valueOf(hour12), String.valueOf(minute), period);
            }
        }
        catch (Exception e) {}

        return returnString;
    }

    /**
     * Utility method for converting 12-hour time to 24-hour time.
     *
     * @param period period (AM/PM) of the hour.
     * @param hour12 12-hour hour to convert.
     * @return 24-hour time.
     */
    private static String convert12HourTo24Hour(String period, String hour12) {
        try {
            General.Log.v();
        } catch (Exception e) {}

        // 12 AM maps to 0, and 1 to 11 PM add 12, so 7 PM becomes 19. 12 PM and the other AM hours
        // keep their original text, so "07" AM stays "07". Non-numeric hours throw, and parseTime
        // catches that.
        String hour24 = hour12;

        if (period.equals(Alarm.PERIOD_AM)) {
            if (Integer.parseInt(hour12) == Alarm.HOUR_12) {
                hour24 = String.valueOf(HOUR_24_MIDNIGHT);
            }
            else {
                hour24 = hour12;
            }
        }
        else if (period.equals(Alarm.PERIOD_PM)) {
            if (Integer.parseInt(hour12) == Alarm.HOUR_12) {
                hour24 = hour12;
            }
            else {
                hour24 = String.valueOf(Integer.parseInt(hour12) + HOUR_12);
            }
        }

        return hour24;
    }

    /**
     * Utility method for converting 24-hour time to 12-hour time.
     *
     * @param hour24 24-hour hour to convert.
     * @return 12-hour time followed by a space and the period.
     */
    private static String convert24HourTo12Hour(String hour24) {
        try {
            General.Log.v();
        } catch (Exception e) {}

        String hour12 = null;
        String period = null;

        // 0 becomes 12 AM, 12 becomes 12 PM, and 13 to 23 subtract 12, so 18 becomes 6 PM. 1 to 11
        // keep their text with AM.
        if (Integer.parseInt(hour24) == Alarm.HOUR_24_MIDNIGHT) {
            hour12 = String.valueOf(Alarm.HOUR_12);
            period = Alarm.PERIOD_AM;
        }
        else if (Integer.parseInt(hour24) == Alarm.HOUR_12) {
            hour12 = hour24;
            period = Alarm.PERIOD_PM;
        }
        else if (Integer.parseInt(hour24) > Alarm.HOUR_12) {
            hour12 = String.valueOf((Integer.parseInt(hour24) - Alarm.HOUR_12));
            period = Alarm.PERIOD_PM;
        }
        else {
            hour12 = hour24;
            period = Alarm.PERIOD_AM;
        }

        return hour12 + " " + period;
    }
}
