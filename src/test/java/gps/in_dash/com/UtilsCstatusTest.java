package gps.in_dash.com;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class UtilsCstatusTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void inDashCheckAndUrlCall() throws Exception {
		final List<String> calls = new ArrayList<String>();
		// Port 0 lets the system pick a free port.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				calls.add(exchange.getRequestURI().getPath());
				// "/unit" answers with "TetheredGPS" on the second line, which the check accepts.
				// Its first line becomes str_in_dash_name.
				byte[] body = (exchange.getRequestURI().getPath().equals("/unit") ? "Dash 7\nTetheredGPS\nmore\n" : "Other\n").getBytes("UTF-8");
				exchange.sendResponseHeaders(200, body.length);
				OutputStream out = exchange.getResponseBody();
				out.write(body);
				out.close();
			}
		});
		server.start();
		String str_base = "http://127.0.0.1:" + server.getAddress().getPort();
		try {
			UtilsCstatus utils = new UtilsCstatus();
			assertTrue(utils.check_if_device_is_in_dash(str_base + "/unit", 2000, 2000));
			assertEquals("Dash 7", utils.str_in_dash_name);
			assertFalse(new UtilsCstatus().check_if_device_is_in_dash(str_base + "/phone", 2000, 2000));
			utils.call_url(str_base + "/call");
			// The third request follows the two checks.
			assertEquals("/call", calls.get(2));
		} finally {
			server.stop(0);
		}
		// A port just freed refuses connections, so the check returns false.
		ServerSocket closed = new ServerSocket(0);
		closed.close();
		assertFalse(new UtilsCstatus().check_if_device_is_in_dash("http://127.0.0.1:" + closed.getLocalPort() + "/", 2000, 2000));
		// A three-byte address gives false.
		assertFalse(new UtilsCstatus().ping_ipI(new byte[] {127, 0, 0}));
	}

	@Test
	public void fileHelpers() throws Exception {
		UtilsCstatus utils = new UtilsCstatus();
		File file = new File(folder.getRoot(), "a.txt");
		FileWriter writer = new FileWriter(file);
		writer.write("one\ntwo\n");
		writer.close();
		String str_path = file.getAbsolutePath();
		assertTrue(utils.file_exists(str_path));
		// file_exists is false for a directory, and dir_exists is false for a file.
		assertFalse(utils.file_exists(folder.getRoot().getAbsolutePath()));
		assertTrue(utils.dir_exists(folder.getRoot().getAbsolutePath()));
		assertFalse(utils.dir_exists(str_path));
		// Line breaks are dropped: "one\ntwo\n" reads as "onetwo".
		assertEquals("onetwo", utils.get_file_content(str_path));
		assertEquals("a.txt", utils.basename(str_path));
		assertEquals(folder.getRoot().getAbsolutePath(), utils.dirname(str_path));
		utils.delete_file(str_path);
		assertFalse(utils.file_exists(str_path));
		// A missing file reads as "".
		assertEquals("", utils.get_file_content(str_path));
	}
}
