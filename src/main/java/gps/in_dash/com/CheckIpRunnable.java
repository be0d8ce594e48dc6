/*
 * Runnable that calls MainActivity.check_ip_with_thread on whichever thread runs it, and logs any
 * exception instead of letting it escape.
 */
package gps.in_dash.com;

import android.util.Log;

class CheckIpRunnable implements Runnable{
	final MainActivity mainActivity;
	
	CheckIpRunnable(MainActivity activity){
		this.mainActivity = activity;
	}
	public void run() {
		
		try {
			this.mainActivity.check_ip_with_thread();
		}
		catch (Exception ee) {
				Log.e("InDashGps", "setUpFromWifi: "+ee.getMessage());
		}
	}
}
