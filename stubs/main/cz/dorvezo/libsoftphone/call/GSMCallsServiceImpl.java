package cz.dorvezo.libsoftphone.call;

/*
 * Stands in for the native SDK's tracking of the device's own (GSM) calls: the numbers the app
 * itself hands to the system dialer are remembered, so the redirection service lets them through.
 */

import android.content.Context;
import android.net.Uri;

import cz.dorvezo.ali.sm.ServiceImpl;
import cz.dorvezo.libsoftphone.support.SDKServices;

import java.util.ArrayList;
import java.util.List;

public class GSMCallsServiceImpl extends ServiceImpl<SDKServices.Service> implements GSMCallsService {
	private final List<String> mPlacedByApp = new ArrayList<>();

	/** The app is about to place a GSM call to {@code uri}. */
	public synchronized void ignoreRedirection(Uri uri) {
		mPlacedByApp.add(uri.getSchemeSpecificPart());
	}

	/** True once for each call the app announced: the announcement is used up. */
	@Override
	public synchronized boolean checkInIgnoreRedirection(Context context, Uri uri) {
		return mPlacedByApp.remove(uri.getSchemeSpecificPart());
	}
}
