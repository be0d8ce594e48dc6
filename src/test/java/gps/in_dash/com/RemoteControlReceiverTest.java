package gps.in_dash.com;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.telephony.TelephonyManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowWifiManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RemoteControlReceiverTest {
	private final Context context = RuntimeEnvironment.getApplication();
	private WifiManager wifi;
	private BluetoothDevice device;

	@Before
	public void setUp() {
		wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		// Each test starts with Wi-Fi on.
		wifi.setWifiEnabled(true);
		device = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
		shadowOf(device).setName("Car kit");
	}

	private void switchDevice(String str_yes_no) {
		DbAdapter db = new DbAdapter(context);
		db.open();
		// The device id is the md5 of its name. The record is updated, or created when missing.
		String str_id = new RemoteControlReceiver().md5("Car kit");
		if (!db.updateRecordAT(str_id, "Car kit", str_yes_no, 0)) {
			db.createRecordAT(str_id, "Car kit", str_yes_no, 0);
		}
		db.close();
	}

	private void send(String str_action, boolean bool_with_device) {
		Intent intent = new Intent(str_action);
		if (bool_with_device) {
			intent.putExtra(BluetoothDevice.EXTRA_DEVICE, device);
		}
		context.sendBroadcast(intent);
		// Idling lets the receiver's work finish before the asserts.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void hotspotDeviceTurnsWifiOffOnConnectAndBackOnDisconnect() {
		switchDevice("yes");
		send(BluetoothDevice.ACTION_ACL_CONNECTED, true);
		// A connect from a device switched to "yes" turns Wi-Fi off and stores 1 as
		// device_wifi_status.
		assertFalse(wifi.isWifiEnabled());
		DbAdapter db = new DbAdapter(context);
		db.open();
		Cursor record = db.fetchRecordStatus("device_wifi_status");
		assertTrue(record.moveToNext());
		assertEquals(1, record.getInt(record.getColumnIndexOrThrow(db.KEY_WIFI_STATUS)));
		record.close();
		db.close();

		// Disconnecting turns Wi-Fi back on.
		send(BluetoothDevice.ACTION_ACL_DISCONNECTED, true);
		assertTrue(wifi.isWifiEnabled());
	}

	@Implements(WifiManager.class)
	public static class HotspotOnWifiManager extends ShadowWifiManager {
		@Implementation
		protected int getWifiApState() {
			return WifiManager.WIFI_AP_STATE_ENABLED;
		}
	}

	@Test
	@Config(shadows = HotspotOnWifiManager.class)
	public void platformHotspotStatesAreRead() {
		switchDevice("yes");
		send(BluetoothDevice.ACTION_ACL_CONNECTED, true);
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("RemoteControlReceiver")) {
			assertFalse(item.msg, item.msg.startsWith("RemoteControlReceiver: ERROR"));
		}
	}

	@Test
	public void noDeviceRoamingOrMissingDeviceLeaveWifi() {
		// Wi-Fi stays on for a device set to "no", while roaming, and for a broadcast without a
		// device.
		switchDevice("no");
		send(BluetoothDevice.ACTION_ACL_CONNECTED, true);
		assertTrue(wifi.isWifiEnabled());

		switchDevice("yes");
		shadowOf((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).setIsNetworkRoaming(true);
		send(BluetoothDevice.ACTION_ACL_CONNECTED, true);
		assertTrue(wifi.isWifiEnabled());

		shadowOf((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).setIsNetworkRoaming(false);
		send(BluetoothDevice.ACTION_ACL_CONNECTED, false);
		assertTrue(wifi.isWifiEnabled());
	}
}
