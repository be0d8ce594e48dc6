/*
 * Helpers built around a caller-supplied Context: two reachability checks, an HTTP probe that
 * looks for the marker TetheredGPS and keeps the line before it in str_in_dash_name, a URL call
 * whose reply is only logged, and small path and file helpers. The network and file-reading
 * methods log the failures they catch and return false or an empty string instead of throwing.
 */
package gps.in_dash.com;

import android.content.Context;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.URL;
import java.net.URLConnection;
import java.util.Scanner;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLSession;

@SuppressWarnings("deprecation")
public class UtilsCstatus {

    final static HostnameVerifier DO_NOT_VERIFY = new HostnameVerifier() {
        @Override
        public boolean verify(String hostname, SSLSession session) {
          return true;
        }
    };

	public final String LOG_TAG = "AutomaticaAppUtilsCstatus";
	public DbAdapter mDbHelper = null;
	public Context this_context = null;
	public String str_in_dash_name = "";

	/**
	 * A helper passed here is replaced by the next open_db call, which builds its own DbAdapter
	 * from this_context.
	 */
	public UtilsCstatus(DbAdapter mDbHelper, Context this_context) {
		this.mDbHelper = mDbHelper;
		this.this_context = this_context;
	}

	public UtilsCstatus(Context this_context) {
		this.this_context = this_context;
	}

	public UtilsCstatus() {
	}

	/**
	 * getByAddress accepts only 4- or 16-byte arrays; any other length, no answer within 1 s, or
	 * any exception gives false.
	 */
	public boolean ping_ipI(byte[] bytes_ip) {
		boolean bool_device_is_ok = true;

		try {
			InetAddress inet = InetAddress.getByAddress(bytes_ip);
			if (inet == null){
				Log.d(LOG_TAG, "Sending Ping inet is null!!!");
			}
			Log.d(LOG_TAG, "Sending Ping Request to: " + bytes_ip.toString());
			if (inet.isReachable(1000)) {
				Log.d(LOG_TAG, "Sending Ping Request is reachable");
			} else {
				Log.d(LOG_TAG, "Sending Ping Request is NOT reachable");
				bool_device_is_ok = false;
			}
		} catch (Exception e) {
			Log.e(LOG_TAG, "Sending Ping Request is NOT reachable: "
					+ e.getMessage());
			bool_device_is_ok = false;
		}
		return bool_device_is_ok;
	}

	/**
	 * Runs the system ping binary for one packet and waits for it to exit. Exit code 0 means a
	 * reply came back; any other code, an interrupt or an I/O error gives false.
	 */
	public boolean ping_ip(String str_ip) {
		boolean bool_is_ok = false;
		Process mIpAddrProcess = null;

		System.out.println(" executeCammand");
		Runtime runtime = Runtime.getRuntime();
		try {
			mIpAddrProcess = runtime.exec(new String[] { "/system/bin/ping", "-c", "1", str_ip });
			int mExitValue = mIpAddrProcess.waitFor();
			mIpAddrProcess.destroy();
			System.out.println(" mExitValue " + mExitValue);
			if (mExitValue == 0) {
				Log.d(LOG_TAG, "Sending Ping Request is reachable");
				bool_is_ok = true;
			} else {
				Log.d(LOG_TAG, "Sending Ping Request is NOT reachable");
			}
		} catch (InterruptedException ignore) {
			ignore.printStackTrace();
			System.out.println(" Exception:" + ignore);
		} catch (IOException e) {
			e.printStackTrace();
			System.out.println(" Exception:" + e);
		}
		return bool_is_ok;
	}

	/**
	 * Reads the response line by line until one contains TetheredGPS, and each earlier line
	 * overwrites str_in_dash_name. For example, a body of "Car A\nTetheredGPS" returns true with
	 * the name "Car A". Without the marker the result is false and the name holds the last line.
	 * Timeouts are in milliseconds, and any failure returns false.
	 */
	public boolean check_if_device_is_in_dash(String str_url, final int connectTimeout,
			final int readTimeout) {
		Log.d(LOG_TAG, "check_device_id, str_url: " + str_url);

		boolean bool_device_is_ok = false;

		try {
			URL url = new URL(str_url);

			URLConnection con = url.openConnection();

			con.setConnectTimeout(connectTimeout);
			con.setReadTimeout(readTimeout);

			BufferedReader reader = new BufferedReader(new InputStreamReader(
					con.getInputStream()));

			String str_buffer = "";
			while ((str_buffer = reader.readLine()) != null) {
				if (str_buffer.contains("TetheredGPS")) {
					bool_device_is_ok = true;
					break;
				} else {
					this.str_in_dash_name = str_buffer;
					Log.d(LOG_TAG, "check_if_device_is_in_dash: "+str_buffer);
				}
			}
			reader.close();
		} catch (IOException e) {
			Log.e(LOG_TAG, "check_if_device_is_in_dash: " + str_url
					+ ", Error1: " + e.getMessage());
		} catch (Exception e) {
			Log.e(LOG_TAG, "check_if_device_is_in_dash: " + str_url
					+ ", Error2: " + e.getMessage());
		}
		return bool_device_is_ok;
	}

	/**
	 * For "/sdcard/a/b.txt", basename gives "b.txt" and dirname gives "/sdcard/a"; dirname returns
	 * null for a bare name with no parent.
	 */
	public String basename(String str_name) {
		File f = new File(str_name);
		return f.getName();
	}

	public String dirname(String str_name) {
		File f = new File(str_name);
		return f.getParent();
	}

	public void open_db() {
		mDbHelper = new DbAdapter(this_context);
		mDbHelper.open();
	}

	public void close_db() {
		try {
			mDbHelper.close();
		} catch (Exception e) {
			Log.e(LOG_TAG, "ERROR close DB: " + e.getMessage());
		}
	}

	/**
	 * Directories report false, so only an existing path that is not a directory counts.
	 */
	public boolean file_exists(String str_tmp_file) {
		File f = new File(str_tmp_file);
		if (f.isDirectory())
			return false;
		return f.exists();
	}
	
	public boolean dir_exists(String str_dir){
		File f = new File(str_dir);
		return f.isDirectory();
	}

	/**
	 * The result of delete() is ignored, and the path is logged whether or not anything was
	 * removed.
	 */
	public void delete_file(String str_file_name) {
		try {
			File my_file = new File(str_file_name);
			my_file.delete();
			Log.d(LOG_TAG, "DELETE here3: " + my_file.getAbsolutePath());
		} catch (Exception e) {
			Log.e(LOG_TAG, "Error On Delete: " + e.getMessage());
		}
	}

	/**
	 * Lines are joined without separators, so a file containing "a\nb" yields "ab"; a missing file
	 * yields an empty string.
	 */
	public String get_file_content(String str_file_name) {
		String str_file_content = "";
		try {
			Scanner sc = new Scanner(new File(str_file_name));
			while (sc.hasNextLine()) {
				str_file_content = str_file_content + sc.nextLine();
			}
			sc.close();
		} catch (FileNotFoundException e) {
			Log.e(LOG_TAG, "get_file_content Error: " + e.getMessage());
		}
		return str_file_content;
	}

	/**
	 * Uses a 5 s connect limit and a 10 s read limit. The response is only logged line by line,
	 * and errors are logged, never thrown.
	 */
	public void call_url(String str_url) {
		Log.d(LOG_TAG, "call_url: " + str_url);
		
		final int connectTimeout = 5000;
		final int readTimeout = 10000;
		try {
			URL url = new URL(str_url);

			URLConnection con = url.openConnection();

			con.setConnectTimeout(connectTimeout);
			con.setReadTimeout(readTimeout);

			BufferedReader reader = new BufferedReader(new InputStreamReader(
					con.getInputStream()));

			String str_buffer;
			while ((str_buffer = reader.readLine()) != null) {
				Log.d(LOG_TAG, "call response: " + str_buffer);
			}
			reader.close();
		} catch (IOException e) {
			Log.e(LOG_TAG, "call_url: " + str_url + ", Error1: "
					+ e.getMessage());
		} catch (Exception e) {
			Log.e(LOG_TAG, "call_url: " + str_url + ", Error2: "
					+ e.getMessage());
		}
	}
}
