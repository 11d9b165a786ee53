package com.miravo.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.miravo.library.Iadapter.IMAMSModelCallback;
import com.miravo.library.adapter.MAMSModelAdapter;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LocalModelTest {

	private static final String MAMS_DOCUMENT = "{\"app_type\":\"PORTAL\",\"app_content_host\":\"http://127.0.0.1:8080\","
			+ "\"favorite_stations_max\":\"6\",\"fm_radio_supported\":\"true\",\"support_email\":null,"
			+ "\"findable_feeds\":[{\"feed_code\":\"KSEG\"}]}";

	@Test
	public void mamsDocumentIsKeptAndReadBackWithDefaults() {
		assertFalse(LocalModel.hasMAMSApplication());
		assertEquals("STATION", LocalModel.getMAMSAppType("STATION"));
		assertFalse(LocalModel.getIsPortalApp());

		assertTrue(LocalModel.setMAMSApplication(MAMS_DOCUMENT));
		assertFalse(LocalModel.setMAMSApplication(MAMS_DOCUMENT));
		assertFalse(LocalModel.setMAMSApplication("<html>not json</html>"));

		// A later launch reads the document kept in the preferences
		LocalModel.initialize(RuntimeEnvironment.getApplication());
		assertTrue(LocalModel.hasMAMSApplication());
		assertEquals("http://127.0.0.1:8080", LocalModel.getMAMSAppContentHost(null));
		assertEquals("6", LocalModel.getMAMSAppFavoriteStationsMax("4"));
		assertEquals("[{\"feed_code\":\"KSEG\"}]", LocalModel.getMAMSFindableFeeds(null));
		assertTrue(LocalModel.getIsPortalApp());
		assertTrue(LocalModel.getMAMSIsFMRadioSupportedFeature());
		// Absent and null keys give the default
		assertNull(LocalModel.getMAMSAppEventsHost(null));
		assertEquals("support@radioapp.example", LocalModel.getMAMSAppSupportEmail("support@radioapp.example"));
		assertFalse(LocalModel.getMAMSIsWebLaunchApp());
		assertFalse(LocalModel.webContainerEnabled());

		assertTrue(LocalModel.setMAMSApplication("{\"app_type\":\"WEB_LAUNCH\"}"));
		assertTrue(LocalModel.getMAMSIsWebLaunchApp());
		assertFalse(LocalModel.getIsPortalApp());
	}

	@Test
	public void preferenceChangeIsAnnounced() {
		final List<Intent> received = new ArrayList<Intent>();
		LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				received.add(intent);
			}
		}, new IntentFilter("Preferences"));

		LocalModel.setAvailableStations("[{\"station_code\":\"KSEG\"}]");
		LocalModel.setSharedPreference("username", null);
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals(2, received.size());
		assertEquals("LibraryActivity.AVAILABLE_STATIONS", received.get(0).getStringExtra("key"));
		assertEquals("[{\"station_code\":\"KSEG\"}]", received.get(0).getStringExtra("value"));
		assertEquals("username", received.get(1).getStringExtra("key"));
		assertNull(received.get(1).getStringExtra("value"));
		assertEquals("[{\"station_code\":\"KSEG\"}]", LocalModel.getAvailableStations());
		assertEquals("none", LocalModel.getSharedPreference("username", "none"));
	}

	@Test
	public void mamsRequestGoesToTheServerAndBack() throws Exception {
		final List<String> queries = new ArrayList<String>();
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/mams/application", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws java.io.IOException {
				queries.add(exchange.getRequestURI().getQuery());
				byte[] body = MAMS_DOCUMENT.getBytes("UTF-8");
				exchange.getResponseHeaders().add("Content-Type", "application/json");
				exchange.sendResponseHeaders(200, body.length);
				OutputStream out = exchange.getResponseBody();
				out.write(body);
				out.close();
			}
		});
		server.start();
		try {
			final String[] result = new String[1];
			final boolean[] changed = new boolean[1];
			new MAMSModelAdapter(new IMAMSModelCallback() {
				@Override
				public void onMAMSApplicationResult(String application) {
					result[0] = application;
					changed[0] = LocalModel.setMAMSApplication(application);
				}

				@Override
				public void onMAMSApplicationException(Exception e) {
				}
			}).get(String.format("http://127.0.0.1:%d/mams/application?app_key=%%s", server.getAddress().getPort()));

			long deadline = System.currentTimeMillis() + 10000;
			while (result[0] == null && System.currentTimeMillis() < deadline) {
				shadowOf(Looper.getMainLooper()).idle();
				Thread.sleep(20);
			}

			assertEquals(MAMS_DOCUMENT, result[0]);
			assertTrue(changed[0]);
			assertEquals("PORTAL", LocalModel.getMAMSAppType("STATION"));
			assertEquals(1, queries.size());
			String query = queries.get(0);
			assertNotNull(query);
			assertTrue(query, query.startsWith("app_key=kseg-fm-android&supported_features=announcements,"));
			assertTrue(query, query.contains("&last_message_id=&last_image_id=&http_accept_language="));
		} finally {
			server.stop(0);
		}
	}
}
