package cz.dorvezo.libsoftphone.call;

import android.content.Context;
import android.net.Uri;

import cz.dorvezo.libsoftphone.support.SDKServices;

/**
 * The SDK's view of the device's own (GSM) calls.
 */
public interface GSMCallsService extends SDKServices.Service {
	/** The outgoing call to {@code uri} was placed by the app itself, so it must not be redirected. */
	boolean checkInIgnoreRedirection(Context context, Uri uri);
}
