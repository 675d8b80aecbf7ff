/*
 * A broadcast receiver that the system calls for each matching broadcast; onReceive returns
 * without reading its context or intent.
 */
package cz.dorvezo.softphone.content.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Hears the device's incoming GSM calls while the app's own calls may need interrupting; the
 * preferences switch it on and off.
 */
public class IncomingGsmCallReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
	}
}
