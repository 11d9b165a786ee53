/*
 * Drives the alarm clock end to end under Robolectric: each test sets a time through the drawer's
 * alarm page and time picker, then inspects the shadow AlarmManager, AutoStartNotifyReceiver's
 * enabled state, the requests logged by app.server and the AudioPlayerService starts that follow.
 * The helpers share main, alarms and app; scheduled, fire and reboot read the next alarm in the
 * shadow AlarmManager, so setAlarm has to run first. reboot swaps app for a fresh, unlaunched App,
 * which tearDown then stops.
 */
package com.miravo.clip.library.utility;

import android.app.AlarmManager;
import android.app.TimePickerDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.widget.TextView;

import com.miravo.audio.library.service.AudioPlayerService;
import com.miravo.clip.library.Ifragment.IMenuDrawerFragment;
import com.miravo.clip.library.R;
import com.miravo.clip.library.activity.App;
import com.miravo.clip.library.activity.BootActivity;
import com.miravo.clip.library.activity.MainActivity;
import com.miravo.clip.library.fragment.AlarmFragment;
import com.miravo.clip.library.receiver.AutoStartNotifyReceiver;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.util.Calendar;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AlarmTest
{
    /**
     * Extra key that marks a service start as playback; awaitPlay keeps only started intents
     * carrying it, and the tests read the stream address from it.
     */
    static final String URL = "com.miravo.audio.library.service.AudioPlayerService.AUDIO_PLAYER_URL";

    App app;
    MainActivity main;
    AlarmManager alarms;
    /**
     * The receiver's enabled setting is asserted to follow the alarm switch: enabled when on,
     * disabled when off.
     */
    ComponentName receiver;

    @Before
    public void setUp() throws Exception
    {
        app = new App();
        main = app.launch();
        alarms = (AlarmManager)main.getSystemService(Context.ALARM_SERVICE);
        receiver = new ComponentName(main, AutoStartNotifyReceiver.class);
    }

    @After
    public void tearDown()
    {
        app.stop();
    }

    /** Opens the alarm clock page from the drawer and picks a time, which switches the alarm on. */
    private AlarmFragment setAlarm(int hour, int minute)
    {
        IMenuDrawerFragment drawer = (IMenuDrawerFragment)main.getSupportFragmentManager().findFragmentById(R.id.frame_menu_drawer_container);
        int position = 0;
        while (!"page:alarm_clock".equals(drawer.getMenuDrawerItem(position).getResourcePath())) position++;
        main.onMenuItemSelected(position);
        App.settle(500);
        AlarmFragment page = (AlarmFragment)main.getSupportFragmentManager().findFragmentById(R.id.frame_container);
        page.getView().findViewById(R.id.alarm_time).performClick();
        // The click on alarm_time is what shows this picker, so it is taken as the latest dialog.
        TimePickerDialog picker = (TimePickerDialog)ShadowDialog.getLatestDialog();
        picker.updateTime(hour, minute);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        App.settle(500);
        return page;
    }

    /** "HH:mm" of the next scheduled alarm, null if none is scheduled. */
    private String scheduled()
    {
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).peekNextScheduledAlarm();
        if (alarm == null) return null;
        // The trigger time is read back in local time and its date dropped, so an alarm for 07:30
        // tomorrow still yields "07:30".
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(alarm.triggerAtTime);
        return String.format("%02d:%02d", at.get(Calendar.HOUR_OF_DAY), at.get(Calendar.MINUTE));
    }

    /** Fires the scheduled alarm: its PendingIntent reaches the running MainActivity. */
    private void fire()
    {
        // Firing leaves the started activity recorded in the shadow application, so it is handed
        // to app.main's newIntent by hand.
        shadowOf(alarms).fireAlarm(shadowOf(alarms).peekNextScheduledAlarm());
        app.main.newIntent(shadowOf(main.getApplication()).getNextStartedActivity());
    }

    /** Waits for an AudioPlayerService start with an audio URL and returns its intent. */
    private Intent awaitPlay()
    {
        final Intent[] play = { null };
        App.await(() -> {
            // Drains every pending service start on each poll, dropping those without the URL
            // extra; if several carry it, the last one wins.
            for (Intent next; (next = shadowOf(main.getApplication()).getNextStartedService()) != null; ) if (next.hasExtra(URL)) play[0] = next;
            return play[0] != null;
        }, 15000);
        return play[0];
    }

    /** The device restarts (a new process, no alarms); the system sends BOOT_COMPLETED and runs the activity it leads to
     *  (Robolectric delivers the broadcast to the receiver even when it is disabled). */
    private BootActivity reboot() throws Exception
    {
        // Cleared first so that scheduled() afterwards can only see an alarm the boot path set
        // again.
        alarms.cancelAll();
        app.stop();
        app = new App();
        // Dropped so getNextStartedActivity below answers the activity the boot broadcast started,
        // not one left over from earlier in the test.
        shadowOf(main.getApplication()).clearNextStartedActivities();
        main.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        App.settle(200);
        Intent started = shadowOf(main.getApplication()).getNextStartedActivity();
        // Null when the broadcast started no activity, as with the alarm switched off; otherwise
        // BootActivity is built and run through its lifecycle with the started intent.
        return started == null ? null : Robolectric.buildActivity(BootActivity.class, started).setup().get();
    }

    @Test
    public void alarmWakesToTheStation()
    {
        setAlarm(7, 30);
        assertEquals("07:30", scheduled());
        assertEquals(AlarmManager.INTERVAL_DAY, shadowOf(alarms).peekNextScheduledAlarm().interval);
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, main.getPackageManager().getComponentEnabledSetting(receiver));
        // The string form of the request log is searched, so order and other requests do not
        // matter.
        assertTrue(app.server.requests.toString().contains("POST /events/alarm_set"));

        fire();
        Intent play = awaitPlay();
        assertEquals(new ComponentName(main, AudioPlayerService.class), play.getComponent());
        assertEquals(app.server.url() + "/stream/kseg.mp3", play.getStringExtra(URL));
        assertTrue(ShadowToast.showedCustomToast(main.getString(R.string.alarm_triggered), R.id.text));
    }

    @Test
    public void rebootReArmsTheAlarm() throws Exception
    {
        setAlarm(6, 45);
        BootActivity boot = reboot();
        assertEquals("06:45", scheduled());
        // The toast shows the time in 12-hour form ("6:45 AM") while scheduled() formats 24-hour
        // ("06:45").
        assertTrue(ShadowToast.showedCustomToast(String.format(main.getString(R.string.alarm_set), "6:45 AM"), R.id.text));
        // BootActivity is expected to finish itself once the alarm is set again.
        assertTrue(boot.isFinishing());
    }

    @Test
    public void alarmOffReArmsNothing() throws Exception
    {
        AlarmFragment page = setAlarm(6, 45);
        // Clicking the toggle of an alarm that setAlarm switched on turns it off.
        page.getView().findViewById(R.id.alarm_toggle).performClick();
        App.settle(500);
        assertNull(scheduled());
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, main.getPackageManager().getComponentEnabledSetting(receiver));
        assertEquals(main.getString(R.string.alarm_off), ((TextView)page.getView().findViewById(R.id.alarm_message)).getText().toString());
        assertEquals(main.getColor(R.color.color_light_gray), ((TextView)page.getView().findViewById(R.id.alarm_time)).getCurrentTextColor());   // greyed out
        assertTrue(app.server.requests.toString().contains("POST /events/alarm_unset"));

        // Reset so the count below covers only toasts raised by the reboot.
        ShadowToast.reset();
        reboot();
        assertNull(scheduled());
        assertEquals(0, ShadowToast.shownToastCount());
    }

    @Test
    public void failedStreamPlaysTheDefaultAlarm()
    {
        setAlarm(7, 30);
        fire();
        Intent play = awaitPlay();
        // The first playback URL is made to fail with an IOException, then the service runs that
        // same intent so its player hits the failure.
        ShadowMediaPlayer.addException(DataSource.toDataSource(play.getStringExtra(URL)), new IOException("stream unavailable"));
        Robolectric.buildService(AudioPlayerService.class, play).create().startCommand(0, 1);
        // The first awaitPlay already drained earlier starts, so this one sees only what the
        // service started after the failure: the fallback alarm stream.
        assertEquals(app.server.url() + "/stream/kseg-alarm.mp3", awaitPlay().getStringExtra(URL));
    }
}
