/*
 * Switches the phone's Wi-Fi hotspot on when a Bluetooth ACL connection comes in and off when it
 * drops. It does this only when not roaming and when the database row keyed by the MD5 of the
 * remote device's name has activate_auto_tethering set to "yes". The hotspot calls are reached by
 * reflection on WifiManager, and normal Wi-Fi is switched off first. On enable, an on or off Wi-Fi
 * state is saved in the device_wifi_status record; on disable, that saved value decides whether
 * Wi-Fi is turned back on. Each database use opens a fresh DbAdapter on the broadcast's Context
 * and closes it straight after.
 */
package gps.in_dash.com;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.lang.reflect.Method;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Set;

public class RemoteControlReceiver  extends BroadcastReceiver {
	public final String LOG_TAG = "RemoteControlReceiver";
	/**
	 * Set in onReceive just before setWifiApEnabled runs; both setWifiApEnabled and getWifiAPState
	 * need it set.
	 */
	private WifiManager wifi;
	private DbAdapter mDbHelper;
	
	 private static final int WIFI_AP_STATE_DISABLING = 0;
	 private static final int WIFI_AP_STATE_DISABLED = 1;
	 private static final int WIFI_AP_STATE_ENABLING = 2;
	 private static final int WIFI_AP_STATE_ENABLED = 3;
	 private static final int WIFI_AP_STATE_FAILED = 4;
	 private static final int WIFI_AP_STATE_UNKNOWN = -1;
	 
	 /**
	  * Values written to and read back from the saved wifi_status record, telling whether normal
	  * Wi-Fi was on before the hotspot started.
	  */
	 private static final int WIFI_DEVICE_DISABLED = 0;
	 private static final int WIFI_DEVICE_ENABLED = 1;
	 
	Thread thread_enable_disable_wifi_ap = null;
	
	private final String[] WIFI_STATE_TEXTSTATE = new String[] {
	 		"DISABLING","DISABLED","ENABLING","ENABLED","FAILED" 
	 };
	
	private Context mContext = null;
	
	@Override
	public void onReceive(final Context context, Intent intent){
		try {
			mContext = context;
			
			Log.d(LOG_TAG, "RemoteControlReceiver: broadcastReceived1: "+intent.getAction());
			
			BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);            
			String deviceBTName = device.getName();
			// The MD5 of the remote device's name is the key for its auto-tethering row, so two
			// devices that share a name also share one setting.
			String deviceBTID = md5(deviceBTName);
			String str_autotethering = "";
	        
	        Log.d(LOG_TAG, "RemoteControlReceiver: broadcastReceived2: "+getLocalBluetoothName()+" connected to "+deviceBTName);
			
			TelephonyManager telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			if (telephony.isNetworkRoaming()) {
				Log.d(LOG_TAG, "is in roaming do nothing!");
			}
			else {
					open_db();
					Cursor record = mDbHelper.fetchRecordAT(deviceBTID);
					
					// With no row for the device, str_autotethering stays empty and the "yes"
					// check below fails, so nothing is switched.
					if (record.moveToNext()) {
						str_autotethering = record.getString(record.getColumnIndexOrThrow("activate_auto_tethering"));
					}
					
					record.close();
					close_db();
					
					if (str_autotethering.compareTo("yes") == 0){
						Log.d(LOG_TAG, "RemoteControlReceiver: broadcastReceived3: "+str_autotethering);
						
						wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
				        if (intent.getAction().contains("ACL_CONNECTED")){
				        	setWifiApEnabled(true);
				        }
				        if (intent.getAction().contains("ACL_DISCONNECTED")){
				        	setWifiApEnabled(false);
				        }
					}
			}
		}
		catch (Exception e){
			this.write_log("setWifiApEnabled called, returned in error: "+ e.getMessage());
			Log.e(LOG_TAG, "RemoteControlReceiver: ERROR: "+e.getMessage());
		}
	}
	
	/**
	 * Returns the local adapter's name, or its hardware address when the name is null; the
	 * bonded-device loop only writes each device's name and bond state to the log.
	 */
	public String getLocalBluetoothName(){
	    BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
	    String name = bluetoothAdapter.getName();
	    if (name == null) {
	        System.out.println("Name is null!");
	        name = bluetoothAdapter.getAddress();
	    }
	    Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();
	    if (pairedDevices.size() > 0) {
	        for (BluetoothDevice device : pairedDevices) {
	        	String deviceBTName = device.getName();
	        	Log.d(LOG_TAG, "RemoteControlReceiver: deviceBTName: "+deviceBTName+" "+device.getBondState());
	        }
	    }
	    return name;
	 }
	
	
	/**
	 * Blocks the calling thread with sleeps: at least 0.5 s, and up to about 7 s on enable (1.5 s
	 * pause, then up to 5 s of polling, then 0.5 s). Returns the value getWifiApState gave right
	 * after the switch, not reduced modulo 10, or -1 if reflection failed.
	 */
	private int setWifiApEnabled(boolean enabled){
		Log.d(LOG_TAG, "setWifiApEnabled called: DO: "+enabled+" WifiState: "+wifi.getWifiState());
		
		write_log("setWifiApEnabled called: DO: "+enabled+" WifiState: "+wifi.getWifiState());
		
		// Before enabling, remember whether normal Wi-Fi is on: enabled or enabling stores 1 and
		// disabled stores 0. In any other state the earlier saved value is kept.
		if (enabled){
			if (wifi.getWifiState() == WifiManager.WIFI_STATE_ENABLED || wifi.getWifiState() == WifiManager.WIFI_STATE_ENABLING){
				try {
					open_db();
					mDbHelper.update_status(WIFI_DEVICE_ENABLED);
					close_db();
				}
				catch (Exception e){
					Log.e(LOG_TAG, "Error: "+e.getMessage());
				}
			}
			else {
				if (wifi.getWifiState() == WifiManager.WIFI_STATE_DISABLED){
					try {
						open_db();
						mDbHelper.update_status(WIFI_DEVICE_DISABLED);
						close_db();
					}
					catch (Exception e){
						Log.e(LOG_TAG, "Error: "+e.getMessage());
					}
				}
			}
		}
		
		if (enabled && wifi.getConnectionInfo()!=null){
			wifi.setWifiEnabled(false);
			try {
				Thread.sleep(1500);
			}
			catch (Exception e){}
		}
		
		
	    int state = WIFI_AP_STATE_UNKNOWN;
	    
		Method method1;
		try {
			wifi.setWifiEnabled(false);
			// Looked up by reflection at run time. If the platform lacks either method, the
			// exception is logged, state stays -1, and the waiting below still runs.
			method1 = wifi.getClass().getMethod("setWifiApEnabled", WifiConfiguration.class,boolean.class);
		    method1.invoke(wifi, null, enabled);
			Method method2 = wifi.getClass().getMethod("getWifiApState");
		    state = (Integer) method2.invoke(wifi);
		} 
		catch (Exception e) {
			Log.e(LOG_TAG, "Error: "+e.getMessage());
		}
		
		if (!enabled){
			this.write_log("setWifiApEnabled called: OK");
			
			try {
				int int_status = getWifiAPState();
				int loopMax1 = 10;
				// Polls every 0.5 s, at most 10 times (about 5 s), while the state is DISABLING,
				// ENABLED or FAILED; any other state, including UNKNOWN, ends the wait early.
				while(loopMax1 > 0 && (int_status == WIFI_AP_STATE_DISABLING || int_status == WIFI_AP_STATE_ENABLED || int_status == WIFI_AP_STATE_FAILED)){
					try {
						Thread.sleep(500);
					}
					catch(Exception e){}
					int_status = getWifiAPState();
					loopMax1--;
				}
			}
			catch (Exception e){
				this.write_log("setWifiApEnabled called: Error: "+ e.getMessage());
			}
			
			
			this.write_log("setWifiApEnabled called: OK1");
			
			open_db();
			
			this.write_log("setWifiApEnabled called: OK2");
			
			int int_wifi_status = -1;
			// Reads the Wi-Fi state saved when the hotspot was enabled. With no such row the value
			// stays -1, and Wi-Fi is not turned back on.
			Cursor record = mDbHelper.fetchRecordStatus("device_wifi_status");
			
			if (record.moveToNext()) {
				int_wifi_status = record.getInt(record.getColumnIndexOrThrow("wifi_status"));
			}
			
			this.write_log("setWifiApEnabled called: OK3");
			
			record.close();
			close_db();
			
			this.write_log("setWifiApEnabled called: OK4");
			
			if (int_wifi_status == WIFI_DEVICE_ENABLED){
				this.write_log("setWifi BACK, status: "+int_wifi_status);
				wifi.setWifiEnabled(true);
			}
			else {
				this.write_log("NOT setWifi BACK, status: "+int_wifi_status);
			}
		}
		else {
			int loopMax = 10;
			// Wait until the access point is enabled
			while(loopMax > 0 && (getWifiAPState() == WIFI_AP_STATE_ENABLING || getWifiAPState() == WIFI_AP_STATE_DISABLED || getWifiAPState() == WIFI_AP_STATE_FAILED)) {
			        try {
			                Thread.sleep(500);
			                loopMax--;
			        }
			        catch(Exception e){}  
			}
		}
		
		try {
			Thread.sleep(500);
		}
		catch (Exception e){
			Log.e(LOG_TAG, "Error: "+e.getMessage());
		}
			
    	return state;
    }
	 
	 /**
	  * Example: a platform value of 13 becomes 13 % 10 = 3, which is ENABLED; a failed reflective
	  * call gives UNKNOWN (-1).
	  */
	 private int getWifiAPState() {
	        int tmp;
	        try {
	            Method method2 = wifi.getClass().getMethod("getWifiApState");
	            // the platform numbers these states 10 to 14, the constants above 0 to 4
	            tmp = ((Integer)method2.invoke(wifi)).intValue() % 10;
	        }
	        catch(Exception e) {
	            tmp = WIFI_AP_STATE_UNKNOWN;
	        }
	        Log.d("WifiAP", "getWifiAPState.state " + (tmp==WIFI_AP_STATE_UNKNOWN?"UNKNOWN":WIFI_STATE_TEXTSTATE[tmp]));
	        return tmp;
	 }
	
	
	public void open_db() {
		mDbHelper = new DbAdapter(mContext);
        mDbHelper.open();
    }
	
	
	public void close_db() {
		try {
			mDbHelper.close();
		}
		catch (Exception e){
			Log.e(LOG_TAG, "ERROR close DB: "+e.getMessage());
		}
    }
	
	
	public void write_log(String str_log){
	}
	
	
	
    public String getDateTime() {
        Locale locale = new Locale("EN");
        SimpleDateFormat dateFormat = new SimpleDateFormat(
                "yyyy-MM-dd HH:mm:ss", locale);
        Date date = new Date();
        return dateFormat.format(date);
    }
	
	/**
	 * Hex MD5 of the string's bytes in the platform default charset. BigInteger.toString(16) drops
	 * leading zeros, so a digest starting with byte 0x0a prints 31 digits and the loop adds one
	 * '0'. Returns an empty string if MD5 is unavailable.
	 */
	public String md5(String str_input) {
	    MessageDigest m=null;
	    String str_md5 = "";
		try {
			m = MessageDigest.getInstance("MD5");
		    m.reset();
		    m.update(str_input.getBytes());
		    byte[] digest = m.digest();
		    BigInteger bigInt = new BigInteger(1,digest);

		    str_md5 = bigInt.toString(16);
		    while(str_md5.length() < 32 ){
		    	str_md5 = "0"+str_md5;
		    }
		}
		catch (NoSuchAlgorithmException e){
			Log.e(LOG_TAG,"Error1, md5: "+e.getMessage());
		}
		catch (Error ee){
			Log.e(LOG_TAG,"Error2, md5: "+ee.getMessage());
		}
		return str_md5;
	}
}
