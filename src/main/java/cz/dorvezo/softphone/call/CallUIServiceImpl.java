/*
 * Builds the intent that opens CallActivity in a new task, tagged with the newest call that has
 * not ended; startCallActivity starts it.
 */
package cz.dorvezo.softphone.call;

import android.content.Context;
import android.content.Intent;

import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.event.CallEvent;
import cz.dorvezo.startup.ApplicationServices;

public class CallUIServiceImpl extends ApplicationServices.ServiceImpl implements CallUIService {
	/** The call screen for the latest call that has not ended. */
	@Override
	public Intent getCommonIntent() {
		Intent intent = new Intent(this, CallActivity.class)
				.setAction(Intent.ACTION_MAIN)
				.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		// Each unended call overwrites the extra, so the newest wins: calls 1 Established and 2
		// IncomingRinging give 2. When every call has ended, no extra is set.
		for (CallEvent call : Instance.Calls.getCalls()) {
			if (!Instance.Calls.getState(call).isTerminal()) {
				intent.putExtra(CallActivity.EXTRA_EVENT_ID, call.getEventId());
			}
		}
		return intent;
	}

	@Override
	public void startCallActivity(Context context) {
		context.startActivity(getCommonIntent());
	}
}
