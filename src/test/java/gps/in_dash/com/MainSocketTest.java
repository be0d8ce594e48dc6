package gps.in_dash.com;

import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainSocketTest {
	private final List<Bundle> told = new ArrayList<Bundle>();
	private MainSocket mainSocket;

	@Before
	public void setUp() {
		// Static state left by earlier tests is reset.
		MainSocket.arr_line_socket.clear();
		MainSocket.bool_socket_closed = false;
		// The handler records every Bundle sent to it, in order.
		mainSocket = new MainSocket(RuntimeEnvironment.getApplication(), null, new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				told.add(msg.getData());
			}
		});
	}

	private ByteArrayOutputStream addClient(String str_ip) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// A client backed by a byte buffer, with no socket, so its output can be read back.
		MainSocket.arr_line_socket.add(new MainSocket.line_socket_class(out, new PrintStream(out), str_ip, null, 0, null));
		return out;
	}

	private void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void takenPortServesOnNextOne() throws Exception {
		// Holding 8080 forces the server onto a higher port. If binding fails, another program
		// already holds it, which tests the same case.
		ServerSocket taken = new ServerSocket();
		try {
			taken.bind(new InetSocketAddress(8080));
		} catch (IOException e) {
			// already taken by another program: the same case
		}
		mainSocket.CreateSocket();
		MainActivityTest.connect().close();
		int int_port = MainSocket.serverSocket.getLocalPort();
		assertTrue(int_port > 8080);
		assertTrue(mainSocket.getServerSocketAddress().endsWith(":" + int_port));
		mainSocket.sendStopSignal();
		idle();
		taken.close();
	}

	@Test
	public void clientDroppedOnThirdErrorOrByAddress() {
		// Every write fails. PrintStream swallows the IOException and only sets its error flag.
		PrintStream failing = new PrintStream(new OutputStream() {
			@Override
			public void write(int b) throws IOException {
				throw new IOException("gone");
			}
		});
		MainSocket.arr_line_socket.add(new MainSocket.line_socket_class(null, failing, "127.0.0.7", null, 0, null));
		ByteArrayOutputStream kept = addClient("127.0.0.8");
		addClient("127.0.0.9");
		// Two failed writes keep the failing client, and nothing reaches the handler.
		for (int i = 0; i < 2; i++) {
			mainSocket.onLocationChanged(new Location("gps"));
			idle();
		}
		assertEquals(3, MainSocket.arr_line_socket.size());
		assertTrue(told.isEmpty());
		// Every fix writes one line to each working client.
		assertEquals(2, kept.toString().split("\n").length);
		// The third failure drops the client and reports it with SOCKET_ALIVE false.
		mainSocket.onLocationChanged(new Location("gps"));
		idle();
		assertEquals(2, MainSocket.arr_line_socket.size());
		assertEquals("127.0.0.7", told.get(0).getString("IP_DEVICE"));
		assertFalse(told.get(0).getBoolean("SOCKET_ALIVE", true));

		String str_kept = kept.toString();
		// Naming a device and updating the lines drops the client with that address within 2 s.
		// The other client gets no extra output.
		mainSocket.set_device_ip("127.0.0.9");
		mainSocket.update_socket_line();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertEquals(1, MainSocket.arr_line_socket.size());
		assertEquals("127.0.0.8", MainSocket.arr_line_socket.get(0).str_client_address);
		assertEquals(str_kept, kept.toString());
	}

	@Test
	public void statusLineOnlyWithoutFix() {
		ByteArrayOutputStream out = addClient("127.0.0.8");
		// With GPS on but no fix, clients get the "Waiting for GPS fix" status line.
		MainSocket.bool_gps_enabled = true;
		mainSocket.update_socket();
		idle();
		assertTrue(out.toString().contains("\"Provider\":\"Waiting for GPS fix\""));
		MainSocket.bool_gps_enabled = false;
		out.reset();
		mainSocket.update_socket();
		idle();
		assertTrue(out.toString().contains("\"Provider\":\"GPS is turned off\""));
		// Index 1 is the GPS-off message; index 0 was the waiting one.
		assertFalse(told.get(1).getBoolean("SOCKET_ALIVE", true));

		out.reset();
		// A recent fix time means no status line goes to clients. The handler is told "GPS
		// position available" with SOCKET_ALIVE true.
		mainSocket.long_position_available_time = System.currentTimeMillis();
		mainSocket.update_socket();
		idle();
		assertEquals("", out.toString());
		assertEquals("GPS position available", told.get(2).getString("GPS_INFO"));
		assertTrue(told.get(2).getBoolean("SOCKET_ALIVE"));
	}

	@Test
	public void providerChangesTellHandlerAndClients() {
		ByteArrayOutputStream out = addClient("127.0.0.8");
		// global_speed is passed on as "speed" in the handler messages.
		mainSocket.global_speed = 36;
		mainSocket.onProviderEnabled("gps");
		idle();
		assertTrue(MainSocket.bool_gps_enabled);
		assertEquals("Waiting for GPS fix", told.get(0).getString("GPS_INFO"));
		assertEquals(36, told.get(0).getInt("speed"));
		assertTrue(out.toString().contains("\"Provider\":\"Waiting for GPS fix\""));

		mainSocket.onProviderDisabled("gps");
		idle();
		assertFalse(MainSocket.bool_gps_enabled);
		assertEquals("GPS is turned off", told.get(1).getString("GPS_INFO"));
		assertEquals(36, told.get(1).getInt("speed"));
		assertTrue(out.toString().contains("\"Provider\":\"GPS is turned off\""));
	}
}
