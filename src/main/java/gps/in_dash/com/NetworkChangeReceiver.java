/*
 * Relays every broadcast it receives as a new broadcast with the action com.network_status_change
 * and no extras, so the incoming intent's contents are not passed on.
 */
package gps.in_dash.com;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class NetworkChangeReceiver  extends BroadcastReceiver {
	public static final String INTENT_NETWORK_STATUS_CHANGE = "com.network_status_change";
	public final String LOG_TAG = "NetworkChangeReceiver";
	@Override
	public void onReceive(Context context, Intent intent) {
		Intent customIntent = new Intent();
		customIntent.setAction(INTENT_NETWORK_STATUS_CHANGE);
		context.sendBroadcast(customIntent);
	}

}
