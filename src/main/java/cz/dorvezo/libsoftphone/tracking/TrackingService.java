package cz.dorvezo.libsoftphone.tracking;

import cz.dorvezo.libsoftphone.support.SDKServices;

/**
 * Crash and event reporting.
 */
public interface TrackingService extends SDKServices.Service {
	void submitException(Throwable t);
}
