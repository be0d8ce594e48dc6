package gps.in_dash.com;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Shows the page with the server address, the connected devices, the GPS state and the
 * auto-tethering list, and runs the GPS socket server while it is open.
 */
public class MainActivity extends Activity {
	/**
	 * Tag for every log line written by this activity.
	 */
	public static String LOG_TAG = "MainActivity";
	private WebView mWebView;
	public MainSocket mainSocket;
	public AutoTethering autoTethering;

	// tells the page of each connected or dropped device and of the GPS state
	public Handler handle_arr_devices = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			try {
				Bundle b = msg.getData();
				String str_ip_device = b.getString("IP_DEVICE");
				boolean bool_alive = b.getBoolean("SOCKET_ALIVE");
				// "GPS_FOUND_SINCE" in IP_DEVICE marks a GPS-state message, whose Bundle also
				// carries GPS_INFO, latitude, longitude and speed. Any other value is a client
				// address. Putting the constant first keeps a missing IP_DEVICE from throwing.
				if ("GPS_FOUND_SINCE".equals(str_ip_device)) {
					mWebView.loadUrl("javascript:show_gps_info('"+b.getString("GPS_INFO")+"',"+bool_alive+","+
							b.getDouble("latitude")+","+b.getDouble("longitude")+","+b.getInt("speed")+")");
				} else {
					mWebView.loadUrl("javascript:show_device('"+str_ip_device+"',"+bool_alive+")");
				}
			} catch (Exception e) {
				Log.e(LOG_TAG, "Error handle_arr_devices: "+e.getMessage());
			}
		}
	};

	private BroadcastReceiver network_status_receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Each network change starts its own worker thread for the address lookup.
			new Thread(new CheckIpRunnable(MainActivity.this)).start();
		}
	};

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.automatica_status);

		mWebView = (WebView)findViewById(R.id.webview);
		mWebView.setWebViewClient(new MyWebViewClient());
		WebSettings webSettings = mWebView.getSettings();
		webSettings.setJavaScriptEnabled(true);

		// The server must exist before the receiver is registered and the first lookup starts,
		// since check_ip_with_thread reads mainSocket.
		mainSocket = new MainSocket(this, (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE), handle_arr_devices);
		mainSocket.CreateSocket();

		// This is set before the page load below, because onPageFinished calls show_autotether on
		// it.
		autoTethering = new AutoTethering(new DbAdapter(this), this, mWebView, BluetoothAdapter.getDefaultAdapter());

		registerReceiver(network_status_receiver, new IntentFilter(NetworkChangeReceiver.INTENT_NETWORK_STATUS_CHANGE));
		new Thread(new CheckIpRunnable(this)).start();

		mWebView.loadUrl("file:///android_asset/index.html");
	}

	// runs on a worker thread: the address lookup walks the network interfaces
	void check_ip_with_thread() {
		final String str_address = mainSocket.getServerSocketAddress();
		// The WebView and the notification are updated on the UI thread; only the lookup itself
		// runs on the worker.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				mWebView.loadUrl("javascript:show_server_address('"+str_address+"')");
				mainSocket.displayNotification(getString(R.string.notification_title), str_address);
			}
		});
	}

	@Override
	protected void onDestroy() {
		// unregisterReceiver throws if the receiver is not registered. Catching it still lets the
		// socket stop and the notification clear.
		try {
			unregisterReceiver(network_status_receiver);
		} catch (Exception e) {
			Log.e(LOG_TAG, "Error unregisterReceiver: "+e.getMessage());
		}
		mainSocket.sendStopSignal();
		mainSocket.clearNotification();
		super.onDestroy();
	}

	private class MyWebViewClient extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			Log.d(LOG_TAG, "MyWebViewClient, shouldOverrideUrlLoading: "+url);
			// Both "enable_item_" and "disable_item_" URLs contain "able_item_". They are handled
			// here, and returning true cancels the navigation.
			if (url.contains("able_item_")) {
				autoTethering.enable_disable_item(url);
				return true;
			}
			return false;
		}
		@Override
		public void onPageFinished(WebView view, String url) {
			Log.d(LOG_TAG, "MyWebViewClient, onPageFinished: "+url);
			// Every finished page load redraws the auto-tethering list.
			autoTethering.show_autotether();
		}
	}
}
