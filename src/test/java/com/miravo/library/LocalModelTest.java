/*
 * Checks two behaviours of the static LocalModel store under Robolectric: setMAMSApplication
 * reports whether it took the document, and setters announce each change through
 * LocalBroadcastManager with action "Preferences" and "key" and "value" extras, in the order they
 * were called.
 */
package com.miravo.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LocalModelTest {

	/**
	 * Valid JSON whose values, numbers and booleans included, are written as strings.
	 */
	private static final String MAMS_DOCUMENT = "{\"app_type\":\"PORTAL\",\"app_content_host\":\"http://127.0.0.1:8080\","
			+ "\"favorite_stations_max\":\"6\",\"fm_radio_supported\":\"true\",\"support_email\":null,"
			+ "\"findable_feeds\":[{\"feed_code\":\"KSEG\"}]}";

	@Test
	public void mamsDocumentIsKeptWhenChangedAndValid() {
		assertTrue(LocalModel.setMAMSApplication(MAMS_DOCUMENT));
		// The same document again answers false because nothing changed; text that is not JSON
		// answers false as well.
		assertFalse(LocalModel.setMAMSApplication(MAMS_DOCUMENT));
		assertFalse(LocalModel.setMAMSApplication("<html>not json</html>"));
	}

	@Test
	public void preferenceChangeIsAnnounced() {
		final List<Intent> received = new ArrayList<Intent>();
		// Registered before the setters run so both announcements reach it.
		LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				received.add(intent);
			}
		}, new IntentFilter("Preferences"));

		LocalModel.setAvailableStations("[{\"station_code\":\"KSEG\"}]");
		LocalModel.setSharedPreference("username", null);
		// LocalBroadcastManager posts its deliveries to the main looper, so nothing arrives until
		// the looper is idled.
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals(2, received.size());
		assertEquals("LibraryActivity.AVAILABLE_STATIONS", received.get(0).getStringExtra("key"));
		assertEquals("[{\"station_code\":\"KSEG\"}]", received.get(0).getStringExtra("value"));
		assertEquals("username", received.get(1).getStringExtra("key"));
		assertNull(received.get(1).getStringExtra("value"));
		assertEquals("[{\"station_code\":\"KSEG\"}]", LocalModel.getAvailableStations());
		// Storing null leaves no value, so the getter falls back to the default it is given.
		assertEquals("none", LocalModel.getSharedPreference("username", "none"));
	}
}
