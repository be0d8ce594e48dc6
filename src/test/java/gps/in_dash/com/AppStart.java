package gps.in_dash.com;

import android.Manifest;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.webkit.WebView;

import java.io.BufferedReader;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app's start under Robolectric, the host: launches MainActivity, feeds the GPS fixes of the file
 * named by -Dgps.fixes (lines "latitude,longitude[,speed m/s]", one a second) for -Dapp.seconds
 * (default 60), prints each page update, then closes the app. Run it as the README says.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingWebView.class)
public class AppStart {

	@Test
	public void run() throws Exception {
		// The permission is granted before setup() runs onCreate, which starts the server.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity activity = controller.get();
		WebView webView = (WebView) activity.findViewById(R.id.webview);
		// Robolectric never renders the asset, so the page-finished callback is fired by hand to
		// draw the auto-tethering list.
		shadowOf(webView).getWebViewClient().onPageFinished(webView, "file:///android_asset/index.html");
		System.out.println("Server address: " + activity.mainSocket.getServerSocketAddress());

		List<String[]> fixes = new ArrayList<String[]>();
		String str_file = System.getProperty("gps.fixes", "");
		if (str_file.length() > 0) {
			BufferedReader reader = new BufferedReader(new FileReader(str_file));
			String str_line;
			while ((str_line = reader.readLine()) != null) {
				if (str_line.trim().length() > 0) {
					// Spaces around commas are dropped: " 45.5 , 9.25 , 10 " gives
					// ["45.5","9.25","10"].
					fixes.add(str_line.trim().split("\\s*,\\s*"));
				}
			}
			reader.close();
		}
		LocationManager locationManager = activity.getSystemService(LocationManager.class);
		int int_seconds = Integer.getInteger("app.seconds", 60);
		int int_printed = 0;
		// Each tick is 100 ms, so 60 s means 600 ticks. Fix n goes out at tick 10n, which is
		// second n. Fixes beyond app.seconds are never sent.
		for (int int_tick = 0; int_tick < int_seconds * 10; int_tick++) {
			if (int_tick % 10 == 0 && int_tick / 10 < fixes.size()) {
				String[] fix = fixes.get(int_tick / 10);
				Location location = new Location(LocationManager.GPS_PROVIDER);
				location.setLatitude(Double.parseDouble(fix[0]));
				location.setLongitude(Double.parseDouble(fix[1]));
				location.setSpeed(fix.length > 2 ? Float.parseFloat(fix[2]) : 0f);
				location.setTime(System.currentTimeMillis());
				shadowOf(locationManager).simulateLocation(location);
			}
			ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
			// The list's lock keeps size() and get() consistent. int_printed carries over between
			// ticks, so each URL prints once.
			synchronized (RecordingWebView.urls) {
				for (; int_printed < RecordingWebView.urls.size(); int_printed++) {
					System.out.println("page: " + RecordingWebView.urls.get(int_printed));
				}
			}
			// Real time passes so the server's own threads can accept clients and write between
			// looper turns.
			Thread.sleep(100);
		}
		controller.destroy();
		// This runs the messages posted during shutdown before the final line prints.
		shadowOf(Looper.getMainLooper()).idle();
		System.out.println("Stopped.");
	}
}
