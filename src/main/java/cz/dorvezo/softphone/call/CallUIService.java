package cz.dorvezo.softphone.call;

import android.content.Context;
import android.content.Intent;

import cz.dorvezo.startup.ApplicationServices;

/**
 * Opens the call screen.
 */
public interface CallUIService extends ApplicationServices.Service {
	/** The intent that brings up the call screen for the current call. */
	Intent getCommonIntent();

	void startCallActivity(Context context);
}
