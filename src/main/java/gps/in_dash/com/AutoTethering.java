package gps.in_dash.com;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.database.Cursor;
import android.os.Handler;
import android.util.Log;
import android.webkit.WebView;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Keeps the paired Bluetooth devices in step with the autotethering table and shows them in the
 * WebView through javascript: URLs.
 */
public class AutoTethering {
	
    private final String LOG_TAG = "AutoTethering";
	//
	public DbAdapter mDbHelper = null;
	public Context this_context = null;
	public WebView mWebView;
	public BluetoothAdapter mBluetoothAdapter = null;
	public final int ACTION_OK = 10000;
	public final int ACTION_KO = 10001;
	//
	public static final String HOSTNAME = "tunesremote";
	//
	Map<String, String> BLUETOOTH_DEVICES = new HashMap<String, String>();					//key, MD5(BT_Name), value: BT_Name

	public Thread thread_view_cards = null;
	
	public boolean bool_bluetooth_warning_shown = false;
	
	public AutoTethering(DbAdapter mDbHelper, Context this_context, WebView mWebView, BluetoothAdapter mBluetoothAdapter) {
		this.mDbHelper = mDbHelper;
		this.this_context = this_context;
		this.mWebView = mWebView;
		this.mBluetoothAdapter = mBluetoothAdapter;
	}

	public void show_autotether() {
		try {
			// The list is cleared first because every pass below adds one entry per paired device
			// again.
			mWebView.loadUrl("javascript:reset_bluetooth_devices('')");			//empty list, regenerate it
			//load BT devices
			if (mBluetoothAdapter == null) {
				mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
			}
			// A disabled adapter only adds a warning entry. The bonded set is still read and
			// listed after it.
			if (!mBluetoothAdapter.isEnabled()) {
				Log.d(LOG_TAG,"view_cards, call: javascript:show_enable_bluetooth_title");
				String str_bluetooth_is_turned_off = this_context.getString(R.string.bluetooth_is_turned_off);
				bool_bluetooth_warning_shown = true;
				mWebView.loadUrl("javascript:show_device_auto_tether('BTInfo','"+js_string(str_bluetooth_is_turned_off)+"','')");	//show warning
			}
			//
			String str_autotethering = ""; long long_now_time = System.currentTimeMillis();
		    Set<BluetoothDevice> pairedDevices = mBluetoothAdapter.getBondedDevices();
		    //
		    open_db();
		    //
		    if (pairedDevices.size() > 0) {
		    	for (BluetoothDevice device_bt : pairedDevices) {
		    		String deviceBTName = device_bt.getName();
		    		String deviceBTId = md5(deviceBTName);
		    		//
		    		//check if exists, otherwise create it
		    		if (!mDbHelper.updateRecordAT(deviceBTId, deviceBTName, "", long_now_time)) {
		    			mDbHelper.createRecordAT(deviceBTId, deviceBTName, "no", long_now_time);
		    		}
		    		//
    		    	//get record
    				Cursor record = mDbHelper.fetchRecordAT(deviceBTId);
    				// If no row is found, str_autotethering keeps the value from the previous
    				// device, or "" for the first one.
    				if (record.moveToNext()) {
    					str_autotethering = record.getString(record.getColumnIndexOrThrow(mDbHelper.KEY_ACTIVATE_AUTO_TETHERING));
    				}
    				record.close();			//Always close the cursor!
    				//
    		    	BLUETOOTH_DEVICES.put(deviceBTId, deviceBTName);
		        	// Every value goes through js_string, because a quote or backslash in a device
		        	// name would otherwise end the JavaScript literal early.
		        	mWebView.loadUrl("javascript:show_device_auto_tether('"+js_string(deviceBTId)+"','"+js_string(deviceBTName)+"','"+js_string(str_autotethering)+"')");
		            Log.d(LOG_TAG,"view_cardsOK2: "+deviceBTName);
		    	}
		    }
			//
		    close_db();
		} catch (Exception e) {
			Log.e(LOG_TAG, "Error: viewCards: "+e.getMessage());
			close_db();
		}
		//
		mWebView.loadUrl("javascript:refreshContentBT()");
	}
	
	/**
	 * Reads the device id from the text after "able_item_", which matches both "#enable_item_" and
	 * "#disable_item_". A URL without that marker throws, and the catch below only logs it.
	 */
	void enable_disable_item(String str_url) {
		try {
			final String str_device_id = str_url.split("able_item_")[1];
			final String str_device_name = BLUETOOTH_DEVICES.get(str_device_id);
			final String str_yes_no;
			if (str_url.contains("#enable_item_")) {
				str_yes_no = "yes";
			} else {
				str_yes_no = "no";
			}
			// The device is first shown as being worked on. The store and the final display run
			// 100 ms later on the handler.
			mWebView.loadUrl("javascript:replace_device_on_work('"+js_string(str_device_id)+"','"+js_string(str_device_name)+"','"+js_string(str_yes_no)+"')");
			Log.d(LOG_TAG,"javascript:replace_device('"+str_device_id+"','"+str_device_name+"','"+str_yes_no+"')");
			//store the new state shortly after, then show it
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					//
					open_db();
					// Timestamp 0 makes updateRecordAT stamp the current time.
					mDbHelper.updateRecordAT(str_device_id, str_device_name, str_yes_no, 0);
					close_db();
					//
					mWebView.loadUrl("javascript:replace_device('"+js_string(str_device_id)+"','"+js_string(str_device_name)+"','"+js_string(str_yes_no)+"')");
				}
			},100);
		} catch (Exception e) {
			Log.e(LOG_TAG, "Error start_show_status: "+e.getMessage());
		}
	}
	
	/**
	 * Created without a Looper argument, so it binds to the looper of the thread that loads this
	 * class, and delayed runnables run there.
	 */
	private static Handler handler = new Handler() {
	
	};

	//content of a single-quoted JavaScript string literal for a javascript: URL
	private static String js_string(String str_value) {
		String str_text = String.valueOf(str_value);
		StringBuilder sb = new StringBuilder(str_text.length());
		for (int i = 0; i < str_text.length(); i++) {
			char c = str_text.charAt(i);
			if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || c == ' ' || c == '_' || c == '-' || c == '.' || c == ',') {
				sb.append(c);
			} else {
				String str_hex = Integer.toHexString(c);
				sb.append("\\u");
				for (int j = str_hex.length(); j < 4; j++) {
					sb.append('0');
				}
				sb.append(str_hex);
			}
		}
		return sb.toString();
	}

	/**
	 * Creates a new adapter on each call, replacing the one passed to the constructor. Every
	 * open_db must be paired with close_db.
	 */
	public void open_db() {
		mDbHelper = new DbAdapter(this_context);
	    mDbHelper.open();
	}
	
	public void close_db() {
		try {
			mDbHelper.close();
		} catch (Exception e) {
			Log.e(LOG_TAG, "ERROR close DB: "+e.getMessage());
		}
	}
	
	//hex MD5 of the input, zero-padded to 32 chars, used as device id
	public String md5(String str_input_text) {
		String str_result = "";		
		try {
			MessageDigest digester = MessageDigest.getInstance("MD5");
			digester.reset();
			digester.update(str_input_text.getBytes());
			byte[] bytes_digested = digester.digest();
			BigInteger bigInt = new BigInteger(1,bytes_digested);
			str_result = bigInt.toString(16);
			//
			while (str_result.length()<32) {
				str_result = "0"+str_result;
			}
		} catch (NoSuchAlgorithmException e) {
			Log.e(LOG_TAG, "Error1, md5: "+e.getMessage());
		} catch (Error e) {
			Log.e(LOG_TAG, "Error2, md5: "+e.getMessage());
		}
		//
		return str_result;
	}
}
