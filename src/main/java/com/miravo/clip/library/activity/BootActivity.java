/*
 * Activity that reads a stored alarm on/off flag and set time on each resume, re-registers the
 * alarm through Alarm, shows a toast when the alarm is on, and then finishes itself. onCreate only
 * logs, so all of the work happens in onResume. The finally block calls finish() even when
 * scheduling throws, so the activity never stays open. The toast helpers inflate R.layout.toast,
 * fill its text view using the shared typeface, and show it centered vertically.
 */
package com.miravo.clip.library.activity;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.miravo.clip.library.R;
import com.miravo.clip.library.utility.Alarm;
import com.miravo.library.LocalModel;
import com.miravo.library.utility.General;

public class BootActivity extends FragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Logging failures are caught and ignored so they cannot stop the activity from starting.
        try {
            General.Log.v();
        } catch (Exception ex) {}

    }

    @Override
    protected void onResume() {
        super.onResume();
        try {
            General.Log.v();
        } catch (Exception ex) {}
        autoStartOnBoot();
    }


    private void autoStartOnBoot(){
        try {
            General.Log.d();
        } catch (Exception ex) {}

        try
        {
            // Both the preference file name and the key must match the names used where the flag
            // is saved; otherwise the flag reads as false.
            SharedPreferences sharedPreferences = getSharedPreferences("com.miravo.radio.station.activity.AudioPlayerActivity", Context.MODE_PRIVATE);
            boolean alarmOn = sharedPreferences.getBoolean("AlarmFragment.ALARM_ON_OFF_PREFERENCE", false);
            //full time
            String setTime = Alarm.getSetTime(this);
            // For a 24-hour value such as "19:05", the splits give hour "19" and minute "05", and
            // any text after a space in the minute part is dropped. A value with no colon makes
            // the [1] index throw.
            String time24 = Alarm.get24HourSetTime(this);
            //hours 24 hour
            String hour = time24.split(":")[0];
            //minute
            String minute = time24.split(":")[1].split(" ")[0];
            // The flag is passed to Alarm.setAlarm rather than used to skip the call, so setAlarm
            // runs on every start whether the alarm is on or off.
            Alarm.setAlarm(this, setTime, hour, minute, alarmOn);
            if(alarmOn){
                // The alarm_set resource is used as a format pattern, and setTime fills its
                // placeholder.
                String toastText = String.format(getResources().getString(R.string.alarm_set), setTime);
                showToast(toastText, true);
            }

        } finally {
            finish();
        }

    }

    /**
     * Public shortcut that fixes the layout to R.layout.toast and the gravity to vertical center.
     */
    public void showToast(String contents, boolean showDurationAsLong) {
        showToast(R.layout.toast, contents, Gravity.CENTER_VERTICAL, showDurationAsLong);
    }

    private void showToast(int res, String contents, int gravity, boolean showDurationAsLong) {
        try {
            General.Log.v(contents);
        } catch (Exception ex) {}


        // Null or empty contents return before any view is inflated, so no blank toast is shown.
        if (contents == null || contents.length() <= 0) {
            return;
        }

        LayoutInflater inflater = (LayoutInflater) getBaseContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(res, null);

        TextView text = (TextView) layout.findViewById(R.id.text);
        text.setTypeface(LocalModel.getTypeface());
        text.setText(contents);

        Toast toast = new Toast(getBaseContext());
        toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
        toast.setDuration((showDurationAsLong) ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT);
        toast.setView(layout);
        toast.show();
    }
}
