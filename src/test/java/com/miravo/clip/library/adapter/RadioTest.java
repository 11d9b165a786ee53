/*
 * Tests tuner playback from the main screen. setUp turns on fm_radio_supported in the server's app
 * settings, simulates a GPS fix and plugs in a wired headset. Tests that need the tuner set
 * Build.DEVICE by reflection before launch. tearDown restores Build.DEVICE from the value saved
 * when the test object was made, because the field is static and would otherwise leak into later
 * tests.
 */
package com.miravo.clip.library.adapter;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.media.AudioManager;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.miravo.clip.library.R;
import com.miravo.clip.library.activity.App;
import com.miravo.clip.library.activity.MainActivity;
import com.miravo.library.LocalModel;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** FM radio through the phone's tuner: RadioAdapter on an LG G3 ("g3") drives the tuner (the FmRadio stand-in). */
@RunWith(RobolectricTestRunner.class)
public class RadioTest
{
    App app;
    MainActivity main;
    /**
     * Read when JUnit creates the test object, which happens before any test changes the field.
     */
    String device = Build.DEVICE;

    @Before
    public void setUp() throws Exception
    {
        app = new App();
        app.server.app.put("fm_radio_supported", "true");
        Location location = new Location("gps");   // the phone is in the station's market: Sacramento
        location.setLatitude(38.58);
        location.setLongitude(-121.49);
        location.setTime(System.currentTimeMillis());
        shadowOf((LocationManager)RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
        ((AudioManager)RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE)).setWiredHeadsetOn(true);   // the antenna
    }

    @After
    public void tearDown()
    {
        app.stop();
        ReflectionHelpers.setStaticField(Build.class, "DEVICE", device);
    }

    /** The shown view of an id in a view tree. */
    static View shown(View view, int id)
    {
        // Searches depth first and returns the first view with the id that is shown. Hidden views
        // with the same id are skipped.
        if (view.getId() == id && view.isShown()) return view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup)view).getChildCount(); i++)
        {
            View found = shown(((ViewGroup)view).getChildAt(i), id);
            if (found != null) return found;
        }
        return null;
    }

    TextView radioButton()
    {
        // Returns null when no radio button is shown, which is what the unsupported-device test
        // expects.
        return (TextView)shown(main.getSupportFragmentManager().findFragmentById(R.id.frame_container).getView(), R.id.radio);
    }

    boolean shows(int text)
    {
        // Matches whole texts only: the string must equal one of the window's texts.
        return App.texts(main.getWindow().getDecorView()).contains(main.getString(text));
    }

    boolean sent(String request)
    {
        // Polls the server's request log for up to 5000 ms.
        return App.await(() -> app.server.requests.toString().contains(request), 5000);
    }

    @Test
    public void listensToTheStationOverTheTuner() throws Exception
    {
        ReflectionHelpers.setStaticField(Build.class, "DEVICE", "g3");
        main = app.launch();
        assertEquals(main.getString(R.string.icon_play_broadcast), radioButton().getText().toString());

        radioButton().performClick();   // tunes to 96.9 MHz; the tuner's frequency is KSEG's
        // The start event is awaited first, and the settle then lets the play bar and button
        // update.
        assertTrue(sent("POST /events/radio_start"));
        App.settle(1000);
        assertTrue(main.isRadioPoweredOn());
        assertEquals("KSEG", LocalModel.getRadioStationCode());
        assertEquals(main.getString(R.string.icon_stop_broadcast), radioButton().getText().toString());
        assertTrue(main.isAudioPlayBarVisible());
        List<Object> titles = new ArrayList<Object>();
        // The song shown is not fixed, so the bar only has to show one of the titles in KSEG's
        // song list on the server.
        for (Object song : (List<?>)app.server.station("KSEG").get("songs")) titles.add(((Map<?, ?>)song).get("title"));
        assertTrue(titles.contains(((TextView)main.findViewById(R.id.audio_player_bar_fragment).findViewById(R.id.song)).getText().toString()));

        assertTrue(main.isRadioSpeakerOn());   // started on the speaker; the menu offers the headphones
        assertTrue(shows(R.string.action_output_radio_to_headphones));
        // The item is passed straight to onOptionsItemSelected, without opening the options menu.
        main.onOptionsItemSelected(new RoboMenuItem(R.id.action_output_radio_to_speaker));
        App.settle(500);
        assertFalse(main.isRadioSpeakerOn());
        assertTrue(shows(R.string.action_output_radio_to_speaker));

        radioButton().performClick();
        assertTrue(sent("POST /events/radio_stop"));
        App.settle(500);
        assertFalse(main.isRadioPoweredOn());
        // Stopping clears the stored radio station code.
        assertNull(LocalModel.getRadioStationCode());
        assertEquals(main.getString(R.string.icon_play_broadcast), radioButton().getText().toString());
        assertFalse(main.isAudioPlayBarVisible());
    }

    @Test
    public void unsupportedDeviceHasNoRadioButton()
    {
        main = app.launch();   // Build.DEVICE "robolectric": no tuner adapter
        assertFalse(main.isRadioSupported());
        assertNull(radioButton());
        // Without a tuner the stream button is still shown in the feed.
        assertNotNull(shown(main.getSupportFragmentManager().findFragmentById(R.id.frame_container).getView(), R.id.stream));
    }

    @Test
    public void frequencyOfNoStationStartsNothing()
    {
        ReflectionHelpers.setStaticField(Build.class, "DEVICE", "g3");
        main = app.launch();
        // The frequency is given in hertz, so 101100000 is 101.1 MHz.
        main.onRadioUpdated(101100000);   // the tuner reports 101.1 MHz: no station of the feed has it
        App.settle(1000);
        assertNull(LocalModel.getRadioStationCode());
        // No station matches, so no start event is sent and the play bar stays hidden.
        assertFalse(app.server.requests.toString().contains("/events/radio_start"));
        assertFalse(main.isAudioPlayBarVisible());
    }
}
