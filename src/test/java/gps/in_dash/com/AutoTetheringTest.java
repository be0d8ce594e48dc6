package gps.in_dash.com;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.webkit.WebView;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBluetoothDevice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingWebView.class)
public class AutoTetheringTest {

	@Test
	public void bluetoothOffWarnsFirstAndStillListsEscapedNames() {
		Context context = RuntimeEnvironment.getApplication();
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		shadowOf(adapter).setEnabled(false);
		BluetoothDevice device = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
		shadowOf(device).setName("Bob's \"kit\"\\");
		shadowOf(adapter).setBondedDevices(Collections.singleton(device));
		RecordingWebView.urls.clear();
		AutoTethering autoTethering = new AutoTethering(new DbAdapter(context), context, new WebView(context), adapter);
		autoTethering.show_autotether();

		String str_id = autoTethering.md5("Bob's \"kit\"\\");
		assertEquals("javascript:reset_bluetooth_devices('')", RecordingWebView.urls.get(0));
		assertEquals("javascript:show_device_auto_tether('BTInfo','Bluetooth is turned off','')", RecordingWebView.urls.get(1));
		assertEquals("javascript:show_device_auto_tether('" + str_id + "','Bob\\u0027s \\u0022kit\\u0022\\u005c','no')", RecordingWebView.urls.get(2));
		assertEquals("javascript:refreshContentBT()", RecordingWebView.urls.get(3));

		autoTethering.enable_disable_item("file:///android_asset/index.html#item_" + str_id);
		assertEquals(4, RecordingWebView.urls.size());
	}
}
