package gps.in_dash.com;

import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Collections;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowLooper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingWebView.class)
public class MainActivityTest {
	private ActivityController<MainActivity> controller;
	private MainActivity activity;

	@Before
	public void setUp() {
		// The client list and the URL record are static, so they are cleared before each test.
		MainSocket.arr_line_socket.clear();
		RecordingWebView.urls.clear();
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		activity = controller.get();
	}

	@After
	public void tearDown() {
		// Some tests destroy the activity themselves. Idling afterwards runs shutdown messages so
		// they cannot leak into the next test.
		if (!activity.isDestroyed()) {
			controller.destroy();
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Connects to the app's server once it listens. */
	static Socket connect() throws Exception {
		// Polls the static serverSocket for up to 500 × 20 ms = 10 s, because the server binds on
		// its own thread. The 5 s read timeout fails a missing reply instead of hanging.
		for (int i = 0; i < 500; i++) {
			ServerSocket server = MainSocket.serverSocket;
			if (server != null && server.isBound() && !server.isClosed()) {
				Socket client = new Socket("127.0.0.1", server.getLocalPort());
				client.setSoTimeout(5000);
				return client;
			}
			Thread.sleep(20);
		}
		throw new AssertionError("the server never listened");
	}

	@Test
	public void fixReachesClientAndPageShowsDeviceAndGps() throws Exception {
		assertTrue(RecordingWebView.urls.contains("file:///android_asset/index.html"));
		Socket client = connect();
		// The new client is reported through the main-looper handler, so shows() has to idle it.
		assertTrue(RecordingWebView.shows("javascript:show_device('127.0.0.1',true)"));

		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(45.5);
		location.setLongitude(9.25);
		location.setSpeed(10f);
		shadowOf(activity.getSystemService(LocationManager.class)).simulateLocation(location);
		shadowOf(Looper.getMainLooper()).idle();
		// Each fix reaches a client as one JSON line with Latitude, Longitude and Speed keys.
		JSONObject fix = new JSONObject(new BufferedReader(new InputStreamReader(client.getInputStream())).readLine());
		assertEquals(45.5, fix.getDouble("Latitude"), 0);
		assertEquals(9.25, fix.getDouble("Longitude"), 0);
		assertEquals(10.0, fix.getDouble("Speed"), 0);

		// The page's GPS update arrives only after the clock moves 1 s. Its speed is 10 m/s × 3.6
		// = 36.
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		assertTrue(RecordingWebView.shows(",45.5,9.25,36)"));
		client.close();
	}

	@Test
	public void serverAddressShownAndAgainOnNetworkChange() throws Exception {
		String str_address = activity.mainSocket.getServerSocketAddress();
		assertTrue(RecordingWebView.shows("javascript:show_server_address('" + str_address + "')"));
		NotificationManager manager = activity.getSystemService(NotificationManager.class);
		// Notification 2222 carries the server address as its text.
		Notification notification = shadowOf(manager).getNotification(2222);
		assertEquals(str_address, notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

		// The notification and the URL record are wiped so the checks below can only pass on a
		// fresh posting caused by the broadcast.
		manager.cancelAll();
		RecordingWebView.urls.clear();
		activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		assertTrue(RecordingWebView.shows("javascript:show_server_address('" + str_address + "')"));
		assertEquals(str_address, shadowOf(manager).getNotification(2222).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
	}

	@Test
	public void bondedDeviceListedAndSwitchedOn() throws Exception {
		BluetoothDevice device = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
		shadowOf(device).setName("Car kit");
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(Collections.singleton(device));
		WebView webView = (WebView) activity.findViewById(R.id.webview);
		WebViewClient client = shadowOf(webView).getWebViewClient();
		client.onPageFinished(webView, "file:///android_asset/index.html");
		String str_id = activity.autoTethering.md5("Car kit");
		assertTrue(RecordingWebView.urls.contains("javascript:show_device_auto_tether('" + str_id + "','Car kit','no')"));

		// The switch shows replace_device_on_work at once. replace_device and the stored "yes"
		// follow after 100 ms of looper time.
		assertTrue(client.shouldOverrideUrlLoading(webView, "file:///android_asset/index.html#enable_item_" + str_id));
		assertEquals("javascript:replace_device_on_work('" + str_id + "','Car kit','yes')", shadowOf(webView).getLastLoadedUrl());
		ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
		assertEquals("javascript:replace_device('" + str_id + "','Car kit','yes')", shadowOf(webView).getLastLoadedUrl());
		// A separate adapter on the same file checks what was written.
		DbAdapter db = new DbAdapter(activity);
		db.open();
		Cursor record = db.fetchRecordAT(str_id);
		assertTrue(record.moveToNext());
		assertEquals("yes", record.getString(record.getColumnIndexOrThrow(db.KEY_ACTIVATE_AUTO_TETHERING)));
		record.close();
		db.close();
	}

	@Test
	public void destroyStopsSharing() throws Exception {
		Socket client = connect();
		assertTrue(RecordingWebView.shows("javascript:show_server_address("));
		LocationManager locationManager = activity.getSystemService(LocationManager.class);
		controller.destroy();
		shadowOf(Looper.getMainLooper()).idle();

		java.io.InputStream in = client.getInputStream();
		// read() returns -1 only once the server closes the connection. The 5 s timeout fails the
		// test otherwise.
		while (in.read() != -1) {
		}
		assertTrue(MainSocket.serverSocket.isClosed());
		assertTrue(shadowOf(locationManager).getLocationUpdateListeners().isEmpty());
		assertNull(shadowOf(activity.getSystemService(NotificationManager.class)).getNotification(2222));
		// The network-status receiver must be gone after destroy.
		assertTrue(shadowOf(activity.getApplication()).getReceiversForIntent(new Intent(NetworkChangeReceiver.INTENT_NETWORK_STATUS_CHANGE)).isEmpty());
	}
}
